/*
 * Takes queued requests up to a size budget, asks the server for their metadata in one call, and
 * unpacks the returned zip into the local update-site cache. For each site the index marks as
 * having new content, it copies the files, finds or creates the matching request, and has p2 drop
 * its loaded repositories for that location. It then completes the request. Requests with no
 * content are completed too. On failure, states go back to SCHEDULED and the exception reaches the
 * base class, which requeues them.
 */
package com.privavik.pulse2.client.updatesite.injector;

import com.privavik.pulse.compatibility.URIUtil;
import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.common.util.PulseURIUtil;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.maynstall.client.core.MaynstallActionRequest;
import org.eclipse.maynstall.common.util.MaynstallElements;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DownloadUpdateSiteWorker extends AbstractUpdateSiteCacheWorker {

  public DownloadUpdateSiteWorker( UpdateSitesCacheService uscs, String name, List<UpdateSiteCacheRequest> queue ) {
    super( uscs, name, queue );
  }

  @Override
  protected List<UpdateSiteCacheRequest> extractWorkFromQueue( List<UpdateSiteCacheRequest> queue ) {
    long threshold = getThreshold();
    List<UpdateSiteCacheRequest> aggregatedWork = new ArrayList<UpdateSiteCacheRequest>();
    // A greedy pick: the first request is always taken whatever its size, and later ones only if
    // smaller than the remaining budget. For example, with a budget of 1024000 and sizes 900000,
    // 200000, 100000, the first leaves 124000, the second stays queued, and the third leaves
    // 24000.
    for( Iterator<UpdateSiteCacheRequest> iter = queue.iterator(); iter.hasNext() && threshold > 0; ) {
      UpdateSiteCacheRequest req = iter.next();
      if( aggregatedWork.isEmpty() || req.getSiteSize() < threshold ) {
        threshold -= req.getSiteSize();
        iter.remove();
        aggregatedWork.add( req );
      }
    }
    return aggregatedWork;
  }

  @Override
  protected void performWork( List<UpdateSiteCacheRequest> work )
    throws Exception
  {
    // Index entries are matched by normalized URI, so request locations must be stored in that
    // normalized form to be found.
    Map<URI, UpdateSiteCacheRequest> lookupTable = new HashMap<URI, UpdateSiteCacheRequest>();
    for( UpdateSiteCacheRequest req : work ) {
      lookupTable.put( req.getLocation(), req );
    }
    
    log.log( Level.INFO, "Requesting to download metadata for {0}", work );
    for( UpdateSiteCacheRequest req : work ) {
      req.stateOn = System.currentTimeMillis();
      req.state = UpdateSiteCacheRequest.RequestState.DOWNLOAD_META;
    }
    
    MaynstallActionRequest request = createRequest( work );
    File tempFile;
    try {
      tempFile = saveResponseToTemp( request );
    } catch( Exception e ) {
      // States are reset before rethrowing, so requeued requests do not keep showing
      // DOWNLOAD_META.
      for( UpdateSiteCacheRequest req : work ) {
        req.stateOn = System.currentTimeMillis();
        req.state = UpdateSiteCacheRequest.RequestState.SCHEDULED;
      }
      throw e;
    }
    try {
      log.log( Level.INFO, "Downloaded metadata {0} bytes for {1}", new Object[] { tempFile.length(), work } );      
      for( UpdateSiteCacheRequest req : work ) {
        req.stateOn = System.currentTimeMillis();
        req.state = UpdateSiteCacheRequest.RequestState.RECEIVING_META;
      }
      try {
        ZipFile zipFile = new ZipFile( tempFile );
        try {        
          Document doc = UpdateSitesCacheService.getIndexDoc( zipFile );
          @SuppressWarnings("unchecked")
          Collection<Element> sites = MaynstallElements.findChildren( doc.getDocumentElement(), "updatesite" );
          for( Element site : sites ) {
            if (hasNewContent(site)) {
              URI location = PulseURIUtil.normalize( URIUtil.fromString( site.getAttribute( "id" ) ) );
              UpdateSiteCacheRequest req = lookupTable.get( location );

              UpdateSitesCacheService.getInstance().copyUpdateSiteLocally( site, zipFile, location );
              // A site in the reply that was not requested, such as a composite child, gets a
              // request derived from the existing ones.
              if (req == null) {
                req = UpdateSitesCacheService.getInstance().createChildRequest( location, lookupTable.values() );
              }
              flushCachesForSite(location);

              log.log( Level.INFO, "Successfully downloaded metadata for {0}", req );
              UpdateSitesCacheService.timeOfLastDownload = System.currentTimeMillis();
              req.notifyDone();
              // Removing completed requests leaves work holding only the sites that got no
              // content.
              boolean result = work.remove( req );
              if( !result ) {
                log.log( Level.WARNING, "Expected to remove request, but unable to remove {0}", req );
              }
            }
          }
          if( !work.isEmpty() ) {
            log.log( Level.INFO, "Unable to retrieve metadata for {0}", work );
            // Sites without content are completed without a retry.
            for( UpdateSiteCacheRequest req : work ) {
              req.notifyDone();
            }
            work.clear();
          }
        } finally {
          zipFile.close();
        }
      } catch( Exception e ) {
        // Requests already completed were removed from work, so only the remaining ones are reset
        // and rescheduled by the base class.
        for( UpdateSiteCacheRequest req : work ) {
          req.stateOn = System.currentTimeMillis();
          req.state = UpdateSiteCacheRequest.RequestState.SCHEDULED;
        }
        throw e;
      }
    } finally {
      // The downloaded temp file is deleted whether unpacking succeeded or not.
      tempFile.delete();
    }
  }

  /**
   * Removes the site from P2's metadata and artifact repository managers
   * so the newly downloaded metadata gets loaded.
   */
  private void flushCachesForSite(URI location) {
    // Removing a repository p2 is loading right now is avoided.
    if (UpdateSitesCacheService.getInstance().isP2LoadingLocation(location)) {
      // skip locations P2 is currently loading
      return;
    }
    log.log( Level.INFO, "Flushing metadata caches {0} as new metadata downloaded", URIUtil.toUnencodedString( location ) );
    FlushMetadataJob job = new FlushMetadataJob(location);
    Object mutex = job.mutex;
    // Scheduling inside the lock means the job's notify cannot run before wait releases the mutex,
    // so the wakeup is not lost.
    synchronized( mutex ) {
      job.schedule();
      try {
        // wait at most 5 seconds for the flush
        mutex.wait( 5000 );
      } catch( InterruptedException e ) {
      }
    }
    // Marked even if the flush did not finish within the five-second wait.
    UpdateSitesCacheService.getInstance().markRecentlyDownloaded(location);
  }

  private long getThreshold() {
    String thresholdStr = DelegatingPropertyService.getInstance()
        .getStringProperty( "com.privavik.pulse.client.update.sites.cache.threshold", new SystemOverrideScope(), "1000" );
    long threshold;
    try {
      // An unparsable value falls back to 1000, which becomes 1024000 bytes.
      threshold = Long.parseLong( thresholdStr );
    } catch( NumberFormatException ex ) {
      threshold = 1000L;
    }
    // threshold in kb, but file sizes are in bytes; multiply
    return threshold * 1024L;
  }

  @Override
  protected String getAction() {
    return "download";
  }
  
  private static final class FlushMetadataJob extends Job {
    private URI location;
    private final Object mutex;

    public FlushMetadataJob( URI location ) {
      super( "flush-"+location );
      mutex = new Object();
      setSystem( true );
      setUser( false );
      this.location = location;
    }

    @Override
    protected IStatus run( IProgressMonitor monitor ) {
      try {
        IMetadataRepositoryManager mrm = (IMetadataRepositoryManager) P2Provider.service( IMetadataRepositoryManager.class );
        // Failures are ignored so the artifact removal still runs and the waiting worker is always
        // notified.
        mrm.removeRepository( location );
      } catch( Exception ex ) {}
      
      try {
        IArtifactRepositoryManager arm = (IArtifactRepositoryManager) P2Provider.service( IArtifactRepositoryManager.class );
        arm.removeRepository( this.location );
      } catch( Exception ex ) {}
      synchronized( this.mutex ) {
        // Wakes the worker blocked in flushCachesForSite.
        this.mutex.notify();
      }
      return Status.OK_STATUS;
    }
  }
  
}
