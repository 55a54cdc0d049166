// Stand-in for Confluence's ContainerManager (the host program can't be had here): a plain registry of the host's components.
package com.atlassian.spring.container;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ContainerManager {
	private static final Map<String, Object> components = new ConcurrentHashMap<>();

	public static Object getComponent(String key) {
		return components.get(key);
	}

	public static void registerComponent(String key, Object component) {
		if (component == null) {
			components.remove(key);
		} else {
			components.put(key, component);
		}
	}
}
