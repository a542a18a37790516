/*
 * Schedules local notifications through AlarmManager and shows them when the alarm broadcast
 * arrives. LocalNotification turns a category and its timing values into a first trigger time. If
 * a repeating time has already passed, it moves it forward, then registers a one-shot or repeating
 * alarm whose intent carries a message identifier and the category. LocalNotificationReceiver
 * resolves that identifier to localized text with stringWithIdentifier and posts it, using the
 * category as the notification ID. UnscheduleLocalNotifications cancels alarms under a fixed set
 * of request codes and clears posted notifications; scheduling and cancelling both go through the
 * MainActivity instance.
 */
package jp.dorrovel.planetofgreen;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import java.util.Calendar;
import java.util.Locale;

public class LocalNotificationManager {
	
    public static final String TAG = "LocalNotification";

	/**
	 * Repeat periods in days; LocalNotification uses them both to choose the roll-forward step
	 * and, converted to milliseconds, as the setRepeating period.
	 */
	public static final int NotificationIntervalDay = 1;
	public static final int NotificationIntervalWeek = 7;
	public static final int NotificationIntervalMonth = 30;
	
	private class LocalNotification {
		int Category;
		String Message;
		int Timing;
		int SubTiming;
	}
    
    /**
     * Category codes passed as the first argument of LocalNotification; Unknown makes it return
     * without scheduling.
     */
    public static final int kLocalNotificationCategoryUnknown = -1;
    public static final int kLocalNotificationCategoryTime 	  = 0;		// USE SECONDS AS INTERVAL
    public static final int kLocalNotificationCategoryLast 	  = 1;		// USE days-hh AS INTERVAL
    public static final int kLocalNotificationCategoryDaily	  = 2;		// USE hh AS INTERVAL
    public static final int kLocalNotificationCategoryWeekly  = 3;		// USE weekday-hh AS INTERVAL
    public static final int kLocalNotificationCategoryMonthly = 4;		// USE dd-hh AS INTERVAL
    
    /**
     * Shared by the scheduling intent and the receiver, which reads the same literal strings.
     */
    public static final String IntentKeyPrimaryKey = "PRIMARY_KEY";
    public static final String IntentKeyMessage = "MESSAGE";
    
	/**
	 * Returns Japanese text only when the default locale equals Locale.JAPAN (language ja and
	 * country JP), so plain ja gets English; an unmatched identifier returns null, and a null
	 * identifier throws NullPointerException from the string switch.
	 */
	public static String stringWithIdentifier(String identifier) {
		Locale l = Locale.getDefault();
		boolean isJp = l.equals(Locale.JAPAN);
		String stringTable = null; 
		switch (identifier) {
		case "MES_NOTIFICATION_DAY_ONE":
			stringTable = isJp ? "ワクセイを、カンサツして、ミましょう。" : "lEt us sEE how thE plaNEt is bEcomEiNG.";
			break;
		case "MES_NOTIFICATION_DAY_THREE":
			stringTable = isJp ? "ナガレボシが、タクサン、アツまって、イます。" : "you havE a lot of shootiNG stARs collEctEd Now.";
			break;
		case "MES_NOTIFICATION_WEEK_ONE":
			stringTable = isJp ? "ワクセイの、リョクカを、ススメましょう。" : "should wE pRocEEd thE GREENiNG of thE plaNEt?";
			break;
		case "MES_NOTIFICATION_WEEK_THREE":
			stringTable = isJp ? "ワクセイを、カガヤクホシに、イタシましょう。" : "lEt thE plaNEt bE a shiNiNG stAR.";
			break;
		case "MES_NOTIFICATION_MONTH_ONE":
			stringTable = isJp ? "アナタの、おモドリを、ココロまちに、してイマス。" : "i am waitiNG foR youR REtuRN to thE plaNEt.";
			break;
		case "MES_NOTIFICATION_MONTH_THREE":
			stringTable = isJp ? "アナタの、おチカラが、ヒツヨウです。" : "i NEEd youR hElp to GREEN thE plaNEt.";
			break;
		case "MES_NOTIFICATION_FULL_MACHINE":
			stringTable = isJp ? "マシーンが、エネルギーを、フルまで、タメました。" : "auto collEctoR has fillEd up thE ENERGy.";
			break;
		case "MES_NOTIFICATION_FULL_METEOR":
			stringTable = isJp ? "ナガレボシが、アツまって、イます。" : "shootiNG stARs wERE collEctEd.";
			break;
		}
		
		return stringTable;
	}
    
