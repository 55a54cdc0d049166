/*
 * Shared base for the calendar events browser macros. initializeContext runs the parent macro
 * setup and stops unless the plugin licence check passes. It then copies each macro parameter,
 * with its default, into the Velocity context under the key the templates read. Subclasses call it
 * from execute, add their own event or calendar data, and render a template with the returned
 * context. The Active Objects and licence manager fields are filled through setters and read
 * through getters.
 */
package com.bravelix.calendars.macros;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.TimeZone;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.bravelix.calendars.plugin.CalendarIntegrations;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.macros.BravelixMacroContext;
import com.bravelix.core.macros.BravelixNoBodyMacro;

import java.util.List;
import java.util.Map;

public abstract class CalendarEventsBrowserMacro extends BravelixNoBodyMacro {
	// General parameters
	public static final String CALENDAR_ID_PARAM = "calendar-id";
	public static final String VIEW_PARAM = "view";
	public static final String MAX_EVENTS_PARAM = "max-events";
	public static final String MAX_MONTHS_PARAM = "max-months";
	public static final String NO_EVENTS_MESSAGE_PARAM = "no-events-message";
	public static final String SHOW_ALL_TEXT_PARAM = "show-all-text";

	// Calendar view parameters
	protected static final String SHOW_SEARCH_FIELD_PARAM = "show-search-field";
	protected static final String SHOW_MONTH_PICKER_PARAM = "show-month-picker";
	protected static final String SHOW_LEGEND_PARAM = "show-legend";
	protected static final String MONTHS_IN_VIEW_PARAM = "months-in-view";

	// List view parameters
	protected static final String SIMPLE_SCROLLING_PARAM = "simple-scrolling";
	public static final String DESCRIPTION_LIMIT_PARAM = "description-limit";
	public static final String SCROLL_HEIGHT_PARAM = "scroll-height";
	public static final String TOP_MARGIN_PARAM = "top-margin";

	// Information internal to the macro
	public static final String DEFAULT_VIEW = "list";
	/**
	 * Used when max-events is not given.
	 */
	public static final int DEFAULT_MAX_EVENTS = 99;
	/**
	 * Used when max-months is not given.
	 */
	public static final int DEFAULT_MAX_MONTHS = 12;
	/**
	 * Upper bound for months-in-view. A larger requested value is reduced to this.
	 */
	public static final int MAX_SUPPORTED_MONTHS_IN_VIEW = 4;

	/**
	 * Velocity template that subclasses render unless they supply their own.
	 */
	protected static final String TEMPLATE =
			"calendar-integrations/templates/calendar-events-browser.vm";

	protected static final String CALENDARS = "calendars";

	protected static final String CALENDARS_MAP = "calendarMap";

	protected static final String EVENTS = "events";

	/**
	 * Velocity key for the sorted list of all time zones. It is added only when the macro has no
	 * timezone parameter.
	 */
	protected static final String ALL_TIME_ZONES = "timeZones";

	// Keys added to the velocity context
	protected static final String CALENDAR_ID = "calendarId";

	/**
	 * Read as a macro parameter in initializeContext and not written to the Velocity context.
	 */
	protected static final String TIMEZONE_PARAM = "timezone";

	protected static final String MAX_EVENTS = "maxEvents";

	protected static final String MAX_MONTHS = "maxMonths";

	protected static final String NO_EVENTS_MESSAGE = "noEventsMessage";

	protected static final String SHOW_ALL_TEXT = "showAllText";

	// Calendar view keys
	protected static final String SHOW_SEARCH_FIELD = "showSearchField";

	protected static final String SHOW_MONTH_PICKER = "showMonthPicker";

	protected static final String SHOW_LEGEND = "showLegend";

	protected static final String MONTHS_IN_VIEW = "monthsInView";

	// List view keys
	protected static final String SIMPLE_SCROLLING = "simpleScrolling";

	protected static final String DESCRIPTION_LIMIT = "descriptionLimit";

	protected static final String SCROLL_HEIGHT = "scrollHeight";

	protected static final String TOP_MARGIN = "topMargin";

	protected PluginLicenseManager pluginLicenseManager;

	protected ActiveObjects activeObjects;

	public ActiveObjects getActiveObjects() {
		return activeObjects;
	}

	protected String getCalendarId(BravelixMacroContext macroContext) {
		return macroContext.stringValue(CALENDAR_ID_PARAM);
	}

