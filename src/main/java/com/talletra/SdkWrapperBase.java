/*
 * Bridges a Unity game to Android: game code calls static methods, and results go back through
 * Unity3DCallback under named callbacks such as "qrcode_scan_cb", "take_sel_photo_cb" and
 * "low_memory_cb". Most SDK entry points here only log, while the working paths cover device info,
 * photo capture and crop, QR scan and encode, local notifications and RAM checks. initReceiver
 * must run first, because it stores the Activity in sContext and most UI-bound methods silently do
 * nothing while it is null. Photo and scan requests go out through startActivityForResult and come
 * back through onActivityResult, which dispatches on the request-code constants.
 */
package com.talletra;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import com.dw.util.DWLogger;
import com.fenletro.app.zxing.CameraActivity;
import com.fenletro.app.zxing.MipcaActivityCapture;
import com.fenletro.app.zxing.encoding.EncodingHandler;
import com.tencent.mars.xlog.Log;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.UUID;

public class SdkWrapperBase 
{
	/**
	 * setIpPort stores entries under the decimal string of its type argument, so these two values
	 * become the map keys "1" and "2".
	 */
	public static final int Type_IP_PORT_PAY_VERIFY = 1;
	public static final int Type_IP_PORT_SMS_INVITE = 2;
	
	/**
	 * addPushNotification dispatches on these values: 0 schedules a single alarm, 1 to 5 schedule
	 * a repeating alarm, and any other value schedules nothing.
	 */
	public static final int ReapeatType_None = 0;
	private static final int RepeatType_Day = 1;
	private static final int RepeatType_Week = 2;
	private static final int RepeatType_Month = 3;
	private static final int RepeatType_Hour = 4;
	private static final int RepeatType_min = 5;


	/**
	 * Runs once when the class is first loaded, before any static method or field use, so the
	 * native libraries are present before anything else here runs.
	 */
	static 
	{
		loadDefaultLibrary();
	}

	public static final String TAG = "SdkWrapperBase";
	
	/**
	 * One receiver instance shared by the whole process; initReceiver registers it and onDestory
	 * unregisters it.
	 */
	private static SysMonitor _sysMonitor = new SysMonitor();
	
	/**
	 * Set by initReceiver; every UI-bound method checks it and does nothing when it is null.
	 */
	public static Activity sContext;
	// 拍照 命令即 代码中使用的序列
    private static final int FROM_CAMERA = 1;
    /**
     * Request codes for startActivityForResult; they must stay distinct because onActivityResult
     * tells the results apart only by these values.
     */
    private static final int TO_CROP = 2;
    public static final int TO_CROP_BIG = 3; 
    private static final int OPEN_GPS_RESULT = 9;
    private static final int SEND_SMS_RESULT = 8;
    public static final int ACT_CODE_SELECT_PHONE = 11;
    private static final int FROM_GALLERY = 10;
    protected static final int SCANNIN_QR_CODE = 7;
    
    public static int batteryPercent;
    
    /**
     * Set to 1 by takeSelPhoto when the SD card check fails.
     */
    private static int takePhotoResult;
    
    public static String sdkUserId = "1";
    public static String sChushouUrl = "";
    
    private static String sDeviceFingerprintToken = "";


    /**
     * Used as a directory despite its type: onActivityResult builds IMAGE_CAPTURE_NAME and
     * HEAD_ICON_NAME inside it, and takeSelPhoto sets it lazily to the app's files directory.
     */
    public static File _photoFile;         // 拍摄的照片文件  
    public final static String IMAGE_CAPTURE_NAME = "zxingCaptureImg.jpg";
    public final static String HEAD_ICON_NAME = "headIcon.jpg";

    /**
     * Created on the first setIpPort call; getIpPort returns null until then.
     */
    private static HashMap<String,Pair<String,Integer>> sIpPortMap;

	protected static boolean sdkInited = false;
	protected static boolean sdkLogined = false;
	
	protected static SdkWrapperBase sInstance = null;
	
	public static void loadDefaultLibrary()
	{
		// All three loads share one try, so a failure stops the later loads; the error is logged
		// and not rethrown, so class loading still succeeds.
		try
		{
			System.loadLibrary("stlport_shared");
			System.loadLibrary("xlog");
		    System.loadLibrary("360Nt");
		}
		catch (Throwable e)
		{
			DWLogger.error(TAG, "", e);
		}
	}
	
