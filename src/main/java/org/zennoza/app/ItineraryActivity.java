/*
 * Shows the borrower account for the current itinerary, read from the "itineraries" preferences,
 * and keeps a live distance from the collector's stored location to the borrower. It can also open
 * map directions and ends the itinerary by posting the collector's location to the server. Three
 * handler loops drive it: distance every second, task check every 10 s, and notification check
 * every 30 min. onPause stops all three and onResume starts them again. Ending runs through
 * sendLocationToDatabase, from the end button or when the task check reports the task has stopped:
 * a success with a task id clears state and posts again, and the second success opens
 * HomeActivity.
 */
package org.zennoza.app;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.zennoza.app.Alert.AlertService;
import org.zennoza.app.Constants.API;
import org.zennoza.app.Location.LocationService;
import org.zennoza.app.Notification.NotificationService;
import org.json.JSONException;
import org.json.JSONObject;

public class ItineraryActivity extends AppCompatActivity {
    /**
     * "itineraries" preferences holding the borrower display strings, the end-button label and the
     * borrower coordinates.
     */
    SharedPreferences borrowerAccountSharedPref;
    private SharedPreferences userPref, locationPref;

    String collection_status;
    String taskID;

    /**
     * Overwritten from the "location" preferences on every distance tick; the pair 0.0, 0.0 is
     * treated as no fix yet.
     */
    private double currentUserLatitude = 0.0;
    private double currentUserLongitude = 0.0;
    /**
     * Borrower coordinates, read once in onCreate; they are used both for the directions link and
     * for the distance readout.
     */
    private Double latitude,longitude;
    private ProgressDialog progressDialog;
    /**
     * One handler per repeating loop, so each loop can be removed on its own in onPause without
     * touching the others.
     */
    private Handler checkNotificationHandler = new Handler(), checkTaskHandler = new Handler(), distanceUpdateHandler = new Handler();
    private Runnable distanceUpdateRunnable;

    private RequestQueue singletonQueue;

    ImageView btnDirection, btnNotification,  btnSettings, btnHistory;
    ImageView btnEndTask, notificationIndicator;
    LinearLayout taskBar;
    Button btnEndItinerary;
    private TextView tvBorrowerName, tvBorrowerAddress, tvBorrowerPhoneNumber, tvAccountPnNumber, tvAccount_reference_number, tvBorrowerMaturity, tvBorrowerLoanType,
                tvBorrowerProductType, tvBorrowerFirstDue, tvBorrowerLastApplied, tvBorrowerLastPaymentDate, tvAccountPaidAmount, tvAccountOverdue,
            tvAccountPrincipal, tvAccountAmortization, tvAccountTotalBalance, tvBorrowerTerms, tvAccountMonths, borrowerDistance;

    /**
     * Calls checkTaskDone and then schedules itself again 10,000 ms later; the loop runs until its
     * callback is removed from checkTaskHandler.
     */
    private final Runnable checkTaskRunnable = new Runnable() {
        @Override
        public void run() {
            checkTaskDone();
            checkTaskHandler.postDelayed(this, 10_000);
        }
    };

    /**
     * Posted in onCreate and again in each onResume, so the first check runs at once and later ones
     * follow at 1,800,000 ms intervals.
     */
    private final Runnable checkNotificationRunnable = new Runnable() {
        @Override
        public void run() {
            checkNotification();
            checkNotificationHandler.postDelayed(this, 1800000); // Runs every 30 minutes
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_itinerary);

        borrowerAccountSharedPref = getSharedPreferences("itineraries", MODE_PRIVATE);
        userPref = getApplicationContext().getSharedPreferences("user", MODE_PRIVATE);
        locationPref = getSharedPreferences("location", MODE_PRIVATE);

        // Restarts the background services on every creation of this screen, before any view is
        // set up.
        restartServices();

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);

