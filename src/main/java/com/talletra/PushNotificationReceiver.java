/*
 * Turns app broadcasts and stored schedules into system notifications that open the app's launch
 * activity. onReceive accepts one custom action and posts the "content" extra under the "id"
 * extra. pushNotify reads a schedule string from the "system_push_prefs" preferences, keyed by the
 * id. It posts each entry whose time matches the current minute. Both paths post through
 * sendNotify, which uses the id as both the notification id and the PendingIntent request code.
 */
package com.talletra;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import com.dw.util.DWLogger;

import java.util.Calendar;

public class PushNotificationReceiver extends BroadcastReceiver {

	static final String TAG = "PushNotificationReceiver";
	public static final int TYPE_ONCE_NOTIFY = 200;
	public static final int REQUEST_CODE = 100;

	Context mContext = null;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		mContext = context;

		DWLogger.debug(TAG, "PushNotificationReceiver. onReceive......" + action);

		// Only this action is handled; any other action is just logged.
		if (intent.getAction().equals("com.dw.PushActionfff") ) {

			DWLogger.debug(TAG, "PushNotificationReceiver. onReceive2"+intent.getIntExtra("id", 0) +
					" cnt = " + intent.getStringExtra("content"));

			int type = intent.getIntExtra("type", 0);
			if (type == TYPE_ONCE_NOTIFY) {
				sendNotify(intent.getIntExtra("id", 0), intent.getStringExtra("content"), context);
			} else {
				sendNotify(intent.getIntExtra("id", 0), intent.getStringExtra("content"), context);
			}
		}
	}



	/**
	 * Resolves the app's "app_icon" drawable and "app_name" string by name; getIdentifier yields 0
	 * when a resource is missing, which leaves the title as "".
	 */
	private void sendNotify(int id ,String content, Context context) {

		DWLogger.debug(TAG, "sendNotify 1");

		int appIconRes = android.R.drawable.ic_dialog_info;
		int appNameRes = 0;

		if (null != context) {
			appIconRes = context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName());
			appNameRes = context.getResources().getIdentifier("app_name", "string", context.getPackageName());
		}

		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

		// Without a launch activity there is nothing for the notification to open, so it logs and
		// posts nothing.
		if (null == intent) {
			DWLogger.debug(TAG, "sendNotify err");
			DWLogger.error(TAG, "PushNoti.sendNotify() null intent " + context.getPackageName());
			return;
		}

		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Using id as the request code gives each id its own PendingIntent; FLAG_UPDATE_CURRENT
		// refreshes the extras of an existing one with the same id.
		PendingIntent pIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		String appName = "";
		if (0 != appNameRes) {
			appName = context.getString(appNameRes);
		}
		DWLogger.debug(TAG, "sendNotify 2");
		Bitmap map = BitmapFactory.decodeResource(context.getResources(), appIconRes);
		//播放默认的提示音
		Uri ring = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
			
			DWLogger.debug(TAG, "sendNotify 10");

			Notification n = new Notification(appIconRes, content, System.currentTimeMillis());
			n.defaults = Notification.DEFAULT_SOUND;
			n.flags = Notification.FLAG_AUTO_CANCEL;

            DWLogger.error(TAG, "error run notification.setLatestEventInfo api level is too low!!!!!!");
		} else {
			Notification n = null;
			// Below Jelly Bean the notification comes from getNotification(), otherwise from
			// build(); both builders carry the same settings.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				Notification.Builder builder = new Notification.Builder(context)
				.setAutoCancel(true)
				.setContentTitle(appName)
				.setContentIntent(pIntent)
				.setContentText(content)
				.setSound(ring)
				.setSmallIcon(appIconRes)
				.setWhen(System.currentTimeMillis())
				.setLargeIcon(map);
				DWLogger.debug(TAG, "sendNotify 11");
				n = builder.getNotification();
			} else {
				Notification.Builder builder = new Notification.Builder(context)
				.setAutoCancel(true)
				.setContentTitle(appName)
				.setContentIntent(pIntent)
				.setSound(ring)
				.setContentText(content)
				.setSmallIcon(appIconRes)
				.setWhen(System.currentTimeMillis())
				.setLargeIcon(map);
				DWLogger.debug(TAG, "sendNotify 3");
				n = builder.build();
			}

			if (null != n) {
				NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
				if (null != nm) {
					DWLogger.debug(TAG, "sendNotify 4");
					// Posting under id means a later notification with the same id replaces this
					// one.
					nm.notify(id, n);
				}
			}
		}
	}
	
	/**
	 * Each stored entry is "x|type|time|text", and entries are joined by '^'. Type 2 fires daily
	 * when time equals "HH:mm". Type 3 fires weekly when time equals "week:HH:mm", with Monday=1
	 * to Sunday=7. For example, "1|3|7:20:00|Hi" fires on a Sunday at 20:00.
	 */
	public void pushNotify(int id ,String content, Context context) {
		SharedPreferences sp = context.getSharedPreferences("system_push_prefs", Context.MODE_PRIVATE);
		String str = sp.getString(id+"", "");
		DWLogger.error(TAG, str);
		
		String[] contents = str.split("\\^");
		// Splitting "" still yields one empty element, so the str.length() test is what stops the
		// empty case.
		if(str.length() == 0 || contents.length<=0)
			return;
		
		String Info = "";
		// 周一到周日对应1~7
		int week = 0;
		int calendarDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		// This switch remaps Calendar's days to Monday=1 through Sunday=7.
		switch (calendarDay) {
		case Calendar.MONDAY:
			week = 1;
			break;
		case Calendar.TUESDAY:
			week = 2;
			break;
		case Calendar.WEDNESDAY:
			week = 3;
			break;
		case Calendar.THURSDAY:
			week = 4;
			break;
		case Calendar.FRIDAY:
			week = 5;
			break;
		case Calendar.SATURDAY:
			week = 6;
			break;
		case Calendar.SUNDAY:
			week = 7;
			break;
		}
		
		String hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) +"";
		// Zero-pads single digits to match the stored format, e.g. 9 becomes "09" while 10 stays
		// "10"; week is never padded.
		if(Integer.parseInt(hour)<=9)
			hour = "0"+hour;
		
		String minute = Calendar.getInstance().get(Calendar.MINUTE) + "";
		if(Integer.parseInt(minute)<=9)
			minute = "0"+minute;

		for (int i = 0; i < contents.length; i++) {
			Info = contents[i];
			String[] infos = Info.split("\\|");
			
			// The first field is parsed only as a check: a non-integer there throws
			// NumberFormatException and ends the whole call.
			Integer.parseInt(infos[0]);
			int type = Integer.parseInt(infos[1]);
			String time = infos[2];
			String cnt = infos[3];
			
			switch (type) {
			case 2:
				if(time.equals(hour+":"+minute)){
					sendNotify(id, cnt,context);
				}
				break;
			case 3:
				time =infos[2];
				cnt = infos[3];
				if(time.equals(week + ":" + hour + ":" + minute)){
					sendNotify(id, cnt,context);
				}
				break;
			}
		}
	}
	
}
