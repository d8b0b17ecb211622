/*
 * Shows the web page whose address arrives as the "goToUrl" intent extra, in a WebView with
 * JavaScript enabled, under a hidden action bar with a back button that finishes the activity.
 */
package com.tellaza.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;

public class GoToWebActivity extends AppCompatActivity {

    private FirebaseAnalytics analytics;

    // an override method on back press
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action bar feature has to be requested before setContentView. It is then hidden, so
        // only the layout's own back button shows.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_go_to_web);
        analytics = FirebaseAnalytics.getInstance(this);
        FirebaseCrash.log("DishTvActivity");

        Intent previousIntent = getIntent();
        String goToUrl= previousIntent.getStringExtra("goToUrl");
        WebView webView = (WebView) findViewById(R.id.web_view);
        Button backButton = (Button) findViewById(R.id.back_button_dishtv_plan);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });



        // Without the extra nothing is loaded and the view stays blank.
        if(goToUrl!=null){
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl(goToUrl);
        }
    }
}
