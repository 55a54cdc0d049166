package com.bravelix.core.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixString;

import java.util.Collections;
import java.util.Map;
import java.util.regex.Pattern;

// A macro's parameters, read as typed values, and the velocity context its template is rendered with
public class BravelixMacroContext {
	protected static final Pattern NUMBER = Pattern.compile("\\d+(\\.\\d+)?");
	protected static final Pattern CSS_SIZE = Pattern.compile("\\d+(\\.\\d+)?(px|%|em|rem|pt|vh|vw)");

	protected final Map<String, String> parameters;
	protected final Map<String, Object> velocityContext;

	// The body and conversion context are not read: the macros have no body
	public BravelixMacroContext(Map<String, String> parameters, String body, ConversionContext conversionContext) {
		this.parameters = (parameters == null) ? Collections.<String, String>emptyMap() : parameters;
		this.velocityContext = MacroUtils.defaultVelocityContext();
	}

	public boolean booleanValue(String key) {
		return Boolean.parseBoolean(stringValue(key));
	}

	// Trimmed values between commas, without the empty ones
	public BravelixList<String> commaSeparatedListValue(String key) {
		return BravelixString.splitCommaSeparated(stringValue(key));
	}

	public Map<String, Object> getVelocityContext() {
		return velocityContext;
	}

	public boolean hasStringValue(String key) {
		return stringValue(key) != null;
	}

	// 0 when unset or not a whole number
	public int integerValue(String key) {
		return integerValue(key, 0);
	}

	public int integerValue(String key, int defaultValue) {
		String value = stringValue(key);
		if (value == null) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException ex) {
			return defaultValue;
		}
	}

	// A CSS size: "300" and "300px" give "300px"; unset or not a size gives null
	public String pixelSize(String key) {
		String value = stringValue(key);
		if (value == null) {
			return null;
		}
		if (NUMBER.matcher(value).matches()) {
			return value + "px";
		}
		return CSS_SIZE.matcher(value).matches() ? value : null;
	}

	// The trimmed value, null when unset or blank
	public String stringValue(String key) {
		return BravelixString.trimToNull(parameters.get(key));
	}

	public String stringValue(String key, String defaultValue) {
		String value = stringValue(key);
		return (value == null) ? defaultValue : value;
	}

	public void velocityContextAdd(String key, Object value) {
		velocityContext.put(key, value);
	}
}
