package com.ibm.rjcb;

import java.io.IOException;

/**
 * Base class for Java to MTA COM proxy objects.
 * <p>
 * User-defined Java classes that are being used as MTA proxies to COM MTA objects should extend this class.
 * In a single threaded environment, when extending from this class, the <code>native_object</code> variable can be initialized after the <code>super</code>
 * constructor is called since that variable is <code>protected</code>. In a multithreaded environment, user-defined classes are required
 * to use the appropriate constructor to initialize the <code>native_object</code> variable.
 *
 */
public class MultithreadedComObjectProxy extends ComObjectProxy {

    /**
     * Field initializers run in the constructing thread, so this captures the creator's
     * ThreadLocalData. finalize() releases through it even though finalization runs on another
     * thread.
     */
    private ThreadLocalData rjcbThreadLocalData = MultithreadingSupport.getThreadLocalData();

    static {
        // Multithreading support is switched on the first time this class is initialized.
        MultithreadingSupport.enable();
    }

    /**
     * Constructor.
     *
     * @param clsid
     *            a string representation of the class Id.
     * @param iid
     *            a string representation of the interface Id.
     *
     * @throws IOException
     *             if the COM object isn't found.
     */
    public MultithreadedComObjectProxy(String clsid, String iid) throws IOException {
        // Passing 1 gets past the nonzero check in ComObjectProxy(long). native_object is cleared
        // before NewInstance, so a failed NewInstance leaves nothing for finalize() to release.
        super(1);
        native_object = 0;
        native_object = NativeObject.NewInstance(clsid, iid, this);
    }

    /**
     * Constructor. Wraps an existing native object.
     *
     * @param native_object
     *            the native COM object.
     */
    public MultithreadedComObjectProxy(long native_object) {
        super(native_object);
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
    protected MultithreadedComObjectProxy(Object com_proxy_object, String iid) throws IOException {
        super(com_proxy_object, iid);
    }

    /**
     * Called by the garbage collector when the instance is destroyed.
     *
     * @throws Throwable
     *             if the operation fails.
     */
    protected void finalize() throws Throwable {
        // super.finalize() is not called, so ComObjectProxy's ReleaseInSTA path is bypassed. Both
        // handles go through the creator thread's data instead.
        if (native_object != 0) {
            rjcbThreadLocalData.release(native_object);
            native_object = 0;
        }
        if (native_unknown != 0) {
            rjcbThreadLocalData.release(native_unknown);
            native_unknown = 0;
        }
    }

    /**
     * Calls to the IUnknown Release() method of a native object.
     *
     * @param native_interface
     *            the object to release.
     * @param fromFinalizer
     *            when <i>true</i> release is called from the finalizer.
     *
     * @throws IOException
     *             if the operation fails.
     */
    protected void release(long native_interface, boolean fromFinalizer) throws IOException {
        if (native_interface != 0) {
            // Outside the finalizer the release happens directly on the calling thread.
            if (fromFinalizer)
                rjcbThreadLocalData.release(native_interface);
            else
                NativeObject.Release(native_interface);
        }
    }

}
