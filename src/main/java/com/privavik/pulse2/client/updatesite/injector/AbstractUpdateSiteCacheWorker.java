/*
 * A background job that drains a list of update-site cache requests shared with the code that
 * queues them, and sends them to the server in batches. run waits on the list's monitor, lets the
 * subclass pick a batch while holding that lock, and performs the work outside the lock. After a
 * failure, requests are finished outright when the error looks like lost connectivity. Otherwise
 * they are requeued unless their wait time has expired. The helpers build the server request, save
 * its reply to a temp file and read each site's status.
 */
package com.privavik.pulse2.client.updatesite.injector;

import com.privavik.pulse.compatibility.URIUtil;
import com.privavik.pulse2.client.updatesite.PulseBinaryResponse;
import com.privavik.pulse2.common.util.StreamServices;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.maynstall.client.core.MaynstallActionRequest;
import org.eclipse.maynstall.client.core.MaynstallActionServices;
import org.eclipse.maynstall.common.util.MaynstallElements;
import org.w3c.dom.Element;

public abstract class AbstractUpdateSiteCacheWorker extends Job {
  
  /**
   * Shared with the code that enqueues requests; every access here synchronizes on the list
   * itself, which also serves as the wait/notify monitor.
   */
  private final List<UpdateSiteCacheRequest> queue;  
  /**
   * Every subclass logs under the DownloadUpdateSiteWorker logger name.
   */
  protected final Logger log = Logger.getLogger(DownloadUpdateSiteWorker.class.getName());
  private UpdateSitesCacheService uscs;

  public AbstractUpdateSiteCacheWorker( UpdateSitesCacheService uscs, String name, List<UpdateSiteCacheRequest> queue ) {
    super( name );
    this.uscs = uscs;
    this.queue = queue;
    setSystem( true );
    setUser( false );
  }

  /**
   * Called while holding the queue lock; implementations must remove whatever they return from the
   * queue.
   */
  protected abstract List<UpdateSiteCacheRequest> extractWorkFromQueue( List<UpdateSiteCacheRequest> queue );
  
  /**
   * Runs without the queue lock, so new requests can be queued meanwhile; any throwable triggers
   * the reschedule logic in run.
   */
  protected abstract void performWork( List<UpdateSiteCacheRequest> work ) throws Exception;

  protected abstract String getAction();
  
  @Override
  protected IStatus run( IProgressMonitor monitor ) {
    while( !uscs.isShutdown() ) {
      List<UpdateSiteCacheRequest> work;     
      synchronized( queue ) {
        // wait while there are no requests to process        
        while( queue.isEmpty() ) {          
          try {
            // A timed wait lets shutdown be noticed within about 100 ms even when nobody calls
            // notify.
            queue.wait( 100 );
          } catch( InterruptedException e ) {}
          if( uscs.isShutdown() ) {
            return Status.OK_STATUS;
          }
        }
        // process work
        try {
          work = extractWorkFromQueue( queue );
        } catch( Throwable t ) {
          log.log( Level.WARNING, "Fatal error retrieving work to be done for " + getName() + "; will retry", t );
          // The queue is left as it was, so the loop goes back to the shutdown check and retries
          // with the same contents.
          continue;
        }
      }
      // perform work
      try {
        performWork( work );
      } catch( Throwable t ) {
        log.log( Level.WARNING, "Fatal error performing work for " + getName() + "; will reschedule", t );
        // re-schedule the work (if not yet expired)
        synchronized( queue ) {
          // Matched by simple class name suffix, so any exception type named this way counts as a
          // lost connection.
          if( t.getClass().getSimpleName().endsWith( "OfflineClientException" )
              || t.getClass().getSimpleName().endsWith( "ConnectException" ) ) {
            // if no longer online, just cancel existing work
            for( UpdateSiteCacheRequest req : work ) {
              req.notifyDone();
            }
          } else {
            for( UpdateSiteCacheRequest req : work ) {
              if( req.hasExpiredWaitTime() ) {
                req.notifyDone();
              } else {
                queue.add( req );
              }
            }
          }
          // Wakes threads waiting on the queue so requeued entries are picked up.
          queue.notifyAll();
        }
      }      
    }
    return Status.OK_STATUS;    
  }
  
