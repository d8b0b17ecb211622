/*
 * Shows a paged wallet history list that is fetched by form POST from a remote endpoint. onCreate
 * reads tokens from the default shared preferences and starts LoadTask through loadHistory; each
 * swipe starts RefreshTask through refreshHistory, which asks for the next page. Both tasks fill
 * nine parallel lists through parseResponse, which also stores the server status and message in
 * shared preferences; the tasks' onPostExecute reads these back to decide whether to attach the
 * adapter, refresh it or show a toast. pageNumber and responseBody are shared by the tasks, the
 * timeout watcher threads and the UI callbacks; network calls run on the AsyncTask worker and view
 * changes go through the UI thread.
 */
package com.tellaza.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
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

public class WalletHistory extends Activity {
    TextView dateHeader;
    TextView timeHeader;
    ListView historyList;
    Typeface regularTypeface;
    Typeface boldTypeface;
    Button backButton;
    String deviceToken;
    String token1;
    String token2;
    String userId;
    String status;
    String balance;
    String responseBody;
    String mobile;
    JSONArray requestData;
    /**
     * Page that fetchHistory requests next. loadNextPage raises it before each request, and the
     * timeout and failure paths lower it again so that the same page is asked for on the next
     * pull.
     */
    int pageNumber = 1;
    private FirebaseAnalytics analytics;

    /**
     * Nine parallel lists with one entry per history row, in server order. parseResponse appends
     * to all of them together, so one index picks the same row in each, and each new page is added
     * after the rows already held.
     */
    ArrayList<String> deductedAmounts;
    ArrayList<String> dates;
    ArrayList<String> amounts;
    ArrayList<String> mobiles;
    ArrayList<String> rcRecords;
    ArrayList<String> operators;
    ArrayList<String> commissions;
    ArrayList<String> balances;
    ArrayList<String> comments;

    /**
     * Array copies of the lists above, rebuilt after every row; the adapter reads only these.
     * deductedAmountArray stays null until the first row arrives, and the tasks use that to tell
     * that no data has come yet.
     */
    String[] deductedAmountArray;
    String[] dateArray;
    String[] amountArray;
    String[] mobileArray;
    String[] rcRecordArray;
    String[] operatorArray;
    String[] commissionArray;
    String[] balanceArray;
    String[] commentArray;

    ProgressBar progressBar;

    SwipyRefreshLayout swipeRefreshLayout;

    /**
     * One adapter serves every page; since getCount and getView read the arrays at call time, a
     * new page only needs notifyDataSetChanged.
     */
    HistoryAdapter adapter = new HistoryAdapter();

