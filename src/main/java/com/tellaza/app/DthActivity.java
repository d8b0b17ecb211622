/*
 * Runs a DTH recharge screen: the user enters a subscriber number and amount and picks an
 * operator, and after validation and a confirmation dialog the form is posted to a recharge
 * endpoint. The post runs in an AsyncTask started by CheckForInternetConnection, and a separate
 * watcher thread cancels it after 100 seconds. On the worker thread, start_recharge stores the raw
 * body in postresponse and parseRechargeResponse copies status, login_detail and message into
 * default shared preferences. onPostExecute then reads those preferences back on the UI thread and
 * shows a result dialog whose Done button returns to MainActivity. The call order is: submit
 * click, showRechargeConfirm, OK, CheckForInternetConnection, PostTask, start_recharge,
 * parseRechargeResponse, onPostExecute, showResponseDailog.
 */
package com.tellaza.app;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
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

public class DthActivity extends Activity {
	/**
	 * Set by parseRechargeResponse from the "request_data" array, but only when the response's
	 * data field is not the text "null".
	 */
	JSONArray requestData;
	private com.google.firebase.analytics.FirebaseAnalytics analyticsService;
	/**
	 * Shared by PostTask, the watcher thread's UI runnable and CheckForInternetConnection; each
	 * checks non-null and isShowing before dismissing, so a second dismiss does nothing.
	 */
	ProgressDialog progressDialog;
	Button dth_submit_recharge_btn, dth_back_button;;
	EditText dth_amount_editText, dth_phone_EditText;
	Spinner dth_mobile_operator;
	/**
	 * Filled from default shared preferences in onCreate, where a missing key leaves the field
	 * null; start_recharge sends them as form fields.
	 */
	String token1, token2, userid, balance, deviceToken;
	/**
	 * postresponse is written on the worker thread and read on the UI thread, and null there means
	 * the request failed; postrechargestatus holds the "status" preference read back in
	 * onPostExecute.
	 */
	String postresponse, postrechargestatus;
	String dthRecharge_operator;
	TextView show_response;
	Dialog rechargeConfirm;

