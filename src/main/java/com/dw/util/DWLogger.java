package com.dw.util;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * The project's log facade over android.util.Log. Debug lines are written only while debug
 * logging is on (any build but a release one, see setDebugStatus), or when the caller forces them.
 */
public class DWLogger {

	private static boolean sDebug = true;

	public static void setDebugStatus(Activity activity) {
		try {
			ApplicationInfo info = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
					PackageManager.GET_META_DATA);
			sDebug = info.metaData == null || !info.metaData.getBoolean("release_version");
		} catch (PackageManager.NameNotFoundException e) {
			sDebug = true;
		}
	}

	public static void debug(String tag, String msg) {
		debug(tag, msg, false);
	}

	public static void debug(String tag, String msg, boolean force) {
		if (sDebug || force) {
			Log.d(tag, msg);
		}
	}

	public static void info(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void warning(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void error(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void error(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}
}
