/*
 * Robolectric tests of SdkWrapper's obb loading and zip extraction into the files folder. Results
 * are checked through the messages Host records: copy_obb_cb carries progress, and finish_obb_cb
 * carries 0 on success or 1 with a reason. setUp seeds a.txt, which the successful archives repeat
 * unchanged, and d/b.txt holding "old", so each test can tell a kept file from a replaced one.
 * Named pipes made with mkfifo block a copy or an unzip at a chosen file, so stopObb and a second
 * load can be tried while a run is still going.
 */
package com.dw.Unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;

import com.talletra.SdkWrapper;
import com.talletra.SdkWrapperBase;

import host.Host;
import host.ObbCommands;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ObbTest {
	private File files;
	private StorageManager storage;

	@Before
	public void setUp() throws IOException {
		Host.start();
		files = Host.app().getFilesDir();
		storage = (StorageManager) Host.app().getSystemService(Context.STORAGE_SERVICE);
		// a.txt matches updatefest.txt and stays as it is; d/b.txt does not and is replaced
		write("a.txt", "alpha").setLastModified(1000000L);
		write("d/b.txt", "old");
	}

	private File write(String name, String text) throws IOException {
		File f = new File(files, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes());
		return f;
	}

	private String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(files, name).toPath()));
	}

	/**
	 * The archive is built in the cache folder, outside files, so copying or extracting into files
	 * never touches it. Each entry is given as "path=content".
	 */
	private File zip(String name, String... entries) throws IOException {
		File f = new File(Host.app().getCacheDir(), name);
		ObbCommands.zip(f, entries);
		return f;
	}

	/**
	 * This is the shared end state of a successful run. Progress reached 100, finish reported 0
	 * with an empty message, a.txt kept its seeded time, and d/b.txt now holds the archive's
	 * "beta".
	 */
	private void assertCopied() throws IOException {
		assertTrue(Host.sent("SdkCallback(copy_obb_cb;0;100)"));
		assertTrue(Host.sent("SdkCallback(finish_obb_cb;0;)"));
		assertEquals(1000000L, new File(files, "a.txt").lastModified());
		assertEquals("beta", read("d/b.txt"));
	}

	@Test
	public void loadObbCopiesTheMountedObb() throws IOException {
		File obb = zip("main.1.com.talletra.obb", "a.txt=alpha", "d/b.txt=beta", "d/e/c.txt=gamma");
		SdkWrapper.loadObb(obb.getPath(), files.getPath());
		assertTrue(Host.waitFor(() -> Host.sent("finish_obb_cb"), 5000));
		Host.idle();
		// The mounted-obb copy reports 0 as its first progress, before the final 100.
		assertTrue(Host.sent("SdkCallback(copy_obb_cb;0;0)"));
		assertCopied();
		assertEquals("gamma", read("d/e/c.txt"));
		// Once the copy is done, the obb is no longer mounted.
		assertFalse(storage.isObbMounted(obb.getPath()));
	}

	@Test
	public void secondLoadIsRefusedAndStopEndsTheCopy() throws Exception {
		File obb = zip("main.1.com.talletra.obb", "a.txt=alpha", "d/b.txt=beta");
		SdkWrapper.loadObb(obb.getPath(), files.getPath());
		// two pipes in the mounted obb: the copy blocks on the first one it reaches
		String mount = storage.getMountedObbPath(obb.getPath());
		File[] pipes = { new File(mount, "p1"), new File(mount, "p2") };
		for (File p : pipes) {
			// mkfifo must exit with 0, so this test needs a system that provides that command.
			assertEquals(0, new ProcessBuilder("mkfifo", p.getPath()).start().waitFor());
		}
		Host.idle();
		SdkWrapper.loadObb(obb.getPath(), files.getPath());
		// A second load made while the first is still running is refused at once with code 1.
		assertTrue(Host.sent("finish_obb_cb;1;previous obb loading is not finished or stopped!)"));
		SdkWrapper.stopObb();
		// a read-write open never blocks and lets a blocked reader of the pipe go on
		assertTrue(Host.waitFor(() -> {
			for (File p : pipes) {
				try {
					new RandomAccessFile(p, "rw").close();
				} catch (IOException gone) {
				}
			}
			// The loop keeps reopening every pipe on each pass, because the copy may reach the
			// second pipe only after the first one lets it through.
			return Host.sent("finish_obb_cb;1;not");
		}, 5000));
		// A stopped copy reports how many of its 4 files (a.txt, d/b.txt, p1, p2) were done. The
		// count depends on timing, which is why the pattern accepts any value from 0 to 3.
		assertTrue(Host.messages().toString(), Host.messages().stream()
				.anyMatch(m -> m.matches(".*finish_obb_cb;1;not all files copited [0-3]/4\\)")));
		// At least one pipe must be missing, because the stop cut the copy short.
		assertFalse(new File(files, "p1").exists() && new File(files, "p2").exists());
	}

	@Test
	public void loadObbZipExtractsInsideThePersistFolder() throws IOException {
		// The "../evil.txt" entry points outside the target folder, and the assertion at the end
		// checks that nothing was written next to files.
		File zip = zip("res.zip", "a.txt=alpha", "d/b.txt=beta", "../evil.txt=x");
		SdkWrapper.loadObb_Zip(zip.getPath(), files.getPath());
		assertTrue(Host.waitFor(() -> Host.sent("finish_obb_cb"), 5000));
		// The zip path reports 34 as its first progress, whereas the mounted obb reports 0.
		assertTrue(Host.sent("SdkCallback(copy_obb_cb;0;34)"));
		assertCopied();
		assertFalse(new File(files.getParentFile(), "evil.txt").exists());
		// IsUnZipObbOver is true once an unzip has ended, whether it succeeded or failed, as the
		// later tests also show.
		assertTrue(ObbHelper.IsUnZipObbOver());
	}

	@Test
	public void missingOrBrokenFilesEndInFailure() throws IOException {
		// none.zip is never created, so both loaders meet a missing file.
		File missing = new File(files, "none.zip");
		SdkWrapper.loadObb(missing.getPath(), files.getPath());
		Host.idle();
		// loadObb shows a toast and reports a mount failure with the path, while loadObb_Zip
		// reports only the path.
		assertEquals("obb file is not exist ", ShadowToast.getTextOfLatestToast());
		assertTrue(Host.sent("finish_obb_cb;1;obb mount failed, path = " + missing.getPath()));
		SdkWrapper.loadObb_Zip(missing.getPath(), files.getPath());
		assertTrue(Host.waitFor(() -> Host.sent("finish_obb_cb;1;" + missing.getPath()), 5000));
		assertTrue(ObbHelper.IsUnZipObbOver());
		Host.clearMessages();
		File zip = zip("res.zip", "a.txt=alpha", "d/b.txt=beta");
		// Keeping only the first 40 bytes leaves a truncated entry, so the unzip fails with the
		// inflater's end-of-input message.
		Files.write(zip.toPath(), Arrays.copyOf(Files.readAllBytes(zip.toPath()), 40));
		SdkWrapper.loadObb_Zip(zip.getPath(), files.getPath());
		assertTrue(Host.waitFor(() -> Host.sent("finish_obb_cb;1;Unexpected end of ZLIB input stream"), 5000));
		assertTrue(ObbHelper.IsUnZipObbOver());
	}

	/**
	 * Counts the finish messages, to prove that a failure is reported exactly once.
	 */
	private long finishes() {
		return Host.messages().stream().filter(m -> m.contains("finish_obb_cb")).count();
	}

	@Test
	public void failedEntryEndsTheUnzipOnceWithoutMarker() throws IOException {
		// a.txt is a file, so a.txt/x.txt can't be written
		File zip = zip("res.zip", "a.txt/x.txt=x", "d/b.txt=beta");
		SdkWrapper.loadObb_Zip(zip.getPath(), files.getPath());
		assertTrue(Host.waitFor(() -> Host.sent("finish_obb_cb"), 5000));
		// Waits 300 ms on a condition that never becomes true, which gives any second finish
		// message time to appear before the count is taken.
		Host.waitFor(() -> false, 300);
		assertEquals(Host.messages().toString(), 1, finishes());
		assertTrue(Host.sent("finish_obb_cb;1;Not a directory<==>java.io.IOException: Not a directory"));
		// The completion marker is a file named after the files path plus the version code (1
		// here), and a failed unzip must not create it.
		assertFalse(new File(files.getPath() + "1").exists());
	}

	@Test
	public void unzipStoppedTwiceEndsAsStoppedWithoutMarker() throws Exception {
		File pipe = new File(files, "p");
		// The pipe sits in the target folder, so writing entry "p" opens it for writing and blocks
		// until a reader opens it at the end of the test.
		assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
		File zip = zip("res.zip", "a.txt=alpha", "p=x", "d/b.txt=beta");
		SdkWrapper.loadObb_Zip(zip.getPath(), files.getPath());
		// the unzip blocks on the pipe, its second file
		assertTrue(Host.waitFor(() -> Host.sent("copy_obb_cb;0;34"), 5000));
		// Stopping twice must behave like stopping once, giving a single "unzip stopped" finish.
		SdkWrapper.stopObb();
		SdkWrapper.stopObb();
		new RandomAccessFile(pipe, "rw").close();
		assertTrue(Host.waitFor(() -> Host.sent("finish_obb_cb;1;unzip stopped"), 5000));
		assertFalse(new File(files.getPath() + "1").exists());
		// d/b.txt comes after the blocked entry, so it still holds "old".
		assertEquals("old", read("d/b.txt"));
		assertTrue(ObbHelper.IsUnZipObbOver());
	}

	@Test
	public void unzipWithUnitysActivityMarksTheAppsVersion() throws IOException {
		// With version code 7 and SdkWrapperBase.sContext cleared, unZipObb must still find the
		// package's version, which makes the marker the files path plus "7".
		shadowOf(Host.app().getPackageManager()).getInternalMutablePackageInfo("com.talletra").versionCode = 7;
		SdkWrapperBase.sContext = null;
		ObbHelper.unZipObb(zip("res.zip", "a.txt=alpha").getPath(), files.getPath(), SdkWrapper.getInstance());
		assertTrue(Host.waitFor(() -> Host.sent("finish_obb_cb"), 5000));
		assertTrue(new File(files.getPath() + "7").exists());
	}

	@Test
	public void obbExistsOnlyWithMountedStorageAndObbFolder() {
		// IsObbExists needs both mounted external storage and the Android/obb/com.talletra folder,
		// and each condition is switched in turn.
		File dir = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.talletra");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertFalse(dir.exists() || ObbHelper.IsObbExists());
		dir.mkdirs();
		assertTrue(ObbHelper.IsObbExists());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertFalse(ObbHelper.IsObbExists());
	}
}
