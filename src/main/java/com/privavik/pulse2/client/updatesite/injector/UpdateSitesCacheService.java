package com.privavik.pulse2.client.updatesite.injector;

import com.privavik.pulse.compatibility.URIUtil;
import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.OnlineStatusService;
import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.download.HostnameReplacementServices;
import com.privavik.pulse2.client.common.eclipseaccess.P2Accessor;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.offlineinstaller.OfflineInstallerBundleService;
import com.privavik.pulse2.common.http.CommunicationsServices;
import com.privavik.pulse2.common.util.PulseURIUtil;
import com.privavik.pulse2.common.util.StreamServices;
import com.privavik.pulse2.model.ServerCacheState;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.internal.p2.persistence.CompositeRepositoryIO;
import org.eclipse.equinox.internal.p2.persistence.CompositeRepositoryState;
import org.eclipse.equinox.internal.p2.repository.helpers.AbstractRepositoryManager;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.maynstall.client.core.MaynstallActionServices;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

@SuppressWarnings("restriction")
public class UpdateSitesCacheService {

	private static final String STORAGE_DIRECTORY_SUFFIX = "com.privavik.pulse2.client.updatesite"; //$NON-NLS-1$
	
	private static UpdateSitesCacheService INSTANCE;
	
	static volatile long timeOfLastDownload = 0;
	
	private final Set<URI> locationsChecked = new HashSet<URI>();
	private final Map<URI,SoftReference<ZipFile>> locationsInUse = new HashMap<URI,SoftReference<ZipFile>>();
	private final Map<URI,String> locationsChecksums = new HashMap<URI,String>();
	private static final Logger log = Logger.getLogger("com.privavik.pulse2.client.updatesite"); //$NON-NLS-1$
	private final Set<URI> locationsBeingLoadedByP2 = Collections.synchronizedSet(new HashSet<URI>());
	
	private static boolean enabled = true;
	
	private static final Set<String> siteSuffixes = new HashSet<String>();
	static {
		siteSuffixes.add( "site.xml" );
		siteSuffixes.add( "content.jar");
		siteSuffixes.add( "content.xml" );
		siteSuffixes.add( "artifacts.jar" );
		siteSuffixes.add( "artifacts.xml" );
		siteSuffixes.add( "compositeContent.jar" );
		siteSuffixes.add( "compositeContent.xml" );
		siteSuffixes.add( "compositeArtifacts.jar" );
		siteSuffixes.add( "compositeArtifacts.xml" );
	}
	
	private List<UpdateSiteCacheRequest> refreshQueue = new ArrayList<UpdateSiteCacheRequest>();
	private List<UpdateSiteCacheRequest> downloadQueue = new ArrayList<UpdateSiteCacheRequest>();
	private Map<URI,UpdateSiteCacheRequest> outstandingRequests = new HashMap<URI, UpdateSiteCacheRequest>();
	private Set<URI> recentlyDownloaded = new HashSet<URI>();
	
	private boolean shutdown = false;

	private SortedSet<String> secureHosts = new TreeSet<String>();

	public static final synchronized UpdateSitesCacheService getInstance() {
		if( INSTANCE == null ) {
			INSTANCE = new UpdateSitesCacheService();
		}
		return INSTANCE;
	}

	public static boolean hasInstance() {
		return INSTANCE != null;
	}
	
	public static void setEnabled( boolean enabled ) {
		UpdateSitesCacheService.enabled = enabled;
	}
	
	private UpdateSitesCacheService() {
		// If the cache is disabled at construction, this instance never starts workers.
		if( isEnabled() ) {
			setupWorkers();
		}
	}

	private void setupWorkers() {
		// Four download workers share downloadQueue. The refresh worker moves work from
		// refreshQueue into it.
		new DownloadUpdateSiteWorker( this, "downloadMeta1", downloadQueue ).schedule();
		new DownloadUpdateSiteWorker( this, "downloadMeta2", downloadQueue ).schedule();
		new DownloadUpdateSiteWorker( this, "downloadMeta3", downloadQueue ).schedule();
		new DownloadUpdateSiteWorker( this, "downloadMeta4", downloadQueue ).schedule();
		new RefreshMetadataWorker( this, "refreshMeta", refreshQueue, downloadQueue ).schedule();
	}

	public void shutdown() {
		// The flag is set before the queues are notified, so woken workers see the shutdown.
		shutdown = true;
		synchronized (downloadQueue) {
			downloadQueue.notifyAll();
		}
		synchronized (refreshQueue) {
			refreshQueue.notifyAll();
		}
		synchronized (locationsInUse) {
			for( SoftReference<ZipFile> entry : locationsInUse.values() ) {
				ZipFile zip = entry.get();
				if( zip != null ) {
					try {
						zip.close();
					} catch( IOException e ){}
				}
			}
		}
		// After shutdown, getTimeOfLastDownload reports -1.
		timeOfLastDownload = -1;
	}
	
