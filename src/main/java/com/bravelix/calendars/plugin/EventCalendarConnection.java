package com.bravelix.calendars.plugin;

import com.bravelix.core.util.BravelixList;

import java.io.File;

public interface EventCalendarConnection {
	/**
	 * Gets a single event of a calendar.
	 * @param calendarId - may be null for cache implementations
	 */
	public Event getEvent(String calendarId, String eventId);
	/**
	 * The Outlook plugin passes the macro's calendar-id here, with limits falling back to the
	 * events browser macro defaults.
	 */
	public BravelixList<Event> getFutureEvents(String calendarId, int maxEventsToReturn, int maxMonthsToLookAhead);
	public void writeIcsFile(File icsFile, String calendarId, String eventId);
}
