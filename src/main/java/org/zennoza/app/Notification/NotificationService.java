/*
 * Polls for new notifications in a loop on the main-thread Handler. onCreate creates the channel,
 * takes the shared queue and schedules the first run. The runnable checks and then reposts itself,
 * and onDestroy removes it to end the loop. Each check sends a GET with the token read at that
 * moment, and hands every returned item to showNotification. That posts it under the server's id,
 * with an action that opens the notification list and a Dismiss action.
 */
package org.zennoza.app.Notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.android.volley.RequestQueue;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.zennoza.app.Alert.CancelNotificationReceiver;
import org.zennoza.app.Constants.API;
import org.zennoza.app.R;
import org.zennoza.app.VolleySingleton;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Polls the new-notifications endpoint once per INTERVAL and posts each notification it returns as
 * a system notification. The server returns each notification once, so nothing is remembered here.
 */
public class NotificationService extends Service {

    /**
     * 60000 ms, so one poll per minute.
     */
    private static final long INTERVAL = 60000;
    private static final String CHANNEL_ID = "NOTIFICATION_CHANNEL_ID";

    private SharedPreferences userPref;
    private RequestQueue requestQueue;
    /**
     * A Handler made with no arguments uses the looper of the thread that creates it. Here that is
     * the service's main thread.
     */
    private Handler handler = new Handler();
    private final Runnable checkForNotificationRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d("NotificationService", "Checking for new notifications...");
            checkForNewNotifications();
            // The next run is scheduled whatever the request's outcome, and without waiting for
            // its response, so a slow reply can overlap the next poll.
            handler.postDelayed(this, INTERVAL);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        userPref = getSharedPreferences("user", MODE_PRIVATE);
        createNotificationChannel();
        requestQueue = VolleySingleton.getInstance(this).getRequestQueue();
        // As in AlertService, the first check runs one INTERVAL after creation.
        handler.postDelayed(checkForNotificationRunnable, INTERVAL);
        Log.d("NotificationService", "Service created");
    }

    private void checkForNewNotifications() {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, API.check_new_notification, response -> {
            try {
                JSONObject jsonResponse = new JSONObject(response);
                // A success of false posts nothing.
                if (jsonResponse.getBoolean("success")) {
                    JSONArray notifications = jsonResponse.getJSONArray("notifications");
                    for (int i = 0; i < notifications.length(); i++) {
                        JSONObject notificationObj = notifications.getJSONObject(i);
                        // A missing id, title or message throws, so the items after it in that
                        // array are not posted on this poll.
                        showNotification(notificationObj.getInt("id"), notificationObj.getString("title"), notificationObj.getString("message"));
                    }
                }
            } catch (JSONException e) {
                Log.e("NotificationService", "Error parsing JSON response: " + e.getMessage());
            }
        }, error -> Log.e("NotificationService", "Volley error: " + error.getMessage())) {
            @Override
            public Map<String, String> getHeaders() {
                // Read on every poll, so a token cleared by logout is sent as an empty one.
                String authToken = userPref.getString("token", "");
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + authToken);
                return headers;
            }
        };

        // No retry policy is set, so Volley's default applies.
        requestQueue.add(stringRequest);
    }

    /**
     * Posted under the notification's own id, which the Dismiss action hands to
     * CancelNotificationReceiver.
     */
    private void showNotification(int notificationId, String title, String message) {
        NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (mgr == null) {
            // Without a NotificationManager nothing is posted for this item.
            return;
        }

        Intent openIntent = new Intent(this, ActivityNotification.class);
        // NEW_TASK is needed to start an activity from outside an activity. CLEAR_TOP closes any
        // screens above an existing notifications screen.
        openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Using the notification id as the request code gives each notification its own
        // PendingIntent. Reposting the same id updates the extras through FLAG_UPDATE_CURRENT.
        // Android 12 and later require a mutability flag.
        PendingIntent openPendingIntent = PendingIntent.getActivity(this, notificationId, openIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent dismissIntent = new Intent(this, CancelNotificationReceiver.class);
        dismissIntent.setAction("CANCEL_NOTIFICATION");
        dismissIntent.putExtra("notificationId", notificationId);
        // This shares its request code with the open intent but is a broadcast rather than an
        // activity, so the two do not collide.
        PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(this, notificationId, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(openPendingIntent)
                .addAction(R.drawable.ic_notification, "Dismiss", dismissPendingIntent);

        // Posting an id that is already shown replaces that notification. setAutoCancel removes it
        // when its body is tapped.
        mgr.notify(notificationId, builder.build());
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 the channel's importance governs sound and display. The PRIORITY_HIGH
            // set on the builder only acts on older versions.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Notifications for the collector");
            NotificationManager mgr = getSystemService(NotificationManager.class);
            if (mgr != null) mgr.createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system recreate the service after killing it, and onCreate then
        // schedules polling again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending run, ending the loop. Requests already queued still
        // deliver their responses.
        handler.removeCallbacksAndMessages(null);
    }
}
