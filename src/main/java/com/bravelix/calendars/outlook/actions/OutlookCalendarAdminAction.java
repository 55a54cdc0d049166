/*
 * Confluence admin action that lists, creates, updates and deletes Outlook calendar entries. The
 * setters hold the form values: the id used for lookup, the name, the credential, two calendar
 * identifiers and the color. save looks the calendar up by id and either builds a new one from
 * these values or overwrites the found one, then persists it. remove deletes the calendar found by
 * id, if there is one. validate adds an action error for any user who is not a Confluence
 * administrator.
 */
package com.bravelix.calendars.outlook.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.bravelix.calendars.outlook.model.OutlookCalendar;
import com.bravelix.calendars.outlook.model.OutlookCredential;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixList;

public class OutlookCalendarAdminAction extends ConfluenceActionSupport
	{
	/**
	 * Lookup key for OutlookCalendar.find. calendarId and outlookCalendarId are separate stored
	 * values.
	 */
	protected String id;
	protected String name;
	protected String calendarId;
	protected String credentialId;
	protected String outlookCalendarId;
	protected String color;

	/*
	===========================================================================
	Main
	===========================================================================
	*/

	public String execute() throws Exception
		{
		// Only renders the page, which gets its list from getCalendars.
		return SUCCESS;
		}

	/* ......................................................................... */

	public OutlookCalendar getCalendar() { return OutlookCalendar.find(getId()); }

	/* ......................................................................... */

	public BravelixList<OutlookCalendar> getCalendars() { return OutlookCalendar.getCalendars(); }

	/* ......................................................................... */

	public String getCalendarId() { return this.calendarId; }

	/* ......................................................................... */

	public String getColor() { return this.color; }

	/* ......................................................................... */

	public OutlookCredential getCredential()
		{
		// Resolves by credentialId, not id, so it returns the credential chosen for the calendar
		// rather than one matching the calendar's own id.
		return OutlookCredential.find(getCredentialId());
		}

	/* ......................................................................... */

	public String getCredentialId() { return this.credentialId; }

	/* ......................................................................... */

	public String getId() { return this.id; }

	/* ......................................................................... */

	public String getName() { return this.name; }

	/* ......................................................................... */

	public String getOutlookCalendarId() { return this.outlookCalendarId; }

	/* ......................................................................... */

	public String remove()
		{
		OutlookCalendar calendar = getCalendar();
		// An unknown or unset id is not treated as an error, and the action still returns SUCCESS.
		if (calendar != null)
			{
			calendar.delete();
			}

		return SUCCESS;
		}

	/* ......................................................................... */

	public String save() throws Exception
		{
		OutlookCalendar calendar = getCalendar();
		// No calendar is stored under id, so a new one is built with the request id in the first
		// constructor position.
		if (calendar == null)
			{
			calendar =
				new OutlookCalendar(
					getId(),
					getName(),
					getCredentialId(),
					getCalendarId(),
					getOutlookCalendarId(),
					getColor());
			}
		else
			{
			// An existing calendar has each field overwritten with the request value whether or
			// not it is blank. Unlike the credential action, no field here is kept when the form
			// leaves it empty.
			calendar.setName(getName());
			calendar.setCredentialId(getCredentialId());
			calendar.setCalendarId(getCalendarId());
			calendar.setOutlookCalendarId(getOutlookCalendarId());
			calendar.setColor(getColor());
			}
		// Persists both the new and the updated calendar the same way.
		calendar.save();

		return SUCCESS;
		}

	/*
	===========================================================================
	Setters
	===========================================================================
	*/

	public void setCalendarId(String calendarId) { this.calendarId = calendarId; }

	/* ......................................................................... */

	public void setColor(String color) { this.color = color; }

	/* ......................................................................... */

	public void setCredentialId(String credentialId) { this.credentialId = credentialId; }

	/* ......................................................................... */

	public void setId(String id) { this.id = id; }

	/* ......................................................................... */

	public void setName(String name) { this.name = name; }

	/* ......................................................................... */

	public void setOutlookCalendarId(String outlookCalendarId)
		{
		this.outlookCalendarId = outlookCalendarId;
		}

	/*
	===========================================================================
	Validation
	===========================================================================
	*/

	@Override
	public void validate()
		{
		super.validate();

		// Any user who is not a Confluence administrator gets the insufficient-permissions action
		// error, with its message text read from the i18n key.
		if (!Confluence.isConfluenceAdministrator())
			{
			addActionError(getText("bravelix.config.insufficient.permissions"));
			}
		}
	}
