/*
 * Drives ItineraryActivity under Robolectric against the test backend. startItinerary logs in,
 * fetches task 106 through the API and seeds the user, location and itinerary preferences that the
 * activity reads during setup. locations() reads the backend's stored location posts and
 * homeStarted() checks the next started activity, so each test waits on a visible side effect
 * instead of a fixed delay. One test ends the itinerary with its button; the other ends the task
 * from another session and watches the activity's repeated checkTaskId requests notice it.
 */
package org.zennoza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

public class ItineraryActivityTest extends AppTestBase {

    /** Juan rescues on Pedro's running task 106: stores what HomeActivity stores after api/fetchTaskId. */
    private ActivityController<ItineraryActivity> startItinerary() throws Exception {
        // The token authenticates the fetchTaskId call, and collector_id 1 is the id
        // LoginActivityTest sees stored for this same login.
        String token = logIn("juan.delacruz", "collect123");
        JSONObject answer = call("fetchTaskId", token, "task_id", "106", "collector_id", "1");
        JSONObject borrower = answer.getJSONObject("borrower");
        JSONObject account = answer.getJSONObject("account");
        // ItineraryID and taskID both hold 106 and onGoingItinerary is true; the first test
        // asserts that ending the itinerary turns this flag false.
        prefs("user").edit().putString("ItineraryID", "106").putString("taskID", "106")
                .putBoolean("onGoingItinerary", true).commit();
        // The current fix goes in as strings, and the distance text asserted later is measured
        // from this point; locationStatus 2 is what the first post must carry.
        prefs("location").edit().putString("latitude", "14.5547").putString("longitude", "121.0244")
                .putString("speed", "0").putString("locationStatus", "2").commit();
        // Name, reference and coordinates come from the fetched answer, so the shown texts follow
        // the backend data rather than literals here; coordinates are narrowed to float.
        prefs("itineraries").edit().putString("borrowerName", borrower.getString("borrower_name"))
                .putString("ref_num", account.getString("reference_number"))
                .putString("borrowerAddress", borrower.getString("address"))
                .putFloat("itineraryLatitude", (float) account.getDouble("latitude"))
                .putFloat("itineraryLongitude", (float) account.getDouble("longitude"))
                .putString("statusBtn", "End Rescue VS").commit();
        // setup() runs create, start and resume, so the views are filled by the time the
        // controller is returned.
        return Robolectric.buildActivity(ItineraryActivity.class).setup();
    }

    private List<JSONObject> locations() {
        // Every stored location post in backend order, with no filter on its source.
        JSONArray all = backend.state().optJSONArray("locations");
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) list.add(all.optJSONObject(i));
        return list;
    }

    private boolean homeStarted() {
        // peek leaves the intent queued, so a test can later consume it with
        // getNextStartedActivity and then check that no second start followed.
        Intent next = shadowOf(app).peekNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals(HomeActivity.class.getName());
    }

    @Test
    public void endButtonPostsLocationAndReturnsHome() throws Exception {
        ItineraryActivity activity = startItinerary().get();
        assertEquals("Rogelio Bautista", ((TextView) activity.findViewById(R.id.NAME)).getText().toString());
        assertEquals("REF-0206", ((TextView) activity.findViewById(R.id.txtReferenceNumber)).getText().toString());
        // Bel-Air, Makati to 33 Panay Ave., Quezon City
        assertEquals("9.19 Kilometers from your current location",
                ((TextView) activity.findViewById(R.id.txtDistanceOfBorrower)).getText().toString());
        TextView end = activity.findViewById(R.id.btnEndItinerary);
        assertEquals("End Rescue VS", end.getText().toString());

        end.performClick();
        // Two posts are expected, the rescue post and one after the itinerary ends; waiting for
        // both plus the home start avoids racing the request thread.
        waitFor(() -> locations().size() == 2 && homeStarted());
        JSONObject rescue = locations().get(0);
        assertEquals("106", rescue.getString("task_id"));
        assertEquals("2", rescue.getString("location_status"));
        // The post's latitude is exactly the 14.5547 seeded in the location prefs.
        assertEquals(14.5547, rescue.getDouble("latitude"), 1e-9);
        // The itinerary is over: a last post with no task, back Online
        assertEquals("", locations().get(1).getString("task_id"));
        assertEquals("1", locations().get(1).getString("location_status"));
        // The default is true, so reading false proves the flag was actually written.
        assertFalse(prefs("user").getBoolean("onGoingItinerary", true));
        assertTrue(activity.isFinishing());
        // Consumes the home intent that homeStarted only peeked, so the following null proves home
        // was started a single time.
        shadowOf(app).getNextStartedActivity();
        assertNull("home opens once", shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void endsByItselfWhenTheTaskNoLongerRuns() throws Exception {
        // Each finished checkTaskId/106 request is kept; the count says how many checks the
        // activity has made.
        List<Request<?>> checks = new ArrayList<>();
        RequestQueue queue = VolleySingleton.getInstance(app).getRequestQueue();
        RequestQueue.RequestEventListener listener = (request, event) -> {
            // Counting on REQUEST_FINISHED means a check still in flight is not counted yet.
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED && request.getUrl().contains("checkTaskId/106")) {
                checks.add(request);
            }
        };
        queue.addRequestEventListener(listener);
        ActivityController<ItineraryActivity> controller = startItinerary();
        // The first check comes from setup; the task is still running, so home must not open.
        waitFor(() -> checks.size() == 1);
        assertFalse(homeStarted());
        controller.pause().resume(); // e.g. back from the maps app
        // Resuming issues one more check, raising the count to 2.
        waitFor(() -> checks.size() == 2);

        // The task is ended from a second collector's session, outside the activity under test.
        String pedro = call("login", null, "username", "pedro.reyes", "password", "collect789").getString("token");
        assertTrue(call("collector/doneTask", pedro, "task_id", "106", "amount_collected", "0").getBoolean("success"));
        // Advancing the clock 10 seconds lets a later check run; that third check finds the task
        // over and returns to home.
        idleFor(10_000);
        waitFor(() -> checks.size() == 3 && homeStarted());
        // The first stored post still carries task 106.
        assertEquals("106", locations().get(0).getString("task_id"));
        assertTrue(controller.get().isFinishing());
        // The queue comes from VolleySingleton and is shared, so the listener is removed to keep
        // it from counting in later tests.
        queue.removeRequestEventListener(listener);
    }
}