	/**
	 * Posts one notification per alarm broadcast; because the ID is the category, a new
	 * notification replaces one of the same category still shown.
	 */
	public static class LocalNotificationReceiver extends BroadcastReceiver {
	 
		@Override
		public void onReceive( Context context, Intent intent ) {
			// A missing extra reaches stringWithIdentifier as null.
			String message = stringWithIdentifier(intent.getStringExtra("MESSAGE")); // identifier is taken here
			// Defaults to 0, the Time category code, when the extra is absent.
			int primary_key = intent.getIntExtra("PRIMARY_KEY", 0); 
			// Tapping opens the app's launcher activity; FLAG_CANCEL_CURRENT replaces any earlier
			// content intent under request code 0 so the newest one is used.
			Intent i=context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			PendingIntent content=PendingIntent.getActivity(context,
					0,
					i,
					PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			Bitmap bigIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.app_icon);

			NotificationCompat.Builder builder=new NotificationCompat.Builder(context);

			builder.setContentIntent(content);
			builder.setContentTitle(context.getString(R.string.app_name));
			builder.setContentText(message);
			builder.setTicker(message);
			builder.setSmallIcon(R.mipmap.push_icon);
			builder.setLargeIcon(bigIcon);
			// DEFAULT_ALL enables default sound, vibration and lights, and auto-cancel removes the
			// notification once tapped.
			builder.setDefaults(Notification.DEFAULT_ALL);
			builder.setAutoCancel(true);

			NotificationManager mgr=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			mgr.notify(primary_key, builder.build());
		}
	}

