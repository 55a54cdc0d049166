/*
 * Base for block macros without a body. A subclass fills a BravelixMacroContext and calls
 * renderTemplate, which renders the named velocity template with that context's map. The default
 * execute returns an empty string, so a subclass that does not override it outputs nothing.
 */
package com.bravelix.core.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.util.velocity.VelocityUtils;

import java.util.Map;

// A block macro without a body, rendered from a velocity template
public abstract class BravelixNoBodyMacro implements Macro {
	@Override
	public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext)
			throws MacroExecutionException {
		return "";
	}

	@Override
	public BodyType getBodyType() {
		return BodyType.NONE;
	}

	@Override
	public OutputType getOutputType() {
		return OutputType.BLOCK;
	}

	public String renderTemplate(String template, BravelixMacroContext macroContext) {
		return VelocityUtils.getRenderedTemplate(template, macroContext.getVelocityContext());
	}
}
