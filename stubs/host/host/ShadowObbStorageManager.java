/*
 * Host side: stands in for the device's OBB mounting in android.os.storage.StorageManager, which
 * Robolectric does not do. An .obb here is a zip: mountObb unpacks it into a mount folder under
 * the app's cache and reports MOUNTED to the listener on the main looper; unmountObb removes the
 * folder and reports UNMOUNTED. The rest of StorageManager is Robolectric's own shadow.
 */
package host;

import android.os.Handler;
import android.os.Looper;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowStorageManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@Implements(StorageManager.class)
public class ShadowObbStorageManager extends ShadowStorageManager {

	/** Raw .obb path to its mount folder. */
	private static final Map<String, File> mounted = new ConcurrentHashMap<String, File>();

	@Implementation
	protected boolean mountObb(String rawPath, String key, OnObbStateChangeListener listener) {
		int state;
		if (mounted.containsKey(rawPath)) {
			state = OnObbStateChangeListener.ERROR_ALREADY_MOUNTED;
		} else {
			File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "obb/" + new File(rawPath).getName());
			try (ZipFile zip = new ZipFile(rawPath)) {
				for (Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements();) {
					ZipEntry e = en.nextElement();
					File f = new File(dir, e.getName());
					if (!f.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
						continue;
					} else if (e.isDirectory()) {
						f.mkdirs();
					} else {
						f.getParentFile().mkdirs();
						try (InputStream in = zip.getInputStream(e)) {
							Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
						}
					}
				}
				dir.mkdirs();
				mounted.put(rawPath, dir);
				state = OnObbStateChangeListener.MOUNTED;
			} catch (Exception e) {
				delete(dir);
				state = OnObbStateChangeListener.ERROR_COULD_NOT_MOUNT;
			}
		}
		tell(listener, rawPath, state);
		return true;
	}

	@Implementation
	protected boolean isObbMounted(String rawPath) {
		return mounted.containsKey(rawPath);
	}

	@Implementation
	protected String getMountedObbPath(String rawPath) {
		File dir = mounted.get(rawPath);
		return dir == null ? null : dir.getPath();
	}

	@Implementation
	protected boolean unmountObb(String rawPath, boolean force, OnObbStateChangeListener listener) {
		File dir = mounted.remove(rawPath);
		if (dir != null) {
			delete(dir);
		}
		tell(listener, rawPath, dir != null ? OnObbStateChangeListener.UNMOUNTED : OnObbStateChangeListener.ERROR_NOT_MOUNTED);
		return true;
	}

	private static void tell(final OnObbStateChangeListener listener, final String path, final int state) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onObbStateChange(path, state);
			}
		});
	}

	private static void delete(File f) {
		File[] files = f.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			delete(files[i]);
		}
		f.delete();
	}

	@Resetter
	public static void reset() {
		ShadowStorageManager.reset();
		mounted.clear();
	}
}
