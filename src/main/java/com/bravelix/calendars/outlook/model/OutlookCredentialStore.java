/*
 * Stores Outlook credentials as a list of strings under one Bandana key in the global Confluence
 * context and always writes them as JSON. Each write reads the whole list into a map keyed by
 * credential ID, changes that map, and writes the full list back in sortedValues order. Reading
 * accepts two layouts. unserialize chooses between them by whether the delimiter appears in the
 * string: a delimiter-joined form carries only ID, Exchange URL, user ID and password, and a JSON
 * object carries all seven fields.
 */
package com.bravelix.calendars.outlook.model;

import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.json.jsonorg.JSONObject;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixMap;
import com.bravelix.core.util.BravelixString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Saves and retrieves information about Outlook credentials from the
 * database.
 */
@SuppressWarnings({ "rawtypes" })
public class OutlookCredentialStore {

	// All credentials share this one key, so each save or remove rewrites the entire list.
	protected static final String CREDENTIALS_KEY = "com.bravelix.calendars.outlook.credentials";
	protected static final String CREDENTIAL_ID = "id";
    protected static final String CREDENTIAL_EXCHANGE_URL = "exchangeUrl";
    protected static final String CREDENTIAL_USER_ID = "userId";
    protected static final String CREDENTIAL_PASSWORD = "password";
    protected static final String CREDENTIAL_CLIENT_ID = "clientId";
    protected static final String CREDENTIAL_CLIENT_SECRET = "clientSecret";
    protected static final String CREDENTIAL_TENANT_ID = "tenantId";
    // Marks the delimited layout: unserialize tests for it before trying JSON, and serialize never
    // writes it.
    protected static final String DELIMITER = ":::===:::";

    /**
     * Finds a saved credential with the given ID.
     */
    public static OutlookCredential find(String id) {
        // Decodes every stored credential on each call just to answer one lookup.
        return readCredentials().get(id);
    }

    // Retrieves the credentials list from the database.
    // If the credentials list doesn't exist, return an empty list.
	@SuppressWarnings("unchecked")
	protected static List<String> packedCredentials() {
    	List<String> credentials = (List<String>)
    			Confluence.getBandanaManager()
    				.getValue(new ConfluenceBandanaContext(), CREDENTIALS_KEY);
    	// Collections.EMPTY_LIST is immutable, so callers may only iterate the result.
    	return (credentials == null) ? Collections.EMPTY_LIST : credentials;
    }

    /**
     * Reads the serialized credentials from the database.
     */
    public static BravelixMap<String, OutlookCredential> readCredentials() {
    	BravelixMap<String, OutlookCredential> credentials = new BravelixMap<String, OutlookCredential>();
        
        for (String serialized : packedCredentials()) {
        	OutlookCredential credential = unserialize(serialized);
        	// The key comes from getId, which generates a fresh ID when the stored one is unset,
        	// so such a record gets a different key on each read.
        	credentials.put(credential.getId(), credential);
        }
        
        return credentials;
    }

    /**
     * Remove a credential from the database.
     */
    public static void remove(OutlookCredential credential) {
    	BravelixMap<String, OutlookCredential> credentials = readCredentials();
        credentials.remove(credential.getId());
        saveCredentials(credentials);
    }

    /**
     * Serialize and credential.  Stores it in an appropriately-keyed property
     * in the database.
     */
    public static void save(OutlookCredential credential) {
    	BravelixMap<String, OutlookCredential> credentials = readCredentials();
        // put replaces a stored credential with the same ID, so save both adds and updates.
        credentials.put(credential.getId(), credential);
        saveCredentials(credentials);
    }

    /**
     * Utility method for saving all the credentials to the database.
     */
    public static void saveCredentials(BravelixMap<String, OutlookCredential> credentials) {
    	List<String> packedCredentials = new ArrayList<String>();
        // Every credential is serialized here, so a record read from the delimited layout is
        // stored as JSON after the next save or remove.
        for (OutlookCredential credential : credentials.sortedValues()) {
        	packedCredentials.add(serialize(credential));
        }
        Confluence.getBandanaManager()
            .setValue(new ConfluenceBandanaContext(), CREDENTIALS_KEY, packedCredentials);
    }

    protected static String serialize(OutlookCredential credential) {
    	JSONObject json = new JSONObject();
    	// All seven fields are written, and unserialize reads the same names back in the same
    	// order.
    	json
    		.put(CREDENTIAL_ID, credential.getId())
    		.put(CREDENTIAL_EXCHANGE_URL, credential.getExchangeUrl())
    		.put(CREDENTIAL_USER_ID, credential.getUserId())
    		.put(CREDENTIAL_PASSWORD, credential.getPassword())
    		.put(CREDENTIAL_CLIENT_ID, credential.getClientId())
    		.put(CREDENTIAL_CLIENT_SECRET, credential.getClientSecret())
    		.put(CREDENTIAL_TENANT_ID, credential.getTenantId());
    	
    	return json.toString();
    }
    
    /**
     * Return a credential by deserializing the given string.
     */
    protected static OutlookCredential unserialize(String serialized) {
    	// Delimited form: id, exchange URL, user ID, password
    	if (serialized.indexOf(DELIMITER) != -1) {
        	// Example: "a:::===:::b:::===:::c:::===:::d" splits into a, b, c and d, which become
        	// the ID, Exchange URL, user ID and password.
        	BravelixList<String> bits = BravelixString.split(serialized, DELIMITER);
        	// Here the three app fields are null, whereas the JSON branch gives empty strings for
        	// absent fields.
        	return new OutlookCredential(
        			bits.get(0),
        			bits.get(1),
        			bits.get(2),
        			bits.get(3),
        			null,
        			null,
        			null);
    	} else {
        	
    		// A missing key becomes an empty string, so a JSON record without the app fields still
    		// loads.
    		JSONObject json = new JSONObject(serialized);
    		return new OutlookCredential(
    			json.has(CREDENTIAL_ID) ? json.getString(CREDENTIAL_ID) : "",
                json.has(CREDENTIAL_EXCHANGE_URL) ? json.getString(CREDENTIAL_EXCHANGE_URL) : "",
                json.has(CREDENTIAL_USER_ID) ? json.getString(CREDENTIAL_USER_ID) : "",
                json.has(CREDENTIAL_PASSWORD) ? json.getString(CREDENTIAL_PASSWORD) : "",
                json.has(CREDENTIAL_CLIENT_ID) ? json.getString(CREDENTIAL_CLIENT_ID) : "",
                json.has(CREDENTIAL_CLIENT_SECRET) ? json.getString(CREDENTIAL_CLIENT_SECRET) : "",
                json.has(CREDENTIAL_TENANT_ID) ? json.getString(CREDENTIAL_TENANT_ID) : "");
        }
    }
}
