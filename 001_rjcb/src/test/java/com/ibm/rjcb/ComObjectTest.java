/*
 * Drives COM objects from Java through ComObjectProxy, with each object served by a registered
 * Java class. load() loads the runtime DLL from target and registers Counter under a ProgID and a
 * CLSID before any test runs. Each test then creates proxies by CLSID, resolves member names with
 * idispatch_getIdOfName, calls idispatch_invoke, and checks how results, identity, interface
 * queries and errors come back. The last test compiles two server folders at run time to show
 * which class loader each served class comes from.
 */
package com.ibm.rjcb;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Java calls COM objects (ComObjectProxy) that the stand-in serves from Java classes through RJCBDispatch. */
class ComObjectTest {

	/**
	 * Dispinterface for Counter; querying a Counter proxy for this IID gives a view that exposes
	 * only add.
	 */
	public interface ICounter {
		String IID = "{C0C0C0C0-0000-4000-8000-000000000001}";
		int add(int n);
	}

	/**
	 * Served class: label is a public field, getTotal is reached as the property "total", and fail
	 * throws so the error mapping can be checked.
	 */
	public static class Counter implements ICounter {
		public String label = "counter";
		private int total;
		public int add(int n) { return total += n; }
		public int getTotal() { return total; }
		public void fail() { throw new IllegalStateException("counter broke"); }
	}

	static final String CLSID = "{C0C0C0C0-0000-4000-8000-0000000000C1}";

	@BeforeAll
	static void load() {
		RJCBUtilities.loadRJCB(new File("target/RJCBRT.dll").getAbsolutePath());
		// The null server id leaves Counter on the test's own class path, which is why fromProxy's
		// result can be cast to Counter.
		RJCBInstallUtilities.registerJavaClass("Test.Counter", CLSID, Counter.class.getName(), "vm", null);
	}

	/**
	 * The 0 fills the slot that queryInterfaceAndIdentity fills with a value from
	 * idispatch_getDispinterfaceInfo.
	 */
	static Object call(ComObjectProxy p, String name, int flags, Object... args) throws Exception {
		return p.idispatch_invoke(p.idispatch_getIdOfName(name), flags, 0, args);
	}

	@Test
	void callsRegisteredClassByName() throws Exception {
		ComObjectProxy counter = new ComObjectProxy(RJCBUtilities.CLSIDFromProgID("Test.Counter"), IRJCBDispatch.IID);
		assertEquals(5, call(counter, "add", IRJCBDispatch.DISPATCH_METHOD, 5));
		// Names match regardless of case, and the total carries over from the previous call: 5 + 2
		// = 7.
		assertEquals(7, call(counter, "Add", IRJCBDispatch.DISPATCH_METHOD, 2));
		assertEquals(7, call(counter, "total", IRJCBDispatch.DISPATCH_PROPERTYGET));
		assertEquals("counter", call(counter, "label", IRJCBDispatch.DISPATCH_PROPERTYGET));
		// A property put on the public field returns null; fromProxy gives the served Counter
		// itself, so the changed field can be read directly.
		assertNull(call(counter, "label", IRJCBDispatch.DISPATCH_PROPERTYPUT, "renamed"));
		assertEquals("renamed", ((Counter) RJCBUtilities.fromProxy(counter)).label);

		ComObjectProxy second = new ComObjectProxy(CLSID, IRJCBDispatch.IID);
		// A new proxy made from the CLSID gets its own Counter: its first add returns 1, not 8.
		assertEquals(1, call(second, "add", IRJCBDispatch.DISPATCH_METHOD, 1));
		assertNotEquals(counter, second);
		assertTrue(RJCBUtilities.isJNIProxy(second));
		second.release();
		// After release the proxy's native handle reads 0.
		assertEquals(0, second.nativeObject(null));
	}

