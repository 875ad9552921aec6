/*
 * Runs the cache service with its real worker jobs against the local server that TestHost
 * provides. It checks that a refresh downloads only changed sites and removes a site's files once
 * the server reports it failed, and that a corrupt cache file is replaced once and then given up.
 * It also checks that a p2 load leaves no location marked as loading, and that a reset ends the
 * workers and closes the zips it handed out. The host, its port in com.privavik.pulse.server.url
 * and one configuration area are set up once for the class. Cache files written by one test
 * therefore stay for the next, while the service instance is reset after each test.
 */
package com.privavik.pulse2.client.updatesite.injector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.core.runtime.jobs.Job;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.privavik.pulse2.client.updatesite.TestHost;

/**
 * The cache service driven by its real workers against the Pulse server stand-in, outside OSGi.
 */
public class UpdateSitesCacheServiceTest {

	private static TestHost host;
	private static File configuration;

	@BeforeClass
	public static void start() throws Exception {
		host = new TestHost();
		configuration = TestHost.newConfiguration();
		System.setProperty("osgi.configuration.area", configuration.toURI().toString());
		System.setProperty("com.privavik.pulse.server.url", "http://127.0.0.1:" + host.pulse.getPort() + "/");
	}

	@AfterClass
	public static void stop() {
		host.close();
	}

	@After
	public void reset() {
		// Drops the service instance after each test so the next starts afresh; cache files on
		// disk are not removed.
		UpdateSitesCacheService.resetInstance();
	}

	private static void refresh(URI site, boolean aggressive) {
		UpdateSitesCacheService.getInstance().refreshIfNeeded(new URI[] { site }, aggressive, null);
	}

	@Test
	public void refreshDownloadsOnlyChangedSites() throws Exception {
		URI site = URI.create(host.site("simple"));
		// The first, non-aggressive refresh already leaves exactly one cache file for the site.
		refresh(site, false);
		List<String> first = TestHost.cacheFiles(configuration);
		long downloadedAt = UpdateSitesCacheService.getTimeOfLastDownload();
		assertEquals(1, first.size());

		// An aggressive refresh of an unchanged site downloads nothing: the last download time and
		// the file list stay the same, since the server's checksum for the site has not changed.
		refresh(site, true);
		assertEquals(downloadedAt, UpdateSitesCacheService.getTimeOfLastDownload());
		assertEquals(first, TestHost.cacheFiles(configuration));

		Path content = host.sites.resolve("simple/content.xml");
		// Changing content.xml changes the site's checksum, so the next refresh replaces the one
		// cache file with a file of another name.
		Files.writeString(content, Files.readString(content).replace("demo.beta", "demo.delta"));
		refresh(site, true);
		List<String> second = TestHost.cacheFiles(configuration);
		assertEquals(1, second.size());
		assertNotEquals(first, second);

		// Without content.xml the server reports the site failed with remove_client_cache, and the
		// refresh deletes the site's cache file.
		Files.delete(content);
		refresh(site, true);
		assertTrue(TestHost.cacheFiles(configuration).isEmpty());
	}

	@Test
	public void corruptCacheFileIsRefetchedOnce() throws Exception {
		URI site = URI.create(host.site("composite/child2"));
		UpdateSitesCacheService service = UpdateSitesCacheService.getInstance();
		assertNotNull(service.getUpdateSite(site, null));
		File good = UpdateSitesCacheService.getLatestCacheFile(site);

		// A cache file under another checksum, made 10 seconds newer so it is picked as the
		// latest.
		File corrupt = UpdateSitesCacheService.getCacheFile(site, "0123abcd");
		Files.writeString(corrupt.toPath(), "not a zip");
		corrupt.setLastModified(good.lastModified() + 10000);
		// It cannot be read as a zip, so the service fetches the site again, deletes it and still
		// returns an entry with content.xml.
		UpdateSiteCacheEntry entry = service.getUpdateSite(site, null);
		assertFalse(entry.getContentXML().isFileNotFound());
		assertFalse(corrupt.exists());

		// a broken file under the server's own checksum is not fetched again: a second failure gives null
		UpdateSitesCacheService.resetInstance();
		Files.writeString(UpdateSitesCacheService.getLatestCacheFile(site).toPath(), "not a zip");
		assertNull(UpdateSitesCacheService.getInstance().getUpdateSite(site, null));
	}

	@Test
	public void p2LoadOfAMetadataFileLeavesNoLocationMarkedAsLoading() throws Exception {
		// a site the server cannot fetch, so no cache file is left for the other tests
		URI file = URI.create(host.site("missing/content.xml"));
		UpdateSitesCacheService service = UpdateSitesCacheService.getInstance();
		// A location naming content.xml gives null here, and neither it nor its parent folder
		// stays marked as loading.
		assertNull(service.getUpdateSiteForP2RepositoryLoad(file, null));
		assertFalse(service.isP2LoadingLocation(file));
		assertFalse(service.isP2LoadingLocation(URI.create(host.site("missing"))));
	}

	@Test
	public void resetEndsWorkersAndClosesZips() throws Exception {
		URI site = URI.create(host.site("composite/child1"));
		UpdateSiteCacheEntry entry = UpdateSitesCacheService.getInstance().getUpdateSite(site, null);
		assertNotNull(entry);

		UpdateSitesCacheService.resetInstance();
		// Reset sets the last download time back to -1 and closes the zip of each entry handed
		// out, so reading one throws IllegalStateException.
		assertEquals(-1, UpdateSitesCacheService.getTimeOfLastDownload());
		try {
			entry.getContentXML();
			fail("zip still open");
		} catch (IllegalStateException closed) {
		}
		// Waits up to 50 × 100 ms = 5 seconds for jobs to finish before checking that none left is
		// a cache worker.
		for (int i = 0; i < 50 && Job.getJobManager().find(null).length > 0; i++) {
			Thread.sleep(100);
		}
		for (Job job : Job.getJobManager().find(null)) {
			assertFalse(job.getName(), job instanceof AbstractUpdateSiteCacheWorker);
		}
	}
}
