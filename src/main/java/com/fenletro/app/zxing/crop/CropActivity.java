package com.fenletro.app.zxing.crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crops the picture in the intent's data to the centre aspectX:aspectY rectangle, scales it to
 * outputX x outputY and writes it as JPEG to the "output" file Uri. RESULT_CANCELED when the picture
 * can't be read or the output can't be written.
 */
public class CropActivity extends Activity {
	private static final String TAG = "DWLog_CropActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		setResult(RESULT_CANCELED);
		try {
			InputStream in = getContentResolver().openInputStream(intent.getData());
			Bitmap src = BitmapFactory.decodeStream(in);
			in.close();
			if (src != null) {
				int aspectX = intent.getIntExtra("aspectX", 1);
				int aspectY = intent.getIntExtra("aspectY", 1);
				int w = src.getWidth();
				int h = src.getHeight();
				if (w * aspectY > h * aspectX) {
					w = h * aspectX / aspectY;
				} else {
					h = w * aspectY / aspectX;
				}
				Bitmap cropped = Bitmap.createBitmap(src, (src.getWidth() - w) / 2, (src.getHeight() - h) / 2, w, h);
				Bitmap out = Bitmap.createScaledBitmap(cropped, intent.getIntExtra("outputX", w),
						intent.getIntExtra("outputY", h), true);
				OutputStream os = new FileOutputStream(((Uri) intent.getParcelableExtra("output")).getPath());
				out.compress(Bitmap.CompressFormat.JPEG, 100, os);
				os.close();
				setResult(RESULT_OK);
			}
		} catch (Exception e) {
			Log.e(TAG, "crop failed " + intent.getData(), e);
		}
		finish();
	}
}
