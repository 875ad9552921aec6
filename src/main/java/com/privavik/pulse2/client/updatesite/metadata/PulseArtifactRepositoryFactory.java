/*
 * Loads p2 artifact repositories for remote locations from a cached update-site entry. It uses the
 * same gating as the metadata factory: offline installer mode delegates, and otherwise a
 * non-remote location, a false optimized-metadata property or the static switch being off yields
 * null. A cached artifacts.xml is parsed as a simple repository. When a mirrors file is also
 * cached, it is copied to a local file under the configuration directory and the repository's
 * p2.mirrorsURL property is pointed at that file. Otherwise a cached compositeArtifacts.xml
 * becomes a composite repository, and a null result is logged.
 */
package com.privavik.pulse2.client.updatesite.metadata;

import com.privavik.pulse.compatibility.URIUtil;
import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.offlineinstaller.OfflineArtifactRepositoryFactory;
import com.privavik.pulse2.client.common.offlineinstaller.OfflineInstallerBundleService;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.client.updatesite.injector.UpdateSiteCacheEntry;
import com.privavik.pulse2.client.updatesite.injector.UpdateSitesCacheService;
import com.privavik.pulse2.common.util.PulseURIUtil;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.artifact.repository.CompositeArtifactRepository;
import org.eclipse.equinox.internal.p2.artifact.repository.simple.SimpleArtifactRepository;
import org.eclipse.equinox.internal.p2.artifact.repository.simple.SimpleArtifactRepositoryIO;
import org.eclipse.equinox.internal.p2.persistence.CompositeRepositoryIO;
import org.eclipse.equinox.internal.p2.persistence.CompositeRepositoryState;
import org.eclipse.equinox.internal.provisional.p2.artifact.repository.IArtifactRepository;
import org.eclipse.equinox.internal.provisional.p2.core.ProvisionException;
import org.eclipse.equinox.internal.provisional.spi.p2.artifact.repository.ArtifactRepositoryFactory;
import org.eclipse.equinox.internal.provisional.spi.p2.repository.AbstractRepository;

/**
 * Provides access to artifact repositories (artifacts.xml) cached in update site.
 *
 */
@SuppressWarnings("restriction")
public class PulseArtifactRepositoryFactory extends ArtifactRepositoryFactory {

	/**
	 * Name of the subdirectory of the client configuration directory that holds the mirror cache
	 * files.
	 */
	private static final String STORAGE_DIRECTORY_SUFFIX = "com.privavik.pulse2.client.updatesite"; //$NON-NLS-1$
	
	private OfflineArtifactRepositoryFactory delegate = new OfflineArtifactRepositoryFactory();
	/**
	 * Static switch shared by all instances and set through setEnabled.
	 */
	private static boolean enabled = true;
	
	/**
	 * Never creates repositories; always returns null.
	 */
	@Override
	public IArtifactRepository create(URI location, String name, String type, Map properties) throws ProvisionException {
		return null;
	}

