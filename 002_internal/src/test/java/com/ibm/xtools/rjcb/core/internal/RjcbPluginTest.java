/*
 * Starts Equinox in a separate JVM, using the plug-in folder that the build lays out, with the
 * runtime trace and the OSGi log sent to files under target. The tests then judge startup by
 * reading those files: one where the runtime DLL loads, and one where the DLL is moved aside so
 * the failure must be logged.
 */
package com.ibm.xtools.rjcb.core.internal;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.Test;

/** Equinox starts the plug-in from the folder bundle that the build lays out (needs a display). */
class RjcbPluginTest {

	/**
	 * Made absolute so that it matches the absolute DLL path printed in the trace.
	 */
	static final Path BUNDLE = Path.of("target/eclipse/plugins/com.ibm.xtools.rjcb.core").toAbsolutePath();
	final File trace = new File("target/trace.log"), log = new File("target/eclipse.log");

	/** runs the README's start command and returns what it printed */
	String startEquinox() throws Exception {
		// Both files are deleted first, so no earlier run's output can satisfy or break the
		// checks.
		trace.delete();
		log.delete();
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-DRJCB_TRACE",
				"-DRJCB_TRACE_LOG=" + trace, "-Dosgi.logfile=" + log.getAbsolutePath(), "-jar",
				"target/eclipse/plugins/org.eclipse.osgi.jar", "-configuration", "target/eclipse/configuration")
				.redirectErrorStream(true).start();
		// Output is read to its end before waitFor, so the child cannot block on a full pipe.
		String out = new String(p.getInputStream().readAllBytes());
		// Exit code 0 is expected in both tests; a failure to load the DLL shows up only in the
		// log.
		assertEquals(0, p.waitFor(), out);
		return out;
	}

	@Test
	void startLoadsTheRuntimeFromTheBundleFolder() throws Exception {
		String out = startEquinox();
		String text = Files.readString(trace.toPath());
		assertTrue(text.contains("Successfully loaded the RJCB runtime dll: \"" + BUNDLE.resolve("RJCBRT.dll") + "\""), out);
		// The offset 11 is the length of the text In thread plus the opening quote, so the
		// substring is the thread name, ending at the first quote and colon.
		String thread = text.substring(text.indexOf("In thread \"") + 11, text.indexOf("\":"));
		// the main thread is initialized on the display thread, which is the thread that started the bundle
		assertTrue(text.contains("Successfully initialized COM for \"" + thread + "\" thread."), text);
		assertFalse(log.exists(), out);
	}

	@Test
	void missingDllIsLogged() throws Exception {
		// The DLL is moved beside the bundle folder, out of it, and restored in finally even when
		// an assertion fails.
		Path dll = BUNDLE.resolve("RJCBRT.dll"), aside = BUNDLE.resolveSibling("RJCBRT.dll.aside");
		Files.move(dll, aside, StandardCopyOption.REPLACE_EXISTING);
		try {
			String out = startEquinox();
			String text = Files.readString(log.toPath());
			assertTrue(text.contains("!ENTRY com.ibm.xtools.rjcb.core 4 4"), text);
			assertTrue(text.contains("!MESSAGE java.lang.RuntimeException: Unable to load the IBM Rational Java/COM bridge runtime dll: "), text);
			assertFalse(Files.readString(trace.toPath()).contains("Successfully initialized COM"), out);
		} finally {
			Files.move(aside, dll);
		}
	}
}
