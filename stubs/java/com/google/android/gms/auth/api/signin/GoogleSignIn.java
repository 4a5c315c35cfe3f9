/*
 * Stand-in for Google sign-in. The sign-in intent (ACTION_SIGN_IN) is answered with an activity
 * result whose data holds EXTRA_ID, EXTRA_ID_TOKEN and EXTRA_EMAIL (signed in: the account is kept
 * as the signed-in one), or EXTRA_ERROR, or nothing (cancelled).
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
	public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
	public static final String EXTRA_REQUEST_EMAIL = "request_email";
	public static final String EXTRA_ID = "id";
	public static final String EXTRA_ID_TOKEN = "id_token";
	public static final String EXTRA_EMAIL = "email";
	public static final String EXTRA_ERROR = "error";

	static GoogleSignInAccount sAccount;

	public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
		return new GoogleSignInClient(options);
	}

	public static GoogleSignInAccount getLastSignedInAccount(Context context) {
		return sAccount;
	}

	public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
		if (data != null && data.hasExtra(EXTRA_ERROR)) {
			return new Task<GoogleSignInAccount>(null, new Exception(data.getStringExtra(EXTRA_ERROR)));
		}
		if (data == null || !data.hasExtra(EXTRA_ID)) {
			return new Task<GoogleSignInAccount>(null, new Exception("12501: sign-in cancelled"));
		}
		sAccount = new GoogleSignInAccount(data.getStringExtra(EXTRA_ID), data.getStringExtra(EXTRA_ID_TOKEN),
				data.getStringExtra(EXTRA_EMAIL));
		return new Task<GoogleSignInAccount>(sAccount, null);
	}
}
