package com.ibm.rjcb;

import java.io.IOException;

/**
 * @doc This is an internal implementation of the IBM Rational Java/COM Bridge.
 * It is subject to change and should not be used directly.
 */
class NativeObject
{
    //
    // Values for rjcb_state:
    //
    private static final int UNLOADED_STATE = 0x0; // rjcbrt.dll not loaded yet
    private static final int LOADING_STATE  = 0x1; // rjcbrt.dll loaded, native initialization in progress
    private static final int LOADED_STATE   = 0x2; // rjcbrt.dll is loaded
    private static final int READY_STATE    = 0x3; // Everything loaded, main thread initialized
    private static final int ERROR_STATE    = 0x4; // Something went wrong in a previous state

    /**
     * Moves only forward through the states, and every change happens inside a static synchronized
     * method. ERROR_STATE is final: later InitializeRjcb and LoadRJCB calls return without
     * retrying, and InitializeRjcbMainThread throws.
     */
    static private int rjcb_state = UNLOADED_STATE;

    static synchronized void InitializeRjcb(String rjcbrt_dll_path)
    {
	/**
	 * First, load the DLL. Then, Initialize() the native subsystem and
	 * the multithreading support.
	 *
	 * Only the first request does anything; later requests are ignored.
	 */

	if (rjcb_state != UNLOADED_STATE) {
	    // The path is echoed only when one was given. A repeated call with a null path returns
	    // with no trace output.
	    if (rjcbrt_dll_path != null) {
		RJCBTrace.println("InitializeRjcb: ignoring request to load \"" + rjcbrt_dll_path + "\" since the RJCB runtime dll is already loaded.");
	    }
	    return;
	}

	try {
	    if (rjcbrt_dll_path == null) {
		System.loadLibrary("RJCBRT");
	    } else {
		System.load(rjcbrt_dll_path);
	    }
		// Set only after the library loads, so a failed load leaves UNLOADED_STATE only until the
		// catch block sets ERROR_STATE. From this point on, any failure in native or
		// multithreading setup also ends in ERROR_STATE.
		rjcb_state = LOADING_STATE;

	    // The native side receives this runtime's major and minor versions. It must run before
	    // MultithreadingSupport.initialize(), which depends on the loaded native library.
	    Initialize(RJCBVersion.RJCB_MAJOR_VERSION, RJCBVersion.RJCB_MINOR_VERSION);

	    // Initialize multithreading support.
	    MultithreadingSupport.initialize();

		    RJCBTrace.printThread();
		    if (rjcbrt_dll_path == null) {
		    RJCBTrace.println("Successfully loaded the RJCB runtime dll.");
		    } else {
		    RJCBTrace.println("Successfully loaded the RJCB runtime dll: \"" + rjcbrt_dll_path + "\"");
		    }


	    // LOADED_STATE is the only state from which InitializeRjcbMainThread will proceed.
	    rjcb_state = LOADED_STATE;
	} catch (Throwable t) {
	    // Every Throwable, including UnsatisfiedLinkError, is rethrown as an unchecked
	    // RuntimeException. Only the message of the original is kept.
	    RuntimeException e = new RuntimeException("Unable to load the IBM Rational Java/COM bridge runtime dll: " + t.getMessage());
	    RJCBTrace.printThread();
	    RJCBTrace.printException(e);
	    rjcb_state = ERROR_STATE;
	    throw e;

	}
    }

    static synchronized void InitializeRjcbMainThread() {

	// Makes repeated calls harmless once the main thread is ready.
	if (rjcb_state == READY_STATE) return;	// already done.

	// Throws in UNLOADED_STATE, LOADING_STATE and ERROR_STATE, and the state is left unchanged.
	if (rjcb_state != LOADED_STATE) {
	    RuntimeException e = new RuntimeException("The RJCB runtime dll hasn't been loaded");
	    RJCBTrace.printThread();
	    RJCBTrace.printException(e);
	    throw e;
	}
	try {
	    InitializeMainThread();

	    // make sure the main thread local is initialized
	    MultithreadingSupport.getThreadLocalData();

	    rjcb_state = READY_STATE;
	} catch (Throwable t) {
	    RuntimeException e = new RuntimeException("Unable to initialize the RJCB main thread: " + t.getMessage());
	    RJCBTrace.printThread();
	    RJCBTrace.printException(e);
	    rjcb_state = ERROR_STATE;
	    throw e;
	}
    }

