/*
 * Confluence administrator action for the Google calendar records kept through Active Objects.
 * Request parameters bind to name, calendarId and userId. save looks the record up by the
 * inherited id and either creates a new one or overwrites all three fields. remove deletes the
 * record if it is found, and check returns JSON telling whether the given user id has valid Google
 * credentials.
 */
package com.bravelix.calendars.google.actions;

import com.atlassian.json.jsonorg.JSONObject;
import com.bravelix.calendars.google.model.GoogleCalendar;
import com.bravelix.calendars.google.model.GoogleCredentials;
import com.bravelix.core.actions.ActiveObjectsActionSupport;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixList;

public class GoogleCalendarAdminAction extends ActiveObjectsActionSupport {
	protected String name;
	protected String calendarId;
	protected String userId;

	public String check() throws Exception {
		JSONObject json = new JSONObject();
		// success is always true; only valid depends on the credential lookup.
		json.put("valid", GoogleCredentials.hasValidCredentials(getUserId()));
		json.put("success", true);
		setResult(json.toString());
		return SUCCESS;
	}

	public String execute() throws Exception {
		return SUCCESS;
	}

	protected GoogleCalendar getCalendar() {
		return GoogleCalendar.find(getActiveObjects(), getId());
	}

	public String getCalendarId() {
		return calendarId;
	}

	public BravelixList<GoogleCalendar> getCalendars() {
		return GoogleCalendar.getAll(getActiveObjects());
	}

	public String getName() {
		return name;
	}

	public String getUserId() {
		return userId;
	}

	public String remove() {
		GoogleCalendar calendar = getCalendar();
		if (calendar != null) {
			calendar.delete();
		}
		return SUCCESS;
	}

	public String save() throws Exception {
		GoogleCalendar calendar = getCalendar();
		// An id that matches no stored calendar leads to a new record being created rather than an
		// error.
		if (calendar == null) {
			GoogleCalendar.create(this.getActiveObjects(), getName(),
					getCalendarId(), getUserId());
		} else {
			calendar.setName(getName());
			calendar.setCalendarId(getCalendarId());
			calendar.setUserId(getUserId());
			calendar.save();
		}
		return SUCCESS;
	}

	public void setCalendarId(String calendarId) {
		this.calendarId = calendarId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	@Override
	public void validate() {
		super.validate();
		if (!Confluence.isConfluenceAdministrator()) {
			addActionError(getText("bravelix.config.insufficient.permissions"));
		}
	}
}
