/*
 * Schedules alarms through AlarmManager that later broadcast to the nested receiver, which posts a
 * status-bar notification with the scheduled message. scheduleLocalNotification works out the
 * first fire time from a category code and two numbers, drops one-shot times already past, and
 * keys each alarm by the caller's id. cancelAllLocalNotifications rebuilds alarms with the same
 * ids to cancel them, then clears shown notifications. The receiver reads the category and message
 * extras written by the scheduler. Both static methods need MainActivity.getInstance() to return a
 * live activity.
 */
package jp.dorrovel.planetofgreen;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Calendar;

public class LocalNotification {

    /**
     * Extra keys shared by the scheduler, which writes them, and the receiver, which reads them
     * back.
     */
    private static final String LocalNotificationIntentIdentifierKey = "Identifier";
    private static final String LocalNotificationIntentMessageKey = "Message";
    private static final String TAG = "LocalNotification";
    private static final String LocalNotificationChannelId = "LocalNotification";

    /**
     * Category codes accepted by scheduleLocalNotification; any other value makes it return
     * without scheduling.
     */
    private static final int LocalNotificationCategoryTime = 0;
    private static final int LocalNotificationCategoryLast = 1;
    private static final int LocalNotificationCategoryDaily = 2;
    private static final int LocalNotificationCategoryWeekly = 3;
    private static final int LocalNotificationCategoryMonthly = 4;

    /**
     * Intervals in days. The monthly value of 30 drives the repeat period, but its first catch-up
     * step adds a calendar month instead.
     */
    private static final int NotificationIntervalDay = 1;
    private static final int NotificationIntervalWeek = 7;
    private static final int NotificationIntervalMonth = 30;

