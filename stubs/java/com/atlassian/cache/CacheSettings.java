// Stand-in for Atlassian Cache's CacheSettings (Confluence can't be had here): size and expiry limits of a cache.
package com.atlassian.cache;

public class CacheSettings {
	private final int maxEntries;
	private final long expireAfterWriteMillis;

	CacheSettings(int maxEntries, long expireAfterWriteMillis) {
		this.maxEntries = maxEntries;
		this.expireAfterWriteMillis = expireAfterWriteMillis;
	}

	/** 0 means no limit. */
	public int getMaxEntries() {
		return maxEntries;
	}

	/** 0 means entries never expire. */
	public long getExpireAfterWriteMillis() {
		return expireAfterWriteMillis;
	}
}
