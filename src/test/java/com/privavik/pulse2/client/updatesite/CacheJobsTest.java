/*
 * Runs p2's director and artifact mirror applications in separate Equinox processes through
 * TestHost, then checks disk, process output and the site server's request log. Most tests expect
 * each site file to be fetched only with the Pulse server's user agent and cache files to appear
 * in a fresh configuration area. One test bypasses the cache by system property; another serves
 * sites from an offline installer folder while the servers are stopped. The shared host is made
 * once for the class; the test that stops it makes a new one.
 */
package com.privavik.pulse2.client.updatesite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pulseserver.PulseServer;

/**
 * p2's director and mirror applications, run in Equinox, loading sites through the plug-in.
 */
public class CacheJobsTest {

	/**
	 * Application IDs passed after -application by TestHost.equinox.
	 */
	private static final String DIRECTOR = "org.eclipse.equinox.p2.director";
	private static final String MIRROR = "org.eclipse.equinox.p2.artifact.repository.mirrorApplication";

	/**
	 * Shared by every test; offlineInstallerServesItsCopies replaces it, so tests read the field
	 * when used instead of keeping a reference.
	 */
	private static TestHost host;

	@BeforeClass
	public static void start() throws Exception {
		host = new TestHost();
	}

	@AfterClass
	public static void stop() {
		host.close();
	}

	/**
	 * Fails if the path was never requested, or if any request for it came with a user agent other
	 * than the Pulse server's.
	 */
	private static void assertFetchedByPulseServerOnly(String path) {
		List<String> fetchers = host.fetchers(path);
		assertFalse(path + " not fetched", fetchers.isEmpty());
		for (String fetcher : fetchers) {
			assertEquals(path, PulseServer.USER_AGENT, fetcher);
		}
	}

	@Test
	public void directorListsSiteFromCache() throws Exception {
		File configuration = TestHost.newConfiguration();
		String output = host.equinox(configuration, DIRECTOR, "-repository", host.site("simple/"), "-list");

		assertTrue(output, output.contains("demo.alpha=1.0.0") && output.contains("demo.beta=1.0.0"));
		// the site p2 is loading is not flushed from p2 when its zip arrives
		assertFalse(output, output.contains("Flushing metadata caches"));
		List<String> cache = TestHost.cacheFiles(configuration);
		// Exactly one zip for the site, named updatesite_, a hex part, an underscore and 40 hex
		// digits.
		assertEquals(cache.toString(), 1, cache.size());
		assertTrue(cache.get(0), cache.get(0).matches("updatesite_[0-9a-f]+_[0-9a-f]{40}\\.zip"));
		assertFetchedByPulseServerOnly("/simple/content.xml");
	}

	@Test
	public void mirrorApplicationCopiesArtifactsWithCachedMirrors() throws Exception {
		File configuration = TestHost.newConfiguration();
		Path destination = Files.createTempDirectory("mirror");
		String output = host.equinox(configuration, MIRROR, "-source", host.site("mirrored"), "-destination", destination.toUri().toString());

		// only the mirror that the cached mirrors.xml names holds this artifact
		assertTrue(output, Files.isRegularFile(destination.resolve("plugins/demo.gamma_1.0.0.jar")));
		// The kept mirrors list has two underscores before its 40 hex digits, unlike the zip's
		// one.
		assertTrue(TestHost.cacheFiles(configuration).stream().anyMatch(name -> name.matches("updatesite_[0-9a-f]+__[0-9a-f]{40}_mirrors\\.xml")));
		assertFetchedByPulseServerOnly("/mirrored/artifacts.xml");
		// p2 reads the mirrors from the kept file, not from the site
		assertFetchedByPulseServerOnly("/mirrored/mirrors.xml");
	}

	@Test
	public void compositeSiteLoadsChildrenThroughCache() throws Exception {
		File configuration = TestHost.newConfiguration();
		String output = host.equinox(configuration, DIRECTOR, "-repository", host.site("composite"), "-list");
		Path destination = Files.createTempDirectory("mirror");
		host.equinox(configuration, MIRROR, "-source", host.site("composite"), "-destination", destination.toUri().toString());

		assertTrue(output, output.contains("demo.one=1.0.0") && output.contains("demo.two=1.0.0"));
		assertTrue(Files.isRegularFile(destination.resolve("plugins/demo.one_1.0.0.jar")));
		assertTrue(Files.isRegularFile(destination.resolve("plugins/demo.two_1.0.0.jar")));
		// Three cache files in all for the composite site and its two children; the count is
		// pinned, not which site each belongs to.
		assertEquals(3, TestHost.cacheFiles(configuration).size());
		for (String file : new String[] { "compositeContent.xml", "compositeArtifacts.xml", "child1/content.xml", "child2/artifacts.xml" }) {
			assertFetchedByPulseServerOnly("/composite/" + file);
		}
	}

	@Test
	public void bypassedSiteLoadsLive() throws Exception {
		File configuration = TestHost.newConfiguration();
		String site = host.site("composite/child1");
		// Clearing the log drops requests made by earlier tests on the same host, so the checks
		// below see only this run's fetches.
		host.requests.clear();
		String output = host.equinox(configuration, "-Dcom.privavik.pulse.server.update.sites.bypass.optimization=" + site,
				DIRECTOR, "-repository", site, "-list");

		assertTrue(output, output.contains("demo.one=1.0.0"));
		assertTrue(TestHost.cacheFiles(configuration).isEmpty());
		List<String> fetchers = host.fetchers("/composite/child1/content.xml");
		// The child must be fetched, and never with the Pulse server's agent, so the download was
		// left to p2.
		assertFalse(fetchers.isEmpty() || fetchers.contains(PulseServer.USER_AGENT));
	}

	@Test
	public void offlineInstallerServesItsCopies() throws Exception {
		File configuration = TestHost.newConfiguration();
		Path offline = Files.createTempDirectory("offline");
		// The copy follows the host-then-path layout, linked to the served site's folder; creating
		// a symbolic link needs a file system that allows it.
		Files.createDirectories(offline.resolve("127.0.0.1"));
		Files.createSymbolicLink(offline.resolve("127.0.0.1/simple"), host.sites.resolve("simple"));
		String property = "-Dcom.privavik.pulse.client.offline.installer=" + offline;
		// Only host and path select the copy folder, and host.close below stops both servers, so
		// anything listed can come only from the copy.
		String site = "http://127.0.0.1:9/simple";
		Path destination = Files.createTempDirectory("mirror");
		host.close();
		try {
			String listed = host.equinox(configuration, property, DIRECTOR, "-repository", site, "-list");
			host.equinox(configuration, property, MIRROR, "-source", site, "-destination", destination.toUri().toString());
			// A path with no copy folder must not list the copied site's units.
			String missing = host.equinox(configuration, property, DIRECTOR, "-repository", site + "-missing", "-list");

			assertTrue(listed, listed.contains("demo.alpha=1.0.0"));
			assertTrue(Files.isRegularFile(destination.resolve("plugins/demo.beta_1.0.0.jar")));
			assertFalse(missing, missing.contains("demo.alpha"));
		} finally {
			// Later tests need a running host, so a new one is made even when an assertion fails.
			host = new TestHost();
		}
	}

	@Test
	public void bundleStopEndsWorkers() throws Exception {
		String output = host.equinox(TestHost.newConfiguration(), DIRECTOR, "-repository", host.site("simple"), "-list");

		assertTrue(output, output.contains("demo.alpha=1.0.0"));
		// This text in the output would mean a job outlived the framework; its absence shows the
		// bundle's stop ended the cache workers.
		assertFalse(output, output.contains("Job found still running"));
	}
}
