/*
 * Stand-in for Facebook's SDK login result: the access token the login gave.
 */
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
	private final AccessToken mToken;

	LoginResult(AccessToken token) {
		mToken = token;
	}

	public AccessToken getAccessToken() {
		return mToken;
	}
}
