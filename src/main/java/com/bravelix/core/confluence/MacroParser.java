package com.bravelix.core.confluence;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixNumber;
import com.bravelix.core.util.BravelixString;

import java.util.List;

// Reads macros and their parameters from a page's storage format
public class MacroParser {
	// The page's macros of that name, in page order
	public static List<MacroDefinition> extractMacros(AbstractPage page, String macroName) throws XhtmlException {
		final BravelixList<MacroDefinition> macros = new BravelixList<MacroDefinition>();
		if ((page == null) || !BravelixString.isSet(page.getBodyAsString())) {
			return macros;
		}
		ConversionContext context = new ConversionContext() {};
		Confluence.getXhtmlContent().handleMacroDefinitions(page.getBodyAsString(), context, macro -> {
			if (macroName.equals(macro.getName())) {
				macros.add(macro);
			}
		});
		return macros;
	}

	// 0 when the parameter is unset or not a whole number
	public static int getIntegerParameter(MacroDefinition macro, String name) {
		return BravelixNumber.integerValue(getStringParameter(macro, name));
	}

	public static String getStringParameter(MacroDefinition macro, String name) {
		return macro.getParameter(name);
	}

	public static boolean hasParameter(MacroDefinition macro, String name) {
		return BravelixString.isSet(getStringParameter(macro, name));
	}
}
