// Stand-in for Confluence's AbstractPage (the host program can't be had here): a page's id, title and storage-format body.
package com.atlassian.confluence.pages;

public abstract class AbstractPage {
	private final long id;
	private final String title;
	private String bodyAsString;

	public AbstractPage(long id, String title, String bodyAsString) {
		this.id = id;
		this.title = title;
		this.bodyAsString = bodyAsString;
	}

	public long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getBodyAsString() {
		return bodyAsString;
	}

	public void setBodyAsString(String bodyAsString) {
		this.bodyAsString = bodyAsString;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName().toLowerCase() + ": " + title;
	}
}
