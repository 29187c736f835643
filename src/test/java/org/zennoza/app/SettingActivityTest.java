/*
 * Robolectric tests of the settings screen against the test backend. The first walks from the
 * launcher through login and the start screen to settings and waits for the profile name. It then
 * logs out and checks that the "user" preferences are emptied, that the old token is refused, that
 * login opens as a new cleared task and that exactly the location, alert and notification services
 * are stopped. The second checks that back closes settings at once and that logout still finishes
 * when the backend has already dropped the token.
 */
package org.zennoza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.zennoza.app.Alert.AlertService;
import org.zennoza.app.Auth.LoginActivity;
import org.zennoza.app.Location.LocationService;
import org.zennoza.app.Notification.NotificationService;

import java.util.HashSet;
import java.util.Set;

public class SettingActivityTest extends AppTestBase {

    /** The walk: launcher, login, start screen, settings with the name, logout back to login. */
    @Test
    public void newUserLogsInOpensSettingsSeesTheirNameAndLogsOut() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Lets a second pass so the launcher has started the login screen before next is asked for
        // its intent.
        idleFor(1000);
        Activity login = Robolectric.buildActivity(LoginActivity.class, next(LoginActivity.class)).setup().get();
        ((EditText) login.findViewById(R.id.edtInputUsername)).setText("juan.delacruz");
        ((EditText) login.findViewById(R.id.edtInputPassword)).setText("collect123");
        login.findViewById(R.id.btnLogin).performClick();
        waitFor(login::isFinishing);
        // Read only after login has finished, and kept so the check after logout can show the
        // backend no longer accepts it.
        String token = prefs("user").getString("token", "");

        Activity start = Robolectric.buildActivity(StartingActivity.class, next(StartingActivity.class)).setup().get();
        start.findViewById(R.id.btnSettings).performClick();
        Activity settings = Robolectric.buildActivity(SettingActivity.class, next(SettingActivity.class)).setup().get();
        TextView name = settings.findViewById(R.id.txtProfileName);
        waitFor(() -> name.getText().toString().equals("Juan Dela Cruz"));
        while (shadowOf(app).getNextStoppedService() != null) ;

        settings.findViewById(R.id.btnLogout).performClick();
        waitFor(settings::isFinishing);
        Intent loginAgain = next(LoginActivity.class);
        // Only the two task flags are masked out, so other flags on the intent cannot fail the
        // check, and both must be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                loginAgain.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertTrue(prefs("user").getAll().isEmpty());
        assertFalse(call("check_notifications", token).getBoolean("success"));
        Set<String> stopped = new HashSet<>();
        // The stopped-service queue was drained after settings opened, so this set holds only what
        // logout stopped; a set also ignores order and repeats.
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) stopped.add(i.getComponent().getClassName());
        assertEquals(Set.of(LocationService.class.getName(), AlertService.class.getName(),
                NotificationService.class.getName()), stopped);
    }

    @Test
    public void backClosesAndARefusedTokenStillLogsOut() throws Exception {
        logIn("maria.santos", "collect456");
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.btnBack).performClick();
        // No wait is needed here: back finishes the screen during the click, unlike logout, which
        // needs waitFor.
        assertTrue(settings.isFinishing());

        // The backend already dropped the token (say, a logout elsewhere): logout still ends here.
        call("logout", prefs("user").getString("token", ""));
        settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.btnLogout).performClick();
        waitFor(settings::isFinishing);
        // Logged out locally even though the backend refused the token.
        assertFalse(prefs("user").getBoolean("isLoggedIn", false));
        next(LoginActivity.class);
    }
}
