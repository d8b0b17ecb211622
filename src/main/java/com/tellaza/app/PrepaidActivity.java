/*
 * Drives a prepaid mobile recharge screen. The user enters a 10-digit number, an operator and an
 * amount, then confirms in a dialog, and a form-encoded POST is sent on an AsyncTask whose result
 * decides which message dialog appears. Typing the fourth digit of the number starts a second
 * background POST that looks up the operator and preselects it in the spinner. Both requests write
 * the shared response field and store parsed results in default SharedPreferences. The completion
 * handlers read those preferences instead of receiving values directly, so each parse must finish
 * inside doInBackground, and a helper thread cancels either task after 100 seconds.
 */
package com.tellaza.app;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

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

public class PrepaidActivity extends Activity {
	/**
	 * Created in RechargeTask.onPreExecute and dismissed on completion or by the timeout thread;
	 * it is null until the first recharge starts, hence the null checks wherever it is dismissed.
	 */
	ProgressDialog progressDialog;
	Dialog confirmDialog;
	Button backButton;
	/**
	 * Credentials read from default preferences in onCreate and sent with every recharge request;
	 * each is null when its key was never stored.
	 */
	String token1, userId, token2, balance;
	EditText phoneEditText, amountEditText;
	Button rechargeButton;
	private FirebaseAnalytics analytics;
	TextView descriptionView;
	/**
	 * response holds the raw body of whichever request finished last, or null after a network or
	 * JSON failure; status is filled from preferences by RechargeTask; rechargeType is Normal,
	 * Special or Topup, chosen by the recharge button handler.
	 */
	String status, response, rechargeType;
	Spinner operatorSpinner;
	String selectedOperator, deviceToken;
	ProgressBar operatorProgressBar;
	RelativeLayout radioLayout;
	RadioButton topUpRadio, specialRadio;
	/**
	 * Holds the request_data array from the most recent recharge response whose data field was not
	 * null.
	 */
	JSONArray requestData;

