/*
 * Copies the contents of an Android OBB expansion file into a persistent data folder and reports
 * progress to an ObbCallback. In the mount path, loadObb mounts the OBB through StorageManager.
 * Once it is mounted, either right away or through sObbListener, onMountSucc counts the files and
 * starts a worker thread. That thread runs copyDirToPath, which skips files whose CRC32 already
 * matches the asset manifest, and then onCopyFinished unmounts and reports. unZipObb instead hands
 * the same CRC map to a CopyTask on its own thread. All state is static: the two flags
 * sFinishedObbFlag and CopyTask.is_UnZipOver mark an idle path, and stopObb either finishes an
 * idle run or sets them to stop an active one.
 */
package com.dw.Unity;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;
import android.util.Log;
import android.widget.Toast;

import com.talletra.SdkWrapperBase;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.zip.CRC32;

public class ObbHelper {
	/**
	 * In the mount path, OnObbProgressOn receives a percentage capped at 100, and OnObbFinished is
	 * the last call of a run. OnObbException can also arrive mid-run while copying carries on.
	 */
	public static abstract interface ObbCallback {

		public abstract void OnObbFinished();

		public abstract void OnObbProgressOn(int rate);
		
		public abstract void OnObbException(String errInfo);
	};

	public static boolean IsObbExists() {
		 return  CopyTask.IsObbExists(SdkWrapperBase.sContext);
	}

	/**
	 * Set false while an unZipObb worker runs, and set true again on success, on failure or by
	 * stopObb.
	 */
	public static boolean IsUnZipObbOver() {
		return CopyTask.is_UnZipOver;
	}

