// Stand-in for Confluence's UserAccessor (the host program can't be had here): finds users and their preferences.
package com.atlassian.confluence.user;

import java.util.List;

public interface UserAccessor {
	ConfluenceUser getUserByName(String name);

	List<String> getUserNames();

	ConfluenceUserPreferences getConfluenceUserPreferences(ConfluenceUser user);
}
