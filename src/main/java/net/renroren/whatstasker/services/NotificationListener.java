/*
 * For each posted notification from the com.whatsapp package, starts a MessageQueryTask with the
 * stored sqlite path, cancelling any task still running. While the service lives it also keeps an
 * inexact repeating wakeup alarm that broadcasts to VacuumReceiver, first one hour after creation
 * and then every 12 hours. onDestroy cancels that alarm.
 */
package net.renroren.whatstasker.services;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.concurrent.atomic.AtomicInteger;

import net.renroren.whatstasker.receivers.VacuumReceiver;
import net.renroren.whatstasker.MessageQueryTask;
import net.renroren.whatstasker.WhatsTaskerUtils;

/**
 * The NotificationListener service responsible for querying for new received messages on Android
 * 4.3 up
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotificationListener extends NotificationListenerService {

	/**
	 * Static, so it is shared across instances, and holds the latest task so the next notification
	 * can cancel it.
	 */
	private static MessageQueryTask notificationTask;

	private AtomicInteger requestCounter;

	private PendingIntent vacuumIntent;
	private String sqlitePath;

	/**
	 * Default constructor of NotificationListener
	 */
	public NotificationListener() {
		super();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Read once at creation, falling back to a plain "sqlite3" when no path has been stored.
		sqlitePath = WhatsTaskerUtils.getStringPreference(getApplicationContext(),
				"SQLITE_PATH", "sqlite3");
		requestCounter = new AtomicInteger(0);
		final Intent intent = new Intent(getApplicationContext(),
				VacuumReceiver.class);
		vacuumIntent = PendingIntent.getBroadcast(getApplicationContext(), 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		final AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR,
				AlarmManager.INTERVAL_HOUR * 12, vacuumIntent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (vacuumIntent != null) {
			final AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
			alarmManager.cancel(vacuumIntent);
		}
	}

	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		// From package?
		if (!sbn.getPackageName().equalsIgnoreCase("com.whatsapp"))
			return;
		int requestId;
		// cancel(true) returns true only when the previous task could still be cancelled. The
		// counter then keeps growing; otherwise it restarts at 1. Example: three quick
		// notifications give ids 1, 2 and 3, and one after the last task finished gives 1 again.
		if (notificationTask != null && notificationTask.cancel(true)) {
			requestId = requestCounter.addAndGet(1);
		} else {
			requestCounter.set(1);
			requestId = 1;
		}
		notificationTask = new MessageQueryTask(getApplicationContext(), sqlitePath);
		notificationTask.execute(requestId);
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
		// Not used

	}

}
