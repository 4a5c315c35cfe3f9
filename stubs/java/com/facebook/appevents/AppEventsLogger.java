/*
 * Stand-in for Facebook's SDK app event logger: prints each event with its values and keeps it,
 * as "name {key=value, ...}", in a list that the host side reads.
 */
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AppEventsLogger {
	public static final List<String> events = new ArrayList<String>();

	public static void activateApp(Application application, String applicationId) {
		System.out.println("AppEventsLogger app activated: " + applicationId);
	}

	public static AppEventsLogger newLogger(Context context) {
		return new AppEventsLogger();
	}

	public void logEvent(String eventName, Bundle parameters) {
		Map<String, Object> values = new TreeMap<String, Object>();
		for (String key : parameters.keySet()) {
			values.put(key, parameters.get(key));
		}
		log(eventName + " " + values);
	}

	public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
		log("purchase {amount=" + purchaseAmount + ", currency=" + currency.getCurrencyCode() + "}");
	}

	private static void log(String event) {
		synchronized (events) {
			events.add(event);
		}
		System.out.println("AppEventsLogger " + event);
	}
}
