package com.ibm.rjcb;

import java.io.IOException;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Base class for Java to COM proxy objects.
 * <p>
 * Implements all of the common methods of the IRJCBXxx interfaces.
 * User-defined Java classes that are being used as proxies to COM objects can extend this class.
 * In a single threaded environment, when extending from this class, the <code>native_object</code> variable can be initialized after the <code>super</code>
 * constructor is called since that variable is <code>protected</code>. In a multithreaded environment, user-defined classes are required
 * to use the appropriate constructor to initialize the <code>native_object</code> variable.
 *
 */
public class ComObjectProxy implements INativeObject {

    /**
     * The native object created by JNI.
     * <blockquote><i>You should <b>never</b> access this field directly.</i></blockquote>
     */
    protected long native_object = 0;

    /**
     * The native unknown.
     * <blockquote><i>You should <b>never</b> access this field directly.</i></blockquote>
     */
    long native_unknown = 0;

    static {
        // Loading happens when the class is initialized, so the native bridge is in place before
        // any constructor calls into NativeObject.
        NativeObject.LoadRJCB(null);
    }

    /**
     * Constructor. Creates a new native COM object.
     *
     * @param clsid
     *            a string representation of the Class ID.
     * @param iid
     *            a string representation of the Interface ID.
     *
     * @throws IOException
     *             if the COM object isn't found.
     */
    public ComObjectProxy(String clsid, String iid) throws IOException {
        native_object = NativeObject.NewInstance(clsid, iid, this);
    }

    /**
     * Constructor. Creates a new JCB object.
     *
     * @param native_object
     *            the native object.
     */
    public ComObjectProxy(long native_object) {
        // Zero means "no object" everywhere in this class, because finalize() and release() skip
        // it. A wrapped handle must therefore be nonzero.
        if (native_object == 0)
            throw new NullPointerException();
        this.native_object = native_object;
    }

    /**
     * The cast throws ClassCastException if the argument is not a ComObjectProxy. The interface
     * argument to nativeObject is ignored here.
     */
    private static long get_native_object(Object com_proxy_object) throws IOException {
        return ((ComObjectProxy) com_proxy_object).nativeObject(null);
    }

    /**
     * Constructor. Initializes the proxy from an existing COM object
     *
     * @param com_proxy_object
     *            the object.
     * @param iid
     *            a string representation of the interface.
     *
     * @throws IOException
     *             if the Interface ID isn't found.
     */
    protected ComObjectProxy(Object com_proxy_object, String iid) throws IOException {
        // Queries the other proxy's pointer for iid. This proxy keeps its own interface pointer,
        // which it releases independently of the source proxy.
        native_object = NativeObject.QueryInterface(get_native_object(com_proxy_object), iid);
    }

    /**
     * Generates a hash code value for an object.
     * <p>
     * Hash contains the address of IUnknown, allowing two different JCB
     * proxies to support the same COM object. Proxies are the same if they reference the same output from IUnknown.
     * The <code>hashCode</code> and <code>equals</code> methods are used to test if two JCB proxies
     * point to the same COM object.
     *
     * @return a hash code value for this object.
     */
    public final int hashCode() {
        // The IUnknown identity is fetched lazily and failures are swallowed. On failure the hash
        // stays 0, and the lookup is retried on the next call.
        if (native_unknown == 0) {
            try {
                native_unknown = NativeObject.QueryUnknown(native_object);
            } catch (Throwable e) {
            }
        }
        // Only the low 32 bits of the IUnknown address survive the cast to int.
        return (int) native_unknown;
    }

    /**
     * Indicates if an object is equal to this one.
     *
     * @param obj
     *            the object to be compared.
     *
     * @return <code>true</code> if it is <b>obj</b> is equal; <code>false</code> otherwise.
     */
    public final boolean equals(Object obj) {
        if (obj instanceof ComObjectProxy) {
            ComObjectProxy proxy = (ComObjectProxy) obj;
            // hashCode fetches each IUnknown identity, whose whole addresses are then compared.
            // Where the lookup failed, only the same interface pointer is the same COM object.
            if (this.hashCode() == proxy.hashCode() && native_unknown == proxy.native_unknown
                    && (native_unknown != 0 || native_object == proxy.native_object))
                return true;
            else
                return false;
        } else
            return false;
    }

