/*
 * Stand-in for Facebook's SDK game request dialog: a plain dialog with the request's title and
 * message; "Send" sends the request (the callback gets its id), "Cancel" cancels.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.GameRequestContent;

/**
 * Shows a plain AlertDialog, not the SDK's Facebook dialog; registerCallback ignores the
 * CallbackManager, and the request id is the current time in milliseconds, not a server id.
 */
public class GameRequestDialog {
	public static class Result {
		private final String mRequestId;

		Result(String requestId) {
			mRequestId = requestId;
		}

		public String getRequestId() {
			return mRequestId;
		}
	}

	private final Activity mActivity;
	private FacebookCallback<Result> mCallback;

	public GameRequestDialog(Activity activity) {
		mActivity = activity;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
		mCallback = callback;
	}

	public void show(final GameRequestContent content) {
		new AlertDialog.Builder(mActivity).setTitle(content.getTitle()).setMessage(content.getMessage())
				.setPositiveButton("Send", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String id = String.valueOf(System.currentTimeMillis());
						System.out.println("GameRequestDialog sent request " + id + ": " + content.getTitle());
						if (mCallback != null) {
							mCallback.onSuccess(new Result(id));
						}
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mCallback != null) {
							mCallback.onCancel();
						}
					}
				}).show();
	}
}
