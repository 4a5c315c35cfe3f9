/*
 * Drives the native speed check. It first passes a check count to native code, then polls the
 * native clock-frequency reading at a configured interval until sScanRunning is cleared. Native
 * code reports readings through onFindAbnormalFreq, which sends a SpeedCheat JSON event to the
 * registered listener.
 */
package com.dw.dwsafe;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

class ScanWork
{
    long mlSampleSize;
    long mlMinSampleCnt;
    long mlMaxSampleCnt;
    long mlStep;
    boolean mbActive = false;
    int mnThreadCount;
    boolean mbEnabled;

    public ScanWork()
    {
        mbEnabled = true;
        mlSampleSize = 1024 * 1024 * 10;
        mlMinSampleCnt = 10;
        mlMaxSampleCnt = 100;
        mlStep = 20;
        mnThreadCount = 2;
    }

    public void doSpeedScan()
    {
        // 速度检测
        long lSleep = (long) (dwssdk.getInstance().getSecureConfig(dwssdk.SecureConfig.SpeedCheckInterval) * 1000);
        // The sleep above is the config value in seconds times 1000, so the default of 60 gives
        // 60000 ms. The count is truncated to an int, so 5.7 becomes 5.
        int nCnt = (int) dwssdk.getInstance().getSecureConfig(dwssdk.SecureConfig.SpeedCheckCnt);

        SetCheckCnt(nCnt);

        while(dwssdk.sScanRunning)
        {
            // The returned frequency is not used here. Abnormal readings come back from native
            // code through onFindAbnormalFreq.
            getClockFreq();

            try {
                Thread.sleep(lSleep);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        Log.d(dwssdk.TAG, "doSpeedScan() stopped!!");
    }

    /*
     * C++ 获取系统时钟频率
     * */
    public native int GetClockFreq ();
    public native void SetCheckCnt(int cnt);

    public int getClockFreq()
    {
        return GetClockFreq();
    }

    /*
     * C++ 根据返回频率判定作弊行为
     * */
    public void onFindAbnormalFreq(int freq)
    {
        Log.d(dwssdk.TAG,"ScanWork.onFindAbnormalFreq() native callback freq = "+ freq);

        JSONObject json = new JSONObject();
        dwssdk.SecureListener listener = dwssdk.getInstance().getSecureListener();
        try
        {
            json.put("type", "SpeedCheat");
            // Without a listener the user id is "0", and the event is built but never delivered.
            json.put("userid", ((null != listener)? listener.getUserId() : "0"));
            json.put("data", freq);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return;
        }

        if(listener != null)
            listener.onSecureEvent(json.toString());
    }

    public void stopScan()
    {
        dwssdk.sScanRunning = false;
    }
}
