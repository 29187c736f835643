/*
 * Checks the alert service, which fetches alerts from the backend and posts a notification that
 * plays a sound for each new one. Setup registers the alert sound's length with the shadow media
 * player and keeps every player created, in order, so a test can see which player was released.
 * Each test advances the main looper by 60 s before expecting notifications, and notifications are
 * found by title, not by position. The second test checks that alerts already notified stay silent
 * across further fetches and a new service instance.
 */
package org.zennoza.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;
import org.zennoza.app.Alert.AlertService;

import java.util.ArrayList;
import java.util.List;

public class AlertServiceTest extends AppTestBase {

    /**
     * Shadows of every MediaPlayer created during the test, in creation order; the last is the
     * current sound.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private DataSource alertSound;
    private NotificationManager manager;
    private ShadowNotificationManager notifications;

    @Before
    public void setUpSpeakerAndNotifications() {
        // The device's speaker: raw/alert_sound is a 3 s clip.
        alertSound = DataSource.toDataSource(app, Uri.parse("android.resource://org.zennoza.app/raw/alert_sound"));
        // Media info of 3000 ms duration and no preparation delay for this exact resource URI.
        ShadowMediaPlayer.addMediaInfo(alertSound, new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        manager = app.getSystemService(NotificationManager.class);
        notifications = shadowOf(manager);
    }

    @Test
    public void newAlertsNotifyWithSoundAndStopSilencesIt() throws Exception {
        logIn("juan.delacruz", "collect123");
        StartingActivity starting = Robolectric.buildActivity(StartingActivity.class).setup().get();
        starting.findViewById(R.id.centeredButton).performClick();
        // The centred button makes the start screen finish and start the service; the test waits
        // for the finish before taking that service intent.
        waitFor(starting::isFinishing);
        // create() and startCommand() run the service's onCreate and onStartCommand with the
        // intent the app used.
        Robolectric.buildService(AlertService.class, startedService(AlertService.class)).create().startCommand(0, 0);

        idleFor(60000);
        // Two seeded alerts for this collector give two notifications.
        waitFor(() -> notifications.size() == 2);
        Notification flood = titled("Flood warning");
        assertEquals("Heavy rain is expected in Manila and Mandaluyong this afternoon; keep away from low-lying streets.",
                flood.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // One sound at a time: the second alert's sound released the first alert's player
        assertEquals(ShadowMediaPlayer.State.END, players.get(players.size() - 2).getState());
        ShadowMediaPlayer sound = players.get(players.size() - 1);
        assertEquals(alertSound, sound.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, sound.getState());

        assertEquals("Stop", flood.actions[0].title.toString());
        // Sending the Stop action's PendingIntent, then idling with zero time, runs what the
        // action posted to the main looper.
        flood.actions[0].actionIntent.send();
        idleFor(0);
        assertEquals(ShadowMediaPlayer.State.END, sound.getState());
        // Stop also removes its own notification; the other alert's notification stays.
        assertEquals(1, notifications.size());
        titled("Call your team leader");
    }

    @Test
    public void eachAlertIsNotifiedOnceAcrossPollsAndRestarts() throws Exception {
        logIn("juan.delacruz", "collect123");
        // Only create() is run here, with no startCommand.
        ServiceController<AlertService> first = Robolectric.buildService(AlertService.class).create();
        idleFor(60000);
        waitFor(() -> notifications.size() == 2);

        // Clearing the shown notifications lets the count below see only what the next fetch
        // posts: exactly one, so the two earlier alerts are not posted again.
        manager.cancelAll();
        addAlert(3, "Road closed");
        idleFor(60000);
        waitFor(() -> notifications.size() > 0);
        assertEquals(1, notifications.size());
        titled("Road closed");

        // A new service instance after destroy() still posts only the new alert, so the record of
        // notified alerts outlives one service instance.
        first.destroy();
        manager.cancelAll();
        addAlert(4, "Typhoon signal");
        Robolectric.buildService(AlertService.class).create();
        idleFor(60000);
        waitFor(() -> notifications.size() > 0);
        assertEquals(1, notifications.size());
        titled("Typhoon signal");
    }

    private void addAlert(int id, String title) throws Exception {
        // The backend's state is changed while holding the backend's monitor.
        synchronized (backend) {
            backend.state().getJSONArray("alerts").put(new JSONObject().put("id", id).put("collector_id", 1)
                    .put("title", title).put("message", title + " near your area."));
        }
    }

    private Notification titled(String title) {
        for (Notification notification : notifications.getAllNotifications()) {
            if (title.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                return notification;
            }
        }
        // No notification with that title means the alert was never posted or was cancelled.
        throw new AssertionError("no notification " + title);
    }
}
