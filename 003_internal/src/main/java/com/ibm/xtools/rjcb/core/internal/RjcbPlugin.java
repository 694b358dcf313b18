package com.ibm.xtools.rjcb.core.internal;

import com.ibm.cic.licensing.common.LicenseCheck;
import com.ibm.rjcb.RJCBUtilities;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Activator of the RJCB core plugin.
 */
public class RjcbPlugin extends Plugin {

	@Override
	@SuppressWarnings("restriction")
	public void start(BundleContext context) throws Exception {
		super.start(context);
		LicenseCheck.requestLicense(this, getBundle().getSymbolicName(), "7.0.0"); //$NON-NLS-1$

		try {
			// The native library is expected directly in the plugin's install directory; the path
			// is built with the platform separator, so a resolved root of "C:/x/" becomes
			// "C:\x\RJCBRT.dll" on Windows.
			String rjcbrtDllPath = getInstallLocation() + File.separator + "RJCBRT.dll"; //$NON-NLS-1$
			RJCBUtilities.initializeRjcb(rjcbrtDllPath);
		} catch (Throwable t) {
			log(t.toString());
			return;
		}

		// Attach the UI thread to RJCB; a failure here is only logged.
		Display.getDefault().syncExec(new Runnable() {

			public void run() {
				try {
					RJCBUtilities.initializeRjcbMainThread();
				}
				catch (Throwable t) {
					log(t.toString());
				}
			}
		});
	}

	/**
	 * @return the plugin's install directory as an OS path.
	 */
	private String getInstallLocation() throws IOException {
		Bundle bundle = getBundle();
		URL url = bundle.getEntry("/"); //$NON-NLS-1$
		URL resolvedUrl = FileLocator.resolve(url);
		String path = resolvedUrl.getFile();
		// Drops the leading slash of a URL path such as "/C:/x/" so it parses as a drive path.
		if (path.startsWith("/") && path.indexOf(':') == 2) { //$NON-NLS-1$
			path = path.substring(1);
		}
		if (path.endsWith("/")) { //$NON-NLS-1$
			path = path.substring(0, path.length() - 1);
		}
		return new Path(path).toOSString();
	}

	/**
	 * Write the message to the Eclipse error log.
	 */
	private void log(String message) {
		getLog().log(new Status(Status.ERROR, getBundle().getSymbolicName(), Status.ERROR, message, null));
	}
}
