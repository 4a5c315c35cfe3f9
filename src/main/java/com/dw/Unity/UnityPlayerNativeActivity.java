package com.dw.Unity;

import android.app.NativeActivity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

/**
 * The NativeActivity form of UnityPlayerActivity: creates the Unity player view and shows it.
 */
public class UnityPlayerNativeActivity extends NativeActivity {
	protected UnityPlayer mUnityPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The player view draws itself, so the window's surface is not handed to native code.
		getWindow().takeSurface(null);
		mUnityPlayer = new UnityPlayer(this);
		setContentView(mUnityPlayer);
		mUnityPlayer.requestFocus();
	}
}
