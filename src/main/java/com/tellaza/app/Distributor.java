/*
 * Shows a dashboard for a logged-in distributor or agent account. onCreate reads session tokens,
 * balance and user type from default shared preferences and wires menu rows that open agent
 * listing, wallet history, password change, an order search dialog and logout. Logout with no
 * active network clears preferences and jumps to login at once. With a network, LogoutTask posts
 * to the server on a background thread, and handleServerResponse saves the reply's status and
 * message. onPostExecute then navigates only if that message was saved, while a watchdog thread
 * cancels the task after 20 seconds.
 */
package com.tellaza.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellaza.app.distributor.AgentListingScreen;
import com.tellaza.app.distributor.ChangePasswordActivity;
import com.tellaza.app.distributor.DistributorOrderSearch;
import com.tellaza.app.distributor.DistributorWalletHistory;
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

public class Distributor extends AppCompatActivity {
    /**
     * Static, so it survives across instances of this activity within the process; it starts at 0,
     * so the first back press after launch always falls into the toast branch.
     */
    private static long lastBackPressTime;
    /**
     * Holds the "logout" extra of the launching intent; when non-null, a confirmed back press
     * sends the user to the home screen instead of finishing this activity.
     */
    String logoutExtra;
    /**
     * Created in LogoutTask.onPreExecute and dismissed either by onPostExecute or by the watchdog
     * thread in logoutUser, whichever runs first.
     */
    ProgressDialog progressDialog;
    TextView balanceTextView, myAgentTextView, titleTextView, walletHistoryTextView, orderSearchTextView, changePwdTextView, logoutTextView;
    EditText mobOrOrderEdit;
    LinearLayout searchLayout;
    Dialog orderSelectionDialog;
    TextView headerDialogTextView, searchTvDialog;
    String mobileNumber;
    Typeface regularTypeface, boldTypeface;
    private FirebaseAnalytics firebaseAnalytics;
    LinearLayout agentLayout, walletLayout, orderSearchLayout, changePwdLayout, logoutLayout;
    ImageView refreshImageView;
    /**
     * Session values are loaded once in onCreate and sent by sendLogoutRequest; response is
     * written on the background thread and stays null if the request throws or returns no entity.
     */
    String response, userId, token2, token1, balance, userType, deviceToken;
    int searchMode = 1;
    String[] searchOptions = {"Mobile Number", "Order Id"};
    String previousSearchType = null;
    String searchType = null;

    /**
     * Reads the stream to its end, adding "\n" after every line, so "a\nb" becomes "a\nb\n" and an
     * empty stream gives "". On IOException it returns whatever was read so far, and the stream is
     * closed in every case.
     */
    private static String readStream(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        try {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Reloads the screen by starting a new instance and finishing this one, so onCreate reads the
     * balance from preferences again.
     */
    private View.OnClickListener refreshListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent refresh = new Intent(Distributor.this, Distributor.class);
            startActivity(refresh);
            finish();
        }
    };