	/**
	 * Offline installer mode is checked first and bypasses every other check, including the remote
	 * test.
	 */
	@Override
	public IArtifactRepository load(URI location, int flags, IProgressMonitor monitor) throws ProvisionException {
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
		
		IArtifactRepository result = null;
		UpdateSiteCacheEntry usce = UpdateSitesCacheService.getInstance().getUpdateSiteForP2RepositoryLoad( location, monitor);
		// A null entry, or one with neither file cached, leaves result null; when both artifact
		// files are cached, artifacts.xml takes precedence.
		if ( usce != null && !usce.getArtifactsXML().isFileNotFound() ) {
			SimpleArtifactRepositoryIO reader = new SimpleArtifactRepositoryIO();
			try {
				InputStream artifactsXML = usce.getArtifactsXML().getInputStream();
				try {
					// Because of the cast, a reader result of any other type fails with
					// ClassCastException, which the outer catch wraps as a ProvisionException.
					result = ( SimpleArtifactRepository ) reader.read( URIUtil.toURL( location ), artifactsXML, new NullProgressMonitor() );
					((SimpleArtifactRepository) result).initializeAfterLoad(location);
					// The mirrors file is optional: without it the p2.mirrorsURL property is left
					// as parsed.
					if ( !usce.getMirrorsXML().isFileNotFound() ) {
						try {
							artifactsXML.close();
							// Clearing the variable keeps the finally block from closing the
							// artifacts stream a second time if opening the mirrors stream throws;
							// once reassigned, the variable holds the mirrors stream.
							artifactsXML = null;
							artifactsXML =  usce.getMirrorsXML().getInputStream();
							//save content of the stream to a local cache file 
							URI mirrors2 = saveMirrorsCache( location, usce.getChecksum(), artifactsXML );
							((AbstractRepository) result).getRawProperties().put( "p2.mirrorsURL", URIUtil.toUnencodedString( mirrors2 ) );
						} catch ( IOException ioe ) {
							// An I/O failure while caching mirrors is only logged, and the
							// repository is still returned without the local mirrors URL.
							Logger.getAnonymousLogger().log( Level.INFO, "Could not set mirror cache on artifact " + location.toString() ); //$NON-NLS-1$
						}
					}

				} finally {
					if ( artifactsXML != null ) {
						artifactsXML.close();
					}
				}
			} catch ( Throwable t ) {
				throw new ProvisionException( new Status( IStatus.ERROR, "com.privavik.pulse2.client.updatesite", "Unable to read artifact.xml for cached [" + URIUtil.toUnencodedString( location ) + "]", t )  );
			}
		} else if ( usce != null && !usce.getCompositeArtifactsXML().isFileNotFound() ) {
			CompositeRepositoryIO reader = new CompositeRepositoryIO();
			try {
				InputStream compositeArtifactsXML = usce.getCompositeArtifactsXML().getInputStream();
				try {
					// This branch hands the caller's monitor to the reader, whereas the simple
					// branch uses a fresh one.
					CompositeRepositoryState state = reader.read( URIUtil.toURL(location), compositeArtifactsXML, "compositeArtifactRepository", monitor );
					if (state.getLocation() == null) {
						state.setLocation(location);
					}
					result = new CompositeArtifactRepository( state );
				} finally {
					compositeArtifactsXML.close();
				}
			} catch ( Throwable t ) {
				throw new ProvisionException( new Status( IStatus.ERROR, "com.privavik.pulse2.client.updatesite", "Unable to read compositeArtifacts.xml for cached [" + URIUtil.toUnencodedString( location ) + "]", t )  );
			}
		}

		if ( result == null ) {
			Logger.getLogger( PulseArtifactRepositoryFactory.class.getName() ).log( Level.INFO, "Unable to find meta cache for {0}, will attempt live access from client", URIUtil.toUnencodedString( location ) ); //$NON-NLS-1$
		}
		return result;
	}

	
	/**
	 * Creates the directory and any missing parents on first use.
	 */
	private File getCacheDirectory() {
		File cacheRoot = new File( PulseClientPaths.getInstance().getConfigurationDirectory(), STORAGE_DIRECTORY_SUFFIX );
		if ( !cacheRoot.exists() ) {
			cacheRoot.mkdirs();
		}
		return cacheRoot;
	}

	/**
	 * Uses the hex form of the URI hash code: a hash of 255 gives updatesite_ff_, and a hash of -1
	 * gives updatesite_ffffffff_ because toHexString treats the value as unsigned. Distinct URIs
	 * can share a hash and so share a prefix.
	 */
	private String prefix(URI location) {
		return "updatesite_" + Integer.toHexString(location.hashCode()) + "_"; //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	/**
	 * Copies the stream in 256-byte chunks until read returns -1; for example, a 600-byte file is
	 * written as 256, 256 and 88 bytes. An existing file of the same name is overwritten. The
	 * input stream is closed here whether or not the copy succeeds, and the file's URI is
	 * returned.
	 */
	private URI saveMirrorsCache(URI location, String checksum, InputStream content) throws IOException {
		final byte[] buffer = new byte[256];
		try {
			File localCache = getCacheFile(location, checksum);
			OutputStream output = new FileOutputStream( localCache );
			try {
				int n = 0;
				while((n = content.read(buffer))>=0) {
					output.write(buffer,0,n);
				}
			} finally {
				output.close();
			}
			return localCache.toURI();
		} finally {
			content.close();
		}
	}

	private File getCacheFile(URI location, String checksum) {
		// The checksum ties the file to one cached version of the entry; with the prefix's
		// trailing underscore, a hash of 255 and checksum abc give updatesite_ff__abc_mirrors.xml.
		File localCache = new File( getCacheDirectory(), prefix(location)+"_"+checksum+"_mirrors.xml" ); //$NON-NLS-1$ //$NON-NLS-2$
		return localCache;
	}

	/**
	 * Takes effect on the next load call of any instance.
	 */
	public static void setEnabled(boolean enabled) {
		PulseArtifactRepositoryFactory.enabled = enabled;
	}
}
