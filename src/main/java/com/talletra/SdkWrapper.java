/*
 * Connects a Unity game to native account, billing, analytics, OBB and download services. Static
 * methods called from the game check or fill the shared activity in sContext, then switch to the
 * UI thread with runOnUiThread and call FBHelper, GPHelper, BillMgr, AppsflyerHelper, ObbHelper or
 * DownloadMgr. Results come back through the instance callbacks on the singleton from getInstance
 * and are turned into named Unity3DCallback messages such as init_cb, login_cb, bind_account_cb,
 * finish_obb_cb and pay callbacks. Setup starts in localInitSdk through _initSdk, while initSdk
 * only sets sdkInited; the static isBindLogin flag decides whether a login result is reported as a
 * login or as an account bind.
 */
package com.talletra;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.dw.Unity.CopyTask;
import com.dw.Unity.ObbHelper;
import com.dw.appsflyer.AppsflyerHelper;
import com.dw.download.DownloadListener;
import com.dw.download.DownloadMgr;
import com.dw.dwsafe.DwsSafeScan;
import com.dw.dwsafe.dwssdk;
import com.dw.permission.PermissionMgr;
import com.dw.permission.xPermission;
import com.dw.sdk.GooglePlay.GPHelper;
import com.dw.sdk.billing.BillMgr;
import com.dw.sdk.facebook.FBHelper;
import com.dw.util.DWLogger;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance implements the FBHelper, BillMgr, ObbHelper and GPHelper callback interfaces, so
 * the object that getInstance hands to those helpers receives their results and forwards them to
 * Unity.
 */
public class SdkWrapper extends SdkWrapperOverseaBase implements FBHelper.FBCallback , BillMgr.BillingUpdatesListener, ObbHelper.ObbCallback, GPHelper.GPCallback {
    /**
     * Posted after a login finds sdkInited unset; the handler checks the flag and either reports
     * success or starts the retry loop driven by MSG_REDO_INIT.
     */
    public static final int MSG_CHECK_INIT_FINISH = 1001;
    /**
     * Retry tick, re-posted every 1000 ms until sdkInited is true or _initfailCnt reaches its
     * limit.
     */
    public static final int MSG_REDO_INIT = 1002;
    static Thread sCheckThread = null;
    /**
     * Holds the error of the current OBB run: cleared when a load starts, set by OnObbException
     * and read by OnObbFinished to choose the result code.
     */
    private static String _lastObbExcepMsg = "";
    public static final String TestGoodProdId = "com.moglo.moba.testgood";
    private static SdkWrapper sInst;
    /**
     * Counts MSG_REDO_INIT ticks in the current retry loop and is reset to zero when the loop
     * ends, either way.
     */
    private static int _initfailCnt = 0;
    private static float _checkInitTime = 0.0f;

