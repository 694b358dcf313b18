package com.ibm.rjcb;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Provides IDispatch-style access to a Java object or class. This object implements IRJCBDispatch,
 * through which Invoke requests are effected on the wrapped object or class.
 */


public class RJCBDispatch implements IRJCBDispatch
{
	public static final int DISP_E_MEMBERNOTFOUND = 0x80020003;
	public static final int DISP_E_BADPARAMCOUNT  = 0x8002000E;

	/**
	 * Maps each wrapper class to its primitive (Integer to int). compatibleTypes uses it to let
	 * boxed arguments match primitive parameters.
	 */
	private static Hashtable primitiveTypes = new Hashtable();	// Class -> Class

	static {
		// Filled once for the table that all instances share.
		primitiveTypes.put(Boolean.class,   boolean.class);
		primitiveTypes.put(Byte.class,      byte.class);
		primitiveTypes.put(Character.class, char.class);
		primitiveTypes.put(Short.class,     short.class);
		primitiveTypes.put(Integer.class,   int.class);
		primitiveTypes.put(Long.class,      long.class);
		primitiveTypes.put(Float.class,     float.class);
		primitiveTypes.put(Double.class,    double.class);
	}

	private Object obj;
	private Class  cls;

	private DispIdData dispIdData;

/**
 * Constructor. Construct an IDispatch wrapper around a Java class/object.
 */

public RJCBDispatch(Object obj, boolean wantStatic)
{
	// With wantStatic, obj must itself be a Class, and only static members can be reached since
	// the target object is null. Otherwise obj must be non-null.
	if (wantStatic) {
		this.obj = null;
		this.cls = (Class) obj;
	}
	else {
		this.obj = obj;
		this.cls = obj.getClass();
	}

	dispIdData = DispIdData.getData(cls);
}

/**
 * Return the Java object we're providing IDispatch access to.
 *
 * @return the Java object
 */

public Object getWrappedObject()
{
	return obj;
}

/**
 * Return the Java class we're providing IDispatch access to.
 *
 * @return the Java class
 */

public Class getWrappedClass()
{
	return cls;
}

/**
 * GetIdsOfNames. Obtain the entry ID for a member name. The lookup is case-insensitive.
 * If the name isn't found and it contains an "_" after its first character, the part
 * before the last "_" is looked up instead.
 *
 * @param name the name of the entry whose ID we want, normally the name of a field, method, or method + "_" + parameters
 * @return the integer ID of the named member, if found, else -1
 */

public int getIdOfName(String name)
{
	String lcName = name.toLowerCase();
	Integer dispIdObj = (Integer) dispIdData.dispIds.get(lcName);
	if (dispIdObj == null) {
		// Only the last "_" suffix is stripped, and only once. For example, "Foo_int_x" retries as
		// "foo_int". index > 0 keeps a leading "_" from reducing the name to an empty string.
		int index = lcName.lastIndexOf('_');
		if (index > 0)
			dispIdObj = (Integer) dispIdData.dispIds.get(lcName.substring(0, index));
	}

	return (dispIdObj == null) ? DISPID_UNKNOWN : dispIdObj.intValue();
}

/**
 * QueryDispinterface. Obtain a wrapper for the given dispinterface class (this one if it
 * is already the wrapped class).
 *
 * @param dispClass the requested dispinterface class
 * @return the resulting RJCBDispatch, or null if the wrapped object/class doesn't support it
 */

public RJCBDispatch queryDispinterface(Class dispClass)
{
	if (dispClass.equals(cls))
		return this;

	// A wrapped class has no instance, so assignability of the class is tested instead of
	// isInstance.
	if (obj != null) {
		if (dispClass.isInstance(obj))
			return new RJCBDispatch(obj, dispClass);
	}
	else if (dispClass.isAssignableFrom(cls))
		return new RJCBDispatch(obj, dispClass);

	return null;
}

/**
 * The DispatchMemberNotFoundException class represents an exception thrown when
 * a numbered member of a dispinterface is not found.
 */

private static class DispatchMemberNotFoundException extends ComException
{
	public DispatchMemberNotFoundException(Class cls, int dispId)
	{
		super (DISP_E_MEMBERNOTFOUND, cls.getName(), "dispId out of bounds: " + String.valueOf(dispId));
	}
}

/**
 * The DispatchBadParamCountException class represents an exception thrown when
 * a method is called with the wrong number of parameters.
 */

private static class DispatchBadParamCountException extends ComException
{
	public DispatchBadParamCountException(Class cls, String methodName, int paramCount)
	{
		super (DISP_E_BADPARAMCOUNT, cls.getName(),
			    "wrong number of parameters for method \"" + methodName + "\": " + String.valueOf(paramCount));
	}
}

/**
 * Subsidiary constructor. Construct an IDispatch wrapper around a Java class/object,
 * and provide the dispinterface's class.
 */

private RJCBDispatch(Object obj, Class cls)
{
	this.obj = obj;
	this.cls = cls;

	dispIdData = DispIdData.getData(cls);
}

/**
 * QueryDispinterface. Interpret an IID for this class (returning this RJCBDispatch) or another
 * interface (creating another RJCBDispatch wrapper around our object).
 *
 * @param iid the requested interface ID
 * @return the resulting RJCBDispatch (which may be this one), or null if not supported
 */

public RJCBDispatch queryDispinterface(String iid)
{
	if (iid == null) return null;

	Class c;
	if (obj == null) {
		// Only an interface that is itself wrapped can match its own IID. findDispinterface
		// examines just the interfaces that c implements, not c.
		if (cls.isInterface()) {
			String curIid = RJCBUtilities.getInterfaceId(cls);
			if (iid.equalsIgnoreCase(curIid))
				return this;
		}
		c = cls;
	}
	else
		c = obj.getClass();

	Class iface = findDispinterface(c, iid);
	if (iface != null)
		return new RJCBDispatch(obj, iface);

	return null;
}

/**
 * Invoke. Effect an operation on our object: get/set its field/method value(s).
 *
 * @param dispId the field/method's entry ID
 * @param flags the operation's flags (e.g. read, write)
 * @param params the operation's parameter(s)
 * @return the result of the operation
 * @throws Throwable an exception thrown by Invoke or the called method
 */

public Object invoke(int dispId, int flags, Object[] params) throws Throwable
{
	if (dispId < 0)
		throw new DispatchMemberNotFoundException(cls, dispId);

	// dispId 0 is the default member. With flag 1 on a wrapped class it constructs an instance. In
	// every other case it returns this wrapper.
	if (dispId == 0) {
		// flag 1 on a wrapped class constructs a new instance
		if (obj == null  &&  (flags & DISPATCH_METHOD) != 0)
			return invokeConstructor(params);
		return this;
	}

	// The checks below assume the dispId ranges run in ascending order: fields, then methods, then
	// overloads, then properties. Each branch only tests the upper bound.
	if (dispId < dispIdData.firstFieldDispId)
		throw new DispatchMemberNotFoundException(cls, dispId);

	if (dispId <= dispIdData.lastFieldDispId)
		return accessField(dispId, flags, params);

	Method method;
	if (dispId <= dispIdData.lastMethodDispId) {
		// plain methods can't be the target of a property put (4) or put-by-reference (8)
		if ((flags & DISPATCH_PROPERTYPUT) != 0  ||  (flags & DISPATCH_PROPERTYPUTREF) != 0)
			throw new DispatchMemberNotFoundException(cls, dispId);
		// flags 1 and 2 both call the method, so a method can be read like a property.
		method = dispIdData.methods[dispId - dispIdData.firstMethodDispId];
	}
	else if (dispId <= dispIdData.lastOverloadDispId) {
		int[] overloadDispIds = dispIdData.overloads[dispId - dispIdData.firstOverloadDispId];
		method = resolveOverload(overloadDispIds, params);
	}
	else if (dispId <= dispIdData.lastPropertyDispId) {
		int[] accessorDispIds = dispIdData.properties[dispId - dispIdData.firstPropertyDispId];

		int index = getAccessorIndex(flags);
		if (index == -1) throw new DispatchMemberNotFoundException(cls, dispId);

		int methodDispId = accessorDispIds[index];
		// A SET request (8) on a property with no SET accessor falls back to the LET accessor. A
		// LET request (4) never falls back to SET.
		if (methodDispId == DISPID_UNKNOWN  &&  index == DispIdData.PROPPUTREF_INDEX)
			methodDispId = accessorDispIds[DispIdData.PROPPUT_INDEX];	// no SET setter, so use the LET setter

		// Overloaded accessors go back through invoke, which picks the overload by parameters.
		// Plain-method accessors are taken directly, because the method branch of invoke rejects
		// put flags 4 and 8 and would refuse a property setter.
		if (methodDispId >= dispIdData.firstOverloadDispId  &&  methodDispId <= dispIdData.lastOverloadDispId)
			return invoke(methodDispId, flags, params);
		else if (methodDispId >= dispIdData.firstMethodDispId  &&  methodDispId <= dispIdData.lastMethodDispId)
			method = dispIdData.methods[methodDispId - dispIdData.firstMethodDispId];
		else
			throw new DispatchMemberNotFoundException(cls, dispId);
	}
	else
		throw new DispatchMemberNotFoundException(cls, dispId);

	// We know the method; call it.

	Class[] formalParamTypes = method.getParameterTypes();
	// When resolveOverload found no overload with this arity, it returned the first overload
	// anyway. This check is what turns that case into a bad-parameter-count error.
	if (params.length != formalParamTypes.length)
		throw new DispatchBadParamCountException(cls, method.getName(), params.length);
	massageParameters(formalParamTypes, params);

	// The target's own exception is rethrown unwrapped, so callers see the original Throwable
	// rather than the reflection wrapper.
	try {
		return method.invoke(obj, params);
	}
	catch (InvocationTargetException e) {
		throw e.getTargetException();	// method's exception
	}
}

/**
 * FindDispinterface. Determine the interface a given IID refers to, searching the interfaces
 * of the class, its superclasses and their superinterfaces.
 *
 * @param c the class to search
 * @param iid the requested IID
 * @return the dispinterface Class (null if it doesn't support that)
 */

private Class findDispinterface(Class c, String iid)
{
	while (c != null) {
		Class[] ifaces = c.getInterfaces();
		for (int i = 0;  i < ifaces.length;  i++) {
			Class iface = ifaces[i];
			String curIid = RJCBUtilities.getInterfaceId(iface);
			if (iid.equalsIgnoreCase(curIid))
				return iface;
			// Depth-first: an interface's superinterfaces are searched before the next interface
			// in declaration order. The first IID match wins.
			Class superIface = findDispinterface(iface, iid);
			if (superIface != null)
				return superIface;
		}
		// Interfaces inherited through superclasses are searched after all of c's own interfaces.
		c = c.getSuperclass();
	}
	return null;
}

/**
 * GetAccessorIndex. Determine an accessor index to use for a given propget/letter/setter.
 *
 * @param flags the entry's flags (2=get, 4=put, 8=put by reference)
 * @return the accessor index:
 * 	0=getter	1=LET setter	2=SET setter	-1=none
 */

private int getAccessorIndex(int flags)
{
	// Get is tested first, so flags that carry several bits resolve to the getter. For example,
	// flags 3 or 6 give index 0.
	if ((flags & DISPATCH_PROPERTYGET) != 0)
		return DispIdData.PROPGET_INDEX;
	if ((flags & DISPATCH_PROPERTYPUT) != 0)
		return DispIdData.PROPPUT_INDEX;
	if ((flags & DISPATCH_PROPERTYPUTREF) != 0)
		return DispIdData.PROPPUTREF_INDEX;
	return -1;
}

/**
 * Resolve an overload by identifying which of the given methods will accept the given parameters.
 *
 * @param overloadDispIds the array of known dispIds that match the called ID
 * @param params the given parameters
 * @return the selected method
 */

private Method resolveOverload(int[] overloadDispIds, Object[] params)
{
	// Create a list of potential matches: methods with the desired number of parameters.

	int count = overloadDispIds.length;
	Vector possibles = new Vector();
	for (int i = 0;  i < count;  i++) {
		int dispId = overloadDispIds[i];
		Method method = dispIdData.methods[dispId - dispIdData.firstMethodDispId];
		if (method.getParameterTypes().length == params.length)
			possibles.addElement(method);
	}
	count = possibles.size();

	// If we couldn't find any methods to call, return the first overload.

	if (count == 0) {
		return dispIdData.methods[overloadDispIds[0] - dispIdData.firstMethodDispId];
	}
	if (count == 1) {
		return (Method) possibles.get(0);
	}

	// Each of the possibles has the right number of parameters. Find which of them has
	// parameters compatible with the actual parameters.

	Vector possibleMatches = new Vector();
	for (int i = 0;  i < count;  i++) {
		Method method = (Method) possibles.get(i);
		Class[] paramTypes = method.getParameterTypes();
		boolean matches = true;
		for (int j = 0;  j < paramTypes.length;  j++) {
			Class formalType = paramTypes[j];
			Object param = params[j];
			// A null argument matches any non-primitive formal type but never a primitive one.
			if (param == null) {
				if (formalType.isPrimitive()) {
					matches = false;
					break;
				}
			}
			else {
				Class actualType = param.getClass();
				if ( ! compatibleTypes(formalType, actualType, param)) {
					matches = false;
					break;
				}
			}
		}
		if (matches)
			possibleMatches.addElement(method);
	}
	count = possibleMatches.size();

	// If we couldn't find any methods that match, return the first one.

	if (count == 0)
		return (Method) possibles.get(0);

	// Naively return the first method we saw that matches.

	return (Method) possibleMatches.get(0);
}

/**
 * Determine whether actualType is compatible with formalType.
 *
 * @param formalType the expected data type of the parameter value
 * @param actualType the parameter's Java type
 * @param actual the parameter's Java value
 * @return true if compatible, else false
 */

private boolean compatibleTypes(Class formalType, Class actualType, Object actual)
{
	// A boxed value matches only its own primitive. Integer matches int, but Integer does not
	// match long, because isAssignableFrom between primitives is true only for the same type.
	if (formalType.isPrimitive()) {
		actualType = (Class) primitiveTypes.get(actualType);
		if (actualType == null) return false;
	}
	else if (formalType.isArray()  &&  actualType.isArray()) {
		return compatibleArrayTypes(formalType, actualType, actual);
	}

	return formalType.isAssignableFrom(actualType);
}

/**
 * Determine whether actualArrayType is compatible with formalArrayType.
 *
 * @param formalArrayType the expected array type
 * @param actualArrayType the array object's Java type
 * @param actualArray the array object
 * @return true if compatible, else false
 */

private boolean compatibleArrayTypes(Class formalArrayType, Class actualArrayType, Object actualArray)
{
	if (formalArrayType.isAssignableFrom(actualArrayType))
		return true;	// compatible

	Class formalElemType  = formalArrayType.getComponentType();
	Class actualElemType  = actualArrayType.getComponentType();

	// An empty array is judged by its declared element type alone. For example, an empty Object[]
	// does not match int[] or String[].
	if (actualArray == null  ||  Array.getLength(actualArray) == 0) {
		return compatibleTypes(formalElemType, actualElemType, null);
	}
	else {
		// Examine the first element of the array. A null one, like a null argument, matches any
		// non-primitive element type.
		Object actual = Array.get(actualArray, 0);
		if (actual == null) return ! formalElemType.isPrimitive();
		return compatibleTypes(formalElemType, actual.getClass(), actual);
	}
}

/**
 * Massage parameters. In any array which is too weakly-typed, copy it to an array of the right type.
 *
 * @param formalParamTypes the types the called method is expecting
 * @param actualParams the values actually passed
 */

private void massageParameters(Class[] formalParamTypes, Object[] actualParams)
{
	for (int i = 0;  i < formalParamTypes.length;  i++) {
		Class  formalParamType = formalParamTypes[i];
		Object actualParam     = actualParams[i];

		if (actualParam != null) {
			Class actualParamType = actualParam.getClass();
			// Converts only arrays that fail plain assignment but pass compatibleTypes. Entries of
			// the caller's params array are replaced in place. For example, Object[]{1, 2} passed
			// for int[] becomes int[]{1, 2}.
			if (formalParamType.isArray()  &&  actualParamType.isArray()
			&&  ! formalParamType.isAssignableFrom(actualParamType)  &&  compatibleTypes(formalParamType, actualParamType, actualParam))
					actualParams[i] = massageArray(formalParamType, actualParam);
		}
	}
}

/**
 * Massage an array object. Copy it to an array of the given type.
 *
 * @param requiredArrayType the correct type for the array
 * @param array the incorrect array object
 * @return a new array object of the correct type
 */

private Object massageArray(Class requiredArrayType, Object array)
{
	Class requiredElemType = requiredArrayType.getComponentType();

	int arrayLen = Array.getLength(array);
	Object newArray = Array.newInstance(requiredElemType, arrayLen);

	if (requiredElemType.isPrimitive()) {
		// The incoming elements are the boxed versions of the required primitives.
		// Copy them to a primitive array.
		for (int j = 0;  j < arrayLen;  j++) {
			// Array.set unwraps each boxed element into the primitive array.
			Array.set(newArray, j, Array.get(array, j));
		}
	}
	else if (requiredElemType.isArray()) {
		for (int j = 0;  j < arrayLen;  j++) {
			Object elem = Array.get(array, j);
			// Null inner arrays stay null in the new array. Inner arrays of the wrong type are
			// converted recursively.
			if (elem != null) {
				if ( ! requiredElemType.isAssignableFrom(elem.getClass()))
					elem = massageArray(requiredElemType, elem);
				Array.set(newArray, j, elem);
			}
		}
	}
	else {
		System.arraycopy(array, 0, newArray, 0, arrayLen);
	}

	return newArray;
}

/**
 * Access a field.
 *
 * @param dispId the field's entry ID
 * @param flags the operation's flags (get/set)
 * @param params the field value to set
 * @return the field value to return
 * @throws Throwable an exception produced while attempting to access the field
 */

private Object accessField(int dispId, int flags, Object[] params) throws Throwable
{
	Field field = dispIdData.fields[dispId - dispIdData.firstFieldDispId];

	int index = getAccessorIndex(flags);
	switch (index) {
		case DispIdData.PROPGET_INDEX:
			// A field get takes no parameters, and a field put takes exactly one. A put always
			// returns null.
			if (params.length != 0)
				throw new DispatchBadParamCountException(cls, cls.getName(), params.length);
			return field.get(obj);

		case DispIdData.PROPPUT_INDEX:
		case DispIdData.PROPPUTREF_INDEX:
			if (params.length != 1)
				throw new DispatchBadParamCountException(cls, cls.getName(), params.length);
			Class[] formalParamTypes = {field.getType()};
			// A single-element type list lets a weakly typed array value be converted before
			// Field.set.
			massageParameters(formalParamTypes, params);
			field.set(obj, params[0]);
			return null;

		default:
			throw new DispatchMemberNotFoundException(cls, dispId);
	}
}

/**
 * Invoke a Java class' constructor. This is only done when a class, rather than
 * an object, is wrapped (obj is null).
 *
 * @param params passed parameters
 * @return the constructed object
 */

private Object invokeConstructor(Object[] params) throws Throwable
{
	// Reached only through invoke with dispId 0 and flag 1 while a class, not an object, is
	// wrapped. ctor.newInstance therefore builds a fresh instance of cls.
	Constructor ctor = resolveConstructor(params);

	Class[] formalParamTypes = ctor.getParameterTypes();
	if (params.length != formalParamTypes.length)
		throw new DispatchBadParamCountException(cls, cls.getName(), params.length);
	massageParameters(formalParamTypes, params);

	try {
		return ctor.newInstance(params);
	}
	catch (InvocationTargetException e) {
		throw e.getTargetException();	// constructor's exception
	}
}

/**
 * Resolve a constructor overload by identifying which of the public constructors will accept the given parameters.
 */

private Constructor resolveConstructor(Object[] params) throws DispatchMemberNotFoundException
{
	// Only public constructors are considered. A class with none reports member-not-found with
	// dispId 0.
	Constructor[] ctors = cls.getConstructors();

	int count = ctors.length;
	if (count == 0) throw new DispatchMemberNotFoundException(cls, 0);

	// Create a list of potential matches: constructors with the desired number of parameters.

	Vector possibles = new Vector();
	for (int i = 0;  i < count;  i++) {
		Constructor ctor = ctors[i];
		if (ctor.getParameterTypes().length == params.length)
			possibles.addElement(ctor);
	}
	count = possibles.size();

	// If we couldn't find any constructor to call, return the first one.

	if (count == 0) {
		// As with overloads, a fallback with the wrong arity is caught by the parameter-count
		// check in invokeConstructor.
		return ctors[0];
	}
	if (count == 1) {
		return (Constructor) possibles.get(0);
	}

	// Each of the possibles has the right number of parameters. Find which of them has
	// parameters compatible with the actual parameters.

	Vector possibleMatches = new Vector();
	for (int i = 0;  i < count;  i++) {
		Constructor ctor = (Constructor) possibles.get(i);
		Class[] paramTypes = ctor.getParameterTypes();
		boolean matches = true;
		for (int j = 0;  j < paramTypes.length;  j++) {
			Class formalType = paramTypes[j];
			Object param = params[j];
			if (param == null) {
				if (formalType.isPrimitive()) {
					matches = false;
					break;
				}
			}
			else {
				Class actualType = param.getClass();
				if ( ! compatibleTypes(formalType, actualType, param)) {
					matches = false;
					break;
				}
			}
		}
		if (matches)
			possibleMatches.addElement(ctor);
	}
	count = possibleMatches.size();

	// If we couldn't find any constructors that match, return the first one.

	if (count == 0) {
		return (Constructor) possibles.get(0);
	}

	// Naively return the first constructor we saw that matches.

	return (Constructor) possibleMatches.get(0);
}

}
