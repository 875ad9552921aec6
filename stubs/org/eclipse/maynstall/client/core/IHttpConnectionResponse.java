package org.eclipse.maynstall.client.core;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the client library that talks to the Pulse server (see README): the server's HTTP
 * reply to one request.
 */
public interface IHttpConnectionResponse {

	int getResponseCode() throws IOException;

	String getResponseMessage() throws IOException;

	InputStream getInputStream() throws IOException;

	String getHeaderField(String name);

	/**
	 * Releases the connection.
	 */
	void cleanup();
}
