/*
 * Lets an administrator view and change the username the event indexing job runs as. When no
 * username was bound from the request, getUsername loads the job's current one and caches it.
 * execute only reports whether that user exists, and setUser either rejects an unknown user or
 * saves it to the job.
 */
package com.bravelix.calendars.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.bravelix.calendars.jobs.EventIndexer;
import com.bravelix.core.confluence.Confluence;

public class CalendarsIndexerConfigureAction extends ConfluenceActionSupport {
	protected String username;

	/**
	 * An unknown user only adds an action error here; the result is still SUCCESS, so the page
	 * renders with the message.
	 */
	public String execute() throws Exception {
		if (Confluence.getConfluenceUser(getUsername()) == null) {
			addActionError("Invalid username.");
		}
		return SUCCESS;
	}

	public String getUsername() {
		// fall back to the indexer job's configured username when none is set
		if (username == null) {
			username = EventIndexer.getJobUsername();
		}
		return username;
	}

	public String setUser() throws Exception {
		if (Confluence.getConfluenceUser(getUsername()) == null) {
			addActionError("Invalid username.");
			return ERROR;
		}
		EventIndexer.setJobUsername(getUsername());
		return SUCCESS;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	@Override
	public void validate() {
		super.validate();
		if (!Confluence.isConfluenceAdministrator()) {
			addActionError(getText("bravelix.config.insufficient.permissions"));
		}
	}
}
