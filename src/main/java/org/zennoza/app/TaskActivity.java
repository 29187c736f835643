/*
 * Shows one assigned collection task for a borrower account and lets the collector record how it
 * ended. onCreate restarts the location, alert and notification services, fills the screen from
 * the "borrowerAccountTask" preferences, and starts two loops on main-thread Handlers: a distance
 * refresh every second and a notification poll every 30 minutes. A camera photo is stamped with
 * time, date, coordinates and a logo, saved to app storage and the gallery, and can be shared;
 * audio capture runs in RecordingService, with its state mirrored in the "user" preferences so
 * onResume can rebuild the UI. A report moves from the status spinner through validateInputs and
 * confirmationDialog to submitCollectionReport, which posts it with the photo and audio as Base64
 * and, on success, clears the task preferences and opens HomeActivity.
 */
package org.zennoza.app;

import android.Manifest;
import android.app.ActivityManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.zennoza.app.Alert.AlertService;
import org.zennoza.app.Constants.API;
import org.zennoza.app.Location.LocationService;
import org.zennoza.app.Notification.ActivityNotification;
import org.zennoza.app.Notification.NotificationService;
import org.zennoza.app.VoiceRecording.CustomVisualizerBar;
import org.zennoza.app.VoiceRecording.RecordingService;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most state sits in fields that listeners share. collection_status is set by the status spinner
 * and read by the submit button; postTaskStatus, postTaskAccountStatus, history_status and
 * notification_message are set by confirmationDialog; submitCollectionReport reads all of them
 * later, when its request builds the body. A field may therefore still hold an earlier choice
 * until the next selection or confirmation overwrites it.
 */
public class TaskActivity extends AppCompatActivity {

    /**
     * All three dialogs are built once in onCreate and reused for the life of the activity. init
     * looks up their child views through each dialog's own findViewById, so the dialogs must exist
     * before init runs.
     */
    private Dialog dialog, newAddressDialog, updateAddressDialog;
    private TextView tvBorrowerName, tvBorrowerAddress, tvBorrowerPhoneNumber,
            accountPnNumber, tvAccount_reference_number, tvAccountMonths, tvBorrowerTerms, tvBorrowerMaturity, tvBorrowerLoanType,
            tvBorrowerProductType, tvBorrowerFirstDue, tvBorrowerLastApplied, tvBorrowerLastPaymentDate, tvAccountPaidAmount,
            tvAccountPrincipal, tvAccountAmortization, tvAccountOverdue, tvAccountTotalBalance,
            txtPopDialogTitle, txtPopDialogAmountCollectedTitle, txtPopDialogAmountCollected, txtPopDialogRemarksTitle,
            txtPopDialogRemarks, tvTaskId, txtUpdateAddressValue;
    /**
     * btnTeleRemarks is a TextView used as a button that opens the tele remarks dialog. btnCancel
     * belongs to the confirmation dialog, not to the activity layout.
     */
    private TextView btnTeleRemarks, btnCancel;
    private Button btnCancelDialog, btnCancelDialogNewAddress, btnCancelUpdatePopDialog, btnSaveAddress,
            btnSaveNewAddress, btnSubmitNewAddress, btnUpdateAddress, btnUpdateStatusAddress, btnProceed;
    private Spinner drpStatusAddress;
    private TextInputEditText edtCaptureNewAddress, edtBorrowerAddressDescription;
    private Button btnSubmitCollection;
    RelativeLayout layoutTitleHolder, layoutTitleP2P, layoutDatePickerTitle;
    private ImageButton btnDatePicker, btnCaptureCoordinates;
    /**
     * Text that teleRemarksDialog shows. fetchBorrower sets it to "No Remarks." when the stored
     * value is empty or is the literal string "null".
     */
    String teleRemarks;
    private SwitchCompat underSurveillanceSwitch;
    private Spinner drpCollectionStatus;
    private TextInputLayout layoutBorrowerAddressDesc, textInputBorrowerAddressCoordinates;
    /**
     * Filled only when the coordinate button in the new-address dialog is pressed, from the
     * "location" preferences with "0" as default; until then both are null.
     */
    private String captured_lat, captured_long;
    /**
     * Indexed by the collection status spinner's position, so its order must match
     * R.array.collection_status_items entry for entry. Position 0 maps to "no_input", which hides
     * the form and the submit button. A spinner entry past index 6 would make
     * STATUS_VALUES[position] throw ArrayIndexOutOfBoundsException, and swapping entries in only
     * one of the two arrays would post a different status than the label shows.
     */
    private static final String[] STATUS_VALUES = {
            "no_input",  // Default value
            "Fixed",
            "Paid",
            "Updated",
            "Partial",
            "Unpaid",
            "Repo"
    };
    /**
     * collection_status holds the backend value of the current spinner choice, one of
     * STATUS_VALUES. history_status and notification_message stay null until confirmationDialog
     * sets them for the chosen status.
     */
    String collection_status, history_status, notification_message;
    TextView txtTitleRemarks, txtTitleAmount, txtTitleDescription;
    TextInputLayout inputLayoutRemarks, inputLayoutAmountCollected, inputLayoutPTPAmount;
    TextInputLayout inputLayoutDate;
    TextInputEditText edtInputRemarks, edtInputPaidAmount, edtInputDate, edtInputPTPAmount;
    /**
     * Filled in two stages: confirmationDialog sets postTaskStatus and postTaskAccountStatus, and
     * submitCollectionReport reads the remaining values from the inputs just before queueing its
     * request. taskID is read from "user" in onCreate, overwritten by sendLocationToDatabase ("0"
     * when no task is ongoing), and read again after a successful submit.
     */
    String postTaskRemarks, postTaskAmountCollected, postTaskP2P, postTaskP2PAmount, postTaskStatus, taskID, postTaskAccountStatus, under_surveillance_notification_message;

    LinearLayout taskBar;
    /**
     * Three preference files. "user" holds the token, task id and recording state.
     * "borrowerAccountTask" holds the account details shown on screen and is cleared after a
     * successful submit. "location" holds the latest collector coordinates, speed, location status
     * and the surveillance flag.
     */
    private SharedPreferences borrowerAccountSharedPref, userPref, locationPref;
    Button captureButton;
    private ImageView capturedImageView;
    private File audioFile;
    private TextView recordingTimer;
    /**
     * Created by the no-argument Handler constructor while the activity is being built, so it is
     * bound to the main thread's looper; timerRunnable runs there and may touch views.
     */
    private Handler timerHandler = new Handler();
    private Runnable timerRunnable;
    /**
     * Elapsed-seconds counter that timerRunnable shows and then increments. startRecordingUI
     * resets it to 0, and setRecordingUIState sets it from the stored start time.
     */
    private int seconds = 0;
    /**
     * The in-memory recording flag. It is mirrored under "isRecording" in "user" so that onResume
     * can restore it after the activity is recreated. While it is true, submitCollectionReport
     * refuses to send.
     */
    private boolean isRecording = false;
    /**
     * The stamped photo kept for sharing. Only overlayTextOnImage assigns it: onActivityResult
     * declares a local of the same name, and loadSavedImage displays the file without setting it.
     * After a relaunch it stays null until a new photo is taken.
     */
    private Bitmap capturedImageBitmap;
    private RequestQueue singletonQueue;
    private MediaRecorder mediaRecorder;
    private MediaPlayer mediaPlayer;
    /**
     * The two codes tell onActivityResult and onRequestPermissionsResult which request a callback
     * answers; they only need to differ from other codes used by this activity.
     */
    private static final int CAMERA_REQUEST_CODE = 100;
    private static final int CAMERA_PERMISSION_CODE = 101;
    /**
     * Created in onCreate and replaced by a new instance on each submitCollectionReport.
     * sendLocationToDatabase shows whatever instance the field holds at that moment.
     */
    private ProgressDialog progressDialog;
    ImageView btnDirection, btnHistory, btnNotification, notificationIndicator, btnSettings;
    Button btnSharePicture;
    private String selectedAddressStatus;
    /**
     * Borrower itinerary point, read from float preferences in onCreate with 0.0f as default, so
     * it is non-null from then on. Floats keep about seven significant digits, so the stored
     * coordinate has already been rounded to that precision.
     */
    private Double latitude, longitude;
    /**
     * Collector position, reread from "location" on every distance tick. The pair 0,0 counts as
     * "no fix yet", and the distance is then shown as 0.00.
     */
    private double currentUserLatitude = 0, currentUserLongitude = 0;
    private TextView borrowerDistance;
    /**
     * Drives the once-per-second distance refresh on the main looper; onPause and onDestroy remove
     * its callbacks.
     */
    private Handler distanceUpdateHandler = new Handler();
    private Runnable distanceUpdateRunnable;
    /**
     * Drives the 30-minute notification poll. onCreate and onResume post it, onPause removes it,
     * and onDestroy clears all its messages.
     */
    private Handler checkNotificationHandler = new Handler();
    private CustomVisualizerBar visualizerBar;
    /**
     * Toggles between starting and stopping a recording; which dialog it opens depends on
     * isRecording and on whether RecordingService is running.
     */
    private ImageButton recordButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order of the steps below matters: the dialogs come first, then init looks up views
        // in them, and then fetchBorrower and the listeners write to those views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task);

        // Uses the application context; this opens the same app-wide "user" file that other
        // screens read for the token and task id.
        userPref = getApplicationContext().getSharedPreferences("user", MODE_PRIVATE);
        borrowerAccountSharedPref = getSharedPreferences("borrowerAccountTask", MODE_PRIVATE);
        // Read once here for the itinerary label and the report; sendLocationToDatabase and a
        // successful submit overwrite it later.
        taskID = userPref.getString("taskID","");
        locationPref = getSharedPreferences("location", MODE_PRIVATE);

        // Stops the three background services and restarts them half a second later; see
        // restartServices.
        restartServices();

