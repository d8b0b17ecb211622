/*
 * Signs a user in, or requests a password reset, by posting a form to a remote endpoint, then
 * opens a screen chosen by the stored user type. Each request runs in an AsyncTask. The background
 * step posts the form, stores the raw body in the shared response field and parses the JSON
 * "record" into the default SharedPreferences. The UI step then reads those preferences back to
 * decide what to show, so the preferences carry results from the parse to the screen. On create, a
 * user type that is already stored skips the form, and a watchdog thread cancels a login that is
 * still running after 100 seconds.
 */
package com.tellaza.app;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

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

public class LoginActivity extends Activity {
	EditText usernameEditText, passwordEditText, forgotMobileEditText;
	Button loginButton, forgotPasswordButton;
	/**
	 * response holds the last raw reply body, or null after a network or JSON error; both tasks
	 * write it, and their UI steps test it.
	 */
	String password, response;
	ProgressDialog progressDialog;
	TextView descriptionTextView;
	/**
	 * Holds the "logout" string extra of the launching intent; when it is non-null, back goes to
	 * the home screen instead of simply finishing.
	 */
	String logoutExtra;
	private  com.google.firebase.analytics.FirebaseAnalytics firebaseAnalytics;
	/**
	 * Starts a login only when both fields hold at least one character; whitespace counts, so a
	 * single space passes this check.
	 */
	private View.OnClickListener loginClickListener = new View.OnClickListener() {

		public void onClick(View v) {

			if (usernameEditText.getText().toString().length() != 0
					&& passwordEditText.getText().toString().length() != 0) {
				checkInternetThenLogin();
			}

			else {
				Toast.makeText(getApplicationContext(),
						"Please enter UserName and password",
						Toast.LENGTH_LONG).show();
			}
		}
	};
	private View.OnClickListener forgotPasswordClickListener = new View.OnClickListener() {

		public void onClick(View v) {

			checkInternetThenShowForgotDialog();

		}
	};