	public boolean isShutdown() {
		return shutdown;
	}

	public UpdateSiteCacheEntry getUpdateSite( URI location, IProgressMonitor monitor ) {
		if( enabled == false ) return null;
		
		if( PulseURIUtil.isRemote(location) == false) return null;
			
		// if offline installers are enabled we need to bail immediately
		if( OfflineInstallerBundleService.getInstance().isEnabled() ) {
			return null;
		}

		if( CommunicationsServices.isNonProxyHost(location) ) {
			return null;
		}
		
		if( isOfflineToPulse() == false && OnlineStatusService.wasRecentlyOnline() ) {
			// The location is normalized after hostname replacement so that it matches the keys
			// refreshLocations stores.
			location = PulseURIUtil.normalize(HostnameReplacementServices.replaceHostnameIfNeeded(location));
			
			boolean sync = false;
			synchronized (locationsChecked) {
				sync = !locationsChecked.contains(location);
			}
			
			if( sync ) {
				refreshLocations( new URI[] { location }, monitor );
			}
			
			synchronized (locationsInUse) {
				SoftReference<ZipFile> zipRef = locationsInUse.get(location);
				if( zipRef != null ) {
					ZipFile zip = zipRef.get();
					if( zip != null ) {
						// The open zip is reused only while the newest file on disk has the
						// checksum it was opened with. Otherwise it is closed, its file is
						// deleted, and the newest file is loaded instead.
						String checksumKnown = locationsChecksums.get(location);
						File f = getLatestCacheFile(location);
						if( f == null ) {
							closeAndCleanZip(location, zip, checksumKnown);
							zip = null;
						} else {
							String checksumOnDisk = extractChecksum(f);
							if( checksumKnown != null && checksumKnown.equals(checksumOnDisk) == false ) {
								closeAndCleanZip(location, zip, checksumKnown);
								zip = null;
							}
						}
						
						if( zip != null ) {
							return new UpdateSiteCacheEntry( location, locationsChecksums.get(location), zip );
						}
					}
					// This is reached when the soft reference was cleared or the zip was dropped
					// above, so the next step reopens from disk.
					locationsInUse.remove(location);
				}
			}
			
			try {
				return loadCacheEntry(location);
			} catch( Throwable t ) {
				log.log(Level.WARNING, "Corrupt cached file; attempting refresh of cache", t);
				// Clearing the checked mark keeps the location unchecked until a refresh marks it
				// again. One refetch is tried, and a second failure returns null.
				synchronized (locationsChecked) {
					locationsChecked.remove(location);
				}
				
				refreshLocations( new URI[] { location }, monitor );
				
				try {
					return loadCacheEntry(location);
				} catch( Throwable t2 ) {
					log.log(Level.WARNING, "Corrupt cached file; unable to use this cache file", t2);
					return null;
				}
			}
		} else {
			log.log( Level.INFO, "No connectivity to Pulse server; not using optimized meta for " + location );
			return null;
		}
	}
	
	static String getChecksumForLocation( URI location ) {
		File latestCacheFile = getLatestCacheFile(location);
		if( latestCacheFile != null ) {
			return extractChecksum( latestCacheFile );
		}
		return null;
	}

	private void closeAndCleanZip( URI location, ZipFile zip, String checksumKnown ) {
		try {
			// If close throws, the file is left in place.
			zip.close();
			File doomed = getCacheFile(location, checksumKnown);
			doomed.delete();
		} catch( IOException e ) {
		}
	}

	private boolean isOfflineToPulse() {
		return MaynstallActionServices.getInstance().getMaynstallClient().getClass().getName().endsWith("OfflinePulseClient"); //$NON-NLS-1$
	}

	/**
	 * This holds locationsInUse so that registering the zip and its checksum is one step. It
	 * returns null when no cache file exists or the listed file has since vanished.
	 */
	private UpdateSiteCacheEntry loadCacheEntry(URI location) throws ZipException, IOException {
		synchronized (locationsInUse) {
			File f = getLatestCacheFile( location );
			if( f == null ) {
				return null;
			}
			// check if the file is already cached
			if( f.exists() ) {
				ZipFile zip = new ZipFile( f );
				// The zip is held only softly and may be collected. getUpdateSite reopens it from
				// disk when the reference is cleared.
				SoftReference<ZipFile> previous = locationsInUse.put( location, new SoftReference<ZipFile>(zip) );
				ZipFile previousZip = previous != null ? previous.get() : null;
				if( previousZip != null ) {
					previousZip.close();
				}
				locationsChecksums.put( location, extractChecksum( f ) );
				return new UpdateSiteCacheEntry( location, extractChecksum( f ), zip );
			}
			return null;
		}
	}
	
