// Stand-in for Confluence's Page (the host program can't be had here): the one kind of AbstractPage the host keeps.
package com.atlassian.confluence.pages;

public class Page extends AbstractPage {
	public Page(long id, String title, String bodyAsString) {
		super(id, title, bodyAsString);
	}
}
