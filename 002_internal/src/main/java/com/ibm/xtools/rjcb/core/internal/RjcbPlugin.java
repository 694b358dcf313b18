/*
 * Starts the plug-in by initializing the RJCB runtime from RJCBRT.dll in the bundle's install
 * directory, then finishes setup synchronously on the SWT display thread. Errors are logged rather
 * than thrown, and a failed runtime load skips the display-thread step.
 */
package com.ibm.xtools.rjcb.core.internal;

import com.ibm.rjcb.RJCBUtilities;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class RjcbPlugin extends Plugin {
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		try {
			// Because the install location has no trailing slash, only one separator is added,
			// giving a path such as "C:\dir\RJCBRT.dll".
			String rjcbrtDllPath = new StringBuffer(getInstallLocation()).append(File.separator).append("RJCBRT.dll").toString();
			RJCBUtilities.initializeRjcb(rjcbrtDllPath);
		} catch (Throwable t) {
			log(t.toString());
			// Returning here keeps the main-thread initialization from running after the runtime
			// failed to load.
			return;
		}
		// Because syncExec is used, start does not return until the runnable has finished on the
		// display thread.
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				try {
					RJCBUtilities.initializeRjcbMainThread();
				} catch (Throwable t) {
					log(t.toString());
				}
			}
		});
	}

	private String getInstallLocation() throws IOException {
		Bundle bundle = getBundle();
		URL url = bundle.getEntry("/");  //$NON-NLS-1$$
		// Resolving turns the bundle entry URL into a local URL, so that getFile yields a
		// file-system path.
		URL resolvedUrl =  Platform.resolve(url);
		String path = resolvedUrl.getFile();
		// Turns the resolved bundle URL into a file path by dropping the leading slash before a
		// drive letter (as in "/C:/dir/") and any trailing slash.
		if (path.startsWith("/") && path.indexOf(':') == 2) { //$NON-NLS-1$    
			path = path.substring(1);
		}
		if (path.endsWith("/")) { //$NON-NLS-1$
			path = path.substring(0, path.length() - 1);
		}
		// On Windows, toOSString changes "C:/dir" to "C:\dir".
		return new Path(path).toOSString();
	}
	
	private void log(String message) {
		// Only the message text is logged, with no exception attached, so stack traces are lost.
		getLog().log(new Status(IStatus.ERROR, getBundle().getSymbolicName(), IStatus.ERROR, message, null));
	}
}
