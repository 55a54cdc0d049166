/*
 * Holds the shared setup for the calendar integrations: the registered plugin list, the home
 * directory name and a license check.
 */
package com.bravelix.calendars.plugin;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.bravelix.calendars.google.plugin.GoogleCalendarPlugin;
import com.bravelix.calendars.outlook.plugin.OutlookCalendarPlugin;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.core.util.BravelixList;

import java.io.File;

public class CalendarIntegrations {

	final protected static String CALENDAR_INTEGRATIONS_HOME_DIRECTORY = "calendar-integrations";	
	/**
	 * Built once when the class loads, holding one Google and one Outlook plugin instance that
	 * every caller shares.
	 */
	public final static BravelixList<CalendarPlugin> CALENDAR_PLUGINS = new BravelixList<CalendarPlugin>(
			new GoogleCalendarPlugin(), new OutlookCalendarPlugin());

	public static File homeDirectory() {
		return BravelixFile.getBravelixFile(CALENDAR_INTEGRATIONS_HOME_DIRECTORY);
	}	

	/**
	 * Returns true only when a license is present, carries no error and is active; a missing
	 * license or any error gives false.
	 */
	public static boolean isLicensed(PluginLicenseManager pluginLicenseManager) {
		if (pluginLicenseManager.getLicense().isDefined()) {
			PluginLicense license = pluginLicenseManager.getLicense().get();
			if (license.getError().isDefined()) {
				return false;
			} else {
				return license.isActive();
			}
		}
		return false;
	}	
}
