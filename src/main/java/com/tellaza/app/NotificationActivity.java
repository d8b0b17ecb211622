/*
 * Displays the push message saved under notification_message in default preferences. It reads that
 * message and the stored usertype once in onCreate. The back button, the Done button and the
 * system back key all go to a home screen chosen by usertype.
 */
package com.tellaza.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;

public class NotificationActivity extends Activity {

    Button backButton;
    Button doneButton;
    TextView messageView;
    String message;
    String userType;
    private FirebaseAnalytics analytics;

    /**
     * Checks for "3" first, then "2", then "1", so a value containing both "3" and "1" opens
     * MainActivity, while "2" and "1" both open Distributor. A missing or unmatched usertype just
     * closes this screen. The start branches do not finish this activity, so it stays beneath the
     * new screen.
     */
    public void openUserHome()
    {
        if (userType!=null)
        {
            if (userType.contains("3"))
            {
                startActivity(new Intent(NotificationActivity.this,MainActivity.class));
            }
            else if (userType.contains("2"))
            {
                startActivity(new Intent(NotificationActivity.this,Distributor.class));
            }
            else if (userType.contains("1"))
            {
                startActivity(new Intent(NotificationActivity.this,Distributor.class));
            }
            else
            {
                finish();
            }
        }
        else
        {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the back key routes through openUserHome instead of simply
        // closing the screen.
        openUserHome();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.notification);
        analytics = FirebaseAnalytics.getInstance(this);
        FirebaseCrash.log("NotificationActivity");
        backButton = (Button)findViewById(R.id.notification_back_button);
        doneButton = (Button)findViewById(R.id.notification_done_button);
        messageView = (TextView)findViewById(R.id.notification_textView);
        SharedPreferences sharedPreferences= PreferenceManager.getDefaultSharedPreferences(this);
        message = sharedPreferences.getString("notification_message",null);
        userType = sharedPreferences.getString("usertype",null);
        // With no saved message, the text view keeps the layout's own text.
        if (message!=null)
        {
            messageView.setText(message);
        }
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                openUserHome();
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                openUserHome();
            }
        });
    }
}
