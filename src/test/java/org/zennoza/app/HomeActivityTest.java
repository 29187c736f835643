/*
 * Drives the home screen with the collector logged in at a fixed stored location, then checks the
 * shown rows, the backend's tasks, locations and itineraries, and the shared preferences the
 * screen writes. Time on the main looper is advanced in 5 s steps to let the list poll again, and
 * by one hour for the lunch break. Where a test needs to know that a poll has been answered, it
 * listens on the shared Volley queue and removes the listener in finally. The status menu is
 * driven by calling its item listener directly, and each test that changes the default locale
 * restores it.
 */
package org.zennoza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** The accounts list, the location status and starting a task, and HomeActivity's rules. */
public class HomeActivityTest extends AppTestBase {

    /**
     * The login token, used for calls the tests make to the backend on their own.
     */
    private String token;
    /**
     * Kept so a test can pause and resume the screen.
     */
    private ActivityController<HomeActivity> controller;

    /** Logs juan in at (14.56, 121.03): accounts 201, 203, 202 are 0.84, 2.24, 2.31 km away. */
    private HomeActivity startHome() throws Exception {
        token = logIn("juan.delacruz", "collect123");
        // The collector's position is read from these stored strings, which fixes the distances in
        // every test that uses them.
        prefs("location").edit().putString("latitude", "14.5600").putString("longitude", "121.0300").commit();
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        // Any child in the list means the first load has been bound.
        waitFor(() -> home.expandableListView.getChildCount() > 0);
        return home;
    }

