/*
 * Checks MainActivity as the launch gate. allowEachPrompt answers each permission prompt the way a
 * device does and returns what was asked, which must equal PROMPTS in order. The gate then
 * forwards to LoginActivity when logged out and to StartingActivity when isLoggedIn is true, each
 * only once. With location providers off it shows the disabled dialog and forwards only after a
 * provider is on and the activity resumes.
 */
package org.zennoza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.zennoza.app.Auth.LoginActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivityTest extends AppTestBase {

    /**
     * The order here is the order in which the prompts must appear.
     */
    private static final List<String> PROMPTS = Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);

    @Test
    public void launchGateAsksEachPermissionOnceThenForwardsOnce() throws Exception {
        // Denying every permission first makes the gate ask for each one.
        shadowOf(app).denyPermissions(PROMPTS.toArray(new String[0]));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(PROMPTS, allowEachPrompt(controller));
        // Clears the queued permission request intents, so next() sees only the forwarded screen.
        shadowOf(app).clearNextStartedActivities(); // the permission requests
        // One second of idle lets the forward happen before checking.
        idleFor(1000);
        next(LoginActivity.class);
        assertNull("the next screen is opened once", shadowOf(app).getNextStartedActivity());
        assertTrue(controller.get().isFinishing());

        prefs("user").edit().putBoolean("isLoggedIn", true).commit();
        shadowOf(app).denyPermissions(PROMPTS.toArray(new String[0]));
        assertEquals(PROMPTS, allowEachPrompt(Robolectric.buildActivity(MainActivity.class).setup()));
        shadowOf(app).clearNextStartedActivities();
        idleFor(1000);
        next(StartingActivity.class);
        assertNull("the next screen is opened once", shadowOf(app).getNextStartedActivity());

        // With location services off it waits on the dialog, and goes on once they are back on.
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        // With GPS off the gate must stop at the dialog.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idleFor(1000);
        assertEquals("Location Services Disabled", ((android.widget.TextView) ShadowDialog.getLatestDialog()
                .findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertNull(shadowOf(app).getNextStartedActivity());
        ShadowDialog.getLatestDialog().dismiss();
        // Turning only the network provider on is enough for the gate to go on.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The pause and resume make the gate check the providers again.
        controller.pause().resume();
        idleFor(1000);
        next(StartingActivity.class);
        assertNull("the next screen is opened once", shadowOf(app).getNextStartedActivity());
    }

    /** Answers each prompt "Allow" as a device does: pause, the result, resume. The prompts asked. */
    private List<String> allowEachPrompt(ActivityController<MainActivity> controller) {
        List<String> asked = new ArrayList<>();
        for (int i = 0; i < PROMPTS.size(); i++) {
            // Each request is expected to ask for a single permission, read from index 0.
            ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
            asked.add(request.requestedPermissions[0]);
            // Granting before the result keeps the shadow's permission state in step with the
            // granted result passed back.
            shadowOf(app).grantPermissions(request.requestedPermissions);
            controller.pause();
            controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
            controller.resume();
        }
        return asked;
    }
}
