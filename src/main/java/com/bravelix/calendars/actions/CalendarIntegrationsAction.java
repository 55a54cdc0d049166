/*
 * Base class for Confluence actions that need to report licensing: the license manager is injected
 * through the setter, and isLicensed passes it to the shared static license check.
 */
package com.bravelix.calendars.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.bravelix.calendars.plugin.CalendarIntegrations;

public abstract class CalendarIntegrationsAction extends ConfluenceActionSupport {
	protected PluginLicenseManager pluginLicenseManager;

	public PluginLicenseManager getPluginLicenseManager() {
		return pluginLicenseManager;
	}

	public boolean isLicensed() {
		return CalendarIntegrations.isLicensed(getPluginLicenseManager());
	}

	public void setPluginLicenseManager(PluginLicenseManager pluginLicenseManager) {
		this.pluginLicenseManager = pluginLicenseManager;
	}
}
