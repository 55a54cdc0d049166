/*
 * Holds one account's settings for reaching Outlook: a user ID, password and Exchange URL, plus an
 * app registration's client ID, secret and tenant ID. The static finders and save and delete hand
 * the work to OutlookCredentialStore. The client ID, secret and tenant feed an Azure
 * ClientSecretCredential that is built on first use and then reused. Credentials sort by user ID.
 */
package com.bravelix.calendars.outlook.model;

import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixString;
import com.bravelix.core.util.SafeId;

/**
 * A credential to access Outlook calendars.
 */
@SuppressWarnings({ "rawtypes" })
public class OutlookCredential implements Comparable {

    protected String id;
    protected String exchangeUrl;
    protected String userId;
    protected String password;
    protected String clientId;
    protected String clientSecret;
    protected String tenantId;
    // Built on the first getClientSecretCredential call and kept; the setters leave it unchanged,
    // so it reflects the client fields as they were at that first call.
    protected ClientSecretCredential clientSecretCredential;

    public OutlookCredential(String id, String exchangeUrl, String userId, String password, String clientId, String clientSecret, String tenantId) {
        setId(id);
        setExchangeUrl(exchangeUrl);
        setUserId(userId);
        setPassword(password);
        setClientId(clientId);
        setClientSecret(clientSecret);
        setTenantId(tenantId);
    }

    /**
     * Finds the credential with the given ID.
     */
    public static OutlookCredential find(String id) {
        return OutlookCredentialStore.find(id);
    }
    
    /**
     * Returns the saved credentials, sorted.
     */
    public static BravelixList<OutlookCredential> getCredentials() {
        return OutlookCredentialStore.readCredentials().sortedValues();
    }

    /**
     * Implementing comparable so that we can sort credential lists.
     */
    @Override
    public int compareTo(Object other) {
        if (!(other instanceof OutlookCredential)) {
            // An object that is not a credential compares as equal instead of causing a
            // ClassCastException.
            return 0;
        }
        // Example: user IDs "alice" and "bob" give a negative result, so alice sorts first;
        // String.compareTo is case-sensitive, so "Bob" would sort before "alice".
        return getUserId().compareTo(((OutlookCredential) other).getUserId());
    }

    /**
     * Deletes the credential's meta data from the Confluence database.
     */
    public void delete() {
        OutlookCredentialStore.remove(this);
    }

    // Bean-type methods

    public String getClientId() {
		return clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public ClientSecretCredential getClientSecretCredential() {
		if (clientSecretCredential == null) {
	        // The Azure builder takes client ID, secret and tenant, and all three come from this
	        // object's fields.
	        clientSecretCredential = new ClientSecretCredentialBuilder()
		            .clientId(getClientId())
		            .clientSecret(getClientSecret())
		            .tenantId(getTenantId())
		            .build();
		}
    	return clientSecretCredential;
	}

	public String getExchangeUrl() {
        return exchangeUrl;
    }

    public String getId() {
        // When BravelixString.isSet rejects the ID, a value from SafeId.globalSafeId is stored and
        // returned, so later calls and save see that same ID.
        if (!BravelixString.isSet(id)) {
            id = SafeId.globalSafeId();
        }
        return id;
    }

    public String getPassword() {
        return password;
    }
    
    public String getTenantId() {
		return tenantId;
	}

	public String getUserId() {
        return userId;
    }

    public boolean hasValidCredentials() throws Exception {
        // Any exception raised by the check in OutlookGraphReader passes straight to the caller.
        return OutlookGraphReader.validateCredential(this);
    }

    /**
     * Saves the credential's meta data to the Confluence database.
     */
    public void save() {
        OutlookCredentialStore.save(this);
    }

    public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public void setExchangeUrl(String exchangeUrl) {
        this.exchangeUrl = exchangeUrl;
    }

	public void setId(String id) {
        this.id = id;
    }

    public void setPassword(String password) {
        this.password = password;
    }
    
    public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}
    
    public void setUserId(String userId) {
        this.userId = userId;
    }
}
