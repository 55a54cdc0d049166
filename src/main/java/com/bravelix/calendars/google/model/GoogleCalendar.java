/*
 * Wraps a stored GoogleCalendarAO entity holding a calendar's display name, its Google calendar id
 * and the Google user id whose credentials are checked for it. Static factories look entities up
 * by id or name, list them all, or create and save a new one, each returning the wrapper. Setters
 * change only the entity in memory until save is called, and delete removes the stored row.
 */
package com.bravelix.calendars.google.model;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.bravelix.calendars.google.model.ao.GoogleCalendarAO;
import com.bravelix.calendars.google.model.query.GoogleCalendarQuery;
import com.bravelix.core.ao.AbstractActiveObjectsModel;
import com.bravelix.core.util.BravelixList;

public class GoogleCalendar extends AbstractActiveObjectsModel {

	/**
	 * Backing entity; every getter, setter, save and delete delegates to it, so it must be
	 * non-null before any of them is used.
	 */
	protected GoogleCalendarAO activeObject;

	public void setActiveObject(GoogleCalendarAO activeObject) {
		this.activeObject = activeObject;
	}

	public GoogleCalendarAO getActiveObject() {
		return activeObject;
	}

	public GoogleCalendar(ActiveObjects activeObjects, GoogleCalendarAO googleCalendarAO) {
		super(activeObjects);
		this.setActiveObject(googleCalendarAO);
	}

	@Override
	public int getID() {
		return getActiveObject().getID();
	}

	/**
	 * Returns null rather than throwing when no entity has this id.
	 */
	public static GoogleCalendar find(ActiveObjects activeObjects, int id) {
		GoogleCalendarAO googleCalendarAO = activeObjects.get(GoogleCalendarAO.class, id);
		return (null == googleCalendarAO) ? null : new GoogleCalendar(activeObjects, googleCalendarAO);
	}

	/**
	 * All three fields are set on the newly created entity before the single save, so the stored
	 * row holds them all when this returns.
	 */
	public static GoogleCalendar create(ActiveObjects activeObjects, String name, String calendarId, String userId) {
		GoogleCalendarAO calendarAO = activeObjects.create(GoogleCalendarAO.class);
		calendarAO.setName(name);
		calendarAO.setCalendarId(calendarId);
		calendarAO.setUserId(userId);
		GoogleCalendar calendar = new GoogleCalendar(activeObjects, calendarAO);
		calendar.save();
		return calendar;
	}

	public void delete() {
		getActiveObjects().delete(getActiveObject());
	}

	/**
	 * Wraps each entity in array order, sharing the same ActiveObjects; an empty array gives an
	 * empty list sized zero.
	 */
	protected static BravelixList<GoogleCalendar> fromActiveObjects(ActiveObjects activeObjects, GoogleCalendarAO[] googleCalendarAOs) {
		BravelixList<GoogleCalendar> calendars = new BravelixList<GoogleCalendar>(googleCalendarAOs.length);
		for (GoogleCalendarAO googleCalendarAO : googleCalendarAOs) {
			calendars.add(new GoogleCalendar(activeObjects, googleCalendarAO));
		}

		return calendars;
	}

	/**
	 * Null when the query finds no calendar with this name.
	 */
	public static GoogleCalendar getGoogleCalendar(ActiveObjects activeObjects, String name) {
		GoogleCalendarAO googleCalendarAO = GoogleCalendar.getGoogleCalendarAO(activeObjects, name);
		return (null == googleCalendarAO) ? null : new GoogleCalendar(activeObjects, googleCalendarAO);
	}

	public static GoogleCalendarAO getGoogleCalendarAO(ActiveObjects activeObjects, String name) {
		GoogleCalendarQuery query = new GoogleCalendarQuery(activeObjects);
		return query.getGoogleCalendarForName(name);
	}

	public static BravelixList<GoogleCalendar> getAll(ActiveObjects activeObjects) {
		GoogleCalendarQuery query = new GoogleCalendarQuery(activeObjects);
		return fromActiveObjects(activeObjects, query.getAll());
	}

	public void save() {
		getActiveObject().save();
	}

	/**
	 * True only when this calendar's user has a JSON credentials file that parses; the check is
	 * delegated to GoogleCredentials.hasValidCredentials.
	 */
	public boolean hasValidCredentials() {
		return GoogleCredentials.hasValidCredentials(this.getUserId());
	}

	public String getCalendarId() {
		return getActiveObject().getCalendarId();
	}

	public String getUserId() {
		return getActiveObject().getUserId();
	}

	public String getName() {
		return getActiveObject().getName();
	}

	/**
	 * Setters change only the entity; call save to persist the change.
	 */
	public void setCalendarId(String calendarId) {
		getActiveObject().setCalendarId(calendarId);
	}

	public void setUserId(String userId) {
		getActiveObject().setUserId(userId);
	}

	public void setName(String name) {
		getActiveObject().setName(name);
	}
}
