/*
 * Stand-in for Google sign-in options: whether the user's e-mail is asked for.
 */
package com.google.android.gms.auth.api.signin;

/**
 * E-mail flag only; Google's options also hold scopes and id-token requests.
 */
public class GoogleSignInOptions {
	public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false);

	final boolean mRequestEmail;

	private GoogleSignInOptions(boolean requestEmail) {
		mRequestEmail = requestEmail;
	}

	public static class Builder {
		private boolean mRequestEmail;

		public Builder(GoogleSignInOptions options) {
			mRequestEmail = options.mRequestEmail;
		}

		public Builder requestEmail() {
			mRequestEmail = true;
			return this;
		}

		public GoogleSignInOptions build() {
			return new GoogleSignInOptions(mRequestEmail);
		}
	}
}
