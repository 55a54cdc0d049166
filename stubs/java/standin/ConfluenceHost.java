// The stand-in Confluence host (Confluence can't be had here): a small Jetty server that reads atlassian-plugin.xml and
// does Confluence's part for the plug-in: users, pages with macros, actions, the indexer and site search, the jobs,
// and downloads from the temp folder. Start: java ... standin.ConfluenceHost [-Dstandin.port=8090]
// [-Dstandin.home=target/standin-home] [-Dstandin.data=stubs/sample-data.json (starts the stand-in services first)].
package standin;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.plugins.index.api.Extractor2;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.xwork.ActionContext;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import standin.services.StandInServices;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.servlet.http.*;

public class ConfluenceHost {
	public static final String USER_PARAMETER = "os_username";
	private static final Pattern PAGE = Pattern.compile("/pages/(\\d{1,18})(/reindex)?");
	private static final Pattern JOB_RUN = Pattern.compile("/admin/jobs/([^/]+)/run");
	private static final ConversionContext CONVERSION_CONTEXT = new ConversionContext() { };

	private final File home;
	private final File temp;
	private final PluginDescriptor descriptor = PluginDescriptor.load();
	private final Components components = new Components();
	private final Map<String, Macro> macros = new LinkedHashMap<>();
	private final HostStores.Users users = new HostStores.Users();
	private final XhtmlContent xhtmlContent = new XhtmlContent();
	private final HostPages pages;
	private final String jdbcUrl;
	private final HostActions actions;
	private final HostJobs jobs;
	private final Server server;
	private int port;

	public static void main(String[] args) throws Exception {
		String data = System.getProperty("standin.data", "");
		if (!data.isEmpty()) {
			StandInServices.start(new File(data));
		}
		ConfluenceHost host = start(Integer.getInteger("standin.port", 8090), new File(System.getProperty("standin.home", "target/standin-home")));
		System.out.println("Stand-in Confluence is up at " + host.getBaseUrl() + "/ (home " + host.home + "; pick a user with ?os_username=admin or user)");
	}