    /**
     * Called by the garbage collector when the instance is destroyed. The <code>finalize</code> method
     * releases the native objects.
     *
     * @throws Throwable
     *             if the operation fails.
     */
    protected void finalize() throws Throwable {
        // Uses ReleaseInSTA, whereas the explicit release() uses Release. Each field is zeroed
        // after it is released, so a pointer already freed by release() is not released again
        // here.
        if (native_object != 0) {
            NativeObject.ReleaseInSTA(native_object);
            native_object = 0;
        }
        if (native_unknown != 0) {
            NativeObject.ReleaseInSTA(native_unknown);
            native_unknown = 0;
        }
        super.finalize();
    }

    /**
     * Calls to the IUnknown Release() method of a native object.
     *
     * @param native_object
     *            the object.
     *
     * @throws IOException
     *             if the operation fails.
     */
    protected static void release(long native_object) throws IOException {
        if (native_object != 0)
            NativeObject.ReleaseInSTA(native_object);
    }

    /**
     * Calls to the IUnknown Release() method on the JCB object.
     */
    public void release() throws IOException {
        // Zeroing each field right after releasing it keeps finalize() from releasing the same
        // pointer a second time.
        if (native_object != 0) {
            NativeObject.Release(native_object);
            native_object = 0;
        }
        if (native_unknown != 0) {
            NativeObject.Release(native_unknown);
            native_unknown = 0;
        }
    }

    /////////////////////////////////////////////////////////////////
    // Implementation of IUnknown ///////////////////////////////////
    /////////////////////////////////////////////////////////////////

    /**
     * Calls to the IUnknown QueryInterface() method on the JCB object.
     *
     * @param iid
     *            a string representation of the interface.
     *
     * @return the native address of the associated object.
     *
     * @throws IOException
     *             if the operation fails.
     */
    protected long QueryInterface(String iid) throws IOException {
        return NativeObject.QueryInterface(native_object, iid);
    }

    /////////////////////////////////////////////////////////////////
    // Implementation of IRJCBDispatch //////////////////////////////
    /////////////////////////////////////////////////////////////////

    /**
     * Gets the dispinterface info for the given interface.
     *
     * @param iid
     *            the Interface ID.
     *
     * @return the dispinterface info.
     */
    public static long idispatch_getDispinterfaceInfo(String iid) {
        return NativeObject.GetDispinterfaceInfo(iid);
    }

    /**
     * Calls to the IDispatch GetIDsOfNames() method on the JCB object.
     *
     * @param name
     *            the name.
     *
     * @return the id associated with the name.
     *
     * @throws IOException
     *             if the operation fails.
     */
    public int idispatch_getIdOfName(String name) throws IOException {
        return NativeObject.GetIdOfName(native_object, name);
    }

    /**
     * Calls to the IDispatch Invoke() method on the JCB object.
     *
     * @param dispId
     *            the IDispatch Id.
     * @param flags
     *            the set of bitflags that describe the context of the property.
     * @param dispinterfaceInfo
     *            the dispinterface info returned by a call of <code>idispatch_getDispinterfaceInfo()</code>.
     * @param params
     *            a array that contains all of the parameters for the function.
     *
     * @return a result of type VARIANT.
     *
     * @throws IOException
     *             if the operation fails.
     */
    public Object idispatch_invoke(int dispId, int flags, long dispinterfaceInfo, Object[] params)
    throws IOException {
      return NativeObject.Invoke(native_object, dispId, flags, dispinterfaceInfo, params);
    }

