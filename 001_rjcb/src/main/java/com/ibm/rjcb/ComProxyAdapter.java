package com.ibm.rjcb;

import java.io.IOException;

/**
 * Base class for <i>anonymous</i> Java to COM proxy objects.
 * <p>
 * Implements the <code>INativeObject</code> interface.
 * User-defined Java classes that are being used as <i>anonymous</i> proxies to COM objects can extend this class.
 *
 */
public class ComProxyAdapter implements INativeObject {

    protected long native_object = 0;

    /**
     * Both finalize() and release() zero the handle after releasing it, so this object releases it
     * at most once.
     */
    protected void finalize() throws Throwable {
        if (native_object != 0) {
            NativeObject.Release(native_object);
            native_object = 0;
        }
        super.finalize();
    }

    public static void release(long native_object) throws IOException {
        if (native_object != 0)
            NativeObject.Release(native_object);
    }

    public void release() throws IOException {
        if (native_object != 0) {
            NativeObject.Release(native_object);
            native_object = 0;
        }
    }

    /**
     * The new handle is returned, not stored. The caller is responsible for assigning
     * native_object.
     */
    protected long NewInstance(String clsid, String iid) throws IOException {
        return NativeObject.NewInstance(clsid, iid, this);
    }

    /**
     * The class argument is ignored. The result is 0 until native_object is assigned and again
     * after release().
     */
    public long nativeObject(Class cls) throws IOException {
        return native_object;
    }

}
