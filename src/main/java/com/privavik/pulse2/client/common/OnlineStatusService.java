package com.privavik.pulse2.client.common;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

/**
 * Tells whether the Pulse server (com.privavik.pulse.server.url) answered a connection at the last
 * check; a check older than a minute is made again.
 */
public class OnlineStatusService {

	private static final long RECHECK_AFTER = 60 * 1000;

	private static long lastCheck = 0;
	private static boolean online = false;

	public static synchronized boolean wasRecentlyOnline() {
		long now = System.currentTimeMillis();
		if (now - lastCheck > RECHECK_AFTER) {
			online = canConnect(System.getProperty("com.privavik.pulse.server.url")); //$NON-NLS-1$
			lastCheck = now;
		}
		return online;
	}

	private static boolean canConnect(String serverUrl) {
		if (serverUrl == null) {
			return false;
		}
		try (Socket socket = new Socket()) {
			URL url = new URL(serverUrl);
			socket.connect(new InetSocketAddress(url.getHost(), url.getPort() == -1 ? url.getDefaultPort() : url.getPort()), 5000);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