  protected MaynstallActionRequest createRequest( List<UpdateSiteCacheRequest> work ) {
    // Only the download worker asks for stale caches and skipped composite expansion; other
    // workers instead send a per-site stale flag and checksum.
    boolean allowIncrementals = this instanceof DownloadUpdateSiteWorker;
    MaynstallActionRequest request = new MaynstallActionRequest() {
      @Override
      public Class<?> getResponseClass() {
        // Makes the client return the reply body unparsed as a PulseBinaryResponse.
        return PulseBinaryResponse.class;
      }
    };
    request.setAction( "updateSitesMetaSize" );
    Element data = request.getRequestData();
    data.setAttribute( "cache-action", getAction() );
    data.setAttribute( "includeStaleCaches", String.valueOf( allowIncrementals ) );
    data.setAttribute( "skip-composite-expansion", String.valueOf( allowIncrementals ) );
    
    for( UpdateSiteCacheRequest req : work ) {
      Element updatesite = MaynstallElements.createElement( data, "updatesite" );
      updatesite.setAttribute( "id", URIUtil.toUnencodedString( req.getLocation() ) );
      if( !allowIncrementals ) {
        updatesite.setAttribute( "includeStaleCaches", String.valueOf( req.hasExpiredWaitTime() ) );
        // send checksum of metadata so that if its already been downloaded
        // we don't need to redownload it
        String checksum = null;
        // The checksum of the newest cached file lets the server skip sending metadata the client
        // already has; with no cached file, no checksum attribute is sent.
        File metaFile = UpdateSitesCacheService.getLatestCacheFile( req.getLocation() );
        if( metaFile != null ) {
          checksum = UpdateSitesCacheService.extractChecksum( metaFile );
        }
        if( checksum != null ) {
          updatesite.setAttribute( "checksum", checksum );
        } 
      }      
    }
    return request;
  }
  
  protected File saveResponseToTemp( MaynstallActionRequest request )
      throws Exception
    {
      // save response to temp file
      File tempFile = File.createTempFile( "tempmeta", ".pulse" );
      // The delete flag is cleared only after a full copy, so any failure removes the partial temp
      // file.
      boolean delete = true;
      try {
        InputStream is;
        try {
          PulseBinaryResponse response = (PulseBinaryResponse) MaynstallActionServices.getInstance()
              .getMaynstallClient()
              .execute( request );
          // A 204 reply yields no content, which is turned into an error here.
          if( !response.hasContent() ) {
            // report failure when the server sent no content
            throw new IOException(
                "Unexpected error refreshing update site meta; no response received from server" );
          }

          is = response.getInputStream();
          log.log(Level.FINER, "Received meta cache");
        } catch( Exception ex ) {
          // Connectivity failures are logged without a stack trace; either way the exception is
          // rethrown.
          if( isFatalException( ex ) ) {
            log.log( Level.INFO,
                "Unable to refresh update site meta for; no connectivity to Pulse server for meta cache" );
          } else {
            log.log( Level.INFO, "Unexpected error refreshing update site meta", ex );
          }
          throw ex;
        }
        try {
          OutputStream os = new BufferedOutputStream( new FileOutputStream( tempFile ) );
          try {
            StreamServices.copy( is, os );
          } finally {
            os.close();
          }
        } finally {
          // For a 200 reply, closing this stream also releases the HTTP connection.
          is.close();
        }
        delete = false;
        return tempFile;
      } finally {
        if( delete ) {
          tempFile.delete();
        }
      }
    }

  /**
   * Only chooses the log message in saveResponseToTemp; it does not change whether the error is
   * rethrown.
   */
  private boolean isFatalException( Exception ex ) {
    if( ex instanceof ConnectException ) {
      return true;
    }
    if( ex instanceof SocketTimeoutException ) {
      return true;
    }
    if( ex.getClass().getSimpleName().endsWith( "OfflineClientException" ) ) {
      return true;
    }
    return false;
  }

  protected boolean hasNewContent(Element updatesite) {
    // A site has content only when its status is "update-included" or "need-meta"; any other
    // status, or a missing one, means up to date.
    boolean ifNeeded = "need-meta".equals( updatesite.getAttribute( "status" ) );
    if (!"update-included".equals( updatesite.getAttribute( "status" ) ) && !ifNeeded) {
      // no content (everything up to date)
      return false;
    } else {
      return true;
    }
  }
  
}
