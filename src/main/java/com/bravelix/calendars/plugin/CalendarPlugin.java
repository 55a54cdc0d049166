package com.bravelix.calendars.plugin;

import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.bravelix.core.util.BravelixList;

public interface CalendarPlugin {
	/** Clears any cached calendar data held by the plugin. */
	void clearCache();

	/** @return BravelixList of Events given MacroDefinition macro. */
	BravelixList<Event> getEvents(MacroDefinition macro);

	/** @return name of the macro this plugin handles. */
	String getMacroName();
}
