package org.eclipse.maynstall.client.core;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the client library that talks to the Pulse server (see README): a response, read
 * from the server's reply.
 */
public interface IMaynstallResponse {

	void fromWire(IHttpConnectionResponse response) throws IOException;

	void fromWire(InputStream in) throws IOException;

	boolean isError();
}
