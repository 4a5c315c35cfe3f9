/*
 * Host side (the device and Unity, played under Robolectric): starts the app as Android would,
 * keeps the stack of activities it shows, hands results back between them and reads the
 * messages that reach Unity. Used by the console (ConsoleSession) and the tests.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.dw.Unity.MGActivity;
import com.dw.Unity.MGNativeActivity;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public class Host {

	/** One shown activity, with who started it and with which request code. */
	static class Entry {
		ActivityController<? extends Activity> controller;
		Intent intent;
		int requestCode;
	}

	private static final List<Entry> stack = new ArrayList<Entry>();

	/** Classes whose statics a new process starts afresh (the JVM is shared by a test class). */
	private static final String[] STATEFUL = { "com.talletra.SdkWrapperBase", "com.talletra.SdkWrapper",
			"com.talletra.UnicomWrapper", "com.talletra.WebviewWrapper", "com.talletra.WebviewActivity",
			"com.talletra.DeviceUtils", "com.dw.Unity.MGActivity", "com.dw.Unity.MGNativeActivity",
			"com.dw.Unity.SysServerMgr", "com.dw.Unity.ObbHelper", "com.fenletro.app.zxing.CameraActivity",
			"com.dw.sdk.facebook.FBHelper", "com.dw.sdk.billing.BillMgr", "com.dw.sdk.GooglePlay.GPHelper",
			"com.dw.permission.PermissionMgr", "com.dw.download.DownloadMgr", "com.dw.sdk.overseabase.HttpHelper", "com.dw.appsflyer.AppsflyerHelper",
			"com.dw.dwsafe.DwsRuntime", "com.dw.dwsafe.dwssdk", "com.unity3d.player.UnityPlayer",
			"com.facebook.AccessToken", "com.facebook.login.LoginManager", "com.appsflyer.AppsFlyerLib" };

	public static MGActivity start() {
		return (MGActivity) launch(MGActivity.class);
	}

	public static MGNativeActivity startNative() {
		return (MGNativeActivity) launch(MGNativeActivity.class);
	}

	/** A new process: fresh statics, the device's services, then the activity resumed and focused. */
	public static Activity launch(Class<? extends Activity> cls) {
		resetProcess();
		BillingCommands.install(RuntimeEnvironment.getApplication());
		CameraCommands.install(RuntimeEnvironment.getApplication());
		Entry e = new Entry();
		e.controller = Robolectric.buildActivity(cls).setup();
		e.controller.windowFocusChanged(true);
		e.requestCode = -1;
		stack.add(e);
		// SysServerMgr reads Unity's activity when its class is first used, after the start.
		setStatic("com.dw.Unity.SysServerMgr", "mGameActivity", UnityPlayer.currentActivity);
		idle();
		return e.controller.get();
	}

	static void resetProcess() {
		stack.clear();
		clearMessages();
		for (String name : STATEFUL) {
			try {
				Class<?> c = Class.forName(name);
				for (Field f : c.getDeclaredFields()) {
					int m = f.getModifiers();
					if (Modifier.isStatic(m) && !Modifier.isFinal(m)
							&& (Context.class.isAssignableFrom(f.getType()) || f.getType() == c)) {
						f.setAccessible(true);
						f.set(null, null);
					}
				}
			} catch (ClassNotFoundException ignored) {
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		}
		for (String flag : new String[] { "SdkWrapperBase.sdkInited", "SdkWrapperBase.sdkLogined",
				"SdkWrapper.checkInited", "SdkWrapper.isBindLogin", "SdkWrapper._hasFocus" }) {
			String[] p = flag.split("\\.");
			setStatic("com.talletra." + p[0], p[1], false);
		}
		setStatic("com.talletra.SdkWrapperBase", "batteryPercent", 0);
		setStatic("com.talletra.SdkWrapperBase", "sIpPortMap", null);
		setStatic("com.talletra.ChannelInfoMgr", "sMyChannelName", null);
		setStatic("com.dw.Unity.ObbHelper", "sStoreMgr", null);
		setStatic("com.dw.Unity.ObbHelper", "sObbCallback", null);
		setStatic("com.dw.Unity.ObbHelper", "sObbFileCrcMap", null);
		setStatic("com.dw.Unity.ObbHelper", "sFinishedObbFlag", true);
		setStatic("com.dw.Unity.CopyTask", "is_UnZipOver", true);
		setStatic("com.dw.Unity.SysServerMgr", "mlocationManager", null);
		setStatic("com.fenletro.app.zxing.CameraActivity", "sCamera", null);
		setStatic("com.dw.dwsafe.dwssdk", "sScanRunning", true);
		setStatic("com.dw.net.CCNetStateReceiver", "LastState", 0);
		com.talletra.SysMonitor.ehList.clear();
		AccountCommands.reset();
	}

	public static void setStatic(String className, String field, Object value) {
		try {
			Field f = Class.forName(className).getDeclaredField(field);
			f.setAccessible(true);
			f.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until cond holds; false when the time runs out. */
	public static boolean waitFor(BooleanSupplier cond, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			idle();
			if (cond.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	public static List<String> messages() {
		synchronized (UnityPlayer.messages) {
			return new ArrayList<String>(UnityPlayer.messages);
		}
	}

	public static void clearMessages() {
		synchronized (UnityPlayer.messages) {
			UnityPlayer.messages.clear();
		}
	}

	/** True when some message that reached Unity contains text. */
	public static boolean sent(String text) {
		for (String m : messages()) {
			if (m.contains(text)) {
				return true;
			}
		}
		return false;
	}

	/** True when a line logged under tag contains text. */
	public static boolean logged(String tag, String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg != null && item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	public static Activity front() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> frontController() {
		return (ActivityController<T>) stack.get(stack.size() - 1).controller;
	}

	/** Shows the activity that the front one started last; the starter pauses and loses focus. */
	public static Activity open() {
		Activity starter = front();
		ShadowActivity.IntentForResult started = shadowOf(starter).getNextStartedActivityForResult();
		Intent intent = started != null ? started.intent : shadowOf(app()).getNextStartedActivity();
		if (intent == null || intent.getComponent() == null) {
			throw new IllegalStateException("no activity of the app was started: " + intent);
		}
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Entry e = new Entry();
			e.intent = intent;
			e.requestCode = started != null ? started.requestCode : -1;
			frontController().windowFocusChanged(false);
			frontController().pause();
			e.controller = Robolectric.buildActivity(cls, intent).setup();
			e.controller.windowFocusChanged(true);
			stack.add(e);
			idle();
			return e.controller.get();
		} catch (ClassNotFoundException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * The front activity is gone (finished or not): its result goes to the activity below, which
	 * then resumes and gets the focus back.
	 */
	public static void handBack() {
		Entry top = stack.remove(stack.size() - 1);
		Activity gone = top.controller.get();
		int code = shadowOf(gone).getResultCode();
		Intent data = shadowOf(gone).getResultIntent();
		top.controller.pause().stop().destroy();
		if (top.requestCode >= 0) {
			result(top.requestCode, code, data);
		}
		frontController().resume();
		frontController().windowFocusChanged(true);
		idle();
	}

	/** A finished activity on top goes away as Android would make it go: its result is handed back. */
	public static void settle() {
		while (stack.size() > 1 && front().isFinishing()) {
			handBack();
		}
	}

	/** Delivers an activity result to the front activity, as Android does on return. */
	public static void result(int requestCode, int resultCode, Intent data) {
		shadowOf(front()).callOnActivityResult(requestCode, resultCode, data);
		idle();
	}

	public static void click(String idName) {
		Activity a = front();
		View v = a.findViewById(a.getResources().getIdentifier(idName, "id", a.getPackageName()));
		if (v == null) {
			throw new IllegalArgumentException("no view " + idName);
		}
		v.performClick();
		idle();
		settle();
	}

	/** Clicks an item or a button with that text in the dialog shown last. */
	public static void clickDialog(String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		if (d instanceof AlertDialog) {
			ShadowAlertDialog sd = shadowOf((AlertDialog) d);
			CharSequence[] items = ((AlertDialog) d).getListView() == null ? null : sd.getItems();
			for (int i = 0; items != null && i < items.length; i++) {
				if (text.contentEquals(items[i])) {
					sd.clickOnItem(i);
					idle();
					settle();
					return;
				}
			}
			for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE,
					AlertDialog.BUTTON_NEUTRAL }) {
				Button b = ((AlertDialog) d).getButton(which);
				if (b != null && text.contentEquals(b.getText())) {
					b.performClick();
					idle();
					settle();
					return;
				}
			}
		}
		throw new IllegalArgumentException("no dialog item or button " + text);
	}
}
