/*
 * Shows the collector's name and handles logout. The token is read once in onCreate and used by
 * both requests. fetchProfile fills the name from the profile endpoint. logout posts to the logout
 * endpoint, and on any success, or on a 401, calls logoutLocally. That clears the "user"
 * preferences, stops the location, alert and notification services, and opens the login screen.
 * Any other failure leaves the user logged in and enables the button again.
 */
package org.zennoza.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.zennoza.app.Alert.AlertService;
import org.zennoza.app.Auth.LoginActivity;
import org.zennoza.app.Constants.API;
import org.zennoza.app.Location.LocationService;
import org.zennoza.app.Notification.NotificationService;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends AppCompatActivity {

    private ImageView btnBack;
    private TextView txtProfileName;
    private Button btnLogout;

    private String token;
    private SharedPreferences userPref;
    private RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        userPref = getSharedPreferences("user", Context.MODE_PRIVATE);
        // Read once, so both requests on this screen use the token present when it opened.
        token = userPref.getString("token", "");
        queue = VolleySingleton.getInstance(getApplicationContext()).getRequestQueue();

        btnBack = findViewById(R.id.btnBack);
        txtProfileName = findViewById(R.id.txtProfileName);
        btnLogout = findViewById(R.id.btnLogout);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });

        fetchProfile();
    }

    private void fetchProfile() {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, API.get_collector_profile, response -> {
            try {
                JSONObject jObject = new JSONObject(response);
                if (jObject.getBoolean("success")) {
                    // A missing collector or full_name throws, and the name stays as the layout
                    // shows it.
                    txtProfileName.setText(jObject.getJSONObject("collector").getString("full_name"));
                }
            } catch (JSONException e) {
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

        // The timeout is 10 s with one retry.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
        queue.add(stringRequest);
    }

    private void logout() {
        // The button stays disabled while the request is in flight, and is enabled again only on
        // the failure path that keeps the user logged in.
        btnLogout.setEnabled(false);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, API.logout_user, response -> {
            // Any successful response logs out. Its body is not read.
            logoutLocally();
        }, error -> {
            Log.e("FOCUS_DEBUG", "Error in Connection: ", error);
            // A refused token is no longer valid at the server, so the user is logged out here too.
            if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                logoutLocally();
            } else {
                Toast.makeText(SettingActivity.this, "Error in Connection", Toast.LENGTH_SHORT).show();
                btnLogout.setEnabled(true);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }
        };

        // With zero retries, the logout POST is sent only once.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
        queue.add(stringRequest);
    }

    /**
     * Clears the "user" preferences, stops the three services and opens the login screen as a new
     * task, so Back cannot return to a logged-in screen.
     */
    private void logoutLocally() {
        // clear removes every key in "user": the token, isLoggedIn, collectors_id and the task
        // flags. apply updates the in-memory values at once.
        userPref.edit().clear().apply();

        Intent serviceIntent = new Intent(this, LocationService.class);
        serviceIntent.setAction("STOP_SERVICE");
        // stopService ends each running service through its onDestroy, which removes the location
        // listener and the polling callbacks. A service that is not running is left as it is.
        stopService(serviceIntent);
        stopService(new Intent(this, AlertService.class));
        stopService(new Intent(this, NotificationService.class));

        Intent intent = new Intent(SettingActivity.this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