	/**
	 * Reads line by line and appends "\n" after each line, so "a\r\nb" becomes "a\nb\n"; on a read
	 * error it returns what was read so far; the finally block closes the stream and prints the
	 * text.
	 */
	private static String convertStreamToString(java.io.InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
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
				is.close();
				System.out.println(sb.toString());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * Returns false, with a toast, when there is no active network or it is not available or
	 * connected; in both connected branches it returns true, so the result reflects connectivity
	 * and not whether a recharge started.
	 */
	private boolean CheckForInternetConnection() {
		ConnectivityManager connectivityManager;
		connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		if (connectivityManager.getActiveNetworkInfo() == null
				|| !connectivityManager.getActiveNetworkInfo().isAvailable()
				|| !connectivityManager.getActiveNetworkInfo().isConnected()) {
			Toast.makeText(getApplicationContext(),
					"Internet Connection Not Present", Toast.LENGTH_LONG)
					.show();
			// Removes a progress dialog that is still showing from an earlier attempt.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			return false;
		} else {
			// "DTH Operator" is the spinner's placeholder entry, so a recharge starts only when a
			// real operator is chosen.
			if (!dth_mobile_operator.getSelectedItem().toString()
					.equals("DTH Operator")) {
				AsyncTask<Void, Void, Void> rechargeTask = new DthActivity.PostTask()
						.execute();
				// Cancel the request if it does not finish within 100 seconds
				Thread fthread = new Thread() {
					public void run() {
						try {

							// get blocks this plain thread, not the UI thread; a timeout, an
							// interruption or a task failure all land in the catch, which cancels
							// the task with interrupt and warns the user.
							rechargeTask.get(100000, TimeUnit.MILLISECONDS);
						} catch (Exception e) {
							rechargeTask.cancel(true);
							// Toasts and dialogs must be touched on the UI thread, so the catch
							// hands that work to runOnUiThread.
							runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(
											DthActivity.this,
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
				fthread.start();

				return true;

			} else {
				Toast.makeText(getApplicationContext(),
						"Please Select Operator", Toast.LENGTH_LONG).show();
				return true;

			}

		}
	}

	/**
	 * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker thread; a
	 * task cancelled by the watcher gets onCancelled instead of onPostExecute, so no result dialog
	 * appears.
	 */
	class PostTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog = new ProgressDialog(DthActivity.this);
			progressDialog.setMessage("Loading Please wait....");
			// Not cancelable, so only code dismisses it: onPostExecute, the watcher's timeout
			// runnable, or the next connectivity check.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			start_recharge();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			// onPostExecute already runs on the UI thread, so runOnUiThread executes this runnable
			// at once.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Status and message are read back from preferences written by
					// parseRechargeResponse. If the request or that parse failed, postresponse is
					// null and the slow-connection toast is shown instead.
					if (postresponse != null) {
						SharedPreferences prefs = PreferenceManager
								.getDefaultSharedPreferences(DthActivity.this);
						String recharge_message = prefs
								.getString("recharge_message", null);
						postrechargestatus = prefs
								.getString("status", null);

						// Status is matched with contains, not equals, so "2" and "12" both match;
						// a status such as "12" passes both checks and opens two dialogs.
						if (postrechargestatus.contains("2")) {
							showResponseDailog(recharge_message);
						}

						if (postrechargestatus.contains("1")) {
							if (recharge_message.equals("")) {
								showResponseDailog(recharge_message);
							} else {
								
								showResponseDailog(recharge_message);
							}
						}

					} else {
						Toast.makeText(DthActivity.this,
								"Connection is too slow please try again later",
								Toast.LENGTH_LONG).show();
					}

				}
			});

		}

	}

	/**
	 * Runs on the worker thread. postresponse holds the server's body, or null when a protocol or
	 * I/O error ends the request or the body cannot be parsed.
	 */
	public void start_recharge() {

		// A new client with default settings is built on each call; the time limit comes from the
		// watcher thread in CheckForInternetConnection.
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(
				"https://rc.recharge-service.example/android_app/response.php");

		try {

			// The capacity 2 is only a starting size; the list grows to nine pairs.
			List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);

			nameValuePair.add(new BasicNameValuePair("type", "recharge"));
			nameValuePair.add(new BasicNameValuePair("token1", token1));
			nameValuePair.add(new BasicNameValuePair("token2", token2));
			nameValuePair.add(new BasicNameValuePair("userid", userid));
			// The inputs are read when the request is sent, after the user has confirmed them.
			nameValuePair.add(new BasicNameValuePair("mobile",
					dth_phone_EditText.getText().toString()));
			nameValuePair.add(new BasicNameValuePair("operator",
					dth_mobile_operator.getSelectedItem().toString()));
			nameValuePair.add(new BasicNameValuePair("amount",
					dth_amount_editText.getText().toString()));
			nameValuePair.add(new BasicNameValuePair("nid", deviceToken));
			nameValuePair.add(new BasicNameValuePair("push_notification", "1"));

			UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(
					nameValuePair);
			httppost.setEntity(urlEncodedFormEntity);

			HttpResponse response = httpclient.execute(httppost);
			HttpEntity httpEntity = response.getEntity();
			// With no entity, postresponse keeps its previous value, which is null on the first
			// attempt.
			if (httpEntity != null) {
				InputStream inputStream = httpEntity.getContent();
				postresponse = convertStreamToString(inputStream);
				// Preferences are written here, before onPostExecute reads them, and a parse
				// failure sets postresponse back to null.
				parseRechargeResponse(postresponse);
			}

		} catch (ClientProtocolException httpException) {
			postresponse = null;
		} catch (IOException ioException) {
			postresponse = null;
		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		DthActivity.this.finish();
	}

