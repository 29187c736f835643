/*
 * Follows the unread-notification dot on the start screen through the notification list,
 * mark-all-as-read and back again. The start activity is paused and stopped while the list screen
 * runs, then started and resumed, so the dot is checked again on its return path. Rows are built
 * straight from the list's adapter, so the list needs no layout. Marking as read is checked both
 * in the icons and in the backend's state.
 */
package org.zennoza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.zennoza.app.Notification.ActivityNotification;

public class ActivityNotificationTest extends AppTestBase {

    @Test
    public void notificationsAreListedAndMarkAllAsReadClearsTheListAndTheDot() throws Exception {
        logIn("juan.delacruz", "collect123");
        ActivityController<StartingActivity> start = Robolectric.buildActivity(StartingActivity.class).setup();
        View dot = start.get().findViewById(R.id.notification_indicator);
        // The dot turns visible only after the unread notifications have been fetched, hence the
        // wait.
        waitFor(() -> dot.getVisibility() == View.VISIBLE);
        start.get().findViewById(R.id.btnNotification).performClick();
        // Stopping the start screen, as leaving it would, lets start().resume() below run the path
        // that refreshes the dot.
        start.pause().stop();

        ActivityNotification screen = Robolectric.buildActivity(ActivityNotification.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ListView list = screen.findViewById(R.id.notificationListView);
        // Three rows: only the logged-in collector's notifications are listed.
        waitFor(() -> list.getAdapter().getCount() == 3);
        // Newest first; the unread ones (3 and 2) carry the filled icon; times in Manila.
        assertRow(list, 0, "Submit your collection reports before 5:00 PM.", R.drawable.ic_notification_filled);
        assertEquals("June 10, 2024 01:00 PM", ((TextView) row(list, 0).findViewById(R.id.notificationTimeStamp)).getText().toString());
        assertRow(list, 1, "Three accounts were assigned to you.", R.drawable.ic_notification);
        assertRow(list, 2, "The collection for Eduardo Mendoza was verified as complete.", R.drawable.ic_notification_filled);

        screen.findViewById(R.id.txtMarkAllAsRead).performClick();
        // Both rows that were unread switch to the outline icon once the mark-all request has been
        // answered and the list redrawn.
        waitFor(() -> iconOf(list, 0) == R.drawable.ic_notification && iconOf(list, 2) == R.drawable.ic_notification);
        JSONArray notifications = backend.state().getJSONArray("notifications");
        for (int i = 0; i < notifications.length(); i++) {
            // Only the logged-in collector's notifications are marked read; those of other
            // collectors must stay unread.
            if (notifications.getJSONObject(i).getInt("collector_id") == 1) {
                assertTrue(notifications.getJSONObject(i).getBoolean("is_read"));
            } else {
                assertFalse(notifications.getJSONObject(i).getBoolean("is_read"));
            }
        }

        screen.findViewById(R.id.btnNotificationBack).performClick();
        assertTrue(screen.isFinishing());
        start.start().resume();
        // After the resume the dot is INVISIBLE, not GONE, so its space in the layout is kept.
        waitFor(() -> dot.getVisibility() == View.INVISIBLE);
    }

    private static void assertRow(ListView list, int position, String message, int icon) {
        assertEquals(message, ((TextView) row(list, position).findViewById(R.id.notificationMessage)).getText().toString());
        assertEquals(icon, iconOf(list, position));
    }

    private static int iconOf(ListView list, int position) {
        ImageView icon = row(list, position).findViewById(R.id.notificationIcon);
        // Tells which drawable resource the icon was created from, which a Drawable alone does not
        // reveal.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private static View row(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        // A null convertView makes the adapter inflate a new row each time, so each check sees the
        // adapter's current data.
        return adapter.getView(position, null, list);
    }
}
