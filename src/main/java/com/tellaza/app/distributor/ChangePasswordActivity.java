/*
 * Lets a signed-in user change their password. onCreate binds the three password fields and reads
 * the stored device token, both tokens, user id and user type from default shared preferences. The
 * update button's listener checks the fields and then calls startChangePassword, which runs
 * ChangePasswordTask and starts a watchdog thread that cancels the task after 20 seconds. On a
 * worker thread the task posts a form to one of two server scripts and handleResponse writes the
 * outcome into shared preferences. onPostExecute reads that outcome back on the main thread, with
 * the response field marking whether any usable reply arrived.
 */
package com.tellaza.app.distributor;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tellaza.app.R;
import com.google.firebase.crash.FirebaseCrash;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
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
import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends AppCompatActivity{
	ProgressBar progressBar;
	EditText currentPasswordField, newPasswordField, confirmPasswordField;
	TextView titleView;
	Button backButton, updateButton;
	/**
	 * response stays null until a reply body has been read and parsed, and onPostExecute shows the
	 * slow-connection toast while it is null.
	 */
	String deviceToken,token1, token2, userId, userType,response;
	Typeface regularTypeface, boldTypeface;
	/**
	 * These hold the field values only after every check in the update listener passes, so the
	 * background request sends exactly the text that was checked.
	 */
	String currentPassword, newPassword, confirmPassword;
	private com.google.firebase.analytics.FirebaseAnalytics analytics;
protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView adds content, or Android
		// throws an AndroidRuntimeException; the bar is then hidden at once.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		getSupportActionBar().hide();
		setContentView(R.layout.change_password_activity);
		analytics = com.google.firebase.analytics.FirebaseAnalytics.getInstance(this);
		FirebaseCrash.log("ChangePasswordActivity");
		progressBar = (ProgressBar)findViewById(R.id.progressBar_chng_pwd);
		currentPasswordField = (EditText)findViewById(R.id.edt_current_pwd);
		newPasswordField = (EditText)findViewById(R.id.edt_new_pwd);
		confirmPasswordField = (EditText)findViewById(R.id.edt_confirm_pwd);
		titleView = (TextView)findViewById(R.id.textView_chng_pwd);
		backButton = (Button)findViewById(R.id.back_button_chng_pwd);
		updateButton = (Button)findViewById(R.id.updatebtn);
		// createFromAsset throws a RuntimeException if the named font file is not in the assets
		// folder.
		regularTypeface = Typeface.createFromAsset(getAssets(), "ptsans.ttf");
		boldTypeface = Typeface.createFromAsset(getAssets(), "ptsans_bold.ttf");
		currentPasswordField.setTypeface(regularTypeface);
		newPasswordField.setTypeface(regularTypeface);
		confirmPasswordField.setTypeface(regularTypeface);
		titleView.setTypeface(boldTypeface);
		updateButton.setOnClickListener(updateClickListener);
		
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		/**
		 * Reading user credentials from shared preferences 
		 * 
		 */
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Each key falls back to null when absent, and a null token1 or token2 makes the update
        // button do nothing. These values are read only once, so tokens that handleResponse stores
        // later are not used by this instance.
        deviceToken = sharedPreferences.getString("deviceToken", null);
        token1 = sharedPreferences.getString("token1", null);
        token2  = sharedPreferences.getString("token2", null);
        userId = sharedPreferences.getString("userid", null);
        userType =sharedPreferences.getString("usertype", null);
		
     
}

/**
 * onPostExecute also calls this method to close the screen after a successful change.
 */
@Override
public void onBackPressed() {
	super.onBackPressed();
	this.finish();
}
/**
 * The checks run in order and only the first one that fails acts, so current "a", new "b" and
 * confirm "c" shows only the mismatch toast and sends nothing.
 */