    /**
     * Binds row i of the parallel arrays to one list row. getCount reads
     * deductedAmountArray.length, so the adapter must not be attached before parseResponse has
     * produced at least one row; both tasks check the array for null before calling setAdapter.
     */
    class HistoryAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return deductedAmountArray.length;
        }

        @Override
        public Object getItem(int position) {
            // Rows are built straight from the arrays in getView, so no item objects are handed
            // out.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.distri_custom_wallet_history, null);
            if(view != null){
                TextView date = (TextView)view.findViewById(R.id.date_tv_wlt);
                TextView time = (TextView)view.findViewById(R.id.time_tv_wlt);
                TextView operator = (TextView)view.findViewById(R.id.tv_wlt_operator);
                TextView amount = (TextView)view.findViewById(R.id.tv_wlt_amount);
                TextView balance =(TextView)view.findViewById(R.id.tv_wlt_balance);
                TextView mobileNumber = (TextView)view.findViewById(R.id.wallet_phone_number_tv);
                TextView ruppee = (TextView)view.findViewById(R.id.for_ruppee_wltHis_tv);

                // All nine arrays are read at the same index; they share one length because
                // parseResponse rebuilds them together.
                String amountText = deductedAmountArray[i];
                String dateText = dateArray[i];
                String amountRText = amountArray[i];
                String mobileText = mobileArray[i];
                String rcRText = rcRecordArray[i];
                String operatorText = operatorArray[i];
                String commissionText = commissionArray[i];
                String balanceText = balanceArray[i];
                String commentText = commentArray[i];
                String dateFormated;
                String timeFormated;

                // dateText is expected as a date and a time separated by a space, the date as
                // three dash-separated numbers and the time as three colon-separated numbers;
                // fewer tokens make nextToken throw NoSuchElementException.
                if(dateText != null){
                    StringTokenizer dateSplitter = new StringTokenizer(dateText, " ");
                    String date_only = dateSplitter.nextToken();
                    String time_only = dateSplitter.nextToken();

                    if(date_only != null){
                        StringTokenizer yearSplitter = new StringTokenizer(date_only, "-");
                        // the year is skipped, only month and day are shown
                        yearSplitter.nextToken();
                        // Example: a date part whose month token is "03" and day token is "05" is
                        // shown as "Mar, 05".
                        String month = yearSplitter.nextToken();
                        String day = yearSplitter.nextToken();
                        if(month != null && day != null){
                            // Integer.parseInt throws NumberFormatException on a non-numeric
                            // month; monthName returns null outside 1..12, and then the date view
                            // keeps its layout text.
                            String monthString = monthName(Integer.parseInt(month));
                            if(monthString != null && day != null){
                                dateFormated = monthString + ", " + day;
                                date.setText(dateFormated);
                                date.setTypeface(regularTypeface);
                            }
                        }
                    }
                    if(time_only != null){
                        StringTokenizer timeSplitter = new StringTokenizer(time_only, ":");
                        String hour = timeSplitter.nextToken();
                        String minute = timeSplitter.nextToken();
                        // the seconds are skipped
                        timeSplitter.nextToken();
                        if(hour != null && minute != null) {
                            // Hour and minute keep their leading zeros as sent, so a time of
                            // "09:05:30" is shown as "09:05".
                            timeFormated = hour + ":" + minute;
                            if(timeFormated != null) {
                                time.setText(timeFormated);
                                time.setTypeface(regularTypeface);
                            }
                        }
                    }
                }
                if(amountText != null){
                    amount.setText(amountText);
                    amount.setTypeface(regularTypeface);
                }
                if(amountRText != null){
                    // amountRText holds the request amount, while amountText holds the deducted
                    // amount; an amount of "100" is shown as "For Rs.100".
                    ruppee.setText("For " + "Rs." + amountRText);
                    ruppee.setTypeface(regularTypeface);
                }
                if(balanceText != null){
                    balance.setText(balanceText);
                    balance.setTypeface(regularTypeface);
                }
                // The number is shown only for rows whose rc_record is "1"; other rows keep the
                // layout's text.
                if(mobileText != null && rcRText.equals("1")){
                    mobileNumber.setText(mobileText);
                    mobileNumber.setTypeface(regularTypeface);
                }
                // The literal text "null" is excluded because org.json's getString turns a JSON
                // null into that string. Rows whose rc_record is "1" show the operator, and any
                // other rc_record value is labelled "By Admin".
                if(operatorText != null && !operatorText.equals("null")){
                    if(rcRText.equals("1")) {
                        operator.setText(operatorText);
                        operator.setTypeface(regularTypeface);
                    }else{
                        operator.setText("By Admin");
                        operator.setTypeface(regularTypeface);
                    }

                }

            }

            return view;
        }
    }

    /**
     * Starts the first page load and returns true when a network is available and connected;
     * otherwise it shows a toast, hides the progress bar and returns false.
     */
    private boolean loadHistory(){
        ConnectivityManager conMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        if(conMgr.getActiveNetworkInfo() != null
                && conMgr.getActiveNetworkInfo().isAvailable()
                && conMgr.getActiveNetworkInfo().isConnected()){
            final LoadTask task = new LoadTask();
            task.execute();

            // cancels the task if it does not finish within 20 seconds
            Thread thread = new Thread(){
                @Override
                public void run() {
                    try{
                        task.get(20000L, TimeUnit.MILLISECONDS);
                    }catch(Exception e){
                        task.cancel(true);
                        // Toasts and views must be touched on the UI thread, which is why the
                        // watcher posts through runOnUiThread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(WalletHistory.this, "Connection is too slow please try again later", Toast.LENGTH_LONG).show();
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    }

                }
            };
            thread.start();
            return true;
        }else{
            Toast.makeText(getApplicationContext(), "Internet Connection Not Present", Toast.LENGTH_LONG).show();
            progressBar.setVisibility(View.GONE);
            return false;
        }

    }

    /**
     * Works like loadHistory, but runs RefreshTask, which asks for the page after the current one,
     * and drives the swipe indicator instead of the progress bar.
     */
    private boolean refreshHistory(){
        ConnectivityManager conMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        if(conMgr.getActiveNetworkInfo() != null
                && conMgr.getActiveNetworkInfo().isAvailable()
                && conMgr.getActiveNetworkInfo().isConnected()){
            final RefreshTask task = new RefreshTask();
            task.execute();
            // cancels the task if it does not finish within 20 seconds
            Thread thread =  new Thread(){
                @Override
                public void run() {
                    try{
                        task.get(20000L, TimeUnit.MILLISECONDS);
                    }catch(Exception e){
                        task.cancel(true);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(WalletHistory.this, "Connection is too slow please try again later", Toast.LENGTH_LONG).show();
                                swipeRefreshLayout.setRefreshing(false);
                                pageNumber--; // the cancelled task's page is asked for again
                            }
                        });
                    }
                }
            };
            thread.start();
            return true;
        }else{
            Toast.makeText(getApplicationContext(), "Internet Connection Not Present", Toast.LENGTH_LONG).show();
            swipeRefreshLayout.setRefreshing(false);
            return false;
        }

    }

    /**
     * Loads page pageNumber (1 on first launch) while the progress bar is shown. fetchHistory
     * already parses on the worker thread, so onPostExecute only has to update views.
     */
    class LoadTask extends AsyncTask<Void, Void, Void>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            fetchHistory();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The timeout watcher may already have hidden the bar.
            if(progressBar.getVisibility() == View.VISIBLE){
                progressBar.setVisibility(View.GONE);
            }
                // onPostExecute already runs on the UI thread, so runOnUiThread runs this runnable
                // at once.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // responseBody is null when the first request failed or parseResponse hit
                        // a JSONException. Status and message are read back from the preferences
                        // that parseResponse committed. A status containing "2" shows the server
                        // message; one containing "1" attaches the adapter if at least one row
                        // arrived, and otherwise shows the message.
                        if (responseBody != null) {
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WalletHistory.this);
                            String jsonMessage = prefs.getString("order_list_message", null);
                            String str_status = prefs.getString("status", null);
                            if (str_status.contains("2")) {
                                if (jsonMessage != null && !jsonMessage.equals("")) {
                                    Toast.makeText(getApplicationContext(), jsonMessage, Toast.LENGTH_LONG).show();
                                }

                            }
                            if (str_status.contains("1")) {
                                if (deductedAmountArray != null) {
                                    historyList.setAdapter(adapter);
                                } else {
                                    Toast.makeText(getApplicationContext(), jsonMessage, Toast.LENGTH_LONG).show();
                                }
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(WalletHistory.this, "Connection is too slow please try again later", Toast.LENGTH_LONG).show();
                            pageNumber--; // so that the next pull asks for page 1
                        }
                    }
                });
        }
    }

    /**
     * Fetches the next page on the worker thread, but parses it in onPostExecute on the UI thread,
     * so the lists it grows change on the same thread the adapter reads them from.
     */
    class RefreshTask extends AsyncTask<Void, Void, Void>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            swipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            loadNextPage();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Parsing happens before the runnable below, so the preferences and arrays already
            // reflect this page. A JSONException inside sets responseBody to null, and the
            // runnable then reports a slow connection.
            if (responseBody != null) {
                parseResponse(responseBody);
            }
            super.onPostExecute(aVoid);
            swipeRefreshLayout.setRefreshing(false);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (responseBody != null) {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WalletHistory.this);
                        String jsonMessage = prefs.getString("order_list_message", null);
                        String str_status = prefs.getString("status", null);
                        // A status containing "2" shows the message and turns off further pulls on
                        // the swipe layout.
                        if (str_status.contains("2")) {
                            Toast.makeText(getApplicationContext(), jsonMessage, Toast.LENGTH_LONG).show();
                            swipeRefreshLayout.setEnabled(false);
                        }
                        if (str_status.contains("1")) {
                            if (deductedAmountArray == null) {
                                Toast.makeText(getApplicationContext(), jsonMessage, Toast.LENGTH_LONG).show();
                            } else if (historyList.getAdapter() == null) {
                                historyList.setAdapter(adapter);
                            }

                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(WalletHistory.this, "Connection is too slow please try again later", Toast.LENGTH_LONG).show();
                        // loadNextPage has already advanced pageNumber, so lowering it makes the
                        // next pull ask for the same page.
                        pageNumber--;
                    }
                }
            });
        }
    }

    /**
     * Reads the whole stream as text and adds "\n" after each line, so any non-empty result ends
     * with a newline. If an IOException occurs while reading, the text read so far is kept. The
     * stream is closed in finally and the text is printed to standard output.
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
     * Maps 1..12 to a short month label, with "April" spelled out; any other number gives null,
     * which getView treats as no date.
     */
    public String monthName(int monthNumber){
        String month = null;
        switch (monthNumber){
            case 1:
                month = "Jan";
                break;
            case 2:
                month = "Feb";
                break;
            case 3:
                month = "Mar";
                break;
            case 4:
                month = "April";
                break;
            case 5:
                month = "May";
                break;
            case 6:
                month = "Jun";
                break;
            case 7:
                month = "Jul";
                break;
            case 8:
                month = "Aug";
                break;
            case 9:
                month = "Sep";
                break;
            case 10:
                month = "Oct";
                break;
            case 11:
                month = "Nov";
                break;
            case 12:
                month = "Dec";
                break;

        }

        return month;

    }
    /**
     * Posts the wallet_history form for the current pageNumber, with the stored tokens, user id
     * and device token, on LoadTask's worker thread. When the response has a body, the text is
     * stored in responseBody and parsed here. Network exceptions are swallowed and leave
     * responseBody as it was, so a failed first load leaves it null.
     */
    public void fetchHistory(){
        HttpClient client = new DefaultHttpClient();
        HttpPost post = new HttpPost("https://rc.service.example/android_app/app_response.php");
        HttpResponse response;
        try {
            List<NameValuePair> list =
                    new ArrayList<NameValuePair>();
            list.add(new BasicNameValuePair("type", "wallet_history"));
            list.add(new BasicNameValuePair("token1", token1));
            list.add(new BasicNameValuePair("token2", token2));
            list.add(new BasicNameValuePair("userid", userId));
            list.add(new BasicNameValuePair("page", String.valueOf(pageNumber)));
            list.add(new BasicNameValuePair("nid", deviceToken));
            list.add(new BasicNameValuePair("push_notification", "1"));
            // UrlEncodedFormEntity sends the pairs as an application/x-www-form-urlencoded body.
            post.setEntity(new UrlEncodedFormEntity(list));
            response = client.execute(post);
            HttpEntity entity = response.getEntity();

            if(entity != null){
                InputStream inputStream = entity.getContent();
                responseBody = readStream(inputStream);
                parseResponse(responseBody);
            }
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        }

    }

    /**
     * Expects a top-level "record" object with string fields status, login_detail, message and
     * data, where data is itself JSON text holding a "request_data" array. status, login_detail
     * and message are saved before any rows are read, so the tasks can check them afterwards. Any
     * JSONException, such as a missing field, sets responseBody to null; rows appended before the
     * failing one stay in the lists.
     */
    public void parseResponse(String responseString){

        String str_status = null;
        String loginDetail;
        String str_jsonmessage;
        String data;
        String str_amount_deducted;
        String str_mobile;
        String str_amount;
        String str_date;
        String str_rcRecord;
        String str_op;
        String str_comm;
        String str_balance;
        String str_comment;

        try{
            JSONObject jsonObject = new JSONObject(responseString);
            JSONObject objRecord = jsonObject.getJSONObject("record");
            str_status = objRecord.getString("status");
            loginDetail = objRecord.getString("login_detail");
            str_jsonmessage = objRecord.getString("message");
            data = objRecord.getString("data");
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor msgEditor = prefs.edit();
            msgEditor.putString("status", str_status);
            msgEditor.putString("login_detail", loginDetail);
            msgEditor.putString("order_list_message", str_jsonmessage);
            // commit writes synchronously, so the values are in place before onPostExecute reads
            // them.
            msgEditor.commit();

            // data is read with getString, so a JSON null arrives as the text "null", and then no
            // rows are added.
            if(!data.equals("null")){
                JSONObject objData = new JSONObject(data);
                requestData = objData.getJSONArray("request_data");
                if(requestData != null){
                    for(int i=0; i < requestData.length(); i++){

                       JSONObject objRequest = requestData.getJSONObject(i);
                        str_amount_deducted = objRequest.getString("amount_deducted");
                        str_mobile = objRequest.getString("mobile");
                        str_amount = objRequest.getString("amount");
                        str_date = objRequest.getString("date");
                        str_rcRecord = objRequest.getString("rc_record");
                        str_op = objRequest.getString("op");
                        str_comm = objRequest.getString("comm");
                        str_balance = objRequest.getString("balance");
                        str_comment = objRequest.getString("comments");

                        deductedAmounts.add(str_amount_deducted);
                        amounts.add(str_amount);
                        mobiles.add(str_mobile);
                        dates.add(str_date);
                        rcRecords.add(str_rcRecord);
                        operators.add(str_op);
                        commissions.add(str_comm);
                        balances.add(str_balance);
                        comments.add(str_comment);

                        // All nine arrays are rebuilt after each appended row, so they always have
                        // equal length; a page of 10 rows added to 20 existing rows leaves each
                        // array at length 30.
                        deductedAmountArray = deductedAmounts.toArray(new String[deductedAmounts.size()]);
                        amountArray = amounts.toArray(new String[amounts.size()]);
                        mobileArray = mobiles.toArray(new String[mobiles.size()]);
                        dateArray = dates.toArray(new String[dates.size()]);
                        rcRecordArray = rcRecords.toArray(new String[rcRecords.size()]);
                        operatorArray = operators.toArray(new String[operators.size()]);
                        commissionArray = commissions.toArray(new String[commissions.size()]);
                        balanceArray = balances.toArray(new String[balances.size()]);
                        commentArray = comments.toArray(new String[comments.size()]);

                    }
                }

            }

        } catch (JSONException e) {
            responseBody = null;
            e.printStackTrace();
        }

    }

    /**
     * Advances pageNumber before building the request, so the first pull after the initial load
     * asks for page 2. Unlike fetchHistory, it does not parse; RefreshTask does that on the UI
     * thread. A network exception sets responseBody to null, which RefreshTask reports as a slow
     * connection.
     */
    public void loadNextPage(){
        pageNumber++;
        HttpClient client = new DefaultHttpClient();
        HttpPost post = new HttpPost("https://rc.service.example/android_app/app_response.php");
        HttpResponse response;
        try {
            List<NameValuePair> list =
                    new ArrayList<NameValuePair>();
            list.add(new BasicNameValuePair("type", "wallet_history"));
            list.add(new BasicNameValuePair("token1", token1));
            list.add(new BasicNameValuePair("token2", token2));
            list.add(new BasicNameValuePair("userid", userId));
            list.add(new BasicNameValuePair("page", String.valueOf(pageNumber)));
            list.add(new BasicNameValuePair("nid", deviceToken));
            list.add(new BasicNameValuePair("push_notification", "1"));
            post.setEntity(new UrlEncodedFormEntity(list));
            response = client.execute(post);
            HttpEntity entity = response.getEntity();

            if(entity != null){
                InputStream inputStream = entity.getContent();
                responseBody = readStream(inputStream);
            }
        } catch (ClientProtocolException e) {
            responseBody = null;
        } catch (IOException e) {
            responseBody = null;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wallet_history);
        analytics = FirebaseAnalytics.getInstance(this);
        FirebaseCrash.log("WalletHistory");
        backButton = (Button)findViewById(R.id.back_button_wallet_new_history);
        dateHeader = (TextView)findViewById(R.id.textView2);
        timeHeader = (TextView)findViewById(R.id.textView3);
        historyList = (ListView)findViewById(R.id.wallet_hisory_new_listView);
        swipeRefreshLayout = (SwipyRefreshLayout)findViewById(R.id.swipyrefreshlayout_wallet);
        progressBar = (ProgressBar)findViewById(R.id.progress_wallet_history);
        regularTypeface = Typeface.createFromAsset(getAssets(), "ptsans.ttf");
        boldTypeface = Typeface.createFromAsset(getAssets(),"ptsans_bold.ttf");
        dateHeader.setTypeface(boldTypeface);
        timeHeader.setTypeface(boldTypeface);


        // status and mobile come from the launching intent extras.
        Intent historyIntent = getIntent();
        status = historyIntent.getStringExtra("status");
        mobile = historyIntent.getStringExtra("mobile");

        // The tokens, user id and device token come from the default shared preferences and are
        // sent with every request.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        deviceToken = prefs.getString("deviceToken", null);
        token1 = prefs.getString("token1", null);
        token2 = prefs.getString("token2", null);
        userId = prefs.getString("userid", null);
        balance = prefs.getString("balance", null);

        // The lists must exist before any task runs, since parseResponse appends to them.
        deductedAmounts = new ArrayList<>();
        dates = new ArrayList<>();
        amounts = new ArrayList<>();
        mobiles = new ArrayList<>();
        rcRecords = new ArrayList<>();
        operators = new ArrayList<>();
        commissions = new ArrayList<>();
        balances = new ArrayList<>();
        comments = new ArrayList<>();

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Without both tokens no initial load starts and the list stays empty.
        if(token1 != null && token2 != null) {
            loadHistory();
        }

        // Swipes in either direction call refreshHistory and so ask for the next page.
        swipeRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                refreshHistory();
            }
        });

    }
}
