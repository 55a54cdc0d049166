/*
 * Feeds the text of calendar events embedded in pages into Confluence's search index. For each
 * page, every registered calendar plugin's macros are found by macro name through MacroParser, and
 * each macro's events are fetched from that plugin. Each event's summary and description are
 * emitted two ways: extractFields adds them as separate stored, analyzed fields, and extractText
 * joins them into one space-separated text. Objects that are not pages produce nothing. An
 * XhtmlException from macro parsing is logged and ends the walk, keeping whatever was collected
 * before it.
 */
package com.bravelix.calendars.extractor;

import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.plugins.index.api.Extractor2;
import com.atlassian.confluence.plugins.index.api.FieldDescriptor;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.bravelix.calendars.plugin.CalendarIntegrations;
import com.bravelix.calendars.plugin.CalendarPlugin;
import com.bravelix.calendars.plugin.Event;
import com.bravelix.core.confluence.MacroParser;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.util.BravelixString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class EventExtractor implements Extractor2 {
	public static final String EVENT_SUMMARY_SEARCH_FIELD_NAME = "eventSummary";
	public static final String EVENT_DESCRIPTION_SEARCH_FIELD_NAME = "eventDescription";

	/**
	 * Values that BravelixString.isSet rejects are skipped, so an event without a summary or
	 * description adds no field for it.
	 */
	protected void addFieldDescriptor(
			Collection<FieldDescriptor> fieldDescriptors, String name,
			String value) {
		if (BravelixString.isSet(value)) {
			fieldDescriptors.add(new FieldDescriptor(name, value, FieldDescriptor.Store.YES,
					FieldDescriptor.Index.ANALYZED));
		}
	}

	/**
	 * Each event adds up to two fields under fixed names, so a page whose macro holds three events
	 * can carry three eventSummary fields.
	 */
	public void addFieldDescriptors(
			Collection<FieldDescriptor> fieldDescriptors,
			CalendarPlugin calendarPlugin, MacroDefinition macro) {
		for (Event event : calendarPlugin.getEvents(macro)) {
			this.addFieldDescriptor(fieldDescriptors,
					EVENT_SUMMARY_SEARCH_FIELD_NAME, event.getSummary());
			this.addFieldDescriptor(fieldDescriptors,
					EVENT_DESCRIPTION_SEARCH_FIELD_NAME, event.getDescription());
		}
	}

	public Collection<FieldDescriptor> extractFields(Object searchable) {
		if (!(searchable instanceof AbstractPage)) {
			return Collections.emptyList();
		}
		Collection<FieldDescriptor> fieldDescriptors = new ArrayList<FieldDescriptor>();
		// The try wraps the whole plugin loop, so a parse failure in one plugin also skips the
		// remaining plugins; fields already added are still returned.
		try {
			for (CalendarPlugin calendarPlugin : CalendarIntegrations.CALENDAR_PLUGINS) {
				extractFieldsForCalendarPlugin(searchable, calendarPlugin,
						fieldDescriptors);
			}
		} catch (XhtmlException ex) {
			BravelixLog.logError("Unable to index Calendar Events for:" + searchable, ex);
		}
		return fieldDescriptors;
	}

	protected void extractFieldsForCalendarPlugin(Object searchable,
			CalendarPlugin calendarPlugin,
			Collection<FieldDescriptor> fieldDescriptors) throws XhtmlException {
		// Callers must pass an AbstractPage; both public entry points check this before calling.
		for (MacroDefinition macro : MacroParser.extractMacros(
				(AbstractPage) searchable, calendarPlugin.getMacroName())) {
			addFieldDescriptors(fieldDescriptors, calendarPlugin, macro);
		}
	}

	protected void extractText(StringBuilder builder, String value) {
		if (BravelixString.isSet(value)) {
			// A trailing space keeps values apart, so summary "Standup" and description "Daily"
			// give "Standup Daily ".
			builder.append(value).append(" ");
		}
	}

	public void extractText(StringBuilder builder,
			CalendarPlugin calendarPlugin, MacroDefinition macro) {
		for (Event event : calendarPlugin.getEvents(macro)) {
			extractText(builder, event.getSummary());
			extractText(builder, event.getDescription());
		}
	}

	protected void extractTextForCalendarPlugin(Object searchable,
			CalendarPlugin calendarPlugin, StringBuilder builder)
					throws XhtmlException {
		for (MacroDefinition macro : MacroParser.extractMacros(
				(AbstractPage) searchable, calendarPlugin.getMacroName())) {
			extractText(builder, calendarPlugin, macro);
		}
	}

	public StringBuilder extractText(Object searchable) {
		if (!(searchable instanceof AbstractPage)) {
			return new StringBuilder(0);
		}
		StringBuilder builder = new StringBuilder();
		try {
			for (CalendarPlugin calendarPlugin : CalendarIntegrations.CALENDAR_PLUGINS) {
				extractTextForCalendarPlugin(searchable, calendarPlugin,
						builder);
			}
		} catch (XhtmlException ex) {
			BravelixLog.logError("Unable to index Calendar Events for:" + searchable, ex);
		}
		return builder;
	}
}
