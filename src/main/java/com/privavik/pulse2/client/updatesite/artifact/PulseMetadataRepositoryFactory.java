/*
 * Loads p2 metadata repositories for remote locations from a cached update-site entry instead of
 * reading them live. In offline installer mode every load goes to the offline factory. Otherwise
 * load returns null unless the location is remote, the optimized-metadata property is true (it
 * defaults to true) and the static switch is on. A cached content.xml is parsed as a simple
 * repository, and failing that a cached compositeContent.xml is parsed into a composite one. A
 * null result is logged and returned, telling the caller this factory found nothing.
 */
package com.privavik.pulse2.client.updatesite.artifact;

import com.privavik.pulse.compatibility.URIUtil;
import com.privavik.pulse2.client.common.offlineinstaller.OfflineInstallerBundleService;
import com.privavik.pulse2.client.common.offlineinstaller.OfflineMetadataRepositoryFactory;
import com.privavik.pulse2.client.properties.PropertyServices;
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
import org.eclipse.equinox.internal.p2.metadata.repository.CompositeMetadataRepository;
import org.eclipse.equinox.internal.p2.metadata.repository.LocalMetadataRepository;
import org.eclipse.equinox.internal.p2.metadata.repository.MetadataRepositoryIO;
import org.eclipse.equinox.internal.p2.metadata.repository.URLMetadataRepository;
import org.eclipse.equinox.internal.p2.persistence.CompositeRepositoryIO;
import org.eclipse.equinox.internal.p2.persistence.CompositeRepositoryState;
import org.eclipse.equinox.internal.provisional.p2.core.ProvisionException;
import org.eclipse.equinox.internal.provisional.p2.metadata.repository.IMetadataRepository;
import org.eclipse.equinox.internal.provisional.spi.p2.metadata.repository.MetadataRepositoryFactory;

/**
 * Provides access to metadata repositories (e.g. content.xml) cached in update site.
 * 
 */
@SuppressWarnings("restriction")
public class PulseMetadataRepositoryFactory extends MetadataRepositoryFactory {

	private OfflineMetadataRepositoryFactory delegate = new OfflineMetadataRepositoryFactory();
	/**
	 * Static, so setEnabled switches cached loading for every instance at once; it is checked last
	 * among the load preconditions.
	 */
	private static boolean enabled = true;
	
	/**
	 * Never creates repositories; always returns null.
	 */
	@Override
	public IMetadataRepository create(URI location, String name, String type, Map properties) throws ProvisionException {	
        return null;
	}

	/**
	 * Checks run in a fixed order: offline installer mode wins over everything, so even local
	 * locations reach the delegate; only after it are remoteness, the property and the static
	 * switch tested, each returning null when it fails.
	 */
	@Override
	public IMetadataRepository load(URI location, int flags, IProgressMonitor monitor) throws ProvisionException {
		if ( OfflineInstallerBundleService.getInstance().isEnabled() ) {
			return delegate.load(location, flags, monitor);
		}
		
		if ( !PulseURIUtil.isRemote( location ) ) {
			return null;
		}
		
		if ( !PropertyServices.getBooleanProperty("com.privavik.pulse.client.use.optimized.update.site.meta",
				new SystemOverrideScope(), true) ) {
			return null;
		}
		
		if (!enabled) {
			return null;
		}

		IMetadataRepository result = null;
		// A null entry, or an entry with neither file cached, leaves result null; when both
		// content.xml and compositeContent.xml are cached, the simple one is used and the
		// composite one is ignored.
		UpdateSiteCacheEntry usce = UpdateSitesCacheService.getInstance().getUpdateSiteForP2RepositoryLoad( location, monitor);
		//try simple metadata repository
		if ( usce != null && !usce.getContentXML().isFileNotFound() ) {
			MetadataRepositoryIO reader = new MetadataRepositoryIO();
			try {
				InputStream contentXML = usce.getContentXML().getInputStream();
				try {
					// Parses with a fresh monitor rather than the caller's; the stream is closed
					// in finally even when parsing throws.
					result = reader.read( URIUtil.toURL(location), contentXML, new NullProgressMonitor() );
				} finally {
					contentXML.close();
				}
			} catch ( ProvisionException pe ) {
				// A ProvisionException passes through unchanged, while any other failure, such as
				// I/O or URL conversion, is wrapped with the location in its message.
				throw pe;
			} catch ( Throwable t ) {
				throw new ProvisionException( new Status( IStatus.ERROR, "com.privavik.pulse2.client.updatesite", "Unable to read content.xml for cached [" + URIUtil.toUnencodedString( location ) + "]", t )  );
			}
			// The reader may return either repository type, and each is given the requested
			// location after loading.
			if (result instanceof LocalMetadataRepository) {
				((LocalMetadataRepository) result).initializeAfterLoad(location);
			}
			if (result instanceof URLMetadataRepository) {
				((URLMetadataRepository) result).initializeAfterLoad(location);
			}
		//now try composite
		} else if ( usce != null && !usce.getCompositeContentXML().isFileNotFound() ) {
			CompositeRepositoryIO reader = new CompositeRepositoryIO();
			try {
				InputStream compositeContentXML = usce.getCompositeContentXML().getInputStream();
				try {
					CompositeRepositoryState state = reader.read( URIUtil.toURL(location), compositeContentXML, "compositeMetadataRepository", new NullProgressMonitor() );
					// A composite file that records no location gets the requested URI, so the
					// repository is tied to where it was loaded from.
					if (state.getLocation() == null) {
						state.setLocation(location);
					}
					result = new CompositeMetadataRepository( state );
				} finally {
					compositeContentXML.close();
				}
			} catch ( Throwable t ) {
				// Unlike the simple branch, every Throwable here is wrapped, ProvisionException
				// included.
				throw new ProvisionException( new Status( IStatus.ERROR, "com.privavik.pulse2.client.updatesite", "Unable to read compositeContent.xml for cached [" + URIUtil.toUnencodedString( location ) + "]", t )  );
			}
		}

		if ( result == null ) {
			Logger.getLogger( PulseMetadataRepositoryFactory.class.getName() ).log( Level.INFO, "Unable to find meta cache for {0}, will attempt live access from client", URIUtil.toUnencodedString( location ) ); //$NON-NLS-1$
		}
		return result;
	}

	/**
	 * No validation is done; null is returned for every location.
	 */
	@Override
	public IStatus validate(URI location, IProgressMonitor monitor) {
		return null;
	}

	public static void setEnabled(boolean enabled) {
		PulseMetadataRepositoryFactory.enabled = enabled;
	}
}
