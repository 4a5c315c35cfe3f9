/*
 * Keeps a lazily created singleton and static player and server ids for a share feature.
 * initShareSdk records the ids only when SdkWrapperBase has a current activity, and share logs an
 * error and returns while the sInited flag is false.
 */
package com.talletra;

import android.app.Activity;

import com.dw.util.DWLogger;

public class BaiduUtils {
	static BaiduUtils sInst;
	static public BaiduUtils getInstance() {
		if(sInstance == null) {
			sInstance = new BaiduUtils();
		}
		return sInstance;
	}

	static final String TAG="BaiduUtils";
	static String sPlayerId="";
	static BaiduUtils sInstance;
	static boolean sInited;
	static int sServerId;
	static public void initShareSdk(String playerId, int serverId) {
		DWLogger.debug(TAG, "BaiduUtils.initShareSdk " + playerId);
		Activity context = SdkWrapperBase.sContext;
		// With no activity the ids are left as they were, so earlier values stay in place.
		if (context == null) return;
		sPlayerId = playerId;
		sServerId = serverId;
		context.runOnUiThread( new Runnable() {
			@Override
			public void run() {
			}
		});
	}
  	static public void share(final String title, final String text, final String link, final String imageName)
	{
		if(!sInited) {
			DWLogger.error(TAG, "baidu share not inited!!");
			return;
		}
	}
}