	public void refreshLocations( URI locations[], IProgressMonitor monitor ) {
		// Both timeouts are in milliseconds and default to 60 000 (1 min) and 300 000 (5 min).
		int defaultTimeout = DelegatingPropertyService.getInstance().getIntegerProperty( "com.privavik.pulse.client.refresh.update.sites.default.wait", new SystemOverrideScope(), 60 * 1000 );
			// give 60s by default
		int newSiteTimeout = DelegatingPropertyService.getInstance().getIntegerProperty( "com.privavik.pulse.client.refresh.update.sites.new.site.wait", new SystemOverrideScope(), 5 * 60 * 1000 );
			// for new sites, give them up to 5m to update

		SubMonitor subMonitor = SubMonitor.convert( monitor, 2 + locations.length );
		
		// This runs before the refresh so that p2 can prompt for credentials again instead of
		// failing on an unreadable node.
		cleanSecureStorageIfNecessary(locations);

		refreshLocations( locations, defaultTimeout, newSiteTimeout, subMonitor );

		subMonitor.done();
	}

	private void cleanSecureStorageIfNecessary(URI[] locations) {
		try {
			ISecurePreferences root = SecurePreferencesFactory.getDefault();
			if( root == null ) {
				return;
			}
			
			for( URI u : locations ) {
				String host = u.getHost();
				// secureHosts.add is false for a host already seen, so each host is inspected at
				// most once per instance.
				if( host != null && PulseURIUtil.isRemote(u) && secureHosts.add(host) ) {
					String prefsKey = "org.eclipse.equinox.p2.repository/" + host;
					if( root.nodeExists(prefsKey) ) {
						ISecurePreferences hostNode = root.node(prefsKey);
						try {
							// Reading the values is only a probe. If reading throws, the node is
							// cleared.
							hostNode.get("username", null);
							hostNode.get("password", null);
						} catch (Exception e) {
							log.log(Level.WARNING, "Detected secure preference version conflict for " + prefsKey + ".  Cleaning the node so the user will be promtped for credentials.", e);
							hostNode.clear();
						}
					}
				}
			}
			
		} catch( Throwable t ){
			log.log(Level.SEVERE, "Unexpected failure while attempting to clean up secure storage nodes", t);
		}
	}

