/*
 * Shows a KYC completion page in a WebView, opened by a POST that carries an app flag, both
 * tokens, the user id and the customer id from default shared preferences. The on-screen back
 * button and the system back key both ask for confirmation before finishing. A chrome client
 * mirrors page-load progress in a progress bar. A load error steps back in history if it can,
 * finishes the activity and toasts the error description.
 */
package com.tellaza.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;

import org.apache.http.util.EncodingUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class KYCWebViewActivity extends Activity {
    // Field of this class
    WebView webView;
    ProgressBar progressBar;
    Button backButton;
    TextView titleText;
    String token1, userId, token2, customerId;
    /**
     * Keeps a reference to this activity so the anonymous chrome client below can call setProgress
     * on it.
     */
    final Activity activity = this;
    private FirebaseAnalytics analytics;

    public void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(KYCWebViewActivity.this);
        builder.setTitle("Alert!");
        // The dialog cannot be cancelled, so only Yes, which finishes, or No, which closes the
        // dialog, dismisses it.
        builder.setMessage("Do you want to exit KYC !")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        KYCWebViewActivity.this.finish();

                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * One form value, URL-encoded as UTF-8. A missing value is sent empty.
     */
    private static String encode(String value) {
        // URLEncoder turns spaces into "+" and reserved characters into %XX escapes, so "a b&c"
        // becomes "a+b%26c". UTF-8 is a charset every Java platform must support, so the catch
        // branch only wraps a checked exception.
        try {
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onBackPressed() {
        KYCWebViewActivity.this.showExitDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.webview);
        analytics = FirebaseAnalytics.getInstance(this);
        FirebaseCrash.log("KycWebViewActivity");
        titleText = (TextView) findViewById(R.id.webview_textView_back_btn_text);
        webView = (WebView) findViewById(R.id.webview_webview);
        backButton = (Button) findViewById(R.id.back_button_webview);
        progressBar = (ProgressBar) findViewById(R.id.web_view_progressBar);

        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        token1 = preferences.getString("token1", null);
        token2 = preferences.getString("token2", null);
        userId = preferences.getString("userid", null);
        customerId = preferences.getString("CustomerID", null);
        titleText.setText("Complete Your Kyc");
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                KYCWebViewActivity.this.showExitDialog();
            }
        });

        // Form-encoded body for the POST request
        final String post_params = "app_req=1&token1=" + encode(token1) + "&token2=" + encode(token2) + "&userid=" + encode(userId) + "&CustomerID=" + encode(customerId);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                progressBar.setVisibility(View.VISIBLE);

                // Resetting to 0 and then incrementing by progress makes the bar show the current
                // percentage. The window progress is scaled from 0–100 to 0–10000. The bar is
                // hidden once loading reaches 100.
                progressBar.setProgress(0);
                activity.setProgress(progress * 1000);
                progressBar.incrementProgressBy(progress);

                if (progress == 100 && progressBar.isShown()) {

                    progressBar.setVisibility(View.GONE);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                // On a load error the view steps back if it has history. The activity then
                // finishes and the description is toasted through the base context.
                if (view.canGoBack())
                    view.goBack();
                KYCWebViewActivity.this.finish();
                Toast.makeText(getBaseContext(), description,
                        Toast.LENGTH_LONG).show();
            }
        });

        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // postUrl sends these bytes as the body of a POST to the KYC page, so the credentials
        // never appear in the URL.
        webView.postUrl("https://rc.service.example/kycCompleteApp.php", EncodingUtils.getBytes(post_params, "BASE64"));

    }

}
