package pulseserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the Pulse meta-cache server (see README), started as
 * {@code java -cp target/classes pulseserver.PulseServer <port>}.
 * <p>
 * It answers the client's POSTed "updateSitesMetaSize" requests. For each site it fetches the
 * site's metadata files over HTTP (content, artifacts, compositeContent and compositeArtifacts, as
 * .xml or .jar, and the mirrors list named by p2.mirrorsURL) and zips them; the zip's SHA-1 is the
 * site's checksum. A site seen for the first time is built in the background (NEW_SITE until it is
 * ready), together with the children of a composite; a known site is fetched again at each
 * "sizing" request. The reply is a zip of index.xml and, for "download" requests, one
 * &lt;checksum&gt;.zip per site.
 */
public class PulseServer {

	public static final String USER_AGENT = "Pulse-server-stand-in";

	private static final String[][] FILES = { { "content", "content.xml" }, { "artifacts", "artifacts.xml" },
			{ "compositeContent", "compositeContent.xml" }, { "compositeArtifacts", "compositeArtifacts.xml" } };

	/** What a site's last build gave: its zip (null when the site could not be fetched), checksum and children. */
	private static final class Meta {
		byte[] zip;
		String checksum;
		List<String> children = new ArrayList<String>();
	}

	private final class Site {
		final String id;
		volatile Meta meta;

		Site(String id) {
			this.id = id;
		}

