/*
 * Exercises RJCBDispatch on a Bean instance: getIdOfName turns a name into a dispId, and invoke
 * sends that dispId with a flag and an argument array to a field, getter, setter, overloaded
 * method or constructor. The tests cover case-insensitive names and the dropped "_" suffix,
 * overload choice by argument count and by type with array conversion, LET versus SET through
 * ...ByRef setters, dispId 0 as the default member, narrowing with queryDispinterface, and the
 * codes and texts that ComException carries.
 */
package com.ibm.rjcb;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** RJCBDispatch and DispIdData: how names, dispIds, flags and parameters reach Java members. */
class DispatchRulesTest {

	/**
	 * Short aliases for the four dispatch flags used throughout.
	 */
	static final int METHOD = IRJCBDispatch.DISPATCH_METHOD, GET = IRJCBDispatch.DISPATCH_PROPERTYGET,
			LET = IRJCBDispatch.DISPATCH_PROPERTYPUT, SET = IRJCBDispatch.DISPATCH_PROPERTYPUTREF;

	public interface IShape {
		String IID = "{5A5A5A5A-0000-4000-8000-000000000001}";
		String kind();
	}

	/**
	 * join is overloaded by count and size by parameter type; title has a separate ByRef setter so
	 * LET and SET can be told apart, while owner has none.
	 */
	public static class Bean implements IShape {
		public int count = 1;
		public int[] numbers;
		private String title = "";
		private String owner = "";
		public Bean() {}
		public Bean(int count) { this.count = count; }
		public String kind() { return "bean"; }
		public String join(String a) { return a; }
		public String join(String a, String b) { return a + b; }
		public String size(String s) { return "string " + s.length(); }
		public String size(int[] a) { return "ints " + a.length; }
		public String size(String[] a) { return "strings " + a.length; }
		public String getTitle() { return title; }
		public void setTitle(String t) { title = "let " + t; }
		public void setTitleByRef(String t) { title = "set " + t; }
		public String getOwner() { return owner; }
		public void setOwner(String o) { owner = o; }
	}

	final Bean bean = new Bean();
	/**
	 * false wraps the bean itself; defaultMemberAndConstructor passes a Class with true, which
	 * wraps the class instead.
	 */
	final RJCBDispatch d = new RJCBDispatch(bean, false);

	Object call(String name, int flags, Object... args) throws Throwable {
		return d.invoke(d.getIdOfName(name), flags, args);
	}

	@Test
	void fieldsAndMethodsByName() throws Throwable {
		// Names match regardless of case.
		assertEquals(1, call("COUNT", GET));
		assertNull(call("count", LET, 5));
		assertEquals(5, bean.count);
		assertEquals("bean", call("Kind", METHOD));
		// A method with no arguments can also be read as a property.
		assertEquals("bean", call("kind", GET));
		// a "_" suffix is dropped once
		assertEquals(d.getIdOfName("join"), d.getIdOfName("Join_2"));
		// Only one suffix is dropped, and a name that starts with "_" has nothing left to match,
		// so both of these return -1, like an unknown name.
		assertEquals(-1, d.getIdOfName("join_a_b"));
		assertEquals(-1, d.getIdOfName("_join"));
		assertEquals(-1, d.getIdOfName("nothing"));
	}

	@Test
	void overloadsByCountAndByType() throws Throwable {
		assertEquals("a", call("join", METHOD, "a"));
		assertEquals("ab", call("join", METHOD, "a", "b"));
		// With one String argument, size(String) wins over the array overloads.
		assertEquals("string 3", call("size", METHOD, "abc"));
		// Object[] of Integers matches int[] and is copied to one
		assertEquals("ints 2", call("size", METHOD, (Object) new Object[] { 1, 2 }));
		// a null first element matches any array of objects, but no array of primitives
		assertEquals("strings 2", call("size", METHOD, (Object) new Object[] { null, "x" }));
		// The field conversion works for LET too: an Object[] of Integers is stored as an int[].
		assertNull(call("numbers", LET, (Object) new Object[] { 7, 8, 9 }));
		assertArrayEquals(new int[] { 7, 8, 9 }, bean.numbers);
		ComException e = assertThrows(ComException.class, () -> call("join", METHOD, "a", "b", "c"));
		assertEquals(RJCBDispatch.DISP_E_BADPARAMCOUNT, e.getCode());
		// The message gives the method name in quotes and the number of arguments passed.
		assertEquals("wrong number of parameters for method \"join\": 3", e.getMessage());
	}

