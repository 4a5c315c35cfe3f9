/*
 * startDownload clears the cancel flag and runs download on a new thread. download streams the
 * response into the destination file, posts progress and the final result through a handler bound
 * to the main looper, and deletes the file unless the transfer finished uncanceled. One volatile
 * flag is shared by every download this singleton starts, so stopDownload ends whichever loops are
 * running. startService and stopService only start and stop DownloadService; the downloads do not
 * depend on it.
 */
package com.dw.download;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.dw.util.DWLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a url into a file on a thread of its own and tells the listener on the main thread:
 * onProgress with each new percent, then onSuccess, onFailed (bad address, HTTP error, I/O) or
 * onCanceled (stopDownload). A failed or canceled download leaves no file behind.
 */
public class DownloadMgr {
	private static final String TAG = "DownloadMgr";
	private static DownloadMgr sInstance;

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Written on the caller's thread and read by the download thread, hence volatile.
	 */
	private volatile boolean mCanceled;

	public static DownloadMgr getInstance() {
		if (sInstance == null) {
			sInstance = new DownloadMgr();
		}
		return sInstance;
	}

	public void startDownload(Context context, final String url, final String dst, final DownloadListener listener) {
		// Cleared before the thread starts, so an earlier stopDownload does not cancel this
		// download.
		mCanceled = false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				download(url, dst, listener);
			}
		}).start();
	}

	public void stopDownload(Context context) {
		mCanceled = true;
	}

	public void startService(Context context) {
		context.startService(new Intent(context, DownloadService.class));
	}

	public void stopService(Context context) {
		context.stopService(new Intent(context, DownloadService.class));
	}

	private void download(final String url, String dst, final DownloadListener listener) {
		File file = new File(dst);
		boolean done = false;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// Any status but 200, 206 included, is thrown as an IOException and ends in onFailed.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			long total = conn.getContentLengthLong();
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buf = new byte[8192];
				long got = 0;
				int last = -1, n;
				while (!mCanceled && (n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
					got += n;
					// With a total of 20000, after 8192 bytes pct is 40. When the length is
					// unknown pct stays -1, which equals the start value of last, so onProgress is
					// never posted.
					final int pct = total > 0 ? (int) (got * 100 / total) : -1;
					if (pct != last) {
						last = pct;
						mMainHandler.post(new Runnable() {
							@Override
							public void run() {
								listener.onProgress(pct);
							}
						});
					}
				}
			} finally {
				out.close();
				conn.disconnect();
			}
			done = !mCanceled;
		} catch (Exception e) {
			DWLogger.error(TAG, "download failed: " + url, e);
		}
		if (!done) {
			file.delete();
		}
		// Success wins, then cancel: a download that throws after stopDownload is reported as
		// canceled, not failed.
		final boolean canceled = mCanceled, ok = done;
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (ok) {
					listener.onSuccess(url);
				} else if (canceled) {
					listener.onCanceled(url);
				} else {
					listener.onFailed(url);
				}
			}
		});
	}
}
