package org.eclipse.maynstall.client.core;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.maynstall.common.util.MaynstallElements;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Stand-in for the client library that talks to the Pulse server (see README): a request document
 * &lt;request action=...&gt;&lt;data .../&gt;&lt;/request&gt;, answered by an instance of the
 * response class.
 */
public abstract class MaynstallActionRequest {

	private final Element data;

	public MaynstallActionRequest() {
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			document.appendChild(document.createElement("request"));
			data = MaynstallElements.createElement(document.getDocumentElement(), "data");
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	public void setAction(String action) {
		data.getOwnerDocument().getDocumentElement().setAttribute("action", action);
	}

	public Element getRequestData() {
		return data;
	}

	public abstract Class<?> getResponseClass();
}
