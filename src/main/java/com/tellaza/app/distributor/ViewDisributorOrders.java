/*
 * Shows a paged list of orders fetched from a server for the signed-in user and for a child
 * account named in the launching intent. The first page is requested by loadOrders through
 * LoadOrdersTask and fetchOrders. Each swipe on the refresh layout requests the following page
 * through refreshOrders, RefreshOrdersTask and loadNextPage. Both paths leave the raw body in the
 * shared response field. parseResponse appends each record to nine parallel lists, copies them
 * into the arrays OrderAdapter reads by position, and saves the status and message to default
 * SharedPreferences, where the post-execute handlers read them back. A watchdog thread cancels
 * either task after 20 seconds, and pageNumber steps back on failure so the same page is asked for
 * again.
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

public class ViewDisributorOrders extends AppCompatActivity {

    ListView orderListView;
    /**
     * Session values read from default SharedPreferences in onCreate and sent with every order
     * request; an initial load happens only when firstToken and secondToken are both non-null.
     */
    String userId, firstToken, secondToken, mobile, status, balance,userType,
            deviceToken;
    /**
     * Last body read by fetchOrders or loadNextPage, written on a worker thread and read in
     * onPostExecute; null means the request or the JSON parse failed, and both post-execute
     * handlers turn that into the slow-connection toast.
     */
    String response;
    /**
     * A single adapter instance, attached to the list once and redrawn with notifyDataSetChanged
     * as more pages arrive.
     */
    OrderAdapter orderAdapter = new OrderAdapter();
    JSONArray requestData;
    /**
     * Parallel lists with one entry per order, in the order the server sent them. They only grow,
     * so records from a later page follow those already shown. All nine must keep the same length,
     * because the adapter reads every array at the same position.
     */
    ArrayList<String> orderIds, userIds, operators, mobiles, amounts, rcTypes, orderStatuses, orderDates,
            refIds;
    /**
     * Snapshots of the lists, rebuilt by parseResponse. They stay null until the first record is
     * parsed, and a null orderIdArray is how both handlers tell that no order was ever received.
     */
    String[] orderIdArray, userIdArray, operatorArray, mobileArray, amountArray, rcTypeArray, orderStatusArray,
            orderDateArray, refIdArray;
    Typeface regularTypeface, boldTypeface;
    TextView viewOrderTitle;
    Button backButton;
    SwipyRefreshLayout refreshLayout;
    ProgressBar progressBar;
    private com.google.firebase.analytics.FirebaseAnalytics firebaseAnalytics;
    /**
     * Page number sent to the server. fetchOrders sends it unchanged, so the first load asks for
     * 1. loadNextPage adds one before sending, so the first swipe asks for 2. The failure paths
     * subtract one so that the next swipe repeats the same page.
     */
    int pageNumber = 1;
    String childType,childUserId;


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature has to be requested before setContentView adds content. The bar is then
        // hidden, and the layout's own title and back button take its place.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_view_disributor_orders);

        firebaseAnalytics = com.google.firebase.analytics.FirebaseAnalytics.getInstance(this);
        FirebaseCrash.log("ViewDisributorOrders");
        viewOrderTitle = (TextView) findViewById(R.id.tv_view_order);
        orderListView = (ListView) findViewById(R.id.view_order_lv);
        refreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipyrefreshlayout_vieworder_list);
        progressBar = (ProgressBar) findViewById(R.id.progress_view_order);
        backButton = (Button) findViewById(R.id.back_button_view_order);


        // Loaded from assets once and reused for the title and for every list row.
        regularTypeface = Typeface.createFromAsset(getAssets(), "ptsans.ttf");
        boldTypeface = Typeface.createFromAsset(getAssets(), "ptsans_bold.ttf");
        viewOrderTitle.setTypeface(boldTypeface);
        Intent intent = getIntent();
        // childuseridget and childtypeget are forwarded unchanged as childuserid and childtype in
        // every request.
        status = intent.getStringExtra("status");
        mobile = intent.getStringExtra("mobile");
        childUserId = intent.getStringExtra("childuseridget");
        childType = intent.getStringExtra("childtypeget");

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        deviceToken = sharedPreferences.getString("deviceToken", null);
        firstToken = sharedPreferences.getString("token1", null);
        secondToken = sharedPreferences.getString("token2", null);
        userId = sharedPreferences.getString("userid", null);
        balance = sharedPreferences.getString("balance", null);
        userType = sharedPreferences.getString("usertype", null);

        // The lists must exist before any load starts, because parseResponse appends to them from
        // the worker thread.
        orderIds = new ArrayList<>();
        userIds = new ArrayList<>();
        mobiles = new ArrayList<>();
        operators = new ArrayList<>();
        amounts = new ArrayList<>();
        rcTypes = new ArrayList<>();
        orderStatuses = new ArrayList<>();
        orderDates = new ArrayList<>();
        refIds = new ArrayList<>();

        // Without both tokens no request is made and the list stays empty, although swiping still
        // starts a next-page request.
        if (firstToken != null && secondToken != null) {
            loadOrders();
        }

        // The swipe direction is ignored, so pulling either way asks for the next page.
        refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                refreshOrders();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewDisributorOrders.this.onBackPressed();
            }
        });
    }

    /**
     * Starts a next-page request and returns true when a connected network is present. Otherwise
     * it shows a toast, stops the refresh spinner and returns false. The listener ignores the
     * result.
     */
    private boolean refreshOrders() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isAvailable() && connectivityManager.getActiveNetworkInfo().isConnected()) {
            final RefreshOrdersTask refreshTask = new RefreshOrdersTask();
            refreshTask.execute();

            // Cancel the task if it does not finish within 20 seconds
            new Thread() {
                @Override
                public void run() {
                    try {
                        // get blocks only this helper thread, never the UI thread. Any exception
                        // counts as failure, including the TimeoutException after 20000 ms.
                        // cancel(true) interrupts the worker, and a cancelled AsyncTask skips
                        // onPostExecute, so this handler is the only place where the spinner and
                        // page are reset.
                        refreshTask.get(20 * 1000, TimeUnit.MILLISECONDS);
                    } catch (Exception e) {
                        refreshTask.cancel(true);
                        // Toasts and view changes must happen on the UI thread, so they are posted
                        // there from this helper thread.
                        ViewDisributorOrders.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ViewDisributorOrders.this, "Connection is too slow please try again later", Toast.LENGTH_LONG).show();
                                refreshLayout.setRefreshing(false);
                                pageNumber--; // the cancelled task's page is asked for again
                            }
                        });
                    }
                }
            }.start();
            return true;
        } else {
            Toast.makeText(this, "Internet Connection Not Present", Toast.LENGTH_LONG).show();
            refreshLayout.setRefreshing(false);
            return false;
        }
    }

    /**
     * Reads the whole stream as text, appending a newline after every line including the last,
     * then closes the stream and prints the body to standard output. A read error is only logged,
     * and whatever was read before it is returned, so the caller may get a partial body instead of
     * an exception.
     */
    private static String readStream(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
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
     * Runs loadNextPage off the UI thread and parses the result on the UI thread in onPostExecute.
     * LoadOrdersTask differs: its fetchOrders parses on the worker thread.
     */
    class RefreshOrdersTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            loadNextPage();
            return null;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            refreshLayout.setRefreshing(true);
        }

        @Override
        protected void onPostExecute(Void feed) {
            // Parsing must come first. parseResponse writes the status and message that the
            // runnable below reads, and it nulls response on bad JSON so the runnable takes its
            // failure branch.
            if (response != null) {
                parseResponse(response);
            }
            super.onPostExecute(feed);
            refreshLayout.setRefreshing(false);
            // onPostExecute already runs on the UI thread, so runOnUiThread runs this immediately,
            // after the parse above.
            ViewDisributorOrders.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (response != null) {
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ViewDisributorOrders.this);
                        String message = pref.getString("order_list_message", null);
                        String status = pref.getString("status", null);
                        // Both checks use contains, so they match the digit anywhere in the saved
                        // status. Status 2 shows the server's message and disables swiping, so no
                        // further page is requested.
                        if (status.contains("2")) {
                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                            refreshLayout.setEnabled(false);
                        }
                        if (status.contains("1")) {
                            // When no record has arrived on any page, only the message is shown.
                            // Otherwise the adapter is attached the first time, and later pages
                            // just trigger a redraw.
                            if (orderIdArray == null) {
                                Toast.makeText(ViewDisributorOrders.this.getApplicationContext(), message, Toast.LENGTH_LONG).show();
                            } else if (orderListView.getAdapter() == null) {
                                orderListView.setAdapter(orderAdapter);
                            }

                            orderAdapter.notifyDataSetChanged();

                        }
                    } else {
                        Toast.makeText(ViewDisributorOrders.this, "Connection is too slow please try again later", Toast.LENGTH_LONG).show();
                        // The request failed or its JSON did not parse, so the counter steps back
                        // and the next swipe asks for the same page. For example, a failed request
                        // for page 3 leaves pageNumber at 2, and loadNextPage raises it to 3
                        // again.
                        pageNumber--;
                    }

                }
            });
        }
    }

    /**
     * Expects a top-level object whose record object holds status, login_detail, message and data;
     * a missing key throws JSONException. The first three strings are saved to default
     * SharedPreferences, which is how both post-execute handlers learn the outcome. Called on a
     * worker thread from fetchOrders and on the UI thread from RefreshOrdersTask.
     */
    public void parseResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response).getJSONObject("record");
            String status = jsonObject.getString("status");
            String login_detail = jsonObject.getString("login_detail");
            String message = jsonObject.getString("message");
            // getString returns the JSON text of a nested object, which is parsed again below. A
            // JSON null comes back as the text null, which is why the comparison below uses a
            // string.
            String data = jsonObject.getString("data");

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putString("status", status);
            edit.putString("login_detail", login_detail);
            edit.putString("order_list_message", message);
            // commit writes before returning, so the values are in place before any post-execute
            // handler reads them.
            edit.commit();

            if (!data.equals("null")) {
                JSONObject jsonObject1 = new JSONObject(data);
                requestData = jsonObject1.getJSONArray("request_data");

                if (requestData != null) {
                    for (int i = 0; i < requestData.length(); i++) {
                        // Each item must carry all nine keys. A missing key throws and ends the
                        // loop, but items already added from this page stay in the lists.
                        JSONObject jsonObject2 = requestData.getJSONObject(i);

                        String id = jsonObject2.getString("id");
                        String orderUserId = jsonObject2.getString("userid");
                        String operator = jsonObject2.getString("operator");
                        String mobile = jsonObject2.getString("mobile");
                        String amount = jsonObject2.getString("amount");
                        String rcType = jsonObject2.getString("rc_type");
                        String orderStatus = jsonObject2.getString("order_status");
                        String date = jsonObject2.getString("date");
                        String refId = jsonObject2.getString("refid");

                        this.orderIds.add(id);
                        this.userIds.add(orderUserId);
                        this.operators.add(operator);
                        this.mobiles.add(mobile);
                        this.amounts.add(amount);
                        this.rcTypes.add(rcType);
                        this.orderStatuses.add(orderStatus);
                        this.orderDates.add(date);
                        this.refIds.add(refId);
                        // The arrays are rebuilt after every item. When the loop ends they hold
                        // every order from all pages parsed so far; for example, 10 rows from one
                        // page and 10 from the next give arrays of length 20.
                        orderIdArray = orderIds.toArray(new String[orderIds.size()]);
                        userIdArray = userIds.toArray(new String[userIds.size()]);
                        operatorArray = operators.toArray(new String[operators.size()]);
                        mobileArray = mobiles.toArray(new String[mobiles.size()]);
                        amountArray = amounts.toArray(new String[amounts.size()]);
                        rcTypeArray = rcTypes.toArray(new String[rcTypes.size()]);
                        orderStatusArray = orderStatuses.toArray(new String[orderStatuses.size()]);
                        orderDateArray = orderDates.toArray(new String[orderDates.size()]);
                        refIdArray = refIds.toArray(new String[refIds.size()]);


                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // Clears the field, not the parameter of the same name, so the post-execute handler
            // treats an unparsable body like a failed request.
            this.response = null;
        }
    }

    /**
     * Binds the parallel arrays to list rows. The row count is the length of orderIdArray, so the
     * adapter is attached only after that array is non-null, as both handlers ensure.
     */
    class OrderAdapter extends BaseAdapter {

        @Override
        public int getCount() {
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
            // A new row is inflated for every position instead of reusing convertView, and the
            // regular typeface is applied to each of its text views.
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(R.layout.distributor_view_order_items, null);

            if (view != null) {
                TextView date = (TextView) view.findViewById(R.id.date_tv_vorder);
                TextView time = (TextView) view.findViewById(R.id.time_tv_vorder);
                TextView mobile = (TextView) view.findViewById(R.id.mob_vorder);
                TextView operator = (TextView) view.findViewById(R.id.operator_vorder);
                TextView rupee = (TextView) view.findViewById(R.id.rupee_tv_vorder);
                TextView refer = (TextView) view.findViewById(R.id.refer_code_vorder);
                TextView status = (TextView) view.findViewById(R.id.vorder_status);

                date.setTypeface(regularTypeface);
                time.setTypeface(regularTypeface);
                mobile.setTypeface(regularTypeface);
                operator.setTypeface(regularTypeface);
                rupee.setTypeface(regularTypeface);
                refer.setTypeface(regularTypeface);
                status.setTypeface(regularTypeface);

                // All nine arrays are read at the same position, which relies on parseResponse
                // keeping them the same length.
                String orderId = orderIdArray[position];
                String userId = userIdArray[position];
                String operatorName = operatorArray[position];
                String mobileNumber = mobileArray[position];
                String amount = amountArray[position];
                String rcType = rcTypeArray[position];
                String order_status = orderStatusArray[position];
                String dates = orderDateArray[position];
                String refId = refIdArray[position];

                // Expects a date and a time separated by a space. The date has three dash parts:
                // the first is skipped, then come month and day. The time has three colon parts,
                // and the seconds are skipped. Fewer parts make nextToken throw. A time of
                // 14:05:09 shows as 14:05.
                if (dates != null) {
                    StringTokenizer dateTimeTokens = new StringTokenizer(dates, " ");

                    String datePart = dateTimeTokens.nextToken();
                    String timePart = dateTimeTokens.nextToken();

                    StringTokenizer dateTokens = new StringTokenizer(datePart, "-");
                    dateTokens.nextToken();
                    String month_num = dateTokens.nextToken();
                    String day_num = dateTokens.nextToken();

                    StringTokenizer timeTokens = new StringTokenizer(timePart, ":");
                    String hour = timeTokens.nextToken();
                    String minute = timeTokens.nextToken();
                    timeTokens.nextToken();
                    // parseInt accepts a leading zero, so a month part of 03 becomes 3 and is
                    // shown as Mar, followed by a comma and the day part unchanged.
                    String monthString = monthName(Integer.parseInt(month_num));

                    // monthName returns null for numbers outside 1 to 12, and then the date text
                    // is left as the layout inflated it.
                    if (monthString != null && day_num != null) {
                        date.setText(monthString + ", " + day_num);
                    }
                    String times = hour + ":" + minute;
                    if (times != null) {
                        time.setText(times);
                    }
                }
                if (mobileNumber != null) {
                    mobile.setText(mobileNumber);
                }
                if (operatorName != null) {
                    operator.setText(operatorName);
                }
                if (amount != null) {
                    rupee.setText(amount);
                }
                if (refId != null) {
                    refer.setText(refId);
                }

                if (order_status != null) {
                    // Splits on spaces and hyphens and keeps the first word, so a status of Failed
                    // - x yields Failed. Only Failed and Successful are coloured and shown; any
                    // other first word leaves the status view as inflated.
                    StringTokenizer statusTokens = new StringTokenizer(order_status, " -");
                    String orderState = statusTokens.nextToken();

                    if (orderState != null) {
                        if (orderState.contains("Failed")) {
                            status.setTextColor(Color.parseColor("#e85151"));
                            status.setText(orderState);
                        }
                        if (orderState.contains("Successful")) {
                            status.setTextColor(Color.parseColor("#16a84d"));
                            status.setText(orderState);
                        }

                    }
                }
            }
            return view;
        }
    }

    /**
     * Maps 1 to 12 onto short month labels, with April spelled out. Any other number gives null,
     * and getView then skips setting the date text.
     */
    public String monthName(int mon) {
        String month = null;
        switch (mon) {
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
     * Increments pageNumber before building the request, so each call asks for the page after the
     * last one tried. Posts the same form fields as fetchOrders but leaves the body in response
     * unparsed, because RefreshOrdersTask parses it on the UI thread. A protocol or I/O failure
     * sets response to null, which leads to the slow-connection branch.
     */
    public void loadNextPage() {
        pageNumber++;
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost("https://rc.recharge.example/android_app/mobile_app.php");
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("type", "user_order_search"));
            nameValuePairs.add(new BasicNameValuePair("token1", firstToken));
            nameValuePairs.add(new BasicNameValuePair("token2", secondToken));
            nameValuePairs.add(new BasicNameValuePair("userid", userId));
            nameValuePairs.add(new BasicNameValuePair("page", String.valueOf(pageNumber)));
            nameValuePairs.add(new BasicNameValuePair("nid", deviceToken));
            nameValuePairs.add(new BasicNameValuePair("push_notification", "1"));
            nameValuePairs.add(new BasicNameValuePair("usertype", userType));
            nameValuePairs.add(new BasicNameValuePair("childtype", childType));
            nameValuePairs.add(new BasicNameValuePair("childuserid", childUserId));

            // The fields are sent as a URL-encoded form body in a POST.
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse httpResponse = httpClient.execute(httpPost);
            HttpEntity httpEntity = httpResponse.getEntity();
            if (httpEntity != null) {
                response = readStream(httpEntity.getContent());
            }
        } catch (ClientProtocolException e) {
            response = null;
        } catch (IOException e) {
            response = null;
        }
    }

    /**
     * Runs the first-page request. fetchOrders both downloads and parses on the worker thread, so
     * onPostExecute only reads back the saved status and message.
     */
    class LoadOrdersTask extends AsyncTask<Void, Void, Void> {
        protected Void doInBackground(Void... params) {
            fetchOrders();
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        protected void onPostExecute(Void feed) {
            super.onPostExecute(feed);
            // Hides the spinner shown in onPreExecute before reporting the outcome.
            if (progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }

            // Already on the UI thread here, so this runs immediately.
            ViewDisributorOrders.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (response != null) {
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ViewDisributorOrders.this);
                        String message = pref.getString("order_list_message", null);
                        String status = pref.getString("status", null);
                        // Unlike the refresh path, status 2 shows the message only when it is
                        // non-empty, and swiping stays enabled.
                        if (status.contains("2") && (message != null && !message.equals(""))) {

                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                        }
                        if (status.contains("1")) {
                            // The adapter is attached only when at least one order was parsed,
                            // because getCount reads orderIdArray.length.
                            if (orderIdArray != null) {
                                orderListView.setAdapter(orderAdapter);
                            } else {
                                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                            }
                            orderAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(ViewDisributorOrders.this, "Connection is too slow please try again later", Toast.LENGTH_LONG).show();
                        pageNumber--; // so that the next pull asks for page 1
                    }

                }
            });
        }
    }

    /**
     * Posts the current pageNumber unchanged, which is 1 on the first load, then reads and parses
     * the body on the calling worker thread. Protocol and I/O failures are swallowed and leave
     * response as it was. A null entity does the same. On the first load response is still null,
     * so LoadOrdersTask shows the slow-connection toast.
     */
    public void fetchOrders() {
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost("https://rc.recharge.example/android_app/mobile_app.php");
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("type", "user_order_search"));
            nameValuePairs.add(new BasicNameValuePair("token1", firstToken));
            nameValuePairs.add(new BasicNameValuePair("token2", secondToken));
            nameValuePairs.add(new BasicNameValuePair("userid", userId));
            nameValuePairs.add(new BasicNameValuePair("page", String.valueOf(pageNumber)));
            nameValuePairs.add(new BasicNameValuePair("nid", deviceToken));
            nameValuePairs.add(new BasicNameValuePair("push_notification", "1"));
            nameValuePairs.add(new BasicNameValuePair("usertype", userType));
            nameValuePairs.add(new BasicNameValuePair("childtype", childType));
            nameValuePairs.add(new BasicNameValuePair("childuserid", childUserId));

            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse httpResponse = httpClient.execute(httpPost);
            HttpEntity httpEntity = httpResponse.getEntity();
            if (httpEntity != null) {
                response = readStream(httpEntity.getContent());
                // Parsing here fills the arrays and preferences before onPostExecute runs, so the
                // handler can decide whether to attach the adapter.
                parseResponse(response);
            }
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        }
    }

    /**
     * Starts the first-page load when a connected network exists, with the same 20-second watchdog
     * as refreshOrders. This watchdog only hides the progress bar and leaves pageNumber at 1, so a
     * later swipe asks for page 2.
     */
    private boolean loadOrders() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no network, so it is checked before
        // isAvailable and isConnected.
        if (connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isAvailable() && connectivityManager.getActiveNetworkInfo().isConnected()) {
            final LoadOrdersTask loadTask = new LoadOrdersTask();
            loadTask.execute();

            // Cancel the task if it does not finish within 20 seconds
            new Thread() {
                @Override
                public void run() {
                    try {
                        // Any exception from get, the 20000 ms timeout included, cancels the task.
                        // onPostExecute is then skipped, so the progress bar has to be hidden
                        // here.
                        loadTask.get(20 * 1000, TimeUnit.MILLISECONDS);
                    } catch (Exception e) {
                        loadTask.cancel(true);
                        ViewDisributorOrders.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ViewDisributorOrders.this, "Connection is too slow please try again later", Toast.LENGTH_LONG).show();
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            }.start();
            return true;
        } else {
            // With no connection the spinner is hidden at once and false is returned; onCreate
            // ignores the result.
            Toast.makeText(getApplicationContext(), "Internet Connection Not Present", Toast.LENGTH_LONG).show();
            progressBar.setVisibility(View.GONE);
            return false;
        }
    }
}
