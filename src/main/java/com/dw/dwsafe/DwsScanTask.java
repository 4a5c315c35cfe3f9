/*
 * Runs the speed scan off the main thread as an AsyncTask: doInBackground builds a ScanWork and
 * stays inside its loop until the loop ends.
 */
package com.dw.dwsafe;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

class DwsScanTask extends AsyncTask<Void, Void, Void>
{
    private String message;
    private ScanWork mScanwork;
    private Context context;

    public DwsScanTask(Context context)
    {
        this.context = context;
    }

    protected DwsScanTask(Void... params)
    {
    }

    protected Void doInBackground(Void... params)
    {
        Log.d(dwssdk.TAG,"DwsScanTask::doInBackground ctor 1: ");

        try
        {
            mScanwork = new ScanWork();
            // Blocks for the whole scan. An exception ends the task with only a log line.
            mScanwork.doSpeedScan();
        }
        catch(Exception e)
        {
            Log.d(dwssdk.TAG, "DwsScanTask::doInBackground Exception: "+e.toString());
            return null;
        }

        return null;
    }

    protected void excep(Void paramVoid)
    {
        Log.d(dwssdk.TAG,"DwsScanTask::excep: ");
        String message = this.message;
    }

    public void stopScan()
    {
        // mScanwork is null until doInBackground creates it. Stopping clears the shared
        // sScanRunning flag, which halts the misc-check thread as well.
        if(mScanwork != null)
            mScanwork.stopScan();
    }

}
