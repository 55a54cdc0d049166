/*
 * Active Objects entity stored in the CiMsCredential table that holds one user's Exchange URL and
 * password, with the user id indexed so credentials can be looked up per user.
 */
package com.bravelix.calendars.outlook.model.ao;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

@Table("CiMsCredential")
public interface CredentialAO extends Entity {

	public String getExchangeUrl();

	public void setExchangeUrl(String exchangeUrl);

	public String getPassword();

	public void setPassword(String password);

	@Indexed
	public String getUserId();

	public void setUserId(String userId);
}
