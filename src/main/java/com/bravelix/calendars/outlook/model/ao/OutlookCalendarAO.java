/*
 * Active Objects entity stored in the CiOutlookCalendar table that links a calendar id and name to
 * a user; all three columns are indexed for lookups.
 */
package com.bravelix.calendars.outlook.model.ao;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

@Table("CiOutlookCalendar")
public interface OutlookCalendarAO extends Entity {

	@Indexed
	public String getCalendarId();

	public void setCalendarId(String calendarId);

	@Indexed
	public String getName();

	public void setName(String name);

	@Indexed
	public String getUserId();

	public void setUserId(String userId);
}