	/**
	 * Instance hook that only initialises ChannelInfoMgr, which getChannelName and getChannelId
	 * read later.
	 */
	public void localInitSdk(Activity act)
	{	
		ChannelInfoMgr.init(act);
	}
	
	public static void loginSdk()
	{
		DWLogger.debug(TAG, "SdkWrapperBase.loginSdk called ** sdkLogined = "+sdkLogined);
	}
	
	public static void initSdk()
	{
		DWLogger.debug(TAG, "SdkWrapperBase.initSdk called ** sdkInited = "+sdkInited);
	}
	
	public static void switchUser()
	{
		DWLogger.debug(TAG, "SdkWrapperBase.switchUser called **");
	}
	
	public static void logoutSdk()
	{
		DWLogger.debug(TAG, "SdkWrapperBase.logoutSdk called **");
	}
	
	public static void pay(String data,String roleName)
	{
		DWLogger.debug(TAG, "SdkWrapperBase.pay called *** data="+data +" roleName " +roleName);
	}
	
	public static void recoverBill()
	{
		DWLogger.debug(TAG, "SdkWrapperBase.recoverBill called ***");
	}
	
	public static void other()
	{
		DWLogger.debug(TAG, "SdkWrapperBase.other called");
	}
	
	public static void submitData(String data,String roleName)
	{
		DWLogger.debug(TAG, "SdkWrapperBase.submitData called **");
	}
	
	public static void InviteFriends()
	{
		DWLogger.debug(TAG, "SdkWrapperBase.inviteFriends called **");
	}
	
	public static void enterUserCenter()
	{
		DWLogger.debug(TAG, "SdkWrapperBase.enterUserCenter called");
	}
	
	public static boolean isShowUserCenter()
	{
		DWLogger.debug(TAG, "SdkWrapperBase.isShowUserCenter called");
		return false;
	}
	
	public static void initDataSdk()
	{
		DWLogger.debug(TAG, "SdkWrapperBase.initDataSdk called *");
	}
	
	/**
	 * Returns the fixed string "1" and does not consult ChannelInfoMgr, unlike getChannelName and
	 * getChannelId.
	 */
	public static String getChannel()
	{
		DWLogger.debug(TAG, "SdkWrapperBase.getChannel called *");
		return "1";
	}
	
	public static String getChannelName()
	{
		String name = ChannelInfoMgr.getChannelName();
		DWLogger.debug(TAG, "SdkWrapperBase.getChannelName called *"+name);
		return name;
	}
	
	public static String getDeviceFingerprint()
	{
		return sDeviceFingerprintToken;
	}
	
	public static void submitEventData(String eventId, String data)
	{
		DWLogger.debug(TAG, "SdkWrapperBase.submitEventData called **");
	}
	
	/**
	 * Only share variant that does work; it hands all four values to BaiduUtils.share.
	 */
	public static void share(final String gameUrl,final String imgPath,final String title,final String desc)
	{
		DWLogger.debug(TAG, "SdkWrapperBase.share called **,url="+gameUrl+" title = "+title+"imgpath = "+imgPath+" desc = "+desc);
		BaiduUtils.share(gameUrl, imgPath, title, desc);
	}
	
	public static void share_1(String imagePath, String title, String url)
	{
		DWLogger.debug(TAG, "SdkWrapperBase.share called **");
	}
	
	public static void mobShare(String imagePath, String title, String url)
	{
		DWLogger.debug(TAG, "SdkWrapperBase.mobShare called **");
	}
	
	public static void setIpPort(int type,String ip,int port)
	{
		DWLogger.debug(TAG, "SdkWrapperBase.setIpPort called * " + type + " ip "+ip + " port " + port);
		// Lazy creation, so the map exists only after the first call.
		if(sIpPortMap == null)
		{
			sIpPortMap = new HashMap<String,Pair<String,Integer>>();
		}

		if(sIpPortMap !=  null)
		{
			sIpPortMap.put(type+"", new Pair<String,Integer>(ip,port));
		}
	}


	/**
	 * Returns a raw Pair of (ip, port), or null when the key was never stored or no setIpPort call
	 * has happened yet.
	 */
	public static Pair getIpPort(String type)
	{
		Pair retPair = null;
		if(sIpPortMap != null && sIpPortMap.containsKey(type))
		{
			retPair = sIpPortMap.get(type);
		}
		return retPair;
	} 
	
