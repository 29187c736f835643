/*
 * Handles the "CANCEL_NOTIFICATION" broadcast: it removes the notification whose int id is in the
 * "notificationId" extra and asks AlertService to stop its alarm.
 */
package org.zennoza.app.Alert;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CancelNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent != null && intent.getAction() != null && intent.getAction().equals("CANCEL_NOTIFICATION")) {

            // Without the extra the id defaults to 0.
            int notificationIdHash = intent.getIntExtra("notificationId", 0);

            NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (mgr != null) mgr.cancel(notificationIdHash);

            Intent stopSoundIntent = new Intent(context, AlertService.class);
            stopSoundIntent.setAction("STOP_ALARM_SOUND");
            // Delivers the stop action to onStartCommand, creating the service first if it is not
            // running.
            context.startService(stopSoundIntent);
        }

    }
}
