package com.privavik.pulse2.client.common;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Folders the client keeps its files in.
 */
public class PulseClientPaths {

	private static final PulseClientPaths INSTANCE = new PulseClientPaths();

	public static PulseClientPaths getInstance() {
		return INSTANCE;
	}

	/**
	 * The Eclipse configuration area (osgi.configuration.area).
	 */
	public File getConfigurationDirectory() {
		try {
			return new File(new URL(System.getProperty("osgi.configuration.area")).getPath()); //$NON-NLS-1$
		} catch (MalformedURLException e) {
			throw new IllegalStateException("No configuration area", e);
		}
	}
}
