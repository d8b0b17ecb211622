/*
 * Runs a data-card recharge screen where the user picks an operator, enters a card number and an
 * amount, confirms them in a dialog, and the activity then posts a form to a recharge service on a
 * background task. Session values read from default shared preferences in onCreate go into that
 * form. The reply goes into the shared response field and is parsed, and its status and message
 * are written back to preferences, where onPostExecute reads them to show a result dialog. Calls
 * run in this order: click handler, showConfirmDialog, checkNetworkAndRecharge, RechargeTask,
 * sendRechargeRequest, parseResponse, then showDescription.
 */
package com.tellaza.app;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataCardActivity extends Activity {

	Button rechargeButton, backButton;

	EditText phoneField;

	EditText amountField;

	Spinner operatorSpinner;

	TextView descriptionView;

	/**
	 * status is overwritten from preferences in onPostExecute, while the tokens and userId are
	 * loaded once in onCreate and are sent as they are, which may be null if a key was never
	 * stored.
	 */
	String status, userId, balance, token1, token2;

	Dialog confirmDialog;

	/**
	 * response is written on the background thread by sendRechargeRequest and parseResponse and
	 * read on the UI thread in onPostExecute, where null means the request or its parsing failed.
	 */
	String response, deviceToken;

	ProgressDialog progressDialog;

	String operator;

	/**
	 * Holds the request_data array from the most recently parsed reply.
	 */
	JSONArray requestData;

	private com.google.firebase.analytics.FirebaseAnalytics analytics;

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		finish();
	}

	/**
	 * Joins the stream into one string with a newline after every line, so the lines "a" and "b"
	 * become "a\nb\n". On a read error the text read so far is returned, and the stream is closed
	 * in the finally block either way.
	 */
	private static String readStream(InputStream inputStream) {
		BufferedReader bufferedReader = new BufferedReader(
				new InputStreamReader(inputStream));
		StringBuilder stringBuilder = new StringBuilder();

		String line;
		try {
			while ((line = bufferedReader.readLine()) != null) {

				stringBuilder.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {

			try {
				inputStream.close();
				System.out.println(stringBuilder.toString());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return stringBuilder.toString();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.datacard);
		analytics = com.google.firebase.analytics.FirebaseAnalytics.getInstance(this);
		FirebaseCrash.log("DataCardActivity");

		backButton = (Button) findViewById(R.id.data_back_button);
		rechargeButton = (Button) findViewById(R.id.data_recharge_button);

		phoneField = (EditText) findViewById(R.id.data_phone_editText);

		amountField = (EditText) findViewById(R.id.data_amount_editText);

		operatorSpinner = (Spinner) findViewById(R.id.data_mobile_operator);
		// Captured once from the spinner's initial selection; the later code reads the spinner
		// directly each time.
		operator = operatorSpinner.getSelectedItem().toString();

		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		// getString with a null default yields null for any key that was never stored.
		token1 = sharedPreferences.getString("token1", null);
		token2 = sharedPreferences.getString("token2", null);
		userId = sharedPreferences.getString("userid", null);
		balance = sharedPreferences.getString("balance", null);
		deviceToken = sharedPreferences.getString("deviceToken", null);

		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		rechargeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
						.hideSoftInputFromWindow(getCurrentFocus()
								.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

				// Checks run in order: both fields must be non-empty, then an entry other than the
				// placeholder must be chosen, then the amount must not be exactly "0". Only when
				// all three pass is the confirmation dialog shown; the amount test is a text
				// compare, so "00" passes it.
				if (amountField.getText().toString().length() != 0
						&& phoneField.getText().toString().length() != 0) {

					if (operatorSpinner.getSelectedItem().toString()
							.equals("Data Card Operator")) {

						Toast.makeText(getApplicationContext(),
								"Please Select Operator", Toast.LENGTH_LONG)
								.show();
					} else {

						if (amountField.getText().toString().equals("0")) {

							Toast.makeText(getApplicationContext(),
									"Please Enter Valid amount",
									Toast.LENGTH_LONG).show();
						} else {
							showConfirmDialog("Operator: "
									+ operatorSpinner.getSelectedItem()
											.toString()
									+ "\nData Card No: "
									+ phoneField.getText().toString()
									+ "\nAmount: Rs."
									+ amountField.getText().toString());

						}
					}
				} else {
					Toast.makeText(getApplicationContext(),
							"All fields are mandatory", Toast.LENGTH_LONG)
							.show();
				}
			}
		});
	}

	/**
	 * Runs sendRechargeRequest off the UI thread, between a blocking progress dialog shown in
	 * onPreExecute and its dismissal in onPostExecute. If the watchdog in checkNetworkAndRecharge
	 * cancels the task, AsyncTask calls onCancelled instead of onPostExecute, so no result dialog
	 * appears.
	 */
	class RechargeTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			sendRechargeRequest();

			return null;
		}

		@Override
		protected void onPostExecute(Void res) {
			super.onPostExecute(res);
			// The watchdog may already have dismissed the dialog, hence the isShowing check.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// onPostExecute already runs on the UI thread, so runOnUiThread executes this block
			// immediately.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// response is null when the request fails or its reply cannot be parsed. Then
					// no dialog is shown and the slow-connection toast is shown instead.
					if (response != null) {

						SharedPreferences sharedPreferences = PreferenceManager
								.getDefaultSharedPreferences(DataCardActivity.this);
						String recharge_message = sharedPreferences.getString(
								"recharge_message", null);

						// status is what parseResponse committed for this reply. Both checks use
						// contains, so a status such as "12" matches both and shows two dialogs.
						status = sharedPreferences.getString("status", null);

						if (status.contains("2")) {

							showDescription(recharge_message);
						}
						if (status.contains("1")) {

							if (recharge_message.equals("")) {

								showDescription(recharge_message);
							} else {

								showDescription(recharge_message);
							}
						}
					} else {
						Toast.makeText(DataCardActivity.this,
								"Connection is too slow please try again later",
								Toast.LENGTH_LONG).show();
					}
				}
			});
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(DataCardActivity.this);
			progressDialog.setMessage("Loading Please wait....");
			// Not cancelable, so only onPostExecute or the watchdog can remove it while the
			// request runs.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	/**
	 * Returns false only when there is no active, available and connected network. Otherwise it
	 * returns true, even when the operator check stops the request. On success it starts
	 * RechargeTask plus a watchdog thread.
	 */
	private boolean checkNetworkAndRecharge() {
		boolean success = true;
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		if (cm.getActiveNetworkInfo() == null
				|| !cm.getActiveNetworkInfo().isAvailable()
				|| !cm.getActiveNetworkInfo().isConnected()) {
			success = false;
			Toast.makeText(getApplicationContext(),
					"Internet Connection Not Present", Toast.LENGTH_LONG)
					.show();

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} else {

			// Repeats the click handler's placeholder check before any request is sent.
			if (operatorSpinner.getSelectedItem().toString()
					.equals("Data Card Operator")) {

				Toast.makeText(getApplicationContext(),
						"Please Select Operator", Toast.LENGTH_LONG).show();

			} else {

				final RechargeTask task = new RechargeTask();
				task.execute();

				// Cancel the request if it has not finished within the timeout
				Thread t = new Thread() {
					public void run() {
						try {
							// get blocks this watchdog thread, not the UI, for at most 100000 ms
							// (100 seconds). A timeout, an interruption or any exception from the
							// task lands in the catch, which cancels the task with interruption
							// and reports back on the UI thread.
							task.get(100000, TimeUnit.MILLISECONDS);
						} catch (Exception e) {
							task.cancel(true);
							runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(
											DataCardActivity.this,
											"Connection is too slow please try again later",
											Toast.LENGTH_LONG).show();
									if (progressDialog != null && progressDialog.isShowing()) {
										progressDialog.dismiss();
									}
								}
							});
						}
					}
				};
				t.start();
			}
		}
		return success;
	}

	/**
	 * Runs on the background thread. Sends the session tokens, user id, card number, mapped
	 * operator, amount and device token as a URL-encoded POST form, stores the reply body in
	 * response and parses it. Protocol or I/O errors set response to null, which onPostExecute
	 * turns into the slow-connection toast; if the reply has no entity, response keeps its earlier
	 * value.
	 */
	public void sendRechargeRequest() {

		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(
				"https://rc.service.example/android_app/service_response.php");

		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("type", "recharge"));

			nameValuePairs.add(new BasicNameValuePair("token1", token1));

			nameValuePairs.add(new BasicNameValuePair("token2", token2));

			nameValuePairs.add(new BasicNameValuePair("userid", userId));

			nameValuePairs.add(new BasicNameValuePair("mobile", phoneField
					.getText().toString()));

			// Map spinner labels to the operator names the server expects
			if (operatorSpinner.getSelectedItem().toString().equals("BSNL")) {

				nameValuePairs.add(new BasicNameValuePair("operator",
						"BSNL SPECIAL"));
			} else if (operatorSpinner.getSelectedItem().toString()
					.equals("MTNL")) {

				nameValuePairs.add(new BasicNameValuePair("operator",
						"MTNL SPECIAL"));

			} else if (operatorSpinner.getSelectedItem().toString()
					.equals("MTS (M Blaze)")) {

				nameValuePairs.add(new BasicNameValuePair("operator", "MTS"));

			} else if (operatorSpinner.getSelectedItem().toString()
					.equals("RELIANCE GSM 2G/3G")) {

				nameValuePairs.add(new BasicNameValuePair("operator",
						"RELIANCE GSM"));

			} else if (operatorSpinner.getSelectedItem().toString()
					.equals("TATA DOCOMO")) {

				nameValuePairs.add(new BasicNameValuePair("operator",
						"TATA DOCOMO SPECIAL"));

			} else if (operatorSpinner.getSelectedItem().toString()
					.equals("TATA INDICOM (Photon Whiz)")) {

				nameValuePairs.add(new BasicNameValuePair("operator",
						"TATA INDICOM"));

			} else if (operatorSpinner.getSelectedItem().toString()
					.equals("TATA INDICOM (Tata Photon Plus)")) {

				// Both TATA INDICOM labels map to the same server name.
				nameValuePairs.add(new BasicNameValuePair("operator",
						"TATA INDICOM"));

			} else if (operatorSpinner.getSelectedItem().toString()
					.equals("Uninor")) {

				nameValuePairs.add(new BasicNameValuePair("operator",
						"Uninor SPECIAL"));
			} else if (operatorSpinner.getSelectedItem().toString()
					.equals("Videocon")) {

				nameValuePairs.add(new BasicNameValuePair("operator",
						"Videocon SPECIAL"));
			} else {

				// Labels not matched above are sent unchanged.
				nameValuePairs.add(new BasicNameValuePair("operator",
						operatorSpinner.getSelectedItem().toString()));
			}

			nameValuePairs.add(new BasicNameValuePair("amount", amountField
					.getText().toString()));

			// nid carries the device token from preferences, and the push_notification flag is
			// always "1".
			nameValuePairs.add(new BasicNameValuePair("nid", deviceToken));
			nameValuePairs.add(new BasicNameValuePair("push_notification", "1"));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse httpResponse = httpclient.execute(httppost);
			HttpEntity entity = httpResponse.getEntity();
			if (entity != null) {
				InputStream instream = entity.getContent();
				// parseResponse may reset response to null if the body is not the expected JSON.
				response = readStream(instream);
				parseResponse(response);
			}
		} catch (ClientProtocolException e) {
			response = null;
		} catch (IOException e) {
			response = null;
		}
	}

	/**
	 * Shows the server's message in a dialog. Its done button dismisses the dialog, restarts
	 * MainActivity and finishes this activity.
	 */
	public void showDescription(String message) {
		final Dialog dialog = new Dialog(this);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.alert_description);
		descriptionView = (TextView) dialog
				.findViewById(R.id.description_response_textView);

		Button doneButton = (Button) dialog
				.findViewById(R.id.description_done_button);

		descriptionView.setText(message);
		doneButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}

				Intent intent = new Intent(DataCardActivity.this,
						MainActivity.class);

				// NEW_TASK together with CLEAR_TASK clears the existing task, so Back from
				// MainActivity cannot return to this screen.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				finish();

			}
		});

		dialog.show();
	}

	/**
	 * Builds the confirmation dialog from the custom layout and fills it from the current spinner
	 * and text fields, hiding the type row. Done dismisses it and calls checkNetworkAndRecharge;
	 * cancel only dismisses it.
	 */
	public void showConfirmDialog(String message) {

		// Kept in a field so the click listeners below can dismiss it.
		confirmDialog = new Dialog(this);
		confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		confirmDialog.setContentView(R.layout.custom);

		Button cancel = (Button) confirmDialog.findViewById(R.id.btn_cncl);
		Button done = (Button) confirmDialog.findViewById(R.id.btn_ok);

		TextView txtTopdialog = (TextView) confirmDialog
				.findViewById(R.id.txt_top);

		TextView detailtextname = (TextView) confirmDialog
				.findViewById(R.id.txt_name);

		TextView txtaccno = (TextView) confirmDialog.findViewById(R.id.txt_acc);

		TextView txtamount = (TextView) confirmDialog
				.findViewById(R.id.txt_amnt);
		TextView txtType = (TextView) confirmDialog.findViewById(R.id.txt_type);

		TextView NameofRechage = (TextView) confirmDialog
				.findViewById(R.id.name_dialog);

		TextView tNumberRecharge = (TextView) confirmDialog
				.findViewById(R.id.acc_dialog);
		TextView tAmmount = (TextView) confirmDialog
				.findViewById(R.id.amnt_dialog);
		TextView ttype = (TextView) confirmDialog
				.findViewById(R.id.tyype_dialog);
		NameofRechage.setText("Opeartor :");
		tNumberRecharge.setText("Mobile No :");
		tAmmount.setText("    Amount :");
		ttype.setText("    Type :");

		detailtextname

		.setText(operatorSpinner.getSelectedItem().toString());

		txtaccno

		.setText(phoneField.getText().toString());

		txtamount

		.setText(" Rs." + amountField.getText().toString());
		txtType.setVisibility(View.GONE);
		ttype.setVisibility(View.GONE);

		txtTopdialog.setText("DataCard Recharge");

		done.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				confirmDialog.dismiss();
				checkNetworkAndRecharge();

			}
		});
		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				confirmDialog.dismiss();
			}
		});

		confirmDialog.show();

	}

	/**
	 * Expects an object whose "record" holds status, login_detail, message and data, for example
	 * {"record":{"status":"1","login_detail":"x","message":"Done","data":"null"}}. A missing key
	 * or malformed text throws JSONException, which sets response to null so the UI shows the
	 * slow-connection toast. commit writes synchronously, so the values are stored before
	 * onPostExecute reads them.
	 */
	public void parseResponse(String res) {

		try {
			JSONObject jsonObject = new JSONObject(res);

			jsonObject = jsonObject.getJSONObject("record");

			String status = jsonObject.getString("status");
			String loginDetail = jsonObject.getString("login_detail");
			String message = jsonObject.getString("message");
			String data = jsonObject.getString("data");

			Editor e = PreferenceManager.getDefaultSharedPreferences(
					DataCardActivity.this).edit();
			e.putString("status", status);
			e.putString("login_detail", loginDetail);
			e.putString("recharge_message", message);
			e.commit();

			// data is read as a string, and getString returns the text "null" for a JSON null, so
			// that text means there is no request list.
			if (!data.equals("null")) {
				jsonObject = new JSONObject(data);
				requestData = jsonObject.getJSONArray("request_data");
				if (requestData != null) {
					// Each entry must hold id, mobile, amount, date and order_status. A missing
					// key throws into the catch, nulling response even though status and message
					// were already saved.
					for (int i = 0; i < requestData.length(); i++) {

						jsonObject = requestData.getJSONObject(i);
						String operator_id = jsonObject.getString("id");
						String customer_no = jsonObject.getString("mobile");
						String amount = jsonObject.getString("amount");
						String date = jsonObject.getString("date");
						String status1 = jsonObject.getString("order_status");
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			response = null;
		}
	}
}
