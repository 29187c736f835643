/*
 * Handles sign-in: the button's click handler checks both fields and calls login only when neither
 * is empty. login locks the button, shows a dialog that cannot be cancelled, and posts the fields
 * as form parameters. On success it stores the token, the collector id and a logged-in flag in the
 * "user" preferences, opens StartingActivity and finishes. Every failure path shows a message and
 * enables the button again, so the user can retry.
 */
package org.zennoza.app.Auth;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.textfield.TextInputEditText;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.zennoza.app.Constants.API;
import org.zennoza.app.R;
import org.zennoza.app.StartingActivity;
import org.zennoza.app.VolleySingleton;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the user name and password to the login endpoint. The only request of the app that goes
 * without a token.
 */
public class LoginActivity extends AppCompatActivity {

    private TextInputEditText edtInputUsername, edtInputPassword;
    private Button btnLogin;
    private SharedPreferences userPref;
    private RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // The "user" preferences file is shared with the services and the other screens, which
        // read the token stored here for their Bearer header.
        userPref = getSharedPreferences("user", Context.MODE_PRIVATE);
        // The shared queue is built from the application context, which outlives this activity.
        queue = VolleySingleton.getInstance(getApplicationContext()).getRequestQueue();

        edtInputUsername = findViewById(R.id.edtInputUsername);
        edtInputPassword = findViewById(R.id.edtInputPassword);
        btnLogin = findViewById(R.id.btnLogin);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is not trimmed, so a field holding only spaces counts as filled and is
                // sent as it is.
                String username = edtInputUsername.getText().toString();
                String password = edtInputPassword.getText().toString();

                // Each empty field gets its own error; nothing is sent while one is empty.
                boolean valid = true;
                if (username.isEmpty()) {
                    edtInputUsername.setError("Please enter your username");
                    valid = false;
                }
                if (password.isEmpty()) {
                    edtInputPassword.setError("Please enter your password");
                    valid = false;
                }
                if (valid) {
                    login(username, password);
                }
            }
        });
    }

    private void login(String username, String password) {
        // The disabled button and the dialog that cannot be cancelled keep a second login from
        // being posted while one is in flight.
        btnLogin.setEnabled(false);
        final ProgressDialog progressDialog = new ProgressDialog(LoginActivity.this);
        progressDialog.setMessage("Loading....");
        progressDialog.setCancelable(false);
        progressDialog.show();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, API.login_api, response -> {
            try {
                JSONObject jObject = new JSONObject(response);
                // getBoolean throws when "success" is missing, and so do the collector and token
                // reads below, so a malformed success body ends in the "Please Try Again" branch.
                if (jObject.getBoolean("success")) {
                    JSONObject collectorObject = jObject.getJSONObject("collector");
                    SharedPreferences.Editor editor = userPref.edit();
                    editor.putString("token", jObject.getString("token"));
                    // Kept as a String: HomeActivity reads it with getString.
                    editor.putString("collectors_id", collectorObject.getString("id"));
                    editor.putBoolean("isLoggedIn", true);
                    // apply writes to disk in the background but updates the in-memory values at
                    // once, so StartingActivity already sees the new token.
                    editor.apply();

                    startActivity(new Intent(LoginActivity.this, StartingActivity.class));
                    // Finishing takes the login screen off the back stack.
                    finish();
                } else {
                    Toast.makeText(LoginActivity.this, jObject.optString("message", "Login failed"), Toast.LENGTH_SHORT).show();
                    btnLogin.setEnabled(true);
                }
            } catch (JSONException e) {
                Toast.makeText(LoginActivity.this, "Please Try Again", Toast.LENGTH_SHORT).show();
                Log.e("FOCUS_DEBUG", "Error in Connection: ", e);
                btnLogin.setEnabled(true);
            } finally {
                // The finally block dismisses the dialog on every parse outcome, success included.
                progressDialog.dismiss();
            }
        }, error -> {
            // A refusal sent with an error status still carries the server's message in its body.
            String message = "Error in Connection";
            // networkResponse is null when no reply arrived, for example on a timeout, and then
            // the generic message stays. A 401 whose body is {"message":"Wrong password"} shows
            // "Wrong password".
            if (error.networkResponse != null && error.networkResponse.data != null) {
                try {
                    // The body is decoded as UTF-8. A body that is not JSON, or has no "message",
                    // keeps the generic text.
                    message = new JSONObject(new String(error.networkResponse.data, StandardCharsets.UTF_8)).optString("message", message);
                } catch (JSONException e) {
                    Log.e("FOCUS_DEBUG", "Error in Connection: ", e);
                }
            }
            Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
            Log.e("FOCUS_DEBUG", "Error in Connection: ", error);
            btnLogin.setEnabled(true);
            progressDialog.dismiss();
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // Volley sends these as a form-encoded POST body.
                params.put("username", username);
                params.put("password", password);
                return params;
            }
        };

        // The timeout is 10 s with zero retries, so one tap posts the login exactly once. The
        // multiplier only matters when there are retries.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
        queue.add(stringRequest);
    }
}
