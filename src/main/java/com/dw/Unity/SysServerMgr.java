/*
 * Bridges a Unity game to Android services through static methods that Unity calls: device
 * location, app version and manifest meta-data, Wi-Fi MAC address and device name, and listing,
 * reading, checksumming, copying and unzipping of APK assets. Every method reaches the system
 * through mGameActivity, which is taken from UnityPlayer.currentActivity when the class loads.
 * Most results are returned directly. Location and unzip results instead come back later via
 * UnityPlayer.UnitySendMessage, from work posted to the UI thread. unZip and unZip11 share the
 * static buffer, which is allocated on first use.
 */
package com.dw.Unity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.dw.util.DWLogger;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SysServerMgr {
    private static String TAG = "SysServerMgr";
    /**
     * Scale applied to degrees before the cast to long: 31.2345678 * 1000000 = 31234567.8, which
     * truncates to 31234567 and so keeps six decimals.
     */
    private static long mLocationRate = 1000000;
	/**
	 * Unity object and method that receive the "lat,lon" text from RequestGetLocation.
	 */
	private static String mRetClass = "NearFriendsPanel";
	private static String mRetFun = "_GetLocationInfoResult";
	public static  boolean mNetStateSendEnable = false;
    /**
     * Set once when the class loads; only getVersion refreshes it, and only when it is null.
     */
    private static Activity mGameActivity = UnityPlayer.currentActivity;
    private static LocationManager mlocationManager;
    /**
     * Registered only while RequestGetLocation polls. Its callbacks just log, and the fix itself
     * is read through getLastKnownLocation.
     */
    private static LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
    		if(location != null)
    		{
				DWLogger.debug("TAG", "Location changed : Lat: " + location.getLatitude() + " Lng: " + location.getLongitude());
    		}
        }

        @Override
        public void onProviderDisabled(String provider) {
        	DWLogger.debug(TAG, "getLocation fail onProviderDisabled");
        }

        @Override
        public void onProviderEnabled(String provider) {
        	DWLogger.debug(TAG, "getLocation fail onProviderEnabled");
    	}

        @Override
        public void onStatusChanged(String provider, int status,
                Bundle extras) {
        	DWLogger.debug(TAG, "getLocation fail onStatusChanged");
        }
    };
    
    /**
     * Fetches the system LocationManager on first use and caches it; later code reads
     * mlocationManager directly only after a call here has set it.
     */
    private static LocationManager getLocationManager() {
        if (mlocationManager == null) {
            mlocationManager = (LocationManager) mGameActivity
        		.getSystemService(Activity.LOCATION_SERVICE);
        }
        return mlocationManager;
    } 
    
	
    /**
     * True when either the GPS or the network provider is on.
     */
    public static boolean IsLocationServicesEnabled(){  
        return getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER) || getLocationManager().isProviderEnabled(LocationManager.NETWORK_PROVIDER);  
    } 

    /**
     * Returns true at once; the lookup runs later on the UI thread, so the answer arrives only as
     * a Unity message or a dialog.
     */
    public static boolean RequestGetLocation()
    {
    	mGameActivity.runOnUiThread(new Runnable() {
            public void run() {
				Location lastKnownLocation = null;
				boolean isGetResult = false;

				// 先尝试网络定位，失败后再尝试GPS定位
		    	Boolean isNetworkUsable = getLocationManager().isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		    	if(isNetworkUsable)
		    	{
					int time = 1000;
					// Up to 1000 passes, each registering the listener (1000 ms minimum interval,
					// 0 m distance) and checking the cached fix; the loop stops at the first
					// non-null fix.
					while (lastKnownLocation == null && time > 0) {
						getLocationManager().requestLocationUpdates(
								LocationManager.NETWORK_PROVIDER, 1000, 0,
								mLocationListener);
						// The getLocationManager() call just above has already set
						// mlocationManager.
						lastKnownLocation = mlocationManager
								.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
						time--;
					}
					// Unregisters the listener whatever the outcome, so updates stop once polling
					// ends.
					getLocationManager().removeUpdates(mLocationListener);
					if (lastKnownLocation != null) {
						// The cast truncates toward zero, so a longitude of -121.4737021 becomes
						// -121473702 and the message reads like "31234567,-121473702".
						long lat = (long) (lastKnownLocation.getLatitude() * mLocationRate);
						long lon = (long) (lastKnownLocation.getLongitude() * mLocationRate);
						DWLogger.debug(TAG, "network getLocation pos: " + lat + "," + lon);
						UnityPlayer.UnitySendMessage(mRetClass, mRetFun, lat+","+ lon);
						isGetResult = true;
					} 
		    	}
		    	// GPS is tried only when the network path sent nothing, which also means
		    	// lastKnownLocation is still null here.
		    	if(!isGetResult)
		    	{
					Boolean isGPSUsable = getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER);
					if(isGPSUsable)
					{					
						int time = 1000;
						while (lastKnownLocation == null && time > 0) {
							getLocationManager().requestLocationUpdates(
									LocationManager.GPS_PROVIDER, 1000, 0,
									mLocationListener);
							lastKnownLocation = mlocationManager
									.getLastKnownLocation(LocationManager.GPS_PROVIDER);
							time--;
						}
						getLocationManager().removeUpdates(mLocationListener);
						if (lastKnownLocation != null) {
							long lat = (long) (lastKnownLocation.getLatitude() * mLocationRate);
							long lon = (long) (lastKnownLocation.getLongitude() * mLocationRate);
							DWLogger.debug(TAG, "gps getLocation pos: " + lat + "," + lon);
							UnityPlayer.UnitySendMessage(mRetClass, mRetFun, lat+","+ lon);
							isGetResult = true;
						}
					}
		    	}
		    	// Neither provider gave a fix, so Unity gets no message; instead a dialog appears
		    	// whose single button only closes it.
		    	if(!isGetResult)
		    	{
                    AlertDialog.Builder builder = new AlertDialog.Builder(mGameActivity);
                    builder.setTitle("温馨提示");
                    builder.setMessage("获得位置失败，请联系客服");
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() { 
                        public void onClick(DialogInterface dialog, int which) {  
                        } 
                    }); 
                    builder.show();
		    	}
        	}
        });
    	return true;
    }
    


    /**
     * Returns the versionName of this app's own package, or "" if the package lookup throws
     * NameNotFoundException.
     */
    public static String getVersion(){

        try {
        	if(mGameActivity == null)
        	{
        		mGameActivity = UnityPlayer.currentActivity;
        	}
        	DWLogger.debug(TAG, mGameActivity.getPackageName());
        	
            //获取包管理器
             PackageManager pm = mGameActivity.getPackageManager();
            //注意此处传的是当前应用的包名,不是其他应用
             PackageInfo info = pm.getPackageInfo(mGameActivity.getPackageName(), 0);
             return info.versionName;
           
        } catch (NameNotFoundException e) {
        	DWLogger.debug(TAG, e.getMessage());
        	return "";
        }
    }

    /**
     * Reads an integer from the application's manifest meta-data. Returns -1 when there is no
     * activity, no meta-data block or the lookup fails; a key absent from a present block yields
     * the Bundle default of 0.
     */
    public static int getMetaInt(String key)
    {
    	if(mGameActivity != null)
    	{
        	String packageName = mGameActivity.getApplicationContext().getPackageName();
    		try {
    			ApplicationInfo appInfo = mGameActivity.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
    			if (appInfo.metaData != null) {
            		return appInfo.metaData.getInt(key);
            	} 
    		} catch (NameNotFoundException e) {
    			DWLogger.debug(TAG, e.getMessage());
    		}
    	}
		return -1;
    }

    /**
     * Same lookup as getMetaInt with "" as the fallback; a key absent from a present block gives
     * null from Bundle.getString.
     */
    public static String getMetaString(String key)
    {
    	if(mGameActivity != null)
    	{
        	String packageName = mGameActivity.getApplicationContext().getPackageName();
    		try {
    			ApplicationInfo appInfo = mGameActivity.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
    			if (appInfo.metaData != null) {
            		return appInfo.metaData.getString(key);
            	} 
    		} catch (NameNotFoundException e) {
    			DWLogger.debug(TAG, e.getMessage());
    		}
    	}
		return "";
    }

    /**
     * Returns the MAC address from the current Wi-Fi connection info, or "" when that is null.
     */
    public static String getMac()
    {
		WifiManager wm = (WifiManager)mGameActivity.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wi = wm.getConnectionInfo();
		if(wi.getMacAddress() != null)
			return wi.getMacAddress();
		else return "";
    }

	public static String getDeviceType()
	{
		// Joined with underscores in the order brand, model, device.
		return android.os.Build.BRAND + "_" + android.os.Build.MODEL + "_" + android.os.Build.DEVICE;
	}
	
	
	// 拼接List<String>
	public static String listToString(List<String> list, char separator) {
		// Puts the separator after every element except the last: ["a","b","c"] with ',' gives
		// "a,b,c", and an empty list gives "".
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			if (i == list.size() - 1) {
				sb.append(list.get(i));
			} else {
				sb.append(list.get(i));
				sb.append(separator);
			}
		}
		return sb.toString();
	}
	// 获取资源文件目录下的文件列表
	public static String getDirFileList(String strPath) {
		// Lists the entry names directly under strPath in the APK assets, joined with commas;
		// returns "" on IOException.
		AssetManager am = mGameActivity.getAssets();
		String[] fileNames;
		try {
			fileNames = am.list(strPath);
			return listToString(Arrays.asList(fileNames), ',');
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Returns the CRC-32 of the whole asset as uppercase hex without leading zeros (0x0A1B2C3D
	 * gives "A1B2C3D"), or null if opening or reading fails.
	 */
	public static String getAssetFileCRC(String strAssetPath){
		CRC32 crc = new CRC32();
		InputStream inputStream = null;
		CheckedInputStream checkedinputstream = null;
		try {
			inputStream = mGameActivity.getAssets().open(strAssetPath);
			checkedinputstream = new CheckedInputStream(inputStream, crc);
			// Reading every byte to the end is what feeds the data into crc, so the loop needs no
			// body.
			while (checkedinputstream.read() != -1) {
			}
			return Long.toHexString(crc.getValue()).toUpperCase();
		} catch (FileNotFoundException e) {
			DWLogger.debug(TAG, "failed to getAssetFileCRC, error FileNotFoundException");
			e.printStackTrace();
		}
		catch (IOException e) {
			DWLogger.debug(TAG, "failed to getAssetFileCRC, error IOException");
			e.printStackTrace();
		}
		finally {
			// The finally block runs after the return value is computed, and each stream is closed
			// in its own try so one failure does not skip the other.
			if(inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					DWLogger.debug(TAG, "failed to inputStream.close, error IOException");
					e.printStackTrace();
				}
			}
			if(checkedinputstream != null) {
				try {
					checkedinputstream.close();
				} catch (IOException e) {
					DWLogger.debug(TAG, "failed to checkedinputstream.close, error IOException");
					e.printStackTrace();
				}
			}
		}
		return null;

	}
	/**
	 * Returns the whole asset decoded as UTF-8, or "" when any exception occurs.
	 */
	public static String readAsset(String strAssetPath)
	{
		String text = "";
		 try (InputStream is = mGameActivity.getAssets().open(strAssetPath)) {

		 //读取输入流
		 int size = is.available();

		 // Read the entire asset into a local byte buffer.
		 byte[] buffer = new byte[size];
		 // available() gives the asset's length; reads go on until the buffer is full or the
		 // asset ends.
		 int read = 0, n;
		 while (read < size && (n = is.read(buffer, read, size - read)) > 0) {
		     read += n;
		 }
		 // Decodes only the bytes actually read, so a short read leaves no trailing zero bytes in
		 // the text.
		 text = new String(buffer, 0, read, "utf8");
		 } catch (Exception e) {
		     DWLogger.error(TAG, "readAsset fail: "+strAssetPath);
		     e.printStackTrace();
		 }
		return text;
	}
	/**
	 * 1 MiB copy buffer created on first use by unZip or unZip11 and kept for as long as the class
	 * stays loaded.
	 */
	public static byte[] buffer ;
	/**
	 * Returns "" on success or "toString <==> message" on failure; the IOException it declares is
	 * caught inside, so callers only see the returned text.
	 */
	public static String unZip(String inputPathString, String outputPathString)throws IOException
	{
		String error= "";
		//把assets目录下的文件原样复制到outputPathString
		try (InputStream is = mGameActivity.getAssets().open(inputPathString)) {
		    if (buffer == null) buffer = new byte[1024 * 1024];
		    int length;
		  //输出的文件流
		   File file = new  File(outputPathString);
		   // Creates the file if it is absent; opening the FileOutputStream then truncates any
		   // existing content.
		   file.createNewFile();
		   try (FileOutputStream os = new FileOutputStream(file)) {
			while ((length = is.read(buffer)) > 0){
				os.write(buffer, 0, length);
			}
			os.flush();
		   }
		} catch (IOException e) {
			error = e.toString()+" <==> "+e.getMessage();
			DWLogger.error(TAG, "unzip fail: "+inputPathString);
			e.printStackTrace();
		}
		catch (Exception e) {
			error = e.toString()+" <==> "+e.getMessage();
			DWLogger.error(TAG, "unzip fail: "+inputPathString);
			e.printStackTrace();
		}
		return error;
		
	}
	
	/**
	 * Runs on the UI thread and returns before extraction ends; the result goes to
	 * TexturePanel.OnUnzipSuc: an empty message on success, otherwise "toString <==> message" as
	 * unZip returns.
	 */
	public static void unZip11(final String inputPathString,final  String outputDirectory)throws IOException
	{
		mGameActivity.runOnUiThread(new Runnable() {
            public void run() {
            	try {
	            	//输入inputPathString 名字全称（如果在assets文件夹下：pvr/0/character/animation/ds_cd_dir_1_n.zip）
	            	//输出outputDirectory 解压后的路径
	    			//获取assets目录下的zip压缩文件并解压到outputDirectory
	            	Context context = mGameActivity;
	            	File file  = new File(outputDirectory);
	            	if(!file.exists()){//如果文件夹不存在
	            		file.mkdirs();//创建文件夹
	            	}             
	    			InputStream inputStream = context.getAssets().open(inputPathString);
	    		    ZipInputStream zipInputStream = new ZipInputStream(inputStream);
	    		    ZipEntry zipEntry = zipInputStream.getNextEntry();
	    		    
	    		    if (buffer == null) buffer = new byte[1024 * 1024];
	    		    int length;
	    			// Entry names are appended to outputDirectory as they are; missing parent folders
	    			// are created.
	    			while (zipEntry != null) {
	    		        // Directory entries only get their own folder. File entries also create
	    		        // their parent folders, so extraction works even when the zip lists no
	    		        // directory entries.
	    		        if (!zipEntry.isDirectory()) {
	    		        	//创建本地cvat文件
	    					File cvatFile = new File(
	    							outputDirectory + File.separator
	    									+ zipEntry.getName());
	    					cvatFile.getParentFile().mkdirs();
	    					cvatFile.createNewFile();
	    			        FileOutputStream fileOutputStream = new FileOutputStream(cvatFile);
	
	    		            // ZipInputStream.read returns -1 at the end of the current entry, so
	    		            // this loop copies exactly one entry.
	    		            while ((length = zipInputStream.read(buffer)) > 0){
	    		            	fileOutputStream.write(buffer, 0, length);
	    		            }
	    		            fileOutputStream.close();
	    		        } else {
	    		            new File(outputDirectory+File.separator+zipEntry.getName()).mkdir();
	    		        }
	    		        zipEntry = zipInputStream.getNextEntry();
	    		    }
	    		    zipInputStream.close();	
	    		   DWLogger.debug(TAG, "unZip suc");
	    		   // Reached only after every entry is written; any exception skips it and sends
	    		   // the error text to the same Unity method instead.
	    		   UnityPlayer.UnitySendMessage("TexturePanel", "OnUnzipSuc", "");

            	}catch (Exception e) {
            		 DWLogger.debug(TAG, "android unzip fail");
            		 UnityPlayer.UnitySendMessage("TexturePanel", "OnUnzipSuc", e.toString()+" <==> "+e.getMessage());
            	}
            }
    	});
	}
	
	
}
