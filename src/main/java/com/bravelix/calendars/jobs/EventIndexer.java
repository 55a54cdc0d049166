/*
 * Quartz job that finds the pages and blog posts containing the calendar-events-browser or
 * google-events-browser macro and re-indexes them. It first switches the current Confluence user
 * to the configured job user, read from global Bandana settings, so the content search runs as
 * that user. The search collects the matching content ids. reindex then loads each id and passes
 * the page to the injected indexer, all inside one transaction from the injected template.
 */
package com.bravelix.calendars.jobs;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.model.search.SearchContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixString;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/* Reindexes the pages and blog posts that contain calendar event macros */

public class EventIndexer implements Job {
	/**
	 * Bandana key in the global context that holds the name of the user the job runs as.
	 */
	public static final String JOB_USERNAME = "com.bravelix.calendars.job.username";

	public static String getJobUsername() {
		// Null or empty when no user has been configured.
		String username =
				(String) Confluence.getBandanaManager().getValue(
						ConfluenceBandanaContext.GLOBAL_CONTEXT, JOB_USERNAME);

		// When no name is configured, falls back to whichever administrator Confluence returns.
		return BravelixString.isSet(username) ? username : Confluence.findAnyConfluenceAdministrator()
				.getName();
	}

	public static void setJobUsername(String username) {
		Confluence.getBandanaManager().setValue(ConfluenceBandanaContext.GLOBAL_CONTEXT,
				JOB_USERNAME, username);
	}

	protected final TransactionTemplate transactionTemplate;

	protected final ConfluenceIndexer indexer;

	public EventIndexer(TransactionTemplate transactionTemplate, ConfluenceIndexer indexer) {
		this.transactionTemplate = transactionTemplate;
		this.indexer = indexer;
	}

	@Override
	public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
		SearchContext.Builder builder = SearchContext.builder();
		// Starts at offset 0 and asks for up to Integer.MAX_VALUE results, so all matches are
		// requested in a single page.
		SimplePageRequest pageRequest = new SimplePageRequest(0, Integer.MAX_VALUE);
		// Must come before the search, which runs with this user's view of the content.
		Confluence.setUser(Confluence.getConfluenceUser(getJobUsername()));
		BravelixLog.log("Looking for Google Calendars with user: " + Confluence.getConfluenceUser()
				.getName());
		PageResponse<Content> results =
				Confluence.getSearchService().searchContent(
						"type in ('page','blogpost') and macro in "
								+ "('calendar-events-browser', 'google-events-browser')",
						builder.build(), pageRequest, new Expansion[0]);

		BravelixLog.log("Found pages with google calendar macros:");
		final BravelixList<Long> pageIds = new BravelixList<>();
		// Only the numeric ids are kept, and each one is logged as it is collected.
		for (Content result : results.getResults()) {
			BravelixLog.log(String.valueOf(result.getId().asLong()));
			pageIds.add(result.getId().asLong());
		}
		reindex(pageIds);
	}

	/**
	 * All pages are indexed in one transaction. An id that no longer resolves to a page or blog
	 * post is skipped rather than ending the loop.
	 */
	protected void reindex(final BravelixList<Long> pageIds) {
		getTransactionTemplate().execute(new TransactionCallback() {
			@Override
			public Object doInTransaction() {
				for (Long pageId : pageIds) {
					AbstractPage abstractPage = Confluence.getPageOrBlogPost(pageId);
					if (abstractPage != null) {
						getIndexer().index(abstractPage);
					}
				}
				return null;
			}
		});
	}

	public TransactionTemplate getTransactionTemplate() {
		return transactionTemplate;
	}

	public ConfluenceIndexer getIndexer() {
		return indexer;
	}
}
