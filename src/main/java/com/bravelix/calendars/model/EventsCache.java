/*
 * Base for event caches that build string keys from a calendar id, result limit and month span. It
 * creates a Confluence-managed cache with a loader for misses and reads through it, clearing
 * everything and retrying once when a read throws. Subclasses supply the cache through getCache,
 * and the key format must match what AbstractCacheLoader.initializeFromCacheKey parses.
 */
package com.bravelix.calendars.model;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheSettingsBuilder;
import com.bravelix.calendars.plugin.Event;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixList;

import java.util.concurrent.TimeUnit;

public abstract class EventsCache
	{
	/**
	 * Separator that AbstractCacheLoader splits keys on, so both sides must use this same value.
	 */
	protected static final String DELIM = ":::";
	protected Cache<String, BravelixList<Event>> cache;


	/*
	===========================================================================
	Main
	===========================================================================
	*/

	protected String cacheKey(String id, int maxResults, int maxMonths)
		{
		// For id "team", 50 results and 3 months the key is "team:::50:::3".
		return id + DELIM + maxResults + DELIM + maxMonths;
		}

	/* ......................................................................... */

	protected Cache createCache(String key, CacheLoader cacheLoader)
		{
		// The cache name is the localized text for key. Entries are capped at 1000 and expire five
		// minutes after being written, so events can be up to five minutes old.
		return Confluence
			.getCacheManager()
			.getCache(
				Confluence.getText(key),
				cacheLoader,
				new CacheSettingsBuilder()
					.remote()
					.maxEntries(1000)
					.expireAfterWrite(5, TimeUnit.MINUTES)
					.build());
		}

	/* ......................................................................... */

	// Consumers of this cache should implement a more readable get
	// method. E.g., get(calendarId, maxResults, maxMonths)

	public BravelixList<Event> get(String id, int maxResults, int maxMonths)
		{
		try
			{
			// On a miss the cache runs its loader with this key.
			return getCache().get(cacheKey(id, maxResults, maxMonths));
			}
		catch (Exception ex)
			{
			// Clear the cache and try loading once more
			getCache().removeAll();
			// Every entry is dropped before the second attempt, and an exception from this read
			// reaches the caller.
			return getCache().get(cacheKey(id, maxResults, maxMonths));
			}
		}

	/* ......................................................................... */
	
	abstract protected Cache<String, BravelixList<Event>> getCache();

	/* ......................................................................... */
	
	public synchronized void reset()
		{
		getCache().removeAll();
		}
	}
