/*
 * Holds the ActiveObjects service for a model object, while each subclass reports its entity's
 * integer ID through getID.
 */
package com.bravelix.core.ao;

import com.atlassian.activeobjects.external.ActiveObjects;

// A model object backed by an ActiveObjects entity
public abstract class AbstractActiveObjectsModel {
	protected final ActiveObjects activeObjects;

	public AbstractActiveObjectsModel(ActiveObjects activeObjects) {
		this.activeObjects = activeObjects;
	}

	public ActiveObjects getActiveObjects() {
		return activeObjects;
	}

	public abstract int getID();
}
