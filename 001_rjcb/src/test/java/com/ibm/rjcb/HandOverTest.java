/*
 * Tests Java objects handed out to COM. framesAndAdapters checks how the CLSID and IID of an event
 * interface are read from a class, and how a ComProxyLocalFrame gives out native handles that map
 * back to their Java objects through NativeObject.GetJavaObject until the frame is released, while
 * an adapter's own handle lasts until the adapter is released. The other tests register Clock as a
 * COM class, connect a Ticks listener through eventsource_registerEventListener and its cookie,
 * and walk Java Enumerations and Iterators as enumerators wrapped in ComObjectProxy.NewEnum.
 */
package com.ibm.rjcb;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Java objects handed to COM: local frames, adapters, event listeners and enumerations. */
class HandOverTest {

	/**
	 * Class named by TickListener.BRIDGECLASS, holding the BRIDGEID constant.
	 */
	public static class TickBridge {
		public static final String BRIDGEID = "tick";
	}

	/** What a caller's generated code declares for an event interface. */
	public interface TickListener {
		String CLSID = "{7E7E7E7E-0000-4000-8000-000000000001}";
		String IID = "{7E7E7E7E-0000-4000-8000-000000000002}";
		Class BRIDGECLASS = TickBridge.class;
		void tick(int n);
	}

	/**
	 * Event source: addTickListener and removeTickListener follow the add<Interface> naming, and
	 * fire walks a copy of the list, so a listener that unsubscribes during a call does not break
	 * the loop; letters and clocks supply the enumeration tests.
	 */
	public static class Clock {
		public final List<TickListener> listeners = new ArrayList<>();
		public void addTickListener(TickListener l) { listeners.add(l); }
		public void removeTickListener(TickListener l) { listeners.remove(l); }
		public void fire(int n) { for (TickListener l : new ArrayList<>(listeners)) l.tick(n); }
		public Enumeration letters() { return Collections.enumeration(List.of("a", "b", "c")); }
		public Iterator clocks() { return List.of(new Clock()).iterator(); }
	}

	public static class Ticks implements TickListener {
		final List<Integer> got = new ArrayList<>();
		public void tick(int n) { got.add(n); }
	}

	public static class Adapter extends ComProxyAdapter implements TickListener {
		/**
		 * The adapter makes its native object itself from the listener interface's CLSID and IID.
		 */
		Adapter() throws IOException { native_object = NewInstance(CLSID, IID); }
		public void tick(int n) {}
	}

	static final String CLOCK = "{7E7E7E7E-0000-4000-8000-0000000000C1}";
	/**
	 * Interface id passed to QueryInterface to get an enumerator that NewEnum can wrap.
	 */
	static final String IENUMVARIANT = "00020404-0000-0000-C000-000000000046";

	@BeforeAll
	static void load() {
		RJCBUtilities.loadRJCB(new File("target/RJCBRT.dll").getAbsolutePath());
		RJCBInstallUtilities.registerJavaClass("Test.Clock", CLOCK, Clock.class.getName(), "vm", null);
	}

	static Object call(ComObjectProxy p, String name, Object... args) throws Exception {
		return p.idispatch_invoke(p.idispatch_getIdOfName(name), IRJCBDispatch.DISPATCH_METHOD, 0, args);
	}

	@Test
	void framesAndAdapters() throws Exception {
		// The ids come from the listener interface that Ticks implements; Clock implements none,
		// so it gets null.
		assertArrayEquals(new String[] { TickListener.CLSID, TickListener.IID }, RJCBUtilities.getComProxyIds(Ticks.class));
		assertEquals(TickListener.IID, RJCBUtilities.getDefaultInterfaceId(Adapter.class));
		assertNull(RJCBUtilities.getComProxyIds(Clock.class));
		RJCBUtilities.forceBridgeLoad(Ticks.class);

		Adapter adapter = new Adapter();
		long handle = adapter.nativeObject(null);
		// The adapter's handle maps back to the adapter itself.
		assertSame(adapter, NativeObject.GetJavaObject(handle));
		ComProxyLocalFrame frame = new ComProxyLocalFrame();
		// For an adapter the frame returns the handle the adapter already owns.
		assertEquals(handle, frame.nativeObject(adapter, TickListener.class));
		Object plain = new Object(), ticks = new Ticks();
		// A plain Object and a Ticks both get handles from the frame; a null interface asks for no
		// particular one.
		long unknown = frame.nativeObject(plain, null), typed = frame.nativeObject(ticks, null);
		assertSame(plain, NativeObject.GetJavaObject(unknown));
		assertSame(ticks, NativeObject.GetJavaObject(typed));
		// Asking for an interface the object does not implement throws ClassCastException.
		assertThrows(ClassCastException.class, () -> frame.nativeObject(plain, Runnable.class));
		// Releasing the frame drops the handles it made, but not the adapter's.
		frame.release();
		assertNull(NativeObject.GetJavaObject(unknown));
		assertNull(NativeObject.GetJavaObject(typed));
		assertSame(adapter, NativeObject.GetJavaObject(handle));
		adapter.release();
		assertNull(NativeObject.GetJavaObject(handle));
	}

