package org.zennoza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.LocationManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.zennoza.app.Auth.LoginActivity;

public class MainActivityTest extends AppTestBase {

    @Test
    public void launchGateAsksEachPermissionThenForwardsByLogin() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.CAMERA);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals(Manifest.permission.READ_PHONE_NUMBERS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS);
        controller.pause().resume();
        assertEquals(Manifest.permission.CAMERA,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(app).clearNextStartedActivities();
        controller.pause().resume();
        idleFor(1000);
        assertEquals("Location Services Disabled", ((android.widget.TextView) ShadowDialog.getLatestDialog()
                .findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertNull(shadowOf(app).getNextStartedActivity());

        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        controller.pause().resume();
        idleFor(1000);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertNull("the next screen is opened once", shadowOf(app).getNextStartedActivity());
        assertTrue(activity.isFinishing());

        prefs("user").edit().putBoolean("isLoggedIn", true).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        idleFor(1000);
        assertEquals(StartingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull("the next screen is opened once", shadowOf(app).getNextStartedActivity());
    }
}
