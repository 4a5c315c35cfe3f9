/*
 * Builds status messages for the Unity side and delivers them with UnityPlayer.UnitySendMessage to
 * the game object named NativeHelper. Each message is the text "name;status;data": name is one of
 * the callback-name constants, status is an int code (SUCCESS, FAIL and CANCEL are defined here),
 * and data is a payload whose shape depends on the callback. Every send is written to DWLogger. It
 * also goes to SdkWrapperBase.uploadLog unless the caller passes true for t_uploadStatus. The
 * plain methods call the SdkCallback handler and the _New variants call SdkCallback_New.
 */
package com.talletra;

import com.dw.util.DWLogger;
import com.unity3d.player.UnityPlayer;

import java.util.Locale;

public class Unity3DCallback {

	private static final String TAG = "Unity3DCallback";
	/**
	 * Each constant below is used as the first ';'-separated field of a message and is the only
	 * part that identifies which callback the message carries.
	 */
	public static final String InitSdkCb = "init_cb";
	public static final String LoginSdkCb = "login_cb";
	public static final String DeviceFingerprint = "device_fingerprint_cb";
	public static final String LogoutSdkCb = "logout_cb";
	public static final String UninitSdkCb = "uninit_cb";
	public static final String SubmitDataSdkCb = "submit_data_cb";
	public static final String BindAccountCb = "bind_account_cb";
	public static final String QRCodeSdkCb = "qrcode_scan_cb";
	public static final String PayCb = "pay_cb";
	public static final String DownloadProcessCb = "download_process_cb";
	public static final String DownloadFinishCb = "download_finish_cb";
	public static final String SelectContacPhoneCb = "select_contact_phone_cb";
	public static final String NetStateReceivedCb = "net_state_received_cb";
	public static final String CopyObbCb = "copy_obb_cb";

	public static final String ShareCb = "share_cb";
	public static final String TakeSelPhotoCb = "take_sel_photo_cb";
	public static final String WebviewClosedCb = "webview_closed_cb";
	public static final String TakeScreenShotCb = "take_screen_shot_cb";

	public static final String ReqAliAuthCb = "ali_auth_code_cb";
	public static final String LowMemoryCb = "low_memory_cb";

	public static final String BatteryChangedCb = "battery_changed_cb";

	public static final String FlowPackageStatusChangedCb = "flow_package_status_changed_cb";

	public static final String FinishObbCb = "finish_obb_cb";

	/**
	 * Codes for the second field; WebviewActivity sends 0 for its share and close events, which is
	 * none of these three.
	 */
	public static final int SUCCESS = 1;
	public static final int FAIL = 2;
	public static final int CANCEL = 3;

	/**
	 * Packs the order data into a comma-separated data field, with total_fee rounded to two
	 * decimals. Locale.US keeps the decimal point a '.', e.g. (SUCCESS, "A1", 6f, 2, "p") sends
	 * "pay_cb;1;A1,6.00,2,p".
	 */
	public static void doPayCallback(int payStatus, String out_trade_no,
			float total_fee, int productcount, String productId) {
		unity3dCallback(PayCb, payStatus,
				String.format(Locale.US, "%s,%.2f,%d,%s", out_trade_no, total_fee,
						productcount, productId));
	}

	/**
	 * send messages to U3D, received by "NativeHelper" through SdkCallback.
	 * 
	 * @param msg
	 * @param statusCode
	 * @param data
	 *            payload string, its format depends on the callback.
	 */
	public static void unity3dCallback(String msg, int statusCode, String data) {
		String message;
		// A null msg or data is formatted as the text "null" rather than failing.
		message = String.format(Locale.US, "%s;%d;%s", msg, statusCode, data);
		// The thread id is logged so sends made from different threads can be told apart in the
		// log.
		DWLogger.debug(TAG, "[ThreadId:" + Thread.currentThread().getId()
				+ "] send message to Unity3D, message data=" + message);
		SdkWrapperBase.uploadLog("send message to Unity3D, message data=" + message);
		// UnitySendMessage takes the target object name, the method name on it and one string;
		// this is the only step that reaches Unity, and it runs after both log calls.
		UnityPlayer.UnitySendMessage("NativeHelper", "SdkCallback", message);
	}

	/**
	 * Same as the three-argument form, except that a true t_uploadStatus suppresses the uploadLog
	 * call and leaves only the local debug log.
	 */
	public static void unity3dCallback(String msg, int statusCode,
			String data, boolean t_uploadStatus) {
		String message;
		message = String.format(Locale.US, "%s;%d;%s", msg, statusCode, data);
		DWLogger.debug(TAG, "[ThreadId:" + Thread.currentThread().getId()
				+ "] send message to Unity3D, message data=" + message);
		if (!t_uploadStatus) {
			SdkWrapperBase.uploadLog("send message to Unity3D, message data=" + message);
		}
		UnityPlayer.UnitySendMessage("NativeHelper", "SdkCallback", message);
	}

	/**
	 * Same message format as unity3dCallback, but delivered to the SdkCallback_New method of
	 * NativeHelper instead of SdkCallback; the log text is prefixed with "new".
	 */
	public static void unity3dCallback_New(String msg, int statusCode,
			String data) {
		String message;
		message = String.format(Locale.US, "%s;%d;%s", msg, statusCode, data);
		DWLogger.debug(TAG, "[ThreadId:" + Thread.currentThread().getId()
				+ "] new send message to Unity3D, message data=" + message);
		SdkWrapperBase.uploadLog("new send message to Unity3D, message data=" + message);
		UnityPlayer.UnitySendMessage("NativeHelper", "SdkCallback_New", message);
	}

	/**
	 * _New counterpart of the four-argument overload: a true t_uploadStatus skips the upload log.
	 */
	public static void unity3dCallback_New(String msg, int statusCode,
			String data, boolean t_uploadStatus) {
		String message;
		message = String.format(Locale.US, "%s;%d;%s", msg, statusCode, data);
		DWLogger.debug(TAG, "[ThreadId:" + Thread.currentThread().getId()
				+ "] new send message to Unity3D, message data=" + message);
		if (!t_uploadStatus) {
			SdkWrapperBase.uploadLog("new send message to Unity3D, message data=" + message);
		}
		UnityPlayer.UnitySendMessage("NativeHelper", "SdkCallback_New", message);
	}
}
