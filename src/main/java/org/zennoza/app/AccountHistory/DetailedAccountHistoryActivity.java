/*
 * Shows the full record of one account. On creation it reads the selected account id from the
 * "user" preferences and binds the views. It then posts one request whose JSON reply fills the
 * borrower, promise-to-pay, remarks and start/end-date fields. The same reply's history array
 * becomes one inflated card per entry, stacked in the history container under a status sentence
 * from getStatusText. The on-screen back button and the system back action both remove the stored
 * account id before finishing. The views must be bound before fetchBorrower runs, because its
 * response handler writes to every field.
 */
package org.zennoza.app.AccountHistory;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.zennoza.app.Constants.API;
import org.zennoza.app.R;
import org.zennoza.app.VolleySingleton;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailedAccountHistoryActivity extends AppCompatActivity {

    /**
     * Text fields filled once from the accounts object in the reply; the two date fields are
     * filled from the first and last process records instead.
     */
    private TextView borrowerName, borrowerAddress, collectorAcceptedDate, collectorDoneDate, accountAmountCollected, accountPtpDate, accountPtpAmount, accountStatus, accountTeleRemarks, accountCollectorRemarks;

    private RequestQueue queue;

    /**
     * Read once in onCreate and sent unchanged as the account_id request parameter.
     */
    private String accountId;

    /**
     * Rows that wrap the promise-to-pay date and amount; they are hidden rather than left blank
     * when a value is absent or the account is closed.
     */
    private RelativeLayout layoutPtpDate, layoutPtpAmount;

    /**
     * Cards whose height is shrunk to a fixed 60sdp when the matching remarks are missing from the
     * reply.
     */
    private CardView teleRemarksContainer, collectorRemarksContainer;

    /**
     * Holds the selected account id and the bearer token; it is read again later, when Volley
     * builds the request headers.
     */
    private SharedPreferences userPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detailed_account_history);
        queue = VolleySingleton.getInstance(this).getRequestQueue();

        // Retrieve user preferences and account ID
        userPref = getSharedPreferences("user", MODE_PRIVATE);
        accountId = userPref.getString("selectedAccountId", "");

        ImageView btnAccountDetailedHistoryBack = findViewById(R.id.btnAccountDetailedHistoryBack);

        borrowerName = findViewById(R.id.NAME);
        borrowerAddress = findViewById(R.id.ADDRESS);
        collectorAcceptedDate = findViewById(R.id.txtStarted);
        collectorDoneDate = findViewById(R.id.txtEnded);
        accountAmountCollected = findViewById(R.id.txtAmountCollected);
        accountPtpDate = findViewById(R.id.txtPtpDate);
        accountPtpAmount = findViewById(R.id.txtPtpAmount);
        accountStatus = findViewById(R.id.txtAccountStatus);

        layoutPtpDate = findViewById(R.id.layoutPtpDate);
        layoutPtpAmount = findViewById(R.id.layoutPtpAmount);

        teleRemarksContainer = findViewById(R.id.teleRemarksContainer);
        accountTeleRemarks = findViewById(R.id.txtTeleHistoryRemarks);

        collectorRemarksContainer = findViewById(R.id.collectorRemarksContainer);
        accountCollectorRemarks = findViewById(R.id.txtCollectorHistoryRemarks);

        btnAccountDetailedHistoryBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing the key before finish keeps the id from staying in preferences after
                // this screen closes; the system back callback below does the same, so both exits
                // behave alike.
                SharedPreferences.Editor editor = userPref.edit();
                editor.remove("selectedAccountId");
                editor.apply();
                finish();
            }
        });

        // Created enabled and registered with this activity as lifecycle owner, so it replaces the
        // default back behaviour only for this screen.
        OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                SharedPreferences.Editor editor = userPref.edit();
                editor.remove("selectedAccountId");
                editor.apply();
                finish();
            }
        };

        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);

        // Called last so that every field above is bound before the response handler writes to it.
        fetchBorrower();
    }

    private void fetchBorrower() {
        // Posts account_id and expects a JSON object; a reply with success false changes no field
        // and shows no message.
        StringRequest request = new StringRequest(Request.Method.POST, API.specific_account_history,
                response -> runOnUiThread(() -> {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        boolean success = jsonObject.getBoolean("success");

                        if (success) {
                            // Each key is read with a throwing getter, so a missing accounts,
                            // account_process or account_histories ends in the JSONException toast
                            // below.
                            JSONObject accountObject = jsonObject.getJSONObject("accounts");
                            JSONObject processObject = jsonObject.getJSONObject("account_process");

                            JSONArray histories = jsonObject.getJSONArray("account_histories");
                            // The cards are added before the text fields are filled, so they
                            // remain even if a later read throws; each call appends cards without
                            // clearing the container.
                            historyCardView(histories);

                            borrowerName.setText(accountObject.getString("borrower_name"));
                            borrowerAddress.setText(accountObject.getString("address"));

                            // A missing key and a JSON null both show 0.
                            if(accountObject.has("amount_collected") && !accountObject.isNull("amount_collected")) {
                                String amountCollected = accountObject.getString("amount_collected");
                                accountAmountCollected.setText(amountCollected);
                            } else {
                                accountAmountCollected.setText("0");
                            }

                            String status = accountObject.getString("status");
                            accountStatus.setText(status);

                            // The match ignores case, so COMPLETED or Settled also hides both
                            // promise rows.
                            boolean isCompletedOrSettled = "completed".equalsIgnoreCase(status) || "settled".equalsIgnoreCase(status);

                            if (isCompletedOrSettled) {
                                layoutPtpDate.setVisibility(View.GONE);
                                layoutPtpAmount.setVisibility(View.GONE);
                            } else {
                                // Outside the closed states, a row is shown only when its value is
                                // present, non-null and non-empty; every other case sets GONE
                                // explicitly.
                                if (accountObject.has("p2p_date") && !accountObject.isNull("p2p_date")) {
                                    String ptpDate = accountObject.getString("p2p_date");
                                    if (!ptpDate.isEmpty()) {
                                        accountPtpDate.setText(ptpDate);
                                        layoutPtpDate.setVisibility(View.VISIBLE);
                                    } else {
                                        layoutPtpDate.setVisibility(View.GONE);
                                    }
                                } else {
                                    layoutPtpDate.setVisibility(View.GONE);
                                }

                                if (accountObject.has("p2p_amount") && !accountObject.isNull("p2p_amount")) {
                                    String ptpAmount = accountObject.getString("p2p_amount");
                                    if (!ptpAmount.isEmpty()) {
                                        accountPtpAmount.setText(ptpAmount);
                                        layoutPtpAmount.setVisibility(View.VISIBLE);
                                    } else {
                                        layoutPtpAmount.setVisibility(View.GONE);
                                    }
                                } else {
                                    layoutPtpAmount.setVisibility(View.GONE);
                                }
                            }

                            if (accountObject.has("tele_remarks") && !accountObject.isNull("tele_remarks")) {
                                String teleRemarks = accountObject.getString("tele_remarks");
                                accountTeleRemarks.setText(teleRemarks);

                                // setPadding takes pixels, so this gives 100px above and below the
                                // text whatever the screen density.
                                accountTeleRemarks.setPadding(20, 100, 20, 100);
                            } else {
                                accountTeleRemarks.setText("No Remarks");

                                // With no remarks, the card is shrunk to 60sdp and the placeholder
                                // is centred in it at 15sdp.
                                ViewGroup.LayoutParams layoutParams = teleRemarksContainer.getLayoutParams();
                                layoutParams.height = (int) getResources().getDimension(com.intuit.sdp.R.dimen._60sdp);
                                teleRemarksContainer.setLayoutParams(layoutParams);

                                float newTextSizePx = getResources().getDimension(com.intuit.sdp.R.dimen._15sdp);
                                // getDimension already returns pixels, so the unit must be PX; the
                                // default sp unit would scale the size a second time.
                                accountTeleRemarks.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSizePx);

                                accountTeleRemarks.setGravity(Gravity.CENTER);
                            }

                            // Same handling as the tele remarks, applied to the collector card.
                            if (accountObject.has("collector_remarks") && !accountObject.isNull("collector_remarks")) {
                                String collectorRemarks = accountObject.getString("collector_remarks");
                                accountCollectorRemarks.setText(collectorRemarks);

                                accountCollectorRemarks.setPadding(20, 100, 20, 100);
                            } else {
                                accountCollectorRemarks.setText("No Remarks");

                                ViewGroup.LayoutParams layoutParams = collectorRemarksContainer.getLayoutParams();
                                layoutParams.height = (int) getResources().getDimension(com.intuit.sdp.R.dimen._60sdp);
                                collectorRemarksContainer.setLayoutParams(layoutParams);

                                float newTextSizePx = getResources().getDimension(com.intuit.sdp.R.dimen._15sdp);
                                accountCollectorRemarks.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSizePx);

                                accountCollectorRemarks.setGravity(Gravity.CENTER);
                            }

                            // first_record is read before last_record, so a missing last_record
                            // still leaves the start date set, while a missing first_record leaves
                            // both dates unset.
                            JSONObject firstRecordObject = processObject.getJSONObject("first_record");
                            String dateStartedString = firstRecordObject.getString("created_at");
                            // The fraction of a second and the 'Z' are left unread, so the zone is
                            // set to UTC explicitly. The result is then shown in the device's
                            // default zone, as a 12-hour time with AM/PM.
                            SimpleDateFormat dateStartedFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
                            dateStartedFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                            Date startedDate = dateStartedFormat.parse(dateStartedString);
                            SimpleDateFormat startedDatelocalFormat = new SimpleDateFormat("MMMM dd, yyyy hh:mm a", Locale.ENGLISH);
                            startedDatelocalFormat.setTimeZone(TimeZone.getDefault());
                            // For example, 14:05:00 in the reply becomes 10:05 PM on a device set
                            // to UTC+8.
                            String dateStarted = startedDatelocalFormat.format(startedDate);
                            collectorAcceptedDate.setText(dateStarted);

                            // Parsed and shown the same way as the start date above.
                            JSONObject lastRecordObject = processObject.getJSONObject("last_record");
                            String dateDoneString = lastRecordObject.getString("created_at");
                            SimpleDateFormat dateDoneFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
                            dateDoneFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                            Date doneDate = dateDoneFormat.parse(dateDoneString);
                            SimpleDateFormat doneDatelocalFormat = new SimpleDateFormat("MMMM dd, yyyy hh:mm a", Locale.ENGLISH);
                            doneDatelocalFormat.setTimeZone(TimeZone.getDefault());
                            String dateDone = doneDatelocalFormat.format(doneDate);
                            collectorDoneDate.setText(dateDone);
                        }
                    } catch (JSONException e) {
                        // Fields set before the failing read keep their values; the toast is the
                        // only sign of the failure.
                        Toast.makeText(this, "Please Try Again", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    } catch (ParseException e) {
                        // Raised when a created_at value does not begin with the expected
                        // date-time pattern.
                        Toast.makeText(this, "Date parsing error", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }), error -> {

            // Reached on network failures and error status codes; no field is changed.
            runOnUiThread(() -> Toast.makeText(this, "Error in Connection", Toast.LENGTH_SHORT).show());
            error.printStackTrace();
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // Sends the id captured in onCreate, read when Volley builds the request body.
                params.put("account_id", accountId);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The token is read from preferences each time the headers are built, not when the
                // request is created.
                String token = userPref.getString("token", "");
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }
        };

        // Add the request to the RequestQueue
        queue.add(request);
    }

    /**
     * Maps a lowercase status to the sentence shown on a history card. Matching is exact and
     * case-sensitive, so "Settled" or any unlisted value yields Unknown Status.
     */
    private String getStatusText(String originalStatus) {
        switch (originalStatus) {
            case "assigned":
                return "The Collection Has Been Assigned";
            case "accepted":
                return "You Accepted the Collection Task";
            case "unsettled":
                return "You Declared the Collection as Unsettled";
            case "incompleted":
                return "The Account has been Verified as Incomplete";
            case "settled":
                return "You Declared the Collection as Settled";
            case "completed":
                return "The Account has been Verified as Complete";
            default:
                return "Unknown Status";
        }
    }

    private void historyCardView(JSONArray histories) {
        LinearLayout parentLayout = findViewById(R.id.historyContainer);
        int marginBetweenCardViews = getResources().getDimensionPixelSize(com.intuit.sdp.R.dimen._20sdp);

        // This is -1 for an empty array; the loop then does not run and no cards are added.
        int lastItemIndex = histories.length() - 1;

        for (int i = 0; i < histories.length(); i++) {
            try {
                JSONObject historyObject = histories.getJSONObject(i);
                String status = historyObject.getString("status");

                // Each entry's time is parsed as UTC and shown in the device zone, in the same
                // 12-hour form as the start and end dates.
                String createdAt = historyObject.getString("created_at");
                SimpleDateFormat dateHistory = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
                dateHistory.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date dateHistoryParse = dateHistory.parse(createdAt);

                SimpleDateFormat dateHistorylocalFormat = new SimpleDateFormat("MMMM dd, yyyy hh:mm a", Locale.ENGLISH);
                dateHistorylocalFormat.setTimeZone(TimeZone.getDefault());

                String formattedHistoryDate = dateHistorylocalFormat.format(dateHistoryParse);

                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated with the container as parent so its layout params resolve, but not
                // attached; addView below attaches it once the margins are set.
                CardView cardView = (CardView) inflater.inflate(R.layout.account_detailed_history, parentLayout, false);

                TextView txtTitleHistory = cardView.findViewById(R.id.txtTitleHistory);
                TextView txtHistoryDate = cardView.findViewById(R.id.txtHistoryDate);

                txtTitleHistory.setText(getStatusText(status));
                txtHistoryDate.setText(formattedHistoryDate);

                // Every card is a fixed 60sdp tall and spans the container width, with 10sdp side
                // margins.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        getResources().getDimensionPixelSize(com.intuit.sdp.R.dimen._60sdp)
                );
                layoutParams.topMargin = (i > 0) ? marginBetweenCardViews : 0;
                layoutParams.leftMargin = getResources().getDimensionPixelSize(com.intuit.sdp.R.dimen._10sdp);
                layoutParams.rightMargin = getResources().getDimensionPixelSize(com.intuit.sdp.R.dimen._10sdp);
                cardView.setLayoutParams(layoutParams);

                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) cardView.getLayoutParams();
                marginLayoutParams.topMargin = getResources().getDimensionPixelSize(com.intuit.sdp.R.dimen._10sdp);

                // The last card gets 30sdp below it and every other card 8sdp.
                if(i == lastItemIndex) {
                    marginLayoutParams.bottomMargin = getResources().getDimensionPixelSize(com.intuit.sdp.R.dimen._30sdp);
                } else {
                    marginLayoutParams.bottomMargin = getResources().getDimensionPixelSize(com.intuit.sdp.R.dimen._8sdp);
                }

                cardView.setLayoutParams(marginLayoutParams);

                parentLayout.addView(cardView);
            } catch (JSONException | ParseException e) {
                // A malformed or undated entry is skipped and the remaining cards still render.
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads a space-separated date-time in the device zone and returns only the date part, in the
     * device locale. It returns the text Date format error when parsing fails; text after the
     * seconds is ignored.
     */
    private String formatDate(String dateString) {
        try {
            SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            originalFormat.setTimeZone(TimeZone.getDefault());
            Date date = originalFormat.parse(dateString);

            SimpleDateFormat newFormat = new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault());
            return newFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return "Date format error";
        }
    }
}
