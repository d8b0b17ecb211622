/*
 * Shows one child account's wallet history in a list that grows a page at a time as the user pulls
 * down. startLoad and startRefresh check connectivity, then run an AsyncTask that posts the same
 * form to the server, with only the page number changing, while a watcher thread cancels it after
 * 20 seconds. parseResponse appends each returned row to parallel lists, and one adapter shows
 * them; amountList backs that adapter. It also saves the record's status and message to default
 * preferences, where both tasks read them back to choose a toast or a list update. The page
 * counter and the response string are fields shared by the background work and the UI thread.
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
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all paging and row state in fields, so each pull adds rows to what is already shown and
 * never clears it.
 */
public class JuniorWalletHistory extends AppCompatActivity {

    /**
     * Number of the page last requested. The first load sends 1, each pull raises it before
     * sending, and a failed or timed-out request lowers it again.
     */
    int page = 1;
    /**
     * response holds the raw body of the last request. It is written on a worker thread and read
     * in onPostExecute, and it is set to null on a network or JSON failure, which the tasks treat
     * as "too slow".
     */
    String status, userId, userType, response, token1, token2, balance, mobile, deviceToken, childType,
            childUserId;
    /**
     * Array copies of the row lists, rebuilt after every parsed row. The tasks use
     * amountDeductedArray being null to tell that no row has ever arrived.
     */
    String[] amountDeductedArray, dateArray, amountArray, mobileArray, rcRecordArray, opArray, commArray,
            balanceArray, commentsArray, typeArray;

    /**
     * request_data array of the last parsed page, kept only as a field.
     */
    JSONArray requestData;

    ProgressBar progressBar;
    ListView listView;
    SwipyRefreshLayout refreshLayout;
    /**
     * Parallel per-field row lists: index i in every list is the same history row, because
     * parseResponse adds to all ten in one step per row.
     */
    ArrayList<String> amountDeductedList, dateList, amountList, mobileList, rcRecordList, opList,
            commList, balanceList, commentsList, typeList;
    ArrayAdapter<String> historyAdapter;

