package com.privavik.pulse2.common.http;

import java.net.URI;
import java.util.regex.Pattern;

public class CommunicationsServices {

	/**
	 * Whether the location's host is one the JVM reaches without a proxy (http.nonProxyHosts, where
	 * "*" is a wildcard).
	 */
	public static boolean isNonProxyHost(URI location) {
		String nonProxyHosts = System.getProperty("http.nonProxyHosts"); //$NON-NLS-1$
		String host = location.getHost();
		if (nonProxyHosts == null || host == null) {
			return false;
		}
		for (String entry : nonProxyHosts.split("\\|")) { //$NON-NLS-1$
			String regex = Pattern.quote(entry.trim().toLowerCase()).replace("*", "\\E.*\\Q"); //$NON-NLS-1$ //$NON-NLS-2$
			if (entry.trim().length() > 0 && host.toLowerCase().matches(regex)) {
				return true;
			}
		}
		return false;
	}
}
