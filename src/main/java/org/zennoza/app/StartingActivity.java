/*
 * Entry screen for a collector: on creation it stops the location, alert and notification
 * services, starts the notification service again after half a second, and forwards to the task,
 * itinerary or home screen when the stored "isCollecting" flag is set. Its dashboard is filled
 * from a profile request, and its centre button asks the server whether the account is verified;
 * on "verified" it records collecting state, starts the location and alert services and moves to
 * the home screen. Every request goes through one Volley queue and carries a Bearer token read
 * once from the "user" preferences. While the screen is visible, a main-thread Handler polls
 * notifications and announcements every minute: onResume starts it, onPause stops it and cancels
 * tagged requests, and onDestroy clears the handler.
 */
package org.zennoza.app;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.zennoza.app.AccountHistory.AccountHistoryActivity;
import org.zennoza.app.Alert.AlertService;
import org.zennoza.app.Constants.API;
import org.zennoza.app.Location.LocationService;
import org.zennoza.app.Notification.ActivityNotification;
import org.zennoza.app.Notification.NotificationService;
import org.json.JSONException;
import org.json.JSONObject;

public class StartingActivity extends AppCompatActivity {

    Button centeredButton;
    /**
     * Routing flags, read once in onCreate from the "user" preferences and used only to choose
     * which screen to forward to.
     */
    private boolean isCollecting;
    private boolean onGoingTask;
    private boolean onGoingItinerary;
    /**
     * Dashboard labels, filled by fetchprofile from the profile response.
     */
    TextView NAME, TOTALDISTANCE, TOTALACCOUNTS, PENDING, COLLECTED, FAILEDCOLLECTION;
    private TelephonyManager telephonyManager;
    ImageView btnNotification, btnSettings, notificationIndicator, btnHistory;
    private CardView announcementCardview;
    TextView focusTaskbarTitle, txtAnnouncementTitle;
    LinearLayout taskBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RelativeLayout announcementHolder;

    /**
     * Read once in onCreate and sent as the Bearer value by every request, so a token changed
     * later in preferences is not seen until the screen is recreated.
     */
    private String token;
    /**
     * Kept as a field because the request's getParams reads it when the request is sent, not when
     * the click handler runs.
     */
    String phoneNumber;
    private SharedPreferences userPref, locationPrefs;

    /**
     * Only fetchprofile and checkAnnouncement set this tag, so onPause cancels only those two
     * requests.
     */
    private static final String REQUEST_TAG = "StartingActivityRequests";
    private RequestQueue queue;
    /**
     * Replaced with a main-looper Handler in onCreate and set to null in onDestroy.
     */
    private Handler mHandler = new Handler();
    /**
     * Self-rescheduling poll: each run queues both checks and posts itself again 60000 ms (one
     * minute) later, until onPause or onDestroy removes it.
     */
    private final Runnable mCheckTasksRunnable = new Runnable() {
        @Override
        public void run() {
            checkNotification();
            checkAnnouncement();
            mHandler.postDelayed(this, 60000L);
        }
    };

    /**
     * Opens the "user" file on each call, the same file userPref points to.
     */
    private boolean getBooleanPreference(String key, boolean defaultValue) {
        SharedPreferences preferences = getSharedPreferences("user", Context.MODE_PRIVATE);
        return preferences.getBoolean(key, defaultValue);
    }

    private String getStringPreference(String key, String defaultValue) {
        SharedPreferences preferences = getSharedPreferences("user", Context.MODE_PRIVATE);
        return preferences.getString(key, defaultValue);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_starting);

        // Bound to the main looper so the poll and the UI updates it triggers run on the UI
        // thread.
        mHandler = new Handler(Looper.getMainLooper());
        userPref = getApplicationContext().getSharedPreferences("user", Context.MODE_PRIVATE);
        isCollecting = getBooleanPreference("isCollecting", false);
        onGoingTask = getBooleanPreference("onGoingTask", false);
        onGoingItinerary = getBooleanPreference("onGoingItinerary", false);
        token = getStringPreference("token", "");
        locationPrefs = getSharedPreferences("location", Context.MODE_PRIVATE);

        // Stops all three services first; only the notification service is started again below,
        // while the location and alert services are started again only after a "verified"
        // response.
        stopServices();

        Handler handler = new Handler(Looper.getMainLooper());
        // Uses its own local Handler, so onDestroy does not remove this pending start.
        handler.postDelayed(() -> {
            startService(new Intent(StartingActivity.this, NotificationService.class));
            Log.d("ServiceControl", "NotificationService Started...");
        }, 500);

