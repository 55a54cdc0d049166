// Stand-in for Confluence's MacroUtils (the host program can't be had here): the default velocity context of a macro.
package com.atlassian.confluence.renderer.radeox.macros;

import com.atlassian.spring.container.ContainerManager;
import com.opensymphony.webwork.ServletActionContext;

import java.util.HashMap;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;

public class MacroUtils {
	/** The host's velocity context items, and "req" when the current thread serves a request (webwork's ServletActionContext). */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> defaultVelocityContext() {
		Map<String, Object> context = new HashMap<>();
		Map<String, Object> items = (Map<String, Object>) ContainerManager.getComponent("velocityContextItems");
		if (items != null) {
			context.putAll(items);
		}
		HttpServletRequest request = ServletActionContext.getRequest();
		if (request != null) {
			context.put("req", request);
		}
		return context;
	}
}
