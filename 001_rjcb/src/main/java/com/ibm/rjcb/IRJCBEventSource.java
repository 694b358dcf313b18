package com.ibm.rjcb;

import java.io.IOException;

/**
 * Provides methods to allow client <code>ComObjectProxy</code> to manage connection points.
 * <p>
 * COM allows objects to establish connection points in order to advertise the existence of outgoing
 * interfaces to the container.
 *
 */
public interface IRJCBEventSource {

    /**
     * Returns a list of connection interfaces IIDs.
     *
     * @return the connection interfaces to be implemented by a Java proxy.
     */
    public String[] getConnectionIIDs();

    /**
     * Registers a Java connection point listener in the form of an event sink.
     *
     * @param iid
     *            a string representation of the interface Id.
     * @param listener
     *            the <code>Local</code> event listener.
     *
     * @return the advise cookie for use with the <code>unregisterEventListener()</code> method.
     *
     * @throws IOException
     *             if an error occurs.
     */
    public int registerEventListener(String iid, Object listener) throws IOException;

    /**
     * Unregisters a Java connection point listener in the form of an event sink.
     *
     * @param iid
     *            a string representation of the interface Id.
     * @param cookie
     *            the cookie returned from the <b>registerEventListener()</b> method.
     *
     * @throws IOException
     *             if an error occurs.
     */
    public void unregisterEventListener(String iid, int cookie) throws IOException;

}