	/**
	 * The dialog is kept in a field so both button listeners can dismiss it; OK dismisses it and
	 * then starts the connectivity check and request, and Cancel only dismisses.
	 */
	public void showRechargeConfirm(String confirmMessage) {

		rechargeConfirm = new Dialog(DthActivity.this);
		rechargeConfirm.requestWindowFeature(Window.FEATURE_NO_TITLE);
		rechargeConfirm.setContentView(R.layout.custom);
		Button cancel = (Button) rechargeConfirm.findViewById(R.id.btn_cncl);
		Button ok = (Button) rechargeConfirm.findViewById(R.id.btn_ok);
		TextView title = (TextView) rechargeConfirm.findViewById(R.id.txt_top);
		TextView operator_name = (TextView) rechargeConfirm
				.findViewById(R.id.txt_name);
		TextView mobileNumber = (TextView) rechargeConfirm
				.findViewById(R.id.txt_acc);
		TextView mobileAmount = (TextView) rechargeConfirm
				.findViewById(R.id.txt_amnt);
		TextView rechargeType = (TextView) rechargeConfirm
				.findViewById(R.id.txt_type);
		TextView tv_op = (TextView) rechargeConfirm
				.findViewById(R.id.name_dialog);
		TextView tv_mb = (TextView) rechargeConfirm
				.findViewById(R.id.acc_dialog);
		TextView tv_amntt = (TextView) rechargeConfirm
				.findViewById(R.id.amnt_dialog);
		TextView tv_type = (TextView) rechargeConfirm
				.findViewById(R.id.tyype_dialog);

		tv_op.setText("Opeartor :");
		tv_mb.setText("Mobile No :");
		tv_amntt.setText("    Amount :");
		tv_type.setText("    Type :");
		String oprtr = dth_mobile_operator.getSelectedItem().toString();
		operator_name.setText(oprtr);
		mobileNumber.setText(dth_phone_EditText.getText().toString());
		// The amount is shown with a prefix, so "150" is displayed as " Rs.150".
		mobileAmount.setText(" Rs."
				+ dth_amount_editText.getText().toString());
		// The type row does not apply to DTH, so its value and label are hidden.
		rechargeType.setVisibility(View.GONE);
		tv_type.setVisibility(View.GONE);
		title.setText("DTH Recharge");

		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				rechargeConfirm.dismiss();
				CheckForInternetConnection();

			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				rechargeConfirm.dismiss();
			}
		});
		rechargeConfirm.show();
	}

	/**
	 * Shows the server message; Done opens MainActivity with NEW_TASK and CLEAR_TASK, which clears
	 * the existing task's activities, and then finishes this one.
	 */
	public void showResponseDailog(String recharge_message) {

		final Dialog response_dialog = new Dialog(DthActivity.this);
		response_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		response_dialog.setContentView(R.layout.alert_description);
		show_response = (TextView) response_dialog
				.findViewById(R.id.description_response_textView);
		Button done_button = (Button) response_dialog
				.findViewById(R.id.description_done_button);
		show_response.setText(recharge_message);
		done_button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {

				if (response_dialog != null && response_dialog.isShowing()) {
					response_dialog.dismiss();
				}

				Intent intent = new Intent(DthActivity.this, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);

				startActivity(intent);
				finish();

			}
		});

		response_dialog.show();

	}

	/**
	 * The parameter shadows the field, so the catch uses this.postresponse to null the field. The
	 * response must hold a "record" object with status, login_detail, message and data; getString
	 * throws JSONException if any is missing, and then nothing is saved.
	 */
	public void parseRechargeResponse(String postresponse) {
		try {
			JSONObject rechargecontentObject = (new JSONObject(
					postresponse)).getJSONObject("record");

			String postStatus = rechargecontentObject.getString("status");
			String postrechargeDetail = rechargecontentObject
					.getString("login_detail");
			String postrechargeMessage = rechargecontentObject
					.getString("message");
			String postrechargeData = rechargecontentObject.getString("data");

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			SharedPreferences.Editor postrechargeEditor = prefs
					.edit();
			postrechargeEditor.putString("status", postStatus);
			postrechargeEditor.putString("login_detail", postrechargeDetail);
			postrechargeEditor.putString("recharge_message",
					postrechargeMessage);
			// commit writes synchronously before start_recharge returns, so the reads in
			// onPostExecute see these values.
			postrechargeEditor.commit();

			// A JSON null comes back from getString as the text "null"; any other value, for
			// example {"request_data":[...]}, is parsed again as an object.
			if (!(postrechargeData.equals("null"))) {
				JSONObject dataObject = new JSONObject(postrechargeData);
				requestData = dataObject.getJSONArray("request_data");
				if (requestData != null) {
					// Each row must have id, mobile, amount, date and order_status, or the
					// JSONException aborts the parse; preferences are already committed by then,
					// but postresponse becomes null, so the slow-connection toast appears instead
					// of the message.
					for (int i = 0; i < requestData.length(); i++) {
						JSONObject row = requestData.getJSONObject(i);
						row.getString("id");
						row.getString("mobile");
						row.getString("amount");
						row.getString("date");
						row.getString("order_status");
					}

				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			this.postresponse = null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dth);
		analyticsService = com.google.firebase.analytics.FirebaseAnalytics.getInstance(this);
		FirebaseCrash.log("DTH Activity");

		dth_back_button = (Button) findViewById(R.id.dth_back_button);
		dth_submit_recharge_btn = (Button) findViewById(R.id.dth_recharge_button);
		dth_phone_EditText = (EditText) findViewById(R.id.dth_phone_editText);
		dth_amount_editText = (EditText) findViewById(R.id.dth_amount_editText);
		dth_mobile_operator = (Spinner) findViewById(R.id.dth_mobile_operator);
		// Records the spinner's selection at creation time, before the user can change it.
		dthRecharge_operator = dth_mobile_operator.getSelectedItem()
				.toString();
		
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(DthActivity.this);
		token1 = prefs.getString("token1", null);
		token2 = prefs.getString("token2", null);
		userid = prefs.getString("userid", null);
		balance = prefs.getString("balance",
				null);

		deviceToken = prefs.getString(
				"deviceToken", null);

		dth_back_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				DthActivity.this.finish();
			}
		});

		dth_submit_recharge_btn
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// Hides the soft keyboard before the toasts or the dialog appear.
						InputMethodManager recharge_input_manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						recharge_input_manager.hideSoftInputFromWindow(
								getCurrentFocus().getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
						// Checks run in order: both fields non-empty, then a real operator, then
						// an amount other than the exact text "0"; only if all pass does the
						// confirmation dialog open.
						if (dth_amount_editText.getText().toString().length() == 0
								|| dth_phone_EditText.getText().toString()
										.length() == 0) {
							Toast.makeText(getApplicationContext(),
									"All fields are mandatory",
									Toast.LENGTH_LONG).show();
						} else {

							if (dth_mobile_operator.getSelectedItem()
									.toString().equals("DTH Operator")) {
								Toast.makeText(getApplicationContext(),
										"Please Select Operator",
										Toast.LENGTH_LONG).show();

							} else {
								if (dth_amount_editText.getText().toString()
										.equals("0")) {
									Toast.makeText(getApplicationContext(),
											"Please Enter Valid amount",
											Toast.LENGTH_LONG).show();
								}

								else {
									showRechargeConfirm("Operator: "
											+ dth_mobile_operator
													.getSelectedItem()
													.toString()
											+ "\nSub No: "
											+ dth_phone_EditText.getText()
													.toString() + "\nAmount:  Rs."
											+ dth_amount_editText.getText()
													.toString());
								}
							}
						}

					}
				});
	}

}
