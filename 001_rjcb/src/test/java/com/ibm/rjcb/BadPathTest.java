package com.ibm.rjcb;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;

/** A failed load is final: later loads are ignored and the main thread can't start. */
class BadPathTest {

	@Test
	void failedLoadIsFinal() {
		// A failed load still counts as loaded, so the initializeRjcb with the real path below is
		// ignored and the main thread never starts.
		RuntimeException e = assertThrows(RuntimeException.class, () -> RJCBUtilities.loadRJCB("/no/such/RJCBRT.dll"));
		assertTrue(e.getMessage().startsWith("Unable to load the IBM Rational Java/COM bridge runtime dll: "), e.getMessage());
		assertTrue(NativeObject.isRJCBLoaded());
		RJCBUtilities.initializeRjcb(new File("target/RJCBRT.dll").getAbsolutePath());
		assertThrows(RuntimeException.class, RJCBUtilities::initializeRjcbMainThread);
	}
}
