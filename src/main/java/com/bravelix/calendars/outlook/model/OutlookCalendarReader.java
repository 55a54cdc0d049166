/*
 * Lists all calendars of one user from Microsoft Graph. It builds a client from the stored
 * credential through OutlookGraphReader and fetches the first page for the credential's user ID.
 * It then requests each following page and gathers every page's items into one list.
 */
package com.bravelix.calendars.outlook.model;

import com.bravelix.core.util.BravelixList;
import com.microsoft.graph.models.Calendar;
import com.microsoft.graph.requests.CalendarCollectionPage;
import com.microsoft.graph.requests.CalendarCollectionRequestBuilder;

/**
 * Reads the calendars of the credential's user through the Microsoft Graph API.
 */
public class OutlookCalendarReader extends OutlookGraphReader {

    /**
     * Assigned only through the constructor, so every request made by this reader uses the same
     * credential.
     */
    protected OutlookCredential credential;

    public OutlookCalendarReader(OutlookCredential credential) {
        setCredential(credential);
    }
    
    public OutlookCredential getCredential() {
        return credential;
    }

    public BravelixList<Calendar> getCalendars() {
    	
    	// Both the Graph client and the user path come from the same credential.
    	CalendarCollectionPage calendarsPage = getGraphServiceClient(getCredential())
    			.users(getCredential().getUserId())
    			.calendars()
                .buildRequest()
                .get();

        BravelixList<Calendar> calendars = new BravelixList<>();

        // Follow the result pages until there is no next page
        while (calendarsPage != null) {
        	
            calendars.addAll(calendarsPage.getCurrentPage());
        	CalendarCollectionRequestBuilder nextPage = calendarsPage.getNextPage();
        	// getNextPage gives null on the last page, which ends the loop; each further page
        	// costs one more request.
        	calendarsPage = (nextPage == null) ? null : nextPage.buildRequest().get();
        }
    	
    	return calendars;
    }

    protected void setCredential(OutlookCredential credential) {
        this.credential = credential;
    }
}
