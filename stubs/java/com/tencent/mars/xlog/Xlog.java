/*
 * Stand-in for Tencent's xlog writer (which logs to files through its native library): writes
 * each line through android.util.Log instead.
 */
package com.tencent.mars.xlog;

public class Xlog implements Log.LogImp {

	@Override
	public void logW(String tag, String msg) {
		android.util.Log.w(tag, "[xlog] " + msg);
	}
}
