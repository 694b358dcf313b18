package com.ibm.rjcb;

import java.io.IOException;

/**
 * Represents a new virtual stack frame for Java to COM proxy objects being passed as <i>local</i> arguments to a
 * <code>IDispatch.invoke()</code> method call.
 * <p>
 * Native objects created through <code>nativeObject()</code> are kept until <code>release()</code> is called.
 *
 */
public class ComProxyLocalFrame {

    /**
     * Entries [0, length) are handles created by this frame. release() frees exactly those.
     */
    private long[] native_objects = null;
    private int max_length = 0;
    private int length = 0;

    protected void finalize() throws Throwable {
        release();
        super.finalize();
    }

    public void release() throws IOException {
        if (native_objects != null) {
            for (int i = 0; i < length; i++)
                NativeObject.Release(native_objects[i]);
            // Nulling the array turns a second release(), such as the one from finalize(), into a
            // no-op, and a later nativeObject() starts a new array.
            native_objects = null;
            max_length = length = 0;
        }
    }

    public long nativeObject(Object obj, Class iface) throws IOException {
        long native_object;

        // An INativeObject returns its own handle, which is not recorded here. This frame
        // therefore never releases it.
        if (obj instanceof INativeObject)
            return ((INativeObject) obj).nativeObject(iface);
        else {
            if (iface == null) {
                // Without an interface, the class's proxy ids are used if it has any. Otherwise
                // the object is wrapped as a plain IUnknown.
                String[] com_proxy_ids = RJCBUtilities.getComProxyIds(obj.getClass());
                if (com_proxy_ids == null)
                    native_object = NativeObject.NewUnknown(obj);
                else
                    native_object = NativeObject.NewInstance(com_proxy_ids[0], com_proxy_ids[1], obj);
            } else {
                String[] com_proxy_ids = RJCBUtilities.getInterfaceIds(iface);
                if (com_proxy_ids == null)
                    throw new ClassCastException("doesn't implement an RJCB interface");
                else
                    native_object = NativeObject.NewInstance(com_proxy_ids[0], com_proxy_ids[1], obj);
            }
        }

        // Capacity starts at 8 and doubles when full: 8, 16, 32, and so on.
        if (length == max_length) {
            if (max_length != 0) {
                max_length *= 2;
                long[] new_native_objects = new long[max_length];
                for (int i = 0; i < length; i++)
                    new_native_objects[i] = native_objects[i];
                native_objects = new_native_objects;
            } else {
                max_length = 8;
                native_objects = new long[max_length];
            }
        }
        native_objects[length] = native_object;
        ++length;

        return native_object;
    }

}
