// The stand-in Confluence host (Confluence can't be had here): reads the plug-in descriptor, atlassian-plugin.xml.
package standin;

import org.w3c.dom.*;

import java.io.InputStream;
import java.util.*;
import javax.xml.parsers.DocumentBuilderFactory;

public class PluginDescriptor {
	/** One xwork action (URL path, class, method) and its results: name → {type, value}. */
	public record ActionSpec(String path, String className, String method, Map<String, String[]> results) { }

	/** One job module and the cron of the trigger that names it. */
	public record JobSpec(String key, String className, String cron) { }

	public String i18nLocation;
	public final List<String> componentImports = new ArrayList<>();
	public final List<String> aoEntities = new ArrayList<>();
	public final Map<String, String> macros = new LinkedHashMap<>();
	public final List<String> extractors = new ArrayList<>();
	public final Map<String, String> velocityContextItems = new LinkedHashMap<>();
	public final Map<String, ActionSpec> actions = new LinkedHashMap<>();
	public final Map<String, JobSpec> jobs = new LinkedHashMap<>();

	public static PluginDescriptor load() throws Exception {
		try (InputStream in = PluginDescriptor.class.getClassLoader().getResourceAsStream("atlassian-plugin.xml")) {
			if (in == null) {
				throw new IllegalStateException("atlassian-plugin.xml is not on the classpath");
			}
			return new PluginDescriptor(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement());
		}
	}

	private PluginDescriptor(Element root) {
		Map<String, String> jobClasses = new LinkedHashMap<>();
		for (Element module : children(root, null)) {
			switch (module.getTagName()) {
			// Only the last i18n resource is kept, whereas Confluence loads every i18n resource a
			// plug-in declares.
			case "resource" -> i18nLocation = "i18n".equals(module.getAttribute("type")) ? module.getAttribute("location") : i18nLocation;
			case "component-import" -> componentImports.add(module.getAttribute("interface"));
			case "ao" -> children(module, "entity").forEach(entity -> aoEntities.add(entity.getTextContent().trim()));
			case "xhtml-macro" -> macros.put(module.getAttribute("name"), module.getAttribute("class"));
			case "extractor2" -> extractors.add(module.getAttribute("class"));
			case "velocity-context-item" -> velocityContextItems.put(module.getAttribute("context-key"), module.getAttribute("class"));
			case "job" -> jobClasses.put(module.getAttribute("key"), module.getAttribute("class"));
			case "xwork" -> children(module, "package").forEach(this::readPackage);
			default -> { }
			}
		}
		for (Element trigger : children(root, "trigger")) {
			String jobKey = children(trigger, "job").get(0).getAttribute("key");
			jobs.put(jobKey, new JobSpec(jobKey, jobClasses.get(jobKey), children(trigger, "cron").get(0).getAttribute("expression")));
		}
	}

	private void readPackage(Element pkg) {
		for (Element action : children(pkg, "action")) {
			String path = pkg.getAttribute("namespace") + "/" + action.getAttribute("name") + ".action";
			Map<String, String[]> results = new LinkedHashMap<>();
			for (Element result : children(action, "result")) {
				results.put(result.getAttribute("name").isEmpty() ? "success" : result.getAttribute("name"), new String[] {
						result.getAttribute("type").isEmpty() ? "velocity" : result.getAttribute("type"), result.getTextContent().trim()});
			}
			String method = action.getAttribute("method");
			actions.put(path, new ActionSpec(path, action.getAttribute("class"), method.isEmpty() ? "execute" : method, results));
		}
	}

	private static List<Element> children(Element parent, String tag) {
		List<Element> elements = new ArrayList<>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node instanceof Element element && (tag == null || tag.equals(element.getTagName()))) {
				elements.add(element);
			}
		}
		return elements;
	}
}
