/*
 * Base for cache loaders of calendar events whose cache key packs a calendar id, a result limit
 * and a month span. initializeFromCacheKey unpacks a key built by EventsCache.cacheKey into the
 * protected fields. It also derives a date window from today to maxMonths ahead, and the getters
 * expose all of these to subclasses doing the load.
 */
package com.bravelix.calendars.model;

import com.atlassian.cache.CacheLoader;
import com.bravelix.calendars.plugin.Event;
import com.bravelix.core.util.BravelixDate;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixNumber;
import com.bravelix.core.util.BravelixString;

import java.util.Calendar;
import java.util.Date;

public abstract class AbstractCacheLoader implements CacheLoader<String, BravelixList<Event>>
	{
	protected String calendarId;
	protected int maxResults;
	protected int maxMonths;
	protected Date start;
	protected Date stop;

	/*
	===========================================================================
	Getters
	===========================================================================
	*/

	public String getCalendarId() { return this.calendarId; }

	/* ......................................................................... */

	public int getMaxMonths() { return this.maxMonths; }

	/* ......................................................................... */

	public int getMaxResults() { return this.maxResults; }

	/* ......................................................................... */

	public Date getStart() { return this.start; }

	/* ......................................................................... */

	public Date getStop() { return this.stop; }

	/*
	===========================================================================
	Initialization
	===========================================================================
	*/

	// String cacheKey = id + DELIM + maxResults + DELIM + maxMonths

	public void initializeFromCacheKey(String cacheKey)
		{
		// Splits on the separator shared with EventsCache. The key "team:::50:::3" gives
		// calendarId "team", maxResults 50 from the second piece and maxMonths 3 from the last
		// piece.
		BravelixList<String> bits = BravelixString.split(cacheKey, EventsCache.DELIM);
		this.calendarId = bits.first();
		this.maxResults = BravelixNumber.integerValue(bits.get(1));
		this.maxMonths = BravelixNumber.integerValue(bits.last());

		// start is fixed from one getToday result. stop shifts a second Calendar by maxMonths, and
		// Calendar.add clamps the day when the target month is shorter, so January 31 plus one
		// month lands on the last day of February.
		this.start = BravelixDate.getToday().getTime();
		Calendar monthsFromNow = BravelixDate.getToday();
		monthsFromNow.add(Calendar.MONTH, this.maxMonths);
		this.stop = monthsFromNow.getTime();
		}
	}
