/*
 * Stores Outlook calendar records as a list of JSON strings under one Bandana key in the global
 * Confluence context. Each write reads the whole list into a map keyed by calendar ID, changes
 * that map, and writes the full list back in sortedValues order. Each read decodes every string
 * into an OutlookCalendar. Lookups by ID go through that map. Lookups by calendar ID scan the raw
 * list and stop at the first record that matches accepts.
 */
package com.bravelix.calendars.outlook.model;

import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.json.jsonorg.JSONObject;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Saves and retrieves information about Outlook calendars from the
 * database.
 */
public class OutlookCalendarStore {

	/**
	 * All calendars share this one key, so every save or remove rewrites the whole stored list.
	 */
	protected static final String CALENDARS_KEY = "com.bravelix.calendars.outlook.calendars";
	/**
	 * These field names are the stored format: after renaming one, existing records lack that
	 * field and unserialize reads it as an empty string.
	 */
	protected static final String CALENDAR_ID = "id";
    protected static final String CALENDAR_NAME = "name";
    protected static final String CALENDAR_CREDENTIAL_ID = "credentialId";
    protected static final String CALENDAR_CALENDAR_ID = "calendarId";
    protected static final String CALENDAR_OUTLOOK_CALENDAR_ID = "outlookCalendarId";
    protected static final String CALENDAR_COLOR = "color";
    protected static final String DELIMITER = ":::===:::";

    /**
     * Finds a saved calendar with the given ID.
     */
    public static OutlookCalendar find(String id) {
        // Decodes every stored record on each call just to answer one lookup.
        return readCalendars().get(id);
    }

    protected static String jsonString(JSONObject json, String key) {
    	// A missing key becomes an empty string, so a record that lacks a field still loads, with
    	// that field empty.
    	return json.has(key) ? json.getString(key) : "";
    }
    
    public static OutlookCalendar forCalendarId(String calendarId) {
        // Scans in stored order, which is the sortedValues order of the last save, returns the
        // first match, and returns null when nothing matches.
        for (String serialized : packedCalendars()) {
            OutlookCalendar calendar = unserialize(serialized);
            if (calendar.matches(calendarId)) {
                return calendar;
            }
        }
        return null;
    }
    
    // Retrieves the calendars list from the database.
    // If the calendars list doesn't exist, return an empty list.
	@SuppressWarnings("unchecked")
	protected static List<String> packedCalendars() {
    	List<String> calendars = (List<String>)
    			Confluence.getBandanaManager()
    				.getValue(new ConfluenceBandanaContext(), CALENDARS_KEY);
    	// Collections.EMPTY_LIST is immutable, so callers may only iterate the result.
    	return (calendars == null) ? Collections.EMPTY_LIST : calendars;
    }

    /**
     * Reads the serialized calendars from the database.
     */
    public static BravelixMap<String, OutlookCalendar> readCalendars() {
        BravelixMap<String, OutlookCalendar> calendars = new BravelixMap<String, OutlookCalendar>();
        
        for (String serialized : packedCalendars()) {
            OutlookCalendar calendar = unserialize(serialized);
            // Records that share an ID collapse to the last one read.
            calendars.put(calendar.getId(), calendar);
        }
        
        return calendars;
    }

    /**
     * Remove a calendar from the database.
     */
    public static void remove(OutlookCalendar calendar) {
        BravelixMap<String, OutlookCalendar> calendars = readCalendars();
        calendars.remove(calendar.getId());
        saveCalendars(calendars);
    }

    /**
     * Serialize and calendar.  Stores it in an appropriately-keyed property
     * in the database.
     */
    public static void save(OutlookCalendar calendar) {
    	BravelixMap<String, OutlookCalendar> calendars = readCalendars();
        // put replaces any stored calendar with the same ID, so save both adds and updates.
        calendars.put(calendar.getId(), calendar);
        saveCalendars(calendars);
    }

    /**
     * Utility method for saving all the calendars to the database.
     */
    public static void saveCalendars(BravelixMap<String, OutlookCalendar> calendars) {
    	List<String> packedCalendars = new ArrayList<String>();
        // Records are written in sortedValues order, and forCalendarId later scans them in that
        // order.
        for (OutlookCalendar calendar : calendars.sortedValues()) {
        	packedCalendars.add(serialize(calendar));
        }
        Confluence.getBandanaManager()
        	.setValue(new ConfluenceBandanaContext(), CALENDARS_KEY, packedCalendars);
    }

    protected static String serialize(OutlookCalendar calendar) {
    	// Only these six fields are stored, so any other state of an OutlookCalendar is lost after
    	// a save and reload.
    	JSONObject json = new JSONObject();
    	json
    		.put(CALENDAR_ID, calendar.getId())
    		.put(CALENDAR_NAME, calendar.getName())
    		.put(CALENDAR_CREDENTIAL_ID, calendar.getCredentialId())
    		.put(CALENDAR_CALENDAR_ID, calendar.getCalendarId())
    		.put(CALENDAR_OUTLOOK_CALENDAR_ID, calendar.getOutlookCalendarId())
    		.put(CALENDAR_COLOR, calendar.getColor());
    	
    	return json.toString();
    }
    
    /**
     * Return a calendar by deserializing the given string.
     */
    protected static OutlookCalendar unserialize(String serialized) {
    	JSONObject json = new JSONObject(serialized);
        // The constructor argument order must follow these six fields: ID, name, credential ID,
        // calendar ID, Outlook calendar ID, color.
        return new OutlookCalendar(
        		jsonString(json, CALENDAR_ID),
        		jsonString(json, CALENDAR_NAME),
        		jsonString(json, CALENDAR_CREDENTIAL_ID),
                jsonString(json, CALENDAR_CALENDAR_ID),
                jsonString(json, CALENDAR_OUTLOOK_CALENDAR_ID),
                jsonString(json, CALENDAR_COLOR));
    }
}
