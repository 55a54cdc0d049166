package com.bravelix.core.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;

// An action that can hand back a result (e.g. JSON) for its view to write out
public class BravelixActionSupport extends ConfluenceActionSupport {
	protected String result;

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}
}
