/*
 * Tests the report side of TaskActivity against the state kept by the test backend. startTask
 * accepts a task, stores the location and task preferences and opens the screen into the activity
 * field. select, type and error work the form, takePhoto leaves the file and flag a captured photo
 * would, and row and last read lists from backend.state(). The tests cover a successful and a
 * refused submission, a table of validation and confirmation cases per collection status, adding
 * and tagging an address, the address rules that decide whether a request is sent at all, and the
 * surveillance switch.
 */
package org.zennoza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Collection report, addresses, under surveillance; rules of validateInputs, confirmationDialog, address spinner. */
public class TaskActivityReportTest extends AppTestBase {

    /**
     * Set only by startTask; every test calls it first, since takePhoto and the form helpers need
     * a live screen.
     */
    private TaskActivity activity;

    /** Accepts the task at the backend and stores what ExpandableListViewAdapter stores, then opens TaskActivity. */
    private void startTask(String taskId) throws Exception {
        String token = logIn("juan.delacruz", "collect123");
        // This point is also what the coordinate capture and the surveillance location report
        // send, as their tests check.
        prefs("location").edit().putString("latitude", "14.5551").putString("longitude", "121.0239")
                .putString("speed", "0").putString("locationStatus", "1").commit();
        JSONObject answer = call("collector/updateStatus", token, "task_id", taskId, "distance_travelled", "0.2",
                "latitude", "14.5551", "longitude", "121.0239", "speed", "0", "under_surveilance", "0", "location_status", "1");
        JSONObject borrower = answer.getJSONObject("borrower"), account = answer.getJSONObject("account");
        prefs("user").edit().putString("taskID", taskId).putBoolean("onGoingTask", true).commit();
        // The account id stored here belongs to the accepted task, so the address tests see
        // account 201 or 202 depending on the task started.
        prefs("borrowerAccountTask").edit().putString("account_id", account.getString("id"))
                .putString("ref_num", account.getString("reference_number"))
                .putString("borrowerName", borrower.getString("borrower_name"))
                .putString("tele_remarks", account.getString("tele_remarks"))
                .putString("borrowerAccountAddress", answer.getString("borrowerAccountAddress"))
                .putFloat("itineraryLatitude", (float) account.getDouble("latitude"))
                .putFloat("itineraryLongitude", (float) account.getDouble("longitude")).commit();
        activity = Robolectric.buildActivity(TaskActivity.class).setup().get();
    }

