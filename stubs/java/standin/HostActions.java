// The stand-in Confluence host (Confluence can't be had here): runs the descriptor's xwork actions as webwork would:
// a new instance, components through setters, the request (a multipart one wrapped), parameters through setters,
// validate(), then the method, and its result (a velocity template or a redirect).
package standin;

import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.opensymphony.webwork.dispatcher.multipart.MultiPartRequestWrapper;
import com.opensymphony.webwork.interceptor.ServletRequestAware;
import com.opensymphony.xwork.Validateable;
import com.opensymphony.xwork.ValidationAware;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Maps each action path of the descriptor to a new action built from the shared components, fills
 * it from the request and renders its result. A multipart request is wrapped first, and its
 * uploaded files are deleted once the action returns, whatever happened in it.
 */
public class HostActions {
	private static final Pattern PROPERTY = Pattern.compile("\\$\\{(\\w+)\\}");
	/**
	 * Only top-level setters of these types receive request values, tried in this order. Webwork's
	 * OGNL also fills nested properties such as a.b and converts many more types; this host skips
	 * such parameters without a word.
	 */
	private static final List<Class<?>> SETTER_TYPES = List.of(String.class, int.class, Integer.class, long.class, Long.class,
			boolean.class, Boolean.class, String[].class);

	private final Map<String, PluginDescriptor.ActionSpec> actions;
	private final Components components;
	private final File saveDir;

	public HostActions(Map<String, PluginDescriptor.ActionSpec> actions, Components components, File saveDir) {
		this.actions = actions;
		this.components = components;
		this.saveDir = saveDir;
	}

	public boolean handles(String path) {
		return actions.containsKey(path);
	}

	@SuppressWarnings("unchecked")
	public void run(String path, HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (!String.valueOf(request.getContentType()).toLowerCase().startsWith("multipart/form-data")) {
			run(actions.get(path), request, response);
			return;
		}
		saveDir.mkdirs();
		// the stand-in MultiPartRequestWrapper parses it with commons-fileupload, files saved in the temp folder
		MultiPartRequestWrapper multiPart = new MultiPartRequestWrapper(request, saveDir.getAbsolutePath(), 2 * 1024 * 1024);
		try {
			if (multiPart.hasErrors()) {
				ConfluenceHost.errorPage(response, 400, "The upload could not be read", new ArrayList<Object>(multiPart.getErrors()));
			} else {
				run(actions.get(path), multiPart, response);
			}
		} finally {
			// as webwork's FileUploadInterceptor does: the uploaded files go once the action is done
			for (String name : Collections.list(multiPart.getFileParameterNames())) {
				Arrays.stream(multiPart.getFiles(name)).filter(Objects::nonNull).forEach(File::delete);
			}
		}
	}

	private void run(PluginDescriptor.ActionSpec spec, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String path = spec.path();
		Object action = components.construct(Class.forName(spec.className()));
		if (action instanceof ServletRequestAware aware) {
			aware.setServletRequest(request);
		}
		for (String name : Collections.list(request.getParameterNames())) {
			if (!name.equals(ConfluenceHost.USER_PARAMETER)) {
				setParameter(action, name, request.getParameterValues(name));
			}
		}
		if (action instanceof Validateable validateable) {
			validateable.validate();
		}
		// Validation errors give a 403 error page here, where webwork's workflow interceptor would
		// return the action's input result and render that instead.
		if (!errors(action).isEmpty()) {
			ConfluenceHost.errorPage(response, 403, "The action refused", errors(action));
			return;
		}
		String resultName;
		try {
			resultName = (String) action.getClass().getMethod(spec.method()).invoke(action);
		} catch (InvocationTargetException ex) {
			throw (ex.getCause() instanceof Exception cause) ? cause : ex;
		}
		String[] result = spec.results().get(resultName);
		if (result == null) {
			List<Object> messages = new ArrayList<>(errors(action));
			messages.add(0, "No result \"" + resultName + "\" for " + path);
			ConfluenceHost.errorPage(response, 500, "The action has no such result", messages);
		} else if (result[0].equals("redirect")) {
			response.sendRedirect(expand(result[1], action));
		} else if (result[0].equals("velocity")) {
			Map<String, Object> context = MacroUtils.defaultVelocityContext();
			context.put("action", action);
			context.put("req", request);
			String html = VelocityUtils.getRenderedTemplate(result[1].replaceFirst("^/+", ""), context);
			response.setContentType("text/html;charset=UTF-8");
			response.getWriter().write(unshownErrors(action, html) + html);
		} else {
			ConfluenceHost.errorPage(response, 500, "The stand-in host has no result type " + result[0], List.of());
		}
	}

	// The action errors that the rendered template doesn't show itself, as a list to put above it
	private static String unshownErrors(Object action, String html) {
		StringBuilder list = new StringBuilder();
		for (Object error : errors(action)) {
			String text = String.valueOf(error);
			if (!html.contains(text) && !html.contains(ConfluenceHost.escape(text))) {
				list.append("<li>").append(ConfluenceHost.escape(text)).append("</li>");
			}
		}
		return (list.length() == 0) ? "" : "<ul class=\"action-errors\">" + list + "</ul>\n";
	}

	@SuppressWarnings("unchecked")
	private static List<Object> errors(Object action) {
		return (action instanceof ValidationAware aware) ? new ArrayList<Object>(aware.getActionErrors()) : List.of();
	}

	// The setter of this name taking a String, a number, a boolean or a String[]; a value that isn't a number is skipped
	private static void setParameter(Object action, String name, String[] values) throws ReflectiveOperationException {
		for (Class<?> type : SETTER_TYPES) {
			try {
				action.getClass().getMethod("set" + capitalize(name), type).invoke(action, convert(values, type));
				return;
			} catch (NoSuchMethodException ex) {
				// the next type
			} catch (NumberFormatException ex) {
				System.err.println("Stand-in host: parameter " + name + "=" + values[0] + " is not a number, not set");
				return;
			}
		}
	}

	private static Object convert(String[] values, Class<?> type) {
		String value = values[0].trim();
		return switch (type.getSimpleName()) {
			case "String[]" -> values;
			case "String" -> values[0];
			case "int", "Integer" -> (value.isEmpty() && type.isPrimitive()) ? 0 : Integer.valueOf(value);
			case "long", "Long" -> (value.isEmpty() && type.isPrimitive()) ? 0L : Long.valueOf(value);
			default -> value.equalsIgnoreCase("true") || value.equalsIgnoreCase("on");
		};
	}

	private static String capitalize(String name) {
		return name.isEmpty() ? "" : Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}

	// ${property} from the action's getters
	private static String expand(String location, Object action) throws Exception {
		Matcher property = PROPERTY.matcher(location);
		StringBuilder out = new StringBuilder();
		while (property.find()) {
			String name = capitalize(property.group(1));
			Method getter;
			try {
				getter = action.getClass().getMethod("get" + name);
			} catch (NoSuchMethodException ex) {
				getter = action.getClass().getMethod("is" + name);
			}
			Object value = getter.invoke(action);
			property.appendReplacement(out, Matcher.quoteReplacement(value == null ? "" : value.toString()));
		}
		return property.appendTail(out).toString();
	}
}
