package com.privavik.pulse2.client.common.download;

import java.net.URI;

/**
 * Rewrites the host of a site's address by the replacements in
 * com.privavik.pulse.client.hostname.replacements ("from=to,..."); an address whose host matches
 * none stays unchanged.
 */
public class HostnameReplacementServices {

	public static URI replaceHostnameIfNeeded(URI location) {
		String original = location.toString();
		String replaced = replaceHostnameIfNeeded(original);
		return replaced.equals(original) ? location : URI.create(replaced);
	}

	public static String replaceHostnameIfNeeded(String location) {
		String replacements = System.getProperty("com.privavik.pulse.client.hostname.replacements"); //$NON-NLS-1$
		int start = location.indexOf("://") + 3; //$NON-NLS-1$
		if (replacements == null || start < 3) {
			return location;
		}
		int end = start;
		while (end < location.length() && "/:?#".indexOf(location.charAt(end)) < 0) { //$NON-NLS-1$
			end++;
		}
		String host = location.substring(start, end);
		for (String replacement : replacements.split(",")) { //$NON-NLS-1$
			String[] fromTo = replacement.split("=", 2); //$NON-NLS-1$
			if (fromTo.length == 2 && fromTo[0].trim().equalsIgnoreCase(host)) {
				return location.substring(0, start) + fromTo[1].trim() + location.substring(end);
			}
		}
		return location;
	}
}
