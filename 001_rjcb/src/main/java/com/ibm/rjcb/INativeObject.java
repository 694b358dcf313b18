package com.ibm.rjcb;

import java.io.IOException;

/**
 * The interface for all native Java objects.
 * <p>
 * This interface implements the <code>nativeObject()</code> method to return the the native COM object
 * handle associated with the <code>ComObjectProxy</code> or <code>ComProxyAdapter</code> object that
 * implements this interface.
 *
 */
public interface INativeObject {

    /**
     * Returns the native COM interface for an extended <code>ComObjectProxy</code> object.
     *
     * @param iface
     *            the interface class associated with the native COM interface.
     *
     * @return the native COM interface associated with <code>iface</code>.
     *
     * @throws IOException
     *             if unable to obtain the <code>native_object</code> handle.
     */
    public long nativeObject(Class iface) throws IOException;

}