	public static void submitChannelData(String type,String data)
	{
		DWLogger.debug(TAG, "SdkWrapperBase.submitChannelData called **");
	}
	
	public static void submitChannelData(String createTime,String creatername,String levelName,String serverName,String serverZone,String vipLevel,
			long roleId,long roleCoinNum,String roleName)
	{
		DWLogger.debug(TAG, "SdkWrapperBase.submitChannelData called 2 **");
	}
	
	public static String getUUID()
	{
	    // Builds "35" followed by one digit per Build field, each field length mod 10. For
	    // example, a BOARD of "msm8998" (7 characters) adds the digit 7, giving a 15-character
	    // string for the same hardware build.
	    String m_szDevIDShort = "35" + 
	    		Build.BOARD.length() %10 + 
	    		Build.BRAND.length() %10 + 
	    		Build.CPU_ABI.length() %10 + 
	    		Build.DEVICE.length() %10 + 
	    		Build.DISPLAY.length() %10 + 
	    		Build.HOST.length() %10 + 
	    		Build.ID.length() %10 + 
	    		Build.MANUFACTURER.length() %10 + 
	    		Build.MODEL.length() %10 + 
	    		Build.PRODUCT.length() %10 + 
	    		Build.TAGS.length() %10 + 
	    		Build.TYPE.length() %10 + 
	    		Build.USER.length() %10 ;  
	    
	    // SERIAL is read by reflection. Any exception on the way, including a missing field or a
	    // null value, switches to the fixed hash of the word "serial", so the result still depends
	    // on the Build fields.
	    try {    
	        String serial = android.os.Build.class.getField("SERIAL").get(null).toString();  
	      
	        //use the same uuid for the same device
	        UUID deviceUuid = new UUID(m_szDevIDShort.hashCode(), serial.hashCode());  
	        DWLogger.debug(TAG, "SdkWrapperBase.getUUID()1 "+deviceUuid.toString());
	        return deviceUuid.toString();  
	      
	    } catch (Exception exception) {  
	        //fall back to a fixed serial
	 	    UUID deviceUuid = new UUID(m_szDevIDShort.hashCode(), "serial".hashCode());
	 	    DWLogger.debug(TAG, "SdkWrapperBase.getUUID() 2 "+deviceUuid.toString());
	 	    return deviceUuid.toString(); 
	    }  
	}
	
