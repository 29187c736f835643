/*
 * Walks LoginActivity through empty fields, a wrong password and the right one. The first two must
 * reach no further than field errors or the server's refusal, storing nothing, and the last must
 * store the session, register its token on the backend and open StartingActivity.
 */
package org.zennoza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.zennoza.app.Auth.LoginActivity;

public class LoginActivityTest extends AppTestBase {

    @Test
    public void loginRefusesEmptyFieldsAndWrongPasswordThenStoresTheSessionAndOpensTheStartScreen() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText username = activity.findViewById(R.id.edtInputUsername);
        EditText password = activity.findViewById(R.id.edtInputPassword);

        // Both fields empty: each gets its error and nothing reaches the backend.
        activity.findViewById(R.id.btnLogin).performClick();
        // Both fields empty means both get an error at once.
        assertNotNull(username.getError());
        assertNotNull(password.getError());
        username.setText("juan.delacruz");
        // The password error is cleared so the next click must set it again with only the username
        // filled.
        password.setError(null);
        activity.findViewById(R.id.btnLogin).performClick();
        assertNotNull(password.getError());
        // After a short idle, an empty token map shows no login request reached the backend, and
        // no toast appeared.
        idleFor(100);
        assertEquals(0, backend.state().getJSONObject("tokens").length());
        assertNull(ShadowToast.getTextOfLatestToast());

        // A refused password shows the server's message and stores nothing.
        password.setText("wrong");
        activity.findViewById(R.id.btnLogin).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast text is the server's refusal message.
        assertEquals("Invalid username or password", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs("user").getBoolean("isLoggedIn", false));
        assertNull(shadowOf(app).getNextStartedActivity());

        password.setText("collect123");
        activity.findViewById(R.id.btnLogin).performClick();
        waitFor(activity::isFinishing);
        String token = prefs("user").getString("token", null);
        // The stored token maps to collector 1 on the backend, the same id stored in prefs.
        assertEquals(1, backend.state().getJSONObject("tokens").getInt(token));
        assertEquals("1", prefs("user").getString("collectors_id", null));
        assertTrue(prefs("user").getBoolean("isLoggedIn", false));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(StartingActivity.class.getName(), next.getComponent().getClassName());
    }
}
