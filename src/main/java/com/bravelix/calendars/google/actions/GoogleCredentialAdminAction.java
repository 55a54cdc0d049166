/*
 * Administrator action that manages Google service-account credential files. upload walks every
 * file field of a multipart request, accepts only names ending in .json, parses each file and
 * stores it under the client_email it contains. remove deletes the file for a user id, check
 * reports as JSON whether that user id has valid credentials, and getCredentialsMap lists what is
 * stored. The servlet request comes in through ServletRequestAware and is cast to a multipart
 * wrapper, so upload needs a multipart form post.
 */
package com.bravelix.calendars.google.actions;

import com.atlassian.json.jsonorg.JSONObject;
import com.bravelix.calendars.google.model.GoogleCredentials;
import com.bravelix.core.actions.ActiveObjectsActionSupport;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.util.BravelixMap;
import com.bravelix.core.util.BravelixString;
import com.google.api.client.googleapis.util.Utils;
import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonObjectParser;
import com.opensymphony.webwork.dispatcher.multipart.MultiPartRequestWrapper;
import com.opensymphony.webwork.interceptor.ServletRequestAware;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

public class GoogleCredentialAdminAction extends ActiveObjectsActionSupport
	implements ServletRequestAware {
  protected HttpServletRequest servletRequest;
  protected String userId;
  protected String result;

  public String check() throws Exception {
	JSONObject json = new JSONObject();
	json.put("valid", GoogleCredentials.hasValidCredentials(getUserId()));
	json.put("success", true);
	setResult(json.toString());
	return SUCCESS;
  }

  public String execute() throws Exception {
	return SUCCESS;
  }

  public BravelixMap<String, GoogleCredentials> getCredentialsMap()
	  throws IOException {
	return GoogleCredentials.getCredentialsMap();
  }

  public MultiPartRequestWrapper getMultiPartRequest() {
	return (MultiPartRequestWrapper) getServletRequest();
  }

  @Override
  public String getResult() {
	return result;
  }

  public HttpServletRequest getServletRequest() {
	return servletRequest;
  }

  public String getUserId() {
	return userId;
  }

  public String remove() throws Exception {
	GoogleCredentials.removeCredentialsFile(getUserId());
	return SUCCESS;
  }

  @Override
  public void setResult(String result) {
	this.result = result;
  }

  @Override
  public void setServletRequest(HttpServletRequest request) {
	servletRequest = request;
  }

  public void setUserId(String userId) {
	this.userId = userId;
  }

  public String upload() throws Exception {
	for (String parameterName : Collections
		.<String>list(getMultiPartRequest().getFileParameterNames())) {
	  // The files and their original names are parallel arrays for the same parameter, matched by
	  // index i; null file entries are skipped.
	  File[] files = getMultiPartRequest().getFiles(parameterName);
	  for (int i = 0; i < files.length; i++) {
		if (files[i] != null) {
		  File credentialsFile = files[i];
		  String filename = getMultiPartRequest().getFileNames(parameterName)[i];
		  BravelixLog.log("Uploading: " + credentialsFile.getAbsolutePath());
		  // The first bad file ends the whole upload with ERROR, and files stored before it stay
		  // stored.
		  if (!filename.endsWith(".json")) {
			addActionError("Credentials must be .json files.", new Object[]{filename});
			return ERROR;
		  }
		  try {
			JsonObjectParser parser = new JsonObjectParser(
				Utils.getDefaultJsonFactory());
			GenericJson fileContents = parser.parseAndClose(
				new FileInputStream(credentialsFile),
				Charset.forName("UTF-8"), GenericJson.class);
			// The credentials are stored under the file's client_email value, not under the userId
			// request field.
			String userId = (String) fileContents.get("client_email");
			GoogleCredentials.setCredentialsFile(userId, credentialsFile,
				filename);
		  } catch (Exception ex) {
			// Any failure while parsing or storing is reported with the exception message, or with
			// a generic message naming the file when isSet rejects that message.
			addActionError(BravelixString.isSet(ex.getMessage()) ? ex.getMessage()
				: "Unable to read " + filename);
			return ERROR;
		  }
		}
	  }
	}
	return SUCCESS;
  }

  @Override
  public void validate() {
	super.validate();
	if (!Confluence.isConfluenceAdministrator()) {
	  addActionError(getText("bravelix.config.insufficient.permissions"));
	}
  }
}
