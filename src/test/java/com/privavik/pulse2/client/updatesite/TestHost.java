package com.privavik.pulse2.client.updatesite;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import pulseserver.PulseServer;

/**
 * What the tests run the plug-in against: a copy of the test sites served over HTTP (each request
 * noted with its user agent; "@BASE@" in XML reads as the server's address), the Pulse server
 * stand-in, and p2's applications in the Equinox the build lays out.
 */
public class TestHost {

	public final Path sites;
	public final PulseServer pulse;
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final HttpServer siteServer;

	public TestHost() throws IOException {
		sites = Files.createTempDirectory("sites");
		Path original = Path.of("src/test/resources/sites");
		try (Stream<Path> files = Files.walk(original)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Files.copy(file, sites.resolve(original.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		siteServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		siteServer.createContext("/", this::serve);
		siteServer.start();
		pulse = new PulseServer(0);
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		requests.add(path + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
		Path file = sites.resolve(path.substring(1));
		if (Files.isRegularFile(file)) {
			byte[] body = Files.readAllBytes(file);
			if (path.endsWith(".xml")) {
				body = new String(body, "UTF-8").replace("@BASE@", site("").replaceAll("/$", "")).getBytes("UTF-8");
			}
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
		} else {
			exchange.sendResponseHeaders(404, -1);
		}
		exchange.close();
	}

	public String site(String name) {
		return "http://127.0.0.1:" + siteServer.getAddress().getPort() + "/" + name;
	}

	/** The user agents that asked the site server for this path. */
	public List<String> fetchers(String path) {
		List<String> agents = new ArrayList<String>();
		synchronized (requests) {
			for (String request : requests) {
				if (request.startsWith(path + " ")) {
					agents.add(request.substring(path.length() + 1));
				}
			}
		}
		return agents;
	}

	public static File newConfiguration() throws IOException {
		Path configuration = Files.createTempDirectory("configuration");
		Files.copy(Path.of("target/equinox/configuration/config.ini"), configuration.resolve("config.ini"));
		return configuration.toFile();
	}

	/** The cache files of the plug-in in the configuration area. */
	public static List<String> cacheFiles(File configuration) {
		String[] names = new File(configuration, "com.privavik.pulse2.client.updatesite").list();
		return names == null ? new ArrayList<String>() : List.of(names);
	}

	/**
	 * Runs a p2 application in Equinox as a process of its own and returns what it printed. Arguments
	 * starting with -D are system properties; the Pulse server's address and p2.httpRule=allow are
	 * always given.
	 */
	public String equinox(File configuration, String... args) throws Exception {
		List<String> command = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java", "-Dp2.httpRule=allow",
				"-Dcom.privavik.pulse.server.url=http://127.0.0.1:" + pulse.getPort() + "/"));
		List<String> application = new ArrayList<String>(List.of("-jar", "target/equinox/org.eclipse.equinox.launcher.jar",
				"-configuration", configuration.getPath(), "-consoleLog", "-application"));
		for (String arg : args) {
			(arg.startsWith("-D") ? command : application).add(arg);
		}
		command.addAll(application);
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), "UTF-8");
		process.waitFor();
		return output;
	}

	public void close() {
		siteServer.stop(0);
		pulse.stop();
	}
}