	private void refreshLocations( URI locations[], long defaultTimeout, long newSiteTimeout, SubMonitor monitor ) {
		// if offline installers are enabled we need to bail immediately
		if( OfflineInstallerBundleService.getInstance().isEnabled() ) {
			return;
		}
		
		// This normalizes the caller's array in place.
		for (int i = 0; i < locations.length; i++) {
			locations[i] = PulseURIUtil.normalize(locations[i]);
		}

		if( isOfflineToPulse() ) {
			log.log( Level.INFO, "No connectivity to Pulse server; not refreshing meta for " + Arrays.asList(locations).toString() );
			return;
		}
		
		Set<URI> sitesOptimized = new HashSet<URI>();
		List<URI> sitesExcluded = new ArrayList<URI>();
		synchronized (locationsChecked) {
			for( URI location : locations ) {
				// Excluded sites are marked checked immediately and loaded straight through p2
				// rather than from the optimized meta.
				if( isExcludedFromOptimization( location ) ) {
					locationsChecked.add( location );
					sitesExcluded.add( location );
				} else {
					sitesOptimized.add( location );
				}
			}
		}

		Object loadRepoJobFamily = null;
		int numberExcludedSites = sitesExcluded.size();
		if( sitesExcluded.isEmpty() == false ) {
			// Dropping p2's in-memory copies forces the jobs below to load these sites fresh.
			P2Accessor.AbstractRepositoryManager_clearSpecificInMemoryRepos(
					(AbstractRepositoryManager)P2Provider.service(IArtifactRepositoryManager.class), sitesExcluded );
			P2Accessor.AbstractRepositoryManager_clearSpecificInMemoryRepos(
					(AbstractRepositoryManager)P2Provider.service(IMetadataRepositoryManager.class), sitesExcluded );
			
			// A fresh object identifies this call's jobs, so join() waits only for them.
			loadRepoJobFamily = new Object();
			
			// At most four jobs run, and all of them drain the same list under its lock. Each URI
			// is taken by exactly one job.
			for( int i = 0; i < Math.min( sitesExcluded.size(), 4 ); i++ ) {
				Job job = new LoadP2SiteJob( sitesExcluded, loadRepoJobFamily );
				job.schedule();
			}
		}
		
		if( sitesOptimized.isEmpty() == false ) {
			SortedSet<URI> expandedSites = expandCompositeSites( sitesOptimized );
			monitor.setWorkRemaining( 200 );
			monitor.worked( 1 );
			
			UpdateSiteCacheRequest.WaitingCaller wc = new UpdateSiteCacheRequest.WaitingCaller();
			final Set<UpdateSiteCacheRequest> enqueue = new HashSet<UpdateSiteCacheRequest>();
			int totalCacheUpdates = 0;
			// The lock order is wc, then outstandingRequests. Holding wc while enqueuing means a
			// worker that finishes early blocks on wc until wait() releases it, so no notification
			// is lost.
			synchronized( wc ) {
				synchronized (outstandingRequests) {
					for( URI location : expandedSites ) {
						location = PulseURIUtil.normalize(location);
						if( location.isAbsolute() == false || PulseURIUtil.isRemote(location) == false || PulseURIUtil.isPrivateNetwork(location) || CommunicationsServices.isNonProxyHost(location) ) {
							log.log( Level.INFO, "Skipping {0} for remote meta cache synchronization; absolute={1}; remote={2}; private={3}; direct={4}", new Object[] { location, location.isAbsolute(), PulseURIUtil.isRemote(location), PulseURIUtil.isPrivateNetwork(location), CommunicationsServices.isNonProxyHost(location) } );
							synchronized (locationsChecked) {
								locationsChecked.add( location );
							}
							continue;
						}
						
						wc.waitingFor.add( location );
						// There is at most one request per location. Later callers join the
						// existing request as waiters instead of queuing a duplicate.
						UpdateSiteCacheRequest request = outstandingRequests.get(location);
						if( request != null ) {
							request.addCallerWaiting(wc);
						} else {
							request = new UpdateSiteCacheRequest( location, wc, this, defaultTimeout, newSiteTimeout );
							outstandingRequests.put(location, request);
							enqueue.add(request);
						}
					}
				}
				if( enqueue.isEmpty() == false ) {
					synchronized( refreshQueue ) {
						refreshQueue.addAll(enqueue);
						refreshQueue.notifyAll();
					}
				}
				
				log.log( Level.INFO, "Waiting for site metadata to be retrieved for {0}", wc.waitingFor );
				
				long startWaitingOn = System.currentTimeMillis();
				long lastMessageAt = System.currentTimeMillis();
				

				int initialWaitingSize = wc.waitingFor.size();
				totalCacheUpdates = initialWaitingSize;
				int waitingSize = initialWaitingSize;
				int previousWaitingSize = waitingSize;
				
				// Polling every 100 ms lets cancellation end the wait even when no notification
				// arrives.
				while(monitor.isCanceled() == false && wc.waitingFor.isEmpty() == false ) {
					try {
						wc.wait(100);
					} catch (InterruptedException e) {
						// sleep has been interrupted and nobody cares
					}
					long currentTime = System.currentTimeMillis();
					
					int waitingNow = wc.waitingFor.size();
					// Only after 10 s without progress are waited-on entries checked again. Done,
					// lost, or no-longer-outstanding requests are dropped so the loop cannot wait
					// forever.
					if( previousWaitingSize == waitingNow && currentTime - lastMessageAt > 10000 ) {
						lastMessageAt = currentTime;
						List<String> remaining = new ArrayList<String>();
						for (Iterator<URI> iterator = wc.waitingFor.iterator(); iterator.hasNext();) {
							URI uri = iterator.next();
							synchronized (outstandingRequests) {
								UpdateSiteCacheRequest r = outstandingRequests.get(uri);
								if( r != null ) {
									if( r.isDone() ) {
										iterator.remove();
									} else if( r.isConsideredLost() ) {
										log.log( Level.INFO, "Was waiting for {0} but the request is considered lost, was at {1} for {2}s; marking performed", new Object[] { uri, r.state.getLabel(), (currentTime - r.stateOn) / 1000 } );
										iterator.remove();
									} else {
										remaining.add( MessageFormat.format( "{0} - {1} for {2}s", uri, r.state.getLabel(), (currentTime - r.stateOn) / 1000 ) );
									}
								} else {
									log.log( Level.INFO, "Was waiting for {0} but the request is apparently complete; marking performed", uri );
									iterator.remove();
								}
							}
						}
						
						if( remaining.size() > 0 ) {
							log.log( Level.INFO, "Still waiting for {0}s for site metadata to be retrieved for {1}",
								new Object[] { (currentTime - startWaitingOn) / 1000,
								remaining } );
						}
					}
					
					// createChildRequest can add children of composites to wc.waitingFor, so the
					// count can grow as well as shrink.
					if( waitingNow > waitingSize ) {
						// more sites are being waited on (e.g. children of composites), adjust the tracked sizes
						waitingSize = waitingNow;
						previousWaitingSize = waitingNow;
					} else if( waitingNow < previousWaitingSize ) {
						// some sites finished -- report progress for them
						monitor.setWorkRemaining( previousWaitingSize  * 4 );
						monitor.worked( previousWaitingSize - waitingNow );
						previousWaitingSize = waitingNow;
					}
					
					// Each poll takes 1/350 of what remains, so the bar keeps moving without ever
					// reaching the end before the wait finishes.
					monitor.setWorkRemaining( 350 );
					monitor.worked( 1 );
				}
			}
			
			if( monitor.isCanceled() == false ) {
				log.log( Level.INFO, "Finished receiving metadata for {0} sites", (totalCacheUpdates + numberExcludedSites) );
			}
		}
		
		try {
			if( loadRepoJobFamily != null ) {
				Job.getJobManager().join(loadRepoJobFamily, new NullProgressMonitor());
			}
		} catch( Exception e ) {
			log.log(Level.WARNING, "Unable to wait for job family of p2 site loaders");
		}
	}

