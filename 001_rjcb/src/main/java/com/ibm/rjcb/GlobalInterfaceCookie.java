package com.ibm.rjcb;

import java.io.IOException;

/**
 * Holds the cookie of an interface registered in the COM global interface table, so that the interface
 * can be obtained from other threads.
 *
 */
public class GlobalInterfaceCookie {

    private long git_cookie;

    static {
        NativeObject.LoadRJCB(null);
    }

    private GlobalInterfaceCookie() {
    }

    /**
     * Constructor.
     *
     * @param obj
     *            the MTA interface to put into the global interface table.
     */
    public GlobalInterfaceCookie(Object obj) throws IOException {
        // This call initializes the calling thread's data before the native call, and its result
        // is unused. The cast throws ClassCastException unless obj is a
        // MultithreadedComObjectProxy.
        MultithreadingSupport.getThreadLocalData();
        MultithreadedComObjectProxy proxy = (MultithreadedComObjectProxy) obj;
        git_cookie = NativeObject.RegisterInterfaceInGlobal(proxy.nativeObject(null));
    }

    /**
     * Called by the garbage collector when the instance is destroyed.
     */
    protected void finalize() throws Throwable {
        super.finalize();
        MultithreadingSupport.getThreadLocalData();
        // The thread's data is initialized first, because finalization runs on a thread other than
        // the registering one.
        NativeObject.RevokeInterfaceFromGlobal(git_cookie);
    }

    /**
     * Returns the interface to be used with the calling thread.
     *
     * @return the MTA interface to work with in this thread.
     *
     * @exception IOException
     *                if the interface can't be obtained.
     */
    public MultithreadedComObjectProxy getInterface() throws IOException {
        MultithreadingSupport.getThreadLocalData();
        // Each call returns a new proxy wrapping a freshly obtained pointer, which the caller or
        // GC must release.
        return new MultithreadedComObjectProxy(NativeObject.GetInterfaceFromGlobal(git_cookie));
    }

}
