/*
 * Tests the start screen against the test backend after logIn. The first test follows a verified
 * collector: the greeting, the announcement and the zeroed dashboard counters load, and the
 * announcement opens in a dialog. The side buttons open their screens, and the centre button sets
 * isCollecting, starts the location and then the alert service, opens home and makes the backend
 * store the phone number and today's time record. The second covers the refusal for an unverified
 * collector and where a screen with isCollecting set forwards to. The third checks that recreated
 * screens add no Volley dispatcher threads and that an answer arriving after the screen is
 * destroyed still takes effect.
 */
package org.zennoza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.zennoza.app.AccountHistory.AccountHistoryActivity;
import org.zennoza.app.Alert.AlertService;
import org.zennoza.app.Location.LocationService;
import org.zennoza.app.Notification.ActivityNotification;
import org.zennoza.app.Notification.NotificationService;

import java.time.LocalDate;
import java.time.ZoneId;

public class StartingActivityTest extends AppTestBase {

    @Test
    public void startScreenShowsTheProfileAndAVerifiedCollectorStartsCollecting() throws Exception {
        String token = logIn("juan.delacruz", "collect123");
        // Set before the screen starts, so the number the backend stores at the end comes from the
        // telephony shadow.
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("09171234567");
        StartingActivity activity = Robolectric.buildActivity(StartingActivity.class).setup().get();
        // Profile and announcement come from asynchronous answers; the counters below are checked
        // only after both have arrived.
        waitFor(() -> text(activity, R.id.txtGreetings).equals("Hi! Juan Dela Cruz")
                && text(activity, R.id.txtAnnouncementTitle).equals("Monthly briefing on Friday"));
        assertEquals("0 Kilometers", text(activity, R.id.txtTotalDistanceInDay));
        assertEquals("3", text(activity, R.id.txtTotalAccounts));
        assertEquals("3", text(activity, R.id.txtPending));
        assertEquals("0", text(activity, R.id.txtCollected));
        assertEquals("0", text(activity, R.id.txtFailedColection));
        waitFor(() -> activity.findViewById(R.id.notification_indicator).getVisibility() == View.VISIBLE);

        activity.findViewById(R.id.announcementCardview).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("All collectors report to the Makati office at 8:00 AM on Friday for the monthly briefing.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.dismiss();

        // Half a second of idle time passes before the notification service is looked for as the
        // first entry of the started-service queue.
        idleFor(500);
        assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        int[] buttons = {R.id.btnNotification, R.id.btnSettings, R.id.btnHistory};
        Class<?>[] screens = {ActivityNotification.class, SettingActivity.class, AccountHistoryActivity.class};
        // Buttons and screens are paired by index, so the two arrays must keep the same order and
        // length.
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            next(screens[i]);
        }

        activity.findViewById(R.id.centeredButton).performClick();
        waitFor(activity::isFinishing);
        assertTrue(prefs("user").getBoolean("isCollecting", false));
        // The started-service queue is read in order, so location must have been started before
        // alert.
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(AlertService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        next(HomeActivity.class);
        // The backend saw the phone number and opened today's time record.
        JSONObject juan = backend.state().getJSONArray("collectors").getJSONObject(0);
        assertEquals("09171234567", juan.getString("last_phone_number"));
        JSONObject dtr = call("collector/dtr_history", token).getJSONArray("DTRs").getJSONObject(0);
        // Today is taken in a fixed zone, so the check does not depend on the machine's default
        // zone.
        assertEquals(LocalDate.now(ZoneId.of("Asia/Manila")).toString(), dtr.getString("date"));
    }

    @Test
    public void unverifiedCollectorIsToldToWaitAndACollectingOneIsForwarded() throws Exception {
        logIn("maria.santos", "collect456");
        StartingActivity activity = Robolectric.buildActivity(StartingActivity.class).setup().get();
        View centre = activity.findViewById(R.id.centeredButton);
        centre.performClick();
        // The button is disabled as soon as it is pressed and enabled again only once the answer
        // is handled, which the wait below relies on.
        assertFalse(centre.isEnabled());
        waitFor(centre::isEnabled);
        assertEquals("Your Account is currently under verification. Please wait to be verified.", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs("user").getBoolean("isCollecting", false));
        assertFalse(activity.isFinishing());
        // A refused collector gets neither a new screen nor a service.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedService());

        // With "isCollecting" set: an ongoing task first, then an ongoing itinerary, else home.
        prefs("user").edit().putBoolean("isCollecting", true).putBoolean("onGoingTask", true).putBoolean("onGoingItinerary", true).commit();
        // The order is task first, then itinerary, then home; each step clears the flag that won
        // the step before.
        assertForwardsTo(TaskActivity.class);
        prefs("user").edit().putBoolean("onGoingTask", false).commit();
        assertForwardsTo(ItineraryActivity.class);
        prefs("user").edit().putBoolean("onGoingItinerary", false).commit();
        assertForwardsTo(HomeActivity.class);
    }

    @Test
    public void recreatedScreensShareOneQueueAndAnAnswerAfterARotationStillStartsCollecting() throws Exception {
        logIn("juan.delacruz", "collect123");
        // One screen is built and destroyed before counting, so the shared queue's dispatcher
        // threads already exist; three more recreations must leave the count unchanged.
        Robolectric.buildActivity(StartingActivity.class).setup().destroy();
        long dispatchers = networkDispatchers();
        for (int i = 0; i < 3; i++) {
            Robolectric.buildActivity(StartingActivity.class).setup().destroy();
        }
        assertEquals(dispatchers, networkDispatchers());

        ActivityController<StartingActivity> controller = Robolectric.buildActivity(StartingActivity.class).setup();
        // The press and the full teardown both run inside a block synchronized on backend; the
        // wait after it expects the answer to still set isCollecting and start a screen although
        // the activity that sent the request is gone.
        synchronized (backend) { // rotated before the answer came
            controller.get().findViewById(R.id.centeredButton).performClick();
            controller.pause().stop().destroy();
        }
        waitFor(() -> prefs("user").getBoolean("isCollecting", false) && shadowOf(app).peekNextStartedActivity() != null);
        next(HomeActivity.class);
    }

    private static long networkDispatchers() {
        // Counts live Volley NetworkDispatcher threads in the whole JVM, so threads of any request
        // queue are counted, not only the app's.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher && t.isAlive()).count();
    }

    private void assertForwardsTo(Class<?> screen) {
        // No wait: the forwarding choice is read from preferences during setup, so the screen is
        // already finishing when setup returns.
        StartingActivity activity = Robolectric.buildActivity(StartingActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        next(screen);
    }
}
