/*
 * Cancels any pending repeating alarm aimed at NotificationAlarmReceiver and, when notifications
 * are enabled in the default shared preferences, sets it again with an interval chosen from the
 * stored interval preference. With the Wi-Fi-only preference on, the alarm stays cancelled unless
 * the active network is available Wi-Fi. The chosen interval is also written to CacheManager under
 * the same key, where NotificationService reads it to skip runs that come too soon after the last
 * notification. Any exception is logged and not rethrown.
 */
package evtetra.android.hireadroid.notify;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import evtetra.android.hireadroid.utils.CacheManager;

/**
 * Listens for boot intent triggered by system on Android device start. It then
 * sets repeating alarm to process Android notifications.
 * 
 */
public class NotificationBootReceiver extends BroadcastReceiver {
    private static final String TAG = NotificationBootReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, Intent intent) {
        try {
            // set alarm to invoke notification service
            final AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Request code 0 with no flags matches the alarm set below, so cancel removes the
            // earlier one before any early return; disabled notifications or no Wi-Fi therefore
            // leave no alarm at all.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, NotificationAlarmReceiver.class), 0);
            alarmMgr.cancel(pendingIntent);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Defaults to true, so notifications stay on until the user turns them off.
            if (prefs.getBoolean("notify_enabled", true)) {

                String notifyList = prefs.getString(NotificationService.NOTIFY_INTERVAL, "SIX_HOURS");
                boolean wifiOnly = prefs.getBoolean("notify_wifi_only", true);
                if (wifiOnly) {
                    ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (connManager == null) {
                        return;
                    }
                    NetworkInfo wifiNetwork = connManager.getActiveNetworkInfo();
                    if (wifiNetwork == null || !wifiNetwork.isAvailable() || !wifiNetwork.getTypeName().equalsIgnoreCase("WIFI")) {
                        // network is turned off or connected to mobile data
                        Log.d(TAG, "Network is disabled or no Wi-Fi, will not notify");
                        return;
                    }
                }

                // dynamically set alarm frequency to correspond to designated notification list time
                long interval = intervalFromPrefs(notifyList);

                // persist user prefs
                CacheManager.instanceOf(context).putLong(NotificationService.NOTIFY_INTERVAL, interval);
                // The first run is 30 seconds from now on the elapsed-realtime clock, which keeps
                // counting while the device sleeps; the WAKEUP type wakes the device for it.
                long when = SystemClock.elapsedRealtime() + 30000L;
                alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, when, interval, pendingIntent);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to process alarm", e);
        }
    }

    /**
     * Maps the stored preference string to milliseconds. Any unmatched string, including the
     * default "SIX_HOURS", keeps six hours; e.g. "THREE_HOURS" gives 3 × INTERVAL_HOUR =
     * 10,800,000 ms.
     */
    private long intervalFromPrefs(String notifyList) {
        long interval = AlarmManager.INTERVAL_HOUR * 6;
        if (notifyList.equals("HOURLY")) {
            // repeat every hour
            interval = AlarmManager.INTERVAL_HOUR;
        } else if (notifyList.equals("THREE_HOURS")) {
            // repeat every three hours
            interval = AlarmManager.INTERVAL_HOUR * 3;
        } else if (notifyList.equals("TWICE_DAILY")) {
            // repeat twice a day
            interval = AlarmManager.INTERVAL_HALF_DAY;
        } else if (notifyList.equals("DAILY")) {
            // repeat once a day
            interval = AlarmManager.INTERVAL_DAY;
        }
        return interval;
    }
}
