/*
 * Starts and steers WebviewActivity through static methods. openUrl and showWebview launch the
 * activity on the UI thread of sContext, which falls back to UnityPlayer.currentActivity when it
 * is unset or destroyed. openUrl passes a webUrl extra, and showWebview passes a webviewType and
 * param pair. loadWebviewUrl instead redirects an already running instance through
 * WebviewActivity.sCurrInstance and does nothing when there is none.
 */
package com.talletra;

import android.app.Activity;
import android.content.Intent;

import com.dw.util.DWLogger;
import com.unity3d.player.UnityPlayer;

public class WebviewWrapper {

	public static final String TAG = "WebviewWrapper";
	
	protected static WebviewWrapper sInstance = null;
	public static String sdkUserId = "1";
	protected static boolean sdkInited = false;
	protected static boolean sdkLogined = false;
	public static Activity sContext = null;
	
	public static WebviewWrapper getInstance() {
		if (sInstance == null) {
			sInstance = new WebviewWrapper();
		}
		return sInstance;
	}
		
	public void loadUrl() {
	  
	}
	
	public  static void loadWebviewUrl(String url) {
		
		DWLogger.debug(TAG, " loadWebviewUrl " + url);
		// Only reaches an activity that onCreate has already registered; before that the URL is
		// dropped.
		if ( WebviewActivity.sCurrInstance!= null)
			WebviewActivity.sCurrInstance.loadUrl(url);
	}
	
	public static void openUrl(String f_weburl) {
		
		DWLogger.debug(TAG, "WebviewWrapper.openUrl called ** " + f_weburl);
		
		final String t_webUrl = f_weburl;
		// The check swaps in Unity's current activity so the intent is started from a live
		// context; isDestroyed() requires API 17.
		if (WebviewWrapper.sContext  == null || WebviewWrapper.sContext.isDestroyed()) {
			WebviewWrapper.sContext = UnityPlayer.currentActivity;
		}	
		
		// Any URL containing both marker substrings is replaced by a fixed embedded page address
		// instead of being opened as given.
		if(t_webUrl!= null && t_webUrl.contains("chushou") && t_webUrl.contains("tv")){
			
			WebviewWrapper.sContext.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					
				    Intent intent = new Intent();
				    intent.setClass(WebviewWrapper.sContext, WebviewActivity.class);
	        		intent.putExtra("webUrl", "https://chushou.tv/m/gamezone.htm?gameId=1506&_from=cpEmbed");
				    WebviewWrapper.sContext.startActivity(intent);
					
					
				}
			});
		}else{
			WebviewWrapper.sContext.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					
				    Intent intent = new Intent();
				    intent.setClass(WebviewWrapper.sContext, WebviewActivity.class);
	        		intent.putExtra("webUrl", t_webUrl);
				    WebviewWrapper.sContext.startActivity(intent);
					
					
				}
			});
		}
	}
	
	 /**
	  * Passes the type and param unresolved; WebviewActivity.setWebUrl turns them into the
	  * address, so an unknown type leaves the page address unchanged.
	  */
	 public static void showWebview(final int f_webviewType,final String f_param) {
	        DWLogger.debug(TAG, "WebviewWrapper.showWebview called ** " + f_webviewType + " " + f_param);
	        
	        if (WebviewWrapper.sContext  == null || WebviewWrapper.sContext.isDestroyed()) {
				WebviewWrapper.sContext = UnityPlayer.currentActivity;
	        }
  
	        WebviewWrapper.sContext.runOnUiThread(new Runnable() {
								
	        	@Override
				public void run() {
	    				    
	        		Intent intent = new Intent();
	        		intent.setClass(WebviewWrapper.sContext, WebviewActivity.class);
	        		intent.putExtra("webviewType", f_webviewType);
	        		intent.putExtra("param", f_param);
	        		WebviewWrapper.sContext.startActivity(intent);
	    			
	    		}						
	        });	        
	}
	 
	
}
