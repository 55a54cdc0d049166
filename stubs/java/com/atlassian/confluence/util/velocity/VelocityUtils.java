// Stand-in for Confluence's VelocityUtils (the host program can't be had here): renders classpath templates with one Velocity engine.
package com.atlassian.confluence.util.velocity;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

public class VelocityUtils {
	private static VelocityEngine engine;

	public static String getRenderedTemplate(String templateName, Map<String, Object> context) {
		StringWriter out = new StringWriter();
		getEngine().getTemplate(templateName, "UTF-8").merge(new VelocityContext(new HashMap<>(context)), out);
		return out.toString();
	}

	private static synchronized VelocityEngine getEngine() {
		if (engine == null) {
			VelocityEngine velocity = new VelocityEngine();
			velocity.setProperty("resource.loaders", "classpath");
			velocity.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
			velocity.setProperty("resource.loader.classpath.cache", "true");
			velocity.setProperty("resource.default_encoding", "UTF-8");
			velocity.init();
			engine = velocity;
		}
		return engine;
	}
}
