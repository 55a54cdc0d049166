// Stand-in for Atlassian SAL's TransactionTemplate (Confluence can't be had here): runs a callback in a transaction.
package com.atlassian.sal.api.transaction;

public interface TransactionTemplate {
	<T> T execute(TransactionCallback<T> callback);
}