	private final class LoadP2SiteJob extends Job {
		private Object jobFamily;
		private List<URI> unoptimizedURIs;

		public LoadP2SiteJob( List<URI> unoptimizedURIs, Object jobFamily ) {
			super( "Load p2 site" );
			setSystem(true);
			this.jobFamily = jobFamily;
			this.unoptimizedURIs = unoptimizedURIs;
		}
		
		public boolean belongsTo(Object family) {
			// The family is matched by identity, not equals.
			if( jobFamily == family ) {
				return true;
			}
			return false;
		}
		
		@Override
		protected IStatus run(IProgressMonitor monitor) {
			while( true ) {
				URI next;
				synchronized (unoptimizedURIs) {
					if( unoptimizedURIs.isEmpty() ) {
						break;
					}
					next = unoptimizedURIs.remove(0);
				}
				
				log.log(Level.INFO, "Precaching direct p2 repository " + next );

				try {
					IMetadataRepositoryManager mgr = (IMetadataRepositoryManager)P2Provider.service(IMetadataRepositoryManager.class);
					mgr.loadRepository(next, new NullProgressMonitor());
				} catch( Exception e ) {
					log.log(Level.WARNING, "Failed to load metadata site " + next, e );
				}

				try {
					IArtifactRepositoryManager mgr = (IArtifactRepositoryManager)P2Provider.service(IArtifactRepositoryManager.class);
					mgr.loadRepository(next, new NullProgressMonitor());
				} catch( Exception e ) {
					log.log(Level.WARNING, "Failed to load artifact site " + next, e );
				}
			}
			
			return Status.OK_STATUS;
		}
	}

	static long getUpdateSiteSize( Element site ) {
		String sizeString = site.getAttribute( "size" ); //$NON-NLS-1$
		long size = 0;
		// A missing attribute reads as "" from DOM, so an absent, blank or non-numeric size all
		// give 0.
		if( sizeString != null && sizeString.trim().equals( "" ) == false ) { //$NON-NLS-1$
			try {
				size = Long.parseLong( sizeString );
			} catch( NumberFormatException e ){
				size = 0;
			}
		}
		return size;
	}

