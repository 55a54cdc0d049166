/*
 * Confluence admin action for Outlook credentials that lists them, tests one, and creates, updates
 * or deletes it. The setters hold the form fields and the id that find looks up. check writes its
 * outcome as JSON text into result for the view. save keeps the stored password and client secret
 * when the form leaves those blank, but overwrites every other field. validate adds an action
 * error for any user who is not a Confluence administrator.
 */
package com.bravelix.calendars.outlook.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.json.jsonorg.JSONObject;
import com.bravelix.calendars.outlook.model.OutlookCredential;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixString;

public class OutlookCredentialAdminAction extends ConfluenceActionSupport
	{
	protected String id;
	protected String exchangeUrl;
	protected String userId;
	protected String password;
	/**
	 * JSON text built by check and read back through getResult.
	 */
	protected String result;
	protected String clientId;
	protected String clientSecret;
	protected String tenantId;

	/*
	===========================================================================
	Main
	===========================================================================
	*/
	
	public String check()
		{
		// The response has three possible shapes. A check that returns gives {"valid": ...,
		// "success": true}, a check that throws gives {"error": message, "success": true}, and no
		// matching credential gives only {"success": true}. success is true in all three cases, so
		// readers must look for valid or error.
		JSONObject json = new JSONObject();
		OutlookCredential credential = getCredential();
		if (credential != null)
			{
			try
				{
				json.put("valid", credential.hasValidCredentials());
				}
			catch (Exception ex)
				{
				json.put("error", ex.getMessage());
				}
			}

		json.put("success", true);
		setResult(json.toString());

		return SUCCESS;
		}

	/* ......................................................................... */
	
	public String execute() throws Exception
		{
		return SUCCESS;
		}

	/* ......................................................................... */
	
	public String getClientId() { return this.clientId; }

	/* ......................................................................... */
	
	public String getClientSecret() { return this.clientSecret; }

	/* ......................................................................... */
	
	public OutlookCredential getCredential()
		{
		return OutlookCredential.find(getId());
		}

	/* ......................................................................... */
	
	public BravelixList<OutlookCredential> getCredentials()
		{
		return OutlookCredential.getCredentials();
		}

	/* ......................................................................... */
	
	public String getExchangeUrl() { return this.exchangeUrl; }

	/* ......................................................................... */
	
	public String getId() { return this.id; }

	/* ......................................................................... */
	
	public String getPassword() { return this.password; }

	/* ......................................................................... */
	
	public String getResult() { return this.result; }

	/* ......................................................................... */
	
	public String getTenantId() { return this.tenantId; }

	/* ......................................................................... */
	
	public String getUserId() { return this.userId; }

	/* ......................................................................... */
	
	public String remove()
		{
		OutlookCredential credential = getCredential();
		// A missing credential is ignored and SUCCESS is still returned.
		if (credential != null)
			{
			credential.delete();
			}
		return SUCCESS;
		}

	/* ......................................................................... */
	
	public String save() throws Exception
		{
		OutlookCredential credential = getCredential();
		if (credential == null)
			{
			// A new credential is built with null as its first argument rather than the request
			// id.
			credential =
				new OutlookCredential(
					null,
					getExchangeUrl(),
					getUserId(),
					getPassword(),
					getClientId(),
					getClientSecret(),
					getTenantId());
			}
		else
			{
			// URL, user id, client id and tenant id are always replaced with the request values,
			// blank or not.
			credential.setExchangeUrl(getExchangeUrl());
			credential.setUserId(getUserId());
			// The password is replaced only when BravelixString.isSet accepts the form value. A
			// blank password field therefore keeps the stored password instead of clearing it.
			if (BravelixString.isSet(getPassword()))
				{
				credential.setPassword(getPassword());
				}
			credential.setClientId(getClientId());
			// The client secret follows the same rule: a blank field leaves the stored secret
			// unchanged.
			if (BravelixString.isSet(getClientSecret()))
				{
				credential.setClientSecret(getClientSecret());
				}
			credential.setTenantId(getTenantId());
			}
		// Persists both the new and the edited credential.
		credential.save();
		return SUCCESS;
		}

	/*
	===========================================================================
	Setters
	===========================================================================
	*/

	public void setClientId(String clientId) { this.clientId = clientId; }

	/* ......................................................................... */
	
	public void setClientSecret(String clientSecret)
		{
		this.clientSecret = clientSecret;
		}

	/* ......................................................................... */
	
	public void setExchangeUrl(String exchangeUrl)
		{
		this.exchangeUrl = exchangeUrl;
		}

	/* ......................................................................... */
	
	public void setId(String id) { this.id = id; }

	/* ......................................................................... */
	
	public void setPassword(String password) { this.password = password; }

	/* ......................................................................... */
	
	public void setResult(String result) { this.result = result; }

	/* ......................................................................... */
	
	public void setTenantId(String tenantId) { this.tenantId = tenantId; }

	/* ......................................................................... */
	
	public void setUserId(String userId) { this.userId = userId; }

	/*
	===========================================================================
	Validation
	===========================================================================
	*/
	
	@Override
	public void validate()
		{
		super.validate();

		// Any user who is not a Confluence administrator gets the insufficient-permissions action
		// error, with its message text read from the i18n key.
		if (!Confluence.isConfluenceAdministrator())
			{
			addActionError(getText("bravelix.config.insufficient.permissions"));
			}
		}
	}
