/*
 * Caches Google Calendar events per key in one shared instance. On a miss the loader reads the
 * key, fetches the matching events from the Google Calendar API and converts them to plugin
 * events. Any failure gives an empty list instead.
 */
package com.bravelix.calendars.google.model;

import com.atlassian.cache.Cache;
import com.bravelix.calendars.model.AbstractCacheLoader;
import com.bravelix.calendars.model.EventsCache;
import com.bravelix.calendars.plugin.Event;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.util.BravelixList;
import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.model.Events;

import javax.annotation.Nonnull;

public class GoogleCache extends EventsCache {

	public static final GoogleCache CACHE = new GoogleCache();

	@Override
	protected Cache<String, BravelixList<Event>> getCache() {
		// The cache is built lazily on first request, with the Google loader attached at that
		// point.
		if (null == cache) {
			cache = createCache("com.bravelix.calendars.google.events.cache", new GoogleCacheLoader());
		}
		return cache;
	}

	protected static class GoogleCacheLoader extends AbstractCacheLoader {

		@Override
		@Nonnull
		public BravelixList<Event> load(@Nonnull String cacheKey) {
			try {
				// Runs before the query so that getCalendarId, getStart and getStop below reflect
				// this key.
				this.initializeFromCacheKey(cacheKey);
				// setSingleEvents(true) expands recurring events into their instances, which the
				// Google API requires for ordering by startTime; results are capped at maxResults
				// inside the start to stop window.
				Events eventList = GoogleCalendarConnection.getGoogleAPI(getCalendarId()).events().list(getCalendarId()).setSingleEvents(true).setOrderBy("startTime").setMaxResults(maxResults).setTimeMin(new DateTime(getStart())).setTimeMax(new DateTime(getStop())).execute();
				return GoogleCalendarConnection.eventsFrom(getCalendarId(), eventList);
			} catch (Exception ex) {
				BravelixLog.logError("Couldn't read Google events for " + getCalendarId(), ex);
			}
			return new BravelixList<Event>();
		}
	}

}
