package org.zennoza.app.Alert;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the Stop action (and the tap) of AlertService's notification: silences the alarm and
 * removes the notification, which AlertService posted under the hash of the alert id.
 */
public class NotificationActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent != null && "STOP_ALARM_SOUND".equals(intent.getAction())) {

            AlertService.stopCustomSound();

            String notificationId = intent.getStringExtra("notificationId");
            NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (mgr != null && notificationId != null) mgr.cancel(notificationId.hashCode());
        }
    }
}
