package com.ibm.rjcb;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/** Helper methods that facilitate JavaBean -> COM and COM -> JavaBean communication.
*/

public
class RJCBUtilities
{
	private RJCBUtilities() {}

	/**
	 * Keyed by interface Class, valued by a two-element {CLSID, IID} array; the shared array is
	 * handed to every caller.
	 */
	private static Map cache = new HashMap(200, 0.5F);

	/**
	 * Wraps the cache for concurrent access; it has to run before other threads call
	 * getInterfaceIds, since earlier callers may still use the unwrapped map.
	 */
	static void EnableMultithreadingSupport()
	{
		cache = Collections.synchronizedMap(cache);
	}

	/**
	 * Reads the public static CLSID, IID and BRIDGECLASS fields of a generated interface and
	 * returns {CLSID, IID}, cached per interface. Returns null when any field is absent; an
	 * initializer failure is traced and rethrown.
	 */
	static String[] getInterfaceIds(Class iface)
	{
		// Only successful lookups are cached, so an interface without the fields is probed by
		// reflection on every call.
		Object value = cache.get(iface);

		if(value != null)
		{
			return (String[]) value;
		}

		try
		{
			String clsid = (String) iface.getField("CLSID").get(null);
			String iid = (String) iface.getField("IID").get(null);
			Class bridgeClass = (Class) iface.getField("BRIDGECLASS").get(null);
			// Reading a static field runs the bridge class initializer now, so a missing DLL or
			// class surfaces here instead of at first use.
			bridgeClass.getField("BRIDGEID").get(null); // force bridge class to load
			
			String result[] = new String[2];
			result[0] = clsid;
			result[1] = iid;

			cache.put(iface, result);
			return result;
		}
		catch(NoSuchFieldException e) {}
		catch(ExceptionInInitializerError e) {RJCBTrace.printException(e);throw e;}
		catch(Throwable t) { RJCBTrace.printException(t); }

		return null;
	}

	/**
	 * Walks the class and then its superclasses, and returns the IDs of the first directly
	 * implemented interface that carries them; interfaces inherited by other interfaces are not
	 * searched.
	 */
	public static String[] getComProxyIds(Class cls)
	{
		for(Class c = cls; c != null; c = c.getSuperclass())
		{
			Class ifaces[] = c.getInterfaces();

			for(int i = 0; i < ifaces.length; i++)
			{
				String result[] = getInterfaceIds(ifaces[i]);

				if(result != null)
				{
					if(RJCBTrace.enabled)
					{
						RJCBTrace.println("getComProxyIds(): iface=" + ifaces[i].getName());
					}
					return result;
				}
			}
		}

		return null;
	}

	/**
	 * Unlike getInterfaceIds, this needs only the IID field and neither caches nor loads the
	 * bridge class.
	 */
	static String getInterfaceId(Class iface)
	{
		try
		{
			return (String) iface.getField("IID").get(null);
		}
		catch(NoSuchFieldException e) {}
		catch(ExceptionInInitializerError e) {RJCBTrace.printException(e);throw e;}
		catch(Throwable t) { RJCBTrace.printException(t); }

		return null;
	}

	public static String getDefaultInterfaceId(Class cls)
	{
		for(Class c = cls; c != null; c = c.getSuperclass())
		{
			Class ifaces[] = c.getInterfaces();

			for(int i = 0; i < ifaces.length; i++)
			{
				String iid = getInterfaceId(ifaces[i]);

				if(iid != null)
				{
					if(RJCBTrace.enabled)
					{
						RJCBTrace.println("getDefaultInterfaceId(): iface=" + ifaces[i].getName());
					}
					return iid;
				}
			}
		}

		return null;
	}

	public static boolean isJNIProxy(Object obj)
	{
		return obj instanceof ComObjectProxy;
	}

	/** Converts a COM `ComObjectProxy` object back to its original Java object,
		if one is known; otherwise the object passed in is returned.
	*/
	public static Object fromProxy(Object obj) throws IOException
	{
		if(RJCBTrace.enabled)
		{
			if(obj == null)
			{
				RJCBTrace.println("fromProxy(): obj=null");
			}
			else
			{
				RJCBTrace.println("fromProxy(): obj=" + obj.toString());
			}
		}

		if(obj == null) return null;

		// Zero means "no native object"; non-proxies and proxies with no native pointer are both
		// returned unchanged.
		long native_object = 0;

		if(obj instanceof ComObjectProxy)
		{
			native_object = ((ComObjectProxy) obj).nativeObject(null);
		}

		if(native_object == 0) return obj;

		Object result = NativeObject.GetJavaObject(native_object);

		// A native object with no registered Java counterpart is also returned as the proxy
		// itself.
		if(result == null) return obj;

		if(RJCBTrace.enabled)
		{
			RJCBTrace.println("fromProxy(): result=" + result.toString());
		}

		return result;
	}

	/**
		Get the class id for a COM "ProgId" such as "Excel.Application".
	*/
	public static String CLSIDFromProgID(String prog_id) throws IOException
	{
		// Loads the runtime from its default location when it has not been loaded yet, so the call
		// works without a prior loadRJCB.
		if(!NativeObject.isRJCBLoaded())
		{
			NativeObject.LoadRJCB(null);
		}

		if(RJCBTrace.enabled)
		{
			if(prog_id == null)
			{
				RJCBTrace.println("CLSIDFromProgID(): prog_id=null");
			}
			else
			{
				RJCBTrace.println("CLSIDFromProgID(): prog_id=\"" + prog_id + "\"");
			}
		}

		String result = NativeObject.CLSIDFromProgID(prog_id);

		if(RJCBTrace.enabled)
		{
			RJCBTrace.println("CLSIDFromProgID(): result=\"" + result + "\"");
		}

		return result;
	}

