package com.ibm.xtools.rjcb.core.internal;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Equinox starts the plug-in, whose start ends at the refused licence (needs a display). */
class RjcbPluginTest {

	@Test
	void startEndsAtTheRefusedLicence() throws Exception {
		// Old files are deleted so the trace's absence proves nothing traced in this run.
		File trace = new File("target/trace.log"), log = new File("target/eclipse.log");
		trace.delete();
		log.delete();
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-DRJCB_TRACE",
				"-DRJCB_TRACE_LOG=" + trace, "-Dosgi.logfile=" + log.getAbsolutePath(), "-jar",
				"target/eclipse/plugins/org.eclipse.osgi.jar", "-configuration", "target/eclipse/configuration")
				.redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		// The process still exits with 0, because the failed start is only written to the log.
		assertEquals(0, p.waitFor(), out);
		String text = Files.readString(log.toPath());
		assertTrue(text.contains("Exception in com.ibm.xtools.rjcb.core.internal.RjcbPlugin.start()"), text);
		assertTrue(text.contains("CoreException: No licence for feature \"com.ibm.xtools.rjcb.core\" version 7.0.0"), text);
		// nothing after the licence request ran: the runtime was never loaded
		assertFalse(trace.exists(), out);
	}
}
