/*
 * Lets the user choose a wallet and an amount for a money transfer to a beneficiary whose details,
 * credentials and refund list onCreate reads from default shared preferences. The agent wallet
 * takes a typed amount, and the customer wallet takes a refund picked from a spinner built from
 * the stored RefundBankDetails JSON array. Submitting checks the input and opens a confirmation
 * dialog. Confirming checks connectivity and runs TransferTask, which posts a form off the main
 * thread and stores the returned message and session id in preferences. When a session id comes
 * back, EnterOtp opens with the amount, wallet code and receipt ids. The fields amount,
 * receiptIds, selectedRadio and response carry state between the listeners, the task and its
 * callbacks.
 */
package com.tellaza.app;

import model.Refund;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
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

public class FillAmount extends Activity {
	// Field of this class
	TextView nameText, accountText, headerText, selectAmountText,
			noTransactionText;
	Button backButton, submitButton;
	RadioButton agentRadio, customerRadio;
	EditText amountEditText;
	Spinner spinner;
	ProgressDialog progressDialog;
	/**
	 * amount and receiptIds are written by the spinner listener and the submit listener, and read
	 * by sendTransferRequest and onPostExecute. response holds the raw server reply, or null after
	 * a network or JSON failure; onPostExecute uses that null to choose the slow-connection
	 * message.
	 */
	String sessionId, amount, receiptId, receiptIds, response;
	Typeface typeface;
	/**
	 * labels and refunds are parallel lists filled together in onCreate: labels.get(i) is the
	 * spinner text for refunds.get(i), so one spinner position indexes both.
	 */
	ArrayList<String> labels;
	Refund refund;
	ArrayList<Refund> refunds;
	/**
	 * selectedRadio is "0" until a wallet is checked, then "1" for agent or "2" for customer.
	 * radioType is the matching word shown in the confirmation dialog.
	 */
	String selectedRadio = "0", refundAmount, radioType;
	String selectedLabel;

	Dialog confirmDialog;
	RelativeLayout noTransactionLayout;
	String nid, customerId, mobileNumber, accountNumber, beneficiaryId,
			token1, token2, beneficiaryName, userId, ifscCode;

	JSONArray refundArray;
	private FirebaseAnalytics analytics;