	/**
	 * Reads the body line by line and appends "\n" after every line, so "a\nb" comes back as
	 * "a\nb\n". An IOException mid-read returns whatever was read so far, and the stream is closed
	 * in finally either way.
	 */
	private static String readStream(InputStream inputStream) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				inputStream));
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
				inputStream.close();
			} catch (IOException e) {

				e.printStackTrace();
			}
		}

		return sb.toString();
	}

	/**
	 * Shows the reset dialog only when there is an active network that is both available and
	 * connected; returns true in that case and false after showing a toast.
	 */
	private boolean checkInternetThenShowForgotDialog() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm.getActiveNetworkInfo() != null
				&& cm.getActiveNetworkInfo().isAvailable()
				&& cm.getActiveNetworkInfo().isConnected()) {

			showForgotPasswordDialog();
			return true;

		} else {
			Toast.makeText(getApplicationContext(),
					"Internet Connection Not Present", Toast.LENGTH_LONG)
					.show();

		}

		return false;
	}

	/**
	 * Applies the same connectivity test as the reset path, then starts the login task and a
	 * watchdog thread that waits for it.
	 */
	private boolean checkInternetThenLogin() {

		ConnectivityManager cm = (ConnectivityManager) getSystemService(
				Context.CONNECTIVITY_SERVICE);
		if (cm.getActiveNetworkInfo() != null
				&& cm.getActiveNetworkInfo().isAvailable()
				&& cm.getActiveNetworkInfo().isConnected()) {

			final LoginTask loginTask = new LoginTask();
			loginTask.execute();

			// Cancel the login when it takes longer than the timeout
			new Thread() {
				public void run() {
					try {
						// Blocks this worker thread for up to 100000 ms (100 s). A timeout, an
						// interruption or an exception from the task lands in the catch and
						// cancels the task.
						loginTask.get(100000, TimeUnit.MILLISECONDS);
					} catch (Exception e) {
						loginTask.cancel(true);
						// The toast and the dialog may only be touched on the UI thread, so the
						// handling is posted there.
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(LoginActivity.this,
									"Connection is too slow. Please try again later",
										Toast.LENGTH_LONG).show();
								// A cancelled AsyncTask does not get onPostExecute, so its
								// progress dialog would otherwise never be dismissed.
								if (loginTask.loginProgressDialog != null && loginTask.loginProgressDialog.isShowing()) {
									loginTask.loginProgressDialog.dismiss();
								}
							}
						});
					}
				}
			}.start();

			return true;
		} else {
			Toast.makeText(getApplicationContext(),
					"Internet Connection Not Present", Toast.LENGTH_LONG)
					.show();

		}

		return false;
	}

	/**
	 * Shows a blocking progress dialog, runs requestLogin off the UI thread, then routes the user
	 * by the values the parse stored.
	 */
	class LoginTask extends AsyncTask<Void, Void, Void> {
		ProgressDialog loginProgressDialog;
		@Override
		
		protected void onPreExecute() {
			super.onPreExecute();
			loginProgressDialog = new ProgressDialog(LoginActivity.this);
			loginProgressDialog.setMessage("Login Please wait....");
			// Not cancelable, so back cannot close it; only onPostExecute or the watchdog
			// dismisses it.
			loginProgressDialog.setCancelable(false);
			loginProgressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			requestLogin();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if( loginProgressDialog!=null && loginProgressDialog.isShowing()){
				loginProgressDialog.dismiss();
			}
			// onPostExecute already runs on the UI thread, so runOnUiThread executes this Runnable
			// at once.
			runOnUiThread(new Runnable() {
				public void run() {

					// response is non-null only when a body was read and, if the JSON parse
					// failed, it has been reset to null.
					if (response != null && response != null) {

						SharedPreferences preferences = PreferenceManager
								.getDefaultSharedPreferences(LoginActivity.this);
						String token1 = preferences.getString("token1", null);
						String token2 = preferences.getString("token2", null);
						String balance = preferences.getString("balance", null);
						String msg = preferences.getString("message", null);
						String userId = preferences.getString("userid", null);
						String status = preferences.getString("status", null);
						String utype = preferences.getString("uType", null);

						// status is a substring test on the stored string, so a status of "12"
						// would match both "2" here and "1" further down.
						if (status.contains("2")) {
							Toast.makeText(getApplicationContext(), msg,
									Toast.LENGTH_LONG).show();

						}

						// uType is written by parseLoginResponse only when the status contains
						// "1". Here the balance is rewritten and the type is copied to the
						// "usertype" key before the next screen is started.
						if (utype != null) {
							
							SharedPreferences.Editor editor = preferences.edit();
							editor.putString("balance", balance);
							editor.putString("usertype", utype);
							editor.commit();
							// Types "1" and "2" both open Distributor. Type "3" opens MainActivity
							// only when the status contains "1". Any other type leaves the user on
							// this screen.
							if (utype.equals("1")) {
								
							Intent intent = new Intent(LoginActivity.this,
										Distributor.class);
								startActivity(intent);
								finish();
							} else if (utype.equals("2")) {
							Intent intent = new Intent(LoginActivity.this,
										Distributor.class);
								startActivity(intent);
								finish();

							} else if (utype.equals("3")) {
								if (status.contains("1")) {
								 	Intent intent = new Intent(
											LoginActivity.this,
											MainActivity.class);
								startActivity(intent);
									finish();
									Toast.makeText(getApplicationContext(),
											msg, Toast.LENGTH_LONG).show();
								}
							}

						}

					} else {
						Toast.makeText(getApplicationContext(),
								"Connection is too slow. Please try again later",
								Toast.LENGTH_LONG).show();
					}
				}
			});
			}
			
	       
		}

	/**
	 * Assigns forgotMobileEditText, which requestForgotPassword reads later, so this dialog must
	 * exist before a ForgotPasswordTask runs.
	 */
	public void showForgotPasswordDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.custom_forgot_dialog);
		dialog.setTitle("Enter Your Mobile No.");
		forgotMobileEditText = (EditText) dialog
				.findViewById(R.id.forgot_email_editText);
		Button sendButton = (Button) dialog
				.findViewById(R.id.send_email_button);

		sendButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				if (forgotMobileEditText.getText().length() == 0) {
					Toast.makeText(getApplicationContext(),
							"please fill the field", Toast.LENGTH_LONG).show();

				}

				else {
					// The input dialog closes first, so the progress dialog of the task is the
					// only one on screen.
					dialog.dismiss();
					new ForgotPasswordTask().execute();

				}

			}
		});

		dialog.show();

	}

	/**
	 * Shows a title-less dialog with the given text and one button that closes it.
	 */
	public void showAlertDialog(String description) {
		final Dialog alertDialog = new Dialog(this);
		alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alertDialog.setContentView(R.layout.alert_description);
		descriptionTextView = (TextView) alertDialog
				.findViewById(R.id.description_response_textView);
		Button descriptionDoneButton = (Button) alertDialog
				.findViewById(R.id.description_done_button);
		descriptionTextView.setText(description);
		descriptionDoneButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				alertDialog.dismiss();

			}
		});

		alertDialog.show();

	}

	/**
	 * Posts type "fpwd" with the entered mobile number. The body goes to response and is parsed; a
	 * protocol or IO error sets response to null, which makes the UI step show the slow-connection
	 * toast.
	 */
	public void requestForgotPassword() {

		HttpClient hclient = new DefaultHttpClient();
		String url = "http://api.service.example/android_app/app_response.php";

		HttpPost hpost = new HttpPost(url);
		// data:post request

		try {

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("type", "fpwd"));
			nameValuePairs.add(new BasicNameValuePair("mobile",
					forgotMobileEditText.getText().toString()));
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
					nameValuePairs);

			hpost.setEntity(entity);
			HttpResponse httpResponse = hclient.execute(hpost);
			HttpEntity resEntity = httpResponse.getEntity();
			if (resEntity != null) {
				response = readStream(resEntity.getContent());
				parseForgotPasswordResponse(response);

			}

		} catch (ClientProtocolException e) {
			response = null;
		} catch (IOException e) {
			response = null;
		}

	}

	/**
	 * Expects {"record":{"status":...,"message":...}}. Both values are committed synchronously, so
	 * they are already stored when onPostExecute reads them.
	 */
	public void parseForgotPasswordResponse(String response) {

		try {
			JSONObject jObject = new JSONObject(response);
			JSONObject rObject = jObject.getJSONObject("record");

			String status = rObject.getString("status");

			String message = rObject.getString("message");
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(LoginActivity.this);
			SharedPreferences.Editor editor = preferences.edit();

			editor.putString("status", status);
			editor.putString("message", message);
			editor.commit();

		} catch (JSONException e) {
			// this.response names the field, because the parameter has the same name; clearing the
			// field is what signals the failure to the UI step.
			this.response = null;
			e.printStackTrace();

		}

	}

	/**
	 * Posts type "login" with the username as "usern" and the password as "passd". The body is
	 * stored in response and parsed; on a protocol or IO error response becomes null.
	 */
	public void requestLogin() {

		HttpClient hclient = new DefaultHttpClient();
		password = passwordEditText.getText().toString();
		HttpPost hpost = new HttpPost(
				"https://api.service.example/android_app/app_response.php");

		try {

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("type", "login"));
			nameValuePairs.add(new BasicNameValuePair("usern",
					usernameEditText.getText().toString()));
			nameValuePairs.add(new BasicNameValuePair("passd", password));
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
					nameValuePairs);

			hpost.setEntity(entity);
			HttpResponse httpResponse = hclient.execute(hpost);
			HttpEntity resEntity = httpResponse.getEntity();
			if (resEntity != null) {
				response = readStream(resEntity.getContent());
				parseLoginResponse(response);

			}

		} catch (ClientProtocolException e) {
			response = null;
		} catch (IOException e) {
			response = null;
			e.printStackTrace();
		}

	}

	/**
	 * Always stores status and message. When the status contains "1", it also stores the session
	 * values from login_detail, mapping token_1 to "token1", token_2 to "token2", user_id to
	 * "userid" and utype to "uType".
	 */
	public void parseLoginResponse(String response) {

		try {
			JSONObject jObject = new JSONObject(response);
			JSONObject rObject = jObject.getJSONObject("record");

			String status = rObject.getString("status");

			String message = rObject.getString("message");
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(LoginActivity.this);
			SharedPreferences.Editor editor = preferences.edit();

			editor.putString("status", status);
			editor.putString("message", message);
			editor.commit();

			if (status.contains("1")) {
				// login_detail is a string that itself holds JSON, so it is parsed a second time.
				// A missing key inside it throws JSONException, which clears response.
				String loginDetail = rObject.getString("login_detail");
				JSONObject detailObject = new JSONObject(loginDetail);
				if (loginDetail != null) {
					String token1 = detailObject.getString("token_1");
					String token2 = detailObject.getString("token_2");
					String userId = detailObject.getString("user_id");
					String balance = detailObject.getString("balance");
					String utype = detailObject.getString("utype");

					editor.putString("token1", token1);
					editor.putString("token2", token2);
					editor.putString("balance", balance);
					editor.putString("message", message);
					editor.putString("uType", utype);
					editor.putString("userid", userId);
					editor.commit();
				}
			}

		} catch (JSONException e) {
			this.response = null;
			e.printStackTrace();

		}

	}

	@Override
	public void onBackPressed() {
		if (logoutExtra != null) {
			// After a logout, leave to the home screen instead of going back
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} else {
			finish();
		}
	}

	/**
	 * Loads the layout and analytics, records the logout extra, redirects at once when a user type
	 * is stored, and otherwise wires the form buttons.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);
		firebaseAnalytics = com.google.firebase.analytics.FirebaseAnalytics.getInstance(this);
		FirebaseCrash.log("LoginActivity");
		logoutExtra = getIntent().getStringExtra("logout");

		// Skip the login screen when a user type is already stored
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		String token1 = preferences.getString("token1", null);
		String token2 = preferences.getString("token2", null);
		String utype = preferences.getString("uType", null);
		// Types "1" and "2" go to Distributor and type "3" to MainActivity, each with the "home"
		// extra and both stored tokens. finish() does not return, so the view wiring below still
		// runs before the activity closes.
		if (utype != null) {
			if (utype.equals("1")) {
				Intent intent = new Intent(this, Distributor.class);
				intent.putExtra("home", "home");
				intent.putExtra("token1", token1);
				intent.putExtra("token2", token2);
				startActivity(intent);
				finish();
			} else if (utype.equals("2")) {
				Intent intent = new Intent(this, Distributor.class);
				intent.putExtra("home", "home");
				intent.putExtra("token1", token1);
				intent.putExtra("token2", token2);
				startActivity(intent);
				finish();
			} else if (utype.equals("3")) {
				Intent intent = new Intent(this, MainActivity.class);
				intent.putExtra("home", "home");
				intent.putExtra("token1", token1);
				intent.putExtra("token2", token2);
				startActivity(intent);
				finish();
			}
		}

		usernameEditText = (EditText) findViewById(R.id.username_editText);
		passwordEditText = (EditText) findViewById(R.id.password_editText);
		loginButton = (Button) findViewById(R.id.login_button);
		forgotPasswordButton = (Button) findViewById(R.id.forgot_password_button);
		loginButton.setOnClickListener(loginClickListener);
		forgotPasswordButton.setOnClickListener(forgotPasswordClickListener);
	}

	/**
	 * Uses the activity-level progressDialog field rather than a field of its own.
	 */
	class ForgotPasswordTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			progressDialog = new ProgressDialog(LoginActivity.this);
			progressDialog.setMessage("Please wait...");
			progressDialog.setCancelable(false);
			progressDialog.show();

		}

		@Override
		protected Void doInBackground(Void... params) {

			requestForgotPassword();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			super.onPostExecute(result);
			progressDialog.dismiss();

			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					// A status containing "1" or "2" shows the stored message in an alert; any
					// other status shows nothing. A null response shows the slow-connection toast.
					if (response != null) {
						if (response != null) {

							SharedPreferences preferences = PreferenceManager
									.getDefaultSharedPreferences(LoginActivity.this);

							String message = preferences.getString("message",
									null);
							String status = preferences.getString("status", null);

							if (status.contains("2")) {

								showAlertDialog(message);

							}

							if (status.contains("1")) {

								showAlertDialog(message);

							}

						}

					} else {
						Toast.makeText(getApplicationContext(),
								"Connection is too slow. Please try again later",
								Toast.LENGTH_LONG).show();
					}
				}
			});
		}

	}
}
