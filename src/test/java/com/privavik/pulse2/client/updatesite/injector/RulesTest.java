/*
 * Checks single rules of the update-site cache without a running client. It covers how the
 * download worker batches queued requests by size, how a binary reply is read for each HTTP code,
 * and when a request expires or counts as lost. It also covers how cache files are named and
 * picked, how odd server values are read, and which sites are kept out of the optimization.
 * Further tests cover when the repository factories return null and how locations are normalized
 * and classed. Most rules are driven by system properties, which are cleared after each test.
 */
package com.privavik.pulse2.client.updatesite.injector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.maynstall.client.core.IHttpConnectionResponse;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

import com.privavik.pulse2.client.common.download.HostnameReplacementServices;
import com.privavik.pulse2.client.updatesite.PulseBinaryResponse;
import com.privavik.pulse2.client.updatesite.TestHost;
import com.privavik.pulse2.client.updatesite.artifact.PulseArtifactRepositoryFactory;
import com.privavik.pulse2.client.updatesite.metadata.PulseMetadataRepositoryFactory;
import com.privavik.pulse2.common.http.CommunicationsServices;
import com.privavik.pulse2.common.util.PulseURIUtil;
import com.privavik.pulse2.model.ServerCacheState;

/**
 * The rules the jobs rest on.
 */
public class RulesTest {

	/**
	 * The system properties cleared after every test; com.privavik.pulse.server.url is not among
	 * them, so the test that sets it clears it itself.
	 */
	private static final String[] PROPERTIES = { "com.privavik.pulse.client.update.sites.cache.threshold",
			"com.privavik.pulse.server.update.sites.bypass.optimization", "com.privavik.pulse.server.update.sites.opt.in.optimization",
			"com.privavik.pulse.client.hostname.replacements", "com.privavik.pulse.client.use.optimized.update.site.meta",
			"delivery.disable.updateSiteCache", "http.nonProxyHosts" };

	@BeforeClass
	public static void configure() throws IOException {
		// Set once before any test to a new configuration folder from TestHost, and left set for
		// the whole class.
		System.setProperty("osgi.configuration.area", TestHost.newConfiguration().toURI().toString());
	}

	@After
	public void clear() {
		// Runs after each test, passed or failed, so a property one test sets never changes the
		// rules seen by the next.
		for (String property : PROPERTIES) {
			System.clearProperty(property);
		}
	}

	/**
	 * The last two constructor arguments are the wait and the extended wait, the second 60000 past
	 * the first; the expiry test's assertions treat them as millisecond offsets from now, where
	 * 60000 is still waiting and -1000 has expired.
	 */
	private static UpdateSiteCacheRequest request(String location, long size, long finalRequestIn) {
		UpdateSiteCacheRequest request = new UpdateSiteCacheRequest(URI.create(location), null, null, finalRequestIn, finalRequestIn + 60000);
		request.setSiteSize(size);
		return request;
	}

	@Test
	public void downloadBatchTakesTheFirstRequestAndWhatFitsTheThreshold() {
		DownloadUpdateSiteWorker worker = new DownloadUpdateSiteWorker(null, "test", null);
		UpdateSiteCacheRequest big = request("http://a/1", 900000, 0);
		UpdateSiteCacheRequest medium = request("http://a/2", 200000, 0);
		UpdateSiteCacheRequest small = request("http://a/3", 100000, 0);
		List<UpdateSiteCacheRequest> queue = new ArrayList<UpdateSiteCacheRequest>(List.of(big, medium, small));
		// With no threshold set, big (900000) then small (100000) are taken, 1000000 in all, while
		// medium would have made 1100000 and is skipped; a request that does not fit stays queued,
		// and smaller ones after it are still tried.
		assertEquals(List.of(big, small), worker.extractWorkFromQueue(queue));
		assertEquals(List.of(medium), queue);

		// threshold in KB; the first request is taken whatever its size
		System.setProperty("com.privavik.pulse.client.update.sites.cache.threshold", "100");
		// 100 KB is below big alone, and small would push the batch past it, so small stays
		// queued.
		queue = new ArrayList<UpdateSiteCacheRequest>(List.of(big, small));
		assertEquals(List.of(big), worker.extractWorkFromQueue(queue));
		assertEquals(List.of(small), queue);

		// A value that is not a number must not throw; the test expects the same two of three
		// requests as with no threshold set.
		System.setProperty("com.privavik.pulse.client.update.sites.cache.threshold", "lots");
		queue = new ArrayList<UpdateSiteCacheRequest>(List.of(big, medium, small));
		assertEquals(2, worker.extractWorkFromQueue(queue).size());
	}

