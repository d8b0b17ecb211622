/*
 * An Android screen that fetches and lists the child users of a given user. onCreate reads session
 * tokens from default shared preferences and the target child user and type from intent extras,
 * then starts ChildListTask if a network is connected. The task posts a form on a background
 * thread, and parseResponse turns the JSON reply into parallel row lists and saves status and
 * message in preferences. onPostExecute reads those back on the UI thread to show a toast or fill
 * the ListView. A watchdog thread cancels the task if it has not finished within 20 seconds.
 */
package com.tellaza.app.distributor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tellaza.app.R;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgentChildUserList extends AppCompatActivity {


    private com.google.firebase.analytics.FirebaseAnalytics analytics;

    ProgressBar progressBar;

    /**
     * Raw reply body, written on the background thread by fetchChildUsers and reset to null by
     * parseResponse when the JSON cannot be read; onPostExecute treats null as failure.
     */
    String response;

    /**
     * deviceToken, firstToken, secondToken, userId and userType are loaded in onCreate and sent as
     * form fields by fetchChildUsers.
     */
    String deviceToken,firstToken,secondToken,userId,userType,status,mobile,balance;
    /**
     * From the intent extra "childtypeget", sent as "childtype".
     */
    String childType;

    /**
     * From the intent extra "childuseridget", sent as "childuserid"; together with childType it
     * selects whose child users are requested.
     */
    String childUserId;

    ListView listView;


    /**
     * Sent as the "page" field; nothing here changes it, so each request asks for page 1.
     */
    int page = 1;

    JSONArray requestData;

    /**
     * Parallel row lists: index i in every list belongs to the same user, since parseResponse
     * appends to all seven together. Nothing here clears them, so rows from a second parse would
     * be added after the first.
     */
    ArrayList<String> ids = new ArrayList<>();
    ArrayList<String> names = new ArrayList<>();
    ArrayList<String> mobiles = new ArrayList<>();
    ArrayList<String> emails = new ArrayList<>();
    ArrayList<String> types = new ArrayList<>();
    ArrayList<String> statuses = new ArrayList<>();
    ArrayList<String> balances = new ArrayList<>();


    /**
     * Array copies of the lists, rebuilt per row. idArray stays null when no row was parsed, which
     * is how onPostExecute tells an empty result from a filled one.
     */
    String[] idArray,nameArray,mobileArray,emailArray,typeArray,statusArray,balanceArray;

    /**
     * Reads the whole stream line by line and appends "\n" after each line, so "a\r\nb" comes back
     * as "a\nb\n". The stream is closed in finally. On an IOException the text read so far is
     * returned.
     */
    private static String readStream(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));

        StringBuilder sb = new StringBuilder();


        String line;
        try {

            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
                System.out.println(sb.toString());

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return sb.toString();
    }


    /**
     * Returns true only when a task was started. With no active, available and connected network
     * it shows a toast and hides the progress bar instead.
     */
    private boolean loadIfOnline() {
        boolean connected;
        final ChildListTask task;
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm.getActiveNetworkInfo() != null
                && cm.getActiveNetworkInfo().isAvailable()
                && cm.getActiveNetworkInfo().isConnected()) {

            task = new ChildListTask();
            task.execute();
            connected = true;

            // Cancel the request if it takes longer than 20 seconds
            Thread t = new Thread() {
                @Override
                public void run() {
                    try {
                        task.get(20000, TimeUnit.MILLISECONDS);
                    } catch (Exception e) {
                        task.cancel(true);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(AgentChildUserList.this, "Connection is too slow please try again later", Toast.LENGTH_LONG).show();
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            };

            t.start();
        } else {

            Toast.makeText(getApplicationContext(), "Internet Connection Not Present", Toast.LENGTH_LONG).show();

            progressBar.setVisibility(View.GONE);
            connected = false;
        }
        return connected;
    }


    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker thread,
     * so UI work stays out of fetchChildUsers.
     */
    class ChildListTask extends AsyncTask<Void, Void, Void> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressBar.setVisibility(View.VISIBLE);


        }

        protected Void doInBackground(Void... urls) {

            fetchChildUsers();

            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
            // onPostExecute already runs on the UI thread, so runOnUiThread runs this Runnable at
            // once.
            runOnUiThread(new Runnable() {
                public void run() {
                    // response is set only when the server returned an entity that parsed. It stays
                    // null after a network failure or an unreadable reply, and the slow-connection
                    // toast is shown then.
                    if (response != null) {
                        SharedPreferences loginPreferences = PreferenceManager.getDefaultSharedPreferences(AgentChildUserList.this);
                        String message = loginPreferences.getString("order_list_message", null);
                        String status = loginPreferences.getString("status", null);
                        // contains matches a digit anywhere in the value, so a status of "12"
                        // passes both this test and the "1" tests below. Status "2" with a
                        // non-empty message shows the server's message.
                        if ((status.contains("2")) && ((message != null) && (!message.equals("")))) {
                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();

                        }
                        // Status "1" with no parsed rows shows the server message. Status "1" with
                        // rows fills the list instead.
                        if (status.contains("1") && (idArray == null)) {

                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                        } else if (status.contains("1")) {
                            // Rows as AgentListingScreen's, without its actions: these users are not this user's own.
                            listView.setAdapter(new ArrayAdapter<String>(AgentChildUserList.this, R.layout.distributor_agent_list_items, R.id.name_tv, names) {
                                @Override
                                public View getView(int i, View view, ViewGroup parent) {
                                    view = super.getView(i, view, parent);
                                    ((TextView) view.findViewById(R.id.mobile_no_tv)).setText(mobiles.get(i));
                                    ((TextView) view.findViewById(R.id.balance_tv)).setText(balances.get(i));
                                    view.findViewById(R.id.actions_layout).setVisibility(View.GONE);
                                    return view;
                                }
                            });
                        }
                    } else {
                        Toast.makeText(AgentChildUserList.this, "Connection is too slow please try again later", Toast.LENGTH_LONG).show();
                    }
                }
            });

        }

    }


    /**
     * Expects {"record":{"status","login_detail","message","data"}}. The first three are saved
     * under "status", "login_detail" and "order_list_message", which onPostExecute reads back.
     * data holds an object with a "request_data" array of rows.
     */
    public void parseResponse(String responseText) {
        try {
            JSONObject jsonObj = new JSONObject(responseText);
            // A missing key in "record" throws JSONException before anything is stored. Keys
            // missing later, in "data" or a row, throw after the preferences are committed.
            JSONObject parentObject = jsonObj.getJSONObject("record");


            String resultsStatus = parentObject.getString("status");
            String loginDetail = parentObject.getString("login_detail");
            String message = parentObject.getString("message");
            // Read as text and parsed again at the next step. A JSON null here comes back from
            // Android's getString as the text "null", which the check below skips.
            String data = parentObject.getString("data");


            SharedPreferences loginPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = loginPreferences.edit();
            editor.putString("status", resultsStatus);
            editor.putString("login_detail", loginDetail);
            editor.putString("order_list_message", message);
            // commit writes synchronously, so the values are stored before onPostExecute reads
            // them on the UI thread.
            editor.commit();

            if (!data.equals("null")) {


                JSONObject json = new JSONObject(data);
                requestData = json.getJSONArray("request_data");


                if (requestData != null) {
                    for (int i = 0; i < requestData.length(); i++) {
                        JSONObject obj = requestData.getJSONObject(i);

                        String id = obj.getString("id");
                        String name = obj.getString("name");
                        String mobile = obj.getString("mobile");
                        String email = obj.getString("email");
                        String type = obj.getString("type");
                        String status = obj.getString("status");
                        String balance = obj.getString("balance");

                        ids.add(id);
                        names.add(name);
                        mobiles.add(mobile);
                        emails.add(email);
                        types.add(type);
                        statuses.add(status);
                        balances.add(balance);


                        // The arrays are rebuilt after every row. With 3 rows they are built 3
                        // times, and the last build has length 3 and matches the lists.
                        idArray = ids.toArray(new String[ids.size()]);
                        nameArray = names.toArray(new String[names.size()]);
                        mobileArray = mobiles.toArray(new String[mobiles.size()]);
                        emailArray = emails.toArray(new String[emails.size()]);
                        typeArray = types.toArray(new String[types.size()]);
                        statusArray = statuses.toArray(new String[statuses.size()]);
                        balanceArray = balances.toArray(new String[balances.size()]);



                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Makes onPostExecute show the failure toast. Rows appended before the exception stay
            // in the lists.
            response = null;
        }

    }


    /**
     * Runs on the background thread. It sends the session fields and the child selection as a
     * URL-encoded form with type "child_user_list". ClientProtocolException and IOException are
     * swallowed, which leaves response unchanged.
     */
    public void fetchChildUsers() {

        HttpClient httpclient = new DefaultHttpClient();

        HttpPost httppost = new HttpPost("https://rc.backend.example/android_app/service_app.php");
        try {
            // Add your data
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("type", "child_user_list"));
            nameValuePairs.add(new BasicNameValuePair("token1", firstToken));
            nameValuePairs.add(new BasicNameValuePair("token2", secondToken));
            nameValuePairs.add(new BasicNameValuePair("userid", userId));
            nameValuePairs.add(new BasicNameValuePair("page", String.valueOf(page)));
            nameValuePairs.add(new BasicNameValuePair("nid", deviceToken));
            nameValuePairs.add(new BasicNameValuePair("push_notification", "1"));
            nameValuePairs.add(new BasicNameValuePair("usertype", userType));
            nameValuePairs.add(new BasicNameValuePair("childtype", childType));
            nameValuePairs.add(new BasicNameValuePair("childuserid", childUserId));

            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            // Execute HTTP Post Request

            HttpResponse httpResponse = httpclient.execute(httppost);

            HttpEntity ht = httpResponse.getEntity();


            // Without an entity nothing is read or parsed, and response keeps its previous value.
            if (ht != null) {
                response = AgentChildUserList.readStream(ht.getContent());
                parseResponse(response);
            }

        } catch (ClientProtocolException e) {
        } catch (IOException e) {

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestFeature must come before setContentView, or the framework throws.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_agent_child_user_list);

        analytics = com.google.firebase.analytics.FirebaseAnalytics.getInstance(this);
        FirebaseCrash.log("AgentChildUserList");

        // Views are looked up before loadIfOnline runs, because the task and the watchdog both use
        // progressBar.
        progressBar = (ProgressBar) findViewById(R.id.progress_child_user);
        listView = (ListView) findViewById(R.id.child_user_lv);
        Intent i  = getIntent();
        status = i.getStringExtra("status");
        mobile = i.getStringExtra("mobile");
        childUserId = i.getStringExtra("childuseridget");
        childType = i.getStringExtra("childtypeget");

        SharedPreferences devicePreferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        deviceToken = devicePreferences.getString("deviceToken", null);

        SharedPreferences loginPreferences = PreferenceManager.getDefaultSharedPreferences(this);



        firstToken = loginPreferences.getString("token1", null);
        secondToken = loginPreferences.getString("token2", null);
        userId = loginPreferences.getString("userid", null);
        balance = loginPreferences.getString("balance", null);
        userType = loginPreferences.getString("usertype", null);


        // Without both stored tokens no request is made, and the screen stays empty with no
        // message.
        if ((firstToken != null) && (secondToken != null)) {
            loadIfOnline();
        }


    }
}
