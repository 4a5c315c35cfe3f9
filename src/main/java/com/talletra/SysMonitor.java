/*
 * Fans three kinds of system broadcast out to the listeners in the static ehList. A battery change
 * passes its level and scale, a connectivity change is reduced to a NetState by getNetState, and a
 * close-system-dialogs broadcast passes its "reason" extra. Handlers are called in list order, and
 * any other action is ignored.
 */
package com.talletra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;

import com.dw.util.DWLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered by SdkWrapperBase.initReceiver for battery, connectivity and close-system-dialogs
 * broadcasts; each one is handed to every handler in ehList.
 */
public class SysMonitor extends BroadcastReceiver {

	private static final String TAG = "SysMonitor";

	public interface SysEventHandle {
		void batteryChanged(int level, int scale);

		void netState(NetState netCode);

		void sysDialogs(String dialogsString);
	}

	public enum NetState {
		NET_NO, NET_2G, NET_3G, NET_4G, NET_WIFI, NET_UNKNOWN
	}

	/**
	 * One list shared by every receiver instance. Handlers must not add or remove entries from
	 * inside a callback, because the for-each loops below walk the ArrayList directly and would
	 * throw ConcurrentModificationException.
	 */
	public static List<SysEventHandle> ehList = new ArrayList<SysEventHandle>();

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		DWLogger.debug(TAG, "SysMonitor.onReceive " + action);
		if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
			// With defaults of 0 and 100, a broadcast that lacks these extras reports a level of 0
			// out of 100.
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			for (SysEventHandle handle : ehList) {
				handle.batteryChanged(level, scale);
			}
		} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			NetState state = getNetState(context);
			for (SysEventHandle handle : ehList) {
				handle.netState(state);
			}
		} else if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
			// This is null when the broadcast carries no "reason" extra, and it is passed on
			// unchanged.
			String reason = intent.getStringExtra("reason");
			for (SysEventHandle handle : ehList) {
				handle.sysDialogs(reason);
			}
		}
	}

	/**
	 * The active network's kind: none, Wi-Fi, or a mobile network by its generation.
	 */
	private static NetState getNetState(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager is treated like having no active network, which gives
		// NET_NO.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return NetState.NET_NO;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return NetState.NET_WIFI;
		}
		// A connected network that is neither Wi-Fi nor mobile, such as Ethernet, comes out as
		// NET_UNKNOWN.
		if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return NetState.NET_UNKNOWN;
		}
		switch (info.getSubtype()) {
			case TelephonyManager.NETWORK_TYPE_UNKNOWN:
				return NetState.NET_UNKNOWN;
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_IDEN:
			case TelephonyManager.NETWORK_TYPE_GSM:
				return NetState.NET_2G;
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_HSPAP:
			case TelephonyManager.NETWORK_TYPE_EHRPD:
			case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
				return NetState.NET_3G;
			// Any mobile subtype not listed above falls here, so LTE and every subtype not named
			// in these cases are reported as NET_4G.
			default:
				return NetState.NET_4G;
		}
	}
}
