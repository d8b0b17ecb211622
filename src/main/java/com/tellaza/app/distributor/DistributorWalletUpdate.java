/*
 * Lets a distributor credit or debit a child account's wallet. onCreate reads the session tokens
 * from the default SharedPreferences and the child's id and type from the launching Intent, then
 * loads the child's details in the background. UserDetailTask posts a getUserDetail form request,
 * parseUserDetailResponse copies the reply into SharedPreferences, and the task's onPostExecute
 * reads those values back to fill the name, mobile and balance views. Submitting the form maps the
 * chosen card type to a transaction type and starts WalletUpdateTask, whose parsed reply sets
 * resultMessage for a dialog that returns to AgentListingScreen. Both tasks share the response
 * field and the same preference keys, and a watchdog thread cancels each one after 20 seconds.
 */
package com.tellaza.app.distributor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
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

/**
 * Acts as its own spinner listener so onItemSelected can record the payment type; the two tasks
 * are inner classes that read and write this activity's fields directly.
 */
public class DistributorWalletUpdate extends AppCompatActivity implements AdapterView.OnItemSelectedListener {
	 
	Spinner paymentTypeSpinner;
	EditText amountEdit;
	EditText commentsEdit;
	LinearLayout updateLayout;
	LinearLayout childDetailLayout;
	ProgressBar progressBar;
	ProgressDialog progressDialog;
	Typeface regularTypeface;
	Typeface boldTypeface;
	
	com.google.firebase.analytics.FirebaseAnalytics analytics;
	
	TextView walletTitleText,nameText,mobileText,balanceText,updateButtonText;
	
	Button backButton;
	
	/**
	 * amount and transType are copied here from the form on the UI thread before WalletUpdateTask
	 * starts, because postWalletUpdate reads them on the worker thread.
	 */
	String amount = null;
	String transType = null;
	/**
	 * resultMessage is set by parseWalletUpdateResponse and cleared once its dialog is shown;
	 * response holds the raw text of the latest reply from either request, or null after certain
	 * failures.
	 */
	String resultMessage = null;
	String response = null;
	String status = null;
	String mobile = null;
	String balance = null;
	String token1;
	String token2;
	String userId;
	String deviceToken;
	String userType;
	String childType;
	String childUserId;
	String paymentMode;
	
	/**
	 * Index 0 is a placeholder that onItemSelected ignores, so selectedPaymentType stays null
	 * until a real card type is picked.
	 */
	String paymentTypes[] = {"---Select---","Credit Card","Debit Card"};
	String selectedPaymentType = null;
	
	/**
	 * Sent as the page field of the detail request; nothing here changes it from 1.
	 */
	int page = 1;
	
