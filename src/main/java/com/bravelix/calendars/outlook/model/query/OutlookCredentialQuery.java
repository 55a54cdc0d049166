/*
 * Looks up CredentialAO rows for the AbstractQuery base, supplying count and runQuery for that
 * entity. getOutlookCredentialForUserId filters on the USER_ID column and keeps only the first
 * match.
 */
package com.bravelix.calendars.outlook.model.query;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.bravelix.calendars.outlook.model.ao.CredentialAO;
import com.bravelix.core.ao.AbstractQuery;
import com.bravelix.core.util.BravelixList;

import net.java.ao.Query;

public class OutlookCredentialQuery extends AbstractQuery {
	
	public OutlookCredentialQuery(ActiveObjects activeObjects) {
		super(activeObjects);
	}

	public CredentialAO[] getAll() {
		return getActiveObjects().find(CredentialAO.class);
	}

	@Override
	protected int count(Query query) {
		return getActiveObjects().count(CredentialAO.class, query);
	}

	@Override
	protected CredentialAO[] runQuery(Query query) {
		// A null query yields an empty array rather than calling find, so BravelixList always
		// receives an array.
		return (query == null) 
				? new CredentialAO[0] 
				: getActiveObjects().find(CredentialAO.class, query);
	}

	public CredentialAO getOutlookCredentialForUserId(String userId) {
		// If several credentials share a user id, only the first match is returned.
		Query query = Query.select().where("USER_ID = ?", userId);
		return new BravelixList<CredentialAO>(runQuery(query)).first();		
	}
}
