/*
 * Serves Outlook calendar events to a calendar macro: it reads the macro's calendar-id and
 * optional limits, falls back to the events browser macro's default limits, and asks a new Outlook
 * connection for the future events. Clearing the cache resets the statically held Outlook cache
 * rather than any state of this instance.
 */
package com.bravelix.calendars.outlook.plugin;

import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.bravelix.calendars.macros.CalendarEventsBrowserMacro;
import com.bravelix.calendars.outlook.model.OutlookCache;
import com.bravelix.calendars.outlook.model.OutlookCalendarConnection;
import com.bravelix.calendars.plugin.CalendarPlugin;
import com.bravelix.calendars.plugin.Event;
import com.bravelix.calendars.plugin.EventCalendarConnection;
import com.bravelix.core.confluence.MacroParser;
import com.bravelix.core.util.BravelixList;

public class OutlookCalendarPlugin implements CalendarPlugin {

	@Override
	public void clearCache() {
		OutlookCache.CACHE.reset();
	}

	@Override
	public BravelixList<Event> getEvents(MacroDefinition macro) {
		String calendarId = MacroParser.getStringParameter(macro, "calendar-id");
		int maxEvents = CalendarEventsBrowserMacro.DEFAULT_MAX_EVENTS;
		int maxMonths = CalendarEventsBrowserMacro.DEFAULT_MAX_MONTHS;
		EventCalendarConnection calendar = new OutlookCalendarConnection();
		// Each limit is replaced only when the macro sets that parameter, so a macro with just
		// calendar-id uses both defaults.
		if (MacroParser.hasParameter(macro, "max-events")) {
			maxEvents = MacroParser.getIntegerParameter(macro, "max-events");
		}
		
		if (MacroParser.hasParameter(macro, "max-months")) {
			maxMonths = MacroParser.getIntegerParameter(macro, "max-months");
		}
		return calendar.getFutureEvents(calendarId, maxEvents, maxMonths);
	}

	@Override
	public String getMacroName() {
		// Identifies which macro this plugin handles.
		return "outlook-events-browser";
	}

}
