/*
 * A native-activity variant of the Unity entry point that forwards lifecycle, intent, result and
 * configuration callbacks to the SdkWrapper singleton after calling super. Unlike MGActivity, it
 * has no battery, network or PSS handling.
 */
package com.dw.Unity;

import android.app.NativeActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.talletra.SdkWrapper;
import com.dw.util.DWLogger;
import com.tencent.mars.xlog.Log;
import com.tencent.mars.xlog.Xlog;

public class MGNativeActivity extends UnityPlayerNativeActivity {
	private String TAG = "MGNativeActivity";

	static {
		// Runs when the class initialises and is not caught, so a missing library stops the class
		// from loading, unlike MGActivity's guarded load.
		System.loadLibrary("dwgraphic");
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
	
	public static NativeActivity mInstance = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Published before SDK initialisation and super.onCreate, so mInstance is already set
		// while those calls run.
		mInstance = this;

		SdkWrapper.getInstance().localInitSdk(this);
		// Here the xlog implementation is installed after localInitSdk, the reverse of
		// MGActivity's order.
		Log.setLogImp(new Xlog());

		super.onCreate(savedInstanceState);
		DWLogger.debug(TAG, "[ThreadId:"+Thread.currentThread().getId()+"] onCreate");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SdkWrapper.getInstance().onDestory();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		SdkWrapper.getInstance().onLowMemory();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		SdkWrapper.getInstance().onNewIntent(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		SdkWrapper.getInstance().onPause();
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
}
