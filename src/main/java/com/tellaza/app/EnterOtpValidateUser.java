/*
 * Screen where the user enters a one-time code sent to their mobile, verifies it or asks for a new
 * one, and then acts on the server's answer. Submit and resend each check connectivity and start
 * an AsyncTask that posts a form to the same endpoint. Each also starts a watcher thread that
 * waits 20 seconds for the task and otherwise cancels it and shows a "too slow" dialog. The
 * background request keeps the raw reply in responseBody and parses it into fields and default
 * SharedPreferences. onPostExecute then reads those preferences back on the UI thread to choose a
 * dialog or the next screen, so responseBody, progressDialog and the parsed fields are shared
 * between threads.
 */
package com.tellaza.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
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

public class EnterOtpValidateUser extends Activity {

	TextView mobileSetText;
	TextView clickHereText;
	TextView timerText;
	TextView headerText;

	EditText otpEditText;

	Button submitButton;
	Button backButton;

	Typeface typeface;

	/**
	 * Session values loaded from default SharedPreferences in onCreate and sent with every
	 * request; each is null if its key was never stored.
	 */
	String token1;
	String token2;
	String userId;
	String customerId;
	String deviceToken;
	/**
	 * text and link are only read and saved when the verify reply's status is "0".
	 */
	String text;
	String link;
	String resendOtpMessage;
	String mobileRegister;
	/**
	 * Raw reply of the last request; null marks a failure (network exception or unparseable JSON),
	 * and each onPostExecute uses it to choose between result handling and the slow-connection
	 * message.
	 */
	String responseBody;
	String sentStatus;
	String kycStatusDetail;
	String status;
	String registrationStatus;
	String beneficiaryDetails;

