// Stand-in for atlassian-json's JSONObject (Confluence can't be had here): org.json's JSONObject under Atlassian's name.
package com.atlassian.json.jsonorg;

public class JSONObject extends org.json.JSONObject {
	public JSONObject() {
	}

	public JSONObject(String source) {
		super(source);
	}
}
