/*
 * Stand-in for the maker's licensing client, which is not served. It stands for a licence
 * server that always refuses: no key, setting, property or date makes it grant a licence.
 */
package com.ibm.cic.licensing.common;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;

public class LicenseCheck {

	private LicenseCheck() {
	}

	/**
	 * Requests a licence for the feature and version on behalf of the plug-in; always refused.
	 */
	public static void requestLicense(Plugin plugin, String featureId, String version) throws CoreException {
		throw new CoreException(new Status(IStatus.ERROR, "com.ibm.cic.licensing.common", //$NON-NLS-1$
				"No licence for feature \"" + featureId + "\" version " + version)); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