    /**
     * Calls to the IDispatch Invoke() method on the JCB proxy.
     *
     * @param dispNames
     *            the array which contains the names.
     * @param dispIds
     *            the array of Ids to contains all of the identifiers for <code>dispNames</code>.
     *            Entries not yet looked up hold <code>DISPID_UNKNOWN</code>.
     * @param dispIndex
     *            the index for the entry in <code>dispNames</code>.
     * @param flags
     *            the set of bitflags that describe the context of the property.
     * @param params
     *            the array with a size that is equal to the number of parameters specified for the
     *            <code>dispId</code> member.
     *
     * @return a result of type VARIANT.
     *
     * @throws IOException
     *             if the operation fails.
     */
    public Object idispatch_invoke(String[] dispNames, int[] dispIds, int dispIndex, int flags, Object[] params)
      throws IOException {
      // dispIds is a cache owned by the caller. An entry still holding DISPID_UNKNOWN is resolved
      // by name once and written back, so later calls with the same dispIndex skip GetIDsOfNames.
      // dispIndex must be valid for both arrays.
      int dispId = dispIds[dispIndex];
      if (dispId == IRJCBDispatch.DISPID_UNKNOWN) {
        dispId = idispatch_getIdOfName(dispNames[dispIndex]);
        dispIds[dispIndex] = dispId;
      }
      // No dispinterface info is available on this path, so 0 is passed.
      return idispatch_invoke(dispId, flags, 0, params);
    }

    /////////////////////////////////////////////////////////////////
    // Implementation of IRJCBEventSource ///////////////////////////
    /////////////////////////////////////////////////////////////////

    /**
     * Registers an event listener on the JCB proxy.
     *
     * @param listener
     *            the <code>Local</code> event listener.
     * @param iface
     *            the interface that <code>listener</code> implements.
     * @param iid
     *            a string representation of the interface Id.
     *
     * @return the connect cookie for use with the <code>eventsource_unregisterEventListener()</code> method.
     *
     * @throws NullPointerException
     *             if <code>listener</code> is <code>null</code>.
     * @throws IOException
     *             if an error occurs during the attempt to advise the connection.
     */
    public int eventsource_registerEventListener(Object listener, Class iface, String iid) throws IOException {
        if (listener == null)
            throw new NullPointerException();
        // The listener's native wrapper is created in a temporary frame. The frame is released
        // once the cookie is obtained. If RegisterEventListener throws, the frame is not released
        // here and is left to its finalizer.
        ComProxyLocalFrame com_proxy_locals = new ComProxyLocalFrame();
        int cookie = NativeObject.RegisterEventListener(native_object, com_proxy_locals.nativeObject(listener, iface), iid);
        com_proxy_locals.release();
        return cookie;
    }

    /**
     * Unregisters an event listener on the JCB proxy.
     *
     * @param cookie
     *            the cookie returned from the <code>eventsource_registerEventListener()</code> method.
     * @param iid
     *            a string representation of the interface.
     *
     * @throws IOException
     *             if an error occurs.
     */
    public void eventsource_unregisterEventListener(int cookie, String iid) throws IOException {
        NativeObject.UnregisterEventListener(native_object, cookie, iid);
    }

    /////////////////////////////////////////////////////////////////
    // Implementation of IEnumVARIANT ///////////////////////////////
    /////////////////////////////////////////////////////////////////

    /**
     * The <code>Enumeration</code> for COM objects.
     */
    protected static class NewEnum implements Enumeration, Cloneable {

        private long native_enum = 0;
        private Object next_object = null;

        // Hide developer's default constructor
        private NewEnum() {
        }

        /**
         * Constructor. Creates a new <code>Enumeration</code>.
         *
         * @param native_enum
         *            the native enumerator.
         */
        public NewEnum(long native_enum) {
            // The first element is prefetched. A null from EnumNext marks the end, so a null
            // element cannot be told apart from the end of the enumeration.
            this.native_enum = native_enum;
            next_object = NativeObject.EnumNext(native_enum);
        }

