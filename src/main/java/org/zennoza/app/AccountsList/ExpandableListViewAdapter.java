/*
 * Backs a two-level list in which each group row shows an account name, its distance and an entry
 * from teleNameList, and each child row shows one detail string for that account; only the last
 * child row of a group shows an action button. Tapping that button stores the group's name,
 * distance and task id in fields, then startTask posts them, with location values from the
 * "location" preferences, to the task-status endpoint under a bearer token. On success it marks
 * the task as ongoing, copies borrower and account fields into the "borrowerAccountTask"
 * preferences and opens TaskActivity; on any failure it dismisses the progress dialog and shows a
 * toast.
 */
package org.zennoza.app.AccountsList;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.zennoza.app.Constants.API;
import org.zennoza.app.R;
import org.zennoza.app.TaskActivity;
import org.zennoza.app.VolleySingleton;
import org.json.JSONException;
import org.json.JSONObject;

public class ExpandableListViewAdapter extends BaseExpandableListAdapter {

    private Context context;
    /**
     * accountList, distanceList and teleNameList are parallel lists indexed by group position,
     * while accountDetails and taskIdMap are keyed by the account name found at that position.
     */
    private List<String> accountList;
    private List<String> distanceList;
    private HashMap<String,List<String>> accountDetails;
    private HashMap<String,String> taskIdMap;
    private List<String> teleNameList;
    private RequestQueue singletonQueue;
    private ProgressDialog progressDialog;
    private SharedPreferences borrowerAccountTask;
    private SharedPreferences userPref,locationPref;

    /**
     * These hold the values of the most recent button tap; getParams and the success handler read
     * them later, when the request is built and when its response arrives.
     */
    private String borrowerFullName,borrowerDistance,taskID;

    /**
     * The lists and maps are kept as the given references, so changes the caller makes to them
     * show up here.
     */
    public ExpandableListViewAdapter(Context context, List<String> accountList,
                                     List<String> distanceList, HashMap<String,List<String>> accountDetails, HashMap<String,String> taskIdMap,List<String> teleNameList) {
        this.context = context;
        this.accountList = accountList;
        this.distanceList = distanceList;
        this.accountDetails = accountDetails;
        this.taskIdMap = taskIdMap;
        this.teleNameList = teleNameList;
    }

    @Override
    public int getGroupCount() {

        // The group count comes only from accountList, so distanceList and teleNameList need at
        // least as many entries, because getGroupView indexes them by the same position.
        return accountList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // An account name with no entry in accountDetails gives null from the map, and calling
        // size() on it throws a NullPointerException.
        return accountDetails.get(accountList.get(groupPosition)).size();
    }


