/*
 * Static helpers that work through the activity in SdkWrapperBase.sContext, which must be set
 * before they run: they schedule and cancel notification alarms, prepare a picked photo for
 * cropping, shrink and store a head image, and save a QR bitmap. Every alarm intent targets
 * PushNotificationReceiver with the same PushAction, so the push id, passed as the PendingIntent
 * request code, is what tells alarms apart, and cancelAlarm relies on that. Repeat alarms also
 * keep a record in the "system_push_prefs" preferences under their id. startPhotoZoomImp asks
 * CropActivity for a square crop. storeImage and storeImageImp fit, rotate and compress a bitmap
 * into headIcon.jpg in the files directory and report the result to Unity3DCallback.
 */
package com.talletra;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;

import com.dw.util.DWLogger;
import com.fenletro.app.zxing.crop.CropActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SysUtils {
	final static String TAG = "SysUtils";
	public static final String PushAction = "com.dw.PushActionfff";
	
	static private int notiCnt = 0;
	/**
	 * Only pushId, used as the request code, selects the alarm to cancel; type changes only the
	 * constructor action, which setAction overwrites below.
	 */
	public static void cancelAlarm(int type, int pushId) {
		DWLogger.debug(TAG, "cancelAlarm"+"  type = " + type + " push_id = " + pushId);
		Intent it;
		// The constructor's action is replaced by PushAction, as the scheduling methods do, so
		// the cancel matches the scheduled alarm.
		if (type == 0)
			it = new Intent("system_push_dw_" + type);
		else
			it = new Intent("system_push_dw_" + pushId);
		it.setClass(SdkWrapperBase.sContext, PushNotificationReceiver.class);
		it.setAction(PushAction);
		PendingIntent pi = PendingIntent.getBroadcast(SdkWrapperBase.sContext, pushId, it,
				PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager am = (AlarmManager) SdkWrapperBase.sContext.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pi);
	}

	/**
	 * 根据Uri获取并返回一个bitmap对象,Uri可以是资源文件的路径也允许自己指定路径
	 * 
	 * @param uri
	 * @return
	 */
	public static Bitmap decodeUriAsBitmap(Uri uri) {
		Bitmap bitmap = null;
		InputStream is = null;
		// Returns null when the uri cannot be opened, and BitmapFactory also yields null for data
		// it cannot decode; the finally block closes the stream on both paths.
		try {
			is = SdkWrapperBase.sContext.getContentResolver().openInputStream(uri);
			bitmap = BitmapFactory.decodeStream(is);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (is != null)
				try { is.close(); } catch (IOException e) { e.printStackTrace(); }
		}
		return bitmap;
	}

	public static Uri fileUri2ResourceUri(Uri uri) {
		if (uri == null || uri.getScheme() == null || !uri.getScheme().equals("file")) {
			return uri;
		}
		String path = uri.getPath();
		Uri base = Uri.parse("content://media/external/images/media");
		// 自己定义一个uri
		Uri newUri = uri;
		Cursor cursor = SdkWrapperBase.sContext.managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null,
				"bucket_display_name");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			String address = cursor.getString(cursor.getColumnIndex("_data"));
			DWLogger.info(TAG, "" + address);
			// Compares the decoded path with the stored _data string, so only an identical
			// string matches.
			if (path.equals(address)) {
				int id = cursor.getInt(cursor.getColumnIndex("_id"));
				newUri = Uri.withAppendedPath(base, "" + id);
				break;
			}
			cursor.moveToNext();
		}
		return newUri;
	}

	public static String getExceptionError(Exception e) {
		String err = "";
		// Only the first stack frame is summarised, as file:class:method:line; with no frames err
		// stays empty.
		if (e.getStackTrace().length > 0) {
			err = ("-statck0: " + e.getStackTrace()[0].getFileName()
					+ ":" + e.getStackTrace()[0].getClassName()
					+ ":" + e.getStackTrace()[0].getMethodName()
					+ ":" + e.getStackTrace()[0].getLineNumber());
		}
		String msg;
		// For a wrapped RuntimeException the cause's message is used. A null message still
		// concatenates as "null", so msg is empty only when the message is "" and there are no
		// frames.
		if (e.getCause() instanceof RuntimeException)
			msg = e.getCause().getMessage() + err;
		else
			msg = e.getMessage() + err;
		
		if (msg.isEmpty())
			err = Log.getStackTraceString(e);
		else
			err = Log.getStackTraceString(e) + "-" + msg;
		return err;
	}

	/**
	 * Maps the EXIF orientation tag to clockwise degrees 0, 90, 180 or 270, the values
	 * storeImageImp rotates by. An unreadable file, a missing tag and any other orientation value,
	 * mirrored ones included, all give 0.
	 */
	public static int getExifOrientation(String filepath) {
		int degree = 0;
		ExifInterface exif = null;

		try {
			exif = new ExifInterface(filepath);
		} catch (IOException ex) {
			DWLogger.error(TAG, "cannot read exif", ex);
		}

		if (exif != null) {
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
			if (orientation != -1) {
				switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					degree = 90;
					break;

				case ExifInterface.ORIENTATION_ROTATE_180:
					degree = 180;
					break;

				case ExifInterface.ORIENTATION_ROTATE_270:
					degree = 270;
					break;
				}
			}
		}

		return degree;
	}

	/**
	 * Returns the files-directory path that storeQRImageImp writes QRIMAGE_FILE_NAME to, or an
	 * empty string while no context is set.
	 */
	public static String getQRPhotoImgPath() {
		DWLogger.debug(TAG, "SdkWrapperBase.getQRPhotoImgPath() sContext " + SdkWrapperBase.sContext);
		if (SdkWrapperBase.sContext != null) {
			DWLogger.debug(TAG, "SdkWrapperBase.getQRPhotoImgPath() path "
					+ SdkWrapperBase.sContext.getFilesDir().getPath() + "/" + QRIMAGE_FILE_NAME);
			return SdkWrapperBase.sContext.getFilesDir().getPath() + "/" + QRIMAGE_FILE_NAME;
		} else {
			return "";
		}
	}

	/**
	 * getIdentifier returns 0 when no resource with that name and type exists in the app's
	 * package.
	 */
	public static int getResId(Activity activity, String resName, String type) {
		return activity.getApplicationContext().getResources().getIdentifier(resName, type,
				activity.getApplicationContext().getPackageName());
	}

	/**
	 * 0 means mounted, -2 means shared (exported to a host over USB) and -1 means any other state;
	 * hasSdcard treats only 0 as available.
	 */
	public static int getSdcardError() {
		String status = Environment.getExternalStorageState();
		DWLogger.debug(TAG, "getSdcardError : " + status);
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			return 0;
		} else if (status.equals(Environment.MEDIA_SHARED)) {
			return -2;
		} else {
			return -1;
		}
	}

	public static boolean hasSdcard() {
		return (getSdcardError() == 0);
	}

	/**
	 * Returns a new filtered bitmap; for 90 or 270 its width and height are swapped relative to
	 * src.
	 */
	public static Bitmap rotateImage(Bitmap src, int degree) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);//旋转degree度
		return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
	}

	/**
	 * Repeat periods in milliseconds, indexed by the type argument of the repeat alarm methods:
	 * index 0 is 0, 1 is one day, 2 one week, 4 one hour and 5 one minute. A type outside 0..5
	 * makes the lookup throw.
	 */
	private static final long[] intervals = new long[] { 0, 24 * 60 * 60 * 1000, 7 * 24 * 60 * 60 * 1000, 964130816L, 60 * 60 * 1000,
			60 * 1000 };
	
	/**
	 * push_id is the second of the day built from hour, min and sec (0..86399 for valid times). A
	 * later call with the same time therefore reuses the request code, and FLAG_CANCEL_CURRENT
	 * supersedes the earlier pending alarm. Example: 08:30:15 gives 30615. The trigger time comes
	 * from millis alone.
	 */
	public static void setOnceAlarm(String content, int hour, int min, int sec, long millis) {
		DWLogger.debug(TAG, "setOnceAlarm " + millis  + " curr = " + System.currentTimeMillis());
		int push_id = hour * 3600 + min * 60 + sec;
		push_id = push_id + 0;
		Intent it = new Intent("system_push_dw_" + 0);
		it.setClass(SdkWrapperBase.sContext, PushNotificationReceiver.class); 
		it.setAction(PushAction);
		it.putExtra("id", push_id); 
		it.putExtra("content", content);
		it.putExtra("type", PushNotificationReceiver.TYPE_ONCE_NOTIFY);

		PendingIntent pi = PendingIntent.getBroadcast(SdkWrapperBase.sContext, push_id, it,
				PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager am = (AlarmManager) SdkWrapperBase.sContext.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC, millis, pi);
		DWLogger.debug(TAG, "setOnceAlarm  pushid = " + push_id + " content = " + content);
	}
	
	/**
	 * The id is the hash of text and millis, so identical calls share one id, although different
	 * calls can still collide. Unlike the repeat methods, this one saves nothing to preferences.
	 */
	public static void setOnceAlarm2(String text, long millis) {
		DWLogger.debug(TAG, "setOnceAlarm3 " + millis  + " curr = " + System.currentTimeMillis());
		String msg = String.format("text=%s type=%d millis=%s", text, 0, "" + millis);
		int push_id = msg.hashCode();
		Intent it = new Intent("system_push_dw_" + push_id);
		it.setClass(SdkWrapperBase.sContext, PushNotificationReceiver.class); 
		it.setAction(PushAction);
		it.putExtra("id", push_id); 
		it.putExtra("content", text);
		it.putExtra("type", PushNotificationReceiver.TYPE_ONCE_NOTIFY);

		PendingIntent pi = PendingIntent.getBroadcast(SdkWrapperBase.sContext, push_id, it,
				PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager am = (AlarmManager) SdkWrapperBase.sContext.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC, millis, pi);
		DWLogger.debug(TAG, "setOnceAlarm3  pushid = " + push_id + " content = " + text);
	}
	
	//type: index into intervals
	//millis: first trigger time in wall-clock milliseconds
	public static void setRepeatAlarm(String content, int hour, int min, int sec, int type, long millis) {
		String date;
		
		DWLogger.debug(TAG, "setRepeatAlarm " + millis  + " curr = " + System.currentTimeMillis());
		
		// Only one interval is added to a start time that has passed, so a start more than one
		// period old stays in the past. Example: with type 1, a time 30 minutes ago moves to the
		// same time tomorrow.
		if (millis <= System.currentTimeMillis()){
			millis += intervals[type];
		}
		SharedPreferences sp = SdkWrapperBase.sContext.getSharedPreferences("system_push_prefs", Context.MODE_PRIVATE); 
		int push_id = hour * 3600 + min * 60 + sec;
		// A second of the day stays below 100000, so adding 100000*type keeps the ids of different
		// types apart. Example: 08:30:00 with type 1 gives 30600 + 100000 = 130600.
		push_id = push_id + 100000 * type;
		date = hour + ":" + min + ":" + sec;
		// Stored as "id|type|h:m:s|content" under the id, so each repeat alarm keeps its own
		// record and a call with the same id overwrites it.
		String pushData = String.format("%s|%s|%s|%s", push_id, "" + type, date, content);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(push_id + "", pushData);
		editor.commit();
		DWLogger.debug(TAG, "setRepeatAlarm" + " push_id = " + push_id + " pushData = " + pushData + " Build.VERSION.SDK_INT = " +  Build.VERSION.SDK_INT);
		// Any alarm already set under this id is dropped before the new one is registered, so
		// repeating a call leaves a single alarm.
		cancelAlarm(type, push_id);
		Intent it = new Intent("system_push_dw_" + push_id);
		it.setClass(SdkWrapperBase.sContext, PushNotificationReceiver.class); 
		it.setAction(PushAction);
		// The repeat intents carry no "type" extra, unlike setOnceAlarm, so the receiver gets only
		// id and content.
		it.putExtra("id", push_id); 
		it.putExtra("content", content);
		PendingIntent pi = PendingIntent.getBroadcast(SdkWrapperBase.sContext, push_id, it,
				PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager am = (AlarmManager) SdkWrapperBase.sContext.getSystemService(Context.ALARM_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			am.setRepeating(AlarmManager.RTC, millis, intervals[type], pi);
		}
		else{
			am.setRepeating(AlarmManager.RTC, millis, intervals[type], pi);
		}
		DWLogger.debug(TAG, "setRepeatAlarm" + "  pushid = " + push_id + " content = " + content + " type = " + type + " interval = " + intervals[type]);
	}
	
	/**
	 * The id is the hash of content, type and millis, and the stored record puts "0" where
	 * setRepeatAlarm stores h:m:s. millis is used as given, with no adjustment when it has already
	 * passed.
	 */
	public static void setRepeatAlarm2(String content, int type, long millis) {
		SharedPreferences sp = SdkWrapperBase.sContext.getSharedPreferences("system_push_prefs", Context.MODE_PRIVATE); 
		String msg = String.format("text=%s type=%d millis=%s", content, type, "" + millis);
		int push_id = msg.hashCode();
		String pushData = String.format("%s|%s|%s|%s", push_id, "" + type, "0", content);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(push_id + "", pushData);
		editor.commit();
		SimpleDateFormat formatter = new SimpleDateFormat ("dd/MM/yyyy HH:mm:ss");   
		String ctime = formatter.format(new Date(millis));  
		DWLogger.debug(TAG, "setRepeatAlarm2" + " text = " + content + " push_id = " + push_id + " pushData = " + pushData + " Build.VERSION.SDK_INT = " +  Build.VERSION.SDK_INT + " date = " + ctime);
		cancelAlarm(type, push_id);
		Intent it = new Intent("system_push_dw_" + push_id);
		it.setClass(SdkWrapperBase.sContext, PushNotificationReceiver.class); 
		it.setAction(PushAction);
		it.putExtra("id", push_id); 
		it.putExtra("content", content);
		PendingIntent pi = PendingIntent.getBroadcast(SdkWrapperBase.sContext, push_id, it,
				PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager am = (AlarmManager) SdkWrapperBase.sContext.getSystemService(Context.ALARM_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			am.setRepeating(AlarmManager.RTC, millis, intervals[type], pi);
		}
		else{
			am.setRepeating(AlarmManager.RTC, millis, intervals[type], pi);
		}
	}

	/**
	 * Launches CropActivity for a 100x100 square JPEG that is written to headIcon.jpg in
	 * SdkWrapperBase._photoFile and not returned in the result intent. The answer comes back to
	 * sContext's onActivityResult with request code TO_CROP_BIG. A file uri is converted first;
	 * with a null uri no data is set.
	 */
	public static void startPhotoZoomImp(Uri u) {
		DWLogger.debug(TAG, "startPhotoZoom" + "  uri=" + u);
		Intent intent = new Intent(SdkWrapperBase.sContext, CropActivity.class);
		if (u != null)
			intent.setDataAndType(fileUri2ResourceUri(u), "image/*");
		// 设置裁剪
		// aspectX aspectY 是宽高的比例，这里设置的是正方形（长宽比例为1:1）
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("crop", "true");
		intent.putExtra("scale", true);
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("outputX", 100);
		intent.putExtra("outputY", 100);
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("output", Uri.fromFile(new File(SdkWrapperBase._photoFile, "headIcon.jpg")));
		SdkWrapperBase.sContext.startActivityForResult(intent, SdkWrapperBase.TO_CROP_BIG);
	}

	public static void storeImage(Intent data, int requestCode) {
		Bitmap photo;
		// Needs a bitmap parcelable under the "data" extra; degree 0 means no rotation.
		photo = (Bitmap) data.getExtras().getParcelable("data");
		storeImageImp(photo, requestCode, 0);
	}

	/**
	 * Fits, rotates and JPEG-compresses photo toward a 6000-byte limit, writes it to headIcon.jpg
	 * in the files directory, recycles the bitmap and reports the outcome through the
	 * take_sel_photo_cb callback.
	 */
	public static void storeImageImp(Bitmap photo, int requestCode, int degree) {
		DisplayMetrics metrics = new DisplayMetrics();
		SdkWrapperBase.sContext.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int w = metrics.widthPixels;
		int h = metrics.heightPixels;
		
		DWLogger.warning(TAG, "storeImage : photo =" + photo + ";requestCode= " + requestCode);
		if(photo != null) {
		    DWLogger.warning(TAG, "storeImage:" + photo.getWidth() + "," + photo.getHeight()+";screen:" + w + "," + h); 
		}
		else{
			return;
		}
		// shrink by the larger of the two ratios so the image fits the screen
		if (h < photo.getWidth() && h < photo.getHeight()) {
			float scale = 1;
			// Scaling runs only when both sides exceed the screen height. Example: a 2000x1500
			// photo on a 720x1280 screen gives 2000/1280 = 1.5625 and 1500/720 ≈ 2.08; the larger
			// ratio wins, so the result is about 960x720.
			if (photo.getWidth() > photo.getHeight()) {
				scale = (float) (photo.getWidth()) / (float) (h);
				{
					float scaley = (float) (photo.getHeight()) / (float) (w);
					if (!(scale > scaley))
						scale = scaley;
				}
			} else {
				scale = (float) (photo.getHeight()) / (float) (h);
				{
					float scaley = (float) (photo.getWidth()) / (float) (w);
					if (!(scale > scaley))
						scale = scaley;
				}
			}
			photo = Bitmap
					.createScaledBitmap(photo, (int) (photo.getWidth() / scale), (int) (photo.getHeight() / scale), true);
		}
		// Any other degree, such as 0 from storeImage, leaves the orientation unchanged.
		if (degree == 90 || degree == 180 || degree == 270){
			photo = rotateImage(photo, degree);
		}
		
		// The previous output files are removed before the new headIcon.jpg is written, and
		// zxingCaptureImg.jpg is removed as well.
		SdkWrapperBase.sContext.deleteFile("headIcon.jpg");
		SdkWrapperBase.sContext.deleteFile("zxingCaptureImg.jpg");

		
		int ret = 0;
		try {
			// Starting at 38 makes the first pass use quality 33. Qualities 33, 28, 23, 18, 13, 8
			// and 3 are tried until the JPEG is at most 6000 bytes; at -2 the loop exits and keeps
			// the quality-3 result.
			int scale = 33 + 5;
			ByteArrayOutputStream out1 = new ByteArrayOutputStream();
			do{
				scale -= 5;
				if (scale <= 0)
					break;
				out1.reset();
				photo.compress(Bitmap.CompressFormat.JPEG, scale, out1);
				DWLogger.debug(TAG, "sacleing size :" + out1.toByteArray().length + " scale " + scale);
			} while(out1.toByteArray().length > 6000);
			DWLogger.debug(TAG, "at ast scaling size :" + out1.toByteArray().length);
			int loopCnt1 = 7;
			// still too large: halve the resolution and retry with lower quality
			while ((out1.toByteArray().length > 6000) && (loopCnt1-- > 0)){
				ByteArrayInputStream is = new ByteArrayInputStream(out1.toByteArray());

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
		        BitmapFactory.decodeStream(is, null, options);
		        
		        options.inJustDecodeBounds = false;
		        // Each pass decodes the current JPEG at half its width and height, then tries
		        // qualities 23, 13 and 3. At most seven passes run, and each one halves the size
		        // again.
		        options.inSampleSize = 2;
		        Bitmap bm = BitmapFactory.decodeStream(new ByteArrayInputStream(out1.toByteArray()), null, options);
		        out1.reset();
		        int quality = 33;
		        do{
		        	quality -= 10;
					if (quality <= 0)
						break;
					out1.reset();
					bm.compress(Bitmap.CompressFormat.JPEG, quality, out1);
			        
			        DWLogger.debug(TAG, "scaling size phase 2:" + out1.toByteArray().length + " quality " + quality);
		        }while(out1.toByteArray().length > 6000);
		        bm.recycle();
			}
			// Over the limit, only an error is logged; the oversized JPEG is still written below.
			if (out1.toByteArray().length > 6000){
				DWLogger.error(TAG, "compress imsage repeat too much, so we stop and throw error!!! error size = " + (out1.toByteArray().length));
			}
			
			FileOutputStream fout = SdkWrapperBase.sContext.openFileOutput("headIcon.jpg",
					Activity.MODE_PRIVATE);
			try {
				fout.write(out1.toByteArray());
			} finally {
				fout.close();
			}
			out1.close();
		} catch (Exception e) {
			e.printStackTrace();
			ret = 1;
		}
		if (photo != null)
			photo.recycle();
		
		// A failed write sends code 1 and no path. A null photo returns earlier, so no callback is
		// sent for it.
		Unity3DCallback.unity3dCallback("take_sel_photo_cb", ret, ret != 0 ? "" : SdkWrapperBase.sContext.getFilesDir().getPath() + "/"
				+ "headIcon.jpg");
	}
	
	private final static String QRIMAGE_FILE_NAME = "currentQR.png";
	/**
	 * Writes photo as a PNG, for which the quality argument has no effect, to QRIMAGE_FILE_NAME in
	 * the files directory. It does nothing when no context is set, and any failure is only logged.
	 */
	public static void storeQRImageImp(Bitmap photo) {
		DWLogger.debug(TAG, "SdkWrapperBase.storeQRImageImp() photo " + photo);
		if (SdkWrapperBase.sContext != null) {
			try {
				FileOutputStream fout = SdkWrapperBase.sContext.openFileOutput(QRIMAGE_FILE_NAME, Activity.MODE_PRIVATE);
				try {
					photo.compress(Bitmap.CompressFormat.PNG, 100, fout);
					fout.flush();
				} finally {
					fout.close();
				}
				DWLogger.debug(TAG, "SdkWrapperBase.storeQRImageImp() 2");
			} catch (Exception e) {
				e.printStackTrace();
				DWLogger.debug(TAG, "SdkWrapperBase.storeQRImageImp() error");
			}
		}
	}
}