	/**
	 * Fake reply with a fixed code, a body of "zip", a pulse-checksum header of "abc" and a flag
	 * recording cleanup, so the test can see when PulseBinaryResponse releases the connection.
	 */
	private static final class Reply implements IHttpConnectionResponse {
		final int code;
		boolean cleaned;

		Reply(int code) {
			this.code = code;
		}

		public int getResponseCode() {
			return code;
		}

		public String getResponseMessage() {
			return "message " + code;
		}

		public InputStream getInputStream() {
			return new ByteArrayInputStream("zip".getBytes());
		}

		public String getHeaderField(String name) {
			return "pulse-checksum".equals(name) ? "abc" : null;
		}

		public void cleanup() {
			cleaned = true;
		}
	}

	@Test
	public void binaryResponseHandlesReplyCodes() throws Exception {
		PulseBinaryResponse response = new PulseBinaryResponse();
		Reply ok = new Reply(200);
		// On 200 the response keeps the body stream and the header checksum, and cleanup waits
		// until that stream is closed; reading alone does not release it.
		response.fromWire(ok);
		assertTrue(response.hasContent());
		assertEquals("abc", response.getChecksum());
		assertEquals("zip", new String(response.getInputStream().readAllBytes()));
		assertFalse(ok.cleaned);
		response.getInputStream().close();
		assertTrue(ok.cleaned);

		// The same response object is reused: a 204 clears the content of the earlier 200, gives a
		// null stream and releases the connection at once.
		Reply noContent = new Reply(204);
		response.fromWire(noContent);
		assertFalse(response.hasContent());
		assertNull(response.getInputStream());
		assertTrue(noContent.cleaned);

		// Error codes throw IOException, a FileNotFoundException only for 404, with the server's
		// message in the text, and the connection is released either way.
		for (int code : new int[] { 404, 500 }) {
			Reply error = new Reply(code);
			try {
				new PulseBinaryResponse().fromWire(error);
				fail("no error for " + code);
			} catch (IOException e) {
				assertEquals(code == 404, e instanceof FileNotFoundException);
				assertTrue(e.getMessage(), e.getMessage().contains("message " + code));
			}
			assertTrue(error.cleaned);
		}
	}

	@Test
	public void requestExpiryAndLoss() {
		UpdateSiteCacheRequest waiting = request("http://a/1", 0, 60000);
		assertFalse(waiting.hasExpiredWaitTime());
		// Equality ignores size and wait: same location with size 5 and wait 0 still equals the
		// waiting request.
		assertEquals(waiting, request("http://a/1", 5, 0));

		UpdateSiteCacheRequest expired = request("http://a/1", 0, -1000);
		assertTrue(expired.hasExpiredWaitTime());
		// The extended timeout moves the deadline to the last constructor argument, -1000 + 60000
		// = 59000 ms ahead, so the request waits again.
		expired.useExtendedTimeout();
		assertFalse(expired.hasExpiredWaitTime());

		// A request counts as lost once its wait is about 30 seconds past: -31000 is lost, -29000
		// is not.
		UpdateSiteCacheRequest late = request("http://a/1", 0, -31000);
		assertTrue(late.isConsideredLost());
		// In DOWNLOAD_META and RECEIVING_META the past wait no longer makes it lost; assigning
		// state leaves stateOn as it was, and only moving stateOn 61 seconds back makes the
		// request lost.
		late.state = UpdateSiteCacheRequest.RequestState.DOWNLOAD_META;
		assertFalse(late.isConsideredLost());
		late.state = UpdateSiteCacheRequest.RequestState.RECEIVING_META;
		assertFalse(late.isConsideredLost());
		late.stateOn -= 61000;
		assertTrue(late.isConsideredLost());
		assertFalse(request("http://a/1", 0, -29000).isConsideredLost());
	}