    private FirebaseAnalytics analytics;
    /**
     * Reads the whole stream as text, adding a newline after each line. It closes the stream in
     * finally, so a read error still returns whatever was read before it.
     */
    private static String readStream(InputStream is) {
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = rd.readLine()) != null) {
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
     * Starts a pull-to-refresh load of the next page. It returns false, shows a toast and stops
     * the spinner when there is no connected active network. A null active network info
     * short-circuits before isAvailable is called.
     */
    private boolean startRefresh() {
        boolean isLoadStarted;
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if(manager.getActiveNetworkInfo()!=null&&manager.getActiveNetworkInfo().isAvailable()&&manager.getActiveNetworkInfo().isConnected()){
            final RefreshHistoryTask task = new RefreshHistoryTask();
            task.execute();
            // Cancel the task if it has not finished within 20 seconds
            Thread t = new Thread() {
                public void run() {
                    try {
                        // get blocks this helper thread, not the UI, for up to 20000 ms. A
                        // timeout, an interruption or any failure inside the task all lead to
                        // cancel(true) and the toast below.
                        task.get(20000L, TimeUnit.MILLISECONDS);} catch (final Exception ex) {
                        task.cancel(true);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(JuniorWalletHistory.this,"Connection is too slow please try again later", Toast.LENGTH_LONG).show();
                                refreshLayout.setRefreshing(false);
                                page--; // the cancelled task's page is asked for again
                            }
                        });}
                }
            };
            t.start();
            isLoadStarted = true;
        }
        else
        {

            Toast.makeText(this, "Internet Connection Not Present", Toast.LENGTH_LONG).show();
            refreshLayout.setRefreshing(false);
            isLoadStarted = false;
        }

        return isLoadStarted;

    }
    /**
     * Same connectivity check and 20-second watcher as startRefresh, but runs LoadHistoryTask for
     * the current page without changing it. On timeout it only hides the progress bar.
     */
    private boolean startLoad() {
        boolean isLoadStarted;
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        if(connMgr.getActiveNetworkInfo()!=null&&connMgr.getActiveNetworkInfo().isAvailable()&&connMgr.getActiveNetworkInfo().isConnected()) {
            final LoadHistoryTask task = new LoadHistoryTask();
            task.execute();
            // Cancel the task if it has not finished within 20 seconds
            Thread t = new Thread() {
                public void run() {
                    try {
                        task.get(20000L, TimeUnit.MILLISECONDS);
                    } catch (final Exception ex) {
                        task.cancel(true);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(JuniorWalletHistory.this,"Connection is too slow please try again later", Toast.LENGTH_LONG).show();
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            };
            t.start();

            isLoadStarted = true;
        }
        else
        {

            Toast.makeText(getApplicationContext(), "Internet Connection Not Present", Toast.LENGTH_LONG).show();
            progressBar.setVisibility(View.GONE);
            isLoadStarted = false;
        }

        return isLoadStarted;

    }

    /**
     * Parses the envelope {"record":{status, login_detail, message, data}}. data is a string
     * holding nested JSON with a request_data array. Rows are appended, never replaced, so
     * repeated pages build one growing list.
     */
    public void parseResponse(String response)
    {
        String status,loginDetail,message,data;
        JSONObject jObj;

        try {
            jObj = new JSONObject(response);
            // Missing keys throw JSONException, which skips everything after it, including the
            // preference write.
            JSONObject record = jObj.getJSONObject("record");
            status = record.getString("status");
            loginDetail = record.getString("login_detail");
            message = record.getString("message");
            data = record.getString("data");
            String amountDeducted, mobile, amount, date, rcRecord, op, comm, balance, comments, type;
            // The tasks read status and message back from these preferences rather than from
            // locals, so this commit must happen before their onPostExecute runs.
            SharedPreferences pref = PreferenceManager
                    .getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("status", status);
            editor.putString("login_detail", loginDetail);
            editor.putString("order_list_message", message);
            editor.commit();
            // The server sends the literal text "null" for data when there are no rows. In that
            // case the lists stay as they were and no array is rebuilt.
            if(!data.equals("null"))
            {
                JSONObject jsonObject=new JSONObject(data);
                requestData=jsonObject.getJSONArray("request_data");
                if(requestData!=null)
                {
                    // Each row needs all ten keys. One missing key aborts the rest of the page,
                    // but rows already added from that page stay in the lists.
                    for(int i=0;i<requestData.length();i++)
                    {
                        JSONObject resultsObject=requestData.getJSONObject(i);
                        amountDeducted=resultsObject.getString("amount_deducted");
                        mobile=resultsObject.getString("mobile");
                        amount=resultsObject.getString("amount");
                        date=resultsObject.getString("date");
                        rcRecord=resultsObject.getString("rc_record");
                        op=resultsObject.getString("op");
                        comm=resultsObject.getString("comm");
                        balance=resultsObject.getString("balance");
                        comments=resultsObject.getString("comments");
                        type=resultsObject.getString("type");

                        amountDeductedList.add(amountDeducted);
                        amountList.add(amount);
                        mobileList.add(mobile);
                        dateList.add(date);
                        rcRecordList.add(rcRecord);
                        opList.add(op);
                        commList.add(comm);
                        balanceList.add(balance);
                        commentsList.add(comments);
                        typeList.add(type);

                        // The arrays are rebuilt on every pass, so after the loop they reflect all
                        // rows from every page parsed so far.
                        amountDeductedArray = new String[amountDeductedList.size()];
                        amountDeductedArray = amountDeductedList.toArray(amountDeductedArray);
                        amountArray = new String[amountList.size()];
                        amountArray = amountList.toArray(amountArray);
                        mobileArray = new String[mobileList.size()];
                        mobileArray = mobileList.toArray(mobileArray);
                        dateArray = new String[dateList.size()];
                        dateArray = dateList.toArray(dateArray);
                        rcRecordArray = new String[rcRecordList.size()];
                        rcRecordArray = rcRecordList.toArray(rcRecordArray);
                        opArray = new String[opList.size()];
                        opArray = opList.toArray(opArray);
                        commArray = new String[commList.size()];
                        commArray = commList.toArray(commArray);
                        balanceArray = new String[balanceList.size()];
                        balanceArray = balanceList.toArray(balanceArray);
                        commentsArray = new String[commentsList.size()];
                        commentsArray = commentsList.toArray(commentsArray);
                        typeArray = new String[typeList.size()];
                        typeArray = typeList.toArray(typeArray);


                    }
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
            // Nulling the shared response makes the calling task show the slow-connection toast
            // and lower page, so a page with broken JSON is requested again.
            this.response = null;
        }

    }

    /**
     * Runs on RefreshHistoryTask's worker thread. It only fetches; parsing happens later in
     * onPostExecute on the UI thread. The page is raised first, so after a first load of page 1
     * the pulls ask for 2, 3 and so on.
     */
    public void loadNextPage()
    {
        page++;
        String url="https://rc.service.example/android_app/app.php";
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url);
        InputStream inputStream = null;
        HttpResponse httpResponse;
        HttpEntity httpEntity;

        try {
            List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
            urlParameters.add(new BasicNameValuePair("type", "user_wallet_history"));
            urlParameters.add(new BasicNameValuePair("token1", token1));
            urlParameters.add(new BasicNameValuePair("token2", token2));
            urlParameters.add(new BasicNameValuePair("userid", userId));
            // The server pages by this number alone. The other parameters are the same stored
            // credentials and child identifiers on every call.
            urlParameters.add(new BasicNameValuePair("page", String.valueOf(page)));
            urlParameters.add(new BasicNameValuePair("nid", deviceToken));
            urlParameters.add(new BasicNameValuePair("push_notification", "1"));
            urlParameters.add(new BasicNameValuePair("usertype", userType));
            urlParameters.add(new BasicNameValuePair("childtype", childType));
            urlParameters.add(new BasicNameValuePair("childuserid", childUserId));
            httpPost.setEntity(new UrlEncodedFormEntity(urlParameters));
            httpResponse = httpClient.execute(httpPost);
            httpEntity = httpResponse.getEntity();
            if (httpEntity != null) {
                inputStream = httpEntity.getContent();
                // If the entity is null, response keeps its previous value, so a stale body can be
                // parsed again.
                response=readStream(inputStream);
            }
        }
        catch (ClientProtocolException e) {
            response = null;
        }
        catch (IOException e) {
            response = null;
        }
    }
    /**
     * Used by LoadHistoryTask for the first page. It parses on the worker thread, and its empty
     * catch blocks leave response unchanged, unlike loadNextPage, which nulls it.
     */
    public void fetchPage()
    {
        String url="https://rc.service.example/android_app/app.php";
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url);
        InputStream inputStream = null;
        HttpResponse httpResponse;
        HttpEntity httpEntity;

        try {
            List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
            urlParameters.add(new BasicNameValuePair("type", "user_wallet_history"));
            urlParameters.add(new BasicNameValuePair("token1", token1));
            urlParameters.add(new BasicNameValuePair("token2", token2));
            urlParameters.add(new BasicNameValuePair("userid", userId));
            urlParameters.add(new BasicNameValuePair("page", String.valueOf(page)));
            urlParameters.add(new BasicNameValuePair("nid", deviceToken));
            urlParameters.add(new BasicNameValuePair("push_notification", "1"));
            urlParameters.add(new BasicNameValuePair("usertype", userType));
            urlParameters.add(new BasicNameValuePair("childtype", childType));
            urlParameters.add(new BasicNameValuePair("childuserid", childUserId));
            httpPost.setEntity(new UrlEncodedFormEntity(urlParameters));
            httpResponse = httpClient.execute(httpPost);
            httpEntity = httpResponse.getEntity();
            if (httpEntity != null) {
                inputStream = httpEntity.getContent();
                response=readStream(inputStream);
                parseResponse(response);
            }
        }
        catch (ClientProtocolException e) {

        }
        catch (IOException e) {

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action bar feature is requested before setContentView, since window features can't
        // be requested after content is set, and then hidden.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getSupportActionBar().hide();
        setContentView(R.layout.distributor_wallet_history);
        analytics=FirebaseAnalytics.getInstance(this);
        FirebaseCrash.log("MyWalletHistory");

        listView = (ListView) findViewById(R.id.distributor_wlt_his_lv);
        refreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipyrefreshlayout_wallet_his);
        progressBar=(ProgressBar)findViewById(R.id.progress_wallet_history_lv);
        Intent i = getIntent();
        status=i.getStringExtra("status");
        mobile=i.getStringExtra("mobile");
        // Child identifiers come from the launching intent and are sent with every request to pick
        // whose history is listed.
        childUserId = i.getStringExtra("childuseridget");
        childType = i.getStringExtra("childtypeget");
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Credentials come from default preferences. A missing token skips the first load but
        // still allows a pull to start one.
        deviceToken=pref.getString("deviceToken",null);
        token1 = pref.getString("token1",null);
        token2 = pref.getString("token2",null);
        userId = pref.getString("userid", null);
        balance=pref.getString("balance",null);
        userType=pref.getString("usertype",null);

        // The lists must exist before any task runs, because parseResponse appends to them and the
        // adapter is built on amountList.
        amountDeductedList=new ArrayList<String>();
        dateList=new ArrayList<String>();
        amountList=new ArrayList<String>();
        mobileList=new ArrayList<String>();
        rcRecordList=new ArrayList<String>();
        opList=new ArrayList<String>();
        commList=new ArrayList<String>();
        balanceList=new ArrayList<String>();
        commentsList=new ArrayList<String>();
        typeList=new ArrayList<String>();
        // Rows as DistributorWalletHistory's: "Mon, dd", "HH:mm", the amount, the comment of a credit/debit by a parent.
        historyAdapter = new ArrayAdapter<String>(this, R.layout.disributor_wallet_history_item, R.id.rupee_tv, amountList) {
            @Override
            public View getView(int i, View view, ViewGroup parent) {
                // The base ArrayAdapter fills rupee_tv with amountList.get(i). The other views are
                // set here from the lists at the same index.
                view = super.getView(i, view, parent);
                // Splitting on dash, space or colon turns a value shaped "yyyy-MM-dd HH:mm:ss"
                // into six parts: index 1 is the month, 2 the day, 3 the hour and 4 the minute. A
                // shorter value throws here.
                String[] date = dateList.get(i).split("[- :]");
                ((TextView) view.findViewById(R.id.date_tv)).setText(DistributorWalletHistory.getMonthAbbreviation(Integer.parseInt(date[1])) + ", " + date[2]);
                ((TextView) view.findViewById(R.id.time_tv)).setText(date[3] + ":" + date[4]);
                ((TextView) view.findViewById(R.id.comment_tv)).setText(rcRecordList.get(i).equals("2") ? commentsList.get(i) : "");
                return view;
            }
        };
        // Without both tokens nothing loads, and the screen stays empty until the user pulls.
        if (token1 != null && token2 != null)
        {
            startLoad();
        }

        // Every pull, in either direction, asks for the next page through startRefresh.
        refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {

                startRefresh();
            }
        });
    }
    /**
     * First-page load. It shows the progress bar while fetchPage runs in the background, then sets
     * the adapter only if some row was parsed.
     */
    class LoadHistoryTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // fetchPage both fetches and parses here, so the lists are changed off the UI thread
            // before the adapter is attached.
            fetchPage();
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The watcher thread may already have hidden the bar after a timeout, so this hides it
            // only if it is still visible.
            if(progressBar.getVisibility()== View.VISIBLE)
            {
                progressBar.setVisibility(View.GONE);
            }
            // onPostExecute already runs on the UI thread, so this posted Runnable just runs a
            // little later on the same thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    // A null response here can only come from parseResponse, because fetchPage
                    // never nulls it on a network error.
                    if (response != null) {

                        SharedPreferences pref = PreferenceManager
                                .getDefaultSharedPreferences(JuniorWalletHistory.this);
                        String orderListMessage = pref.getString("order_list_message", null);
                        String status = pref.getString("status", null);
                        // The status is read with contains, so a status containing both 1 and 2
                        // takes both branches. A status of 2 shows the server message only when it
                        // is non-empty.
                        if (status.contains("2")) {
                            if (orderListMessage != null && !orderListMessage.equals(""))
                            {
                                Toast.makeText(getApplicationContext(), orderListMessage, Toast.LENGTH_LONG).show();
                            }

                        }

                        if (status.contains("1")) {
                            // A status of 1 with no row ever parsed means the server gave no
                            // history, and its message is shown instead of the list.
                            if (amountDeductedArray == null) {
                                Toast.makeText(getApplicationContext(), orderListMessage, Toast.LENGTH_LONG).show();
                            } else {
                                listView.setAdapter(historyAdapter);
                            }


                        }

                    } else {
                        Toast.makeText(JuniorWalletHistory.this,"Connection is too slow please try again later", Toast.LENGTH_LONG).show();
                        page--; // so that the next pull asks for page 1
                    }

                }
            });

        }


    }

    /**
     * Pull-to-refresh load. The fetch runs in the background, while parsing and the list update
     * both happen here on the UI thread.
     */
    class RefreshHistoryTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            refreshLayout.setRefreshing(true);

        }

        @Override
        protected Void doInBackground(Void... voids) {
            loadNextPage();
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            // A parse failure nulls response inside parseResponse, so the check below then takes
            // the too-slow branch and lowers page.
            if (response != null) {
                parseResponse(response);
            }
            super.onPostExecute(result);
            // The spinner stops even when the watcher thread has already cancelled this task and
            // lowered page.
            refreshLayout.setRefreshing(false);
            runOnUiThread(new Runnable() {
                public void run() {
                    if (response != null) {

                        SharedPreferences pref = PreferenceManager
                                .getDefaultSharedPreferences(JuniorWalletHistory.this);
                        String orderListMessage = pref.getString("order_list_message", null);
                        String status = pref.getString("status", null);
                        if (status.contains("2")) {
                            Toast.makeText(JuniorWalletHistory.this,orderListMessage,
                                    Toast.LENGTH_LONG).show();
                            // A status of 2 disables further pulls for the rest of this activity's
                            // life.
                            refreshLayout.setEnabled(false);

                        }

                        if (status.contains("1")) {
                            if (amountDeductedArray == null) {
                                Toast.makeText(getApplicationContext(), orderListMessage, Toast.LENGTH_LONG).show();
                            } else if (listView.getAdapter() == null) {
                                listView.setAdapter(historyAdapter);
                            }
                            historyAdapter.notifyDataSetChanged();


                        }

                    } else {
                        Toast.makeText(JuniorWalletHistory.this,"Connection is too slow please try again later", Toast.LENGTH_LONG).show();
                        page--;
                    }

                }
            });

        }

    }
}
