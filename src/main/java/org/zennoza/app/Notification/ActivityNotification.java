/*
 * Shows the collector's notification list. onCreate reads the token once, binds the adapter to the
 * notifications list and fetches. fetchNotifications replaces the list's contents in place and
 * tells the adapter to redraw. markAllAsRead posts to the server and, on success, fetches again,
 * so the icons show the server's new read state rather than a local change. The adapter draws each
 * JSONObject as its message, a Manila-time timestamp and an icon chosen by is_read.
 */
package org.zennoza.app.Notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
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

/**
 * Lists the collector's notifications, unread ones with the filled icon.
 */
public class ActivityNotification extends AppCompatActivity {

    private ImageView btnNotificationBack;
    private TextView txtMarkAllAsRead;
    private ListView notificationListView;
    /**
     * The adapter holds this same list object, so it must be changed in place with clear and add,
     * not replaced.
     */
    private final List<JSONObject> notifications = new ArrayList<>();
    private NotificationAdapter adapter;

    private String token;
    private RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        SharedPreferences userPref = getSharedPreferences("user", Context.MODE_PRIVATE);
        token = userPref.getString("token", "");
        queue = VolleySingleton.getInstance(getApplicationContext()).getRequestQueue();

        btnNotificationBack = findViewById(R.id.btnNotificationBack);
        txtMarkAllAsRead = findViewById(R.id.txtMarkAllAsRead);
        notificationListView = findViewById(R.id.notificationListView);

        adapter = new NotificationAdapter(this, notifications);
        notificationListView.setAdapter(adapter);

        btnNotificationBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        txtMarkAllAsRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markAllAsRead();
            }
        });

        // The list loads once when the screen opens, and again only after a successful mark-all.
        fetchNotifications();
    }

    private void fetchNotifications() {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, API.get_notification, response -> {
            try {
                JSONObject jObject = new JSONObject(response);
                // When success is false, or parsing throws, the list keeps its previous contents.
                if (jObject.getBoolean("success")) {
                    JSONArray array = jObject.getJSONArray("notifications");
                    // Clearing first keeps a refetch from appending duplicates.
                    notifications.clear();
                    for (int i = 0; i < array.length(); i++) {
                        notifications.add(array.getJSONObject(i));
                    }
                    // Volley delivers responses on the main thread, so the adapter can be told of
                    // the change here.
                    adapter.notifyDataSetChanged();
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

    private void markAllAsRead() {
        // With no retry policy set, this request uses Volley's default one.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, API.mark_all_as_read, response -> {
            try {
                if (new JSONObject(response).getBoolean("success")) {
                    // Fetching again redraws every row from the server's state.
                    fetchNotifications();
                }
            } catch (JSONException e) {
                Log.e("FOCUS_DEBUG", "Error in Connection: ", e);
            }
        }, error -> {
            Toast.makeText(ActivityNotification.this, "Error in Connection", Toast.LENGTH_SHORT).show();
            Log.e("FOCUS_DEBUG", "Error in Connection: ", error);
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }
        };

        queue.add(stringRequest);
    }

    private static class NotificationAdapter extends ArrayAdapter<JSONObject> {

        NotificationAdapter(Context context, List<JSONObject> items) {
            // The layout given to the superclass is not what draws the rows: getView inflates its
            // own.
            super(context, R.layout.notification_list_group, items);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // A recycled row is reused, and every field is set on each call, so it never keeps
            // another item's text or icon.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.notification_list_group, parent, false);
            }
            JSONObject item = getItem(position);
            // is_read may come as a boolean or as 0/1.
            boolean isRead = item.optBoolean("is_read") || item.optInt("is_read") == 1;

            ((TextView) convertView.findViewById(R.id.notificationMessage)).setText(item.optString("message"));
            ((TextView) convertView.findViewById(R.id.notificationTimeStamp)).setText(formatTimeStamp(item.optString("created_at")));
            ((ImageView) convertView.findViewById(R.id.notificationIcon)).setImageResource(isRead ? R.drawable.ic_notification : R.drawable.ic_notification_filled);
            return convertView;
        }

        /**
         * created_at is UTC; only its part up to the seconds is read, and it is shown in Manila
         * time like the history screens. Text that does not parse is shown as it is.
         */
        private static String formatTimeStamp(String createdAt) {
            // The formatters are made anew on each call, each with its own time zone.
            SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
            utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                // parse reads from the start and ignores trailing text, so fractional seconds or a
                // trailing zone marker are skipped. A missing created_at reaches here as "" and
                // throws.
                Date date = utcFormat.parse(createdAt);
                SimpleDateFormat localFormat = new SimpleDateFormat("MMMM dd, yyyy hh:mm a", Locale.ENGLISH);
                // Manila is UTC+8, so 16:30 UTC is shown as 12:30 AM on the next day.
                localFormat.setTimeZone(TimeZone.getTimeZone("Asia/Manila"));
                return localFormat.format(date);
            } catch (ParseException e) {
                // The text is shown as received, empty included.
                return createdAt;
            }
        }
    }
}