	@Test
	void queryInterfaceAndIdentity() throws Exception {
		ComObjectProxy counter = new ComObjectProxy(CLSID, IRJCBDispatch.IID);
		// Building a proxy from an existing one plus an IID queries that interface; the IID is
		// passed in lower case and still matches.
		ComObjectProxy typed = new ComObjectProxy(counter, ICounter.IID.toLowerCase());
		assertNotEquals(counter.nativeObject(null), typed.nativeObject(null));
		// The two native pointers differ, yet the proxies compare equal, hash alike and unwrap to
		// the same Counter.
		assertEquals(counter, typed);
		assertEquals(counter.hashCode(), typed.hashCode());
		assertSame(RJCBUtilities.fromProxy(counter), RJCBUtilities.fromProxy(typed));
		// the dispinterface ICounter has only add
		assertEquals(3, call(typed, "add", IRJCBDispatch.DISPATCH_METHOD, 3));
		assertEquals(DISP_E_UNKNOWNNAME, assertThrows(ComException.class, () -> typed.idispatch_getIdOfName("getTotal")).getCode());
		long info = ComObjectProxy.idispatch_getDispinterfaceInfo(ICounter.IID);
		assertEquals(info, ComObjectProxy.idispatch_getDispinterfaceInfo(ICounter.IID.toLowerCase()));
		// Invoking through the IRJCBDispatch proxy with the typed proxy's dispId and ICounter's
		// info reaches the same Counter: 3 + 1 = 4.
		assertEquals(4, counter.idispatch_invoke(typed.idispatch_getIdOfName("add"), IRJCBDispatch.DISPATCH_METHOD, info, new Object[] { 1 }));

		// An IID the object does not implement fails the query with the code checked next.
		ComException e = assertThrows(ComException.class, () -> new ComObjectProxy(counter, "{00000000-1111-2222-3333-444444444444}"));
		assertEquals(0x80004002, e.getCode());
		typed.release();
		RJCBUtilities.release(counter);
	}

	static final int DISP_E_UNKNOWNNAME = 0x80020006;

	@Test
	void errorsComeBackAsComExceptions() throws Exception {
		ComObjectProxy counter = new ComObjectProxy(CLSID, IRJCBDispatch.IID);
		ComException e = assertThrows(ComException.class, () -> counter.idispatch_getIdOfName("nothing"));
		assertEquals(DISP_E_UNKNOWNNAME, e.getCode());
		e = assertThrows(ComException.class, () -> call(counter, "fail", IRJCBDispatch.DISPATCH_METHOD));
		// The Java exception's class and message follow the HRESULT in the ComException text.
		assertEquals("com.ibm.rjcb.ComException: HRESULT=0x80020009: java.lang.IllegalStateException: counter broke", e.toString());
		e = assertThrows(ComException.class, () -> call(counter, "add", IRJCBDispatch.DISPATCH_METHOD));
		// Calling add with no argument fails on the count, and getSource names the served Java
		// class.
		assertEquals(RJCBDispatch.DISP_E_BADPARAMCOUNT, e.getCode());
		assertEquals(Counter.class.getName(), e.getSource());
		// An unregistered CLSID and an unknown ProgID each fail with their own code.
		assertEquals(0x80040154, assertThrows(ComException.class, () -> new ComObjectProxy("{0BAD0000-0000-0000-0000-000000000000}", IRJCBDispatch.IID)).getCode());
		assertEquals(0x800401F3, assertThrows(ComException.class, () -> RJCBUtilities.CLSIDFromProgID("No.Such")).getCode());
	}

