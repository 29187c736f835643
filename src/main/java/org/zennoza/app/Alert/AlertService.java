/*
 * Polls the alert endpoint once a minute while the service lives and turns each alert it has not
 * seen before into a notification plus a repeating alarm sound. onCreate prepares the preferences,
 * channel and Volley queue, then schedules the first poll one interval later. The poll runnable
 * reposts itself after each check, whether or not the last request has answered. Ids already shown
 * are kept as a string set in the "user" preferences, so an alert is shown once even across
 * restarts. The static player is shared by the sound scheduling, the stop action in onStartCommand
 * and onDestroy.
 */
package org.zennoza.app.Alert;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.zennoza.app.Constants.API;
import org.zennoza.app.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertService extends Service {

    /**
     * One minute in milliseconds. It is both the delay before the first poll and the gap between
     * polls.
     */
    private static final long INTERVAL = 60000;
    private static final String CHANNEL_ID = "CHANNEL_ID";

    private SharedPreferences userPref;
    private static final String PREF_SEEN_ANNOUNCEMENTS = "seen_announcements";
    private static MediaPlayer mediaPlayer;
    private RequestQueue requestQueue;
    /**
     * Created on the thread running onCreate, which is the main thread, so polls, sound starts and
     * the final release all run there; removing its callbacks in onDestroy cancels every one of
     * them.
     */
    private Handler handler = new Handler();
    private final Runnable checkForAlertRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d("AlertService", "Checking for new alerts...");
            checkForNewAlerts();
            // Reposting from inside run keeps the loop going. The delay counts from the moment the
            // request is queued, not from its answer.
            handler.postDelayed(this, INTERVAL);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        userPref = getSharedPreferences("user", MODE_PRIVATE);
        createNotificationChannel();
        requestQueue = Volley.newRequestQueue(this);
        // The first check runs one interval after creation, not immediately.
        handler.postDelayed(checkForAlertRunnable, INTERVAL);
        Log.d("AlertService", "Service created");
    }

    private void checkForNewAlerts() {

        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }

        StringRequest stringRequest = new StringRequest(
                Request.Method.GET,
                API.alert_collector,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            // A missing "success" key throws JSONException and is logged like
                            // unparseable text. A false value ends handling without a log.
                            if (jsonResponse.getBoolean("success")) {
                                Object alertsObj = jsonResponse.get("alerts");
                                // The server may send a single alert object or an array of them.
                                // Any other type under "alerts" is ignored.
                                if (alertsObj instanceof JSONObject) {
                                    JSONObject notificationObj = (JSONObject) alertsObj;
                                    showNotificationIfNew(notificationObj);
                                } else if (alertsObj instanceof JSONArray) {
                                    JSONArray alertsArray = (JSONArray) alertsObj;
                                    // An element that is not an object throws here and skips the
                                    // rest of this poll's items. Missing fields inside an item are
                                    // caught per item in showNotificationIfNew.
                                    for (int i = 0; i < alertsArray.length(); i++) {
                                        JSONObject notificationObj = alertsArray.getJSONObject(i);
                                        showNotificationIfNew(notificationObj);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            Log.e("AlertService", "Error parsing JSON response: " + e.getMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("AlertService", "Volley error: " + error.getMessage());
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                // The token is read each time Volley asks for headers, so a token stored after the
                // poll was scheduled is still picked up.
                String authToken = userPref.getString("token", "");
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + authToken);
                return headers;
            }
        };

        // Each attempt waits 10 s, and the single retry 20 s, so a silent server ends the request
        // well before the next poll.
        stringRequest.setRetryPolicy(
                new DefaultRetryPolicy(
                        10000,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
        );

        requestQueue.add(stringRequest);
    }

    private void showNotificationIfNew(JSONObject notificationObj) {
        try {
            String id = notificationObj.getString("id");
            // The item is shown before it is marked, so an item without title or message throws
            // before being stored and is tried again on the next poll. For example, an id with a
            // title but no message is logged every minute and never stored.
            if (!isAnnouncementSeen(id)) {
                showNotification(notificationObj.getString("title"), notificationObj.getString("message"), id);
                // apply writes to disk in the background but updates the in-memory preferences at
                // once, so a duplicate id later in the same array already counts as seen.
                markAnnouncementAsSeen(id);
            }
        } catch (JSONException e) {
            Log.e("AlertService", "Error parsing announcement: " + e.getMessage());
        }
    }


    private boolean isAnnouncementSeen(String id) {
        // Until the first alert is stored the default empty set is returned, so every id counts as
        // new.
        Set<String> seenAnnouncements = userPref.getStringSet(PREF_SEEN_ANNOUNCEMENTS, new HashSet<>());
        return seenAnnouncements.contains(id);
    }

    private void markAnnouncementAsSeen(String id) {
        // Copy the stored set: the instance returned by SharedPreferences must not be modified
        Set<String> seenAnnouncements = new HashSet<>(userPref.getStringSet(PREF_SEEN_ANNOUNCEMENTS, new HashSet<>()));
        seenAnnouncements.add(id);
        SharedPreferences.Editor editor = userPref.edit();
        editor.putStringSet(PREF_SEEN_ANNOUNCEMENTS, seenAnnouncements);
        editor.apply();
    }

    private void showNotification(final String title, final String message, final String notificationId) {

        NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (mgr == null) {
            return;
        }

        Intent stopSoundIntent = new Intent(this, NotificationActionReceiver.class);
        stopSoundIntent.setAction("STOP_ALARM_SOUND");
        stopSoundIntent.putExtra("notificationId", notificationId);

        // Using the id's hash as request code gives one PendingIntent per alert, and
        // FLAG_UPDATE_CURRENT refreshes its extras when the same id comes back. Tapping the
        // notification and pressing Stop send the same broadcast.
        PendingIntent stopSoundPendingIntent = PendingIntent.getBroadcast(this, notificationId.hashCode(), stopSoundIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(stopSoundPendingIntent)
                .addAction(R.drawable.ic_stop, "Stop", stopSoundPendingIntent);

        // The same hash is the notification id, so an id already on screen is replaced rather than
        // shown twice.
        int notificationIdHash = notificationId.hashCode();
        mgr.notify(notificationIdHash, builder.build());

        // Every new notification starts the alarm again, cutting off any sound still running.
        playAlarmSound();
    }

    /**
     * Static so it can be called without a service instance, and a no-op when nothing plays.
     * Setting the field to null is what makes pending starts and the scheduled release skip.
     */
    public static void stopCustomSound() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void playAlarmSound() {

        Uri sound = Uri.parse("android.resource://" + getPackageName() + "/raw/alert_sound");

        // A sound still playing for an earlier alert is stopped and released first. create()
        // returns null when the resource cannot be prepared. In that case no sound is scheduled.
        stopCustomSound();
        mediaPlayer = MediaPlayer.create(this, sound);
        // The scheduled starts and the release act only while this player is still the current one.
        final MediaPlayer player = mediaPlayer;
        if (mediaPlayer != null) {

            for (int i = 0; i < 10; i++) {
                // Play i starts at i × (duration + 1000) ms, so each play is followed by a
                // one-second gap. With a 3000 ms clip the starts fall at 0, 4000, 8000 … 36000 ms.
                int delay = i * 1000;
                delay += i * mediaPlayer.getDuration();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Skips when the sound was stopped or replaced, or a play is still
                        // running.
                        if (mediaPlayer == player && !mediaPlayer.isPlaying()) {
                            // A player that has finished is in the completed state, and start()
                            // plays it again from the beginning.
                            mediaPlayer.start();
                        }
                    }
                }, delay);
            }

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // Runs ten periods after scheduling, e.g. at 40000 ms for a 3000 ms clip,
                    // after the last play started at 36000 ms has ended.
                    if (mediaPlayer == player) stopCustomSound();
                }
            }, 10L * (mediaPlayer.getDuration() + 1000));
        }

    }

    private void createNotificationChannel() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            CharSequence name = "Notification";
            String description = "Notification Description";
            // From Android 8 the channel importance, not the builder's PRIORITY_MAX, decides how
            // intrusive the notification is.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);

            channel.setDescription(description);

            NotificationManager mgr = getSystemService(NotificationManager.class);
            // Creating a channel whose id already exists leaves its importance unchanged, so
            // running this on every onCreate keeps any setting the user changed.
            if (mgr != null) mgr.createNotificationChannel(channel);
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system recreates this sticky service, hence the check. Other
        // actions only keep the service running.
        if (intent != null && intent.getAction() != null && intent.getAction().equals("STOP_ALARM_SOUND")) {
            stopCustomSound();
        }
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and restarts polling.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopCustomSound();
        // Cancels the poll loop and any scheduled sound starts or release before the queue's
        // dispatchers are stopped.
        handler.removeCallbacksAndMessages(null);
        requestQueue.stop();
    }

}
