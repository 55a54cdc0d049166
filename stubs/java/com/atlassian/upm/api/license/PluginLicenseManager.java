// Stand-in for Atlassian UPM's PluginLicenseManager (Confluence's Marketplace can't be had here): the plug-in's licence, if any.
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public interface PluginLicenseManager {
	Option<PluginLicense> getLicense();
}
