// Stand-in for Confluence's MacroDefinition (the host program can't be had here): a macro's name and parameters in a page.
package com.atlassian.confluence.xhtml.api;

import java.util.Map;

public class MacroDefinition {
	private final String name;
	private final Map<String, String> parameters;

	public MacroDefinition(String name, Map<String, String> parameters) {
		this.name = name;
		this.parameters = parameters;
	}

	public String getName() {
		return name;
	}

	public Map<String, String> getParameters() {
		return parameters;
	}

	public String getParameter(String name) {
		return parameters.get(name);
	}
}
