package com.privavik.pulse2.client.common.download;

import java.io.InputStream;
import java.net.URI;

/**
 * A file served in place of a site's own: its content, or the note that the site has no such file.
 */
public class InjectionSource {

	private final InputStream inputStream;

	private InjectionSource(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	public static InjectionSource newFileNotFound(URI location) {
		return new InjectionSource(null);
	}

	public static InjectionSource newReplacementFile(URI location, InputStream inputStream, long size, long lastModified) {
		return new InjectionSource(inputStream);
	}

	public boolean isFileNotFound() {
		return inputStream == null;
	}

	public InputStream getInputStream() {
		return inputStream;
	}
}
