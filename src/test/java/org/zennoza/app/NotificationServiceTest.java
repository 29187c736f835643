/*
 * Runs NotificationService and checks that new backend notifications become system notifications.
 * After login and the start screen, each minute of idle lets a poll post what is new: first the
 * single new entry with id 3, then id 5 added under the backend's lock. Each system notification
 * uses its backend id, its content intent opens ActivityNotification, and its Dismiss action
 * cancels only that notification.
 */
package org.zennoza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;
import org.zennoza.app.Notification.ActivityNotification;
import org.zennoza.app.Notification.NotificationService;

public class NotificationServiceTest extends AppTestBase {

    @Test
    public void newNotificationBecomesOneSystemNotificationThatOpensTheList() throws Exception {
        logIn("juan.delacruz", "collect123");
        Robolectric.buildActivity(StartingActivity.class).setup();
        // The start screen is given time to run before the service starts.
        idleFor(500);
        Robolectric.buildService(NotificationService.class, startedService(NotificationService.class)).create().startCommand(0, 0);
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));

        // Seed notification 3 ("Reminder") is new on the backend.
        idleFor(60000);
        waitFor(() -> notifications.size() > 0);
        // Only one entry is new, so exactly one notification is posted.
        assertEquals(1, notifications.size());
        // The system notification id is the backend id, 3.
        Notification reminder = notifications.getNotification(3);
        assertEquals("Reminder", reminder.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Submit your collection reports before 5:00 PM.", reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        reminder.contentIntent.send();
        idleFor(0);
        next(ActivityNotification.class);

        // The next poll adds only what is new since.
        synchronized (backend) {
            backend.state().getJSONArray("notifications").put(new JSONObject().put("id", 5).put("collector_id", 1)
                    .put("title", "New account").put("message", "An account was assigned to you.")
                    .put("is_read", false).put("delivered", false).put("created_at", "2024-06-11T01:00:00.000000Z"));
        }
        idleFor(60000);
        waitFor(() -> notifications.size() > 1);
        // A total of two shows notification 3 was not posted again.
        assertEquals(2, notifications.size());

        assertEquals("Dismiss", reminder.actions[0].title.toString());
        reminder.actions[0].actionIntent.send();
        idleFor(0);
        // Dismissing removes notification 3 and leaves 5 shown.
        assertNull(notifications.getNotification(3));
        assertEquals("New account", notifications.getNotification(5).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }
}
