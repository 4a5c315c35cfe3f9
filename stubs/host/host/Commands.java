/*
 * Host side: the console's commands for what the user and the device do (Unity's calls are typed
 * as Class.method). Each public static method taking String[] is a command of that name.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Date;

public class Commands {

	public static String idle(String[] args) {
		Host.idle();
		return "idle";
	}

	/** wait MS: lets background work run for MS milliseconds, idling the main looper. */
	public static String wait(String[] args) {
		Host.waitFor(() -> false, Long.parseLong(args[0]));
		return "waited";
	}

	public static String open(String[] args) {
		return "front: " + Host.open().getClass().getName();
	}

	public static String click(String[] args) {
		Host.click(args[0]);
		return "clicked " + args[0];
	}

	/** dialog TEXT: clicks an item or a button of the dialog shown last. */
	public static String dialog(String[] args) {
		Host.clickDialog(String.join(" ", args));
		return "clicked";
	}

	public static String back(String[] args) {
		Host.front().onBackPressed();
		Host.idle();
		Host.settle();
		return "back pressed";
	}

	/** handback: the front activity's result goes back to the one that started it. */
	public static String handback(String[] args) {
		Host.handBack();
		return "front: " + Host.front().getClass().getName();
	}

	public static String focus(String[] args) {
		Host.frontController().windowFocusChanged(!args[0].equals("off"));
		Host.idle();
		return "focus " + args[0];
	}

	/** battery LEVEL SCALE: the sticky battery broadcast. */
	public static String battery(String[] args) {
		Intent i = new Intent(Intent.ACTION_BATTERY_CHANGED);
		i.putExtra(BatteryManager.EXTRA_LEVEL, Integer.parseInt(args[0]));
		i.putExtra(BatteryManager.EXTRA_SCALE, Integer.parseInt(args[1]));
		Host.app().sendStickyBroadcast(i);
		Host.idle();
		return "battery " + args[0] + "/" + args[1];
	}

	/** net wifi | mobile [SUBTYPE] | none: the active network changes and Android says so. */
	public static String net(String[] args) {
		ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = null;
		if (args[0].equals("wifi")) {
			info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		} else if (args[0].equals("mobile")) {
			int subtype = args.length > 1 ? Integer.parseInt(args[1]) : TelephonyManager.NETWORK_TYPE_LTE;
			info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, subtype, true, NetworkInfo.State.CONNECTED);
		}
		shadowOf(cm).setActiveNetworkInfo(info);
		Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.idle();
		return "network " + args[0];
	}

	/** dialogs REASON: the system closes its dialogs (e.g. homekey). */
	public static String dialogs(String[] args) {
		Host.app().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", args[0]));
		Host.idle();
		return "system dialogs closed";
	}

	public static String lowmemory(String[] args) {
		Host.front().onLowMemory();
		Host.idle();
		return "low memory";
	}

	public static String headset(String[] args) {
		AudioManager am = (AudioManager) Host.app().getSystemService(Context.AUDIO_SERVICE);
		am.setWiredHeadsetOn(args[0].equals("on"));
		return "headset " + args[0];
	}

	/** location PROVIDER LAT LON: the provider is on and knows that place. */
	public static String location(String[] args) {
		LocationManager lm = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(args[0], true);
		Location l = new Location(args[0]);
		l.setLatitude(Double.parseDouble(args[1]));
		l.setLongitude(Double.parseDouble(args[2]));
		shadowOf(lm).setLastKnownLocation(args[0], l);
		return "location " + args[0];
	}

	/** link URI: the app is opened again with that address (a new intent). */
	public static String link(String[] args) {
		Host.frontController().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(args[0])));
		Host.idle();
		return "new intent " + args[0];
	}

	/** alarm: the next alarm the app scheduled goes off now; prints it and the notifications shown. */
	public static String alarm(String[] args) {
		AlarmManager am = (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm next = shadowOf(am).peekNextScheduledAlarm();
		if (next == null) {
			return "no alarm scheduled";
		}
		shadowOf(am).fireAlarm(next);
		Host.idle();
		StringBuilder out = new StringBuilder("alarm for " + new Date(next.triggerAtTime) + ", every " + next.interval + " ms");
		NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			out.append("\nnotification: ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE))
					.append(" / ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
		return out.toString();
	}

	/** page: the address the front window's web view loaded last. */
	public static String page(String[] args) {
		WebView web = find(Host.front().getWindow().getDecorView());
		return web == null ? "no web view" : "page: " + shadowOf(web).getLastLoadedUrl();
	}

	private static WebView find(View v) {
		if (v instanceof WebView) {
			return (WebView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			WebView w = find(((ViewGroup) v).getChildAt(i));
			if (w != null) {
				return w;
			}
		}
		return null;
	}
}
