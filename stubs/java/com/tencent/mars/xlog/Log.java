/*
 * Stand-in for Tencent's xlog log facade: the calls the project makes (setLogImp, w), writing
 * through the installed LogImp, or android.util.Log while none is set.
 */
package com.tencent.mars.xlog;

public class Log {

	public interface LogImp {
		void logW(String tag, String msg);
	}

	private static LogImp sImp;

	public static void setLogImp(LogImp imp) {
		sImp = imp;
	}

	public static void w(String tag, String msg) {
		if (sImp != null) {
			sImp.logW(tag, msg);
		} else {
			android.util.Log.w(tag, msg);
		}
	}
}
