/*
 * Looks up Google calendar records stored through ActiveObjects. It can count them, fetch all of
 * them, or find one by its NAME column. The name lookup builds a where clause, runs it through
 * runQuery and takes the first row of the result as the match.
 */
package com.bravelix.calendars.google.model.query;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.bravelix.calendars.google.model.ao.GoogleCalendarAO;
import com.bravelix.core.ao.AbstractQuery;
import com.bravelix.core.util.BravelixList;

import net.java.ao.Query;

public class GoogleCalendarQuery extends AbstractQuery {
	public GoogleCalendarQuery(ActiveObjects activeObjects) {
		super(activeObjects);
	}

	protected int count(Query query) {
		return getActiveObjects().count(GoogleCalendarAO.class, query);
	}

	public GoogleCalendarAO[] getAll() {
		return getActiveObjects().find(GoogleCalendarAO.class);
	}

	public GoogleCalendarAO getGoogleCalendarForName(String name) {
		Query query = Query.select().where("NAME = ?", name);
		return new BravelixList<GoogleCalendarAO>(runQuery(query)).first();
	}

	protected GoogleCalendarAO[] runQuery(Query query) {
		// A null query yields an empty array and skips the database call, so callers always
		// receive an array.
		if (query == null) {
			return new GoogleCalendarAO[0];
		} else {
			return getActiveObjects().find(GoogleCalendarAO.class, query);
		}
	}
}
