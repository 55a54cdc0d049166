// Stand-in for Confluence's MacroDefinitionHandler (the host program can't be had here): called for each macro in a page.
package com.atlassian.confluence.xhtml.api;

public interface MacroDefinitionHandler {
	void handle(MacroDefinition macroDefinition);
}
