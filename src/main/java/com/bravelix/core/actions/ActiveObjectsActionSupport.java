package com.bravelix.core.actions;

import com.atlassian.activeobjects.external.ActiveObjects;

// An action working on ActiveObjects entities; id names the entity acted on
public class ActiveObjectsActionSupport extends BravelixActionSupport {
	protected ActiveObjects activeObjects;
	protected int id;

	public ActiveObjects getActiveObjects() {
		return activeObjects;
	}

	public int getId() {
		return id;
	}

	public void setActiveObjects(ActiveObjects activeObjects) {
		this.activeObjects = activeObjects;
	}

	public void setId(int id) {
		this.id = id;
	}
}
