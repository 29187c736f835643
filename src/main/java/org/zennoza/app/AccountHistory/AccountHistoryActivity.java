/*
 * Shows two switchable panels for the signed-in user, a daily time record and a list of accounts
 * handled, each filled from an authenticated GET request to the API. onCreate binds each
 * RecyclerView to an adapter that keeps the activity's own list object, starts the time-record
 * load, and wires the two buttons to swap which container is visible. Each response is parsed into
 * one flat list where a formatted date String comes before that day's model rows, then the adapter
 * is told the data changed. Per-panel flags record a request in flight and a finished load, so
 * repeated taps do not send duplicate requests and a failed load can be retried.
 */
package org.zennoza.app.AccountHistory;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.zennoza.app.Constants.API;
import org.zennoza.app.R;
import org.zennoza.app.VolleySingleton;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountHistoryActivity extends AppCompatActivity {

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView accountHistoryList, dtrHistoryList;
    private AccountHistoryAdapter adapter;
    private DtrHistoryAdapter dtrAdapter;
    /**
     * Shared by reference with AccountHistoryAdapter, which tells rows apart by type, so it must
     * hold only String date headers and AccountHistoryModel objects; dtrItems below is built the
     * same way with DtrHistoryModel rows.
     */
    private List<Object> accountsItems = new ArrayList<>();
    private List<Object> dtrItems = new ArrayList<>();
    RequestQueue requestQueue;
    private ProgressBar accountHistoryprogressBar, dtrHistoryprogressBar;
    private ImageView btnAccountHistoryBack;
    private Button btnTimeInandOut, btnAccountsHandled;
    private RelativeLayout layoutTimeInandOutContainer, layoutAccountHistoryContainer;
    private SharedPreferences userPref;
    /**
     * The isLoading flags are true only while a request is queued or running and are cleared on
     * every outcome; the isLoaded flags turn true only after a full successful parse and are never
     * reset, so after one success a panel is not fetched again.
     */
    private boolean isAccountHistoryLoaded = false, isDtrHistoryLoaded = false, isLoadingData = false, isLoadingDtr = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_history);

        // The "user" preferences file supplies the bearer token, which each request reads again
        // when it builds its headers.
        userPref = getSharedPreferences("user",MODE_PRIVATE);

        accountHistoryList = findViewById(R.id.accountHistoryList);
        accountHistoryList.setLayoutManager(new LinearLayoutManager(this));
        // The adapter keeps this same list, so the response handler only has to fill accountsItems
        // and call notifyDataSetChanged.
        adapter = new AccountHistoryAdapter(this, accountsItems);
        accountHistoryList.setAdapter(adapter);

        accountHistoryprogressBar = findViewById(R.id.accountHistoryprogressBar);

        dtrHistoryList = findViewById(R.id.dtrHistoryList);
        dtrHistoryList.setLayoutManager(new LinearLayoutManager(this));
        dtrAdapter = new DtrHistoryAdapter(this, dtrItems);
        dtrHistoryList.setAdapter(dtrAdapter);

        dtrHistoryprogressBar = findViewById(R.id.dtrHistoryprogressBar);

        btnAccountHistoryBack = findViewById(R.id.btnAccountHistoryBack);
        btnTimeInandOut = findViewById(R.id.btnTimeInandOut);
        btnAccountsHandled = findViewById(R.id.btnAccountsHandled);
        layoutTimeInandOutContainer = findViewById(R.id.layoutTimeInandOutContainer);
        layoutAccountHistoryContainer = findViewById(R.id.layoutAccountHistoryContainer);

        // Initialize request queue for Volley
        requestQueue = VolleySingleton.getInstance(this).getRequestQueue();

        btnAccountHistoryBack.setOnClickListener(v -> {
            finish();
        });

        // The time-record panel is requested at once and account history waits for its button; no
        // flag is checked here, so a request is sent on every creation.
        dtrHistoryLoad();

        btnTimeInandOut.setOnClickListener(v -> {
            layoutAccountHistoryContainer.setVisibility(View.GONE);
            layoutTimeInandOutContainer.setVisibility(View.VISIBLE);

            // isDtrHistoryLoaded turns true only after a successful parse, so switching back to
            // this tab after a failure requests again; isLoadingDtr skips it while one is in flight.
            if (!isDtrHistoryLoaded && !isLoadingDtr) {
                dtrHistoryLoad();
            }
        });

        btnAccountsHandled.setOnClickListener(v -> {
            layoutTimeInandOutContainer.setVisibility(View.GONE);
            layoutAccountHistoryContainer.setVisibility(View.VISIBLE);

            // Only the loaded flag is checked here; loadData itself ignores the call while a
            // request is in flight.
            if (!isAccountHistoryLoaded) {
                loadData();
            }

        });

    }

    /**
     * Fetches the accounts handled and turns them into date headers and rows; calls made while the
     * data is loaded or loading return at once.
     */
    private void loadData() {
        if (isAccountHistoryLoaded || isLoadingData) {
            // Data already loaded or currently loading, avoid duplicate calls
            return;
        }

        isLoadingData = true;  // Set flag to indicate loading

        // Clearing before the request means a retry starts empty rather than appending to rows
        // left by an earlier parse that stopped partway.
        runOnUiThread(() -> {
            accountHistoryprogressBar.setVisibility(View.VISIBLE);
            accountsItems.clear();
            adapter.notifyDataSetChanged();
        });

        StringRequest stringRequest = new StringRequest(Request.Method.GET, API.get_account_history,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // A reply that is not a JSON object, or has no success key, throws
                            // JSONException and is only logged.
                            JSONObject jsonObject = new JSONObject(response);
                            boolean success = jsonObject.getBoolean("success");
                            if (success) {
                                JSONArray accountsArray = jsonObject.getJSONArray("Accounts");
                                // Starts null so the first kept row always gets a header.
                                String currentHeader = null;

                                for (int i = 0; i < accountsArray.length(); i++) {
                                    JSONObject accountObject = accountsArray.getJSONObject(i);
                                    String accountId = accountObject.getString("account_id");
                                    String borrowerName = accountObject.getString("borrower_name");
                                    String status = accountObject.getString("status");
                                    String utcDateString = accountObject.getString("created_at");

                                    // A row without a date is skipped; the later rows are still
                                    // shown.
                                    if (utcDateString == null || "null".equals(utcDateString) || utcDateString.isEmpty()) {
                                        continue; // Skip a row whose date value is missing
                                    }
                                    // The fraction of a second and the 'Z' are left unread: the
                                    // zone is set to UTC, and SimpleDateFormat would take six
                                    // fraction digits as milliseconds.
                                    SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                    utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                                    Date date = utcFormat.parse(utcDateString);
                                    if (date == null) {
                                        return; // Stop parsing if the date string is invalid
                                    }

                                    // Manila is UTC+8, so a UTC time of 16:00 or later moves to
                                    // the next calendar day: 17:30 UTC becomes 01:30 the next
                                    // morning and that row goes under the next day's header.
                                    SimpleDateFormat localFormat = new SimpleDateFormat("MMMM dd, yyyy", Locale.ENGLISH);
                                    localFormat.setTimeZone(TimeZone.getTimeZone("Asia/Manila"));
                                    String createdAt = localFormat.format(date);

                                    // A header is added whenever a row's day differs from the
                                    // previous row's, so rows share a header only if the server
                                    // returns them ordered by date; a day that appears again after
                                    // another day gets a second header.
                                    if (!createdAt.equals(currentHeader)) {
                                        currentHeader = createdAt;
                                        accountsItems.add(currentHeader);
                                    }

                                    // The model stores the formatted Manila day, not the raw UTC
                                    // timestamp.
                                    accountsItems.add(new AccountHistoryModel(accountId, borrowerName, status, createdAt));
                                }

                                // These are reached only when the loop ends. After a
                                // success=false reply or an exception the flag stays false and the
                                // next tap on the tab retries.
                                isAccountHistoryLoaded = true;  // Mark data as loaded
                                isLoadingData = false;  // Reset loading flag

                                // Runs after the loop, so the adapter sees the whole list as one
                                // change.
                                runOnUiThread(() -> {
                                    accountHistoryprogressBar.setVisibility(View.GONE);
                                    adapter.notifyDataSetChanged();
                                });
                            } else {
                                // A missing message key throws JSONException, which the catch
                                // below logs, so no toast is shown in that case.
                                String message = jsonObject.getString("message");
                                runOnUiThread(() -> Toast.makeText(AccountHistoryActivity.this, message, Toast.LENGTH_SHORT).show());
                            }
                        } catch (JSONException | ParseException e) {
                            e.printStackTrace();
                        } finally {
                            isLoadingData = false;  // Allow a later retry after any outcome
                            accountHistoryprogressBar.setVisibility(View.GONE);
                        }
                    }
                }, error -> {
            // Network failures, timeouts and HTTP error statuses arrive here once Volley's retries
            // are used up; the list stays cleared and isAccountHistoryLoaded stays false.
            error.printStackTrace();
            runOnUiThread(() -> {
                isLoadingData = false;  // Reset loading flag in case of error
                accountHistoryprogressBar.setVisibility(View.GONE);
            });
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // With no saved token the default is empty text, so the header sent is just
                // "Bearer ".
                String token = userPref.getString("token", "");
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }
        };

        // Each attempt waits up to 10000 ms, with Volley's default retry count and backoff
        // multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue.add(stringRequest);
    }

    /**
     * Fetches the time-record history into dtrItems; it has no guard of its own, so the button
     * handler checks isLoadingDtr and isDtrHistoryLoaded before calling it.
     */
    private void dtrHistoryLoad() {
        isLoadingDtr = true;
        runOnUiThread(() -> {
            dtrHistoryprogressBar.setVisibility(View.VISIBLE);
            dtrItems.clear();
        });

        // Create the request to fetch data from the API
        StringRequest stringRequest = new StringRequest(Request.Method.GET, API.dtr_history,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            boolean success = jsonObject.getBoolean("success");
                            if (success) {
                                JSONArray dtrArray = jsonObject.getJSONArray("DTRs");
                                // Starts null so the first record always gets a header; later
                                // headers appear whenever the formatted day changes from the
                                // previous record's.
                                String currentHeader = null;

                                for (int i = 0; i < dtrArray.length(); i++) {
                                    JSONObject dtrObject = dtrArray.getJSONObject(i);
                                    String time_in = dtrObject.getString("time_in");
                                    String time_out = dtrObject.getString("time_out");
                                    String it_remarks = dtrObject.getString("remarks");
                                    String accounts_visited = dtrObject.getString("visited");
                                    String utcDateString = dtrObject.getString("date");

                                    // Parse the UTC date
                                    SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd");
                                    utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                                    Date date = utcFormat.parse(utcDateString);

                                    // Convert to Asia/Manila timezone and format
                                    SimpleDateFormat localFormat = new SimpleDateFormat("MMMM dd, yyyy (EEEE)", Locale.ENGLISH);
                                    localFormat.setTimeZone(TimeZone.getTimeZone("Asia/Manila"));
                                    String dateAt = localFormat.format(date);

                                    if (!dateAt.equals(currentHeader)) {
                                        currentHeader = dateAt;
                                        dtrItems.add(currentHeader);
                                    }
                                    // Create DtrHistoryModel object and add to list
                                    DtrHistoryModel dtrModel = new DtrHistoryModel(utcDateString, time_in, time_out, it_remarks, accounts_visited);
                                    dtrItems.add(dtrModel);
                                }

                                runOnUiThread(() -> {
                                    dtrHistoryprogressBar.setVisibility(View.GONE);
                                    dtrAdapter.notifyDataSetChanged(); // Notify adapter about data change
                                    // Set only once the adapter has been told of the new rows, so
                                    // the tab button stops refetching after this point.
                                    isDtrHistoryLoaded = true;  // Mark data as loaded
                                });
                            } else {
                                String message = jsonObject.getString("message");
                                runOnUiThread(() -> Toast.makeText(AccountHistoryActivity.this, message, Toast.LENGTH_SHORT).show());
                            }
                        } catch (JSONException | ParseException e) {
                            e.printStackTrace();
                        } finally {
                            // Cleared on every outcome so a later tap on the time-record button
                            // can start a new request.
                            isLoadingDtr = false;
                            dtrHistoryprogressBar.setVisibility(View.GONE);
                        }
                    }
                },
                error -> {
                    // Nothing is added and isDtrHistoryLoaded stays false, so pressing the
                    // time-record button sends the request again.
                    error.printStackTrace();
                    isLoadingDtr = false;
                    runOnUiThread(() -> dtrHistoryprogressBar.setVisibility(View.GONE));
                }

        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                String token = userPref.getString("token", "");
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }
        };

        // Set the retry policy
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000, // Timeout duration in milliseconds
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Add the request to the queue
        requestQueue.add(stringRequest);
    }
}