        // Task takes precedence over itinerary, and itinerary over home, when more than one flag
        // is set.
        if (isCollecting) {
            logThreadInfo("Before Starting Services");
            if (onGoingTask) {
                startActivity(new Intent(this, TaskActivity.class));
                // finish() only schedules closing, so the rest of onCreate below still runs for
                // this instance.
                finish();
            } else if (onGoingItinerary) {
                startActivity(new Intent(this, ItineraryActivity.class));
                finish();
            } else {
                startActivity(new Intent(this, HomeActivity.class));
                finish();
            }
            logThreadInfo("After Starting Services");
        }

        // Every request, and the tag cancel in onPause, uses the shared queue.
        queue = VolleySingleton.getInstance(getApplicationContext()).getRequestQueue();
        fetchprofile();

        taskBar = findViewById(R.id.linearLayout1);
        announcementCardview = findViewById(R.id.announcementCardview);
        txtAnnouncementTitle = findViewById(R.id.txtAnnouncementTitle);
        announcementHolder = findViewById(R.id.announcementHolder);
        focusTaskbarTitle = findViewById(R.id.focusTaskbarTitle);

        btnNotification = findViewById(R.id.btnNotification);
        btnSettings = findViewById(R.id.btnSettings);
        notificationIndicator = findViewById(R.id.notification_indicator);

        centeredButton = findViewById(R.id.centeredButton);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        NAME = findViewById(R.id.txtGreetings);
        TOTALDISTANCE = findViewById(R.id.txtTotalDistanceInDay);
        TOTALACCOUNTS = findViewById(R.id.txtTotalAccounts);
        PENDING = findViewById(R.id.txtPending);
        COLLECTED = findViewById(R.id.txtCollected);
        FAILEDCOLLECTION = findViewById(R.id.txtFailedColection);