	/** Starts a host in this JVM (port 0: any free port). ContainerManager holds one host's components at a time. */
	public static ConfluenceHost start(int port, File home) throws Exception {
		return new ConfluenceHost(port, home);
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private ConfluenceHost(int requestedPort, File home) throws Exception {
		this.home = home.getAbsoluteFile();
		temp = new File(this.home, "temp");
		temp.mkdirs();
		pages = new HostPages(new File(this.home, "pages.ser"), xhtmlContent);
		register("bandanaManager", new HostStores.Bandana(new File(this.home, "bandana.ser")));
		register("cacheManager", new MemoryCacheManager());
		register("cqlSearchService", pages);
		register("pageManager", pages);
		register("i18NBean", i18n(descriptor.i18nLocation));
		register("applicationProperties", (ApplicationProperties) this::getBaseUrl);
		register("userAccessor", users);
		register("permissionManager", users);
		register("xhtmlContent", xhtmlContent);
		register("bootstrapManager", (BootstrapManager) () -> this.home);
		components.offer(new UnlicensedPluginLicenseManager());
		// Runs the callback directly on the calling thread with no transaction around it, unlike
		// SAL's TransactionTemplate, which runs the callback's work as one transaction that
		// commits or rolls back together.
		components.offer(new TransactionTemplate() {
			@Override
			public <T> T execute(TransactionCallback<T> callback) {
				return callback.doInTransaction();
			}
		});
		jdbcUrl = "jdbc:hsqldb:file:" + new File(this.home, "database/ao").getPath() + ";hsqldb.write_delay=false";
		ActiveObjects activeObjects = ActiveObjects.forDatabase(jdbcUrl);
		List<Class<?>> entities = new ArrayList<>();
		for (String entity : descriptor.aoEntities) {
			entities.add(Class.forName(entity));
		}
		activeObjects.migrate(entities.toArray(new Class[0]));
		components.offer(activeObjects);
		for (String type : descriptor.componentImports) {
			components.importType(type);
		}
		Map<String, Object> velocityContextItems = new LinkedHashMap<>();
		for (Map.Entry<String, String> item : descriptor.velocityContextItems.entrySet()) {
			velocityContextItems.put(item.getKey(), components.createLongLived(item.getValue()));
		}
		ContainerManager.registerComponent("velocityContextItems", velocityContextItems);
		for (Map.Entry<String, String> macro : descriptor.macros.entrySet()) {
			macros.put(macro.getKey(), (Macro) components.createLongLived(macro.getValue()));
		}
		for (String extractor : descriptor.extractors) {
			pages.addExtractor((Extractor2) components.createLongLived(extractor));
		}
		actions = new HostActions(descriptor.actions, components, temp);
		jobs = new HostJobs(descriptor.jobs, components, "standin-confluence-" + System.identityHashCode(this));
		server = new Server(new InetSocketAddress("127.0.0.1", requestedPort));
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.addServlet(new ServletHolder(new HttpServlet() {
			@Override
			protected void service(HttpServletRequest request, HttpServletResponse response) {
				serve(request, response);
			}
		}), "/*");
		server.setHandler(context);
		try {
			server.start();
		} catch (Exception ex) {
			stop();
			throw ex;
		}
		port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	public void stop() throws Exception {
		server.stop();
		jobs.stop();
		try (Connection connection = DriverManager.getConnection(jdbcUrl, "SA", "")) {
			connection.createStatement().execute("SHUTDOWN");
		}
	}

	/** A test's own hook: hands its PluginLicenseManager to every module in place of the stand-in's "no licence" one. */
	public void setPluginLicenseManager(PluginLicenseManager pluginLicenseManager) {
		components.replace(PluginLicenseManager.class, pluginLicenseManager);
	}

	public String getBaseUrl() {
		return "http://localhost:" + port;
	}

	private void serve(HttpServletRequest request, HttpServletResponse response) {
		// Takes a user name alone as the login, with no password or other check, unlike
		// Confluence, where os_username goes with os_password. A name that is no known user clears
		// the session's user, and whatever is set stays for later requests of the same session.
		String name = request.getParameter(USER_PARAMETER);
		if (name != null) {
			request.getSession().setAttribute(USER_PARAMETER, users.getUserByName(name) == null ? null : name);
		}
		ConfluenceUser user = (request.getSession(false) == null) ? null
				: users.getUserByName((String) request.getSession().getAttribute(USER_PARAMETER));
		AuthenticatedUserThreadLocal.set(user);
		ActionContext.setContext(new ActionContext(new HashMap<>()));
		ServletActionContext.setRequest(request);
		ServletActionContext.setResponse(response);
		try {
			route(request, response, user, request.getRequestURI(), "POST".equals(request.getMethod()));
		} catch (Exception ex) {
			ex.printStackTrace();
			if (!response.isCommitted()) {
				errorPage(response, 500, "The stand-in host failed", List.of(ex.toString()));
			}
		} finally {
			AuthenticatedUserThreadLocal.set(null);
			ActionContext.setContext(new ActionContext(new HashMap<>()));
		}
	}

	private void route(HttpServletRequest request, HttpServletResponse response, ConfluenceUser user, String path, boolean post)
			throws Exception {
		Matcher page = PAGE.matcher(path);
		Matcher jobRun = JOB_RUN.matcher(path);
		AbstractPage found = page.matches() ? pages.getAbstractPage(Long.parseLong(page.group(1))) : null;
		boolean admin = users.isConfluenceAdministrator(user);
		if (actions.handles(path)) {
			actions.run(path, request, response);
		} else if (path.equals("/") && !post) {
			homePage(response, user);
		} else if (path.equals("/pages") && post || found != null && post && page.group(2) == null) {
			savePage(found, request, response, user);
		} else if (found != null && !post && page.group(2) == null) {
			viewPage(found, response, user);
		} else if (found != null && post && admin) {
			pages.index(found);
			response.sendRedirect("/pages/" + found.getId());
		} else if (path.equals("/search") && !post) {
			searchPage(request.getParameter("q"), request.getParameter("field"), response, user);
		} else if (jobRun.matches() && post && admin && jobs.has(jobRun.group(1))) {
			String log = jobs.runNow(jobRun.group(1));
			write(response, "Job " + jobRun.group(1), user, "<pre class=\"job-log\">" + escape(log.isEmpty() ? "done" : log) + "</pre>");
		} else if ((jobRun.matches() || found != null) && post && !admin) {
			errorPage(response, 403, "Only an administrator may do this", List.of());
		} else if (path.startsWith("/download/temp/") && !post) {
			download(path.substring("/download/temp/".length()), request, response);
		} else {
			errorPage(response, 404, "Not found: " + path, List.of());
		}
	}

	private void homePage(HttpServletResponse response, ConfluenceUser user) throws Exception {
		StringBuilder html = new StringBuilder("<h2>Pages</h2>\n<ul class=\"pages\">\n");
		for (AbstractPage page : pages.getPages()) {
			html.append("<li><a href=\"/pages/").append(page.getId()).append("\">").append(escape(page.getTitle())).append("</a></li>\n");
		}
		html.append("</ul>\n<h2>Create a page</h2>\n").append(pageForm("/pages", "", "")).append("<h2>Jobs</h2>\n");
		for (String key : jobs.keys()) {
			html.append("<form method=\"post\" action=\"/admin/jobs/").append(escape(key)).append("/run\">").append(escape(key))
					.append(" <button>Run now</button></form>\n");
		}
		write(response, "Stand-in Confluence", user, html.toString());
	}

	private static String pageForm(String action, String title, String body) {
		return "<form method=\"post\" action=\"" + action + "\">\n<p>Title <input name=\"title\" value=\"" + escape(title)
				+ "\"></p>\n<p>Body (storage format)<br><textarea name=\"body\" rows=\"10\" cols=\"100\">" + escape(body)
				+ "</textarea></p>\n<button>Save</button></form>\n";
	}

	// Creates (no page yet) or edits a page, and indexes it
	private void savePage(AbstractPage page, HttpServletRequest request, HttpServletResponse response, ConfluenceUser user)
			throws Exception {
		String title = request.getParameter("title");
		String body = request.getParameter("body");
		if (user == null || title == null || title.isBlank()) {
			errorPage(response, user == null ? 403 : 400, user == null ? "Log in (os_username) to save a page" : "A page needs a title", List.of());
			return;
		}
		AbstractPage saved = pages.save(page == null ? 0 : page.getId(), title.trim(), body == null ? "" : body);
		try {
			pages.index(saved);
		} catch (RuntimeException ex) {
			System.err.println("Stand-in host: indexing " + saved + " failed");
			ex.printStackTrace();
		}
		response.sendRedirect("/pages/" + saved.getId());
	}

	private void viewPage(AbstractPage page, HttpServletResponse response, ConfluenceUser user) throws Exception {
		String reindex = users.isConfluenceAdministrator(user)
				? "<form method=\"post\" action=\"/pages/" + page.getId() + "/reindex\"><button>Reindex</button></form>\n" : "";
		write(response, page.getTitle(), user, "<div class=\"page-body\">\n" + xhtmlContent.replaceMacros(page.getBodyAsString(), this::renderMacro)
				+ "\n</div>\n<hr>\n" + reindex + "<h3>Edit</h3>\n" + pageForm("/pages/" + page.getId(), page.getTitle(), page.getBodyAsString()));
	}

	// One macro of a page through its xhtml-macro module; a failure is shown in its place
	private String renderMacro(MacroDefinition definition) {
		Macro macro = macros.get(definition.getName());
		try {
			if (macro == null) {
				throw new MacroExecutionException("Unknown macro: " + definition.getName());
			}
			// Each macro gets an empty body and a bare ConversionContext that carries no page,
			// unlike Confluence, which passes the macro's own body and the context of the page
			// being rendered. The parameters go in a new map, so a macro that changes them leaves
			// the definition's map as it was.
			return macro.execute(new HashMap<>(definition.getParameters()), "", CONVERSION_CONTEXT);
		} catch (MacroExecutionException ex) {
			return "<div class=\"error\">" + escape(ex.getMessage()) + "</div>";
		} catch (RuntimeException ex) {
			ex.printStackTrace();
			return "<div class=\"error\">" + escape(definition.getName() + " failed: " + ex) + "</div>";
		}
	}

	private void searchPage(String words, String field, HttpServletResponse response, ConfluenceUser user) throws Exception {
		words = (words == null) ? "" : words.trim();
		field = (field == null) ? "" : field.trim();
		StringBuilder html = new StringBuilder("<form action=\"/search\"><input name=\"q\" value=\"" + escape(words) + "\"> field <input name=\"field\" value=\""
				+ escape(field) + "\"> <button>Search</button></form>\n");
		if (!words.isEmpty()) {
			Map<AbstractPage, List<String[]>> hits = pages.search(words, field.isEmpty() ? null : field);
			html.append("<p>").append(hits.size()).append(" page(s)</p>\n<ul class=\"results\">\n");
			hits.forEach((page, values) -> {
				html.append("<li><a href=\"/pages/").append(page.getId()).append("\">").append(escape(page.getTitle())).append("</a><ul>");
				values.forEach(value -> html.append("<li>").append(escape(value[0])).append(": ").append(escape(value[1])).append("</li>"));
				html.append("</ul></li>\n");
			});
			html.append("</ul>\n");
		}
		write(response, "Search", user, html.toString());
	}

	// A file of the temp folder, never one outside it
	private void download(String relative, HttpServletRequest request, HttpServletResponse response) throws Exception {
		File folder = temp.getCanonicalFile();
		File file = new File(folder, URLDecoder.decode(relative, StandardCharsets.UTF_8)).getCanonicalFile();
		if (!file.toPath().startsWith(folder.toPath()) || !file.isFile()) {
			errorPage(response, 404, "No such file", List.of());
			return;
		}
		String contentType = request.getParameter("contentType");
		response.setContentType(contentType == null || contentType.isBlank() ? "application/octet-stream" : contentType);
		response.setHeader("Content-Disposition", "attachment; filename=\"" + file.getName().replace("\"", "") + "\"");
		response.setContentLengthLong(file.length());
		Files.copy(file.toPath(), response.getOutputStream());
	}

	private static void write(HttpServletResponse response, String title, ConfluenceUser user, String body) throws Exception {
		response.setContentType("text/html;charset=UTF-8");
		response.getWriter().write("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>" + escape(title) + "</title></head><body>\n"
				+ "<p class=\"host-bar\"><a href=\"/\">Stand-in Confluence</a> | <a href=\"/search\">Search</a> | user: "
				+ (user == null ? "anonymous" : escape(user.getName())) + " (<a href=\"?os_username=admin\">admin</a>, "
				+ "<a href=\"?os_username=user\">user</a>, <a href=\"?os_username=\">anonymous</a>)</p>\n<h1>" + escape(title) + "</h1>\n"
				+ body + "</body></html>\n");
	}

	/** The host's error page: a title and a list of messages (the action errors, say). */
	public static void errorPage(HttpServletResponse response, int status, String title, List<?> messages) {
		StringBuilder html = new StringBuilder("<ul class=\"errors\">\n");
		messages.forEach(message -> html.append("<li>").append(escape(String.valueOf(message))).append("</li>\n"));
		try {
			response.setStatus(status);
			write(response, title, AuthenticatedUserThreadLocal.get(), html.append("</ul>\n").toString());
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	public static String escape(String text) {
		return (text == null) ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private void register(String key, Object component) {
		ContainerManager.registerComponent(key, component);
		components.offer(component);
	}

	// The descriptor's i18n resource (a properties bundle on the classpath); an unknown key gives the key
	private static I18NBean i18n(String location) {
		ResourceBundle texts = (location == null) ? null : ResourceBundle.getBundle(location.replace('/', '.'));
		return key -> (texts != null && texts.containsKey(key)) ? texts.getString(key) : key;
	}
}
