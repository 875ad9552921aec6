/*
 * Passes each URI operation straight to the Eclipse platform's org.eclipse.core.runtime.URIUtil,
 * so results and checked exceptions are the platform's own.
 */
package com.privavik.pulse.compatibility;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * URI helpers for the client, served by the platform's own {@link org.eclipse.core.runtime.URIUtil}.
 */
public class URIUtil {

	/**
	 * The result is not percent-encoded, so it suits display better than parsing back with
	 * URI.create.
	 */
	public static String toUnencodedString(URI uri) {
		return org.eclipse.core.runtime.URIUtil.toUnencodedString(uri);
	}

	/**
	 * Unlike URI.create, the platform method takes unencoded text and throws the checked
	 * URISyntaxException, not IllegalArgumentException.
	 */
	public static URI fromString(String uriString) throws URISyntaxException {
		return org.eclipse.core.runtime.URIUtil.fromString(uriString);
	}

	public static URL toURL(URI uri) throws MalformedURLException {
		return org.eclipse.core.runtime.URIUtil.toURL(uri);
	}

	public static URI makeAbsolute(URI original, URI baseURI) {
		return org.eclipse.core.runtime.URIUtil.makeAbsolute(original, baseURI);
	}

	public static URI makeRelative(URI original, URI baseURI) {
		return org.eclipse.core.runtime.URIUtil.makeRelative(original, baseURI);
	}

	public static String lastSegment(URI location) {
		return org.eclipse.core.runtime.URIUtil.lastSegment(location);
	}

	public static URI append(URI base, String extension) {
		return org.eclipse.core.runtime.URIUtil.append(base, extension);
	}
}
