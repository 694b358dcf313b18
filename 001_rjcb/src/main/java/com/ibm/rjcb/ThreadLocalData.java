/*
 * Sets up COM for each thread that builds one of these records, logging a failure instead of
 * throwing it. The first record built by newInstance becomes the main-thread record; unless the
 * runtime runs in MTA only, that record releases objects through the STA, and later records are
 * plain.
 */
package com.ibm.rjcb;

import java.io.IOException;

class ThreadLocalData
{
	private static ThreadLocalData mainThreadLocalData = null;
	private static ThreadLocalData finalizerThreadLocalData = null;

	private ThreadLocalData()
	{
		try
		{
			NativeObject.InitializeComThread();
			RJCBTrace.println("Successfully initialized COM for \"" + Thread.currentThread().getName() + "\" thread.");
		}
		catch(Throwable t)
		{
			// The error is only printed, so the constructor still returns an object whose thread
			// may lack COM.
			RuntimeException e = new RuntimeException(
				"Failed to initialize COM for \"" + Thread.currentThread().getName()
				+ "\" thread: " + t.getMessage());
			RJCBTrace.printException(e);
		}
	}

	static void initialize() {}

	static ThreadLocalData newInstance()
	{
		if(mainThreadLocalData != null)
		{
			return new ThreadLocalData();
		}
		else
		{
			if(NativeObject.IsRjcbInMtaOnly())
			{
				mainThreadLocalData = new ThreadLocalData();
			}
			else
			{
				// the main thread's data releases objects in the STA
				mainThreadLocalData = new ThreadLocalData() {
					public void release(long native_object)
					{
						NativeObject.ReleaseInSTA(native_object);
					}
				};
			}

			return mainThreadLocalData;
		}
	}

	void release(long native_object) throws IOException
	{
		// The first release stores the record from MultithreadingSupport, and later calls reuse
		// it.
		if(finalizerThreadLocalData == null)
		{
			finalizerThreadLocalData = MultithreadingSupport.getThreadLocalData();
		}

		NativeObject.Release(native_object);
	}
}