	/**
	 * Starts the detail load only when the active network is available and connected, and returns
	 * whether it did; without a network it shows a toast and hides the progress bar right away.
	 */
	private boolean startUserDetailLoad() {
		
		ConnectivityManager connectionManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		
		if(connectionManager.getActiveNetworkInfo()!= null && connectionManager.getActiveNetworkInfo().isAvailable() 
				&& connectionManager.getActiveNetworkInfo().isConnected())
		 {

			final UserDetailTask task = new UserDetailTask();
			task.execute();
			
			// The watchdog blocks its own thread on task.get for up to 20 seconds. A timeout, or
			// any other failure that get reports, cancels the task, which keeps
			// UserDetailTask.onPostExecute from running, so the watchdog must hide the progress
			// bar itself. A task that finishes in time lets get return normally and the watchdog
			// exits silently.
			Thread watchdog = new Thread(){
				
				@Override
				public void run() {
					
					try {
						
						task.get(20000, TimeUnit.MILLISECONDS);
					} catch (Exception e) {
						
						task.cancel(true);
						// Toasts and view changes must happen on the UI thread, hence
						// runOnUiThread from the watchdog thread.
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								
								Toast.makeText(DistributorWalletUpdate.this, "Connection is too slow please try again later", Toast.LENGTH_LONG).show();
								progressBar.setVisibility(View.GONE);
							}
						});
					}
				}
			};
			
			watchdog.start();
			return true;
		 } 
		else {
			
			  Toast.makeText(getApplicationContext(), "Internet Connection Not Present",Toast.LENGTH_LONG).show(); 
			  progressBar.setVisibility(View.GONE);
			  return false;
		}
	}
	
	/**
	 * Mirrors startUserDetailLoad for the update request but touches no progress bar, since
	 * WalletUpdateTask's own dialog covers the wait.
	 */
	private boolean startWalletUpdate() {
		
		boolean updateStarted = false;
		
		ConnectivityManager connectionManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		
		if(connectionManager.getActiveNetworkInfo()!= null && connectionManager.getActiveNetworkInfo().isAvailable() 
				&& connectionManager.getActiveNetworkInfo().isConnected())
		 {

			final WalletUpdateTask task = new WalletUpdateTask();
			task.execute();
			
			// Same 20 second watchdog as the detail load. On timeout the task is cancelled, so its
			// onPostExecute and result dialog do not run, and the watchdog dismisses its progress dialog.
			Thread watchdog = new Thread(){
				
				@Override
				public void run() {
					
					try {
						
						task.get(20000, TimeUnit.MILLISECONDS);
					} catch (Exception e) {
						
						task.cancel(true);
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								
								Toast.makeText(DistributorWalletUpdate.this, "Connection is too slow please try again later", Toast.LENGTH_LONG).show();
								if (progressDialog != null && progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
							}
						});
					}
				}
			};
			
			watchdog.start();
			updateStarted = true;
		 } 
		else {
			
			  Toast.makeText(getApplicationContext(), "Internet Connection Not Present",Toast.LENGTH_LONG).show();
			  updateStarted = false;
		}
		
		return updateStarted;
	}
	
	/**
	 * Reads the whole stream as text and ends every line with a newline, so even a one-line reply
	 * comes back with a trailing newline. A read error stops early and returns what was read so
	 * far; the stream is closed in every case, and the text is also printed to standard output.
	 */
	private static String readStream(InputStream is) {

		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line=null;
        try {
   
	            while ((line = reader.readLine()) != null) {
	
	                sb.append(line+"\n");
	            }
	        } catch (IOException e) {
            
	            e.printStackTrace();
	        }
        finally{
       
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
	 * Posts the wallet update off the UI thread and reports its outcome; it takes no parameters
	 * and returns no result, exchanging everything through the activity's amount, transType,
	 * paymentMode, response and resultMessage fields.
	 */
	class WalletUpdateTask extends AsyncTask<Void, Void, Void>  {

		/**
		 * Runs on a worker thread, so the blocking HTTP call in postWalletUpdate does not stall
		 * the UI.
		 */
		@Override
		protected Void doInBackground(Void... arg0) {
			
			runWalletUpdate();

			return null;
		}

		private Void runWalletUpdate() {
			postWalletUpdate();
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// The dialog is not cancelable, so the user cannot interact with the form until
			// onPostExecute, or the watchdog on a timeout, dismisses it.
			progressDialog = new ProgressDialog(DistributorWalletUpdate.this,ProgressDialog.THEME_HOLO_LIGHT);
			progressDialog.setMessage("Waiting...");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		/**
		 * There are three outcomes. A reply that set resultMessage is shown in a dialog. A failed
		 * request or an unparseable reply leaves response null and shows the slow-connection
		 * toast. A parsed reply whose data is neither "true" nor "false" and whose status has no
		 * "2" shows nothing and leaves the form open.
		 */
		@Override
		protected void onPostExecute(Void result) {
			
			super.onPostExecute(result);

			if (progressDialog != null) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}

			// "response" is shared by both tasks; a failed or unreadable update reply sets it to
			// null. resultMessage is what tells a fresh update result apart from an old one.
			if (response != null && resultMessage != null) {
				
				// Instantiate an AlertDialog.Builder with its constructor
				AlertDialog.Builder builder = new AlertDialog.Builder(DistributorWalletUpdate.this);

				builder.setTitle("Message !");
				builder.setMessage(resultMessage);
				builder.setCancelable(false);

				builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();

                        // OK leads to the agent list, and finish() closes this screen so back does
                        // not return to the completed form.
                        Intent intent = new Intent(DistributorWalletUpdate.this, AgentListingScreen.class);
                        finish();
                        startActivity(intent);
					}
				});

				// Get the AlertDialog from create()
				AlertDialog dialog = builder.create();
				dialog.show();
				
				// Cleared after use so a later reply without a message cannot reopen this dialog
				// with stale text.
				resultMessage = null;
			} else if (response == null) {
				Toast.makeText(DistributorWalletUpdate.this, "Connection is too slow please try again later", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Called on the worker thread. It expects an object with a "record" object holding status,
	 * login_detail, message and data; a missing key or malformed text throws JSONException, which
	 * clears the response field so onPostExecute treats the load as failed.
	 */
	public void parseUserDetailResponse(String response) {

		JSONObject jsonObj;

		String serverStatus = null;
		String message = null;
		String data = null;
		String loginDetail = null;

		try {
			
			jsonObj = new JSONObject(response);

			JSONObject detail = jsonObj.getJSONObject("record");

			serverStatus = detail.getString("status");
			loginDetail = detail.getString("login_detail");
			message = detail.getString("message");

			data = detail.getString("data");

			// These top-level values go to the same preference keys that parseWalletUpdateResponse
			// writes, so whichever reply was parsed last wins.
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("status", serverStatus);
			editor.putString("login_detail", loginDetail);
			editor.putString("order_list_message", message);
			editor.commit();

			// A JSON null data value reads back from getString as the text "null", meaning no
			// child record; the child keys then keep whatever values preferences already held.
			if (!data.equals("null")) {
				
				// data holds the nested object as text, so it is parsed a second time to reach
				// request_data.
				JSONObject dataDetail = new JSONObject(data);
				
				JSONObject child = dataDetail.getJSONObject("request_data");

				String id = child.getString("id");
				String name = child.getString("name");
				String mobile = child.getString("mobile");
				// The email, type and status values are discarded, but a missing key still throws
				// and stops the child fields from being saved.
				child.getString("email");
				child.getString("type");
				child.getString("status");
				String balance = child.getString("balance");
				
				editor.putString("id_of_child", id);
				editor.putString("name_of_child", name);
				editor.putString("mob_num_of_child", mobile);
				editor.putString("balnc_of_child", balance);
				editor.commit();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// this.response names the field, because the parameter of the same name shadows it.
			this.response = null;
		}
	}
	
	/**
	 * Loads the child's details in the background and shows them; results travel through the
	 * response field and SharedPreferences rather than the task's result type.
	 */
	class UserDetailTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... params) {
			
			fetchUserDetail();
			
			return null;
		}

		private Void fetchUserDetail() {
			
			requestUserDetails();
			
			return null;
		}

		/**
		 * Shown before the request starts; onPostExecute or the watchdog hides it again.
		 */
		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
			
			progressBar.setVisibility(android.view.View.VISIBLE);
		}

		/**
		 * The detail layout is revealed even when the load failed, in which case the text views
		 * are left unchanged.
		 */
		@Override
		protected void onPostExecute(Void result) {
			
			super.onPostExecute(result);
			
			if(progressBar.getVisibility() == android.view.View.VISIBLE) {
				progressBar.setVisibility(android.view.View.GONE);
			}
			
			if(childDetailLayout.getVisibility() == android.view.View.GONE) {
				childDetailLayout.setVisibility(android.view.View.VISIBLE);
			}
			
			// onPostExecute already runs on the UI thread, so runOnUiThread executes this Runnable
			// immediately rather than deferring it.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (response != null) {
						
						SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(DistributorWalletUpdate.this);
						// A non-null response here means parseUserDetailResponse did not throw, so
						// the status key it reads was just written.
						String message = preference.getString("order_list_message", null);
								
					    String statusForDetail = preference.getString("status", null);
					    
					    String childId = preference.getString("id_of_child", null);
					    String childName = preference.getString("name_of_child", null);
					    String childMobile = preference.getString("mob_num_of_child", null);
					    String childBalance = preference.getString("balnc_of_child", null);
						    
					    // Status is matched by substring: "2" toasts the server message, "1" fills
					    // the views, and a status such as "12" would do both.
					    if (statusForDetail.contains("2") && (message != null && !message.equals(""))) {
								Toast.makeText(getApplicationContext(), "stat 2 : " + message,Toast.LENGTH_LONG).show();
							}
							
							if (statusForDetail.contains("1")) {
								
								// With no child id stored, the server message is toasted instead
								// of filling the views.
								if(childId != null) {
									
									if(childName != null) {
										nameText.setText(childName);
									}
									
									if(childMobile != null) {
										mobileText.setText(childMobile);
									}
									
									if(childBalance != null) {
										balanceText.setText(childBalance);
									}
								} else {
									
									Toast.makeText(getApplicationContext(), "stat 1 : " + message,Toast.LENGTH_LONG).show();
								}
							}
					  } else {
						  Toast.makeText(DistributorWalletUpdate.this, "Connection is too slow please try again later", Toast.LENGTH_LONG).show();
					  }
				}
			});
		}
	}
	
	/**
	 * Runs on the worker thread and blocks on the HTTP call. It sends the session tokens, user and
	 * child identifiers and page as form fields with type getUserDetail, then hands the raw reply
	 * to parseUserDetailResponse.
	 */
	public void requestUserDetails() {

		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost("https://rc.example/android_app/app.php");

		try {

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("type", "getUserDetail"));
			nameValuePairs.add(new BasicNameValuePair("token1", token1));
			nameValuePairs.add(new BasicNameValuePair("token2", token2));
			nameValuePairs.add(new BasicNameValuePair("userid", userId));
			nameValuePairs.add(new BasicNameValuePair("page", String.valueOf(page)));
			nameValuePairs.add(new BasicNameValuePair("nid", deviceToken));
			nameValuePairs.add(new BasicNameValuePair("push_notification", "1"));
			nameValuePairs.add(new BasicNameValuePair("usertype", userType));
			nameValuePairs.add(new BasicNameValuePair("childtype", childType));
			nameValuePairs.add(new BasicNameValuePair("childuserid",childUserId));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// Execute HTTP Post Request
			HttpResponse httpResponse = httpclient.execute(httppost);
			
			HttpEntity responseEntity = httpResponse.getEntity();
			if (responseEntity != null) {
				
				// Network and protocol errors are swallowed, which leaves "response" unchanged. On
				// the first load it stays null, and onPostExecute then shows the slow-connection toast.
				response = readStream(responseEntity.getContent());
				parseUserDetailResponse(response);
			}
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}
	}
	
	/**
	 * Decides which text, if any, the result dialog shows. A data value of "true" or "false"
	 * selects the message, and so does a status containing "2". For example, data "true" with
	 * status "1" shows the message, while data "null" with status "1" leaves resultMessage null
	 * and no dialog appears.
	 */
	public void parseWalletUpdateResponse(String response) {

		JSONObject jsonObj;

		String serverStatus = null;
		String message = null;
		String data = null;
		String loginDetail = null;

		try {
			jsonObj = new JSONObject(response);

			JSONObject detail = jsonObj.getJSONObject("record");

			serverStatus = detail.getString("status");
			loginDetail = detail.getString("login_detail");
			message = detail.getString("message");

			data = detail.getString("data");

			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("status", serverStatus);
			editor.putString("login_detail", loginDetail);
			editor.putString("order_list_message", message);
			editor.commit();
			
			if(data != null) {
				
				if(data.equals("true")) {
					
					if(message != null) {
						resultMessage = message;
					}
				} else if(data.equals("false")) {
					
					if(message != null) {
						resultMessage = message;
					}
				}
			}
			
			if(serverStatus.contains("2")){
				if(message != null){
					resultMessage = message;
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			// Clearing the field makes WalletUpdateTask.onPostExecute show the slow-connection
			// toast instead of a dialog.
			this.response = null;
		}
	}
	
	/**
	 * Runs on the worker thread and reads amount, transType and paymentMode, which the submit
	 * listener set before starting the task.
	 */
	public void postWalletUpdate() {

		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost("https://rc.example/android_app/app.php");
		
		// The server receives the payment mode prefixed to the user's note. For example, Credit
		// Card with the note "cash" sends "credit cash", and an empty note gives "credit ".
		String comments = paymentMode + " " + commentsEdit.getText().toString();

		try {

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("type", "update_wallet"));
			nameValuePairs.add(new BasicNameValuePair("token1", token1));
			nameValuePairs.add(new BasicNameValuePair("token2", token2));
			nameValuePairs.add(new BasicNameValuePair("userid", userId));
			nameValuePairs.add(new BasicNameValuePair("nid", deviceToken));
			nameValuePairs.add(new BasicNameValuePair("push_notification", "1"));
			nameValuePairs.add(new BasicNameValuePair("usertype", userType));
			nameValuePairs.add(new BasicNameValuePair("childtype", childType));
			nameValuePairs.add(new BasicNameValuePair("childuserid",childUserId));
			nameValuePairs.add(new BasicNameValuePair("trans_type", transType));
			nameValuePairs.add(new BasicNameValuePair("amount", amount));
			nameValuePairs.add(new BasicNameValuePair("comments", comments));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// Execute HTTP Post Request
			HttpResponse httpResponse = httpclient.execute(httppost);
			
			HttpEntity responseEntity = httpResponse.getEntity();
			if (responseEntity != null) {
				
				response = readStream(responseEntity.getContent());
				parseWalletUpdateResponse(response);
			}
		} catch (ClientProtocolException e) {
			// Unlike the detail request, a network error clears response here, so a stale value
			// left by the detail load cannot stop onPostExecute from showing the slow-connection
			// toast.
			response = null;
		} catch (IOException e) {
			response = null;
		}
	}

	/**
	 * super finishes this activity, and AgentListingScreen is then started explicitly so back
	 * lands on the agent list; the on-screen back button routes here too.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		Intent i = new Intent(DistributorWalletUpdate.this, AgentListingScreen.class);
		startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature request that follows must come before setContentView, which Android
		// enforces by throwing.
		super.onCreate(savedInstanceState);

		//request the action bar feature
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		
		getSupportActionBar().hide();
		setContentView(R.layout.activity_distributor_wallet_update);
		
		analytics = com.google.firebase.analytics.FirebaseAnalytics.getInstance(this);
		FirebaseCrash.log("DistributorWalletUpdate");
		
		//get java object from resource id created in xml
		paymentTypeSpinner = (Spinner) findViewById(R.id.payment_type_spinner);
		amountEdit = (EditText) findViewById(R.id.amount_edt);
		commentsEdit = (EditText) findViewById(R.id.comments_edt);
		updateLayout = (LinearLayout) findViewById(R.id.update_layout);
		progressBar = (ProgressBar) findViewById(R.id.progressBar_wallet_update);
		childDetailLayout = (LinearLayout) findViewById(R.id.child_detail_wlt_update);
		
		walletTitleText = (TextView) findViewById(R.id.textView_wallet_update);
		nameText = (TextView) findViewById(R.id.name_txtview);
		mobileText = (TextView) findViewById(R.id.mob_num_txtview);
		balanceText = (TextView) findViewById(R.id.ruppee_txtview);
		updateButtonText = (TextView) findViewById(R.id.update_btn_tv);
		
		backButton = (Button) findViewById(R.id.back_button_wallet_update);
		
		regularTypeface = Typeface.createFromAsset(getAssets(), "ptsans.ttf");
		boldTypeface = Typeface.createFromAsset(getAssets(), "ptsans_bold.ttf");
		
		walletTitleText.setTypeface(boldTypeface);
		nameText.setTypeface(regularTypeface);
		mobileText.setTypeface(regularTypeface);
		balanceText.setTypeface(regularTypeface);
		amountEdit.setTypeface(regularTypeface);
		commentsEdit.setTypeface(regularTypeface);
		updateButtonText.setTypeface(boldTypeface);
		
		Intent intent = getIntent();
        status = intent.getStringExtra("status");
        mobile = intent.getStringExtra("mobile");
        // The child id and type from the launching Intent are sent with every request; if the
        // extras are absent they stay null.
        childUserId = intent.getStringExtra("childuseridget");
        childType = intent.getStringExtra("childtypeget");
        
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		deviceToken = settings.getString("deviceToken", null);
		token1 = settings.getString("token1", null);
		token2 = settings.getString("token2", null);
		userId = settings.getString("userid", null);
		balance = settings.getString("balance", null);
		userType = settings.getString("usertype", null);
		
		// Without both session tokens no detail request is sent and the child views are not
		// filled.
		if(token1 != null && token2 != null) {
			startUserDetailLoad();
		}
		
		paymentTypeSpinner.setOnItemSelectedListener(this);
		
		ArrayAdapter<String> paymentAdapter = new ArrayAdapter<String>(DistributorWalletUpdate.this, R.layout.spinner_layout, paymentTypes);
			   
		paymentAdapter.setDropDownViewResource(R.layout.spinner_layout);
		    	
		paymentTypeSpinner.setAdapter(paymentAdapter);
				
		// The whole update layout acts as the submit control.
		updateLayout.setOnClickListener(submitListener);
		
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				onBackPressed();
			}
		});
	}
	
	/**
	 * Validates the form and starts the update. The outer check needs a chosen card type and a
	 * non-empty amount, while the note may be empty because getText().toString() never yields
	 * null. A failing outer check shows the all-fields toast.
	 */
	private View.OnClickListener submitListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			String amount = amountEdit.getText().toString();
			String comments = commentsEdit.getText().toString();
			
			if((selectedPaymentType != null) && (amount != null && amount.length() != 0) && comments != null) {
				
				if(selectedPaymentType != null) {
					
					// matches is a regular-expression test, but these names contain no special
					// characters, so it behaves as an exact comparison; selectedPaymentType can
					// only hold one of the two card names.
					if(selectedPaymentType.matches("Credit Card")) {
						transType = "3";
						paymentMode = "credit";
					}
					
					if(selectedPaymentType.matches("Debit Card")) {
						transType = "4";
						paymentMode = "debit";
					}
					
					if(amount != null && amount.length() != 0) {
						
						// The local amount shadows the field, so it is copied explicitly for
						// postWalletUpdate to read on the worker thread.
						DistributorWalletUpdate.this.amount = amount;
						
						startWalletUpdate();
					} else {
						
						Toast.makeText(DistributorWalletUpdate.this, "Please Fill Amount !!",
								Toast.LENGTH_LONG).show();
					}
					
				} else {
					
					Toast.makeText(DistributorWalletUpdate.this, "Please Select Payment Type !!",
							Toast.LENGTH_LONG).show();
				}
			} else {
				
				Toast.makeText(DistributorWalletUpdate.this, "All fields are mandatory !!",
						Toast.LENGTH_LONG).show();
			}
		}
	};

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		
		// The Spinner also reports its initial placeholder selection; skipping position 0 keeps
		// that from counting as a choice, and picking the placeholder later keeps the previous
		// card type.
		if(position > 0) {
			selectedPaymentType = paymentTypes[position];
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
}
