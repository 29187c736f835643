/*
 * Tests TaskActivity's device-facing parts, with Robolectric shadows acting as camera, microphone
 * and player. openTask accepts a task at the test backend, copies the answer into the
 * "borrowerAccountTask" preferences and returns the controller, so tests can pause and resume the
 * screen. The photo tests write a JPEG behind the FileProvider URI the app hands the camera and
 * then check the overlaid image, the saved file, the gallery copy and the share intent. The
 * recording tests build RecordingService by hand from the intent the app started and register fake
 * durations. They then check the timer, the visualizer, the required stop reason, replay, and
 * cleanup of recordings from other tasks.
 */
package org.zennoza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.zennoza.app.VoiceRecording.RecordingService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/** TaskActivity's task details, photo proof and voice recording, the devices played by the test. */
public class TaskActivityDeviceTest extends AppTestBase {

    /**
     * The cache is reached by reflection on a private field; the name must match the field of the
     * FileProvider library in use, or getStaticField fails.
     */
    @Before
    public void forgetFileProviderRoots() {
        // FileProvider keeps the roots it resolved in a static map, but each test has new folders.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** Starts the task at the backend, stores (what TaskActivity shows of) the answer as ExpandableListViewAdapter does. */
    private ActivityController<TaskActivity> openTask(String taskId) throws Exception {
        String token = logIn("juan.delacruz", "collect123");
        // The location is the same point sent with updateStatus, so the screen's first distance
        // reading starts from it.
        prefs("location").edit().putString("latitude", "14.5547").putString("longitude", "121.0344").commit();
        JSONObject answer = call("collector/updateStatus", token, "task_id", taskId, "distance_travelled", "0",
                "latitude", "14.5547", "longitude", "121.0344", "speed", "0", "under_surveilance", "0", "location_status", "1");
        // updateStatus answers with borrower and account objects plus the address string, and all
        // of these are copied into preferences below.
        JSONObject borrower = answer.getJSONObject("borrower"), account = answer.getJSONObject("account");
        prefs("user").edit().putString("taskID", taskId).putBoolean("onGoingTask", true).commit();
        // The principal is formatted with the tl-PH currency format, and the detail test checks
        // only its digits; coordinates are stored as floats, which is why coordinate checks allow
        // 1e-5.
        prefs("borrowerAccountTask").edit()
                .putString("borrowerName", borrower.getString("borrower_name"))
                .putString("borrowerAccountAddress", answer.getString("borrowerAccountAddress"))
                .putString("ref_num", account.getString("reference_number"))
                .putString("formattedPrincipal", NumberFormat.getCurrencyInstance(new Locale("tl", "PH"))
                        .format(account.getDouble("principal")))
                .putString("tele_remarks", account.getString("tele_remarks"))
                .putFloat("itineraryLatitude", (float) account.getDouble("latitude"))
                .putFloat("itineraryLongitude", (float) account.getDouble("longitude")).commit();
        // Returns the controller rather than the activity, so tests can drive pause and resume.
        return Robolectric.buildActivity(TaskActivity.class).setup();
    }


    private static AlertDialog latestAlert() {
        // The cast fails if the last dialog shown was not an androidx AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Presses a button of the latest dialog; AlertDialog hands the press to the main looper. */
    private static void press(int which) {
        latestAlert().getButton(which).performClick();
        // Without idling the main looper the button's listener would not yet have run when the
        // caller checks its effects.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The next RecordingService intent the app started (or stopped), past the other services. */
    private Intent recordingService(boolean started) {
        // Each call consumes every intent it passes over, and assertNotNull fails if the queue
        // runs out before a RecordingService intent appears.
        Intent intent;
        do {
            intent = started ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStoppedService();
        } while (intent != null && !RecordingService.class.getName().equals(intent.getComponent().getClassName()));
        assertNotNull(intent);
        return intent;
    }

    @Test
    public void taskDetailsShowBorrowerDistanceDirectionsAndTeleRemarks() throws Exception {
        TaskActivity activity = openTask("101").get();
        assertEquals("Andres Bonifacio Reyes", text(activity, R.id.NAME));
        assertEquals("123 Jupiter St., Bel-Air, Makati City", text(activity, R.id.ADDRESS));
        assertEquals("REF-0201", text(activity, R.id.txtReferenceNumber));
        assertTrue(text(activity, R.id.txtPrincipal).contains("60,000.00"));
        assertEquals("Itinerary ID: 101", text(activity, R.id.tvTaskId));
        assertEquals("1.08 Kilometers from your current location", text(activity, R.id.txtDistanceOfBorrower));

        prefs("location").edit().putString("latitude", "14.5997").putString("longitude", "121.0244").commit();
        // The screen re-reads the location preferences by itself; a second of idle time is enough
        // for the shown distance to change.
        idleFor(1000);
        assertEquals("5.00 Kilometers from your current location", text(activity, R.id.txtDistanceOfBorrower));

        activity.findViewById(R.id.btnDirection).performClick();
        Intent maps = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // The map link carries the point as "loc:lat,lng" in its q parameter; the prefix is cut
        // off and the pair is split on the comma.
        String[] target = maps.getData().getQueryParameter("q").substring("loc:".length()).split(",");
        // The 1e-5 tolerance absorbs the float rounding of the stored coordinates.
        assertEquals(14.5547, Double.parseDouble(target[0]), 1e-5);
        assertEquals(121.0244, Double.parseDouble(target[1]), 1e-5);

        activity.findViewById(R.id.txtTeleRemarks).performClick();
        assertEquals("Promised to pay on the 15th.", message(latestAlert()));
    }

    @Test
    public void photoProofIsOverlaidSavedCopiedToGalleryAndSharedToViber() throws Exception {
        TaskActivity activity = openTask("101").get();
        activity.findViewById(R.id.captureButton).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI comes from the app's FileProvider, so writing through the content
        // resolver lands in a file of the app.
        assertEquals("org.zennoza.app.fileprovider", output.getAuthority());

        // The camera writes a real 800x600 JPEG behind the URI; the gallery (MediaStore) takes the copy.
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            // An 800x600 picture has the 4:3 ratio the shown view is checked against below.
            ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", out);
        }
        ByteArrayOutputStream gallery = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), gallery); // its first insert
        // Delivers the camera's OK result, after which the activity processes the file.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent());

        idleFor(100);
        ImageView shown = activity.findViewById(R.id.capturedImageView);
        assertEquals(View.VISIBLE, shown.getVisibility());
        assertTrue(shown.getWidth() > 0);
        // A 4:3 image shown at width 400 gives height 300; one pixel of slack covers integer
        // rounding.
        assertEquals(shown.getWidth() * 3 / 4, shown.getHeight(), 1);
        assertEquals("Retake", text(activity, R.id.captureButton));
        // Legacy graphics draw no pixels but record the logo.
        Bitmap overlaid = ((BitmapDrawable) shown.getDrawable()).getBitmap();
        // The 800-pixel photo is scaled to 400 wide; the saved file, the gallery copy and the
        // shared stream are each checked for that same width.
        assertEquals(400, overlaid.getWidth());
        assertTrue(shadowOf(overlaid).getDescription().contains("mipmap/ic_logo"));
        File saved = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "overlayed_image.jpg");
        assertEquals(400, ImageIO.read(saved).getWidth());
        // This flag is what makes a later start reload the saved photo, as the permission test
        // shows.
        assertTrue(prefs("image_pref").getBoolean("shouldLoadImage", false));
        assertEquals(400, ImageIO.read(new ByteArrayInputStream(gallery.toByteArray())).getWidth());
        assertEquals("Image saved to gallery!", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.btnSharePicture).performClick();
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share goes to one fixed app package rather than a chooser.
        assertEquals("com.viber.voip", share.getPackage());
        // The coordinates are the location preferences printed with six decimals, so 14.5547
        // becomes 14.554700.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("Coordinates: 14.554700,121.034400"));
        // The shared stream must be readable through the app's content resolver.
        try (InputStream in = app.getContentResolver().openInputStream(share.getParcelableExtra(Intent.EXTRA_STREAM))) {
            assertEquals(400, ImageIO.read(in).getWidth());
        }
    }

    @Test
    public void recordingStartsServiceRunsTimerStopsOnlyWithReasonAndReplays() throws Exception {
        TaskActivity activity = openTask("101").get();
        activity.findViewById(R.id.recordButton).performClick();
        // A first recording asks only for confirmation, with no previous duration shown.
        assertEquals("Do you want to start a new recording?", message(latestAlert()));
        press(AlertDialog.BUTTON_POSITIVE);
        Intent start = recordingService(true);
        // Robolectric records started services but does not run them, so the service is created
        // and started here with the very intent the app sent.
        ServiceController<RecordingService> service = Robolectric.buildService(RecordingService.class, start).create().startCommand(0, 0);
        assertEquals("Audio is being recorded", shadowOf(service.get()).getLastForegroundNotification()
                .extras.getString(android.app.Notification.EXTRA_TEXT));
        // The microphone: the recording goes where the service told MediaRecorder to write.
        MediaRecorder recorder = ReflectionHelpers.getField(service.get(), "mediaRecorder");
        // The file name carries the task id, which is how recordings are matched to tasks in the
        // last test.
        String path = shadowOf(recorder).getOutputPath();
        assertTrue(new File(path).getName().startsWith("recording_101_"));
        // startId 1 with the same recorder object, still recording, shows that a second start does
        // not restart the recording.
        service.startCommand(0, 1); // a second start keeps the running recording
        assertSame(recorder, ReflectionHelpers.getField(service.get(), "mediaRecorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        try (FileOutputStream out = new FileOutputStream(path)) {
            // Gives the recording file real content on disk.
            out.write(new byte[2048]);
        }
        // 125400 ms is 125.4 s, shown as 02:05 in the next confirmation, and it ends playback
        // within the 126 s idled below.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "125400");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(125400, 0));

        ViewGroup bars = activity.findViewById(R.id.visualizerBar);
        // Bar heights are read before time passes; after two seconds at least one of the first two
        // must have changed.
        int first = bars.getChildAt(0).getLayoutParams().height, second = bars.getChildAt(1).getLayoutParams().height;
        idleFor(2000);
        assertEquals("00:02", text(activity, R.id.recordingTimer));
        assertTrue(first != bars.getChildAt(0).getLayoutParams().height || second != bars.getChildAt(1).getLayoutParams().height);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.RecordingRemarksLayout).getVisibility());

        activity.findViewById(R.id.recordButton).performClick();
        // Stopping is refused while the reason spinner is still on position 0.
        assertEquals("Please select a reason before stopping the recording.", message(latestAlert()));
        latestAlert().dismiss();
        ((Spinner) activity.findViewById(R.id.reason_spinner)).setSelection(1);
        // Spinner position 1 is the reason "End Conversation", and the confirmation ends with it.
        activity.findViewById(R.id.recordButton).performClick();
        assertTrue(message(latestAlert()).endsWith("Reason: End Conversation"));
        press(AlertDialog.BUTTON_POSITIVE);
        // The stop reaches the service as a stopService intent; the test destroys the service
        // itself because Robolectric does not.
        assertNotNull(recordingService(false));
        service.destroy();
        assertEquals("Recording stopped: End Conversation", ShadowToast.getTextOfLatestToast());
        // Timer and remarks layout reset once recording stops.
        assertEquals("00:00", text(activity, R.id.recordingTimer));
        assertEquals(View.GONE, activity.findViewById(R.id.RecordingRemarksLayout).getVisibility());

        activity.findViewById(R.id.recordButton).performClick();
        assertEquals("Previous recording: 02:05. Do you want to start a new recording?", message(latestAlert()));
        // The neutral button plays the last recording instead of starting a new one.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Playing previous recording", ShadowToast.getTextOfLatestToast());
        // 126 s covers the 125.4 s playback, so the completion toast appears.
        idleFor(126_000);
        assertEquals("Playback finished", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void detailsFallBackForMissingValuesAndDistanceAndNotificationsKeepTickingAfterAPause() throws Exception {
        ActivityController<TaskActivity> controller = openTask("103"); // account 203 has no tele remarks
        TaskActivity activity = controller.get();
        View unread = activity.findViewById(R.id.notification_indicator);
        // The unread indicator is set by an asynchronous check, so the test waits for it.
        waitFor(() -> unread.getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.txtTeleRemarks).performClick();
        assertEquals("No Remarks.", message(latestAlert()));
        controller.pause().resume(); // e.g. back from the camera or the maps app
        prefs("location").edit().putString("latitude", "0.0").putString("longitude", "0.0").commit();
        idleFor(1000);
        // The reading follows the new point after pause and resume, showing the distance refresh
        // is still running.
        assertEquals("0.00 Kilometers from your current location", text(activity, R.id.txtDistanceOfBorrower));
        call("mark_all_as_read", prefs("user").getString("token", ""));
        // 1_800_000 ms is 30 minutes of main-looper time, enough for another unread check after
        // the backend marked everything read; the indicator then becomes INVISIBLE, not GONE.
        idleFor(1_800_000);
        waitFor(() -> unread.getVisibility() == View.INVISIBLE);
    }

    @Test
    public void photoNeedsCameraPermissionIgnoresCancelAndIsRestoredAfterARestart() throws Exception {
        // Camera is denied before the screen opens, so the capture button asks for the permission
        // instead of starting the camera.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        TaskActivity activity = openTask("101").get();
        activity.findViewById(R.id.captureButton).performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The test answers the request itself with code 101: a denial only shows a toast, and the
        // grant on the next line goes straight on to the camera intent.
        activity.onRequestPermissionsResult(101, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Camera permission is required to use the camera.", ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(101, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(camera, Activity.RESULT_CANCELED, null);
        File pictures = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // A cancelled capture leaves no overlaid file and keeps the share button hidden.
        assertFalse(new File(pictures, "overlayed_image.jpg").exists());
        assertEquals(View.GONE, activity.findViewById(R.id.btnSharePicture).getVisibility());

        // A photo saved before the app was closed comes back on the next start.
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", new File(pictures, "overlayed_image.jpg"));
        // A 400x300 file plus this flag is all a restart needs; the new activity shows it at 4:3
        // and offers Retake.
        prefs("image_pref").edit().putBoolean("shouldLoadImage", true).commit();
        TaskActivity restarted = Robolectric.buildActivity(TaskActivity.class).setup().get();
        idleFor(100);
        ImageView shown = restarted.findViewById(R.id.capturedImageView);
        assertEquals(View.VISIBLE, shown.getVisibility());
        assertTrue(shown.getWidth() > 0);
        assertEquals(shown.getWidth() * 3 / 4, shown.getHeight(), 1);
        assertEquals("Retake", text(restarted, R.id.captureButton));
    }

    @Test
    public void recordingsAreKeptPerTaskAndAStartedRecordingSurvivesARestart() throws Exception {
        File recordings = new File(app.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "Recordings");
        File old = new File(recordings, "recording_99_1.aac");
        // Both calls must return true, so the folder must not exist yet and the file must be new.
        assertTrue(recordings.mkdirs() && old.createNewFile());
        // lastTaskID 99 differs from the task being opened, so opening task 101 deletes the
        // recording of task 99.
        prefs("user").edit().putString("lastTaskID", "99").commit();
        ActivityController<TaskActivity> controller = openTask("101");
        assertFalse(old.exists());

        // Recording flag set 95 s ago, but the service is gone: the time stays, a reason is still asked.
        prefs("user").edit().putBoolean("isRecording", true).putLong("recordingStartTime", System.currentTimeMillis() - 95_000).commit();
        // Resume reads the flag and the start time again: 95 s ago shows as 01:35.
        controller.pause().resume();
        TaskActivity activity = controller.get();
        assertEquals("01:35", text(activity, R.id.recordingTimer));
        // Even with no service running, stopping still asks for a reason first.
        activity.findViewById(R.id.recordButton).performClick();
        assertEquals("Please select a reason before stopping the recording.", message(latestAlert()));
    }
}
