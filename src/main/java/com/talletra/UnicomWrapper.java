/*
 * Bridge for Unity calls around flow packages and webviews. The flow-package queries return fixed
 * values (-1 or false), and start, loadWebviewUrl and the other stubs only log. openUrl,
 * showWebview and openFlowview share sContext and refresh it from UnityPlayer.currentActivity
 * whenever it is null or destroyed. openUrl and showWebview then start WebviewActivity on that
 * activity's UI thread, passing either a URL or a webview type and parameter.
 */
package com.talletra;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.dw.util.DWLogger;
import com.unity3d.player.UnityPlayer;

public class UnicomWrapper{
	protected static UnicomWrapper sInstance;
	public static Activity sContext;
	public static final String TAG = "UnicomWrapper";
	public final static boolean EnableFlow = false;

	/**
	 * Creates the instance on the first call; later calls return the same object.
	 */
	public static UnicomWrapper getInstance() {
		if (sInstance == null) {
			sInstance = new UnicomWrapper();
		}
		return sInstance;
	}
	
	public void start(Application app) {
		DWLogger.debug(TAG, "UnicomWrapper.start" + app);
    }

	static Object sUnicomListener;
	static Object sTMEventListener;
	
	public static int getFlowPackageServiceStatus(){
		return -1;
	}
	
	public static void reqFlowPackageRealtimeStatus() {
		
	}
	
	public static boolean isFlowPackageAvailable(){
		return false;
	}
	
	public void fetchClientInfo() {

	}
	
	public static void loadWebviewUrl(String f_weburl){
		DWLogger.debug(TAG, "UnicomWrapper.loadWebviewUrl " + f_weburl);
	}
	
	public static void openFlowview(){
		DWLogger.debug(TAG, "UnicomWrapper.openFlowview called ** ");
		
		if (sContext == null || sContext.isDestroyed())
			sContext = UnityPlayer.currentActivity;
	}
	
	public static void openUrl(final String f_weburl){
		DWLogger.debug(TAG, "UnicomWrapper.openUrl called ** " + f_weburl);
		
		// Falls back to Unity's current activity. Once set, it is reused for later calls until
		// it is destroyed.
		if (sContext == null || sContext.isDestroyed())
			sContext = UnityPlayer.currentActivity;

		// A URL containing both "chushou" and "tv" is not opened as given; a fixed game-zone URL
		// goes to WebviewActivity instead.
		if (f_weburl != null && f_weburl.contains("chushou") && f_weburl.contains("tv")){
			sContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent();
					intent.setClass(sContext, WebviewActivity.class);
					intent.putExtra("webUrl", "https://chushou.tv/m/gamezone.htm?gameId=1506&_from=cpEmbed");
					sContext.startActivity(intent);
				}
			});
			return;
		}
				
		// startActivity is posted to the UI thread of sContext, so this method works when called
		// from a thread other than the UI thread.
		sContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent();
				intent.setClass(sContext, WebviewActivity.class);
				intent.putExtra("webUrl", f_weburl);
				sContext.startActivity(intent);
			}
		});
		
	}
	
	/**
	 * Sends the type and parameter as the webviewType and param extras instead of a URL.
	 */
	public static void showWebview(final int f_webviewType, final String f_param){
		DWLogger.debug(TAG, "UnicomWrapper.showWebview called ** " + f_webviewType + " " + f_param);
		
		if (sContext == null || sContext.isDestroyed())
			sContext = UnityPlayer.currentActivity;
				
		sContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent();
				intent.setClass(sContext, WebviewActivity.class);
				intent.putExtra("webviewType", f_webviewType);
				intent.putExtra("param", f_param);
				sContext.startActivity(intent);
			}
		});
		
	}

}
