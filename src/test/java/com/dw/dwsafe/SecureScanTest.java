/*
 * Tests that SdkWrapper.secureScan starts and stops dwssdk's two scan loops and that security
 * events reach SdkWrapper.submitData. The loops are found by threads with DwsSafeScan or ScanWork
 * frames on their stacks, and events are read back from SdkWrapper's log lines. NativeStandIn's
 * counters show that native security checks and clock reads happened, while low channels and a
 * missing activity change what the scan does.
 */
package com.dw.dwsafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talletra.ChannelInfoMgr;
import com.talletra.SdkWrapper;
import com.talletra.SdkWrapperBase;
import com.unity3d.player.UnityPlayer;

import host.Host;
import host.NativeStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SecureScanTest {

	/** Threads inside the speed-scan task or the check loop. */
	private static List<Thread> scanThreads() {
		List<Thread> found = new ArrayList<Thread>();
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement f : e.getValue()) {
				// Frames from inner and anonymous classes also match, since their $-suffixed names
				// fall under the .*.
				if (f.getClassName().matches("com\\.dw\\.dwsafe\\.(DwsSafeScan|ScanWork).*")) {
					found.add(e.getKey());
					break;
				}
			}
		}
		return found;
	}

	/** secureScan(false), then wakes both loops from their sleep: they end only if the switch is off. */
	private static boolean stop() {
		SdkWrapper.secureScan(false);
		for (Thread t : scanThreads()) {
			t.interrupt();
		}
		// Returns true only if every scan thread has exited within 3 seconds.
		return Host.waitFor(() -> scanThreads().isEmpty(), 3000);
	}

	/** Secure events that reached SdkWrapper.submitData. */
	private static List<String> events() {
		List<String> found = new ArrayList<String>();
		String prefix = "SdkWrapper.submitData called ** event ";
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SdkWrapper")) {
			// Only lines with this exact prefix are counted, and what follows the prefix is the
			// event's JSON.
			if (item.msg.startsWith(prefix)) {
				found.add(item.msg.substring(prefix.length()));
			}
		}
		return found;
	}

	@Test
	public void scanRunsAndStops() {
		Host.start();
		int checks = NativeStandIn.securityChecks();
		int reads = NativeStandIn.clockReads();
		SdkWrapper.secureScan(true);
		assertNotNull(dwssdk.getInstance().getSecureListener());
		// both loops run; the check posted to the UI thread reaches the native CheckSecurity
		assertTrue(Host.waitFor(() -> scanThreads().size() == 2 && NativeStandIn.securityChecks() > checks
				&& NativeStandIn.clockReads() > reads, 5000));
		// The count handed to native is 10, the same as the SpeedCheckCnt value checked in
		// secureConfigValuesAndFallback.
		assertEquals(10, NativeStandIn.checkCnt());
		assertTrue(stop());
		assertNull(dwssdk.getInstance().getSecureListener());
	}

	@Test
	public void lowChannelIdDoesNeither() {
		Host.start();
		// Channel "normal" maps to id 1, for which secureScan(true) sets no listener and starts no
		// thread within 500 ms.
		ChannelInfoMgr.sMyChannelName = "normal";
		assertEquals(1, SdkWrapper.getChannelId());
		SdkWrapper.secureScan(true);
		assertNull(dwssdk.getInstance().getSecureListener());
		assertFalse(Host.waitFor(() -> !scanThreads().isEmpty(), 500));
		SdkWrapper.secureScan(false);
		assertTrue(dwssdk.sScanRunning);
	}

	@Test
	public void secureConfigValuesAndFallback() {
		Host.start();
		dwssdk d = dwssdk.getInstance();
		assertEquals(5f, d.getSecureConfig(dwssdk.SecureConfig.SpeedCheckInterval), 0);
		assertEquals(10f, d.getSecureConfig(dwssdk.SecureConfig.SpeedCheckCnt), 0);
		assertEquals(30f, d.getSecureConfig(dwssdk.SecureConfig.MiscCheckInterval), 0);
		// the game is gone: no activity Unity publishes, none Android keeps
		Host.frontController().pause().stop().destroy();
		UnityPlayer.currentActivity = null;
		assertNull(DwsRuntime.getCurrentActivity());
		// With no activity found, MiscCheckInterval falls back from 30 to 60.
		assertEquals(60f, d.getSecureConfig(dwssdk.SecureConfig.MiscCheckInterval), 0);
	}

	@Test
	public void eventsReachSubmitData() {
		Host.start();
		SdkWrapperBase.sdkUserId = "u7";
		dwssdk d = dwssdk.getInstance();
		d.CheckCallback("Root,0"); // no listener yet
		SdkWrapper.secureScan(true);
		d.CheckCallback("Root,1");
		d.CheckCallback("Root");
		d.CheckCallback("Emu,");
		d.CheckCallback(null);
		new ScanWork().onFindAbnormalFreq(7);
		assertTrue(stop());
		// Of the five CheckCallback calls, only "Root,1" produces an event: "Root,0" came before
		// any listener existed, and "Root", "Emu," and null carry no value. The Root data is a
		// quoted string, while the speed-cheat frequency is a bare number.
		assertEquals(Arrays.asList("{\"type\":\"Root\",\"userid\":\"u7\",\"data\":\"1\"}",
				"{\"type\":\"SpeedCheat\",\"userid\":\"u7\",\"data\":7}"), events());
	}
}