	/**
	 * Drives the operator lookup from the phone field's length: at three or fewer characters the
	 * spinner returns to position 0 and its progress bar is hidden, and at exactly four characters
	 * a lookup starts. Typing 98765 starts one lookup, at the fourth digit only; deleting back to
	 * four characters starts another.
	 */
	private final TextWatcher phoneWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (phoneEditText.getText().length() <= 3) {
				operatorSpinner.setSelection(0);
				operatorProgressBar.setVisibility(ProgressBar.GONE);
			}
			// Only the exact length 4 triggers, so a full ten-digit number pasted in one step
			// never starts a lookup.
			if (phoneEditText.getText().length() == 4) {
				startOperatorLookup();
			}
		}

	};

	/**
	 * Reads the stream line by line and returns its contents as a string
	 * 
	 * @param stream
	 *            the input stream
	 * @return the output string
	 */
	private static String readStream(InputStream stream) {
		// Every line read gets a trailing newline, so a one-line body x comes back as "x\n"; an
		// IOException mid-read is printed and the text read so far is returned.
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		StringBuilder builder = new StringBuilder();

		try {
			String s;
			while ((s = reader.readLine()) != null) {
				builder.append(s + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				// Closing happens in finally, so the stream is released whether or not reading
				// failed.
				stream.close();
				System.out.println(builder.toString());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return builder.toString();
	}

	/**
	 * Returns true whenever an active network is available and connected, even when the operator
	 * placeholder is still selected and nothing is sent; returns false and shows a toast
	 * otherwise.
	 */
	private boolean startRecharge() {
		boolean status = false;
		/* Checking internet connection before making server request. */
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, so that is checked before
		// the availability calls.
		if (connMgr.getActiveNetworkInfo() != null
				&& connMgr.getActiveNetworkInfo().isAvailable()
				&& connMgr.getActiveNetworkInfo().isConnected()) {
			status = true;
		} else {
			status = false;
		}

		if (status == true) {
			// The label Mobile Operator means no operator has been picked, so the request is
			// refused with a toast.
			if(operatorSpinner.getSelectedItem().toString().equals("Mobile Operator")){
				Toast.makeText(getApplicationContext(), "Please Select Operator", Toast.LENGTH_LONG).show();
			}else{
			// HTTP Post Request
			final RechargeTask task = new RechargeTask();
			// execute runs onPreExecute synchronously on this thread, so the progress dialog is
			// showing before the watchdog thread starts.
			task.execute();
			// The watchdog blocks on task.get for up to 100000 ms (100 seconds); a timeout,
			// interruption or task failure cancels the task with interruption, then on the UI
			// thread shows a slow-connection toast and dismisses the progress dialog.
			new Thread() {
				public void run() {
					try {
						task.get(100000, TimeUnit.MILLISECONDS);
					} catch (final Exception ex) {
						task.cancel(true);

						PrepaidActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(
										PrepaidActivity.this,
										"Connection is too slow please try again later",
										Toast.LENGTH_LONG).show();
								if (progressDialog != null && progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
							}
						});
					}
				}
			}.start();
		}
		} else {
			status = false;
			Toast.makeText(getApplicationContext(),
					"Internet Connection Not Present", Toast.LENGTH_LONG)
					.show();
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
		return status;
	}

	/**
	 * Uses the same connectivity gate and 100-second watchdog as startRecharge, but a timeout only
	 * cancels the lookup, since the runnable posted to the UI thread does nothing and the spinner
	 * selection is left as it is. Returns whether a network was available.
	 */
	private boolean startOperatorLookup() {
		boolean status = false;
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connMgr.getActiveNetworkInfo() != null
				&& connMgr.getActiveNetworkInfo().isAvailable()
				&& connMgr.getActiveNetworkInfo().isConnected()) {
			status = true;
		} else {
			status = false;
		}

		if (status == true) {
			// HTTP Post Request
			final OperatorLookupTask task = new OperatorLookupTask();
			task.execute();
			new Thread() {
				public void run() {
					try {
						task.get(100000, TimeUnit.MILLISECONDS);
					} catch (final Exception ex) {
						task.cancel(true);
						PrepaidActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
							}
						});
					}
				}
			}.start();
		} else {
			status = false;
		}
		return status;
	}

	/**
	 * Runs on RechargeTask's background thread, building the form fields from the current views
	 * and stored credentials, posting them and handing the body to parseRechargeResponse. A
	 * protocol or I/O failure leaves response null, which RechargeTask.onPostExecute reports as a
	 * slow connection.
	 */
	public void sendRechargeRequest() {

		HttpClient httpClient = new DefaultHttpClient();

		HttpPost httpPost = new HttpPost(
				"https://recharge.example/android_app/app_response.php");

		// Post Data
		try {
			List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);
			nameValuePair.add(new BasicNameValuePair("type", "recharge"));
			nameValuePair.add(new BasicNameValuePair("token1", token1));
			nameValuePair.add(new BasicNameValuePair("token2", token2));
			nameValuePair.add(new BasicNameValuePair("userid", userId));
			nameValuePair.add(new BasicNameValuePair("mobile", phoneEditText
					.getText().toString()));
			// For the five operators listed here the radio choice matters: an operator name N is
			// sent as N only when the top-up button is checked, and as "N SPECIAL" otherwise,
			// including when neither button is checked. Every other operator name is sent
			// unchanged.
			if (!operatorSpinner.getSelectedItem().toString().equals("BSNL")
					&& !operatorSpinner.getSelectedItem().toString()
							.equals("MTNL")
					&& !operatorSpinner.getSelectedItem().toString()
							.equals("TATA DOCOMO")
					&& !operatorSpinner.getSelectedItem().toString()
							.equals("Uninor")
					&& !operatorSpinner.getSelectedItem().toString()
							.equals("Videocon")) {
				nameValuePair.add(new BasicNameValuePair("operator",
						operatorSpinner.getSelectedItem().toString()));

			} else {

				if (topUpRadio.isChecked()) {
					nameValuePair.add(new BasicNameValuePair("operator",
							operatorSpinner.getSelectedItem().toString()));
				} else {
					nameValuePair.add(new BasicNameValuePair("operator",
							operatorSpinner.getSelectedItem().toString()
									+ " SPECIAL"));
				}

			}
			nameValuePair.add(new BasicNameValuePair("amount", amountEditText
					.getText().toString()));
			nameValuePair.add(new BasicNameValuePair("nid", deviceToken));
			nameValuePair.add(new BasicNameValuePair("push_notification", "1"));

			// UrlEncodedFormEntity encodes the pairs as an application/x-www-form-urlencoded body.
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair));

			// Making HTTP Request
			HttpEntity httpEntity = httpClient.execute(httpPost).getEntity();
			if (httpEntity != null) {
				InputStream inputStream = httpEntity.getContent();
				this.response = readStream(inputStream);
				parseRechargeResponse(this.response);
			}

		} catch (ClientProtocolException e) {
			this.response = null;
		} catch (IOException e) {
			this.response = null;
		}

	}

	/**
	 * Shows the server's message in a title-less dialog; pressing done dismisses it, returns to
	 * MainActivity and finishes this screen.
	 */
	public void showDescriptionDialog(String message) {
		final Dialog dialog = new Dialog(PrepaidActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.alert_description);
		descriptionView = (TextView) dialog
				.findViewById(R.id.description_response_textView);
		Button doneButton = (Button) dialog
				.findViewById(R.id.description_done_button);
		descriptionView.setText(message);
		doneButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				Intent intent = new Intent(PrepaidActivity.this,
						MainActivity.class);
				// NEW_TASK together with CLEAR_TASK empties the task's back stack, so MainActivity
				// becomes its only activity and pressing back there does not return to this
				// screen.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				finish();
			}
		});
		dialog.show();
	}

	/**
	 * Summarises the pending recharge from the current spinner, phone and amount values, and only
	 * the done button sends it, through startRecharge. rechargeType must be set before this is
	 * called, as the recharge button handler does; with Normal the type row is hidden, otherwise
	 * it shows Special or Topup.
	 */
	public void showConfirmDialog() {
		confirmDialog = new Dialog(PrepaidActivity.this);
		confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		confirmDialog.setContentView(R.layout.custom);
		Button cancelButton = (Button) confirmDialog.findViewById(R.id.btn_cncl);
		Button doneButton = (Button) confirmDialog.findViewById(R.id.btn_ok);
		TextView topTextView = (TextView) confirmDialog.findViewById(R.id.txt_top);
		TextView nameTextView = (TextView) confirmDialog.findViewById(R.id.txt_name);
		TextView phoneTextView = (TextView) confirmDialog.findViewById(R.id.txt_acc);
		TextView amountTextView = (TextView) confirmDialog.findViewById(R.id.txt_amnt);
		TextView rTypeTextView = (TextView) confirmDialog.findViewById(R.id.txt_type);
		TextView operatorLabel = (TextView) confirmDialog.findViewById(R.id.name_dialog);
		TextView mobileNoLabel = (TextView) confirmDialog.findViewById(R.id.acc_dialog);
		TextView amountLabel = (TextView) confirmDialog.findViewById(R.id.amnt_dialog);
		TextView rTypeLabel = (TextView) confirmDialog.findViewById(R.id.tyype_dialog);

		operatorLabel.setText("Opeartor :");
		mobileNoLabel.setText("Mobile No :");
		amountLabel.setText("    Amount :");
		rTypeLabel.setText("    Type :");
		nameTextView.setText(operatorSpinner.getSelectedItem().toString());
		phoneTextView.setText(phoneEditText.getText().toString());
		// The raw amount text is prefixed with " Rs.", so an entry of 50 is shown as " Rs.50".
		amountTextView.setText(" Rs." + amountEditText.getText().toString());
		if (rechargeType.equals("Normal")) {
			rTypeTextView.setVisibility(TextView.GONE);
			rTypeLabel.setVisibility(TextView.GONE);
		} else {
			rTypeTextView.setText(rechargeType);
		}
		topTextView.setText("Prepaid Recharge");
		doneButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				confirmDialog.dismiss();
				startRecharge();
			}
		});
		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				confirmDialog.dismiss();
			}
		});

		confirmDialog.show();
	}

	/**
	 * Expects a body shaped as {"record":{"status","login_detail","message","data"}}, and all four
	 * keys must be present or a JSONException clears response, which the completion handler treats
	 * as a failed connection. The first three values go to default preferences, where
	 * RechargeTask.onPostExecute reads status and message.
	 */
	public void parseRechargeResponse(String json) {

		try {

			JSONObject jObj = new JSONObject(json);

			JSONObject jsonObj = jObj.getJSONObject("record");

			String recordStatus = jsonObj.getString("status");
			String recordLoginDetail = jsonObj.getString("login_detail");
			String recordMessage = jsonObj.getString("message");
			String data = jsonObj.getString("data");

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("status", recordStatus);
			editor.putString("login_detail", recordLoginDetail);
			editor.putString("recharge_message", recordMessage);
			// Committed before data is parsed, so a malformed data value still leaves these three
			// values stored even though response is then cleared.
			editor.commit();

			// getString yields the text "null" for a JSON null value, so this comparison skips the
			// nested object when data is null.
			if (!data.equals("null")) {
				// data arrives as a string holding a JSON object, so it is parsed a second time to
				// reach request_data.
				JSONObject req_data_obj = new JSONObject(data);
				JSONArray request_data = req_data_obj.getJSONArray("request_data");
				requestData = request_data;

				if (requestData != null) {

					for (int i = 0; i < request_data.length(); i++) {

						// Getting JSON array object
						JSONObject obj_result = request_data.getJSONObject(i);

						// Getting JSON object values

						String id = obj_result.getString("id");
						String mobile = obj_result.getString("mobile");
						String amount = obj_result.getString("amount");
						String date_time = obj_result.getString("date");
						String order_status = obj_result.getString("order_status");

					}

				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Clearing response makes RechargeTask report a slow connection even when the request
			// itself reached the server.
			this.response = null;
		}
	}

	/**
	 * Runs on OperatorLookupTask's background thread and posts the phone field's text as it stands
	 * when the thread reads it, normally the first four digits, then passes the body to
	 * parseOperatorResponse. A failure leaves response null, and the completion handler then
	 * leaves the spinner untouched.
	 */
	public void requestOperator() {
		HttpClient httpClient = new DefaultHttpClient();

		HttpPost httpPost = new HttpPost(
				"http://recharge.example/android_app/app_response.php");

		// Post Data
		try {
			List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);
			nameValuePair.add(new BasicNameValuePair("type", "selOpr"));
			nameValuePair.add(new BasicNameValuePair("mob_str", phoneEditText
					.getText().toString()));

			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair));

			// Making HTTP Request
			HttpEntity httpEntity = httpClient.execute(httpPost).getEntity();
			if (httpEntity != null) {
				InputStream inputStream = httpEntity.getContent();
				this.response = readStream(inputStream);
				System.out
						.println("Oparator response_>>>>>>>>>>>>>>>>>>>>>>>>>>>>>..."
								+ this.response);
				parseOperatorResponse(this.response);
			}

		} catch (ClientProtocolException e) {
			this.response = null;
		} catch (IOException e) {
			this.response = null;
		}
	}

	/**
	 * Expects {"record":{"status","message",...}}. status is always stored under
	 * prepaid_operator_status, and data is stored as prepaid_get_operator only when status
	 * contains 1. Otherwise the earlier operator value stays in preferences, but the completion
	 * handler reads it only when status equals 1.
	 */
	public void parseOperatorResponse(String json) {

		try {

			JSONObject jObj = new JSONObject(json);

			JSONObject jsonObj = jObj.getJSONObject("record");

			String operatorStatus = jsonObj.getString("status");

			String operatorMessage = jsonObj.getString("message");

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("prepaid_operator_status", operatorStatus);

			editor.commit();

			if (operatorStatus.contains("1")) {
				String operator = jsonObj.getString("data");
				if (operator != null) {
					editor.putString("prepaid_get_operator", operator);
					editor.commit();
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
			this.response = null;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	/**
	 * Binds the views, loads the stored credentials and wires the listeners; nothing is sent until
	 * the user types four digits or presses recharge.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.recharge);
		analytics = FirebaseAnalytics.getInstance(PrepaidActivity.this);
		FirebaseCrash.log("Prepaid Activity");
		backButton = (Button) findViewById(R.id.prepaid_back_button);
		rechargeButton = (Button) findViewById(R.id.prpaid_recharge_button);
		radioLayout = (RelativeLayout) findViewById(R.id.radio_layout);
		topUpRadio = (RadioButton) findViewById(R.id.top_up_radioButton);
		specialRadio = (RadioButton) findViewById(R.id.special_radioButton);
		phoneEditText = (EditText) findViewById(R.id.prepaid_phone_editText);
		amountEditText = (EditText) findViewById(R.id.prepaid_amount_editText);
		operatorSpinner = (Spinner) findViewById(R.id.prepaid_mobile_operator);
		operatorProgressBar = (ProgressBar) findViewById(R.id.operator_progressBar);

		selectedOperator = operatorSpinner.getSelectedItem().toString();

		/* Getting User Defined Preferences */
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		token1 = prefs.getString("token1", null);
		token2 = prefs.getString("token2", null);
		userId = prefs.getString("userid", null);
		balance = prefs.getString("balance", null);
		deviceToken = prefs.getString("deviceToken", null);

		// The two radio buttons are kept exclusive by hand: each click checks its own button and
		// unchecks the other.
		specialRadio.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				specialRadio.setChecked(true);
				topUpRadio.setChecked(false);
			}
		});

		topUpRadio.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				topUpRadio.setChecked(true);
				specialRadio.setChecked(false);
			}
		});

		phoneEditText.addTextChangedListener(phoneWatcher);

		operatorSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				TextView myText = (TextView) parent.getChildAt(0);
				if (myText != null) {
					myText.setTextColor(Color.parseColor("#797979"));
				}
			}
		});

		// Shows the special/top-up row only for the same five operators that sendRechargeRequest
		// treats specially, and hides it for any other selection, including one set by the
		// operator lookup.
		operatorSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (operatorSpinner.getSelectedItem().toString().equals("BSNL")
						|| operatorSpinner.getSelectedItem().toString()
								.equals("MTNL")
						|| operatorSpinner.getSelectedItem().toString()
								.equals("Uninor")
						|| operatorSpinner.getSelectedItem().toString()
								.equals("Videocon")
						|| operatorSpinner.getSelectedItem().toString()
								.equals("TATA DOCOMO")) {
					radioLayout.setVisibility(RelativeLayout.VISIBLE);
				} else {
					radioLayout.setVisibility(RelativeLayout.GONE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		rechargeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// The keyboard is hidden before any toast or dialog appears.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(
						PrepaidActivity.this.getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);

				/**
				 * Validation Check To check whether both fields are filled or
				 * not
				 */
				if (amountEditText.getText().toString().length() == 0
						|| phoneEditText.getText().toString().length() == 0) {
					Toast.makeText(getApplicationContext(),
							"All fields are mandatory", Toast.LENGTH_LONG)
							.show();
				} else {

					// Check for valid phone number
					if (phoneEditText.getText().toString()
							.matches("^[0-9]{10}")) {

						// Reached only when the number is exactly ten digits, because
						// String.matches must cover the whole text; 98765 43210 or an 11-digit
						// number is rejected.
						if (operatorSpinner.getSelectedItem().toString()
								.equals("Mobile Operator")) {
							Toast.makeText(getApplicationContext(),
									"Please Select Operator",
									Toast.LENGTH_LONG).show();
						} else {
							// Only the literal text 0 is rejected here; any other amount goes on
							// to the confirm dialog.
							if (amountEditText.getText().toString().equals("0")) {
								Toast.makeText(getApplicationContext(),
										"Please Enter Valid amount",
										Toast.LENGTH_LONG).show();
							} else {
								// isShown is true only when the radio row and all its ancestors
								// are visible, so a checked button counts only for the five
								// operators that show the row; otherwise, and when neither button
								// is checked, the type is Normal.
								if (specialRadio.isChecked()) {
									if (radioLayout.isShown()) {
										rechargeType = "Special";
									} else {
										rechargeType = "Normal";
									}
									showConfirmDialog();
								} else if (topUpRadio.isChecked()) {
									if (radioLayout.isShown()) {
										rechargeType = "Topup";
									} else {
										rechargeType = "Normal";
									}
									showConfirmDialog();
								} else {
									rechargeType = "Normal";
									showConfirmDialog();
								}

							}
						}

					} else {
						Toast.makeText(getApplicationContext(),
								"Mobile number should be 10 digit long",
								Toast.LENGTH_LONG).show();
					}

				}
			}
		});

	}

	/**
	 * Runs requestOperator off the UI thread while the progress bar beside the spinner is visible,
	 * then maps the stored result to a spinner position.
	 */
	class OperatorLookupTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			operatorProgressBar.setVisibility(ProgressBar.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... params) {
			requestOperator();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (operatorProgressBar != null) {
				operatorProgressBar.setVisibility(ProgressBar.GONE);
			}
			// onPostExecute already runs on the UI thread, so this runnable executes at once.
			PrepaidActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A null response means the request or its parsing failed, and the spinner
					// keeps its current selection.
					if (response != null) {

						/* Getting User Defined Preferences */
						SharedPreferences prefs = PreferenceManager
								.getDefaultSharedPreferences(PrepaidActivity.this);
						String operator = prefs.getString(
								"prepaid_get_operator", null);
						String operatorStatus = prefs.getString(
								"prepaid_operator_status", null);
						if (operatorStatus != null) {
							// Status 2 resets the spinner to position 0, the same state as a
							// number of three or fewer characters.
							if (operatorStatus.equals("2")) {
								operatorSpinner.setSelection(0);
							} else {
								if (operatorStatus.equals("1")) {
									// Each operator name maps to a fixed spinner position, so
									// these indices must follow the order of the spinner's
									// entries; a name that is not listed leaves the selection
									// unchanged.
									if (operator != null) {

										if (operator.equals("AIRCEL")) {
											operatorSpinner.setSelection(1);
										}
										if (operator.equals("AIRTEL")) {
											operatorSpinner.setSelection(2);
										}
										if (operator.equals("BSNL")) {
											operatorSpinner.setSelection(3);
										}
										if (operator.equals("IDEA")) {
											operatorSpinner.setSelection(4);
										}
										if (operator.equals("Loop Mobile")) {
											operatorSpinner.setSelection(5);
										}
										if (operator.equals("MTS")) {
											operatorSpinner.setSelection(6);
										}
										if (operator.equals("MTNL")) {
											operatorSpinner.setSelection(7);
										}
										if (operator.equals("RELIANCE CDMA")) {
											operatorSpinner.setSelection(8);
										}
										if (operator.equals("RELIANCE GSM")) {
											operatorSpinner.setSelection(9);
										}
										if (operator.equals("TATA DOCOMO")) {
											operatorSpinner.setSelection(10);
										}
										if (operator.equals("TATA INDICOM")) {
											operatorSpinner.setSelection(11);
										}
										if (operator.equals("Uninor")) {
											operatorSpinner.setSelection(12);
										}
										if (operator.equals("VIRGIN CDMA")) {
											operatorSpinner.setSelection(13);
										}
										if (operator.equals("VIRGIN GSM")) {
											operatorSpinner.setSelection(14);
										}
										if (operator.equals("Videocon")) {
											operatorSpinner.setSelection(15);
										}

										if (operator.equals("VIRGIN CDMA")) {
											operatorSpinner.setSelection(16);
										}
										if (operator.equals("VIRGIN GSM")) {
											operatorSpinner.setSelection(17);
										}
										if (operator.equals("VODAFONE")) {
											operatorSpinner.setSelection(18);
										}

									}
								}
							}
						}

					}
				}
			});

		}
	}

	/**
	 * Runs sendRechargeRequest off the UI thread behind a progress dialog, then shows the server
	 * message that was stored in preferences.
	 */
	class RechargeTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(PrepaidActivity.this);
			progressDialog.setMessage("Loading Please wait....");
			// The dialog is not cancelable, so only task completion or the 100-second watchdog
			// removes it.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			sendRechargeRequest();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			PrepaidActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (response != null) {

						/* Getting User Defined Preferences */
						SharedPreferences prefs = PreferenceManager
								.getDefaultSharedPreferences(PrepaidActivity.this);

						String message = prefs.getString("recharge_message",
								null);

						// status and message come from preferences written by
						// parseRechargeResponse during doInBackground. A status containing 2 or 1
						// opens the message dialog, whose done button leads back to MainActivity;
						// any other status leaves the screen as it is.
						status = prefs.getString("status", null);

						if (status.contains("2")) {
							showDescriptionDialog(message);
						}
						if (status.contains("1")) {
							if (message.equals("")) {
								showDescriptionDialog(message);
							} else {
								showDescriptionDialog(message);
							}
						}

					} else {
						// A null response, from a network error or an unparseable body, is
						// reported as a slow connection.
						Toast.makeText(PrepaidActivity.this,
								"Connection is too slow please try again later",
								Toast.LENGTH_LONG).show();
					}

				}
			});

		}
	}

}
