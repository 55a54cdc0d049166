/*
 * Renders Google Calendar events for the calendar-id parameter with the shared browser template.
 * After the base class fills the context, it asks a new GoogleCalendarConnection for upcoming
 * events and adds them under the events key.
 */
package com.bravelix.calendars.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.calendars.google.model.GoogleCalendarConnection;
import com.bravelix.calendars.plugin.EventCalendarConnection;
import com.bravelix.core.macros.BravelixMacroContext;

import java.util.Map;

/*
 * Macro to display Google Events in either list or calendar view. The default is list view.
 * @see CalendarEventsBrowserMacro for possible macro parameters
 */
public class GoogleEventsBrowserMacro extends CalendarEventsBrowserMacro {
	public static final String MACRO_NAME = "google-events-browser";

	@Override
	public String execute(Map parameters, String body, ConversionContext conversionContext)
			throws MacroExecutionException {
		super.execute(parameters, body, conversionContext);
		BravelixMacroContext macroContext =
				initializeContext(parameters, body, conversionContext);
		EventCalendarConnection calendar = new GoogleCalendarConnection();
		macroContext.velocityContextAdd(VIEW_PARAM,
				macroContext.stringValue(VIEW_PARAM, DEFAULT_VIEW));
		// Uses the single calendar-id value as given, not the comma-separated list. The events are
		// limited by max-events and max-months, which default to 99 and 12.
		macroContext.velocityContextAdd(EVENTS, calendar.getFutureEvents(getCalendarId(macroContext),
				getMaxEvents(macroContext), getMaxMonths(macroContext)));
		return renderTemplate(TEMPLATE, macroContext);
	}
}
