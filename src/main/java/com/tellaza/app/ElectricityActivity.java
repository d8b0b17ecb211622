/*
 * Collects an electricity bill payment (phone number, consumer account, amount and operator) from
 * a form, asks the user to confirm it, then posts it as a URL-encoded form to a recharge service
 * in the background. onCreate wires the buttons and loads the stored tokens, user id and device
 * token from default shared preferences. The recharge button validates the fields and opens the
 * confirm dialog, whose OK button checks connectivity and starts RechargeTask. The task runs
 * submitRecharge off the UI thread, which keeps the raw reply in the response field and hands it
 * to parseResponse, which saves status and message to preferences. onPostExecute reads them back
 * to show a result dialog whose Done button returns to MainActivity.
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

public class ElectricityActivity extends Activity {

	EditText phoneField;
	TextView descriptionText;
	EditText amountField;
	Button rechargeButton;
	Button backButton;
	/**
	 * Shared by RechargeTask, the timeout thread and the no-network path; each dismisses it only
	 * when it is showing, so a second dismissal is skipped.
	 */
	ProgressDialog progressDialog;
	Dialog confirmDialog;
	String selectedOperator;
	/**
	 * Filled by parseResponse from the "request_data" array of the reply's data object.
	 */
	JSONArray requestData;
	/**
	 * These credentials are loaded once in onCreate and sent with every recharge request.
	 */
	String firstToken;
	String secondToken;
	String userId;
	String balance;
	/**
	 * Raw body of the last server reply. It is set to null on a network error in submitRecharge or
	 * on unreadable JSON in parseResponse, and onPostExecute treats a non-null value as a readable
	 * reply.
	 */
	String response;
	String deviceToken;
	Spinner operatorSpinner;
	private FirebaseAnalytics analytics;
	EditText consumerField;

	
	/**
	 * Reads line by line and adds a newline after each line, so a body of lines "a" and "b"
	 * becomes "a\nb\n". A read error ends the loop and returns what was read so far, and the
	 * stream is closed in finally either way.
	 */
	private static String readStream (InputStream in) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		String nextLine = "";
		StringBuilder builder = new StringBuilder();
		try {
			while ((nextLine = reader.readLine()) != null) {
				builder.append(nextLine + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				in.close();
				System.out.println(builder.toString());
			 } catch (IOException e) {
				e.printStackTrace();
			}
		}
		return builder.toString();
	}

	/**
	 * Returns true whenever an active network is available and connected, even if the operator
	 * check then stops the request. It returns false after showing a toast when there is no
	 * network.
	 */
	private boolean checkConnectionAndSubmit(){
		
		boolean isNetworkAvailable=false;
		
		ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		
		if(connectivityManager.getActiveNetworkInfo() != null 
				&& connectivityManager.getActiveNetworkInfo().isAvailable() 
				&& connectivityManager.getActiveNetworkInfo().isConnected()){
			
			// Repeats the operator check from the recharge button before anything is sent.
			if (operatorSpinner.getSelectedItem().toString().equals("Select Operator")){
				Toast.makeText(getApplicationContext(), "Please Select Operator", Toast.LENGTH_LONG).show();
				
			}else{
			
				final RechargeTask task = new RechargeTask();
				task.execute();
				
				// Cancels the request if it does not finish within 100 seconds
				new Thread(){
					@Override
					public void run() {
						// get blocks this helper thread, not the UI thread. It throws on timeout,
						// on cancellation or when doInBackground threw, and each of these cancels
						// the task and shows the slow-connection toast.
						try {
							task.get(100000, TimeUnit.MILLISECONDS);
						} catch (Exception e) {
							task.cancel(true);
							// Toasts and dialogs may only be touched on the UI thread, so the
							// reaction is posted there from the helper thread.
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
							          Toast.makeText(ElectricityActivity.this, "Connection is too slow please try again later", Toast.LENGTH_LONG).show();
									if ((progressDialog != null) && progressDialog.isShowing())
										progressDialog.dismiss();
								}
							});
						}
					}
				}.start();
			}
			
			isNetworkAvailable = true;
		}
		else{
			Toast.makeText(getApplicationContext(), "Internet Connection Not Present", Toast.LENGTH_LONG).show();
			if ((progressDialog != null) && progressDialog.isShowing())
				progressDialog.dismiss();
			
			isNetworkAvailable = false;
		}
		return isNetworkAvailable;
	}
	
	
	/**
	 * onPreExecute and onPostExecute run on the UI thread around doInBackground, which does the
	 * network call. A cancelled AsyncTask does not get onPostExecute, so after a timeout only the
	 * helper thread's toast is shown.
	 */
	class RechargeTask extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... params) {
			submitRecharge();
			return null;
		}
		
		protected void onPreExecute() {
			super.onPreExecute();
			
			progressDialog = new ProgressDialog(ElectricityActivity.this);
			progressDialog.setMessage("Loading Please wait....");
			// The dialog cannot be cancelled, so the user cannot dismiss it while the request is
			// in flight. It is closed in onPostExecute, on the 100 s timeout or when no network is
			// found.
			progressDialog.setCancelable(false);
			progressDialog.show();
			
		};
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			if ((progressDialog != null) && progressDialog.isShowing())
				progressDialog.dismiss();
			
			// onPostExecute already runs on the UI thread, where runOnUiThread runs the Runnable
			// at once.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// response is set only when the server returned a body that parseResponse
					// could read, so status and message in preferences are the ones it stored.
					if (response!= null){
						SharedPreferences pref =
								 PreferenceManager.getDefaultSharedPreferences(ElectricityActivity.this);
						String message = pref.getString("recharge_message", null);
						String status = pref.getString("status", null);
						// Status is matched by substring, so any status containing "2" or "1"
						// shows the stored message in the result dialog.
						if(status.contains("2")){
							showResponseDialog(message);
						}if(status.contains("1")){
							if(message.equals("")){
								showResponseDialog(message);
							}else{
								showResponseDialog(message);
							}
						}
						
					}else{
						// Reached when no body was read, the request failed or parseResponse
						// rejected the JSON.
						Toast.makeText(ElectricityActivity.this, "Connection is too slow please try again later", Toast.LENGTH_LONG).show();
					}
				}
			});
			
		}
	}
	
	/**
	 * Runs on the background thread. It builds the form from the stored credentials and the field
	 * values, posts it, and when the reply has a body it stores and parses it. Protocol and I/O
	 * errors set response to null, and onPostExecute then shows the slow-connection toast.
	 */
	public void submitRecharge(){
		
		HttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost("https://recharge.example/android_app/service_response.php");
		try{
			
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("type", "recharge"));
			pairs.add(new BasicNameValuePair("token1", firstToken));
			pairs.add(new BasicNameValuePair("token2", secondToken));
			pairs.add(new BasicNameValuePair("userid", userId));
			pairs.add(new BasicNameValuePair("mobile", phoneField.getText().toString()));
			
			// Six spinner labels are replaced by short operator codes. For example, "BSES Rajdhani
			// Delhi Bill" is sent as "BSES BILL", and any other label is sent as it appears.
			if (operatorSpinner.getSelectedItem().toString().equals("Banglore Electric Supply Company Bill ( BESCOM Banglore )")){
				
				pairs.add(new BasicNameValuePair("operator", "BESCOM BILL"));
			}else if(operatorSpinner.getSelectedItem().toString().equals("BSES Rajdhani Delhi Bill")){
				
				pairs.add(new BasicNameValuePair("operator", "BSES BILL"));
			}else if(operatorSpinner.getSelectedItem().toString().equals("Chamundeshwari Electricity Supply Corporation Mysore Bill ( CESCOM Mysore )")){
				
				pairs.add(new BasicNameValuePair("operator", "CESCOM BILL"));
			}else if(operatorSpinner.getSelectedItem().toString().equals("Dakshin Haryana Bijli Vitran Nigam Bill ( DHBVN Haryana )")){
				
				pairs.add(new BasicNameValuePair("operator", "DHBVN BILL"));
			}else if(operatorSpinner.getSelectedItem().toString().equals("Indraprastha Gas Limited Bill ( IGL Delhi )")){
				
				pairs.add(new BasicNameValuePair("operator", "IGL BILL"));
			}else if(operatorSpinner.getSelectedItem().toString().equals("Reliance Enery Bill")){
				
				pairs.add(new BasicNameValuePair("operator", "RELIANCE ENERGY BILL"));
			}else{
				
				pairs.add(new BasicNameValuePair("operator", operatorSpinner.getSelectedItem().toString()));
			}
			
			pairs.add(new BasicNameValuePair("amount", amountField.getText().toString()));
			// The consumer account field is sent under the key customer_mobile.
			pairs.add(new BasicNameValuePair("customer_mobile", consumerField.getText().toString()));
			pairs.add(new BasicNameValuePair("utility_rc", "UTILITY"));
			// Sends the stored device token together with a fixed push_notification flag of "1".
			pairs.add(new BasicNameValuePair("nid", deviceToken));
			pairs.add(new BasicNameValuePair("push_notification", "1"));
			
			post.setEntity(new UrlEncodedFormEntity(pairs));
			HttpResponse response = client.execute(post);
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				// The local response variable shadows the field, so this.response is needed to
				// store the body for onPostExecute.
				this.response = readStream(entity.getContent());
				parseResponse(this.response);
			}
		}catch (ClientProtocolException e) {
			this.response = null;
		} catch (IOException e) {
			this.response = null;
		}
		
	}
	
	
	/**
	 * Shows an untitled dialog from the alert_description layout. Done dismisses it and starts
	 * MainActivity with NEW_TASK and CLEAR_TASK, which clears the existing back stack so Back
	 * cannot return to this screen, and then this activity finishes.
	 */
	public void showResponseDialog(String message){
		final Dialog dialog = new Dialog(ElectricityActivity.this);
	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    dialog.setContentView(R.layout.alert_description);
	    descriptionText = (TextView)dialog.findViewById(R.id.description_response_textView);
	    Button doneButton = (Button)dialog.findViewById(R.id.description_done_button);
	    
	    descriptionText.setText(message);
	    
	    doneButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if((dialog != null) && dialog.isShowing()){
		   	    	 dialog.dismiss();
		   	    }
		   	    
		   	    Intent intent = new Intent(ElectricityActivity.this, MainActivity.class);
	   			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	   			startActivity(intent);
	   			finish();
			}
		});
	    dialog.show();
	}
	/**
	 * Fills the custom layout with a summary of the operator, phone number and amount, and hides
	 * the type row. The consumer account is not shown. The dialog is kept in a field so both
	 * button listeners can dismiss it. OK goes on to checkConnectionAndSubmit, and Cancel only
	 * closes the dialog.
	 */
	public void showConfirmDialog(){
		
		 confirmDialog = new Dialog(this);
	     confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	     confirmDialog.setContentView(R.layout.custom);
	     Button btnc = (Button)confirmDialog.findViewById(R.id.btn_cncl);
	     Button btno = (Button)confirmDialog.findViewById(R.id.btn_ok);
	     TextView txttop =(TextView)confirmDialog.findViewById(R.id.txt_top);
	     TextView txtop =(TextView)confirmDialog.findViewById(R.id.txt_name);
	     TextView txtac =(TextView)confirmDialog.findViewById(R.id.txt_acc);
	     TextView txtam =(TextView)confirmDialog.findViewById(R.id.txt_amnt);
	     TextView txtt =(TextView)confirmDialog.findViewById(R.id.txt_type);
	     TextView d_name =(TextView)confirmDialog.findViewById(R.id.name_dialog);
	     TextView d_acc =(TextView)confirmDialog.findViewById(R.id.acc_dialog);
	     TextView d_amnt =(TextView)confirmDialog.findViewById(R.id.amnt_dialog);
	     TextView d_type =(TextView)confirmDialog.findViewById(R.id.tyype_dialog);
	     d_name.setText("Opeartor :");
	     d_acc.setText("Mobile No :");
	     d_amnt.setText("    Amount :");
	     d_type.setText("    Type :");
	     
	     txtop.setText(operatorSpinner.getSelectedItem().toString());
	     txtac.setText(phoneField.getText().toString());
	     txtam.setText(" Rs."+amountField.getText().toString());
	     txtt.setVisibility(View.GONE);
	     d_type.setVisibility(View.GONE);
	     txttop.setText("Electricity Recharge");
	     
	     btno.setOnClickListener(new View.OnClickListener() {
	 		
	 		@Override
	 		public void onClick(View v) {
	 			confirmDialog.dismiss();
	 			
	 			checkConnectionAndSubmit();
	 		}
	 	});
	     

	     btnc.setOnClickListener(new View.OnClickListener() {
		 		
		 		@Override
		 		public void onClick(View v) {
		 			confirmDialog.dismiss();
		 		}
		 	});
	     
	     
	     confirmDialog.show();
	}
	
	/**
	 * Expects an object "record" holding status, login_detail, message and data. Any missing key
	 * throws JSONException, which nulls the response field so onPostExecute shows the
	 * slow-connection toast and no stale status is read.
	 */
	public void parseResponse(String response){
		
		try{
			JSONObject jsonResponse = new JSONObject(response);
			JSONObject jsonObject = jsonResponse.getJSONObject("record");
			String status = jsonObject.getString("status");
			String loginDetail= jsonObject.getString("login_detail");
			String message = jsonObject.getString("message");
			String jsonData = jsonObject.getString("data");
			
			SharedPreferences pref =
			           PreferenceManager.getDefaultSharedPreferences(this);
	
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("status",status);
			editor.putString("login_detail",loginDetail);
			editor.putString("recharge_message",message);
			// commit writes synchronously, so the values are saved before onPostExecute reads them
			// on the UI thread.
			editor.commit();
		
			
		    // data is read as a string. A JSON null comes back as the text "null" and skips this
		    // block; otherwise the text must itself parse as an object holding a "request_data"
		    // array.
		    if (!jsonData.equals("null")){
			
			    JSONObject dataObject = new JSONObject(jsonData);
			    requestData = dataObject.getJSONArray("request_data");
			
			    if (requestData != null) { 
					 for (int i=0;i<requestData.length();i++){ 
					      JSONObject objData = requestData.getJSONObject(i);
						
						  String id = objData.getString("id");
						  String mobile = objData.getString("mobile");
						  String amount = objData.getString("amount");
						  String date = objData.getString("date");
						  String orderStatus = objData.getString("order_status");
					}
				}
					
			}
		
		}catch (JSONException e) {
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
	 * Sets up the untitled layout, logs the screen to crash reporting, binds the views, loads
	 * stored values and attaches both button handlers.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.electricity);
		

		analytics = FirebaseAnalytics.getInstance(this);
		FirebaseCrash.log("Electricity Activity");
		
		backButton = (Button)findViewById(R.id.electricity_back_button);
		rechargeButton = (Button)findViewById(R.id.electricity_recharge_button);
		phoneField = (EditText)findViewById(R.id.electricity_phone_editText);
		amountField = (EditText)findViewById(R.id.electricity_amount_editText);
		consumerField = (EditText)findViewById(R.id.electricity_consumer_acount_editText);
		operatorSpinner = (Spinner)findViewById(R.id.electricity_mobile_operator);
		// Captured once here. The submit and confirm code reads the spinner directly instead of
		// this field.
		selectedOperator = operatorSpinner.getSelectedItem().toString();
		
		SharedPreferences pref =
		 PreferenceManager.getDefaultSharedPreferences(this);
		// Each value is null when the key is absent.
		firstToken = pref.getString("token1", null);
		secondToken = pref.getString("token2", null);
		userId = pref.getString("userid", null);
		balance = pref.getString("balance", null);
		deviceToken=pref.getString("deviceToken", null);
		
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		rechargeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Checks run in order: any empty field, then the "Select Operator" placeholder,
				// then an amount of exactly "0". Whitespace counts as content, and an amount such
				// as "00" passes the last check.
				if ((amountField.getText().toString().length()==0) || (phoneField.getText().toString().length()==0) || (consumerField.getText().toString().length()==0) ){
					
					Toast.makeText(getApplicationContext(), "All fields are mandatory", Toast.LENGTH_LONG).show();
				
				}else{
					
					if (operatorSpinner.getSelectedItem().toString().equals("Select Operator")){
			    		Toast.makeText(getApplicationContext(), "Please Select Operator", Toast.LENGTH_LONG).show();
			    	}else if(amountField.getText().toString().equals("0")){
			            Toast.makeText(getApplicationContext(), "Please Enter Valid amount", Toast.LENGTH_LONG).show();
				    }else{
						// Nothing is sent until the user presses OK in the confirm dialog.
						showConfirmDialog();
					}
				}
				
			}
		});
		
	}
	
}