    View.OnClickListener logoutListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            logoutUser();

        }
    };

    /**
     * The return value is ignored by logoutListener; it is false for the offline branch and true
     * once the remote logout has been started.
     */
    private boolean logoutUser() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // True when there is no active network or it is not available or not connected; only then
        // are preferences cleared locally without contacting the server.
        if (!(cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected())) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // commit writes synchronously, so tokens are gone before LoginActivity starts; the
            // flags clear the task so Back cannot return here.
            prefs.edit().clear().commit();
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("logout", "logout");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            Toast.makeText(getApplicationContext(), "Logout Successfully !!!", Toast.LENGTH_LONG).show();
            return false;
        } else {
            final LogoutTask logoutTask = new LogoutTask();
            logoutTask.execute();
            // get blocks, so it runs on its own thread rather than the UI thread. If the task ends
            // within 20000 ms nothing happens here. A timeout, interruption or task failure
            // cancels the task and dismisses the dialog on the UI thread.
            new Thread() {
                public void run() {
                    try {
                        logoutTask.get(20 * 1000, TimeUnit.MILLISECONDS);
                    } catch (final Exception e) {
                        // A cancelled AsyncTask skips onPostExecute, so after a timeout the user
                        // stays on this screen with the session intact.
                        logoutTask.cancel(true);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            }
                        });
                    }
                }
            }.start();
        }
        return true;

    }

    private View.OnClickListener changePwdListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(Distributor.this, ChangePasswordActivity.class);
            startActivity(intent);
        }
    };

    private View.OnClickListener agentListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(Distributor.this, AgentListingScreen.class);
            startActivity(intent);
            // Unlike the wallet and password rows, this finishes the dashboard, so leaving the
            // agent listing does not come back to this instance.
            finish();
        }
    };

    private View.OnClickListener walletListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(Distributor.this, DistributorWalletHistory.class);
            startActivity(intent);

        }
    };

    private View.OnClickListener orderSearchListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showSearchDialog();
        }
    };

    /**
     * onPreExecute shows a blocking dialog on the UI thread, doInBackground performs the network
     * call, and onPostExecute acts on the stored result.
     */
    class LogoutTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            sendLogoutRequest();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // onPostExecute already runs on the UI thread, so runOnUiThread executes this runnable
            // immediately.
            runOnUiThread(new Runnable() {
                public void run() {
                    // Navigation needs both a non-null response and a saved "logout_message",
                    // which handleServerResponse stores only if the JSON parsed as far as
                    // record.message.
                    if (response != null) {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Distributor.this);
                        String message = prefs.getString("logout_message", null);
                        if (message != null) {
                            // Clearing all preferences also removes logout_message itself, so a
                            // later logout cannot reuse this message.
                            prefs.edit().clear().commit();
                            Intent intent = new Intent(Distributor.this, LoginActivity.class);
                            intent.putExtra("logout", "logout");
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(Distributor.this, AlertDialog.THEME_HOLO_LIGHT);
            progressDialog.setMessage("Waiting...");
            // Not cancelable by the user; only onPostExecute or the watchdog thread closes it.
            progressDialog.setCancelable(false);
            progressDialog.show();


        }
    }

    private View.OnClickListener searchClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // getText().toString() gives "" for an empty field, which the length check rejects;
            // whitespace-only input still passes.
            String mobOrOrderText = mobOrOrderEdit.getText().toString();
            if (mobOrOrderText == null || mobOrOrderText.length() == 0) {
                Toast.makeText(Distributor.this, "Number must be filled", Toast.LENGTH_LONG).show();
            } else {
                // The entered text is passed under "mobileNumber_set" whether it is a mobile
                // number or an order id, together with the fixed type "mob_order_search".
                searchType = "mob_order_search";
                mobileNumber = mobOrOrderText;
                Intent intent = new Intent(Distributor.this, com.tellaza.app.distributor.DistributorOrderSearch.class);
                if (searchType != null)
                    intent.putExtra("type_set", searchType);
                if (mobileNumber != null)
                    intent.putExtra("mobileNumber_set", mobileNumber);
                startActivity(intent);
                // orderSelectionDialog is set by showSearchDialog, and this listener is attached
                // only to a view inside that dialog.
                orderSelectionDialog.dismiss();
            }

        }
    };

    /**
     * Expects a body like {"record":{"status":..,"message":..,"login_detail":..}} and runs on
     * LogoutTask's background thread. status and message are committed before anything else, so
     * they persist even if a later key is missing. Any JSONException stops parsing and is only
     * printed.
     */
    public void handleServerResponse(String response) {
        try {
            JSONObject mainObject = new JSONObject(response);
            JSONObject recordObject = mainObject.getJSONObject("record");
            String status = recordObject.getString("status");
            String message = recordObject.getString("message");
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editorPrefs = prefs.edit();
            editorPrefs.putString("status", status);
            editorPrefs.putString("logout_message", message);
            editorPrefs.commit();
            // A substring test: "1", "10" and "21" all match. login_detail is read as a string and
            // parsed again, so it may arrive either as a nested object or as a JSON-encoded
            // string.
            if (status.contains("1")) {
                String loginDetailString = recordObject.getString("login_detail");
                JSONObject jobLoginDetail = new JSONObject(loginDetailString);
                if (loginDetailString != null) {
                    // These locals shadow the fields of the same names; only preferences are
                    // updated, and the fields keep their onCreate values.
                    String token1 = jobLoginDetail.getString("token_1");
                    String token2 = jobLoginDetail.getString("token_2");
                    String userId = jobLoginDetail.getString("user_id");
                    String balance = jobLoginDetail.getString("balance");
                    editorPrefs.putString("token1", token1);
                    editorPrefs.putString("token2", token2);
                    editorPrefs.putString("balance", balance);
                    editorPrefs.putString("message", message);
                    editorPrefs.putString("userid", userId);
                    editorPrefs.commit();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds a new dialog on every call and rebinds mobOrOrderEdit and the other dialog fields,
     * which searchClickListener then reads.
     */
    public void showSearchDialog() {

        orderSelectionDialog = new Dialog(this);
        orderSelectionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        orderSelectionDialog.setCancelable(true);
        orderSelectionDialog.setContentView(R.layout.view_order_selection_dialog);
        headerDialogTextView = (TextView) orderSelectionDialog.findViewById(R.id.header_dialog);
        searchTvDialog = (TextView) orderSelectionDialog.findViewById(R.id.search_tv_dialog);
        mobOrOrderEdit = (EditText) orderSelectionDialog.findViewById(R.id.mob_or_order_edt);
        searchLayout = (LinearLayout) orderSelectionDialog.findViewById(R.id.search_layout);
        headerDialogTextView.setTypeface(boldTypeface);
        searchTvDialog.setTypeface(boldTypeface);
        mobOrOrderEdit.setTypeface(regularTypeface);
        searchLayout.setOnClickListener(searchClickListener);
        orderSelectionDialog.show();

    }

    /**
     * Called from LogoutTask.doInBackground; it does blocking network I/O and so must not run on
     * the main thread. It posts the form fields type=logout, both tokens, userid, nid (the device
     * token) and push_notification=1. A protocol or I/O failure is swallowed and leaves response
     * unset.
     */
    public void sendLogoutRequest() {
        HttpClient client = new DefaultHttpClient();
        String url = "https://rc.service.example/android_app/mobile_app.php";
        HttpPost post = new HttpPost(url);

        try {
            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            pairs.add(new BasicNameValuePair("type", "logout"));
            pairs.add(new BasicNameValuePair("token1", token1));
            pairs.add(new BasicNameValuePair("token2", token2));
            pairs.add(new BasicNameValuePair("userid", userId));
            pairs.add(new BasicNameValuePair("nid", deviceToken));
            pairs.add(new BasicNameValuePair("push_notification", "1"));
            post.setEntity(new UrlEncodedFormEntity(pairs));
            HttpResponse httpResponse = client.execute(post);
            HttpEntity entity = httpResponse.getEntity();
            if (entity != null) {
                InputStream inputStream = entity.getContent();
                response = readStream(inputStream);

                // Parsing happens here on the background thread, so preferences are written before
                // onPostExecute reads logout_message.
                handleServerResponse(response);

            }
        } catch (ClientProtocolException e) {

        } catch (IOException e) {

        }
    }

    @Override
    public void onBackPressed() {

        // Exits only if the previous press was within 3000 ms. For example, a press at t=10000
        // stores 10000; a press at 12000 exits because 13000 > 12000, but a press at 14000 only
        // shows the toast again.
        if (lastBackPressTime + 3000 > System.currentTimeMillis()) {
            if (logoutExtra != null) {
                // Opens the launcher's home screen and leaves this activity in place instead of
                // finishing it.
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else
                finish();
        } else
            Toast.makeText(getApplicationContext(), "Press once again to exit!", Toast.LENGTH_SHORT).show();


        // Updated on every press, including the one that exits.
        lastBackPressTime = System.currentTimeMillis();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature has to come before setContentView, otherwise the framework throws.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_distributor);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        FirebaseCrash.log("Distributor Activity");
        logoutExtra = getIntent().getStringExtra("logout");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Any of these may be null if the keys were never stored; balance and userType are
        // null-checked below, and the tokens are sent as they are.
        deviceToken = prefs.getString("deviceToken", null);
        token1 = prefs.getString("token1", null);
        token2 = prefs.getString("token2", null);
        userId = prefs.getString("userid", null);
        balance = prefs.getString("balance", null);
        userType = prefs.getString("usertype", null);
        refreshImageView = (ImageView) findViewById(R.id.refresh_imageView);
        titleTextView = (TextView) findViewById(R.id.textView1);
        myAgentTextView = (TextView) findViewById(R.id.tv_my_agent);
        walletHistoryTextView = (TextView) findViewById(R.id.tv_wallet_history);
        orderSearchTextView = (TextView) findViewById(R.id.tv_order_search);
        balanceTextView = (TextView) findViewById(R.id.balance_textView);
        changePwdTextView = (TextView) findViewById(R.id.change_pwd_tv);
        logoutTextView = (TextView) findViewById(R.id.logout_tv);
        agentLayout = (LinearLayout) findViewById(R.id.lv1);
        walletLayout = (LinearLayout) findViewById(R.id.lv3);
        orderSearchLayout = (LinearLayout) findViewById(R.id.lv4);
        changePwdLayout = (LinearLayout) findViewById(R.id.lv_change_pwd);
        logoutLayout = (LinearLayout) findViewById(R.id.lv_logout);
        regularTypeface = Typeface.createFromAsset(getAssets(), "ptsans.ttf");
        boldTypeface = Typeface.createFromAsset(getAssets(), "ptsans_bold.ttf");
        titleTextView.setTypeface(boldTypeface);
        balanceTextView.setTypeface(boldTypeface);
        myAgentTextView.setTypeface(regularTypeface);
        walletHistoryTextView.setTypeface(regularTypeface);
        orderSearchTextView.setTypeface(regularTypeface);
        changePwdTextView.setTypeface(regularTypeface);
        logoutTextView.setTypeface(regularTypeface);
        // Both checks run, so a value containing both "1" and "2" (such as "12") ends with "My
        // Agents".
        if (userType != null) {
            if (userType.contains("1")) {

                myAgentTextView.setText("My Distributors");
            }
            if (userType.contains("2")) {
                myAgentTextView.setText("My Agents");

            }
        }
        if (balance != null) {
            // Shown exactly as stored; it only changes after the activity is recreated, for
            // example through refreshListener.
            balanceTextView.setText(balance);
        }
        agentLayout.setOnClickListener(agentListener);
        walletLayout.setOnClickListener(walletListener);
        orderSearchLayout.setOnClickListener(orderSearchListener);
        changePwdLayout.setOnClickListener(changePwdListener);
        logoutLayout.setOnClickListener(logoutListener);
        refreshImageView.setOnClickListener(refreshListener);

    }


}
