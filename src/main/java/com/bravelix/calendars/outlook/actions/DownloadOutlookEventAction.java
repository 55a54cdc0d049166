/*
 * Confluence action that exports one Outlook event as an .ics file the user can download. ics has
 * OutlookCalendarConnection write the event, named by id within calendarId, to a file in the
 * Confluence temp directory. It then records a download path carrying an ics content type and
 * grants the user access to that file. id and calendarId must be set before ics runs, and
 * getCalendars and getCredentials expose the stored configuration lists to the view.
 */
package com.bravelix.calendars.outlook.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.bravelix.calendars.outlook.model.OutlookCalendar;
import com.bravelix.calendars.outlook.model.OutlookCalendarConnection;
import com.bravelix.calendars.outlook.model.OutlookCredential;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.SafeId;

import java.io.File;

public class DownloadOutlookEventAction extends ConfluenceActionSupport
	{
	/**
	 * Event id, used both to name the file and to look up the event.
	 */
	protected String id;
	protected String calendarId;
	protected String downloadPath;

	/*
	===========================================================================
	Main
	===========================================================================
	*/

	public String ics() throws Exception
		{
		// The file name comes from SafeId, given "event" plus the id's hash code and the id
		// itself, with ".ics" appended. A null id throws NullPointerException here before anything
		// is written.
		File icsFile = BravelixFile.getConfluenceTempDirectoryPath(
			SafeId.globalSafeId("event" + Integer.toString(getId().hashCode()), getId())
				+ ".ics");
		OutlookCalendarConnection calendarConnection = new OutlookCalendarConnection();
		// The file must exist before its path is prepared and download access is granted below.
		calendarConnection.writeIcsFile(icsFile, getCalendarId(), getId());

		// Appends "?contentType=application/ics" to the prepared path so the download is served as
		// a calendar file.
		setDownloadPath(
			BravelixFile.prepareDownloadPath(icsFile.getPath()) + "?contentType=application/ics");
		BravelixFile.allowUserToDownload(icsFile);

		return SUCCESS;
		}

	/*
	===========================================================================
	Getters
	===========================================================================
	*/

	public String getCalendarId() { return this.calendarId; }

	/* ......................................................................... */

	public BravelixList<OutlookCalendar> getCalendars() { return OutlookCalendar.getCalendars(); }

	/* ......................................................................... */

	public BravelixList<OutlookCredential> getCredentials()
		{
		return OutlookCredential.getCredentials();
		}

	/* ......................................................................... */

	public String getDownloadPath() { return this.downloadPath; }

	/* ......................................................................... */

	public String getId() { return this.id; }

	/*
	===========================================================================
	Setters
	===========================================================================
	*/

	public void setCalendarId(String calendarId) { this.calendarId = calendarId; }

	/* ......................................................................... */
	
	public void setDownloadPath(String downloadPath) { this.downloadPath = downloadPath; }

	/* ......................................................................... */

	public void setId(String id) { this.id = id; }
	}