	@Test
	public void cacheFilesAreNamedByLocationAndChecksum() throws Exception {
		URI site = URI.create("http://host/site");
		// The prefix is "updatesite_", one to eight lowercase hex digits that come from the
		// location, and "_"; the cache file adds the checksum and ".zip".
		String prefix = UpdateSitesCacheService.prefix(site);
		assertTrue(prefix, prefix.matches("updatesite_[0-9a-f]{1,8}_"));
		// extractChecksum reads the checksum from the name alone, whatever site the hex part came
		// from.
		assertEquals("abc123", UpdateSitesCacheService.extractChecksum(new File("updatesite_1a2b_abc123.zip")));
		assertEquals("abc123", UpdateSitesCacheService.extractChecksum(UpdateSitesCacheService.getCacheFile(site, "abc123")));

		File older = UpdateSitesCacheService.getCacheFile(site, "older");
		File newer = UpdateSitesCacheService.getCacheFile(site, "newer");
		Files.writeString(older.toPath(), "");
		Files.writeString(newer.toPath(), "");
		// older is set 10 seconds before newer; by name "older" sorts after "newer", so getting
		// newer shows the latest file is picked by modification time.
		older.setLastModified(newer.lastModified() - 10000);
		assertEquals(newer, UpdateSitesCacheService.getLatestCacheFile(site));
		// A location with no cache file gives null, not an exception.
		assertNull(UpdateSitesCacheService.getLatestCacheFile(URI.create("http://host/other")));
		// deleteOthers removes the site's other cache files and keeps the one passed.
		UpdateSitesCacheService.deleteOthers(site, newer);
		assertTrue(newer.exists());
		assertFalse(older.exists());
	}

	/**
	 * A detached updatesite element with only the two attributes under test.
	 */
	private static Element site(String serverCacheState, String size) throws Exception {
		Element site = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("updatesite");
		site.setAttribute("serverCacheState", serverCacheState);
		site.setAttribute("size", size);
		return site;
	}

	@Test
	public void serverStateAndSizeOnOddValues() throws Exception {
		// State names must match the enum exactly, case included; an empty or lowercase value
		// falls back to ALWAYS_FAIL_TO_CACHE instead of throwing.
		assertEquals(ServerCacheState.NEW_SITE, UpdateSitesCacheService.getServerCacheState(site("NEW_SITE", "")));
		assertEquals(ServerCacheState.ALWAYS_FAIL_TO_CACHE, UpdateSitesCacheService.getServerCacheState(site("", "")));
		assertEquals(ServerCacheState.ALWAYS_FAIL_TO_CACHE, UpdateSitesCacheService.getServerCacheState(site("up_to_date", "")));
		// Size is read as a plain number; blank or with a unit such as "12kb" it reads as 0.
		assertEquals(1234, UpdateSitesCacheService.getUpdateSiteSize(site("", "1234")));
		assertEquals(0, UpdateSitesCacheService.getUpdateSiteSize(site("", " ")));
		assertEquals(0, UpdateSitesCacheService.getUpdateSiteSize(site("", "12kb")));
	}

	@Test
	public void exclusionFromOptimization() {
		UpdateSitesCacheService service = UpdateSitesCacheService.getInstance();
		URI site = URI.create("http://mirror.example.org/releases/site");
		assertFalse(service.isExcludedFromOptimization(site));

		// The bypass list is comma-separated; an exact entry for the site excludes it.
		System.setProperty("com.privavik.pulse.server.update.sites.bypass.optimization", "http://other,http://mirror.example.org/releases/site");
		assertTrue(service.isExcludedFromOptimization(site));
		System.clearProperty("com.privavik.pulse.server.update.sites.bypass.optimization");

		String optIn = "com.privavik.pulse.server.update.sites.opt.in.optimization";
		// Once an opt-in list is set, a site not on it is excluded, and an entry without "*" must
		// match the whole location, so the parent path alone does not opt the site in.
		System.setProperty(optIn, "http://mirror.example.org/releases");
		assertTrue(service.isExcludedFromOptimization(site));
		System.setProperty(optIn, "http://x,http://mirror.example.org/releases/site");
		assertFalse(service.isExcludedFromOptimization(site));
		// A trailing "*" matches by prefix, "rel*" covering ".../releases/site".
		System.setProperty(optIn, "http://mirror.example.org/rel*");
		assertFalse(service.isExcludedFromOptimization(site));
		System.setProperty(optIn, "http://updates.example.org/releases/*");
		assertTrue(service.isExcludedFromOptimization(site));
		// Replacements apply to the opt-in entries: with updates.example.org mapped to the mirror
		// host, the "updates" pattern now covers the mirror site.
		System.setProperty("com.privavik.pulse.client.hostname.replacements", "updates.example.org=mirror.example.org");
		assertFalse(service.isExcludedFromOptimization(site));
	}

