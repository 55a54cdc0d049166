// Stand-in for Atlassian UPM's PluginLicense (Confluence's Marketplace can't be had here): a licence's error and state.
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

public interface PluginLicense {
	Option<LicenseError> getError();

	boolean isActive();
}
