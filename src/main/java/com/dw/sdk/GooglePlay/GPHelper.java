/*
 * Singleton around Google Sign-In. initGP must run first: it stores the callback and builds the
 * sign-in client that loginGP and logoutGP use. loginGP reports a cached account at once;
 * otherwise it starts the sign-in activity, and the host activity has to pass that activity's
 * result to onActivityResult. A failure reports OnGPLoginFailed and then OnGPBindAccount(1,
 * message).
 */
package com.dw.sdk.GooglePlay;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;

public class GPHelper {

	public static final String TAG = "GPHelper";
	/**
	 * Tags the sign-in activity's result so that onActivityResult can tell it apart from other
	 * requests.
	 */
	public static final int RC_SIGN_IN = 9001;

	// Google登录回调接口定义
	public interface GPCallback {
		public void OnGPInited(boolean isSuccess, String errorMsg);

		/**
		 * 登录成功
		 * @param userid    Google账号Id
		 * @param token     Id Token
		 * @param userInfo  邮箱
		 */
		public void OnGPLoginSucceeded(String userid, String token, String userInfo);

		public void OnGPLoginFailed(String error);

		public void OnGPLogout(String userid, String token, String payload);

		/**
		 * 返回账号绑定结果
		 * @param result   0成功，1失败
		 * @param info     Google账号Id或错误信息
		 */
		public void OnGPBindAccount(int result, String info);
	}

	static GPHelper sGPHelper = null;

	GPCallback mCallback;

	GoogleSignInClient mSignInClient;

	public static GPHelper getInstance() {
		if (sGPHelper == null) {
			sGPHelper = new GPHelper();
		}
		return sGPHelper;
	}

	public void initGP(GPCallback callback, Activity ctx) {
		mCallback = callback;
		// The email scope is what lets account.getEmail supply the address that is passed as
		// userInfo.
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestEmail().build();
		mSignInClient = GoogleSignIn.getClient(ctx, gso);
		// Reported as success synchronously; no sign-in or network call has happened yet.
		mCallback.OnGPInited(true, "");
	}

	/**
	 * A signed-in account is reported at once; otherwise the sign-in result arrives in
	 * onActivityResult.
	 */
	public void loginGP(Activity ctx) {
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(ctx);
		if (account != null) {
			Log.d(TAG, "loginGP signed in " + account.getId());
			onSignedIn(account);
		} else {
			ctx.startActivityForResult(mSignInClient.getSignInIntent(), RC_SIGN_IN);
		}
	}

	/**
	 * Reports OnGPLogout only when an account was signed in.
	 */
	public void logoutGP(Activity ctx) {
		// Read before signOut clears the cached account, so its id can still be reported.
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(ctx);
		mSignInClient.signOut();
		if (account != null && mCallback != null) {
			mCallback.OnGPLogout(account.getId(), account.getIdToken(), "");
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != RC_SIGN_IN) return;
		Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
		if (task.isSuccessful()) {
			onSignedIn(task.getResult());
		} else {
			// A failed task carries the sign-in exception, and its message goes to both failure
			// callbacks.
			String msg = task.getException().getMessage();
			Log.d(TAG, "sign in failed " + msg);
			mCallback.OnGPLoginFailed(msg);
			mCallback.OnGPBindAccount(1, msg);
		}
	}

	public void onResume() {
		Log.d(TAG, "onResume");
	}

	// The bind result follows every login; the callback decides whether a bind is in progress.
	private void onSignedIn(GoogleSignInAccount account) {
		mCallback.OnGPLoginSucceeded(account.getId(), account.getIdToken(), account.getEmail());
		mCallback.OnGPBindAccount(0, account.getId());
	}
}
