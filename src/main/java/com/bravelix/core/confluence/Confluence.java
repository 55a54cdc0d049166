/*
 * Looks up host components by bean name from the Spring ContainerManager and wraps a few common
 * tasks: finding users and checking their administrator rights, the current user's time zone,
 * pages by id, the base URL, the shared home and translated text. Nothing is cached here, so each
 * getter does a fresh container lookup. The current user comes from a thread-local value that
 * setUser replaces for the calling thread, and the user, time zone and administrator methods read
 * it.
 */
package com.bravelix.core.confluence;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.cache.CacheManager;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.confluence.core.TimeZone;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserPreferences;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.spring.container.ContainerManager;

import java.io.File;

// Static access to the host's components
public class Confluence {
	// The first user (in the host's order) who is a Confluence administrator, or null
	public static ConfluenceUser findAnyConfluenceAdministrator() {
		// Goes through every user name the accessor lists and resolves each one, so the cost grows
		// with the number of users. A name that resolves to no user is skipped rather than ending
		// the search.
		for (String name : getUserAccessor().getUserNames()) {
			ConfluenceUser user = getConfluenceUser(name);
			if ((user != null) && getPermissionManager().isConfluenceAdministrator(user)) {
				return user;
			}
		}
		return null;
	}

	public static BandanaManager getBandanaManager() {
		// Each component getter casts the bean registered under this name, so a bean of another
		// type fails with ClassCastException when it is called.
		return (BandanaManager) ContainerManager.getComponent("bandanaManager");
	}

	public static String getBaseUrl() {
		return ((ApplicationProperties) ContainerManager.getComponent("applicationProperties")).getBaseUrl();
	}

	public static CacheManager getCacheManager() {
		return (CacheManager) ContainerManager.getComponent("cacheManager");
	}

	// The user of the current request or job
	public static ConfluenceUser getConfluenceUser() {
		return AuthenticatedUserThreadLocal.get();
	}

	public static ConfluenceUser getConfluenceUser(String name) {
		// A null name gives null without asking the user accessor.
		return (name == null) ? null : getUserAccessor().getUserByName(name);
	}

	public static AbstractPage getPageOrBlogPost(long id) {
		return ((PageManager) ContainerManager.getComponent("pageManager")).getAbstractPage(id);
	}

	public static CQLSearchService getSearchService() {
		return (CQLSearchService) ContainerManager.getComponent("cqlSearchService");
	}

	public static File getSharedHome() {
		return ((BootstrapManager) ContainerManager.getComponent("bootstrapManager")).getSharedHome();
	}

	public static String getText(String key) {
		return ((I18NBean) ContainerManager.getComponent("i18NBean")).getText(key);
	}

	// The current user's time zone, else the host's default
	public static TimeZone getUserTimeZone() {
		ConfluenceUser user = getConfluenceUser();
		if (user != null) {
			// The preferences are fetched from the user accessor on each call. Both they and their
			// time zone may be null, and either case falls through to the default.
			ConfluenceUserPreferences preferences = getUserAccessor().getConfluenceUserPreferences(user);
			if ((preferences != null) && (preferences.getTimeZone() != null)) {
				return preferences.getTimeZone();
			}
		}
		return TimeZone.getDefault();
	}

	public static XhtmlContent getXhtmlContent() {
		return (XhtmlContent) ContainerManager.getComponent("xhtmlContent");
	}

	// Whether the current user is a Confluence administrator
	public static boolean isConfluenceAdministrator() {
		ConfluenceUser user = getConfluenceUser();
		// A request with no user on the thread answers false without asking the permission
		// manager.
		return (user != null) && getPermissionManager().isConfluenceAdministrator(user);
	}

	public static void setUser(ConfluenceUser user) {
		// Sets the user that getConfluenceUser, getUserTimeZone and isConfluenceAdministrator read
		// afterwards on this same thread.
		AuthenticatedUserThreadLocal.set(user);
	}

	protected static PermissionManager getPermissionManager() {
		return (PermissionManager) ContainerManager.getComponent("permissionManager");
	}

	protected static UserAccessor getUserAccessor() {
		return (UserAccessor) ContainerManager.getComponent("userAccessor");
	}
}
