/*
 * Starts Equinox inside the test JVM from a copy of the built config.ini and drives p2's metadata
 * manager and the plug-in's UpdateSitesCacheService through reflection, using the site server's
 * request log as evidence. It first checks that refreshing a bypassed site makes p2 fetch it again
 * itself, with no cache file written. It then changes the served content.xml and checks that a
 * refresh plus a flush make p2's next load show the new unit. Every fetch of that file must come
 * with the Pulse server's agent. System properties set here stay set in the JVM afterwards.
 */
package com.privavik.pulse2.client.updatesite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

import pulseserver.PulseServer;

/**
 * Refreshes that other parts of the client call, with p2's managers in Equinox (started in this
 * JVM; its classes are reached by reflection, as they are not the test's own).
 */
public class P2ManagersTest {

	/**
	 * Picks the first public method, inherited ones included, that has the name and argument
	 * count, so overloads differing only in parameter types are not told apart.
	 */
	private static Object call(Object target, String name, Object... args) throws Exception {
		for (Method method : target.getClass().getMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				// Lets a public method declared on a non-public implementation class be invoked
				// from here.
				method.setAccessible(true);
				return method.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static Bundle bundle(BundleContext context, String symbolicName) {
		for (Bundle bundle : context.getBundles()) {
			if (bundle.getSymbolicName().equals(symbolicName)) {
				return bundle;
			}
		}
		throw new IllegalStateException(symbolicName);
	}

	@Test
	public void bypassedSitesPreloadAndDownloadedSitesFlushThroughP2() throws Exception {
		TestHost host = new TestHost();
		File configuration = TestHost.newConfiguration();
		Properties config = new Properties();
		try (FileInputStream in = new FileInputStream(new File(configuration, "config.ini"))) {
			config.load(in);
		}
		Map<String, String> properties = new HashMap<String, String>();
		// The casts hold because Properties.load stores only strings.
		config.forEach((key, value) -> properties.put((String) key, (String) value));
		// Given as a URL, the form PulseClientPaths parses with new URL.
		properties.put("osgi.configuration.area", configuration.toURI().toString());
		// Starts the framework without running an application, so startup returns a context for
		// the test to use.
		properties.put("eclipse.ignoreApp", "true");
		URI bypassed = URI.create(host.site("composite/child1"));
		URI site = URI.create(host.site("simple"));
		// Set before startup so that the framework and the plug-in read them as system properties.
		System.setProperty("p2.httpRule", "allow");
		System.setProperty("com.privavik.pulse.server.url", "http://127.0.0.1:" + host.pulse.getPort() + "/");
		System.setProperty("com.privavik.pulse.server.update.sites.bypass.optimization", bypassed.toString());
		EclipseStarter.setInitialProperties(properties);
		BundleContext context = EclipseStarter.startup(new String[0], null);
		try {
			// Started by hand so that its agent is registered before the lookup below.
			bundle(context, "org.eclipse.equinox.p2.core").start();
			// agent.current is the key behind IProvisioningAgent.SERVICE_CURRENT, the same filter
			// P2Provider uses; the first match is taken.
			ServiceReference<?> agentReference = context.getAllServiceReferences("org.eclipse.equinox.p2.core.IProvisioningAgent", "(agent.current=true)")[0];
			Object agent = context.getService(agentReference);
			Object metadata = call(agent, "getService", "org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager");
			// Loaded through the plug-in's bundle so the test gets the instance living in the
			// framework, not one from the test's own class path.
			Object service = bundle(context, "com.privavik.pulse2.client.updatesite")
					.loadClass("com.privavik.pulse2.client.updatesite.injector.UpdateSitesCacheService").getMethod("getInstance").invoke(null);
			Object allUnits = bundle(context, "org.eclipse.equinox.p2.metadata").loadClass("org.eclipse.equinox.p2.query.QueryUtil")
					.getField("ALL_UNITS").get(null);

			// a bypassed site is loaded again by p2 itself
			call(metadata, "loadRepository", bypassed, null);
			// Fetch count before the refresh, so that any later increase is caused by the refresh.
			int loads = host.fetchers("/composite/child1/content.xml").size();
			call(service, "refreshIfNeeded", new URI[] { bypassed }, true, null);
			assertTrue(host.requests.toString(), host.fetchers("/composite/child1/content.xml").size() > loads);
			assertFalse(host.fetchers("/composite/child1/content.xml").contains(PulseServer.USER_AGENT));
			assertTrue(TestHost.cacheFiles(configuration).isEmpty());

			// p2 reads a site again once its new meta is downloaded
			call(service, "refreshIfNeeded", new URI[] { site }, false, null);
			// Load, query every unit, then make a set: the simple site holds two units before the
			// edit.
			Object units = call(call(call(metadata, "loadRepository", site, null), "query", allUnits, null), "toUnmodifiableSet");
			assertEquals(2, ((Set<?>) units).size());
			Path content = host.sites.resolve("simple/content.xml");
			// Renaming a unit in the served file makes a later load's result show whether p2 read
			// the new metadata.
			Files.writeString(content, Files.readString(content).replace("demo.beta", "demo.delta"));
			call(service, "refreshIfNeeded", new URI[] { site }, true, null);
			// Makes p2 drop its in-memory copy of the site, so the load below reads the downloaded
			// metadata again.
			call(service, "flushRecentlyDownloadedFromP2");
			units = call(call(call(metadata, "loadRepository", site, null), "query", allUnits, null), "toUnmodifiableSet");
			assertTrue(units.toString(), units.toString().contains("demo.delta"));
			// Every request for the file, over the whole test, came with the Pulse server's agent.
			assertEquals(Set.of(PulseServer.USER_AGENT), Set.copyOf(host.fetchers("/simple/content.xml")));
		} finally {
			// In finally so that a failed assertion still stops the framework and the servers.
			EclipseStarter.shutdown();
			host.close();
		}
	}
}
