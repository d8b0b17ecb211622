/*
 * Lets a user pick a plan from lists passed in the launching Intent, enter a name, mobile number
 * and pincode, confirm, and submit the order as a form POST. The Intent's four string lists run in
 * parallel: the spinner shows one, and the selected index picks the id, description text and web
 * link from the others. After validation and a confirm dialog, RequestTask shows a progress dialog
 * and posts in the background. It parses the JSON reply into default SharedPreferences, then reads
 * those values back on the UI thread to show a message dialog that leads to MainActivity. A
 * separate watcher thread cancels the request if it runs past twenty seconds.
 */
package com.tellaza.app;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own spinner listener. State filled in by onItemSelected and buyClickListener is read
 * later by postRequest on a background thread.
 */
public class DishTvActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    Button backButton;
    Spinner planSpinner;
    TextView planRelatedText;
    EditText nameEditText, mobileEditText, pincodeEditText;
    /**
     * Parallel lists from the Intent extras, where entry i of each describes the same plan.
     * onItemSelected treats entry 0 as a placeholder.
     */
    ArrayList<String> planDetailList, idDetailList, textDetailList, urlDetailList;
    /**
     * Array copies of the lists above, indexed by spinner position in onItemSelected.
     */
    String[] planDetails, idDetails, textDetails, urlDetails;
    String planName = null;
    String planId, planText, planUrl;
    /**
     * Read from default SharedPreferences in onCreate. Each may be null and is then sent unchanged
     * in the POST.
     */
    String firstToken, secondToken, userId, deviceTokenValue;
    ProgressDialog progressDialog;
    /**
     * Both stay null until a spinner position above 0 is chosen, and buyClickListener refuses to
     * go on while either is null.
     */
    String selectedPlanName = null;
    String selectedPlanId = null;
    /**
     * Raw reply body from postRequest, or null after a network or JSON error. onResult uses it
     * only to tell success from failure.
     */
    String response;
    String selectedItemLabel;
    String customerName, mobileNumber, pincodeValue;
    ProgressBar progressBar;
    LinearLayout goToWebLayout, buyLayout;
    private FirebaseAnalytics analytics;

    /**
     * Joins the lines with a newline after each, so "a" and "b" give "a\nb\n". On a read error the
     * lines read so far are returned. The stream is closed in every case, and the body is also
     * printed to standard output.
     */
    private static String readStream(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb=new StringBuilder();
        String line;
        try {
            while((line=reader.readLine())!=null) {
                sb.append(line+"\n");
            }
        }catch(IOException e) {
            e.printStackTrace();
        }
        finally {
            try {
                is.close();
                System.out.println(sb.toString());
            }catch(IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Returns false and hides the progress bar when there is no active, connected network.
     * Otherwise it starts RequestTask plus a watcher thread and returns true without waiting for
     * either.
     */
    private boolean startFetchIfConnected() {
        boolean connected = false;
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr.getActiveNetworkInfo() != null && connMgr.getActiveNetworkInfo().isAvailable() && connMgr.getActiveNetworkInfo().isConnected()) {
            connected = true;
            final RequestTask task = new RequestTask();
            task.execute();
            // Cancel the request if it does not finish within 20 seconds
            new Thread() {
                public void run() {
                    try {
                        task.get(20000, TimeUnit.MILLISECONDS);
                    } catch (Exception timedOut) {
                        task.cancel(true);
                        // The watcher is not the main thread, so its dialog and view changes are
                        // posted back to it.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(DishTvActivity.this ,"Connection is too slow please try again later",Toast.LENGTH_LONG).show();
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    }
                };
            }.start();
        }
        else {
            Toast.makeText(getApplicationContext(),"Internet Connection Not Present",Toast.LENGTH_LONG).show();
            progressBar.setVisibility(View.GONE);
        }
        return connected;
    }

    /**
     * Expects a reply shaped like {"record":{"status":..,"message":..,"data":..}}. getString turns
     * a numeric status such as 1 into "1". It runs on the background thread, so commit blocks only
     * that thread.
     */
    public void handleResponse(String jsonResponse) {
        try {
            JSONObject jsonObj = new JSONObject(jsonResponse);
            JSONObject resObj = jsonObj.getJSONObject("record");
            String status = resObj.getString("status");
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            if(status.contains("1")) {
            }
            String message = resObj.getString("message");
            String data = resObj.getString("data");
            // The puts are reached only when status, message and data all parse, so a failed parse
            // leaves the values from an earlier reply in place.
            editor.putString("status",status);
            editor.putString("dishtv_message", message);
            editor.commit();
        }
        catch (JSONException e) {
            e.printStackTrace();
            // Clearing response makes onResult show the slow-connection toast instead of a dialog.
            this.response = null;
        };
    }

    /**
     * runRequest and onResult hold the real work for doInBackground and onPostExecute. The task
     * carries no values, since all input and output go through fields of the activity and
     * SharedPreferences.
     */
    class RequestTask extends AsyncTask<Void, Void, Void> {

        protected Void runRequest(Void... params) {
            postRequest();
            return null;
        }

        protected void onResult(Void result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // onPostExecute already runs on the main thread, so runOnUiThread runs this Runnable
            // at once rather than queueing it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The response field is set only when the server returned a body that could be
                    // parsed. On a network error it is null.
                    if(response != null) {

                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DishTvActivity.this);
                        String dishtv_message = prefs.getString("dishtv_message", null);
                        String status = prefs.getString("status", null);
                        // The two checks are independent. A status such as "12" matches both and
                        // shows two message dialogs stacked on each other.
                        if (status != null && status.contains("2") && dishtv_message != null) {
                            showMessageDialog(dishtv_message);
                        }
                        if(status != null && status.contains("1") && dishtv_message != null) {
                            showMessageDialog(dishtv_message);
                        }
                    } else {
                        Toast.makeText(DishTvActivity.this ,"Connection is too slow please try again later",Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        @Override
        protected Void doInBackground(Void... params) {
            return runRequest(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(DishTvActivity.this);
            progressDialog.setMessage("Loading, Please wait....");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    };

    /**
     * Lets the user review the chosen plan and contact details. Only OK starts the request, while
     * Cancel keeps everything entered so Buy can be pressed again.
     */
    public void showConfirmDialog(String mobileNo, String pinNo) {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.sell_dth_confirm_dialog);
        dialog.setCancelable(false);
        Button btnCancel = (Button) dialog.findViewById(R.id.edit_cancel_button);
        Button btnOk = (Button) dialog.findViewById(R.id.edit_ok_button);
        TextView tvPlan = (TextView) dialog.findViewById(R.id.tv_plan);
        TextView tvMsg = (TextView) dialog.findViewById(R.id.tv_msg);
        TextView tvMsgNext = (TextView) dialog.findViewById(R.id.tv_msg_next);

        tvPlan.setText(planSpinner.getSelectedItem().toString());
        // With either value empty, the two message views keep whatever text the layout gives them.
        if (mobileNo != null && mobileNo.length() != 0 && pinNo != null && pinNo.length() != 0) {
            String message1 = "DTH will be installed at Pincode " + pinNo + ".";
            String message2 = "Tatasky will call at " + mobileNo + " number before installation. Make sure this number is switched on.";
            tvMsg.setText(message1);
            tvMsgNext.setText(message2);
        }

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request reads the fields that buyClickListener stored just before this
                // dialog was shown.
                startFetchIfConnected();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Shows the server's message with no way to dismiss it except Done, which always leaves this
     * screen for MainActivity.
     */
    public void showMessageDialog(String descriptionStr) {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_alert_description);
        dialog.setCancelable(false);
        TextView descriptionTv = (TextView) dialog.findViewById(R.id.description_response_tv);
        Button doneBtn = (Button) dialog.findViewById(R.id.description_done_btn);
        descriptionTv.setText(descriptionStr);
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // finish is called before the next screen starts, so this activity is not kept
                // beneath MainActivity.
                Intent mainIntent = new Intent(DishTvActivity.this, MainActivity.class);
                finish();
                startActivity(mainIntent);
            }
        });
        dialog.show();
    }

    /**
     * Called from doInBackground, so it blocks a worker thread. Sends the stored tokens, the plan
     * id as "operator" and the customer details as an urlencoded form, then hands the body to
     * handleResponse.
     */
    public void postRequest() {
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost("https://recharge.example/android_app/service_response.php");
        try {
            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
            nameValuePair.add(new BasicNameValuePair("type", "stbconnection"));
            nameValuePair.add(new BasicNameValuePair("token1", firstToken));
            nameValuePair.add(new BasicNameValuePair("token2", secondToken));
            nameValuePair.add(new BasicNameValuePair("userid",userId));
            nameValuePair.add(new BasicNameValuePair("nid",deviceTokenValue));
            nameValuePair.add(new BasicNameValuePair("push_notification", "1"));
            nameValuePair.add(new BasicNameValuePair("operator", selectedPlanId));
            nameValuePair.add(new BasicNameValuePair("name", customerName));
            nameValuePair.add(new BasicNameValuePair("mobile", mobileNumber));
            nameValuePair.add(new BasicNameValuePair("pin", pincodeValue));
            // The entity is built without a charset argument, so HttpClient's default charset
            // encodes the values.
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePair));
            // On a protocol or I/O error handleResponse is not called, nothing new is stored and
            // response is cleared.
            HttpResponse httpResponse = httpclient.execute(httppost);
            HttpEntity entity = httpResponse.getEntity();
            // With no entity, neither response nor the stored preferences change.
            if(entity != null) {
                InputStream is = entity.getContent();
                this.response = readStream(is);
                handleResponse(this.response);
            }
        } catch (ClientProtocolException e) {
            this.response = null;
        } catch (IOException e) {
            this.response = null;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * The outer check needs a chosen plan and all three fields non-empty, or the mandatory-fields
     * toast shows. The inner chain then checks lengths in order, so the first failing rule is the
     * only one reported.
     */
    private View.OnClickListener buyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(selectedPlanId != null && selectedPlanName != null && nameEditText != null && nameEditText.length() != 0 && mobileEditText != null && mobileEditText.length() != 0 && pincodeEditText != null && pincodeEditText.length() != 0) {
                // Position 0 already fails the check above, so this matches only if a later
                // entry of planDetail has exactly this text.
                if (planSpinner.getSelectedItem().toString().equals("Select Plan")) {
                    Toast.makeText(getApplicationContext(), "Please Select Plan", Toast.LENGTH_LONG).show();
                } else if (nameEditText.length() == 0) {
                    Toast.makeText(getApplicationContext(), "Please Enter Name", Toast.LENGTH_LONG).show();
                } else if (mobileEditText.length() == 0) {
                } else if (mobileEditText.length() != 10) {
                    // length counts characters, so "98765" (5) gets this toast and any ten
                    // characters pass.
                    Toast.makeText(getApplicationContext(), "Mobile number must be of 10 digits", Toast.LENGTH_LONG).show();
                } else if (pincodeEditText.length() == 0 || pincodeEditText.length() != 6) {
                    Toast.makeText(getApplicationContext(), "Pincode must be of 6 digits", Toast.LENGTH_LONG).show();
                } else {
                    // Values are copied into fields because postRequest reads them later on the
                    // background thread.
                    selectedItemLabel = planSpinner.getSelectedItem().toString();
                    customerName = nameEditText.getText().toString();
                    mobileNumber = mobileEditText.getText().toString();
                    pincodeValue = pincodeEditText.getText().toString();
                    if (mobileNumber != null && mobileNumber.length() != 0 && pincodeValue != null && pincodeValue.length() != 0) {
                        showConfirmDialog(mobileNumber, pincodeValue);
                    }
                }
            }
            else {
                Toast.makeText(DishTvActivity.this, "All fields are mandatory!", Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Needs the Intent extras planDetail, idDetail, textDetail and urlDetail, and reads the login
     * tokens stored earlier in default SharedPreferences.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();
        setContentView(R.layout.activity_dish_tv);
        analytics = FirebaseAnalytics.getInstance(this);
        FirebaseCrash.log("DishTvActivity");

        backButton = (Button) findViewById(R.id.back_button_dishtv);
        planSpinner = (Spinner) findViewById(R.id.dishtv_type_spinner);
        planRelatedText = (TextView) findViewById(R.id.plan_related_text);
        progressBar = (ProgressBar) findViewById(R.id.progress_dishtv);
        goToWebLayout = (LinearLayout) findViewById(R.id.go_to_web_layout);
        buyLayout = (LinearLayout) findViewById(R.id.buy_dishtv_lin_layout);
        nameEditText = (EditText) findViewById(R.id.name_edt_txt);
        mobileEditText = (EditText) findViewById(R.id.mobile_edt_txt);
        pincodeEditText = (EditText) findViewById(R.id.pincode_edt_txt);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        firstToken = prefs.getString("token1", null);
        secondToken = prefs.getString("token2", null);
        userId = prefs.getString("userid", null);
        deviceTokenValue = prefs.getString("deviceToken", null);

        if(idDetailList != null || urlDetailList != null || textDetailList != null || planDetailList != null) {
            planDetailList.clear();
            idDetailList.clear();
            textDetailList.clear();
            urlDetailList.clear();
        }
        goToWebLayout.setVisibility(View.GONE);
        Intent intent = getIntent();
        // A missing extra is null, and the toArray call below then throws, so all four must be
        // supplied.
        planDetailList = intent.getStringArrayListExtra("planDetail");
        idDetailList = intent.getStringArrayListExtra("idDetail");
        textDetailList = intent.getStringArrayListExtra("textDetail");
        urlDetailList = intent.getStringArrayListExtra("urlDetail");
        idDetails = idDetailList.toArray(new String[idDetailList.size()]);
        planDetails = planDetailList.toArray(new String[planDetailList.size()]);
        textDetails = textDetailList.toArray(new String[textDetailList.size()]);
        urlDetails = urlDetailList.toArray(new String[urlDetailList.size()]);

        planSpinner.setOnItemSelectedListener(this);

        // The spinner lists the plan names in Intent order, so spinner position i lines up with
        // index i of every array.
        String[] tempPlanName = planDetailList.toArray(new String[planDetailList.size()]);
        PlanSpinnerAdapter planSpinnerAdapter = new PlanSpinnerAdapter(this, android.R.layout.simple_spinner_item, tempPlanName);
        planSpinner.setAdapter(planSpinnerAdapter);

        goToWebLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing opens while planUrl is null or empty, for example before any plan is
                // chosen.
                if(planUrl != null && planUrl.length() != 0) {
                    Intent intent = new Intent(DishTvActivity.this, GoToWebActivity.class);
                    intent.putExtra("goToUrl", planUrl);
                    startActivity(intent);
                }
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        buyLayout.setOnClickListener(buyClickListener);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Position 0 is the placeholder and clears the selection. Any other position copies entry
        // i of all four arrays, so each needs at least as many entries as the spinner.
        if(i > 0) {
            goToWebLayout.setVisibility(View.VISIBLE);
            planName = planDetails[i];
            planText = textDetails[i];
            planId = idDetails[i];
            planUrl = urlDetails[i];
            selectedPlanName = planName;
            selectedPlanId = planId;
            // A null text leaves the previous plan's description on screen.
            if(planText != null) {
                planRelatedText.setText(planText);
            }
        }
        else {
            selectedPlanName = null;
            selectedPlanId = null;
            goToWebLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Keeps its own reference to the item array and styles both the closed spinner and its
     * drop-down rows the same way, in grey text at one size.
     */
    public class PlanSpinnerAdapter extends ArrayAdapter<String> {
        String[] items = new String[] {};
        /**
         * Passed to setTextSize(float), which treats the value as scaled pixels.
         */
        private int textSize = 16;
        Context context;

        public PlanSpinnerAdapter(final Context context,
                                  final int textViewResourceId, final String[] objects) {
            super(context, textViewResourceId, objects);
            items = objects;
            this.context = context;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                // Drop-down rows use the platform single-choice layout, so each row shows a check
                // marker beside its text.
                convertView = inflater.inflate(android.R.layout.select_dialog_singlechoice, parent, false);
            }

            final TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
            tv.setText(items[position]);
            tv.setTextColor(Color.parseColor("#747474"));
            tv.setTextSize(textSize);
            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled view passed back by the spinner is reused, and only its text and style
            // are reset.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
            }

            final TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
            tv.setText(items[position]);
            tv.setTextColor(Color.parseColor("#747474"));
            tv.setTextSize(textSize);
            return convertView;
        }

    }
}
