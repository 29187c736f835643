/*
 * Tracks the device while started: onCreate registers one listener on both the GPS and the network
 * provider, and only when the fine location permission is granted. The listening flag records
 * this, and onStartCommand uses it to choose between going foreground and stopping. Each fix
 * passes through onNewLocation, which turns the accuracy into degrees, feeds both filters, and
 * writes the filtered coordinates and the raw speed to the "location" preferences.
 * sendLocationToDatabase then reads those values back, together with the task flags from the
 * "user" preferences, and posts them. onDestroy unregisters the listener.
 */
package org.zennoza.app.Location;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.zennoza.app.Constants.API;
import org.zennoza.app.KalmanFilter;
import org.zennoza.app.R;
import org.zennoza.app.VolleySingleton;

/**
 * Foreground service that smooths each location fix, stores it in the "location" preferences and
 * posts it to the locate endpoint. A start with the action "STOP_SERVICE" stops it.
 */
public class LocationService extends Service {

    /**
     * Fixes are asked for at most every 5000 ms, whatever the distance moved.
     */
    private static final long MIN_TIME_MS = 5000;
    /**
     * Metres per degree of latitude. A degree of longitude spans this times the cosine of the
     * latitude.
     */
    private static final double METERS_PER_DEGREE = 111320.0;

    private LocationManager locationManager;
    private RequestQueue requestQueue;
    private SharedPreferences userPref, locationPref;
    /**
     * Becomes true only after both providers are registered, and stays false when the permission
     * is missing.
     */
    private boolean listening;
    // One filter per coordinate; both work in degrees.
    private final KalmanFilter latitudeFilter = new KalmanFilter();
    private final KalmanFilter longitudeFilter = new KalmanFilter();

    /**
     * Only fixes are handled. Provider status and enable or disable events are ignored.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onNewLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        userPref = getSharedPreferences("user", MODE_PRIVATE);
        locationPref = getSharedPreferences("location", MODE_PRIVATE);
        requestQueue = VolleySingleton.getInstance(this).getRequestQueue();
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        // requestLocationUpdates throws a SecurityException without this permission, so the early
        // return skips registration and leaves listening false.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.e("LocationService", "Location permission not granted");
            return;
        }
        // MainActivity lets the user through with either provider on, so both are listened to.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_MS, 0, locationListener, Looper.getMainLooper());
        // A minimum distance of 0 gives a fix each interval even when standing still. Both
        // providers feed the same two filters, on the main thread.
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_MS, 0, locationListener, Looper.getMainLooper());
        listening = true;
        Log.d("LocationService", "Service created");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without the location permission there is nothing to share, and no foreground start.
        if (!listening || (intent != null && "STOP_SERVICE".equals(intent.getAction()))) {
            // stopSelf leads to onDestroy, which removes the listener. START_NOT_STICKY keeps the
            // system from recreating a service that was told to stop.
            stopSelf();
            return START_NOT_STICKY;
        }
        // The ongoing notification goes up under id 2. With START_STICKY, a service killed by the
        // system is recreated with a null intent, which passes the check above, so it comes back
        // in the foreground.
        startForeground(2, createNotification());
        return START_STICKY;
    }

    private void onNewLocation(Location location) {
        // The filters take the accuracy in the unit of their measurement, degrees.
        double accuracyMeters = location.getAccuracy();
        // A 20 m accuracy gives 20 / 111320 ≈ 0.00018 degrees of latitude.
        double latitudeAccuracy = accuracyMeters / METERS_PER_DEGREE;
        // At latitude 60 the cosine is 0.5, so the same 20 m gives 20 / 55660 ≈ 0.00036 degrees of
        // longitude. The divisor shrinks toward the poles.
        double longitudeAccuracy = accuracyMeters / (METERS_PER_DEGREE * Math.cos(Math.toRadians(location.getLatitude())));

        // The fix time, in milliseconds, goes to each filter along with the value and its
        // accuracy.
        latitudeFilter.processMeasurement(location.getLatitude(), latitudeAccuracy, location.getTime());
        longitudeFilter.processMeasurement(location.getLongitude(), longitudeAccuracy, location.getTime());

        // Stored as strings, as every reader of the "location" preferences expects.
        SharedPreferences.Editor editor = locationPref.edit();
        // The filters' positions are stored, not the raw fix. Speed is stored raw, in m/s as
        // Location reports it.
        editor.putString("latitude", String.valueOf(latitudeFilter.getPosition()));
        editor.putString("longitude", String.valueOf(longitudeFilter.getPosition()));
        editor.putString("speed", String.valueOf(location.getSpeed()));
        editor.apply();

        // apply has already updated the in-memory values, so the send reads this fix's
        // coordinates.
        sendLocationToDatabase();
    }

    /**
     * Same fields and token as HomeActivity.sendLocationToDatabase, read from the preferences at
     * call time.
     */
    private void sendLocationToDatabase() {
        boolean onGoingTask = userPref.getBoolean("onGoingTask", false);
        boolean onGoingItinerary = userPref.getBoolean("onGoingItinerary", false);
        // The stored taskID is sent only while a task or an itinerary is ongoing, and "0"
        // otherwise. The flags are read on every fix, so a change made elsewhere applies from the
        // next one.
        String taskID = (onGoingTask || onGoingItinerary) ? userPref.getString("taskID", "0") : "0";

        // This service never writes under_surveilance or locationStatus, so the defaults "0" and
        // "1" are sent until another component stores them.
        String underSurveilance = locationPref.getString("under_surveilance", "0");
        String latitude = locationPref.getString("latitude", "0");
        String longitude = locationPref.getString("longitude", "0");
        String speed = locationPref.getString("speed", "0");
        String locationStatus = locationPref.getString("locationStatus", "1");

        // The response is only logged. A failure is dropped after the retry policy runs out.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, API.locate_api,
                response -> Log.d("LocationService", "Latitude: " + latitude + " Longitude: " + longitude),
                error -> Log.e("LocationService", "Error sending location", error)) {

            @Override
            public Priority getPriority() {
                // HIGH makes Volley take this request ahead of NORMAL ones in the shared queue.
                return Priority.HIGH;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The token is read when Volley builds the headers, not when the request is
                // created.
                String token = userPref.getString("token", "");
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<>();
                params.put("latitude", latitude);
                params.put("longitude", longitude);
                params.put("speed", speed);
                params.put("task_id", taskID);
                params.put("under_surveilance", underSurveilance);
                params.put("location_status", locationStatus);
                return params;
            }
        };

        // The timeout starts at 5 s, and the default multiplier doubles it on each of up to three
        // retries: 5, 10, 20 and 40 s. With fixes every 5 s, sends can overlap.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    private Notification createNotification() {
        String channelId = "location_channel";

        // Channels exist only from API 26. On older versions NotificationCompat ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    channelId, "Location Channel", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Location sharing is on");
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }

        return new NotificationCompat.Builder(this, channelId)
                .setContentTitle("Location sharing is on")
                .setContentText("Your location is being sent")
                .setSmallIcon(R.drawable.ic_notification)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the listener stops fixes from reaching onNewLocation, and with it the posts.
        locationManager.removeUpdates(locationListener);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null allows starting the service only, not binding to it.
        return null;
    }
}