	static Document getIndexDoc( ZipFile zip ) throws FileNotFoundException, IOException, SAXException, ParserConfigurationException {
		ZipEntry entry = zip.getEntry( "index.xml" ); //$NON-NLS-1$
		if( entry == null ) {
			throw new FileNotFoundException( "index.xml in response from server" );
		}
		InputStream is = zip.getInputStream( entry );
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities from the server response
			factory.setFeature( "http://xml.org/sax/features/external-general-entities", false ); //$NON-NLS-1$
			factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false ); //$NON-NLS-1$
			factory.setXIncludeAware( false );
			factory.setExpandEntityReferences( false );
			return factory.newDocumentBuilder().parse(is);
		} finally {
			is.close();
		}
	}
	
	/**
	 * This is a breadth-first walk over cached entries. found.add refuses a URI already seen, so
	 * composites that list each other do not loop. A site with no cache file or a non-composite
	 * site contributes no children.
	 */
	private SortedSet<URI> expandCompositeSites( Collection<URI> sitesOptimized ) {
		SortedSet<URI> found = new TreeSet<URI>();
		List<URI> processNext = new ArrayList<URI>(sitesOptimized);
		
		while( processNext.isEmpty() == false ) {
			URI site = processNext.remove(0);
			if( found.add(site) ) {
				try {
					// loadCacheEntry also registers the opened zip in locationsInUse.
					UpdateSiteCacheEntry entry = loadCacheEntry(site);
					if( entry == null || entry.isCompositeUpdateSite() == false ) {
						continue;
					}
					
					SortedSet<URI> children = readChildren( entry, site );
					if( children != null ) {
						processNext.addAll(children);
					}
					
				} catch( Exception e ){
					// A failure on one site is logged, and the walk continues with the rest.
					log.log( Level.WARNING, "Unexpected error reading cache entry for " + URIUtil.toUnencodedString(site), e );
				}
			}
		}
		
		return found;
	}
	
	/**
	 * Children are resolved against the parent URI, and only absolute remote ones are kept. On any
	 * read failure, the children gathered so far are returned.
	 */
	private SortedSet<URI> readChildren( UpdateSiteCacheEntry entry, URI uri ) {
		SortedSet<URI> children = new TreeSet<URI>();
		
		CompositeRepositoryIO io = new CompositeRepositoryIO();
		try {
			if( entry.getCompositeContentXML().isFileNotFound() == false ) {
				InputStream is = entry.getCompositeContentXML().getInputStream();
				try {
					CompositeRepositoryState crs = io.read(URIUtil.toURL(uri), is, "compositeMetadataRepository", new NullProgressMonitor() ); //$NON-NLS-1$
					if( crs.getLocation() == null ) crs.setLocation(uri);
					for( Object child : crs.getChildren() ) {
						if( child instanceof URI ) {
							URI absoluteURI = PulseURIUtil.normalize(URIUtil.makeAbsolute((URI)child, uri));
							if( absoluteURI.isAbsolute() && PulseURIUtil.isRemote(absoluteURI) ) {
								children.add( absoluteURI );
							}
						}
					}
				} finally {
					is.close();
				}
			}
			if( entry.getCompositeArtifactsXML().isFileNotFound() == false ) {
				InputStream is = entry.getCompositeArtifactsXML().getInputStream();
				try {
					CompositeRepositoryState crs = io.read(URIUtil.toURL(uri), is, "compositeArtifactRepository", new NullProgressMonitor() ); //$NON-NLS-1$
					if( crs.getLocation() == null ) crs.setLocation(uri);
					for( Object child : crs.getChildren() ) {
						if( child instanceof URI ) {
							URI absoluteURI = PulseURIUtil.normalize(URIUtil.makeAbsolute((URI)child, uri));
							if( absoluteURI.isAbsolute() && PulseURIUtil.isRemote(absoluteURI) ) {
								children.add( absoluteURI );
							}
						}
					}				
				} finally {
					is.close();
				}
			}
		} catch( Throwable e ){
			log.log( Level.WARNING, "Could not read the children URIs from composite update site cache " + entry.getChecksum() );
		}
		
		return children;
	}

	void copyUpdateSiteLocally(Element site, ZipFile zip, URI updateSite) throws FileNotFoundException, IOException {
		String checksum = site.getAttribute("checksum"); //$NON-NLS-1$
		ZipEntry entry = zip.getEntry(checksum + ".zip" ); //$NON-NLS-1$
		if( entry == null ) {
			throw new FileNotFoundException( "index.xml in response from server" );
		}
		InputStream is = zip.getInputStream( entry );
		try {
			File destination = getCacheFile(updateSite, checksum);
			// The canonical parent must be the cache directory itself. This rejects a server
			// checksum that contains separators or ".." and would put the file elsewhere.
			File destinationParent = destination.getCanonicalFile().getParentFile();
			if( destinationParent == null || destinationParent.equals( getCacheDirectory().getCanonicalFile() ) == false ) {
				throw new IOException( "Invalid checksum in response from server: " + checksum );
			}
			OutputStream output = new FileOutputStream(destination);
			try {
				StreamServices.copy( is, output ); 
			} finally {
				output.close();
			}
			// This runs only after the copy completes, so the newest file for this location is the
			// only one left.
			deleteOthers(updateSite, destination);
		} finally {
			is.close();
		}
	}

	static ServerCacheState getServerCacheState(Element site) {
		String cacheState = site.getAttribute("serverCacheState"); //$NON-NLS-1$
		// An empty value falls through to the default without a warning. Only an unknown name is
		// logged.
		if( cacheState != null && cacheState.length() != 0 ) {
			try {
				return ServerCacheState.valueOf(cacheState);
			} catch( Throwable t ) {
				// do nothing
			}
			log.warning( "Could not read ServerCacheState from " + cacheState );
		}
		return ServerCacheState.ALWAYS_FAIL_TO_CACHE;
	}

	static String extractChecksum(File f) {
		String name = f.getName();
		// Cache files are named prefix + checksum + ".zip". The search for "_" starts one
		// character past "updatesite_", so the hash part is at least one character. For example,
		// "updatesite_1a2b_abc123.zip" gives "abc123".
		return name.substring( name.indexOf( "_", "updatesite_".length() + 1 ) + 1, name.lastIndexOf( '.' ) ); //$NON-NLS-1$
	}

	/**
	 * This picks the newest file by modification time among all files with this location's prefix.
	 * It returns null when there are none or the directory cannot be listed.
	 */
	static File getLatestCacheFile(URI location) {
		File f = null;
		final String s = prefix( location );
		File[] files = getCacheDirectory().listFiles( new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.startsWith(s) && name.endsWith(".zip"); //$NON-NLS-1$
			}
		});
		
		if( files != null ) {
			for( File candidate : files ) {
				if( f == null || f.lastModified() < candidate.lastModified() ) {
					f = candidate;
				}
			}
		}
	
		return f;
	}

	static File getCacheFile(URI location, String checksum) {
		return new File( getCacheDirectory(), prefix(location) + checksum + ".zip" ); //$NON-NLS-1$
	}
	
	static void deleteOthers(final URI location, File f) {
		final String s = prefix( location );
		File[] files = getCacheDirectory().listFiles( new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.startsWith(s) && name.endsWith(".zip"); //$NON-NLS-1$
			}
		});
		for( File g : files ) {
			if( f == null || f.equals(g) == false ) {
				g.delete();
			}
		}
	}

	static String prefix(URI location) {
		// Integer.toHexString treats the hash as unsigned, so a negative hash gives eight hex
		// digits with no minus sign. The trailing "_" separates the hash from the checksum.
		return "updatesite_" + Integer.toHexString( location.hashCode() ) + "_"; //$NON-NLS-1$
	}

	static File getCacheDirectory() {
		File directory = new File( PulseClientPaths.getInstance().getConfigurationDirectory(), STORAGE_DIRECTORY_SUFFIX );
		if( directory.exists() == false ) {
			directory.mkdirs();
		}
		return directory;
	}
	
	public void refreshIfNeeded( URI[] locations, boolean aggressive, IProgressMonitor monitor ) {
		if( enabled == false ) return;
		
		Set<URI> locationsToSync = new TreeSet<URI>();
		synchronized (locationsChecked) {
			for (URI uri : locations) {
				if( PulseURIUtil.isRemote( uri ) == false ) {
					continue;
				}
				if( locationsChecked.contains(uri) == false ) {
					locationsToSync.add( uri );
				} else if( aggressive ) {
					locationsToSync.add( uri );
				}
			}	
		}
		if( locationsToSync.isEmpty() == false ) {
			log.log( Level.INFO, "Refreshing meta for {0}", locationsToSync );
			refreshLocations( locationsToSync.toArray( new URI [ locationsToSync.size() ] ), monitor);
		}
	}
	
	public UpdateSiteCacheEntry getUpdateSiteForP2RepositoryLoad( URI location, IProgressMonitor monitor ) {
		String lastSegment = URIUtil.lastSegment(location);
		// A URI that names one of the metadata files is moved up to its directory, so the
		// cache is keyed by the site root.
		if( siteSuffixes.contains(lastSegment) ) {
			location = URIUtil.append( location, "./.." ); //$NON-NLS-1$
		}
		// While this call runs, isP2LoadingLocation reports the site, in the form the workers
		// download it under, as being loaded by p2.
		URI site = PulseURIUtil.normalize(HostnameReplacementServices.replaceHostnameIfNeeded(location));
		locationsBeingLoadedByP2.add(site);
		try {
			return getUpdateSite(location, monitor);
		} finally {
			locationsBeingLoadedByP2.remove(site);
		}
	}
	
	public boolean isP2LoadingLocation( URI location ) {
		return locationsBeingLoadedByP2.contains(location);	
	}

	void siteProcessed(URI location) {
		// The site is marked checked before its request is removed, so no lookup sees it as
		// neither.
		synchronized (locationsChecked) {
			locationsChecked.add( location );
		}
		synchronized (outstandingRequests) {
			outstandingRequests.remove(location);
		}
	}

	/**
	 * If a request already exists for this location, it is returned as is. A new child request has
	 * no caller of its own and is marked checked at once.
	 */
	UpdateSiteCacheRequest createChildRequest(URI location, Collection<UpdateSiteCacheRequest> current) {
		UpdateSiteCacheRequest request;
		synchronized (outstandingRequests) {
			UpdateSiteCacheRequest existing = outstandingRequests.get(location);
			if( existing != null ) {
				return existing;
			}
			
			int defaultTimeout = DelegatingPropertyService.getInstance().getIntegerProperty( "com.privavik.pulse.client.refresh.update.sites.default.wait", new SystemOverrideScope(), 60 * 1000 );
			int newSiteTimeout = DelegatingPropertyService.getInstance().getIntegerProperty( "com.privavik.pulse.client.refresh.update.sites.new.site.wait", new SystemOverrideScope(), 5 * 60 * 1000 );
			
			request = new UpdateSiteCacheRequest( location, null, this, defaultTimeout, newSiteTimeout );
			outstandingRequests.put(location, request );
		}
		synchronized (locationsChecked) {
			locationsChecked.add( location );
		}
		log.log( Level.INFO, "Discovered client update site {" + location + "}" );
			
		UpdateSiteCacheRequest parentRequest = null;
		int bestDistance = Integer.MAX_VALUE;
		// The parent is the current request from which the child's relative path is shortest. A
		// null from makeRelative means the child is not under that location.
		for (UpdateSiteCacheRequest possibleParent : current) {
			URI fromParent = URIUtil.makeRelative(location, possibleParent.getLocation());
			if( fromParent == null ) {
				continue;
			}
			int length = fromParent.toString().length();
			if( length < bestDistance ) {
				bestDistance = length;
				parentRequest = possibleParent;
			}
		}
		
		if( parentRequest != null ) {
			// Callers still waiting on the parent also wait on the child, so their wait covers the
			// whole composite.
			for( UpdateSiteCacheRequest.WaitingCaller possibleDependent : parentRequest.getWaiters() ) {
				synchronized (possibleDependent) {
					if( possibleDependent.waitingFor.isEmpty() == false ) {
						request.addCallerWaiting(possibleDependent);
						possibleDependent.waitingFor.add(location);
					}
				}
			}
		}

		return request;
	}

	public void removeCacheFor( URI location ) {
		deleteOthers(location, null);
	}

	public static long getTimeOfLastDownload() {
		return timeOfLastDownload ;
	}

	/**
	 * The old instance is shut down before it is dropped, so its workers stop and its zips close.
	 */
	public static final synchronized void resetInstance() {
		if( INSTANCE != null ) {
			INSTANCE.shutdown();
			INSTANCE = null;
		}
	}

	public boolean isEnabled() {
		// Only "false", the default when unset, keeps the cache on; any other text disables it.
		return enabled && "false".equals( DelegatingPropertyService.getInstance().getStringProperty("delivery.disable.updateSiteCache", "false") );
	}
	
	public boolean isExcludedFromOptimization( URI location ) {
		String uriString = URIUtil.toUnencodedString(location);
		
		String providedExcludedSites = DelegatingPropertyService.getInstance().getStringProperty( 
				"com.privavik.pulse.server.update.sites.bypass.optimization", null );	
		
		// sites listed here always bypass the optimized meta
		if( providedExcludedSites != null ) {
			String[] excludedSites = providedExcludedSites.split( "," ); //$NON-NLS-1$
			for (String excludedSite : excludedSites) {
				if( uriString.equals(excludedSite) ) {
					return true;
				}
			}
		}
		
		String providedOptInSites = DelegatingPropertyService.getInstance().getStringProperty( 
				"com.privavik.pulse.server.update.sites.opt.in.optimization", null );	

		// when set, only sites listed here (a trailing * matches a prefix) use the optimized meta
		if( providedOptInSites == null ) {
			return false;
		}
		
		String[] optInSites = providedOptInSites.split( "," ); //$NON-NLS-1$
		for (String optInSite : optInSites) {
			// An entry such as "X*" matches any URI starting with "X". Without a "*", the match
			// must be exact.
			if( optInSite.endsWith( "*" ) ) {  //$NON-NLS-1$
				if( uriString.startsWith( optInSite.substring( 0, optInSite.length() - 1 ) ) ) {
					return false;
				}
			}
			if( uriString.equals(optInSite) ) {
				return false;
			}
			// The hostname-replaced form of each entry is also matched, so entries keep working
			// when hosts are rewritten.
			String replacementURL = HostnameReplacementServices.replaceHostnameIfNeeded( optInSite );
			if( replacementURL.equals( optInSite ) == false ) {
				if( replacementURL.endsWith( "*" ) ) {  //$NON-NLS-1$
					if( uriString.startsWith( replacementURL.substring( 0, replacementURL.length() - 1 ) ) ) {
						return false;
					}
				}
				if( uriString.equals( replacementURL ) ) {
					return false;
				}
			}
		}
		
		return true;
	}

	public boolean useLegacyMetaPolicy() {
		return DelegatingPropertyService.getInstance().getBooleanProperty( "com.privavik.pulse.common..use.legacy.meta.refresh.policy", Boolean.FALSE );
	}

	public void markRecentlyDownloaded( URI updateSite ) {
		synchronized (recentlyDownloaded) {
			recentlyDownloaded.add( updateSite );
		}
	}

	public void flushRecentlyDownloadedFromP2() {
		synchronized (recentlyDownloaded) {
			// Clearing p2's in-memory copies makes the next load read the newly downloaded
			// metadata. The set is emptied so each site is flushed once.
			if( recentlyDownloaded.isEmpty() ) return;
			
			P2Accessor.AbstractRepositoryManager_clearSpecificInMemoryRepos(
					(AbstractRepositoryManager)P2Provider.service(IArtifactRepositoryManager.class), recentlyDownloaded );
			P2Accessor.AbstractRepositoryManager_clearSpecificInMemoryRepos(
					(AbstractRepositoryManager)P2Provider.service(IMetadataRepositoryManager.class), recentlyDownloaded );
			
			recentlyDownloaded.clear();
		}
	}

}
