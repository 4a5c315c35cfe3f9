/*
 * Stand-in for Facebook's SDK access token: the user id and token of a login, and the current
 * token of the app (kept in memory); a change of the current token is told to the started
 * AccessTokenTrackers.
 */
package com.facebook;

import java.util.ArrayList;

public class AccessToken {
	private static AccessToken sCurrent;

	private final String mToken;
	private final String mUserId;

	public AccessToken(String token, String userId) {
		mToken = token;
		mUserId = userId;
	}

	public static AccessToken getCurrentAccessToken() {
		return sCurrent;
	}

	public static void setCurrentAccessToken(AccessToken token) {
		AccessToken old = sCurrent;
		sCurrent = token;
		if (old != token) {
			for (AccessTokenTracker t : new ArrayList<AccessTokenTracker>(AccessTokenTracker.tracking)) {
				t.onCurrentAccessTokenChanged(old, token);
			}
		}
	}

	public String getUserId() {
		return mUserId;
	}

	public String getToken() {
		return mToken;
	}

	@Override
	public String toString() {
		return "{AccessToken userId:" + mUserId + " token:" + mToken + "}";
	}
}
