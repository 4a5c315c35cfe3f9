/*
 * Stand-in for an ad banner library: shows no ad, only says so.
 */
package ru.lenovo;

import android.app.Activity;

public class banner_2 {
	public static void lenovo(Activity activity) {
		System.out.println("ad banner stand-in: no banner shown for " + activity.getClass().getSimpleName());
	}
}