        // Back closes this activity and every activity below it in the task instead of returning
        // to the previous screen.
        OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finishAffinity();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);

        // init must run before fetchBorrower, which writes into the views that init looks up.
        init();

        fetchBorrower();

        // Stored as floats and widened to double; a missing key gives 0.0, so directions and
        // distance would then point at latitude 0, longitude 0.
        latitude = (double) borrowerAccountSharedPref.getFloat("itineraryLatitude", 0.0f);
        longitude = (double) borrowerAccountSharedPref.getFloat("itineraryLongitude", 0.0f);

        // Started only after the coordinates are set, so the first tick already has a borrower
        // position.
        startDistanceUpdates();

        // Both polls run at once here and then reschedule themselves.
        checkNotificationHandler.post(checkNotificationRunnable);
        checkTaskHandler.post(checkTaskRunnable);
    }

    private void init(){
        tvBorrowerName = findViewById(R.id.NAME);
        tvBorrowerAddress = findViewById(R.id.ADDRESS);
        tvBorrowerPhoneNumber = findViewById(R.id.CONTACT);
        tvAccountPnNumber = findViewById(R.id.txtPnNumber);
        tvAccount_reference_number = findViewById(R.id.txtReferenceNumber);
        tvAccountMonths = findViewById(R.id.txtMonths);
        tvBorrowerTerms = findViewById(R.id.txtTerms);
        tvBorrowerMaturity = findViewById(R.id.txtMaturity);
        tvBorrowerLoanType = findViewById(R.id.txtLoanType);
        tvBorrowerProductType = findViewById(R.id.txtProductType);
        tvBorrowerFirstDue = findViewById(R.id.txtFirstDue);
        tvBorrowerLastApplied = findViewById(R.id.txtLastApplied);
        tvBorrowerLastPaymentDate = findViewById(R.id.txtLastPaymentDate);
        tvAccountPaidAmount = findViewById(R.id.txtPaidAmount);
        tvAccountPrincipal = findViewById(R.id.txtPrincipal);
        tvAccountAmortization = findViewById(R.id.txtAmortization);
        tvAccountOverdue = findViewById(R.id.txtOverdue);
        tvAccountTotalBalance = findViewById(R.id.txtTotalBalance);
        btnEndItinerary = findViewById(R.id.btnEndItinerary);
        taskBar = findViewById(R.id.linearLayout1);

        // Shared request queue; the end-of-itinerary post, the task check and the notification
        // check are all added to it.
        singletonQueue = VolleySingleton.getInstance(this).getRequestQueue();

        btnDirection = findViewById(R.id.btnDirection);
        btnDirection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the latitude and longitude fields at click time, not at the time the
                // listener was created.
                googleMaps(latitude, longitude);
            }
        });

        borrowerDistance = findViewById(R.id.txtDistanceOfBorrower);

        btnNotification = findViewById(R.id.btnNotification);
        btnSettings = findViewById(R.id.btnSettings);
        btnHistory = findViewById(R.id.btnHistory);
        notificationIndicator = findViewById(R.id.notification_indicator);

        btnEndItinerary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs the same end flow that checkTaskDone starts when the server reports the
                // task has stopped.
                sendLocationToDatabase();
            }
        });
    }

    /**
     * Stops the location, alert and notification services and then starts all three again. The
     * location stop intent carries the "STOP_SERVICE" action, while the start intents carry none.
     * The starts are posted 500 ms later on the main looper instead of following the stops
     * directly.
     */
    private void restartServices() {
        Intent locationServiceIntent = new Intent(this, LocationService.class);
        locationServiceIntent.setAction("STOP_SERVICE");
        stopService(locationServiceIntent);

        Intent alertServiceIntent = new Intent(this, AlertService.class);
        stopService(alertServiceIntent);

        Intent notificationServiceIntent = new Intent(this, NotificationService.class);
        stopService(notificationServiceIntent);

        new Handler(Looper.getMainLooper()).postDelayed(() ->{
            Log.d("ServiceControl", "Restarting services after delay...");
            startService(new Intent(this, LocationService.class));
            startService(new Intent(this, AlertService.class));
            startService(new Intent(this, NotificationService.class));

            Log.d("ServiceControl", "Services Restarted...");
        }, 500);
    }

    /**
     * Copies stored strings into the views. Missing keys default to "", so an absent value shows
     * as blank text rather than failing. It runs again on each onResume, so changes in the
     * preferences appear when the screen returns.
     */
    private void fetchBorrower() {
        // Get data from SharedPreferences

        String pn_number = borrowerAccountSharedPref.getString("pn_number", "");
        String ref_num = borrowerAccountSharedPref.getString("ref_num", "");

        String borrowerName = borrowerAccountSharedPref.getString("borrowerName", "");
        String borrowerAddress = borrowerAccountSharedPref.getString("borrowerAddress", "");
        String borrowerPhoneNumber = borrowerAccountSharedPref.getString("borrowerPhoneNumber", "");

        String accountMonths = borrowerAccountSharedPref.getString("accountMonths", "");
        String borrowerTerms = borrowerAccountSharedPref.getString("borrowerTerms", "");
        String borrowerMaturity = borrowerAccountSharedPref.getString("borrowerMaturity", "");
        String borrowerLoanType = borrowerAccountSharedPref.getString("borrowerLoanType", "");
        String borrowerProductType = borrowerAccountSharedPref.getString("borrowerProductType", "");
        String borrowerFirstDue = borrowerAccountSharedPref.getString("borrowerFirstDue", "");
        String borrowerLastApplied = borrowerAccountSharedPref.getString("borrowerLastApplied", "");
        String borrowerLastPaymentDate = borrowerAccountSharedPref.getString("borrowerLastPaymentDate", "");
        String accountPaidAmount = borrowerAccountSharedPref.getString("accountPaidAmount", "");

        String formattedPrincipal = borrowerAccountSharedPref.getString("formattedPrincipal", "");
        String formattedAmortization = borrowerAccountSharedPref.getString("formattedAmortization", "");
        String formattedOverdue = borrowerAccountSharedPref.getString("formattedOverdue", "");
        String formattedTotalBalance = borrowerAccountSharedPref.getString("formattedTotalBalance", "");

        String statusBtn = borrowerAccountSharedPref.getString("statusBtn", "");

        // The end button's label comes from the stored "statusBtn" value, not from a fixed string.
        btnEndItinerary.setText(statusBtn);
        tvAccountPnNumber.setText(pn_number);

        // The literal string "null" counts as absent too, so a stored "null" shows "No Reference
        // Number".
        if (ref_num == null || ref_num.isEmpty() || ref_num.equals("null")) {
            tvAccount_reference_number.setText("No Reference Number");
        } else {
            tvAccount_reference_number.setText(ref_num);
        }
  
        tvBorrowerName.setText(borrowerName);
        tvBorrowerAddress.setText(borrowerAddress);
        tvBorrowerPhoneNumber.setText(borrowerPhoneNumber);

        tvAccountMonths.setText(accountMonths);
        tvBorrowerTerms.setText(borrowerTerms);
        tvBorrowerMaturity.setText(borrowerMaturity);
        tvBorrowerLoanType.setText(borrowerLoanType);
        tvBorrowerProductType.setText(borrowerProductType);
        tvBorrowerFirstDue.setText(borrowerFirstDue);
        tvBorrowerLastApplied.setText(borrowerLastApplied);
        tvBorrowerLastPaymentDate.setText(borrowerLastPaymentDate);
        tvAccountPaidAmount.setText(accountPaidAmount);


        tvBorrowerFirstDue.setText(borrowerFirstDue);
        tvBorrowerLastApplied.setText(borrowerLastApplied);
        tvBorrowerLastPaymentDate.setText(borrowerLastPaymentDate);
        tvAccountPaidAmount.setText(accountPaidAmount);


        // Amounts are shown exactly as stored; no number formatting happens here.
        tvAccountPrincipal.setText(formattedPrincipal);
        tvAccountAmortization.setText(formattedAmortization);
        tvAccountOverdue.setText(formattedOverdue);
        tvAccountTotalBalance.setText(formattedTotalBalance);
    }

    /**
     * Builds a maps query with the "loc:" prefix and the two Double values in their default string
     * form. For example, 14.5995 and 120.9842 give q=loc:14.5995,120.9842. If no app handles the
     * VIEW intent, a toast is shown instead of crashing.
     */
    private void googleMaps(Double latitude, Double longitude) {
        String uriString = "http://maps.google.com/maps?q=loc:" + latitude + "," + longitude;
        Uri gmmIntentUri = Uri.parse(uriString);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        Log.d("MapIntentURI", "URI: " + gmmIntentUri.toString());
        try {
            startActivity(mapIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(ItineraryActivity.this, "Google Maps not available", Toast.LENGTH_SHORT).show();
            Log.d("MapIntentURI", "Error: " + e);
        }
    }

    /**
     * Removes the earlier loop before creating a new one; onCreate and then onResume both call
     * this, and without the removal two loops would each update the text every second.
     */
    private void startDistanceUpdates() {
        // Stop any running update loop before starting a new one
        if (distanceUpdateRunnable != null) {
            distanceUpdateHandler.removeCallbacks(distanceUpdateRunnable);
        }
        distanceUpdateRunnable = new Runnable() {
            @Override
            public void run() {
                if (latitude == null || longitude == null) {
                    borrowerDistance.setText("Loading location...");
                } else {
                    distanceBetweenBorrower(latitude, longitude);
                }
                // Reschedules on both branches, so the text keeps refreshing until the callback is
                // removed.
                distanceUpdateHandler.postDelayed(this, 1000);
            }
        };
        distanceUpdateHandler.post(distanceUpdateRunnable);
    }

    /**
     * Reads the collector position as strings from the "location" preferences and parses them to
     * doubles. If either parse throws, the error is logged and the displayed text is left as it
     * was.
     */
    private void distanceBetweenBorrower(Double latitude, Double longitude) {
        try {
            if (latitude == null || longitude == null) {
                Log.d("DistanceCalculation", "Latitude or longitude is null, skipping distance calculation");
                return;
            }

            String collectorLatitude = locationPref.getString("latitude", "0.0");
            String collectorLongitude = locationPref.getString("longitude", "0.0");
            currentUserLatitude = Double.parseDouble(collectorLatitude);
            currentUserLongitude = Double.parseDouble(collectorLongitude);

            double distanceInKilometers = 0.0;

            // A fix counts as present when either coordinate is non-zero; with both at 0.0 the
            // distance stays 0 and the text reads "0.00 Kilometers from your current location".
            if(currentUserLatitude != 0.0 || currentUserLongitude != 0.0) {
                // Calculate distance using Haversine formula
                distanceInKilometers = calculateHaversineDistance(
                        currentUserLatitude, currentUserLongitude, latitude, longitude
                );
            }

            // Two decimals in the default locale, so 3.456 becomes "3.46", and a comma is used as
            // the decimal mark where the locale uses one.
            String formattedDistance = String.format(Locale.getDefault(), "%.2f", distanceInKilometers);

            borrowerDistance.setText(formattedDistance + " Kilometers from your current location");
        } catch (Exception e) {
            Log.e("DistanceCalculation", "Error calculating distance: " + e.getMessage());
        }
    }

    /**
     * Great-circle distance in kilometres on a sphere with radius 6371 km. For example, lat1 = 0
     * and lat2 = 1 at the same longitude give a = sin²(0.0087266) ≈ 7.615e-5 and c ≈ 0.017453 rad,
     * which is about 111.19 km.
     */
    private double calculateHaversineDistance(double lat1, double lon1, double lat2, double lon2) {
        double radius = 6371;
        double latDistance = Math.toRadians(lat2 - lat1);
        double lonDistance = Math.toRadians(lon2 - lon1);

        double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                        Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2);

        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        return radius * c;
    }

    /**
     * Shows the blocking dialog and posts the collector's location with the current task id. Both
     * preferences are read fresh here, so a task id cleared by updateSharedPref is seen on the
     * next call. The values are captured before the request is queued, while the token is read
     * when the headers are built.
     */
    private void sendLocationToDatabase() {
        progressDialog.show();

        SharedPreferences locationPref = getSharedPreferences("location",MODE_PRIVATE);
        SharedPreferences userPref = getSharedPreferences("user", MODE_PRIVATE);

        // The key spelling "under_surveilance" is used both when reading here and as the posted
        // parameter name.
        String under_surveillance = locationPref.getString("under_surveilance", "0");
        String latitude = locationPref.getString("latitude", "0");
        String longitude = locationPref.getString("longitude", "0");
        String speed = locationPref.getString("speed", "0");
        String locationStatus = locationPref.getString("locationStatus", "1");
        String taskID = userPref.getString("taskID", "");

        StringRequest request = new StringRequest(Request.Method.POST, API.locate_api, response -> {
            try {
                JSONObject jsonObject = new JSONObject(response);
                // A missing or non-boolean "success" throws JSONException, which is logged.
                boolean isSuccess = jsonObject.getBoolean("success");

                if (isSuccess) {
                    // Itinerary and task state is cleared only when a task id was sent; the post
                    // that follows, without the task, opens home.
                    if(!taskID.isEmpty()) {
                        // The return leaves the dialog showing; the next call shows it again, and
                        // that call's response dismisses it.
                        updateSharedPref();
                        return;
                    }
                    progressDialog.dismiss();
                    startActivity(new Intent(this, HomeActivity.class));
                    finishAffinity();
                } else {
                    progressDialog.dismiss();
                    Toast.makeText(this, "Please Try Again", Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                progressDialog.dismiss();
                Toast.makeText(this, "Please Try Again", Toast.LENGTH_SHORT).show();
                Log.e("Location Submit", "Error parsing response", e);
            }
        }, error -> {
            // A network failure only dismisses the dialog and logs the error, leaving the user on
            // this screen with no message.
            progressDialog.dismiss();
            Log.e("Location Submit", "Error sending location", error);
        }) {
            @Override
            public Priority getPriority() {
                // HIGH lets the queue dispatch this post ahead of normal-priority requests that
                // are still waiting.
                return Priority.HIGH;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                String token = userPref.getString("token", "");
                Map<String, String> map = new HashMap<>();
                map.put("Authorization", "Bearer " + token);

                return map;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> data = new HashMap<>();
                data.put("latitude", latitude);
                data.put("longitude", longitude);
                data.put("speed", speed);
                data.put("task_id", taskID);
                data.put("under_surveilance", under_surveillance);
                data.put("location_status", locationStatus);

                return data;
            }
        };

        // A single attempt with a 5000 ms timeout; zero retries means a slow server reaches the
        // error listener after one try.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        singletonQueue.add(request);
    }

    /**
     * Clears the itinerary and task ids and both ongoing flags, and resets surveillance to "0" and
     * location status to "1". apply() updates the in-memory preferences at once, so the
     * sendLocationToDatabase call below already reads an empty taskID and takes the path that
     * opens home.
     */
    private void updateSharedPref() {
        SharedPreferences userPref = getSharedPreferences("user", MODE_PRIVATE);
        SharedPreferences.Editor userEditor = userPref.edit();
        userEditor.putString("ItineraryID", "");
        userEditor.putString("taskID", "");
        userEditor.putBoolean("onGoingItinerary", false);
        userEditor.putBoolean("onGoingTask", false);
        userEditor.apply();

        SharedPreferences locationPref = getSharedPreferences("location", MODE_PRIVATE);
        SharedPreferences.Editor locationEditor = locationPref.edit();
        locationEditor.putString("under_surveilance", "0");
        locationEditor.putString("locationStatus", "1");
        locationEditor.apply();

        sendLocationToDatabase();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshes the displayed account data, since the stored values may have changed while the
        // screen was paused.
        fetchBorrower();

        startDistanceUpdates();

        // onPause removed both polls; one of each runs again from here.
        checkNotificationHandler.removeCallbacks(checkNotificationRunnable);
        checkNotificationHandler.post(checkNotificationRunnable);
        checkTaskHandler.removeCallbacks(checkTaskRunnable);
        checkTaskHandler.post(checkTaskRunnable);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Only stops the loops; requests already in the queue still complete and run their
        // listeners.
        distanceUpdateHandler.removeCallbacks(distanceUpdateRunnable);
        checkNotificationHandler.removeCallbacks(checkNotificationRunnable);
        checkTaskHandler.removeCallbacks(checkTaskRunnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Passing null removes every callback and message posted to each handler, including
        // delayed re-posts.
        distanceUpdateHandler.removeCallbacksAndMessages(null);
        checkNotificationHandler.removeCallbacksAndMessages(null);
        checkTaskHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Polls whether the task is still running on the server. The stored task id is appended
     * directly to the URL, so an empty id requests the base path. When success is true and
     * taskIsRunning is false, the end flow starts. A missing key throws JSONException, which is
     * printed and ignored until the next poll.
     */
    private void checkTaskDone() {
        String taskID = userPref.getString("taskID","");

        StringRequest request = new StringRequest(Request.Method.GET, API.done_task_check+taskID, response -> {
            try {
                JSONObject jsonObject = new JSONObject(response);

                boolean isSuccess = jsonObject.getBoolean("success");

                if(isSuccess){
                    boolean isRunning = jsonObject.getBoolean("taskIsRunning");

                    if(!isRunning){
                        sendLocationToDatabase();
                    }else {
                        Log.e("Checking Task", "Still Running");
                    }
                }else{
                    Log.e("Checking Task", "Done");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, Throwable::printStackTrace) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                String token = userPref.getString("token", "");
                Map<String, String> map = new HashMap<>();
                map.put("Authorization", "Bearer " + token);

                return map;
            }
        };

        // 10,000 ms timeout with one retry, which fits inside the next 10 s poll only when the
        // server responds quickly.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        singletonQueue.add(request);
    }

    /**
     * Polls for unread notifications and toggles the indicator dot. "hasUnreadNotifications" is
     * read before "success", so if it is missing, the exception leaves the indicator unchanged
     * even when success is true.
     */
    private void checkNotification() {
        StringRequest request = new StringRequest(Request.Method.GET, API.check_notification, response -> {
            try {
                JSONObject jsonObject = new JSONObject(response);
                boolean hasUnread = jsonObject.getBoolean("hasUnreadNotifications");
                boolean isSuccess = jsonObject.getBoolean("success");

                if (isSuccess) {
                    if (hasUnread) {
                        notificationIndicator.setVisibility(View.VISIBLE);
                    } else {
                        // INVISIBLE hides the dot but keeps its layout space, so nearby views do
                        // not shift when it toggles.
                        notificationIndicator.setVisibility(View.INVISIBLE);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, Throwable::printStackTrace) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                String token = userPref.getString("token", "");
                Map<String, String> map = new HashMap<>();
                map.put("Authorization", "Bearer " + token);

                return map;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        singletonQueue.add(request);
    }
}
