/*
 * A Unity player activity that forwards lifecycle, permission, intent and configuration callbacks
 * to the SdkWrapper singleton after calling super. It turns SysMonitor battery, network and dialog
 * events into SDK or Unity updates. onCreate sets up logging and calls localInitSdk before
 * super.onCreate, then publishes the instance in mInstance. onPause and onDestroy stop the PSS
 * sampling thread held in DeviceUtils.
 */
package com.dw.Unity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

import com.talletra.DeviceUtils;
import com.talletra.SdkWrapper;
import com.talletra.SdkWrapperBase;
import com.talletra.SysMonitor;
import com.talletra.Unity3DCallback;
import com.dw.util.DWLogger;
import com.tencent.mars.xlog.Log;
import com.tencent.mars.xlog.Xlog;

import ru.lenovo.banner_2;

public class MGActivity extends UnityPlayerActivity implements SysMonitor.SysEventHandle
{
	private static String TAG = "MGActivity";
	/**
	 * Catching Throwable means a missing native library is only logged and onCreate carries on.
	 */
	private void loadLibrary()
	{
		try {//加载普通C++库时使用此代码
			System.loadLibrary("dwgraphic");
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void batteryChanged(int level, int scale) {
		// Integer percent: level 45 with scale 50 gives 90. Values outside 0–100 are logged and
		// clamped.
		int curLevel = 100*level/scale;
		if(curLevel < 0)
		{
			DWLogger.error(TAG, "batteryChanged error value:"+level+", "+scale);
			curLevel = 0;
		}
		else if(curLevel > 100)
		{
			DWLogger.error(TAG, "batteryChanged errory value:"+level+", "+scale);
			curLevel = 100;
		}
		SdkWrapperBase.batteryPercent = curLevel;
	}
	@Override
	public void netState(SysMonitor.NetState netCode) {
		DWLogger.debug(TAG, "NetState netCode:"+netCode);
		// Codes sent to Unity: "1" for Wi-Fi, "2" for any mobile network (2G/3G/4G), "0" for no
		// network, and "3" for unknown or anything else.
		String netState = "3";
		switch(netCode)
		{
		case NET_4G:
			netState = "2";
			break;

		case NET_3G:
			netState = "2";
			break;

		case NET_2G:
			netState = "2";
			break;

		case NET_WIFI:
			netState = "1";
			break;

		case NET_UNKNOWN:
			netState = "3";
			break;

		case NET_NO:
			netState = "0";
			break;

		default:
			break;
		}
		// 将网络类型回传给Unity
		Unity3DCallback.unity3dCallback("net_state_received_cb", 0, netState);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		SdkWrapper.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		SdkWrapper.getInstance().onConfigurationChanged(newConfig);
	}
	
	/**
	 * Set in onCreate and not cleared in this class, so it holds the last created instance.
	 */
	public static Activity mInstance = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		banner_2.lenovo(this);

		Log.setLogImp(new Xlog());
		DWLogger.setDebugStatus(this);
		SdkWrapper.getInstance().localInitSdk(this);
		// SDK initialisation runs before the Unity player's own onCreate.
		super.onCreate(savedInstanceState);

		mInstance = this;
		DWLogger.debug(TAG, "[ThreadId:"+Thread.currentThread().getId()+"] onCreate");
		SdkWrapperBase.initReceiver(this);

		loadLibrary();
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(DeviceUtils.getCurAppPss != null)
		{
			DeviceUtils.getCurAppPss.stopThread = true;
			DeviceUtils.getCurAppPss = null;
		}
		SdkWrapper.getInstance().onDestory();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		SdkWrapper.getInstance().onLowMemory();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A URL containing the checked marker is kept in SdkWrapperBase before the intent is
		// forwarded.
		Uri uri = intent.getData();
		if (uri != null) {
			DWLogger.debug(TAG, uri.toString());
			String url = uri.toString();
			if (url.contains("chushou")) {
				SdkWrapperBase.sChushouUrl = url;
			}

		}
		SdkWrapper.getInstance().onNewIntent(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Raising the flag lets the thread finish after its current one-second sleep. Dropping the
		// reference means nothing in this class restarts it on resume.
		if(DeviceUtils.getCurAppPss != null)
		{
			DeviceUtils.getCurAppPss.stopThread = true;
			DeviceUtils.getCurAppPss = null;
		}
		SdkWrapper.getInstance().onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			 String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		SdkWrapper.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		SdkWrapper.getInstance().onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		SdkWrapper.getInstance().onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		SdkWrapper.getInstance().onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		SdkWrapper.getInstance().onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		SdkWrapper.getInstance().onStop();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		SdkWrapper.getInstance().onWindowFocusChanged(hasFocus);
	}

	@Override
	public void sysDialogs(String dialogsString) {
		// Sends the dialog text to the SDK as an "event" and logs it as a warning.
		SdkWrapper.submitData("event",dialogsString);
		Log.w(TAG, dialogsString);
	}

}