	/**
	 * Reads the boolean meta-data key "release_version" from the manifest. A null sContext, a
	 * failed lookup, absent meta-data or an absent key all end as false.
	 */
	public static boolean isReleaseVersion()
	{
		ApplicationInfo appInfo = null;
		try {
			appInfo = sContext.getPackageManager().getApplicationInfo(sContext.getPackageName(),
					PackageManager.GET_META_DATA);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(appInfo != null && appInfo.metaData != null)
		{
			return appInfo.metaData.getBoolean("release_version");
		}
		return false;
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		DWLogger.debug(TAG, "SdkWrapperBase.onActivityResult() "+ requestCode +" " + resultCode+" "+data);
		// Activity.RESULT_CANCELED returns before the switch for every
		// request, so the "result no ok" branches below only see other non-OK codes.
		if(resultCode == Activity.RESULT_CANCELED)
		{
			return;
		}
		switch (requestCode)
		{
			////////////////// 拍照/////////////////////////
			case FROM_CAMERA:
		    {
		    	// Since RESULT_CANCELED already returned, this else branch only logs custom result
		    	// codes.
		    	if (resultCode == Activity.RESULT_OK)
		        {
		    		File file= null;
					try {
						// createNewFile makes an empty file only when none exists, so an existing
						// capture is kept; if it throws, the whole result is dropped by the
						// return.
						file = new File(_photoFile, IMAGE_CAPTURE_NAME);
						file.createNewFile();
					} catch (Exception e2) {
						e2.printStackTrace();
						return;
					}

                    Uri uri = Uri.fromFile(file);
                    DWLogger.info(TAG, "onActivityResult : FROM_CAMERA "+ file + "; uri = " + uri);
                    // Starts the crop step from the capture file's Uri rather than from the Intent
                    // data.
                    SysUtils.startPhotoZoomImp(uri);
		        } else
		        {
		        	DWLogger.error(TAG, "SysServerMgr.onActivityResult() FROM_CAMERA result no ok!!!!! code = "+resultCode);
		        }
		        break;
		    }
			////////////////////  裁减图片返回结果/////////////////////
		    case TO_CROP:
		    case TO_CROP_BIG:
		    {

		    	DWLogger.error(TAG, "crop back  data:"+data);
		    	if (resultCode == Activity.RESULT_OK)
		        {
		    		// TO_CROP_BIG reads the cropped image back from headIcon.jpg and passes its
		    		// EXIF orientation along, while TO_CROP hands the returned Intent straight to
		    		// storeImage.
		    		if(requestCode == TO_CROP_BIG)
		    		{
		    			File file = null;
						try {
							file = new File(_photoFile, HEAD_ICON_NAME);
							file.createNewFile();
						} catch (Exception e2) {
							e2.printStackTrace();
							return;
						}
		    			Uri uri = Uri.fromFile(file);
		                Bitmap theBitmap = SysUtils.decodeUriAsBitmap(uri);
		                SysUtils.storeImageImp(theBitmap, requestCode,SysUtils.getExifOrientation(uri.getPath()));
		    		}
		    		else
		    		{
		    			SysUtils.storeImage(data,requestCode);
		    		}
		        } else
		        {
		        	DWLogger.error(TAG, "SysServerMgr.onActivityResult() TO_CROP/TO_CROP_BIG result no ok!!!!! code = "+resultCode);
		        }
		        break;	
		    }
			
			////////////////// 相册 / 扫描/////////////////////////
			case FROM_GALLERY:
			{
				// Only data is checked here, not resultCode; any non-cancel result that carries an
				// Intent proceeds to the crop step with the picked image's Uri.
				if (data != null) 
				{
					DWLogger.info(TAG, "onActivityResult : FROM_GALLERY "+ data.getData());
					// The capture file is ensured to exist before cropping, and a failure aborts
					// the crop, as in the camera branch.
					File file = null;
					try {
						file = new File(_photoFile, IMAGE_CAPTURE_NAME);
						file.createNewFile();
					} catch (Exception e2) {
						e2.printStackTrace();
						return;
					}
					SysUtils.startPhotoZoomImp(data.getData());
				}
				break;
			}
			// With no break, this case falls into default, which only breaks, so the outcome is
			// the same.
			case SCANNIN_QR_CODE:
			{
				if(resultCode == Activity.RESULT_OK)
				{
					Bundle bundle = data.getExtras();
					// The scanner puts its text under the "result" extra; an empty or missing
					// value sends no callback, while a non-empty one goes to the game with status
					// 0.
					String scanResult = bundle.getString("result");
					DWLogger.debug(TAG, "onActivityResult() SCANNIN_GREQUEST_CODE:"+scanResult);
					if (!TextUtils.isEmpty(scanResult))
					{
						Unity3DCallback.unity3dCallback("qrcode_scan_cb", 0, scanResult);
 					}
				}
			}
			////////////////// end/////////////////////////
			default:
				break;
		}

	}
	
	/**
	 * The Activity must implement SysMonitor.SysEventHandle; otherwise the cast throws before
	 * sContext is set and nothing is registered.
	 */
	public static void initReceiver(Activity act)
	{
		DWLogger.debug(TAG, "SdkWrapperBase.initReceiver() "+act);
		SysMonitor.ehList.add((SysMonitor.SysEventHandle) act);
		sContext = act;
		// The receiver hears battery changes, connectivity changes and the close-system-dialogs
		// broadcast through one filter.
		IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);


		act.registerReceiver(_sysMonitor, filter);
		
		// Always true after the assignment above, so the fingerprint callback is sent on each call
		// with an empty payload.
		if(sContext != null)
		{
			Unity3DCallback.unity3dCallback("device_fingerprint_cb", 0, "");
		}
	}
	
	public static void uninitSdk()
	{

		DWLogger.debug(TAG, "SdkWrapperBase.uninitSdk called **");
	}
	
