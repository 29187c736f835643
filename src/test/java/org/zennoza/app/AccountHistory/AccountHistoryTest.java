/*
 * Checks the history screen's two tabs, time records and accounts handled, and the detail screen a
 * row opens, against the backend's seeded data. Tests that need other data append rows to the
 * backend state with add() before building the activity, because the lists load during setup. A
 * listener on the app's shared Volley queue records every queued URL, so a test can count how
 * often a path was fetched. row() lays each list out tall enough that off-screen rows are bound
 * too, and the tests that change the default time zone put it back in finally.
 */
package org.zennoza.app.AccountHistory;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.zennoza.app.AppTestBase;
import org.zennoza.app.R;
import org.zennoza.app.VolleySingleton;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class AccountHistoryTest extends AppTestBase {

    /**
     * URLs of the requests queued during one test, in queue order. JUnit makes a new test instance
     * for each test, so the list starts empty every time.
     */
    private final List<String> asked = new ArrayList<>();
    /**
     * Only the queued event is recorded, so each request counts once although it fires further
     * events later.
     */
    private final RequestQueue.RequestEventListener listener = (request, event) -> {
        if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) asked.add(request.getUrl());
    };

    @Before
    public void watchRequests() {
        // The app sends its requests through this same singleton queue, so the listener sees them.
        // It has to be registered before the activity is built, or the first load would be missed.
        VolleySingleton.getInstance(app).getRequestQueue().addRequestEventListener(listener);
    }

    @After
    public void stopWatching() {
        // The singleton outlives the test, so without this removal listeners from earlier tests
        // would keep filling their old lists.
        VolleySingleton.getInstance(app).getRequestQueue().removeRequestEventListener(listener);
    }

    /** How many requests the app sent to the path. */
    private long asked(String path) {
        // Matching is by suffix, so a URL with anything after the path, such as a query string, is
        // not counted.
        return asked.stream().filter(url -> url.endsWith(path)).count();
    }

    /** The row at a position of a list, after laying the list out tall enough to hold every row. */
    private static View row(RecyclerView list, int position) {
        // An exact 20000 px height gives room for every row of these short lists. Without it, rows
        // below the visible area have no view holder and the lookup below returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        // Returns null, and so throws here, if the position is not bound, for example past the end
        // of the adapter.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }


    private static int color(View view, int id) {
        // The text's current colour as an ARGB int, compared against Color.RED or the resolved
        // main colour.
        return ((TextView) view.findViewById(id)).getCurrentTextColor();
    }

    /**
     * The count includes the date header rows as well as the record rows, so it must match the
     * exact total, not the number of records.
     */
    private RecyclerView loadedList(AccountHistoryActivity activity, int listId, int count) throws Exception {
        RecyclerView list = activity.findViewById(listId);
        // Polls until the adapter holds exactly that many rows, which shows the fetch has arrived
        // and been bound.
        waitFor(() -> list.getAdapter().getItemCount() == count);
        return list;
    }

    private DetailedAccountHistoryActivity openDetail(Intent intent) throws Exception {
        DetailedAccountHistoryActivity detail = Robolectric.buildActivity(DetailedAccountHistoryActivity.class, intent).setup().get();
        // The borrower name is empty until the detail fetch has been answered and bound, so a
        // non-empty name marks the screen as loaded.
        waitFor(() -> ((TextView) detail.findViewById(R.id.NAME)).getText().length() > 0);
        return detail;
    }

    /**
     * The pairs alternate key and value; an odd count throws out of bounds. Passing
     * JSONObject.NULL stores an explicit JSON null.
     */
    private void add(String list, Object... pairs) throws Exception {
        JSONObject item = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) item.put((String) pairs[i], pairs[i + 1]);
        // The row goes straight into the backend's live state, so it must be added before the
        // activity that should see it sends its request.
        backend.state().getJSONArray(list).put(item);
    }

    @Test
    public void historyShowsTimeRecordsAndAccountsHandled() throws Exception {
        logIn("juan.delacruz", "collect123");
        AccountHistoryActivity activity;
        // The assertion below that dtr_history was asked once shows that tapping the tab while the
        // first load is still pending does not start a second load.
        synchronized (backend) { // the first load is on its way while the tab is tapped
            activity = Robolectric.buildActivity(AccountHistoryActivity.class).setup().get();
            activity.findViewById(R.id.btnTimeInandOut).performClick();
        }
        // Six rows, headers included: row 0 is a date header and row 3 is a record under a later
        // header.
        RecyclerView dtrs = loadedList(activity, R.id.dtrHistoryList, 6);
        assertEquals(1, asked("collector/dtr_history"));
        // Time-record headers show the full month name, a two-digit day, the year and the weekday
        // in parentheses.
        assertEquals("June 05, 2024 (Wednesday)", text(row(dtrs, 0), R.id.txtDateHeader));
        View late = row(dtrs, 3);
        assertEquals("09:20 AM", text(late, R.id.tvTimeIn));
        // A 09:20 time-in is red; the colour test below shows that 09:01 is already red and 09:00
        // is not, so anything after 09:00 counts as late.
        assertEquals(Color.RED, color(late, R.id.tvTimeIn));
        late.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's lines are separated by lines holding a single space, and an absent remark
        // is shown as "No Remarks".
        assertEquals("Time In: 09:20 AM\nTime Out: 05:30 PM\n \nAccounts Visited: 3\n \nRemarks: No Remarks",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        activity.findViewById(R.id.btnAccountsHandled).performClick();
        RecyclerView accounts = loadedList(activity, R.id.accountHistoryList, 6);
        // Account headers carry no weekday, unlike time-record headers, and the newest day comes
        // first.
        assertEquals("June 10, 2024", text(row(accounts, 0), R.id.txtDateHeader));
        assertEquals("June 05, 2024", text(row(accounts, 4), R.id.txtDateHeader));
        assertEquals("Complete", text(row(accounts, 5), R.id.tvStatus));
        View lourdes = row(accounts, 2);
        assertEquals("Lourdes Garcia Tan", text(lourdes, R.id.tvBorrowerName));
        lourdes.performClick();

        // Robolectric records the started intent but does not launch it, so the test takes the
        // intent and builds the detail activity from it.
        DetailedAccountHistoryActivity detail = openDetail(shadowOf(app).getNextStartedActivity());
        assertEquals("Lourdes Garcia Tan", text(detail.getWindow().getDecorView(), R.id.NAME));
        assertEquals("2024-06-20", text(detail.getWindow().getDecorView(), R.id.txtPtpDate));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.layoutPtpAmount).getVisibility());
        assertEquals("Store closed, left a notice.", text(detail.getWindow().getDecorView(), R.id.txtCollectorHistoryRemarks));
        LinearLayout cards = detail.findViewById(R.id.historyContainer);
        // One card is built for each history entry of the account.
        assertEquals(5, cards.getChildCount());
        assertEquals("The Collection Has Been Assigned", text(cards.getChildAt(0), R.id.txtTitleHistory));
        assertEquals("The Account has been Verified as Incomplete", text(cards.getChildAt(3), R.id.txtTitleHistory));
    }

    @Test
    public void timeRecordColoursMarkLateAndMissingTimes() throws Exception {
        logIn("juan.delacruz", "collect123");
        // Three records for the same collector on three new days, later than the seeded ones, so
        // they come first in the list.
        add("dtrs", "collector_id", 1, "date", "2024-06-08", "time_in", JSONObject.NULL, "time_out", JSONObject.NULL);
        add("dtrs", "collector_id", 1, "date", "2024-06-07", "time_in", "09:01 AM", "time_out", "05:00 PM");
        add("dtrs", "collector_id", 1, "date", "2024-06-06", "time_in", "09:00 AM", "time_out", "05:00 PM");
        AccountHistoryActivity activity = Robolectric.buildActivity(AccountHistoryActivity.class).setup().get();
        // Twelve rows: the six seeded rows plus three records, each under its own new date header.
        // That places the null record at 1, the 09:01 record at 3 and the 09:00 record at 5.
        RecyclerView dtrs = loadedList(activity, R.id.dtrHistoryList, 12);
        // The colour of an on-time value is the app's main colour resource, resolved for this
        // context.
        int normal = ContextCompat.getColor(activity, R.color.main_color);

        View missing = row(dtrs, 1);
        assertEquals("No Time In", text(missing, R.id.tvTimeIn));
        // A null time-in and a null time-out are each shown as a "No ..." text and coloured red.
        assertEquals(Color.RED, color(missing, R.id.tvTimeIn));
        assertEquals("No Time Out", text(missing, R.id.tvTimeOut));
        assertEquals(Color.RED, color(missing, R.id.tvTimeOut));
        assertEquals(Color.RED, color(row(dtrs, 3), R.id.tvTimeIn));
        // The time-out is judged on its own: a late time-in does not turn a normal time-out red.
        assertEquals(normal, color(row(dtrs, 3), R.id.tvTimeOut));
        assertEquals(normal, color(row(dtrs, 5), R.id.tvTimeIn));
        assertEquals(normal, color(row(dtrs, 11), R.id.tvTimeIn));

        // A row view reused for an on-time record loses the red
        RecyclerView.ViewHolder reused = dtrs.findViewHolderForAdapterPosition(3);
        // Rebinding the late row's holder with the on-time record shows that each bind sets the
        // colour again, not only the red case. Without that, a recycled holder would keep the red
        // from its earlier record.
        dtrs.getAdapter().onBindViewHolder(reused, 5);
        assertEquals("09:00 AM", text(reused.itemView, R.id.tvTimeIn));
        assertEquals(normal, color(reused.itemView, R.id.tvTimeIn));
    }

    @Test
    public void accountsAreGroupedByTheirManilaDay() throws Exception {
        TimeZone deviceZone = TimeZone.getDefault();
        // With UTC as the device zone, grouping by the device's local day would put rows on
        // different days than grouping by Manila's day, so this test can tell the two apart.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            logIn("juan.delacruz", "collect123");
            // Manila is UTC+8: 00:10 UTC becomes 08:10 the same day, and 23:30 UTC of the previous
            // day becomes 07:30 on that same Manila day, so 101 and 102 share a header. 15:30 UTC
            // becomes 23:30 and stays on the earlier day with 103.
            add("account_histories", "id", 101, "account_id", 201, "collector_id", 1, "status", "unsettled",
                    "created_at", "2024-06-12T00:10:00.000000Z");
            add("account_histories", "id", 102, "account_id", 203, "collector_id", 1, "status", "settled",
                    "created_at", "2024-06-11T23:30:00.000000Z");
            add("account_histories", "id", 103, "account_id", 202, "collector_id", 1, "status", "unsettled",
                    "created_at", "2024-06-11T15:30:00.000000Z");
            // An undated row is left out, and the list still counts as loaded
            add("account_histories", "id", 104, "account_id", 204, "collector_id", 1, "status", "settled",
                    "created_at", JSONObject.NULL);
            // This load is not held back, unlike the first test's, so the list can finish before
            // the tab is tapped.
            AccountHistoryActivity activity = Robolectric.buildActivity(AccountHistoryActivity.class).setup().get();
            activity.findViewById(R.id.btnAccountsHandled).performClick();
            // Seven rows: three day headers with the four dated accounts under them, as listed in
            // expected; the undated record 104 adds no row, yet the count is still reached.
            RecyclerView accounts = loadedList(activity, R.id.accountHistoryList, 7);
            activity.findViewById(R.id.btnTimeInandOut).performClick();
            activity.findViewById(R.id.btnAccountsHandled).performClick();
            // Switching away and back reuses the loaded list instead of fetching account history
            // again.
            assertEquals(1, asked("collector/account_history"));
            String[] expected = {"June 12, 2024", "Andres Bonifacio Reyes", "Ramon Cruz Villanueva",
                    "June 11, 2024", "Lourdes Garcia Tan", "June 05, 2024", "Eduardo Mendoza"};
            for (int i = 0; i < expected.length; i++) {
                View view = row(accounts, i);
                // Header rows and account rows use different layouts; whether the header view is
                // present decides which text is read.
                int id = view.findViewById(R.id.txtDateHeader) != null ? R.id.txtDateHeader : R.id.tvBorrowerName;
                assertEquals(expected[i], text(view, id));
            }
        } finally {
            // Restored even when an assertion fails, so later tests in the same JVM keep the
            // original zone.
            TimeZone.setDefault(deviceZone);
        }
    }

    @Test
    public void promiseToPayRowsFollowStatusAndValues() throws Exception {
        logIn("juan.delacruz", "collect123");
        // Indexes 0, 2 and 4 are accounts 201, 203 and 205 in the seeded array.
        JSONArray accounts = backend.state().getJSONArray("accounts");
        // 201: unsettled with a date but an empty amount; 203: unsettled with an amount only;
        // 205: completed, so its promise is hidden whatever it holds
        accounts.getJSONObject(0).put("status", "unsettled").put("p2p_date", "2024-06-30").put("p2p_amount", "");
        accounts.getJSONObject(2).put("status", "unsettled").put("p2p_amount", "1500");
        accounts.getJSONObject(4).put("p2p_date", "2024-07-01").put("p2p_amount", "500");
        // Each case is an account id, the expected date and the expected amount; null means that
        // row must be GONE.
        String[][] cases = {{"201", "2024-06-30", null}, {"203", null, "1500"}, {"205", null, null}};
        for (String[] c : cases) {
            // commit() writes at once, so the selection is in place before the detail activity
            // reads it. The intent here carries no extras, so the activity takes the account from
            // this preference.
            prefs("user").edit().putString("selectedAccountId", c[0]).commit();
            DetailedAccountHistoryActivity detail = openDetail(new Intent(app, DetailedAccountHistoryActivity.class));
            // The account id is the assertion message, so a failure names its case.
            assertEquals(c[0], c[1] == null ? View.GONE : View.VISIBLE, detail.findViewById(R.id.layoutPtpDate).getVisibility());
            assertEquals(c[0], c[2] == null ? View.GONE : View.VISIBLE, detail.findViewById(R.id.layoutPtpAmount).getVisibility());
            if (c[1] != null) assertEquals(c[1], text(detail.getWindow().getDecorView(), R.id.txtPtpDate));
            if (c[2] != null) assertEquals(c[2], text(detail.getWindow().getDecorView(), R.id.txtPtpAmount));
        }
    }

    @Test
    public void detailTimesDropSecondFractionsAndSkipUndatedEntries() throws Exception {
        TimeZone deviceZone = TimeZone.getDefault();
        // With Manila as the device zone, the displayed times are Manila local times.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Manila"));
        try {
            logIn("juan.delacruz", "collect123");
            // Account 205's first record, and an entry between its records that no pattern reads
            backend.state().getJSONArray("account_histories").getJSONObject(4).put("created_at", "2024-06-04T23:40:59.999999Z");
            // A space instead of "T", no seconds and no zone: this entry fits none of the formats
            // the screen reads.
            add("account_histories", "id", 15, "account_id", 205, "collector_id", 1, "status", "accepted",
                    "created_at", "2024-06-05 02:30");
            prefs("user").edit().putString("selectedAccountId", "205").commit();
            DetailedAccountHistoryActivity detail = openDetail(new Intent(app, DetailedAccountHistoryActivity.class));
            // The started time shows the account's first record.
            assertEquals("June 05, 2024 07:40 AM", text(detail.getWindow().getDecorView(), R.id.txtStarted));
            LinearLayout cards = detail.findViewById(R.id.historyContainer);
            // Four cards: the unreadable entry adds none, and the entry after it becomes the
            // second card.
            assertEquals(4, cards.getChildCount());
            assertEquals("June 05, 2024 07:40 AM", text(cards.getChildAt(0), R.id.txtHistoryDate));
            assertEquals("You Accepted the Collection Task", text(cards.getChildAt(1), R.id.txtTitleHistory));
        } finally {
            TimeZone.setDefault(deviceZone);
        }
    }
}
