/*
 * Stand-in for Facebook's SDK share dialog: it can show only when the Facebook app
 * (FACEBOOK_PACKAGE) is installed on the device; it shows a plain dialog with the photos, and
 * "Post" shares them.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.facebook.FacebookSdk;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

public class ShareDialog {
	public static final String FACEBOOK_PACKAGE = "com.facebook.katana";

	public enum Mode {
		AUTOMATIC
	}

	private final Activity mActivity;

	public ShareDialog(Activity activity) {
		mActivity = activity;
	}

	public static boolean canShow(Class<?> contentType) {
		try {
			FacebookSdk.getApplicationContext().getPackageManager().getPackageInfo(FACEBOOK_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public void show(final SharePhotoContent content, Mode mode) {
		LinearLayout photos = new LinearLayout(mActivity);
		for (SharePhoto p : content.getPhotos()) {
			ImageView v = new ImageView(mActivity);
			v.setImageBitmap(p.getBitmap());
			photos.addView(v);
		}
		new AlertDialog.Builder(mActivity).setTitle("Share on Facebook").setView(photos)
				.setPositiveButton("Post", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						System.out.println("ShareDialog posted " + content.getPhotos().size() + " photo(s)");
					}
				}).setNegativeButton("Cancel", null).show();
	}
}
