/*
 * Turns connectivity broadcasts into native notifications through
 * CCNet.Instance.NetworkStateChangeNotify, sending a NetworkState ordinal only when it differs
 * from the last one sent.
 */
package com.dw.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dw.util.DWLogger;

public class CCNetStateReceiver extends BroadcastReceiver {
	private static final String TAG = "CCNetStateReceiver";
	/**
	 * Static so it outlives each receiver instance; starting at NotReachable means a first
	 * broadcast with no network sends nothing.
	 */
	private static int LastState = NetworkState.NotReachable.ordinal();
	
	public void runNetworkStateChange(int eventID) {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		DWLogger.info(TAG, "NetWork State Change");
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo netInfo = connManager.getActiveNetworkInfo();
		// Both conditions are tested, so repeated broadcasts without a network notify only once.
		if (netInfo == null && LastState != NetworkState.NotReachable.ordinal()) {
			DWLogger.info(TAG, "NetInfo : null. Network State change to None");
			CCNet.Instance.NetworkStateChangeNotify(NetworkState.NotReachable.ordinal());
			LastState = NetworkState.NotReachable.ordinal();
		}
		else if (netInfo != null) {	// NetInfo != null
			DWLogger.info(TAG, "networkInfo : not null");
			// Each branch notifies before it records LastState, so a broadcast sequence of Wi-Fi,
			// Wi-Fi, then mobile sends two notifications.
			switch (netInfo.getType()) {
				case ConnectivityManager.TYPE_MOBILE:
					if (LastState != NetworkState.ReachableViaWWAN.ordinal()) {
						DWLogger.info(TAG, "Network State change to TYPE_MOBILE");
						CCNet.Instance.NetworkStateChangeNotify(NetworkState.ReachableViaWWAN.ordinal());
						LastState = NetworkState.ReachableViaWWAN.ordinal();
					}
					break;
				case ConnectivityManager.TYPE_WIFI:
					if (LastState != NetworkState.ReachableViaWiFi.ordinal()) {
						DWLogger.info(TAG, "Network State change to TYPE_WIFI");
						CCNet.Instance.NetworkStateChangeNotify(NetworkState.ReachableViaWiFi.ordinal());
						LastState = NetworkState.ReachableViaWiFi.ordinal();
					}
					break;
				// Other types neither notify nor update LastState, so the next mobile or Wi-Fi
				// broadcast is compared with the state from before them.
				default:
					DWLogger.info(TAG, "Network Type : Other Network Type:" + netInfo.getType());
			}
		}
	}
}
