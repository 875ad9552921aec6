package com.privavik.pulse2.model;

/**
 * State of a site's metadata in the Pulse server's cache, as reported in the server's index.
 */
public enum ServerCacheState {
	NEW_SITE,
	REFRESH_SCHEDULED,
	UP_TO_DATE,
	ALWAYS_FAIL_TO_CACHE
}
