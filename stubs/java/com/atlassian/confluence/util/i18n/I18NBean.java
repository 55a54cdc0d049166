// Stand-in for Confluence's I18NBean (the host program can't be had here): looks up translated texts.
package com.atlassian.confluence.util.i18n;

public interface I18NBean {
	/** Unknown keys give the key itself. */
	String getText(String key);
}
