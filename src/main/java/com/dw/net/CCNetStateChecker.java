/*
 * Maps the active connection to a NetworkState ordinal for CCNet.checkNetworkState. Mobile gives
 * ReachableViaWWAN, Wi-Fi gives ReachableViaWiFi, and anything else gives NotReachable.
 */
package com.dw.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dw.util.DWLogger;

public class CCNetStateChecker {
	private static final String TAG = "CCNetStateChecker";
	
	public int CheckNetworkState(Context cntxt) {
		DWLogger.info(TAG, "CheckNetworkState");
		
		// The try covers every step, so any exception from the system service also ends as
		// NotReachable (0).
		try {
		ConnectivityManager connManager = 
			(ConnectivityManager)cntxt.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connManager == null) {
			DWLogger.error(TAG, TAG + " connManager is null");
			return NetworkState.NotReachable.ordinal();
		}
		
		NetworkInfo netInfo = connManager.getActiveNetworkInfo();
		// With no active network this is null, which is reported as NotReachable rather than as an
		// error.
		if (netInfo == null) {
			DWLogger.error(TAG, TAG + " NetInfo is null");
			return NetworkState.NotReachable.ordinal();
		}

		    
		switch (netInfo.getType()) {
			case ConnectivityManager.TYPE_MOBILE:	// Using mobile network 
				DWLogger.info(TAG, "Network Type : MOBILE");
				return NetworkState.ReachableViaWWAN.ordinal();
		        		
			case ConnectivityManager.TYPE_WIFI:		// Using WIFI network
				DWLogger.info(TAG, "Network Type : WIFI");
				return NetworkState.ReachableViaWiFi.ordinal();			

			default:
				DWLogger.info(TAG, "Network Type : Other Network Type");
				return NetworkState.NotReachable.ordinal();	
		}
		} catch(Exception e){
			DWLogger.info(TAG, "check Get exception:" + e.toString());
			return NetworkState.NotReachable.ordinal();
		}
	}
}
