package com.ibm.rjcb;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;

/** NativeObject's states, from unloaded to ready, in a JVM of its own. */
class LoadStatesTest {

	@Test
	void mainThreadNeedsTheLoadedRuntime() {
		String dll = new File("target/RJCBRT.dll").getAbsolutePath();
		RuntimeException e = assertThrows(RuntimeException.class, RJCBUtilities::initializeRjcbMainThread);
		assertEquals("The RJCB runtime dll hasn't been loaded", e.getMessage());
		assertFalse(NativeObject.isRJCBLoaded());

		RJCBUtilities.initializeRjcb(dll);
		assertTrue(NativeObject.isRJCBLoaded());
		// a second load is ignored, even of a path that does not exist
		RJCBUtilities.initializeRjcb("/no/such/RJCBRT.dll");
		RJCBUtilities.loadRJCB("/no/such/RJCBRT.dll");

		RJCBUtilities.initializeRjcbMainThread();
		RJCBUtilities.initializeRjcbMainThread();
	}
}
