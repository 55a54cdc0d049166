// Stand-in for Confluence's core TimeZone (the host program can't be had here): wraps a java.util.TimeZone.
package com.atlassian.confluence.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

public class TimeZone {
	private static final Pattern LISTED_ID =
			Pattern.compile("(Africa|America|Antarctica|Asia|Atlantic|Australia|Europe|Indian|Pacific)/[A-Za-z_/-]+|UTC");
	private static List<TimeZone> sortedTimeZones;

	private final java.util.TimeZone wrapped;

	private TimeZone(java.util.TimeZone wrapped) {
		this.wrapped = wrapped;
	}

	public static TimeZone getInstance(String id) {
		return (id == null) ? getDefault() : new TimeZone(java.util.TimeZone.getTimeZone(id));
	}

	public static TimeZone getInstance(java.util.TimeZone timeZone) {
		return (timeZone == null) ? getDefault() : new TimeZone(timeZone);
	}

	public static TimeZone getDefault() {
		return new TimeZone(java.util.TimeZone.getDefault());
	}

	public static synchronized List<TimeZone> getSortedTimeZones() {
		if (sortedTimeZones == null) {
			List<TimeZone> zones = new ArrayList<>();
			for (String id : java.util.TimeZone.getAvailableIDs()) {
				if (LISTED_ID.matcher(id).matches()) {
					zones.add(getInstance(id));
				}
			}
			zones.sort(Comparator.comparingInt((TimeZone zone) -> zone.wrapped.getRawOffset()).thenComparing(TimeZone::getID));
			sortedTimeZones = Collections.unmodifiableList(zones);
		}
		return sortedTimeZones;
	}

	public java.util.TimeZone getWrappedTimeZone() {
		return wrapped;
	}

	public String getID() {
		return wrapped.getID();
	}

	/** For example "(GMT+01:00) Europe/Berlin". */
	public String getDisplayName() {
		int minutes = wrapped.getRawOffset() / 60000;
		return String.format("(GMT%s%02d:%02d) %s", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60, getID());
	}
}
