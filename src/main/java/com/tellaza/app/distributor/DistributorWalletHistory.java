/*
 * Shows a distributor's wallet history as a paged list fetched from a server by form-encoded POST.
 * onCreate reads the session values from default shared preferences and starts HistoryLoadTask,
 * which posts page 1 and parses the reply. A pull on the refresh layout starts RefreshTask, which
 * asks for the next page and appends its entries. Parsed entries pile up in ten parallel lists
 * that are copied into arrays, and HistoryAdapter reads those arrays by row index. The background
 * fetches and the UI callbacks share responseBody, pageNumber and the status and message that the
 * parser saves to shared preferences, and a watchdog thread cancels any fetch still running after
 * 20 seconds.
 */
package com.tellaza.app.distributor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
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
import java.util.StringTokenizer;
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
 * Activity that owns all fetched history state; the load task, the refresh task and the adapter
 * all work on the fields below rather than passing values between them.
 */
public class DistributorWalletHistory extends AppCompatActivity {

    private FirebaseAnalytics analytics;
    TextView titleText;
    Button backButton;
    ListView historyListView;
    SwipyRefreshLayout refreshLayout;
    ProgressBar progressBar;

    Typeface boldFont;
    Typeface regularFont;

    /**
     * Page last asked for. The first load sends it as is (1); each refresh adds one before
     * sending, and a failed fetch subtracts one so the same page is asked for again.
     */
    int pageNumber = 1 ;

    /**
     * Raw reply of the latest fetch, written on the background thread and read by the UI
     * callbacks; null tells them the fetch or the parse failed, which they report as a slow
     * connection.
     */
    String responseBody;
    /**
     * The request_data array from the most recent parse that reached it.
     */
    JSONArray requestData;

    //Data from Server

    ArrayList<String> deductedList;
    /**
     * Parallel lists with one slot per history entry in arrival order, so index i of every list
     * belongs to the same entry. They grow across pages and are never cleared, so a refresh
     * appends to what is already shown.
     */
    ArrayList<String> dateList;
    ArrayList<String> amountList;
    ArrayList<String> mobileList;
    ArrayList<String> rcRecordList;
    ArrayList<String> opList;
    ArrayList<String> commissionList;
    ArrayList<String> balanceList;
    ArrayList<String> commentList;
    ArrayList<String> typeList;

    /**
     * Array copies of the lists that the adapter indexes, rebuilt after every parsed entry.
     * deductedArray stays null until the first entry arrives, and the callbacks use that null to
     * tell an empty history from a filled one.
     */
    String[] deductedArray;
    String[] dateArray;
    String[] amountArray;
    String[] mobileArray;
    String[] rcRecordArray;
    String[] opArray;
    String[] commissionArray;
    String[] balanceArray;
    String[] commentArray;
    String[] typeArray;

    /**
     * Read once in onCreate from the launching intent and from default shared preferences; the
     * tokens, user id, device token and user type go into every request.
     */
    String status;
    String mobile;
    String deviceToken;
    String token1;
    String token2;
    String userId;
    String balance;
    String userType;

    /**
     * One adapter instance is reused for every page, so new entries appear after
     * notifyDataSetChanged.
     */
    HistoryAdapter historyAdapter = new HistoryAdapter();

