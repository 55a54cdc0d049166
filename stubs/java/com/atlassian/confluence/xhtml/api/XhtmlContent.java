// Stand-in for Confluence's XhtmlContent (the host program can't be had here): finds and replaces the macros of a page's storage format.
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XhtmlContent {
	private static final Pattern MACRO_TAG = Pattern.compile("<ac:structured-macro\\b([^>]*?)(/?)>|</ac:structured-macro\\s*>");
	private static final Pattern PARAMETER = Pattern.compile(
			"<ac:parameter\\b([^>]*?)(?:/>|>(.*?)</ac:parameter\\s*>)", Pattern.DOTALL);
	private static final Pattern NAME_ATTRIBUTE = Pattern.compile("\\bac:name\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");
	private static final Pattern CDATA = Pattern.compile("<!\\[CDATA\\[(.*?)\\]\\]>", Pattern.DOTALL);
	private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|amp|lt|gt|quot|apos|nbsp);");

	/** Calls the handler for each ac:structured-macro, nested ones included, in document order. */
	public void handleMacroDefinitions(String storageFormat, ConversionContext context, MacroDefinitionHandler handler)
			throws XhtmlException {
		// The conversion context is ignored in this stub, and the storage format is scanned with
		// regular expressions instead of being parsed as XML as Confluence does. Only
		// ac:structured-macro tags are seen, and parameter values keep just their text, with tags
		// stripped and a fixed set of entities decoded.
		for (Element element : parse(storageFormat)) {
			handler.handle(element.definition);
		}
	}

	/** Replaces each outermost macro with what the renderer gives for it (null gives nothing). */
	public String replaceMacros(String storageFormat, Function<MacroDefinition, String> renderer) {
		List<Element> elements;
		try {
			elements = parse(storageFormat);
		} catch (XhtmlException ex) {
			throw new IllegalArgumentException(ex.getMessage(), ex);
		}
		StringBuilder out = new StringBuilder();
		int done = 0;
		for (Element element : elements) {
			if (element.start >= done) {
				out.append(storageFormat, done, element.start);
				String rendered = renderer.apply(element.definition);
				out.append(rendered == null ? "" : rendered);
				done = element.end;
			}
		}
		return (storageFormat == null) ? "" : out.append(storageFormat.substring(done)).toString();
	}

	private static List<Element> parse(String storageFormat) throws XhtmlException {
		List<Element> elements = new ArrayList<>();
		if (storageFormat == null) {
			return elements;
		}
		Deque<Element> open = new ArrayDeque<>();
		Matcher tag = MACRO_TAG.matcher(storageFormat);
		while (tag.find()) {
			if (tag.group(1) == null) {
				if (open.isEmpty()) {
					throw new XhtmlException("Unexpected </ac:structured-macro> at offset " + tag.start());
				}
				Element element = open.pop();
				element.end = tag.end();
				element.innerEnd = tag.start();
			} else {
				Element element = new Element(tag.start(), tag.end(), attributeName(tag.group(1)));
				elements.add(element);
				for (Element outer : open) {
					outer.children.add(element);
				}
				if (tag.group(2).isEmpty()) {
					open.push(element);
				} else {
					element.end = tag.end();
					element.innerEnd = tag.end();
				}
			}
		}
		if (!open.isEmpty()) {
			throw new XhtmlException("Unclosed <ac:structured-macro> at offset " + open.peek().start);
		}
		for (Element element : elements) {
			element.definition = new MacroDefinition(element.name, parameters(storageFormat, element));
		}
		return elements;
	}

	private static Map<String, String> parameters(String storageFormat, Element element) {
		StringBuilder inner = new StringBuilder(storageFormat.substring(element.innerStart, element.innerEnd));
		for (Element child : element.children) {
			for (int i = child.start; i < child.end; i++) {
				inner.setCharAt(i - element.innerStart, ' ');
			}
		}
		Map<String, String> parameters = new LinkedHashMap<>();
		Matcher parameter = PARAMETER.matcher(inner);
		while (parameter.find()) {
			String name = attributeName(parameter.group(1));
			if (name != null) {
				parameters.put(name, text(parameter.group(2)));
			}
		}
		return parameters;
	}

	private static String attributeName(String attributes) {
		Matcher name = NAME_ATTRIBUTE.matcher(attributes);
		return name.find() ? unescape(name.group(1) != null ? name.group(1) : name.group(2)) : null;
	}

	private static String text(String xml) {
		if (xml == null) {
			return "";
		}
		StringBuilder text = new StringBuilder();
		Matcher cdata = CDATA.matcher(xml);
		int done = 0;
		while (cdata.find()) {
			text.append(unescape(xml.substring(done, cdata.start()).replaceAll("<[^>]*>", ""))).append(cdata.group(1));
			done = cdata.end();
		}
		return text.append(unescape(xml.substring(done).replaceAll("<[^>]*>", ""))).toString();
	}

	private static String unescape(String text) {
		Matcher entity = ENTITY.matcher(text);
		StringBuilder out = new StringBuilder();
		while (entity.find()) {
			String name = entity.group(1);
			String replacement;
			switch (name) {
				case "amp": replacement = "&"; break;
				case "lt": replacement = "<"; break;
				case "gt": replacement = ">"; break;
				case "quot": replacement = "\""; break;
				case "apos": replacement = "'"; break;
				case "nbsp": replacement = "\u00a0"; break;
				default:
					replacement = new String(Character.toChars(name.startsWith("#x") || name.startsWith("#X")
							? Integer.parseInt(name.substring(2), 16) : Integer.parseInt(name.substring(1))));
			}
			entity.appendReplacement(out, Matcher.quoteReplacement(replacement));
		}
		entity.appendTail(out);
		return out.toString();
	}

	private static class Element {
		final int start;
		final int innerStart;
		final String name;
		final List<Element> children = new ArrayList<>();
		int end;
		int innerEnd;
		MacroDefinition definition;

		Element(int start, int innerStart, String name) {
			this.start = start;
			this.innerStart = innerStart;
			this.name = name;
		}
	}
}
