/*
 * Static helpers that report device facts: OS release, free storage in megabytes, total and free
 * RAM in kilobytes from /proc/meminfo, wired-headset state and OBB paths. Most methods first copy
 * SdkWrapperBase.sContext into the shared static sCtx, so they depend on that activity having been
 * set. When it is null, or a platform call throws, they return a neutral value such as 0, "0,0",
 * false or "". getAppMem only reports the static pssTotal, which this class sets to nothing but
 * its initial 0.
 */
package com.talletra;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.dw.Unity.GetCurAppPss;
import com.dw.util.DWLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class DeviceUtils {

	static final String TAG="DeviceUtils";


	public static String getOSVersion() {
		return Build.VERSION.RELEASE;
	}

	static Activity sCtx;

	/**
	 * Returns the free space on the partition holding the app's files directory, in whole MB using
	 * integer division; e.g. 100,000 available blocks of 4096 bytes is 409,600,000 bytes, then
	 * 400,000 KB, then 390 MB.
	 */
	public static int getDeviceFreeSpace() {
		sCtx=SdkWrapperBase.sContext;
		try {
			if (sCtx != null) {
				File path = sCtx.getFilesDir();
				StatFs stat = new StatFs(path.getAbsolutePath());
				long blockSize = stat.getBlockSize();
				long availableBlocks = stat.getAvailableBlocks();
				return (int) ((availableBlocks * blockSize) / 1024 / 1024);
			} else {
				return 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Returns "system,external" free MB, e.g. "1024,5120"; the external figure is 0 unless the
	 * external storage state is MEDIA_MOUNTED, and both are 0 with no activity or on any
	 * exception.
	 */
	public static String getDeviceFreeSpace2() {
		sCtx=SdkWrapperBase.sContext;
		try {
			if (sCtx != null) {
				File path1 = Environment.getRootDirectory();
				StatFs stat1 = new StatFs(path1.getPath());
				long blockSize1 = stat1.getBlockSize();
				long availableBlocks1 = stat1.getAvailableBlocks();
				long dev1 = (availableBlocks1 * blockSize1) / 1024 / 1024;

				long dev2;
				if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
					File path2 = Environment.getExternalStorageDirectory();
					StatFs stat2 = new StatFs(path2.getPath());
					long blockSize2 = stat2.getBlockSize();
					long availableBlocks2 = stat2.getAvailableBlocks();
					dev2 = (availableBlocks2 * blockSize2) / 1024 / 1024;
				} else {
					dev2 = 0;
				}

				return String.format("%d,%d", dev1, dev2);
			} else {
				return "0,0";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "0,0";
	}

	/**
	 * Returns MemTotal in kB, or 0 if no such line comes before the first empty line or reading
	 * fails.
	 */
	public static long getTotalRAM(){
		try {
			FileInputStream fis3 =null;
			InputStreamReader isr3 = null;
			BufferedReader br3 = null;
			fis3 = new FileInputStream("/proc/meminfo");
			isr3 = new InputStreamReader(fis3);
			br3 = new BufferedReader(isr3);
			String line = null;
			while((line = br3.readLine())!=null){

				if(line.startsWith("MemTotal")){
					// Drops the 9-character "MemTotal:" prefix and the trailing "kB", then trims;
					// e.g. "MemTotal:     3867716 kB" gives "3867716".
					String space =line.substring(9, line.length()-2).trim();
					DWLogger.debug(TAG, "!!!! proc/meminfo find MemTotal ="+space+"space");
					if(br3 != null) {br3.close();}
					if(isr3 != null) {isr3.close();}
					if(fis3 != null) {fis3.close();}
					return Long.parseLong(space);
				}

				if(TextUtils.isEmpty(line))
					break;
			}

			if(br3 != null){
				br3.close();
			}
			if(isr3 != null){
				isr3.close();
			}
			if(fis3 != null){
				fis3.close();
			}


		} catch (Exception e) {
			e.printStackTrace();
		}

		return 0;
	}

	/**
	 * Same scan as getTotalRAM but for the MemFree line, also in kB, with 0 when absent or on
	 * failure.
	 */
	public static long getFreeRAM(){
		try {
			FileInputStream fis3 =null;
			InputStreamReader isr3 = null;
			BufferedReader br3 = null;
			fis3 = new FileInputStream("/proc/meminfo");
			isr3 = new InputStreamReader(fis3);
			br3 = new BufferedReader(isr3);

			String line = null;
			while((line = br3.readLine())!=null){

				if(line.startsWith("MemFree")){
					// "MemFree:" is 8 characters, so the cut starts at 8 rather than 9.
					String space =line.substring(8, line.length()-2).trim();
					DWLogger.debug(TAG, "!!!! proc/meminfo find MemFree ="+space+"space");

					if(br3 != null) {br3.close();}
					if(isr3 != null) {isr3.close();}
					if(fis3 != null) {fis3.close();}

					return Long.parseLong(space);
				}

				if(TextUtils.isEmpty(line))
					break;
			}

			if(br3 != null){
				br3.close();
			}
			if(isr3 != null){
				isr3.close();
			}
			if(fis3 != null){
				fis3.close();
			}


		} catch (Exception e) {
			e.printStackTrace();
		}

		return 0;
	}

	public static GetCurAppPss getCurAppPss = null;
	/**
	 * Read by getAppMem; within this class it is only ever initialised to 0.
	 */
	public static long pssTotal=0;

	/**
	 * Creates the GetCurAppPss instance on the first call only, then returns the current pssTotal
	 * on every call.
	 */
	public static long getAppMem(){
		try {

			if (getCurAppPss == null) {
				getCurAppPss = new GetCurAppPss();
			}
			return pssTotal;
		}catch(Exception e){
            e.printStackTrace();
        }
		return 0;
	}

	public static String getChushouUrl(){
		return SdkWrapperBase.sChushouUrl;
	}

	public static String getDeviceToken(){
		return "";
	}

	public static void reqAliAuth(String info){

		// Unlike the getters, this only falls back to SdkWrapperBase.sContext when sCtx is still
		// unset; with no activity nothing is posted.
		if(sCtx == null){
			sCtx=SdkWrapperBase.sContext;
		}

		if(sCtx != null) {
			sCtx.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					Runnable authRunnable = new Runnable() {

						@Override
						public void run() {
						}
					};

					Thread authThread = new Thread(authRunnable);
					authThread.start();
				}
			});
		}
	}



	public static final String PID = "PARTNER_ID_PLACEHOLDER";
	public static final String APPID = "APP_ID_PLACEHOLDER";

	//商户私钥，pkcs8格式
	public static final String RSA_PRIVATE = "";

	public static final String RSA2_PRIVATE = "RSA2_PRIVATE_KEY_PLACEHOLDER";

	public static final String TARGET_ID = "fff2XXXXXXX";

	/**
	 * Reports only a wired headset through AudioManager; false with no activity or if the lookup
	 * throws.
	 */
	public static boolean hasHeadset(){
		DWLogger.debug(TAG,"hasHeadset");
		sCtx=SdkWrapperBase.sContext;
		try {
			if (sCtx != null) {
				AudioManager audioManager = (AudioManager)sCtx.getSystemService(Context.AUDIO_SERVICE);
				return audioManager.isWiredHeadsetOn();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Prefers the activity's own OBB directory; if that is null, builds <external
	 * storage>/Android/obb/<package>, e.g. /storage/emulated/0/Android/obb/com.example.game.
	 */
	public static String getObbDir(){
		sCtx=SdkWrapperBase.sContext;
		if(sCtx == null){
			return "";
		}

		if(sCtx.getObbDir()!= null){
			return sCtx.getObbDir().getAbsolutePath();
		}

		String subPath=File.separator+"Android"+
				File.separator+"obb"+File.separator;
		String packName=sCtx.getPackageName();
		return Environment.getExternalStorageDirectory().toString() + subPath + packName;
	}


	/**
	 * Builds the main expansion file path as <external
	 * storage>/Android/obb/<package>/main.<versionCode>.<package>.obb; e.g. versionCode 12 gives
	 * .../main.12.com.example.game.obb. Returns "" when there is no activity or the package lookup
	 * throws NameNotFoundException.
	 */
	public static String getOfficialObbPath(){
		sCtx=SdkWrapperBase.sContext;
		if(sCtx == null){
			return "";
		}


		String subPath=File.separator+"Android"+
				File.separator+"obb"+File.separator;

		String obbPath="";
		String packName;
		PackageInfo packageInfo;
		try {
			packName = sCtx.getPackageName();
			packageInfo = sCtx.getPackageManager().getPackageInfo(packName, 0);
			int versionCode = packageInfo.versionCode;
			obbPath = Environment.getExternalStorageDirectory().toString() + subPath + packName;
			obbPath = obbPath + File.separator + "main."
					+ versionCode + "." + packName + ".obb";

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return obbPath;
	}

}
