package com.privavik.pulse2.client.common.offlineinstaller;

import java.io.File;
import java.net.URI;

/**
 * Offline installer mode: on when com.privavik.pulse.client.offline.installer names the offline
 * installer's folder, which holds a copy of each site at &lt;folder&gt;/&lt;host&gt;&lt;path&gt;.
 */
public class OfflineInstallerBundleService {

	private static final OfflineInstallerBundleService INSTANCE = new OfflineInstallerBundleService();

	public static OfflineInstallerBundleService getInstance() {
		return INSTANCE;
	}

	public boolean isEnabled() {
		return getSiteCopy(null) != null;
	}

	/**
	 * The folder of the offline installer (for a null host), or of its copy of a site; null when
	 * there is none.
	 */
	File getSiteCopy(URI location) {
		String folder = System.getProperty("com.privavik.pulse.client.offline.installer"); //$NON-NLS-1$
		if (folder == null) {
			return null;
		}
		File copy = location == null ? new File(folder) : new File(folder, location.getHost() + location.getPath());
		return copy.isDirectory() ? copy : null;
	}
}
