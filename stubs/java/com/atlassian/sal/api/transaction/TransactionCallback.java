// Stand-in for Atlassian SAL's TransactionCallback (Confluence can't be had here): work to run in a transaction.
package com.atlassian.sal.api.transaction;

public interface TransactionCallback<T> {
	T doInTransaction();
}
