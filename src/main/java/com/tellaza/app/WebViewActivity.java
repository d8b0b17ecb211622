/*
 * Shows the URL from the "link" intent extra in a WebView with zoom enabled and a progress bar.
 * The chrome client keeps the bar in step with the page load and hides it when the load is done.
 * On a reported load error, the web view client goes back if it can, closes the screen and shows
 * the error description as a toast.
 */
package com.tellaza.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;

public class WebViewActivity extends Activity {
    WebView webView;
    Button backButton;
    String link;
    final Activity activity = this;
    ProgressBar progressBar;
    private FirebaseAnalytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(com.tellaza.app.R.layout.webview);
        analytics = FirebaseAnalytics.getInstance(this);
        FirebaseCrash.log("WebViewActivity");
        webView = (WebView)findViewById(com.tellaza.app.R.id.webview_webview);
        backButton = (Button)findViewById(com.tellaza.app.R.id.back_button_webview);
        progressBar = (ProgressBar)findViewById(com.tellaza.app.R.id.web_view_progressBar);

        Intent launchIntent = getIntent();
        link = launchIntent.getStringExtra("link");

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Without a link extra, nothing is loaded.
        if(link != null){
            webView.loadUrl(link);
        }
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.setWebViewClient(new UrlOverrideClient());
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar is reset to 0 and then raised by newProgress, so it shows the latest
                // value, e.g. 60 for 60, and it is hidden once progress reaches 100.
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(0);
                activity.setProgress(newProgress*1000);
                progressBar.incrementProgressBy(newProgress);

                if (newProgress == 100 && progressBar.isShown())
                    progressBar.setVisibility(View.GONE);
            }
        });

        webView.setWebViewClient( new WebViewClient()
        {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                // The view goes back when it has history, then the activity finishes and the error
                // description is shown as a toast.
                if (view.canGoBack())
                    view.goBack();
                finish();
                Toast.makeText(getBaseContext(), description, Toast.LENGTH_LONG).show();
            }

        });
    }

    /**
     * Loads every requested URL in the same WebView and returns true, so the link is not passed to
     * another app.
     */
    private class UrlOverrideClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }
}
