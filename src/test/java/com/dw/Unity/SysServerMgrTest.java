/*
 * Robolectric tests of SysServerMgr's asset helpers and its location request. The asset test reads
 * the bundled sample folder and copies and unzips entries into the files folder. It checks that
 * failures come back either as exception text joined with " <==> " or as a TexturePanel.OnUnzipSuc
 * message carrying the exception. The location test switches providers on the shadow
 * LocationManager and checks which provider answers and how its coordinates reach
 * NearFriendsPanel.
 */
package com.dw.Unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;

import host.Commands;
import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SysServerMgrTest {

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test
	public void assets() throws Exception {
		Host.start();
		// The file names come back joined by commas in the order shown.
		assertEquals("hello.txt,textures.zip", SysServerMgr.getDirFileList("sample"));
		assertEquals("363A3020", SysServerMgr.getAssetFileCRC("sample/hello.txt"));
		// For a missing asset the CRC is null, but readAsset returns an empty string.
		assertNull(SysServerMgr.getAssetFileCRC("sample/none.txt"));
		assertEquals("hello\n", SysServerMgr.readAsset("sample/hello.txt"));
		assertEquals("", SysServerMgr.readAsset("sample/none.txt"));

		File dir = Host.app().getFilesDir();
		// unZip copies one asset to a path and returns "" on success or the exception text on
		// failure. A missing parent folder (no/) makes it fail rather than being created.
		assertEquals("", SysServerMgr.unZip("sample/hello.txt", dir + "/h.txt"));
		assertEquals("hello\n", read(new File(dir, "h.txt")));
		String missing = SysServerMgr.unZip("sample/none.txt", dir + "/n.txt");
		assertTrue(missing, missing.startsWith("java.io.FileNotFoundException") && missing.contains(" <==> "));
		String noDir = SysServerMgr.unZip("sample/hello.txt", dir + "/no/h.txt");
		assertTrue(noDir, noDir.startsWith("java.io.IOException") && noDir.contains(" <==> "));

		// unZip11 reports its result only through a message, which is seen after Host.idle.
		SysServerMgr.unZip11("sample/none.zip", dir + "/z");
		Host.idle();
		assertTrue(Host.sent("TexturePanel.OnUnzipSuc(java.io.FileNotFoundException"));
		SysServerMgr.unZip11("sample/textures.zip", dir + "/t/x");
		Host.idle();
		assertEquals("texture-b\n", read(new File(dir, "t/x/b.txt")));
		assertEquals("texture-a\n", read(new File(dir, "t/x/tex/a.txt")));
		// deep/c.txt has no folder entry of its own
		assertEquals("texture-c\n", read(new File(dir, "t/x/deep/c.txt")));
		assertTrue(Host.sent("TexturePanel.OnUnzipSuc()"));
	}

	@Test
	public void locationNetworkThenGpsElseDialog() {
		Host.start();
		LocationManager lm = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		assertFalse(SysServerMgr.IsLocationServicesEnabled());
		assertTrue(SysServerMgr.RequestGetLocation());
		Host.idle();
		// With both providers off, RequestGetLocation still returns true, but it shows this dialog
		// instead of sending a result.
		assertEquals("获得位置失败，请联系客服", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(Host.sent("_GetLocationInfoResult"));

		// the network provider is on but knows no place: GPS answers
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Commands.location(new String[] { "gps", "39.904211", "116.407395" });
		assertTrue(SysServerMgr.IsLocationServicesEnabled());
		SysServerMgr.RequestGetLocation();
		Host.idle();
		// Coordinates are sent as whole numbers, degrees times 1,000,000: 39.904211 gives 39904211
		// and -33.8688 gives -33868800.
		assertTrue(Host.sent("NearFriendsPanel._GetLocationInfoResult(39904211,116407395)"));

		Host.clearMessages();
		Commands.location(new String[] { "network", "-33.8688", "151.5" });
		SysServerMgr.RequestGetLocation();
		Host.idle();
		// Once the network provider knows a place, exactly one result is sent, and it carries the
		// network fix.
		assertEquals("[NearFriendsPanel._GetLocationInfoResult(-33868800,151500000)]", Host.messages().toString());
	}
}