	/**
	 * Returns null when cloning is refused; an argument that is not a ComObjectProxy.NewEnum fails
	 * with ClassCastException.
	 */
	public static Enumeration clone_NewEnum(Enumeration e)
	{
		Enumeration result = null;

		try
		{
			result = (Enumeration) ((ComObjectProxy.NewEnum) e).clone();
		}
		catch(java.lang.CloneNotSupportedException e2) {}

		return result;
	}

	/**
		This is to be used when the JavaBean Server object is no longer used by
		any Server thread, and the proxy object should be released.
	*/
	public static void release(Object obj) throws IOException
	{
		((ComObjectProxy) obj).release();
	}

	/**
	 * Does nothing when the runtime was never loaded, so it can be called at shutdown
	 * unconditionally.
	 */
	public static void releaseAll()
	{
		if(NativeObject.isRJCBLoaded())
		{
			NativeObject.ReleaseAll();
		}
	}

	/**
		Loads the RJCB runtime library from the given path.
	*/

	public static void loadRJCB(String rjcbrt_dll_path)
	{
		NativeObject.LoadRJCB(rjcbrt_dll_path);
	}

	/**
		Initialize the COM environment prior to any RJCB usage. This must be called from a Java main thread that is guaranteed to exist throughout the Java runtime session. This enables RJCB to use Single Threaded Apartment (STA) mode across both the main Java thread and any other non-STA threads.
		
		<p> A good place to initialize RJCB is at the start of your Java main file.
	*/
	public static void initializeRjcb(String rjcbrt_dll_path)
	{
		NativeObject.InitializeRjcb(rjcbrt_dll_path);
	}

	/**
		Initialize COM only for the current thread. This is required if COM proxies created in the current thread will be called from another thread.
	*/
	public static void initializeRjcbMainThread()
	{
		NativeObject.InitializeRjcbMainThread();
	}

	/**
		This can be used to explicitly "touch" the BRIDGECLASS associated with each
		interface present in the class. This will ensure the DLL and class files
		are found (and in the case of an error, produce the exception at a known
		location). It is not required to be called, ever, but can be handy when
		debugging the ClassPath setup.
	*/

	public static void forceBridgeLoad(Class cls)
	{
		// Recurses into each interface so that interfaces extended by other interfaces also get
		// their bridge classes touched.
		for(Class c = cls; c != null; c = c.getSuperclass())
		{
			Class ifaces[] = c.getInterfaces();

			for(int i = 0; i < ifaces.length; i++)
			{
				Class iface = ifaces[i];
				RJCBUtilities.getInterfaceIds(iface);
				forceBridgeLoad(iface);
			}
		}
	}

	/**
		* Adds a JavaBean to RJCB's Running Server Object Table (ROT).
		* <p>This enables a JavaBean to operate as an "Active Object" within the COM world.
		* @param server_id the COM class id of the server
		* @param loader the class loader passed to the runtime for the server
		*/

	public static void registerRunningServer(String server_id, ClassLoader loader) throws IOException
	{
		// Defaults to not forcing registration when the server ID is already registered.
		registerRunningServer(server_id, loader, false);
	}

	public static void registerRunningServer
		(String server_id, ClassLoader loader, boolean forceIfAlreadyRegistered) throws IOException
	{
		if(!NativeObject.isRJCBLoaded())
		{
			NativeObject.LoadRJCB(null);
		}

		NativeObject.RegisterRunningServer(server_id, loader, forceIfAlreadyRegistered);

		if(RJCBTrace.enabled)
		{
			RJCBTrace.printThread();
			RJCBTrace.println("registerRunningServer(): successfully registered server=\"" + server_id + "\"");
		}
	}

	/**
		* Removes a JavaBean from RJCB's Running Server Object Table (ROT).
		* @param server_id the COM class id of the server
		*/

	public static void unregisterRunningServer(String server_id) throws IOException
	{
		if(!NativeObject.isRJCBLoaded())
		{
			NativeObject.LoadRJCB(null);
		}

		NativeObject.UnregisterRunningServer(server_id);

		if(RJCBTrace.enabled)
		{
			RJCBTrace.printThread();
			RJCBTrace.println("unregisterRunningServer(): successfully unregistered server=\"" + server_id + "\"");
		}
	}

	/**
		* Gets a JavaBean from RJCB's Running Server Object Table (ROT).
		* @param moniker the COM moniker used to find the object.
		*/
	public static Object getObject(String moniker) throws IOException
	{
		if(!NativeObject.isRJCBLoaded())
		{
			NativeObject.LoadRJCB(null);
		}

		Object result = NativeObject.GetObject(moniker);

		if(RJCBTrace.enabled)
		{
			RJCBTrace.printThread();
			// Tracing assumes a non-null result; a null result with tracing enabled throws
			// NullPointerException.
			RJCBTrace.println("getObject(): result=" + result.toString());
		}

		return result;
	}
}
