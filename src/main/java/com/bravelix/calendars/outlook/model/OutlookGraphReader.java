/*
 * Gives access to Microsoft Graph from an OutlookCredential, using its client secret credential
 * with the .default scope. Static helpers fetch a raw app token to check a credential. Each
 * instance caches one auth provider and one client, and both are built from the credential given
 * on first use.
 */
package com.bravelix.calendars.outlook.model;

import com.azure.core.credential.AccessToken;
import com.azure.core.credential.TokenRequestContext;
import com.bravelix.core.util.BravelixString;
import com.microsoft.graph.authentication.TokenCredentialAuthProvider;
import com.microsoft.graph.requests.GraphServiceClient;

import java.util.Arrays;

public class OutlookGraphReader {

  protected static final String SCOPE = "https://graph.microsoft.com/.default";

  protected GraphServiceClient graphServiceClient;
  protected TokenCredentialAuthProvider tokenCredentialAuthProvider;

  public static String getAppToken(OutlookCredential outlookCredential) throws Exception {
    TokenRequestContext context = new TokenRequestContext();
    context.addScopes(SCOPE);
    // block() waits for the token synchronously, so a failure to get it surfaces as an exception
    // here.
    AccessToken token = outlookCredential
      .getClientSecretCredential()
      .getToken(context).block();
    return token.getToken();
  }

  public static boolean validateCredential(OutlookCredential outlookCredential) throws Exception {
    // Returns true when a non-empty token string comes back; a failure to get a token propagates
    // as an exception rather than returning false.
    return BravelixString.isSet(getAppToken(outlookCredential));
  }

  public GraphServiceClient getGraphServiceClient(OutlookCredential credential) {
    // The client is built once per instance, so later calls return it and ignore the credential
    // argument.
    if (graphServiceClient == null) {
      graphServiceClient = GraphServiceClient.builder()
        .authenticationProvider(getTokenCredentialAuthProvider(credential))
        .buildClient();
    }
    return graphServiceClient;
  }

  protected TokenCredentialAuthProvider getTokenCredentialAuthProvider(OutlookCredential credential) {
    // The credential is read only when the provider is first built; after that the cached provider
    // is returned.
    if (tokenCredentialAuthProvider == null) {
      tokenCredentialAuthProvider = new TokenCredentialAuthProvider(Arrays.asList(SCOPE),
        credential.getClientSecretCredential());
    }
    return tokenCredentialAuthProvider;
  }
}
