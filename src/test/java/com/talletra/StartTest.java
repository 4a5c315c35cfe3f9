/*
 * Checks start-up under Robolectric. It confirms the application class and that the started
 * activity becomes SdkWrapperBase.sContext. It also checks the channel keys and the callbacks sent
 * to Unity, which are read through Host.sent and Host.messages. Further tests cover lifecycle
 * forwarding from the native activity, the init-before-login order, and the channel and build
 * values.
 */
package com.talletra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.dw.Unity.MGActivity;
import com.dw.Unity.MGNativeActivity;

import host.Commands;
import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Matches only messages ending in "(text)", so the arguments must match exactly: "init_cb;0;"
	 * counts "SdkCallback(init_cb;0;)" but not "SdkCallback(init_cb;0;succ)".
	 */
	private static int count(String text) {
		int n = 0;
		for (String m : Host.messages()) {
			n += m.endsWith("(" + text + ")") ? 1 : 0;
		}
		return n;
	}

	@Test
	public void startBringsUpApplicationActivityAndHelpers() {
		// The application and its UnicomWrapper start already exist before any activity is
		// started.
		assertTrue(Host.app() instanceof GameApplication);
		assertTrue(Host.logged("UnicomWrapper", "UnicomWrapper.start"));
		MGActivity activity = Host.start();
		assertSame(activity, SdkWrapperBase.sContext);
		assertEquals("app-key", ChannelInfoMgr.getAppKey());
		assertEquals("push-app-key", ChannelInfoMgr.getPushAppKey());
		assertTrue(Host.sent("SdkCallback(device_fingerprint_cb;0;)"));
		// billing and Google sign-in report their setup; the battery receiver is registered
		assertTrue(Host.sent("SdkCallback(init_cb;0;succ)"));
		// Level 45 of scale 50 is 45 × 100 / 50 = 90 percent.
		Commands.battery(new String[] { "45", "50" });
		assertEquals(90, SdkWrapper.getBatteryPercent());
	}

	@Test
	public void nativeActivityLifecycleReachesSdkWrapper() {
		MGNativeActivity activity = Host.startNative();
		assertSame(activity, SdkWrapperBase.sContext);
		assertTrue(Host.logged("SdkWrapper", "SdkWrapper.onResume()"));
		assertTrue(Host.logged("SdkWrapper", "SdkWrapper.onWindowFocusChanged()"));
		// Both pause and stop are needed to move the activity through the lifecycle to onStop.
		Host.frontController().pause().stop();
		assertTrue(Host.logged("SdkWrapper", "SdkWrapper.onStop()"));
	}

	@Test
	public void initAndLoginBeforeInit() {
		Host.start();
		// Clearing first makes the counts below cover only the login call.
		Host.clearMessages();
		SdkWrapper.loginSdk();
		Host.idle();
		// init runs and reports, then the check reports again; no login yet
		assertEquals(2, count("init_cb;0;"));
		assertFalse(Host.sent("login_cb"));
		Host.clearMessages();
		SdkWrapper.initSdk();
		Host.idle();
		// With init already done, an explicit initSdk reports exactly once.
		assertEquals(1, count("init_cb;0;"));
	}

	@Test
	public void channelAndBuild() {
		Host.start();
		assertEquals("1400", SdkWrapper.getChannel());
		assertEquals("turkey_and", SdkWrapper.getChannelName());
		assertEquals(1400, SdkWrapper.getChannelId());
		assertEquals("1.0.0", SdkWrapper.getBuildVersion());
		assertFalse(SdkWrapper.isReleaseVersion());
	}
}
