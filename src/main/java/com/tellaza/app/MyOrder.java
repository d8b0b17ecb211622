/*
 * Shows the user's order history as a paged list filled from form POSTs to a remote service. When
 * onCreate finds both tokens in preferences, loadOrders runs OrderHistoryTask for the first page,
 * and each swipe runs OrderListRefreshTask through refreshOrders to fetch the next page.
 * parseResponse appends every returned row to the list fields and rebuilds the parallel arrays
 * that OrderAdapter reads by position. The reply's status and message reach the post-execute
 * handlers through default preferences. A watcher thread cancels either task after 20 seconds, and
 * failed fetches step page back so that page is requested again.
 */
package com.tellaza.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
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
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyOrder extends Activity {

    /**
     * Number of the last page requested, starting at 1. fetchNextPage raises it before sending,
     * and failures lower it again. Example: after the first load page is 1, a swipe sends 2, and
     * if that reply is null page drops back to 1, so the next swipe sends 2 again.
     */
    int page=1;
    /**
     * Raw text of the last reply. It is null when a fetch failed or parseResponse hit malformed
     * JSON, and the handlers test it to choose between updating the list and showing the
     * slow-connection toast.
     */
    String response;
    /**
     * These lists collect rows from every page fetched, and index i in each describes the same
     * order. They must exist before any task runs because parseResponse appends to them.
     */
    ArrayList<String> orderIds;
    ArrayList<String> orderDates;
    ArrayList<String> orderAmounts;
    ArrayList<String> orderMobiles;
    ArrayList<String> orderStatuses;
    ArrayList<String> orderOperators;
    ArrayList<String> orderRcTypes;
    /**
     * Array copies of the lists, read by OrderAdapter. orderIdArray stays null until the first row
     * arrives, and the handlers use that as their test for having no orders.
     */
    String orderIdArray[];
    String orderDateArray[];
    String orderAmountArray[];
    String orderMobileArray[];
    String orderStatusArray[];
    String orderOperatorArray[];
    String orderRcTypeArray[];
    JSONArray requestData;
    Button backButton;
    Button refreshButton;
    private SwipyRefreshLayout refreshLayout;
    private ListView orderListView;
    Typeface regularTypeface;
    Typeface boldTypeface;
    TextView titleView;
    /**
     * Intent extras. A non-null status makes fetchNextPage send a status query for mobile instead
     * of a history query.
     */
    String status;
    String mobile;
    /**
     * A single adapter for the activity's lifetime. It is attached to the list only once rows
     * exist, because getCount reads orderIdArray.length.
     */
    OrderAdapter orderAdapter=new OrderAdapter();
    String deviceToken;
    String token1;
    String token2;
    String userId;
    String balance;
    ProgressBar progressBar;
    private FirebaseAnalytics analytics;

    /**
     * Reads the whole stream line by line and gives every line a trailing newline, so the bytes
     * "a\nb" come back as "a\nb\n". A read error is printed and the text read so far is returned;
     * the stream is closed in every case.
     */
    private static String readStream(InputStream is) {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
        String line = "";
        StringBuilder total= new StringBuilder();
        try {
            while ((line = bufferedReader.readLine()) != null) {
                total.append(line).append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
                System.out.println(total.toString());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return total.toString();
    }

    /**
     * Fetches the following page after a swipe. Only the network call runs in the background,
     * while parsing and list updates happen in onPostExecute on the UI thread.
     */
    class OrderListRefreshTask extends AsyncTask<Void,Void,Void>
    {

        @Override
        protected Void doInBackground(Void... arg0) {
            return refreshInBackground(arg0);
        }
        @Override
        protected void onPostExecute(Void result) {
            handleRefreshResult(result);
        }

        protected Void refreshInBackground(Void... arg0) {
            fetchNextPage();
            return null;
        }

        protected void handleRefreshResult(Void v)
        {
            // parseResponse runs here because fetchNextPage stores only raw text. Malformed JSON
            // makes it reset response to null, and the check below then treats that as a failure.
            if (response!=null) {
                parseResponse(response);
            }
            super.onPostExecute(v);
            // The spinner is stopped before the branches below, so it ends whether or not the
            // reply had rows.
            refreshLayout.setRefreshing(false);
            // onPostExecute already runs on the UI thread, so this runnable executes at once.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (response!=null) {
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MyOrder.this);
                        String message = sharedPreferences.getString("order_list_message", null);
                        String status = sharedPreferences.getString("status", null);
                        // The status saved by parseResponse comes back through preferences. A
                        // status containing "2" shows the server message and disables swiping,
                        // which stops further paging.
                        if (status.contains("2")) {
                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                            refreshLayout.setEnabled(false);
                        }
                        if (status.contains("1")) {
                            // With status "1" and no row ever parsed, the message is shown and
                            // paging stops. Otherwise the adapter is attached the first time rows
                            // appear and is refreshed on later pages.
                            if (orderIdArray == null) {
                                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                                refreshLayout.setEnabled(false);
                            } else if (orderListView.getAdapter() == null) {
                                orderListView.setAdapter(orderAdapter);
                            }
                            orderAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(MyOrder.this, "Connection is too slow" +
                                " please try again later", Toast.LENGTH_LONG).show();
                        // Undoes the increment made by fetchNextPage, so the next swipe asks for
                        // the same page again.
                        page= page-1;
                    }
                }
            });

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner runs for the whole fetch. Both the result handler and the timeout path
            // turn it off.
            refreshLayout.setRefreshing(true);
        }
    }

    /**
     * Loads the first page. Unlike the refresh task, fetchHistory parses in the background, so
     * onPostExecute only updates the views.
     */
    class OrderHistoryTask extends AsyncTask<Void,Void,Void>
    {

        @Override
        protected Void doInBackground(Void... arg0) {
            return loadHistoryInBackground(arg0);
        }
        @Override
        protected void onPostExecute(Void result) {
            showHistoryResult(result);
        }

        protected Void loadHistoryInBackground(Void... arg0) {
            fetchHistory();
            return null;
        }

        protected void showHistoryResult(Void v)
        {
            super.onPostExecute(v);
            // A cancelled AsyncTask never reaches onPostExecute, so the timeout path in loadOrders
            // hides this bar as well.
            if (progressBar.getVisibility()==View.VISIBLE)
            {
                progressBar.setVisibility(View.GONE);
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (response!=null) {
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MyOrder.this);
                        String message = sharedPreferences.getString("order_list_message", null);
                        String status = sharedPreferences.getString("status", null);
                        // Unlike the refresh handler, a "2" status shows its message only when it
                        // is non-empty and leaves swiping enabled.
                        if (status.contains("2") && (message!=null && !message.equals(""))) {
                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                        }
                        if (status.contains("1")) {
                            // When rows exist, the adapter is attached so the list is built. When
                            // there are none, the server message is shown instead.
                            if (orderIdArray != null) {
                                orderListView.setAdapter(orderAdapter);
                            } else {
                                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                            }
                            orderAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(MyOrder.this, "Connection is too slow" +
                                " please try again later", Toast.LENGTH_LONG).show();
                        page= page-1; // so that the next pull asks for page 1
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



    /**
     * Starts a refresh only when the active network reports both available and connected, and
     * returns true in that case. Otherwise it shows a toast, stops the spinner and returns false.
     */
    private boolean refreshOrders() {
        boolean returnValue = false;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE);
        if (cm.getActiveNetworkInfo() != null
                && cm.getActiveNetworkInfo().isAvailable()
                && cm.getActiveNetworkInfo().isConnected()) {
            returnValue = true;
            final OrderListRefreshTask refreshTask = new OrderListRefreshTask();
            refreshTask.execute();

            // Cancels the task if it has not finished within 20 seconds
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        // get blocks this helper thread, not the UI, for up to 20000 ms. A
                        // timeout, an interruption or an exception inside the task all land in the
                        // catch.
                        refreshTask.get(20000, TimeUnit.MILLISECONDS);
                    } catch (Exception exception) {
                        // cancel(true) interrupts the background work. Because a cancelled task
                        // skips onPostExecute, the runnable below does the cleanup that the
                        // handler would have done.
                        refreshTask.cancel(true);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MyOrder.this, "Connection is too slow" +
                                        " please try again later", Toast.LENGTH_LONG).show();
                                refreshLayout.setRefreshing(false);
                                page= page-1; // the cancelled task's page is asked for again
                            }
                        });
                    }
                }
            };
            thread.start();
            }
            else
        {
            Toast.makeText(getApplicationContext(), "Internet Connection Not Present", Toast.LENGTH_LONG).show();
            refreshLayout.setRefreshing(false);
        }
        return returnValue;
    }

    /**
     * Uses the same connectivity check and 20-second watcher as refreshOrders, but for the first
     * page. On timeout page is left as it is, because fetchHistory never raises it.
     */
    private boolean loadOrders() {
        boolean returnValue = false;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE);
        if (cm.getActiveNetworkInfo() != null
                && cm.getActiveNetworkInfo().isAvailable()
                && cm.getActiveNetworkInfo().isConnected()) {
            returnValue = true;
            final OrderHistoryTask loadTask = new OrderHistoryTask();
            loadTask.execute();

            // Cancels the task if it has not finished within 20 seconds
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        loadTask.get(20000, TimeUnit.MILLISECONDS);
                    } catch (Exception exception) {
                        loadTask.cancel(true);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MyOrder.this, "Connection is too slow" +
                                        " please try again later", Toast.LENGTH_LONG).show();
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            };
            thread.start();

        }
        else
        {
            Toast.makeText(getApplicationContext(), "Internet Connection Not Present", Toast.LENGTH_LONG).show();
            progressBar.setVisibility(View.GONE);
        }
        return returnValue;
    }

    /**
     * Adapter over the parallel arrays, where position i reads index i of each. All the arrays
     * must have equal length, which parseResponse keeps by rebuilding them together. getItem and
     * getItemId return fixed placeholder values.
     */
    class OrderAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // This is valid only once orderIdArray is non-null, and both handlers attach the
            // adapter only after that.
            return orderIdArray.length;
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
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            // Each row is inflated from distributor_view_order_items. A field is filled only when
            // its value is non-null, so a null keeps the layout's own text.
            view = layoutInflater.inflate(R.layout.distributor_view_order_items, null);
            if (view != null) {
                TextView date = (TextView)view.findViewById(R.id.date_tv_vorder);
                TextView time = (TextView)view.findViewById(R.id.time_tv_vorder);
                TextView mobile = (TextView)view.findViewById(R.id.mob_vorder);
                TextView operator = (TextView)view.findViewById(R.id.operator_vorder);
                TextView rupee = (TextView)view.findViewById(R.id.rupee_tv_vorder);
                TextView referralCode = (TextView)view.findViewById(R.id.refer_code_vorder);
                TextView staus = (TextView)view.findViewById(
                        R.id.vorder_status);
                String id = orderIdArray[position];
                String opr = orderOperatorArray[position];
                String mob = orderMobileArray[position];
                String rupees = orderAmountArray[position];
                String type = orderRcTypeArray[position];
                String orderStatus = orderStatusArray[position];
                String datetime = orderDateArray[position];
                // The date splits at a space into date and time parts. The date part splits on "-"
                // into year, month and day, and the time part splits on ":" into hour, minute and
                // second. A value with fewer tokens makes nextToken throw. Example: month part
                // "04" and time "09:15:30" show as "April, " plus the day, with time "09:15".
                if (datetime !=null )
                {
                    StringTokenizer tokenizer = new StringTokenizer(datetime, " ");
                    String dateValue = tokenizer.nextToken();
                    String timeValue = tokenizer.nextToken();
                    StringTokenizer dateTokenizer = new StringTokenizer(dateValue, "-");
                    String year = dateTokenizer.nextToken();
                    String month = dateTokenizer.nextToken();
                    String day = dateTokenizer.nextToken();
                    StringTokenizer timeTokenizer = new StringTokenizer(timeValue, ":");
                    String hour = timeTokenizer.nextToken();
                    String min = timeTokenizer.nextToken();
                    String sec = timeTokenizer.nextToken();
                    // parseInt accepts leading zeros, so "04" becomes 4. A month outside 1 to 12
                    // gives null and leaves the date label unset.
                    String monthString = getMonthName(Integer.parseInt(month));
                    if (monthString!=null && day!=null) {

                        date.setText(monthString + ", " + day);
                        date.setTypeface(regularTypeface);
                    }
                    String timeString = hour+":"+min;
                    if (timeString!=null) {
                        time.setText(timeString);
                        time.setTypeface(regularTypeface);
                    }
                }

                if (mob!=null) {
                    mobile.setText(mob);
                    mobile.setTypeface(regularTypeface);
                }
                if (opr!=null) {
                    operator.setText(opr);
                    operator.setTypeface(regularTypeface);
                }
                if (rupees!=null) {
                    rupee.setText(rupees);
                    rupee.setTypeface(regularTypeface);
                }
                if (id!=null) {
                    referralCode.setText(id);
                    referralCode.setTypeface(regularTypeface);
                }
                // Exactly "Pending" is shown whole. Any other status shows only its first token
                // before a space or hyphen, so "Failed - timeout" becomes "Failed". That token
                // gets a colour only if it contains Failed or Successful; other words leave the
                // status label unset.
                if (orderStatus!=null)
                {
                    if (orderStatus.equals("Pending")) {
                        staus.setText(orderStatus);
                        staus.setTypeface(regularTypeface);
                        staus.setTextColor(Color.parseColor("#f8920d"));
                    }
                    else {
                        StringTokenizer stringTokenizer = new StringTokenizer(orderStatus, " -");
                        String statusTokens = stringTokenizer.nextToken();
                        if (statusTokens!=null) {
                            if (statusTokens.contains("Failed")) {
                                staus.setTextColor(Color.parseColor("#e85151"));
                                staus.setText(statusTokens);
                                staus.setTypeface(regularTypeface);
                            }
                            if (statusTokens.contains("Successful")) {
                                staus.setTextColor(Color.parseColor("#16a84d"));
                                staus.setText(statusTokens);
                                staus.setTypeface(regularTypeface);
                            }
                        }
                    }
                }

            }
            return view;
        }

    }

    /**
     * Maps 1 to 12 to a month label and returns null for any other number.
     */
    public String getMonthName(int monthNumber)
    {
        String month= null;
        switch (monthNumber)
        {
            case 1 : month = "Jan"; break;
            case 2 : month = "Feb"; break;
            case 3 : month = "Mar"; break;
            case 4 : month = "April"; break;
            case 5 : month = "May"; break;
            case 6 : month = "Jun"; break;
            case 7 : month = "Jul"; break;
            case 8 : month = "Aug"; break;
            case 9 : month = "Sep"; break;
            case 10 : month = "Oct"; break;
            case 11 : month = "Nov"; break;
            case 12 : month = "Dec"; break;
        }
        return month;
    }

    /**
     * Sends a history request for the current page with the stored tokens, user id and device
     * token, then stores the raw reply and parses it on the background thread. Network errors are
     * swallowed and leave response unchanged. This runs only from onCreate's first load, so
     * response is still null then and the handler reports a slow connection.
     */
    public void fetchHistory() {
        HttpClient client = new DefaultHttpClient();
        HttpPost post = new HttpPost("https://recharge.example/android_app/service_response.php");
        try {
            List<BasicNameValuePair> nameValuePairList = new ArrayList<BasicNameValuePair>();
            nameValuePairList.add(new BasicNameValuePair("type", "history"));
            nameValuePairList.add(new BasicNameValuePair("token1", token1));
            nameValuePairList.add(new BasicNameValuePair("token2", token2));
            nameValuePairList.add(new BasicNameValuePair("userid", userId));
            nameValuePairList.add(new BasicNameValuePair("page", String.valueOf(page)));
            nameValuePairList.add(new BasicNameValuePair("nid", deviceToken));
            nameValuePairList.add(new BasicNameValuePair("push_notification", "1"));
            // The pairs are sent URL-encoded as the form body of the POST.
            post.setEntity(new UrlEncodedFormEntity(nameValuePairList));
            HttpResponse httpResponse = client.execute(post);
            HttpEntity entity = httpResponse.getEntity();
            if (entity != null) {
                InputStream inputStream = entity.getContent();
                response = readStream(inputStream);
                parseResponse(response);
            }
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        }
    }

    /**
     * Expects an object holding a record object with status, login_detail, message and data. These
     * values are saved to preferences before any row is read, so the handlers can read them. Rows
     * are skipped when data is the text "null"; otherwise data is parsed as JSON whose
     * request_data array holds one object per order. A missing key or malformed text throws
     * JSONException, which clears response; rows appended before the error stay in the lists.
     */
    public void parseResponse(String response) {
        JSONObject main = null;
        try {
            main = new JSONObject(response);
            JSONObject requestInfo = main.getJSONObject("record");
            String status = requestInfo.getString("status");
            String loginDetail = requestInfo.getString("login_detail");
            String infoMessage = requestInfo.getString("message");
            String dataText = requestInfo.getString("data");
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("status", status);
            editor.putString("login_detail", loginDetail);
            editor.putString("order_list_message", infoMessage);
            // commit finishes before returning, so the post-execute handlers read these fresh
            // values.
            editor.commit();
            if (!dataText.equals("null"))
            {
                JSONObject data = new JSONObject(dataText);
                this.requestData = data.getJSONArray("request_data");
                if (this.requestData!=null)
                {
                    for ( int i=0 ; i<this.requestData.length() ; i++ )
                    {
                        JSONObject details = this.requestData.getJSONObject(i);
                        String id = details.getString("id");
                        String mobile = details.getString("mobile");
                        String amount = details.getString("amount");
                        String date = details.getString("date");
                        String orderStatus=details.getString("order_status");
                        String operator = details.getString("operator");
                        String rcType = details.getString("rc_type");
                        orderIds.add(id);
                        orderAmounts.add(amount);
                        orderMobiles.add(mobile);
                        orderDates.add(date);
                        orderStatuses.add(orderStatus);
                        orderOperators.add(operator);
                        orderRcTypes.add(rcType);
                        // The arrays are copied again after every appended row, so they always
                        // match the lists in length. An empty request_data leaves them as they
                        // were, which is still null on an empty first page.
                        this.orderIdArray = orderIds.toArray(new String[orderIds.size()]);
                        this.orderAmountArray = orderAmounts.toArray(new String[orderAmounts.size()]);
                        this.orderMobileArray = orderMobiles.toArray(new String[orderMobiles.size()]);
                        this.orderDateArray = orderDates.toArray(new String[orderDates.size()]);
                        this.orderStatusArray = orderStatuses.toArray(new String[orderStatuses.size()]);
                        this.orderOperatorArray = orderOperators.toArray(new String[orderOperators.size()]);
                        this.orderRcTypeArray = orderRcTypes.toArray(new String[orderRcTypes.size()]);
                    }
                }
            }
        } catch (JSONException e) {
            // The parameter shadows the field, so this.response is needed to clear the field that
            // the handlers test.
            this.response = null;
            e.printStackTrace();
        }
    }

    /**
     * Raises page before building the request, so the first swipe after the initial load asks for
     * page 2. It sends a status query with the mobile number when a status extra was given, and a
     * history query otherwise. It stores the raw reply without parsing and sets response to null
     * on network errors.
     */
    public void fetchNextPage() {
        page= page+1;

        HttpClient client = new DefaultHttpClient();
        HttpPost post = new HttpPost("https://recharge.example/android_app/service_response.php");
        try {
            List<BasicNameValuePair> nameValuePairList = new ArrayList<BasicNameValuePair>();
            if (status!=null)
            {
                nameValuePairList.add(new BasicNameValuePair("type", "status"));
                nameValuePairList.add(new BasicNameValuePair("mobile", mobile));
            }
            else
            {
                nameValuePairList.add(new BasicNameValuePair("type", "history"));
            }
            nameValuePairList.add(new BasicNameValuePair("token1", token1));
            nameValuePairList.add(new BasicNameValuePair("token2", token2));
            nameValuePairList.add(new BasicNameValuePair("userid", userId));
            nameValuePairList.add(new BasicNameValuePair("page", String.valueOf(page)));
            nameValuePairList.add(new BasicNameValuePair("nid", deviceToken));
            nameValuePairList.add(new BasicNameValuePair("push_notification", "1"));
            post.setEntity(new UrlEncodedFormEntity(nameValuePairList));
            HttpResponse httpResponse = client.execute(post);
            HttpEntity entity = httpResponse.getEntity();
            if (entity != null) {
                InputStream inputStream = entity.getContent();
                response = readStream(inputStream);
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
        // requestWindowFeature must come before setContentView, or Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.my_orders);
        analytics = FirebaseAnalytics.getInstance(this);
        FirebaseCrash.log("MyOrder");
        titleView = (TextView)findViewById(R.id.textView1);
        backButton = (Button)findViewById(R.id.back_button_wallet_history);
        refreshButton = (Button)findViewById(R.id.refresh_button);
        refreshLayout = (SwipyRefreshLayout)findViewById(R.id.swipyrefreshlayout);
        orderListView = (ListView)findViewById(R.id.wallet_hisory_listView);
        progressBar = (ProgressBar)findViewById(R.id.progress_order);
        regularTypeface = Typeface.createFromAsset(getAssets(), "ptsans.ttf");
        boldTypeface = Typeface.createFromAsset(getAssets(), "ptsans_bold.ttf");
        titleView.setTypeface(boldTypeface);
        Intent intent = getIntent();
        status = intent.getStringExtra("status");
        mobile = intent.getStringExtra("mobile");
        // Credentials and the device token are read once here, and every request sends these
        // values.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        deviceToken = sharedPreferences.getString("deviceToken", null);
        token1 = sharedPreferences.getString("token1", null);
        token2 = sharedPreferences.getString("token2", null);
        userId = sharedPreferences.getString("userid", null);
        balance = sharedPreferences.getString("balance",null);
        // The lists are created before loadOrders below, because the background parse appends to
        // them.
        orderIds = new ArrayList<String>();
        orderDates = new ArrayList<String>();
        orderAmounts = new ArrayList<String>();
        orderMobiles = new ArrayList<String>();
        orderStatuses = new ArrayList<String>();
        orderOperators = new ArrayList<String>();
        orderRcTypes = new ArrayList<String>();
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(MyOrder.this, MainActivity.class);
                finish();
                startActivity(intent);
            }
        });

        // Finishes this screen and starts a fresh MyOrder, which resets page to 1 and clears the
        // collected rows. The new intent carries no status or mobile extras, so the restarted
        // screen sends history queries.
        refreshButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyOrder.this, MyOrder.class);
                finish();
                startActivity(intent);
            }
        });
        // Without both tokens no first page is loaded and the adapter is never attached, although
        // swiping stays active.
        if (token1!=null && token2!=null) {
            loadOrders();
        }
        orderListView.setHorizontalFadingEdgeEnabled(true);
        refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                // Every swipe, in any direction, requests the next page.
                refreshOrders();
            }
        });
    }
}
