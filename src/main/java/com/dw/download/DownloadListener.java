package com.dw.download;

/**
 * What a download reports: progress in percent, then one of success, failure or cancel, each
 * with the url it was started for. DownloadMgr calls these on the main thread.
 */
public interface DownloadListener {
	void onSuccess(String url);

	void onProgress(int num);

	void onPaused(String url);

	void onFailed(String url);

	void onCanceled(String url);
}