        // Back closes this activity and the ones beneath it in the task via finishAffinity rather
        // than returning to a previous screen.
        OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true /* enabled by default */) {
            @Override
            public void handleOnBackPressed() {
                finishAffinity();
            }
        };

        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);

        centeredButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays disabled until a response arrives, which enables it again. A
                // "verified" status leaves this screen.
                centeredButton.setEnabled(false);

                // Without the permission no number is read, and the value stored by an earlier
                // click, or the default, is sent instead.
                if (ContextCompat.checkSelfPermission(StartingActivity.this, Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(StartingActivity.this, "Permission not granted", Toast.LENGTH_SHORT).show();
                } else {
                    // getLine1Number returns null when the number is unavailable; both null and
                    // empty are stored as the "No Phone Number" placeholder.
                    phoneNumber = telephonyManager.getLine1Number();
                    SharedPreferences.Editor editor = userPref.edit();
                    if (phoneNumber != null && !phoneNumber.isEmpty()) {
                        editor.putString("phoneNumber", phoneNumber);
                        editor.apply();
                    } else {
                        editor.putString("phoneNumber", "No Phone Number");
                        editor.apply();
                    }
                }
                // Reading back from preferences gives one value for both permission branches.
                phoneNumber = userPref.getString("phoneNumber", "No Phone Number");

                final ProgressDialog progressDialog = new ProgressDialog(StartingActivity.this);
                progressDialog.setMessage("Loading....");
                // Not cancelable, so the dialog stays until a response or error callback dismisses
                // it.
                progressDialog.setCancelable(false);
                progressDialog.show();

                StringRequest stringRequest = new StringRequest(Request.Method.POST, API.check_verification_status, response -> {
                    try {
                        JSONObject jObject = new JSONObject(response);
                        // When "success" is false nothing happens here beyond the finally block,
                        // which closes the dialog and re-enables the button.
                        if (jObject.getBoolean("success")) {
                            JSONObject collectorObject = jObject.getJSONObject("verification_status");
                            String verificationStatus = collectorObject.getString("verification_status");
                            // Only the exact strings "verified" and "unverified" are handled; any
                            // other status falls through silently to the finally block.
                            if (verificationStatus.equals("verified")) {
                                SharedPreferences.Editor editor = userPref.edit();
                                editor.putBoolean("isCollecting", true);
                                editor.apply();

                                SharedPreferences.Editor editorLocation = locationPrefs.edit();
                                // The two location preferences are reset before LocationService
                                // starts, so it starts from these values.
                                editorLocation.putString("under_surveilance", "0");
                                editorLocation.putString("locationStatus", "1");
                                editorLocation.apply();

                                logThreadInfo("Before Starting Services");
                                startService(new Intent(StartingActivity.this, LocationService.class));
                                startService(new Intent(StartingActivity.this, AlertService.class));
                                Intent intent = new Intent(StartingActivity.this, HomeActivity.class);
                                logThreadInfo("After Starting Services");
                                // Polling is stopped before leaving, so it does not keep firing
                                // for a screen that is closing.
                                // mHandler is null once this screen was destroyed.
                                if (mHandler != null) mHandler.removeCallbacks(mCheckTasksRunnable);
                                startActivity(intent);
                                // finishAffinity also closes this screen and any below it, so back
                                // from the home screen does not return here.
                                finishAffinity();

                            } else if (verificationStatus.equals("unverified")) {
                                Toast.makeText(StartingActivity.this, "Your Account is currently under verification. Please wait to be verified.", Toast.LENGTH_SHORT).show();
                                centeredButton.setEnabled(true);
                            }
                        }
                    } catch (JSONException e) {
                        Toast.makeText(StartingActivity.this, "Please Try Again", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                        Log.e("FOCUS_DEBUG", "Error in Connection: ", e);
                        centeredButton.setEnabled(true);
                    } finally {
                        progressDialog.dismiss();
                        centeredButton.setEnabled(true);
                    }
                }, error -> {
                    Toast.makeText(StartingActivity.this, "Error in Connection", Toast.LENGTH_SHORT).show();
                    Log.e("FOCUS_DEBUG", "Error in Connection: ", error);
                    centeredButton.setEnabled(true);
                    progressDialog.dismiss();
                }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> headers = new HashMap<>();
                        headers.put("Authorization", "Bearer " + token);
                        return headers;
                    }

                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String, String> params = new HashMap<>();
                        params.put("phoneNumber", phoneNumber);
                        return params;
                    }
                };
                // This request has no tag, so onPause does not cancel it.
                queue.add(stringRequest);
            }
        });

        btnNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StartingActivity.this, ActivityNotification.class);
                startActivity(intent);
            }
        });

        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StartingActivity.this, SettingActivity.class);
                startActivity(intent);
            }
        });

        btnHistory = findViewById(R.id.btnHistory);
        btnHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StartingActivity.this, AccountHistoryActivity.class);
                startActivity(intent);
            }
        });

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // All three requests are only queued here; the spinner is turned off below before
                // any of them answers.
                fetchprofile();
                checkAnnouncement();
                checkNotification();
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * The LocationService intent carries the "STOP_SERVICE" action; stopService matches the
     * service by its class.
     */
    private void stopServices() {
        Intent serviceIntent = new Intent(this, LocationService.class);
        serviceIntent.setAction("STOP_SERVICE");
        stopService(serviceIntent);

        Intent serviceAlertIntent = new Intent(this, AlertService.class);
        stopService(serviceAlertIntent);

        Intent serviceNotificationIntent = new Intent(this, NotificationService.class);
        stopService(serviceNotificationIntent);

        Handler handler = new Handler(Looper.getMainLooper());
        // The delay only postpones this log line and does not hold up onCreate, which continues at
        // once.
        handler.postDelayed(() -> Log.d("ServiceControl", "Services stopped, delay completed."), 500);
    }

    private void checkNotification() {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, API.check_notification, response -> {
            try {
                JSONObject jObject = new JSONObject(response);
                // Read before the "success" check, so a response without this key throws and
                // leaves the indicator unchanged.
                boolean hasUnreadNotification = jObject.getBoolean("hasUnreadNotifications");
                if (jObject.getBoolean("success")) {
                    if (hasUnreadNotification) {
                        runOnUiThread(() -> notificationIndicator.setVisibility(View.VISIBLE));
                    } else {
                        // INVISIBLE keeps the indicator's space in the layout, so the toolbar does
                        // not shift when it toggles.
                        runOnUiThread(() -> notificationIndicator.setVisibility(View.INVISIBLE));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("FOCUS_DEBUG", "Error in Connection: ", e);
            }
        }, e -> e.printStackTrace()) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }
        };

        // A 10000 ms timeout with one retry and multiplier 1.0: Volley grows the timeout by
        // timeout times multiplier, so the retry waits 10000 + 10000 = 20000 ms.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
        // No tag is set, so onPause does not cancel this request; the poll stopping is what ends
        // further checks.
        queue.add(stringRequest);
    }

    private void checkAnnouncement() {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, API.check_announcement, response -> {
            try {
                JSONObject jObject = new JSONObject(response);
                // isNull is true both for a missing key and a JSON null, so in either case the
                // previous announcement stays on screen.
                if (jObject.isNull("announcements")) return;

                JSONObject announcementObject = jObject.getJSONObject("announcements");
                if (announcementObject != null) {
                    updateAnnouncementUI(announcementObject);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("FOCUS_DEBUG", "Error in Connection: ", e);
            }
        }, error -> Log.e("FOCUS_DEBUG", "Error in Connection: ", error)) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }
        };

        // Multiplier 2.0 makes the single retry wait 10000 + 10000 × 2 = 30000 ms.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 2.0f));
        stringRequest.setTag(REQUEST_TAG);
        queue.add(stringRequest);
    }

    private void updateAnnouncementUI(JSONObject announcementObject) throws JSONException {
        // The colour is set before the title and message are read, so it changes even when a
        // missing field then throws.
        txtAnnouncementTitle.setTextColor(getResources().getColor(R.color.white));

        String announcement_title = announcementObject.getString("title");
        String announcement_message = announcementObject.getString("message");
        // Only registers the tap listener; the dialog itself is built on each tap from the latest
        // title and message.
        announcementDialog(announcement_title, announcement_message);

        runOnUiThread(() -> {
            // The title and gradient background change only after both fields were read.
            txtAnnouncementTitle.setText(announcement_title);
            announcementHolder.setBackgroundResource(R.drawable.announcement_gradient_bg);
        });
    }

    private void announcementDialog(String announcement_title, String announcement_message) {
        // setOnClickListener replaces the previous listener, so each poll that returns an
        // announcement rebinds the card to the newest one.
        announcementCardview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(StartingActivity.this);
                dialogBuilder.setTitle(announcement_title);
                dialogBuilder.setMessage(announcement_message);
                // Cancelable, so back or a tap outside closes the dialog as well as the OK button.
                dialogBuilder.setCancelable(true);
                dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                AlertDialog alert = dialogBuilder.create();
                alert.show();
            }
        });
    }

    private void fetchprofile() {
        logThreadInfo("Before fetchprofile Request");
        StringRequest stringRequest = new StringRequest(Request.Method.GET, API.get_collector_profile, response -> {
            try {
                JSONObject jObject = new JSONObject(response);
                if (jObject.getBoolean("success")) {
                    JSONObject collectorObject = jObject.getJSONObject("collector");
                    String collectorFullname = collectorObject.getString("full_name");

                    // The distance arrives as a string and is parsed to a double so it can be
                    // rounded for display.
                    double total_distance_double = Double.parseDouble(jObject.getString("totalDistance"));
                    // "%.0f" rounds half up to a whole number, for example 12.6 becomes "13" and
                    // shows as "13 Kilometers"; the default locale decides the digits.
                    String total_distance = String.format(Locale.getDefault(), "%.0f", total_distance_double);

                    // getString also accepts numeric JSON values and turns them into text, for
                    // example 5 becomes "5".
                    String total_task = jObject.getString("totalTasks");
                    String total_pending = jObject.getString("pendingTasks");
                    String total_collected = jObject.getString("paidTasks");
                    String total_failed = jObject.getString("unpaidTasks");

                    // All labels are set in one UI-thread block, and only after every field was
                    // read, so a missing field leaves the whole dashboard unchanged.
                    runOnUiThread(() -> {
                        NAME.setText("Hi! " + collectorFullname);
                        TOTALDISTANCE.setText(total_distance + " Kilometers");
                        TOTALACCOUNTS.setText(total_task);
                        PENDING.setText(total_pending);
                        COLLECTED.setText(total_collected);
                        FAILEDCOLLECTION.setText(total_failed);
                    });

                    Log.w("WHATHAPPEN", "NAYSWAN NA FETCHHH");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("FOCUS_DEBUG", "Error in Connection: ", e);
            }
        }, error -> {
            error.printStackTrace();
            Log.e("FOCUS_DEBUG", "Error in Connection: ", error);
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }
        };

        // Same policy as the notification check: one retry, with the timeout growing from 10000 ms
        // to 20000 ms.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
        // Tagged, so onPause cancels a pending profile request and its response cannot update a
        // paused screen.
        stringRequest.setTag(REQUEST_TAG);
        queue.add(stringRequest);
        logThreadInfo("After fetchprofile Request Added");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Handler.hasCallbacks exists only from API 29 (Q). Below that, onPause has removed the
        // poll, so it is started without the check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || !mHandler.hasCallbacks(mCheckTasksRunnable)) {
            mHandler.post(mCheckTasksRunnable);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the minute poll while the screen is hidden; onResume starts it again.
        mHandler.removeCallbacks(mCheckTasksRunnable);
        // The queue is assigned in onCreate, but the null check still covers a pause before that
        // point.
        if (queue != null) {
            queue.cancelAll(REQUEST_TAG);
        }
    }

    @Override
    protected void onDestroy() {
        if (mHandler != null) {
            // Passing null removes every pending post on this handler, including the poll.
            mHandler.removeCallbacksAndMessages(null);
        }
        // Setting null is what the check in the verified branch guards against when a response
        // arrives after destruction.
        mHandler = null;
        super.onDestroy();
    }

    private void logThreadInfo(String contextDescription) {
        // activeCount counts only the current thread's group and is an estimate, while
        // getAllStackTraces lists every live thread, so the count and the list below can differ.
        int threadCount = Thread.activeCount();
        Log.d("THREAD_MONITOR", contextDescription + ": Active thread count = " + threadCount);

        // Logs one line per live thread, so each call writes as many lines as there are threads.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            Log.d("THREAD_MONITOR", "Thread name: " + t.getName() + " | State: " + t.getState());
        }
    }
}