    /** The shown rows: "borrower | distance". */
    private static List<String> rows(HomeActivity home) {
        List<String> rows = new ArrayList<>();
        ExpandableListView list = home.expandableListView;
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
            // A null convertView inflates a new row from the adapter's current data, so rows(home)
            // needs no layout pass.
            View row = list.getExpandableListAdapter().getGroupView(i, false, null, list);
            rows.add(((TextView) row.findViewById(R.id.accountNameTv)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.accountDistanceTv)).getText());
        }
        return rows;
    }

    private JSONObject task(String id) throws Exception {
        JSONArray tasks = backend.state().getJSONArray("tasks");
        for (int i = 0; i < tasks.length(); i++) {
            // getString also turns a numeric id into text, so ids are compared as strings.
            if (tasks.getJSONObject(i).getString("id").equals(id)) return tasks.getJSONObject(i);
        }
        throw new AssertionError("no task " + id);
    }

    /** The location_status values the backend got from locate/collector, in order. */
    private String postedStatuses() {
        StringBuilder statuses = new StringBuilder();
        try {
            JSONArray locations = backend.state().getJSONArray("locations");
            for (int i = 0; i < locations.length(); i++) {
                statuses.append(locations.getJSONObject(i).getString("location_status"));
            }
        } catch (JSONException e) {
            // Turned into an unchecked error so this method can run inside waitFor, whose
            // BooleanSupplier cannot throw JSONException.
            throw new AssertionError(e);
        }
        return statuses.toString();
    }

    private PopupMenu openStatusMenu(HomeActivity home) {
        home.findViewById(R.id.btnLocationStatus).performClick();
        // The click builds a new popup menu; the latest one is the menu just opened.
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private static void choose(PopupMenu menu, int itemId) {
        // The item listener is called directly with the menu's item, as a tap on that item would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
    }

    @Test
    public void accountsListShowsPendingTasksNearestFirstAndRefreshes() throws Exception {
        HomeActivity home = startHome();
        // Changing task 102's status at the backend takes it out of the pending list; the next
        // poll after 5 s drops it, leaving 2 rows.
        call("collector/updateStatus", token, "task_id", "102");
        idleFor(5000);
        waitFor(() -> rows(home).size() == 2);
        assertEquals(List.of("Andres Bonifacio Reyes | 0.84 KM", "Ramon Cruz Villanueva | 2.24 KM"), rows(home));
        assertEquals("2", ((TextView) home.findViewById(R.id.txtTotalAccounts)).getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.notification_indicator).getVisibility());

        // Marks 102 as the collector's ongoing task, so the refresh below sets it back to pending,
        // clears the flag and lists it again.
        prefs("user").edit().putString("taskID", "102").putBoolean("onGoingTask", true).commit();
        home.findViewById(R.id.btnRefreshList).performClick();
        waitFor(() -> rows(home).size() == 3);
        assertEquals(List.of("Andres Bonifacio Reyes | 0.84 KM", "Ramon Cruz Villanueva | 2.24 KM",
                "Lourdes Garcia Tan | 2.31 KM"), rows(home));
        assertEquals("pending", task("102").getString("status"));
        assertFalse(prefs("user").getBoolean("onGoingTask", true));
    }

    @Test
    public void rescueStatusAsksItineraryIdAndOpensItinerary() throws Exception {
        HomeActivity home = startHome();
        choose(openStatusMenu(home), R.id.locationStatusRescueVs);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView itineraryId = dialog.findViewById(R.id.edtTaskBorrower);
        // Task 105 is finished, so the backend refuses it: the dialog stays open and the status
        // stays Online.
        itineraryId.setText("105"); // a finished task
        dialog.findViewById(R.id.btnItineraryProceed).performClick();
        waitFor(() -> "Not Success".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.isShowing());
        assertEquals("Online", ((TextView) home.findViewById(R.id.btnLocationStatus)).getText().toString());

        itineraryId.setText("106");
        dialog.findViewById(R.id.btnItineraryProceed).performClick();

        Intent[] next = new Intent[1];
        // getNextStartedActivity consumes the intent, so the lambda keeps it in the array for the
        // checks after the wait.
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(ItineraryActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("Started Itinerary Successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("Rescue VS", ((TextView) home.findViewById(R.id.btnLocationStatus)).getText().toString());
        assertEquals("Rogelio Bautista", prefs("itineraries").getString("borrowerName", ""));
        assertEquals("End Rescue VS", prefs("itineraries").getString("statusBtn", ""));
        assertEquals("106", prefs("user").getString("ItineraryID", ""));
        assertEquals("2", prefs("location").getString("locationStatus", ""));
        assertEquals(106, backend.state().getJSONArray("itineraries").getJSONObject(0).getInt("task_id"));
        // the menu's opening posted Online, the rescue posts status 2 with the itinerary's task
        waitFor(() -> postedStatuses().endsWith("2"));
        // The first posted status is 1, from the menu's opening; the last one carries the
        // itinerary's task id.
        JSONArray locations = backend.state().getJSONArray("locations");
        assertEquals("1", locations.getJSONObject(0).getString("location_status"));
        assertEquals("106", locations.getJSONObject(locations.length() - 1).getString("task_id"));
    }

    @Test
    public void startTaskAcceptsItStoresTheAccountAndOpensTask() throws Exception {
        HomeActivity home = startHome();
        ExpandableListView list = home.expandableListView;
        list.expandGroup(0);
        // The expanded child appears below the group row, at index 1 among the list's children,
        // once it is inflated.
        waitFor(() -> list.getChildAt(1).findViewById(R.id.actionButton) != null);
        View child = list.getChildAt(1);
        assertEquals("123 Jupiter St., Bel-Air, Makati City",
                ((TextView) child.findViewById(R.id.accountDetailsTv)).getText().toString());
        child.findViewById(R.id.actionButton).performClick();

        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(TaskActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("accepted", task("101").getString("status"));
        // The distance shown for the task is what is sent as distance travelled when it is
        // accepted.
        assertEquals("0.84", task("101").getString("distance_travelled"));
        assertEquals("101", prefs("user").getString("taskID", ""));
        assertTrue(prefs("user").getBoolean("onGoingTask", false));
        assertEquals("Andres Bonifacio Reyes", prefs("borrowerAccountTask").getString("borrowerName", ""));
        assertEquals("201", prefs("borrowerAccountTask").getString("account_id", ""));
        // contains() checks only the grouped digits and two decimals, whatever comes before them.
        assertTrue(prefs("borrowerAccountTask").getString("formattedTotalBalance", "").contains("47,500.00"));
    }

    @Test
    public void listIsRedrawnOnlyWhenDistancesOrSortOrderChange() throws Exception {
        HomeActivity home = startHome();
        int[] redraws = new int[1];
        home.listViewAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                redraws[0]++;
            }
        });
        // Only locate/borrower requests queued after the listener was added are counted, so a
        // finish counts only for a poll the test saw queued.
        Set<Request<?>> polls = new HashSet<>();
        int[] answered = new int[1];
        RequestQueue.RequestEventListener listener = (request, event) -> {
            if (!request.getUrl().endsWith("locate/borrower")) return;
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) polls.add(request);
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED && polls.contains(request)) answered[0]++;
        };
        RequestQueue queue = VolleySingleton.getInstance(app).getRequestQueue();
        queue.addRequestEventListener(listener);
        try {
            idleFor(5000);
            // With the same data, the answered poll must not notify the adapter's observers.
            waitFor(() -> answered[0] == 1);
            assertEquals("same data, no redraw", 0, redraws[0]);

            // Sort choice 1 lists the farthest first; a new order is one redraw, with no data
            // change.
            home.sortByDropdown.setSelection(1);
            idleFor(5000);
            waitFor(() -> answered[0] == 2);
            assertEquals(1, redraws[0]);
            assertEquals(List.of("Lourdes Garcia Tan | 2.31 KM", "Ramon Cruz Villanueva | 2.24 KM",
                    "Andres Bonifacio Reyes | 0.84 KM"), rows(home));

            // The new position is at one account's spot, so that account shows 0.00 KM; the next
            // poll sees new distances and redraws a second time.
            prefs("location").edit().putString("latitude", "14.5794").putString("longitude", "121.0359").commit();
            idleFor(5000);
            waitFor(() -> answered[0] == 3);
            assertEquals(2, redraws[0]);
            assertEquals(List.of("Lourdes Garcia Tan | 3.52 KM", "Andres Bonifacio Reyes | 3.00 KM",
                    "Ramon Cruz Villanueva | 0.00 KM"), rows(home));
        } finally {
            // The queue is the app-wide singleton, so the listener must not outlive the test.
            queue.removeRequestEventListener(listener);
        }
    }

    @Test
    public void breaksAreTimedBackToOnlineAndOfferedOncePerDay() throws Exception {
        HomeActivity home = startHome();
        PopupMenu menu = openStatusMenu(home);
        MenuItem online = menu.getMenu().findItem(R.id.locationStatusOnline);
        // The current status is checked and disabled, so it cannot be chosen again.
        assertTrue(online.isChecked());
        assertFalse(online.isEnabled());
        assertTrue(menu.getMenu().findItem(R.id.locationStatusLunchBreak).isEnabled());
        choose(menu, R.id.locationStatusLunchBreak);
        TextView status = home.findViewById(R.id.btnLocationStatus);
        assertEquals("Lunch Break", status.getText().toString());
        // Two posts: the menu's opening and the break, which posts status 5.
        waitFor(() -> postedStatuses().length() == 2); // the menu's opening and the break
        assertTrue(postedStatuses().contains("5"));

        controller.pause();
        // One hour less one second: the break still holds. The last second below ends it, so the
        // timer is exactly 3,600,000 ms and keeps running while the screen is paused.
        idleFor(3_600_000 - 1000);
        assertEquals("Lunch Break", status.getText().toString());
        idleFor(1000);
        assertEquals("Online", status.getText().toString());
        assertEquals("Break over, status updated to Online", ShadowToast.getTextOfLatestToast());
        assertEquals("1", prefs("location").getString("locationStatus", ""));
        waitFor(() -> postedStatuses().length() == 3);
        assertTrue(postedStatuses().endsWith("1"));
        controller.resume();

        menu = openStatusMenu(home);
        // Lunch is offered once per day, but the 15-minute break is still offered.
        assertFalse("lunch taken today", menu.getMenu().findItem(R.id.locationStatusLunchBreak).isEnabled());
        assertTrue(menu.getMenu().findItem(R.id.locationStatus15MinutesBreak).isEnabled());

        // Moving the stored lunch date back by 86,400,000 ms, one day, makes the lunch count as
        // yesterday's and offers it again.
        prefs("location").edit().putLong("lunchBreakDate",
                prefs("location").getLong("lunchBreakDate", 0) - 24 * 3600_000L).commit();
        menu = openStatusMenu(home);
        assertTrue("lunch taken yesterday", menu.getMenu().findItem(R.id.locationStatusLunchBreak).isEnabled());
    }

    @Test
    public void unreadableAmountsStartNeitherATaskNorAnItinerary() throws Exception {
        HomeActivity home = startHome();
        JSONArray accounts = backend.state().getJSONArray("accounts");
        accounts.getJSONObject(0).put("principal", JSONObject.NULL); // 201, the nearest task's
        accounts.getJSONObject(5).put("total_balance", JSONObject.NULL); // 206, of Pedro's running task
        ExpandableListView list = home.expandableListView;
        list.expandGroup(0);
        waitFor(() -> list.getChildAt(1).findViewById(R.id.actionButton) != null);
        list.getChildAt(1).findViewById(R.id.actionButton).performClick();
        // A null principal makes the start fail with a toast: the dialog is closed and no activity
        // is started.
        waitFor(() -> "Please Try Again".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Finished URLs let the test wait until the backend has answered fetchTaskId before
        // checking that nothing happened.
        List<String> answered = new ArrayList<>();
        RequestQueue.RequestEventListener listener = (request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) answered.add(request.getUrl());
        };
        RequestQueue queue = VolleySingleton.getInstance(app).getRequestQueue();
        queue.addRequestEventListener(listener);
        try {
            choose(openStatusMenu(home), R.id.locationStatusRescueVs);
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((TextView) dialog.findViewById(R.id.edtTaskBorrower)).setText("106");
            dialog.findViewById(R.id.btnItineraryProceed).performClick();
            waitFor(() -> answered.stream().anyMatch(url -> url.endsWith("fetchTaskId")));
            // The dialog stays open and no itinerary is opened, because the running task's account
            // has a null total balance.
            assertTrue(dialog.isShowing());
            assertNull(shadowOf(app).getNextStartedActivity());
        } finally {
            queue.removeRequestEventListener(listener);
        }
    }

    @Test
    public void aRenamedBorrowerIsRedrawnAndACommaLocaleKeepsPolling() throws Exception {
        Locale deviceLocale = Locale.getDefault();
        // The German locale writes decimals with a comma; the rows below still show a point, and
        // the list keeps updating from the polls.
        Locale.setDefault(Locale.GERMANY);
        try {
            HomeActivity home = startHome();
            // Only the name changes, not the distances; the next poll still redraws the row with
            // the new name.
            backend.state().getJSONArray("borrowers").getJSONObject(0).put("borrower_name", "Andres B. Reyes");
            idleFor(5000);
            waitFor(() -> rows(home).get(0).startsWith("Andres B. Reyes"));
            assertEquals(List.of("Andres B. Reyes | 0.84 KM", "Ramon Cruz Villanueva | 2.24 KM",
                    "Lourdes Garcia Tan | 2.31 KM"), rows(home));
        } finally {
            // Restored even on failure, so later tests keep the original locale.
            Locale.setDefault(deviceLocale);
        }
    }
}