    /**
     * Reads the whole stream line by line into one string, adding a newline after each line, so a
     * non-empty reply always ends with one. An IOException mid-read is printed and the text read
     * so far is returned. The stream is closed in finally, and the full text is also printed to
     * standard output.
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
     * Starts a RefreshTask for the next page when a network is active, available and connected,
     * and returns whether it started. Without a network it shows a toast, stops the refresh
     * spinner and returns false, leaving pageNumber untouched because fetchNextPage never ran.
     */
    private boolean refreshWalletHistory(){

        boolean started = true;
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, so that test must come
        // first for the other two calls to be reached.
        if (connectivityManager.getActiveNetworkInfo() != null
                && connectivityManager.getActiveNetworkInfo().isAvailable()
                && connectivityManager.getActiveNetworkInfo().isConnected()) {
            final RefreshTask task = new RefreshTask();
            task.execute();
            // Cancel the task if it does not finish within 20 seconds
            new Thread() {
                public void run() {
                    try {
                        task.get(20000, TimeUnit.MILLISECONDS);
                    } catch (Exception e) {
                        task.cancel(true);
                        // Toasts and view changes have to run on the UI thread, so the watchdog
                        // posts them there.
                        DistributorWalletHistory.this.runOnUiThread(new Runnable() {
                            public void run() {

                                Toast.makeText(DistributorWalletHistory.this,
                                        "Connection is too slow please try again later",
                                        Toast.LENGTH_LONG).show();

                                refreshLayout.setRefreshing(false);
                                pageNumber = pageNumber - 1; // the cancelled task's page is asked for again
                            }
                        });

                    }
                }
            }.start();


        } else {
            Toast.makeText(getApplicationContext(),
                    "Internet Connection Not Present", Toast.LENGTH_LONG).show();
            started = false;
            refreshLayout.setRefreshing(false);

        }

        return started;

    }
    /**
     * Same flow as refreshWalletHistory but for the first page: starts HistoryLoadTask when
     * connected and returns whether it did, otherwise shows a toast and hides the progress bar.
     */
    private boolean loadWalletHistory(){

        boolean started = true;
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager.getActiveNetworkInfo() != null
                && connectivityManager.getActiveNetworkInfo().isAvailable()
                && connectivityManager.getActiveNetworkInfo().isConnected()) {
            final HistoryLoadTask task = new HistoryLoadTask();
            task.execute();
            // Cancel the task if it does not finish within 20 seconds
            new Thread() {
                public void run() {
                    try {
                        task.get(20000, TimeUnit.MILLISECONDS);
                    } catch (Exception e) {
                        task.cancel(true);
                        DistributorWalletHistory.this.runOnUiThread(new Runnable() {
                            public void run() {

                                Toast.makeText(DistributorWalletHistory.this,
                                        "Connection is too slow please try again later",
                                        Toast.LENGTH_LONG).show();

                                // The progress bar is hidden here because a cancelled task never
                                // reaches showHistory; this timeout path leaves pageNumber as it
                                // is.
                                progressBar.setVisibility(View.GONE);
                            }
                        });

                    }
                }
            }.start();


        } else {
            Toast.makeText(this,
                    "Internet Connection Not Present", Toast.LENGTH_LONG).show();
            started = false;
            progressBar.setVisibility(View.GONE);

        }

