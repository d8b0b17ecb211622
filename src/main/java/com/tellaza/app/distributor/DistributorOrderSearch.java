/*
 * Shows a paged list of orders fetched from a server with a form-encoded POST and displayed in a
 * ListView. onCreate reads stored tokens and intent extras, then startInitialLoad runs
 * OrderLoadTask, whose background fetchOrders posts the current page and parses the reply; each
 * pull on the swipe layout runs LoadMoreTask, which asks for the next page and parses it in
 * onPostExecute. parseResponse appends every order to seven parallel lists and mirrors them into
 * the arrays OrderListAdapter reads. It also stores the reply's status and message in default
 * SharedPreferences, which both tasks read back to choose their toast. A watchdog thread cancels
 * either task after 20 seconds, and on failure the page counter is stepped back so the same page
 * is asked for again.
 */
package com.tellaza.app.distributor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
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
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DistributorOrderSearch extends AppCompatActivity  {
    ListView orderListView;
    /**
     * Page number last requested. It starts at 1 for the initial load, fetchNextPage raises it
     * before each request, and the failure paths lower it again so the failed page is retried.
     */
    int page =1;
    /**
     * Null unless the launching intent carries mobileNumber_set; when set, both requests add it as
     * mobile_number.
     */
    String mobileNumber = null;
    /**
     * orderType comes from the type_set extra and is sent as the request's type; the tokens and
     * userId are read from default SharedPreferences in onCreate.
     */
    String deviceToken, token1, token2, userId, mobileNumberExtra, orderType = null;
    SwipyRefreshLayout refreshLayout;
    ProgressBar progressBar;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Loaded from assets in onCreate and applied to the title and to every row view.
     */
    Typeface regularFont, boldFont;
    TextView titleView;
    Button backButton;
    String typeExtra, extraMessage, userType, balance;
    /**
     * Raw body of the last reply, written on the background thread and read on the UI thread. Null
     * tells both tasks that the load failed, and parseResponse also nulls it when the JSON cannot
     * be read.
     */
    String response;
    JSONArray requestData;
    /**
     * Snapshots of the lists below, rebuilt by parseResponse after each appended order; index i
     * across all seven arrays is one order. orderIdArray stays null until the first order arrives,
     * and both tasks use that to tell whether there is anything to show.
     */
    String [] orderIdArray,operatorArray,mobileArray,amountArray,statusArray,dateArray,refIdArray;
    /**
     * Growing lists that accumulate every page received. They are created in onCreate, so
     * parseResponse must not run before it.
     */
    ArrayList<String> orderIds, operators, mobiles, amounts,orderStatuses,dates, refIds;
    /**
     * A single adapter instance shared by both tasks. It reads the activity's arrays directly, so
     * calling notifyDataSetChanged after parsing is enough to show new rows.
     */
    OrderListAdapter orderAdapter = new OrderListAdapter();

    int loadState = 0;
    String errorMessage=null;
    /**
     * Set once the server reports status 1 with a data value containing false. Nothing in this
     * class resets it, so every later refresh reply shows this toast before any other branch.
     */
    String noMoreOrdersMessage = null;

    //To read http response as string
    private static String readStream(InputStream is) {
        // Reads the whole stream line by line and appends a newline after each line. An
        // IOException mid-read is only printed, and the text gathered so far is returned. The
        // stream is closed in finally either way.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;

        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e1) {
            e1.printStackTrace();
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
    //async task for initial data load
    class OrderLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... aVoid) {
            // Network and parsing both run off the UI thread here; fetchOrders leaves its result
            // in response and in the parallel arrays.
            fetchOrders();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Hides the spinner shown in onPreExecute. If the task is cancelled, the watchdog in
            // startInitialLoad hides it instead, because a cancelled AsyncTask does not reach
            // onPostExecute.
            if (progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // response is null when no reply arrived or the JSON failed to parse.
                    if (response!=null) {
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(DistributorOrderSearch.this);
                        // status and order_list_message were written by parseResponse during
                        // fetchOrders, so they describe this reply.
                        String message = preferences.getString("order_list_message", null);
                        String serverStatus = preferences.getString("status", null);
                        // Status is matched with contains, so a value holding both digits takes
                        // both branches: 2 shows a non-empty server message, and 1 binds the
                        // adapter if orders came back.
                        if (serverStatus.contains("2")) {
                            if (message != null && !message.equals("")) {
                                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                            }
                        }
                        if (serverStatus.contains("1")) {
                            // The adapter is attached only once orderIdArray exists, because
                            // getCount reads its length.
                            if(orderIdArray!=null) {
                                orderListView.setAdapter(orderAdapter);
                            }
                            else Toast.makeText(getApplicationContext(), "No data ! " +message, Toast.LENGTH_LONG).show();
                            orderAdapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(DistributorOrderSearch.this, "Connection is too slow please try again later",
                                Toast.LENGTH_LONG).show();
                        page = page-1; // so that the next pull asks for page 1
                    }

                }
            });
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }
    }
    //async task to refresh (load more) data
    class LoadMoreTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... aVoid) {
            // fetchNextPage only downloads; parsing happens in onPostExecute on the UI thread,
            // unlike the initial load.
            fetchNextPage();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Parsing here changes the lists and arrays on the same thread the adapter reads them
            // from. A parse failure sets response to null, which the branch below reports as a
            // slow connection before rolling back the page.
            if (response != null) {
                parseResponse(response);
            }
            super.onPostExecute(aVoid);
            // Stops the pull indicator started in onPreExecute, whatever the outcome.
            refreshLayout.setRefreshing(false);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (response != null) {
                        // Branch order matters: the end-of-list message wins over errorMessage,
                        // and the stored status is consulted only when neither is set.
                        if (noMoreOrdersMessage!=null) {
                            Toast.makeText(getApplicationContext(),noMoreOrdersMessage, Toast.LENGTH_LONG).show();
                        }
                        else if(errorMessage!=null){
                            Toast.makeText(getApplicationContext(),errorMessage, Toast.LENGTH_LONG).show();
                        }

                        else {

                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(DistributorOrderSearch.this);
                            String message = preferences.getString("order_list_message", null);
                            String serverStatus = preferences.getString("status", null);
                            // Status 2 turns off further pulls, so no more pages are requested
                            // after it.
                            if (serverStatus.contains("2")) {
                                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                                refreshLayout.setEnabled(false);
                            }
                            if (serverStatus.contains("1")) {
                                // With status 1 and no orders ever received, only the message is
                                // shown. Otherwise the adapter is attached on the first page that
                                // brings orders and is only notified after that.
                                if (orderIdArray==null) {
                                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                                }
                                else if (orderListView.getAdapter()==null) {
                                    orderListView.setAdapter(orderAdapter);
                                }
                                orderAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    else {
                        Toast.makeText(DistributorOrderSearch.this, "Connection is too slow please try again later",
                                Toast.LENGTH_LONG).show();
                        // Undoes the increment from fetchNextPage so the next pull asks for the
                        // same page; for example, page 3 failing drops back to 2, and the next
                        // pull requests 3 again.
                        page = page-1;
                    }
                }
            });
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            refreshLayout.setRefreshing(true);
        }
    }
    //method for starting initial data load
    private boolean startInitialLoad() {
        // Requires an active, available and connected network. Without one the spinner is hidden,
        // false is returned and no request is made.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectivityManager.getActiveNetworkInfo() == null || !connectivityManager.getActiveNetworkInfo().isAvailable() ||
                !connectivityManager.getActiveNetworkInfo().isConnected())
        {
            Toast.makeText(getApplicationContext(), "Internet Connection Not Present", Toast.LENGTH_LONG).show();
            progressBar.setVisibility(View.GONE);
            return false;
        }
        else
        {
            final OrderLoadTask distiInitialDataLoad = new OrderLoadTask();
            distiInitialDataLoad.execute();
            // Watchdog thread: get blocks for up to 20000 ms waiting on the task. A timeout, a
            // cancellation or an exception from the task cancels it, which keeps onPostExecute
            // from running, so this thread shows the toast and hides the spinner itself. The page
            // is not lowered here, unlike in startRefresh.
            Thread threadChecker = new Thread(){
                @Override
                public void run(){
                    try{
                        distiInitialDataLoad.get(20000, TimeUnit.MILLISECONDS);
                    }
                    catch(Exception e){
                        distiInitialDataLoad.cancel(true);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(DistributorOrderSearch.this, "Connection is too slow please try again later",
                                        Toast.LENGTH_LONG).show();
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            };
            threadChecker.start();

        }
        return true;
    }
    //method for starting  data load  to refresh data
    private boolean startRefresh() {
        // Same network check as startInitialLoad, but a failure here also stops the pull indicator
        // that the swipe layout started.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectivityManager.getActiveNetworkInfo() == null || !connectivityManager.getActiveNetworkInfo().isAvailable() ||
                !connectivityManager.getActiveNetworkInfo().isConnected())
        {
            Toast.makeText(this, "Internet Connection Not Present", Toast.LENGTH_LONG).show();
            refreshLayout.setRefreshing(false);
            return false;
        }
        else
        {
            final LoadMoreTask distiRefresh = new LoadMoreTask();
            distiRefresh.execute();
            Thread threadChecker = new Thread(){
                @Override
                public void run(){
                    try{
                        // Waits for up to 20 seconds. On timeout the cancelled LoadMoreTask never
                        // reaches onPostExecute, so the indicator is stopped and the page rolled
                        // back here instead.
                        distiRefresh.get(20000, TimeUnit.MILLISECONDS);
                    }
                    catch(Exception e){
                        distiRefresh.cancel(true);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(DistributorOrderSearch.this, "Connection is too slow please try again later",
                                        Toast.LENGTH_LONG).show();
                                refreshLayout.setRefreshing(false);
                                page = page-1; // the cancelled task's page is asked for again
                            }
                        });
                    }
                }
            };
            threadChecker.start();

        }
        return true;

    }
    public void parseResponse(String responseText) {
        try {
            // Expects a top-level object with a record object holding status, login_detail,
            // message and data. getString throws if any of these is missing, which lands in the
            // catch and nulls response.
            JSONObject json=new JSONObject(responseText);
            JSONObject record = json.getJSONObject("record");
            String statusParse = record.getString("status");
            String loginDetail = record.getString("login_detail");
            String message = record.getString("message");
            String data = record.getString("data");

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(DistributorOrderSearch.this);
            // The tasks read status and order_list_message back from these preferences rather than
            // from fields; commit writes synchronously before returning.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("status", statusParse);
            editor.putString("login_detail",loginDetail);
            editor.putString("order_list_message", message);
            editor.commit();

            if (statusParse!=null) {
                // For status 1, a data value containing false marks the end of the list: the
                // message is recorded and data is cleared so no orders are parsed.
                if (statusParse.contains("1")) {

                    if (data!=null) {
                        if(data.contains("false")){
                            noMoreOrdersMessage = "No More Orders !";
                            data = null; //set data as null
                        }
                    }
                }
            }
            // data is itself JSON text, and the literal string null also means there are no
            // orders.
            if(data!=null && !data.equals("null")) {
                JSONObject object = new JSONObject(data);
                requestData = object.getJSONArray("request_data");
                if(requestData!=null) {
                    // Each order is appended to the lists, so pages accumulate; a first page of 10
                    // and a second page of 10 leave 20 entries, with indexes 10 to 19 holding the
                    // second page.
                    for (int i = 0; i < requestData.length(); i++) {
                        JSONObject order = requestData.getJSONObject(i);
                        String id = order.getString("id");
                        String operator = order.getString("operator");
                        String mobile = order.getString("mobile");
                        String amount = order.getString("amount");
                        String orderStatus = order.getString("order_status");
                        String date = order.getString("date");
                        String refId = order.getString("refid");
                        orderIds.add(id);
                        operators.add(operator);
                        mobiles.add(mobile);
                        amounts.add(amount);
                        orderStatuses.add(orderStatus);
                        dates.add(date);
                        refIds.add(refId);
                        // The arrays are rebuilt after every appended order, which keeps all seven
                        // the same length as the lists at each step.
                        orderIdArray = orderIds.toArray(new String[orderIds.size()]);
                        operatorArray = operators.toArray(new String[operators.size()]);
                        mobileArray = mobiles.toArray(new String[mobiles.size()]);
                        amountArray = amounts.toArray(new String[amounts.size()]);
                        statusArray = orderStatuses.toArray(new String[orderStatuses.size()]);
                        dateArray = dates.toArray(new String[dates.size()]);
                        refIdArray = refIds.toArray(new String[refIds.size()]);

                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // Clearing response makes both tasks treat an unreadable reply like a failed
            // connection.
            response = null;
        }
    }

    public String monthName(int month){
        // Maps 1 to 12 onto short month names, so 3 gives Mar, while 4 gives the full April. Any
        // other number returns null, and getView then sets no date text.
        String monthString = null;
        switch (month){

            case 1: monthString = "Jan";
                break;
            case 2: monthString = "Feb";
                break;
            case 3: monthString = "Mar";
                break;
            case 4: monthString = "April";
                break;
            case 5: monthString = "May";
                break;
            case 6: monthString = "Jun";
                break;
            case 7: monthString = "Jul";
                break;
            case 8: monthString = "Aug";
                break;
            case 9: monthString = "Sep";
                break;
            case 10: monthString = "Oct";
                break;
            case 11: monthString = "Nov";
                break;
            case 12: monthString = "Dec";
                break;
            default: break;
        }
        return monthString;
    }
    public void fetchOrders() {
        // Builds a form POST with the session tokens, user id, device token, user type and current
        // page; mobile_number is added only for a direct search. Network exceptions are ignored,
        // so response keeps whatever it held before, which is null on first use. On success the
        // reply is parsed here, on the background thread.
        HttpClient client = new DefaultHttpClient();
        HttpPost post = new HttpPost("https://rc.shop.example/android_app/app.php");
        try {
            List nameValuePairs = new ArrayList(2);
            nameValuePairs.add(new BasicNameValuePair("type", orderType));
            nameValuePairs.add(new BasicNameValuePair("token1", token1));
            nameValuePairs.add(new BasicNameValuePair("token2", token2));
            nameValuePairs.add(new BasicNameValuePair("userid", userId));
            nameValuePairs.add(new BasicNameValuePair("page",String.valueOf(page)));
            nameValuePairs.add(new BasicNameValuePair("nid", deviceToken));
            nameValuePairs.add(new BasicNameValuePair("push_notification", "1"));
            nameValuePairs.add(new BasicNameValuePair("usertype", userType));

            if (mobileNumber!=null) {
                nameValuePairs.add(new BasicNameValuePair("mobile_number",mobileNumber));
            }
            post.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpResponse httpResponse = client.execute(post);
            HttpEntity entity = httpResponse.getEntity();
            if (entity != null) {
                response = readStream(entity.getContent());

                parseResponse(response);

            }
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        }
    }

    public void fetchNextPage() {
        // Advances first so the request asks for the page after the last one; the callers lower
        // page again on failure.
        page = page+1;

        HttpClient client = new DefaultHttpClient();
        HttpPost post = new HttpPost("https://rc.shop.example/android_app/app.php");
        try {
            List nameValuePairs = new ArrayList(2);
            nameValuePairs.add(new BasicNameValuePair("type", orderType));
            nameValuePairs.add(new BasicNameValuePair("token1", token1));
            nameValuePairs.add(new BasicNameValuePair("token2", token2));
            nameValuePairs.add(new BasicNameValuePair("userid", userId));
            nameValuePairs.add(new BasicNameValuePair("page",String.valueOf(page)));
            nameValuePairs.add(new BasicNameValuePair("nid", deviceToken));
            nameValuePairs.add(new BasicNameValuePair("push_notification", "1"));
            nameValuePairs.add(new BasicNameValuePair("usertype", userType));
            if (mobileNumber!=null) {
                nameValuePairs.add(new BasicNameValuePair("mobile_number",mobileNumber));
            }
            post.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpResponse httpResponse = client.execute(post);
            HttpEntity entity = httpResponse.getEntity();
            // Unlike fetchOrders, this does not parse the reply, and it sets response to null on
            // network exceptions, so a body from an earlier call is not shown again.
            if (entity != null) {
                response = readStream(entity.getContent());

            }
        } catch (ClientProtocolException e) {
            response = null;
        } catch (IOException e) {
            response = null;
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
        // requestFeature must come before setContentView or Android throws; the bar is then
        // hidden.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_distributor_order_search);
        // Obtain the FirebaseAnalytics instance.
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        FirebaseCrash.log("DistributorOrderSearch"); //for firebase Crash
        // These credentials are read from preferences. If either token is missing no initial load
        // starts, though pulling still sends requests.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        deviceToken = preferences.getString("deviceToken", null);
        token1 = preferences.getString("token1", null);
        token2 = preferences.getString("token2", null);
        userId = preferences.getString("userid", null);
        balance = preferences.getString("balance", null);
        userType = preferences.getString("usertype", null);


        // The lists are created before any load starts because parseResponse appends to them.
        orderIds = new ArrayList<>();
        mobiles = new ArrayList<>();
        operators = new ArrayList<>();
        amounts = new ArrayList<>();
        orderStatuses = new ArrayList<>();
        dates = new ArrayList<>();
        refIds = new ArrayList<>();

        Intent intent = getIntent();
        typeExtra = intent.getStringExtra("type_set");
        mobileNumberExtra = intent.getStringExtra("mobileNumber_set");

        if (typeExtra!=null) {
            orderType = typeExtra;
        }
        if(mobileNumberExtra!=null) { //for direct search  order search
            mobileNumber = mobileNumberExtra;
        }

        titleView = (TextView) findViewById(R.id.textView_order_search);
        orderListView = (ListView)findViewById(R.id.order_search_lv);
        refreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipyrefreshlayout_order_search_list);
        progressBar = (ProgressBar)findViewById(R.id.progress_order_search);
        backButton = (Button)findViewById(R.id.back_button_order_search);
        regularFont = Typeface.createFromAsset(getAssets(), "ptsans.ttf");
        boldFont = Typeface.createFromAsset(getAssets(), "ptsans_bold.ttf");
        titleView.setTypeface(boldFont);


        // Without both tokens the list stays empty, and no adapter is set until a pull brings
        // orders.
        if(token1!=null && token2!=null) {
            //Calling initial data load
            startInitialLoad();
        }


        // The pull direction is ignored; every pull fetches the next page.
        refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                //Calling get data when refresh layout is detected to be pulled
                startRefresh();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    //calling custom view list adapter
    class OrderListAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            // This is valid only once orderIdArray exists. The tasks attach this adapter only
            // after that, and the arrays never shrink.
            return orderIdArray.length;
        }

        @Override
        public Object getItem(int position) {
            // Rows are drawn straight from the arrays, so no item objects or ids are provided.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call; convertView is not reused.
            View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.distributor_view_order_items, null);
            if (view!=null){
                TextView dateTv = (TextView)view.findViewById(R.id.date_tv_vorder);
                TextView timeTv = (TextView)view.findViewById(R.id.time_tv_vorder);
                TextView mobileTv = (TextView)view.findViewById(R.id.mob_vorder);
                TextView operatorTv = (TextView)view.findViewById(R.id.operator_vorder);
                TextView rupeeTv = (TextView)view.findViewById(R.id.rupee_tv_vorder);
                TextView referTv = (TextView)view.findViewById(R.id.refer_code_vorder);
                TextView orderStatusTv = (TextView)view.findViewById(R.id.vorder_status);

                dateTv.setTypeface(regularFont);
                timeTv.setTypeface(regularFont);
                mobileTv.setTypeface(regularFont);
                operatorTv.setTypeface(regularFont);
                rupeeTv.setTypeface(regularFont);
                referTv.setTypeface(regularFont);
                orderStatusTv.setTypeface(regularFont);

                // The same position indexes all seven arrays, which parseResponse keeps equal in
                // length.
                String id = orderIdArray[position];
                String operator = operatorArray[position];
                String mobile = mobileArray[position];
                String amount = amountArray[position];
                String orderStatus = statusArray[position];
                String date = dateArray[position];
                String ref = refIdArray[position];
                // date must hold a date and a time separated by a space, the date as
                // year-month-day and the time as hour:min:sec; with fewer tokens, nextToken
                // throws. The row shows the month name and the day, so month 3 with day 07 becomes
                // Mar, 07, and it shows the time without seconds.
                if(date!=null){
                    StringTokenizer tokens = new StringTokenizer(date, " ");
                    String datePart = tokens.nextToken();
                    String timePart = tokens.nextToken();

                    StringTokenizer dateTokens = new StringTokenizer(datePart, "-");
                    String year = dateTokens.nextToken();
                    String month = dateTokens.nextToken();
                    String day = dateTokens.nextToken();

                    StringTokenizer timeTokens = new StringTokenizer(timePart, ":");
                    String hour = timeTokens.nextToken();
                    String min = timeTokens.nextToken();
                    String sec = timeTokens.nextToken();

                    String monthString = monthName(Integer.parseInt(month));
                    if(monthString!=null && day!=null){
                        dateTv.setText(monthString+", "+day);
                    }
                    String time = hour+":"+min;
                    if(time!=null){
                        timeTv.setText(time);
                    }
                }

                if(mobile!=null){
                    mobileTv.setText(mobile);
                }
                if(operator!=null){
                    operatorTv.setText(operator);
                }
                if(amount!=null){
                    rupeeTv.setText(amount);
                }
                if(ref!=null){
                    referTv.setText(ref);
                }
                // Only the first token before a space or hyphen is used, and it is shown only if
                // it contains Failed (red) or Successful (green). Any other status leaves the
                // layout's default text.
                if(orderStatus!=null){
                    StringTokenizer statusTokens = new StringTokenizer(orderStatus, " -");
                    String status = statusTokens.nextToken();
                    if (status!=null){
                        if(status.contains("Failed")){
                            orderStatusTv.setTextColor(Color.parseColor("#e85151"));
                            orderStatusTv.setText(status);
                        }
                        if(status.contains("Successful")){
                            orderStatusTv.setTextColor(Color.parseColor("#16a84d"));
                            orderStatusTv.setText(status);
                        }

                    }
                }
            }
            return view;
        }
    }
}
