/*
 * Checks device, memory, storage, network and lifecycle reporting in SdkWrapper, DeviceUtils,
 * DeviceMgr and SysServerMgr, plus the order-id and signing helpers and the CCNet bridge.
 * Robolectric shadows set the values each call reads, and Commands plays system broadcasts such as
 * battery, network, headset, low memory and links. Unity messages are read back from
 * Host.messages, with last() returning the newest. NativeStandIn records what CCNet hands to
 * native code, so paths, network states and events can be asserted.
 */
package com.talletra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;

import com.dw.Unity.DeviceMgr;
import com.dw.Unity.SysServerMgr;
import com.dw.net.CCNet;

import host.Commands;
import host.Host;
import host.NativeStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Locale;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

	/**
	 * Returns the newest message sent to Unity; throws if none has been sent yet.
	 */
	static String last() {
		java.util.List<String> m = Host.messages();
		return m.get(m.size() - 1);
	}

	/**
	 * Sets what ActivityManager reports as available and total memory, in bytes.
	 */
	static void mem(long avail, long total) {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		mi.availMem = avail;
		mi.totalMem = total;
		shadowOf((ActivityManager) Host.app().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
	}

	@Test
	public void deviceInfo() {
		Host.start();
		// Rebuilds the expected id: "35" followed by each Build field's length modulo 10, hashed
		// into the high half, with the serial's hash as the low half. The second assert shows the
		// id doesn't change between calls.
		String s = "35";
		for (String f : new String[] { Build.BOARD, Build.BRAND, Build.CPU_ABI, Build.DEVICE, Build.DISPLAY, Build.HOST,
				Build.ID, Build.MANUFACTURER, Build.MODEL, Build.PRODUCT, Build.TAGS, Build.TYPE, Build.USER }) {
			s += f.length() % 10;
		}
		assertEquals(new UUID(s.hashCode(), Build.SERIAL.hashCode()).toString(), SdkWrapper.getUUID());
		assertEquals(SdkWrapper.getUUID(), SdkWrapper.getUUID());
		mem(1L << 30, 4L << 30);
		// used is total minus free: 4 GiB - 1 GiB = 3 GiB; "swap" and null give 0.
		assertEquals(4L << 30, SdkWrapper.getRAM("total"));
		assertEquals(1L << 30, SdkWrapper.getRAM("free"));
		assertEquals(3L << 30, SdkWrapper.getRAM("used"));
		assertEquals(0, SdkWrapper.getRAM("swap") + SdkWrapper.getRAM(null));
		Commands.battery(new String[] { "45", "50" });
		// battery(level, scale): 45 of 50 gives 90 percent; results are clamped to 0..100, so
		// 150/100 gives 100 and -5/100 gives 0.
		assertEquals(90, SdkWrapper.getBatteryPercent());
		Commands.battery(new String[] { "150", "100" });
		assertEquals(100, SdkWrapper.getBatteryPercent());
		Commands.battery(new String[] { "-5", "100" });
		assertEquals(0, SdkWrapper.getBatteryPercent());
		assertEquals(Build.PRODUCT + Build.MODEL, SdkWrapper.getDeviceName() + SdkWrapper.getDeviceModel());
		assertEquals("", SdkWrapper.getDeviceFingerprint() + SdkWrapper.getDeviceToken());
		assertEquals("1.0.0", SysServerMgr.getVersion());
		// A meta-data key that isn't present reads as 0.
		assertEquals("turkey_and", SysServerMgr.getMetaString("my_channel"));
		assertEquals(0, SysServerMgr.getMetaInt("none"));
		assertNotNull(SysServerMgr.getMac());
		assertEquals(Build.BRAND + "_" + Build.MODEL + "_" + Build.DEVICE, SysServerMgr.getDeviceType());
	}

	@Test
	public void storageMemoryAndDevice() {
		Host.start();
		// registerStats takes the path, total blocks, free blocks and available blocks; the byte
		// asserts below show 4096-byte blocks.
		ShadowStatFs.registerStats(Host.app().getFilesDir(), 1000, 600, 512);
		ShadowStatFs.registerStats(Environment.getRootDirectory(), 1000, 600, 256);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 600, 512);
		// 512 available blocks * 4096 bytes = 2 MiB in the files directory.
		assertEquals(2, DeviceUtils.getDeviceFreeSpace());
		// In MiB: 256 blocks on the system root give 1; external storage gives 0 until it is
		// mounted, then 2048 blocks give 8.
		assertEquals("1,0", DeviceUtils.getDeviceFreeSpace2());
		// SD-card sizes are 0 while external storage is not mounted.
		assertEquals(0, DeviceMgr.GetSDAvaliableMemSize() + DeviceMgr.GetSDTotleMemSize());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 4000, 3000, 2048);
		assertEquals("1,8", DeviceUtils.getDeviceFreeSpace2());
		assertEquals(2048L * 4096, DeviceMgr.GetSDAvaliableMemSize());
		assertEquals(4000L * 4096, DeviceMgr.GetSDTotleMemSize());
		// ROM figures come from the data directory's 512 available and 1000 total blocks.
		assertEquals(512L * 4096, DeviceMgr.GetRomAvaliableMemSize());
		assertEquals(1000L * 4096, DeviceMgr.GetRomTotleMemSize());
		long total = DeviceUtils.getTotalRAM();
		assertTrue(total > 0 && DeviceUtils.getFreeRAM() > 0 && DeviceUtils.getFreeRAM() < total);
		assertTrue(DeviceMgr.GetPssMem() >= 0);
		assertNotNull(DeviceMgr.GetCpuName());
		assertNotNull(DeviceMgr.GetCurCpuFreq());
		assertEquals("N/A", DeviceMgr.GetMaxCpuFreq()); // no /system/bin/cat on the host
		Locale l = Locale.getDefault();
		assertEquals(l.getCountry() + l.getLanguage(), DeviceMgr.GetCountry() + DeviceMgr.GetLanguage());
		assertFalse(DeviceUtils.hasHeadset());
		Commands.headset(new String[] { "on" });
		assertTrue(DeviceUtils.hasHeadset());
		// Robolectric gives no OBB folder: the external storage's one stands in
		assertEquals(Environment.getExternalStorageDirectory() + "/Android/obb/com.talletra", DeviceUtils.getObbDir());
		assertEquals(Environment.getExternalStorageDirectory() + "/Android/obb/com.talletra/main.1.com.talletra.obb",
				DeviceUtils.getOfficialObbPath());
		assertEquals(Build.VERSION.RELEASE, DeviceUtils.getOSVersion());
	}

	@Test
	public void appMemThreadStopsOnPause() throws Exception {
		Host.start();
		// getAppMem starts a background thread kept in the static getCurAppPss; pausing must clear
		// the field and let the thread end within 3 seconds.
		DeviceUtils.getAppMem();
		Thread pss = DeviceUtils.getCurAppPss;
		assertTrue(pss.isAlive());
		Host.frontController().pause();
		assertNull(DeviceUtils.getCurAppPss);
		pss.join(3000);
		assertFalse(pss.isAlive());
	}

	@Test
	public void networkLowMemoryAndDialogsReachUnity() {
		Host.start();
		// Each entry is the argument list for Commands.net; the digit after net_state_received_cb
		// is collected: 1 for wifi, 2 for mobile, 3 for mobile with "0", 0 for none.
		String[][] nets = { { "wifi" }, { "mobile" }, { "mobile", "0" }, { "none" } };
		String codes = "";
		for (String[] n : nets) {
			Commands.net(n);
			codes += last().replaceAll(".*net_state_received_cb;0;(\\d)\\)", "$1");
		}
		assertEquals("1230", codes);
		long mb = 1 << 20;
		// {avail MB, total MB, level}: 10 MB floor, then min(10%, 50 MB) and min(20%, 100 MB)
		long[][] cases = { { 5, 4096, 0 }, { 40, 4096, 1 }, { 60, 4096, 2 }, { 200, 4096, 3 }, { 40, 300, 2 },
				{ 25, 300, 1 } };
		// Worked cases: 40 of 4096 MB passes the 10 MB floor but not min(409.6, 50) = 50, so level
		// 1; 40 of 300 passes min(30, 50) = 30 but not min(60, 100) = 60, so level 2. The payload
		// also carries available/total in bytes.
		for (long[] c : cases) {
			mem(c[0] * mb, c[1] * mb);
			Commands.lowmemory(null);
			assertTrue(last(), last().endsWith("(low_memory_cb;0;" + c[2] + "," + c[0] * mb + "/" + c[1] * mb + ")"));
		}
		// One homekey event is logged twice, by submitData and by MGActivity's xlog.
		Commands.dialogs(new String[] { "homekey" });
		assertTrue(Host.logged("SdkWrapper", "submitData called ** event homekey"));
		assertTrue(Host.logged("MGActivity", "[xlog] homekey"));
		SdkWrapper.uploadLog("log line");
		Host.idle();
		assertTrue(Host.logged("SdkWrapperBase", "[xlog] log line"));
	}

	@Test
	public void deepLinkAndLifecycle() {
		Host.start();
		// A later link with another host doesn't replace the stored URL.
		Commands.link(new String[] { "game://chushou.tv/room/7" });
		Commands.link(new String[] { "game://other/1" });
		assertEquals("game://chushou.tv/room/7", DeviceUtils.getChushouUrl());
		Commands.focus(new String[] { "off" });
		// Each lifecycle step is forwarded to SdkWrapper, which logs the call's name.
		Host.frontController().pause().stop().restart().start().resume();
		for (String call : new String[] { "onWindowFocusChanged", "onPause", "onStop", "onRestart", "onResume" }) {
			assertTrue(call, Host.logged("SdkWrapper", "SdkWrapper." + call + "()"));
		}
		Host.frontController().pause().stop().destroy();
		// The battery broadcast after destroy leaves the reported percent at 0.
		Commands.battery(new String[] { "10", "100" });
		assertEquals(0, SdkWrapper.getBatteryPercent());
	}

	@Test
	public void orderIdsAndSignatures() throws Exception {
		// The int cast keeps the low 32 bits of the millisecond clock, the bits the id's third
		// field holds.
		int before = (int) System.currentTimeMillis();
		String id = OrderUtils.getOrderId(0x0102ABCD, 5, 11);
		int after = (int) System.currentTimeMillis();
		// The id is four 8-digit upper-case hex fields: the first argument, 5, the clock and 11
		// (0x0B).
		assertTrue(id, id.matches("0102ABCD00000005[0-9A-F]{8}0000000B"));
		int t = (int) Long.parseLong(id.substring(16, 24), 16);
		// Differences instead of direct comparisons keep the check true if the 32-bit time wraps
		// between samples.
		assertTrue(t - before >= 0 && after - t >= 0);
		assertEquals("p345", OrderUtils.getCharId("p", "12345"));
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// main prints to standard output, so it is captured here and always restored in finally.
		System.setOut(new PrintStream(buf));
		try {
			OrderUtils.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// main prints an id built from 108 (0x6C), 999 (0x3E7), the clock and 11.
		assertTrue(buf.toString().matches("0000006C000003E7[0-9A-F]{8}0000000B\\s*"));

		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(1024);
		KeyPair kp = gen.generateKeyPair();
		// The private key is passed as Base64 of its PKCS#8 encoding.
		String key = Base64.encodeToString(kp.getPrivate().getEncoded(), Base64.DEFAULT);
		for (boolean rsa2 : new boolean[] { true, false }) {
			byte[] sig = Base64.decode(SignUtils.sign("pay=1&名", key, rsa2), Base64.DEFAULT);
			for (boolean sha256 : new boolean[] { true, false }) {
				Signature v = Signature.getInstance(sha256 ? "SHA256withRSA" : "SHA1withRSA");
				v.initVerify(kp.getPublic());
				v.update("pay=1&名".getBytes("UTF-8"));
				// rsa2 true signs with SHA256withRSA and false with SHA1withRSA, so each signature
				// verifies only under its own algorithm; the non-ASCII character checks that UTF-8
				// bytes are signed.
				assertEquals(rsa2 == sha256, v.verify(sig));
			}
		}
		// A string that doesn't parse as a key gives null instead of a signature.
		assertNull(SignUtils.sign("x", "bm90IGEga2V5", true));
	}

	@Test
	public void ccNetGetsPathsAndEachRealChange() {
		Host.start();
		CCNet.Instance.Initialize(Host.front());
		String cache = Host.app().getCacheDir().getAbsolutePath();
		// The paths are the data, cache and files directories, each with a trailing slash, joined
		// by "|".
		assertEquals(Host.app().getCacheDir().getParent() + "/|" + cache + "/|" + Host.app().getFilesDir() + "/",
				NativeStandIn.netPaths());
		// the manifest's receiver notifies it once per real change
		Commands.net(new String[] { "none" });
		// Forcing "none" first gives a known state before the baseline count is taken.
		int n = NativeStandIn.netNotifyCount();
		String states = "";
		// Six broadcasts hold three changes (none to wifi, wifi to mobile, mobile to none), so the
		// count rises by 3. The states recorded here are 2 for wifi, 1 for mobile and 0 for none,
		// unlike the digits sent to Unity above.
		for (String net : new String[] { "none", "wifi", "wifi", "mobile", "mobile", "none" }) {
			Commands.net(new String[] { net });
			states += NativeStandIn.lastNetState();
		}
		assertEquals(n + 3, NativeStandIn.netNotifyCount());
		assertTrue(states, states.endsWith("22110"));
	}

	@Test
	public void ccNetPerformsAnEventFromANativeThread() throws Exception {
		Host.start();
		CCNet.Instance.Initialize(Host.front());
		// native code calls back from a thread of its own and waits until the main thread performed it
		final java.lang.reflect.Method cb = CCNet.class.getDeclaredMethod("callbackFromJNI", int.class);
		cb.setAccessible(true);
		final int[] seen = { 0 };
		// callbackFromJNI is private, so reflection calls it from a thread of its own, as native
		// code would.
		Thread t = new Thread(() -> {
			try {
				cb.invoke(CCNet.Instance, 7);
				seen[0] = NativeStandIn.lastEvent();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		// Daemon, so a thread that stays blocked can't keep the JVM from exiting.
		t.setDaemon(true);
		t.start();
		// The thread only ends once the main thread has performed event 7, within 3000 ms.
		assertTrue(Host.waitFor(() -> !t.isAlive(), 3000));
		assertEquals(7, seen[0]);
	}

	@Test
	public void smallWrappersAsWritten() {
		Host.start();
		// Sharing before setup succeeds only logs; the flow-package status reads -1 and
		// unavailable, and the realtime request must not throw.
		BaiduUtils.initShareSdk("player", 3);
		BaiduUtils.share("t", "x", "http://a", "img");
		assertTrue(Host.logged("BaiduUtils", "baidu share not inited!!"));
		assertEquals(-1, UnicomWrapper.getFlowPackageServiceStatus());
		assertFalse(UnicomWrapper.isFlowPackageAvailable());
		UnicomWrapper.reqFlowPackageRealtimeStatus();
	}
}
