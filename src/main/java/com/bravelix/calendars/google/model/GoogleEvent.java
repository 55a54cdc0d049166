/*
 * Holds a serializable copy of one Google Calendar event in the plugin's Event form. The
 * constructor copies the API model's fields and resolves start and end to Dates, using the start's
 * own time zone or else the calendar default. The Confluence TimeZone field is transient, so the
 * java.util.TimeZone it wraps is stored beside it, and getTimeZone rebuilds the transient field on
 * first use after deserialization. Description helpers delegate to GoogleEventUtils.
 */
package com.bravelix.calendars.google.model;

import com.atlassian.confluence.core.TimeZone;
import com.bravelix.calendars.plugin.Event;
import com.bravelix.core.util.BravelixString;

import java.io.Serializable;
import java.util.Date;

public class GoogleEvent implements Event, Serializable {

	protected String id;
	protected String calendarId;
	protected String summary;
	protected String description;
	protected Date start;
	protected Date end;
	protected transient TimeZone timeZone;
	protected java.util.TimeZone wrappedTimeZone;
	protected String location;
	protected String eventUrl;
	protected boolean allDay;

	public GoogleEvent(String calendarId, com.google.api.services.calendar.model.Event googleEvent, String defaultTimeZone) {

		// Both start and end are read in the start's zone; if the start's zone is empty and the
		// default is "Europe/Paris", Paris is used for both.
		String timeZone = BravelixString.isSet(googleEvent.getStart().getTimeZone()) ? googleEvent.getStart().getTimeZone() : defaultTimeZone;

		this.id = googleEvent.getId();
		this.calendarId = calendarId;
		this.summary = googleEvent.getSummary();
		this.description = googleEvent.getDescription();
		this.start = GoogleEventUtils.toDate(googleEvent.getStart(), timeZone);
		this.end = GoogleEventUtils.toDate(googleEvent.getEnd(), timeZone);
		this.timeZone = TimeZone.getInstance(timeZone);
		// When no TimeZone instance is resolved, wrappedTimeZone stays null.
		if (null != this.timeZone)
			this.wrappedTimeZone = this.timeZone.getWrappedTimeZone();
		this.location = googleEvent.getLocation();
		this.eventUrl = googleEvent.getHtmlLink();
		// All-day only when the start holds a date-only value; a start given as a dateTime has no
		// date, giving false.
		this.allDay = (null == googleEvent.getStart().getDate()) ? false : googleEvent.getStart().getDate().isDateOnly();

	}

	/**
	 * Objects that are not GoogleEvents compare as equal (0); otherwise events order by start
	 * Date.
	 */
	public int compareTo(Object other) {
		if (!(other instanceof GoogleEvent)) {
			return 0;
		}
		return this.getStart().compareTo(((GoogleEvent) other).getStart());
	}

	public String getCalendarId() {
		return this.calendarId;
	}

	public String getCleanDescription() {
		// Passing -1 turns truncation off, since cleanDescription only truncates for values of 1
		// or more.
		return GoogleEventUtils.cleanDescription(getDescription(), -1);
	}

	public String getDescription() {
		return this.description;
	}

	public Date getEnd() {
		return this.end;
	}

	public String getEventUrl() {
		return this.eventUrl;
	}

	public String getFirstInternalLink() {
		return GoogleEventUtils.firstInternalLink(getDescription());
	}

	public String getId() {
		return this.id;
	}

	public String getLocation() {
		return this.location;
	}

	public Date getStart() {
		return this.start;
	}

	public String getSummary() {
		return this.summary;
	}

	public TimeZone getTimeZone() {
		// After deserialization the transient field is null, so it is rebuilt from the serialized
		// wrapped zone.
		if (null == this.timeZone)
			this.timeZone = TimeZone.getInstance(this.getWrappedTimeZone());
		return this.timeZone;
	}

	protected java.util.TimeZone getWrappedTimeZone() {
		return this.wrappedTimeZone;
	}

	public boolean isAllDay() {
		return this.allDay;
	}

}
