// Stand-in for Confluence's ConfluenceActionSupport (the host program can't be had here): xwork's ActionSupport with the host's texts.
package com.atlassian.confluence.core;

import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.spring.container.ContainerManager;
import com.opensymphony.xwork.ActionSupport;

import java.text.MessageFormat;

public class ConfluenceActionSupport extends ActionSupport {
	@Override
	public String getText(String key) {
		I18NBean i18n = (I18NBean) ContainerManager.getComponent("i18NBean");
		return (i18n == null) ? key : i18n.getText(key);
	}

	public void addActionError(String key, Object... args) {
		addActionError(MessageFormat.format(getText(key), args));
	}
}
