package com.dw.net;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.File;

/**
 * Process-wide singleton; CCNetStateReceiver forwards network changes through Instance, so
 * Initialize has to run on this object.
 */
public class CCNet {
	public static CCNet Instance = new CCNet();
	CCNetStateChecker NetChecker = new CCNetStateChecker();
	private Context m_cntxt;
	private Handler mHandler = null;
	
	private String m_szBundleId = null;
	private String m_szCurrentAPN = null;
	private String m_szICCIDInfo = null;
	private double m_szLatitude = 0.0;
	private String m_szLocalIPAddress = null;
	private double m_szLongitude = 0.0;
	private String m_szModel = null;
	private int m_szSignalStrength = 0;
	private String m_szSysVersion = null;
	private String m_szUdid = null;
	CCPaths paths = new CCPaths();
	private Thread savedMainThread = null;
	CCSystem xsystem = new CCSystem();
	private void CreateMainHandler() {
		mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
				// The handler runs on the thread that called Initialize, where it forwards the
				// event and wakes the waiting sender; off that thread it only logs.
				if (Thread.currentThread() != savedMainThread) {
					System.out.println("Main Thread:" + savedMainThread + "Current Thread:" + Thread.currentThread());
				}
				else {
					// msg.obj holds the boxed int set in callbackFromJNI, so toString and parseInt
					// give the event id back.
					callJNIperform(Integer.parseInt(msg.obj.toString()));
					wakeup();
					System.out.println("Main Thread:" + savedMainThread + "Current Thread:" + Thread.currentThread());
				}
			}
		};
	}
	private native void callJNIonNetCreate(CCPaths paths);
	
	private void cacheSystemInfo(Context cntxt) {
		m_szUdid = xsystem.GetUdid(cntxt);
		m_szBundleId = xsystem.GetBundleId(cntxt);
		m_szModel = xsystem.GetModel();
		m_szSysVersion = xsystem.GetSysVersion();
		m_szICCIDInfo = xsystem.GetICCIDInfo(cntxt);
	}

	private native void callJNIonTest();
	
	private native void callJNIperform (int eventID);
	private void callJNIperform_imp(int eventID) {
		callJNIperform(eventID);
	}
	// Called from native code; runs the event directly on the main thread, otherwise posts it there
	private void callbackFromJNI(int eventID) {
		Message message = new Message();
		message.obj = eventID;
		if (Thread.currentThread() == savedMainThread) {
			System.out.println("Main Thread:" + savedMainThread + "Current Thread:" + Thread.currentThread());
			callJNIperform(eventID);
		}
		else {
			System.out.println("Main Thread:" + savedMainThread + "Current Thread:" + Thread.currentThread());
			System.out.println("Send msg to MainThread");
			sendMsg(message, mHandler);
		}
	}
	/**
	 * Returns a NetworkState ordinal as a plain int, e.g. 2 for Wi-Fi.
	 */
	private int checkNetworkState() {
		System.out.println("CCNet checkNetworkState");
		return NetChecker.CheckNetworkState(m_cntxt);
	}
	public void CalculateLocaiton() {
		
		m_szLatitude = xsystem.GetLatitude();
		m_szLongitude = xsystem.GetLongitude();
	}
	public void CheckCurrentAPN() {
		m_szCurrentAPN = xsystem.GetCurrentAPN(m_cntxt);
	}
	public void CheckLocalIPAddress() {
		m_szLocalIPAddress = xsystem.GetLocalIPAddress();
	}
	public void CheckSignalStrength() {
		m_szSignalStrength = xsystem.GetSignalStrength(m_cntxt);
	}
	public native void NetworkStateChangeNotify(int eventID);
	/**
	 * Order matters: paths must be filled before callJNIonNetCreate receives them, and
	 * savedMainThread must be set before any callback compares against it. The application context
	 * is kept so the Activity is not held after it ends.
	 */
	public void Initialize(Activity actvt) {	
		System.out.println("CCNet Initialize");
		m_cntxt = actvt.getApplicationContext();
		getPaths(m_cntxt);
		savedMainThread = Thread.currentThread();
		CreateMainHandler();
		callJNIonNetCreate(paths);
		cacheSystemInfo(m_cntxt);
		
		System.out.println("CCNet Initialize ends");
	}
	void getPaths(Context cntxt) {
		File filesDir = cntxt.getFilesDir();
		File cacheDir = cntxt.getCacheDir();
		
		// All paths end in "/" so file names can be appended directly, e.g.
		// "/data/data/pkg/files" becomes "/data/data/pkg/files/"; AppPath is the cache's parent,
		// "/data/data/pkg/".
		paths.DataPath = filesDir.getAbsolutePath() + "/";
		paths.CachePath = cacheDir.getAbsolutePath() + "/";
		paths.AppPath = paths.CachePath.substring(0,  paths.CachePath.lastIndexOf("/", paths.CachePath.length() - 2) + 1);
		
		System.out.println("AppPath:" + paths.AppPath + "\nCachePath:" + paths.CachePath + "\nDataPath:" + paths.DataPath);
	}
	private synchronized void wakeup() {
		notify();
	}
	
	/**
	 * Queues the event and then waits until the handler's wakeup; the lock is held from sending
	 * to waiting, so the wakeup cannot come first. Any exception is only printed, and the caller
	 * then continues.
	 */
	private void sendMsg(Message message, Handler handler){
		try {
			synchronized (this) {
				handler.sendMessage(message);
				wait();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	static {
		// Runs when the class initializes; every native method here needs this library loaded
		// before its first call.
		System.loadLibrary("360Nt");
	}

}