	/**
	 * Returns false at once when sFinishedObbFlag is set, which is how stopObb stops a copy that
	 * is under way.
	 */
	private static boolean copyDirToPath(String srcPath, String destPath) {
		if (sFinishedObbFlag) {
			return false;
		} else {
			try {
				final File root = new File(srcPath);
				if (root != null && !root.exists()) {
					Log.e(TAG, "copyObbFilesToPath root is not exist! obbPath = " + srcPath);
					// Runs on the copy worker thread, so the toast is posted to the UI thread.
					sContext.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(ObbHelper.sContext, "obb文件不存在！obbPath = "
									+ srcPath, Toast.LENGTH_LONG).show();
						}

					});

					return false;
				} else {
					File[] files = root.listFiles();
					File dest = new File(destPath);
					if (!dest.exists()) {
						dest.mkdirs();
					}

					for (int i = 0; i < files.length; i++) {
						// Checked before each entry, so a stop takes effect between files rather
						// than partway through one.
						if (sFinishedObbFlag) {
							return false;
						}

						if (files[i].isDirectory()) {
							copyDirToPath(files[i].getPath() + "/",
									destPath + "/" + files[i].getName());
						} else {
							int error = copySdcardFile(files[i].getPath(),
									destPath + "/" + files[i].getName());

							// copySdcardFile also returns 0 for a file skipped because its CRC
							// already matched, so skipped files count toward progress as well.
							if (error == 0) {
								++sCopiedFiles;
								// The callback is captured now, but sCopiedFiles is read later
								// when the runnable runs on the UI thread.
								final ObbCallback cb = sObbCallback;
								sContext.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										if (cb != null
												&& sFilesCount > 0) {
											// Integer division: 37 copied of 250 gives 14. The
											// callback fires only when the percentage changes, so
											// it fires at most once per step.
											int rate = sCopiedFiles * 100
													/ sFilesCount;
											rate = Math.min(rate, 100);
											if (rate != sCopyRate) {
												sCopyRate = rate;
												cb
														.OnObbProgressOn(sCopyRate);
											}
										}
									}

								});
							} else {
								Log.e(TAG, "copySdcardFile return error code = "
										+ error);
							}
						}
					}

					return true;
				}
			} catch (Exception e) {
				// Prefers the cause's message when the cause is a RuntimeException; otherwise it
				// uses the exception's own message.
				if (sObbCallback != null) {
					String info = e.getCause() instanceof RuntimeException ? e
							.getCause().getMessage() : e.getMessage();
					sObbCallback.OnObbException(info);
				}
				return false;
			}
		}
	}

	/**
	 * Returns 0 when the file was copied or the existing destination already matches the manifest,
	 * and -1 after reporting any exception. FileOutputStream truncates an existing destination
	 * before writing.
	 */
	private static int copySdcardFile(String oldfile_name, String newfile_name) {
		try {
			if (isFileCopied(newfile_name) == true) {
				return 0;
			}

			try (InputStream in = new FileInputStream(oldfile_name);
					OutputStream out = new FileOutputStream(newfile_name)) {
				byte[] buffer = new byte[1024];

				int read = 0;
				while ((read = in.read(buffer)) > 0) {
					out.write(buffer, 0, read);
				}
			}

			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			if (sObbCallback != null) {
				String info = e.getCause() instanceof RuntimeException ? e
						.getCause().getMessage() : e.getMessage();
				sObbCallback.OnObbException(info);
			}
			return -1;
		}
	}

	/**
	 * Counts regular files breadth-first with a queue of directories; directories themselves are
	 * not counted. The total is the denominator for progress in copyDirToPath.
	 */
	public static int getFilesCount(File root) {
		File[] files = null;
		LinkedList<File> queue = new LinkedList<File>();
		int cnt = 0;

		files = root.listFiles();
		for (int j = 0; j < files.length; j++) {
			if (files[j].isDirectory()) {
				queue.add(files[j]);
			} else {
				++cnt;
			}
		}

		while (!queue.isEmpty()) {
			File item = queue.removeFirst();
			if (item.isDirectory()) {
				files = item.listFiles();
				if (files == null) {
					continue;
				}
				for (int j = 0; j < files.length; j++) {
					if (files[j].isDirectory()) {
						queue.add(files[j]);
					} else {
						++cnt;
					}
				}
			} else {
				++cnt;
			}
		}

		Log.d(TAG, "getFilesCount cnt =  " + cnt);

		return cnt;
	}

	 /**
	  * Lazily creates the shared instance; every other member of the class is static and does not
	  * use it.
	  */
	 public static ObbHelper getInstance(){
	 	if(sInstance == null){
	 		sInstance = new ObbHelper();
	 	}
	 	return sInstance;
	 }

	/**
	 * Reads the whole file into memory and computes its CRC32, then looks up the manifest by the
	 * path after the last "/files/". For example, ".../files/data/a.bin" gives the key
	 * "data/a.bin".
	 */
	private static boolean isFileCopied(String filePath) {
		try {
			File file = new File(filePath);
			if (file != null && file.exists()) {
				FileInputStream fis = new FileInputStream(file);
				// CRC32 accumulates across updates, so the shared holder must be reset before each
				// file.
				sCrcHolder.reset();

				byte[] fileData = new byte[(int) file.length()];
				fis.read(fileData, 0, fileData.length);
				fis.close();
				sCrcHolder.update(fileData);

				String key = filePath.substring(filePath.lastIndexOf("/files/") + "/files/".length());
				// Long.toHexString writes no leading zeros, so a manifest value written with them
				// will not match even though equalsIgnoreCase ignores case.
				String crcValue = Long.toHexString(sCrcHolder.getValue());
				if (sObbFileCrcMap.containsKey(key)
						&& sObbFileCrcMap.get(key).equalsIgnoreCase(crcValue)) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (sObbCallback != null) {
				String info = e.getCause() instanceof RuntimeException ? e
						.getCause().getMessage() : e.getMessage();
				sObbCallback.OnObbException(info);
			}
		}

		return false;
	}

	/**
	 * Loads the manifest only once. The map is assigned before reading, so a failed read leaves it
	 * partial or empty and it is not read again.
	 */
	private static void loadCrcCheckMap(Activity context) {
		try {
			if (sObbFileCrcMap != null) {
				return;
			}
			sObbFileCrcMap = new HashMap<String, String>();

			try (InputStream is = context.getAssets().open("updatefest.txt")) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				String line = null;
				while ((line = reader.readLine()) != null) {
					// Each line is "key,crc". Extra fields are ignored, and lines with fewer than
					// two fields are skipped.
					String[] dataInfo = line.split(",");
					if (dataInfo != null && dataInfo.length >= 2) {
						sObbFileCrcMap.put(dataInfo[0], dataInfo[1]);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (sObbCallback != null) {
				String info = e.getCause() instanceof RuntimeException ? e
						.getCause().getMessage() : e.getMessage();
				sObbCallback.OnObbException(info);
			}
		}
	}

	/**
	 * Receiver for the current run. loadObb and unZipObb replace it, and onCopyFinished clears it.
	 */
	static ObbCallback sObbCallback;

	/**
	 * Stores the paths, gets the StorageManager, loads the CRC map and posts progress 0 before
	 * mounting. If the OBB is already mounted, onMountSucc runs on the caller's thread; otherwise
	 * it runs from sObbListener.
	 */
	public static void loadObb(String obbFilePath, String persistDataPath,
							   ObbCallback cb) {
		try {
			sObbCallback = cb;
			Activity context = SdkWrapperBase.sContext;
			if (context == null) {
				context = UnityPlayer.currentActivity;
				if (context == null) {
					Log.e(TAG, "context is null in loadObb");
					return;
				}
			}
			sContext = context;
			sRawObbPath = obbFilePath;
			sPersistDataPath = persistDataPath;
			if (sStoreMgr == null) {
				sStoreMgr = (StorageManager) context
						.getSystemService(Context.STORAGE_SERVICE);
				if (sStoreMgr == null) {
					Log.e(TAG, "copyToPersistPath get storage mgr null");
					return;
				}
			}

			loadCrcCheckMap(sContext);

			sContext.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (sObbCallback != null) {
						sObbCallback.OnObbProgressOn(0);
					}

				}

			});
			File target = new File(obbFilePath);
			// A missing file only shows a toast; the mount is still attempted and its failure
			// arrives through the listener.
			if (!target.exists()) {
				Toast.makeText(ObbHelper.sContext, "obb file is not exist ", Toast.LENGTH_LONG).show();
			}

			boolean isMounted = sStoreMgr.isObbMounted(obbFilePath);
			if (!isMounted) {
				// A null key mounts the OBB unencrypted.
				sStoreMgr.mountObb(obbFilePath, null, sObbListener);
			} else {
				onMountSucc(sStoreMgr.getMountedObbPath(obbFilePath));
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (sObbCallback != null) {
				String info = e.getCause() instanceof RuntimeException ? e
						.getCause().getMessage() : e.getMessage();
				sObbCallback.OnObbException(info);
			}
		}
	}
	/**
	 * When both flags show idle, it unmounts and reports finished. Otherwise it sets both flags,
	 * and a running mount-path worker then stops at its next file and calls onCopyFinished itself.
	 * A callback is stored only if none is already set.
	 */
	public static void stopObb(ObbCallback cb) {
		Log.d(TAG,"stopObb flag sFinishedObbFlag = " + sFinishedObbFlag+" CopyTask.is_UnZipOver= "+CopyTask.is_UnZipOver);
		if (sContext == null) {
			Activity context = SdkWrapperBase.sContext;
			if (context == null) {
				context = UnityPlayer.currentActivity;
				if (context == null) {
					Log.e(TAG, "context is null in stopObb");
					return;
				}
			}
			sContext = context;
		}
		if (sObbCallback == null) {
			sObbCallback = cb;
		}
		if (sFinishedObbFlag && CopyTask.is_UnZipOver) {
			onCopyFinished();
		} else {
			sFinishedObbFlag = true;
			CopyTask.is_UnZipOver = true;
		}
	}
	public static void unZipObb(final String obbFilePath, final String persistDataPath,
							   final ObbCallback cb)throws IOException {
		// The callback is replaced even when an unzip is already running and this call returns
		// without notifying it. The worker reports to cb, which onCopyFinished cannot clear.
		sObbCallback = cb;
		// is_UnZipOver acts as a single-run guard: false means a worker is already active.
		if(!CopyTask.is_UnZipOver){
			return;
		}
		CopyTask.is_UnZipOver = false;
		Activity context = SdkWrapperBase.sContext;
		if (context == null) {
			context = UnityPlayer.currentActivity;
			if (context == null) {
				Log.e(TAG, "context is null in loadObb");
				CopyTask.is_UnZipOver = true;
				sObbCallback.OnObbException("context is null in loadObb");
				sObbCallback.OnObbFinished();
				return;
			}
		}
		sContext = context;
		loadCrcCheckMap(sContext);

		// Must follow loadCrcCheckMap so that CopyTask receives the loaded map.
		CopyTask.sFileCrcMap=sObbFileCrcMap;
		new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				try {
					CopyTask copyTask = new CopyTask(sContext, obbFilePath, persistDataPath);
					copyTask.setOnDataFinishedListener(new TaskOnDataFinishedListener() {
						@Override
						public void onDataFailed(String msg) {
							CopyTask.is_UnZipOver = true;
							cb.OnObbException(msg);
							cb.OnObbFinished();
						}

						@Override
						public void onDataRate(int total, int cur, String file) {
							Log.v(TAG,String.format("%d, %d,%s", total, cur, file));
							// For example, total 40 and cur 3 give ceil(7.5), which is 8. With
							// total 0, cur 0 gives NaN, which casts to 0, and any cur above 0 is
							// capped at 100.
							int rate=(int)Math.ceil(100.0*cur/total);
							rate = Math.min(rate, 100);
							cb.OnObbProgressOn(rate);
						}

						@Override
						public void onDataSuccessfully() {
							CopyTask.is_UnZipOver = true;
							cb.OnObbFinished();
						}
					});
					copyTask.doInBackground();
				} catch (Exception e) {
					e.printStackTrace();
					cb.OnObbException((e.getCause() instanceof RuntimeException ? e.getCause().getMessage(): e.getMessage())+
							"<==>"+e.toString());
					CopyTask.is_UnZipOver = true;
					cb.OnObbFinished();
				}
				// Runs what the task queued on this thread's looper, then ends the thread.
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}).start();
	}

	/**
	 * Unmounts if mounted, reports a shortfall as an exception, then calls OnObbFinished and
	 * clears the callback. For example, 180 of 200 counted files gives "180/200".
	 */
	private static void onCopyFinished() {
		if (sContext == null) {
			return;
		}
		if (sStoreMgr == null) {
			sStoreMgr = (StorageManager) sContext
					.getSystemService(Context.STORAGE_SERVICE);
			if (sStoreMgr == null) {
				Log.e(TAG, "copyToPersistPath get storage mgr null");
				return;
			}
		}

		boolean isMounted = sStoreMgr.isObbMounted(sRawObbPath);
		if (isMounted) {
			Log.d(TAG, "onCopyFinished run unmount");
			// The unmount result comes back through sObbListener, which only logs UNMOUNTED.
			sStoreMgr.unmountObb(sRawObbPath, false, sObbListener);
		}

		if (sCopiedFiles < sFilesCount && sObbCallback != null) {
			sObbCallback.OnObbException("not all files copited " + sCopiedFiles
					+ "/" + sFilesCount);
		}
		if (sObbCallback != null) {
			sObbCallback.OnObbFinished();
		}
		sObbCallback = null;
	}


	protected static ObbHelper sInstance;

	/**
	 * Activity used for UI-thread posts, toasts, assets and system services.
	 */
	public static Activity sContext;

	private static HashMap<String, String> sObbFileCrcMap;

	private static CRC32 sCrcHolder = new CRC32();

	/**
	 * Volatile because stopObb writes it on another thread while the copy worker reads it. True
	 * means no mount-path copy is running.
	 */
	private static volatile boolean sFinishedObbFlag = true;

	private static OnObbStateChangeListener sObbListener = new OnObbStateChangeListener() {

		@Override
		public void onObbStateChange(String path, int state) {
			// Only MOUNTED leads to a copy. A failed mount ends the load with its state as the
			// exception; the other states are logged and stored.
			sObbFileSysState = state;

			switch (state) {
			case OnObbStateChangeListener.MOUNTED: {

				Log.d(TAG, "onObbStateChange mounted " + "path = " + path
						+ " state = " + state);

				onMountSucc(path);
			}
				break;
			case OnObbStateChangeListener.UNMOUNTED:
				Log.d(TAG, "onObbStateChange unmounted " + "path = " + path
						+ " state = " + state);
				break;
			case OnObbStateChangeListener.ERROR_COULD_NOT_MOUNT:
				Log.d(TAG, "onObbStateChange error could not mount " + "path = "
						+ path + " state = " + state);
				onMountFail(path, state);
				break;
			case OnObbStateChangeListener.ERROR_COULD_NOT_UNMOUNT:
				Log.d(TAG, "onObbStateChange error could not unmount "
						+ "path = " + path + " state = " + state);
				break;
			case OnObbStateChangeListener.ERROR_ALREADY_MOUNTED:
				Log.d(TAG, "onObbStateChange error already mounted " + "path = "
						+ path + " state = " + state);
				break;
			case OnObbStateChangeListener.ERROR_INTERNAL:
				Log.d(TAG, "onObbStateChange error_internal " + "path = " + path
						+ " state = " + state);
				onMountFail(path, state);
				break;
			case OnObbStateChangeListener.ERROR_NOT_MOUNTED:
				Log.d(TAG, "onObbStateChange error not mounted "
						+ "path = " + path + " state = " + state);
				break;
			case OnObbStateChangeListener.ERROR_PERMISSION_DENIED:
				Log.d(TAG, "onObbStateChange error permission denied "
						+ "path = " + path + " state = " + state);
				onMountFail(path, state);
				break;
			default:
				Log.d(TAG, "onObbStateChange default " + "path = " + path
						+ " state = " + state);
				break;
			}
		}
	};

	/**
	 * Ends the load for the failed-mount states without touching sFinishedObbFlag, since no copy
	 * was started.
	 */
	private static void onMountFail(String path, int state) {
		if (sObbCallback != null) {
			sObbCallback.OnObbException("obb mount failed, path = " + path + " state = " + state);
			sObbCallback.OnObbFinished();
		}
	}

	/**
	 * The listener's path argument is only logged; the source directory is queried again from
	 * sRawObbPath. A null mounted path makes new File throw, and the catch below then reports and
	 * finishes.
	 */
	private static void onMountSucc(String path) {
		try {
			if (sStoreMgr == null) {
				sStoreMgr = (StorageManager) sContext
						.getSystemService(Context.STORAGE_SERVICE);
				if (sStoreMgr == null) {
					Log.e(TAG, "copyToPersistPath get storage mgr null");
					return;
				}
			}

			Log.d(TAG, "onMountSucc path = " + path + " mounted obb path = "
					+ sStoreMgr.getMountedObbPath(sRawObbPath) + " raw obb path = " + sRawObbPath);

			final String srcMountObbPath = sStoreMgr
					.getMountedObbPath(sRawObbPath);

			File srcRoot = new File(srcMountObbPath);

			// Refuses a second copy while one is running and reports finished without starting a
			// thread.
			if (!sFinishedObbFlag) {
				if (sObbCallback != null) {
					sObbCallback.OnObbException("previous obb loading is not finished or stopped!");
					sObbCallback.OnObbFinished();
				}
				return;
			}
			sFilesCount = getFilesCount(srcRoot);
			sCopiedFiles = 0;
			sCopyRate = 0;

			// Set before the thread starts, so a second onMountSucc call sees the run as active.
			sFinishedObbFlag = false;
			new Thread(new Runnable() {

				@Override
				public void run() {
					Looper.prepare();
					copyDirToPath(srcMountObbPath, sPersistDataPath);
					// Set before onCopyFinished, so a later stopObb call sees the path as idle.
					sFinishedObbFlag = true;
					onCopyFinished();
					Looper.myLooper().quitSafely();
					Looper.loop();

				}

			}).start();
		} catch (Exception e) {
			e.printStackTrace();
			if (sObbCallback != null) {
				String info = e.getCause() instanceof RuntimeException ? e
						.getCause().getMessage() : e.getMessage();
				sObbCallback.OnObbException(info);
			}
			sFinishedObbFlag = true;
			onCopyFinished();
		}
	}

	/**
	 * Last state delivered to sObbListener; it is written only there.
	 */
	private static int sObbFileSysState = -1;

	static private String sRawObbPath = "";

	static private String sPersistDataPath = "";

	static private StorageManager sStoreMgr;

	static public final String TAG = "ObbHelper";

	/**
	 * Total regular files from getFilesCount for the current mount-path run.
	 */
	static private int sFilesCount;

	/**
	 * Files copied or skipped as already matching, compared against sFilesCount in onCopyFinished.
	 */
	static private int sCopiedFiles;

	/**
	 * Last percentage sent to the callback, used to suppress repeated values.
	 */
	private static int sCopyRate;
}
