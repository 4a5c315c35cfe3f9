/*
 * Singleton whose main-thread handler is created in init, so init must run before RequestHttpPost.
 * Each request gets its own thread. The thread writes the JSON as a UTF-8 body, reads the status
 * and, for 2xx, the whole body, then posts exactly one callback to the main thread.
 */
package com.dw.sdk.overseabase;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Posts JSON to a server on a worker thread and answers on the main thread: the body of a 2xx
 * answer goes to onSuccess; any other HTTP status goes to onFailed with that status and its
 * message, and an I/O failure with -1 and the exception's text.
 */
public class HttpHelper {
    private static final String TAG = "HttpHelper";
    private static HttpHelper sInstance;
    private Handler mMainHandler;

    public interface HttpCallBack {
        void onFailed(int errorCode, String errMsg);
        void onSuccess(String receiveData);
    }

    public static HttpHelper getInstance() {
        if (sInstance == null) {
            sInstance = new HttpHelper();
        }
        return sInstance;
    }

    public void init(Context context) {
        mMainHandler = new Handler(context.getMainLooper());
    }

    public void RequestHttpPost(final String url, final JSONObject json, final HttpCallBack callBack) {
        new Thread(new Runnable() {
            public void run() {
                // Stays -1 when the request fails before a status is read.
                int code = -1;
                String msg;
                String body = null;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    // Fifteen seconds each for connecting and for every read, so a silent server
                    // ends in onFailed(-1, ...) instead of holding the thread.
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    OutputStream out = conn.getOutputStream();
                    out.write(json.toString().getBytes("UTF-8"));
                    out.close();
                    code = conn.getResponseCode();
                    msg = conn.getResponseMessage();
                    // Integer division picks out the 2xx family: 204 / 100 is 2, so a 204 with an
                    // empty body reaches onSuccess with an empty string.
                    if (code / 100 == 2) {
                        InputStream in = conn.getInputStream();
                        ByteArrayOutputStream buf = new ByteArrayOutputStream();
                        byte[] b = new byte[4096];
                        for (int n; (n = in.read(b)) > 0; ) {
                            buf.write(b, 0, n);
                        }
                        in.close();
                        body = buf.toString("UTF-8");
                    }
                    conn.disconnect();
                } catch (Exception e) {
                    Log.e(TAG, "RequestHttpPost " + url + " failed", e);
                    // An exception after the status was read, for example while reading the body,
                    // still reports -1 and the exception's text.
                    code = -1;
                    msg = e.toString();
                }
                final int fCode = code;
                final String fMsg = msg;
                final String fBody = body;
                mMainHandler.post(new Runnable() {
                    public void run() {
                        // The choice rests on whether a body was read, not on the code: a 2xx
                        // whose body read threw has no body and goes to onFailed.
                        if (fBody != null) {
                            callBack.onSuccess(fBody);
                        } else {
                            callBack.onFailed(fCode, fMsg);
                        }
                    }
                });
            }
        }).start();
    }
}