	@Test
	public void factoriesLeaveSitesToP2() throws Exception {
		TestHost host = new TestHost();
		PulseMetadataRepositoryFactory metadata = new PulseMetadataRepositoryFactory();
		PulseArtifactRepositoryFactory artifacts = new PulseArtifactRepositoryFactory();
		URI site = URI.create(host.site("simple"));
		System.setProperty("com.privavik.pulse.server.url", "http://127.0.0.1:" + host.pulse.getPort() + "/");
		try {
			// A file location is never taken by the factories; null leaves the site to p2.
			assertNull(metadata.load(new File("simple").toURI(), 0, null));
			assertNull(artifacts.load(new File("simple").toURI(), 0, null));
			// Turning the optimized metadata off leaves remote sites to p2 as well.
			System.setProperty("com.privavik.pulse.client.use.optimized.update.site.meta", "false");
			assertNull(metadata.load(site, 0, null));
			assertNull(artifacts.load(site, 0, null));
			System.clearProperty("com.privavik.pulse.client.use.optimized.update.site.meta");
			// So does disabling the update site cache.
			System.setProperty("delivery.disable.updateSiteCache", "true");
			assertNull(metadata.load(site, 0, null));
			assertNull(artifacts.load(site, 0, null));
			// the Pulse server was not asked for the site
			assertTrue(host.requests.toString(), host.requests.isEmpty());

			System.clearProperty("delivery.disable.updateSiteCache");
			// With the host closed and nothing disabled, the factories must still give null, and
			// within 10 seconds, when the server cannot be reached.
			host.close();
			long start = System.currentTimeMillis();
			assertNull(metadata.load(site, 0, null));
			assertNull(artifacts.load(site, 0, null));
			assertTrue(System.currentTimeMillis() - start < 10000);
		} finally {
			// The host may already be closed here, so the test relies on a second close being
			// harmless.
			host.close();
			System.clearProperty("com.privavik.pulse.server.url");
		}
	}

	@Test
	public void locationRules() {
		URI site = URI.create("http://host/site");
		// Normalizing drops a trailing slash and resolves "." and "..", so
		// ".../site/content.xml/./.." comes back to ".../site".
		assertEquals(site, PulseURIUtil.normalize(URI.create("http://host/site/")));
		assertEquals(site, PulseURIUtil.normalize(URI.create("http://host/site/content.xml/./..")));
		assertFalse(PulseURIUtil.isRemote(URI.create("file:/site")));
		// The scheme is compared ignoring case.
		assertTrue(PulseURIUtil.isRemote(URI.create("HTTPS://host/site")));

		// The private ranges tested are 10.x, 172.16 to 172.31 and 192.168.x; 172.32, loopback,
		// "localhost" and a host name that only starts with "10." are not private.
		for (String host : new String[] { "10.1.2.3", "172.16.0.1", "172.31.255.1", "192.168.1.1" }) {
			assertTrue(host, PulseURIUtil.isPrivateNetwork(URI.create("http://" + host + "/site")));
		}
		for (String host : new String[] { "172.32.0.1", "127.0.0.1", "localhost", "10.example.org" }) {
			assertFalse(host, PulseURIUtil.isPrivateNetwork(URI.create("http://" + host + "/site")));
		}

		// http.nonProxyHosts is "|"-separated with "*" wildcards; matching ignores case and must
		// reach the end of the host, so a host with the pattern text followed by more labels is
		// not matched.
		System.setProperty("http.nonProxyHosts", "localhost|*.internal.example.org");
		assertTrue(CommunicationsServices.isNonProxyHost(URI.create("http://updates.Internal.example.org/site")));
		assertFalse(CommunicationsServices.isNonProxyHost(URI.create("http://internal.example.org.evil/site")));

		// Replacements are comma-separated from=to pairs, spaces allowed; port and path are kept.
		System.setProperty("com.privavik.pulse.client.hostname.replacements", "a.example.org=b.example.org, old=new");
		assertEquals(URI.create("http://b.example.org:8080/site"),
				HostnameReplacementServices.replaceHostnameIfNeeded(URI.create("http://a.example.org:8080/site")));
		// The string form also takes a location with a wildcard, and only a whole host is
		// replaced: "older" is untouched by the "old" rule.
		assertEquals("https://new/site*", HostnameReplacementServices.replaceHostnameIfNeeded("https://old/site*"));
		assertEquals("http://older/site", HostnameReplacementServices.replaceHostnameIfNeeded("http://older/site"));
	}
}
