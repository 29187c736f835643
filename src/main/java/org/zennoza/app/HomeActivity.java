/*
 * Runs the home screen for a collector. It polls a server for assigned accounts, measures each
 * one's distance from the last stored device location, sorts them by the spinner choice and
 * refills the lists that the expandable list adapter was built on. A popup menu lets the user pick
 * a location status: "1" Online, "2" Rescue VS, "3" Rescue Emergency, "4" Assist Collector, "5"
 * Lunch Break and "6" 15 Minutes Break. Breaks are timed, and statuses 2 to 4 first need an
 * itinerary ID checked by the server. Status, location and task flags are kept in the "user" and
 * "location" SharedPreferences, which are shared with the three background services that
 * restartServices stops and starts again.
 */
package org.zennoza.app;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.zennoza.app.AccountHistory.AccountHistoryActivity;
import org.zennoza.app.AccountsList.ExpandableListViewAdapter;
import org.zennoza.app.Alert.AlertService;
import org.zennoza.app.Constants.API;
import org.zennoza.app.Location.LocationService;
import org.zennoza.app.Notification.ActivityNotification;
import org.zennoza.app.Notification.NotificationService;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most fields are package-private or private without accessors. Some fields used in onCreate, such
 * as taskIdMap, dialog and mHandler, are declared further down, but Java runs their initializers
 * before onCreate, so they are already set when used.
 */
public class HomeActivity extends AppCompatActivity {
    /**
     * These four collections are handed once to the adapter. They are index-aligned: position i of
     * accountList, distanceList and teleFullNameList is the same account. showAccountList refills
     * them in place under dataLock.
     */
    List<String> accountList;
    List<String> distanceList;
    private List<String> teleFullNameList;
    private ProgressDialog progressDialog;
    /**
     * Keyed by borrower name. If two accounts share a name, the later one's address replaces the
     * earlier one's.
     */
    HashMap<String, List<String>> accountDetailsList;
    private ProgressBar progressBar;
    TextView totalAccounts;
    ExpandableListView expandableListView;
    ExpandableListViewAdapter listViewAdapter;

    ImageView notificationIndicator;
    String token;
    private Button btnLocationStatus;
    private PopupMenu popup;
    /**
     * Runs resetStatusRunnable for timed breaks. It is separate from mHandler so that cancelling a
     * break never stops the polling loop.
     */
    private Handler handler = new Handler();
    private RequestQueue requestQueue;

    private SharedPreferences userPref;
    private SharedPreferences locationPref;

    /**
     * Overwritten from the "location" preferences for every account parsed in showAccountList. The
     * pair 0.0, 0.0 is treated as no known location.
     */
    private double currentUserLatitude = 0.0;
    private double currentUserLongitude = 0.0;

    ImageView btnSettings;
    ImageView btnHistory;

    ImageView btnNotification;

