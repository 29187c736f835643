/*
 * Holds launch until a fixed set of runtime permissions, notifications and location services are
 * all in place, then opens either the signed-in screen or the login screen. onResume starts a
 * check whenever no dialog is showing. checkPermissionsAndProceed walks REQUIRED_PERMISSIONS in
 * order and stops at the first unmet one, showing a dialog or a system prompt for it. A granted
 * result runs the same check again, so permissions are asked for one at a time in array order.
 * currentDialog and proceeding are shared by all paths: the first stops dialogs from stacking on
 * resume, and the second stops navigation from being scheduled twice.
 */
package org.zennoza.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import org.zennoza.app.Auth.LoginActivity;

public class MainActivity extends AppCompatActivity {

    /**
     * These codes only tag each request; onRequestPermissionsResult logs the code but branches on
     * permissions[0] and grantResults[0].
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 100;
    private static final int PHONE_PERMISSION_REQUEST_CODE = 200;
    private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 300;
    private static final int VOICE_PERMISSION_REQUEST_CODE = 400;
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 500;

    /**
     * The order is significant: the check stops at the first entry that isn't met, so location is
     * always settled before phone, notifications, audio and camera.
     */
    private static final String[] REQUIRED_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_NUMBERS, 
            Manifest.permission.POST_NOTIFICATIONS, 
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA
    };

    /**
     * Holds the dialog shown most recently by any show* method; onResume skips the check while it
     * is showing, and the grant and navigation paths dismiss it.
     */
    private AlertDialog currentDialog;

    /** Set once the next screen is scheduled, so a later re-entry doesn't schedule it again. */
    private boolean proceeding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The first check runs in onResume, which always follows.
    }

    /**
     * Handles at most one unmet requirement per call and then returns; the next pass comes from
     * onResume or from a granted result. For example, if location is granted but the phone
     * permission is missing and no rationale is due, it requests READ_PHONE_NUMBERS with code 200
     * and stops. It navigates only when every permission passes and location services are on.
     */
    private void checkPermissionsAndProceed() {
        try {
            for (String permission : REQUIRED_PERMISSIONS) {
                // Below API 33 there is no runtime notification permission, so check the system setting instead
                if (permission.equals(Manifest.permission.POST_NOTIFICATIONS) && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    if (!areNotificationsEnabled()) {
                        showLegacyNotificationDialog();
                        return;
                    }
                } else if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    // This is false before the first request, so a first-time permission goes
                    // straight to the system prompt; after an earlier denial, the explanatory
                    // dialog is shown instead.
                    if (shouldShowPermissionRationale(permission)) {
                        showPermissionRationaleDialog(permission);
                    } else {
                        requestPermission(permission);
                    }
                    return;
                }
            }

            // Location services are checked only after every permission passes, so a device with
            // location turned off reaches this dialog only when no permission is missing.
            if (!isLocationEnabled()) {
                showLocationServicesDialog();
                return;
            }

            proceedToNextScreen();

        } catch (Exception e) {
            // Any failure during the pass ends in a non-cancelable error dialog; once it is
            // dismissed, the next onResume runs the check again.
            Log.e("MainActivity", "Error checking permissions", e);
            showErrorDialog("Failed to check permissions. Please try again.");
        }
    }

    private boolean areNotificationsEnabled() {
        return NotificationManagerCompat.from(this).areNotificationsEnabled();
    }

    /**
     * Used only below API 33. Neither button runs the check directly: Open Settings leaves the
     * activity, and returning triggers onResume. Cancel shows the dialog again while notifications
     * stay off, and setCancelable(false) stops the back key from dismissing it.
     */
    private void showLegacyNotificationDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Enable Notifications")
                .setMessage("This app needs notification access to send you important updates. Please enable notifications in settings.")
                .setPositiveButton("Open Settings", (d, id) -> {
                    try {
                        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                        startActivity(intent);
                    } catch (Exception e) {
                        Log.e("MainActivity", "Error opening notification settings", e);
                        showErrorDialog("Cannot open notification settings. Please try again.");
                    }
                    // Dismisses even when opening settings failed; showErrorDialog has already
                    // replaced currentDialog with the error dialog at that point.
                    d.dismiss();
                })
                .setNegativeButton("Cancel", (d, id) -> {
                    d.dismiss();
                    if (!areNotificationsEnabled()) {
                        // Checks the setting before re-posting, so the dialog isn't shown again if
                        // notifications were enabled in the meantime. The 300 ms delay lets the
                        // dismissal finish first.
                        new Handler(Looper.getMainLooper()).postDelayed(this::showLegacyNotificationDialog, 300);
                    }
                })
                .setCancelable(false)
                .create();

        dialog.show();
        currentDialog = dialog;
    }

    private boolean shouldShowPermissionRationale(String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
    }

    /**
     * Maps the permission to its request code; a permission that isn't listed is logged and
     * nothing is requested.
     */
    private void requestPermission(String permission) {
        int requestCode;
        switch (permission) {
            case Manifest.permission.ACCESS_FINE_LOCATION:
                requestCode = LOCATION_PERMISSION_REQUEST_CODE;
                break;
            case Manifest.permission.READ_PHONE_NUMBERS:
                requestCode = PHONE_PERMISSION_REQUEST_CODE;
                break;
            case Manifest.permission.POST_NOTIFICATIONS:
                requestCode = NOTIFICATION_PERMISSION_REQUEST_CODE;
                break;
            case Manifest.permission.RECORD_AUDIO:
                requestCode = VOICE_PERMISSION_REQUEST_CODE;
                break;
            case Manifest.permission.CAMERA:
                requestCode = CAMERA_PERMISSION_REQUEST_CODE;
                break;
            default:
                Log.e("MainActivity", "Unknown permission: " + permission);
                return;
        }
        // Asks for a single permission per call, so the result arrives with that permission alone
        // in permissions[0].
        ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
    }

    /**
     * Explains a permission the user denied before. Grant goes back to the system prompt, and
     * Cancel shows the dialog again after 300 ms unless the permission was granted in the
     * meantime.
     */
    private void showPermissionRationaleDialog(String permission) {
        String title, message;
        switch (permission) {
            case Manifest.permission.ACCESS_FINE_LOCATION:
                title = "Location Permission Needed";
                message = "This app needs location access to provide location-based features.";
                break;
            case Manifest.permission.READ_PHONE_NUMBERS:
                title = "Phone Permission Needed";
                message = "This app needs phone access to verify your identity.";
                break;
            case Manifest.permission.POST_NOTIFICATIONS:
                title = "Notification Permission Needed";
                message = "This app needs notification access to send you important updates.";
                break;
            case Manifest.permission.RECORD_AUDIO:
                title = "Audio Permission Needed";
                message = "This app needs audio access to enable voice features.";
                break;
            case Manifest.permission.CAMERA:
                title = "Camera Permission Needed";
                message = "This app needs access to your camera for capturing photos and videos.";
                break;
            default:
                title = "Permission Needed";
                message = "This app requires this permission to function properly.";
                break;
        }
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Grant", (d, id) -> {
                    requestPermission(permission);
                    d.dismiss();
                })
                .setNegativeButton("Cancel", (d, id) -> {
                    d.dismiss();
                    if (ContextCompat.checkSelfPermission(this, permission)
                            != PackageManager.PERMISSION_GRANTED) {
                        new Handler(Looper.getMainLooper()).postDelayed(() -> showPermissionRationaleDialog(permission), 300);
                    }
                })
                .setCancelable(false)
                .create();

        dialog.show();
        currentDialog = dialog;
    }

    /**
     * Shown for every denial result, whatever the rationale state. It leads to the app's settings
     * page rather than asking again. Cancel always shows the dialog again after 300 ms, so leaving
     * for settings is the only way forward.
     */
    private void showPermissionDeniedDialog(String permission) {
        String title, message;
        switch (permission) {
            case Manifest.permission.ACCESS_FINE_LOCATION:
                title = "Location Permission Denied";
                message = "Location permission is required. Please enable it in settings.";
                break;
            case Manifest.permission.READ_PHONE_NUMBERS:
                title = "Phone Permission Denied";
                message = "Phone permission is required. Please enable it in settings.";
                break;
            case Manifest.permission.POST_NOTIFICATIONS:
                title = "Notification Permission Denied";
                message = "Notification permission is required. Please enable it in settings.";
                break;
            case Manifest.permission.RECORD_AUDIO:
                title = "Audio Permission Denied";
                message = "Audio permission is required. Please enable it in settings.";
                break;
            case Manifest.permission.CAMERA:
                title = "Camera Permission Denied";
                message = "Camera permission is required. Please enable it in settings.";
                break;
            default:
                title = "Permission Denied";
                message = "This permission is required. Please enable it in settings.";
                break;
        }

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Settings", (d, id) -> {
                    openAppSettings();
                    d.dismiss();
                })
                .setNegativeButton("Cancel", (d, id) -> {
                    d.dismiss();
                    // The click handler runs on the main thread, so this Handler posts to the main
                    // looper just like the other re-show calls.
                    new Handler().postDelayed(() -> showPermissionDeniedDialog(permission), 300);
                })
                .create();

        dialog.show();
        currentDialog = dialog;
    }

    /**
     * This is the only dialog that can be cancelled and whose Cancel doesn't show it again; the
     * check runs again on the next onResume, for example after coming back from location settings.
     */
    private void showLocationServicesDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Location Services Disabled")
                .setMessage("Please enable location services for this app to function properly.")
                .setPositiveButton("Location Settings", (d, id) -> {
                    try {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        // Dismisses only when settings opened; on failure this dialog stays up
                        // under the error dialog, which becomes currentDialog.
                        d.dismiss();
                    } catch (Exception e) {
                        Log.e("MainActivity", "Error opening location settings", e);
                        showErrorDialog("Cannot open location settings. Please try again.");
                    }
                })
                .setNegativeButton("Cancel", (d, id) -> d.dismiss())
                .setCancelable(true)
                .create();

        dialog.show();
        currentDialog = dialog;
    }

    private void openAppSettings() {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
            startActivity(intent);
        } catch (Exception e) {
            Log.e("MainActivity", "Error opening app settings", e);
            showErrorDialog("Cannot open app settings. Please try again.");
        }
    }

    private boolean isLocationEnabled() {
        try {
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // Either the GPS provider or the network provider being on counts as enabled; an
            // exception is treated as disabled and leads to the location dialog.
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                    locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            Log.e("MainActivity", "Error checking location services", e);
            return false;
        }
    }

    private void proceedToNextScreen() {
        // proceeding is set before the delayed post, so a second call during the one-second wait,
        // such as from another onResume, schedules nothing more. It is cleared only on failure, so
        // a later pass can retry.
        if (proceeding) return;
        proceeding = true;
        // Closes any leftover dialog so it isn't left attached to an activity that is about to
        // finish.
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
            currentDialog = null;
        }

        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                // A missing flag reads as false, so a fresh install or cleared data always lands
                // on LoginActivity.
                boolean isLoggedIn = getSharedPreferences("user", Context.MODE_PRIVATE)
                        .getBoolean("isLoggedIn", false);

                Intent intent = new Intent(MainActivity.this,
                        isLoggedIn ? StartingActivity.class : LoginActivity.class);
                startActivity(intent);
                // Finishing removes this screen from the back stack, so pressing back on the next
                // screen doesn't return here.
                finish();
            } catch (Exception e) {
                Log.e("MainActivity", "Error proceeding to next screen", e);
                proceeding = false;
                showErrorDialog("An error occurred. Please try again.");
            }
        }, 1000);
    }

    private void showErrorDialog(String message) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Error")
                .setMessage(message)
                .setPositiveButton("OK", (d, id) -> d.dismiss())
                .setCancelable(false)
                .create();
        dialog.show();
        currentDialog = dialog;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            // An empty result carries nothing to act on; the method returns without a dialog, and
            // the next onResume re-evaluates the state.
            if (permissions.length == 0 || grantResults.length == 0) {
                Log.w("MainActivity", "No permissions returned for request code: " + requestCode);
                return;
            }

            // Only the first entry is read, which matches the one-permission-per-request pattern
            // in requestPermission.
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                String permission = permissions[0];
                Log.w("MainActivity", permission + " DENIED");
                showPermissionDeniedDialog(permission);
            } else {
                // After a grant, any rationale dialog still up is closed and the check moves on to
                // the next permission; for example, granting location leads straight to the
                // READ_PHONE_NUMBERS step.
                if (currentDialog != null && currentDialog.isShowing()) {
                    currentDialog.dismiss();
                    currentDialog = null;
                }
                checkPermissionsAndProceed();
            }
        } catch (Exception e) {
            Log.e("MainActivity", "Error handling permission result", e);
            showErrorDialog("Error processing permissions. Please try again.");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resume also follows the system permission prompt and any return from settings, so this
        // re-reads the current state. It is skipped while a dialog is showing, so a second dialog
        // isn't stacked on top of it.
        if (currentDialog == null || !currentDialog.isShowing()) {
            checkPermissionsAndProceed();
        }
    }
}