        return started;

    }

    /**
     * Parses one reply shaped as record with status, login_detail, message and data. The three
     * header strings are saved before data is looked at, so the callbacks can read status and
     * message even when no entries come back. Each entry of data.request_data appends its ten
     * string fields to the parallel lists, keeping them the same length. A JSONException at any
     * step nulls responseBody, while entries appended before it stay in the lists.
     */
    public void parseHistoryResponse(String responseBody) {

        JSONObject jsonObject = null;


        try {
            jsonObject = new JSONObject(responseBody);
            JSONObject jsonRecord = jsonObject.getJSONObject("record");
            String status  = jsonRecord.getString("status");
            String loginDetail = jsonRecord.getString("login_detail");
            String message = jsonRecord.getString("message");
            String jsonData = jsonRecord.getString("data");

            SharedPreferences defaultLoginPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor loginEditor = defaultLoginPreferences.edit();
            loginEditor.putString("status", status);
            loginEditor.putString("login_detail", loginDetail);
            loginEditor.putString("order_list_message", message);
            // commit writes synchronously, so the values are in place before a UI callback reads
            // them back.
            loginEditor.commit();

            // org.json's getString turns a JSON null into the text "null", so this test catches a
            // reply whose data holds no object.
            if(!jsonData.equals("null")){
                JSONObject jsonObject1 = new JSONObject(jsonData);
                requestData = jsonObject1.getJSONArray("request_data");
                if(requestData!=null){
                    for(int i = 0;i<requestData.length();i++){
                        JSONObject jsonObject2 = requestData.getJSONObject(i);
                        String amountDeducted = jsonObject2.getString("amount_deducted");
                        String mobile = jsonObject2.getString("mobile");
                        String amount = jsonObject2.getString("amount");
                        String date = jsonObject2.getString("date");
                        String rc_record = jsonObject2.getString("rc_record");
                        String op = jsonObject2.getString("op");
                        String comm = jsonObject2.getString("comm");
                        String balance= jsonObject2.getString("balance");
                        String comments= jsonObject2.getString("comments");
                        String type= jsonObject2.getString("type");

                        deductedList.add(amountDeducted);
                        amountList.add(amount);
                        mobileList.add(mobile);
                        dateList.add(date);
                        rcRecordList.add(rc_record);
                        opList.add(op);
                        commissionList.add(comm);
                        balanceList.add(balance);
                        commentList.add(comments);
                        typeList.add(type);

                        // All ten arrays are rebuilt after each entry, so once the loop ends they
                        // match the lists; with an empty request_data they keep their previous
                        // contents, which is null before any entry has arrived.
                        deductedArray = deductedList.toArray(new String[deductedList.size()]);
                        amountArray = amountList.toArray(new String[amountList.size()]);
                        mobileArray = mobileList.toArray(new String[mobileList.size()]);
                        dateArray = dateList.toArray(new String[dateList.size()]);
                        rcRecordArray = rcRecordList.toArray(new String[rcRecordList.size()]);
                        opArray = opList.toArray(new String[opList.size()]);
                        commissionArray = commissionList.toArray(new String[commissionList.size()]);
                        balanceArray = balanceList.toArray(new String[balanceList.size()]);
                        commentArray = commentList.toArray(new String[commentList.size()]);
                        typeArray = typeList.toArray(new String[typeList.size()]);
                    }
                }


            }


        } catch (JSONException e) {
            e.printStackTrace();
            // A null responseBody makes both callbacks treat this reply as failed and step
            // pageNumber back.
            this.responseBody = null;
        }


    }

    /**
     * Maps a month number from 1 to 12 to the text shown in a row, for example 7 gives "Jul"; any
     * other number leaves result null, and getView then leaves the date label unset.
     */
    public static String getMonthAbbreviation(int month){
        String result = null;
        switch(month){
            case 1:
                result = "Jan";
                break;
            case 2:
                result = "Feb";
                break;
            case 3:
                result = "Mar";
                break;
            case 4:
                result = "April";
                break;
            case 5:
                result = "May";
                break;
            case 6:
                result = "Jun";
                break;
            case 7:
                result = "Jul";
                break;
            case 8:
                result = "Aug";
                break;
            case 9:
                result = "Sep";
                break;
            case 10:
                result = "Oct";
                break;
            case 11:
                result = "Nov";
                break;
            case 12:
                result = "Dec";
                break;


        }
        return result;

    }

    /**
     * Runs on the RefreshTask worker thread. It raises pageNumber first, so after a first load of
     * page 1 the first pull sends page 2. It posts the same form fields as fetchHistoryPage but
     * only stores the reply, leaving parsing to finishRefresh on the UI thread. A protocol or I/O
     * failure sets responseBody to null, which the callback reports before stepping the page back.
     */
    public void fetchNextPage(){

        int newPage = pageNumber + 1;
        this.pageNumber = newPage;
        final String url = "https://rc.rechargeservice.example/android_app/service_app.php";
        HttpClient client = new DefaultHttpClient();
        HttpPost post = new HttpPost(url);

        try {
            // Form fields read by the server: request type, both session tokens, user id, page,
            // device token, a push flag fixed at 1 and the user type.
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("type",
                    "wallet_history"));
            nameValuePairs.add(new BasicNameValuePair("token1",token1));
            nameValuePairs.add(new BasicNameValuePair("token2",token2));
            nameValuePairs.add(new BasicNameValuePair("userid",userId));
            nameValuePairs.add(new BasicNameValuePair("page",String.valueOf(pageNumber)));
            nameValuePairs.add(new BasicNameValuePair("nid", deviceToken));
            nameValuePairs.add(new BasicNameValuePair("push_notification", "1"));
            nameValuePairs.add(new BasicNameValuePair("usertype", userType));

            post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            // Blocks until the server replies; a reply without an entity leaves responseBody
            // holding the previous fetch's text.
            HttpResponse response = client.execute(post);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                InputStream inputStream = entity.getContent();
                this.responseBody = readStream(inputStream);
            }
        } catch (ClientProtocolException e) {
            this.responseBody = null;
        } catch (IOException e) {
            this.responseBody = null;

        }

    }
    /**
     * Runs on the HistoryLoadTask worker thread and fetches the current page, 1 on first load,
     * without changing pageNumber. Unlike fetchNextPage it parses the reply right here on the
     * background thread. A protocol or I/O failure leaves responseBody as it was, which on the
     * first load is null.
     */
    public void fetchHistoryPage(){
        final String url = "https://rc.rechargeservice.example/android_app/service_app.php";
        HttpClient client = new DefaultHttpClient();
        HttpPost post = new HttpPost(url);

        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("type",
                    "wallet_history"));
            nameValuePairs.add(new BasicNameValuePair("token1",token1));
            nameValuePairs.add(new BasicNameValuePair("token2",token2));
            nameValuePairs.add(new BasicNameValuePair("userid",userId));
            nameValuePairs.add(new BasicNameValuePair("page",String.valueOf(pageNumber)));
            nameValuePairs.add(new BasicNameValuePair("nid", deviceToken));
            nameValuePairs.add(new BasicNameValuePair("push_notification", "1"));
            nameValuePairs.add(new BasicNameValuePair("usertype", userType));

            post.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpResponse response = client.execute(post);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                InputStream inputStream = entity.getContent();
                String responseBodyString = readStream(inputStream);
                this.responseBody = responseBodyString;
                // responseBody is set before parsing because a parse failure clears it; in the
                // other order the raw text would overwrite that null.
                parseHistoryResponse(responseBodyString);
            }
        } catch (ClientProtocolException e) {

        } catch (IOException e) {


        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }

    /**
     * Wires the views, loads the session values and starts the first load. The order matters:
     * requestFeature must come before setContentView, and the lists must exist before any task
     * runs because the parser appends to them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_distributor_wallet_history);
        analytics = FirebaseAnalytics.getInstance(this);
        // Adds a line naming this screen to the crash report log.
        FirebaseCrash.log("MyDistriWalletHistory");
        titleText = (TextView)findViewById(R.id.tv_wallet_his_distri);
        backButton = (Button )findViewById(R.id.back_btn_wallet_his_distri);
        historyListView = (ListView)findViewById(R.id.distri_wlt_his_lv);
        refreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipyrefresh_wallet_his_distri);
        progressBar = (ProgressBar)findViewById(R.id.progress_wallet_his_distri_lv);

        // Fonts are loaded from the app's assets; the bold one styles the title and the regular
        // one every row in getView.
        regularFont = Typeface.createFromAsset(getAssets(),"ptsans.ttf");
        boldFont = Typeface.createFromAsset(getAssets(), "ptsans_bold.ttf");

        titleText.setTypeface(boldFont);


        Intent intent = getIntent();
        status = intent.getStringExtra("status");
        mobile =intent.getStringExtra("mobile");

        SharedPreferences defaultLoginPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        deviceToken = defaultLoginPreferences.getString("deviceToken", null);
        token1 = defaultLoginPreferences.getString("token1", null);
        token2 = defaultLoginPreferences.getString("token2", null);
        userId = defaultLoginPreferences.getString("userid", null);
        balance = defaultLoginPreferences.getString("balance",null);
        userType = defaultLoginPreferences.getString("usertype", null);

        deductedList = new ArrayList<String>();
        dateList= new ArrayList<String>();
        amountList= new ArrayList<String>();
        mobileList= new ArrayList<String>();
        rcRecordList= new ArrayList<String>();
        opList= new ArrayList<String>();
        commissionList= new ArrayList<String>();
        balanceList= new ArrayList<String>();
        commentList= new ArrayList<String>();
        typeList= new ArrayList<String>();

        // Without both tokens no request is made and the list stays empty, though a pull still
        // starts a refresh.
        if(token1!=null && token2!=null) {
            loadWalletHistory();

        }

        // Every pull, in either direction, asks for the next page.
        refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                refreshWalletHistory();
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
     * Fetches and appends the next page: onPreExecute shows the spinner, doInBackground calls
     * fetchNextPage on a worker thread, and onPostExecute parses and updates the list on the UI
     * thread.
     */
    class RefreshTask extends AsyncTask<Void, Void, Void> {

        protected Void fetchNextPageInBackground(Void... params) {

            fetchNextPage();
            return null;
        }

        /**
         * Runs on the UI thread and parses the stored reply here, then reads back the status and
         * message the parser saved. A status containing 2 shows the message and disables further
         * pulls; one containing 1 shows the message if no entry has ever arrived, otherwise
         * attaches the adapter once and refreshes it. Both checks use contains, so a status such
         * as "12" runs both branches.
         */
        protected void finishRefresh (final Void result) {

            if (responseBody != null) {
                parseHistoryResponse(responseBody);
            }
            super.onPostExecute(result);
            refreshLayout.setRefreshing(false);
            // Already on the UI thread, so this only queues the block after the current callback;
            // responseBody is read again inside, after parsing may have nulled it.
            runOnUiThread(new Runnable() {
                public void run() {

                    if (responseBody != null) {
                        SharedPreferences defaultLoginPreferences = PreferenceManager.getDefaultSharedPreferences(DistributorWalletHistory.this);
                        String message = defaultLoginPreferences.getString("order_list_message", null);
                        String serverStatus = defaultLoginPreferences.getString("status", null);
                        if (serverStatus.contains("2")) {
                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                            refreshLayout.setEnabled(false);
                        }
                        if(serverStatus.contains("1")){
                            if(deductedArray==null){
                                //show only toast
                                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();

                            }else if(historyListView.getAdapter()==null){
                                historyListView.setAdapter(historyAdapter);
                            }
                            historyAdapter.notifyDataSetChanged();
                        }
                    }else{
                        Toast.makeText(DistributorWalletHistory.this,
                                "Connection is too slow please try again later",
                                Toast.LENGTH_LONG).show();
                        // The reply was missing or did not parse, so the next pull asks for this
                        // same page again.
                        pageNumber = pageNumber - 1;
                    }
                }
            });

        }

        @Override
        protected Void doInBackground(Void... params) {

            return fetchNextPageInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {

            finishRefresh(result);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            refreshLayout.setRefreshing(true);

        }
    }

    /**
     * Loads the first page behind a progress bar: onPreExecute shows it, doInBackground fetches
     * and parses on a worker thread, and onPostExecute hides it and fills the list.
     */
    class HistoryLoadTask extends AsyncTask<Void, Void, Void> {

        protected Void fetchHistoryInBackground(Void... params) {

            fetchHistoryPage();
            return null;
        }

        /**
         * Runs on the UI thread and reads back the saved status and message. A status containing 2
         * shows the message only when it is non-empty; one containing 1 attaches the adapter when
         * entries exist or shows the message when none do. Unlike finishRefresh it leaves pulls
         * enabled for status 2.
         */
        protected void showHistory (final Void result) {

            super.onPostExecute(result);

            if(progressBar.getVisibility() == ProgressBar.VISIBLE){
                progressBar.setVisibility(ProgressBar.GONE);
            }
            runOnUiThread(new Runnable() {
                public void run() {

                    if (responseBody != null) {
                        SharedPreferences defaultLoginPreferences = PreferenceManager.getDefaultSharedPreferences(DistributorWalletHistory.this);
                        String message = defaultLoginPreferences.getString("order_list_message", null);
                        String serverStatus = defaultLoginPreferences.getString("status", null);
                        if (serverStatus.contains("2")) {
                            if(message !=null && !message.equals("")){
                                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                            }
                        }
                        if(serverStatus.contains("1")){
                            if(deductedArray!=null){
                                //show in listview

                                historyListView.setAdapter(historyAdapter);

                            }else{
                                //show only toast
                                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();

                            }
                            historyAdapter.notifyDataSetChanged();
                        }
                    }else{
                        Toast.makeText(DistributorWalletHistory.this,
                                "Connection is too slow please try again later",
                                Toast.LENGTH_LONG).show();
                        pageNumber = pageNumber - 1; // so that the next pull asks for page 1
                    }
                }
            });

        }

        @Override
        protected Void doInBackground(Void... params) {

            return fetchHistoryInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {

            showHistory(result);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressBar.setVisibility(ProgressBar.VISIBLE);

        }
    }

    /**
     * Lists entries from the parallel arrays, one row per element of deductedArray, and is
     * attached only once deductedArray is non-null. getItem and getItemId return fixed values, so
     * rows are known only by position.
     */
    class HistoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {

            return deductedArray.length;
        }

        @Override
        public Object getItem(int position) {

            return null;
        }

        @Override
        public long getItemId(int position) {

            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A fresh row is inflated on every call; the view passed in for reuse is ignored.
            LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = vi.inflate(R.layout.disributor_wallet_history_item, null);
            if (v != null) {


                TextView dateTv = (TextView)v.findViewById(R.id.date_tv);
                TextView timeTv = (TextView)v.findViewById(R.id.time_tv);
                TextView rupeeTv = (TextView)v.findViewById(R.id.rupee_tv);
                TextView commentTv = (TextView)v.findViewById(R.id.comment_tv);

                dateTv.setTypeface(regularFont);
                timeTv.setTypeface(regularFont);
                rupeeTv.setTypeface(regularFont);
                commentTv.setTypeface(regularFont);

                // Index i is valid in every array because all ten are rebuilt together from lists
                // of equal length.
                String date = dateArray[i];
                String amount = amountArray[i];
                String mobile = mobileArray[i];
                String rcRecord = rcRecordArray[i];
                String op= opArray[i];
                String comment = commentArray[i];

                // The value is split on the space into date and time, then on dashes and colons.
                // For example, a date part ending in "-07-05" with time "14:30:00" shows as "Jul,
                // 05" and "14:30"; the day keeps its leading zero.
                if(date!=null){
                    // Date arrives as "yyyy-MM-dd HH:mm:ss"
                    StringTokenizer dateTimeTokens = new StringTokenizer(date, " ");
                    String datePart = dateTimeTokens.nextToken();
                    String timePart = dateTimeTokens.nextToken();
                    StringTokenizer dateTokens = new StringTokenizer(datePart,"-");
                    String year = dateTokens.nextToken();
                    String month = dateTokens.nextToken();
                    String day = dateTokens.nextToken();

                    StringTokenizer timeTokens = new StringTokenizer(timePart,":");
                    String hour =timeTokens.nextToken();
                    String min = timeTokens.nextToken();
                    String sec = timeTokens.nextToken();

                    // parseInt accepts the leading zero, so "07" becomes 7.
                    String monthName = getMonthAbbreviation(Integer.parseInt(month));

                    if(monthName!=null && day!=null){
                        dateTv.setText(monthName + ", "+ day);
                    }
                    // Only hour and minute are shown.
                    String timeText = hour + ":" + min;
                    if(timeText!=null){
                        timeTv.setText(timeText);
                    }

                }
                if(amount!=null){
                    rupeeTv.setText(amount);
                }
                // The comment text is shown only for rows whose rc_record is "2"; other rows keep
                // the layout's default text.
                if(rcRecord.equals("2")){
                    if(comment!=null){
                        commentTv.setText(comment);
                    }
                }





            }
            return v;
        }
    }

}
