/*
 * Stand-in for AppsFlyer's SDK: prints each tracked event with its values and keeps it, as
 * "name {key=value, ...}", in a list that the host side reads. No attribution data ever arrives.
 */
package com.appsflyer;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AppsFlyerLib {
	public static final List<String> events = new ArrayList<String>();

	private static AppsFlyerLib sInstance;

	private String mDevKey;

	public static AppsFlyerLib getInstance() {
		if (sInstance == null) {
			sInstance = new AppsFlyerLib();
		}
		return sInstance;
	}

	public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
		mDevKey = devKey;
		return this;
	}

	public void startTracking(Application application) {
		System.out.println("AppsFlyer tracking " + application.getPackageName() + " with key " + mDevKey);
	}

	public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
		String event = eventName + " " + new TreeMap<String, Object>(eventValues);
		synchronized (events) {
			events.add(event);
		}
		System.out.println("AppsFlyer " + event);
	}
}
