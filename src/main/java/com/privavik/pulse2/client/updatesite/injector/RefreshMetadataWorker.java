/*
 * Checks with the server whether cached metadata is current for a batch of update-site requests,
 * then routes each request. performWork marks the batch as checking, sends one combined request
 * and reads the zipped reply, whose index holds one updatesite element per site. Sites with new
 * content go to the shared download queue. Sites still waiting for a server refresh go back on the
 * refresh queue after a delay, and the rest are marked done. The temporary reply file is deleted
 * however the call ends.
 */
package com.privavik.pulse2.client.updatesite.injector;

import com.privavik.pulse.compatibility.URIUtil;
import com.privavik.pulse2.common.util.PulseURIUtil;
import com.privavik.pulse2.model.ServerCacheState;

import java.io.File;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.maynstall.common.util.MaynstallElements;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RefreshMetadataWorker extends AbstractUpdateSiteCacheWorker {

	/**
	 * Also passed to the base class; ScheduleLaterJob adds deferred requests back to it.
	 */
	private List<UpdateSiteCacheRequest> refreshQueue;
	/**
	 * Requests that need a metadata download are appended here under its lock, with notifyAll to
	 * wake any thread waiting on it.
	 */
	private List<UpdateSiteCacheRequest> downloadQueue;
	
	public RefreshMetadataWorker(UpdateSitesCacheService service, String name, List<UpdateSiteCacheRequest> refreshQueue,
			List<UpdateSiteCacheRequest> downloadQueue) {
		super(service, name, refreshQueue);
		this.refreshQueue = refreshQueue;
		this.downloadQueue = downloadQueue;
	}

	/**
	 * Copies the whole queue and then empties it, so one call takes the entire backlog as a single
	 * batch.
	 */
	@Override
	protected List<UpdateSiteCacheRequest> extractWorkFromQueue(List<UpdateSiteCacheRequest> queue) {
		List<UpdateSiteCacheRequest> list = new ArrayList<UpdateSiteCacheRequest>(queue);
		queue.clear();
		return list;
	}

	@Override
	protected void performWork(List<UpdateSiteCacheRequest> workToProcess) throws Exception {
		
		// Indexes the batch by location so each updatesite element in the reply can be matched to
		// its request; if two requests share a location, the later one wins.
		Map<URI, UpdateSiteCacheRequest> byLocation = new HashMap<URI, UpdateSiteCacheRequest>();
		for (UpdateSiteCacheRequest request : workToProcess) {
			byLocation.put(request.getLocation(), request);
		}
		
		log.log(Level.INFO, "Checking if metadata is up to date for {0}", workToProcess);
		
		for (UpdateSiteCacheRequest request : workToProcess) {
			request.stateOn = System.currentTimeMillis();
			request.state = UpdateSiteCacheRequest.RequestState.CHECK_META;
		}
		
		// A missing or empty reply ends the call with the states left at CHECK_META and nothing
		// queued or notified.
		File file = saveResponseToTemp(createRequest(workToProcess));
		if (!file.exists() || file.length() == 0) {
			return;
		}
		
		try {
			log.log(Level.INFO, "Received metadata update check of {0} bytes for {1}", 
					new Object[] { file.length(), workToProcess });
		
			for (UpdateSiteCacheRequest request : workToProcess) {
				request.stateOn = System.currentTimeMillis();
				request.state = UpdateSiteCacheRequest.RequestState.PROCESSING_META;
			}
			
			//extract received file and process
			ZipFile zip = new ZipFile(file);
			try {
				Document indexDoc = UpdateSitesCacheService.getIndexDoc(zip);
				MaynstallElements sites = MaynstallElements.findChildren( indexDoc.getDocumentElement(), "updatesite");
				
				Set<UpdateSiteCacheRequest> metaToDownload = new HashSet<UpdateSiteCacheRequest>();
				Set<UpdateSiteCacheRequest> scheduleLater = new HashSet<UpdateSiteCacheRequest>();
				try {
					for (Element element : sites) {
						// The id is normalized before lookup because the map is keyed by request
						// locations; a miss means the server reported a site that was not in this
						// batch.
						final URI elemLocation = PulseURIUtil.normalize(URIUtil.fromString(element.getAttribute("id")));
						UpdateSiteCacheRequest request = byLocation.get(elemLocation);
						boolean hasNewInfo = false;
						// For a site that was not requested, only new content counts; under status
						// need-meta it counts only if the server checksum differs from the local
						// one, so an equal checksum skips the site.
						if (request == null) {
							if (!hasNewContent(element)) {
								continue;
							} else {
								if("need-meta".equals(element.getAttribute("status"))) {
									String newChecksum = element.getAttribute("checksum");
									if (newChecksum != null && !newChecksum.equals(UpdateSitesCacheService.getChecksumForLocation(elemLocation))) {
										hasNewInfo = true;
									}
								} else {
									hasNewInfo = true;
								}

								if (!hasNewInfo) {
									continue;
								}								
							}
							// The extra site gets its own request, built with the batch's requests
							// passed along, so its metadata can be downloaded too.
							request = UpdateSitesCacheService.getInstance().createChildRequest(elemLocation, byLocation.values());
						} else if (hasNewContent(element)) {
							hasNewInfo = true;
						}
						
						if (hasNewInfo) {
							request.setSiteSize(UpdateSitesCacheService.getUpdateSiteSize(element));
							metaToDownload.add(request);
						} else {
							ServerCacheState state = UpdateSitesCacheService.getServerCacheState(element);
							// NEW_SITE first extends the deadline and then takes the
							// REFRESH_SCHEDULED path. There the request finishes only when its
							// wait has expired and the server is not mid-refresh; otherwise it is
							// retried later.
							switch (state) {
							case NEW_SITE:
								request.useExtendedTimeout();
								//continue as waiting for refresh
							case REFRESH_SCHEDULED:
								if (request.hasExpiredWaitTime() && !"being-refreshed".equals(element.getAttribute("status"))) {
									//enough waiting; accept what we have local
									log.log(Level.INFO, "Metadata considered up to date for {0}; accessing data available locally", request);
									request.notifyDone();
								} else {
									scheduleLater.add(request);
								}
								break;
							case UP_TO_DATE:
								log.log(Level.INFO, "Metadata is up to date for {0}", request);
								request.notifyDone();
								break;
							default:
								log.log(Level.INFO, MessageFormat.format("Metadata state for {0} is: {1}", request, 
										UpdateSitesCacheService.getServerCacheState(element)));
								// Any other state also finishes the request; the local cache is
								// dropped first when the server sets remove_client_cache.
								if ("true".equals(element.getAttribute("remove_client_cache"))) {
									UpdateSitesCacheService.getInstance().removeCacheFor(request.getLocation());
								}
								request.notifyDone();
								break;
							}
							// The argument list changes in place: only requests sent for download,
							// or ones the reply did not mention, stay in it.
							workToProcess.remove(request);
	
						}
					}
				} finally {
					// Queuing happens in finally, so requests sorted before a failure in the loop
					// are still downloaded or rescheduled.
					if (!metaToDownload.isEmpty()) {
						log.log(Level.INFO, "Scheduling download of metadata {0}", metaToDownload);
						synchronized (downloadQueue) {
							downloadQueue.addAll(metaToDownload);
							downloadQueue.notifyAll();
						}
					}
					if (!scheduleLater.isEmpty()) {
						log.log(Level.INFO, "Rescheduling retrieval of metadata for later for {0}", scheduleLater);
						Job job = new ScheduleLaterJob(refreshQueue, scheduleLater);
						// Skipped requests go back on the refresh queue after 5 seconds.
						job.schedule(5000);
					}
				}
				
			} finally {
				if (zip != null) {
					zip.close();
				}
			}
		} finally {
			if (file != null && file.exists()) {
				file.delete();
			}
		}
	}
	
	@Override
	protected String getAction() {
		return "sizing";
	}

	/**
	 * A system job, so the delayed requeue shows no progress to the user.
	 */
	private static final class ScheduleLaterJob extends Job {

		private List<UpdateSiteCacheRequest> refreshQueue;
		private Set<UpdateSiteCacheRequest> requestsToSchedule;

		public ScheduleLaterJob(List<UpdateSiteCacheRequest> refreshQueue, Set<UpdateSiteCacheRequest> requestsToSchedule) {
			super("schedule later");
			setSystem(true);
			setUser(false);
			this.refreshQueue = refreshQueue;
			this.requestsToSchedule = requestsToSchedule;
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			// Adding under the queue's lock and calling notifyAll wakes a thread waiting on that
			// queue to take the returned requests.
			synchronized(refreshQueue) {
				refreshQueue.addAll(requestsToSchedule);
				refreshQueue.notifyAll();
			}
			return Status.OK_STATUS;
		}
		
	}

}