	@Test
	void dispIdCacheOfNamedInvoke() throws Exception {
		ComObjectProxy counter = new ComObjectProxy(CLSID, IRJCBDispatch.IID);
		String[] names = { "label", "add" };
		int[] ids = { IRJCBDispatch.DISPID_UNKNOWN, IRJCBDispatch.DISPID_UNKNOWN };
		// ids[1] starts as DISPID_UNKNOWN, so the name at index 1 is resolved, the id written back
		// into the array, and add runs: 0 + 2 = 2; ids[0] is left untouched.
		assertEquals(2, counter.idispatch_invoke(names, ids, 1, IRJCBDispatch.DISPATCH_METHOD, new Object[] { 2 }));
		assertEquals(IRJCBDispatch.DISPID_UNKNOWN, ids[0]);
		assertEquals(counter.idispatch_getIdOfName("add"), ids[1]);
		names[1] = "no such name";   // the cached id is used, not the name
		// The cached id still reaches add, giving 2 + 3 = 5.
		assertEquals(5, counter.idispatch_invoke(names, ids, 1, IRJCBDispatch.DISPATCH_METHOD, new Object[] { 3 }));
	}

	@TempDir
	static Path dir;

	@Test
	void serverClassesComeThroughTheirLoaders() throws Exception {
		// lib holds lib.Part; app holds app.Maker and its own copy of lib.Part; appServer is
		// registered to import libServer.
		Path src = dir.resolve("src"), lib = dir.resolve("lib"), app = dir.resolve("app");
		Files.createDirectories(src.resolve("lib"));
		Files.createDirectories(src.resolve("app"));
		Files.writeString(src.resolve("lib/Part.java"), "package lib; public class Part { public String name() { return \"part\"; } }");
		Files.writeString(src.resolve("app/Maker.java"), "package app; public class Maker { public lib.Part make() { return new lib.Part(); } }");
		// lib.Part lands in both folders: the importing server must take its import's copy
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", lib.toString(), src.resolve("lib/Part.java").toString()));
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", app.toString(), src.resolve("lib/Part.java").toString(), src.resolve("app/Maker.java").toString()));
		RJCBInstallUtilities.registerJavaServer("libServer", lib.toString(), new String[0]);
		RJCBInstallUtilities.registerJavaServer("appServer", app.toString(), new String[] { "libServer" });
		RJCBInstallUtilities.registerJavaClass("Test.Maker", "{C0C0C0C0-0000-4000-8000-0000000000C2}", "app.Maker", "vm", "appServer");
		// Test.Orphan names a server id that is never registered, so creating it fails like an
		// unregistered CLSID.
		RJCBInstallUtilities.registerJavaClass("Test.Orphan", "{C0C0C0C0-0000-4000-8000-0000000000C3}", "app.Maker", "vm", "noServer");

		ComObjectProxy maker = new ComObjectProxy("{C0C0C0C0-0000-4000-8000-0000000000C2}", IRJCBDispatch.IID);
		Object part = call(maker, "make", IRJCBDispatch.DISPATCH_METHOD);
		// make's Java result comes back wrapped in a new proxy, not as the raw lib.Part.
		assertTrue(part instanceof ComObjectProxy);
		assertEquals("part", call((ComObjectProxy) part, "name", IRJCBDispatch.DISPATCH_METHOD));
		Object javaPart = RJCBUtilities.fromProxy(part);
		assertEquals("lib.Part", javaPart.getClass().getName());
		ClassLoader libLoader = RJCBClassLoader.findExistingLoader("libServer");
		// The Part was defined by libServer's loader although app holds a copy too, because the
		// import is searched first.
		assertSame(libLoader, javaPart.getClass().getClassLoader());
		RJCBClassLoader appLoader = (RJCBClassLoader) RJCBClassLoader.findExistingLoader("appServer");
		assertSame(appLoader, RJCBUtilities.fromProxy(maker).getClass().getClassLoader());
		// getImports keeps the imported loader, found by the id given at registration.
		assertSame(libLoader, appLoader.getImports()[0]);
		assertEquals(0x80040154, assertThrows(ComException.class, () -> new ComObjectProxy("{C0C0C0C0-0000-4000-8000-0000000000C3}", IRJCBDispatch.IID)).getCode());
	}
}
