/*
 * Runs the install tool in the same JVM through RJCBInstallUtilities.runTool, capturing stdout,
 * stderr and exit status in a Result, and checks the registry it changes. Each subcommand is
 * driven through registering, /l listing and /u unregistering, with exact messages and listing
 * layouts. The argument tests pin the usage text, switch parsing and silent /s mode, and
 * installDll, uninstallDll and the public register calls are also called directly.
 */
package com.ibm.rjcb;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The install tool, through RJCBInstallUtilities.runTool, against the stand-in registry. */
class InstallToolTest {

	/**
	 * Exit status plus everything written to each stream, compared as a whole in the silent-mode
	 * checks.
	 */
	record Result(int status, String out, String err) {}

	static Result run(String... args) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
		int status = RJCBInstallUtilities.runTool(args, new PrintStream(out, true), new PrintStream(err, true));
		return new Result(status, out.toString(), err.toString());
	}

	@TempDir
	static Path dir;

	@BeforeAll
	static void load() {
		// the tool finds RJCBRT.dll beside its jar; classes from a folder need it loaded first
		RJCBUtilities.loadRJCB(new File("target/RJCBRT.dll").getAbsolutePath());
	}

	@Test
	void registerJavaVmListsAndUnregisters() {
		// The arguments after the jvm path are kept as options and listed joined by single spaces.
		Result r = run("registerJavaVM", "vmT", "/opt/jvm/libjvm.so", "-Xmx64m", "-Da=1");
		assertEquals(0, r.status());
		assertEquals("Successfully registered Java VM \"vmT\"", r.out().trim());
		r = run("registerJavaVM", "/l");
		assertTrue(r.out().contains("vmT:\n    jvmDllPath: /opt/jvm/libjvm.so\n    jvmOptions: -Xmx64m -Da=1\n"), r.out());
		assertEquals(0, run("registerJavaVM", "/u", "vmT").status());
		r = run("registerJavaVM", "/u", "vmT");
		// A second unregister of the same id gives status 1 and a message on stderr.
		assertEquals(1, r.status());
		assertEquals("Java VM \"vmT\" is not registered", r.err().trim());
	}

	@Test
	void registerJavaServerKeepsImports() {
		assertEquals(0, run("registerJavaServer", "srvT1", "a.jar:b").status());
		// Import ids are stored as given, even srvX, which is never registered.
		assertEquals(0, run("registerJavaServer", "srvT2", "c.jar", "srvT1", "srvX").status());
		String list = run("registerJavaServer", "/l").out();
		assertTrue(list.contains("srvT2:\n    classpath: c.jar\n    imports: srvT1 srvX\n"), list);
		RJCBInstallUtilities.JavaServerInfo info = find(RJCBInstallUtilities.getRegisteredJavaServers(), "srvT1");
		assertEquals("a.jar:b", info.classpath);
		// A server registered without imports has an empty imports array, not null.
		assertEquals(0, info.imports.length);
		// /u and /s combine: srvT1 is removed without output.
		assertEquals(0, run("registerJavaServer", "/u", "/s", "srvT1").status());
		assertNull(find(RJCBInstallUtilities.getRegisteredJavaServers(), "srvT1"));
	}

	/**
	 * Linear search by id; null when no server has it.
	 */
	static RJCBInstallUtilities.JavaServerInfo find(RJCBInstallUtilities.JavaServerInfo[] all, String id) {
		for (RJCBInstallUtilities.JavaServerInfo i : all) if (i.serverId.equals(id)) return i;
		return null;
	}

	@Test
	void registerJavaClassWithAndWithoutServer() {
		assertEquals(0, run("registerJavaClass", "T.One", "{A1}", "x.One", "vm", "srv").status());
		// The server id is optional: T.Two's listing has no serverId line.
		assertEquals(0, run("registerJavaClass", "T.Two", "{A2}", "x.Two", "vm").status());
		String list = run("registerJavaClass", "/l").out();
		assertTrue(list.contains("T.One:\n    clsid: {A1}\n    classname: x.One\n    jvmId: vm\n    serverId: srv\n    inprocServer32: "), list);
		assertTrue(list.contains("T.Two:\n    clsid: {A2}\n    classname: x.Two\n    jvmId: vm\n    inprocServer32: "), list);
		// inprocServer32 is the absolute path of the runtime DLL loaded in load().
		assertTrue(list.contains("inprocServer32: " + new File("target/RJCBRT.dll").getAbsolutePath()), list);
		assertEquals(0, run("registerJavaClass", "/u", "T.Two").status());
		assertFalse(run("registerJavaClass", "/l").out().contains("T.Two"));
	}

	@Test
	void typeLibraryNeedsItsFile() throws Exception {
		// a leading '/' starts a switch, so the path is relative to the working folder
		File lib = File.createTempFile("lib", ".tlb", new File("target"));
		String path = "target/" + lib.getName();
		assertEquals("Successfully registered type library \"" + path + "\"", run("registerTypeLibrary", path).out().trim());
		assertEquals(0, run("registerTypeLibrary", "/u", path).status());
		// Unregistering a library that is not registered gives status 1.
		assertEquals(1, run("registerTypeLibrary", "/u", path).status());
		Result r = run("registerTypeLibrary", "target/missing.tlb");
		assertEquals(1, r.status());
		assertTrue(r.err().contains("cannot find the file"), r.err());
	}

	@Test
	void regsvr32AndInstallDll() throws Exception {
		File dll = File.createTempFile("srv", ".dll", new File("target"));
		String path = "target/" + dll.getName();
		assertEquals("Successfully registered \"" + path + "\"", run("regsvr32", path).out().trim());
		assertEquals(0, run("regsvr32", "/u", path).status());
		// As for type libraries, a second unregister fails.
		assertEquals(1, run("regsvr32", "/u", path).status());

		// installDll copies the DLL into the folder and uninstallDll deletes the copy; a second
		// uninstall throws ComException.
		RJCBInstallUtilities.installDll(dll.getPath(), dir.toString());
		File copy = dir.resolve(dll.getName()).toFile();
		assertTrue(copy.isFile());
		RJCBInstallUtilities.uninstallDll(dll.getPath(), dir.toString());
		assertFalse(copy.exists());
		assertThrows(ComException.class, () -> RJCBInstallUtilities.uninstallDll(dll.getPath(), dir.toString()));

		// a DLL already in the folder is registered where it lies, not copied onto itself
		Files.write(copy.toPath(), new byte[] { 1, 2, 3 });
		RJCBInstallUtilities.installDll(copy.getPath(), dir.toString());
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(copy.toPath()));
		RJCBInstallUtilities.uninstallDll(copy.getPath(), dir.toString());
	}

	@Test
	void argumentRules() {
		// "/?" prints usage on stdout with status 0, for the tool or for one subcommand.
		Result r = run("/?");
		assertEquals(0, r.status());
		assertTrue(r.out().startsWith("Usage: RJCBRT.jar /?"));
		r = run("regsvr32", "/?");
		assertEquals(0, r.status());
		assertTrue(r.out().startsWith("Usage: RJCBRT.jar regsvr32 [/s] dllPath"));
		// usage errors print the tool's usage on stderr
		r = run("registerJavaVM", "vmOnly");
		assertEquals(1, r.status());
		assertEquals("", r.out());
		assertTrue(r.err().startsWith("Usage: RJCBRT.jar registerJavaVM"));
		assertEquals(1, run("registerJavaVM", "/x", "a").status());
		// An unknown switch fails, and so do two switch letters joined into one argument.
		assertEquals(1, run("registerJavaVM", "/us", "a").status());
		// No arguments, or an unknown subcommand, gets the tool's general usage.
		assertTrue(run().err().startsWith("Usage: RJCBRT.jar /?"));
		assertTrue(run("noSuchTool", "a").err().startsWith("Usage: RJCBRT.jar /?"));
		// listing takes no arguments nor other switches, and type libraries have no list
		assertEquals(1, run("registerJavaVM", "/l", "a").status());
		assertEquals(1, run("registerJavaVM", "/l", "/s").status());
		assertEquals(1, run("registerTypeLibrary", "/l").status());
		// silent: nothing printed, on success or on failure
		r = run("registerJavaVM", "/s", "vmS", "jvm.so", "-Xss1m");
		assertEquals(new Result(0, "", ""), r);
		// "-" works as a switch prefix as well as "/".
		assertEquals(new Result(0, "", ""), run("registerJavaVM", "-u", "-s", "vmS"));
		// Silent mode hides the failure message too; only the status shows it.
		assertEquals(new Result(1, "", ""), run("registerJavaVM", "/u", "/s", "vmS"));
	}

	@Test
	void publicCallsRoundTrip() {
		// The options array survives registration and comes back in order.
		RJCBInstallUtilities.registerJavaVM(new RJCBInstallUtilities.JavaVMInfo("vmP", "p.so", new String[] { "-a", "-b" }));
		RJCBInstallUtilities.JavaVMInfo found = null;
		for (RJCBInstallUtilities.JavaVMInfo i : RJCBInstallUtilities.getRegisteredJavaVMs())
			if (i.jvmId.equals("vmP")) found = i;
		assertArrayEquals(new String[] { "-a", "-b" }, found.jvmOptions);
		RJCBInstallUtilities.unregisterJavaVM("vmP");
		// A failure in a public call throws ComException, where the tool prints a message and
		// returns 1.
		assertThrows(ComException.class, () -> RJCBInstallUtilities.unregisterJavaVM("vmP"));
	}
}
