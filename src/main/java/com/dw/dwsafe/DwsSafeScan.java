/*
 * Starts background security scanning on Lollipop and later, but only once an application context
 * can be found. scan launches a DwsScanTask on the shared thread pool for the speed check. It also
 * starts a separate thread that repeatedly posts checkSecure to the current Activity's UI thread.
 * Both loops run until dwssdk.sScanRunning becomes false.
 */
package com.dw.dwsafe;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

public class DwsSafeScan
{
    private static Thread checkThread;

    private  static Runnable checkRunnable = new Runnable()
    {
        public void run()
        {
            dwssdk.getInstance().checkSecure();
        }
    };

    private static void scan(Context localContext)
    {
        Log.d(dwssdk.TAG, "DwsSafeScan::scan =" + localContext);
        DwsScanTask scantask = new DwsScanTask(localContext);
        scantask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        checkThread = new Thread( new Runnable() {
            @Override
            public void run() {
                // The interval is misc_check_interval in seconds, converted to ms, plus a fixed 10
                // s. With the 60 s default this gives 60000 + 10000 = 70000 ms.
                long nInterval = ((long)(dwssdk.getInstance().getSecureConfig(dwssdk.SecureConfig.MiscCheckInterval)*1000)) + 10000;
                int nTurn = 1;
                while(dwssdk.sScanRunning)
                {
                    Activity activity = DwsRuntime.getCurrentActivity();
                    if(activity != null)
                        activity.runOnUiThread(checkRunnable);

                    try{
                        Thread.sleep(nInterval);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Logs on turns 1, 11, 21 and so on. The post-increment means the printed
                    // number is one higher than the turn that was tested.
                    if( nTurn++ % 10 == 1)
                        Log.d( dwssdk.TAG, "dwssafescan.scan() run checkSecure() turn :"+ nTurn);
                }

                Log.d(dwssdk.TAG, "dwssafescan.scan()  run checkSecure() stopped!!");
            }
        });

        checkThread.start();
    }

    public static void startScan()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            return;
        }
        Context localContext = DwsRuntime.getAppContext();
        Log.d(dwssdk.TAG, "DwsSafeScan::startScan ："+"localContext="+ localContext);
        if (localContext != null)
        {
            scan(localContext);
        }
    }
}
