/*
 * Singleton that splits the requested permissions into those already granted and those still
 * missing. It reports the granted ones to the callback at once and asks Android for the rest with
 * REQUEST_CODE. initPermission must run first, since requestPermission uses the stored activity.
 */
package com.dw.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Process;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PermissionMgr {

	public static final String TAG = "PermissionMgr";
	// SdkWrapper.onRequestPermissionsResult checks this code.
	static final int REQUEST_CODE = 1;

	public interface PermissionCallback {
		public void onGranted(List<String> permissionsGranted);

		public void onDenied(List<String> permissionsDenied);
	}

	static PermissionMgr sPermissionMgr = null;

	Activity mActivity;

	public static PermissionMgr getInstance() {
		if (sPermissionMgr == null) {
			sPermissionMgr = new PermissionMgr();
		}
		return sPermissionMgr;
	}

	public void initPermission(Activity ctx) {
		mActivity = ctx;
	}

	/**
	 * Reports the permissions already granted; Android is asked for the rest, and its answer reaches
	 * the activity's onRequestPermissionsResult.
	 */
	public void requestPermission(PermissionCallback callback, String... permissions) {
		List<String> granted = new ArrayList<String>();
		List<String> asked = new ArrayList<String>();
		for (String p : permissions) {
			// Checked against this process's own pid and uid.
			if (mActivity.checkPermission(p, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
				granted.add(p);
			} else {
				asked.add(p);
			}
		}
		Log.d(TAG, "requestPermission granted " + granted + " asking " + asked);
		if (!granted.isEmpty()) {
			// The callback is not stored; it hears only the granted list, and only when that list
			// is non-empty.
			callback.onGranted(granted);
		}
		if (!asked.isEmpty()) {
			mActivity.requestPermissions(asked.toArray(new String[0]), REQUEST_CODE);
		}
	}
}