    private void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        // Spinner selections reach their listener through the main looper, so 100 ms are idled
        // before the form is checked.
        idleFor(100);
    }

    /**
     * Works on any TextView under the given root, so dialog fields are typed with the dialog's
     * decor view as root.
     */
    private static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }


    private static String error(View root, int id) {
        CharSequence error = ((TextInputLayout) root.findViewById(id)).getError();
        // Returns null when no error is set, so the table can expect null for a valid field.
        return error == null ? null : error.toString();
    }

    /** Leaves the photo as saveOverlayedImage does: overlayed_image.jpg and the shouldLoadImage flag. */
    private void takePhoto(boolean taken) throws Exception {
        // The file is always written and only the flag differs, so takePhoto(false) leaves a file
        // that must still count as no photo, as the second table row expects.
        File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "overlayed_image.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        prefs("image_pref").edit().putBoolean("shouldLoadImage", taken).commit();
    }

    private JSONObject row(String list, int id) {
        JSONArray rows = backend.state().optJSONArray(list);
        for (int i = 0; i < rows.length(); i++) {
            // Linear search by id; returns null when no row matches, and a row without an id reads
            // as 0 through optInt.
            if (rows.optJSONObject(i).optInt("id") == id) return rows.optJSONObject(i);
        }
        return null;
    }

    private JSONObject last(String list) {
        JSONArray rows = backend.state().optJSONArray(list);
        // An empty list gives an empty object, so optString on it returns "" and waitFor can poll
        // before the first row exists.
        return rows.length() == 0 ? new JSONObject() : rows.optJSONObject(rows.length() - 1);
    }

    @Test
    public void collectionReportIsSubmittedWithPhotoAndRecordingThenGoesHome() throws Exception {
        startTask("101");
        View root = activity.getWindow().getDecorView();
        select(activity.findViewById(R.id.drpCollectionStatus), 2); // Paid (1 Amort)
        // A paid status shows the amount field and hides the promise-to-pay section.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.inputLayoutAmountCollected).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layoutTitleP2P).getVisibility());
        type(root, R.id.edtInputRemarks, "Paid one amortization in cash");
        type(root, R.id.edtInputPaidAmount, "2500");
        takePhoto(true);
        File recordings = new File(activity.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "Recordings");
        recordings.mkdirs();
        // The name must start with recording_101_ to belong to task 101; its seven bytes are what
        // the backend records as audio_bytes.
        File recording = new File(recordings, "recording_101_" + System.currentTimeMillis() + ".aac");
        Files.write(recording.toPath(), new byte[]{1, 2, 3, 4, 5, 6, 7});

        activity.findViewById(R.id.btnSubmitCollection).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Paid Account Confirmation", text(confirm.getWindow().getDecorView(), R.id.txtPopDialogTitle));
        // Proceed sends the report, and the screen finishes only once the backend accepts it.
        confirm.findViewById(R.id.btnProceed).performClick();
        waitFor(() -> activity.isFinishing());

        JSONObject task = row("tasks", 101), account = row("accounts", 201);
        assertEquals("done", task.getString("status"));
        assertEquals("Paid", task.getString("task_status"));
        // The amount reaches the backend as typed.
        assertEquals("2500", task.getString("amount_collected"));
        assertTrue(task.getString("notification_message").contains("PAID"));
        assertTrue(task.getInt("image_bytes") > 0);
        assertEquals(7, task.getInt("audio_bytes"));
        assertEquals("settled", account.getString("status"));
        assertEquals("settled", last("account_histories").getString("status"));
        next(HomeActivity.class);
        // taskID is reset to an empty string; the null default would show if the key were removed
        // instead.
        assertEquals("", prefs("user").getString("taskID", null));
        // The default here is true, so the check passes only if false was actually written.
        assertFalse(prefs("image_pref").getBoolean("shouldLoadImage", true));
        // The uploaded recording is deleted after success.
        assertFalse(recording.exists());
    }

    @Test
    public void aReportTheBackendRefusesClosesTheProgressAndStaysOnTheTask() throws Exception {
        startTask("101");
        select(activity.findViewById(R.id.drpCollectionStatus), 5); // Unpaid
        type(activity.getWindow().getDecorView(), R.id.edtInputRemarks, "Not home");
        takePhoto(true);
        File recordings = new File(activity.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "Recordings");
        recordings.mkdirs();
        Files.write(new File(recordings, "recording_101_1.aac").toPath(), new byte[]{1, 2, 3});
        // The task is closed at the backend first, so the app's own doneTask below is refused.
        call("collector/doneTask", prefs("user").getString("token", ""), "task_id", "101", "amount_collected", "0");

        activity.findViewById(R.id.btnSubmitCollection).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnProceed).performClick();
        waitFor(() -> "Please Try Again".equals(ShadowToast.getTextOfLatestToast()));
        // The progress dialog is the latest dialog and must be closed after the failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());
        // The task is kept so the report can be sent again.
        assertEquals("101", prefs("user").getString("taskID", ""));
    }

    /** validateInputs and confirmationDialog, one row per rule: status, remarks, amount, PTP date, PTP amount, photo. */
    @Test
    public void reportValidationAndConfirmationFollowTheStatus() throws Exception {
        startTask("102");
        View root = activity.getWindow().getDecorView();
        Spinner status = activity.findViewById(R.id.drpCollectionStatus);
        View submit = activity.findViewById(R.id.btnSubmitCollection);
        select(status, 0);
        // With no status chosen the submit button is hidden.
        assertEquals(View.GONE, submit.getVisibility());

        // Worked cases: row 1 types "1,500" and fails the number rule because of the comma; row 3
        // shows 1500 as 1,500.00; status 5 gets the PTP title only when an amount is paid along
        // with a promise, and an empty amount is shown as Partial Payment: 0.
        Object[][] rows = {
                // status, remarks, amount, date, ptp, photo, remarks error, amount error, toast, dialog title, dialog text
                {1, "", "1,500", "", "", true, "Remarks are required",
                        "Amount Collected must be a number. No Decimal or Comma needed.", null, null, null},
                {2, "Met borrower", "", "", "", false, null, "Amount Collected is required",
                        "Please capture an image as proof of task completion.", null, null},
                {1, "Fully paid", "1500", "", "", true, null, null, null, "Fixed Account Confirmation", "1,500.00"},
                {3, "Updated", "700", "2024-07-01", "800", true, null, null, null, "Updated Payment Account Confirmation",
                        "Updated Payment: 700\nPromise to Pay Date: 2024-07-01\nPromise to Pay Amount: 800"},
                {4, "Partial", "700", "", "", true, null, null, null, "Partial Payment Account Confirmation", "Partial Payment: 700"},
                {5, "Not home", "", "", "", true, null, null, null, "Unpaid Account Confirmation", "No collections or PTP."},
                {5, "Will pay", "300", "2024-07-01", "800", true, null, null, null, "PTP Account Confirmation",
                        "Partial Payment: 300\nPromise to Pay Date: 2024-07-01\nPromise to Pay Amount: 800"},
                {5, "Will pay", "", "2024-07-01", "800", true, null, null, null, "Unpaid Account Confirmation",
                        "Partial Payment: 0\nPromise to Pay Date: 2024-07-01\nPromise to Pay Amount: 800"},
                {6, "Surrendered the unit", "", "", "", true, null, null, null, "VS/Repo Account Confirmation", ""},
        };
        for (Object[] r : rows) {
            String what = "row " + r[0] + " " + r[1];
            select(status, (Integer) r[0]);
            type(root, R.id.edtInputRemarks, (String) r[1]);
            type(root, R.id.edtInputPaidAmount, (String) r[2]);
            type(root, R.id.edtInputDate, (String) r[3]);
            type(root, R.id.edtInputPTPAmount, (String) r[4]);
            takePhoto((Boolean) r[5]);
            // Resetting makes the toast and dialog checks see only what this submit produced, so a
            // null latest dialog means none was shown this round.
            ShadowDialog.reset();
            ShadowToast.reset();
            submit.performClick();
            assertEquals(what, r[6], error(root, R.id.inputLayoutRemarks));
            assertEquals(what, r[7], error(root, R.id.inputLayoutAmountCollected));
            assertEquals(what, r[8], ShadowToast.getTextOfLatestToast());
            Dialog confirm = ShadowDialog.getLatestDialog();
            if (r[9] == null) {
                assertNull(what, confirm);
                // No dialog was shown, so there is nothing to cancel.
                continue;
            }
            View pop = confirm.getWindow().getDecorView();
            assertEquals(what, r[9], text(pop, R.id.txtPopDialogTitle));
            // An empty expected text means the amount line must be empty, since every string ends
            // with "".
            String shown = text(pop, R.id.txtPopDialogAmountCollected);
            // Repo shows no amount, not the one an earlier confirmation left in the shared dialog.
            assertTrue(what, ((String) r[10]).isEmpty() ? shown.isEmpty() : shown.endsWith((String) r[10]));
            // Cancel closes the confirmation without sending, which is why task 102 is still
            // accepted at the end.
            pop.findViewById(R.id.btnCancel).performClick();
            assertFalse(confirm.isShowing());
        }
        // The last row's status 6 leaves the amount field hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.inputLayoutAmountCollected).getVisibility());
        assertEquals("accepted", row("tasks", 102).getString("status"));
    }

    @Test
    public void newAddressIsAddedAndTaggedByTheStatusUpdate() throws Exception {
        startTask("102"); // account 202 has no tagged address yet
        activity.findViewById(R.id.btnSaveNewAddress).performClick();
        View add = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        add.findViewById(R.id.btnCaptureCoordinates).performClick();
        // The captured text puts longitude first: location 14.5551, 121.0239 reads
        // "121.0239,14.5551", while the backend row below has each value in its own field.
        assertEquals("121.0239,14.5551", text(add, R.id.edtCaptureNewAddress));
        type(add, R.id.edtBorrowerAddressDescription, "Green gate near the chapel");
        add.findViewById(R.id.btnSubmitNewAddress).performClick();
        // The address is sent asynchronously, and the toast marks its answer.
        waitFor(() -> "Successfully Added a New Address".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject address = last("addresses");
        assertEquals(202, address.getInt("account_id"));
        assertEquals(14.5551, address.getDouble("latitude"), 1e-9);
        assertEquals(121.0239, address.getDouble("longitude"), 1e-9);
        assertEquals("Green gate near the chapel", address.getString("title"));

        activity.findViewById(R.id.btnUpdateStatusAddress).performClick();
        View update = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Position 1 tags the new address as valid.
        select(update.findViewById(R.id.drpStatusAddress), 1);
        update.findViewById(R.id.btnUpdateAddress).performClick();
        waitFor(() -> "Successfully Saved and Updated the Tagging Address".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject tagged = row("accounts", 202).getJSONObject("tagged_address");
        assertEquals("Green gate near the chapel", tagged.getString("title"));
        assertEquals("valid", tagged.getString("status"));
    }

    /** validateNewAddress, and the address status spinner: "no_input" sends nothing, other positions send their value. */
    @Test
    public void addressRulesSendOnlyCompleteAddressesAndRealStatuses() throws Exception {
        startTask("101"); // account 201 already has a tagged address
        List<String> sent = new ArrayList<>();
        // Records every request URL as it is queued, so the test can show that incomplete input
        // and "no_input" sent nothing.
        RequestQueue.RequestEventListener listener = (request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) sent.add(request.getUrl());
        };
        // The listener goes on the queue VolleySingleton hands out for the app.
        RequestQueue queue = VolleySingleton.getInstance(app).getRequestQueue();
        queue.addRequestEventListener(listener);

        activity.findViewById(R.id.btnSaveNewAddress).performClick();
        View add = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        type(add, R.id.edtBorrowerAddressDescription, "Blue gate");
        add.findViewById(R.id.btnSubmitNewAddress).performClick();
        // A description alone fails on the missing coordinates; after capturing them, the
        // description is cleared to hit the other rule.
        assertEquals("Coordinates is Required", error(add, R.id.textInputBorrowerAddressCoordinates));
        add.findViewById(R.id.btnCaptureCoordinates).performClick();
        type(add, R.id.edtBorrowerAddressDescription, "");
        add.findViewById(R.id.btnSubmitNewAddress).performClick();
        assertEquals("Description is Required", error(add, R.id.layoutBorrowerAddressDesc));

        activity.findViewById(R.id.btnUpdateStatusAddress).performClick();
        View update = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        Spinner spinner = update.findViewById(R.id.drpStatusAddress);
        // Update is pressed at the starting position and again after moving to 2 and back to 0;
        // position 0 must send nothing both times.
        update.findViewById(R.id.btnUpdateAddress).performClick();
        select(spinner, 2);
        select(spinner, 0);
        update.findViewById(R.id.btnUpdateAddress).performClick();
        // No queued URL may end in "address", and the collected list is the failure message.
        assertTrue(sent.toString(), sent.stream().noneMatch(url -> url.endsWith("address")));

        select(spinner, 2);
        // Position 2 is a real status, so it is sent and marks the tagged address invalid.
        update.findViewById(R.id.btnUpdateAddress).performClick();
        waitFor(() -> "Successfully Updated the Address".equals(ShadowToast.getTextOfLatestToast()));
        // Removed so later requests on the shared queue are no longer collected.
        queue.removeRequestEventListener(listener);
        assertEquals("invalid", row("accounts", 201).getJSONObject("tagged_address").getString("status"));
    }

    @Test
    public void underSurveillanceSwitchStoresTheFlagAndTellsTheBackend() throws Exception {
        startTask("101");
        View surveillanceSwitch = activity.findViewById(R.id.underSurveillanceSwitch);
        surveillanceSwitch.performClick();
        // The flag is written to the location preferences as "1" at once, before any request is
        // answered.
        assertEquals("1", prefs("location").getString("under_surveilance", null));
        // Waits for both the notice and a location report from locate/collector, which can arrive
        // in either order.
        waitFor(() -> backend.state().optJSONArray("surveillance").length() == 1
                && "locate/collector".equals(last("locations").optString("source")));
        JSONObject location = last("locations");
        assertEquals("1", location.getString("under_surveilance"));
        assertEquals("101", location.getString("task_id"));
        // The report carries the point startTask stored in the location preferences.
        assertEquals(14.5551, location.getDouble("latitude"), 1e-9);
        JSONObject notice = last("surveillance");
        assertEquals("101", notice.getString("task_id"));
        assertTrue(notice.getString("message").contains("currently under surveillance"));

        surveillanceSwitch.performClick();
        // Turning the switch off writes "0" and sends a second notice.
        assertEquals("0", prefs("location").getString("under_surveilance", null));
        waitFor(() -> backend.state().optJSONArray("surveillance").length() == 2);
        assertTrue(last("surveillance").getString("message").startsWith("turned off"));
    }
}
