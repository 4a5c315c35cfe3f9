/*
 * Stand-in for Facebook's SDK Graph API request: the "me" request answers, asynchronously on the
 * main looper, with the user id of the current access token, or with an error when there is none.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private final GraphJSONObjectCallback mCallback;
	private Bundle mParameters = new Bundle();

	private GraphRequest(GraphJSONObjectCallback callback) {
		mCallback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		return new GraphRequest(callback);
	}

	public void setParameters(Bundle parameters) {
		mParameters = parameters;
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AccessToken token = AccessToken.getCurrentAccessToken();
				JSONObject me = null;
				String error = null;
				if (token == null) {
					error = "no access token";
				} else {
					try {
						me = new JSONObject().put("id", token.getUserId());
					} catch (JSONException e) {
						error = e.getMessage();
					}
				}
				System.out.println("GraphRequest me fields=" + mParameters.getString("fields") + " -> "
						+ (me != null ? me : error));
				mCallback.onCompleted(me, new GraphResponse(me, error));
			}
		});
	}
}