        /**
         * Called by the garbage collector when the instance is destroyed. The <code>finalize</code> method
         * releases the native enumeration.
         *
         * @throws Throwable
         *             if the operation fails.
         */
        protected void finalize() throws Throwable {
            // The handle is released unconditionally, including the one each clone obtained for
            // itself.
            NativeObject.Release(native_enum);
            super.finalize();
        }

        /**
         * Returns a copy of this <code>Enumeration</code> at its current position.
         *
         * @return a object containing a copy of this <code>Enumeration</code>.
         *
         * @throws CloneNotSupportedException
         *             if <code>Cloneable</code> interface is not implemented by this <code>Enumeration</code>. It prevents
         *             cloning <code>Object</code> itself.
         */
        protected Object clone() throws CloneNotSupportedException {
            // super.clone() copies next_object, so the clone resumes at the same element. It then
            // gets its own enumerator from EnumClone. A zero result is treated as failure.
            NewEnum result = (NewEnum) super.clone();
            result.native_enum = NativeObject.EnumClone(native_enum);
            if (result.native_enum == 0)
                throw new NullPointerException();
            return result;
        }

        //////////////////////////////////////////////////////////////////////////////
        // The following emulates COM's IEnumVARIANT using Java's Enumeration ////////
        //////////////////////////////////////////////////////////////////////////////

        /**
         * Tests whether this <code>Enumeration</code> contains more elements.
         *
         * @return <code>true</code> if this <code>Enumeration</code> contains more elements; <code>false</code>
         *         otherwise.
         */
        public boolean hasMoreElements() {
            if (next_object != null)
                return true;
            else
                return false;
        }

        /**
         * Returns the next element of this <code>Enumeration</code> if is has at least one more element to
         * provide.
         *
         * @return the next element of this <code>Enumeration</code>.
         *
         * @throws NoSuchElementException
         *             if the <code>Enumeration</code> does not have more elements.
         */
        public Object nextElement() {
            if (next_object == null)
                throw new NoSuchElementException();
            Object result = next_object;
            // Reading one element ahead lets hasMoreElements() answer without a native call.
            next_object = NativeObject.EnumNext(native_enum);
            return result;
        }

    }

    /////////////////////////////////////////////////////////////////
    // Used internally by RJCB //////////////////////////////////////
    /////////////////////////////////////////////////////////////////

    // LoadLibrary a RJCB DLL and check its version
    protected static String loadRJCBridge(String bridge_name, String bridge_id, String bridge_version) {
        try {
            // Any Throwable, including an Error, is logged and rethrown as a RuntimeException.
            // Only the original message survives, not the original exception object.
            String bridgeDllPath = NativeObject.LoadRJCBridge(bridge_name, bridge_id, bridge_version);
            RJCBTrace.printThread();
            RJCBTrace.println("Successfully loaded \"" + bridge_name + "\".");
            return bridgeDllPath;
        }
        catch (Throwable t) {
            RuntimeException e = new RuntimeException("Unable to load the " + bridge_name + " dll: " + t.getMessage());
            RJCBTrace.printThread();
            RJCBTrace.printException(e);
            throw e;
        }
    }

    // Initialize a RJCB unidirectional bridge
    protected static void initializeUniDirBridge(long bridge_handle, String bridge_name, String bridge_id, String bridge_version) {
        try {
            // Failures are handled the same way as in loadRJCBridge: logged, then rethrown as a
            // RuntimeException that carries only the message text.
            NativeObject.InitializeUniDirBridge(bridge_handle, bridge_name, bridge_id, bridge_version);
            RJCBTrace.printThread();
            RJCBTrace.println("Successfully initialized \"" + bridge_name + "\".");
        }
        catch (Throwable t) {
            RuntimeException e = new RuntimeException("Unable to initialize the " + bridge_name + " dll: " + t.getMessage());
            RJCBTrace.printThread();
            RJCBTrace.printException(e);
            throw e;
        }
    }

    /**
     * The class argument is ignored. After release() this returns 0.
     */
    public long nativeObject(Class cls) {
        return native_object;
    }

}
