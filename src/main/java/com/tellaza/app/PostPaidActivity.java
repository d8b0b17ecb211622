/*
 * Runs the postpaid recharge screen: it validates a mobile number, amount and operator, asks the
 * user to confirm, then posts the recharge as a form to a remote endpoint off the UI thread and
 * shows the server's message. The recharge button handler validates input and calls
 * showConfirmDialog, whose yes button calls startRechargeIfOnline, which runs RechargeTask; its
 * background step calls submitRecharge, which calls parseResponse. Results come back through the
 * responseText field and through default shared preferences: parseResponse stores "status" and
 * "recharge_message", and onPostExecute reads them to choose the dialog. onCreate must run first,
 * because it loads the tokens, user id and device token that submitRecharge sends.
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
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

public class PostPaidActivity extends Activity{
	Button backButton, rechargeButton;
	EditText phoneField, amountField;
	Spinner operatorSpinner;
	/**
	 * token1, token2, userId, balance and deviceToken come from default shared preferences in
	 * onCreate. responseText holds the raw server body, or null after a network failure or a JSON
	 * error, and it is the only signal onPostExecute uses to tell success from failure.
	 */
	String token1, token2, userId, status, responseText, balance, operator,deviceToken;
	/**
	 * Filled by parseResponse from the "request_data" array, but only when the record's data field
	 * is not the literal text "null".
	 */
	JSONArray requestData;
	TextView descriptionView;
	Dialog confirmDialog;
	ProgressDialog progressDialog;
	private FirebaseAnalytics analytics;
	/**
	 * Reads the stream line by line and appends "\n" after each line, so a body of lines "a" and
	 * "b" comes back as "a\nb\n". If a read fails partway, the text gathered so far is returned.
	 * The finally block closes the stream and prints the body to standard output.
	 */
	private static String readStream(InputStream is) {
	    BufferedReader rd = new BufferedReader(new InputStreamReader(is));

	    String line;
	    StringBuilder response = new StringBuilder();
	    try {
	        while((line = rd.readLine()) != null) {
	            response.append(line+"\n");
	        }
	    } catch (IOException e) {
	        e.printStackTrace();
	    } finally{
	        try {
	            is.close();
	            System.out.println(response.toString());
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }
	    return response.toString();
	}
	/**
	 * The progress dialog is shown before the request and dismissed afterwards. The outcome
	 * travels through the responseText field instead of the task's result, which is why every type
	 * parameter is Void.
	 */
	class RechargeTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
			progressDialog = new ProgressDialog(PostPaidActivity.this);
			progressDialog.setMessage("Loading Please wait....");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... arg0) {

			submitRecharge();
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(progressDialog!=null&&progressDialog.isShowing()){
				progressDialog.dismiss();
			}
			
			// A non-null responseText means submitRecharge stored a body and parseResponse did not
			// reset it, so the saved status and message can be read from preferences.
			PostPaidActivity.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					
					if (responseText != null) {
						SharedPreferences prefs = PreferenceManager
								.getDefaultSharedPreferences(PostPaidActivity.this);

						String message = prefs.getString("recharge_message",
								null);
						status = prefs.getString("status", null);
						

						// contains matches the digit anywhere in the stored status text. If the
						// status contains neither "1" nor "2", no dialog appears.
						if (status.contains("2")) {
							showResponseDialog(message);
						}
						if (status.contains("1")) {

							if (message.equals("")) {
								showResponseDialog(message);

							} else {
								showResponseDialog(message);
						

							}
						}

					} else {
						Toast.makeText(PostPaidActivity.this,
								"Connection is too slow please try again later",
								Toast.LENGTH_LONG).show();
					}

				}
			});
		}
	}

	/**
	 * Returns true whenever a network is active, available and connected, even if the operator
	 * check below stops the task from starting. It returns false, after a toast, when there is no
	 * connection. A separate thread waits on the task so that the UI thread is never blocked.
	 */
	private boolean startRechargeIfOnline() {
		

		ConnectivityManager cm = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE));
	
		if (cm.getActiveNetworkInfo() != null
				&& cm.getActiveNetworkInfo().isAvailable()
				&& cm.getActiveNetworkInfo().isConnected()) {
			// "Mobile Operator" is the spinner's placeholder label; while it is selected, no
			// request is sent.
			if (operatorSpinner.getSelectedItem().toString()
					.equals("Mobile Operator")) {
				Toast.makeText(getApplicationContext(),
						"Please Select Operator", Toast.LENGTH_LONG).show();
			} else {
				final RechargeTask task = new RechargeTask();
				task.execute();
				new Thread() {
					@Override
					public void run() {

						try {
							// Waits up to 100000 ms (100 seconds). A timeout or any other
							// exception cancels the task with interruption, then shows a toast and
							// closes the progress dialog on the UI thread.
							task.get(100000, TimeUnit.MILLISECONDS);
						} catch (Exception e) {
							// timed out or failed
							task.cancel(true);

							PostPaidActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// display message to user
									Toast.makeText(
											PostPaidActivity.this,
											"Connection is too slow please try again later",
											Toast.LENGTH_LONG).show();
									if(progressDialog!=null&&progressDialog.isShowing()){
										progressDialog.dismiss();
									}
								}
							});

						}

					}
				}.start();
			}
			return true;
		} else {
			Toast.makeText(getApplicationContext(),
					"Internet Connection Not Present", Toast.LENGTH_LONG)
					.show();
			if(progressDialog!=null&&progressDialog.isShowing()){
				progressDialog.dismiss();
			}
			return false;
		}
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	
	/**
	 * Called from doInBackground, so it runs on a worker thread while reading text from the views.
	 * It sends the fixed fields type=recharge, utility_rc=UTILITY and push_notification=1,
	 * together with the stored tokens, user id, device token, and the form's number, operator
	 * label and amount. A protocol or I/O failure sets responseText to null, which later shows the
	 * slow-connection toast.
	 */
	public void submitRecharge() {

		HttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost(
				"https://rc.recharge-portal.example/android_app/app_response.php");

		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("type", "recharge"));
			nameValuePairs.add(new BasicNameValuePair("token1", token1));
			nameValuePairs.add(new BasicNameValuePair("token2", token2));
			nameValuePairs.add(new BasicNameValuePair("userid", userId));
			nameValuePairs.add(new BasicNameValuePair("mobile", phoneField
					.getText().toString()));
			nameValuePairs.add(new BasicNameValuePair("operator", operatorSpinner
					.getSelectedItem().toString()));
			nameValuePairs.add(new BasicNameValuePair("amount", amountField
					.getText().toString()));
			nameValuePairs.add(new BasicNameValuePair("utility_rc", "UTILITY"));
			nameValuePairs.add(new BasicNameValuePair("nid", deviceToken));
			nameValuePairs.add(new BasicNameValuePair("push_notification", "1"));
			
			
			

			// The pairs are sent as an application/x-www-form-urlencoded body.
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = client.execute(post);
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				responseText = readStream(entity.getContent());
				
				parseResponse(responseText);

			}
		} catch (ClientProtocolException e) {
			responseText = null;
		} catch (IOException e) {
			responseText = null;
		}
	}

	/**
	 * Fills the custom layout with the selected operator label, the number and the amount prefixed
	 * with "Rs.", and hides the type row. Yes closes the dialog and starts the online check and
	 * request. No only closes it.
	 */
	public void showConfirmDialog(String confirmMessage) {
		confirmDialog = new Dialog(this);
		confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		confirmDialog.setContentView(R.layout.custom);
		Button no = (Button) confirmDialog.findViewById(R.id.btn_cncl);
		Button yes = (Button) confirmDialog.findViewById(R.id.btn_ok);
		TextView title=(TextView) confirmDialog.findViewById(R.id.txt_top);
		TextView ConfirmName=(TextView) confirmDialog.findViewById(R.id.txt_name);
		TextView ConfirmAcc=(TextView) confirmDialog.findViewById(R.id.txt_acc);
		TextView ConfirmAmnt=(TextView) confirmDialog.findViewById(R.id.txt_amnt);
		TextView ConfirmType=(TextView) confirmDialog.findViewById(R.id.txt_type);
		TextView name=(TextView) confirmDialog.findViewById(R.id.name_dialog);
		TextView account=(TextView) confirmDialog.findViewById(R.id.acc_dialog);
		TextView amount=(TextView) confirmDialog.findViewById(R.id.amnt_dialog);
		TextView type=(TextView) confirmDialog.findViewById(R.id.tyype_dialog);
	    name.setText("Opeartor :");
		account.setText("Mobile No :");
		amount.setText("    Amount :");
		type.setText("    Type :");
		ConfirmName.setText(operatorSpinner.getSelectedItem().toString());
		ConfirmAcc.setText(phoneField.getText().toString());
		ConfirmAmnt.setText(" Rs."+amountField.getText().toString());
		ConfirmType.setVisibility(View.GONE);
		type.setVisibility(View.GONE);

		title.setText("Postpaid Recharge");
		yes.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			    confirmDialog.dismiss();
                startRechargeIfOnline();

				
			}
		});
		no.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back to current page
				confirmDialog.dismiss();
			}
		});
		confirmDialog.show();

	}

	/**
	 * The done button opens MainActivity with NEW_TASK and CLEAR_TASK. This clears the existing
	 * back stack, so the user cannot go back to this screen, and then this activity finishes.
	 */
	public void showResponseDialog(String message) {
		final Dialog descriptionPage = new Dialog(this);
		descriptionPage.requestWindowFeature(Window.FEATURE_NO_TITLE);
		descriptionPage.setContentView(R.layout.alert_description);
		descriptionView = (TextView) descriptionPage
				.findViewById(R.id.description_response_textView);
		Button done = (Button) descriptionPage
				.findViewById(R.id.description_done_button);
		descriptionView.setText(message);

		done.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				if (descriptionPage != null && descriptionPage.isShowing()) {
					descriptionPage.dismiss();
				}
				Intent i = new Intent(PostPaidActivity.this, MainActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(i);
				finish();

			}
		});
		descriptionPage.show();

	}

	/**
	 * Expects an object shaped like {"record":{"status","login_detail","message","data"}}.
	 * getString throws JSONException if any of these four keys is missing. The catch block then
	 * sets responseText to null, so the user sees the slow-connection toast instead of a message
	 * dialog.
	 */
	public void parseResponse(String jsonString) {

		String status;
		String login_detail;
		String message;
		String data;

		try {
			JSONObject baseObject = new JSONObject(jsonString);
			JSONObject recordObject = baseObject.getJSONObject("record");

			status = recordObject.getString("status");

			login_detail = recordObject.getString("login_detail");

			message = recordObject.getString("message");

			data = recordObject.getString("data");

			SharedPreferences.Editor editor = PreferenceManager
					.getDefaultSharedPreferences(this).edit();

			editor.putString("status", status);
			editor.putString("login_detail", login_detail);
			editor.putString("recharge_message", message);
			// commit writes synchronously, so the values are saved before doInBackground returns
			// and onPostExecute reads them from preferences.
			editor.commit();

			// data arrives as a string. When it is not the text "null", it is parsed again as a
			// JSON object that must contain "request_data".
			if (!data.equals("null")) {

				JSONObject dataObject = new JSONObject(data);

				requestData = dataObject.getJSONArray("request_data");
				if (requestData != null) {

					// Each entry must have id, mobile, amount, date and order_status. If one key
					// is missing, the loop stops with a JSONException and responseText becomes
					// null.
					for (int j = 0; j < requestData.length(); j++) {
						JSONObject object = requestData.getJSONObject(j);
						String id = object.getString("id");

						
						String mobile = object.getString("mobile");

						
						String amount = object.getString("amount");

						
						String date = object.getString("date");

					
						String orderStatus = object.getString("order_status");

						
					}

				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
			responseText = null;
		}
	}

	/**
	 * Loads the layout, logs the screen name to Firebase crash reporting, and reads the stored
	 * credentials. A key missing from preferences leaves its field null.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.postpaid_recharge);

		analytics = FirebaseAnalytics.getInstance(PostPaidActivity.this);

		FirebaseCrash.log("PostPaidActivity");

		backButton = (Button) findViewById(R.id.postpaid_back_button);
		
		rechargeButton = (Button) findViewById(R.id.postpaid_recharge_button);

		phoneField = (EditText) findViewById(R.id.postpaid_phone_editText);
      
		amountField = (EditText) findViewById(R.id.postpaid_amount_editText);
     
		operatorSpinner=(Spinner)findViewById(R.id.postpaid_mobile_operator);
		// The operator is captured only once, at creation. The other methods read the spinner
		// directly each time.
		operator=operatorSpinner.getSelectedItem().toString();
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(PostPaidActivity.this);
		token1 = prefs.getString("token1", null);
		
		token2 = prefs.getString("token2", null);
		

		userId = prefs.getString("userid", null);
		
		balance = prefs.getString("balance", null);
		
		deviceToken = prefs.getString("deviceToken", null);
		
		
		
		
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		rechargeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides the soft keyboard using the window token of the currently focused view
				// before any toast or dialog appears.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				// The checks run in order: both fields filled, then the number, then the operator,
				// then the amount. matches tests the whole string, so the number must be exactly
				// ten digits; "98765 43210" is rejected.
				if (amountField.getText().toString().length() == 0
						|| phoneField.getText().toString().length() == 0) {

					Toast.makeText(getApplicationContext(),
							"All fields are mandatory", Toast.LENGTH_LONG)
							.show();

				} else if (!phoneField.getText().toString()
						.matches("^[0-9]{10}")) {
					Toast.makeText(getApplicationContext(),
							"Mobile number should be 10 digit long",
							Toast.LENGTH_LONG).show();
				}
	
				else {
					if (operatorSpinner.getSelectedItem().toString()
							.equals("Mobile Operator")) {
						Toast.makeText(getApplicationContext(),
								"Please Select Operator", Toast.LENGTH_LONG)
								.show();
					} else {
						// This is string equality, so only the exact text "0" is refused.
						if (amountField.getText().toString().equals("0")) {
							Toast.makeText(getApplicationContext(),
									"Please Enter Valid amount",
									Toast.LENGTH_LONG).show();
						} else {
							// Reached only after every check passes. The confirmation dialog reads
							// its values from the same fields and spinner.
							showConfirmDialog("Operator: "+operatorSpinner
									.getSelectedItem().toString()+"" +"\n" +"Mobile No: "+phoneField.getText().toString() + "" +"\n" +"Amount: "+"Rs."+amountField.getText().toString());
						}
					}
				}
			}

		});

	}

}
