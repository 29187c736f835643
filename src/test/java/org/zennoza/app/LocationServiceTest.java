/*
 * Tests LocationService by feeding GPS fixes through Robolectric's LocationManager shadow and
 * reading what the backend stored from locate/collector posts. fix builds a Location a given
 * number of seconds after T0, give delivers it and blocks until exactly one more post is stored,
 * and posted copies the matching backend entries while holding the backend's lock. The tests
 * compare the stored latitude with a KalmanFilter fed the same inputs, check which task id each
 * post carries, check listener removal on destroy, and test the filter's velocity estimate alone.
 */
package org.zennoza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.zennoza.app.Location.LocationService;

public class LocationServiceTest extends AppTestBase {

    /**
     * Fixed base time in milliseconds; fix and the expected filter both offset from it, so their
     * timestamps line up.
     */
    private static final long T0 = 1_718_000_000_000L;

    @Test
    public void fixIsSmoothedIntoPrefsHomeListAndBackend() throws Exception {
        logIn("juan.delacruz", "collect123");
        // The start screen's button is pressed and the test waits for that screen to finish before
        // the service is built.
        StartingActivity starting = Robolectric.buildActivity(StartingActivity.class).setup().get();
        starting.findViewById(R.id.centeredButton).performClick();
        waitFor(starting::isFinishing);
        // startCommand runs onStartCommand, which must post the foreground notification asserted
        // next.
        LocationService service = Robolectric.buildService(LocationService.class, startedService(LocationService.class))
                .create().startCommand(0, 0).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // Heading north along account 201's longitude, then a jump the filter smooths.
        double[] lats = {14.5645, 14.5646, 14.5648};
        // A filter fed the same latitudes and times gives the expected value; the noise 10 /
        // 111320.0 pairs with the accuracy of 10 given to each fix.
        KalmanFilter expectedLat = new KalmanFilter();
        for (int i = 0; i < lats.length; i++) {
            // Fix i is at i * 5 seconds, matching the i * 5000 ms fed to the expected filter.
            give(fix(lats[i], 121.0244, 10, 1.5f, i * 5));
            expectedLat.processMeasurement(lats[i], 10 / 111320.0, T0 + i * 5000L);
        }
        // Each of the three fixes produces exactly one post.
        assertEquals(3, posted().length());

        double storedLat = Double.parseDouble(prefs("location").getString("latitude", ""));
        assertEquals(expectedLat.getPosition(), storedLat, 1e-12);
        // The stored value differs from the last raw latitude, so the fix was smoothed, not
        // copied.
        assertNotEquals(14.5648, storedLat, 1e-9);
        // Longitude and speed are stored as the raw values' strings, with speed 1.5f becoming
        // "1.5".
        assertEquals("121.0244", prefs("location").getString("longitude", ""));
        assertEquals("1.5", prefs("location").getString("speed", ""));
        JSONObject last = posted().getJSONObject(2);
        // The post carries exactly the stored latitude, with zero tolerance.
        assertEquals(storedLat, last.getDouble("latitude"), 0);
        assertEquals(121.0244, last.getDouble("longitude"), 0);
        // "0" is the task id when neither a task nor an itinerary is running, as the next test
        // also shows.
        assertEquals("0", last.getString("task_id"));

        // The home list's distance to account 201 (14.5547, 121.0244) follows the stored fix.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ExpandableListView list = home.findViewById(R.id.listViewAccounts);
        // The list loads asynchronously, so the test waits until its three account groups are
        // present.
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 3);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        String distance = null;
        // Groups are matched by borrower name; distance stays null if none matches, which then
        // fails the assertion.
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            if (adapter.getGroup(i).equals("Andres Bonifacio Reyes")) {
                distance = ((TextView) adapter.getGroupView(i, false, null, list)
                        .findViewById(R.id.accountDistanceTv)).getText().toString();
            }
        }
        // The longitudes match, so the distance comes from the latitude gap of about 0.01 degree
        // between the smoothed fix and the account.
        assertEquals("1.12 KM", distance);

        // The STOP_SERVICE action must make the service stop itself.
        service.onStartCommand(new Intent(app, LocationService.class).setAction("STOP_SERVICE"), 0, 1);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void postsTaskIdOnlyDuringTaskOrItineraryAndStopsListeningWhenDestroyed() throws Exception {
        logIn("juan.delacruz", "collect123");
        ServiceController<LocationService> controller = Robolectric.buildService(LocationService.class).create().startCommand(0, 0);
        // taskID is set, yet the first post still sends "0" because neither onGoingTask nor
        // onGoingItinerary is true.
        prefs("user").edit().putString("taskID", "101").commit();
        give(fix(14.55, 121.02, 10, 0, 0));
        prefs("user").edit().putBoolean("onGoingTask", true).commit();
        give(fix(14.55, 121.02, 10, 0, 5));
        // With onGoingTask cleared, onGoingItinerary alone is enough for the third post to carry
        // 101.
        prefs("user").edit().putBoolean("onGoingTask", false).putBoolean("onGoingItinerary", true).commit();
        give(fix(14.55, 121.02, 10, 0, 10));
        assertEquals("0", posted().getJSONObject(0).getString("task_id"));
        assertEquals("101", posted().getJSONObject(1).getString("task_id"));
        assertEquals("101", posted().getJSONObject(2).getString("task_id"));

        controller.destroy();
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        // After destroy, no location listener may remain registered with the manager.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void velocityFollowsASteadyDrift() {
        KalmanFilter filter = new KalmanFilter();
        double degreesPerSecond = 1e-5;
        // Five readings 5 s apart drift 1e-5 degrees per second, spanning 20 s from 14.55 to
        // 14.5502.
        for (int i = 0; i < 5; i++) {
            filter.processMeasurement(14.55 + degreesPerSecond * 5 * i, 10 / 111320.0, T0 + i * 5000L);
        }
        // Velocity must be within 1% of the drift, and the position within 1e-7 of the last
        // reading.
        assertEquals(degreesPerSecond, filter.getVelocity(), degreesPerSecond * 0.01);
        assertEquals(14.55 + degreesPerSecond * 20, filter.getPosition(), 1e-7);
    }

    private Location fix(double latitude, double longitude, float accuracy, float speed, int seconds) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setSpeed(speed);
        location.setTime(T0 + seconds * 1000L);
        // The realtime clock advances with the wall time, both counted in the same seconds.
        location.setElapsedRealtimeNanos(seconds * 1_000_000_000L);
        return location;
    }

    /** Gives the fix to the GPS and waits until the backend has its post. */
    private void give(Location location) throws InterruptedException {
        // Counting before delivery lets give work whatever posts already exist.
        int before = posted().length();
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        waitFor(() -> posted().length() == before + 1);
    }

    /** What the backend stored from locate/collector. */
    private JSONArray posted() {
        JSONArray posted = new JSONArray();
        // Reads happen under the backend's lock, the same lock NotificationServiceTest takes to
        // edit it.
        synchronized (backend) {
            JSONArray locations = backend.state().optJSONArray("locations");
            for (int i = 0; i < locations.length(); i++) {
                // optString gives an empty source on missing fields, so those entries are skipped
                // rather than throwing.
                if ("locate/collector".equals(locations.optJSONObject(i).optString("source"))) {
                    posted.put(locations.optJSONObject(i));
                }
            }
        }
        return posted;
    }
}