		synchronized void build() {
			Meta built = new Meta();
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				boolean found = false;
				try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
					for (int f = 0; f < FILES.length; f++) {
						byte[] xml = fetchXML(FILES[f][0]);
						if (xml == null) {
							continue;
						}
						put(zip, FILES[f][1], xml);
						found |= f == 0 || f == 2;
						Element repository = parse(new ByteArrayInputStream(xml)).getDocumentElement();
						if (f == 1) {
							for (Element property : children(repository, "properties", "property")) {
								if ("p2.mirrorsURL".equals(property.getAttribute("name"))) {
									byte[] mirrors = fetch(resolve(property.getAttribute("value")));
									if (mirrors != null) {
										put(zip, "mirrors.xml", mirrors);
									}
								}
							}
						} else if (f > 1) {
							for (Element child : children(repository, "children", "child")) {
								String location = resolve(child.getAttribute("location"));
								if (!built.children.contains(location)) {
									built.children.add(location);
								}
							}
						}
					}
				}
				if (found) {
					built.zip = bytes.toByteArray();
					built.checksum = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(built.zip));
				}
			} catch (Exception e) {
				System.out.println("Unable to fetch " + id + ": " + e);
			}
			// the children of a composite are built with it, before it is ready
			for (String child : built.children) {
				Site site = new Site(child);
				if (sites.putIfAbsent(child, site) == null) {
					site.build();
				}
			}
			meta = built;
		}

		/** The file of the site as XML: name.xml, or the XML inside name.jar; null when it has neither. */
		private byte[] fetchXML(String name) throws IOException {
			byte[] xml = fetch(id + "/" + name + ".xml");
			byte[] jar = xml == null ? fetch(id + "/" + name + ".jar") : null;
			if (jar != null) {
				ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(jar));
				for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
					if (entry.getName().equals(name + ".xml")) {
						return in.readAllBytes();
					}
				}
			}
			return xml;
		}

		private String resolve(String location) {
			String uri = URI.create(id + "/").resolve(location).normalize().toString();
			return uri.endsWith("/") ? uri.substring(0, uri.length() - 1) : uri;
		}
	}

	private final Map<String, Site> sites = new ConcurrentHashMap<String, Site>();
	private final ExecutorService background = Executors.newCachedThreadPool();
	private final HttpServer server;

	public static void main(String[] args) throws IOException {
		PulseServer pulseServer = new PulseServer(Integer.parseInt(args[0]));
		System.out.println("Pulse server stand-in listening on port " + pulseServer.getPort());
	}

	public PulseServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		background.shutdownNow();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			Element data = (Element) parse(exchange.getRequestBody()).getElementsByTagName("data").item(0);
			boolean download = "download".equals(data.getAttribute("cache-action"));
			boolean expand = !"true".equals(data.getAttribute("skip-composite-expansion"));
			Document index = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			index.appendChild(index.createElement("index"));
			Map<String, byte[]> zips = new LinkedHashMap<String, byte[]>();

			Deque<String[]> toReport = new ArrayDeque<String[]>();
			NodeList requested = data.getElementsByTagName("updatesite");
			for (int i = 0; i < requested.getLength(); i++) {
				Element site = (Element) requested.item(i);
				toReport.add(new String[] { site.getAttribute("id"), site.getAttribute("checksum") });
			}
			Set<String> reported = new HashSet<String>();
			while (!toReport.isEmpty()) {
				String[] request = toReport.remove();
				if (!reported.add(request[0])) {
					continue;
				}
				Meta meta = report(index, request[0], request[1], download, zips);
				if (expand && meta != null) {
					for (String child : meta.children) {
						toReport.add(new String[] { child, "" });
					}
				}
			}

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
				zip.putNextEntry(new ZipEntry("index.xml"));
				TransformerFactory.newInstance().newTransformer().transform(new DOMSource(index), new StreamResult(zip));
				for (Map.Entry<String, byte[]> entry : zips.entrySet()) {
					put(zip, entry.getKey() + ".zip", entry.getValue());
				}
			}
			exchange.getResponseHeaders().set("Content-Type", "application/zip");
			exchange.sendResponseHeaders(200, bytes.size());
			exchange.getResponseBody().write(bytes.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}

	/**
	 * Adds the site's &lt;updatesite&gt; element to the index (and its zip to a download); returns
	 * what the site's last build gave, null while it is being built.
	 */
	private Meta report(Document index, String id, String clientChecksum, boolean download, Map<String, byte[]> zips) {
		Site site = sites.get(id);
		if (site == null) {
			final Site newSite = new Site(id);
			if (sites.putIfAbsent(id, newSite) == null) {
				background.execute(newSite::build);
			}
		} else if (!download && site.meta != null) {
			site.build();
		}
		Meta meta = site == null ? null : site.meta;

		Element element = index.createElement("updatesite");
		index.getDocumentElement().appendChild(element);
		element.setAttribute("id", id);
		if (meta == null) {
			element.setAttribute("status", "being-refreshed");
			element.setAttribute("serverCacheState", "NEW_SITE");
			return null;
		}
		if (meta.zip == null) {
			element.setAttribute("status", "failed");
			element.setAttribute("serverCacheState", "ALWAYS_FAIL_TO_CACHE");
			element.setAttribute("remove_client_cache", "true");
			return meta;
		}
		element.setAttribute("serverCacheState", "UP_TO_DATE");
		element.setAttribute("checksum", meta.checksum);
		element.setAttribute("size", String.valueOf(meta.zip.length));
		if (download) {
			element.setAttribute("status", "update-included");
			zips.put(meta.checksum, meta.zip);
		} else {
			element.setAttribute("status", meta.checksum.equals(clientChecksum) ? "up-to-date" : "need-meta");
		}
		return meta;
	}

	/** The body of a GET of the URL, with this server's user agent; null on a 404. */
	static byte[] fetch(String url) throws IOException {
		URLConnection connection = URI.create(url).toURL().openConnection();
		connection.setRequestProperty("User-Agent", USER_AGENT);
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(30000);
		try (InputStream in = connection.getInputStream()) {
			return in.readAllBytes();
		} catch (FileNotFoundException e) {
			return null;
		} finally {
			if (connection instanceof HttpURLConnection) {
				((HttpURLConnection) connection).disconnect();
			}
		}
	}

	private static void put(ZipOutputStream zip, String name, byte[] content) throws IOException {
		ZipEntry entry = new ZipEntry(name);
		// a fixed time, so an unchanged site gives the same zip and checksum
		entry.setTime(946684800000L);
		zip.putNextEntry(entry);
		zip.write(content);
		zip.closeEntry();
	}

	private static Document parse(InputStream in) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
	}

	/** The elements named name below the elements named group below the parent. */
	private static List<Element> children(Element parent, String group, String name) {
		List<Element> elements = new ArrayList<Element>();
		for (Node g = parent.getFirstChild(); g != null; g = g.getNextSibling()) {
			for (Node n = g.getFirstChild(); g.getNodeName().equals(group) && n != null; n = n.getNextSibling()) {
				if (n.getNodeName().equals(name)) {
					elements.add((Element) n);
				}
			}
		}
		return elements;
	}
}
