package com.ibm.rjcb;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;

/** NativeObject's states, from unloaded to ready, in a JVM of its own. */
class LoadStatesTest {

	public static class Doubler {
		public int twice(int n) { return 2 * n; }
	}

	@Test
	void mainThreadNeedsTheLoadedRuntime() throws Exception {
		String dll = new File("target/RJCBRT.dll").getAbsolutePath();
		// Before any load, the main thread can't be initialized and isRJCBLoaded is false.
		RuntimeException e = assertThrows(RuntimeException.class, RJCBUtilities::initializeRjcbMainThread);
		assertEquals("The RJCB runtime dll hasn't been loaded", e.getMessage());
		assertFalse(NativeObject.isRJCBLoaded());

		RJCBUtilities.initializeRjcb(dll);
		assertTrue(NativeObject.isRJCBLoaded());
		// initializeRjcb alone readies COM for its own thread
		String clsid = "{C0C0C0C0-0000-4000-8000-0000000000D2}";
		RJCBInstallUtilities.registerJavaClass("Test.Doubler", clsid, Doubler.class.getName(), "vm", null);
		ComObjectProxy doubler = new ComObjectProxy(clsid, IRJCBDispatch.IID);
		assertEquals(6, doubler.idispatch_invoke(doubler.idispatch_getIdOfName("twice"), IRJCBDispatch.DISPATCH_METHOD, 0, new Object[] { 3 }));
		// a second load is ignored, even of a path that does not exist
		RJCBUtilities.initializeRjcb("/no/such/RJCBRT.dll");
		RJCBUtilities.loadRJCB("/no/such/RJCBRT.dll");

		// After a successful load, main-thread initialization may be repeated.
		RJCBUtilities.initializeRjcbMainThread();
		RJCBUtilities.initializeRjcbMainThread();
	}
}
