/*
 * Stand-in for Facebook's SDK callback manager: hands the activity results of the requests the SDK
 * started (by request code) to the handler registered for them.
 */
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class CallbackManager {
	public interface ResultHandler {
		void onActivityResult(int resultCode, Intent data);
	}

	public static class Factory {
		public static CallbackManager create() {
			return new CallbackManager();
		}
	}

	private final Map<Integer, ResultHandler> mHandlers = new HashMap<Integer, ResultHandler>();

	public void registerHandler(int requestCode, ResultHandler handler) {
		mHandlers.put(requestCode, handler);
	}

	/** True when the result was one of the SDK's. */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		ResultHandler h = mHandlers.get(requestCode);
		if (h == null) {
			return false;
		}
		h.onActivityResult(resultCode, data);
		return true;
	}
}