	/**
	 * Splits the calendar-id parameter on commas, so one macro can name several calendars.
	 */
	protected List<String> getCalendarIds(BravelixMacroContext macroContext) {
		return macroContext.commaSeparatedListValue(CALENDAR_ID_PARAM);
	}

	protected int getMaxEvents(BravelixMacroContext macroContext) {
		return macroContext.integerValue(MAX_EVENTS_PARAM, DEFAULT_MAX_EVENTS);
	}

	protected int getMaxMonths(BravelixMacroContext macroContext) {
		return macroContext.integerValue(MAX_MONTHS_PARAM, DEFAULT_MAX_MONTHS);
	}

	public PluginLicenseManager getPluginLicenseManager() {
		return pluginLicenseManager;
	}

	/**
	 * Builds a fresh macro context from the raw parameters and throws MacroExecutionException when
	 * the plugin is unlicensed. It returns the context so the caller can add to it and render it.
	 */
	public BravelixMacroContext initializeContext(Map parameters, String body,
			final ConversionContext conversionContext) throws MacroExecutionException {
		super.execute(parameters, body, conversionContext);
		if (!(isLicensed())) {
			throw new MacroExecutionException("Bravelix Calendar Integrations is not licensed.");
		}
		BravelixMacroContext macroContext =
				new BravelixMacroContext(parameters, body, conversionContext);
		macroContext.velocityContextAdd(CALENDAR_ID, macroContext.stringValue(CALENDAR_ID_PARAM));
		macroContext.velocityContextAdd(VIEW_PARAM,
				macroContext.stringValue(VIEW_PARAM, DEFAULT_VIEW));
		// The time zone choices are only needed when the macro does not fix a time zone.
		if (!(macroContext.hasStringValue(TIMEZONE_PARAM))) {
			macroContext.velocityContextAdd(ALL_TIME_ZONES, TimeZone.getSortedTimeZones());
		}
		macroContext.velocityContextAdd(MAX_EVENTS, getMaxEvents(macroContext));
		macroContext.velocityContextAdd(MAX_MONTHS, getMaxMonths(macroContext));
		// The no-events and show-all texts fall back to localized messages when the author does
		// not give them.
		macroContext.velocityContextAdd(
				NO_EVENTS_MESSAGE,
				macroContext.stringValue(NO_EVENTS_MESSAGE_PARAM,
						Confluence.getText("com.bravelix.calendars.no.events.found")));
		macroContext.velocityContextAdd(SHOW_ALL_TEXT,
				macroContext.stringValue(SHOW_ALL_TEXT_PARAM,
						Confluence.getText("com.bravelix.calendars.show.all")));

		// Calendar view settings
		macroContext.velocityContextAdd(SHOW_SEARCH_FIELD,
				macroContext.booleanValue(SHOW_SEARCH_FIELD_PARAM));
		macroContext.velocityContextAdd(SHOW_MONTH_PICKER,
				macroContext.booleanValue(SHOW_MONTH_PICKER_PARAM));
		macroContext.velocityContextAdd(SHOW_LEGEND, macroContext.booleanValue(SHOW_LEGEND_PARAM));
		macroContext.velocityContextAdd(SIMPLE_SCROLLING,
				macroContext.booleanValue(SIMPLE_SCROLLING_PARAM));
		// Defaults to 1 and is capped. A months-in-view of 6 gives min(4, 6) = 4, while 2 stays 2.
		int monthsInView =
				Math.min(MAX_SUPPORTED_MONTHS_IN_VIEW,
						macroContext.integerValue(MONTHS_IN_VIEW_PARAM, 1));
		macroContext.velocityContextAdd(MONTHS_IN_VIEW, monthsInView);

		// List view settings
		macroContext.velocityContextAdd(DESCRIPTION_LIMIT,
				macroContext.integerValue(DESCRIPTION_LIMIT_PARAM));
		macroContext.velocityContextAdd(SCROLL_HEIGHT,
				macroContext.pixelSize(SCROLL_HEIGHT_PARAM));
		macroContext.velocityContextAdd(TOP_MARGIN, macroContext.integerValue(TOP_MARGIN_PARAM));
		return macroContext;
	}

	/**
	 * Delegates to the shared plugin licence check, using the injected licence manager.
	 */
	public boolean isLicensed() {
		return CalendarIntegrations.isLicensed(getPluginLicenseManager());
	}

	public void setActiveObjects(ActiveObjects activeObjects) {
		this.activeObjects = activeObjects;
	}

	public void setPluginLicenseManager(PluginLicenseManager pluginLicenseManager) {
		this.pluginLicenseManager = pluginLicenseManager;
	}
}
