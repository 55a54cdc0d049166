// Stand-in for Confluence's PermissionManager (the host program can't be had here): only the administrator check.
package com.atlassian.confluence.security;

import com.atlassian.confluence.user.ConfluenceUser;

public interface PermissionManager {
	boolean isConfluenceAdministrator(ConfluenceUser user);
}
