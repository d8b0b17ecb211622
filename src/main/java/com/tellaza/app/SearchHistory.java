/*
 * Shows the signed-in user's order history as a list that grows page by page, fetched from a
 * form-encoded POST endpoint. onCreate reads the credentials from default SharedPreferences and
 * starts FirstLoadTask, while every pull on the SwipyRefreshLayout starts PageLoadTask. Both tasks
 * put the raw body into the shared response field, and parseOrders appends each order to six
 * parallel lists. It then rebuilds the arrays that OrderListAdapter reads by position. A watcher
 * thread cancels any load still running after 20 seconds. The page counter is raised before each
 * next-page request and lowered again when that request fails.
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

public class SearchHistory extends Activity {

    private FirebaseAnalytics analytics;
    /**
     * Six parallel lists where index i in every list describes the same order. They are never
     * cleared, so each page parsed is added after the rows already held.
     */
    ArrayList<String> orderIds;
    ArrayList<String> orderDates;
    ArrayList<String> orderAmounts;
    ArrayList<String> orderMobiles;
    ArrayList<String> orderStatuses;
    ArrayList<String> orderOperators;

    /**
     * Array copies of the lists above, which the adapter indexes by row position. They stay null
     * until the first order row has been parsed, and the task callbacks test idArray for null to
     * decide whether any rows exist.
     */
    String[] idArray;
    String[] dateArray;
    String[] amountArray;
    String[] mobileArray;
    String[] statusArray;
    String[] operatorArray;

    OrderListAdapter adapter = new OrderListAdapter();
    JSONArray requestData;
    ListView orderListView;
    TextView titleText;
    Button backButton;
    ProgressBar progressBar;
    /**
     * Number of the page to request. It starts at 1 for the first load, fetchNextPage raises it
     * before each request, and failure paths lower it so the same page is asked for again.
     */
    int page = 1;
    SwipyRefreshLayout refreshLayout;

    Typeface regularTypeface, boldTypeface;

    String mobile, balance;
    /**
     * Raw body of the most recent request, shared by the background fetch and the UI callbacks.
     * Null means the request or its parsing failed.
     */
    String response;
    String token1, token2, userId, deviceToken, statusExtra;

    /**
     * Reads the whole stream line by line and adds "\n" after every line, so a body "a\nb" comes
     * back as "a\nb\n". An IOException during reading keeps the text read so far. The stream is
     * always closed in the finally block, and the text is echoed to standard output.
     */
    private static String readStream(InputStream is) {
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
        StringBuilder inputString = new StringBuilder();
        try {
            try {
                String line = "";
                while ((line = rd.readLine()) != null) {
                    inputString.append(line + "\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } finally {
            try {
                is.close();
                System.out.println(inputString.toString());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return inputString.toString();
    }

    /**
     * Starts PageLoadTask only when an active network is available and connected, and otherwise
     * shows a toast and stops the refresh spinner. The return value tells only whether a load was
     * started.
     */
    private boolean loadNextPage() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager.getActiveNetworkInfo() != null
                && connectivityManager.getActiveNetworkInfo().isAvailable()
                && connectivityManager.getActiveNetworkInfo().isConnected()) {

            final PageLoadTask task = new PageLoadTask();
            task.execute();
            // Cancels the request if it takes longer than 20 seconds
            Thread idealThread = new Thread() {
                @Override
                public void run() {
                    try {
                        // Returns normally as soon as the task finishes within 20000 ms. A
                        // timeout, an interruption or an exception thrown by the task all lead to
                        // the catch block.
                        task.get(20000, TimeUnit.MILLISECONDS);
                    } catch (final Exception e) {
                        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the
                        // spinner and page counter have to be reset here on the UI thread.
                        // Example: page 3 times out, page drops back to 2, and the next pull
                        // raises it to 3 again.
                        task.cancel(true);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                Toast.makeText(SearchHistory.this, "Connection is too slow please try again later", Toast.LENGTH_LONG).show();
                                refreshLayout.setRefreshing(false);
                                page = page - 1; // the cancelled task's page is asked for again
                            }
                        });
                    }
                }

            };
            idealThread.start();
            return true;
        } else {
            Toast.makeText(getApplicationContext(), "Internet Connection Not Present", Toast.LENGTH_LONG).show();
            refreshLayout.setRefreshing(false);
            return false;
        }
    }

    /**
     * Same connectivity check and 20-second watcher as loadNextPage, but for FirstLoadTask. It
     * drives the progress bar instead of the refresh spinner, and a timeout leaves page unchanged.
     */
    private boolean loadFirstPage() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager.getActiveNetworkInfo() != null
                && connectivityManager.getActiveNetworkInfo().isAvailable()
                && connectivityManager.getActiveNetworkInfo().isConnected()) {

            final FirstLoadTask task = new FirstLoadTask();
            task.execute();
            // Cancels the request if it takes longer than 20 seconds
            Thread idealThread = new Thread() {
                @Override
                public void run() {
                    try {
                        task.get(20000, TimeUnit.MILLISECONDS);
                    } catch (final Exception e) {
                        task.cancel(true);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                Toast.makeText(SearchHistory.this, "Connection is too slow please try again later", Toast.LENGTH_LONG).show();
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    }
                }

            };
            idealThread.start();
            return true;
        } else {
            Toast.makeText(getApplicationContext(), "Internet Connection Not Present", Toast.LENGTH_LONG).show();
            progressBar.setVisibility(View.GONE);
            return false;
        }
    }

    /**
     * Maps 1 to 12 onto the short month labels and returns null for any other value. getView
     * leaves the date text unset when it receives null.
     */
    public String monthName(int m) {
        String month = null;
        switch (m) {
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
            default:
                break;
        }
        return month;
    }

    /**
     * Requests the current page without changing it, which is page 1 on the first load. It runs on
     * the FirstLoadTask background thread and parses the body there, before onFirstPageLoaded
     * reads the stored status.
     */
    public void fetchOrders() {

        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost("https://rc.recharge.example/android_app/app_response.php");

        // Protocol and I/O errors are caught without assigning anything, and so is a missing
        // entity. On the first load response therefore stays null and the UI shows the
        // slow-connection toast.
        try {

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

            nameValuePairs.add(new BasicNameValuePair("type", "status"));
            nameValuePairs.add(new BasicNameValuePair("mobile", mobile));
            nameValuePairs.add(new BasicNameValuePair("token1", token1));
            nameValuePairs.add(new BasicNameValuePair("token2", token2));
            nameValuePairs.add(new BasicNameValuePair("userid", userId));
            nameValuePairs.add(new BasicNameValuePair("page", String.valueOf(page)));
            nameValuePairs.add(new BasicNameValuePair("nid", deviceToken));
            nameValuePairs.add(new BasicNameValuePair("push_notification", "1"));

            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpResponse httpresponse = httpclient.execute(httppost);
            HttpEntity resEntity = httpresponse.getEntity();
            if (resEntity != null) {

                response = readStream(resEntity.getContent());
                parseOrders(response);
            }
        } catch (ClientProtocolException e) {

        } catch (IOException e) {

        }

    }

    /**
     * Expects a top-level "record" object. Its status, login_detail and message go to
     * SharedPreferences for the UI callbacks, and the rows inside data.request_data are appended
     * to the order lists. A missing key or malformed JSON sets response to null, which both
     * callbacks treat as a failed load.
     */
    public void parseOrders(String data) {

        try {

            JSONObject jObject = new JSONObject(data);
            JSONObject recordObject = jObject.getJSONObject("record");

            String status = recordObject.getString("status");
            String login_detail = recordObject.getString("login_detail");
            String message = recordObject.getString("message");
            String request = recordObject.getString("data");
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SearchHistory.this);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("status", status);
            editor.putString("login_detail", login_detail);
            editor.putString("order_list_message", message);
            // commit writes synchronously, so the values are stored before the callbacks read them
            // back from preferences.
            editor.commit();

            // org.json's getString turns a JSON null into the text "null", so this test skips
            // pages whose data field is null. With no rows added, idArray stays as it was.
            if (!request.equals("null")) {
                JSONObject requestjobject = new JSONObject(request);
                requestData = requestjobject.getJSONArray("request_data");

                if (requestData != null) {
                    for (int i = 0; i < requestData.length(); i++) {
                        JSONObject jsonObject = requestData.getJSONObject(i);
                        String orderId = jsonObject.getString("id");
                        String mobile = jsonObject.getString("mobile");
                        String amount = jsonObject.getString("amount");
                        String date = jsonObject.getString("date");
                        String order_status = jsonObject.getString("order_status");
                        String operator = jsonObject.getString("operator");
                        // All six lists get one element per row in the same order, which keeps the
                        // lists aligned with each other.
                        orderIds.add(orderId);
                        orderAmounts.add(amount);
                        orderMobiles.add(mobile);
                        orderDates.add(date);
                        orderStatuses.add(order_status);
                        orderOperators.add(operator);

                        // The arrays are rebuilt after every row, so after the loop they hold
                        // every order from every page parsed so far. Example: 10 earlier rows plus
                        // a page of 10 gives arrays of length 20.
                        idArray = orderIds.toArray(new String[orderIds.size()]);
                        amountArray = orderAmounts.toArray(new String[orderAmounts.size()]);
                        mobileArray = orderMobiles.toArray(new String[orderMobiles.size()]);
                        dateArray = orderDates.toArray(new String[orderDates.size()]);
                        statusArray = orderStatuses.toArray(new String[orderStatuses.size()]);
                        operatorArray = orderOperators.toArray(new String[orderOperators.size()]);
                    }
                }
            }
        } catch (JSONException e) {
            response = null;
            e.printStackTrace();
        }

    }

    /**
     * Raises page before sending, so the first pull after the initial load asks for page 2. Unlike
     * fetchOrders it does not parse; onPageLoaded parses the body on the UI thread.
     */
    public void fetchNextPage() {

        page = page + 1;
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost("https://rc.recharge.example/android_app/app_response.php");

        try {

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

            nameValuePairs.add(new BasicNameValuePair("type", "status"));
            nameValuePairs.add(new BasicNameValuePair("mobile", mobile));
            nameValuePairs.add(new BasicNameValuePair("token1", token1));
            nameValuePairs.add(new BasicNameValuePair("token2", token2));
            nameValuePairs.add(new BasicNameValuePair("userid", userId));
            nameValuePairs.add(new BasicNameValuePair("page", String.valueOf(page)));
            nameValuePairs.add(new BasicNameValuePair("nid", deviceToken));
            nameValuePairs.add(new BasicNameValuePair("push_notification", "1"));

            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpResponse httpresponse = httpclient.execute(httppost);
            HttpEntity resEntity = httpresponse.getEntity();
            if (resEntity != null) {

                response = readStream(resEntity.getContent());
            }
        } catch (ClientProtocolException e) {
            // Any network failure clears response, and onPageLoaded reacts by showing the
            // slow-connection toast and lowering page.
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
        // A window feature has to be requested before setContentView, otherwise the framework
        // throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.search_history);
        analytics = FirebaseAnalytics.getInstance(this);
        FirebaseCrash.log("Search History");
        titleText = (TextView) findViewById(R.id.textView1);
        backButton = (Button) findViewById(R.id.search_button_wallet_history);
        orderListView = (ListView) findViewById(R.id.search_hisory_listView);
        refreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipyrefreshlayout_search);
        progressBar = (ProgressBar) findViewById(R.id.progress_search);

        regularTypeface = Typeface.createFromAsset(getAssets(), "ptsans.ttf");
        boldTypeface = Typeface.createFromAsset(getAssets(), "ptsans_bold.ttf");
        titleText.setTypeface(boldTypeface);

        Intent intent = getIntent();
        statusExtra = intent.getStringExtra("status");
        mobile = intent.getStringExtra("mobile");
        // Credentials and device token come from default preferences. The endpoint receives them
        // as form fields on every page request.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SearchHistory.this);
        deviceToken = sharedPreferences.getString("deviceToken", null);
        token1 = sharedPreferences.getString("token1", null);
        token2 = sharedPreferences.getString("token2", null);
        userId = sharedPreferences.getString("userid", null);
        balance = sharedPreferences.getString("balance", null);

        // The lists must exist before any load starts, because parseOrders only appends to them.
        orderIds = new ArrayList<String>();
        orderDates = new ArrayList<String>();
        orderAmounts = new ArrayList<String>();
        orderMobiles = new ArrayList<String>();
        orderStatuses = new ArrayList<String>();
        orderOperators = new ArrayList<String>();
        backButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                finish();
                                            }
                                        }
        );

        // A pull in either direction loads the next page. The first load instead starts from
        // onCreate.
        refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                loadNextPage();
            }
        });

        // With either token missing, no request is made and the list stays empty.
        if (token1 != null && token2 != null) {
            loadFirstPage();
        }

    }

    /**
     * Loads one more page and refreshes the list. The named helpers fetchPage and onPageLoaded are
     * not AsyncTask overrides; doInBackground and onPostExecute call them.
     */
    class PageLoadTask extends AsyncTask<Void, Void, Void> {

        protected Void fetchPage(Void... arg0) {

            fetchNextPage();
            return null;
        }

        /**
         * Runs on the UI thread through onPostExecute, so the runOnUiThread block below runs
         * immediately and sees any null written by parseOrders.
         */
        protected void onPageLoaded(Void param) {
            // Parsing happens here on the UI thread, and a JSON error clears response before the
            // check inside the Runnable.
            if (response != null) {
                parseOrders(response);
            }
            super.onPostExecute(param);
            refreshLayout.setRefreshing(false);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (response != null) {

                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SearchHistory.this);
                        String orderMessage = sharedPreferences.getString("order_list_message", null);

                        String status = sharedPreferences.getString("status", null);

                        // A status containing "2" shows the server message and disables further
                        // pulls, so no later pages are requested.
                        if (status.contains("2")) {
                            Toast.makeText(getApplicationContext(), orderMessage, Toast.LENGTH_LONG).show();
                            refreshLayout.setEnabled(false);
                        }

                        // A status containing "1" with no rows at all shows the server message.
                        // Otherwise the adapter is attached once, and later pages only trigger
                        // notifyDataSetChanged.
                        if (status.contains("1") && idArray == null) {
                            Toast.makeText(getApplicationContext(), orderMessage, Toast.LENGTH_LONG).show();
                        } else if (status.contains("1") && orderListView.getAdapter() == null) {
                            orderListView.setAdapter(adapter);
                        }

                    } else {
                        Toast.makeText(SearchHistory.this, "Connection is too slow please try again later", Toast.LENGTH_LONG).show();
                        page = page - 1;
                    }

                    // Runs on both success and failure, so the list redraws from the current
                    // arrays either way.
                    adapter.notifyDataSetChanged();
                }

            });
        }

        /**
         * Shows the pull spinner before the background work starts. loadNextPage's watcher or
         * onPageLoaded hides it again.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            refreshLayout.setRefreshing(true);
        }

        @Override
        protected Void doInBackground(Void... params) {

            return fetchPage();
        }

        @Override
        protected void onPostExecute(Void param) {
            onPageLoaded(param);
        }

    }

    /**
     * Loads page 1 with the progress bar shown. doInBackground reaches fetchOrders through
     * fetchFirstPage, and onPostExecute calls onFirstPageLoaded.
     */
    class FirstLoadTask extends AsyncTask<Void, Void, Void> {

        protected Void fetchFirstPage(Void... arg0) {

            fetchOrders();
            return null;
        }

        /**
         * Hides the progress bar, then decides from the stored status and the parsed rows whether
         * to attach the adapter or show the server message.
         */
        protected void onFirstPageLoaded(Void param) {
            super.onPostExecute(param);

            if (progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
            runOnUiThread(new Runnable() {
                              @Override
                              public void run() {
                                  if (response != null) {

                                      SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SearchHistory.this);
                                      String orderMessage = sharedPreferences.getString("order_list_message", null);

                                      String status = sharedPreferences.getString("status", null);

                                      // For status "2" the message is shown only when it is
                                      // non-empty. Unlike PageLoadTask, this path does not disable
                                      // pulling.
                                      if (status.contains("2") && (orderMessage != null && !orderMessage.equals(""))) {
                                          Toast.makeText(getApplicationContext(), orderMessage, Toast.LENGTH_LONG).show();
                                      }

                                      // The adapter is attached only when at least one row exists,
                                      // because getCount reads idArray.length.
                                      if (status.contains("1")) {
                                          if (idArray != null) {
                                              orderListView.setAdapter(adapter);
                                          } else {
                                              Toast.makeText(getApplicationContext(), orderMessage, Toast.LENGTH_LONG).show();
                                          }
                                      }
                                  } else {
                                      Toast.makeText(SearchHistory.this, "Connection is too slow please try again later", Toast.LENGTH_LONG).show();
                                      page = page - 1; // so that the next pull asks for page 1
                                  }

                                  adapter.notifyDataSetChanged();
                              }

                          }

            );
        }

        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {

            return fetchFirstPage();
        }

        @Override
        protected void onPostExecute(Void param) {
            onFirstPageLoaded(param);
        }

    }

    /**
     * Binds the parallel arrays to list rows. getItem and getItemId are placeholders, because each
     * row is built entirely inside getView.
     */
    class OrderListAdapter extends BaseAdapter {
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getCount() {
            // All six arrays are rebuilt together, so they share this length.
            return idArray.length;

        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.distributor_view_order_items, null);
            {
                if (view != null) {

                    TextView dateView = (TextView) view.findViewById(R.id.date_tv_vorder);
                    TextView timeView = (TextView) view.findViewById(R.id.time_tv_vorder);
                    TextView mobView = (TextView) view.findViewById(R.id.mob_vorder);
                    TextView operatorView = (TextView) view.findViewById(R.id.operator_vorder);
                    TextView amountView = (TextView) view.findViewById(R.id.rupee_tv_vorder);
                    TextView referCodeView = (TextView) view.findViewById(R.id.refer_code_vorder);
                    TextView statusView = (TextView) view.findViewById(R.id.vorder_status);

                    // Every field of a row is read at the same index, which the parallel arrays
                    // keep consistent.
                    String refreceNo = idArray[position];
                    String operator = operatorArray[position];
                    String mobile = mobileArray[position];
                    String amount = amountArray[position];
                    String status = statusArray[position];

                    String date = dateArray[position];

                    // Date comes as "yyyy-MM-dd HH:mm:ss"
                    if (date != null) {
                        // The text is split at the space, then the date part at "-" and the time
                        // part at ":". Example: month token "03" parses to 3, which becomes "Mar",
                        // and day token "05" is kept as is, giving "Mar, 05". Time "14:07:09" is
                        // shown as "14:07" because the seconds are dropped.
                        StringTokenizer tokenizer = new StringTokenizer(date, " ");
                        String dateValue = tokenizer.nextToken();

                        String timeValue = tokenizer.nextToken();
                        StringTokenizer tokenizer1 = new StringTokenizer(dateValue, "-");
                        String yeartoken = tokenizer1.nextToken();
                        String monthtoken = tokenizer1.nextToken();
                        String daytoken = tokenizer1.nextToken();

                        StringTokenizer tokenizer2 = new StringTokenizer(timeValue, ":");
                        String hourToken = tokenizer2.nextToken();
                        String minuteToken = tokenizer2.nextToken();
                        String secondToken = tokenizer2.nextToken();
                        // Integer.parseInt accepts leading zeros, so "03" gives 3.
                        int month = Integer.parseInt(monthtoken);
                        String monthString = monthName(month);

                        if (monthString != null && daytoken != null) {
                            dateView.setText((monthString) + ", " + daytoken);
                            dateView.setTypeface(regularTypeface);
                        }

                        String time = hourToken + ":" + minuteToken;
                        if (time != null) {
                            timeView.setText(time);
                            timeView.setTypeface(regularTypeface);
                        }
                    }
                    if (mobile != null) {
                        mobView.setText(mobile);
                        mobView.setTypeface(regularTypeface);
                    }

                    if (operator != null) {
                        operatorView.setText(operator);
                        operatorView.setTypeface(regularTypeface);
                    }

                    if (amount != null) {
                        amountView.setText(amount);
                        amountView.setTypeface(regularTypeface);
                    }

                    if (refreceNo != null) {
                        referCodeView.setText(refreceNo);
                        referCodeView.setTypeface(regularTypeface);
                    }

                    // Only an exact "Pending" is shown whole. Every other status is cut down to
                    // its first word.
                    if (status != null) {

                        if (status.equals("Pending")) {
                            statusView.setText(status);
                            statusView.setTypeface(regularTypeface);
                            statusView.setTextColor(Color.parseColor("#f8920d"));
                        } else {
                            // Splits on space or hyphen, so "Failed - reason" yields "Failed".
                            StringTokenizer stringTokenizer = new StringTokenizer(status, " -");
                            String stattus = stringTokenizer.nextToken();

                            if (stattus != null) {

                                // Only words containing "Failed" or "Successful" set the text and
                                // colour. Any other word leaves the status view as the layout
                                // defines it.
                                if (stattus.contains("Failed")) {
                                    statusView.setTextColor(Color.parseColor("#e85151"));
                                    statusView.setText(stattus);
                                    statusView.setTypeface(regularTypeface);
                                }

                                if (stattus.contains("Successful")) {
                                    statusView.setTextColor(Color.parseColor("#16a84d"));
                                    statusView.setText(stattus);
                                    statusView.setTypeface(regularTypeface);
                                }

                            }
                        }
                    }

                }
            }
            // The row view is always returned; the null check above only guards the field binding.
            return view;
        }

    }

}
