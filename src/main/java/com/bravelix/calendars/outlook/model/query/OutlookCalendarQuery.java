/*
 * Looks up OutlookCalendarAO rows by calendar id or by name through the AbstractQuery base, which
 * relies on the count and runQuery overrides here. Each single-row lookup builds a where clause,
 * runs it through runQuery and keeps the first match from the results.
 */
package com.bravelix.calendars.outlook.model.query;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.bravelix.calendars.outlook.model.ao.OutlookCalendarAO;
import com.bravelix.core.ao.AbstractQuery;
import com.bravelix.core.util.BravelixList;

import net.java.ao.Query;

public class OutlookCalendarQuery extends AbstractQuery {

	public OutlookCalendarQuery(ActiveObjects activeObjects) {
		super(activeObjects);
	}

	@Override
	protected int count(Query query) {
		return getActiveObjects().count(OutlookCalendarAO.class, query);
	}

	public OutlookCalendarAO[] getAll() {
		return getActiveObjects().find(OutlookCalendarAO.class);
	}

	public OutlookCalendarAO getOutlookCalendarForCalendarId(String calendarId) {
		// Active Objects maps the getCalendarId accessor to the CALENDAR_ID column, so the raw
		// clause names that column rather than the Java property.
		Query query = Query.select().where("CALENDAR_ID = ?", calendarId);
		return new BravelixList<OutlookCalendarAO>(runQuery(query)).first();
	}
	
	public OutlookCalendarAO getOutlookCalendarForName(String name) {
		Query query = Query.select().where("NAME = ?", name);
		// Only the first match is returned, so duplicate names are not reported and whichever row
		// comes first wins.
		return new BravelixList<OutlookCalendarAO>(runQuery(query)).first();
	}	

	@Override
	protected OutlookCalendarAO[] runQuery(Query query) {
		// A null query gives an empty array instead of reaching Active Objects, so callers can
		// always wrap the result.
		return (query == null) 
			? new OutlookCalendarAO[0] 
			: getActiveObjects().find(OutlookCalendarAO.class, query);
	}
}
