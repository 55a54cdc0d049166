/*
 * Keeps the ActiveObjects service for query subclasses, which count and fetch entities for an
 * ActiveObjects Query themselves; the base class runs no query.
 */
package com.bravelix.core.ao;

import com.atlassian.activeobjects.external.ActiveObjects;

import net.java.ao.Query;
import net.java.ao.RawEntity;

// Queries over one kind of ActiveObjects entity
public abstract class AbstractQuery {
	protected final ActiveObjects activeObjects;

	public AbstractQuery(ActiveObjects activeObjects) {
		this.activeObjects = activeObjects;
	}

	public ActiveObjects getActiveObjects() {
		return activeObjects;
	}

	protected abstract int count(Query query);

	protected abstract RawEntity<?>[] runQuery(Query query);
}
