/*
 * Groups related permission names into arrays that can be passed whole as the varargs of
 * PermissionMgr.requestPermission.
 */
package com.dw.permission;

import android.Manifest;

public class xPermission {

	/** Android's permission groups: the permissions each one holds. */
	public static class Group {
		public static final String[] STORAGE = { Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE };
		public static final String[] CAMERA = { Manifest.permission.CAMERA };
		public static final String[] CONTACTS = { Manifest.permission.READ_CONTACTS,
				Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS };
	}
}
