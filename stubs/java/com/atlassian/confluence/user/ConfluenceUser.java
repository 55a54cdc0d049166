// Stand-in for Confluence's ConfluenceUser (the host program can't be had here): a user, by name.
package com.atlassian.confluence.user;

public interface ConfluenceUser {
	String getName();
}
