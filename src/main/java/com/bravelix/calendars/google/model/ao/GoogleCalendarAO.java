/*
 * Active Objects entity, stored in table CiGoogleCalendar, that ties a calendar id and name to a
 * user id, each column indexed.
 */
package com.bravelix.calendars.google.model.ao;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

@Table("CiGoogleCalendar")
public interface GoogleCalendarAO extends Entity {
	@Indexed
	String getCalendarId();

	void setCalendarId(String value);

	@Indexed
	String getName();

	void setName(String value);

	@Indexed
	String getUserId();

	void setUserId(String value);
}