	/**
	 * Schedules an alarm at a time of day offset from local midnight today; the work runs on the
	 * UI thread, and nothing happens before initReceiver.
	 */
	public static void addPushNotification(final String text,final int hour,final int min,final int sec,final int type)
	{
		if(sContext != null)
		{
	        sContext.runOnUiThread(new Runnable() 
	        {  
	            @Override  
	            public void run() 
	            {
	            	Calendar cal =  Calendar.getInstance();
	            	int year = cal.get(Calendar.YEAR);
	            	int month = cal.get(Calendar.MONTH);
	            	int day = cal.get(Calendar.DAY_OF_MONTH);
	            	// Resets the hour, minute and second fields to today's local midnight before
	            	// the offset is added.
	            	cal.set(year, month, day, 0, 0, 0);
	            	
	            	long local_ms = cal.getTimeInMillis();
	            	
	            	// Example: hour 20, min 30, sec 0 gives (72000 + 1800) * 1000 = 73,800,000 ms
	            	// after midnight, which is 20:30 today.
	            	long trigger_ms = local_ms + (hour * 60 * 60 + min * 60 + sec) * 1000;
	            	DWLogger.debug(TAG, "addPushNotification local ms = " + local_ms + " trigger_ms = " + trigger_ms);
	            	switch (type)
	            	{
						case ReapeatType_None: {
							SysUtils.setOnceAlarm(text, hour, min, sec,trigger_ms);
						}
						break;
						case RepeatType_Day:
						case RepeatType_Week:
						case RepeatType_Month:
						case RepeatType_Hour:
						case RepeatType_min: {
							SysUtils.setRepeatAlarm(text, hour, min, sec,type,trigger_ms);
						}
						break;
					}				 
	            }  
	        });  
		}
	}

