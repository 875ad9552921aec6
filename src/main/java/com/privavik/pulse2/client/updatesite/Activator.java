package com.privavik.pulse2.client.updatesite;

import com.privavik.pulse2.client.updatesite.injector.UpdateSitesCacheService;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Ends the update site cache service, its workers and its open cache files, when the bundle stops.
 */
public class Activator implements BundleActivator {

	@Override
	public void start(BundleContext context) {
	}

	@Override
	public void stop(BundleContext context) {
		UpdateSitesCacheService.resetInstance();
	}
}
