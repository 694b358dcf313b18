/*
 * Builds a jar from target/classes with RJCBInstallUtilities as its Main-Class in "app dir/lib",
 * copies the runtime DLL into the sibling bin folder, and runs java -jar as a separate process to
 * list Java servers. RJCB_REGISTRY points the child at a new registry folder, so the list must be
 * empty and the folder must exist afterwards.
 */
package com.ibm.rjcb;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** java -jar RJCBRT.jar finds RJCBRT.dll by its own jar's place: beside it, or in ../bin from a lib folder. */
class JarStartTest {

	@TempDir
	Path dir;

	@Test
	void toolFindsDllFromItsJar() throws Exception {
		Path classes = Path.of("target/classes").toAbsolutePath();
		Path jar = dir.resolve("app dir/lib/RJCBRT.jar");
		Files.createDirectories(jar.getParent());
		Files.createDirectories(dir.resolve("app dir/bin"));
		Files.copy(Path.of("target/RJCBRT.dll"), dir.resolve("app dir/bin/RJCBRT.dll"));
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "com.ibm.rjcb.RJCBInstallUtilities");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar.toFile()), manifest);
				Stream<Path> files = Files.walk(classes)) {
			// The stream is turned into an Iterable so Files.copy's IOException can leave the
			// loop; entry names are paths relative to classes.
			for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				out.putNextEntry(new JarEntry(classes.relativize(f).toString()));
				Files.copy(f, out);
			}
		}
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar", jar.toString(), "registerJavaServer", "/l");
		pb.environment().put("RJCB_REGISTRY", dir.resolve("registry").toString());
		// Merging stderr into stdout puts all the child's output into the assertion message if the
		// exit status is not 0.
		pb.redirectErrorStream(true);
		Process p = pb.start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), out);
		assertEquals("No Java servers registered.", out.trim());
		assertTrue(new File(dir.toFile(), "registry").isDirectory());
	}
}
