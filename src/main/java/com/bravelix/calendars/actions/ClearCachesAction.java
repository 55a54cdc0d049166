/*
 * Administrator action that walks the shared list of calendar plugins and clears each one's cache;
 * validate adds an action error when the current user is not a Confluence administrator.
 */
package com.bravelix.calendars.actions;

import com.bravelix.calendars.plugin.CalendarIntegrations;
import com.bravelix.calendars.plugin.CalendarPlugin;
import com.bravelix.core.actions.BravelixActionSupport;
import com.bravelix.core.confluence.Confluence;

public class ClearCachesAction extends BravelixActionSupport {
	@Override
	public String execute() throws Exception {
		for (CalendarPlugin calendarPlugin : CalendarIntegrations.CALENDAR_PLUGINS) {
			calendarPlugin.clearCache();
		}
		return SUCCESS;
	}

	@Override
	public void validate() {
		super.validate();
		if (!Confluence.isConfluenceAdministrator()) {
			addActionError(getText("bravelix.config.insufficient.permissions"));
		}
	}
}