private View.OnClickListener updateClickListener = new View.OnClickListener() {
	
	@Override
	public void onClick(View v) {
		/**
		 * Getting passwords from edittext's
		 */
		String oldPassword = currentPasswordField.getText().toString();
		String newPwd = newPasswordField.getText().toString();
		String confirmpwd = confirmPasswordField.getText().toString();
		
		//Checking if any password field is empty or not
		if(oldPassword == null || oldPassword.length() == 0 || 
				newPwd == null || newPwd.length() == 0 ||
		   confirmpwd == null || confirmpwd.length() == 0){
			Toast.makeText(ChangePasswordActivity.this, "All fields are mandatory !", Toast.LENGTH_LONG).show();
		}
		//Checking if password and confirm password match or not.
		else if(!newPwd.equals(confirmpwd)){
			Toast.makeText(ChangePasswordActivity.this, "Confirm Password is not same as New Password!", Toast.LENGTH_LONG).show();
		}
		// Nothing is sent without stored tokens.
		else if(token1 == null || token2 == null){
		}
		// Calling startChangePassword to send change password request
		// to the server.
		else{
			currentPassword = oldPassword;
			newPassword = newPwd;
			confirmPassword = confirmpwd;
			startChangePassword();
		}
		
		
	}
};

/**
 * The task is an inner class so it can reach the activity's fields. It returns no value and passes
 * its outcome through the response field and shared preferences instead.
 */