        // Created here so that sendLocationToDatabase, which the surveillance switch can trigger
        // before any submit, has a dialog to show.
        progressDialog = new ProgressDialog(TaskActivity.this);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);

        //Initialize Dialog Content Confirmation Pop Up
        dialog = new Dialog(this);
        // requestWindowFeature must come before setContentView, or the platform throws
        // AndroidRuntimeException; the same order is kept for the other two dialogs.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.confirmation_pop_up);
        // The transparent window background lets the drawable of the layout's own root show
        // instead of the default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        //Initialize Dialog Content Add New Address
        newAddressDialog = new Dialog(this);
        // The add-address dialog; its fields are reset by clearDialogFields whenever it is
        // dismissed.
        newAddressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        newAddressDialog.setContentView(R.layout.add_new_address_task);
        newAddressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        //Initialize Dialog Content Update Address Status
        updateAddressDialog = new Dialog(this);
        // The address status dialog; init fills its spinner from two parallel resource arrays.
        updateAddressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        updateAddressDialog.setContentView(R.layout.update_status_address_task);
        updateAddressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        //Initialize Borrower Details Fields
        init();
        // init must run first, because fetchBorrower writes into views that init looks up,
        // including txtUpdateAddressValue inside updateAddressDialog.
        fetchBorrower();

        //Distance Between Borrower and Current User
        latitude = (double) borrowerAccountSharedPref.getFloat("itineraryLatitude", 0.0f);
        // Both coordinates go through float first, so a stored value keeps only float precision. A
        // missing key puts the borrower at 0,0, and the maps button then opens that point.
        longitude = (double) borrowerAccountSharedPref.getFloat("itineraryLongitude", 0.0f);

        //Repeatedly update the distance to the borrower
        startDistanceUpdates();

        //Call Collection Status Action Condition
        collectionStatusConditions();

        //Initialize onClick Listeners
        initOnClickListeners();

        // Start the periodic notification check
        checkNotificationHandler.post(checkNotificationRunnable);

        // A back press closes this activity and every activity below it with the same affinity,
        // instead of returning to the previous screen, so leaving a task goes through submit or a
        // relaunch.
        OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finishAffinity();
            }
        };

        // Registered with this activity as LifecycleOwner, so the callback is active only while
        // the activity is started and is dropped when it is destroyed.
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);

        // Initialize share button
        btnSharePicture = findViewById(R.id.btnSharePicture);
        // These three views are looked up before loadSavedImage, whose layout listener resizes
        // capturedImageView and changes the button text and the share button's visibility.
        capturedImageView = findViewById(R.id.capturedImageView);
        captureButton = findViewById(R.id.captureButton);
        // The camera opens only after the permission check; if permission must first be asked for,
        // onRequestPermissionsResult opens it.
        captureButton.setOnClickListener(v -> checkCameraPermission());
        // Restores the last stamped photo from disk when the "shouldLoadImage" flag in
        // "image_pref" is set, so a relaunch during a task still shows the proof image.
        loadSavedImage();
        // The share text's time, date and coordinates are computed here during onCreate, not when
        // the share button is tapped, so the message carries the values from the moment the
        // activity was created.
        sharePicture();
    }

    /**
     * Each call stops all three services at once and starts them again 500 ms later. The
     * surveillance switch also calls it, so each toggle restarts all three services.
     */
    private void restartServices() {
        // Stop services
        Intent stopLocationIntent = new Intent(this, LocationService.class);
        // The stop intent carries the "STOP_SERVICE" action, but stopService does not deliver the
        // intent to the service's onStartCommand.
        stopLocationIntent.setAction("STOP_SERVICE");
        stopService(stopLocationIntent);

        Intent stopAlertIntent = new Intent(this, AlertService.class);
        stopService(stopAlertIntent);

        Intent stopNotificationIntent = new Intent(this, NotificationService.class);
        stopService(stopNotificationIntent);

        // Use a Handler to restart services after a delay
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // Posted to the main looper, so the three starts run 500 ms after the stop calls, not
            // in the same pass.
            Log.d("ServiceControl", "Restarting services after delay...");

            // Restart services
            Intent startLocationIntent = new Intent(this, LocationService.class);
            startService(startLocationIntent);

            Intent startAlertIntent = new Intent(this, AlertService.class);
            startService(startAlertIntent);

            Intent startNotificationIntent = new Intent(this, NotificationService.class);
            startService(startNotificationIntent);

            Log.d("ServiceControl", "Services Restarted...");
        }, 500); // Delay of 500ms
    }

    /**
     * Two paths end in openCamera: directly when CAMERA is already granted, or from
     * onRequestPermissionsResult once the user grants it.
     */
    private void checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    CAMERA_PERMISSION_CODE);
        }
    }

    private void openCamera() {
        // The camera app writes the full-size photo to the file given in EXTRA_OUTPUT instead of
        // returning a thumbnail in the result intent.
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Create a file to store the image
        File photoFile = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                "captured_image.jpg");
        // Get the URI using FileProvider
        Uri photoURI = FileProvider.getUriForFile(this,
                "org.zennoza.app.fileprovider",
                photoFile);
        // The authority string must match the FileProvider declared for the app, or getUriForFile
        // throws IllegalArgumentException. Each capture overwrites the same captured_image.jpg.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        // The result comes back to onActivityResult under CAMERA_REQUEST_CODE; a cancelled capture
        // returns a result other than RESULT_OK and changes nothing.
        startActivityForResult(cameraIntent, CAMERA_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes and cancelled captures pass through untouched, leaving any earlier
        // photo on screen.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CAMERA_REQUEST_CODE && resultCode == RESULT_OK) {
            // Get the image from the file
            File photoFile = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                    "captured_image.jpg");
            // The file is read back through the same FileProvider URI the camera wrote to, using
            // the content resolver instead of a direct path.
            Uri imageUri = FileProvider.getUriForFile(this,
                    "org.zennoza.app.fileprovider",
                    photoFile);

            // Create options for decoding the image
            BitmapFactory.Options options = new BitmapFactory.Options();
            // ARGB_8888 stores 4 bytes per pixel, and inJustDecodeBounds=false means the pixels
            // are decoded, not just the size.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inJustDecodeBounds = false;

            // try-with-resources closes the photo stream even when decoding fails; an IOException
            // only prints its stack trace and leaves the screen as it was.
            try (InputStream photoStream = getContentResolver().openInputStream(imageUri)) {
                // Read the image with the options
                Bitmap capturedImageBitmap = BitmapFactory.decodeStream(
                        photoStream,
                        null,
                        options);

                // Calculate the aspect ratio of the captured image
                float aspectRatio = (float) capturedImageBitmap.getWidth() / (float) capturedImageBitmap.getHeight();

                // Get the size of the captured image
                int imageWidth = capturedImageBitmap.getWidth();
                // The width and height are kept so that the halved copy below can be sized from
                // them.
                int imageHeight = capturedImageBitmap.getHeight();

                // Get the layout params of the ImageView
                int imageViewWidth = capturedImageView.getWidth(); // Get the ImageView width
                // The view keeps its current width and takes a height from the photo's shape.
                // Example: a 4000×3000 photo gives aspectRatio 1.333; a view 1000 px wide gets
                // height (int)(1000 / 1.333) = 750. If the view has not been laid out yet,
                // getWidth returns 0 and both sizes become 0.
                int imageViewHeight = (int) (imageViewWidth / aspectRatio); // Calculate height based on aspect ratio

                // The layout params are changed in place; requestLayout below makes the view pick
                // up the new size.
                capturedImageView.getLayoutParams().height = imageViewHeight;
                capturedImageView.getLayoutParams().width = imageViewWidth;

                // Create a smaller version of the bitmap for display
                Bitmap scaledImage = Bitmap.createScaledBitmap(capturedImageBitmap,
                        imageWidth / 2,  // Scale down to half size
                        imageHeight / 2, // Scale down to half size
                        true);

                // Set the scaled image to the ImageView
                capturedImageView.setImageBitmap(scaledImage);
                // The half-size copy quarters the pixel count. Example: 4000×3000 becomes
                // 2000×1500, which is 12,000,000 bytes at 4 bytes per ARGB_8888 pixel instead of
                // 48,000,000. createScaledBitmap uses integer halves, so an odd 3001 becomes 1500.
                capturedImageView.requestLayout(); // Request layout to apply new LayoutParams
                capturedImageView.setVisibility(View.VISIBLE);  // Make ImageView visible
                // This label and the share button below match what loadSavedImage shows for a
                // restored photo.
                captureButton.setText("Retake");
                // Order from here: overlayTextOnImage stamps a copy, shows it and stores it in
                // capturedImageBitmap; saveOverlayedImage writes it to overlayed_image.jpg and
                // sets the flag that validateInputs treats as proof; then a gallery copy is
                // written and a Base64 string is produced.
                btnSharePicture.setVisibility(View.VISIBLE);  // Show share button

                // Overlay text on the scaled image
                Bitmap imageWithOverlay = overlayTextOnImage(scaledImage);

                // Save the overlayed image
                saveOverlayedImage(imageWithOverlay);

                // Save the overlayed image to the gallery
                saveImageToGallery(imageWithOverlay);

                // Convert the image with overlay to Base64
                convertBitmapToBase64(imageWithOverlay);

            } catch (IOException e) {
                // A read failure is only printed; the "shouldLoadImage" flag stays as it was, so
                // validateInputs still sees whatever photo state existed before.
                e.printStackTrace();
            }
        }
    }

    /**
     * Draws onto a mutable copy, leaving the input bitmap untouched, and returns that copy after
     * also setting it on capturedImageView and in capturedImageBitmap. All sizes and offsets are
     * raw bitmap pixels, not dp, so the stamp covers a larger share of a smaller photo.
     */
    private Bitmap overlayTextOnImage(Bitmap bitmap) {
        // Create a mutable copy of the captured image
        Bitmap mutableBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        // A Canvas can only draw into a mutable bitmap; copy(..., true) provides one, and Canvas
        // throws IllegalStateException for an immutable bitmap.
        Canvas canvas = new Canvas(mutableBitmap);

        // Paint setup for text
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // White bold text; only the coordinate line gets a dark box behind it, so the time and
        // date lines depend on the photo's own contrast.
        paint.setColor(Color.WHITE);
        paint.setTypeface(Typeface.DEFAULT_BOLD);

        // Get current time
        long currentTimeMillis = System.currentTimeMillis();

        // Format time with lowercase 'am' and 'pm'
        SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());
        // "h:mm a" gives an hour without padding plus a marker, and toLowerCase turns "3:07 PM"
        // into "3:07 pm"; the marker text comes from the default locale.
        String formattedTime = timeFormat.format(new Date(currentTimeMillis)).toLowerCase();

        // Format date and day
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM d, yyyy", Locale.getDefault());
        // "MMMM d, yyyy" gives the full month name, an unpadded day and a four-digit year, in the
        // default locale's language.
        String formattedDate = dateFormat.format(new Date(currentTimeMillis));

        SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
        // "EEEE" gives the full weekday name, which is appended after the date with a space.
        String formattedDay = dayFormat.format(new Date(currentTimeMillis));

        // Combine date and day
        String combinedDateDay = formattedDate + " " + formattedDay;

        // Define padding and margins
        float padding = 30;
        // Offsets in bitmap pixels: 30 px right margin for the logo, 50 px left margin for the
        // coordinates, 30 px bottom gap for the date line.
        float rightMargin = 30;
        float leftMargin = 50;
        float bottomMargin = 30;

        // Draw time in the left corner of the bottom
        paint.setTextSize(100);
        // Time baseline: x = 50 − 20 = 30 px from the left edge, y = height − 120. On a 1500 px
        // high image the baseline sits at 1380, leaving room for the date line below it.
        float xTime = leftMargin - 20;
        float yTime = bitmap.getHeight() - 120;
        canvas.drawText(formattedTime, xTime, yTime, paint);

        // Draw date and day below the time
        paint.setTextSize(60);
        float xCombinedDateDay = leftMargin - 20;
        // Date baseline = height − 30 − descent at 60 px, so descending letters end about 30 px
        // above the bottom edge. Example: with a descent of about 15 px on a 1500 px image, the
        // baseline is near 1455.
        float yCombinedDateDay = bitmap.getHeight() - bottomMargin - paint.descent();
        canvas.drawText(combinedDateDay, xCombinedDateDay, yCombinedDateDay, paint);

        // Retrieve latitude and longitude from SharedPreferences
        String collectorLatitude = locationPref.getString("latitude", "0.0");
        // Defaults to "0.0" when no fix has been stored; a stored value that is not a number makes
        // parseDouble below throw NumberFormatException.
        String collectorLongitude = locationPref.getString("longitude", "0.0");

        // Define the desired number of decimal places
        String formattedLatitude = String.format("%.8f", Double.parseDouble(collectorLatitude));
        // "%.8f" pads or rounds to eight decimals in the default locale; with a '.' separator,
        // 14.5995 prints as 14.59950000.
        String formattedLongitude = String.format("%.8f", Double.parseDouble(collectorLongitude));

        // Draw the coordinates text near the top of the image
        paint.setTextSize(30);  // Adjust text size if needed
        // 30 px text for the coordinate line, drawn over a gray box that is sized from the
        // measured text.
        paint.setColor(Color.WHITE);  // Set text color to white
        String locationText = "Coordinates: " + formattedLatitude + "," + formattedLongitude;

        // Position of the coordinates text
        float xLocation = leftMargin; // Adjust margin as needed
        // Baseline at 30 + 50 = 80 px from the top, left edge at 50 px.
        float yLocation = padding + 50; // Adjust text position

        // Measure the width of the text
        float textWidth = paint.measureText(locationText);
        // descent − ascent is the full line height at 30 px; the box below uses it above and below
        // the baseline.
        float textHeight = paint.descent() - paint.ascent();

        // Draw the gray background rectangle
        Paint backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.rgb(82, 82, 82)); // Gray color

        // Box edges: left 50 − 30 = 20, right 50 + textWidth + 30, top 80 − textHeight, bottom 80
        // + textHeight − 20. If textHeight were 35, the box would run from y = 45 to y = 95 around
        // a baseline at 80.
        canvas.drawRect(
                xLocation - padding,      // Left boundary
                yLocation - textHeight,   // Top boundary
                xLocation + textWidth + padding, // Right boundary
                yLocation + textHeight - 20, // Bottom boundary
                backgroundPaint
        );

        // Draw the location text
        canvas.drawText(locationText, xLocation, yLocation, paint);

        // Load the logo bitmap and resize it
        Bitmap logo = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_logo);

        // Resize the logo by a factor (0.8 for 80% of the original size)
        float scaleFactor = 0.8f;
        // Integer truncation of 80 % of the logo size: a 200×200 logo becomes 160×160, and a
        // 201-wide one becomes 160 as well.
        int scaledWidth = (int) (logo.getWidth() * scaleFactor);
        int scaledHeight = (int) (logo.getHeight() * scaleFactor);
        // filter=true smooths the downscaled logo with bilinear filtering.
        Bitmap scaledLogo = Bitmap.createScaledBitmap(logo, scaledWidth, scaledHeight, true);

        // Set the logo location at the upper right corner
        float xLogo = bitmap.getWidth() - scaledLogo.getWidth() - rightMargin;
        // The logo's top edge is fixed at 45 px, and its right edge ends 30 px from the image
        // edge. Example: a 2000 px wide image with a 160 px logo puts the logo's left edge at 2000
        // − 160 − 30 = 1810.
        float yLogo = 20 + 25;

        // Draw the logo over the image
        canvas.drawBitmap(scaledLogo, xLogo, yLogo, null);
        // Replaces the plain half-size image just set by onActivityResult, so the screen shows the
        // stamped version, and keeps it in the field the share button reads.
        capturedImageView.setImageBitmap(mutableBitmap);

        // Save the updated mutableBitmap in capturedImageBitmap
        capturedImageBitmap = mutableBitmap;

        return mutableBitmap;
    }

    /**
     * Writes the stamped image as overlayed_image.jpg, overwriting any earlier one. Only after the
     * write succeeds does it set "shouldLoadImage", which loadSavedImage uses to restore the image
     * and validateInputs uses as the proof check. submitCollectionReport later reads this same
     * file.
     */
    private void saveOverlayedImage(Bitmap bitmap) {
        // Create a file in the external storage directory
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "overlayed_image.jpg");

        // try-with-resources closes the stream when compress or flush fails; the IOException
        // branch then shows the failure toast and leaves the flag unchanged.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            // Compress and save the bitmap to the file
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            // compress writes straight into the file stream; flush pushes it out before the
            // success toast and before the flag is set.
            fos.flush();
            Toast.makeText(this, "Image saved successfully!", Toast.LENGTH_SHORT).show();

            // Set a flag or preference to indicate the image should be loaded next time
            SharedPreferences preferences = getSharedPreferences("image_pref", MODE_PRIVATE);
            // "image_pref" is shared with loadSavedImage, validateInputs and the success path of
            // submitCollectionReport, which resets the flag to false.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("shouldLoadImage", true);
            // apply writes to disk in the background, but the new value is visible at once to
            // later getBoolean calls in this process.
            editor.apply(); // Save changes
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "Failed to save Image. Please try again.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs from onCreate. The image is shown only when the flag is set, the file exists and it
     * decodes; each failure is only logged, and an undecodable file also shows a toast.
     */
    private void loadSavedImage() {
        // Check if the image should be loaded
        SharedPreferences preferences = getSharedPreferences("image_pref", MODE_PRIVATE);
        // The flag stays true after a successful save until a report is submitted, so reopening
        // the task restores the photo.
        boolean shouldLoadImage = preferences.getBoolean("shouldLoadImage", false);

        if (shouldLoadImage) {
            File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "overlayed_image.jpg");
            // The flag can be true while the file is gone, for example if the app's external files
            // were cleared; that case is only logged.
            if (file.exists()) {
                // Decode the saved bitmap
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

                // decodeFile returns null when the file cannot be decoded as an image.
                if (bitmap != null) {
                    // Wait for the ImageView to be laid out before sizing it
                    ViewTreeObserver viewTreeObserver = capturedImageView.getViewTreeObserver();
                    // During onCreate the view has not been measured and getWidth returns 0, so
                    // the sizing waits for the first global layout pass.
                    if (viewTreeObserver.isAlive()) {
                        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // The listener removes itself first so that it runs once; left in
                                // place, it would resize and reset the view on every later layout
                                // pass.
                                capturedImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                                // Calculate the image's aspect ratio
                                int imageViewWidth = capturedImageView.getWidth();
                                // With a width of 0 the image stays hidden, and because the
                                // listener has already removed itself, no later layout pass tries
                                // again.
                                if (imageViewWidth > 0) { // Ensure valid width
                                    float aspectRatio = (float) bitmap.getWidth() / (float) bitmap.getHeight();
                                    // Same sizing as onActivityResult: a 2000×1500 saved image in
                                    // a view 1000 px wide gives height (int)(1000 / 1.333) = 750.
                                    int imageViewHeight = (int) (imageViewWidth / aspectRatio);

                                    // Set ImageView dimensions
                                    capturedImageView.getLayoutParams().width = imageViewWidth;
                                    capturedImageView.getLayoutParams().height = imageViewHeight;
                                    capturedImageView.requestLayout();

                                    // Display the image
                                    capturedImageView.setImageBitmap(bitmap);
                                    capturedImageView.setVisibility(View.VISIBLE);

                                    // Update button text and visibility
                                    captureButton.setText("Retake");
                                    btnSharePicture.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                } else {
                    Toast.makeText(this, "Saved image could not be loaded. Please try again.", Toast.LENGTH_SHORT).show();
                    Log.d("ImageTaken", "Saved image could not be loaded. Please try again.");
                }
            } else {
                Log.d("ImageTaken", "No Picture Taken Yet.");
            }
        } else {
            Log.d("ImageTaken", "No Picture Taken Yet.");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The super call lets fragments and other handlers see the result; only
        // CAMERA_PERMISSION_CODE is handled here.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == CAMERA_PERMISSION_CODE) {
            // The result array is empty when the request was interrupted, so the length test comes
            // before reading index 0; that case takes the denial branch.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            } else {
                Toast.makeText(this, "Camera permission is required to use the camera.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Produces a separate gallery copy capped near 1 MB, independent of the full-quality
     * overlayed_image.jpg used for submission. On Android 10 and later it goes through MediaStore;
     * below that it writes a file into the shared Pictures folder and asks the media scanner to
     * index it.
     */
    private void saveImageToGallery(Bitmap bitmap) {
        // Compress bitmap to ensure it is under 1MB
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Quality starts at 90 and drops by 5 per pass, 90, 85, 80 and so on, until the JPEG is no
        // more than 1,048,576 bytes.
        int quality = 90; // Start with high quality
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
        while (bytes.size() > 1024 * 1024) { // While bitmap size > 1MB
            // reset empties the buffer but keeps its capacity, so each pass writes only the newest
            // encoding.
            bytes.reset(); // Clear the ByteArrayOutputStream
            quality -= 5;  // Reduce quality by 5%
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Use MediaStore API for Android 10+ (API level 29+)
            ContentValues values = new ContentValues();
            // The current time in milliseconds makes each name unique, so every capture adds a new
            // gallery entry instead of replacing one.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, "CapturedImage_" + System.currentTimeMillis() + ".jpg");
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            // RELATIVE_PATH puts the entry under the shared Pictures folder without any storage
            // permission on these versions.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);

            ContentResolver resolver = getContentResolver();
            // insert creates the MediaStore row and returns the content Uri to write into.
            Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // Any exception, including a failed insert or open, lands in the catch below and shows
            // "Failed to save image.".
            try (OutputStream outputStream = resolver.openOutputStream(imageUri)) {
                outputStream.write(bytes.toByteArray());
                Toast.makeText(this, "Image saved to gallery!", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "Failed to save image.", Toast.LENGTH_SHORT).show();
            }
        } else {
            // Use traditional file saving for older versions (below Android 10)
            String imagesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
            // Writing to the shared Pictures folder on these older versions needs storage write
            // permission; any exception shows the failure toast.
            File imageFile = new File(imagesDir, "CapturedImage_" + System.currentTimeMillis() + ".jpg");

            try (FileOutputStream outputStream = new FileOutputStream(imageFile)) {
                outputStream.write(bytes.toByteArray());
                Toast.makeText(this, "Image saved to gallery!", Toast.LENGTH_SHORT).show();

                // The scan broadcast makes the gallery index the new file, which otherwise would
                // not appear until a later media scan.
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.fromFile(imageFile);
                mediaScanIntent.setData(contentUri);
                sendBroadcast(mediaScanIntent);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "Failed to save image.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Computes the share message parts once, then binds the button. The click handler reads
     * capturedImageBitmap at click time, so a tap does nothing while no photo has been taken in
     * this activity instance.
     */
    private void sharePicture() {
        // Get current time
        long currentTimeMillis = System.currentTimeMillis();

        // Format time with lowercase 'am' and 'pm'
        SimpleDateFormat timeFormat = new SimpleDateFormat("h:mma", Locale.getDefault());
        // "h:mma" has no space before the marker, so a time of 3:07 PM becomes "3:07pm".
        String formattedTime = timeFormat.format(new Date(currentTimeMillis)).toLowerCase();

        // Format date and day
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
        // "MM/dd/yyyy" pads month and day to two digits, and the full weekday name from "EEEE"
        // follows after a space.
        String formattedDate = dateFormat.format(new Date(currentTimeMillis));

        SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
        String formattedDay = dayFormat.format(new Date(currentTimeMillis));

        // Combine date and day
        String combinedDateDay = formattedDate + " " + formattedDay;

        // Retrieve latitude and longitude from SharedPreferences
        String collectorLatitude = locationPref.getString("latitude", "0.0");
        // Defaults to "0.0"; a value that is not a number makes parseDouble below throw
        // NumberFormatException during onCreate.
        String collectorLongitude = locationPref.getString("longitude", "0.0");

        double latitude = Double.parseDouble(collectorLatitude);
        double longitude = Double.parseDouble(collectorLongitude);

        // Format the longitude and latitude to make them shorter
        String shortenedLatitude = String.format(Locale.getDefault(), "%.6f", latitude); // 6 decimal places
        // Six decimals in the default locale: 14.59951234 prints as 14.599512 when the locale uses
        // '.'.
        String shortenedLongitude = String.format(Locale.getDefault(), "%.6f", longitude); // 6 decimal places

        btnSharePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Check if there is a valid captured bitmap
                if (capturedImageBitmap != null) {
                    // Writes a fresh JPEG of the stamped bitmap on every tap, overwriting the
                    // previous shared_image_with_overlay.jpg.
                    File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "shared_image_with_overlay.jpg");
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        // Compress the captured bitmap (with the overlay) into a JPEG at 100% quality
                        capturedImageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        // The bytes are flushed before the file's content Uri is handed to the
                        // receiving app.
                        out.flush();

                        // Get the file URI using FileProvider
                        Uri imageUri = FileProvider.getUriForFile(TaskActivity.this, "org.zennoza.app.fileprovider", file);

                        // Create the share intent
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        // The image travels as a FileProvider content Uri under EXTRA_STREAM, with
                        // the time, date and coordinates as EXTRA_TEXT.
                        shareIntent.setType("image/jpeg");
                        // setPackage below ties the send to one specific app package instead of
                        // offering a chooser.
                        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);

                        // Prepare the text to be shared along with the image
                        String shareMessage = "Time: " + formattedTime + "\n" +
                                "Date: " + combinedDateDay + "\n" +
                                "Coordinates: " + shortenedLatitude + "," + shortenedLongitude;

                        // Add the text to the intent
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);

                        // Share through Viber
                        shareIntent.setPackage("com.viber.voip");

                        // Start the share activity
                        startActivity(shareIntent);

                    } catch (IOException e) {
                        // A write failure is only printed, and no share is started.
                        e.printStackTrace();
                    }
                }
            }
        });
    }


    /**
     * Re-encodes the bitmap as JPEG at quality 100 and returns it as Base64. Base64.DEFAULT
     * inserts a line break every 76 characters, so a 600,000-byte JPEG becomes 800,000 characters
     * plus roughly 10,500 newlines.
     */
    private String convertBitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);

        byte[] byteArray = byteArrayOutputStream.toByteArray();
        // The encoded string is about 4/3 the JPEG size, so submitCollectionReport sends a much
        // larger form field than the file on disk.
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    /**
     * Looks up the activity views and the views inside the three dialogs, then binds most
     * listeners. It needs the dialogs from onCreate to exist, and it sets up the recording
     * controls and timer that onResume and the record button use later.
     */
    private void init() {
        // Account detail views; fetchBorrower fills them right after init returns.
        tvBorrowerName = findViewById(R.id.NAME);
        tvBorrowerAddress = findViewById(R.id.ADDRESS);
        tvBorrowerPhoneNumber = findViewById(R.id.CONTACT);
        accountPnNumber = findViewById(R.id.txtPnNumber);
        tvAccount_reference_number = findViewById(R.id.txtReferenceNumber);
        tvAccountMonths = findViewById(R.id.txtMonths);
        tvBorrowerTerms = findViewById(R.id.txtTerms);
        tvBorrowerMaturity = findViewById(R.id.txtMaturity);
        tvBorrowerLoanType = findViewById(R.id.txtLoanType);
        tvBorrowerProductType = findViewById(R.id.txtProductType);
        tvBorrowerFirstDue = findViewById(R.id.txtFirstDue);
        tvBorrowerLastApplied = findViewById(R.id.txtLastApplied);
        tvBorrowerLastPaymentDate = findViewById(R.id.txtLastPaymentDate);
        tvAccountPaidAmount = findViewById(R.id.txtPaidAmount);
        tvAccountPrincipal = findViewById(R.id.txtPrincipal);
        tvAccountAmortization = findViewById(R.id.txtAmortization);
        tvAccountOverdue = findViewById(R.id.txtOverdue);
        tvAccountTotalBalance = findViewById(R.id.txtTotalBalance);

        //Confirmation Pop Up
        layoutTitleHolder = dialog.findViewById(R.id.layoutTitleHolder);
        // Confirmation dialog views; confirmationDialog restyles and fills them for each status
        // before showing the dialog.
        txtPopDialogTitle = dialog.findViewById(R.id.txtPopDialogTitle);
        txtPopDialogAmountCollectedTitle = dialog.findViewById(R.id.txtPopDialogAmountCollectedTitle);
        txtPopDialogAmountCollected = dialog.findViewById(R.id.txtPopDialogAmountCollected);
        txtPopDialogRemarksTitle = dialog.findViewById(R.id.txtPopDialogRemarksTitle);
        txtPopDialogRemarks = dialog.findViewById(R.id.txtPopDialogRemarks);
        btnCancelDialog = dialog.findViewById(R.id.btnCancelPopDialog);
        btnCancel = dialog.findViewById(R.id.btnCancel);
        btnProceed = dialog.findViewById(R.id.btnProceed);

        //Add New Address Pop Up
        btnSaveNewAddress = findViewById(R.id.btnSaveNewAddress);
        // The cancel button and the capture and submit controls live inside newAddressDialog,
        // which is why they are looked up through it.
        btnCancelDialogNewAddress = newAddressDialog.findViewById(R.id.btnCancelPopDialog);
        btnCaptureCoordinates = newAddressDialog.findViewById(R.id.btnCaptureCoordinates);
        textInputBorrowerAddressCoordinates = newAddressDialog.findViewById(R.id.textInputBorrowerAddressCoordinates);
        layoutBorrowerAddressDesc = newAddressDialog.findViewById(R.id.layoutBorrowerAddressDesc);
        edtCaptureNewAddress = newAddressDialog.findViewById(R.id.edtCaptureNewAddress);
        edtBorrowerAddressDescription = newAddressDialog.findViewById(R.id.edtBorrowerAddressDescription);
        btnSubmitNewAddress = newAddressDialog.findViewById(R.id.btnSubmitNewAddress);

        // Resets the new-address fields to their empty state once the views above have been found.
        clearDialogFields();

        // Runs on every dismissal, including cancel, so a reopened dialog always starts with empty
        // fields.
        newAddressDialog.setOnDismissListener(dialog -> {
            clearDialogFields();
        });
        // Bind the submit button of the new address dialog
        addNewAddressRequest(captured_long, captured_lat);

        // These watchers only clear the error once text appears; validateNewAddress is what sets
        // it.
        edtCaptureNewAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Errors are cleared as soon as any character is present, even if the text is
                // later deleted again.
                if (!s.toString().isEmpty()) {
                    textInputBorrowerAddressCoordinates.setError(null);
                    textInputBorrowerAddressCoordinates.setErrorEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        edtBorrowerAddressDescription.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (!s.toString().isEmpty()) {
                    layoutBorrowerAddressDesc.setError(null);
                    layoutBorrowerAddressDesc.setErrorEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        // Each tap calls addNewAddress, which shows the dialog and binds fresh cancel and capture
        // listeners, replacing the earlier ones.
        btnSaveNewAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                addNewAddress();

            }
        });

        //Update Address Status Pop Up
        btnUpdateStatusAddress = findViewById(R.id.btnUpdateStatusAddress);
        // Views of the address status dialog; txtUpdateAddressValue shows the current address that
        // fetchBorrower writes.
        btnCancelUpdatePopDialog = updateAddressDialog.findViewById(R.id.btnCancelUpdatePopDialog);
        txtUpdateAddressValue = updateAddressDialog.findViewById(R.id.txtUpdateAddressValue);
        btnUpdateAddress = updateAddressDialog.findViewById(R.id.btnUpdateAddress);
        drpStatusAddress = updateAddressDialog.findViewById(R.id.drpStatusAddress);
        // Get string arrays from resources
        String[] statusDisplay = getResources().getStringArray(R.array.address_status_display);
        // The two arrays are parallel: display text at position i pairs with the backend value at
        // position i, so both need the same length and order.
        String[] statusValues = getResources().getStringArray(R.array.address_status_values);

        // Create an ArrayAdapter to show display text
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, statusDisplay);

        // Set dropdown view resource
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Setting the adapter makes the spinner report position 0 once laid out, so
        // selectedAddressStatus starts as the first backend value.
        drpStatusAddress.setAdapter(adapter);

        // The update button gets a listener only after a value other than "no_input" is chosen;
        // before that, tapping it does nothing.
        drpStatusAddress.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Get the actual value based on the selected position
                // First array is for display to user, second array is for backend communication
                selectedAddressStatus = statusValues[position];

                // The listener reads the selectedAddressStatus field when it is clicked, not when
                // it is bound, so it always sends the latest choice; updateNewAddress returns
                // early if that choice is "no_input" again.
                if (!selectedAddressStatus.equals("no_input")) {
                    btnUpdateAddress.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            updateNewAddress(selectedAddressStatus);
                        }
                    });
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Opens the status dialog; it stays open after an update until cancel is pressed.
        btnUpdateStatusAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                updateAddressDialog.show();

            }
        });

        btnCancelUpdatePopDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateAddressDialog.dismiss();

            }
        });

        btnTeleRemarks = findViewById(R.id.txtTeleRemarks);
        underSurveillanceSwitch = findViewById(R.id.underSurveillanceSwitch);
        // The switch label is set to 5 sp in code, overriding any size from the layout.
        underSurveillanceSwitch.setTextSize(TypedValue.COMPLEX_UNIT_SP, 5);
        taskBar = findViewById(R.id.linearLayout1);
        // The app-wide Volley queue; every request in this class goes through it.
        singletonQueue = VolleySingleton.getInstance(TaskActivity.this).getRequestQueue();

        btnDirection = findViewById(R.id.btnDirection);
        btnDirection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(TaskActivity.this, "Working", Toast.LENGTH_SHORT).show();
                // Opens the borrower's stored itinerary point, not the collector's position.
                googleMaps(latitude, longitude);
            }
        });

        borrowerDistance = findViewById(R.id.txtDistanceOfBorrower);

        btnNotification = findViewById(R.id.btnNotification);
        btnSettings = findViewById(R.id.btnSettings);
        btnHistory = findViewById(R.id.btnHistory);
        drpCollectionStatus = findViewById(R.id.drpCollectionStatus);
        // Entries of R.array.collection_status_items must line up with STATUS_VALUES, because the
        // selection listener indexes that array by position.
        ArrayAdapter<CharSequence> collectionSpinnerAdapter = new ArrayAdapter<>(this, R.layout.collection_status_item_dropdown, getResources().getStringArray(R.array.collection_status_items));
        collectionSpinnerAdapter.setDropDownViewResource(R.layout.collection_status_item_dropdown);  // Define custom layout
        drpCollectionStatus.setAdapter(collectionSpinnerAdapter);

        txtTitleRemarks = findViewById(R.id.txtTitleRemarks);
        inputLayoutRemarks = findViewById(R.id.inputLayoutRemarks);
        edtInputRemarks = findViewById(R.id.edtInputRemarks);

        txtTitleAmount = findViewById(R.id.txtTitleAmount);
        txtTitleDescription = findViewById(R.id.txtTitleDescription);
        inputLayoutAmountCollected = findViewById(R.id.inputLayoutAmountCollected);
        edtInputPaidAmount = findViewById(R.id.edtInputPaidAmount);

        layoutTitleP2P = findViewById(R.id.layoutTitleP2P);
        btnDatePicker = findViewById(R.id.btnDatePicker);
        inputLayoutDate = findViewById(R.id.inputLayoutDate);
        inputLayoutPTPAmount = findViewById(R.id.inputLayoutPTPAmount);
        edtInputDate = findViewById(R.id.edtInputDate);
        edtInputPTPAmount = findViewById(R.id.edtInputPTPAmount);

        btnSubmitCollection = findViewById(R.id.btnSubmitCollection);
        // Shown or hidden by checkNotification according to the server's "hasUnreadNotifications"
        // flag.
        notificationIndicator = findViewById(R.id.notification_indicator);



        tvTaskId = findViewById(R.id.tvTaskId);

        visualizerBar = findViewById(R.id.visualizerBar);
        recordButton = findViewById(R.id.recordButton);
        recordingTimer = findViewById(R.id.recordingTimer);

        String currentTaskID = userPref.getString("taskID", "");
        // lastTaskID records which task the local recordings belong to. Example: lastTaskID "12"
        // and taskID "15" delete every .aac in Recordings and store "15", while reopening task
        // "15" keeps its files. An empty taskID skips both steps.
        String lastTaskID = userPref.getString("lastTaskID", "");

        // Check if there is an ongoing task recording
        if (!currentTaskID.isEmpty() && !currentTaskID.equals(lastTaskID)) {
            // If the current task ID is different from the last played task ID, delete the previous recording
            clearAllRecordings();

            // Save the current task ID as the last played task ID
            SharedPreferences.Editor editor = userPref.edit();
            editor.putString("lastTaskID", currentTaskID);
            editor.apply();  // Save the lastTaskID in userPref
        }

        // Gray bars mean idle; the Yes path of the start dialog switches them to the main color.
        visualizerBar.setBarColor(Color.GRAY);

        // Three outcomes: not recording and service stopped opens the start dialog; not recording
        // but service running shows a toast; recording opens the stop dialog whether or not the
        // service is running.
        recordButton.setOnClickListener(v -> {
            // getRunningServices returns this app's own services on Android 8 and later, which is
            // all this check needs.
            boolean serviceRunning = isServiceRunning(RecordingService.class);
            Log.d("TaskActivityTest", "recordButton clicked - isRecording: " + isRecording);

            if (!isRecording) {
                if (!serviceRunning) {
                    // Check for previous recording
                    File latestFile = null;
                    String durationMessage = null;

                    // getPreviousRecordingDuration catches its own errors and returns {null,
                    // null}, so this catch only guards the casts below.
                    try {
                        Object[] result = getPreviousRecordingDuration();
                        // Index 0 is the "mm:ss" text and index 1 is the File; both are null when
                        // no .aac file with a readable duration exists.
                        durationMessage = (String) result[0];
                        latestFile = (File) result[1];
                    } catch (Exception e) {
                        Log.e("TaskActivity", "Error getting previous recording", e);
                    }
                    // Declare a final variable to be used in the lambda
                    final File finalLatestFile = latestFile;

                    // Build the dialog message
                    String message = (durationMessage != null)
                            ? "Previous recording: " + durationMessage + ". Do you want to start a new recording?"
                            : "Do you want to start a new recording?";

                    // Show AlertDialog with Play option if a previous file exists
                    AlertDialog.Builder builder = new AlertDialog.Builder(this)
                            .setTitle("Start New Recording")
                            .setMessage(message)
                            .setPositiveButton("Yes", (dialog, which) -> {
                                // Yes changes the bar color, stops any playback so the player and
                                // the recorder do not run together, starts recording and resets
                                // the reason spinner to its prompt with a fresh adapter.
                                int mainColor = getResources().getColor(R.color.main_color, null);
                                visualizerBar.setBarColor(mainColor);

                                stopMediaPlayer();
                                startRecordingUI();

                                RelativeLayout recordingRemarksLayout = findViewById(R.id.RecordingRemarksLayout);
                                Spinner reasonSpinner = findViewById(R.id.reason_spinner);

                                // The same four strings appear in several methods. Index 0,
                                // "Select a Recording Remarks", is the sentinel that
                                // showStopRecordingDialog rejects, so every copy must change
                                // together.
                                ArrayAdapter<String> recordRemarksAdapter = new ArrayAdapter<>(
                                        this,
                                        android.R.layout.simple_spinner_item,
                                        new String[]{"Select a Recording Remarks", "End Conversation", "Borrower not around", "Borrower declined recording"}
                                );
                                recordRemarksAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                reasonSpinner.setAdapter(recordRemarksAdapter);
                                reasonSpinner.setSelection(0);

                                recordingRemarksLayout.setVisibility(View.VISIBLE);
                            })
                            .setNegativeButton("No", null)
                            .setCancelable(true);

                    // Play is offered only when a previous file was found; it calls playRecording
                    // on that file and starts no new recording.
                    if (finalLatestFile != null) {
                        builder.setNeutralButton("Play", (dialog, which) -> {
                            playRecording(finalLatestFile);
                        });
                    }

                    builder.show();
                } else {
                    Toast.makeText(this, "Recording already in progress", Toast.LENGTH_SHORT).show();
                }
            } else {
                // Both branches open the same dialog, so a recording shown in the UI can be
                // stopped even when RecordingService is no longer running.
                if (!serviceRunning) {
                    showStopRecordingDialog();
                } else {
                    showStopRecordingDialog();
                }
            }
        });


        // Shows the counter, then increments it and reposts itself every 1000 ms until
        // removeCallbacks. Example: seconds = 125 shows "02:05". Handler delays drift a little, so
        // setRecordingUIState resynchronizes from the stored start time when the activity resumes.
        timerRunnable = new Runnable() {
            @Override
            public void run() {
                int minutes = seconds / 60;
                int secs = seconds % 60;
                // String.format without a locale uses the default locale's digits for the minutes
                // and seconds.
                recordingTimer.setText(String.format("%02d:%02d", minutes, secs));
                seconds++;
                timerHandler.postDelayed(this, 1000);
            }
        };
    }

    // Checks if a service is running
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE sets no limit on the list; the match compares fully qualified class
        // names.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    // Starts recording and updates UI accordingly
    private void startRecordingUI() {

        // The flag is set in memory and in "user" before the service starts, so a resume in
        // between already sees a recording.
        isRecording = true;
        // saveRecordingState and the editor below both write isRecording=true; only the editor
        // also stores the start time that onResume uses to rebuild the timer.
        saveRecordingState(true);

        SharedPreferences.Editor editor = userPref.edit();
        editor.putBoolean("isRecording", true);
        editor.putLong("recordingStartTime", System.currentTimeMillis());  // Store start time
        editor.apply();

        visualizerBar.startAnimating();
        recordButton.setImageResource(R.drawable.stop_off_icon);
        recordingTimer.setTextColor(getResources().getColor(R.color.red, null));
        // The counter is reset before posting, so the first tick shows "00:00" and the next one, 1
        // s later, "00:01".
        seconds = 0;
        recordingTimer.setText("00:00");
        // post runs the runnable on the next main-loop pass, which starts the once-per-second
        // cycle.
        timerHandler.post(timerRunnable);

        // RecordingService does the actual audio capture; this method only switches the UI and the
        // saved state.
        startService(new Intent(this, RecordingService.class));
        Toast.makeText(this, "Starting recording...", Toast.LENGTH_LONG).show();

        RelativeLayout recordingRemarksLayout = findViewById(R.id.RecordingRemarksLayout);
        Spinner reasonSpinner = findViewById(R.id.reason_spinner);

        // Set the adapter only if the spinner has none yet
        if (reasonSpinner.getAdapter() == null) {
            // When coming from the Yes handler in init, an adapter is already set, so this block
            // runs only when that step was skipped.
            ArrayAdapter<String> adapter = new ArrayAdapter<>(
                    this,
                    android.R.layout.simple_spinner_item,
                    new String[]{"Select a Recording Remarks", "End Conversation", "Borrower not around", "Borrower declined recording"}
            );
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            reasonSpinner.setAdapter(adapter);
            reasonSpinner.setSelection(0);
        }

        // Show the remarks layout
        recordingRemarksLayout.setVisibility(View.VISIBLE);
    }

    // Stops recording and updates UI accordingly
    private void stopRecordingUI() {

        // Clears the memory flag and the "user" entries, stops the timer and the service, and
        // hides the reason picker.
        isRecording = false;
        saveRecordingState(false);

        // Clear Recording state from SharedPreferences
        SharedPreferences.Editor editor = userPref.edit();
        editor.putBoolean("isRecording", false);
        // Without a start time, setForceStoppedUIState and setRecordingUIState fall back to
        // "00:00".
        editor.remove("recordingStartTime");
        editor.apply();

        visualizerBar.stopAnimating();
        recordButton.setImageResource(R.drawable.mic_on_icon);

        recordingTimer.setTextColor(getResources().getColor(R.color.text_color_heavy_bold, null));


        // Removes the pending tick so the counter stops, before the text is reset below.
        timerHandler.removeCallbacks(timerRunnable);
        recordingTimer.setText("00:00"); // Reset timer



        // Stops RecordingService; getLatestRecordingFile later looks for a .aac in
        // Music/Recordings whose name contains the task id.
        stopService(new Intent(this, RecordingService.class));

        RelativeLayout recordingRemarksLayout = findViewById(R.id.RecordingRemarksLayout);
        recordingRemarksLayout.setVisibility(View.GONE);
    }

    // Saves the recording state to shared preferences
    private void saveRecordingState(boolean recording) {
        // Only the boolean is written; the start time is handled by the callers.
        SharedPreferences.Editor editor = userPref.edit();
        editor.putBoolean("isRecording", recording);
        editor.apply();
    }

    // Returns the duration of the latest recording as a string, together with the file
    private Object[] getPreviousRecordingDuration() {
        // Scans the app-specific Music/Recordings folder and picks the .aac with the newest
        // modification time, whatever task it belongs to, unlike getLatestRecordingFile, which
        // filters by task id.
        try {
            File taskDir = new File(getExternalFilesDir(Environment.DIRECTORY_MUSIC), "Recordings");
            if (!taskDir.exists()) return new Object[]{null, null};

            File[] files = taskDir.listFiles((dir, name) -> name.endsWith(".aac"));
            // listFiles returns null when the path is not a readable directory, and an empty array
            // when it holds no .aac files.
            if (files == null || files.length == 0) return new Object[]{null, null};

            File latestFile = null;
            // Starting from 0 means a file reporting lastModified 0, as happens when the time
            // cannot be read, is never chosen.
            long latestModified = 0;
            for (File file : files) {
                if (file.lastModified() > latestModified) {
                    latestModified = file.lastModified();
                    latestFile = file;
                }
            }

            if (latestFile != null) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(latestFile.getAbsolutePath());
                    // The duration comes back as milliseconds in a string, or null when the file
                    // has no duration; null ends in {null, null}.
                    String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    if (durationStr != null) {
                        long durationMs = Long.parseLong(durationStr);
                        // Example: 125,400 ms gives 125 s, that is 2 minutes and 5 seconds, shown
                        // as "02:05"; leftover milliseconds are dropped.
                        long minutes = (durationMs / 1000) / 60;
                        long seconds = (durationMs / 1000) % 60;
                        return new Object[]{String.format("%02d:%02d", minutes, seconds), latestFile};
                    }
                } finally {
                    // release runs in finally, freeing the retriever on both the return path and
                    // the exception path.
                    retriever.release();
                }
            }
        } catch (Exception e) {
            Log.e("TaskActivity", "Error getting previous recording duration", e);
        }
        // Reached when no file was found or a step threw; the caller then shows only the plain
        // start question.
        return new Object[]{null, null};
    }

    private void playRecording(File recordingFile) {
        try {
            // Any earlier player is released first, so at most one playback runs at a time.
            stopMediaPlayer();
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(recordingFile.getAbsolutePath());
            // prepare is synchronous, which suits a local file; an IOException goes to the catch
            // and shows an error toast.
            mediaPlayer.prepare();
            mediaPlayer.start();
            Toast.makeText(this, "Playing previous recording", Toast.LENGTH_SHORT).show();

            // Completion releases the player through stopMediaPlayer, leaving the field null for
            // the next playback.
            mediaPlayer.setOnCompletionListener(mp -> {
                stopMediaPlayer();
                Toast.makeText(this, "Playback finished", Toast.LENGTH_SHORT).show();
            });

            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                stopMediaPlayer();
                Toast.makeText(this, "Error playing recording", Toast.LENGTH_SHORT).show();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener afterwards.
                return true;
            });
        } catch (IOException e) {
            Log.e("TaskActivity", "Error playing recording", e);
            Toast.makeText(this, "Error playing recording", Toast.LENGTH_SHORT).show();
        }
    }

    private void stopMediaPlayer() {
        // Safe to call repeatedly: once the player has been released, the field is null and later
        // calls do nothing.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    // Clears all previous recordings
    private void clearAllRecordings() {
        // Deletes only .aac files in Music/Recordings; other files and the folder itself stay, and
        // each failed delete is logged.
        try {
            File recordingsDir = new File(getExternalFilesDir(Environment.DIRECTORY_MUSIC), "Recordings");
            if (recordingsDir.exists()) {
                File[] files = recordingsDir.listFiles((dir, name) -> name.endsWith(".aac"));
                if (files != null) {
                    for (File file : files) {
                        if (file.delete()) {
                            Log.d("TaskActivity", "Deleted audio file: " + file.getAbsolutePath());
                        } else {
                            Log.e("TaskActivity", "Failed to delete audio file: " + file.getAbsolutePath());
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("TaskActivity", "Error clearing recordings", e);
        }
    }

    /**
     * Sent as "task_audio_remarks". It stays "" until a reason is confirmed in the stop dialog or
     * picked in a spinner set up by setRecordingUIState or setForceStoppedUIState.
     */
    private String selectedReason = "";

    private void showStopRecordingDialog() {
        Spinner reasonSpinner = findViewById(R.id.reason_spinner);
        // Reads the spinner when the dialog opens; the local shadows the field and is copied into
        // it only when Yes is pressed.
        String selectedReason = (reasonSpinner.getSelectedItem() != null)
                ? reasonSpinner.getSelectedItem().toString()
                : "Select a Recording Remarks";

        // The prompt entry counts as no reason, so stopping is blocked until a real reason is
        // picked.
        if (selectedReason.equals("Select a Recording Remarks")) {
            new AlertDialog.Builder(this)
                    .setTitle("Reason Required")
                    .setMessage("Please select a reason before stopping the recording.")
                    .setPositiveButton("OK", null)
                    .setCancelable(true)
                    .show();
            return;
        }

        new AlertDialog.Builder(this)
                .setTitle("Stop Recording")
                .setMessage("Are you sure you want to stop recording? Reason: " + selectedReason)
                .setPositiveButton("Yes", (dialog, which) -> {
                    // Playback is stopped first so that no player is left running once the
                    // recording UI is reset.
                    stopMediaPlayer(); // Ensure MediaPlayer is released

                    // stopRecordingUI already hides the remarks layout; the lines below repeat
                    // that and also reset the bar color.
                    stopRecordingUI();  // Full UI reset

                    visualizerBar.setBarColor(Color.GRAY);
                    RelativeLayout recordingRemarksLayout = findViewById(R.id.RecordingRemarksLayout);
                    recordingRemarksLayout.setVisibility(View.GONE);
                    // Stores the confirmed reason so that submitCollectionReport can send it with
                    // the audio.
                    this.selectedReason = selectedReason;
                    Log.d("TaskActivity", "Stop recording reason: " + selectedReason);
                    Toast.makeText(this, "Recording stopped: " + selectedReason, Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("No", null)
                .setCancelable(true)
                .show();
    }

    /**
     * Resets both inputs and their hints; the dismiss listener and addNewAddress's cancel button
     * use the same steps.
     */
    private void clearDialogFields() {
        edtCaptureNewAddress.setText("");
        edtCaptureNewAddress.setHint("Click button to get current location.");
        textInputBorrowerAddressCoordinates.setHint("Click button to get current location.");

        edtBorrowerAddressDescription.setText("");
        edtBorrowerAddressDescription.clearFocus();
        layoutBorrowerAddressDesc.clearFocus();
    }

    /**
     * Copies cached account fields from "borrowerAccountTask" into the views. Several fields treat
     * an empty value or the literal text "null" as absent and show "N/A" or a fixed message
     * instead. It must run after init and after taskID has been read.
     */
    private void fetchBorrower() {

        String pn_number = borrowerAccountSharedPref.getString("pn_number", "");
        String ref_num = borrowerAccountSharedPref.getString("ref_num", "");
        String tele_remarks = borrowerAccountSharedPref.getString("tele_remarks", "");
        String borrowerName = borrowerAccountSharedPref.getString("borrowerName", "");

        // \s matches spaces, tabs and line breaks, so "  A \n\n B  " becomes "A B": runs of two or
        // more collapse to one space, and trim removes the ends.
        String borrowerAddress = borrowerAccountSharedPref.getString("borrowerAccountAddress", "")
                .replaceAll("\\s{2,}", " ") // Replace 2 or more spaces with a single space
                .trim(); // Trim leading and trailing spaces

        String borrowerPhoneNumber = borrowerAccountSharedPref.getString("borrowerPhoneNumber", "");
        String accountMonths = borrowerAccountSharedPref.getString("accountMonths", "");
        String borrowerTerms = borrowerAccountSharedPref.getString("borrowerTerms", "");
        String borrowerMaturity = borrowerAccountSharedPref.getString("borrowerMaturity", "");

        String borrowerLoanType = borrowerAccountSharedPref.getString("borrowerLoanType", "")
                .replaceAll("\\s{2,}", " ") // Replace 2 or more spaces with a single space
                .trim(); // Trim leading and trailing spaces

        String borrowerProductType = borrowerAccountSharedPref.getString("borrowerProductType", "");
        String borrowerFirstDue = borrowerAccountSharedPref.getString("borrowerFirstDue", "");
        String borrowerLastApplied = borrowerAccountSharedPref.getString("borrowerLastApplied", "");
        String borrowerLastPaymentDate = borrowerAccountSharedPref.getString("borrowerLastPaymentDate", "");
        String accountPaidAmount = borrowerAccountSharedPref.getString("accountPaidAmount", "");
        String formattedPrincipal = borrowerAccountSharedPref.getString("formattedPrincipal", "");
        String formattedAmortization = borrowerAccountSharedPref.getString("formattedAmortization", "");
        String formattedOverdue = borrowerAccountSharedPref.getString("formattedOverdue", "");
        String formattedTotalBalance = borrowerAccountSharedPref.getString("formattedTotalBalance", "");

        accountPnNumber.setText(pn_number);
        // A stored "null" text counts as absent, next to empty, because the cache can hold that
        // literal string.
        tvAccount_reference_number.setText(ref_num != null && !ref_num.isEmpty() && !ref_num.equals("null") ? ref_num : "No Reference Number");
        teleRemarks = tele_remarks != null && !tele_remarks.isEmpty() && !tele_remarks.equals("null") ? tele_remarks : "No Remarks.";
        tvBorrowerName.setText(borrowerName);
        tvBorrowerAddress.setText(borrowerAddress);
        tvBorrowerPhoneNumber.setText(borrowerPhoneNumber);
        tvAccountMonths.setText(accountMonths);
        tvBorrowerTerms.setText(borrowerTerms);
        tvBorrowerMaturity.setText(borrowerMaturity);
        tvBorrowerLoanType.setText(borrowerLoanType);
        tvBorrowerProductType.setText(borrowerProductType);
        // The three date fields and the paid amount fall back to "N/A"; principal, amortization,
        // overdue and balance are shown exactly as stored.
        tvBorrowerFirstDue.setText(borrowerFirstDue != null && !borrowerFirstDue.isEmpty() && !borrowerFirstDue.equals("null") ? borrowerFirstDue : "N/A");
        tvBorrowerLastApplied.setText(borrowerLastApplied != null && !borrowerLastApplied.isEmpty() && !borrowerLastApplied.equals("null") ? borrowerLastApplied : "N/A");
        tvBorrowerLastPaymentDate.setText(borrowerLastPaymentDate != null && !borrowerLastPaymentDate.isEmpty() && !borrowerLastPaymentDate.equals("null") ? borrowerLastPaymentDate : "N/A");
        tvAccountPaidAmount.setText(accountPaidAmount != null && !accountPaidAmount.isEmpty() && !accountPaidAmount.equals("null") ? accountPaidAmount : "N/A");
        tvAccountPrincipal.setText(formattedPrincipal);
        tvAccountAmortization.setText(formattedAmortization);
        tvAccountOverdue.setText(formattedOverdue);
        tvAccountTotalBalance.setText(formattedTotalBalance);

        // The address status dialog shows the same cleaned address as the main screen.
        txtUpdateAddressValue.setText(borrowerAddress);

        String titleItinerary = "Itinerary ID: ";
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();

        // Append regular text and value with color
        spannableStringBuilder.append(titleItinerary);
        spannableStringBuilder.append(taskID);

        int mainColor = getResources().getColor(R.color.main_color, null);

        // The color span covers only the id. Example: "Itinerary ID: " has 14 characters, so
        // taskID "205" gets the span from 14 to 17.
        int startIndex = titleItinerary.length();
        int endIndex = startIndex + taskID.length();

        // Apply color span
        spannableStringBuilder.setSpan(new ForegroundColorSpan(mainColor), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Set the text to your TextView
        tvTaskId.setText(spannableStringBuilder);

    }

    /**
     * Opens a Google Maps web URL for the given point; ACTION_VIEW lets the maps app or a browser
     * handle it. Double concatenation always uses '.', so the query reads "loc:14.5995,120.9842"
     * in any locale.
     */
    private void googleMaps(Double latitude, Double longitude) {
        // Define the geo URI using the latitude and longitude
        Uri gmmIntentUri = Uri.parse("http://maps.google.com/maps?q=loc:" + latitude + "," + longitude);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);

        // Log the intent URI for debugging
        Log.d("MapIntentURI", "URI: " + gmmIntentUri.toString());

        // Try to start the activity
        try {
            // With no app able to open the URL, ActivityNotFoundException is caught and only a
            // toast and a log line follow.
            startActivity(mapIntent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "Google Maps not available", Toast.LENGTH_SHORT).show();
            Log.d("MapIntentURI", "Error: " + ex);
        }


    }

    /**
     * Runs once right away and then every second on the main looper. It is stopped in onPause,
     * started again in onResume and cleared in onDestroy.
     */
    private void startDistanceUpdates() {
        // Each call creates a new Runnable and overwrites the field; onResume reposts the field,
        // so only the latest Runnable is ever scheduled.
        distanceUpdateRunnable = new Runnable() {
            @Override
            public void run() {
                // Both coordinates are set in onCreate before this first runs, so after that the
                // loading text does not appear.
                if (latitude != null && longitude != null) {
                    distanceBetweenBorrower(latitude, longitude);
                } else {
                    borrowerDistance.setText("Loading location...");
                }
                distanceUpdateHandler.postDelayed(this, 1000); // Update every second
            }
        };
        distanceUpdateHandler.post(distanceUpdateRunnable);
    }

    private void stopDistanceUpdates() {
        // Removes every pending copy of the current Runnable, which stops the loop until something
        // posts it again.
        distanceUpdateHandler.removeCallbacks(distanceUpdateRunnable);
    }

    private void distanceBetweenBorrower(Double latitude, Double longitude) {
        try {
            if (latitude == null || longitude == null) {
                Log.d("DistanceCalculation", "Latitude or longitude is null, skipping distance calculation");
                return;
            }

            // Get current user location
            String collectorLatitude = locationPref.getString("latitude", "0.0");
            String collectorLongitude = locationPref.getString("longitude", "0.0");
            // Reread on every tick, so the shown distance follows each location that another
            // component stores in "location".
            currentUserLatitude = Double.parseDouble(collectorLatitude);
            currentUserLongitude = Double.parseDouble(collectorLongitude);

            // Calculate distance using custom Haversine formula (useSimpleHaversine = true for simple Haversine)
            double distanceInKm = (currentUserLatitude == 0.0 && currentUserLongitude == 0.0)
                    ? 0.0
                    : calculateHaversineDistance(currentUserLatitude, currentUserLongitude, latitude, longitude, true);

            // Example: 1.23456 km shows as "1.23". An invalid coordinate returns NaN, which
            // formats as "NaN", and a 0,0 collector position shows "0.00".
            String formattedDistance = String.format(Locale.getDefault(), "%.2f", distanceInKm);

            borrowerDistance.setText(formattedDistance + " Kilometers from your current location");
        } catch (Exception e) {
            // The catch covers a NumberFormatException from a stored coordinate that is not a
            // number; that tick then leaves the previous text in place.
            Log.e("DistanceCalculation", "Error calculating distance: " + e.getMessage());
        }
    }

    // Custom Haversine formula implementation
    // useSimpleHaversine: if true, use the simpler Haversine formula; if false, use the Vincenty formula
    private double calculateHaversineDistance(double lat1, double lon1, double lat2, double lon2, boolean useSimpleHaversine) {
        // Validate inputs
        if (!isValidLatLon(lat1, lon1) || !isValidLatLon(lat2, lon2)) {
            // Ranges are inclusive, latitude −90..90 and longitude −180..180; NaN fails every
            // comparison, so it also lands here and returns NaN.
            Log.e("TaskActivity", "Invalid latitude or longitude: lat1=" + lat1 + ", lon1=" + lon1 + ", lat2=" + lat2 + ", lon2=" + lon2);
            return Double.NaN;
        }

        // WGS84 ellipsoid constants
        final double a = 6378137.0; // Semi-major axis (meters)
        // WGS84 semi-major and semi-minor axes in meters; f comes out near 0.0033528. Only the
        // Vincenty branch uses them.
        final double b = 6356752.314245; // Semi-minor axis (meters)
        final double f = (a - b) / a; // Flattening

        if (useSimpleHaversine) {
            // Simple Haversine formula (faster, slightly less accurate)
            double R = 6367.4446571225; // Earth's radius in km
            // Haversine on a sphere of radius R km. Example: two points 0.01° apart on one
            // meridian give dLat = 0.00017453 rad and c ≈ 0.00017453, so R × c ≈ 1.111 km, shown
            // as "1.11".
            double dLat = Math.toRadians(lat2 - lat1);
            double dLon = Math.toRadians(lon2 - lon1);
            double lat1Rad = Math.toRadians(lat1);
            double lat2Rad = Math.toRadians(lat2);

            double a_hav = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                    Math.cos(lat1Rad) * Math.cos(lat2Rad) *
                            Math.sin(dLon / 2) * Math.sin(dLon / 2);
            // The atan2 form stays accurate for very short distances, where a_hav is tiny; a_hav
            // lies between 0 and 1 for valid inputs.
            double c = 2 * Math.atan2(Math.sqrt(a_hav), Math.sqrt(1 - a_hav));
            return R * c; // distance in km
        } else {
            // Vincenty formula (more accurate)
            double L = Math.toRadians(lon2 - lon1);
            // Reduced latitudes on the ellipsoid: the tangent of each latitude is scaled by (1 −
            // f) before the iteration starts.
            double U1 = Math.atan((1 - f) * Math.tan(Math.toRadians(lat1)));
            double U2 = Math.atan((1 - f) * Math.tan(Math.toRadians(lat2)));
            double sinU1 = Math.sin(U1), cosU1 = Math.cos(U1);
            double sinU2 = Math.sin(U2), cosU2 = Math.cos(U2);

            double lambda = L, lambdaP;
            // The loop may run at most 100 times; see the convergence check after it.
            int iterLimit = 100;
            double sinLambda, cosLambda, sinSigma, cosSigma, sigma, sinAlpha, cosSqAlpha, cos2SigmaM;

            do {
                sinLambda = Math.sin(lambda);
                cosLambda = Math.cos(lambda);
                sinSigma = Math.sqrt((cosU2 * sinLambda) * (cosU2 * sinLambda) +
                        (cosU1 * sinU2 - sinU1 * cosU2 * cosLambda) *
                                (cosU1 * sinU2 - sinU1 * cosU2 * cosLambda));
                // Identical points give sinSigma 0; returning here also avoids dividing by
                // sinSigma two lines below.
                if (sinSigma == 0) return 0; // Coincident points
                cosSigma = sinU1 * sinU2 + cosU1 * cosU2 * cosLambda;
                sigma = Math.atan2(sinSigma, cosSigma);
                sinAlpha = cosU1 * cosU2 * sinLambda / sinSigma;
                cosSqAlpha = 1 - sinAlpha * sinAlpha;
                // cosSqAlpha is 0 for lines along the equator; substituting 1e-12 avoids a
                // division by zero there.
                cos2SigmaM = cosSigma - 2 * sinU1 * sinU2 / (cosSqAlpha == 0 ? 1e-12 : cosSqAlpha);
                double C = f / 16 * cosSqAlpha * (4 + f * (4 - 3 * cosSqAlpha));
                lambdaP = lambda;
                lambda = L + (1 - C) * f * sinAlpha *
                        (sigma + C * sinSigma * (cos2SigmaM + C * cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)));
            } while (Math.abs(lambda - lambdaP) > 1e-12 && --iterLimit > 0);

            // Because && skips the decrement once lambda changes by 1e-12 or less, iterLimit
            // reaches 0 only when the limit ran out before that happened.
            if (iterLimit == 0) {
                Log.w("TaskActivity", "Vincenty formula failed to converge for lat1=" + lat1 + ", lon1=" + lon1 + ", lat2=" + lat2 + ", lon2=" + lon2);
                return Double.NaN; // Formula failed to converge
            }

            // uSq, A and B form the series correction that turns the angular distance sigma into
            // an ellipsoid distance in meters.
            double uSq = cosSqAlpha * (a * a - b * b) / (b * b);
            double A = 1 + uSq / 16384 * (4096 + uSq * (-768 + uSq * (320 - 175 * uSq)));
            double B = uSq / 1024 * (256 + uSq * (-128 + uSq * (74 - 47 * uSq)));
            double deltaSigma = B * sinSigma * (cos2SigmaM + B / 4 * (cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM) -
                    B / 6 * cos2SigmaM * (-3 + 4 * sinSigma * sinSigma) * (-3 + 4 * cos2SigmaM * cos2SigmaM)));
            // b × A × (sigma − deltaSigma) is in meters; dividing by 1000 matches the kilometer
            // unit of the Haversine branch.
            return (b * A * (sigma - deltaSigma)) / 1000.0; // Convert meters to km
        }
    }

    private boolean isValidLatLon(double lat, double lon) {
        // Inclusive bounds; the poles and the ±180 meridian pass.
        return lat >= -90 && lat <= 90 && lon >= -180 && lon <= 180;
    }


    private void collectionStatusConditions() {
        // Each branch sets which inputs are visible, stores the backend status in
        // collection_status, clears all four input errors and shows a toast. Fixed and Paid show
        // remarks and amount; Updated, Partial and Unpaid also show the promise-to-pay block; Repo
        // shows remarks only; position 0 hides everything, including submit.
        drpCollectionStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String displayValue = parent.getItemAtPosition(position).toString();

                // Get the actual backend value for the selected position
                String backendValue = STATUS_VALUES[position];

                // STATUS_VALUES[position] is the value compared here, not the display text, so
                // relabeling the resource array does not change this logic.
                if (backendValue.equals("Fixed")){

                    txtTitleRemarks.setVisibility(View.VISIBLE);
                    inputLayoutRemarks.setVisibility(View.VISIBLE);

                    txtTitleAmount.setVisibility(View.VISIBLE);
                    txtTitleDescription.setVisibility(View.VISIBLE);
                    inputLayoutAmountCollected.setVisibility(View.VISIBLE);

                    layoutTitleP2P.setVisibility(View.GONE);

                    btnSubmitCollection.setVisibility(View.VISIBLE);

                    // Read later by the submit button, which hands it to validateInputs and then
                    // to confirmationDialog.
                    collection_status = "Fixed";

                    // Errors from an earlier failed submit are cleared so a new status starts
                    // without stale messages.
                    inputLayoutRemarks.setError(null);
                    inputLayoutRemarks.setErrorEnabled(false);
                    inputLayoutAmountCollected.setError(null);
                    inputLayoutAmountCollected.setErrorEnabled(false);
                    inputLayoutPTPAmount.setError(null);
                    inputLayoutPTPAmount.setErrorEnabled(false);
                    inputLayoutDate.setError(null);
                    inputLayoutDate.setErrorEnabled(false);

                    Toast.makeText(TaskActivity.this, "Fixed (Fully Paid)", Toast.LENGTH_SHORT).show();


                } else if (backendValue.equals("Paid")){

                    txtTitleRemarks.setVisibility(View.VISIBLE);
                    inputLayoutRemarks.setVisibility(View.VISIBLE);

                    txtTitleAmount.setVisibility(View.VISIBLE);
                    txtTitleDescription.setVisibility(View.VISIBLE);
                    inputLayoutAmountCollected.setVisibility(View.VISIBLE);

                    layoutTitleP2P.setVisibility(View.GONE);

                    btnSubmitCollection.setVisibility(View.VISIBLE);

                    collection_status = "Paid";

                    inputLayoutRemarks.setError(null);
                    inputLayoutRemarks.setErrorEnabled(false);
                    inputLayoutAmountCollected.setError(null);
                    inputLayoutAmountCollected.setErrorEnabled(false);
                    inputLayoutPTPAmount.setError(null);
                    inputLayoutPTPAmount.setErrorEnabled(false);
                    inputLayoutDate.setError(null);
                    inputLayoutDate.setErrorEnabled(false);

                    Toast.makeText(TaskActivity.this, "Paid (1 Amort)", Toast.LENGTH_SHORT).show();


                } else if (backendValue.equals("Updated")){

                    txtTitleRemarks.setVisibility(View.VISIBLE);
                    inputLayoutRemarks.setVisibility(View.VISIBLE);

                    txtTitleAmount.setVisibility(View.VISIBLE);
                    txtTitleDescription.setVisibility(View.VISIBLE);
                    inputLayoutAmountCollected.setVisibility(View.VISIBLE);

                    // From Updated onward the promise-to-pay date and amount are shown;
                    // validateInputs does not require them.
                    layoutTitleP2P.setVisibility(View.VISIBLE);

                    btnSubmitCollection.setVisibility(View.VISIBLE);

                    collection_status = "Updated";

                    inputLayoutRemarks.setError(null);
                    inputLayoutRemarks.setErrorEnabled(false);
                    inputLayoutAmountCollected.setError(null);
                    inputLayoutAmountCollected.setErrorEnabled(false);
                    inputLayoutPTPAmount.setError(null);
                    inputLayoutPTPAmount.setErrorEnabled(false);
                    inputLayoutDate.setError(null);
                    inputLayoutDate.setErrorEnabled(false);

                    Toast.makeText(TaskActivity.this, "Updated (2 Amort Up)", Toast.LENGTH_SHORT).show();

                } else if (backendValue.equals("Partial")){

                    txtTitleRemarks.setVisibility(View.VISIBLE);
                    inputLayoutRemarks.setVisibility(View.VISIBLE);

                    txtTitleAmount.setVisibility(View.VISIBLE);
                    txtTitleDescription.setVisibility(View.VISIBLE);
                    inputLayoutAmountCollected.setVisibility(View.VISIBLE);

                    layoutTitleP2P.setVisibility(View.VISIBLE);

                    btnSubmitCollection.setVisibility(View.VISIBLE);

                    collection_status = "Partial";

                    inputLayoutRemarks.setError(null);
                    inputLayoutRemarks.setErrorEnabled(false);
                    inputLayoutAmountCollected.setError(null);
                    inputLayoutAmountCollected.setErrorEnabled(false);
                    inputLayoutPTPAmount.setError(null);
                    inputLayoutPTPAmount.setErrorEnabled(false);
                    inputLayoutDate.setError(null);
                    inputLayoutDate.setErrorEnabled(false);

                    Toast.makeText(TaskActivity.this, "Partial Payment", Toast.LENGTH_SHORT).show();

                } else if (backendValue.equals("Unpaid")){

                    txtTitleRemarks.setVisibility(View.VISIBLE);
                    inputLayoutRemarks.setVisibility(View.VISIBLE);

                    txtTitleAmount.setVisibility(View.VISIBLE);
                    txtTitleDescription.setVisibility(View.VISIBLE);
                    inputLayoutAmountCollected.setVisibility(View.VISIBLE);

                    layoutTitleP2P.setVisibility(View.VISIBLE);

                    btnSubmitCollection.setVisibility(View.VISIBLE);

                    collection_status = "Unpaid";

                    inputLayoutRemarks.setError(null);
                    inputLayoutRemarks.setErrorEnabled(false);
                    inputLayoutAmountCollected.setError(null);
                    inputLayoutAmountCollected.setErrorEnabled(false);
                    inputLayoutPTPAmount.setError(null);
                    inputLayoutPTPAmount.setErrorEnabled(false);
                    inputLayoutDate.setError(null);
                    inputLayoutDate.setErrorEnabled(false);

                    Toast.makeText(TaskActivity.this, "Unpaid/PTP", Toast.LENGTH_SHORT).show();

                } else if (backendValue.equals("Repo")) {

                    txtTitleRemarks.setVisibility(View.VISIBLE);
                    inputLayoutRemarks.setVisibility(View.VISIBLE);

                    // Repo hides the amount inputs; submitCollectionReport then sends "0" for any
                    // empty amount.
                    txtTitleAmount.setVisibility(View.GONE);
                    txtTitleDescription.setVisibility(View.GONE);
                    inputLayoutAmountCollected.setVisibility(View.GONE);

                    layoutTitleP2P.setVisibility(View.GONE);

                    btnSubmitCollection.setVisibility(View.VISIBLE);

                    collection_status = "Repo";

                    inputLayoutRemarks.setError(null);
                    inputLayoutRemarks.setErrorEnabled(false);
                    inputLayoutAmountCollected.setError(null);
                    inputLayoutAmountCollected.setErrorEnabled(false);
                    inputLayoutPTPAmount.setError(null);
                    inputLayoutPTPAmount.setErrorEnabled(false);
                    inputLayoutDate.setError(null);
                    inputLayoutDate.setErrorEnabled(false);

                    Toast.makeText(TaskActivity.this, "Voluntary Surrender/Repo", Toast.LENGTH_SHORT).show();

                } else {

                    // Reached for index 0, "no_input"; hiding submit keeps validateInputs from
                    // being called with that value through the button.
                    txtTitleRemarks.setVisibility(View.GONE);
                    inputLayoutRemarks.setVisibility(View.GONE);

                    txtTitleAmount.setVisibility(View.GONE);
                    txtTitleDescription.setVisibility(View.GONE);
                    inputLayoutAmountCollected.setVisibility(View.GONE);

                    layoutTitleP2P.setVisibility(View.GONE);

                    btnSubmitCollection.setVisibility(View.GONE);

                    inputLayoutRemarks.setError(null);
                    inputLayoutRemarks.setErrorEnabled(false);
                    inputLayoutAmountCollected.setError(null);
                    inputLayoutAmountCollected.setErrorEnabled(false);
                    inputLayoutPTPAmount.setError(null);
                    inputLayoutPTPAmount.setErrorEnabled(false);
                    inputLayoutDate.setError(null);
                    inputLayoutDate.setErrorEnabled(false);

                    // validateInputs returns false for this value without showing any message.
                    collection_status = "no_input";

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void initOnClickListeners() {

        // The four watchers below only clear errors once their field has non-blank text; setting
        // errors is left to validateInputs.
        edtInputRemarks.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // trim means input made of spaces alone does not clear the error.
                String remarks = charSequence.toString().trim();

                if (!remarks.isEmpty()) {
                    inputLayoutRemarks.setError(null);
                    inputLayoutRemarks.setErrorEnabled(false);
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        edtInputPaidAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                String amountCollected = charSequence.toString().trim();

                if (!amountCollected.isEmpty()) {
                    inputLayoutAmountCollected.setError(null);
                    inputLayoutAmountCollected.setErrorEnabled(false);
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        edtInputPTPAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                String ptpAmount = charSequence.toString().trim();

                if (!ptpAmount.isEmpty()) {
                    inputLayoutPTPAmount.setError(null);
                    inputLayoutPTPAmount.setErrorEnabled(false);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        edtInputDate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                String date = charSequence.toString().trim();

                if (!date.isEmpty()) {
                    inputLayoutDate.setError(null);
                    inputLayoutDate.setErrorEnabled(false);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Opens a date picker starting at today and writes the chosen date into edtInputDate as
        // yyyy-MM-dd.
        btnDatePicker.setOnClickListener(view -> {

            // Get the current date
            final Calendar c = Calendar.getInstance();
            // Calendar.MONTH is 0-based, which DatePickerDialog also expects, so it is passed
            // without change.
            final int mYear = c.get(Calendar.YEAR);
            final int mMonth = c.get(Calendar.MONTH);
            final int mDay = c.get(Calendar.DAY_OF_MONTH);

            // Setup date picker dialog
            DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                    // Format month and day to always be two digits
                    String formattedMonth = (monthOfYear + 1 < 10) ? "0" + (monthOfYear + 1) : String.valueOf(monthOfYear + 1);
                    // Adds 1 to the 0-based month and pads both parts to two digits. Example:
                    // monthOfYear 2, dayOfMonth 7 in year Y gives "Y-03-07".
                    String formattedDay = (dayOfMonth < 10) ? "0" + dayOfMonth : String.valueOf(dayOfMonth);

                    edtInputDate.setText(year + "-" + formattedMonth + "-" + formattedDay);

                }
            }, mYear, mMonth, mDay);

            // Cancelling with back or an outside tap empties the field, erasing any date chosen
            // earlier.
            datePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                    edtInputDate.setText("");

                }
            });

            datePickerDialog.show();
        });

        btnTeleRemarks.setOnClickListener(view -> {

            teleRemarksDialog(teleRemarks);

        });

        // History and settings only show a toast while a task is open.
        btnHistory.setOnClickListener(view -> {

            Toast.makeText(TaskActivity.this, "Finish the task first.", Toast.LENGTH_SHORT).show();
        });

        btnNotification.setOnClickListener(view -> {

            Intent intent = new Intent(TaskActivity.this, ActivityNotification.class);
            // CLEAR_TOP removes activities above an existing ActivityNotification instance, if one
            // is already in the task.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        });

        btnSettings.setOnClickListener(view -> {

            Toast.makeText(TaskActivity.this, "Finish the task first.", Toast.LENGTH_SHORT).show();

        });

        underSurveillanceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Both fields are created once, when the listener is built; the same editor is reused
            // for every toggle, and each toggle applies at once.
            SharedPreferences sharedPreferences = getSharedPreferences("location", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle writes the flag, picks the matching message, restarts the services,
                // posts the location and then posts the surveillance notice.
                if (isChecked) {
                    // Switch is ON, set underSurveillance to 1
                    editor.putString("under_surveilance", "1");
                    // The key "under_surveilance" is spelled as it is everywhere in this class and
                    // must match the readers of the "location" file.
                    editor.apply();
                    // The server receives this phrase as the notification text for the
                    // surveillance change.
                    under_surveillance_notification_message = "signal that he/she is currently under surveillance on the account of";

                    // apply has already updated the in-memory value, so sendLocationToDatabase
                    // reads the new flag.
                    restartServices();
                    sendLocationToDatabase();
                } else {
                    // Switch is OFF, set underSurveillance to 0
                    editor.putString("under_surveilance", "0");
                    editor.apply();
                    under_surveillance_notification_message = "turned off the under surveillance on the account of";

                    restartServices();
                    sendLocationToDatabase();
                }

                // The reply is parsed and discarded, and failures are only printed; the UI does
                // not report whether the server stored the change.
                StringRequest stringRequest = new StringRequest(Request.Method.POST, API.post_under_surveillance,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {

                                    JSONObject jsonObject = new JSONObject(response);

                                } catch (JSONException e) {
                                    e.printStackTrace();

                                }

                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                error.printStackTrace();

                            }
                        }) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        HashMap<String, String> params = new HashMap<>();
                        // getParams runs later, when the request body is built, and reads taskID
                        // as sendLocationToDatabase just set it: the stored id, or "0" when
                        // onGoingTask is false.
                        params.put("task_id", taskID);
                        params.put("under_surveillance_notification_message", under_surveillance_notification_message);
                        return params;

                    }
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        // The token is read when the request is sent, so the latest stored token
                        // is used.
                        String token = userPref.getString("token","");
                        HashMap<String, String> headers = new HashMap<>();
                        headers.put("Authorization", "Bearer " + token);
                        return headers;
                    }
                };
                singletonQueue.add(stringRequest);
            }
        });


        btnSubmitCollection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation dialog opens only when every check for the current status
                // passes.
                if (validateInputs(collection_status)) {
                    confirmationDialog(collection_status);
                }
            }
        });
    }

    /**
     * Checks the fields the chosen status needs and sets errors on each failing input without
     * stopping at the first, so several errors can show together. Every status except "no_input"
     * also requires the "shouldLoadImage" flag as proof that a photo was saved. It returns false
     * for "no_input".
     */
    private boolean validateInputs(String collection_status) {

        // Reset errors
        inputLayoutRemarks.setErrorEnabled(false);
        // Errors are cleared first so that fields fixed since the last attempt no longer show a
        // message.
        inputLayoutAmountCollected.setErrorEnabled(false);
        inputLayoutPTPAmount.setErrorEnabled(false);
        inputLayoutDate.setErrorEnabled(false);

        String remarks = edtInputRemarks.getText().toString().trim();
        String amountCollected = edtInputPaidAmount.getText().toString().trim();
        String ptpAmount = edtInputPTPAmount.getText().toString().trim();
        String date = edtInputDate.getText().toString().trim();

        SharedPreferences imagePref = getSharedPreferences("image_pref", MODE_PRIVATE);
        // Whether a proof image has been captured
        boolean haveImage = imagePref.getBoolean("shouldLoadImage", false);
        // Starts true and is only ever set to false, so one failing check is enough to block the
        // confirmation.
        boolean isValid = true;
        if (collection_status.equals("Fixed")) {
            if (remarks.isEmpty()) {
                inputLayoutRemarks.setErrorEnabled(true);
                inputLayoutRemarks.setError("Remarks are required");
                isValid = false;
            }
            if (amountCollected.isEmpty()) {
                inputLayoutAmountCollected.setErrorEnabled(true);
                inputLayoutAmountCollected.setError("Amount Collected is required");
                isValid = false;
            } else if (!amountCollected.matches("\\d*")) {
                inputLayoutAmountCollected.setErrorEnabled(true);
                inputLayoutAmountCollected.setError("Amount Collected must be a number. No Decimal or Comma needed.");
                isValid = false;
            }
            // The flag is set by saveOverlayedImage, so a photo taken but not saved does not
            // count.
            if (!haveImage) {
                Toast.makeText(this, "Please capture an image as proof of task completion.", Toast.LENGTH_SHORT).show();
                isValid = false;
            }
        } else if (collection_status.equals("Paid")) {
            if (remarks.isEmpty()) {
                inputLayoutRemarks.setErrorEnabled(true);
                inputLayoutRemarks.setError("Remarks are required");
                isValid = false;
            }
            if (amountCollected.isEmpty()) {
                inputLayoutAmountCollected.setErrorEnabled(true);
                inputLayoutAmountCollected.setError("Amount Collected is required");
                isValid = false;
            } else if (!amountCollected.matches("\\d*")) {
                inputLayoutAmountCollected.setErrorEnabled(true);
                inputLayoutAmountCollected.setError("Amount Collected must be a number. No Decimal or Comma needed.");
                isValid = false;
            }
            if (!haveImage) {
                Toast.makeText(this, "Please capture an image as proof of task completion.", Toast.LENGTH_SHORT).show();
                isValid = false;
            }
        } else if (collection_status.equals("Updated")) {
            if (remarks.isEmpty()) {
                inputLayoutRemarks.setErrorEnabled(true);
                inputLayoutRemarks.setError("Remarks are required");
                isValid = false;
            }
            if (amountCollected.isEmpty()) {
                inputLayoutAmountCollected.setErrorEnabled(true);
                inputLayoutAmountCollected.setError("Amount Collected is required");
                isValid = false;
            } else if (!amountCollected.matches("\\d*")) {
                inputLayoutAmountCollected.setErrorEnabled(true);
                inputLayoutAmountCollected.setError("Amount Collected must be a number. No Decimal or Comma needed.");
                isValid = false;
            }
            if (!haveImage) {
                Toast.makeText(this, "Please capture an image as proof of task completion.", Toast.LENGTH_SHORT).show();
                isValid = false;
            }
        } else if (collection_status.equals("Partial")) {
            if (remarks.isEmpty()) {
                inputLayoutRemarks.setErrorEnabled(true);
                inputLayoutRemarks.setError("Remarks are required");
                isValid = false;
            }
            if (amountCollected.isEmpty()) {
                inputLayoutAmountCollected.setErrorEnabled(true);
                inputLayoutAmountCollected.setError("Amount Collected is required");
                isValid = false;
            } else if (!amountCollected.matches("\\d*")) {
                inputLayoutAmountCollected.setErrorEnabled(true);
                inputLayoutAmountCollected.setError("Amount Collected must be a number. No Decimal or Comma needed.");
                isValid = false;
            }
            if (!haveImage) {
                Toast.makeText(this, "Please capture an image as proof of task completion.", Toast.LENGTH_SHORT).show();
                isValid = false;
            }
        } else if (collection_status.equals("Unpaid")) {
            // Unpaid requires only remarks and the photo; the amount and the promise-to-pay fields
            // may be empty.
            if (remarks.isEmpty()) {
                inputLayoutRemarks.setErrorEnabled(true);
                inputLayoutRemarks.setError("Remarks are required");
                isValid = false;
            }

            if (!haveImage) {
                Toast.makeText(this, "Please capture an image as proof of task completion.", Toast.LENGTH_SHORT).show();
                isValid = false;
            }


        } else if (collection_status.equals("Repo")) {
            // Repo requires remarks and the photo; its amount inputs are hidden.
            if (remarks.isEmpty()) {
                inputLayoutRemarks.setErrorEnabled(true);
                inputLayoutRemarks.setError("Remarks are required");
                isValid = false;
            }
            if (!haveImage) {
                Toast.makeText(this, "Please capture an image as proof of task completion.", Toast.LENGTH_SHORT).show();
                isValid = false;
            }

        } else if (collection_status.equals("no_input")) {

            // No message is shown; with submit hidden for this value, the button cannot normally
            // reach here.
            isValid = false;

        }

        return isValid;
    }

    /**
     * A cancelable dialog showing the tele remarks text with a single OK button.
     */
    private void teleRemarksDialog(String tele_remarks) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(TaskActivity.this);

        dialogBuilder.setMessage(tele_remarks);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancel dismisses the dialog and fires any cancel listener.
                dialog.cancel();
            }
        });

        AlertDialog alert = dialogBuilder.create();
        alert.setTitle("Tele Remarks");
        alert.show();

    }

    /**
     * Restyles the shared confirmation dialog for the chosen status, fills it from the current
     * inputs, shows it, and sets the status fields and notification_message that the report sends.
     * The cancel and proceed listeners are rebound on every call.
     */
    private void confirmationDialog(String collection_status){

        String remarks = edtInputRemarks.getText().toString().trim();
        String amountCollected = edtInputPaidAmount.getText().toString().trim();
        String p2pDate = edtInputDate.getText().toString().trim();
        String p2pAmount = edtInputPTPAmount.getText().toString().trim();

        if(collection_status.equals("Fixed")){

            txtPopDialogAmountCollectedTitle.setVisibility(View.VISIBLE);

            // Fixed, Paid and Repo use the main color with 20 sp amount text; Updated, Partial and
            // Unpaid use maroon with 15 sp.
            txtPopDialogAmountCollectedTitle.setTextColor(getResources().getColor(R.color.main_color));
            txtPopDialogAmountCollected.setTextColor(getResources().getColor(R.color.main_color));
            txtPopDialogRemarksTitle.setTextColor(getResources().getColor(R.color.main_color));
            btnCancelDialog.setTextColor(getResources().getColor(R.color.main_color));
            btnProceed.setBackgroundResource(R.drawable.btn_main_color_10_dp);
            btnCancel.setTextColor(getResources().getColor(R.color.maroon));
            layoutTitleHolder.setBackgroundResource(R.drawable.pop_up_title_holder);

            txtPopDialogAmountCollectedTitle.setTextSize(20);
            txtPopDialogAmountCollected.setTextSize(20);
            txtPopDialogRemarksTitle.setTextSize(15);

            NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(new Locale("tl", "PH"));
            // Safe to parse because validateInputs only lets digit strings through for this
            // status. For example, 1500 is shown as "₱1,500.00".
            String formattedAmountCollected = currencyFormat.format(Double.parseDouble(amountCollected));

            // Only remarks and the formatted amount appear; the promise-to-pay inputs are hidden
            // for Fixed.
            txtPopDialogTitle.setText("Fixed Account Confirmation");
            txtPopDialogAmountCollectedTitle.setText("Amount Collected: ");
            txtPopDialogAmountCollected.setText(formattedAmountCollected);
            txtPopDialogRemarks.setText(remarks);

            // Showing the dialog before the fields below are set does no harm, because they are
            // only read when Proceed starts the submit.
            dialog.show();

            postTaskStatus = "Fixed";
            postTaskAccountStatus = "Fixed";
            history_status = "Fixed";
            notification_message = "is done with the collection process and has officially declared the collection as Fixed for the account of";


        } else if(collection_status.equals("Paid")){

            txtPopDialogAmountCollectedTitle.setVisibility(View.VISIBLE);

            txtPopDialogAmountCollectedTitle.setTextColor(getResources().getColor(R.color.main_color));
            txtPopDialogAmountCollected.setTextColor(getResources().getColor(R.color.main_color));
            txtPopDialogRemarksTitle.setTextColor(getResources().getColor(R.color.main_color));
            btnCancelDialog.setTextColor(getResources().getColor(R.color.main_color));
            btnProceed.setBackgroundResource(R.drawable.btn_main_color_10_dp);
            btnCancel.setTextColor(getResources().getColor(R.color.maroon));
            layoutTitleHolder.setBackgroundResource(R.drawable.pop_up_title_holder);

            txtPopDialogAmountCollectedTitle.setTextSize(20);
            txtPopDialogAmountCollected.setTextSize(20);
            txtPopDialogRemarksTitle.setTextSize(15);

            NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(new Locale("tl", "PH"));
            // Same parsing as Fixed: validateInputs has already limited the amount to digits for
            // Paid.
            String formattedAmountCollected = currencyFormat.format(Double.parseDouble(amountCollected));

            txtPopDialogTitle.setText("Paid Account Confirmation");
            txtPopDialogAmountCollectedTitle.setText("Amount Collected: ");
            txtPopDialogAmountCollected.setText(formattedAmountCollected);
            txtPopDialogRemarks.setText(remarks);

            dialog.show();

            postTaskStatus = "Paid";
            postTaskAccountStatus = "Paid";
            history_status = "Paid";
            notification_message = "is done with the collection process and has officially declared the collection as PAID for the account of";


        } else if (collection_status.equals("Updated")){

            // Updated, Partial and Unpaid hide the amount title and write their whole summary into
            // the amount text view.
            txtPopDialogAmountCollectedTitle.setVisibility(View.GONE);

            txtPopDialogAmountCollectedTitle.setTextSize(15);
            txtPopDialogAmountCollected.setTextSize(15);
            txtPopDialogRemarksTitle.setTextSize(15);

            txtPopDialogAmountCollectedTitle.setTextColor(getResources().getColor(R.color.black));
            txtPopDialogAmountCollected.setTextColor(getResources().getColor(R.color.black));
            txtPopDialogRemarksTitle.setTextColor(getResources().getColor(R.color.black));
            btnCancelDialog.setTextColor(getResources().getColor(R.color.maroon));
            btnProceed.setBackgroundResource(R.drawable.btn_maroon_10_dp);
            btnCancel.setTextColor(getResources().getColor(R.color.black));
            layoutTitleHolder.setBackgroundResource(R.drawable.pop_up_title_holder_maroon);

            // validateInputs requires an amount for Updated, so whenever a date is set the second
            // branch runs.
            if(p2pDate.isEmpty()){

                txtPopDialogAmountCollected.setTextSize(15);

                txtPopDialogAmountCollected.setText("Updated Payment: " + amountCollected);
                // Two notification texts for Updated, one without and one with a promise to pay,
                // chosen by whether a date was entered.
                notification_message = "is done with the collection process and has officially declared the collection as UPDATED PAYMENT WITH NO PTP for the account of";
                txtPopDialogTitle.setText("Updated Payment Account Confirmation");

            } else if (!amountCollected.isEmpty()){

                txtPopDialogAmountCollected.setText("Updated Payment: " + amountCollected + "\nPromise to Pay Date: " + p2pDate + "\nPromise to Pay Amount: " + p2pAmount);
                notification_message = "is done with the collection process and has officially declared the collection as UPDATED PAYMENT WITH PTP for the account of";
                txtPopDialogTitle.setText("Updated Payment Account Confirmation");

            }

            txtPopDialogRemarks.setText(remarks);

            dialog.show();

            // The status fields are set after the dialog is shown but before Proceed can be
            // tapped, so the submit always sees them.
            postTaskStatus = "Updated";
            postTaskAccountStatus = "Updated";
            history_status = "Updated";


        } else if (collection_status.equals("Partial")){

            txtPopDialogAmountCollectedTitle.setVisibility(View.GONE);

            txtPopDialogAmountCollectedTitle.setTextSize(15);
            txtPopDialogAmountCollected.setTextSize(15);
            txtPopDialogRemarksTitle.setTextSize(15);

            txtPopDialogAmountCollectedTitle.setTextColor(getResources().getColor(R.color.black));
            txtPopDialogAmountCollected.setTextColor(getResources().getColor(R.color.black));
            txtPopDialogRemarksTitle.setTextColor(getResources().getColor(R.color.black));
            btnCancelDialog.setTextColor(getResources().getColor(R.color.maroon));
            btnProceed.setBackgroundResource(R.drawable.btn_maroon_10_dp);
            btnCancel.setTextColor(getResources().getColor(R.color.black));
            layoutTitleHolder.setBackgroundResource(R.drawable.pop_up_title_holder_maroon);

            // As with Updated, Partial requires an amount, so a set date always leads to the
            // second branch.
            if(p2pDate.isEmpty()){

                txtPopDialogAmountCollected.setTextSize(15);

                txtPopDialogAmountCollected.setText("Partial Payment: " + amountCollected);
                notification_message = "is done with the collection process and has officially declared the collection as PARTIAL PAYMENT WITH NO PTP for the account of";
                txtPopDialogTitle.setText("Partial Payment Account Confirmation");

            } else if (!amountCollected.isEmpty()){

                txtPopDialogAmountCollected.setText("Partial Payment: " + amountCollected + "\nPromise to Pay Date: " + p2pDate + "\nPromise to Pay Amount: " + p2pAmount);
                notification_message = "is done with the collection process and has officially declared the collection as PARTIAL PAYMENT WITH PTP for the account of";
                txtPopDialogTitle.setText("Partial Payment Account Confirmation");

            }

            txtPopDialogRemarks.setText(remarks);

            dialog.show();

            postTaskStatus = "Partial";
            postTaskAccountStatus = "Partial";
            history_status = "Partial";

        } else if (collection_status.equals("Unpaid")){

            txtPopDialogAmountCollectedTitle.setVisibility(View.GONE);

            txtPopDialogAmountCollectedTitle.setTextSize(15);
            txtPopDialogAmountCollected.setTextSize(15);
            txtPopDialogRemarksTitle.setTextSize(15);

            txtPopDialogAmountCollectedTitle.setTextColor(getResources().getColor(R.color.black));
            txtPopDialogAmountCollected.setTextColor(getResources().getColor(R.color.black));
            txtPopDialogRemarksTitle.setTextColor(getResources().getColor(R.color.black));
            btnCancelDialog.setTextColor(getResources().getColor(R.color.maroon));
            btnProceed.setBackgroundResource(R.drawable.btn_maroon_10_dp);
            btnCancel.setTextColor(getResources().getColor(R.color.black));
            layoutTitleHolder.setBackgroundResource(R.drawable.pop_up_title_holder_maroon);
            // Unpaid does not require an amount, so three cases arise: no date, a date with an
            // amount (titled PTP), and a date without one.
            if(p2pDate.isEmpty()){

                txtPopDialogAmountCollected.setTextSize(15);

                txtPopDialogAmountCollected.setText("No collections or PTP.");
                notification_message = "is done with the collection process and has officially declared the collection as UNPAID for the account of";
                txtPopDialogTitle.setText("Unpaid Account Confirmation");

            } else if (!amountCollected.isEmpty()){

                // With both a date and an amount the summary lists the amount as "Partial
                // Payment", but the posted status stays "Unpaid".
                txtPopDialogAmountCollected.setText("Partial Payment: " + amountCollected + "\nPromise to Pay Date: " + p2pDate + "\nPromise to Pay Amount: " + p2pAmount);
                notification_message = "is done with the collection process and has officially declared the collection as PTP for the account of";
                txtPopDialogTitle.setText("PTP Account Confirmation");

            } else {

                txtPopDialogAmountCollected.setTextSize(15);

                // A date without an amount shows 0 as the payment; submitCollectionReport also
                // sends "0" for the empty amount.
                txtPopDialogAmountCollected.setText("Partial Payment: 0" + "\nPromise to Pay Date: " + p2pDate + "\nPromise to Pay Amount: " + p2pAmount);
                notification_message = "is done with the collection process and has officially declared the collection as UNPAID for the account of";
                txtPopDialogTitle.setText("Unpaid Account Confirmation");

            }

            txtPopDialogRemarks.setText(remarks);

            dialog.show();

            postTaskStatus = "Unpaid";
            postTaskAccountStatus = "Unpaid";
            history_status = "Unpaid";

        } else if (collection_status.equals("Repo")){

            txtPopDialogAmountCollectedTitle.setVisibility(View.VISIBLE);

            txtPopDialogAmountCollectedTitle.setTextColor(getResources().getColor(R.color.main_color));
            txtPopDialogAmountCollected.setTextColor(getResources().getColor(R.color.main_color));
            txtPopDialogRemarksTitle.setTextColor(getResources().getColor(R.color.main_color));
            btnCancelDialog.setTextColor(getResources().getColor(R.color.main_color));
            btnProceed.setBackgroundResource(R.drawable.btn_main_color_10_dp);
            btnCancel.setTextColor(getResources().getColor(R.color.maroon));
            layoutTitleHolder.setBackgroundResource(R.drawable.pop_up_title_holder);

            txtPopDialogAmountCollectedTitle.setTextSize(20);
            txtPopDialogAmountCollected.setTextSize(20);
            txtPopDialogRemarksTitle.setTextSize(15);

            txtPopDialogTitle.setText("VS/Repo Account Confirmation");
            txtPopDialogAmountCollectedTitle.setText("VS/Repo");
            // Repo shows only the "VS/Repo" title and the remarks; the amount line is left empty.
            txtPopDialogAmountCollected.setText("");
            txtPopDialogRemarks.setText(remarks);

            dialog.show();

            postTaskStatus = "Repo";
            postTaskAccountStatus = "Repo";
            history_status = "Repo";
            notification_message = "is done with the collection process and has officially declared the collection as VOLUNTARY SURRENDER/REPO for the account of";

        }

        // setOnClickListener replaces the earlier listener, so rebinding on each call does not
        // stack handlers.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();

            }
        });

        btnCancelDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();

            }
        });

        btnProceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog stays open while the request runs; a successful submit finishes the
                // activity, and a failure leaves the dialog in place for another try.
                submitCollectionReport();

            }
        });

    }

    /**
     * Refuses to send while a recording is active. It then collects the inputs, cached location
     * values, the saved photo and this task's newest recording, and posts them to
     * API.task_status_done. On success it deletes the sent audio, clears the task from every
     * preference file and opens HomeActivity.
     */
    private void submitCollectionReport() {
        // Check if recording is in progress
        if (isRecording) {
            // isRecording also stays true in the force-stopped state, so the user must confirm a
            // reason through the stop dialog first.
            new AlertDialog.Builder(this)
                    .setTitle("Recording in Progress")
                    .setMessage("Please stop the recording before submitting the report.")
                    .setPositiveButton("OK", null)
                    .show();
            return; // Prevent submission until recording is stopped
        }


        // A new ProgressDialog replaces the field's earlier instance, and the response callbacks
        // dismiss this new one through the field.
        progressDialog = new ProgressDialog(TaskActivity.this);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // This local shadows the field of the same name; both open the same "location" file.
        SharedPreferences locationPref = getSharedPreferences("location", Context.MODE_PRIVATE);
        String underSurveillance = locationPref.getString("under_surveilance", "0");  // Default to "0"
        String latitude = locationPref.getString("latitude", "0");  // Default to "0"
        String longitude = locationPref.getString("longitude", "0");  // Default to "0"
        String speed = locationPref.getString("speed", "0");  // Default to "0"
        // The location values are read here, when submit is pressed, and captured as locals, so a
        // later location update does not change the request.
        String location_status = locationPref.getString("locationStatus", "1");

        postTaskRemarks = edtInputRemarks.getText().toString().trim();

        // If postTaskAmountCollected is empty, set it to "0"
        postTaskAmountCollected = edtInputPaidAmount.getText().toString().trim();
        // Empty becomes "0", so the server always receives a number for the amount, even for Repo
        // or for Unpaid without a payment.
        if (TextUtils.isEmpty(postTaskAmountCollected)) {
            postTaskAmountCollected = "0";
        }

        // The date is not defaulted, so an empty date is sent as "".
        postTaskP2P = edtInputDate.getText().toString().trim();

        // If postTaskP2PAmount is empty, set it to "0"
        postTaskP2PAmount = edtInputPTPAmount.getText().toString().trim();
        if (TextUtils.isEmpty(postTaskP2PAmount)) {
            postTaskP2PAmount = "0";
        }

        // Stays null when overlayed_image.jpg is absent, and is then sent as "".
        String task_image = null;


        // The saved file is sent, not the bitmap field, so a photo restored from disk after a
        // relaunch is still submitted.
        File imageFile = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "overlayed_image.jpg");

        if (imageFile.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
            // The saved JPEG is decoded and re-encoded at quality 100 before Base64, so the
            // uploaded size depends on that re-encoding, not on the file size.
            task_image = convertBitmapToBase64(bitmap);
        }

        Log.d("taskImage",String.valueOf(task_image));

        // Only a recording for this task counts: an .aac in Music/Recordings whose name contains
        // the current task id.
        File audioFile = getLatestRecordingFile();

        if (audioFile == null) {
            // The progress dialog is closed before the alert, so the screen is not left blocked.
            progressDialog.dismiss();
            new AlertDialog.Builder(this)
                    .setTitle("Recording Required")
                    .setMessage("Please record an audio before submitting the report.")
                    .setPositiveButton("OK", null)
                    .setCancelable(true)
                    .show();
            return; // Stop submission if no valid audio file
        }

        // Encode the audio file for upload
        String task_audio = convertFileToBase64(audioFile);

        // convertFileToBase64 returns null on a read error, and getParams then sends "" for the
        // audio.
        Log.d("taskAudio",String.valueOf(task_audio));

        // An effectively-final copy, so that getParams, which Volley calls later on its own thread,
        // can capture it.
        String finalTask_image = task_image;

        StringRequest stringRequest = new StringRequest(Request.Method.POST, API.task_status_done,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            boolean success = jsonObject.getBoolean("success");
                            // When "success" is false, or the key is missing, the dialog closes
                            // with "Please Try Again".
                            if (success) {
                                // The stored task id is read again just before it is cleared
                                // below.
                                taskID = userPref.getString("taskID","");

                                // Only the submitted file is deleted; other recordings stay until
                                // clearAllRecordings runs for the next task.
                                if (audioFile != null && audioFile.exists()) {
                                    if (audioFile.delete()) {
                                        Log.d("TaskActivity", "Deleted audio file: " + audioFile.getAbsolutePath());
                                    } else {
                                        Log.e("TaskActivity", "Failed to delete audio file: " + audioFile.getAbsolutePath());
                                    }
                                }

                                // Clearing the task id and onGoingTask lets sendLocationToDatabase
                                // send task id "0" from now on.
                                SharedPreferences.Editor editor = userPref.edit();
                                editor.putString("taskID", "");
                                editor.putBoolean("onGoingTask", false);
                                editor.apply();

                                SharedPreferences sharedPreferences = getSharedPreferences("location", MODE_PRIVATE);
                                SharedPreferences.Editor locationEditor = sharedPreferences.edit();
                                // Surveillance goes back to "0" and location status to "1" in the
                                // shared "location" file.
                                locationEditor.putString("under_surveilance", "0");
                                locationEditor.putString("locationStatus", "1");
                                locationEditor.apply();

                                SharedPreferences imagePref = getSharedPreferences("image_pref", MODE_PRIVATE);
                                SharedPreferences.Editor imagePrefEditor = imagePref.edit();
                                // The photo file itself stays on disk; with the flag false,
                                // loadSavedImage ignores it and validateInputs treats the next
                                // task as having no photo.
                                imagePrefEditor.putBoolean("shouldLoadImage", false);
                                imagePrefEditor.apply();

                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }

                                Intent intent = new Intent(TaskActivity.this, HomeActivity.class);


                                // Removes every cached account field, so a later screen cannot
                                // show this borrower's details.
                                SharedPreferences.Editor borrowerAccountEditor = borrowerAccountSharedPref.edit();
                                borrowerAccountEditor.clear();
                                borrowerAccountEditor.apply();



                                startActivity(intent); //go to next activity
                                // HomeActivity is started first; finishAffinity then closes this
                                // activity and the others below it with the same affinity.
                                finishAffinity();
                            } else {
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                Toast.makeText(TaskActivity.this, "Please Try Again", Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            Toast.makeText(TaskActivity.this, "Please Try Again", Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // Covers timeouts and HTTP errors; the confirmation dialog stays open for
                        // another try.
                        Toast.makeText(TaskActivity.this, "Error in Connection", Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<>();
                // taskID is the field's value when the body is built; task_remarks and
                // collector_remarks carry the same text.
                params.put("task_id", taskID);
                params.put("task_remarks", postTaskRemarks);
                // postTaskStatus, postTaskAccountStatus and history_status always hold the same
                // value, the one confirmationDialog set.
                params.put("task_status", postTaskStatus);
                params.put("collector_remarks", postTaskRemarks);
                params.put("amount_collected", postTaskAmountCollected);
                params.put("p2p_date", postTaskP2P);
                params.put("ptp_amount", postTaskP2PAmount);
                params.put("account_status", postTaskAccountStatus);
                params.put("history_status", history_status);
                params.put("notification_message", notification_message);
                params.put("latitude", latitude);
                params.put("longitude", longitude);
                params.put("speed", speed);
                params.put("under_surveilance", underSurveillance);
                params.put("location_status", location_status);
                params.put("task_image", finalTask_image != null ? finalTask_image : "");
                params.put("task_audio", task_audio != null ? task_audio : "");
                // The field's value at send time; it is "" when no stop reason was confirmed or
                // picked in this activity instance.
                params.put("task_audio_remarks", selectedReason);
                return params;
            }

            public Map<String, String> getHeaders() throws AuthFailureError {
                String token = userPref.getString("token", "");
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }
        };

        // A 60,000 ms timeout allows for the large Base64 body. With Volley's default of one retry
        // and a backoff multiplier of 1, a timed-out first attempt is retried with a 120,000 ms
        // timeout.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                60000, // Timeout of 60 seconds
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        singletonQueue.add(stringRequest);
    }

    /**
     * Reads the whole file into memory in 1024-byte chunks and returns it as Base64.DEFAULT, which
     * wraps lines every 76 characters; a 1,000,000-byte file becomes about 1,333,336 characters
     * plus line breaks. It returns null on IOException.
     */
    private String convertFileToBase64(File file) {
        try {
            FileInputStream fileInputStream = new FileInputStream(file);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = fileInputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, bytesRead);
            }
            fileInputStream.close();
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            return Base64.encodeToString(byteArray, Base64.DEFAULT);
        } catch (IOException e) {
            Log.e("TaskActivity", "Error converting audio file to Base64", e);
            // Callers treat null as having no audio content and send "" in its place.
            return null;
        }
    }


    // Method to find the latest recording file for the current task in the Recordings folder
    private File getLatestRecordingFile() {
        // Looks only at .aac files in Music/Recordings whose names contain the current task id and
        // returns the newest of them. It returns null when the folder, a matching file or the task
        // id is missing, or when anything throws.
        try {
            File taskDir = new File(getExternalFilesDir(Environment.DIRECTORY_MUSIC), "Recordings");
            if (!taskDir.exists()) {
                Log.d("AudioFileCheck", "Recording folder does not exist.");
                return null;
            }

            File[] files = taskDir.listFiles((dir, name) -> name.endsWith(".aac"));
            if (files == null || files.length == 0) {
                Log.d("AudioFileCheck", "No .aac files found in the Recordings folder.");
                return null;
            }

            File latestFile = null;
            // Starting from 0, a file whose lastModified reads as 0 is never picked.
            long latestModified = 0;

            // Get the current task ID
            String currentTaskID = userPref.getString("taskID", "");
            Log.d("AudioFileCheck", "Current Task ID: " + currentTaskID);

            for (File file : files) {
                Log.d("AudioFileCheck", "Found file: " + file.getName());
                // Check if the file name contains the current task ID
                if (!currentTaskID.isEmpty() && file.getName().contains(currentTaskID)) {
                    Log.d("AudioFileCheck", "Matched with TaskID: " + file.getName());
                    // The name test above is a substring match on the task id text, and this
                    // comparison keeps the most recent of the matching files.
                    if (file.lastModified() > latestModified) {
                        latestModified = file.lastModified();
                        latestFile = file;
                    }
                }
            }

            if (latestFile != null) {
                Log.d("AudioFileCheck", "Returning latest matching file: " + latestFile.getAbsolutePath());
            } else {
                Log.d("AudioFileCheck", "No matching file found for taskID: " + currentTaskID);
            }

            // null here makes submitCollectionReport show "Recording Required" and stop.
            return latestFile;
        } catch (Exception e) {
            Log.e("AudioFileCheck", "Error finding latest recording file", e);
            return null;
        }
    }

    /**
     * Posts the cached location with the surveillance flag and task id to API.locate_api, showing
     * the shared progress dialog until a response, an error or the 5 s timeout.
     */
    private void sendLocationToDatabase() {

        progressDialog.show();

        // The taskID field is overwritten: the stored id while a task is ongoing, otherwise "0".
        // The surveillance request that follows reads this same field.
        if (userPref.getBoolean("onGoingTask", false)) {
            taskID = userPref.getString("taskID","0");

        } else {
            taskID = "0";
        }

        Log.d("Location Submit", taskID);

        SharedPreferences locationPref = getSharedPreferences("location", Context.MODE_PRIVATE);

        // Read now and captured as locals, so the request sends these values even if "location"
        // changes before it goes out.
        String underSurveillance = locationPref.getString("under_surveilance", "0");  // Default to "0"
        String latitude = locationPref.getString("latitude", "0");  // Default to "0"
        String longitude = locationPref.getString("longitude", "0");  // Default to "0"
        String speed = locationPref.getString("speed", "0");  // Default to "0"
        String location_status = locationPref.getString("locationStatus", "1");


        StringRequest stringRequest = new StringRequest(Request.Method.POST, API.locate_api,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                       try {
                           // Any reply closes the dialog; the body is not parsed.
                           progressDialog.dismiss();

                           Log.e("Location Submit", "Latitude: " + latitude + " Longitude: " + longitude);
                       } catch (Error error) {
                           progressDialog.dismiss();
                           Log.e("Location Submit", "Error processing response", error);

                       }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error){
                        // With no retries, one timeout or failure closes the dialog and is only
                        // logged.
                        progressDialog.dismiss();

                        Log.e("Location Submit", "Error sending location. Attempt ", error);
                    }


                }){

            @Override
            public Priority getPriority(){
                // HIGH priority lets this request leave the shared queue ahead of NORMAL ones that
                // are waiting.
                return Priority.HIGH;
            }
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                String token = userPref.getString("token","");
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<>();
                params.put("latitude", latitude);
                params.put("longitude", longitude);
                params.put("speed", speed);
                params.put("task_id", taskID);
                params.put("under_surveilance", underSurveillance);
                params.put("location_status", location_status);
                return params;
            }
        };


        // 5000 ms timeout and 0 retries: a single attempt.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));
        singletonQueue.add(stringRequest);
    }

    /**
     * Shows the add-address dialog and binds its cancel and capture buttons; the submit button was
     * bound in init and is rebound after each capture.
     */
    private void addNewAddress(){

        newAddressDialog.show();

        btnCancelDialogNewAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same resets run again in the dismiss listener bound in init.
                edtCaptureNewAddress.setText("");
                edtCaptureNewAddress.setHint("Click button to get current location.");
                textInputBorrowerAddressCoordinates.setHint("Click button to get current location.");

                edtBorrowerAddressDescription.setText("");
                edtBorrowerAddressDescription.clearFocus();
                layoutBorrowerAddressDesc.clearFocus();

                // cancel already dismisses the dialog, so the dismiss call after it does nothing
                // more.
                newAddressDialog.cancel();
                newAddressDialog.dismiss();

            }
        });

        btnCaptureCoordinates.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textInputBorrowerAddressCoordinates.setHint(" ");
                // Reads the collector's current cached position; "0" is used for a coordinate that
                // has not been stored.
                captured_lat = locationPref.getString("latitude", "0");
                captured_long = locationPref.getString("longitude", "0");
                // The field shows longitude first: lat 14.6 and long 121.0 display as
                // "121.0,14.6". It only needs to be non-empty to pass validateNewAddress.
                edtCaptureNewAddress.setText(captured_long + "," + captured_lat);

                // Rebinds the submit button with this pair, so a submit sends the coordinates from
                // the most recent capture.
                addNewAddressRequest(captured_lat, captured_long);
            }
        });


    }

    /**
     * Checks the coordinates first and returns at the first empty field, so with both empty only
     * the coordinate error shows. Text made only of spaces counts as filled.
     */
    private boolean validateNewAddress() {

        String newCoordinates = edtCaptureNewAddress.getText().toString();
        String newAddressDescription = edtBorrowerAddressDescription.getText().toString();


        // Check for empty fields and set the error for TextInputLayout
        if (newCoordinates.isEmpty()) {
            textInputBorrowerAddressCoordinates.setErrorEnabled(true);
            textInputBorrowerAddressCoordinates.setError("Coordinates is Required");
            return false;
        } else if (newAddressDescription.isEmpty()) {
            layoutBorrowerAddressDesc.setErrorEnabled(true);
            layoutBorrowerAddressDesc.setError("Description is Required");
            return false;
        }



        return true;  // All fields are valid
    }

    /**
     * Replaces the submit listener of the new-address dialog; the two arguments are captured when
     * the listener is bound, so a submit sends the pair from the latest call.
     */
    private void addNewAddressRequest(String captured_lat, String captured_long){

        btnSubmitNewAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(validateNewAddress()){
                    // account_id falls back to "0" when the account cache has been cleared.
                    String account_id =  borrowerAccountSharedPref.getString("account_id", "0");

                    StringRequest stringRequest = new StringRequest(Request.Method.POST, API.add_new_address,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {

                                    try {

                                        JSONObject jsonObject = new JSONObject(response);

                                        // A false "success" shows nothing; a missing key throws
                                        // JSONException and shows "Please Try Again".
                                        if (jsonObject.getBoolean("success")) {
                                            Toast.makeText(TaskActivity.this, "Successfully Added a New Address", Toast.LENGTH_SHORT).show();

                                        }
                                    } catch (JSONException e) {
                                        Toast.makeText(TaskActivity.this, "Please Try Again", Toast.LENGTH_SHORT).show();
                                        e.printStackTrace();
                                    }

                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {

                                    Toast.makeText(TaskActivity.this, "Error in Connection", Toast.LENGTH_SHORT).show();
                                    error.printStackTrace();
                                }
                            }) {
                        @Override
                        protected Map<String, String> getParams() throws AuthFailureError {

                            HashMap<String, String> params = new HashMap<>();
                            params.put("account_id", account_id);
                            params.put("latitude", captured_lat);
                            params.put("longitude", captured_long);
                            // The description is read when the body is built, so an edit made
                            // after tapping submit but before sending is still included.
                            params.put("title", edtBorrowerAddressDescription.getText().toString());

                            return params;
                        }

                        public Map<String, String> getHeaders() throws AuthFailureError {
                            String token = userPref.getString("token", "");
                            HashMap<String, String> headers = new HashMap<>();
                            headers.put("Authorization", "Bearer " + token);
                            return headers;
                        }

                    };

                    singletonQueue.add(stringRequest);


                }


            }
        });

    }

    private void updateNewAddress(String selectedAddressStatus){
        // The button keeps its listener when the spinner goes back to "no_input"; send nothing then.
        if (selectedAddressStatus.equals("no_input")) return;

        // account_id falls back to "0", as in the new-address request.
        String account_id =  borrowerAccountSharedPref.getString("account_id", "0");

        StringRequest stringRequest = new StringRequest(Request.Method.POST, API.update_current_address,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {

                            JSONObject jsonObject = new JSONObject(response);

                            // Both outcomes show a success message, with different wording for
                            // "update" true and false; only a missing key or bad JSON shows
                            // "Please Try Again".
                            if (jsonObject.getBoolean("update")) {
                                Toast.makeText(TaskActivity.this, "Successfully Updated the Address", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(TaskActivity.this, "Successfully Saved and Updated the Tagging Address", Toast.LENGTH_SHORT).show();

                            }
                        } catch (JSONException e) {
                            Toast.makeText(TaskActivity.this, "Please Try Again", Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        Toast.makeText(TaskActivity.this, "Error in Connection", Toast.LENGTH_SHORT).show();
                        error.printStackTrace();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<>();
                params.put("account_id", account_id);
                params.put("status", selectedAddressStatus);

                return params;
            }

            public Map<String, String> getHeaders() throws AuthFailureError {
                String token = userPref.getString("token", "");
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }

        };

        singletonQueue.add(stringRequest);

    }


    @Override
    protected void onResume() {
        // Runs after onCreate and after each return to the foreground. It restarts both loops and
        // rebuilds the recording UI from the "user" preferences and the running-service check.
        super.onResume();
        // onPause stopped the distance loop and the notification poll; one of each runs again
        // from here.
        stopDistanceUpdates();
        // On the first resume after onCreate, the posts from onCreate have not run yet; removing
        // them first leaves one run of each loop instead of two.
        distanceUpdateHandler.post(distanceUpdateRunnable);
        checkNotificationHandler.removeCallbacks(checkNotificationRunnable);
        checkNotificationHandler.post(checkNotificationRunnable);

        // Check recording state on resume
        boolean wasRecording = userPref.getBoolean("isRecording", false);
        // RecordingService can keep running after the activity goes away, and the saved flag can
        // outlive the service, so both are checked.
        boolean serviceRunning = isServiceRunning(RecordingService.class);

        Log.d("TaskActivity", "onResume - isRecordingPref: " + wasRecording + ", serviceRunning: " + serviceRunning);

        // Three cases: flag set and service running resumes the live UI; flag set and service gone
        // shows the force-stopped UI; flag clear shows idle.
        if (wasRecording) {
            isRecording = true;
            if (serviceRunning) {
                setRecordingUIState(); // Service is running, full recording state
            } else {
                // The stop icon stays, so tapping record opens the stop dialog and a reason must
                // be picked before submitting.
                setForceStoppedUIState(); // Set UI to show stopped state
            }
        } else {
            isRecording = false;
            setIdleUIState(); // No recording in progress
        }
    }

    private void setRecordingUIState() {
        // Resynchronizes the counter with the wall clock. Example: a start stored 95,000 ms ago
        // gives seconds = 95, and the next tick shows "01:35".
        long startTime = userPref.getLong("recordingStartTime", 0);
        if (startTime > 0) {
            long elapsed = System.currentTimeMillis() - startTime;
            seconds = (int) (elapsed / 1000); // Convert to seconds for timer
            // onPause removed the tick while recording, so posting here does not double the timer.
            timerHandler.post(timerRunnable);
        }
        visualizerBar.startAnimating();
        recordButton.setImageResource(R.drawable.stop_off_icon);

        recordingTimer.setTextColor(getResources().getColor(R.color.red, null));

        RelativeLayout recordingRemarksLayout = findViewById(R.id.RecordingRemarksLayout);
        Spinner reasonSpinner = findViewById(R.id.reason_spinner);

        // An adapter is missing only when this activity instance never set one, such as after a
        // relaunch; a listener is then also bound that saves each real pick into selectedReason.
        if (reasonSpinner.getAdapter() == null) {
            ArrayAdapter<String> recordRemarksAdapter = new ArrayAdapter<>(
                    this,
                    android.R.layout.simple_spinner_item,
                    new String[]{"Select a Recording Remarks", "End Conversation", "Borrower not around", "Borrower declined recording"}
            );
            recordRemarksAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            reasonSpinner.setAdapter(recordRemarksAdapter);
            reasonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String selected = parent.getItemAtPosition(position).toString();
                    // The prompt entry is ignored, so selectedReason keeps its last real value.
                    if (!selected.equals("Select a Recording Remarks")) {
                        selectedReason = selected;
                        Log.d("TaskActivity", "Spinner selected: " + selectedReason);
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });
            recordRemarksAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            reasonSpinner.setAdapter(recordRemarksAdapter);
        }

        // The spinner returns to the prompt, so showStopRecordingDialog asks for a reason again
        // even if selectedReason already holds one.
        reasonSpinner.setSelection(0);
        recordingRemarksLayout.setVisibility(View.VISIBLE);
    }

    private void setIdleUIState() {
        // Only the views are reset; the timer Runnable and RecordingService are left untouched.
        visualizerBar.stopAnimating();
        recordButton.setImageResource(R.drawable.mic_on_icon);
        recordingTimer.setTextColor(getResources().getColor(R.color.text_color_heavy_bold, null));

        recordingTimer.setText("00:00");
    }

    /**
     * Used when the saved flag says a recording was active but RecordingService is not running. It
     * freezes the timer at the elapsed time and keeps the stop icon so the stop dialog can be
     * reached.
     */
    private void setForceStoppedUIState() {
        // Stop the ongoing UI indicators
        visualizerBar.stopAnimating();
        recordButton.setImageResource(R.drawable.stop_off_icon);
        recordingTimer.setTextColor(getResources().getColor(R.color.red, null));

        // Stop the timer runnable if it is currently running
        timerHandler.removeCallbacks(timerRunnable);

        // Retrieve the recording start time from preferences
        long startTime = userPref.getLong("recordingStartTime", 0);
        if (startTime > 0) {
            // Calculate the total elapsed time since the recording started
            long elapsed = System.currentTimeMillis() - startTime;
            // Minutes are not capped at 59. Example: 3,725,000 ms gives 3725 s, which is 62
            // minutes and 5 seconds, shown as "62:05".
            int seconds = (int) (elapsed / 1000);
            int minutes = seconds / 60;
            seconds = seconds % 60;

            // Display the elapsed time in the recordingTimer TextView
            String formattedTime = String.format("%02d:%02d", minutes, seconds);
            recordingTimer.setText(formattedTime);
        } else {
            // If no start time is found, simply reset the timer text
            recordingTimer.setText("00:00");
        }

        // Show the UI elements that allow the user to select a recording reason
        RelativeLayout recordingRemarksLayout = findViewById(R.id.RecordingRemarksLayout);
        Spinner reasonSpinner = findViewById(R.id.reason_spinner);

        // Populate the spinner with reason options if it hasn't been set up yet
        if (reasonSpinner.getAdapter() == null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(
                    this,
                    android.R.layout.simple_spinner_item,
                    new String[]{"Select a Recording Remarks", "End Conversation", "Borrower not around", "Borrower declined recording"}
            );
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            reasonSpinner.setAdapter(adapter);

            // Capture the selected reason
            reasonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String selected = parent.getItemAtPosition(position).toString();
                    if (!selected.equals("Select a Recording Remarks")) {
                        selectedReason = selected;
                        Log.d("TaskActivity", "Spinner selected: " + selectedReason);
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });
        }

        reasonSpinner.setSelection(0);
        recordingRemarksLayout.setVisibility(View.VISIBLE);
        // Keeps submit blocked until the stop dialog runs stopRecordingUI, which clears the flag
        // and the stored start time.
        isRecording = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both loops stop while the activity is not in the foreground; onResume posts them again.
        stopDistanceUpdates();
        // The 30-minute notification poll is removed here; onResume starts it again.
        checkNotificationHandler.removeCallbacks(checkNotificationRunnable);
        // Only the tick and the animation pause; RecordingService keeps running, and
        // setRecordingUIState restarts the tick from the stored start time.
        if (isRecording) {
            visualizerBar.stopAnimating();
            timerHandler.removeCallbacks(timerRunnable);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending Runnable and message on these two handlers.
        distanceUpdateHandler.removeCallbacksAndMessages(null);
        checkNotificationHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Runs once right away from onCreate and from each onResume, then every 1,800,000 ms (30 min).
     */
    private final Runnable checkNotificationRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs the check before scheduling the next one, so each post gives one immediate
            // check and then one every 30 minutes while the activity is resumed.
            checkNotification();
            // Schedule the next check after 30 minutes (1800000 milliseconds)
            checkNotificationHandler.postDelayed(this, 1800000);
        }
    };

    /**
     * GETs the unread-notification state and shows or hides the indicator dot. The request is
     * authenticated with the stored bearer token, and errors are only printed.
     */
    private void checkNotification() {

        StringRequest stringRequest = new StringRequest(Request.Method.GET, API.check_notification,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // The flag is read before "success" is checked, so a reply without it
                            // throws JSONException and leaves the indicator unchanged even when
                            // "success" is false.
                            boolean hasUnreadNotifications = jsonObject.getBoolean("hasUnreadNotifications");

                            // When "success" is false, the indicator keeps its current visibility.
                            if (jsonObject.getBoolean("success")) {
                                if (hasUnreadNotifications) {
                                    notificationIndicator.setVisibility(View.VISIBLE);
                                } else {
                                    // INVISIBLE hides the dot but keeps its space in the layout,
                                    // so the layout does not shift.
                                    notificationIndicator.setVisibility(View.INVISIBLE);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                    }
                }) {
            public Map<String, String> getHeaders() throws AuthFailureError {
                String token = userPref.getString("token", "");
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }
        };

        // A 10,000 ms timeout with Volley's default one retry; a failed poll waits 30 minutes for
        // the next one.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,  // 10 seconds timeout
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        singletonQueue.add(stringRequest);
    }
}
