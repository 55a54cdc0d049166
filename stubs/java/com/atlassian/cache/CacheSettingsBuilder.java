// Stand-in for Atlassian Cache's CacheSettingsBuilder (Confluence can't be had here): builds CacheSettings.
package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

public class CacheSettingsBuilder {
	private int maxEntries;
	private long expireAfterWriteMillis;

	/**
	 * This stub records nothing for remote(), while Atlassian Cache's builder marks the settings
	 * as a remote cache.
	 */
	public CacheSettingsBuilder remote() {
		return this;
	}

	public CacheSettingsBuilder maxEntries(int maxEntries) {
		this.maxEntries = maxEntries;
		return this;
	}

	public CacheSettingsBuilder expireAfterWrite(long expireAfter, TimeUnit unit) {
		this.expireAfterWriteMillis = unit.toMillis(expireAfter);
		return this;
	}

	public CacheSettings build() {
		return new CacheSettings(maxEntries, expireAfterWriteMillis);
	}
}
