/*
 * Keeps Outlook calendar events in a named Atlassian cache and fills each entry on demand through
 * one shared loader. A cache key packs a calendar ID, a result limit and a month count. On a miss,
 * the loader splits the key and looks up the calendar. It then reads that calendar's events from
 * the getToday moment to that many months later with OutlookEventReader and converts them with
 * OutlookCalendarConnection.eventsFrom. If any of this fails, the failure is logged and the key
 * gets an empty list instead of an exception.
 */
package com.bravelix.calendars.outlook.model;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.bravelix.calendars.model.EventsCache;
import com.bravelix.calendars.plugin.Event;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.util.BravelixDate;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixNumber;
import com.bravelix.core.util.BravelixString;

import java.util.Calendar;
import java.util.Date;

import javax.annotation.Nonnull;

@SuppressWarnings({ "rawtypes" })
public class OutlookCache extends EventsCache {

    // Single shared instance through which callers reach the events cache.
    public static final OutlookCache CACHE = new OutlookCache();
    // One loader serves every key because it holds no state of its own.
    protected static final OutlookCacheLoader CACHE_LOADER = new OutlookCacheLoader();

    @Override
    protected Cache<String, BravelixList<Event>> getCache() {
        // The cache is created by createCache on the first call, and the same object is returned
        // on every later call.
        if (cache == null) {
            cache = createCache("com.bravelix.calendars.outlook.events.cache", CACHE_LOADER);
        }
        return cache;
    }

    protected static class OutlookCacheLoader implements CacheLoader<String, BravelixList<Event>> {

        @Override
        @Nonnull
        public BravelixList<Event> load(@Nonnull String cacheKey) {
            try {
                // Cache key layout: calendarId:::maxResults:::maxMonths
                BravelixList<String> bits = BravelixString.split(cacheKey, ":::");
                String id = bits.first();
                OutlookCalendar calendar = OutlookCalendar.forCalendarId(id);
                int maxResults = BravelixNumber.integerValue(bits.get(1));
                // For a three-part key, last() is the third part.
                int maxMonths = BravelixNumber.integerValue(bits.last());
                
                Date start = BravelixDate.getToday().getTime();
                Calendar monthsFromNow = BravelixDate.getToday();
                // Example: with maxMonths 2, stop is two calendar months after start, so a key
                // ending in :::2 covers today plus the next two months.
                monthsFromNow.add(Calendar.MONTH, maxMonths);
                Date stop = monthsFromNow.getTime();
                
                OutlookEventReader eventsReader = new OutlookEventReader(calendar);
                BravelixList<com.microsoft.graph.models.Event> events = eventsReader.getEvents(start, stop);
                return OutlookCalendarConnection.eventsFrom(calendar, events);
            } catch (Exception ex) {
                // Catching every Exception means one unreadable calendar cannot break the cache,
                // and the caller still gets a list for that key.
                BravelixLog.logError("Couldn't read Outlook events for " + cacheKey, ex);
                return new BravelixList<Event>();
            }
        }
    }
}
