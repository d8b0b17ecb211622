/*
 * Builds the retailer's home: onCreate binds the views, shows a balance, and registers one shared
 * listener on every service button, which maps the clicked id to the screen to open. The balance
 * comes from the login_detail JSON in default shared preferences when that is stored and parses,
 * otherwise from the balance field inherited from Distributor. Refreshing restarts this same
 * activity and finishes the current one, so onCreate runs again and rereads the stored value.
 */
package com.tellaza.app;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Home of the retailer (user type "3"), as Distributor is the distributor's. It shows the balance
 * the server last reported and opens each retailer screen. Logout is Distributor's, which this
 * screen extends.
 */
public class MainActivity extends Distributor {
    TextView mainBalanceTextView;
    EditText searchMobileEditText;
    ImageView mainRefreshImageView;

    /**
     * Shared by all eleven buttons in onCreate's buttonIds; each id there has a branch below, so
     * intent is set before startActivity for every registered button.
     */
    private View.OnClickListener openListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            Intent intent = null;
            if (id == R.id.prepaid_button) {
                intent = new Intent(MainActivity.this, PrepaidActivity.class);
            } else if (id == R.id.postpaid_button) {
                intent = new Intent(MainActivity.this, PostPaidActivity.class);
            } else if (id == R.id.dth_button) {
                intent = new Intent(MainActivity.this, DthActivity.class);
            } else if (id == R.id.dishtv_button) {
                // DishTvActivity reads the four parallel plan lists; index 0 is the placeholder.
                intent = new Intent(MainActivity.this, DishTvActivity.class);
                intent.putStringArrayListExtra("planDetail", new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.dishtv_plan_detail))));
                intent.putStringArrayListExtra("idDetail", new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.dishtv_id_detail))));
                intent.putStringArrayListExtra("textDetail", new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.dishtv_text_detail))));
                intent.putStringArrayListExtra("urlDetail", new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.dishtv_url_detail))));
            } else if (id == R.id.datacard_button) {
                intent = new Intent(MainActivity.this, DataCardActivity.class);
            } else if (id == R.id.electricity_button) {
                intent = new Intent(MainActivity.this, ElectricityActivity.class);
            } else if (id == R.id.money_transfer_button) {
                intent = new Intent(MainActivity.this, MoneyTransferActivity.class);
            } else if (id == R.id.my_order_button) {
                intent = new Intent(MainActivity.this, MyOrder.class);
            } else if (id == R.id.wallet_history_button) {
                intent = new Intent(MainActivity.this, WalletHistory.class);
            } else if (id == R.id.train_button) {
                intent = new Intent(MainActivity.this, TrainticketActivity.class);
            } else if (id == R.id.search_button) {
                // An empty field stops here with a toast and opens nothing; any non-empty text,
                // even one digit, is passed on as the "mobile" extra.
                String mobile = searchMobileEditText.getText().toString();
                if (mobile.length() == 0) {
                    Toast.makeText(MainActivity.this, "Number must be filled", Toast.LENGTH_LONG).show();
                    return;
                }
                intent = new Intent(MainActivity.this, SearchHistory.class);
                intent.putExtra("mobile", mobile);
            }
            startActivity(intent);
        }
    };

    private View.OnClickListener mainRefreshListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Starting a fresh copy and finishing this one is what refreshes the balance, because
            // the new instance's onCreate reads login_detail again.
            Intent refresh = new Intent(MainActivity.this, MainActivity.class);
            startActivity(refresh);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mainBalanceTextView = (TextView) findViewById(R.id.main_balance_textView);
        searchMobileEditText = (EditText) findViewById(R.id.search_mobile_editText);
        mainRefreshImageView = (ImageView) findViewById(R.id.main_refresh_imageView);
        // boldTypeface is inherited from Distributor.
        mainBalanceTextView.setTypeface(boldTypeface);
        // The recharge and history screens store each reply's login_detail, which holds the balance
        // after that call; without it (or without a balance in it) the sign-in balance stays.
        String loginDetail = PreferenceManager.getDefaultSharedPreferences(this).getString("login_detail", null);
        if (loginDetail != null) {
            try {
                // Overwrites the inherited balance; if login_detail is malformed or lacks
                // "balance", the JSONException is caught below and the earlier value is left in
                // place.
                balance = new JSONObject(loginDetail).getString("balance");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // With neither source giving a value, the text view keeps its layout text.
        if (balance != null) {
            mainBalanceTextView.setText(balance);
        }
        // Adding a button here needs a matching branch in openListener, otherwise intent stays
        // null when it is clicked.
        int[] buttonIds = {R.id.prepaid_button, R.id.postpaid_button, R.id.dth_button, R.id.dishtv_button, R.id.datacard_button,
                R.id.electricity_button, R.id.money_transfer_button, R.id.my_order_button, R.id.wallet_history_button,
                R.id.train_button, R.id.search_button};
        for (int buttonId : buttonIds) {
            ((Button) findViewById(buttonId)).setOnClickListener(openListener);
        }
        ((Button) findViewById(R.id.main_logout_button)).setOnClickListener(logoutListener);
        // The refresh control is an image, not a Button, so it is not in buttonIds.
        mainRefreshImageView.setOnClickListener(mainRefreshListener);
    }
}
