/*
 * Stand-in for Facebook's SDK error; it reads as its message.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
	public FacebookException(String message) {
		super(message);
	}

	@Override
	public String toString() {
		return getMessage();
	}
}
