/*
 * Stand-in for Facebook's SDK game request content: its title and message.
 */
package com.facebook.share.model;

/**
 * Title and message only; the SDK's content also carries recipients, data and action type.
 */
public class GameRequestContent {
	private final String mTitle;
	private final String mMessage;

	private GameRequestContent(Builder b) {
		mTitle = b.mTitle;
		mMessage = b.mMessage;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getMessage() {
		return mMessage;
	}

	public static class Builder {
		String mTitle;
		String mMessage;

		public Builder setTitle(String title) {
			mTitle = title;
			return this;
		}

		public Builder setMessage(String message) {
			mMessage = message;
			return this;
		}

		public GameRequestContent build() {
			return new GameRequestContent(this);
		}
	}
}