    /**
     * Returns early when no MainActivity instance exists or the category is Unknown; a one-shot
     * time already past is dropped, while a repeating one moves forward one period.
     */
    public static void LocalNotification(int category, long timing, long subTiming, String message) {
    	MainActivity.LogI(TAG, "LocalNotification(" +category + ", " +timing + ", " +subTiming + ", " +message + ")");
    	
    	if (MainActivity.GetInstance() == null || category == kLocalNotificationCategoryUnknown) 
			return;
		
    	Intent i = new Intent(MainActivity.GetInstance().getApplicationContext(), LocalNotificationReceiver.class);
    	i.putExtra(IntentKeyMessage, message);
    	// The category doubles as the notification ID in the receiver.
    	i.putExtra(IntentKeyPrimaryKey, category);
 
    	Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        
        long currentTime = calendar.getTimeInMillis();
        
		// Only the Last category changes this, to its day count; the others share 0. The same
		// receiver and request code yield the same PendingIntent, so a new alarm under a shared
		// code replaces the earlier one.
		int requestCode = 0;		
		boolean repeat = false;
		int repeatInterval = 0;
	
    	switch (category) {
		case kLocalNotificationCategoryTime:
        	// Example: timing 3600 fires one hour from now; timing 0 or less is not after now, so
        	// the method returns below.
        	calendar.add(Calendar.SECOND, (int)timing);
			break;
		case kLocalNotificationCategoryLast:
			// Example: timing 3, subTiming 20 gives three days from today at 20:00:00 with request
			// code 3.
			calendar.add(Calendar.DATE, (int)timing);
        	calendar.set(Calendar.HOUR_OF_DAY, (int)subTiming);
        	calendar.set(Calendar.MINUTE, 0);
        	calendar.set(Calendar.SECOND, 0);
        	requestCode = (int)timing;
			break;
		case kLocalNotificationCategoryDaily:
        	// Example: timing 9 at 10:30 gives today 9:00, which has passed, so the roll-forward
        	// below makes it tomorrow 9:00.
        	calendar.set(Calendar.HOUR_OF_DAY, (int)timing);
        	calendar.set(Calendar.MINUTE, 0);
        	calendar.set(Calendar.SECOND, 0);
			repeat = true;
			repeatInterval = NotificationIntervalDay;
			break;
		case kLocalNotificationCategoryWeekly:
			// Uses Calendar constants, 1 Sunday to 7 Saturday, within the current week as the
			// default locale defines it; timing 2 gives this week's Monday at subTiming o'clock.
			calendar.set(Calendar.DAY_OF_WEEK, (int)timing);
			calendar.set(Calendar.HOUR_OF_DAY, (int)subTiming);
        	calendar.set(Calendar.MINUTE, 0);
        	calendar.set(Calendar.SECOND, 0);
			repeat = true;
			repeatInterval = NotificationIntervalWeek;
			break;
		case kLocalNotificationCategoryMonthly:
			// Picks the day within the current month; a passed day moves one calendar month ahead,
			// but later repeats use the fixed 30-day period.
			calendar.set(Calendar.DAY_OF_MONTH, (int)timing);
			calendar.set(Calendar.HOUR_OF_DAY, (int)subTiming);
        	calendar.set(Calendar.MINUTE, 0);
        	calendar.set(Calendar.SECOND, 0);
			repeat = true;
			repeatInterval = NotificationIntervalMonth;
			break;
		default:
			break;
		}

    	MainActivity.LogI(TAG, "getTimeInMillis : " +calendar.getTimeInMillis() + ", currentTime : " +currentTime);
    	
        // One step suffices: each repeating case sets a time within the current day, week or
        // month, so adding that period lands after now.
        if (currentTime >= calendar.getTimeInMillis()) {
        	if (!repeat) {
        		return;
        	} else {
        		switch (repeatInterval) {
        		case NotificationIntervalDay:
        			calendar.add(Calendar.DATE, 1);
        			break;
        		case NotificationIntervalWeek:
        			calendar.add(Calendar.DATE, 7);
        			break;
        		case NotificationIntervalMonth:
        			calendar.add(Calendar.MONTH, 1);
        			break;
        		}
        	}
        }
    	
		AlarmManager am = (AlarmManager)MainActivity.GetInstance().getSystemService(Context.ALARM_SERVICE);
		
		PendingIntent sender = PendingIntent.getBroadcast(MainActivity.GetInstance().getApplicationContext(), requestCode, i, PendingIntent.FLAG_IMMUTABLE);
		
		if (repeat) {
			// The long cast avoids int overflow: 30 days is 30×1000×86400 = 2,592,000,000 ms,
			// above Integer.MAX_VALUE, while one day is 86,400,000.
			long interval = ((long) repeatInterval * 1000) * (24 * 60 * 60);
			// RTC_WAKEUP counts wall-clock time and wakes the device to deliver.
			am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), interval, sender);
		} else {
			am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
		}
    }
    
	/**
	 * Rebuilds PendingIntents matching scheduled ones by receiver class and request code, since
	 * extras do not affect matching, then removes all posted notifications; needs a MainActivity
	 * instance.
	 */
	public static void UnscheduleLocalNotifications() {
		AlarmManager am = (AlarmManager)MainActivity.GetInstance().getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(MainActivity.GetInstance().getApplicationContext(), LocalNotificationReceiver.class);

		// request codes that scheduled notifications may have used
		int[] requestCodes = { 0, 1, 3, 7, 21, 30, 90 };

		for (int j = 0; j < requestCodes.length; j++) {
			// getBroadcast creates a PendingIntent when none exists, so each listed code can be
			// cancelled without checking first.
			PendingIntent sender = PendingIntent.getBroadcast(MainActivity.GetInstance().getApplicationContext(), requestCodes[j], i, PendingIntent.FLAG_IMMUTABLE);

			// am.cancel drops the alarm; sender.cancel also invalidates the PendingIntent itself.
			am.cancel(sender);
			sender.cancel();
		}

		NotificationManager mgr=(NotificationManager)MainActivity.GetInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		mgr.cancelAll();
	}
    
}
