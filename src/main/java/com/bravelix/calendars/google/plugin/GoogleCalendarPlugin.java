/*
 * Supplies upcoming Google calendar events to the google-events-browser macro. getEvents reads the
 * calendar id and optional limits from the macro definition, then asks a new Google calendar
 * connection for future events within those limits. clearCache resets the shared Google cache.
 */
package com.bravelix.calendars.google.plugin;

import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.bravelix.calendars.google.model.GoogleCache;
import com.bravelix.calendars.google.model.GoogleCalendarConnection;
import com.bravelix.calendars.macros.CalendarEventsBrowserMacro;
import com.bravelix.calendars.plugin.CalendarPlugin;
import com.bravelix.calendars.plugin.Event;
import com.bravelix.calendars.plugin.EventCalendarConnection;
import com.bravelix.core.confluence.MacroParser;
import com.bravelix.core.util.BravelixList;

/*
 * Calendar plugin that supplies Google Calendar events for the google-events-browser macro.
 */
public class GoogleCalendarPlugin implements CalendarPlugin {
	@Override
	public void clearCache() {
		GoogleCache.CACHE.reset();
	}

	@Override
	public BravelixList<Event> getEvents(MacroDefinition macroDefinition) {
		String calendarId = MacroParser.getStringParameter(macroDefinition, "calendar-id");
		EventCalendarConnection calendar = new GoogleCalendarConnection();
		// Each limit starts at the browser macro's default and is replaced only when the macro
		// definition carries that parameter. For example, if max-events is present and max-months
		// is absent, only the month limit keeps its default.
		int maxEvents = CalendarEventsBrowserMacro.DEFAULT_MAX_EVENTS;
		if (MacroParser.hasParameter(macroDefinition, "max-events")) {
			maxEvents = MacroParser.getIntegerParameter(macroDefinition, "max-events");
		}
		int maxMonths = CalendarEventsBrowserMacro.DEFAULT_MAX_MONTHS;
		if (MacroParser.hasParameter(macroDefinition, "max-months")) {
			maxMonths = MacroParser.getIntegerParameter(macroDefinition, "max-months");
		}
		// The calendar id is passed exactly as it was read, together with both resolved limits.
		return calendar.getFutureEvents(calendarId, maxEvents, maxMonths);
	}

	@Override
	public String getMacroName() {
		return "google-events-browser";
	}
}