	@Test
	void eventsReachRegisteredListeners() throws Exception {
		ComObjectProxy clock = new ComObjectProxy(CLOCK, IRJCBDispatch.IID);
		Ticks ticks = new Ticks();
		int cookie = clock.eventsource_registerEventListener(ticks, TickListener.class, TickListener.IID);
		// a cookie made on one object disconnects nothing through another
		ComObjectProxy other = new ComObjectProxy(CLOCK, IRJCBDispatch.IID);
		// A cookie made on one Clock is unknown to another, which gives the same code as a cookie
		// already used.
		assertEquals(0x80040200, assertThrows(ComException.class, () -> other.eventsource_unregisterEventListener(cookie, TickListener.IID)).getCode());
		call(clock, "fire", 1);
		clock.eventsource_unregisterEventListener(cookie, TickListener.IID);
		call(clock, "fire", 2);
		// Only the fire before unregistering reached the listener.
		assertEquals(List.of(1), ticks.got);
		assertEquals(0x80040200, assertThrows(ComException.class, () -> clock.eventsource_unregisterEventListener(cookie, TickListener.IID)).getCode());
		assertThrows(NullPointerException.class, () -> clock.eventsource_registerEventListener(null, TickListener.class, TickListener.IID));
		// a source without add<Interface> can't connect
		ComObjectProxy list = (ComObjectProxy) clock.idispatch_invoke(clock.idispatch_getIdOfName("listeners"), IRJCBDispatch.DISPATCH_PROPERTYGET, 0, new Object[0]);
		assertEquals(0x80040202, assertThrows(ComException.class,
				() -> list.eventsource_registerEventListener(ticks, TickListener.class, TickListener.IID)).getCode());
	}

	@Test
	void enumerationsWalkAndClone() throws Exception {
		ComObjectProxy clock = new ComObjectProxy(CLOCK, IRJCBDispatch.IID);
		ComObjectProxy letters = (ComObjectProxy) call(clock, "letters");
		// Querying the returned proxy for the enumerator interface and wrapping it in NewEnum
		// gives a Java Enumeration.
		Enumeration e = new ComObjectProxy.NewEnum(letters.QueryInterface(IENUMVARIANT));
		assertEquals("a", e.nextElement());
		// The clone starts where the original stands, after "a", and then moves on its own: both
		// still yield b and c.
		Enumeration rest = RJCBUtilities.clone_NewEnum(e);
		assertEquals("b", e.nextElement());
		assertEquals("c", e.nextElement());
		assertFalse(e.hasMoreElements());
		assertEquals(List.of("b", "c"), Collections.list(rest));
		assertThrows(java.util.NoSuchElementException.class, e::nextElement);
		// Past the end nextElement throws, and cloning an Enumeration that is no NewEnum throws
		// ClassCastException.
		assertThrows(ClassCastException.class, () -> RJCBUtilities.clone_NewEnum(Collections.emptyEnumeration()));

		// an Iterator's elements that are objects come as proxies
		ComObjectProxy clocks = (ComObjectProxy) call(clock, "clocks");
		Enumeration c = new ComObjectProxy.NewEnum(clocks.QueryInterface(IENUMVARIANT));
		assertTrue(RJCBUtilities.fromProxy(c.nextElement()) instanceof Clock);
		assertFalse(c.hasMoreElements());
		// The iterator's proxy offers the enumerator interface but not IRJCBDispatch.
		assertEquals(0x80004002, assertThrows(ComException.class, () -> clocks.QueryInterface(IRJCBDispatch.IID)).getCode());
	}
}
