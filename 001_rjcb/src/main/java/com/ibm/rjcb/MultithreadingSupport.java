/*
 * Switches the native layer, RJCBUtilities and tracing into multithreaded mode and gives each
 * thread its own ThreadLocalData, made by ThreadLocalData.newInstance on that thread's first
 * getThreadLocalData call.
 */
package com.ibm.rjcb;

/**
 * Multithreading utility methods.
 *
 */
class MultithreadingSupport {

    private static boolean enabled = false;

    static final boolean isEnabled() { return enabled; }

    static final void enable() {
        enabled = true;
        NativeObject.EnableMultithreadingSupport();
        RJCBUtilities.EnableMultithreadingSupport();
        RJCBTrace.println("Multithreading support has been enabled.");
        // Creates the calling thread's data at once.
        getThreadLocalData();
    }

    static final ThreadLocalData getThreadLocalData() {
        return (ThreadLocalData)threadLocal.get();
    }

    static final void initialize() {
        ThreadLocalData.initialize();
    }

    private static ThreadLocal threadLocal = new ThreadLocal() {
        protected synchronized Object initialValue() {
            return ThreadLocalData.newInstance();
        }
    };

}
