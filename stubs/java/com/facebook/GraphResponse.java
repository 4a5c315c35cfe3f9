/*
 * Stand-in for Facebook's SDK Graph API response: the object answered, or the error.
 */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
	private final JSONObject mObject;
	private final String mError;

	GraphResponse(JSONObject object, String error) {
		mObject = object;
		mError = error;
	}

	@Override
	public String toString() {
		return "{GraphResponse object:" + mObject + " error:" + mError + "}";
	}
}
