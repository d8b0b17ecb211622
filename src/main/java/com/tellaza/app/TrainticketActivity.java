/*
 * Static screen inflated from the train layout, without a title bar, that logs its name to
 * Firebase Crash and closes when its back button is tapped.
 */
package com.tellaza.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;

public class TrainticketActivity extends Activity {
    Button backButton;
    private FirebaseAnalytics analytics;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to be called before setContentView, otherwise the framework
        // throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.train);
        analytics = FirebaseAnalytics.getInstance(this);
        FirebaseCrash.log("TrainTicketActivity");
        backButton = (Button) findViewById(R.id.back_button_train);

        // The layout's own back button closes the screen the same way as the system back key.
        backButton.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View v) {
                                              finish();
                                          }
                                      }
        );


    }

}