	// reads an input stream fully into a string
	private static String readStream(InputStream is) {
		// Each line is read and rejoined with "\n", so non-empty text always ends in a newline. On
		// a read error the text read so far is returned, and the finally block closes the stream
		// in every case.
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line;
		try {
			while ((line = rd.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return sb.toString();
	}

	// a listener on back button to go back to previous screen
	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			FillAmount.this.finish();
		}
	};

	// a listener on submit button
	private View.OnClickListener submitListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// At most one radio is checked at a time, because each radio's listener unchecks the
			// other.
			if (agentRadio.isChecked() || customerRadio.isChecked()) {
				if (agentRadio.isChecked()) {
					// The checks run in this order. Empty text gives "Please fill amount". A
					// single character such as "5" gives the Rs.10 message. "05" gives the
					// leading-zero message. "50" passes to the dialog.
					if (amountEditText.getText().length() == 0) {
						Toast.makeText(getApplicationContext(),
								"Please fill amount", Toast.LENGTH_LONG).show();
					} else if (amountEditText.getText().length() == 1) {
						Toast.makeText(getApplicationContext(),
								"Please fill amount greater then Rs.10",
								Toast.LENGTH_LONG).show();
					} else if (amountEditText.getText().toString()
							.startsWith("0")) {
						Toast.makeText(getApplicationContext(),
								"Amount cannot start with 0", Toast.LENGTH_LONG)
								.show();
					} else {
						// The agent path sets amount here and sends no receipt id. The customer path
						// takes both from the refund the spinner shows.
						amount = amountEditText.getText().toString();
						receiptIds = null;
						showConfirmDialog();
					}
				}

				// selectedLabel is set only by the spinner listener. If the spinner never reported
				// a selection, a submit with the customer wallet shows nothing.
				if (customerRadio.isChecked() && selectedLabel != null) {
					if (selectedLabel.equals("Select Amount")) {
						showMessage("Please Select Amount");
					} else {
						// The amount and receipt id are read again from the spinner's current
						// position, so they match the row on screen.
						amount = refunds.get(spinner.getSelectedItemPosition()).getAmount();
						receiptIds = refunds.get(spinner.getSelectedItemPosition()).getReceiptId();
						showConfirmDialog();
					}
				}
			} else {
				showMessage("Please select Wallet");
			}
		}

	};

	/**
	 * A transfer starts only when an active network reports both available and connected.
	 * Otherwise a message is shown and false is returned.
	 */
	private boolean startTransferIfOnline() {
		ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity.getActiveNetworkInfo() != null
				&& connectivity.getActiveNetworkInfo().isAvailable()
				&& connectivity.getActiveNetworkInfo().isConnected()) {
			final TransferTask task = new TransferTask();
			task.execute();
			final Thread thread = new Thread() {
				@Override
				public void run() {
					try {
						// This watcher thread blocks for at most 20000 ms (20 s) so the UI thread
						// does not wait. A timeout or any other exception cancels the task with
						// interruption, then on the UI thread dismisses the progress dialog and
						// shows the slow-connection message.
						task.get(20000, TimeUnit.MILLISECONDS);
					} catch (Exception e) {
						task.cancel(true);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (progressDialog.isShowing()) {
									progressDialog.dismiss();
								}

								showMessage("Connection is too slow. Please try again later");
							}
						});

					}
				}
			};
			thread.start();
			return true;
		} else {
			showMessage("Internet Connection Not Present");
			return false;
		}
	}

	/*
	 * This method is responsible for showing the confirmation dialog to the
	 * user to confirm the transaction
	 */
	public void showConfirmDialog() {
		// A new dialog is built on each submit, showing the beneficiary name, account number,
		// "Rs." plus amount, and the wallet type. Cancel only dismisses it, leaving amount and
		// receiptIds as they were.
		confirmDialog = new Dialog(FillAmount.this);
		confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		confirmDialog.setContentView(R.layout.custom);
		Button cancellButton = (Button) confirmDialog
				.findViewById(R.id.btn_cncl);
		Button okButton = (Button) confirmDialog.findViewById(R.id.btn_ok);
		TextView headerTxt = (TextView) confirmDialog
				.findViewById(R.id.txt_top);
		TextView nameTxt = (TextView) confirmDialog.findViewById(R.id.txt_name);
		TextView AccTxt = (TextView) confirmDialog.findViewById(R.id.txt_acc);
		TextView amntTxt = (TextView) confirmDialog.findViewById(R.id.txt_amnt);
		TextView typeText = (TextView) confirmDialog
				.findViewById(R.id.txt_type);

		nameTxt.setText(beneficiaryName);
		AccTxt.setText(accountNumber);
		amntTxt.setText("Rs." + amount);
		typeText.setText(radioType);
		headerTxt.setText("Confirm Payment");
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				confirmDialog.dismiss();
				startTransferIfOnline();

			}
		});

		cancellButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				confirmDialog.dismiss();

			}
		});
		confirmDialog.show();

	}

	// a method to parse JSON
	@SuppressWarnings("deprecation")
	public void saveTransferResult(String res) {
		String message;
		try {
			// The reply must look like {"record":{"msg":...}}. If record or msg is missing, a
			// JSONException sets response to null and nothing is stored.
			JSONObject jsonObject = new JSONObject(res);
			JSONObject recordObject = jsonObject.getJSONObject("record");
			message = recordObject.getString("msg");
			// sessionId is reset first, so a reply without session_id stores null and overwrites
			// any earlier session. onPostExecute then does not open EnterOtp.
			sessionId = null;
			if (recordObject.has("session_id")) {
				sessionId = recordObject.getString("session_id");
			}

			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(FillAmount.this);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("fill_amount_message", message);
			editor.putString("session_id", sessionId);
			// commit writes synchronously on the background thread, so the values are in place
			// before onPostExecute reads them back.
			editor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
			response = null;
		}
	}

	// a method to execute http request
	@SuppressWarnings("deprecation")
	public void sendTransferRequest() {

		// This runs on TransferTask's background thread. It posts fixed type and service values,
		// credentials, beneficiary, amount, customer, mobile and device token as a URL-encoded
		// form, then hands the reply text to saveTransferResult.
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(
				"https://rc.service.example/android_app/app_response.php");

		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("type", "moneyTransfer"));
			nameValuePairs.add(new BasicNameValuePair("token1", token1));
			nameValuePairs.add(new BasicNameValuePair("token2", token2));
			nameValuePairs.add(new BasicNameValuePair("userid", userId));
			nameValuePairs.add(new BasicNameValuePair("service_type", "6"));
			nameValuePairs.add(new BasicNameValuePair("beneficiaryID",
					beneficiaryId));
			// Both wallet paths set amount before confirming, so this fallback to the typed text
			// is only a safeguard.
			if (amount != null) {
				nameValuePairs.add(new BasicNameValuePair("remittanceAmount",
						amount));
			} else {
				nameValuePairs.add(new BasicNameValuePair("remittanceAmount",
						amountEditText.getText().toString()));
			}
			nameValuePairs.add(new BasicNameValuePair("customerId", customerId));
			nameValuePairs.add(new BasicNameValuePair("mobile_number",
					mobileNumber));
			nameValuePairs.add(new BasicNameValuePair("nid", nid));
			nameValuePairs.add(new BasicNameValuePair("push_notification", "1"));

			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse httpResponse = httpClient.execute(httpPost);
			HttpEntity httpEntity = httpResponse.getEntity();
			if (httpEntity != null) {
				response = readStream(httpEntity.getContent());
				if (response != null) {
					saveTransferResult(response);
				}
			}
		} catch (ClientProtocolException e1) {
			// A protocol or I/O failure leaves response null, which onPostExecute reports as a
			// slow connection.
			response = null;
		} catch (IOException e1) {
			response = null;
		}
	}

	// an async task for processing http request on non main thread
	class TransferTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			sendTransferRequest();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The message and session id are read back from the preferences that
					// saveTransferResult wrote. A non-empty message is shown, and EnterOtp opens
					// only when a session id was stored.
					if (response != null) {
						SharedPreferences preferences = PreferenceManager
								.getDefaultSharedPreferences(FillAmount.this);

						String message = preferences.getString(
								"fill_amount_message", null);
						String session = preferences.getString("session_id",
								null);
						if (message != null && !message.equals("")) {
							showMessage(message);
						}
						if (session != null) {
							Intent intent = new Intent(FillAmount.this,
									EnterOtp.class);
							// "1" is the agent wallet, so the typed amount is sent. Otherwise it
							// is the refund amount from the spinner. receiptIds is null for the
							// agent wallet.
							if (selectedRadio.equals("1")) {
								intent.putExtra("amount", amountEditText
										.getText().toString());
							} else {
								intent.putExtra("amount", amount);
							}
							intent.putExtra("select_radio", selectedRadio);
							intent.putExtra("getReceiptIds", receiptIds);
							startActivity(intent);
						}
					} else {
						showMessage("Connection is too slow. Please try again later");
					}
				}
			});
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// onPreExecute runs on the UI thread before doInBackground. The dialog cannot be
			// cancelled, so the screen is blocked during the request. Both the watcher thread and
			// onPostExecute dismiss it only if it is still showing.
			progressDialog = new ProgressDialog(FillAmount.this);
			progressDialog.setMessage("Loading....");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	/*
	 * This method is responsible for showing message dialog to the user
	 */
	public void showMessage(String message) {
		// Create custom dialog object
		final Dialog dialog = new Dialog(FillAmount.this);
		// Each call inflates a fresh message_dialog, and its OK button only dismisses that dialog.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.message_dialog);

		TextView showMessageText;
		Button okButton;
		// set values for custom dialog components - text and button
		showMessageText = (TextView) dialog
				.findViewById(R.id.otp_message_textView);
		showMessageText.setText(message);
		okButton = (Button) dialog.findViewById(R.id.otp_message_button);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();

			}
		});
		dialog.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fill_amount);
		analytics = FirebaseAnalytics.getInstance(this);
		FirebaseCrash.log("Fill Amount");
		nameText = (TextView) findViewById(R.id.name_set_textView);
		accountText = (TextView) findViewById(R.id.ac_no_set_textView);
		headerText = (TextView) findViewById(R.id.fill_amount_header_textView);
		selectAmountText = (TextView) findViewById(R.id.select_amount_textView);
		noTransactionText = (TextView) findViewById(R.id.no_transaction_textView);
		agentRadio = (RadioButton) findViewById(R.id.agent_radioButton);
		customerRadio = (RadioButton) findViewById(R.id.customer_radioButton);
		backButton = (Button) findViewById(R.id.back_button_fill_amount);
		submitButton = (Button) findViewById(R.id.fill_amount_submit_button);
		amountEditText = (EditText) findViewById(R.id.agent_editText);
		spinner = (Spinner) findViewById(R.id.fill_amount_spinner);
		noTransactionLayout = (RelativeLayout) findViewById(R.id.no_transaction_layout);
		backButton.setOnClickListener(backListener);
		submitButton.setOnClickListener(submitListener);

		typeface = Typeface.createFromAsset(getAssets(), "ptsans_bold.ttf");

		refunds = new ArrayList<Refund>();
		labels = new ArrayList<String>();
		headerText.setTypeface(typeface);
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);

		// Each key may be absent and give null. The name is shown only when present, and the
		// account number only when an IFSC code is stored too.
		beneficiaryId = preferences.getString("BeneficiaryID", null);
		beneficiaryName = preferences.getString("BeneficiaryName", null);
		accountNumber = preferences.getString("AccountNumber", null);
		ifscCode = preferences.getString("IFSCCode", null);
		mobileNumber = preferences.getString("BeneficiaryMobileNumber", null);
		customerId = preferences.getString("CustomerID", null);
		final String refundDetails = preferences
				.getString("RefundBankDetails", null);
		token1 = preferences.getString("token1", null);
		token2 = preferences.getString("token2", null);
		userId = preferences.getString("userid", null);
		nid = preferences.getString("deviceToken", null);

		String header_text = preferences.getString("max_transfer", null);
		if (header_text != null) {
			headerText.setText(header_text);
		}

		if (beneficiaryName != null) {
			nameText.setText(beneficiaryName);
		}

		if (accountNumber != null && ifscCode != null) {
			accountText.setText(accountNumber);
		}
		// Refund data counts as absent when it is null, the text "null" or empty; the spinner is
		// then hidden. Each element needs TransactionDescription, RefundAmount and ReceiptID. A
		// missing key or malformed JSON stops parsing, but refunds already added are kept.
		// RefundAmount "100" with description "Refund" gives the label "100Refund".
		if (refundDetails != null && !refundDetails.equals("null") && !refundDetails.equals("")) {
			if (refundDetails != null) {
				try {
					refundArray = new JSONArray(refundDetails);
					for (int i = 0; i < refundArray.length(); i++) {
						JSONObject refundObject = refundArray.getJSONObject(i);
						refund = new Refund();
						String transactionDes = refundObject
								.getString("TransactionDescription");
						refundAmount = refundObject.getString("RefundAmount");
						refund.setDescription(transactionDes);
						receiptId = refundObject.getString("ReceiptID");
						refund.setAmount(refundAmount);
						refund.setReceiptId(receiptId);
						refunds.add(refund);
						labels.add(refundAmount + transactionDes);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			spinner.setVisibility(View.GONE);
		}

		if (labels != null) {
			ArrayAdapter<String> aa = new ArrayAdapter<String>(
					FillAmount.this, android.R.layout.simple_spinner_dropdown_item,
					labels);
			// Setting the ArrayAdapter data on the Spinner
			spinner.setAdapter(aa);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// The chosen refund's receipt id and amount are copied at once, so amount
					// tracks the last spinner selection until an agent submit overwrites it.
					selectedLabel = labels.get(position);
					receiptIds = refunds.get(position).getReceiptId();
					amount = refunds.get(position).getAmount();

				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});
		}

		agentRadio
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean checked) {
						// This listener also fires on unchecking, hence the isChecked guard.
						// Checking agent unchecks customer and shows the amount field, hiding the
						// spinner, its caption and the no-transaction notice.
						if (agentRadio.isChecked()) {
							selectedRadio = "1";
							radioType = "Agent";
							customerRadio.setChecked(false);
							amountEditText.setVisibility(View.VISIBLE);
							selectAmountText.setVisibility(View.GONE);
							spinner.setVisibility(View.GONE);
							noTransactionLayout.setVisibility(View.GONE);
						}
					}
				});
		customerRadio
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean checked) {
						if (customerRadio.isChecked()) {
							selectedRadio = "2";
							radioType = "Customer";
							agentRadio.setChecked(false);
							amountEditText.setVisibility(View.GONE);
							// This uses the same emptiness test as the parsing in onCreate. With
							// no refunds the no-transaction layout replaces the spinner.
							if (refundDetails == null || refundDetails.equals("null")
									|| refundDetails.equals("")) {

								spinner.setVisibility(View.GONE);
								noTransactionLayout.setVisibility(View.VISIBLE);
							} else {
								selectAmountText.setVisibility(View.VISIBLE);
								spinner.setVisibility(View.VISIBLE);

							}
						}
					}
				});
	}
}