	/**
	 * Replaced by each task's onPreExecute and dismissed either by onPostExecute or by the watcher
	 * thread's timeout runnable.
	 */
	ProgressDialog progressDialog;
	private FirebaseAnalytics firebaseAnalytics;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_enter_otp_validate_user);
		firebaseAnalytics = FirebaseAnalytics.getInstance(this);
		FirebaseCrash.log("EnterOtpValidate");
		mobileSetText = (TextView) findViewById(R.id.otp_mobile_set_tv);
		clickHereText = (TextView) findViewById(R.id.otp_click_here_tv);
		timerText = (TextView) findViewById(R.id.enter_otp_timer_tv);
		headerText = (TextView) findViewById(R.id.enter_otp_header_tv);

		otpEditText = (EditText) findViewById(R.id.enter_otp_edt);

		submitButton = (Button) findViewById(R.id.submit_otp_btn);
		backButton = (Button) findViewById(R.id.back_otp_btn);

		// Onclick listener for back button
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Ask before closing the activity
				confirmExit();

			}
		});

		// font function for header text
		typeface = Typeface.createFromAsset(getAssets(), "ptsans_bold.ttf");
		headerText.setTypeface(typeface);

		// Receive data from other activity
		Intent messageIntent = getIntent();
		// Both extras go to the same view, so when both are present "mobile_register" wins because
		// it is applied second; mobileRegister is also kept for the KYC alert text.
		String messageSet = messageIntent.getStringExtra("mobileset");

		if (messageSet != null) {
			mobileSetText.setText(messageSet);
		}

		// Receive data from other activity
		mobileRegister = messageIntent.getStringExtra("mobile_register");
		if (mobileRegister != null) {
			mobileSetText.setText(mobileRegister);
		}

		// Retrieve data from shared preferences
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		token1 = preferences.getString("token1", null);
		token2 = preferences.getString("token2", null);
		userId = preferences.getString("userid", null);
		customerId = preferences.getString("CustomerID", null);
		deviceToken = preferences.getString("deviceToken", null);

		// Onclick listener for resend otp text button
		clickHereText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				resendOtp();

			}
		});

		// Listener is held in a field so the button's enabled state can be managed around each
		// request.
		submitButton.setOnClickListener(submitClickListener);
	}
	//Onclick listener
	private OnClickListener submitClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Disabled to block double submission; it is re-enabled when the request finishes or
			// times out, when submitOtp rejects the input, or from either button of the exit
			// dialog.
			submitButton.setEnabled(false);
			submitOtp();

		}
	};
	//check Online and resend the otp
	private boolean resendOtp() {
		// Declaring variable with connectivity service
		ConnectivityManager conmgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Check for network connection
		if (conmgr.getActiveNetworkInfo() != null && conmgr
				.getActiveNetworkInfo().isAvailable() && conmgr
				.getActiveNetworkInfo().isConnected()) {
			// call to resend otp task
			ResendOtpTask task = new ResendOtpTask();
			// execute() runs onPreExecute synchronously on this UI thread, so progressDialog is
			// already assigned before the watcher thread can touch it.
			task.execute();

			// Time out thread
			Thread resendTimeoutThread = new Thread() {

				@Override
				public void run() {

					try {
						// Blocks only the watcher thread for up to 20000 ms; if the task finishes
						// in time get returns and nothing more happens, while any exception
						// (timeout, cancellation, interruption or failure inside the task) takes
						// the catch path.
						task.get(20000, TimeUnit.MILLISECONDS);
					} catch (Exception e) {
						// A cancelled AsyncTask skips onPostExecute, so the progress dialog has to
						// be dismissed here instead.
						task.cancel(true);
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// dismiss Progress dialog
								if (progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
								showMessageDialog("Connection is too slow Please try again later");

							}
						});

					}
				}
			};

			resendTimeoutThread.start();
		} else {
			// Custom dialog if internet connection is not present
			showMessageDialog("Internet Connection Not Present");
			return false;
		}
		return true;
	}

	/**
	 * Same pattern as resendOtp plus an empty-input check; returns true only when a verify task
	 * was started.
	 */
	private boolean submitOtp() {
		// Declaring variable with connectivity service
		ConnectivityManager conmgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Check for network connection
		if (conmgr.getActiveNetworkInfo() != null && conmgr
				.getActiveNetworkInfo().isAvailable() && conmgr
				.getActiveNetworkInfo().isConnected()) {
			// Condition to check the fields are not empty
			if (otpEditText.getText().toString().length() != 0) {
				// call to verify otp task
				VerifyOtpTask task = new VerifyOtpTask();
				task.execute();
				// Time out thread
				Thread verifyTimeoutThread = new Thread() {

					@Override
					public void run() {

						try {
							task.get(20000, TimeUnit.MILLISECONDS);
						} catch (Exception e) {
							task.cancel(true);
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									// dismiss Progress dialog
									if (progressDialog.isShowing()) {
										progressDialog.dismiss();
									}
									showMessageDialog("Connection is too slow Please try again later");
									submitButton.setEnabled(true);
								}
							});

						}
					}
				};

				verifyTimeoutThread.start();
			} else {
				showMessageDialog("Please enter OTP");
				submitButton.setEnabled(true);
				return false;
			}
		} else {
			// Custom dialog if internet connection is not present
			showMessageDialog("Internet Connection Not Present");
			submitButton.setEnabled(true);
			return false;
		}
		return true;
	}

	/**
	 * Runs on the ResendOtpTask background thread; sends service_type "21" without an otp field,
	 * while requestVerifyOtp sends "20" plus the entered code.
	 */
	public void requestResendOtp() {
		// Setting api link for hitting and with proper parameters
		HttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost(
				"https://rc.service.example/android_app/service_response.php");
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("type", "moneyTransfer"));
			nameValuePairs.add(new BasicNameValuePair("token1", token1));
			nameValuePairs.add(new BasicNameValuePair("token2", token2));
			nameValuePairs.add(new BasicNameValuePair("userid", userId));
			nameValuePairs.add(new BasicNameValuePair("service_type", "21"));
			nameValuePairs.add(new BasicNameValuePair("nid", deviceToken));
			nameValuePairs.add(new BasicNameValuePair("push_notification", "1")); 
			nameValuePairs.add(new BasicNameValuePair("customerId", customerId));

			post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			// insert parameters into link and execute the api
			HttpResponse response = client.execute(post);
			HttpEntity httpEntity = response.getEntity();
			if (httpEntity != null) {
				// read the response stream into a string
				responseBody = readStream(httpEntity.getContent());
				if (responseBody != null) {
					// The reply is parsed here, off the UI thread, and handed to onPostExecute
					// through preferences.
					saveResendMessage(responseBody);

				}
			}

			// catch client protocol exception
		} catch (ClientProtocolException e) {
			responseBody = null;
			// catch IO exception
		} catch (IOException e) {
			responseBody = null;
		}
	}

	/**
	 * The local resendOtpMessage shadows the field, which is filled later in onPostExecute from
	 * preferences. Example: {"record":{"msg":"OTP sent"}} stores "OTP sent" under
	 * "resend_otp_msg"; a missing "msg" throws, clears responseBody and leads to the
	 * slow-connection dialog.
	 */
	public void saveResendMessage(String valuesTosave) {
		try {
			// Converting resulted string to jsonobject
			JSONObject jsonObject = new JSONObject(valuesTosave);
			JSONObject jsonChildObject = jsonObject.getJSONObject("record");
			// Read the message from the record
			String resendOtpMessage = jsonChildObject.getString("msg");
			if(jsonChildObject.has("sent_status"))
			{
				sentStatus = jsonChildObject.getString("sent_status");
				
			}
			SharedPreferences.Editor pref = PreferenceManager
					.getDefaultSharedPreferences(this).edit();
			pref.putString("resend_otp_msg", resendOtpMessage);
			// commit writes synchronously, so the message is stored before onPostExecute reads it
			// back.
			pref.commit();
		} catch (JSONException e) {
			e.printStackTrace();
			responseBody = null;
		}
	}

	// Method for show Kyc alert dialog
	public void showKycAlert() {

		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setTitle("KYC Alert!");
		if (mobileRegister != null) {
			alertBuilder
					.setMessage("You need to complete KYC to transfer money for number "
							+ mobileRegister);
		} else {
			alertBuilder
					.setMessage("You need to complete KYC to transfer money");
		}
		alertBuilder
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						// Open the KYC activity
						openKycActivity();

					}
				})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();

								finish();

							}
						});

		AlertDialog alert = alertBuilder.create();
		alert.show();
	}

	//Method to show a message dialog
	public void showMessageDialog(String message) {

		final Dialog messageDialog = new Dialog(EnterOtpValidateUser.this);
		messageDialog.setContentView(R.layout.message_dialog);
		messageDialog.setTitle("Alert!");
		TextView messageTextView = (TextView) messageDialog
				.findViewById(R.id.otp_message_textView);
		messageTextView.setText(message);
		Button okButton = (Button) messageDialog
				.findViewById(R.id.otp_message_button);
		okButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				messageDialog.dismiss();
			}
		});
		messageDialog.show();
	}
	// Method to open Kyc activity
	public void openKycActivity() {
		Intent openKyc = new Intent(this, KYCWebViewActivity.class);
		startActivity(openKyc);
		// Finishing keeps the back button from returning to this code entry screen.
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back is routed through the same confirmation as the on-screen back button.
		confirmExit();
	}

	// Method to show confirmation alert
	public void confirmExit() {

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Alert!");
		alert.setMessage("Do you want to exit!").setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Yes clears the stored verify message and registration status, then
						// restarts MainActivity as the only activity in a fresh task because of
						// NEW_TASK with CLEAR_TASK.
						submitButton.setEnabled(true);
						SharedPreferences.Editor pref = PreferenceManager
								.getDefaultSharedPreferences(
										EnterOtpValidateUser.this).edit();
						pref.putString("enter_otp_msg", null);
						pref.putString("RegistrationStatus", null);
						pref.commit();
						Intent moveToMain = new Intent(
								EnterOtpValidateUser.this, MainActivity.class);
						moveToMain
								.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(moveToMain);
						finish();
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						submitButton.setEnabled(true);
						dialog.cancel();
					}
				});

		AlertDialog alertDialog = alert.create();
		alertDialog.show();
	}

	/**
	 * Reads line by line and appends "\n" after each, so "a\r\nb" becomes "a\nb\n"; an IOException
	 * mid-read returns the text read so far, and the result is never null.
	 */
	private static String readStream(InputStream is) {
		BufferedReader bufferedreader = new BufferedReader(
				new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String tempString = null;
		try {
			while ((tempString = bufferedreader.readLine()) != null) {
				sb.append(tempString + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
				// The whole reply body is also printed to standard output.
				System.out.println(sb.toString());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * Carries no parameters or result; data moves through the activity's fields and preferences.
	 */
	class ResendOtpTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... arg0) {
			requestResendOtp();
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog = new ProgressDialog(EnterOtpValidateUser.this);
			progressDialog.setMessage("Loading....");
			progressDialog.setCancelable(false);
			progressDialog.show();

		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// dismiss Progress dialog
			progressDialog.dismiss();
			// onPostExecute already runs on the UI thread, so runOnUiThread runs this runnable
			// immediately.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Check for string obtained from Api hit
					if (responseBody != null) {
						// Retrieve data from shared preferences
						SharedPreferences preference = PreferenceManager
								.getDefaultSharedPreferences(EnterOtpValidateUser.this);
						// A missing or empty stored message shows no dialog at all, although the
						// request succeeded.
						resendOtpMessage = preference.getString(
								"resend_otp_msg", null);
						if (resendOtpMessage != null
								&& !resendOtpMessage.equals("")) {
							// call to send success dialog
							showMessageDialog(resendOtpMessage);
						}
						
					} else {
						showMessageDialog("Connection is too slow Please try again later");
					}

				}
			});
		}

	}

	/**
	 * Same shape as ResendOtpTask but also re-enables the submit button once the request ends.
	 */
	class VerifyOtpTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... arg0) {

			requestVerifyOtp();

			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog = new ProgressDialog(EnterOtpValidateUser.this);
			progressDialog.setMessage("Loading....");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// dismiss Progress dialog
			progressDialog.dismiss();
			submitButton.setEnabled(true);
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Check for response body text
					if (responseBody != null) {
						SharedPreferences preferences = PreferenceManager
								.getDefaultSharedPreferences(EnterOtpValidateUser.this);
						String checkVerification = preferences.getString(
								"enter_otp_msg", null);
						String isRegister = preferences.getString(
								"RegistrationStatus", null);
						// The server's "msg" is shown whenever it is non-empty, whatever the
						// status or KYC outcome.
						if (checkVerification != null
								&& !checkVerification.equals("")) {
							// Custom dialog for showing the success verification
							// status
							showStatusDialog(checkVerification);
						}
						// Needs RegistrationStatus "1" or "true": kycStatusDetail "1" opens
						// AddBank and finishes, "2" shows the KYC alert, anything else does
						// nothing more. kycStatusDetail is a field, so a reply lacking that key
						// reuses the value from an earlier reply. Example: "true" with "2" shows
						// the status dialog and the KYC alert together.
						if (isRegister != null
								&& (isRegister.equals("1") || isRegister
										.equals("true")) && kycStatusDetail != null) {
							// Add bank screen will open only if the KYC status
							// is completed
							if (kycStatusDetail.equals("1")) {

								Intent openAddbank = new Intent(
										EnterOtpValidateUser.this,
										AddBank.class);
								startActivity(openAddbank);
								finish();
							} else if(kycStatusDetail.equals("2")){
								// Custom dialog for KYC alert
								showKycAlert();
							}
						}
					} else {
						showMessageDialog("Connection is too slow Please try again later");
					}
				}
			});
		}

	}

	/**
	 * Runs on the VerifyOtpTask background thread and sends the entered code as "otp" along with
	 * the session values.
	 */
	public void requestVerifyOtp() {
		// Setting api link for hitting and with proper parameters
		HttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost(
				"https://rc.service.example/android_app/service_response.php");
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("type", "moneyTransfer"));
			nameValuePairs.add(new BasicNameValuePair("token1", token1));
			nameValuePairs.add(new BasicNameValuePair("token2", token2));
			nameValuePairs.add(new BasicNameValuePair("userid", userId));
			nameValuePairs.add(new BasicNameValuePair("service_type", "20"));
			nameValuePairs.add(new BasicNameValuePair("nid", deviceToken));
			nameValuePairs.add(new BasicNameValuePair("push_notification","1")); 
			nameValuePairs.add(new BasicNameValuePair("customerId", customerId));
			nameValuePairs.add(new BasicNameValuePair("otp", otpEditText
					.getText().toString()));
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			// insert parameters into link and execute the api
			HttpResponse response = client.execute(post);
			HttpEntity httpEntity = response.getEntity();
			if (httpEntity != null) {
				// read the response stream into a string
				responseBody = readStream(httpEntity.getContent());
				if (responseBody != null) {
					// call to parse over verify otp response
					parseVerifyResponse(responseBody);

				}
			}

			// catch client protocol exception
		} catch (ClientProtocolException e) {
			responseBody = null;
			// catch IO exception
		} catch (IOException e) {
			responseBody = null;
		}
	}

	/**
	 * Fields are only assigned when their key is present, so status, registrationStatus and
	 * beneficiaryDetails keep earlier values otherwise. Example:
	 * {"record":{"msg":"Verified","status":"1","RegistrationStatus":"1","kycStatusDetail":"1"}}
	 * stores all four values, skips text and link, and onPostExecute then opens AddBank.
	 */
	public void parseVerifyResponse(String valuesTosave) {
		try {
			// Converting resulted string to jsonobject
			JSONObject jsonObject = new JSONObject(valuesTosave);
			// A missing "record" or "msg" throws JSONException before anything is saved. The
			// catch then clears responseBody, so onPostExecute reports a failure instead of
			// showing what was stored before.
			JSONObject jsonChildObject = jsonObject.getJSONObject("record");
			// Read the message from the record
			String checkVerification = jsonChildObject.getString("msg");
			SharedPreferences.Editor pref = PreferenceManager
					.getDefaultSharedPreferences(this).edit();
			if (jsonChildObject.has("status")) {
				status = jsonChildObject.getString("status");
			}
			if (jsonChildObject.has("RegistrationStatus")) {
				registrationStatus = jsonChildObject
						.getString("RegistrationStatus");
			}
			if (status != null && status.equals("0")) {
				if (jsonChildObject.has("text")) {
					text = jsonChildObject.getString("text");
				}
				if (jsonChildObject.has("link")) {
					link = jsonChildObject.getString("link");
				}
			}
			if (jsonChildObject.has("CustomerID")) {
				customerId = jsonChildObject.getString("CustomerID");
				// The new CustomerID replaces the one sent in later requests from this screen as
				// well as the stored copy.
				pref.putString("CustomerID", customerId);
			}
			if (jsonChildObject.has("beneficiary_details")) {
				beneficiaryDetails = jsonChildObject
						.getString("beneficiary_details");
			}
			// Checking jsonchild object has value
			if (jsonChildObject.has("kycStatusDetail")) {
				kycStatusDetail = jsonChildObject.getString("kycStatusDetail");
				pref.putString("kycStatusDetail", kycStatusDetail);
			}			
			// These are written even when null, and putString with null removes the key, so an
			// absent value clears any stored one.
			pref.putString("beneficiary_details", beneficiaryDetails);
			pref.putString("Status", status);	
			if (status != null && status.equals("0")) {
				pref.putString("text", text);
				pref.putString("link", link);
			}
			// onPostExecute reads these two keys back to choose the status dialog and the next
			// screen.
			pref.putString("enter_otp_msg", checkVerification);
			pref.putString("RegistrationStatus", registrationStatus);
			pref.commit();
		} catch (JSONException e) {
			e.printStackTrace();
			responseBody = null;
		}
	}
	//Custom Alert for showing status
	public void showStatusDialog(String status) {

		final Dialog statusDialog = new Dialog(EnterOtpValidateUser.this);
		statusDialog.setContentView(R.layout.message_dialog);
		statusDialog.setTitle("Alert!");
		TextView statusTextView = (TextView) statusDialog
				.findViewById(R.id.otp_message_textView);
		statusTextView.setText(status);
		Button okButton = (Button) statusDialog
				.findViewById(R.id.otp_message_button);
		okButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				statusDialog.dismiss();
			}
		});
		statusDialog.show();
	}

}
