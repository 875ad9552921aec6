/*
 * Tracks one update-site location through a cache refresh: its state and when it entered it, its
 * deadlines, and the callers blocked on it. notifyDone finishes the request once, removes the
 * location from each waiting caller's set and wakes that caller. addCallerWaiting releases a
 * caller at once if the request is already done. Equality and hashing use only the location, so
 * sets and maps treat two requests for the same site as one.
 */
package com.privavik.pulse2.client.updatesite.injector;

import com.privavik.pulse.compatibility.URIUtil;

import java.net.URI;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpdateSiteCacheRequest {

	private final URI location;

	private final Set<WaitingCaller> callersWaiting;
	
	public static final class WaitingCaller {
		/**
		 * Callers are woken through this object's monitor, and each wake-up follows removal of one
		 * location, so an empty set means every awaited location has been processed.
		 */
		public Set<URI> waitingFor = new HashSet<URI>();
	}

	private volatile boolean isDone = false;

	private UpdateSitesCacheService updateSitesCacheService;
	
	/**
	 * Absolute times in milliseconds; for example, finalRequestIn of 10000 at now 1000 gives
	 * 11000.
	 */
	private long finalRequestAfter;
	private long finalRequestAfterExtended;
	
	public enum RequestState {
		SCHEDULED("scheduled"),
		CHECK_META("checking"),
		PROCESSING_META("processing"),
		DOWNLOAD_META("downloading"),
		RECEIVING_META("receiving"),
		DONE("done");
		
		private String label;
		RequestState(String label) {
			this.label = label;
		}
		
		public String getLabel() {
			return label;
		}
	}
	
	public RequestState state = RequestState.SCHEDULED;
	public long stateOn = System.currentTimeMillis();
	
	protected long siteSize;
	
	public UpdateSiteCacheRequest(URI location, WaitingCaller initialWaitingCaller,
			UpdateSitesCacheService updateSitesCacheService, long finalRequestIn, long finalRequestInExtended) {
		if (location.toString().length() == 0) {
			throw new IllegalArgumentException("Attempting to add an empty URI as a request");
		}
		this.location = location;
		this.siteSize = 0;
		this.updateSitesCacheService = updateSitesCacheService;
		long now = System.currentTimeMillis();
		this.finalRequestAfter = now + finalRequestIn;
		this.finalRequestAfterExtended = now + finalRequestInExtended;
		this.callersWaiting = new HashSet<UpdateSiteCacheRequest.WaitingCaller>();
		if (initialWaitingCaller != null) {
			callersWaiting.add(initialWaitingCaller);
		}
	}
	
	/**
	 * isDone is set under the callersWaiting lock, together with the clearing, so addCallerWaiting
	 * either sees it set or adds the caller before the loop runs.
	 */
	public void notifyDone() {
		if (isDone) {
			return;
		}
		stateOn = System.currentTimeMillis();
		state = RequestState.DONE;
		updateSitesCacheService.siteProcessed(location);
		synchronized (callersWaiting) {
			for (WaitingCaller waitingCaller : callersWaiting) {
				synchronized (waitingCaller) {
					// A missing location is only logged; the caller is still woken.
					if (!waitingCaller.waitingFor.remove(location)) {
						Logger.getLogger(UpdateSiteCacheRequest.class.getName()).log(Level.INFO, "Unable to find {0} in list of pending locations; duplicate notification possible",
								new Object[] { location, waitingCaller });
					}
					waitingCaller.notify();
				}
			}
			callersWaiting.clear();
			isDone = true;
		}
	}

	public void addCallerWaiting(WaitingCaller waitingCaller) {
		synchronized (callersWaiting) {
			if (isDone) {
				synchronized (waitingCaller) {
					waitingCaller.waitingFor.remove(location);
					waitingCaller.notify();
				}
			} else {
				callersWaiting.add(waitingCaller);
			}
		}
	}	
	
	public URI getLocation() {
		return location;
	}
	
	public long getSiteSize() {
		return siteSize;
	}

	public void setSiteSize(long siteSize) {
		this.siteSize = siteSize;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((location == null) ? 0 : location.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		UpdateSiteCacheRequest other = (UpdateSiteCacheRequest) obj;
		if (location == null) {
			if (other.location != null)
				return false;
		} else if (!location.equals(other.location))
			return false;
		return true;
	}

	public boolean hasExpiredWaitTime() {
		if (System.currentTimeMillis() > finalRequestAfter) {
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		// The size is appended only when known, for example location:2048.
		if (siteSize > 0) {
			return URIUtil.toUnencodedString(location) + ":" + siteSize;
		} else {
			return URIUtil.toUnencodedString(location);
		}
	}

	/**
	 * Swaps in the extended deadline, so hasExpiredWaitTime and isConsideredLost both wait longer.
	 */
	public void useExtendedTimeout() {
		this.finalRequestAfter = this.finalRequestAfterExtended;
	}

	public Collection<WaitingCaller> getWaiters() {
		Collection<WaitingCaller> list;
		synchronized (callersWaiting) {
			list = new HashSet<WaitingCaller>(callersWaiting);
		}
		return list;
	}

	/**
	 * DOWNLOAD_META and DONE are never lost, and RECEIVING_META is lost after 60 s in that state.
	 * Any other state is lost 30 s past the deadline, so a deadline of 11000 means lost after
	 * 41000.
	 */
	public boolean isConsideredLost() {
		switch (state) {
		case DOWNLOAD_META:
			return false;
		case RECEIVING_META:
			if (System.currentTimeMillis() - stateOn > 60* 1000) {
				return true;
			}
			return false;
		case DONE:
			return false;
		default:
			if (System.currentTimeMillis() > (finalRequestAfter + 30*1000)) {
				return true;
			}
			return false;
		}
	}

	public boolean isDone() {
		return isDone;
	}
	
	
}
