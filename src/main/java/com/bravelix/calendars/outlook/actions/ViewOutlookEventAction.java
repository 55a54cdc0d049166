/*
 * Confluence action that shows one Outlook event. execute has a new OutlookCalendarConnection
 * fetch the event by id within calendarId and keeps it for the view, which reads it through
 * getEvent. getTimezone picks the display zone from an optional request value and falls back to
 * the current user's Confluence time zone. getCalendars and getCredentials expose the stored
 * configuration lists.
 */
package com.bravelix.calendars.outlook.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.core.TimeZone;
import com.bravelix.calendars.outlook.model.OutlookCalendar;
import com.bravelix.calendars.outlook.model.OutlookCalendarConnection;
import com.bravelix.calendars.outlook.model.OutlookCredential;
import com.bravelix.calendars.plugin.Event;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixString;

public class ViewOutlookEventAction extends ConfluenceActionSupport
	{
	protected String id;
	protected String calendarId;
	/**
	 * Optional zone name. When isSet rejects it, getTimezone uses the user's zone instead.
	 */
	protected String timezoneString;

	/**
	 * Null until execute or setEvent assigns it.
	 */
	protected Event event;

	/*
	===========================================================================
	Main
	===========================================================================
	*/
	
	public String execute() throws Exception
		{
		OutlookCalendarConnection calendarConnection = new OutlookCalendarConnection();
		// The fetched result replaces any event set earlier through setEvent.
		setEvent(calendarConnection.getEvent(getCalendarId(), getId()));
		
		return SUCCESS;
		}

	/* ......................................................................... */
	
	public String getCalendarId() { return this.calendarId; }

	/* ......................................................................... */
	
	public BravelixList<OutlookCalendar> getCalendars()
		{
		return OutlookCalendar.getCalendars();
		}

	/* ......................................................................... */
	
	public BravelixList<OutlookCredential> getCredentials()
		{
		return OutlookCredential.getCredentials();
		}

	/* ......................................................................... */
	
	public Event getEvent() { return this.event; }

	/* ......................................................................... */
	
	public String getId() { return this.id; }

	/* ......................................................................... */
	
	public TimeZone getTimezone()
		{
		// isSet picks the branch: a value such as "Europe/Paris" goes to TimeZone.getInstance, and
		// an unset value returns Confluence.getUserTimeZone(). The field is read on every call, so
		// a later setTimezoneString changes what this returns.
		return (BravelixString.isSet(getTimezoneString()))
			? TimeZone.getInstance(getTimezoneString())
			: Confluence.getUserTimeZone();
		}

	
	/* ......................................................................... */
	
	public String getTimezoneString() { return this.timezoneString; }

	/*
	===========================================================================
	Setters
	===========================================================================
	*/
	
	public void setCalendarId(String calendarId) { this.calendarId = calendarId; }

	/* ......................................................................... */
	
	public void setEvent(Event event) { this.event = event; }

	/* ......................................................................... */
	
	public void setId(String id) { this.id = id; }

	/* ......................................................................... */
	
	public void setTimezoneString(String timezoneString)
		{
		this.timezoneString = timezoneString;
		}
	}
