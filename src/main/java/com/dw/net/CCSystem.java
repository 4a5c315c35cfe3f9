/*
 * Collects device and network details for CCNet: a composite device identifier, package name,
 * model, OS release, SIM serial, an APN label, the first IPv4 address and a signal strength in
 * dBm. Each getter queries Android services or Build fields when called and stores the result in a
 * field. Failures are logged and replaced by fallback values such as "", "N" or "WIFI" instead of
 * being thrown. Signal strength is the one stateful path: the first call that finds a telephony
 * service registers a listener whose callback keeps m_szDbm current for later calls.
 */
package com.dw.net;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.dw.util.DWLogger;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class CCSystem {
	private String m_szAndroidId = null;
	private String m_szBundleId = null;
	/**
	 * Written by the signal listener's callback and read by GetSignalStrength; 0 until the first
	 * callback.
	 */
	private int m_szDbm = 0;
	/**
	 * Non-null once a listener is registered, which stops GetSignalStrength from registering
	 * another.
	 */
	private PhoneStateListener m_signalListener = null;
	// device_id get by IMEI
	private String m_szDeviceId = null;
	private double m_szLatitude = 0.0;
	private double m_szLongitude = 0.0;
	private String m_szMacAddress = null;
	private String m_szModel = null;
	private String m_szSerial = null;
	private String m_szSysVersion = null;
	private String m_szUdid = null;
	// Wlan Mac get by WifiManager
	private String m_szWlanMacAddress = null;
	
	/**
	 * Returns "" both when there is no telephony service and when the query throws, so callers
	 * cannot tell these cases apart; a null from getDeviceId itself is passed through.
	 */
	private String getDeviceID(Context cntxt) {
		TelephonyManager tMgr = (TelephonyManager)cntxt.getSystemService(Context.TELEPHONY_SERVICE);
		if (tMgr != null) {
			try
			{
				return tMgr.getDeviceId();
			}
			catch(Exception e)
			{
				DWLogger.error("ERROR", "get getDeviceID failed: " + e.toString());
				return "";
			}
		}
		else {
			return "";
		}
	}
	private String getMacAddress() {
		BluetoothAdapter baAdapter = BluetoothAdapter.getDefaultAdapter();
		if (baAdapter != null) {
			String macAddress = baAdapter.getAddress();
			if (macAddress != null) {
				return macAddress;
			}
		}
		// Fallback used when there is no adapter or it reports no address.
		return "00:00:00:00:00:00";
	}
	private String getWlanMacAddress(Context cntxt) {
		WifiManager wMgr = (WifiManager)cntxt.getSystemService(Context.WIFI_SERVICE);
		if (wMgr != null) {
			WifiInfo info = wMgr.getConnectionInfo();
			if (info != null) {
				return info.getMacAddress();
			}
		}
		return "";
	}
	public String GetBundleId(Context cntxt) {
		try {
			m_szBundleId = cntxt.getPackageName();
			return m_szBundleId;
		}
		catch(Exception mErr)
		{
			DWLogger.error("CCSystem","Exception:"+ cntxt);
			return null;
		}
		
	}
	
	/**
	 * Returns a label for the active connection. It gives "WIFI" for Wi-Fi, and also whenever the
	 * service, network, type name or extra info is missing. Otherwise the lower-cased extra info
	 * is matched by prefix, so "cmnet.xyz" becomes "CMNET", and an unmatched value becomes "3G".
	 */
	public String GetCurrentAPN(Context cntxt) {
		ConnectivityManager mConnectivity = (ConnectivityManager) cntxt.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (mConnectivity == null) {
			DWLogger.error("Error", "ConnectivityManager is null");
			return "WIFI";
		}
		NetworkInfo info = mConnectivity.getActiveNetworkInfo();
		if (info == null) {
			DWLogger.error("Error", "NetworkInfo is null");
			return "WIFI";
		}
		String typeName = info.getTypeName();
		if (typeName == null) {
			DWLogger.error("Error", "typeName is null");
			return "WIFI";
		}
		if(!typeName.toUpperCase().equals("WIFI")){
			String extraInfo = info.getExtraInfo();
			if (extraInfo == null) {
				DWLogger.error("Error", "getExtraInfo is null");
				return "WIFI";
			}
			// Lower-casing makes each prefix test case-insensitive, so "CMNET" and "cmnet" match
			// alike.
			String extraInfoLower = extraInfo.toLowerCase();
			if (extraInfoLower.startsWith("cmwap")) {
				return "CMWAP";
			}
			else if(extraInfoLower.startsWith("cmnet")|| extraInfoLower.startsWith("epc.tmobile.com")){
				return "CMNET";
			}
			else if(extraInfoLower.startsWith("uniwap")){
				return "UNIWAP";
			}
			else if(extraInfoLower.startsWith("uninet")){
				return "UNINET";
			}
			else if(extraInfoLower.startsWith("wap")){
				return "WAP";
			}
			else if(extraInfoLower.startsWith("net")){
				return "NET";
			}
			else if(extraInfoLower.startsWith("ctwap")){
				return "CTWAP";
			}
			else if(extraInfoLower.startsWith("ctnet")){
				return "CTNET";
			}
			else if(extraInfoLower.startsWith("3gwap")){
				return "3GWAP";
			}
			else if(extraInfoLower.startsWith("3gnet")){
				return "3GNET";
			} else if(extraInfoLower.startsWith("ctwap")) {
				return "CTWAP";
			} else {
				return "3G";
			}
		} 
		else{
			return "WIFI";
		}
	}
	/**
	 * The SIM serial is returned as given, possibly null; "N" is returned only when the service is
	 * missing or the call throws.
	 */
	public String GetICCIDInfo(Context cntxt) {
		try
		{
			TelephonyManager telephonyManager = 
				(TelephonyManager)cntxt.getSystemService(Context.TELEPHONY_SERVICE);
			if (telephonyManager != null) {
				return telephonyManager.getSimSerialNumber();
			}
		}
		catch(Exception e)
		{
			DWLogger.error("ERROR", "get ICCID failed: " + e.toString());
		}
		return "N";
	}
	public double GetLatitude() {
		return m_szLatitude;
	}
	/**
	 * Scans interfaces in enumeration order and returns the first IPv4 address found, which can be
	 * a loopback address if that interface comes first. IPv6 addresses are skipped, and "N" means
	 * none was found or enumeration failed.
	 */
	public String GetLocalIPAddress()
	{
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();// 得到每一个网络接口绑定的所有ip
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if(inetAddress != null && inetAddress instanceof Inet4Address){
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException ex) {
			ex.printStackTrace();
			DWLogger.error("ERROR", "get local IP address failed: " + ex.toString());
		}
		return "N";
	}
	public double GetLongitude()
	{
		return m_szLongitude;
	}
	public String GetModel()
	{
		m_szModel = android.os.Build.MODEL;
		return m_szModel;
	}
	/**
	 * Registers a listener on the first call only; it stays registered and keeps the value up to
	 * date. The value returned is whatever a callback stored, 0 before any callback has run.
	 */
	public int GetSignalStrength(Context cntxt) {
		TelephonyManager telephonyManager = (TelephonyManager)cntxt.getSystemService(Context.TELEPHONY_SERVICE);
		// A new listener is built on every call but is registered only on the first call that
		// finds a telephony service. If the service is missing, a later call tries again.
		PhoneStateListener mobileListener = new PhoneStateListener() {
		    @Override
		    public void onCellLocationChanged(CellLocation location) {
		            if (location instanceof GsmCellLocation) {
		                    GsmCellLocation gsmLocation = (GsmCellLocation) location;
		                    gsmLocation.getCid();
		            } else if (location instanceof CdmaCellLocation) {
		                    CdmaCellLocation cdmaLocation = (CdmaCellLocation) location;
		                    cdmaLocation.getBaseStationId();
		            }
		    }

		    @Override
		    public void onServiceStateChanged(ServiceState serviceState) {
		            super.onServiceStateChanged(serviceState);
		    }

		    @Override
		    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
		    	int asu = signalStrength.getGsmSignalStrength(); // GSM signal strength in ASU
		    	// Converts GSM ASU to dBm as 2 * asu - 113, e.g. asu 31 gives -51 and asu 0 gives
		    	// -113.
		    	m_szDbm = 2 * asu - 113;
			    super.onSignalStrengthsChanged(signalStrength);
		    }
		};
		if (telephonyManager != null && m_signalListener == null) {
			m_signalListener = mobileListener;
			// Only signal-strength events are requested, so this registration does not trigger the
			// cell-location and service-state overrides.
			telephonyManager.listen(mobileListener,	PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		}
		return m_szDbm;
	}
	public String GetSysVersion()
	{
		m_szSysVersion = android.os.Build.VERSION.RELEASE;
		return m_szSysVersion;
	}
	/**
	 * Builds the identifier by prefixing each non-null part (device ID, Build.SERIAL, Android ID)
	 * with "%" and then removing every ":". For example, "123", "ABC" and "f0" give "%123%ABC%f0".
	 * An empty device ID still adds a lone "%"; the result is "Udid Unknown" only when all three
	 * parts are null.
	 */
	public String GetUdid(Context cntxt) {
		m_szDeviceId = getDeviceID(cntxt);
		m_szSerial = android.os.Build.SERIAL;
		m_szAndroidId = Settings.Secure.getString(cntxt.getContentResolver(), Settings.Secure.ANDROID_ID);
		m_szWlanMacAddress = getWlanMacAddress(cntxt);
		m_szMacAddress = getMacAddress();
		StringBuilder builder = new StringBuilder();
		if (m_szDeviceId != null) {
			builder.append("%");
			builder.append(m_szDeviceId);
		}
		
		if (m_szSerial != null) {
			builder.append("%");
			builder.append(m_szSerial);
		}
		
		if (m_szAndroidId != null) {
			builder.append("%");
			builder.append(m_szAndroidId);
		}
		
		m_szUdid = builder.toString();
	 	if (m_szUdid.length() == 0) {
	 		m_szUdid = "Udid Unknown";
	 	}
	 	m_szUdid = m_szUdid.replace(":", "");
		return m_szUdid;
	}
}