    @Override
    public Object getGroup(int groupPosition) {
        return accountList.get(groupPosition);
    }


    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return accountDetails.get(accountList.get(groupPosition))
                .get(childPosition);
    }


    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions; hasStableIds returns false, so the list does not treat them as
        // lasting identities across data changes.
        return groupPosition;
    }


    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The child id is unique only within its group, for example the first child of every group
        // has id 0.
        return childPosition;
    }


    @Override
    public boolean hasStableIds() {
        return false;
    }


    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String accountName = (String) getGroup(groupPosition);
        String accountDistance = distanceList.get(groupPosition);
        String teleName = teleNameList.get(groupPosition);

        // Inflate the group row layout
        if (convertView == null) {
            // Inflation happens only when there is no recycled row to reuse, and it passes no
            // parent view.
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.account_list_group, null);
        }

        TextView accountNameTv = convertView.findViewById(R.id.accountNameTv);
        accountNameTv.setText(accountName);

        TextView distanceTv = convertView.findViewById(R.id.accountDistanceTv);
        // The distance string is shown as given with a unit appended, so "3.5" is displayed as
        // "3.5 KM".
        distanceTv.setText(accountDistance + " KM");

        TextView teleNameTv = convertView.findViewById(R.id.TeleNameTv);
        teleNameTv.setText(teleName);

        return convertView;
    }


    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final String accountDetails = (String) getChild(groupPosition, childPosition);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.account_list_group_child, null);
        }

        TextView accountDetailsTv = convertView.findViewById(R.id.accountDetailsTv);
        // Runs of two or more whitespace characters collapse to one space, so "Balance:   500"
        // shows as "Balance: 500"; a single tab or newline is left as is.
        accountDetailsTv.setText(accountDetails.replaceAll("\\s{2,}"," "));


        Button actionButton = convertView.findViewById(R.id.actionButton);
        // Visibility is set in both branches because rows are recycled; a reused view could
        // otherwise keep a visible button from an earlier last child.
        if (isLastChild) {
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    borrowerFullName = accountList.get(groupPosition);
                    borrowerDistance = distanceList.get(groupPosition);
                    // The task id is looked up by account name, so a name missing from taskIdMap
                    // leaves taskID null.
                    taskID = taskIdMap.get(borrowerFullName);

                    // These are stored in fields rather than locals because the success handler
                    // and getHeaders read them after this method returns.
                    userPref = context.getSharedPreferences("user",Context.MODE_PRIVATE);
                    locationPref = context.getSharedPreferences("location",Context.MODE_PRIVATE);

                    startTask();

                }
            });
        } else {
            actionButton.setVisibility(View.GONE);
        }

        return convertView;
    }

    private void startTask() {
        // The dialog cannot be cancelled by the user, so it stays up until the response or error
        // handler dismisses it.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Starting task, please wait...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // This local shadows the field of the same name but opens the same "location" file. The
        // values are read once here, so the request sends the location as it was when the task was
        // started. Missing keys default to "0", and location status defaults to "1".
        SharedPreferences locationPref = context.getSharedPreferences("location",Context.MODE_PRIVATE);
        final String underSurveilance = locationPref.getString("under_surveilance","0");
        final String latitude = locationPref.getString("latitude","0");
        final String longitude = locationPref.getString("longitude","0");
        final String speed = locationPref.getString("speed","0");
        final String location_status = locationPref.getString("locationStatus","1");


        StringRequest request = new StringRequest(Request.Method.POST, API.update_task_status, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A response without a "success" key throws JSONException and ends up in the
                    // catch block below.
                    if(jsonObject.getBoolean("success")){
                        JSONObject borrowerObj = jsonObject.getJSONObject("borrower");
                        JSONObject accountBorrower = jsonObject.getJSONObject("account");

                        // This address is read from the top level of the response, not from the
                        // borrower or account object.
                        String borrowerAccountAddress = jsonObject.getString("borrowerAccountAddress");
                        double itineraryLatitude = accountBorrower.getDouble("latitude");
                        double itineraryLongitude = accountBorrower.getDouble("longitude");




                        // Task state is written before the remaining fields are parsed, so if a
                        // later lookup or parse throws, taskID and the ongoing flag stay saved but
                        // TaskActivity is not opened.
                        SharedPreferences.Editor editorTask = userPref.edit();
                        editorTask.putString("taskID",taskID);
                        editorTask.putBoolean("onGoingTask",true);
                        editorTask.apply();

                        SharedPreferences.Editor location = locationPref.edit();
                        location.putString("locationStatus","1");
                        location.apply();




                        String pn_number = borrowerObj.getString("pn_number");

                        String ref_num = accountBorrower.getString("reference_number");
                        String borrowerName = borrowerObj.getString("borrower_name");
                        String borrowerAddress = borrowerObj.getString("address");
                        String borrowerPhoneNumber = borrowerObj.getString("phone_number");
                        String accountMonths = accountBorrower.getString("months");
                        String borrowerTerms = borrowerObj.getString("terms");
                        String borrowerMaturity = borrowerObj.getString("maturity");
                        String borrowerLoanType = borrowerObj.getString("loan_type");
                        String borrowerProductType = borrowerObj.getString("product_type");
                        String borrowerFirstDue = borrowerObj.getString("first_due");
                        String borrowerLastApplied = borrowerObj.getString("last_applied");
                        String borrowerLastPaymentDate = borrowerObj.getString("last_payment_date");
                        String accountPaidAmount = accountBorrower.getString("paid_balance");
                        String principalAmount = accountBorrower.getString("principal");
                        String amortizationAmount = accountBorrower.getString("amortization");
                        String overdueAmount = accountBorrower.getString("overdue");
                        String totalBalanceAmount = accountBorrower.getString("total_balance");
                        String teleRemarks = accountBorrower.getString("tele_remarks");
                        String account_id = accountBorrower.getString("id");




                        // Amounts arrive as strings and are parsed to double before formatting in
                        // the tl-PH currency style. A value that is not numeric throws
                        // NumberFormatException, which the catch below handles.
                        NumberFormat nf = NumberFormat.getCurrencyInstance(new Locale("tl","PH"));
                        String formattedPrincipal = nf.format(Double.parseDouble(principalAmount));
                        String formattedAmortization = nf.format(Double.parseDouble(amortizationAmount));
                        String formattedOverdue = nf.format(Double.parseDouble(overdueAmount));
                        String formattedTotalBalance = nf.format(Double.parseDouble(totalBalanceAmount));


                        // The paid amount is stored raw, but the other four amounts are stored
                        // only in their formatted forms.
                        borrowerAccountTask = context.getSharedPreferences("borrowerAccountTask",Context.MODE_PRIVATE);
                        SharedPreferences.Editor borrowerAccountTaskEditor = borrowerAccountTask.edit();
                        borrowerAccountTaskEditor.putString("pn_number",pn_number);
                        borrowerAccountTaskEditor.putString("ref_num",ref_num);
                        borrowerAccountTaskEditor.putString("account_id",account_id);
                        borrowerAccountTaskEditor.putString("borrowerName",borrowerName);
                        borrowerAccountTaskEditor.putString("borrowerAddress",borrowerAddress);
                        borrowerAccountTaskEditor.putString("borrowerPhoneNumber",borrowerPhoneNumber);
                        borrowerAccountTaskEditor.putString("accountMonths",accountMonths);
                        borrowerAccountTaskEditor.putString("borrowerTerms",borrowerTerms);
                        borrowerAccountTaskEditor.putString("borrowerMaturity",borrowerMaturity);
                        borrowerAccountTaskEditor.putString("borrowerLoanType",borrowerLoanType);
                        borrowerAccountTaskEditor.putString("borrowerProductType",borrowerProductType);
                        borrowerAccountTaskEditor.putString("borrowerFirstDue",borrowerFirstDue);
                        borrowerAccountTaskEditor.putString("borrowerLastApplied",borrowerLastApplied);
                        borrowerAccountTaskEditor.putString("borrowerLastPaymentDate",borrowerLastPaymentDate);
                        borrowerAccountTaskEditor.putString("accountPaidAmount",accountPaidAmount);
                        borrowerAccountTaskEditor.putString("formattedPrincipal",formattedPrincipal);
                        borrowerAccountTaskEditor.putString("formattedAmortization",formattedAmortization);
                        borrowerAccountTaskEditor.putString("formattedOverdue",formattedOverdue);
                        borrowerAccountTaskEditor.putString("formattedTotalBalance",formattedTotalBalance);
                        borrowerAccountTaskEditor.putString("tele_remarks",teleRemarks);

                        // The coordinates are narrowed to float because SharedPreferences has no
                        // method for storing a double, so digits beyond float precision are
                        // dropped.
                        borrowerAccountTaskEditor.putFloat("itineraryLatitude",(float) itineraryLatitude);
                        borrowerAccountTaskEditor.putFloat("itineraryLongitude",(float) itineraryLongitude);
                        borrowerAccountTaskEditor.putString("borrowerAccountAddress",borrowerAccountAddress);
                        borrowerAccountTaskEditor.apply();




                        // The activity is started before the dialog is dismissed; the isShowing
                        // check avoids dismissing a dialog that is already gone.
                        Intent intent = new Intent(context,TaskActivity.class);
                        context.startActivity(intent);
                        if(progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                    else {
                        // A response with success false closes the dialog and asks the user to
                        // retry without writing any preferences.
                        if(progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        Toast.makeText(context, "Please Try Again", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException | NumberFormatException e) {
                    if(progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Toast.makeText(context, "Please Try Again", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Called for network failures, timeouts after all retries, and error HTTP
                // statuses, as Volley reports them.
                if(progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Toast.makeText(context, "Error in Connection", Toast.LENGTH_SHORT).show();
                error.printStackTrace();
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String,String> params = new HashMap<>();
                params.put("task_id",taskID);
                params.put("distance_travelled",borrowerDistance);
                params.put("latitude",latitude);
                params.put("longitude",longitude);
                params.put("speed",speed);
                params.put("under_surveilance",underSurveilance);
                params.put("location_status",location_status);

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // If no token is stored, the header is sent as "Bearer " followed by an empty
                // string.
                String token = userPref.getString("token","");

                Map<String,String> headers = new HashMap<>();
                headers.put("Authorization","Bearer "+token);
                return headers;
            }
        };
        // The first attempt waits 10000 ms, and with a backoff multiplier of 1 each retry keeps
        // the same 10 second timeout instead of growing it.
        request.setRetryPolicy(new DefaultRetryPolicy(10000,DefaultRetryPolicy.DEFAULT_MAX_RETRIES,1f));
        // The request goes onto the queue obtained from VolleySingleton, and its callbacks run
        // later, after this method has returned.
        singletonQueue = VolleySingleton.getInstance(context).getRequestQueue();
        singletonQueue.add(request);
    }


    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows are not selectable, so the only action available from a row is its button.
        return false;
    }
}