    /**
     * Built when the class is loaded, so it uses the looper of the thread that loads SdkWrapper.
     * Both messages run through this single callback, which keeps the retry loop to one chain of
     * delayed messages.
     */
    public static Handler sCheckInitHandler =new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            DWLogger.debug(TAG,"handleMessage " + msg.what,true);
            switch (msg.what) {
                // On success this sends init_cb 0. initSdk has usually sent init_cb 0 already, so
                // Unity can receive the success report more than once.
                case MSG_CHECK_INIT_FINISH:
                    DWLogger.debug(TAG,"handleMessage MSG_CHECK_INIT_FINISH 1" + sdkInited + " " + sContext);
                    if (sdkInited) {
                        checkInited = true;
                        _checkInitTime = 0.0f;
                        _focusChangeCnt = 0;
                        Unity3DCallback.unity3dCallback("init_cb",0,"");
                    } else {
                        // The hasMessages check stops a second check message from starting a
                        // second retry chain beside one that is already running.
                        if(!sCheckInitHandler.hasMessages(MSG_REDO_INIT)) {
                            sCheckInitHandler.sendEmptyMessageDelayed(MSG_REDO_INIT,1000);
                        }
                    }

                    break;
                case MSG_REDO_INIT:
                    DWLogger.debug(TAG,"handleMessage MSG_REDO_INIT " + sdkInited + " " + sContext);
                    // Worked trace with sdkInited staying false: ticks arrive about 1 s apart, the
                    // count goes 1 and 2 (each re-posts), and on the third tick the count reaches
                    // 3, so init_cb 1 is sent roughly three seconds after the first check.
                    _initfailCnt++;
                    // give up after three retries and report init failure
                    if(_initfailCnt >=3 || sdkInited) {
                        _initfailCnt = 0;
                        // Removing pending check messages stops a queued MSG_CHECK_INIT_FINISH
                        // from reporting again after the loop has ended.
                        sCheckInitHandler.removeMessages(MSG_CHECK_INIT_FINISH);
                        if(!sdkInited) {
                            Unity3DCallback.unity3dCallback("init_cb",1,"");
                        }
                    } else {
                        // _initSdk runs again only when _initReturned is set. The flag is cleared
                        // first, so each time it is set allows one rerun.
                        if(_initReturned) {
                            _initReturned = false;
                            _initSdk();
                        }

                        sCheckInitHandler.sendEmptyMessageDelayed(MSG_REDO_INIT,1000);
                    }

                    break;
            }
            // Returning false from a Handler.Callback lets the Handler's own handleMessage run as
            // well.
            return false;
        }
    });

    /**
     * Gives dwssdk the current sdkUserId and sends its security events into submitData under the
     * type "event"; submitData only acts on the platformLogin type, so for these events it just
     * logs and posts an empty UI task.
     */
    protected static dwssdk.SecureListener mSecureListener = new dwssdk.SecureListener() {
        @Override
        public String getUserId() {
            return sdkUserId;
        }

        @Override
        public void onSecureEvent(String event) {
            submitData("event", event);
        }
    };


    /**
     * The FBHelper call is moved to the UI thread; with no activity the invite is dropped and only
     * an error is logged.
     */
    public static void InviteFriends(final  String titile,final String content) {
        DWLogger.debug("SdkWrapper","SdkWrapper.inviteFriends called ** " + titile + " " + content);
        if (sContext == null) {
            DWLogger.error("SdkWrapper","InviteFriends context is null in share");
            return;
        }
        sContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FBHelper.getInstance().inviteFriends(titile,content);
            }
        });

    }

    /**
     * Falls back to UnityPlayer.currentActivity when no activity has been stored, then sets up the
     * helpers on the UI thread.
     */
    private static void _initSdk() {
        if(sContext == null) {
            sContext = UnityPlayer.currentActivity;
        }

        DWLogger.debug("SdkWrapper","_initSdk",true);
        // The helpers are set up in a fixed order inside one try block, so an exception in an
        // early one (for example initBill) skips every later one and is reported as init_cb 1 with
        // the exception message.
        sContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    FBHelper.getInstance().initFB(SdkWrapper.getInstance(), sContext);
                    BillMgr.getInstance().initBill(sContext, SdkWrapper.getInstance());
                    AppsflyerHelper.init(sContext.getApplication(), sContext);
                    GPHelper.getInstance().initGP(SdkWrapper.getInstance(), sContext);
                    PermissionMgr.getInstance().initPermission(sContext);
                } catch (Exception e) {
                    e.printStackTrace();
                    DWLogger.debug("SdkWrapper","SdkWrapper._initSdk() except " + e.getMessage(),true);
                    Unity3DCallback.unity3dCallback("init_cb",1,e.getMessage());
                }

            }
        });
    }

    /**
     * Logs in through FBHelper when sdkInited is set. Otherwise it calls initSdk and posts
     * MSG_CHECK_INIT_FINISH, and the login itself is not started on this call.
     */
    private static void _loginSdk() {
        if(sContext == null) {
            DWLogger.error("SdkWrapper","context is null in loginSdk");
            return;
        }

        if(!sdkInited) {
            DWLogger.debug("SdkWrapper","SdkWrapper.loginSdk error not inited",true);
            // This Runnable runs on the UI thread, and runOnUiThread inside initSdk then runs at
            // once, so sdkInited is already true when the check message is handled.
            sContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initSdk();
                    if(sCheckInitHandler != null) {
                        sCheckInitHandler.sendEmptyMessage(MSG_CHECK_INIT_FINISH);
                    }
                }
            });

        } else {
            DWLogger.debug("SdkWrapper","run login after sdk inited",true);
            sContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Resets the focus-change count at the start of each login attempt.
                    _focusChangeCnt = 0;
                    FBHelper.getInstance().loginFB(sContext);
                }
            });
        }
    }
    /**
     * Same flow as _loginSdk but logs in through GPHelper; unlike _loginSdk it does not check
     * sContext first.
     */
    private static void _loginSecSdk() {
        if(!sdkInited) {
            DWLogger.debug("SdkWrapper","SdkWrapper._loginSecSdk error not inited",true);
            sContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initSdk();
                    if(sCheckInitHandler != null) {
                        sCheckInitHandler.sendEmptyMessage(MSG_CHECK_INIT_FINISH);
                    }
                }
            });

        } else {
            DWLogger.debug("SdkWrapper","run login after sdk inited",true);
            sContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _focusChangeCnt = 0;
                    GPHelper.getInstance().loginGP(sContext);
                }
            });
        }
    }

    /**
     * Sets isBindLogin so the login callbacks send bind_account_cb instead of login_cb. The stored
     * FBHelper token and cookies are cleared before the login so the user picks the account again.
     */
    public static void bindAccount() {
        DWLogger.debug("SdkWrapper","SdkWrapper.bindAccount called **,sdkInited=" + sdkInited,true);
        isBindLogin = true;
        if(sContext != null) {
            sContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FBHelper.getInstance().deleteAccToken();
                    FBHelper.getInstance().clearCookie(sContext);
                    // _loginSdk is called on the UI thread, so its runOnUiThread runs at once and
                    // the FBHelper login starts before logoutGP is called on the next line.
                    _loginSdk();
                    GPHelper.getInstance().logoutGP(sContext);
                }
            });
        }
    }

    /**
     * Bind flow for GPHelper: the FBHelper session and the GPHelper session are both cleared
     * before _loginSecSdk starts a fresh GPHelper login.
     */
    public static void bindSecAccount() {
        DWLogger.debug("SdkWrapper","SdkWrapper.bindSecAccount called **,sdkInited=" + sdkInited,true);
        isBindLogin = true;
        if(sContext != null) {
            sContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FBHelper.getInstance().deleteAccToken();
                    FBHelper.getInstance().clearCookie(sContext);
                    GPHelper.getInstance().logoutGP(sContext);
                    _loginSecSdk();
                }
            });
        }
    }

    /**
     * Maps a permission group name to the matching xPermission group. Any other name, or null,
     * leaves permission null, so nothing is requested. Both callbacks are empty, so Unity hears
     * nothing about the outcome.
     */
    public static void checkPermission(String inPermission) {
        DWLogger.debug("SdkWrapper","SdkWrapper.checkPermission inPermission " + inPermission);
        String[] permission = null;
        switch (inPermission) {
            case "STORAGE":
                permission = xPermission.Group.STORAGE;
                break;
            case "CAMERA":
                permission = xPermission.Group.CAMERA;
                break;
            case "CONTACTS":
                permission = xPermission.Group.CONTACTS;
                break;
        }
        if(permission != null) {
            PermissionMgr.getInstance().requestPermission(new PermissionMgr.PermissionCallback() {
                @Override
                public void onGranted(List<String> permissionsGranted) {

                }

                @Override
                public void onDenied(List<String> permissionsDenied) {

                }
            },permission);
        }

    }

    /**
     * The channel string is fixed and does not depend on any state.
     */
    public static String getChannel() {
        DWLogger.debug("SdkWrapper","SdkWrapper.getChannel called *", true);
        return "1400";
    }

    /**
     * When no activity is stored, it gets the application context through a reflective call to
     * ActivityThread.currentApplication; if that also fails it logs an error and returns.
     */
    public static void initDataSdk() {
        DWLogger.debug("SdkWrapper","SdkWrapper.initDataSdk called *", true);

        Context context = SdkWrapper.sContext;
        if (context == null) {
            try {
                Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
                Method method = activityThreadClass.getMethod("currentApplication");
                context = ((Application) method.invoke(null, (Object[]) null)).getApplicationContext();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (context == null) {
                DWLogger.error("SdkWrapper", "SdkWrapper.initDataSdk() error no context exist!!");
                return;
            }
        }
    }

    /**
     * Lazily creates the singleton, stores it in the base class's sInstance too, and sets the
     * channel name on first creation.
     */
    public static SdkWrapper getInstance() {
        if (sInstance == null) {
            sInst = new SdkWrapper();
            sInstance = sInst;
            ChannelInfoMgr.sMyChannelName = "turkey_and";
        }
        return sInst;
    }

    /**
     * Only sets sdkInited and reports init_cb 0 on the UI thread; the helper setup itself happens
     * in _initSdk.
     */
    public static void initSdk() {
        DWLogger.debug("SdkWrapper","SdkWrapper.initSdk called ** sdkInited = " + sdkInited);
        if(sContext == null) {
            sContext = UnityPlayer.currentActivity;
        }

        sContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sdkInited = true;
                Unity3DCallback.unity3dCallback("init_cb",0,"");
            }
        });
    }

    /**
     * Always returns false.
     */
    public static boolean isFloatViewInCtrl() {
        DWLogger.debug("SdkWrapper","SdkWrapper.isFloatViewInCtrl",true);
        return false;
    }

    /**
     * Clearing _lastObbExcepMsg before the load means OnObbFinished reports success unless this
     * run records a new exception.
     */
    public static void loadObb(final String obbFilePath, final String persistDataPath) {
        DWLogger.debug("SdkWrapper","SdkWrapper.loadObb called ** obbFilePath =" + obbFilePath + " persistDataPath " + persistDataPath);
        if(sContext == null) {
            DWLogger.error("SdkWrapper","context is null in loadObb");
            return;
        }
        _lastObbExcepMsg = "";
        sContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ObbHelper.loadObb(obbFilePath,persistDataPath,SdkWrapper.getInstance());
            }
        });

    }

    /**
     * Unzip variant of loadObb; an exception thrown by unZipObb is caught here and ends the run as
     * a failure.
     */
    public static void loadObb_Zip(final String obbFilePath, final String persistDataPath) {
        DWLogger.debug("SdkWrapper","SdkWrapper.loadObb_Zip called ** obbFilePath =" + obbFilePath + " persistDataPath " + persistDataPath);
        if(sContext == null) {
            DWLogger.error("SdkWrapper","context is null in loadObb_Zip");
            return;
        }
        _lastObbExcepMsg = "";
        sContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ObbHelper.unZipObb(obbFilePath, persistDataPath, SdkWrapper.getInstance());
                } catch (Exception e) {
                    e.printStackTrace();
                    // A RuntimeException wrapped as the cause carries the underlying message, so
                    // its text is preferred over the outer exception's.
                    Throwable cause = e.getCause();
                    if(cause instanceof RuntimeException) {
                        SdkWrapper.getInstance().OnObbException(cause.getMessage());
                    } else {
                        SdkWrapper.getInstance().OnObbException(e.getMessage());
                    }
                    // Marks the unzip as over and calls OnObbFinished by hand, because the failed
                    // call does not reach the normal finish callback; Unity then gets
                    // finish_obb_cb 1 with the stored message.
                    CopyTask.is_UnZipOver = true;
                    SdkWrapper.getInstance().OnObbFinished();
                }
            }
        });
    }

    /**
     * Clears isBindLogin so a successful FBHelper login is reported as login_cb.
     */
    public static void loginSdk() {
        DWLogger.debug("SdkWrapper","[ThreadId:" + Thread.currentThread().getId() + "]SdkWrapper.loginSdk called ** sdkLogined = " + sdkLogined + " sdkInited " + sdkInited);
        isBindLogin = false;
        _loginSdk();
    }
    /**
     * Clears isBindLogin so a successful GPHelper login is reported as login_cb.
     */
    public static void loginSecSdk() {
        isBindLogin = false;
        DWLogger.debug("SdkWrapper","[ThreadId:" + Thread.currentThread().getId() + "]SdkWrapper.loginSecSdk called ** sdkLogined = " + sdkLogined + " sdkInited " + sdkInited);
        _loginSecSdk();
    }

    /**
     * Does nothing before init. Otherwise it ends both the FBHelper and GPHelper sessions and
     * clears the FBHelper token and cookies; logout_cb comes later from OnFBLogout or OnGPLogout.
     */
    public static void logoutSdk() {

        DWLogger.debug("SdkWrapper","SdkWrapper.logoutSdk called **,sdkInited=" + sdkInited,true);
        if(!sdkInited) return;
        if(sContext == null) {
            DWLogger.error("SdkWrapper","context is null in logoutSdk");
            return;
        }
        if(sContext != null) {
            sContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FBHelper.getInstance().logoutFB();
                    FBHelper.getInstance().deleteAccToken();
                    FBHelper.getInstance().clearCookie(sContext);
                    GPHelper.getInstance().logoutGP(sContext);
                }
            });
        }

    }

    /**
     * Only runs when a login has succeeded; the posted task is empty.
     */
    public static void other() {
        DWLogger.debug("SdkWrapper","SdkWrapper.other called", true);
        if (!sdkLogined) {
            DWLogger.error("SdkWrapper", "SdkWrapper.other() error not logined");
            return;
        }
        if (sContext == null) {
            DWLogger.error("SdkWrapper", "context is null in other");
        }
        sContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Parses the comma-separated order string from the game, builds the order JSON and starts the
     * purchase through BillMgr on the UI thread. Any exception is only printed, and no pay
     * callback is sent for it.
     */
    public static void pay(final String data, final String roleName) {
        DWLogger.debug("SdkWrapper","SdkWrapper.pay called *** data=" + data + " roleName " + roleName,true);
        if (sContext == null) {
            DWLogger.error("SdkWrapper", "context is null in pay");
            return;
        }
        sContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // String.split drops trailing empty fields, so "6,Gems,,,,," gives two fields
                    // and the rest keep their defaults.
                    String[] payData_tmp = data.split(",");
                    String amount = "0";
                    String productName = "";
                    String productId = "0";
                    String roleId = "";
                    String roleLevel = "0";
                    String serverId = "1";
                    String serverName = "1";
                    String reServerId = "";
                    String callbackInfo = "";
                    String vip = "";
                    String combatPower = "";
                    // Field order is amount, productName, productId, roleId, roleLevel, serverId,
                    // serverName, realServerId, gameOrderId, vip, combatPower. For
                    // "6,Gems,gem_1,42,10" the serverId and serverName stay "1" and the game order
                    // id stays empty.
                    String payData[] = new String[]{amount,productName,productId,roleId,roleLevel,serverId,
                            serverName,reServerId,callbackInfo,vip,combatPower};
                    // More than 11 fields overflows payData; the exception is caught below and no
                    // purchase starts. Fields 9 and 10 are copied but not put into the JSON.
                    for(int i=0;i<payData_tmp.length;i++) {
                        DWLogger.debug("SdkWrapper", "SdkWrapper.payData[" + i + "]=" + payData_tmp[i]);
                        payData[i] = payData_tmp[i];
                    }
                    DWLogger.debug("SdkWrapper", "SdkWrapper.pay called *** " + payData[0] + " " + payData[1] +
                            " " + payData[2] + " " + payData[3] + " " + payData[4] + " " + payData[5] + " " + payData[6]);

                    List<String> productIds = new ArrayList<String>();
                    // BillMgr gets the product id both on its own and as a one-element list.
                    productIds.add(payData[2]);
                    JSONObject json = new JSONObject();
                    json.put("amount", payData[0]);
                    json.put("productName", payData[1]);
                    json.put("productId", payData[2]);
                    json.put("roleName", roleName);
                    json.put("roleId", payData[3]);
                    json.put("roleLevel", payData[4]);
                    json.put("serverId", payData[5]);
                    json.put("serverName", payData[6]);
                    json.put("realServerId", payData[7]);
                    json.put("channelId", getChannelId());
                    json.put("gameOrderId", payData[8]);
                    // The verify address comes from getIpPort("1") and is set again on every
                    // purchase, before doPay.
                    BillMgr.getInstance().setPayVerifyIp(getIpPort("1"));
                    BillMgr.getInstance().doPay(payData[2],productIds,json);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The info argument is only logged. Recovery sets the same verify address as pay before it
     * asks BillMgr to recover purchases.
     */
    public static void recoverBill(String info) {
        DWLogger.debug("SdkWrapper","SdkWrapper.recoverBill called **" + info);
        if (sContext != null) {
            sContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        BillMgr.getInstance().setPayVerifyIp(getIpPort("1"));
                        BillMgr.getInstance().recoverBill();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }
    }

    /**
     * Only acts when getChannelId() is greater than 1. Opening registers mSecureListener before
     * setting the running flag and starting the scan; closing clears the listener and the flag.
     */
    public static void secureScan(boolean isOpen) {
        DWLogger.debug("SdkWrapper","SdkWrapper.secureScan " + isOpen + " " + getChannelId() + " " + sdkLogined, true);

        if(getChannelId() > 1) {
            if(isOpen) {
                dwssdk.getInstance().setListener(mSecureListener);
                dwssdk.sScanRunning = true;
                DwsSafeScan.startScan();
            } else {
                dwssdk.getInstance().setListener(null);
                dwssdk.sScanRunning = false;
            }
        }
    }

    /**
     * Only the activity is passed to FBHelper.share; url, name, text and image are used in the log
     * line alone.
     */
    public static void share(String url, String shareName, String shareText, String shareImg) {
        DWLogger.debug("SdkWrapper","SdkWrapper.share called **,name=" + shareName + " text = " + shareText + "imgpath = " + shareImg + " url " + url,true);
        if(sContext == null) {
            DWLogger.error("SdkWrapper","context is null in share");
            return;
        }
        sContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FBHelper.getInstance().share(sContext);
            }
        });

    }

    public static void share_whatsapp(String shareText) {

        if(sContext == null) {
            DWLogger.error("SdkWrapper","context is null in share");
            return;
        }

        String text = "whatsapp://send?text=" + Uri.encode(shareText);

        PackageManager pm = sContext.getPackageManager();
        Intent waIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(text));
        // An empty list means no installed app handles the scheme; checking first stops
        // startActivity from failing with no handler.
        List<ResolveInfo> list = pm.queryIntentActivities(waIntent, 0);
        if (list.isEmpty()) {
            // The game calls from its own thread, which has no Looper for a Toast.
            sContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(sContext, "Your device doesn't support Whatsapp!", Toast.LENGTH_LONG).show();
                }
            });
        } else {
            // startActivity is called from the caller's thread, without runOnUiThread.
            sContext.startActivity(waIntent);
        }
    }


    /**
     * Only checks for an activity; isShow has no effect.
     */
    public static void showFloatView(boolean isShow) {
        DWLogger.debug("SdkWrapper","SdkWrapper.showFloatView called * " + isShow, true);
        if(sContext == null) {
            DWLogger.error("SdkWrapper","context is null in showFloatView");
            return;
        }

    }

    /**
     * Reports to Unity through unity3dCallback_New: download_finish_cb with code 1 on success, 2
     * on failure and 3 on cancel (these two carry the url), and download_process_cb with the
     * progress number as text. A pause is not reported.
     */
    public static void startDownload(String url, String dst) {
        DWLogger.debug("SdkWrapper","SdkWrapper.startDownload called ** url = " + url + " dst = " + dst);
        DownloadMgr.getInstance().startDownload(sContext, url, dst, new DownloadListener() {

            @Override
            public void onSuccess(String url) {
                // The download service is stopped before the success report.
                DownloadMgr.getInstance().stopService(sContext);
                Unity3DCallback.unity3dCallback_New("download_finish_cb",1,"");
            }

            @Override
            public void onProgress(int num) {
                Unity3DCallback.unity3dCallback_New("download_process_cb",1,num+"",true);
            }

            @Override
            public void onPaused(String url) {

            }

            @Override
            public void onFailed(String url) {
                Unity3DCallback.unity3dCallback_New("download_finish_cb",2,url);
            }

            @Override
            public void onCanceled(String url) {
                Unity3DCallback.unity3dCallback_New("download_finish_cb",3,url);
            }
        });
    }

    /**
     * These three download wrappers pass sContext as it is, without the null check the other entry
     * points make.
     */
    public static void startDownloadService() {
        DWLogger.debug("SdkWrapper","SdkWrapper.startDownloadService called ");
        DownloadMgr.getInstance().startService(sContext);
    }

    public static void stopDownload() {
        DWLogger.debug("SdkWrapper","SdkWrapper.stopDownload called ");
        DownloadMgr.getInstance().stopDownload(sContext);
    }

    public static void stopDownloadService() {
        DWLogger.debug("SdkWrapper","SdkWrapper.stopDownloadService called ");
        DownloadMgr.getInstance().stopService(sContext);
    }

    /**
     * Stops the OBB work through ObbHelper on the UI thread; any completion is reported by the
     * same ObbHelper callbacks.
     */
    public static void stopObb() {
        DWLogger.debug("SdkWrapper","SdkWrapper.stopObb called **");
        if(sContext == null) {
            DWLogger.error("SdkWrapper","context is null in stopObb");
            return;
        }
        sContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ObbHelper.stopObb(SdkWrapper.getInstance());
            }
        });
    }

    /**
     * Collects the role fields into a JSON object; type is used only in the log line. A
     * JSONException is printed and not passed on.
     */
    public static void submitChannelData(String type,final String roleId,final String roleName,final String roleLevel,
                                         final String zoneId,final String zoneName,final long roleCTime,final long roleLevelMTime,final String roleExt) {
        DWLogger.debug("SdkWrapper","SdkWrapper.SubmitChannelData called ** " + type + " roleId " + roleId, true);

        try {
            JSONObject json =  new JSONObject();
            json.put("roleId",roleId);
            json.put("roleName",roleName);
            json.put("roleLevel",roleLevel);
            json.put("zoneId",zoneId);
            json.put("zoneName",zoneName);
            json.put("roleCTime",roleCTime);
            json.put("roleLevelMTime",roleLevelMTime);
            json.put("roleExt",roleExt);
            if(json!= null) {
                DWLogger.debug("SdkWrapper","SdkWrapper.SubmitChannelData called ** 2");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Records analytics events from the game. Only the platformLogin type (any letter case) is
     * sent on to AppsflyerHelper and FBHelper, on the UI thread.
     */
    public static void submitData(final String _type, final String _formatStr) {
        DWLogger.debug("SdkWrapper","SdkWrapper.submitData called ** " + _type + " " + _formatStr, true);
        if (sContext == null) {
            sContext = UnityPlayer.currentActivity;
            DWLogger.debug("SdkWrapper","SdkWrapper.submitData() sContext" + sContext + " " + UnityPlayer.currentActivity);
        }
        // If no activity is stored, it tries the application from ActivityThread through
        // reflection and uses it only when its class is exactly Activity; otherwise it logs an
        // error and returns.
        Activity context = sContext;
        try {
            if (context == null) {
                Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
                Method method = activityThreadClass.getMethod("currentApplication");
                Context appContext = ((Application) method.invoke(null, (Object[]) null)).getApplicationContext();
                if (appContext.getClass().equals(Activity.class))
                    context = (Activity) appContext;
                if (context == null) {
                    DWLogger.error("SdkWrapper", "SdkWrapper.submitData() error no context exist!!");
                    return;
                }
            }

            if (context != null) {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (_type != null && _type.equalsIgnoreCase("platformLogin"))
                            {
                                // Splits "uid123,google" into the params "uid123" and "google"; a
                                // string with no comma, such as "uid123", is sent whole with an
                                // empty second param.
                                String[] infos = _formatStr.split(",");
                                if(infos != null) {
                                    if(infos.length >= 2) {
                                        AppsflyerHelper.trackEvent(_type, infos[0],infos[1]);
                                        FBHelper.getInstance().trackEvent(_type,infos[0],infos[1]);
                                    } else {
                                        AppsflyerHelper.trackEvent(_type, _formatStr,"");
                                        FBHelper.getInstance().trackEvent(_type,_formatStr,"");
                                    }
                                }
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Only fills sContext from UnityPlayer.currentActivity; no event is sent.
     */
    public static void submitEventData(String _type, String _formatStr) {
        DWLogger.debug("SdkWrapper","SdkWrapper.submitEventData called ** " + _type + " " + _formatStr, true);
        if (sContext == null) {
            sContext = UnityPlayer.currentActivity;
            DWLogger.debug("SdkWrapper","SdkWrapper.submitEventData() sContext" + sContext + " " + UnityPlayer.currentActivity);
        }
    }

    /**
     * Needs a successful login and an activity, then posts an empty task.
     */
    public static void switchUser() {

        DWLogger.debug("SdkWrapper","SdkWrapper.switchUser called **,sdkLogined = " + sdkLogined, true);
        if(!sdkLogined) return;
        if(sContext == null) {
            DWLogger.error("SdkWrapper","context is null in switchUser");
            return;
        }
        sContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Sends the same event to AppsflyerHelper and FBHelper on the calling thread, with no switch
     * to the UI thread.
     */
    public static void trackEvent(String event, String param1, String param2) {
        DWLogger.debug("SdkWrapper","sdkWrapper.trackEvent type = " + event + " formatData = " + param1 + " roleName " + param2, true);
        AppsflyerHelper.trackEvent(event, param1,param2);
        FBHelper.getInstance().trackEvent(event,param1,param2);
    }

    /**
     * Posts an empty task when an activity exists; no helper is shut down here.
     */
    public static void uninitSdk() {
        DWLogger.debug("SdkWrapper","SdkWrapper.uninitSdk called **",true);
        if(sContext == null) {
            DWLogger.error("SdkWrapper","context is null in uninitSdk");
            return;
        }
        sContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    public static final String TAG = "SdkWrapper";

    /**
     * Set when the check message finds the SDK initialized.
     */
    private static boolean checkInited = false;
    /**
     * True from bindAccount or bindSecAccount until the next loginSdk or loginSecSdk. While true,
     * login successes set sdkLogined but send no login_cb, and the bind callbacks are allowed to
     * report.
     */
    private static boolean isBindLogin = false;
    private static boolean _hasFocus = false;
    /**
     * Gates the rerun of _initSdk inside the MSG_REDO_INIT loop.
     */
    private static boolean _initReturned = false;
    /**
     * Incremented on each window focus change and reset when init is confirmed or a login starts.
     */
    private static int _focusChangeCnt = 0;

    /**
     * Reports only during a bind: code 0 becomes bind_account_cb 0, and any other code becomes 1
     * with the message.
     */
    @Override
    public void OnBindAccount(int code, String extraMessage) {
            if(isBindLogin) {
                if(code == 0) {
                    Unity3DCallback.unity3dCallback("bind_account_cb",0,extraMessage);
                } else {
                    Unity3DCallback.unity3dCallback("bind_account_cb",1,extraMessage);
                }
            }
    }

    @Override
    public void OnFBLogout(String result, String usertoken,String userId){
        DWLogger.debug("SdkWrapper","SdkWrapper.OnFBLogout() msg " + result + " token " + usertoken + " ext " + userId,true);
        // The three values are joined with commas into one message, the same shape as the other
        // login and logout results.
        Unity3DCallback.unity3dCallback("logout_cb",0,result + "," + usertoken + "," + userId);
    }

    @Override
    public void OnGPBindAccount(int code, String extraMessage) {
        if(isBindLogin) {
            if(code == 0) {
                Unity3DCallback.unity3dCallback("bind_account_cb",0,extraMessage);
            } else {
                Unity3DCallback.unity3dCallback("bind_account_cb",1,extraMessage);
            }
        }
    }

    /**
     * Turns the GPHelper init result into init_cb (0 or 1). BillMgr's setup also sends init_cb, so
     * Unity can get several init reports.
     */
    @Override
    public void OnGPInited(boolean isSuccess, String errorMsg) {
        DWLogger.debug(TAG,"OnGPInited " + isSuccess + " " + errorMsg, true);
        int code = 0;
        if(!isSuccess) {
            code = 1 ;
        }
        Unity3DCallback.unity3dCallback("init_cb",code,errorMsg);
    }

    @Override
    public void OnGPLoginFailed(String msg) {
        DWLogger.debug(TAG,"SdkWrapper.OnGPLoginFailed() errmsg " + msg,true);
        // Adding ",," keeps the three comma-separated fields of a success message, for example
        // "timeout" becomes "timeout,,".
        Unity3DCallback.unity3dCallback("login_cb",1,msg + ",,");
    }

    @Override
    public void OnGPLoginSucceeded(String token, String ext, String user_info) {
        DWLogger.debug(TAG, String.format("fb.OnGPLoginSucceeded userid = %s, token = %s, ext = %s", token, ext, user_info));
        // sdkLogined is set even during a bind, so other() and switchUser treat the user as logged
        // in either way.
        sdkLogined = true;
        if(!isBindLogin) {
            Unity3DCallback.unity3dCallback("login_cb", 0, token + "," + ext + "," + user_info);
        }
    }

    @Override
    public void OnGPLogout(String result, String usertoken,String userId){
        DWLogger.debug(TAG,"SdkWrapper.OnGPLogout() msg " + result + " token " + usertoken + " ext " + userId,true);
        Unity3DCallback.unity3dCallback("logout_cb",0,result + "," + usertoken + "," + userId);
    }

    /**
     * A cancelled login is only logged; Unity gets no login_cb for it.
     */
    @Override
    public void OnLoginCancelled() {
        DWLogger.debug(TAG,"SdkWrapper.OnLoginCancelled() ");
    }

    @Override
    public void OnLoginFailed(String msg) {
        DWLogger.debug(TAG, String.format("fb.OnLoginFailed msg = %s",msg));
        Unity3DCallback.unity3dCallback("login_cb",1,msg + ",,");
    }

    @Override
    public void OnLoginSucceeded(String token, String ext, String user_info) {
        DWLogger.debug(TAG, String.format("fb.OnLoginSucceeded userid = %s, token = %s, ext = %s", token, ext, user_info));
        sdkLogined = true;
        // Success text is "token,ext,user_info"; in bind mode only OnBindAccount speaks to Unity.
        if(!isBindLogin) {
            Unity3DCallback.unity3dCallback("login_cb", 0, token + "," + ext + "," + user_info);
        }
    }

    /**
     * The base class runs first, then the FBHelper, BillMgr and GPHelper, so each can pick out its
     * own request codes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DWLogger.debug(TAG,"SdkWrapper.onActivityResult() ",true);
        super.onActivityResult(requestCode, resultCode, data);
        FBHelper.getInstance().onActivityResult(requestCode, resultCode, data);
        BillMgr.getInstance().onActivityResult(requestCode, resultCode, data);
        GPHelper.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sends init_cb with 0 on success and 1 on failure, carrying the setup message.
     */
    @Override
    public void onBillingSetupFinished(boolean isSuccess, String msg) {
        DWLogger.debug(TAG,"SdkWrapper.onBillingSetupFinished() msg = " + msg + " succ = " + isSuccess,true);
        int code = 0;
        if(!isSuccess) {
            code = 1 ;
        }
        Unity3DCallback.unity3dCallback("init_cb",code,msg);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        DWLogger.debug(TAG,"SdkWrapper.onConfigurationChanged() ",true);
    }

    /**
     * Consume results are only logged; Unity gets nothing.
     */
    @Override
    public void onConsumeFinished(String msg) {
        DWLogger.debug(TAG,"SdkWrapper.onConsumeFinished() msg = " + msg,true);
    }

    /**
     * After the base class, BillMgr and FBHelper are released; GPHelper gets no destroy call here.
     */
    @Override
    public void onDestory() {
        DWLogger.debug(TAG,"SdkWrapper.onDestory() ",true);
        super.onDestory();
        BillMgr.getInstance().onDestroy();
        FBHelper.getInstance().onDestroy();
    }

    /**
     * When the intent's data URI contains "chushou", the full URI string is saved in sChushouUrl;
     * other URIs are only logged.
     */
    @Override
    public void onNewIntent(Intent intent) {
        DWLogger.debug(TAG,"SdkWrapper.onNewIntent() ");
        if(intent != null) {
            Uri uri = intent.getData();
            if(uri != null)
            {
                String uriStr = uri.toString();
                DWLogger.debug(TAG,"SdkWrapper.onNewIntent()" + uriStr,true);
                if(uriStr.contains("chushou")) {
                    sChushouUrl = uriStr;
                }
            }
            else {
                DWLogger.debug(TAG,"SdkWrapper.onNewIntent() 2",true);
            }
        }
    }

    /**
     * Stores only the most recent message; it must arrive before OnObbFinished for the run to
     * count as a failure.
     */
    @Override
    public void OnObbException(String msg) {
        _lastObbExcepMsg = msg;
    }

    /**
     * An empty or null _lastObbExcepMsg sends finish_obb_cb 0; otherwise code 1 with that message.
     */
    @Override
    public void OnObbFinished() {
        DWLogger.debug(TAG,"SdkWrapper.OnObbFinished() " + _lastObbExcepMsg,true);
        if(TextUtils.isEmpty(_lastObbExcepMsg)) {
            Unity3DCallback.unity3dCallback("finish_obb_cb",0,"");
        } else {
            Unity3DCallback.unity3dCallback("finish_obb_cb",1,_lastObbExcepMsg);
        }
    }

    /**
     * The copy progress is sent as its decimal text on copy_obb_cb.
     */
    @Override
    public void OnObbProgressOn(int rate) {
        DWLogger.debug(TAG,"sdkWrapper.OnObbProgressOn rate = " + rate);
        Unity3DCallback.unity3dCallback("copy_obb_cb",0,rate + "",true);
    }

    @Override
    public void onPause() {
        DWLogger.debug(TAG,"SdkWrapper.onPause() ",true);
    }

    /**
     * Failure goes to Unity with code 1, an empty order id, zero numbers and the message.
     */
    @Override
    public void onPurchaseFail(String msg) {
        Unity3DCallback.doPayCallback(1, "", 0, 0, msg);
    }

    /**
     * Reports the purchase to Unity first, then sends a datcolPaySucc analytics event built from
     * payloadJson.
     */
    @Override
    public void onPurchaseSucc(String orderId, String originalJson, String payloadJson) {
        // Sent before the payload is parsed, so a bad payload stops only the analytics event, not
        // the success report.
        Unity3DCallback.doPayCallback(0, orderId, 0, 0, "");

        try {
            JSONObject json = new JSONObject(payloadJson);
            String price="";
            try {
                // TRY prices are reported in minor units
                if (json.getString("currencyCode").contains("TRY")) {
                    // Whole-number price text is divided by 100.0, so "12345" becomes "123.45" and
                    // "5000" becomes "50.0".
                    price=""+Integer.parseInt(json.getString("price"))/100.0;
                } else {
                    price=json.getString("price");
                }
            } catch (Exception e) {
                price=json.getString("price");
                DWLogger.debug(TAG, "failed to conver TRY, payloadJson: " + json + ", error: " + e.getMessage());
            }

            // Seven payload fields are joined with commas as the first param and roleName is the
            // second. Any missing key throws JSONException, and no event is sent.
            trackEvent("datcolPaySucc", String.format("%s,%s,%s,%s,%s,%s,%s",
                    price,
                    json.getString("productName"),
                    json.getString("productId"),
                    json.getString("roleId"),
                    json.getString("roleLevel"),
                    json.getString("serverId"),
                    json.getString("currencyCode")), json.getString("roleName"));
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            if (grantResults.length > 0) {
                int resultCode = grantResults[0];
            }
        }
    }

    @Override
    public void onRestart() {
        DWLogger.debug(TAG,"SdkWrapper.onRestart() ",true);
    }

    /**
     * Only BillMgr and GPHelper are told about resume.
     */
    @Override
    public void onResume() {
        DWLogger.debug(TAG,"SdkWrapper.onResume() ",true);
        BillMgr.getInstance().onResume();
        GPHelper.getInstance().onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        DWLogger.debug(TAG,"SdkWrapper.onSaveInstanceState() ",true);
    }

    @Override
    public void onStart() {
        DWLogger.debug(TAG,"SdkWrapper.onStart() ",true);
    }

    @Override
    public void onStop() {
        DWLogger.debug(TAG,"SdkWrapper.onStop() ",true);
    }

    /**
     * Records the latest focus state and counts changes before passing the flag to BillMgr.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        _focusChangeCnt++;
        _hasFocus = hasFocus;
        DWLogger.debug(TAG,"SdkWrapper.onWindowFocusChanged() ",true);
        BillMgr.getInstance().onWindowFocusChanged(hasFocus);

    }

    /**
     * Setup entry point from the activity: it stores the activity only when none is stored, lets
     * the base class run its setup, then starts _initSdk and FBHelper.OnStartup.
     */
    @Override
    public void localInitSdk(final Activity activity) {
        DWLogger.debug(TAG,"[ThreadId:" + Thread.currentThread().getId() + "]SdkWrapper.localInitSdk called **  " + sContext,true);
        if(sContext == null) {
            sContext = activity;
            DWLogger.debug(TAG,"SdkWrapper.localInitSdk called ** 22222222" + activity);
        }
        super.localInitSdk(activity);
        // Called on the UI thread, _initSdk's work runs at once and initFB comes before OnStartup.
        // Called from another thread, that work is queued, and OnStartup can run first.
        _initSdk();
        FBHelper.getInstance().OnStartup(activity);
    }

}
