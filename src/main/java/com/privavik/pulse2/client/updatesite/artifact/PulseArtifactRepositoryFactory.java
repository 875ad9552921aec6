/*
 * Serves remote p2 artifact repositories from metadata that the update-site cache has already
 * downloaded, instead of fetching it live. load runs its checks in order: remote location, offline
 * installer mode (handed to the offline factory), a system property, the static enabled flag, then
 * a per-location exclusion. A null return tells p2 to load the site itself. A cached artifacts.xml
 * becomes a SimpleArtifactRepository whose mirrors file is copied to a local file and referenced
 * through p2.mirrorsURL; otherwise a cached compositeArtifacts.xml becomes a composite repository.
 */
package com.privavik.pulse2.client.updatesite.artifact;

import com.privavik.pulse.compatibility.URIUtil;
import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.eclipseaccess.P2Accessor;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.offlineinstaller.OfflineArtifactRepositoryFactory;
import com.privavik.pulse2.client.common.offlineinstaller.OfflineInstallerBundleService;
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
import org.eclipse.equinox.internal.p2.artifact.repository.simple.SimpleArtifactRepository;
import org.eclipse.equinox.internal.p2.artifact.repository.simple.SimpleArtifactRepositoryIO;
import org.eclipse.equinox.internal.p2.persistence.CompositeRepositoryIO;
import org.eclipse.equinox.internal.p2.persistence.CompositeRepositoryState;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.artifact.spi.ArtifactRepositoryFactory;
import org.eclipse.equinox.p2.repository.spi.AbstractRepository;

public class PulseArtifactRepositoryFactory extends ArtifactRepositoryFactory {

  /**
   * Used only while the offline installer bundle service is enabled.
   */
  private OfflineArtifactRepositoryFactory delegate;
  /**
   * Static, so setEnabled affects every instance; it is checked after offline mode, so turning it
   * off does not stop offline loading.
   */
  private static boolean enabled = true;

  private static final String STORAGE_DIRECTORY_SUFFIX = "com.privavik.pulse2.client.updatesite";

  public PulseArtifactRepositoryFactory() {
    this.delegate = new OfflineArtifactRepositoryFactory();
    delegate.setAgent( P2Provider.getAgent() );
    setAgent( P2Provider.getAgent() );
  }

  // repositories are never created by this factory
  @Override
  public IArtifactRepository create( URI location, String name, String type, Map<String, String> properties )
    throws ProvisionException
  {
    return null;
  }