    static synchronized void LoadRJCB(String rjcbrt_dll_path)
    {
	/**
	 * Combined version of InitializeRjcb() then InitializeRjcbMainThread()
	 */
	if (rjcb_state != UNLOADED_STATE)
	{
	    if (rjcbrt_dll_path != null)
	    {
		RJCBTrace.println("LoadRJCB: ignoring request to load \"" + rjcbrt_dll_path + "\" since the RJCB runtime dll is already loaded.");
	    }
	    return;
	}

	// Both calls are synchronized on the same class monitor and reentrant, so no other thread can
	// slip in between the load and the main-thread setup.
	InitializeRjcb(rjcbrt_dll_path);
	InitializeRjcbMainThread();
    }

    /**
     * Returns true in every state other than UNLOADED_STATE, including ERROR_STATE and
     * LOADING_STATE. It reads the state without synchronization.
     */
    public static boolean isRJCBLoaded() {
	if (rjcb_state != UNLOADED_STATE)
	    return true;
	else
	    return false;
    }



    /**
     * Native initialization, called right after the runtime dll has been loaded.
     */

    static native void Initialize(int major_version, int minor_version)
	throws IOException;

    /**
     * Native initialization of the main Java thread.
     */

    static native void InitializeMainThread()
	throws IOException;

    /**
     * Native finalization.
     */

    static native void Finalize()
	throws IOException;

    /**
     * Loads a bridge driver for the given class.
     */

    static synchronized native String LoadRJCBridge(String bridge_name, String bridge_id, String bridge_version)
	throws IOException;

    /**
     * This method and the other synchronized natives lock the NativeObject class, so they
     * serialize with the initialization methods above.
     */
    static synchronized native void InitializeUniDirBridge(long bridge_handle, String bridge_name, String bridge_id, String bridge_version)
        throws IOException;

    //
    // Various COM and JavaProxy specific methods:
    //

    static native long NewInstance(String clsid, String iid, Object javaObject) throws IOException;

    static native long NewUnknown(Object javaObject)
	throws IOException;

    static native long QueryInterface(long pointer, String iid)
	throws IOException;

    static native long QueryUnknown(long pointer)
	throws IOException;

    static native void Release(long pointer)
	throws IOException;

    static native void ReleaseInSTA(long pointer);

    static native void ReleaseAll();

    static native long GetDispinterfaceInfo(String iid);

    //
    // JavaProxy specific methods
    //

    static native int GetIdOfName(long pointer, String name)
	throws IOException;

    static native Object Invoke(long pointer, int dispId, int flags, long dispinfo, Object[] args)
	throws IOException;

    static native int RegisterEventListener(long source, long listener, String iid)
	throws IOException;

    static native void UnregisterEventListener(long source, int cookie, String iid)
	throws IOException;

    static native Object GetObject(String name)
	throws IOException;

    static native Object EnumNext(long enumerator);
    static native long EnumClone(long enumerator);

    static native Object GetJavaObject(long pointer);

    //
    // Multi-threading specific methods:
    //

    static native String CLSIDFromProgID(String progid)
	throws IOException;
    static native void EnableMultithreadingSupport();
    static native boolean IsRjcbInMtaOnly();

    static native void InitializeComThread()
	throws IOException;

    // JavaLoader stuff:

    static native long RegisterInterfaceInGlobal(long pointer) throws IOException;
    static native void RevokeInterfaceFromGlobal(long cookie) throws IOException;
    static native long GetInterfaceFromGlobal(long cookie) throws IOException;

    static synchronized native void RegisterRunningServer(String serverId, ClassLoader loader, boolean forceIfAlreadyRegistered) throws IOException;
    static synchronized native void UnregisterRunningServer(String serverId) throws IOException;

}
