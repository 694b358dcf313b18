/*
 * Registers the Counter class under two CLSIDs once for all tests, then drives it through
 * IDispatch by name to test proxies used from other threads, a server registered as running,
 * bridge DLLs loaded from registered servers, and releaseAll. Cross-thread work runs through
 * onOtherThread, which blocks until its job ends, so each test runs in a fixed order. Each created
 * COM object wraps its own Counter, so totals start at zero per object.
 */
package com.ibm.rjcb;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Proxies across threads, running servers and bridge DLLs. */
class ThreadsAndServersTest {

	/**
	 * add returns the running total, which lets the tests tell whether two calls reached the same
	 * object.
	 */
	public static class Counter {
		private int total;
		public int add(int n) { return total += n; }
	}

	static final String CLSID = "{3D3D3D3D-0000-4000-8000-0000000000C1}";
	static final String RUNNING = "{3D3D3D3D-0000-4000-8000-0000000000C2}";

	@BeforeAll
	static void load() {
		RJCBUtilities.loadRJCB(new File("target/RJCBRT.dll").getAbsolutePath());
		RJCBInstallUtilities.registerJavaClass("Test.Counter3", CLSID, Counter.class.getName(), "vm", null);
		RJCBInstallUtilities.registerJavaClass("Test.Running", RUNNING, Counter.class.getName(), "vm", null);
	}

	/**
	 * Looks up the dispatch id of "add" on every call and invokes it as a method with one
	 * argument; the result is the boxed total.
	 */
	static Object add(ComObjectProxy p, int n) throws Exception {
		return p.idispatch_invoke(p.idispatch_getIdOfName("add"), IRJCBDispatch.DISPATCH_METHOD, 0, new Object[] { n });
	}

	/**
	 * Each call runs the job on a new single-thread executor and blocks on get, which rethrows a
	 * failure of the job wrapped in ExecutionException; shutdown in finally lets that thread end.
	 */
	static <T> T onOtherThread(Callable<T> job) throws Exception {
		ExecutorService thread = Executors.newSingleThreadExecutor();
		try {
			return thread.submit(job).get();
		} finally {
			thread.shutdown();
		}
	}

	@Test
	void proxiesCrossThreadsThroughTheGlobalTable() throws Exception {
		ComObjectProxy plain = new ComObjectProxy(CLSID, IRJCBDispatch.IID);
		// assertThrows runs inside the job, so the other thread returns the exception and its code
		// is checked here.
		ComException e = onOtherThread(() -> assertThrows(ComException.class, () -> add(plain, 1)));
		assertEquals(0x800401F0, e.getCode());

		MultithreadedComObjectProxy counter = new MultithreadedComObjectProxy(CLSID, IRJCBDispatch.IID);
		assertEquals(1, add(counter, 1));
		// The cookie lets the other thread obtain its own proxy for the same object: 1 added here
		// plus 2 there gives 3.
		GlobalInterfaceCookie cookie = new GlobalInterfaceCookie(counter);
		assertEquals(3, onOtherThread(() -> {
			MultithreadedComObjectProxy mine = cookie.getInterface();
			assertEquals(counter, mine);
			Object r = add(mine, 2);
			mine.release();
			return r;
		}));
		// plain's object was never changed by the failed call, so 0 plus 6 gives 6 on the main
		// thread.
		assertEquals(6, add(new ComObjectProxy(plain, IRJCBDispatch.IID), 6));
		// A cookie is built only from a MultithreadedComObjectProxy; a plain proxy fails with
		// ClassCastException.
		assertThrows(ClassCastException.class, () -> new GlobalInterfaceCookie(plain));
		assertEquals(0x80070057, assertThrows(ComException.class, () -> NativeObject.GetInterfaceFromGlobal(-1)).getCode());
		assertEquals(0x80070057, assertThrows(ComException.class, () -> NativeObject.RevokeInterfaceFromGlobal(-1)).getCode());
	}

	@Test
	void runningServerServesOneObject() throws Exception {
		assertEquals(0x800401E3, assertThrows(ComException.class, () -> RJCBUtilities.getObject("Test.Running")).getCode());
		// A second registration of the same CLSID must fail while the first is still registered.
		RJCBUtilities.registerRunningServer(RUNNING, getClass().getClassLoader());
		assertEquals(0x800401FC, assertThrows(ComException.class, () -> RJCBUtilities.registerRunningServer(RUNNING, getClass().getClassLoader())).getCode());
		ComObjectProxy first = (ComObjectProxy) RJCBUtilities.getObject("Test.Running");
		ComObjectProxy second = (ComObjectProxy) RJCBUtilities.getObject("Test.Running");
		assertEquals(1, add(first, 1));
		// Both lookups reach one Counter: 1, then 1 plus 2 gives 3.
		assertEquals(3, add(second, 2));
		assertEquals(first, second);
		assertSame(RJCBUtilities.fromProxy(first), RJCBUtilities.fromProxy(second));
		// Registering again with true as the third argument serves a new Counter, so the next add
		// returns 1 rather than 4.
		RJCBUtilities.registerRunningServer(RUNNING, getClass().getClassLoader(), true);
		assertEquals(1, add((ComObjectProxy) RJCBUtilities.getObject("Test.Running"), 1));
		RJCBUtilities.unregisterRunningServer(RUNNING);
		// After unregistering, lookup fails as it did before registration, and a second unregister
		// throws.
		assertEquals(0x800401E3, assertThrows(ComException.class, () -> RJCBUtilities.getObject("Test.Running")).getCode());
		assertThrows(ComException.class, () -> RJCBUtilities.unregisterRunningServer(RUNNING));
	}

	@Test
	void bridgesLoadFromRegisteredDllServers() throws Exception {
		File dll = new File("target/TestBridge.dll");
		// An empty file is enough here, because only its path is registered and then resolved.
		dll.createNewFile();
		RJCBInstallUtilities.registerDllServer(dll.getPath());
		assertEquals(dll.getAbsolutePath(), ComObjectProxy.loadRJCBridge("TestBridge.dll", "{B}", "1.0"));
		ComObjectProxy.initializeUniDirBridge(1, "TestBridge.dll", "{B}", "1.0");
		// A bridge can be initialized only after loadRJCBridge has loaded it by that name.
		RuntimeException e = assertThrows(RuntimeException.class, () -> ComObjectProxy.initializeUniDirBridge(1, "Other.dll", "{O}", "1.0"));
		assertEquals("Unable to initialize the Other.dll dll: The bridge \"Other.dll\" is not loaded", e.getMessage());
		e = assertThrows(RuntimeException.class, () -> ComObjectProxy.loadRJCBridge("Missing.dll", "{M}", "1.0"));
		assertEquals("Unable to load the Missing.dll dll: The system cannot find the file \"Missing.dll\"", e.getMessage());
		RJCBInstallUtilities.unregisterDllServer(dll.getPath());
	}

	@Test
	void releaseAllFreesEveryHandle() throws Exception {
		ComObjectProxy counter = new ComObjectProxy(CLSID, IRJCBDispatch.IID);
		RJCBUtilities.releaseAll();
		// releaseAll also frees the handle behind a proxy that is still referenced, so calling it
		// afterwards fails.
		assertEquals(0x80004003, assertThrows(ComException.class, () -> add(counter, 1)).getCode());
	}
}
