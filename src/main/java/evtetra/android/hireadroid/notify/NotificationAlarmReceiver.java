/*
 * Relays each alarm broadcast into a start of NotificationService, using the receiver's own
 * context. It keeps no state and ignores the contents of the incoming intent.
 */
package evtetra.android.hireadroid.notify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the repeating alarm that NotificationBootReceiver sets and starts NotificationService.
 */
public class NotificationAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, NotificationService.class));
    }
}
