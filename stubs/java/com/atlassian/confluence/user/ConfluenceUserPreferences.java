// Stand-in for Confluence's ConfluenceUserPreferences (the host program can't be had here): only a user's time zone.
package com.atlassian.confluence.user;

import com.atlassian.confluence.core.TimeZone;

public class ConfluenceUserPreferences {
	private final TimeZone timeZone;

	public ConfluenceUserPreferences(TimeZone timeZone) {
		this.timeZone = timeZone;
	}

	public TimeZone getTimeZone() {
		return timeZone;
	}
}
