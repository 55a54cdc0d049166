/*
 * Renders a month view of one or more Outlook calendars named in the comma-separated calendar-id
 * parameter. It builds the base context and, when licensed, resolves the ids into a list and a map
 * of calendars. Both go into the Velocity context before its own loader template is rendered.
 */
package com.bravelix.calendars.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.calendars.outlook.model.OutlookCalendar;
import com.bravelix.calendars.plugin.CalendarIntegrations;
import com.bravelix.core.macros.BravelixMacroContext;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixMap;

import java.util.List;
import java.util.Map;

/*
 * Macro to display Outlook Events in a month view.
 * @see CalendarEventsBrowserMacro for possible macro parameters
 */
public class OutlookEventsMonthViewMacro extends CalendarEventsBrowserMacro {
	/**
	 * Loader template used in place of the shared TEMPLATE.
	 */
	protected static final String OVERRIDE_TEMPLATE =
			"calendar-integrations/templates/outlook-month-view-loader.vm";

	public static final String MACRO_NAME = "outlook-events-month-view";

	@Override
	public String execute(Map parameters, String body, ConversionContext conversionContext)
			throws MacroExecutionException {
		super.execute(parameters, body, conversionContext);
		BravelixMacroContext macroContext =
				initializeContext(parameters, body, conversionContext);
		if (CalendarIntegrations.isLicensed(getPluginLicenseManager())) {
			List<String> calendarIds = getCalendarIds(macroContext);
			BravelixList<OutlookCalendar> calendars = null;
			// Any failure while building the list is rethrown as MacroExecutionException carrying
			// only the original message, so the macro reports an error instead of rendering.
			try {
				calendars = OutlookCalendar.calendarsFromIds(calendarIds);
			} catch (Exception ex) {
				throw new MacroExecutionException(ex.getMessage());
			}
			// The map is built outside the try, so a failure here propagates unchanged.
			BravelixMap<String, OutlookCalendar> calendarMap =
					OutlookCalendar.calendarMapFromIds(calendarIds);
			macroContext.velocityContextAdd(CALENDARS, calendars);
			macroContext.velocityContextAdd(CALENDARS_MAP, calendarMap);
		}
		return renderTemplate(OVERRIDE_TEMPLATE, macroContext);
	}
}