    /**
     * ローカルプッシュ
     *
     * @param category カテゴリ
     * @param id       通知ID
     * @param date     カテゴリ毎日付パラメータ
     * @param hour     カテゴリ毎時刻パラメータ
     * @param message  メッセージ
     */
    public static void scheduleLocalNotification(int category, int id, long date, long hour, String message) {

        // An empty message schedules nothing; a null message throws NullPointerException here.
        if (message.length() <= 0) {
            return;
        }

        Context mainContext = MainActivity.getInstance().getApplicationContext();

        // Now is read once so that the calendar base and the past-time check at the end use the
        // same instant.
        long nowMillis = System.currentTimeMillis();
        Calendar notificationCalendar = Calendar.getInstance();
        notificationCalendar.setTimeInMillis(nowMillis);
        boolean isRepeat = false;
        int interval = 0;

        switch (category) {
            case LocalNotificationCategoryTime:
                // date is seconds since the epoch, so 60 becomes 60,000 ms; hour is ignored.
                notificationCalendar.setTimeInMillis(date * 1000);
                break;
            case LocalNotificationCategoryLast:
                // date is a day offset from today and hour the hour of day, so date 3 and hour 9
                // give 09:00:00 three days from now.
                notificationCalendar.add(Calendar.DATE, (int) date);
                notificationCalendar.set(Calendar.HOUR_OF_DAY, (int) hour);
                notificationCalendar.set(Calendar.MINUTE, 0);
                notificationCalendar.set(Calendar.SECOND, 0);
                break;
            case LocalNotificationCategoryDaily:
                // Daily uses date as the hour of day and ignores hour.
                notificationCalendar.set(Calendar.HOUR_OF_DAY, (int) date);
                notificationCalendar.set(Calendar.MINUTE, 0);
                notificationCalendar.set(Calendar.SECOND, 0);
                isRepeat = true;
                interval = NotificationIntervalDay;
                break;
            case LocalNotificationCategoryWeekly:
                // date takes Calendar's day-of-week values (1 is Sunday, 7 is Saturday) within the
                // current week, so the result may fall before now.
                notificationCalendar.set(Calendar.DAY_OF_WEEK, (int) date);
                notificationCalendar.set(Calendar.HOUR_OF_DAY, (int) hour);
                notificationCalendar.set(Calendar.MINUTE, 0);
                notificationCalendar.set(Calendar.SECOND, 0);
                isRepeat = true;
                interval = NotificationIntervalWeek;
                break;
            case LocalNotificationCategoryMonthly:
                // date is the day of the current month.
                notificationCalendar.set(Calendar.DATE, (int) date);
                notificationCalendar.set(Calendar.HOUR_OF_DAY, (int) hour);
                notificationCalendar.set(Calendar.MINUTE, 0);
                notificationCalendar.set(Calendar.SECOND, 0);
                isRepeat = true;
                interval = NotificationIntervalMonth;
                break;
            default:
                return;
        }

        // A time at or before now moves one interval ahead for repeating categories; for example,
        // daily hour 8 called at 10:00 becomes 08:00 tomorrow. A past one-shot time schedules
        // nothing.
        if (notificationCalendar.getTimeInMillis() <= nowMillis) {
            if (isRepeat) {

                switch (interval) {
                    case NotificationIntervalDay:
                        notificationCalendar.add(Calendar.DATE, NotificationIntervalDay);
                        break;
                    case NotificationIntervalWeek:
                        notificationCalendar.add(Calendar.DATE, NotificationIntervalWeek);
                        break;
                    case NotificationIntervalMonth:
                        // Monthly catches up by one calendar month, not 30 days.
                        notificationCalendar.add(Calendar.MONTH, +1);
                        break;
                }
            } else {
                return;
            }
        }

        // The category travels as the identifier extra; id is the request code that
        // cancelAllLocalNotifications uses to find this alarm.
        Intent notificationIntent = new Intent(mainContext, LocalNotificationReceiver.class);
        notificationIntent.putExtra(LocalNotificationIntentIdentifierKey, category);
        notificationIntent.putExtra(LocalNotificationIntentMessageKey, message);

        PendingIntent contentIntent = PendingIntent.getBroadcast(mainContext, id, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) MainActivity.getInstance().getSystemService(Context.ALARM_SERVICE);

        if (isRepeat) {
            // The interval in days becomes milliseconds, so 7 gives 604,800,000 ms; monthly
            // therefore repeats every fixed 30 days after the first firing.
            am.setRepeating(AlarmManager.RTC_WAKEUP, notificationCalendar.getTimeInMillis(), interval * 24L * 60 * 60 * 1000, contentIntent);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, notificationCalendar.getTimeInMillis(), contentIntent);
        }
    }

    /**
     * ローカルプッシュ解除
     *
     * @param ids 通知ID配列
     */
    public static void cancelAllLocalNotifications(int ids[]) {
        Context mainContext = MainActivity.getInstance().getApplicationContext();
        Intent notificationIntent = new Intent(mainContext, LocalNotificationReceiver.class);
        AlarmManager am = (AlarmManager) MainActivity.getInstance().getSystemService(Context.ALARM_SERVICE);

        // PendingIntent matching ignores extras, so this extra-less intent with the same component
        // and id matches the scheduled one.
        for (int id : ids) {
            //pending intentの呼び出し
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mainContext, id, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
            if (pendingIntent != null) {
                //通知のオフ
                am.cancel(pendingIntent);
                // Cancels the PendingIntent itself as well as its alarm.
                pendingIntent.cancel();
            }
        }

        //Androidステータスバーに表示されている通知を除去
        NotificationManager notificationManager = (NotificationManager) MainActivity.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification this app shows, not only those tied to the given ids.
        notificationManager.cancelAll();
    }

    /**
     * Runs when an alarm fires, possibly with no activity alive, so it works only from the
     * supplied context.
     */
    public static class LocalNotificationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String message = intent.getStringExtra(LocalNotificationIntentMessageKey);
            // A missing extra gives 0. The category is used as the notification id, so a new
            // notification replaces a shown one of the same category.
            int identifier = intent.getIntExtra(LocalNotificationIntentIdentifierKey, 0);

            PackageManager pm = context.getPackageManager();

            Intent launchIntent = pm.getLaunchIntentForPackage(context.getPackageName());
            // Tapping opens the app's launch activity; FLAG_CANCEL_CURRENT replaces any earlier
            // request-code-0 PendingIntent.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // From Android 8 a notification is shown only on a channel; creating it again changes nothing.
            NotificationManagerCompat.from(context).createNotificationChannel(new NotificationChannelCompat.Builder(LocalNotificationChannelId, NotificationManagerCompat.IMPORTANCE_DEFAULT).setName(context.getString(R.string.app_name)).build());
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, LocalNotificationChannelId);
            builder.setContentIntent(contentIntent);
            builder.setContentTitle(context.getString(R.string.app_name));
            builder.setContentText(message);
            builder.setTicker(message);
            builder.setSmallIcon(R.mipmap.push_icon);
            // Uses the default sound, vibration and lights; auto-cancel removes the notification
            // once tapped.
            builder.setDefaults(Notification.DEFAULT_ALL);
            builder.setAutoCancel(true);

            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(identifier, builder.build());
        }
    }
}
