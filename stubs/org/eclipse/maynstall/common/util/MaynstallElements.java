package org.eclipse.maynstall.common.util;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the client library that talks to the Pulse server (see README): DOM helpers; an
 * instance is a list of elements.
 */
public class MaynstallElements extends ArrayList<Element> {

	private static final long serialVersionUID = 1L;

	public static Element createElement(Element parent, String name) {
		Element element = parent.getOwnerDocument().createElement(name);
		parent.appendChild(element);
		return element;
	}

	/**
	 * The child elements of the parent with the given name, in document order.
	 */
	public static MaynstallElements findChildren(Element parent, String name) {
		MaynstallElements children = new MaynstallElements();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && name.equals(node.getNodeName())) {
				children.add((Element) node);
			}
		}
		return children;
	}
}
