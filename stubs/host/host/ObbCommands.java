/*
 * Host side: makes the .obb / zip files that the OBB jobs read (an .obb here is a zip, see
 * ShadowObbStorageManager). Used by the console and the tests.
 */
package host;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ObbCommands {

	/**
	 * obbzip NAME PATH=TEXT ...: writes a zip NAME in the app's obb folder on external storage
	 * (a folder entry comes before the files under it) and tells where it is and where the files
	 * folder is.
	 */
	public static String obbzip(String[] args) throws IOException {
		File zip = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + Host.app().getPackageName() + "/" + args[0]);
		String[] entries = new String[args.length - 1];
		System.arraycopy(args, 1, entries, 0, entries.length);
		zip(zip, entries);
		return zip.getPath() + " (files folder: " + Host.app().getFilesDir() + ")";
	}

	/** Writes zip with an entry for each "path=text"; "dir/" entries come before their files. */
	public static void zip(File zip, String... entries) throws IOException {
		zip.getParentFile().mkdirs();
		Set<String> dirs = new HashSet<String>();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String e : entries) {
				String name = e.substring(0, e.indexOf('='));
				for (int i = name.indexOf('/'); i > 0 && !name.startsWith(".."); i = name.indexOf('/', i + 1)) {
					if (dirs.add(name.substring(0, i + 1))) {
						out.putNextEntry(new ZipEntry(name.substring(0, i + 1)));
					}
				}
				out.putNextEntry(new ZipEntry(name));
				out.write(e.substring(e.indexOf('=') + 1).getBytes("UTF-8"));
			}
		}
	}
}
