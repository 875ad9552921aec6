/*
 * Supplies p2 with metadata for remote update sites from a local cache, so the live site need not
 * be contacted. The load method passes through a fixed chain of gates: offline-installer
 * delegation, a remote-only check, a preference, the static enabled flag and an exclusion list.
 * Only then does it ask the cache service for an entry and parse its cached content.xml, or its
 * compositeContent.xml if that is absent. Returning null lets p2 move on to its other factories,
 * which reach the live repository.
 */
package com.privavik.pulse2.client.updatesite.metadata;

import com.privavik.pulse.compatibility.URIUtil;
import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.eclipseaccess.P2Accessor;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.offlineinstaller.OfflineInstallerBundleService;
import com.privavik.pulse2.client.common.offlineinstaller.OfflineMetadataRepositoryFactory;
import com.privavik.pulse2.client.updatesite.injector.UpdateSiteCacheEntry;
import com.privavik.pulse2.client.updatesite.injector.UpdateSitesCacheService;
import com.privavik.pulse2.common.util.PulseURIUtil;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.io.InputStream;
import java.net.URI;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.metadata.repository.LocalMetadataRepository;
import org.eclipse.equinox.internal.p2.metadata.repository.MetadataRepositoryIO;
import org.eclipse.equinox.internal.p2.metadata.repository.URLMetadataRepository;
import org.eclipse.equinox.internal.p2.persistence.CompositeRepositoryIO;
import org.eclipse.equinox.internal.p2.persistence.CompositeRepositoryState;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.spi.MetadataRepositoryFactory;

/**
 * This repository factory attempts to return a pre-generated metadata repository if it exists
 * 
 * Otherwise, it returns a null to continue factory lookup that should eventually pick up the live repository
 *
 */
public class PulseMetadataRepositoryFactory extends MetadataRepositoryFactory {

	/**
	 * Consulted only while the offline installer bundle service is enabled, and in that case load
	 * hands the whole call to it.
	 */
	private OfflineMetadataRepositoryFactory delegate = new OfflineMetadataRepositoryFactory();
	
	/**
	 * Both this factory and the delegate get the same agent from P2Provider, so repositories they
	 * build share one provisioning context.
	 */
	public PulseMetadataRepositoryFactory() {
		delegate.setAgent(P2Provider.getAgent());
		setAgent(P2Provider.getAgent());
	}

	@Override
	public IMetadataRepository create(URI location, String name, String type,
			Map<String, String> properties) throws ProvisionException {
		// This factory never creates repositories; null makes p2 try the next factory.
		return null;
	}

	@Override
	public IMetadataRepository load(URI location, int flags,
			IProgressMonitor monitor) throws ProvisionException {
		if (OfflineInstallerBundleService.getInstance().isEnabled()) {
			// Checked before the remote test, so local locations also go to the delegate, and its
			// result, null included, is returned unchanged.
			return delegate.load(location, flags, monitor);
		}
		
		// we only care for remote repositories
		if (!PulseURIUtil.isRemote(location)) 
			return null;
		
		// make sure we use the optimization preference
		boolean optimizeMetadata = DelegatingPropertyService.getInstance().getBooleanProperty("com.privavik.pulse.client.use.optimized.update.site.meta", new SystemOverrideScope(), true);
		// The preference defaults to true when unset, so optimization stays on unless it is
		// explicitly disabled.
		if (!optimizeMetadata)
			return null;
		
		// The flag is static and set through setEnabled, so switching it off affects every
		// instance at once.
		if (!enabled) {
			return null;
		}

		// let's make sure it is not excluded from optimization
		if (UpdateSitesCacheService.getInstance().isExcludedFromOptimization(location)) {
			return null;
		}

		// check if we have a stashed copy of this site's metadata
		IMetadataRepository result = null;
		
		// first see if the cache service exists
		if (UpdateSitesCacheService.getInstance().isEnabled()) {
			UpdateSiteCacheEntry site = UpdateSitesCacheService.getInstance().getUpdateSiteForP2RepositoryLoad(location, monitor);
			
			// If both cached files exist, the simple content.xml wins and compositeContent.xml is
			// ignored.
			if (site != null && !site.getContentXML().isFileNotFound()) {
				MetadataRepositoryIO io = new MetadataRepositoryIO(P2Provider.getAgent());
				
				try {
					InputStream in = site.getContentXML().getInputStream();
					try {
						// The remote location is passed as the repository URL, so the repository
						// built from cached bytes still reports the site's own address.
						result = io.read(URIUtil.toURL(location), in, new NullProgressMonitor());
					} finally {
						in.close();
					}
				} catch (ProvisionException e) {
					// ProvisionException is rethrown unchanged; any other failure, including
					// stream close errors, is wrapped with the location in the message.
					throw e;
				} catch (Throwable e) {
					throw new ProvisionException(new Status(IStatus.ERROR, "com.privavik.pulse2.client.updatesite", "Unable to read content.xml for cached [" + URIUtil.toUnencodedString(location) + "]", e));
				}
				
				// Both repository kinds are given the requested location after load, because they
				// were parsed from a cached stream rather than from the site.
				if (result instanceof LocalMetadataRepository) {
					((LocalMetadataRepository) result).initializeAfterLoad(location);
				}
				
				if (result instanceof URLMetadataRepository) {
					((URLMetadataRepository)result).initializeAfterLoad(location);
				}
				
			} else if (site != null && !site.getCompositeContentXML().isFileNotFound()) {
				CompositeRepositoryIO compositeIO = new CompositeRepositoryIO();
				try {
					InputStream in = site.getCompositeContentXML().getInputStream();
					try {
						CompositeRepositoryState state = compositeIO.read(URIUtil.toURL(location), in, "compositeMetadataRepository", new NullProgressMonitor());
						
						// Set the location to the requested one if the cached state has none
						if (state.getLocation() == null)
							state.setLocation(location);
						
						// The composite is built through the metadata repository manager service,
						// so its child repositories are loaded by that manager.
						result = P2Accessor.CompositeMetadataRepository_new((IMetadataRepositoryManager)P2Provider.service(IMetadataRepositoryManager.class), state, new NullProgressMonitor());
					} finally {
						in.close();
					}
				} catch (Throwable e) {
					throw new ProvisionException(new Status(IStatus.ERROR, "com.privavik.pulse2.client.updatesite", "Unable to read compositeContent.xml for cached [" + URIUtil.toUnencodedString(location) + "]", e));
				}
			}
			
			// A null result means there was no cache entry, both files were marked not found, or
			// the reader returned null; p2 then falls back to live access.
			if (result == null) {
				Logger.getLogger(PulseMetadataRepositoryFactory.class.getName()).log(Level.INFO, "Unable to find meta cache for {0}, will attempt live access from client", URIUtil.toUnencodedString(location));
			}
		}
		
		return result;
	}

	/**
	 * Starts as true and is shared by all instances.
	 */
	private static boolean enabled = true;
	
	public static void setEnabled(boolean enabled) {
		PulseMetadataRepositoryFactory.enabled = enabled;
	}
	
}
