/*
 * Stand-in for Facebook's SDK set-up: keeps the application context the SDK works with.
 */
package com.facebook;

import android.content.Context;

public class FacebookSdk {
	private static Context sContext;

	public static void sdkInitialize(Context context) {
		sContext = context.getApplicationContext();
		System.out.println("FacebookSdk initialized for " + sContext.getPackageName());
	}

	public static Context getApplicationContext() {
		return sContext;
	}
}