	@Test
	void propertiesGetLetSet() throws Throwable {
		// LET calls setTitle, which prefixes "let "; SET calls setTitleByRef, which prefixes "set
		// ".
		assertNull(call("title", LET, "a"));
		assertEquals("let a", call("Title", GET));
		assertNull(call("title", SET, "b"));
		assertEquals("set b", call("title", GET));
		// SET falls back to the LET setter where there is no ...ByRef
		assertNull(call("owner", SET, "c"));
		assertEquals("c", bean.getOwner());
		// a plain method is no target of a put
		assertEquals(RJCBDispatch.DISP_E_MEMBERNOTFOUND, assertThrows(ComException.class, () -> call("kind", LET, "x")).getCode());
		// METHOD on a property and GET with an argument on a field fail with different codes.
		assertEquals(RJCBDispatch.DISP_E_MEMBERNOTFOUND, assertThrows(ComException.class, () -> call("title", METHOD)).getCode());
		assertEquals(RJCBDispatch.DISP_E_BADPARAMCOUNT, assertThrows(ComException.class, () -> call("count", GET, 1)).getCode());
		ComException e = assertThrows(ComException.class, () -> d.invoke(-5, METHOD, new Object[0]));
		// A negative dispId reports its value in the message, while a large positive one fails as
		// an unknown member.
		assertEquals("dispId out of bounds: -5", e.getMessage());
		assertEquals(RJCBDispatch.DISP_E_MEMBERNOTFOUND, assertThrows(ComException.class, () -> d.invoke(10000, METHOD, new Object[0])).getCode());
	}

	@Test
	void defaultMemberAndConstructor() throws Throwable {
		// dispId 0 on an instance dispatcher returns that dispatcher.
		assertSame(d, d.invoke(0, METHOD, new Object[0]));
		// A class dispatcher wraps no object; dispId 0 with METHOD runs a constructor chosen by
		// argument count: none gives count 1, one gives 9, and two match no constructor.
		RJCBDispatch cls = new RJCBDispatch(Bean.class, true);
		assertNull(cls.getWrappedObject());
		assertEquals(1, ((Bean) cls.invoke(0, METHOD, new Object[0])).count);
		assertEquals(9, ((Bean) cls.invoke(0, METHOD, new Object[] { 9 })).count);
		// GET on dispId 0 returns the class dispatcher itself.
		assertSame(cls, cls.invoke(0, GET, new Object[0]));
		assertEquals(RJCBDispatch.DISP_E_BADPARAMCOUNT, assertThrows(ComException.class, () -> cls.invoke(0, METHOD, new Object[] { 1, 2 })).getCode());
	}

	@Test
	void queryDispinterface() {
		// Asking for the wrapped class returns the same dispatcher; an implemented interface gives
		// a new one on the same bean that knows only that interface's members.
		assertSame(d, d.queryDispinterface(Bean.class));
		RJCBDispatch shape = d.queryDispinterface(IShape.class);
		assertEquals(IShape.class, shape.getWrappedClass());
		assertSame(bean, shape.getWrappedObject());
		assertEquals(-1, shape.getIdOfName("join"));
		// An IID also selects the interface, in any letter case; an unknown IID or an
		// unimplemented interface gives null.
		assertEquals(IShape.class, d.queryDispinterface(IShape.IID.toLowerCase()).getWrappedClass());
		assertNull(d.queryDispinterface("{00000000-0000-0000-0000-000000000009}"));
		assertNull(d.queryDispinterface(Runnable.class));
		RJCBDispatch wrapped = new RJCBDispatch(IShape.class, true);
		assertSame(wrapped, wrapped.queryDispinterface(IShape.IID));
		assertNotNull(new RJCBDispatch(Bean.class, true).queryDispinterface(IShape.class));
	}

	@Test
	void comExceptionText() {
		// The text is the class name, then the HRESULT in hex, then source and message joined by
		// ": "; with both null only the HRESULT part remains.
		assertEquals("com.ibm.rjcb.ComException: HRESULT=0x80004002: RJCBRT: no interface",
				new ComException(0x80004002, "RJCBRT", "no interface").toString());
		assertEquals("com.ibm.rjcb.ComException: HRESULT=0x1", new ComException(1, null, null).toString());
	}
}
