/*
 * Drives push-notification scheduling through SdkWrapper under Robolectric and checks what reaches
 * the shadow AlarmManager, the shadow NotificationManager and the "system_push_prefs" preferences.
 * The static helpers read those three stores. Each test starts the host, schedules or delivers a
 * push, and then idles the looper so the queued work has run. It then checks the alarm's type,
 * interval and trigger time, the stored records and the shown notifications.
 */
package com.talletra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

	private static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE));
	}

	/**
	 * Finds an alarm by its PendingIntent's request code rather than by time order, because
	 * several alarms are pending at once; returns null when none matches.
	 */
	private static ScheduledAlarm alarm(int requestCode) {
		for (ScheduledAlarm a : alarms().getScheduledAlarms()) {
			if (shadowOf(a.operation).getRequestCode() == requestCode) {
				return a;
			}
		}
		return null;
	}

	private static List<Notification> notifications() {
		return shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private static SharedPreferences prefs() {
		return Host.app().getSharedPreferences("system_push_prefs", Context.MODE_PRIVATE);
	}

	/**
	 * Today's local midnight with milliseconds zeroed, the base from which the expected trigger
	 * times are measured.
	 */
	private static long midnight() {
		Calendar c = Calendar.getInstance();
		c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	@Test
	public void onceAlarmFiresNotification() {
		Host.start();
		SdkWrapper.addPushNotification("Come back", 20, 30, 15, 0);
		Host.idle();
		ScheduledAlarm a = alarms().peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, a.type);
		assertEquals(0, a.interval);
		// local midnight (plus the current milliseconds, which set() keeps) + 20:30:15
		long late = a.triggerAtTime - midnight() - (20 * 3600 + 30 * 60 + 15) * 1000L;
		assertTrue("offset " + late, late >= 0 && late < 1000);
		alarms().fireAlarm(a);
		Host.idle();
		Notification n = notifications().get(0);
		assertEquals("Game", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Come back", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void otherActionShowsNothing() {
		Host.start();
		// An action other than the receiver's own must be ignored, even with a "content" extra
		// present.
		new PushNotificationReceiver().onReceive(Host.app(), new Intent("com.dw.OtherAction").putExtra("content", "x"));
		Host.idle();
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void pushNotifyWithoutEntryShowsNothing() {
		Host.start();
		// No alarm was added for this id, so there is no stored entry and nothing should be shown.
		new PushNotificationReceiver().pushNotify(130615, "x", Host.app());
		Host.idle();
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void repeatIntervalsMovePassedTimeAndRemove() {
		Host.start();
		// Indexed by repeat type; the loop starts at 1, so index 0 is never read. Types 1, 2, 4
		// and 5 expect a day, a week, an hour and a minute in milliseconds.
		long[] interval = { 0, 86400000L, 604800000L, 964130816L, 3600000L, 60000L };
		for (int type = 1; type <= 5; type++) {
			SdkWrapper.addPushNotification("Daily", 0, 0, 0, type);
			Host.idle();
			// Request codes are 100000 × type, e.g. type 5 gives 500000, which is also the
			// preference key checked below.
			ScheduledAlarm a = alarm(100000 * type);
			assertEquals(interval[type], a.interval);
			// 0:00:00 has passed: moved on by exactly one interval (the minute one stays past)
			long moved = a.triggerAtTime - midnight() - interval[type];
			assertTrue("type " + type + " offset " + moved, moved >= 0 && moved < 1000);
		}
		// a record per alarm, under its id
		assertEquals(5, prefs().getAll().size());
		// The record reads id|type|hour:minute:second|text.
		assertEquals("500000|5|0:0:0|Daily", prefs().getString("500000", ""));
		SdkWrapper.removePushNotifications();
		Host.idle();
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		assertTrue(prefs().getAll().isEmpty());
	}

	@Test
	public void delayedOnceAndRepeat() {
		Host.start();
		long before = System.currentTimeMillis();
		// The delay is in seconds as a float, so 90.5 becomes 90500 ms; the second argument is the
		// repeat type, 0 for once and 4 for hourly.
		SdkWrapper.addPushNotification("Soon", 90.5f, 0);
		SdkWrapper.addPushNotification("Soon", 90.5f, 4);
		Host.idle();
		long after = System.currentTimeMillis();
		List<ScheduledAlarm> all = alarms().getScheduledAlarms();
		assertEquals(2, all.size());
		for (ScheduledAlarm a : all) {
			assertTrue(a.triggerAtTime >= before + 90500 && a.triggerAtTime <= after + 90500);
		}
		// The record read first must be the type-4 one; its leading id then leads back to its
		// alarm.
		String[] record = prefs().getAll().values().iterator().next().toString().split("\\|");
		assertEquals("4|0|Soon", record[1] + "|" + record[2] + "|" + record[3]);
		assertEquals(3600000L, alarm(Integer.parseInt(record[0])).interval);
		// the once alarm is the other one, not repeating
		assertTrue(all.get(0).interval + all.get(1).interval == 3600000L);
	}
}
