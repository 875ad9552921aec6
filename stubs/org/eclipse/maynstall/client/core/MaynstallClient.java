package org.eclipse.maynstall.client.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Stand-in for the client library that talks to the Pulse server (see README): POSTs a request
 * document to the server named by com.privavik.pulse.server.url and has the request's response
 * class read the reply.
 */
public class MaynstallClient {

	public IMaynstallResponse execute(MaynstallActionRequest request) throws Exception {
		String server = System.getProperty("com.privavik.pulse.server.url");
		if (server == null) {
			throw new ConnectException("No Pulse server set (com.privavik.pulse.server.url)");
		}
		final HttpURLConnection connection = (HttpURLConnection) new URL(server).openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(60000);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "application/xml");
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			TransformerFactory.newInstance().newTransformer().transform(
					new DOMSource(request.getRequestData().getOwnerDocument()), new StreamResult(out));
		}
		IMaynstallResponse response = (IMaynstallResponse) request.getResponseClass().getDeclaredConstructor().newInstance();
		response.fromWire(new IHttpConnectionResponse() {
			public int getResponseCode() throws IOException {
				return connection.getResponseCode();
			}

			public String getResponseMessage() throws IOException {
				return connection.getResponseMessage();
			}

			public InputStream getInputStream() throws IOException {
				return connection.getInputStream();
			}

			public String getHeaderField(String name) {
				return connection.getHeaderField(name);
			}

			public void cleanup() {
				connection.disconnect();
			}
		});
		return response;
	}
}