class ChangePasswordTask extends AsyncTask<Void, Void, Void>{
    

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// The bar stays visible until onPostExecute or the timeout path in startChangePassword
		// hides it.
		progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	protected Void doInBackground(Void... params) {
		
		// This is a blocking network call and must stay off the main thread, where Android throws
		// NetworkOnMainThreadException.
		sendChangePasswordRequest();
		
		return null;
	}
	@Override
	protected void onPostExecute(final Void result) {
		super.onPostExecute(result);
		if(progressBar.getVisibility() == View.VISIBLE){
	  		  progressBar.setVisibility(View.GONE);
	    }
		// onPostExecute already runs on the main thread, so runOnUiThread runs this Runnable
		// straight away.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(response != null){
					SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ChangePasswordActivity.this);
					// A reply that failed to parse left response null, so these keys are this
					// reply's. ChildDetail also writes "status".
					String status = sharedPreferences.getString("status", null);
			        String message = sharedPreferences.getString("change_pwd_message", null);
			        if(status != null && message != null){
			        	// contains matches substrings, so status "1" toasts the message and closes
			        	// the screen, "2" only toasts, and a status such as "12" takes both
			        	// branches and toasts twice. Any status without either digit shows
			        	// nothing.
			        	if(status.contains("1") && message != null){
			        		Toast.makeText(ChangePasswordActivity.this, message, Toast.LENGTH_LONG).show();
			        		onBackPressed();
			        	}
			        	if(status.contains("2") && message != null){
			        		Toast.makeText(ChangePasswordActivity.this, message, Toast.LENGTH_LONG).show();
			        	}
			        }
				}
				else{
					Toast.makeText(ChangePasswordActivity.this, "Connection is too slow please try again later", Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	
}

/**
 * Runs on the worker thread. It builds a URL-encoded POST of ten fields, sends it with a new
 * DefaultHttpClient and leaves the outcome in response and shared preferences rather than
 * returning it.
 */
public void sendChangePasswordRequest(){
	HttpClient httpClient = new DefaultHttpClient();
	HttpPost post;
	// "3" selects app_response.php and every other value, null too, selects app_main.php.
	if("3".equals(userType)){
		 post = new HttpPost("https://rc.backend.example/android_app/app_response.php");
	}
	else{
		 post = new HttpPost("https://rc.backend.example/android_app/app_main.php");
	}
	
    try{
    	/**
    	 * Sending credentials to server
    	 * NameValuePair list will be send to server to change user password.
    	 */
    	List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>();
		nameValuePairList.add(new BasicNameValuePair("type", "changepassword"));
		nameValuePairList.add(new BasicNameValuePair("token1", token1));
		nameValuePairList.add(new BasicNameValuePair("token2", token2));
		nameValuePairList.add(new BasicNameValuePair("userid", userId));
		nameValuePairList.add(new BasicNameValuePair("nid", deviceToken));
		nameValuePairList.add(new BasicNameValuePair("push_notification", "1"));
		nameValuePairList.add(new BasicNameValuePair("current_password", currentPassword));
		nameValuePairList.add(new BasicNameValuePair("password", newPassword));
		nameValuePairList.add(new BasicNameValuePair("confirm_password", confirmPassword));
		nameValuePairList.add(new BasicNameValuePair("usertype", userType));
		// The entity constructor can throw UnsupportedEncodingException, which is an IOException
		// and so lands in the second catch.
		post.setEntity(new UrlEncodedFormEntity(nameValuePairList));
		
		// execute does not throw on an HTTP error status, so an error page's body is read and
		// parsed like any other reply.
		HttpResponse httpResponse = httpClient.execute(post);
		HttpEntity responseEntity = httpResponse.getEntity();
		if(responseEntity!=null){
			// response is set only when a body arrives. Protocol and I/O errors set it to null, so
			// the UI then shows the slow-connection toast and no earlier reply.
			response = readStream(responseEntity.getContent());
			// handleResponse runs on this same worker thread, so its preference commits are
			// finished before onPostExecute reads the keys.
			handleResponse(response);
		}
		
    }
	catch(ClientProtocolException cpe){
		response = null;
	}catch(IOException ioe){
		response = null;
	}

}

/**
 * Reads the body line by line in the platform default charset and appends "\n" after each line, so
 * "a\r\nb" comes back as "a\nb\n". A read error is printed and the text read so far is returned,
 * and the stream is closed in every case.
 */
private static String readStream(InputStream is) {
    
    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
    StringBuilder buffer = new StringBuilder(); 
    String line = "";
    try {
        while ((line = reader.readLine()) != null) {
            buffer.append(line+"\n");
        }
    } 
    catch (IOException e) {
        e.printStackTrace();
        } 
    finally{
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    return buffer.toString();
}

@SuppressWarnings("deprecation")
public void handleResponse(String response){
	try{
			/**
			 * Reading response from server.
			 */
			JSONObject myjson = new JSONObject(response);
			JSONObject jsonObject = myjson.getJSONObject("record");
			String status = jsonObject.getString("status");
			String message = jsonObject.getString("message");
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ChangePasswordActivity.this);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			/**
			 * Updating shared preferences.
			 */
			editor.putString("status", status);
			editor.putString("change_pwd_message",message);
			// commit writes synchronously, unlike apply, so the values are stored before the UI
			// thread reads them.
			editor.commit();
			// Status and message are committed first, but if status contains "1" and login_detail is
			// missing or invalid, the catch nulls response and the UI shows the slow-connection toast
			// instead of the message. Otherwise the new tokens, user id and balance are stored next.
			if(status.contains("1")){
				/**
				 * Updating login details in shared preferences.
				 */
				String loginDetail = jsonObject.getString("login_detail");
				JSONObject loginDetailObject = new JSONObject(loginDetail);
				if(loginDetail != null){
					String tokenone = loginDetailObject.getString("token_1");
					String tokentwo = loginDetailObject.getString("token_2");
					String uid = loginDetailObject.getString("user_id");
					String balance = loginDetailObject.getString("balance");
					// Later screens that read these keys use the new token pair, but this
					// activity's own token1 and token2 fields keep the old values.
					editor.putString("token1", tokenone);
                    editor.putString("token2", tokentwo);
                    editor.putString("balance",balance);
                    editor.putString("userid", uid);
                    editor.commit();
				}
			}
			
	}
	catch(JSONException je){
		je.printStackTrace();
		this.response = null;
	}
}

/**
 * Starts the task only when the active network reports both available and connected. It then
 * starts a plain thread that waits on task.get for up to 20000 ms, and a timeout or any exception
 * from the task cancels it and shows the slow-connection toast. The method returns false only when
 * no network is present.
 */
private boolean startChangePassword() {
    
    boolean result = true;

    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

    if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable()
        && cm.getActiveNetworkInfo().isConnected()) {
        	final ChangePasswordTask task = new ChangePasswordTask();
        	task.execute();
        	  Thread thread = new Thread()
              {
                    @Override
                    public void run() {
                      try {
                        // The wait happens on this helper thread so the main thread is never
                        // blocked. A cancelled AsyncTask skips onPostExecute, so a timed-out
                        // request shows only this toast.
                        task.get(20000, TimeUnit.MILLISECONDS);
                      } catch (Exception e) {
                        task.cancel(true);
                        runOnUiThread(new Runnable() {

                          @Override
                          public void run() {
                            Toast.makeText(ChangePasswordActivity.this, "Connection is too slow please try again later", Toast.LENGTH_LONG).show();
                            progressBar.setVisibility(View.GONE);
                          }
                        });
                      }

                    }
              };

              thread.start();

    } else {
      Toast.makeText(getApplicationContext(), "Internet Connection Not Present", Toast.LENGTH_LONG).show();
      result = false;
      // The bar was never shown on this path, because onPreExecute has not run.
      progressBar.setVisibility(View.GONE);
    }
    return result;

}

}
