/*
 * Fetches details for the child user named in the launching intent and fills the name, mobile and
 * balance views. onCreate gathers the intent extras and the stored tokens, and only when both
 * tokens exist does startChildDetailLoad run ChildDetailTask under a 20 second watchdog thread. On
 * the worker thread sendChildDetailRequest posts a getUserDetail form and handleResponse parses
 * the reply. handleResponse stores status, login_detail and message under shared keys and appends
 * the rows to list and array fields. onPostExecute then reads the keys and arrays on the main
 * thread, with the response field marking whether any body arrived.
 */
package com.tellaza.app.distributor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the detail of the child user picked on AgentListingScreen (extras childuseridget and
 * childtypeget), keeps each row's fields in parallel lists and arrays and shows the first row.
 * As on the password screen, status and message reach the UI through shared preferences.
 */
public class ChildDetail extends AppCompatActivity {

	ProgressBar progressBar;
	JSONArray requestData;
	/**
	 * Never changed in this class, so every request asks for page "1".
	 */
	int page = 1;
	/**
	 * Written on the worker thread and read in onPostExecute on the main thread; it stays null
	 * until a reply body has been read.
	 */
	String deviceToken,response,token1, token2, userId, userType;
	String balance;
	String childUserId, childType,intentStatus,intentMobile;
	/**
	 * Nothing clears these lists, so each parsed row is appended after any earlier ones; index i
	 * in every list refers to the same row.
	 */
	ArrayList<String> ids = new ArrayList<String>();
	ArrayList<String> names = new ArrayList<String>();
	ArrayList<String> mobiles = new ArrayList<String>();
	ArrayList<String> emails = new ArrayList<String>();
	ArrayList<String> types = new ArrayList<String>();
	ArrayList<String> statuses = new ArrayList<String>();
	ArrayList<String> balances = new ArrayList<String>();
	/**
	 * These arrays stay null until the first complete row is read, and onPostExecute relies on
	 * idArray being null to detect that no row arrived.
	 */
	String[] idArray,nameArray,mobileArray,emailArray,typeArray,statusArray,balanceArray;
	private com.google.firebase.analytics.FirebaseAnalytics analytics;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		getSupportActionBar().hide();
		setContentView(R.layout.activity_child_detail);
		analytics = com.google.firebase.analytics.FirebaseAnalytics.getInstance(this);
		FirebaseCrash.log("ChildDetail");
		progressBar = (ProgressBar)findViewById(R.id.progress_child_detail);
		Intent intent = getIntent();
		intentStatus = intent.getStringExtra("status");
		intentMobile = intent.getStringExtra("mobile");
		childUserId = intent.getStringExtra("childuseridget");
		childType = intent.getStringExtra("childtypeget");
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        deviceToken = sharedPreferences.getString("deviceToken", null);
        token1 = sharedPreferences.getString("token1", null);
        token2  = sharedPreferences.getString("token2", null);
        userId = sharedPreferences.getString("userid", null);
        balance =  sharedPreferences.getString("balance", null);
        userType =sharedPreferences.getString("usertype", null);
		// When either token is missing no request is made and the layout stays as inflated.
		if(token1 == null || token2 == null){
			
			
		}
		else{
			startChildDetailLoad();
		}
	}

	 /**
	  * Joins the body's lines with "\n" after each, using the platform default charset. A read
	  * error is printed and the text read so far is returned, and the stream is always closed.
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
	 /**
	  * Checks the active network, then runs the task and a helper thread that waits up to 20000
	  * ms. A timeout or task exception cancels the task, hides the bar and shows the
	  * slow-connection toast, and false is returned only when no network is present.
	  */
	 private boolean startChildDetailLoad() {
			    
			    boolean result = true;

			    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

			    if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable()
			        && cm.getActiveNetworkInfo().isConnected()) {
			           final ChildDetailTask task = new ChildDetailTask();
			           task.execute();
			           Thread thread = new Thread()
	                   {
			                    @Override
			                    public void run() {
			                      try {
			                        // Waiting here keeps the main thread free. Cancelling makes
			                        // AsyncTask skip onPostExecute, so only this toast appears on
			                        // timeout.
			                        task.get(20000, TimeUnit.MILLISECONDS);
			                      } catch (Exception e) {
			                        task.cancel(true);
			                        runOnUiThread(new Runnable() {

			                          @Override
			                          public void run() {
			                            Toast.makeText(ChildDetail.this, "Connection is too slow please try again later", Toast.LENGTH_LONG).show();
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
			      // The bar was never shown on this path, because the task was not executed.
			      progressBar.setVisibility(View.GONE);
			    }
			    return result;
	  }
		 /**
		  * Inner task so it can reach the activity's fields and views; its outcome travels through
		  * response, shared preferences and the arrays instead of a return value.
		  */
		 class ChildDetailTask extends AsyncTask<Void, Void, Void>{

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			protected Void doInBackground(Void... params) {
				// This is a blocking network call, so it runs here on the worker thread.
				sendChildDetailRequest();
				return null;
			}
			@SuppressWarnings("deprecation")
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				if(progressBar.getVisibility() == View.VISIBLE){
					progressBar.setVisibility(View.GONE);
				}
				runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// The keys are written only after record, status, login_detail, message and
					// data all parse. After a failed parse, response is still non-null and these
					// reads return whatever earlier writes left.
					if(response != null){
						SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ChildDetail.this);
						String message = sharedPreferences.getString("order_list_message", null);
				        String status = sharedPreferences.getString("status", null);
				        // contains matches substrings. A status with "2" toasts a non-empty
				        // message, and a status with "1" toasts the message when no row was parsed
				        // or shows the first row otherwise. A status such as "12" runs both
				        // checks.
				        if(status.contains("2")){
				        	if(message != null && !message.equals("")){
				        		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
					       }
				        }
				        if(status.contains("1")){
				        	// idArray is null when request_data was empty or its first row lacked
				        	// a key, since the arrays are assigned only after a whole row is read.
				        	if(idArray == null){
				        		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
				        	} else {
				        		// Shown as DistributorWalletUpdate shows its child.
				        		((TextView) findViewById(R.id.name_txtview)).setText(nameArray[0]);
				        		((TextView) findViewById(R.id.mob_num_txtview)).setText(mobileArray[0]);
				        		((TextView) findViewById(R.id.ruppee_txtview)).setText(balanceArray[0]);
				        		// The wallet-update view is made visible only once the first row's
				        		// values are on screen.
				        		findViewById(R.id.child_detail_wlt_update).setVisibility(View.VISIBLE);
				        	}
				        }
						
					}
					else{
						Toast.makeText(ChildDetail.this, "Connection is too slow please try again later", Toast.LENGTH_LONG).show();
					}
				}
			});
		        
		}
			
	}
		 @SuppressWarnings("deprecation")
		public void handleResponse(String response)
		 {
			 // A missing record, status, login_detail, message or data key throws before the
			 // editor is used, so nothing is stored. The catch only prints, so the response field
			 // keeps the raw body.
			 try{
					JSONObject myjson = new JSONObject(response);
					JSONObject jsonObject = myjson.getJSONObject("record");
					String status = jsonObject.getString("status");
					// Android's getString turns a nested object into its JSON text, so
					// login_detail is stored as a string.
					String loginDetail = jsonObject.getString("login_detail");
					String message = jsonObject.getString("message");
					String data = jsonObject.getString("data");
					SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ChildDetail.this);
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putString("status", status);
					editor.putString("login_detail", loginDetail);
					editor.putString("order_list_message", message);
					editor.commit();
					if(data != null){
						// data is read as a string holding JSON and parsed again to reach
						// request_data.
						JSONObject jsonData = new JSONObject(data);
						requestData= jsonData.getJSONArray("request_data");
						if(requestData != null){
							// Each row must carry all seven keys. If rows 0 and 1 are complete and
							// row 2 lacks email, the loop stops with two entries in every list and
							// array, because the adds come only after all seven reads succeed.
							for(int i = 0; i < requestData.length(); i++){
								JSONObject requestObject = requestData.getJSONObject(i);
								String id = requestObject.getString("id");
								String name = requestObject.getString("name");
								String mobile = requestObject.getString("mobile");
								String email = requestObject.getString("email");
								String type = requestObject.getString("type");
								String rowStatus = requestObject.getString("status");
								String balance = requestObject.getString("balance");
								ids.add(id);
								names.add(name);
								mobiles.add(mobile);
								emails.add(email);
								types.add(type);
						        statuses.add(rowStatus);
						        balances.add(balance);
						        // Rebuilding every array after each complete row keeps the arrays
						        // equal to the lists, so a later failing row still leaves the
						        // earlier rows usable.
						        idArray = ids.toArray(new String[ids.size()]);
						        nameArray = names.toArray(new String[names.size()]);
						        mobileArray = mobiles.toArray(new String[mobiles.size()]);
						        emailArray = emails.toArray(new String[emails.size()]);
						        typeArray = types.toArray(new String[types.size()]);
						        statusArray = statuses.toArray(new String[statuses.size()]);
						        balanceArray = balances.toArray(new String[balances.size()]);
								
						}
				}
					
		}
		}
		catch(JSONException je){
			je.printStackTrace();
		}
			 
		 }
		 
		 public void sendChildDetailRequest(){
				HttpClient httpClient = new DefaultHttpClient();
				// Every user type uses the same script here, while the password screen picks its
				// script by user type.
				HttpPost post = new HttpPost("https://rc.backend.example/android_app/app_main.php");
			    try{
			    		List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>();
						nameValuePairList.add(new BasicNameValuePair("type", "getUserDetail"));
						nameValuePairList.add(new BasicNameValuePair("token1", token1));
						nameValuePairList.add(new BasicNameValuePair("token2", token2));
						nameValuePairList.add(new BasicNameValuePair("userid", userId));
						nameValuePairList.add(new BasicNameValuePair("page", String.valueOf(page)));
						nameValuePairList.add(new BasicNameValuePair("nid", deviceToken));
						nameValuePairList.add(new BasicNameValuePair("push_notification", "1"));
						nameValuePairList.add(new BasicNameValuePair("usertype", userType));
						// Both values come from intent extras and are null if the launcher did not
						// supply them.
						nameValuePairList.add(new BasicNameValuePair("childtype", childType));
						nameValuePairList.add(new BasicNameValuePair("childuserid", childUserId));
						post.setEntity(new UrlEncodedFormEntity(nameValuePairList));
						
						HttpResponse httpResponse = httpClient.execute(post);
						HttpEntity responseEntity = httpResponse.getEntity();
						if(responseEntity!=null){
							// Errors are swallowed, so response keeps its previous value, which is
							// null on the first load, and onPostExecute then shows the slow-connection
							// toast.
							response = readStream(responseEntity.getContent());
							// handleResponse runs on this worker thread and commits before
							// onPostExecute reads the keys on the main thread.
							handleResponse(response);
						}
			    }
				catch(ClientProtocolException cpe){
						
				}catch(IOException ioe){
					
				}
			
}
}