  @Override
  public IArtifactRepository load( URI location, int flags, IProgressMonitor monitor )
    throws ProvisionException
  {
    if( !PulseURIUtil.isRemote( location ) ) {
      // if location is not remote, fall back to built-in P2 loading
      return null;
    }
    
    if( OfflineInstallerBundleService.getInstance().isEnabled() ) {
      // if in offline mode, always use offline artifact repository
      return delegate.load( location, flags, monitor );
    }
    
    // Defaults to true when the property is absent, so the cache path is used unless explicitly
    // switched off.
    if( ! DelegatingPropertyService.getInstance().getBooleanProperty( "com.privavik.pulse.client.use.optimized.update.site.meta", new SystemOverrideScope(), true ) ) {
      return null;
    }
    
    if( !enabled ) {
      return null;
    }
    
    if (UpdateSitesCacheService.getInstance().isExcludedFromOptimization(location)) {
      return null;
    }
    
    IArtifactRepository result = null;
    
    // With the cache service disabled, result stays null and nothing is logged.
    if( UpdateSitesCacheService.getInstance().isEnabled() ) {
      
      UpdateSiteCacheEntry entry = UpdateSitesCacheService.getInstance().getUpdateSiteForP2RepositoryLoad( location, monitor );
      // A simple artifacts.xml wins; the composite file is only consulted when the simple one is
      // missing.
      if( entry != null && !entry.getArtifactsXML().isFileNotFound() ) {
        
        SimpleArtifactRepositoryIO simpleIO = new SimpleArtifactRepositoryIO( P2Provider.getAgent() );
        
        try {
          InputStream in = entry.getArtifactsXML().getInputStream();
          try {
            result = P2Accessor.SimpleArtifactRepositoryIO_read( simpleIO, location, in, new NullProgressMonitor(), false );
            ( (SimpleArtifactRepository) result ).initializeAfterLoad( location );
          
            if( ! entry.getMirrorsXML().isFileNotFound() ) {            
              try {
                // The artifacts stream is closed and the variable cleared before reopening, so the
                // finally below closes whichever stream is current.
                in.close();
                in = null;
                in =  entry.getMirrorsXML().getInputStream();
                URI mirrorCacheLocation = saveMirrorsCache( location, entry.getChecksum(), in );
                Map<Object, Object> map = P2Accessor.AbstractRepository_getRawPropeties( (AbstractRepository) result );
                // Rewrites the raw property so p2 reads the mirror list from the local copy rather
                // than the remote URL.
                map.put( "p2.mirrorsURL", URIUtil.toUnencodedString( mirrorCacheLocation ) );
              } catch( IOException ioe ) {
                // A mirrors failure is only logged; the repository is still returned, just without
                // the local mirror list.
                Logger.getAnonymousLogger().log( Level.INFO, "Could not set mirror cache on artifact " + location.toString() );
              }
            }
            
          } finally {
            if( in != null ) {
              in.close();
            }
          }          
        } catch( Throwable e ) {
          // Any failure, including runtime errors, becomes a ProvisionException, so p2 reports an
          // error instead of silently loading the site live. The suffix constant serves as the
          // status plugin id.
          throw new ProvisionException( new Status( IStatus.ERROR, STORAGE_DIRECTORY_SUFFIX,
              "Unable to read artifact.xml for cached [" + URIUtil.toUnencodedString( location ) + "]", e ) );
        }
        
      } else if( entry != null && !entry.getCompositeArtifactsXML().isFileNotFound() ) {
                
        CompositeRepositoryIO compositeIO = new CompositeRepositoryIO();
        
        try {
          InputStream in = entry.getCompositeArtifactsXML().getInputStream();
          try {
            CompositeRepositoryState state = compositeIO.read( URIUtil.toURL( location ), in,
                "compositeArtifactRepository", monitor );
            // Fills in the location when the cached composite XML does not carry one.
            if( state.getLocation() == null ) {
              state.setLocation( location );
            }            
            result = P2Accessor.CompositeArtifactRepository_new( (IArtifactRepositoryManager) P2Provider.service( IArtifactRepositoryManager.class ), state,
                new NullProgressMonitor() );            
          } finally {
            in.close();
          }
        } catch( Throwable e ) {
          throw new ProvisionException( new Status( IStatus.ERROR, STORAGE_DIRECTORY_SUFFIX,
              "Unable to read compositeArtifacts.xml for cached [" + URIUtil.toUnencodedString( location ) + "]", e ) );
        }

      }
      
      // not available in the cache; the client will access the site live
      if( result == null ) {
        // A null return after this log lets p2 fall back to fetching the site itself.
        Logger.getLogger( PulseArtifactRepositoryFactory.class.getName() ).log( Level.INFO,
            "Unable to find meta cache for {0}, will attempt live access from client",
            URIUtil.toUnencodedString( location ) );
      }
    }
    
    return result;
  }

  private File getCacheDirectory() {
    // The directory is created on demand under the client configuration directory.
    File resultFile = new File( PulseClientPaths.getInstance().getConfigurationDirectory(), STORAGE_DIRECTORY_SUFFIX );
    if( !resultFile.exists() ) {
      resultFile.mkdirs();
    }
    return resultFile;
  }

  private String prefix( URI location ) {
    // Uses the hex of the URI hash code; for example a hash of 255 gives "updatesite_ff_".
    // Distinct URIs can share a hash, so the checksum in the file name also separates entries.
    return "updatesite_" + Integer.toHexString( location.hashCode() ) + "_";
  }

  private URI saveMirrorsCache( URI location, String checksum, InputStream in ) throws IOException {
    // Copies in 256-byte chunks until read returns -1. The stream is closed here, not by the
    // caller.
    byte[] buffer = new byte[256];
    try {
      File metaFile = getCacheFile( location, checksum );
      OutputStream out = new FileOutputStream( metaFile );
      try {
        for( int read; ( read = in.read( buffer ) ) >= 0; ) {
          out.write( buffer, 0, read );
        }
      } finally {
        out.close();
      }
      return metaFile.toPath().toUri();
    } finally {
      in.close();
    }
  }

  private File getCacheFile( URI location, String checksum ) {
    // The prefix already ends in an underscore, so names look like
    // "updatesite_ff__<checksum>_mirrors.xml".
    return new File( getCacheDirectory(), prefix( location ) + "_" + checksum + "_mirrors.xml" );
  }

  public static void setEnabled( boolean enabled ) {
    PulseArtifactRepositoryFactory.enabled = enabled;
  }
  
}
