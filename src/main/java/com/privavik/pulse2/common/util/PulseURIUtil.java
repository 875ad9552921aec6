package com.privavik.pulse2.common.util;

import java.net.URI;

public class PulseURIUtil {

	/**
	 * http, https and ftp locations are remote.
	 */
	public static boolean isRemote(URI location) {
		String scheme = location.getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme) || "ftp".equalsIgnoreCase(scheme); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * The normalized location without a trailing "/", so that a site has one key however it is
	 * written.
	 */
	public static URI normalize(URI location) {
		URI normalized = location.normalize();
		String s = normalized.toString();
		if (s.endsWith("/")) { //$NON-NLS-1$
			return URI.create(s.substring(0, s.length() - 1));
		}
		return normalized;
	}

	/**
	 * Whether the host is an RFC 1918 IPv4 literal (10/8, 172.16/12, 192.168/16).
	 */
	public static boolean isPrivateNetwork(URI location) {
		String host = location.getHost();
		if (host == null || !host.matches("\\d{1,3}(\\.\\d{1,3}){3}")) { //$NON-NLS-1$
			return false;
		}
		String[] parts = host.split("\\."); //$NON-NLS-1$
		int first = Integer.parseInt(parts[0]);
		int second = Integer.parseInt(parts[1]);
		return first == 10 || (first == 172 && second >= 16 && second <= 31) || (first == 192 && second == 168);
	}
}
