/*
 * Checks local-notification scheduling through Robolectric's shadow AlarmManager and
 * NotificationManager. The first argument of scheduleLocalNotification selects the kind (0 at an
 * epoch-seconds time, 1 some days ahead at an hour, 2 daily, 3 weekly, 4 monthly), and the tests
 * read it back as the alarm intent's Identifier extra and as the notification id. The second
 * argument is what cancelLocalNotifications is given. Firing an alarm and then idling the main
 * looper posts the notification.
 */
package jp.dorrovel.planetofgreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {

    private static final long DAY = 24L * 60 * 60 * 1000;

    private MainActivity activity;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void launch() throws Exception {
        activity = (MainActivity) AppHost.launch().get();
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * getNextScheduledAlarm removes the alarm it returns, so each call yields the one just
     * scheduled, or null when scheduling was refused.
     */
    private ShadowAlarmManager.ScheduledAlarm schedule(int category, long date, long hour, String message) {
        activity.scheduleLocalNotification(category, 7, date, hour, message);
        return alarms.getNextScheduledAlarm();
    }

    /**
     * Every repeating kind must fire on the hour and in the future; the returned calendar uses the
     * default time zone.
     */
    private static Calendar at(ShadowAlarmManager.ScheduledAlarm alarm) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(0, calendar.get(Calendar.MINUTE));
        assertEquals(0, calendar.get(Calendar.SECOND));
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        return calendar;
    }

    @Test
    public void schedulesOneShotAndRepeatingAlarmsAndSkipsInvalidOnes() {
        // Epoch seconds rather than milliseconds, one hour ahead.
        long inOneHour = System.currentTimeMillis() / 1000 + 3600;
        ShadowAlarmManager.ScheduledAlarm time = schedule(0, inOneHour, 0, "Come back");
        assertEquals(inOneHour * 1000, time.getTriggerAtMs());
        // An interval of 0 means a one-shot alarm.
        assertEquals(0, time.getIntervalMs());

        ShadowAlarmManager.ScheduledAlarm last = schedule(1, 3, 9, "Come back");
        Calendar inThreeDays = Calendar.getInstance();
        inThreeDays.add(Calendar.DATE, 3);
        assertEquals(inThreeDays.get(Calendar.DAY_OF_YEAR), at(last).get(Calendar.DAY_OF_YEAR));
        assertEquals(9, at(last).get(Calendar.HOUR_OF_DAY));

        // The daily kind is expected to take its hour, 8, from the third argument; the fourth is
        // 0.
        ShadowAlarmManager.ScheduledAlarm daily = schedule(2, 8, 0, "Come back");
        assertEquals(8, at(daily).get(Calendar.HOUR_OF_DAY));
        assertEquals(DAY, daily.getIntervalMs());

        ShadowAlarmManager.ScheduledAlarm weekly = schedule(3, Calendar.SUNDAY, 10, "Come back");
        assertEquals(Calendar.SUNDAY, at(weekly).get(Calendar.DAY_OF_WEEK));
        assertEquals(7 * DAY, weekly.getIntervalMs());

        ShadowAlarmManager.ScheduledAlarm monthly = schedule(4, 1, 0, "Come back");
        assertEquals(1, at(monthly).get(Calendar.DATE));
        // Monthly repeats use a fixed 30-day interval rather than a calendar month.
        assertEquals(30 * DAY, monthly.getIntervalMs());

        // An empty message, an unknown kind (9) and a time one hour in the past (inOneHour - 7200)
        // each schedule nothing.
        assertNull(schedule(0, inOneHour, 0, ""));
        assertNull(schedule(9, inOneHour, 0, "Come back"));
        assertNull(schedule(0, inOneHour - 7200, 0, "Come back"));
    }

    @Test
    public void firedAlarmPostsNotificationThatOpensLauncher() {
        activity.scheduleLocalNotification(2, 7, 8, 0, "The forest grew");
        // peekNextScheduledAlarm leaves the alarm in place; fireAlarm sends its PendingIntent.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();

        // The id is 2, the first argument, not the 7 passed second.
        Notification notification = notifications.getNotification(2);
        assertEquals("GreenPlanet", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("The forest grew", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.mipmap.push_icon, notification.getSmallIcon().getResId());
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel(notification.getChannelId()));
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void cancelRemovesThoseAlarmsAndShownNotifications() {
        activity.scheduleLocalNotification(2, 1, 8, 0, "Daily");
        activity.scheduleLocalNotification(3, 2, Calendar.MONDAY, 8, "Weekly");
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, notifications.size());

        // Cancelling by the second argument 1 should remove that alarm and clear the shown
        // notification.
        activity.cancelLocalNotifications(new int[]{1});
        assertEquals(1, alarms.getScheduledAlarms().size());
        // The weekly alarm remains, carrying Identifier 3.
        assertEquals(3, shadowOf(alarms.getScheduledAlarms().get(0).operation).getSavedIntent().getIntExtra("Identifier", 0));
        assertEquals(0, notifications.size());
    }
}
