package com.dw.download;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The app's download service, started and stopped through DownloadMgr. It only marks the process
 * as doing work; the downloads themselves run on DownloadMgr's threads.
 */
public class DownloadService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