    ImageView btnRefreshList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        Log.w("TAG", "oncreateHOME");
        // The token is read once here. refreshAccountList, showAccountList and checkNotification
        // use this snapshot, while enterTaskID and sendLocationToDatabase read it from the
        // preferences again on every request.
        userPref = getSharedPreferences("user", MODE_PRIVATE);
        token = userPref.getString("token", "");
        locationPref = getSharedPreferences("location", MODE_PRIVATE);
        expandableListView = findViewById(R.id.listViewAccounts);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);

        // Each creation of this screen stops and restarts the three services, the same as a
        // pull-to-refresh or any status change.
        restartServices();

        expandableListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // No implementation needed
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh works only when the first row is fully at the top. An empty list
                // has no child views, so it falls into the else branch and disables refresh.
                if (firstVisibleItem == 0 && view.getChildCount() > 0) {
                    boolean enableRefresh = view.getChildAt(0).getTop() == 0;
                    swipeRefreshLayout.setEnabled(enableRefresh);
                } else {
                    swipeRefreshLayout.setEnabled(false);
                }
            }
        });

        expandableListView.setGroupIndicator(null);
        accountList = new ArrayList<>();
        distanceList = new ArrayList<>();
        accountDetailsList = new HashMap<>();
        teleFullNameList = new ArrayList<>();
        // The adapter keeps references to these exact objects, including taskIdMap, so the objects
        // must never be swapped for new ones.
        listViewAdapter = new ExpandableListViewAdapter(this, accountList, distanceList, accountDetailsList, taskIdMap, teleFullNameList);
        expandableListView.setAdapter(listViewAdapter);

        // One queue shared through VolleySingleton. Every request in this class is added to it.
        requestQueue = VolleySingleton.getInstance(this).getRequestQueue();

        totalAccounts = findViewById(R.id.txtTotalAccounts);
        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        btnRefreshList = findViewById(R.id.btnRefreshList);
        // The first load shows the progress bar. Its response reads sortByDropdown, which is
        // assigned below, only when the response is handled.
        showAccountList(true);

        sortByDropdown = findViewById(R.id.sortByDropdown);
        // List of items to display in the Spinner
        List<String> spinnerArray = new ArrayList<>();
        // showAccountList compares the selected item against these exact strings, so any change of
        // wording here must be made there too.
        spinnerArray.add("Nearest Location");
        spinnerArray.add("Farthest Location");
        // Create the ArrayAdapter using the list of items and custom layout
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.custom_spinner_item, spinnerArray);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sortByDropdown.setAdapter(adapter);

        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back closes this activity and every activity below it in the task, rather than
                // returning to an earlier screen.
                finishAffinity();
            }
        };

        getOnBackPressedDispatcher().addCallback(this, callback);

        btnNotification = findViewById(R.id.btnNotification);
        btnNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HomeActivity.this, ActivityNotification.class);
                startActivity(intent);
            }
        });

        btnSettings = findViewById(R.id.btnSettings);
        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this, SettingActivity.class);
                startActivity(intent);
            }
        });

        btnHistory = findViewById(R.id.btnHistory);
        btnHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this, AccountHistoryActivity.class);
                startActivity(intent);
            }
        });

        notificationIndicator = findViewById(R.id.notification_indicator);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloads the accounts, checks notifications and restarts the services. The
                // refresh spinner is stopped at once, without waiting for the requests to answer.
                showAccountList(showLoading);
                checkNotification();

                restartServices();

                // Stop the refreshing animation
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        btnLocationStatus = findViewById(R.id.btnLocationStatus);
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.status_icon);
        drawable.setColorFilter(ContextCompat.getColor(this, R.color.online_color), PorterDuff.Mode.SRC_IN);

        // Apply tint based on current status
        int initialStatusValue = Integer.parseInt(locationPref.getString("locationStatus", "1"));
        setDrawableTint(initialStatusValue);

        // Sets the label and its size from the stored status, so the button shows the saved state
        // before any menu choice is made.
        updateTextSize();
        btnLocationStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLocationStatusMenu(v);
            }
        });

        btnRefreshList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyRotationAnimation(view);
                // refreshAccountList starts the same rotation again on the same view, and the
                // animation is cleared when its request finishes.
                refreshAccountList();
            }
        });

        // The dialog is built once and shown again by each enterTaskID call. The field text
        // therefore stays from one showing to the next.
        dialog = new Dialog(HomeActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.task_id_pop_up);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        edtTaskBorrower = dialog.findViewById(R.id.edtTaskBorrower);
        layoutTaskBorrower = dialog.findViewById(R.id.layoutTaskBorrower);
        btnCancelPopDialog = dialog.findViewById(R.id.btnCancelPopDialog);
        btnItineraryProceed = dialog.findViewById(R.id.btnItineraryProceed);

        btnCancelPopDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        edtTaskBorrower.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // The hint is emptied while the field has focus and put back when it loses
                    // focus.
                    layoutTaskBorrower.setHint("");
                } else {
                    layoutTaskBorrower.setHint("Please input the Itinerary ID");
                }
            }
        });

        // Starts the five-second polling loop. onResume removes and posts it again, so it starts
        // only once.
        mHandler.post(mCheckTasksRunnable);
    }

    /**
     * Stops the location, alert and notification services, then starts all three again 500 ms
     * later on the main looper. Several calls close together queue several restarts.
     */
    private void restartServices() {
// Stop all services
        Intent locationServiceIntent = new Intent(this, LocationService.class);
        locationServiceIntent.setAction("STOP_SERVICE");
        stopService(locationServiceIntent);

        Intent alertServiceIntent = new Intent(this, AlertService.class);
        stopService(alertServiceIntent);

        Intent notificationServiceIntent = new Intent(this, NotificationService.class);
        stopService(notificationServiceIntent);

        // Add a delay before starting the services again
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            Log.d("ServiceControl", "Restarting services after delay...");

            // startService runs even while this activity is in the background, because the posted
            // runnable is not cancelled anywhere.
            startService(new Intent(this, LocationService.class));
            startService(new Intent(this, AlertService.class));
            startService(new Intent(this, NotificationService.class));

            Log.d("ServiceControl", "Services Restarted...");
        }, 500);
    }

    /**
     * Spins the view around its own centre, one full turn per 1000 ms with a steady speed. It
     * never ends by itself: only clearAnimation on the view stops it.
     */
    private void applyRotationAnimation(View view) {
        RotateAnimation rotateAnimation = new RotateAnimation(
                0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );
        rotateAnimation.setDuration(1000); // Duration of one rotation
        rotateAnimation.setRepeatCount(Animation.INFINITE); // Rotation repeat count
        rotateAnimation.setInterpolator(new LinearInterpolator());
        view.startAnimation(rotateAnimation);
    }

    /**
     * Online ("1") uses the larger _9sdp size and every other status uses _7sdp. getDimension
     * returns pixels, which is why the size is set in COMPLEX_UNIT_PX.
     */
    private void updateTextSize() {
        String status = locationPref.getString("locationStatus", "1");
        float textSize;
        if (status.equals("1")) {
            textSize = getResources().getDimension(com.intuit.sdp.R.dimen._9sdp);
        } else {
            textSize = getResources().getDimension(com.intuit.sdp.R.dimen._7sdp);
        }
        btnLocationStatus.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        btnLocationStatus.setText(getLocationStatusText(status));
    }

    /**
     * Posts the current location and status first, then builds the menu each time it opens. The
     * checked and enabled states are rebuilt from the preferences on every opening.
     */
    private void showLocationStatusMenu(View anchor) {
        sendLocationToDatabase();
        popup = new PopupMenu(this, anchor, R.style.PopupMenuWithMarginTop);
        popup.getMenuInflater().inflate(R.menu.location_status_menu, popup.getMenu());

// Check if lunch and 15-minute breaks are available for selection
        Calendar lunchBreakDate = Calendar.getInstance();
        // With no stored date the default 0 gives the epoch, which is before today, so a break
        // that has never been taken is always selectable.
        lunchBreakDate.setTimeInMillis(locationPref.getLong("lunchBreakDate", 0));
        resetCalendarTime(lunchBreakDate);

        Calendar fifteenBreakDate = Calendar.getInstance();
        fifteenBreakDate.setTimeInMillis(locationPref.getLong("fifteenMinBreakDate", 0));
        resetCalendarTime(fifteenBreakDate);

        Calendar today = Calendar.getInstance();
        resetCalendarTime(today);

        // Both dates are cut to midnight before the comparison. For example, a lunch stored today
        // at 12:30 becomes today at 00:00, which is not before today at 00:00, so lunch stays
        // disabled until the next day.
        boolean canSelectLunchBreak = lunchBreakDate.before(today);
        boolean canSelect15MinBreak = fifteenBreakDate.before(today);

// Get current status and highlight the selected item
        String currentStatus = locationPref.getString("locationStatus", "1");

// Ensure that the currently selected item is checked
        MenuItem selectedItem = getSelectedItemByStatus(popup.getMenu(), currentStatus);
        // getSelectedItemByStatus falls back to the Online item for an unknown status, so this
        // item is never looked up by an id missing from the menu.
        selectedItem.setChecked(true);
        selectedItem.setEnabled(false); // Disable this item to prevent re-selection
        if (!currentStatus.equals("2") && !currentStatus.equals("3") && !currentStatus.equals("4")) {
            selectedItem.setEnabled(false); // Disable this item to prevent re-selection
        }

// Enable or disable lunch and 15-minute break options based on availability
        popup.getMenu().findItem(R.id.locationStatusLunchBreak).setEnabled(canSelectLunchBreak);
        // These two calls run after the current item is disabled. A break that is current and was
        // taken today stays disabled, and so does the current item otherwise.
        popup.getMenu().findItem(R.id.locationStatus15MinutesBreak).setEnabled(canSelect15MinBreak);

        popup.setOnMenuItemClickListener(item -> {
            // Any menu id this class does not know maps to "1", so an unexpected item sets Online.
            String status = getStatusFromMenuItem(item);

            // Rescue and assist statuses need an itinerary ID first
            if (status.equals("2") || status.equals("3") || status.equals("4")) {
                // The status is not saved here. It is saved only after the server accepts the
                // itinerary ID entered in the dialog.
                enterTaskID(status);
            } else {
                updateLocationStatus(status);
            }

            return true;
        });

        popup.show();
        // The gravity is set after show. The menu's layout and placement also depend on the
        // PopupMenuWithMarginTop style passed above.
        popup.setGravity(Gravity.TOP);
    }

    /**
     * Sets the calendar to midnight in its own time zone while keeping the date, so before()
     * compares whole days only.
     */
    private void resetCalendarTime(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /**
     * taskID is written by sendLocationToDatabase and read when its request body is built.
     * statusBtn holds the end-button label saved for the itinerary screen.
     */
    String taskID;
    String statusBtn;
    double itineraryLatitude, itineraryLongitude;
    private Button btnCancelPopDialog, btnItineraryProceed;
    private Dialog dialog;
    private TextInputEditText edtTaskBorrower;
    private TextInputLayout layoutTaskBorrower;
    /**
     * Shows the itinerary dialog and wires Proceed for this status. Each call replaces the click
     * listener, so Proceed always acts on the status chosen last.
     */
    private void enterTaskID(String status) {
        dialog.show();
        // "0" is sent as the collector ID when none is stored.
        String collectorID = userPref.getString("collectors_id", "0");
        btnItineraryProceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // POSTs the typed task ID with the collector ID. The response must hold success,
                // and on success a borrower object and an account object; a missing key throws
                // JSONException, which is only logged, and the dialog stays open.
                StringRequest itineraryRequest = new StringRequest(Request.Method.POST, API.assist_task_check, response -> {
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        if (jsonResponse.getBoolean("success")) {
                            JSONObject responseBorrower = jsonResponse.getJSONObject("borrower");
                            JSONObject responseAccount = jsonResponse.getJSONObject("account");

                            itineraryLatitude = responseAccount.getDouble("latitude");
                            itineraryLongitude = responseAccount.getDouble("longitude");

                            // status is always "2", "3" or "4" here, because only those values
                            // reach enterTaskID.
                            if (status.equals("2")){
                                statusBtn = "End Rescue VS";
                            } else if (status.equals("3")){
                                statusBtn = "End Rescue Emergency";
                            } else if (status.equals("4")){
                                statusBtn = "End Assist Collector";
                            }



                            // These user and location edits are applied before any amount is
                            // parsed. If a later getString or parseDouble throws, they stay saved
                            // while the "itineraries" entries are never written.
                            SharedPreferences.Editor userEditor = userPref.edit();
                            userEditor.putString("ItineraryID", edtTaskBorrower.getText().toString());
                            userEditor.putString("taskID", edtTaskBorrower.getText().toString());
                            userEditor.putBoolean("onGoingItinerary", true);
                            userEditor.apply();
                            // Services are restarted here and again inside updateLocationStatus
                            // below, so one accepted ID restarts them twice, 500 ms after each
                            // call.
                            restartServices();

                            SharedPreferences.Editor locationEditor = locationPref.edit();
                            locationEditor.putString("locationStatus", status);
                            locationEditor.apply();

                            Log.e("Itinerary", "TaskID: " + taskID + ", Status: " + status);

                            String pn_number = responseBorrower.getString("pn_number");
                            String ref_num = responseAccount.getString("reference_number");
                            String borrowerName = responseBorrower.getString("borrower_name");
                            String borrowerAddress = responseBorrower.getString("address");
                            String borrowerPhoneNumber = responseBorrower.getString("phone_number");
                            String accountMonths = responseAccount.getString("months");
                            String borrowerTerms = responseBorrower.getString("terms");
                            String borrowerMaturity = responseBorrower.getString("maturity");
                            String borrowerLoanType = responseBorrower.getString("loan_type");
                            String borrowerProductType = responseBorrower.getString("product_type");
                            String borrowerFirstDue = responseBorrower.getString("first_due");
                            String borrowerLastApplied = responseBorrower.getString("last_applied");
                            String borrowerLastPaymentDate = responseBorrower.getString("last_payment_date");
                            String accountPaidAmount = responseAccount.getString("paid_balance");

                            String principalAmountStr = responseAccount.getString("principal");
                            String amortizationAmountStr = responseAccount.getString("amortization");
                            String overdueStr = responseAccount.getString("overdue");
                            String totalBalanceStr = responseAccount.getString("total_balance");

                            // Amounts arrive as strings and are parsed to double, then written as
                            // currency text for the tl-PH locale. For example "1500.5" becomes a
                            // peso amount with two decimals. A non-numeric amount throws
                            // NumberFormatException, which the catch below logs.
                            NumberFormat format = NumberFormat.getCurrencyInstance(new Locale("tl", "PH"));

                            String formattedPrincipalAmount = format.format(Double.parseDouble(principalAmountStr));
                            String formattedAmortizationAmount = format.format(Double.parseDouble(amortizationAmountStr));
                            String formattedOverdueAmount = format.format(Double.parseDouble(overdueStr));
                            String formattedTotalBalance = format.format(Double.parseDouble(totalBalanceStr));

                            SharedPreferences sharedPreferences = getSharedPreferences("itineraries", MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();

                            editor.putString("pn_number", pn_number);
                            editor.putString("ref_num", ref_num);
                            editor.putString("borrowerName", borrowerName);
                            editor.putString("borrowerAddress", borrowerAddress);
                            editor.putString("borrowerPhoneNumber", borrowerPhoneNumber);
                            editor.putString("accountMonths", accountMonths);
                            editor.putString("borrowerTerms", borrowerTerms);
                            editor.putString("borrowerMaturity", borrowerMaturity);
                            editor.putString("borrowerLoanType", borrowerLoanType);
                            editor.putString("borrowerProductType", borrowerProductType);
                            editor.putString("borrowerFirstDue", borrowerFirstDue);
                            editor.putString("borrowerLastApplied", borrowerLastApplied);
                            editor.putString("borrowerLastPaymentDate", borrowerLastPaymentDate);
                            editor.putString("accountPaidAmount", accountPaidAmount);
                            editor.putString("formattedPrincipal", formattedPrincipalAmount);
                            editor.putString("formattedAmortization", formattedAmortizationAmount);
                            editor.putString("formattedOverdue", formattedOverdueAmount);
                            editor.putString("formattedTotalBalance", formattedTotalBalance);
                            // SharedPreferences has no double type, so the coordinates are stored
                            // as float, which keeps about seven significant digits.
                            editor.putFloat("itineraryLatitude", (float) itineraryLatitude);
                            editor.putFloat("itineraryLongitude", (float) itineraryLongitude);
                            editor.putString("statusBtn", statusBtn);

                            editor.apply();

                            // Needs popup to be non-null. It always is here, because this path is
                            // reached only from the popup's own menu.
                            updateLocationStatus(status);
                            dialog.cancel();
                            Toast.makeText(HomeActivity.this, "Started Itinerary Successfully", Toast.LENGTH_SHORT).show();
                            // The itinerary screen reads its data from the "itineraries"
                            // preferences written just above.
                            startActivity(new Intent(HomeActivity.this, ItineraryActivity.class));
                        } else {
                            // A false success only shows a toast. Nothing is stored and the dialog
                            // stays open for another try.
                            Toast.makeText(HomeActivity.this, "Not Success", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException | NumberFormatException e) {
                        Log.e("Itinerary", "Error: ", e);
                    }
                }, error -> {
                    // Network errors and timeouts are only logged, with no message to the user,
                    // and the dialog stays open.
                    Log.e("Itinerary", "Error: ", error);
                }) {

                    @Override
                    public Priority getPriority() {
                        return Priority.HIGH;
                    }

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        String token = userPref.getString("token", "");
                        HashMap<String, String> headers = new HashMap<>();
                        headers.put("Authorization", "Bearer " + token);
                        return headers;
                    }

                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        HashMap<String, String> params = new HashMap<>();
                        // The field is read when Volley builds the body, not when Proceed is
                        // pressed. An edit in between would change what is sent.
                        params.put("task_id", edtTaskBorrower.getText().toString());
                        params.put("collector_id", collectorID);
                        return params;
                    }
                };
                // A 5000 ms first timeout with 3 retries at Volley's default multiplier of 1 gives
                // up to four attempts, with timeouts growing 5 s, 10 s, 20 s and 40 s.
                itineraryRequest.setRetryPolicy(new DefaultRetryPolicy(
                        5000,
                        3,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                ));
                requestQueue.add(itineraryRequest);
            }
        });
    }

    /**
     * Saves the status, restarts the services, updates the button and menu check, posts the
     * location, and starts or cancels the break timer. It must be called only after popup exists.
     */
    private void updateLocationStatus(String status) {
        SharedPreferences.Editor editor = locationPref.edit();
        editor.putString("locationStatus", status);
        editor.apply();

        restartServices();

        MenuItem selectedItem = getSelectedItemByStatus(popup.getMenu(), status);
        // The button gets the menu item's title, and updateTextSize below sets it again from
        // getLocationStatusText. Both must stay worded the same.
        btnLocationStatus.setText(selectedItem.getTitle());
        selectedItem.setChecked(true);

        setDrawableTint(Integer.parseInt(status));
        updateTextSize();

        sendLocationToDatabase();

        // Any new status cancels a pending break reset. Choosing Online during lunch therefore
        // drops the one-hour timer.
        handler.removeCallbacks(resetStatusRunnable);
        if ("5".equals(status)) {
            // 3,600,000 ms is 60 × 60 × 1000, one hour, and 900,000 ms below is 15 × 60 × 1000.
            // The timer lives only in this Handler, so nothing brings it back once its callbacks
            // are removed.
            handler.postDelayed(resetStatusRunnable, 3600000); // 1 hour delay for lunch break
            editor.putLong("lunchBreakDate", System.currentTimeMillis());
        } else if ("6".equals(status)) {
            handler.postDelayed(resetStatusRunnable, 900000); // 15 minutes delay for 15-minute break
            editor.putLong("fifteenMinBreakDate", System.currentTimeMillis());
        }
        // Applies the break date written after the first apply above. That date is what
        // showLocationStatusMenu compares against today.
        editor.apply();
    }

    /**
     * Runs when a break timer ends. It writes Online, sets back any break flags that are false and
     * updates the button, then posts the location.
     */
    private Runnable resetStatusRunnable = new Runnable() {
        @Override
        public void run() {
            SharedPreferences.Editor editor = locationPref.edit();
            editor.putString("locationStatus", "1");

            // Check the status of lunch and 15-minute break flags
            boolean isLunchBreakAvailable = locationPref.getBoolean("isLunchBreakAvailable", true);
            // The flags default to true, so these blocks run only when a stored false is found.
            // Their sends run before the apply below, so they read the status still stored from
            // before.
            if (!isLunchBreakAvailable) {
                editor.putBoolean("isLunchBreakAvailable", true);
                sendLocationToDatabase();
                Log.d("BreakLocation", "Sent a Location Successfully after Lunch");
            }

            boolean is15MinBreakAvailable = locationPref.getBoolean("is15MinBreakAvailable", true);
            if (!is15MinBreakAvailable) {
                editor.putBoolean("is15MinBreakAvailable", true);
                sendLocationToDatabase();
                Log.d("BreakLocation", "Sent a Location Successfully after 15 Minutes Break");
            }

            // After this apply the stored status is "1", so only the final sendLocationToDatabase
            // call reports Online.
            editor.apply();

            btnLocationStatus.setText(getLocationStatusText("1"));
            Toast.makeText(HomeActivity.this, "Break over, status updated to Online", Toast.LENGTH_SHORT).show();
            setDrawableTint(1);
            updateTextSize();

            sendLocationToDatabase();
        }
    };

    /**
     * Maps a status code to its button label. Anything unknown, including null, shows "Online",
     * because "x".equals(null) is false.
     */
    private String getLocationStatusText(String status) {
        if ("1".equals(status)) {
            return "Online";
        } else if ("2".equals(status)) {
            return "Rescue VS";
        } else if ("3".equals(status)) {
            return "Rescue Emergency";
        } else if ("4".equals(status)) {
            return "Assist Collector";
        } else if ("5".equals(status)) {
            return "Lunch Break";
        } else if ("6".equals(status)) {
            return "15 Minutes Break";
        }
        return "Online";
    }

    /**
     * Starts at the Online id, so an unknown status returns the Online item rather than null.
     */
    private MenuItem getSelectedItemByStatus(Menu menu, String status) {
        int id = R.id.locationStatusOnline;
        switch (status) {
            case "1":
                id = R.id.locationStatusOnline;
                break;
            case "2":
                id = R.id.locationStatusRescueVs;
                break;
            case "3":
                id = R.id.locationStatusRescueEmergency;
                break;
            case "4":
                id = R.id.locationStatusAssistCollector;
                break;
            case "5":
                id = R.id.locationStatusLunchBreak;
                break;
            case "6":
                id = R.id.locationStatus15MinutesBreak;
                break;
        }
        return menu.findItem(id);
    }

    /**
     * The reverse of getSelectedItemByStatus. These two mappings and getLocationStatusText must
     * stay in step.
     */
    private String getStatusFromMenuItem(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.locationStatusOnline) {
            return "1";
        } else if (id == R.id.locationStatusRescueVs) {
            return "2";
        } else if (id == R.id.locationStatusRescueEmergency) {
            return "3";
        } else if (id == R.id.locationStatusAssistCollector) {
            return "4";
        } else if (id == R.id.locationStatusLunchBreak) {
            return "5";
        } else if (id == R.id.locationStatus15MinutesBreak) {
            return "6";
        }
        return "1";
    }

    /**
     * Tints the start drawable of the status button by status. 1 and any unknown value use the
     * online colour.
     */
    private void setDrawableTint(int status) {
        // Takes the relative start drawable. The button must define one in its layout, or
        // setColorFilter on null would throw.
        Drawable drawable = btnLocationStatus.getCompoundDrawablesRelative()[0];
        int colorId;
        switch (status) {
            case 2:
                colorId = R.color.rescue_vs_color;
                break;
            case 3:
                colorId = R.color.rescue_emergency_color;
                break;
            case 4:
                colorId = R.color.assist_collector_color;
                break;
            case 5:
                colorId = R.color.lunch_break_color;
                break;
            case 6:
                colorId = R.color.break_15_minutes_color;
                break;
            default:
                colorId = R.color.online_color;
                break;
        }
        drawable.setColorFilter(ContextCompat.getColor(this, colorId), PorterDuff.Mode.SRC_IN);
        btnLocationStatus.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
    }

    /**
     * Asks the server to refresh the collector's list. On success the local task ID is cleared and
     * onGoingTask is set false, then the list is reloaded and the services restarted.
     */
    private void refreshAccountList() {
        applyRotationAnimation(btnRefreshList);
        StringRequest stringRequestRefresh = new StringRequest(Request.Method.POST, API.refresh_account_list, response -> {
            try {
                JSONObject jsonResponse = new JSONObject(response);
                boolean success = jsonResponse.getBoolean("success");
                if (success) {
                    SharedPreferences.Editor editor = userPref.edit();
                    editor.putString("taskID", "");
                    editor.putBoolean("onGoingTask", false);
                    editor.apply();

                    // The reload runs only when success is true. A false result only logs, and the
                    // list shown stays as it was.
                    showAccountList(true);
                    restartServices();
                } else {
                    Log.d("Refresh List: ", "Not Working");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // finally stops the spin whatever the JSON outcome. The error callback below stops
                // it for network failures.
                btnRefreshList.clearAnimation();
            }
        }, error -> {
            error.printStackTrace();
            btnRefreshList.clearAnimation();
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }
        };

        // No retry policy is set here, so this request uses Volley's defaults, unlike the other
        // requests in this class.
        requestQueue.add(stringRequestRefresh);
    }

    /**
     * Returns true when the count differs or when any position differs by more than 0.0001 km.
     * Both lists hold the shown (sorted, formatted) distance text and are compared by position, so
     * order matters. Two empty lists return false, which leaves the view untouched.
     */
    private boolean shouldUpdateList(List<String> newDistanceList) {
        // Reads distanceList under the same lock the UI refill takes, so it never compares against
        // a half-cleared list.
        synchronized (dataLock) {
            if (this.distanceList.size() != newDistanceList.size()) {
                return true;
            }
            for (int i = 0; i < this.distanceList.size(); i++) {
                // Stored entries are plain "%.2f" text with no space, so split(" ")[0] is the
                // whole string. For example, "1.23" against "1.24" differs by 0.01, which is above
                // 0.0001, so this returns true.
                float currentDistance = Float.parseFloat(this.distanceList.get(i).split(" ")[0]);
                float newDistance = Float.parseFloat(newDistanceList.get(i));
                if (Math.abs(currentDistance - newDistance) > 0.0001) {  // Use a small epsilon for floating-point comparison
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Guards the four shared collections during the comparison and the clear-and-refill.
     */
    private final Object dataLock = new Object();
    /**
     * GETs the task list, builds fresh lists off to the side, sorts them by distance, and copies
     * them into the adapter's collections only when distances or names changed. showDialog
     * controls only the progress bar.
     */
    private void showAccountList(boolean showDialog) {
        // Show Progressbar
        if (showDialog) {
            progressBar.setVisibility(View.VISIBLE);
        }
        // Show ListViewAccount
        StringRequest stringRequest = new StringRequest(Request.Method.GET, API.locate_borrower_api, response -> {
            try {
                JSONObject jsonObject = new JSONObject(response);
                // A missing "Collector Task" array throws before anything is shown. The catch then
                // hides the progress bar.
                JSONArray task = jsonObject.getJSONArray("Collector Task");

                // The count is shown before success is checked, so it updates even when success is
                // false.
                String totalAccountsCollector = jsonObject.optString("Total Tasks", "0");
                if (totalAccountsCollector.length() < 0) {
                    totalAccounts.setText("0");
                } else {
                    totalAccounts.setText(totalAccountsCollector);
                }

                // When success is false the lists keep their old contents.
                boolean success = jsonObject.getBoolean("success");
                if (success) {
                    List<String> newAccountList = new ArrayList<>();
                    HashMap<String, List<String>> newAccountDetailsList = new HashMap<>();
                    List<String> newDistanceList = new ArrayList<>();
                    List<Float> tempDistanceList = new ArrayList<>();
                    List<String> newTeleFullNameList = new ArrayList<>();

                    for (int i = 0; i < task.length(); i++) {
                        JSONObject taskObject = task.getJSONObject(i);
                        String borrowerName = taskObject.getString("borrower_full_name");
                        String teleName = taskObject.getString("tele_full_name");
                        String taskId = taskObject.getString("task_id");
                        // taskIdMap is only added to here and never cleared, so a name keeps the
                        // task ID from its latest response, even after it leaves the list.
                        taskIdMap.put(borrowerName, taskId);  // Map borrower name to task ID
                        newAccountList.add(borrowerName);
                        newTeleFullNameList.add(teleName);
                        String borrowerAddress = taskObject.getString("borrower_address");

                        List<String> borrowerDetails = new ArrayList<>();
                        borrowerDetails.add(borrowerAddress);

                        newAccountDetailsList.put(borrowerName, borrowerDetails);

                        String latitudeData = taskObject.getString("borrower_latitude");
                        String longitudeData = taskObject.getString("borrower_longitude");

                        // Double.valueOf throws NumberFormatException on non-numeric text. That is
                        // not a JSONException, so the catch below does not handle it.
                        Double borrowerLatitude = Double.valueOf(latitudeData);
                        Double borrowerLongitude = Double.valueOf(longitudeData);

                        // Read for every account, so all distances in one response use the
                        // location stored at that moment.
                        String latitude = locationPref.getString("latitude", "0.0");
                        String longitude = locationPref.getString("longitude", "0.0");

                        currentUserLatitude =  Double.parseDouble(latitude);
                        currentUserLongitude = Double.parseDouble(longitude);

                        float distanceInKilometers = 0.0f;

                        // With no stored location every distance is 0. All entries then tie, and
                        // the stable sort keeps the server's order.
                        if (currentUserLatitude != 0.0 || currentUserLongitude != 0.0) {
                            float[] results = new float[1];
                            Location.distanceBetween(
                                    currentUserLatitude, currentUserLongitude,
                                    borrowerLatitude, borrowerLongitude,
                                    results
                            );

                            float distanceInMeters = results[0];
                            // distanceBetween gives metres. For example, 2345.6 m becomes 2.3456
                            // km and is shown as "2.35".
                            distanceInKilometers = distanceInMeters / 1000f;
                        }

                        tempDistanceList.add(distanceInKilometers);

                        // Formatted with a decimal point, which shouldUpdateList parses back.
                        @SuppressLint("DefaultLocale") String formattedDistance = String.format(Locale.US, "%.2f", distanceInKilometers);
                        newDistanceList.add(formattedDistance);
                    }
                    // Sorted first; the shown list is only updated below if the data has changed
                    {
                        // Sort the account list based on the user's location
                        List<Integer> indices = new ArrayList<>();
                        // Sorts positions rather than the lists themselves, so one order can be
                        // applied to all the index-aligned lists.
                        for (int i = 0; i < tempDistanceList.size(); i++) {
                            indices.add(i);
                        }

                        // Retrieve the selected item from the spinner
                        String selectedSort = (String) sortByDropdown.getSelectedItem();

                        // Sort according to the selected item
                        if (selectedSort.equals("Nearest Location")) {
                            // For distances [3.2, 0.5, 1.1], Nearest gives the index order [1, 2,
                            // 0] and Farthest gives [0, 2, 1]. Any other selection keeps the
                            // server order.
                            Collections.sort(indices, (a, b) -> Float.compare(tempDistanceList.get(a), tempDistanceList.get(b)));
                        } else if (selectedSort.equals("Farthest Location")) {
                            Collections.sort(indices, (a, b) -> Float.compare(tempDistanceList.get(b), tempDistanceList.get(a)));
                        }

                        List<String> sortedAccountList = new ArrayList<>();
                        List<String> sortedDistanceList = new ArrayList<>();
                        HashMap<String, List<String>> sortedAccountDetailsList = new HashMap<>();
                        List<String> sortedTeleFullNameList = new ArrayList<>();

                        for (int index : indices) {
                            String accountName = newAccountList.get(index);
                            sortedAccountList.add(accountName);
                            sortedDistanceList.add(newDistanceList.get(index));
                            // The details are keyed by name, so duplicate names point to the same
                            // single entry here as well.
                            sortedAccountDetailsList.put(accountName, newAccountDetailsList.get(accountName));
                            sortedTeleFullNameList.add(newTeleFullNameList.get(index));
                        }
                        // The adapter was built on these exact list and map objects, so they are
                        // cleared and refilled in place; assigning new lists would leave the
                        // adapter showing the old data. A change of names alone also updates them.
                        if (shouldUpdateList(sortedDistanceList) || !accountList.equals(sortedAccountList)) runOnUiThread(() -> {
                            synchronized (dataLock) {
                                accountList.clear();
                                distanceList.clear();
                                accountDetailsList.clear();
                                teleFullNameList.clear();

                                accountList.addAll(sortedAccountList);
                                distanceList.addAll(sortedDistanceList);
                                accountDetailsList.putAll(sortedAccountDetailsList);
                                teleFullNameList.addAll(sortedTeleFullNameList);

                                // Runs after the refill inside the lock, so the adapter redraws
                                // from complete lists. The spin from a refresh press stops here
                                // too.
                                listViewAdapter.notifyDataSetChanged();
                                btnRefreshList.clearAnimation();
                            }
                        });
                    }
                }

                // With showDialog false, as in the polling loop, the bar and the refresh animation
                // are left alone in all three outcome paths.
                if (showDialog) {
                    progressBar.setVisibility(View.GONE);
                    btnRefreshList.clearAnimation();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if (showDialog) {
                    progressBar.setVisibility(View.GONE);
                    btnRefreshList.clearAnimation();
                }
            }
        }, error -> {
            error.printStackTrace();
            if (showDialog) {
                progressBar.setVisibility(View.GONE);
                btnRefreshList.clearAnimation();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }
        };
        // A 10 s first timeout with 1 retry gives at most two attempts, the second with a 20 s
        // timeout.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    /**
     * Maps a borrower name to its task ID. The adapter holds the same map.
     */
    HashMap<String, String> taskIdMap = new HashMap<>();

    /**
     * Shows the unread dot when the server reports unread notifications. It is called by the
     * polling loop and by pull-to-refresh.
     */
    private void checkNotification() {
        StringRequest notificationRequest = new StringRequest(Request.Method.GET, API.check_notification, response -> {
            try {
                JSONObject jsonObject = new JSONObject(response);

                // Both keys must be present. A missing one throws, and the indicator keeps its
                // previous visibility.
                boolean hasUnreadNotifications = jsonObject.getBoolean("hasUnreadNotifications");

                boolean success = jsonObject.getBoolean("success");
                if (success) {
                    if (hasUnreadNotifications) {
                        notificationIndicator.setVisibility(View.VISIBLE);
                    } else {
                        // INVISIBLE keeps the dot's space in the layout, so the icons around it do
                        // not shift.
                        notificationIndicator.setVisibility(View.INVISIBLE);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, Throwable::printStackTrace) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }
        };
        notificationRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(notificationRequest);
    }

    /**
     * POSTs the stored latitude, longitude, speed, status and surveillance flag, along with a task
     * ID chosen from the ongoing task and itinerary flags.
     */
    private void sendLocationToDatabase() {
        boolean onGoingTask = userPref.getBoolean("onGoingTask", false);
        boolean onGoingItinerary = userPref.getBoolean("onGoingItinerary", false);

        // Either flag gives the stored "taskID", with "0" when none is stored. When neither flag
        // is set, "0" is sent.
        if (onGoingTask){
            taskID = userPref.getString("taskID", "0");
        } else if (onGoingItinerary){
            taskID = userPref.getString("taskID", "0");
        } else {
            taskID = "0";
        }

        // This is the same "location" file as locationPref. Values are read now and captured by
        // the request below.
        SharedPreferences sharedPref = getSharedPreferences("location", MODE_PRIVATE);
        String underSurveilance = sharedPref.getString("under_surveilance", "0");
        String latitude = sharedPref.getString("latitude", "0");
        String longitude = sharedPref.getString("longitude", "0");
        String speed = sharedPref.getString("speed", "0");
        String locationStatus = sharedPref.getString("locationStatus", "1");
        Log.d("SendLocStatus", locationStatus);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, API.locate_api,
                response -> {
                    try {
                        // The response body is not read: success is only logged using the values
                        // that were sent.
                        Log.e("Location Submit", "Latitude: " + latitude + " Longitude: " + longitude);
                    } catch (Error e) {
                        Log.e("Location Submit", "Error processing response", e);
                    }
                },
                error -> Log.e("Location Submit", "Error sending location. Attempt ", error)) {

            @Override
            public Priority getPriority() {
                return Priority.HIGH;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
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
                // taskID is a field read when Volley builds the body, so a later call to this
                // method before sending can change it.
                params.put("task_id", taskID);
                params.put("under_surveilance", underSurveilance);
                params.put("location_status", locationStatus);
                return params;
            }
        };

        // Apply retry policy
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                3,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));

        // Uses the same retry timing as the itinerary check: up to four attempts, from 5 s up to
        // 40 s.
        requestQueue.add(stringRequest);
    }

    private SwipeRefreshLayout swipeRefreshLayout;
    Spinner sortByDropdown;
    /**
     * showLoading is the flag that pull-to-refresh passes to showAccountList.
     */
    boolean showLoading;
    /**
     * Created while the activity is built, so it posts to the main thread, where the list and view
     * updates are run.
     */
    private final Handler mHandler = new Handler();
    private final Runnable mCheckTasksRunnable = new Runnable() {
        @Override
        public void run() {
            checkNotification();
            showAccountList(false);
            // Schedules itself again after each run. Only removeCallbacks in onPause or onDestroy
            // ends the loop.
            mHandler.postDelayed(this, 5000); // Check every 5 seconds
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Keep a single polling loop running
        mHandler.removeCallbacks(mCheckTasksRunnable);
        // The post from onCreate is still queued when onResume runs right after, so it is removed
        // here and only one loop continues.
        mHandler.post(mCheckTasksRunnable);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops polling while the screen is not visible. Break timers on handler keep running.
        mHandler.removeCallbacks(mCheckTasksRunnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also removes the loop here, so no polling runnable stays queued after the activity is
        // gone.
        mHandler.removeCallbacks(mCheckTasksRunnable);
    }
}
