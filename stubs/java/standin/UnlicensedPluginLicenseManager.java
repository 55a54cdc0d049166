// Stand-in Marketplace licence manager (Confluence's UPM can't be had here): always answers "no licence".
package standin;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public class UnlicensedPluginLicenseManager implements PluginLicenseManager {
	@Override
	public Option<PluginLicense> getLicense() {
		return Option.none();
	}
}
