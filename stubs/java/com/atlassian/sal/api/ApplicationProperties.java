// Stand-in for Atlassian SAL's ApplicationProperties (Confluence can't be had here): only the host's base URL.
package com.atlassian.sal.api;

public interface ApplicationProperties {
	String getBaseUrl();
}
