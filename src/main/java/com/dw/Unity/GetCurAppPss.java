/*
 * A background thread samples this process's total PSS once a second into the shared
 * DeviceUtils.pssTotal and logs it with a 12-hour "hh" timestamp. The constructor starts it;
 * setting stopThread ends it after the current sleep.
 */
package com.dw.Unity;

import android.annotation.SuppressLint;
import android.os.Debug;

import com.talletra.DeviceUtils;
import com.dw.util.DWLogger;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GetCurAppPss extends Thread {

	public volatile boolean stopThread = false;
	private String TAG = "GetCurAppPss"; 
	private Debug.MemoryInfo memoryInfo;
	private String date;
	private SimpleDateFormat sDateFormat;
	
	public GetCurAppPss(){
		super("Get Pss Thread");
		memoryInfo = new Debug.MemoryInfo();
		start();
	}
	
	@Override
	@SuppressLint("SimpleDateFormat")
	public void run()
	{
		try {
			while(stopThread == false)
			{
				Debug.getMemoryInfo(memoryInfo);
				DeviceUtils.pssTotal = memoryInfo.getTotalPss();
				sDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
				date = sDateFormat.format(new Date());
				DWLogger.debug(TAG, date + " pssTotal = " + DeviceUtils.pssTotal);
				Thread.sleep(1000);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
	}

}