	/**
	 * Schedules relative to now instead of midnight, with the delay in fractional seconds.
	 */
	public static void addPushNotification(final String text, final float delay_seconds, final int type)
	{
		if(sContext != null)
		{
			sContext.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					Calendar cal =  Calendar.getInstance();
					long local_ms = System.currentTimeMillis();
					// The float delay is scaled to milliseconds and truncated, so 1.5 seconds
					// becomes 1500 ms.
					long trigger_ms = local_ms + (long)(delay_seconds * 1000f);
					cal.setTimeInMillis(trigger_ms);
					int hour = cal.get(Calendar.HOUR);
					int min = cal.get(Calendar.MINUTE);
					int sec = cal.get(Calendar.SECOND);
					//保存日志方便查找
					DWLogger.debug(TAG, "addPushNotification2 local ms = " + local_ms + " trigger_ms = " + trigger_ms);
					switch (type)
					{
						case ReapeatType_None: {
							SysUtils.setOnceAlarm2(text,trigger_ms);
						}
						break;
						case RepeatType_Day:
						case RepeatType_Week:
						case RepeatType_Month:
						case RepeatType_Hour:
						case RepeatType_min: {
							SysUtils.setRepeatAlarm2(text,type,trigger_ms);
						}
						break;
					}

				}
			});
		}
	}
	
	public static void removePushNotifications()
	{
		if(sContext != null)
		{
			sContext.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					DWLogger.debug(TAG, "removePushNotifications ");
					// Every entry in "system_push_prefs" is treated as one scheduled alarm, so
					// each stored value must contain a "|" with an integer on both sides, or
					// parseInt or the index throws.
					SharedPreferences prefs = sContext.getSharedPreferences("system_push_prefs", Context.MODE_PRIVATE);
					for (String key : prefs.getAll().keySet())
					{
						// stored as "<second>|<first>" cancelAlarm arguments
						String[] pushData = prefs.getString(key, "").split("\\|");
						// A stored value "5|3" cancels with cancelAlarm(3, 5).
						SysUtils.cancelAlarm(Integer.parseInt(pushData[1]), Integer.parseInt(pushData[0]));
					}
					// Clears all entries after cancelling, and commit writes them synchronously
					// before the Runnable returns.
					prefs.edit().clear().commit();
				}
			});
		}
	}
	
	public static int getChannelId()
	{
		int id = ChannelInfoMgr.getChannelId(null);
		DWLogger.debug(TAG, "SdkWrapperBase.getChannelId called * " + id);
		return id;
	}
	
	public static String getBuildVersion()
	{
		String versionName = "1.0.0.0";
		if(sContext != null)
		{
			PackageInfo packageInfo = null;
			try {
				packageInfo = sContext.getPackageManager().getPackageInfo(sContext.getPackageName(),
				        0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			if(packageInfo != null)
			{
				versionName = packageInfo.versionName;
				DWLogger.debug(TAG, "SdkWrapperBase.getBuildVersion called * " + versionName);
			}
		}
		
		return versionName;
	}

	public static void queryAntiAddiction()
	{
		DWLogger.debug(TAG, "SdkWrapperBase.queryAntiAddiction called");
	}
	
	public static void trackEvent(String eName,String eLabel,String acc)
	{
		DWLogger.debug(TAG, "sdkWrapperbase.trackEvent type = "+eName+" formatData = "+eLabel+" roleName "+acc,true);
	}
	

	public static boolean isFloatViewInCtrl()
	{
		return false;
	}
	
	public static void showFloatView(boolean show)
	{

	}
	public static void loginSecSdk()
	{
		DWLogger.debug(TAG, "SdkWrapperBase.loginSecSdk called ** sdkLogined = "+sdkLogined);
	}
	
	/**
	 * Shows a camera-or-gallery chooser. The chosen branch starts an activity for result, and the
	 * picture then continues in onActivityResult under FROM_CAMERA or FROM_GALLERY.
	 */
	public static void takeSelPhoto()
	{
		DWLogger.debug(TAG, "SdkWrapperBase.takeSelPhoto() "+sContext);
		if(sContext != null)
		{
			sContext.runOnUiThread(new Runnable()
			{
				@Override
				public void run() {
					CameraActivity.setGameActivity(sContext);
					int sdcardResult = SysUtils.getSdcardError();
					//检查SD卡状态 SD卡没有ready 不能拍照
					if (sdcardResult != 0)
					{
						DWLogger.error(TAG, "take sel photo sdcard error "+sdcardResult);
						takePhotoResult = 1;
						Unity3DCallback.unity3dCallback("take_sel_photo_cb", 1 , "");
						return;
					}

					// The dialog strings are looked up by resource name at runtime, so the app
					// package has to define sysserver_Camera, sysserver_Gallery, sysserver_Back
					// and sysserver_choose.
					int takePhotoStrId = sContext.getResources().getIdentifier(
							"sysserver_Camera", "string", sContext.getPackageName());
					int galleryStrId = sContext.getResources().getIdentifier(
							"sysserver_Gallery", "string", sContext.getPackageName());
					int cancelStrId = sContext.getResources().getIdentifier(
							"sysserver_Back", "string", sContext.getPackageName());
					int titleId = sContext.getResources().getIdentifier(
							"sysserver_choose", "string", sContext.getPackageName());
					new AlertDialog.Builder(sContext)
							.setTitle(sContext.getString(titleId))
							.setItems(new String[]{sContext.getString(takePhotoStrId), sContext.getString(galleryStrId)},
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// Index 0 is the camera entry and index 1 the gallery
											// entry, matching the order of the items array; both
											// set _photoFile first because onActivityResult builds
											// its file paths from it.
											switch (which) {
												case 0:
													if (_photoFile == null) {
														_photoFile = new File(sContext.getFilesDir().getPath());
													}
													DWLogger.debug(TAG, "takeSelPhoto:_photoFile= " + _photoFile);
													Intent openCameraIntent = new Intent(sContext,CameraActivity.class);
													sContext.startActivityForResult(openCameraIntent, FROM_CAMERA);
													break;
												case 1:
													if (_photoFile == null) {
														_photoFile = new File(sContext.getFilesDir().getPath());
													}
													Intent it = new Intent();
													it.setType("image/*");
													it.setAction(Intent.ACTION_GET_CONTENT);
													it.addCategory(Intent.CATEGORY_DEFAULT);
													sContext.startActivityForResult(it,
															FROM_GALLERY);
													break;
											}
											dialog.dismiss();
										}
									})
							.setNegativeButton(sContext.getString(cancelStrId), null)
							.show();
				}

			});
		}
	}

	/**
	 * Returns true even when sContext is null and no scanner is started; the scan text arrives
	 * later through onActivityResult under SCANNIN_QR_CODE.
	 */
	public static boolean openQRCoder()
	{
		DWLogger.debug(TAG, "SdkWrapperBase.openQRCoder() "+sContext);
		if(sContext != null)
		 {  
	        sContext.runOnUiThread(new Runnable()
	        {  
	            @Override  
	            public void run() 
	            {
			    	Intent intent = new Intent();
			    	intent.setClass(sContext, MipcaActivityCapture.class);
			    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    	sContext.startActivityForResult(intent, SCANNIN_QR_CODE);
	            }  
	        });  
			 	   	
		 }
	    	
		return true;
	}
	
	/**
	 * Encodes urlStr as a square QR bitmap of the given dimension, stores it through SysUtils and
	 * returns the stored file's path. An empty string, or any exception including a null urlStr,
	 * returns "".
	 */
	public static String createQRImage(final String urlStr,final int dimension)
	{
		DWLogger.debug(TAG, "SdkWrapperBase.createQRImage :  urlStr="+urlStr+" dimension "+dimension);
		try
		{
			if (!urlStr.equals(""))
			{
				Bitmap bm = EncodingHandler.createQRCode(urlStr, dimension);
				SysUtils.storeQRImageImp(bm);
				return SysUtils.getQRPhotoImgPath();
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return "";
	}
	
	public static String getDeviceName()
	{
		return Build.PRODUCT;
	}

	public static String getDeviceModel()
	{
		return Build.MODEL;
	}
	
	public static String getDeviceToken()
	{
		return "";
	}
	/*
	 * * type
	 * "total": total RAM physical
	 * "free":free RAM physical	 
	 * "used":used RAM physical*/
	@SuppressLint("NewApi")
	public static long getRAM(String type)
	{
		if(type == null)
		{
			return 0;
		}
		Activity ctx = null;

		if(sContext != null) ctx = sContext;

		ActivityManager am = null;

		// Without an Activity, the process Application is reached through
		// ActivityThread.currentApplication by reflection to get the ActivityManager.
		if(ctx != null) am = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
		else {
			try {
				Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
				Object activityThread = activityThreadClass.getMethod("currentApplication").invoke(null, (Object[]) null);
				Context context = ((Application) activityThread).getApplicationContext();
				am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if(am == null)
		{
			DWLogger.error(TAG, "SdkWrapperBase.GetTotalRAM() error no context");
			return 0;
		}

		try
		{
	        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
	        am.getMemoryInfo(mi);
	        if(type.equals("total"))
	        {
	        	long totalMem = mi.totalMem;
	        	DWLogger.debug(TAG, "SdkWrapperBase.GetTotalRAM() total ram"+ totalMem);
	        	return totalMem;
	        }
	        else if(type.equals("free"))
	        {
	        	long freeMem = mi.availMem;
	        	DWLogger.debug(TAG, "SdkWrapperBase.GetTotalRAM() free ram"+ freeMem);
	        	return freeMem;
	        }
	        else if(type.equals("used"))
	        {
	        	// Example: 4 GiB total and 1 GiB available report 3 GiB used.
	        	long usedMem = mi.totalMem - mi.availMem;
	        	DWLogger.debug(TAG, "SdkWrapperBase.GetTotalRAM() used ram " + usedMem);
	        	return usedMem;
	        }
	        else
	        {
	        	DWLogger.debug(TAG, "SdkWrapperBase.GetTotalRAM() unknown ram");
	        	return 0;
	        }
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
		return 0;
	}
	
	public static void uploadLog(final String msg)
	{
		DWLogger.debug(TAG, "SdkWrapperBase.uploadLog() msg = "+msg);
		if(sContext != null)
		{
			sContext.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						Log.w(TAG,msg);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			});
		}
	}

	public static void checkPermission(final String permssions)
	{
		DWLogger.debug(TAG, "SdkWrapperBase.checkPermission() called");
	}

	public static void loadObb(String obbFilePath,String persistDataPath)
	{
		DWLogger.debug(TAG, "SdkWrapperBase.loadObb called ** obbFilePath ="+obbFilePath +" persistDataPath"+persistDataPath);
	}

	/**
	 * The instance lifecycle hooks below only log, except onDestory, which unregisters the
	 * receiver; onDestroy is a separate method that only logs.
	 */
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions,
			int[] grantResults)
	{
		DWLogger.debug(TAG, "SdkWrapperBase.onRequestPermissionsResult() ");
	}

	public void onNewIntent(Intent intent)
	{
		DWLogger.debug(TAG, "SdkWrapperBase.onNewIntent() ");

	}

	public void onStop()
	{
		DWLogger.debug(TAG, "SdkWrapperBase.onStop() ");

	}

	public void onRestart()
	{
		DWLogger.debug(TAG, "SdkWrapperBase.onRestart() ");

	}

	public void onPause()
	{
		DWLogger.debug(TAG, "SdkWrapperBase.onPause() ");

	}

	public void onStart()
	{
		DWLogger.debug(TAG, "SdkWrapperBase.onStart() ");

	}

	public void onDestory()
	{
		DWLogger.debug(TAG, "SdkWrapperBase.onDestory() ");
		if(sContext != null && _sysMonitor != null)
		{
			// Unregisters the same instance registered in initReceiver, so initReceiver must have
			// run on this sContext first.
			sContext.unregisterReceiver(_sysMonitor);
		}
	}

	public void onWindowFocusChanged(boolean hasFocus)
	{
		DWLogger.debug(TAG, "SdkWrapperBase.onWindowFocusChanged() ");

	}

	public void onSaveInstanceState(Bundle outState)
	{
		DWLogger.debug(TAG, "SdkWrapperBase.onSaveInstanceState() ");

	}

	public void onResume()
	{
		DWLogger.debug(TAG, "SdkWrapperBase.onResume() ");

	}

	public void onDestroy()
	{
		DWLogger.debug(TAG, "SdkWrapperBase.onDestroy() ");
	}

	public void onConfigurationChanged(Configuration newConfig)
	{
		DWLogger.debug(TAG, "SdkWrapperBase.onConfigurationChanged() ");

	}

	public static void secureScan(boolean secureScan)
	{
		DWLogger.debug(TAG, "SdkWrapperBase.secureScan "+secureScan +" "+getChannelId()+" "+sdkLogined);
	}

	/**
	 * Returns the static field as it stands; this method does not refresh it.
	 */
	public static int getBatteryPercent() {
		DWLogger.debug(TAG, "SdkWrapperBase.getBatteryPercent called * " + batteryPercent);
		return batteryPercent;
	}

	/**
	 * Grades free memory into levels 0 to 3 and sends "level,avail/total" to the game, or just "3"
	 * when no ActivityManager is found.
	 */
	@SuppressLint("NewApi")
	public void onLowMemory()
	{
		DWLogger.debug(TAG, "SdkWrapperBase.onLowMemory()");
		Activity ctx = null;

		if(sContext != null) ctx = sContext;

		ActivityManager am = null;

		if(ctx != null) am = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
		else {
			try {
				Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
				Object activityThread = activityThreadClass.getMethod("currentApplication").invoke(null, (Object[]) null);
				Context context = ((Application) activityThread).getApplicationContext();
				am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if(am == null)
		{
			DWLogger.error(TAG, "SdkWrapperBase.GetTotalRAM() error no context");
			// 10M以下为0; 10%以下为低级(1); 20%以下为中级(2); 其余为高级(3), 无法获取时按高级处理
			Unity3DCallback.unity3dCallback("low_memory_cb", 0 , "" + 3);
			return;
		}

		long availMem = 0;
		long totalMem = 0;
		int level = 3;
		try
		{
			// 当a<b 时，结果为a;当a>b时，结果为b
			/** 当可用内存剩余率，X < 10% (且不超过50M) 时，为低级*/
			/** 当可用内存剩余率，X < 20% (且不超过100M) 时，为中级*/
			/** 其余为高级*/
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			am.getMemoryInfo(mi);
			availMem = mi.availMem;
			totalMem = mi.totalMem;
			// Example with 2 GiB total: the level-1 bound is min(214,748,364.8, 52,428,800) =
			// 52,428,800 and the level-2 bound is 104,857,600. So 40 MiB available gives level 1,
			// 80 MiB gives level 2, and 9 MiB gives level 0.
			if(availMem < 10 * 1024 * 1024) // 10M
			{
				level = 0;
			}
			else if(availMem < Math.min(totalMem * 0.1, 50 * 1024 * 1024))
			{
				level = 1;
			}
			else if(availMem < Math.min(totalMem * 0.2, 100 * 1024 * 1024))
			{
				level = 2;
			}
			else
			{
				level = 3;
			}
		}
		catch(Throwable e)
		{
			// If reading memory fails, level stays 3 and the byte counts may still be 0 in the
			// payload.
			e.printStackTrace();
		}

		DWLogger.debug(TAG, "SdkWrapperBase.onLowMemory() "+level);
		Unity3DCallback.unity3dCallback("low_memory_cb", 0 , "" + level + "," + availMem + "/" + totalMem);
	}
}
