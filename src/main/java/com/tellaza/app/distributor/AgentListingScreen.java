/*
 * Shows a paged list of the users returned by the "user_list" request, and sends a tap on a row to
 * its wallet update, orders, detail, wallet history or sub-user screen. onCreate reads the session
 * values from default SharedPreferences and, when both tokens are present and a network is up,
 * starts FirstPageTask; each pull on the refresh layout starts NextPageTask. Both tasks post the
 * same form, and parseResponse appends the rows to shared lists and rebuilds the arrays that
 * AgentListAdapter reads. The page counter is shared: fetchNextPage raises it, and the failure
 * paths lower it again. A watcher thread cancels either task after 20 seconds.
 */
package com.tellaza.app.distributor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tellaza.app.Distributor;
import com.tellaza.app.R;
import com.tellaza.app.SuperDistributor;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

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
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgentListingScreen  extends AppCompatActivity {

    Button backButton;
    ListView listView;
    SwipyRefreshLayout refreshLayout;
    /**
     * response holds the raw body of the latest request. It is null after a failed next-page
     * request or a JSON error, and the result steps treat null as a failed load.
     */
    String response,token1,token2,userId,balance,deviceToken,status,mobile,userType;
    JSONArray agents;
    /**
     * These lists only ever grow, because parseResponse appends, so every page loaded so far stays
     * listed; index i in each list describes the same row.
     */
    ArrayList<String> ids,names,mobiles,emails,types,statuses,balances;
    /**
     * Copies of the lists, rebuilt after each parsed row. idArray stays null until a response
     * carries at least one row, and the tasks test that before attaching the adapter.
     */
    String[] idArray,nameArray,mobileArray,emailArray,typeArray,statusArray,balanceArray;
    String selectedUserId,selectedUserType;
    /**
     * The last page asked for. The first request sends 1, and fetchNextPage raises it before
     * sending, so the first pull asks for page 2.
     */
    int page = 1;
    /**
     * Created up front but attached only once idArray is non-null, because getCount reads
     * idArray.length.
     */
    AgentListAdapter adapter = new AgentListAdapter();
    Typeface regularFont,boldFont;
    TextView titleView;
    ProgressBar progressBar;
    private FirebaseAnalytics analytics;

    /**
     * Reads the whole stream into one string for parseResponse.
     */
    private static String readStream(InputStream is) {

        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));

        String line = null;
        StringBuilder builder = new StringBuilder();

        try {

            // A "\n" is added after every line, the last one included; the JSON parser treats it
            // as trailing whitespace.
            while ((line = bufferedReader.readLine()) != null) {
                builder.append(line + "\n");
            }

        } catch (IOException e) {
            // On a read error the text gathered so far is still returned, so a cut-off body
            // reaches the JSON parser and ends in its JSONException path.
            e.printStackTrace();

        } finally {
            try {
                // The stream is closed in the finally block, so it is closed even when reading
                // fails.
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return builder.toString();
    }

    /**
     * Starts NextPageTask only when an active, connected network exists; the return value reports
     * whether a request was started.
     */
    private boolean loadNextPageIfOnline(){
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()) {
            final NextPageTask nextPageTask = new NextPageTask();
            nextPageTask.execute();
            // The wait runs on a separate thread so the blocking get never holds up the main
            // thread.
            new Thread(){
                @Override
                public void run(){
                    try {
                        // Any exception ends the wait this way: a timeout after 20000 ms, an
                        // interruption, or a failure inside the task.
                        nextPageTask.get(20000, TimeUnit.MILLISECONDS);
                    } catch (Exception e) {
                        // cancel(true) stops onPostExecute from running (AsyncTask calls
                        // onCancelled instead), so this runnable is the only place that stops the
                        // spinner and lowers the page.
                        nextPageTask.cancel(true);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(AgentListingScreen.this, "Connection is too slow please try again later", Toast.LENGTH_LONG).show();
                                refreshLayout.setRefreshing(false);
                                page--; // the cancelled task's page is asked for again
                            }
                        });

                    }
                }
            }.start();
            return true;
        }
        else {
            // Offline: no task starts and page is left alone, since only fetchNextPage raises it.
            Toast.makeText(this, "Internet Connection Not Present", Toast.LENGTH_LONG).show();
            refreshLayout.setRefreshing(false);
            return false;
        }
    }

    /**
     * Same shape as loadNextPageIfOnline, but for the first page, with the progress bar in place
     * of the refresh spinner.
     */
    private boolean loadFirstPageIfOnline(){
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()) {
            final FirstPageTask firstPageTask = new FirstPageTask();
            firstPageTask.execute();
            new Thread(){
                @Override
                public void run(){
                    try {
                        firstPageTask.get(20000, TimeUnit.MILLISECONDS);
                    } catch (Exception e) {
                        firstPageTask.cancel(true);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(AgentListingScreen.this, "Connection is too slow please try again later", Toast.LENGTH_LONG).show();
                                // Only the progress bar is reset; page is not lowered, because
                                // fetchFirstPage never raised it.
                                progressBar.setVisibility(View.GONE);
                            }
                        });

                    }
                }
            }.start();
            return true;
        }
        else {
            Toast.makeText(getApplicationContext(), "Internet Connection Not Present", Toast.LENGTH_LONG).show();
            progressBar.setVisibility(View.GONE);
            return false;
        }
    }

    /**
     * Expects a "record" object with status, message and data. data is either null or a JSON
     * string whose "request_data" array holds rows with id, name, mobile, email, type, status and
     * bal.
     */
    public void parseResponse(String response)  {
        JSONObject jsonRootObject = null;
        try {
            jsonRootObject = new JSONObject(response);
            JSONObject output= jsonRootObject.getJSONObject("record");
            final String status = output.getString("status");

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = prefs.edit();

            // On a status containing "1", the returned login details replace the stored tokens,
            // balance and user id. Only the stored copies change; the token1 and token2 fields
            // keep the values onCreate read.
            if (status.contains("1")) {
                String loginDetail = output.getString("login_detail");
                JSONObject reader = new JSONObject(loginDetail);
                if (loginDetail != null) {
                    final String token_1 = reader.getString("token_1");
                    final String token_2 = reader.getString("token_2");
                    final String user_id = reader.getString("user_id");
                    final String userBalance = reader.getString("balance");

                    //save user details in shared preferences
                    editor.putString("token1", token_1);
                    editor.putString("token2", token_2);
                    editor.putString("balance",userBalance);
                    editor.putString("userid",user_id);
                    editor.putString("login_detail",loginDetail);

                    //commiting changes in shared preference
                    editor.commit();
                }
            }

            final String message = output.getString("message");
            final String data = output.getString("data");

            // Status and message go to preferences because both result steps read them back from
            // there, not from fields.
            editor.putString("status", status);
            editor.putString("order_list_message", message);
            editor.commit();

            // getString turns a JSON null into the text "null", so this test skips bodies with no
            // data.
            if (!data.equals("null")) {
                JSONObject reader2 = new JSONObject(data);
                agents = reader2.getJSONArray("request_data");
            if (agents != null) {

                // Example: page 1 gives 10 rows and page 2 gives 5, so the lists and arrays hold
                // 15 rows. An empty array leaves the arrays as they were, which is null on a first
                // page with no rows.
                for (int i = 0; i < agents.length(); i++) {

                    JSONObject parts = agents.getJSONObject(i);
                    String id = parts.getString("id");
                    String name = parts.getString("name");
                    String mobile = parts.getString("mobile");
                    String email = parts.getString("email");
                    String type = parts.getString("type");
                    String status1 = parts.getString("status");
                    String bal =  parts.getString("bal");

                    ids.add(id);
                    names.add(name);
                    mobiles.add(mobile);
                    emails.add(email);
                    types.add(type);
                    statuses.add(status1);
                    balances.add(bal);


                    // Rebuilt on every pass, so after the loop each array matches its list.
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
        }catch (JSONException e) {
            e.printStackTrace();
            // The parameter hides the field, so this.response is needed to mark the load failed.
            // For the first page this runs on the background thread.
            this.response = null;
        }
    }

    /**
     * Runs inside FirstPageTask.doInBackground. It posts the current page, which is 1 on a fresh
     * screen, and parses the reply at once.
     */
    public void fetchFirstPage() {

        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost("https://backend.example/android_app/service_app.php");

        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

            nameValuePairs.add(new BasicNameValuePair("type", "user_list"));
            nameValuePairs.add(new BasicNameValuePair("token1", token1));
            nameValuePairs.add(new BasicNameValuePair("token2", token2));
            nameValuePairs.add(new BasicNameValuePair("userid", userId));
            nameValuePairs.add(new BasicNameValuePair("page", String.valueOf(page)));
            nameValuePairs.add(new BasicNameValuePair("nid", deviceToken));
            nameValuePairs.add(new BasicNameValuePair("push_notification", "1"));
            nameValuePairs.add(new BasicNameValuePair("usertype", userType));

            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            // A ClientProtocolException or IOException is swallowed and leaves response as it was;
            // on a fresh screen that is null, so the result step shows the slow-connection toast.
            HttpResponse httpResponse = httpClient.execute(httpPost);
            HttpEntity entity = httpResponse.getEntity();

            if (entity != null) {
                InputStream in = entity.getContent();

                //the response string
                response = readStream(in);
                // The first page is parsed here in the background. The next pages are parsed
                // later, in NextPageTask's result step.
                parseResponse(response);
            }

        } catch (ClientProtocolException e1) {
        } catch (IOException e1) {
        }
    }

    /**
     * Raises page before the request and leaves parsing to showNextPageResult.
     */
    public void fetchNextPage(){
        page++;
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost("https://backend.example/android_app/service_app.php");

        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

            nameValuePairs.add(new BasicNameValuePair("type", "user_list"));
            nameValuePairs.add(new BasicNameValuePair("token1", token1));
            nameValuePairs.add(new BasicNameValuePair("token2", token2));
            nameValuePairs.add(new BasicNameValuePair("userid", userId));
            nameValuePairs.add(new BasicNameValuePair("page", String.valueOf(page)));
            nameValuePairs.add(new BasicNameValuePair("nid", deviceToken));
            nameValuePairs.add(new BasicNameValuePair("push_notification", "1"));
            nameValuePairs.add(new BasicNameValuePair("usertype", userType));

            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse httpResponse = httpClient.execute(httpPost);
            HttpEntity entity = httpResponse.getEntity();

            if (entity != null) {
                InputStream in = entity.getContent();

                //the response string
                response = readStream(in);
            }

        } catch (ClientProtocolException e1) {
            // A null response makes showNextPageResult show the slow-connection toast and lower
            // page, so the same page is asked for again.
            response = null;
        } catch (IOException e1) {
            response = null;
        }
    }

    /**
     * Back always ends on the Distributor screen: it is started and this screen is finished.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent i = new Intent(this, Distributor.class);
        startActivity(i);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The feature has to be requested before setContentView; the action bar is then hidden at
        // once.
        this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getSupportActionBar().hide();
        setContentView(R.layout.agent_listing_screen);
        analytics = FirebaseAnalytics.getInstance(this);
        FirebaseCrash.log("AgentListingScreen");

        listView = (ListView) findViewById(R.id.agent_listing_lv);
        refreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipyrefreshlayout_agent_listing);
        progressBar = (ProgressBar) findViewById(R.id.progress_agent_listing);
        backButton = (Button) findViewById(R.id.back_button_wallet_new_history);
        titleView = (TextView) findViewById(R.id.textView_wallet);

        regularFont = Typeface.createFromAsset(getAssets(), "ptsans.ttf");
        boldFont = Typeface.createFromAsset(getAssets(), "ptsans_bold.ttf");

        titleView.setTypeface(boldFont);
        Intent i = getIntent();
        status = i.getStringExtra("status");
        mobile = i.getStringExtra("mobile");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        deviceToken = prefs.getString("deviceToken",null);
        token1 = prefs.getString("token1", null);
        token2 = prefs.getString("token2", null);
        userId = prefs.getString("userid", null);
        balance = prefs.getString("balance", null);
        userType = prefs.getString("usertype", null);

        // If usertype contains both digits, for example "12", the later check wins and the title
        // reads "Agent List". With neither digit, the title keeps its layout text.
        if (userType != null){
        if (userType.contains("1")){
            titleView.setText("Distributor List");
        }

        if (userType.contains("2")){
            titleView.setText("Agent List");
        }
        }

        // The lists must exist before any load, because parseResponse appends to them.
        ids = new ArrayList<String>();
        names = new ArrayList<String>();
        mobiles = new ArrayList<String>();
        emails = new ArrayList<String>();
        types = new ArrayList<String>();
        statuses = new ArrayList<String>();
        balances = new ArrayList<String>();

        // With a missing token no first request is made, but the refresh listener below is still
        // attached.
        if (token1 != null && token2!= null) {
            loadFirstPageIfOnline();
        }

        refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                // The pull direction is ignored; any pull asks for the next page.
                loadNextPageIfOnline();

            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
             onBackPressed();
            }
        });


    }

    /**
     * Reads the parallel arrays directly. getItem returns null and getItemId returns 0 for every
     * row, so a row is known only through its index into idArray and the other arrays.
     */
    class AgentListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Requires idArray to be non-null, which holds because the tasks attach the adapter
            // only after a parse has filled it.
            return idArray.length;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call and the recycled view is ignored, so each row's
            // listeners capture only that row's id and type.
            view = inflater.inflate(R.layout.distributor_agent_list_items, null);

            if(view!=null){
               if(view!=null){

                   TextView tv_name, tv_mobile, tv_balance, tv_view;
                   LinearLayout updateLayout,viewOrderLayout;

                   tv_name = (TextView) view.findViewById(R.id.name_tv);
                   tv_mobile = (TextView) view.findViewById(R.id.mobile_no_tv);
                   tv_balance = (TextView) view.findViewById(R.id.balance_tv);
                   tv_view = (TextView) view.findViewById(R.id.view_order_tv);
                   updateLayout = (LinearLayout) view.findViewById(R.id.update_layout);
                   viewOrderLayout = (LinearLayout) view.findViewById(R.id.view_order_layout);

                   tv_name.setTypeface(regularFont);
                   tv_mobile.setTypeface(regularFont);
                   tv_balance.setTypeface(regularFont);
                   tv_view.setTypeface(regularFont);

                   // The same index i picks this row from every array.
                   final String agentId = idArray[i];
                   final String agentType = typeArray[i];
                   String name = nameArray[i];
                   String mobile = mobileArray[i];
                   String balance = balanceArray[i];

                   if (name != null) {
                       tv_name.setText(name);
                   }

                   if (mobile != null) {
                       tv_mobile.setText(mobile);
                   }

                   if (balance != null) {
                       tv_balance.setText(balance);
                   }

                   // A null id or type leaves the previous selection in the fields. This screen
                   // finishes after starting the wallet update, so it is not left behind it.
                   updateLayout.setOnClickListener(new View.OnClickListener() {
                       @Override
                       public void onClick(View v) {

                           if (agentId != null) {
                               selectedUserId = agentId;
                           }

                           if (agentType != null) {
                               selectedUserType = agentType;
                           }

                           Intent i = new Intent(AgentListingScreen.this, DistributorWalletUpdate.class);
                           i.putExtra("childuseridget", selectedUserId);
                           i.putExtra("childtypeget", selectedUserType);
                           startActivity(i);
                           finish();
                       }
                   });

                   // Unlike the update action, this one keeps the listing open underneath.
                   viewOrderLayout.setOnClickListener(new View.OnClickListener() {
                       @Override
                       public void onClick(View v) {

                           if (agentId != null) {
                               selectedUserId = agentId;
                           }

                           if (agentType != null) {
                               selectedUserType = agentType;
                           }

                           Intent i = new Intent(AgentListingScreen.this,ViewDisributorOrders.class);
                           i.putExtra("childuseridget", selectedUserId);
                           i.putExtra("childtypeget", selectedUserType);
                           startActivity(i);
                       }
                   });

                   // The picked child's detail, wallet history and (for a distributor) its own users.
                   View.OnClickListener childScreens = new View.OnClickListener() {
                       @Override
                       public void onClick(View v) {
                           // The screen is chosen by which layout was tapped: wallet_layout opens
                           // JuniorWalletHistory, and child_users_layout, or any other id, opens
                           // SuperDistributor. The row's own id and type are passed, not the
                           // selected fields.
                           Class<?> screen = v.getId() == R.id.detail_layout ? ChildDetail.class
                                   : v.getId() == R.id.wallet_layout ? JuniorWalletHistory.class : SuperDistributor.class;
                           startActivity(new Intent(AgentListingScreen.this, screen)
                                   .putExtra("childuseridget", agentId).putExtra("childtypeget", agentType));
                       }
                   };
                   view.findViewById(R.id.detail_layout).setOnClickListener(childScreens);
                   view.findViewById(R.id.wallet_layout).setOnClickListener(childScreens);
                   view.findViewById(R.id.child_users_layout).setOnClickListener(childScreens);
                   // Rows whose type is "3" hide the sub-user link; all other types show it.
                   view.findViewById(R.id.child_users_layout).setVisibility("3".equals(agentType) ? View.GONE : View.VISIBLE);
               }
            }

            return view;
        }

    }

    /**
     * onPreExecute shows the progress bar, doInBackground fetches and parses, and onPostExecute
     * applies the result.
     */
    class FirstPageTask extends AsyncTask<Void, Void, Void> {

        protected Void fetchFirstPageInBackground(Void... voids) {
            fetchFirstPage();
            return null;
        }

        protected void showFirstPageResult(Void aVoid) {
            super.onPostExecute(aVoid);

            if (progressBar.getVisibility()==View.VISIBLE){
                progressBar.setVisibility(View.GONE);
            }

            // onPostExecute already runs on the main thread, so the runnable runs straight away.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (response != null){
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AgentListingScreen.this);
                        String message = prefs.getString("order_list_message", null);
                        String status = prefs.getString("status", null);
                        // The status and message are the ones parseResponse stored. A status
                        // containing "2" shows the server's message, if it is not empty.
                        if (status.contains("2")){
                            if (message != null && !message.equals("")) {
                             Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                            }
                        }

                        // On success the adapter is attached when rows exist; otherwise the
                        // server's message stands in for the empty list.
                        if (status.contains("1")){
                            if (idArray != null){
                                listView.setAdapter(adapter);
                            }else {
                                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                            }
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(AgentListingScreen.this, "Connection is too slow please try again later", Toast.LENGTH_LONG).show();
                        page--; // so that the next pull asks for page 1
                    }
                }
            });

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return fetchFirstPageInBackground(voids);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            showFirstPageResult(aVoid);
        }
    }

    /**
     * Loads one more page per pull and appends it to what is already shown.
     */
    class NextPageTask extends AsyncTask<Void, Void, Void> {

        protected Void fetchNextPageInBackground(Void... voids) {
            fetchNextPage();
            return null;
        }

        protected void showNextPageResult(Void aVoid) {
            if (response != null) {
                // Parsing here runs on the main thread, so the lists grow before
                // notifyDataSetChanged is called.
                parseResponse(response);
            }
            super.onPostExecute(aVoid);

            refreshLayout.setRefreshing(false);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (response != null) {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AgentListingScreen.this);
                        String message = prefs.getString("order_list_message", null);
                        String status = prefs.getString("status", null);

                        // A status containing "2" turns the refresh layout off, and nothing in
                        // this class turns it on again, so no further pages are asked for.
                        if (status.contains("2")){
                            Toast.makeText(getApplicationContext(),message, Toast.LENGTH_LONG).show();
                            refreshLayout.setEnabled(false);
                        }
                        if (status.contains("1")) {
                            if (idArray == null) {
                                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                            } else if (listView.getAdapter() == null) {
                                listView.setAdapter(adapter);
                            }
                                adapter.notifyDataSetChanged();

                        }
                    } else {
                        Toast.makeText(AgentListingScreen.this, "Connection is too slow please try again later", Toast.LENGTH_LONG).show();
                        page--;
                    }
                }
            });
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner is forced on because this task can start from either a pull or a direct
            // call.
            refreshLayout.setRefreshing(true);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return fetchNextPageInBackground(voids);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            showNextPageResult(aVoid);
        }
    }


}
