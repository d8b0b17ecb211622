/*
 * Lets a user either pick one of their saved beneficiary accounts and send it to the server before
 * moving on to the amount screen, or register a new bank account through a form dialog that has an
 * optional bank, state, city and branch picker for the IFSC code. Every server call runs in an
 * AsyncTask. Its background step posts a form, parses the JSON "record" object and writes the
 * message and results into the default SharedPreferences, and its onPostExecute reads those
 * preferences back to decide what to show. The tasks chain together: opening the form loads bank
 * names, which lets an IFSC lookup start. The picker loads states, then cities, then branches.
 * Registering an account then fetches the beneficiary list and restarts the screen on success. All
 * tasks share the responseBody field, where null means the request or its parsing failed, and the
 * blocking tasks share one progressDialog field.
 */
package com.tellaza.app;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.analytics.FirebaseAnalytics;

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
 * All form state lives in plain instance fields that listeners, dialogs and the inner AsyncTasks
 * read and overwrite. Any field can therefore hold a value left by an earlier request or an
 * earlier dialog.
 */
public class AddBank extends Activity
{
	/**
	 * Filled in step with beneficiaryAliasList, one entry per stored beneficiary object. The alias
	 * list is the one the account spinner shows.
	 */
	ArrayList <BeneficiaryAlias> beneficiaryList;
	ArrayList <String> beneficiaryAliasList;
	/**
	 * Lists for the IFSC picker. bankNameList is refilled in place, so adapters built on it see
	 * the new contents. branchNameList and branchIfscList must keep the same length and order,
	 * because one spinner position indexes both.
	 */
	ArrayList <String> bankNameList, stateNameList, cityNameList, branchNameList, branchIfscList;
	Dialog bankDetailDialog, ifscDialog;
	Typeface boldTypeface;
	RelativeLayout addBankLayout;
	Button addBankSubmitButton, backButton, ifscLookupButton, ifscSubmitButton, ifscBackButton;
	EditText recipientNameField, accountNumberField, mobileNumberField, ifscCodeField, confirmAccountField;
	Spinner bankSpinner, detailBankSpinner, ifscBankSpinner, ifscStateSpinner, ifscCitySpinner, ifscBranchSpinner;
	TextView selectAccountText, recipientText, ifscHeaderText, webViewText, browserText;
	ProgressBar stateProgressBar, cityProgressBar, branchProgressBar, ifscProgressBar;
	RelativeLayout noBankAccountLayout;
	
	/**
	 * selectedBankName is set by the form's bank spinner or by the picker's bank spinner.
	 * Dismissing the picker sets it, and the state, city and branch selections, back to null.
	 */
	String selectedBankName, selectedState, selectedCity, selectedBranch, savedBeneficiaryDetails;
	/**
	 * responseBody is one result slot shared by every task. A failed request or a JSON parse error
	 * sets it to null, and each onResult takes null as the cue to show the slow-connection
	 * message.
	 */
	String responseBody, token1, token2, userId, customerId,beneficiaryId,  beneficiaryAccountName, beneficiaryDetailsJson;
	String beneficiaryName, beneficiaryAccount, beneficiaryIfsc, beneficiaryMobile, refundBankDetails, registrationStatus, maxTransfer;
	String deviceToken, noticeText, noticeLink, loginStatus, bankNamesJson, stateNamesJson, selectedAccount;
	/**
	 * ifscDialogOpenFlag is "1" only between opening the picker and the first bank-spinner
	 * selection event.
	 */
	String selectedBranchIfsc, currentBranchIfsc, lookedUpIfsc, lastSelectionFlag= "0", ifscDialogOpenFlag= "0";
	/**
	 * A scratch array that every parser overwrites; no parser keeps the array once it returns.
	 */
	JSONArray parsedJsonArray;
	/**
	 * Each blocking task replaces this dialog in onPreExecute and dismisses it in onResult. The
	 * timeout watcher dismisses it when the add-beneficiary task is cancelled.
	 */
	ProgressDialog progressDialog;
	/**
	 * The last position chosen in the form's bank spinner. showIfscDialog uses it to preselect the
	 * same bank, which works because both spinners are built over bankNameList.
	 */
	int selectedSpinnerPosition;
	private FirebaseAnalytics analyticsInstance;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Must run before setContentView; Android refuses to change window features once content
		// has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_bank);
        analyticsInstance = FirebaseAnalytics.getInstance(this);
        //===========crash report code=========================//
        FirebaseCrash.log("Add Bank");
        //===========screen mapping=============================//
        addBankLayout = (RelativeLayout)findViewById(R.id.add_bank_button);
    	backButton = (Button)findViewById(R.id.back_button_add_bank);
    	addBankSubmitButton = (Button)findViewById(R.id.add_bank_submit_button);
    	bankSpinner = (Spinner) findViewById(R.id.add_bank_spinner);
    	noBankAccountLayout = (RelativeLayout)findViewById(R.id.no_bank_account_layout);
    	webViewText = (TextView)findViewById(R.id.webview_textView);
    	browserText = (TextView)findViewById(R.id.browser_textView);

    	selectAccountText = (TextView)findViewById(R.id.select_account_textView);
    	// Loaded once here and reused for the headers of the form dialog and the IFSC picker.
    	boldTypeface = Typeface.createFromAsset(getAssets(), "ptsans_bold.ttf");
    	selectAccountText.setTypeface(boldTypeface);
    	
    	beneficiaryList = new ArrayList<BeneficiaryAlias>();
    	beneficiaryAliasList = new ArrayList<String>();
    	
    	bankNameList = new ArrayList<String>(); 
    	stateNameList = new ArrayList<String>();
    	cityNameList = new ArrayList<String>();
    	branchNameList = new ArrayList<String>(); 
    	branchIfscList = new ArrayList<String>();
    	
    	// Tokens, ids and the notice settings are read once per activity instance. Every request
    	// below sends token1, token2, userid and the device token taken from here.
    	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    	customerId = sharedPreferences.getString("CustomerID",  null);
    	token1 = sharedPreferences.getString("token1", null);
    	token2 = sharedPreferences.getString("token2", null);
    	userId = sharedPreferences.getString("userid", null);
    	deviceToken = sharedPreferences.getString("deviceToken", null);
    	noticeText = sharedPreferences.getString("text", null);
    	noticeLink = sharedPreferences.getString("link", null);
    	loginStatus = sharedPreferences.getString("Status",  null);
    	beneficiaryMobile = sharedPreferences.getString("BeneficiaryMobileNumber",  null);
    	
    	// Only the "Click Here" phrase is coloured differently; the whole TextView is clickable.
    	browserText.setText(Html.fromHtml("<font color='#000000'>To Increase Month Limit</font> "+"<font color='#ff506d'>Click Here</font>"+ " <font color='#000000'>to Register KYC For this Consumer</font> "));
    	browserText.setOnClickListener(new View.OnClickListener() 
    	{
			
			@Override
			public void onClick(View v)
			{
				// beneficiaryMobile is read when the click happens, so it shows any value that
				// parseBeneficiaryResponse wrote into the field after creation.
				Intent intentPage = new Intent(Intent.ACTION_VIEW,Uri.parse("http://api.service.example/android_app/kyc_app.php?mobile_number="+beneficiaryMobile));
				startActivity(intentPage);
			}
		});
    	
    	
    	// Status "1" opens the notice link inside WebViewActivity through the "link" extra. Status
    	// "2" hands the link to an external ACTION_VIEW viewer. Any other status blanks the text,
    	// and a null status leaves the layout's default.
    	if(loginStatus!=null)
    	{
    		if(loginStatus.equals("1"))
        	{
        		if(noticeText!=null)
                {
        			webViewText.setText(noticeText);
                	webViewText.setVisibility(View.VISIBLE);
                	webViewText.setOnClickListener(new View.OnClickListener()
             		{
     					@Override
     					public void onClick(View v)
     					{
     						// A notice without a stored link shows its text but does nothing when
     						// tapped.
     						if(noticeLink!=null)
     						{
     							Intent intent = new Intent(AddBank.this,WebViewActivity.class);
     							intent.putExtra("link",noticeLink);
     							startActivity(intent);
     						}
     					}
             		});
                }
        	}
        	else if(loginStatus.equals("2"))
        	{
        		if(noticeText!=null)
                {
                	webViewText.setText(noticeText);
                	webViewText.setVisibility(View.VISIBLE);
                	webViewText.setOnClickListener(new View.OnClickListener() 
             		{
     					
     					@Override
     					public void onClick(View v)
     					{
     						if(noticeLink!=null)
     						{
     							Intent intentPage = new Intent(Intent.ACTION_VIEW,Uri.parse(noticeLink));
     							startActivity(intentPage);
     						}
     					}
             		});
                }
        	}
        	else
        	{
        		webViewText.setText("");
        	}
    	}
    	
    	
  
    	// The stored value is expected to be a JSON array of objects, each holding
    	// BeneficiaryAccountAlias and BeneficiaryID. A null or empty value hides the account
    	// spinner and shows the no-account layout instead.
    	savedBeneficiaryDetails = sharedPreferences.getString("beneficiary_details", null);
    	if(savedBeneficiaryDetails!=null)
        {
    		if(!savedBeneficiaryDetails.equals(""))
            {
                 
                try
                 {
                	 // If the parse fails partway, the entries added before the failure stay in
                	 // both lists and the spinner remains visible.
                	 parsedJsonArray = new JSONArray(savedBeneficiaryDetails);
                	 for(int i=0;i<parsedJsonArray.length();i++)
                     {
        		 		JSONObject jsonObject = parsedJsonArray.getJSONObject(i);
                 		BeneficiaryAlias beneficiaryAlias = new BeneficiaryAlias();
                 		String beneficiaryAcName = jsonObject.getString("BeneficiaryAccountAlias");
                 		// The value is thrown away, but getString throws when the key is missing,
                 		// so an entry without BeneficiaryID ends the loop through the catch below.
                 		jsonObject.getString("BeneficiaryID");
                 		beneficiaryAlias.setAlias(beneficiaryAcName);
                 		beneficiaryList.add(beneficiaryAlias);
                 		beneficiaryAliasList.add(beneficiaryAcName);
                     }
                 }
                 catch (JSONException e)
                 {
                     e.printStackTrace();
                 }
    		}
            else
            {
            	bankSpinner.setVisibility(View.GONE);
            	noBankAccountLayout.setVisibility(View.VISIBLE);
            }
        }
        else
        {
        	bankSpinner.setVisibility(View.GONE);
        	noBankAccountLayout.setVisibility(View.VISIBLE);
        }
    	// The list was created above, so this branch always runs and the adapter is set even when
    	// the spinner is hidden.
    	if(beneficiaryAliasList!=null)
    	{	
    		bankSpinner.setAdapter(
        		    new ArrayAdapter<String>(
        		        getApplicationContext(), 
        		        R.layout.spinner_item, 
        		        R.id.txt, 
        		        beneficiaryAliasList
        		    )
        		);
    		bankSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    		{

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,int position, long id)
				{
					// Both fields get the same alias. beneficiaryAccountName is what
					// sendAddBeneficiary posts, and selectedAccount is what startAddBeneficiary
					// checks. The spinner reports position 0 when it is first laid out, so a
					// non-empty list selects its first alias without a tap.
					beneficiaryAccountName = beneficiaryAliasList.get(position);
					selectedAccount = beneficiaryAliasList.get(position);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) 
				{
					
				}
			});
    	}
		// Closes this screen; nothing posted earlier is undone.
		backButton.setOnClickListener(new View.OnClickListener() 
     	{	
 		
 			@Override
 			public void onClick(View v) 
 			{
 				finish();
 			}
 		});
        // The add-bank row opens the registration form, and the submit button continues with the
        // selected saved account.
        addBankLayout.setOnClickListener(openBankDetailListener);
        addBankSubmitButton.setOnClickListener(submitBankListener);

	}
	
	private View.OnClickListener openBankDetailListener = new View.OnClickListener()
	{
		
		@Override
		public void onClick(View v) 
		{

			// The dialog must exist before BankLoadTask finishes, because that task's result is
			// bound to detailBankSpinner, which only showBankDetailDialog creates.
			showBankDetailDialog();
			new BankLoadTask().execute();
			
		}
	};
	private View.OnClickListener submitBankListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v) 
		{
			startAddBeneficiary();
		}
		
	};
	/**
	 * Returns true whenever an account is selected, even when only the placeholder error is shown.
	 * Returns false when there is no network or no account. The return value is not used by its
	 * caller.
	 */
	private boolean startAddBeneficiary()
	{
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// All three checks use the active network; a missing network goes straight to the
		// "Internet Connection Not Present" message.
		if (connMgr.getActiveNetworkInfo() != null && connMgr.getActiveNetworkInfo().isAvailable() && connMgr.getActiveNetworkInfo().isConnected())
		{
			if(selectedAccount!=null)
			{
				// This string is the placeholder entry, so a selection equal to it means no real
				// account has been chosen.
				if(selectedAccount.equals("Select Bank Account"))
				{
					showMessageDialog("Please Select Bank");
				}
				else
				{
					// The task must be started before the watcher thread calls get on it, or the
					// wait would have nothing to wait for.
					final AddBeneficiaryTask task = new AddBeneficiaryTask();
					task.execute();
					// Cancels the request when it takes longer than 20 seconds
					Thread thr = new Thread()
					{
					    @Override
					    public void run()
					    {
					    try
					        {
					            // get blocks only the watcher thread, never the UI. A 20-second
					            // timeout, an interruption, or an exception thrown by the
					            // background work all land in the catch below.
					            task.get(20000, TimeUnit.MILLISECONDS);
					        }
					        catch (Exception ex)
					        {

					            // cancel(true) interrupts the background request. A cancelled
					            // AsyncTask skips onPostExecute, so the dismissal below is the
					            // only one the progress dialog gets on this path.
					            task.cancel(true);
					            // The watcher is not the main thread, so dialog work has to be
					            // posted back to the UI thread.
					            runOnUiThread(new Runnable()
					            {
									
									@Override
									public void run()
									{
										// Checked first because the dialog may already be gone,
										// for example if the task finished just as the timeout ran
										// out.
										if(progressDialog.isShowing())
							    		{
							    			progressDialog.dismiss();
							    		}
										showMessageDialog("Connection is too slow. Please try again later");
									}
								});
					        }
					    }
					};
					thr.start(); 	
				}
				// Reached both after starting the task and after showing the "Please Select Bank"
				// message.
				return true;
			}
			else
			{
				showMessageDialog("Please add bank");
			}
			
		}
		else
		{
			showMessageDialog("Internet Connection Not Present");
		}
		return false;
	}
	/**
	 * Reads the whole body line by line and returns it, with a newline after each line. An
	 * IOException returns what was read so far, and the stream is closed in every case.
	 */
	static private String readStream(InputStream is) 
    {
		StringBuilder sb = new StringBuilder();
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		String read;

		try 
		{

			while ((read = br.readLine()) != null) 
			{
				// For example, a body "a\r\nb" becomes "a\nb\n": readLine drops each line ending
				// and this line adds a single newline back.
				sb.append(read + "\n");
			}

		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		} 
		finally 
		{
			try 
			{
				// Closing the stream here, in finally, releases the connection even when reading
				// fails midway.
				is.close();
				System.out.println(sb.toString());
			}
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		// Never returns null, so the responseBody checks that follow each readStream call always
		// pass.
		return sb.toString();
	}
	
	/**
	 * Posts the chosen saved account. The 20-second watcher in startAddBeneficiary can cancel it.
	 */
	class AddBeneficiaryTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Runs on the worker thread; the result travels through the responseBody field and
		 * preferences, not through the return value.
		 */
		protected Void addBeneficiary(Void... arg0)
		{
			sendAddBeneficiary();
			return null;
		}

		/**
		 * Runs on the main thread after the background work. It decides between moving on to
		 * FillAmount and showing the server message.
		 */
		protected void onResult(Void result)
		{
			super.onPostExecute(result);
			if(progressDialog.isShowing())
    		{
    			progressDialog.dismiss();
    		}
			
			// onPostExecute already runs on the main thread, so runOnUiThread runs this block
			// right away.
			runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					if(responseBody!=null)
					{
						SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AddBank.this);
						
						// These keys were written with commit() on the worker thread, which
						// finished before onPostExecute, so the values here are current.
						String message = sharedPreferences.getString("add_bank_message", null);
						String num = sharedPreferences.getString("BeneficiaryID",  null);
				    	String name = sharedPreferences.getString("BeneficiaryName",  null);
				    	String ac = sharedPreferences.getString("AccountNumber",  null);
				    	String ifsc = sharedPreferences.getString("IFSCCode",  null);
				    	// parseBeneficiaryResponse never writes this key; it holds whatever value
				    	// the preference already had, the same one onCreate read.
				    	String mob = sharedPreferences.getString("BeneficiaryMobileNumber",  null);
				    	
						// A null message shows nothing at all. An empty message means success, and
						// any other text is shown as an error.
						if(message!=null)
						{
							if(message.equals(""))
							{
								 // Even after success, the screen only moves on when all five
								 // stored values exist. Otherwise nothing visible happens.
								 if(num!=null&&name!=null&&ac!=null&&ifsc!=null&&mob!=null)
								 {
							    	Intent intentAddBank= new Intent(AddBank.this,FillAmount.class);
									startActivity(intentAddBank);
								 }
								
							}
							else
							{
								showMessageDialog(message);
							}
						}
					}
					else
					{
						showMessageDialog("Connection is too slow. Please try again later");
					}
				}					
				
			});
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			return addBeneficiary(params);
		}

		@Override
		protected void onPostExecute(Void result)
		{
			onResult(result);
		}

		/**
		 * Runs on the main thread before the background step. The dialog is not cancelable, so the
		 * screen stays blocked until onResult or the watcher dismisses it.
		 */
		protected void onPreExecute()
		{
			super.onPreExecute();
			progressDialog = new ProgressDialog(AddBank.this,ProgressDialog.THEME_HOLO_LIGHT);
			progressDialog.setMessage("Loading....");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}	
	}
	/**
	 * Blocking network call. It must run off the main thread and is only called from
	 * AddBeneficiaryTask's background step.
	 */
	public void sendAddBeneficiary()
	{	
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost("https://api.service.example/android_app/app_response.php");
		
		try
		{
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("type", "moneyTransfer"));
			params.add(new BasicNameValuePair("token1", token1));
			params.add(new BasicNameValuePair("token2", token2));
			params.add(new BasicNameValuePair("userid",userId));
			params.add(new BasicNameValuePair("service_type", "5"));
			params.add(new BasicNameValuePair("nid", deviceToken));
			params.add(new BasicNameValuePair("push_notification", "1"));
			
			// The alias chosen in the account spinner; the other extra fields come from the
			// preferences read in onCreate.
			params.add(new BasicNameValuePair("BeneficiaryAccountName",beneficiaryAccountName));
			params.add(new BasicNameValuePair("customerId",customerId));
			params.add(new BasicNameValuePair("mobile_number",beneficiaryMobile));
			
			httpPost.setEntity(new UrlEncodedFormEntity(params));
			HttpResponse response = httpClient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			
			if (entity != null)
			{
				InputStream instream = entity.getContent();
				responseBody = readStream(instream);
				if(responseBody!=null)
				{
					// Parsing happens on the worker thread, so the preferences are already written
					// by the time onResult reads them.
					parseBeneficiaryResponse(responseBody);
				}
			}
			
		}
		catch (ClientProtocolException e)
		{
			// Both network failures clear responseBody, which onResult turns into the
			// slow-connection message.
			responseBody = null;
		} 
		catch (IOException e)
		{
			responseBody = null;
		}
		
	}
	
	/**
	 * Takes record.msg, which is required; a missing msg throws and sets responseBody to null.
	 * Each other value is optional, and an absent key keeps the field's earlier value in this
	 * activity instance, or null. A null written through putString removes that key.
	 */
	public void parseBeneficiaryResponse(String response)
	{
		JSONObject jsonObject;
		
		try
		{
			jsonObject = new JSONObject(response);
			// Every reply in this file wraps its payload in a "record" object, and each parser
			// unwraps it the same way.
			jsonObject = jsonObject.getJSONObject("record");
			String messageString = jsonObject.getString("msg");
			if(jsonObject.has("max_transfer"))
			{
				 maxTransfer =jsonObject.getString("max_transfer");
			}
			if(jsonObject.has("beneficiary_id"))
			{
				
				 beneficiaryId =jsonObject.getString("beneficiary_id");
			}
			if(jsonObject.has("beneficiary_name"))
			{
				 beneficiaryName=jsonObject.getString("beneficiary_name");
			}
			if(jsonObject.has("beneficiary_acc"))
			{
				 beneficiaryAccount=jsonObject.getString("beneficiary_acc");
			}
			if(jsonObject.has("beneficiary_ifsc"))
			{
				 beneficiaryIfsc=jsonObject.getString("beneficiary_ifsc");
			}
			
			if(jsonObject.has("beneficiary_mobile"))
			{
				 // Overwrites the mobile number taken from preferences in onCreate, which later
				 // changes the link the KYC text opens.
				 beneficiaryMobile=jsonObject.getString("beneficiary_mobile");
			}
			if(jsonObject.has("RefundBankDetails"))
			{
				 refundBankDetails=jsonObject.getString("RefundBankDetails");
			}
			
			// commit() writes synchronously, which is fine here because this runs on the worker
			// thread.
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("add_bank_message", messageString);
			editor.putString("BeneficiaryID", beneficiaryId);
			editor.putString("BeneficiaryName", beneficiaryName);
			editor.putString("AccountNumber", beneficiaryAccount);
			editor.putString("IFSCCode", beneficiaryIfsc);
			editor.putString("RefundBankDetails", refundBankDetails);
			editor.putString("max_transfer", maxTransfer);
			editor.commit();
		} 
		catch (JSONException e)
		{
			// A malformed reply nulls responseBody so the UI reports failure, and the preferences
			// keep their previous values.
			e.printStackTrace();
			responseBody = null;
		}	
	}
	
	/**
	 * Loads the bank names into bankNameList and then binds them to the form's bank spinner. It is
	 * started each time the form opens.
	 */
	class BankLoadTask extends AsyncTask<Void, Void, Void>
	{
		protected Void fetchBanks(Void... arg0)
		{
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost("https://api.service.example/android_app/app_response.php");
			
			try
			{
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("type", "moneyTransfer"));
				params.add(new BasicNameValuePair("token1", token1));
				params.add(new BasicNameValuePair("token2", token2));
				params.add(new BasicNameValuePair("userid",userId));
				params.add(new BasicNameValuePair("service_type", "8"));
				params.add(new BasicNameValuePair("nid", deviceToken));
				params.add(new BasicNameValuePair("push_notification", "1"));
				
				httpPost.setEntity(new UrlEncodedFormEntity(params));
				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity entity = response.getEntity();
				
				if (entity != null)
				{
					InputStream instream = entity.getContent();
					responseBody = readStream(instream);
					if(responseBody!=null)
					{
						// Fills bankNameList on the worker thread; the spinner adapter is only
						// created afterwards, in onResult.
						parseBankNames(responseBody);
					}
				}
				
			}
			catch (ClientProtocolException e)
			{
				responseBody = null;
			} 
			catch (IOException e)
			{
				responseBody = null;
			}
			
			return null;	
		}

		/**
		 * Binds the bank spinner. Choosing a bank decides whether the IFSC field is needed and may
		 * start an automatic lookup.
		 */
		protected void onResult(Void result)
		{
			super.onPostExecute(result);
			if(progressDialog.isShowing())
    		{
    			progressDialog.dismiss();
    		}
			runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					if(responseBody!=null)
					{
						// "ifsc_message" is shared by the bank, state, city and branch parsers, so
						// this reads the message from whichever of them committed last.
						String message = PreferenceManager.getDefaultSharedPreferences(AddBank.this).getString("ifsc_message", null);
						if(message!=null)
						{
							if(message!=null)
							{
								if(message.equals(""))
								{
									if(bankNameList!=null)
									{
										// A fresh adapter over the live bankNameList; setting it
										// makes the spinner report position 0 once it is laid out.
										detailBankSpinner.setAdapter(new ArrayAdapter<String>(AddBank.this, android.R.layout.simple_spinner_dropdown_item, bankNameList));
										detailBankSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
										{
											@Override
											public void onItemSelected(AdapterView<?> parent,
													View view, int position, long id)
											{
												// The spinner's current item is the same entry as
												// bankNameList.get(position).
												selectedBankName = detailBankSpinner.getSelectedItem().toString();
												
												if(selectedBankName!=null)
												{
													// For this fixed group of bank names the IFSC field
													// and lookup button are hidden, and the form then
													// skips IFSC validation. The first two names are
													// compared case-sensitively and the rest ignore
													// case.
													if(selectedBankName.contentEquals("STATE BANK OF BIKANER AND JAIPUR")||selectedBankName.contentEquals("STATE BANK OF HYDERABAD")||selectedBankName.equalsIgnoreCase("STATE BANK OF MYSORE")||selectedBankName.equalsIgnoreCase("STATE BANK OF PATIALA")||selectedBankName.equalsIgnoreCase("STATE BANK OF TRAVANCORE")||selectedBankName.equalsIgnoreCase("STATE BANK OF INDIA"))
													{
														ifscCodeField.setVisibility(View.GONE);
														ifscLookupButton.setVisibility(View.GONE);
													}
													else
													{
														ifscCodeField.setVisibility(View.VISIBLE);
														ifscLookupButton.setVisibility(View.VISIBLE);
													}
												}
												else
												{
													ifscCodeField.setVisibility(View.VISIBLE);
													ifscLookupButton.setVisibility(View.VISIBLE);
												}
												// getText().toString() is never null, so only the
												// length matters. For example, "1234" with a bank
												// outside the group starts a lookup, while "123"
												// does not.
												if(accountNumberField.getText().toString()!=null&&accountNumberField.getText().toString().length()>=4&&selectedBankName!=null)
												{
													if(selectedBankName.contentEquals("STATE BANK OF BIKANER AND JAIPUR")||selectedBankName.contentEquals("STATE BANK OF HYDERABAD")||selectedBankName.equalsIgnoreCase("STATE BANK OF MYSORE")||selectedBankName.equalsIgnoreCase("STATE BANK OF PATIALA")||selectedBankName.equalsIgnoreCase("STATE BANK OF TRAVANCORE")||selectedBankName.equalsIgnoreCase("STATE BANK OF INDIA"))
													{
														ifscCodeField.setVisibility(View.GONE);
														ifscLookupButton.setVisibility(View.GONE);
													}
													else
													{	
														new IfscLookupTask().execute();
													}
												}
												// Saved so the IFSC picker can open on the same
												// bank.
												selectedSpinnerPosition = position;
											}

											@Override
											public void onNothingSelected(AdapterView<?> arg0)
											{
												
											}
											
										});
									}
									
								}
								else
								{
									showMessageDialog(message);
								}
							}
						}
					}
					else
					{
						showMessageDialog("Connection is too slow. Please try again later");
					}
				}					
				
			});
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			return fetchBanks(params);
		}

		@Override
		protected void onPostExecute(Void result)
		{
			onResult(result);
		}

		protected void onPreExecute()
		{
			super.onPreExecute();
			progressDialog = new ProgressDialog(AddBank.this);
			progressDialog.setMessage("Loading....");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}	
	}
	
	/**
	 * Looks up an IFSC code from the chosen bank name and the typed account number. It shows only
	 * a small progress bar, so the form stays usable meanwhile.
	 */
	class IfscLookupTask extends AsyncTask<Void, Void, Void>
	{
		protected Void lookupIfsc(Void... arg0)
		{
			HttpClient httpClient = new DefaultHttpClient();
			// The host comes from a system property, falling back to a built-in default, and the
			// request uses plain HTTP.
			HttpPost httpPost = new HttpPost("http://" + System.getProperty("tellaza.ifsc.host", "192.168.1.170") + "/dev/app/get_ifsc_code.php");
			
			try
			{
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// Both values are read when the worker thread runs, so they reflect the bank and
				// account number at that moment.
				params.add(new BasicNameValuePair("bank_name", selectedBankName));
				params.add(new BasicNameValuePair("acc_num", accountNumberField.getText().toString()));
				
				httpPost.setEntity(new UrlEncodedFormEntity(params));
				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity entity = response.getEntity();
				
				if (entity != null)
				{
					InputStream instream = entity.getContent();
					responseBody = readStream(instream);
					System.out.println("IFSC Code"+responseBody);
					if(responseBody!=null)
					{
						// Stores the raw body, unparsed; onResult trims it before showing it.
						saveIfscCode(responseBody);
					}
				}
				
			}
			catch (ClientProtocolException e)
			{
				responseBody = null;
			} 
			catch (IOException e)
			{
				responseBody = null;
			}
			
			return null;	
		}

		protected void onResult(Void result)
		{
			super.onPostExecute(result);
			// Hides the progress bar before the result is checked, so it also disappears when the
			// request fails.
			ifscProgressBar.setVisibility(View.GONE);
			runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					if(responseBody!=null)
					{
						SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AddBank.this);
						// The stored body ends with the newline readStream adds, and trim removes
						// it: a reply "abc" is stored as "abc\n" and shown as "abc". On failure
						// the field is left untouched.
						String ifscStringCode = sharedPreferences.getString("ifsc_code_get", null);
						if(ifscStringCode!=null)
						{
							ifscCodeField.setText(ifscStringCode.trim());
						}
					}
				}					
			});
		}	

		@Override
		protected Void doInBackground(Void... params)
		{
			return lookupIfsc(params);
		}

		@Override
		protected void onPostExecute(Void result)
		{
			onResult(result);
		}

		protected void onPreExecute()
		{
			super.onPreExecute();
			ifscProgressBar.setVisibility(View.VISIBLE);
		}	
	}
	
	/**
	 * Saves the whole response under one key, replacing the previous lookup result.
	 */
	public void saveIfscCode(String response)
	{	
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("ifsc_code_get", response);
		editor.commit();
	}
	
	/**
	 * Builds a new form dialog on every call and rebinds all the form field references to its
	 * views. Views of any earlier form are no longer used.
	 */
	public void showBankDetailDialog()
	{
		bankDetailDialog = new Dialog(this,android.R.style.Theme_NoTitleBar);
		// Stops the keyboard from opening as soon as the form appears.
		bankDetailDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		bankDetailDialog.setContentView(R.layout.bank_detail);
		recipientText = (TextView)bankDetailDialog.findViewById(R.id.bank_detail_recepteint_textView);
		detailBankSpinner = (Spinner) bankDetailDialog.findViewById(R.id.ifsc_bank_name_spinner_bank_detail);
		recipientNameField = (EditText)bankDetailDialog.findViewById(R.id.bank_detail_recepteint_name_editText);
		accountNumberField = (EditText)bankDetailDialog.findViewById(R.id.bank_detail_recepteint_ac_number_editText);
		mobileNumberField = (EditText)bankDetailDialog.findViewById(R.id.bank_detail_recepteint_mobile_no_editText);
		ifscCodeField = (EditText)bankDetailDialog.findViewById(R.id.bank_detail_recepteint_ifsc_code_editText);
		confirmAccountField = (EditText)bankDetailDialog.findViewById(R.id.confirm_bank_detail_recepteint_ac_number_editText);
		ifscProgressBar = (ProgressBar)bankDetailDialog.findViewById(R.id.get_ifsc_progressBar_test);
		ifscLookupButton = (Button)bankDetailDialog.findViewById(R.id.ifsc_code_button);
		Button  bankDetailBackButton = (Button)bankDetailDialog.findViewById(R.id.back_button_bank_detail);
		Button bankDetailSubmitButton = (Button)bankDetailDialog.findViewById(R.id.bank_detail_submit_button);
		recipientText.setTypeface(boldTypeface);
		
		// Acts only when the account field loses focus, so the lookup runs once after typing
		// rather than on every keystroke.
		accountNumberField.setOnFocusChangeListener(new View.OnFocusChangeListener() 
		{
			
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if(accountNumberField.getText().toString()!=null&&accountNumberField.getText().toString().length()>=4&&selectedBankName!=null&&!hasFocus)
				{
					if(selectedBankName.contentEquals("STATE BANK OF BIKANER AND JAIPUR")||selectedBankName.contentEquals("STATE BANK OF HYDERABAD")||selectedBankName.equalsIgnoreCase("STATE BANK OF MYSORE")||selectedBankName.equalsIgnoreCase("STATE BANK OF PATIALA")||selectedBankName.equalsIgnoreCase("STATE BANK OF TRAVANCORE")||selectedBankName.equalsIgnoreCase("STATE BANK OF INDIA")) 
					{
						ifscCodeField.setVisibility(View.GONE);
						ifscLookupButton.setVisibility(View.GONE);
					}
					else
					{	
						new IfscLookupTask().execute();
					}
				}
			}
		});
			
		bankDetailBackButton.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v)
			{
				
				bankDetailDialog.dismiss();
				
			}
		});
		
		bankDetailSubmitButton.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v)
			{
				// Hides the IFSC field again for the fixed group, so the IFSC checks below, which
				// only apply to a visible field, are skipped.
				if(selectedBankName!=null&&!selectedBankName.equals(""))
				{
					if(selectedBankName.contentEquals("STATE BANK OF BIKANER AND JAIPUR")||selectedBankName.contentEquals("STATE BANK OF HYDERABAD")||selectedBankName.equalsIgnoreCase("STATE BANK OF MYSORE")||selectedBankName.equalsIgnoreCase("STATE BANK OF PATIALA")||selectedBankName.equalsIgnoreCase("STATE BANK OF TRAVANCORE")||selectedBankName.equalsIgnoreCase("STATE BANK OF INDIA")) 
					{
						ifscCodeField.setVisibility(View.GONE);
					}
				}
				// All four fields empty gets one combined message; otherwise the checks below
				// report the first problem in this order.
				if(accountNumberField.getText().toString().length()==0&&ifscCodeField.getText().toString().length()==0&&mobileNumberField.getText().toString().length()==0&&recipientNameField.getText().toString().length()==0)
				{
					Toast.makeText(getApplicationContext(), "All fileds are mandatiory",Toast.LENGTH_LONG).show();
				}
				else  if(recipientNameField.getText().toString().length()==0)
				{
					Toast.makeText(getApplicationContext(), "Please enter Name",Toast.LENGTH_LONG).show();
				}	
				else if(accountNumberField.getText().toString().length()==0)
				{
					Toast.makeText(getApplicationContext(), "Please Account Number",Toast.LENGTH_LONG).show();
				}
				else if(confirmAccountField.getText().toString().length()==0)
				{
					Toast.makeText(getApplicationContext(), "Please enter Confirm Account Number",Toast.LENGTH_LONG).show();
				}
				else if(!confirmAccountField.getText().toString().matches(accountNumberField.getText().toString()))
				{
					Toast.makeText(getApplicationContext(), "Account number not matches",Toast.LENGTH_LONG).show();
				}
				else if(mobileNumberField.getText().toString().length()==0)
				{
					Toast.makeText(getApplicationContext(), "Please enter Mobile Number",Toast.LENGTH_LONG).show();
				}
				else if(mobileNumberField.getText().toString().length()!=10)
				{
					Toast.makeText(getApplicationContext(), "Please enter 10 digit Mobile Number",Toast.LENGTH_LONG).show();
				}
				else if(mobileNumberField.getText().toString().startsWith("0"))
				{
					Toast.makeText(getApplicationContext(), "Mobile number cannot start with 0",Toast.LENGTH_LONG).show();
				}
				else if(ifscCodeField.getVisibility()==View.VISIBLE&&ifscCodeField.getText().toString().length()==0)
				{
					Toast.makeText(getApplicationContext(), "Please enter IFSC",Toast.LENGTH_LONG).show();
				}
				else if(ifscCodeField.getVisibility()==View.VISIBLE&&ifscCodeField.getText().toString().length()!=11)
				{
					Toast.makeText(getApplicationContext(), "Please enter 11 digit IFSC code",Toast.LENGTH_LONG).show();
				}
				else  if(detailBankSpinner.getSelectedItem()==null||detailBankSpinner.getSelectedItem().toString().contentEquals("Select Bank Name"))
				{
					Toast.makeText(getApplicationContext(), "Please Select Bank Name",Toast.LENGTH_LONG).show();
				}
				
				else
				{
					// Reached only when every check passed; the form stays open until
					// BeneficiaryListTask reports success.
					new RegisterBankTask().execute();
				}
			}
		});
		
		ifscLookupButton.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v)
			{
				showIfscDialog();
				
			}
		});
		
		bankDetailDialog.show();
		
	}
	
	/**
	 * Stores record.msg and the optional RegistrationStatus for RegisterBankTask's onResult. An
	 * absent status keeps the field's earlier value.
	 */
	public void parseRegistrationStatus(String response)
	{	
		JSONObject jsonObject;
		
		try
		{
			jsonObject = new JSONObject(response);
			jsonObject = jsonObject.getJSONObject("record");
			String messageString = jsonObject.getString("msg");
			if(jsonObject.has("RegistrationStatus"))
			{
				 registrationStatus =jsonObject.getString("RegistrationStatus");
			}
			
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("add_bank_dialog_message", messageString);
			editor.putString("RegistrationStatus", registrationStatus);
			editor.commit();
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
			responseBody = null;
		}	
	}
	/**
	 * Posts the new account's details read straight from the form views. The submit checks have
	 * already ensured a selected bank and filled fields.
	 */
	public void sendRegisterBank()
	{
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost("https://api.service.example/android_app/app_response.php");
		
		try
		{
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("type", "moneyTransfer"));
			params.add(new BasicNameValuePair("token1", token1));
			params.add(new BasicNameValuePair("token2", token2));
			params.add(new BasicNameValuePair("userid",userId));
			params.add(new BasicNameValuePair("service_type", "4"));
			params.add(new BasicNameValuePair("nid", deviceToken));
			params.add(new BasicNameValuePair("push_notification", "1"));
			params.add(new BasicNameValuePair("bankName",detailBankSpinner.getSelectedItem().toString()));
			params.add(new BasicNameValuePair("beneficiaryName",recipientNameField.getText().toString()));
			params.add(new BasicNameValuePair("accountNumber",accountNumberField.getText().toString()));
			params.add(new BasicNameValuePair("ifscCode",ifscCodeField.getText().toString()));
			params.add(new BasicNameValuePair("beneficiaryMobileNumber",mobileNumberField.getText().toString()));
			params.add(new BasicNameValuePair("customerId",customerId));
			
			httpPost.setEntity(new UrlEncodedFormEntity(params));
			HttpResponse response = httpClient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			
			if (entity != null)
			{
				InputStream instream = entity.getContent();
				responseBody = readStream(instream);
				if(responseBody!=null)
				{
					parseRegistrationStatus(responseBody);
				}
			}
			
		}
		catch (ClientProtocolException e)
		{
			responseBody = null;
		} 
		catch (IOException e)
		{
			responseBody = null;
		}
		
	}
	
	/**
	 * Registers the account from the form and, when the server confirms, starts
	 * BeneficiaryListTask to refresh the saved accounts.
	 */
	class RegisterBankTask extends AsyncTask<Void, Void, Void>
	{
		protected Void registerBank(Void... arg0)
		{
			sendRegisterBank();
			return null;
		}

		protected void onResult(Void result)
		{
			super.onPostExecute(result);
			if(progressDialog.isShowing())
    		{
    			progressDialog.dismiss();
    		}
			
			runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					if(responseBody!=null)
					{
						SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AddBank.this);
						String message = sharedPreferences.getString("add_bank_dialog_message", null);
						String status = sharedPreferences.getString("RegistrationStatus", null);
						if(message!=null)
						{
							if(message.equals(""))
							{
								// The status is compared as the string "true"; any other value
								// ends the flow with no message and leaves the form open.
								if(status!=null&&status.equals("true"))
								{
									new BeneficiaryListTask().execute();
								}
								
							}
							else
							{
								showMessageDialog(message);
							}
						}
						else
						{
							// Here message is null, so the dialog keeps whatever text its layout
							// already has.
							showMessageDialog(message);
						}
					}
					else
					{
						showMessageDialog("Connection is too slow. Please try again later");
					}
				}					
				
			});
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			return registerBank(params);
		}

		@Override
		protected void onPostExecute(Void result)
		{
			onResult(result);
		}

		protected void onPreExecute()
		{
			super.onPreExecute();
			progressDialog = new ProgressDialog(AddBank.this);
			progressDialog.setMessage("Loading....");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}	
	}
	/**
	 * Appends each returned alias to the in-memory lists without clearing them first. It also
	 * stores the raw beneficiary_details string, which onCreate parses after the restart.
	 */
	public void parseBeneficiaryDetails(String response)
	{
		JSONObject jsonObject;
		
		try
		{
			jsonObject = new JSONObject(response);
			jsonObject = jsonObject.getJSONObject("record");
			String messsageString = jsonObject.getString("msg");
			// getString throws when the key is absent, which jumps to the outer catch and leaves
			// the stored values as they were.
			beneficiaryDetailsJson = jsonObject.getString("beneficiary_details");
			if(beneficiaryDetailsJson!=null)
            {
                 
                try
                 {
                	 parsedJsonArray = new JSONArray(beneficiaryDetailsJson);
                	 for(int i=0;i<parsedJsonArray.length();i++)
                     {
        		 		JSONObject jsonObject1 = parsedJsonArray.getJSONObject(i);
                 		BeneficiaryAlias beneficiaryAlias = new BeneficiaryAlias();
                 		String beneficiaryAcName = jsonObject1.getString("BeneficiaryAccountAlias");
                 		jsonObject1.getString("BeneficiaryID");
                 		beneficiaryAlias.setAlias(beneficiaryAcName);
                 		beneficiaryList.add(beneficiaryAlias);
                 		beneficiaryAliasList.add(beneficiaryAcName);
                     }
                 }
                 catch (JSONException e)
                 {
                     e.printStackTrace();
                 }
            }
            else
            {
            	bankSpinner.setVisibility(View.GONE);
            	noBankAccountLayout.setVisibility(View.VISIBLE);
            }
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("customerID_message", messsageString);
			// Stored as the unparsed JSON text, the same format onCreate expects under this key.
			editor.putString("beneficiary_details", beneficiaryDetailsJson);
			editor.commit();
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}       
	/**
	 * Fetches the customer's beneficiary list. It is only called from BeneficiaryListTask's
	 * background step.
	 */
	public void sendFetchBeneficiaries()
	{
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost("https://api.service.example/android_app/app_response.php");
		
		try
		{
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("type", "moneyTransfer"));
			params.add(new BasicNameValuePair("token1", token1));
			params.add(new BasicNameValuePair("token2", token2));
			params.add(new BasicNameValuePair("userid",userId));
			params.add(new BasicNameValuePair("service_type", "3"));
			params.add(new BasicNameValuePair("nid", deviceToken));
			params.add(new BasicNameValuePair("push_notification", "1"));
			params.add(new BasicNameValuePair("customerId",customerId));
			
			httpPost.setEntity(new UrlEncodedFormEntity(params));
			HttpResponse response = httpClient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			
			if (entity != null)
			{
				InputStream instream = entity.getContent();
				responseBody = readStream(instream);
				if(responseBody!=null)
				{
					parseBeneficiaryDetails(responseBody);
				}
			}
		}
		catch (ClientProtocolException e)
		{
			responseBody = null;
		} 
		catch(IOException e)
		{
			responseBody = null;
		}
		
	}
	
	class BeneficiaryListTask extends AsyncTask<Void, Void, Void>
	{
		protected Void fetchBeneficiaries(Void... arg0)
		{
			sendFetchBeneficiaries();
			return null;
		}

		/**
		 * On a success message with details present, closes the form and shows the exact text that
		 * showMessageDialog treats as a signal to restart.
		 */
		protected void onResult(Void result)
		{
			super.onPostExecute(result);
			if(progressDialog.isShowing())
    		{
    			progressDialog.dismiss();
    		}
			
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if(responseBody!=null)
					{
						SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AddBank.this);
						String message = sharedPreferences.getString("customerID_message", null);
						String beneficiaryDetails =sharedPreferences.getString("beneficiary_details", null);
						if(message!=null)
						{
							if(message.equals(""))
							{
								if(beneficiaryDetails!=null)
								{
									// The form is closed before the success message so the message
									// dialog is the only one left on screen.
									if(bankDetailDialog.isShowing())
									{
										bankDetailDialog.dismiss();
									}
									showMessageDialog("Account is added Successfully");
								}
							}
							else
							{
								if(message!=null)
								{
									showMessageDialog(message);
								}
							}
						}
						
					}
					else
					{
						showMessageDialog("Connection is too slow. Please try again later");
					}
				}					
				
			});
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			return fetchBeneficiaries(params);
		}

		@Override
		protected void onPostExecute(Void result)
		{
			onResult(result);
		}

		protected void onPreExecute()
		{
			super.onPreExecute();
			progressDialog = new ProgressDialog(AddBank.this);
			progressDialog.setMessage("Loading....");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}	
	}
	/**
	 * Replaces bankNameList with the BankName of each array entry and stores record.msg as the
	 * picker message.
	 */
	public void parseBankNames(String response)
	{
		JSONObject jsonObject;
		
		try
		{
			jsonObject = new JSONObject(response);
			jsonObject = jsonObject.getJSONObject("record");
			String messageString = jsonObject.getString("msg");
			bankNamesJson = jsonObject.getString("bank_name");
			if(bankNamesJson!=null)
            {
                 
                try
                 {
                	 parsedJsonArray = new JSONArray(bankNamesJson);
                	 // Cleared only after the array has parsed, so a malformed array leaves the
                	 // previous names in place.
                	 bankNameList.clear();
                	 for(int i=0;i<parsedJsonArray.length();i++)
                     {
        		 		JSONObject jsonObject1 = parsedJsonArray.getJSONObject(i);
        		 		String bankNameString = jsonObject1.getString("BankName");
        		 		bankNameList.add(bankNameString);
                     }
                 }
                 catch (JSONException e)
                 {
                     e.printStackTrace();
                 }
            }
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("ifsc_message", messageString);
			editor.commit();
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}		
	}
	/**
	 * Replaces stateNameList with the StateName entries. The message goes under the same shared
	 * key the other picker parsers use.
	 */
	public void parseStateNames(String response)
	{
		JSONObject jsonObject;
		
		try
		{
			jsonObject = new JSONObject(response);
			jsonObject = jsonObject.getJSONObject("record");
			String messageString = jsonObject.getString("msg");
			stateNamesJson = jsonObject.getString("state_name");
			if(stateNamesJson!=null)
            {
                 
                try
                 {
                	 parsedJsonArray = new JSONArray(stateNamesJson);
                	 stateNameList.clear();
                	 for(int i=0;i<parsedJsonArray.length();i++)
                     {
        		 		JSONObject jsonObject1 = parsedJsonArray.getJSONObject(i);
        		 		String stateNameString = jsonObject1.getString("StateName");
        		 		stateNameList.add(stateNameString);
                     }
                 }
                 catch (JSONException e)
                 {
                     e.printStackTrace();
                 }
            }
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("ifsc_message", messageString);
			editor.commit();
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}		
	}
	/**
	 * Replaces cityNameList with the CityName entries, using the same pattern as the bank and
	 * state parsers.
	 */
	public void parseCityNames(String response)
	{
		JSONObject jsonObject;
		
		try
		{
			jsonObject = new JSONObject(response);
			jsonObject = jsonObject.getJSONObject("record");
			String messageString = jsonObject.getString("msg");
			String cityNamesJson = jsonObject.getString("city_name");
			if(cityNamesJson!=null)
            {
                 
                try
                 {
                	 parsedJsonArray = new JSONArray(cityNamesJson);
                	 cityNameList.clear();
                	 for(int i=0;i<parsedJsonArray.length();i++)
                     {
        		 		JSONObject jsonObject1 = parsedJsonArray.getJSONObject(i);
        		 		String cityNameString = jsonObject1.getString("CityName");
        		 		cityNameList.add(cityNameString);
                     }
                 }
                 catch (JSONException e)
                 {
                     e.printStackTrace();
                 }
            }
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("ifsc_message", messageString);
			editor.commit();
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}		
	}
	/**
	 * Builds the bank, state, city and branch picker. Each choice clears the lists below it and
	 * loads the next level, and only a complete choice fills the form's IFSC field.
	 */
	public void showIfscDialog()
	{
		ifscDialog = new Dialog(this,android.R.style.Theme_NoTitleBar);
		ifscDialog.setContentView(R.layout.ifsc_code);
		// Marks the next bank-spinner event as the automatic one caused by setting the adapter and
		// selection, so it does not clear and reload the lists.
		ifscDialogOpenFlag = "1";
		ifscHeaderText = (TextView)ifscDialog.findViewById(R.id.ifsc_code_header__textView);
		ifscBankSpinner = (Spinner)ifscDialog.findViewById(R.id.ifsc_bank_name_spinner);
		ifscStateSpinner = (Spinner)ifscDialog.findViewById(R.id.ifsc_bank_state_spinner);
		ifscCitySpinner = (Spinner)ifscDialog.findViewById(R.id.ifsc_bank_city_spinner);
		ifscBranchSpinner = (Spinner)ifscDialog.findViewById(R.id.ifsc_bank_branch_spinner);
		stateProgressBar = (ProgressBar)ifscDialog.findViewById(R.id.ifsc_bank_state_progressBar);
		branchProgressBar = (ProgressBar)ifscDialog.findViewById(R.id.ifsc_bank_branch_progressBar);
		cityProgressBar = (ProgressBar)ifscDialog.findViewById(R.id.ifsc_bank_city_progressBar);
		ifscSubmitButton = (Button)ifscDialog.findViewById(R.id.ifsc_code_submit_button);
		ifscBackButton = (Button)ifscDialog.findViewById(R.id.back_button_ifsc_code);
		
		ifscHeaderText.setTypeface(boldTypeface);
		
		ifscSubmitButton.setOnClickListener(ifscSubmitListener);
		ifscBackButton.setOnClickListener(ifscBackListener);
		
		if(bankNameList!=null)
		{
			ifscBankSpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, bankNameList));
			// Both spinners list bankNameList, so the position saved from the form points to the
			// same bank here.
			ifscBankSpinner.setSelection(selectedSpinnerPosition);
			// Loads states for the current selectedBankName right away, because the first
			// selection event is skipped.
			new StateLoadTask().execute();
			ifscBankSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{

				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,int position, long arg3)
				{
					// The first selection event after the dialog opens is ignored
					if(!ifscDialogOpenFlag.equals("1"))
					{
						// Downstream lists and spinners are emptied before the reload, so a city
						// or branch from the previous bank cannot stay selectable.
						if(stateNameList!=null)
						{
							stateNameList.clear();
						}
						if(cityNameList!=null)
						{
							cityNameList.clear();
							ifscCitySpinner.setAdapter(null);
						}
						if(branchNameList!=null)
						{
							branchNameList.clear();
							ifscBranchSpinner.setAdapter(null);
						}
						if(branchIfscList!=null)
						{
							branchIfscList.clear();
						}
						selectedBankName = bankNameList.get(position);
						new StateLoadTask().execute();
					}
					// Reset after every event, so only the first event after opening is ignored.
					ifscDialogOpenFlag = "0";
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0)
				{
					
				}
				
			});
		}
		ifscDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				// Also clears selectedBankName, so the form's focus-loss lookup will not run until
				// the form's bank spinner reports a selection again.
				selectedBankName = null;
				selectedState = null;
				selectedCity = null;
				selectedBranch = null;
				
			}
		});
		ifscDialog.show();
	}
	
	/**
	 * Loads the states for selectedBankName and binds them to the state spinner.
	 */
	class StateLoadTask extends AsyncTask<Void, Void, Void>
	{
		
		protected Void fetchStates(Void... arg0)
		{
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost("https://api.service.example/android_app/app_response.php");
			
			try
			{
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("type", "moneyTransfer"));
				params.add(new BasicNameValuePair("token1", token1));
				params.add(new BasicNameValuePair("token2", token2));
				params.add(new BasicNameValuePair("userid",userId));
				params.add(new BasicNameValuePair("service_type", "9"));
				params.add(new BasicNameValuePair("bankName",selectedBankName));
				params.add(new BasicNameValuePair("nid", deviceToken));
				params.add(new BasicNameValuePair("push_notification", "1"));
				
				httpPost.setEntity(new UrlEncodedFormEntity(params));
				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity entity = response.getEntity();
				
				if (entity != null)
				{
					InputStream instream = entity.getContent();
					responseBody = readStream(instream);
					if(responseBody!=null)
					{
						parseStateNames(responseBody);
					}
				}
				
			}
			catch (ClientProtocolException e)
			{
				responseBody = null;
			} 
			catch (IOException e)
			{
				responseBody = null;
			}
			
			return null;	
		}

		protected void onResult(Void result)
		{
			super.onPostExecute(result);
			// The progress bar is hidden before the outcome is checked, so it also clears on
			// failure.
			stateProgressBar.setVisibility(View.GONE);
			runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					if(responseBody!=null)
					{
						String message = PreferenceManager.getDefaultSharedPreferences(AddBank.this).getString("ifsc_message", null);
						if(message!=null)
						{
							if(message!=null)
							{
								if(message.equals(""))
								{
									if(stateNameList!=null)
									{
										
										ifscStateSpinner.setAdapter(new ArrayAdapter<String>(AddBank.this, android.R.layout.simple_spinner_dropdown_item, stateNameList));
										ifscStateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
										{

											@Override
											public void onItemSelected(AdapterView<?> arg0,View arg1, int position, long arg3)
											{
												// Position 0 is ignored, which skips both the
												// automatic event when the adapter is set and a
												// choice of the first entry.
												if(position!=0)
												{
													if(cityNameList!=null)
													{
														cityNameList.clear();
														ifscCitySpinner.setAdapter(null);
													}
													if(branchNameList!=null)
													{
														branchNameList.clear();
														ifscBranchSpinner.setAdapter(null);
													}
													if(branchIfscList!=null)
													{
														branchIfscList.clear();
													}
													// Stored for CityLoadTask and BranchLoadTask, which
													// both send the state name.
													selectedState = stateNameList.get(position);
													new CityLoadTask().execute();
												}
												
											}
											
											@Override
											public void onNothingSelected(AdapterView<?> arg0)
											{
												
											}
										
										});
									}
								}
								else
								{
									showMessageDialog(message);
								}
							}
						}
					}
					else
					{
						showMessageDialog("Connection is too slow. Please try again later");
					}
				}					
				
			});
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			return fetchStates(params);
		}

		@Override
		protected void onPostExecute(Void result)
		{
			onResult(result);
		}

		protected void onPreExecute()
		{
			super.onPreExecute();
			stateProgressBar.setVisibility(View.VISIBLE);		
		}	
	}
	/**
	 * Loads the cities for the chosen bank and state and binds them to the city spinner.
	 */
	class CityLoadTask extends AsyncTask<Void, Void, Void>
	{
		
		protected Void fetchCities(Void... arg0)
		{
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost("https://api.service.example/android_app/app_response.php");
			
			try
			{
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("type", "moneyTransfer"));
				params.add(new BasicNameValuePair("token1", token1));
				params.add(new BasicNameValuePair("token2", token2));
				params.add(new BasicNameValuePair("userid",userId));
				params.add(new BasicNameValuePair("service_type", "10"));
				params.add(new BasicNameValuePair("bankName",selectedBankName));
				params.add(new BasicNameValuePair("stateName",selectedState));
				params.add(new BasicNameValuePair("nid", deviceToken));
				params.add(new BasicNameValuePair("push_notification", "1"));
				
				httpPost.setEntity(new UrlEncodedFormEntity(params));
				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity entity = response.getEntity();
				
				if (entity != null)
				{
					InputStream instream = entity.getContent();
					responseBody = readStream(instream);
					if(responseBody!=null)
					{
						parseCityNames(responseBody);
					}
				}
				
			}
			catch (ClientProtocolException e)
			{
				responseBody = null;
			} 
			catch (IOException e)
			{
				responseBody = null;
			}
			
			return null;	
		}

		protected void onResult(Void result)
		{
			super.onPostExecute(result);
			cityProgressBar.setVisibility(View.GONE);
			runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					if(responseBody!=null)
					{
						String message = PreferenceManager.getDefaultSharedPreferences(AddBank.this).getString("ifsc_message", null);
						if(message!=null)
						{
							if(message!=null)
							{
								if(message.equals(""))
								{
									if(cityNameList!=null)
									{
										ifscCitySpinner.setAdapter(new ArrayAdapter<String>(AddBank.this, android.R.layout.simple_spinner_dropdown_item, cityNameList));
										ifscCitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
										{
											@Override
											public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3)
											{
												// As with states, position 0 never triggers a branch
												// load.
												if(position!=0)
												{
													if(branchNameList!=null)
													{
														branchNameList.clear();
														ifscBranchSpinner.setAdapter(null);
													}
													if(branchIfscList!=null)
													{
														branchIfscList.clear();
													}
													
													selectedCity = cityNameList.get(position);
													new BranchLoadTask().execute();
												}
												
											}
											@Override
											public void onNothingSelected(AdapterView<?> arg0)
											{
												
											}
											
										});
									}
								}
								else
								{
									showMessageDialog(message);
								}
							}
						}
					}
					else
					{
						showMessageDialog("Connection is too slow. Please try again later");
					}
				}					
				
			});
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			return fetchCities(params);
		}

		@Override
		protected void onPostExecute(Void result)
		{
			onResult(result);
		}

		protected void onPreExecute()
		{
			super.onPreExecute();
			cityProgressBar.setVisibility(View.VISIBLE);
		}	
	}
	/**
	 * Appends every BranchName and its IFSCCode to the two parallel lists without clearing them.
	 * It relies on the bank, state and city listeners having cleared them before this load.
	 */
	public void parseBranches(String response)
	{
		JSONObject jsonObject1;
		try
		{
			jsonObject1 = new JSONObject(response);
			jsonObject1 = jsonObject1.getJSONObject("record");
			String messageString = jsonObject1.getString("msg");
			// record.ifsc_code holds an array of branch objects, not a single code.
			lookedUpIfsc = jsonObject1.getString("ifsc_code");
			if(lookedUpIfsc!=null)
            {
                 
                try
                 {
                	 parsedJsonArray = new JSONArray(lookedUpIfsc);
                	 for(int i=0;i<parsedJsonArray.length();i++)
                     {
        		 		JSONObject jsonObject = parsedJsonArray.getJSONObject(i);
        		 		String branchNameString = jsonObject.getString("BranchName");
        		 		currentBranchIfsc = jsonObject.getString("IFSCCode");
        		 		branchNameList.add(branchNameString);
        		 		branchIfscList.add(currentBranchIfsc);	
                     }
                 }
                 catch (JSONException e)
                 {
                     e.printStackTrace();
                 }
            }
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("ifsc_message", messageString);
			editor.commit();
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}
			
	}
	/**
	 * Loads the branches for the chosen bank, state and city and binds them to the branch spinner.
	 */
	class BranchLoadTask extends AsyncTask<Void, Void, Void>
	{
		protected Void fetchBranches(Void... arg0)
		{
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost("https://api.service.example/android_app/app_response.php");
			
			try
			{
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("type", "moneyTransfer"));
				params.add(new BasicNameValuePair("token1", token1));
				params.add(new BasicNameValuePair("token2", token2));
				params.add(new BasicNameValuePair("userid",userId));
				params.add(new BasicNameValuePair("service_type", "11"));
				params.add(new BasicNameValuePair("bankName",selectedBankName));
				params.add(new BasicNameValuePair("stateName",selectedState));
				params.add(new BasicNameValuePair("cityName",selectedCity));
				params.add(new BasicNameValuePair("nid", deviceToken));
				params.add(new BasicNameValuePair("push_notification", "1"));
				
				httpPost.setEntity(new UrlEncodedFormEntity(params));
				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity entity = response.getEntity();
				
				if (entity != null)
				{
					InputStream instream = entity.getContent();
					responseBody = readStream(instream);
					if(responseBody!=null)
					{
						parseBranches(responseBody);
					}
				}
			}
			catch (ClientProtocolException e)
			{
				responseBody = null;
			} 
			catch (IOException e)
			{
				responseBody = null;
			}
			return null;
		}
		protected void onResult(Void result)
		{
			super.onPostExecute(result);
			branchProgressBar.setVisibility(View.GONE);
			runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					
					if(responseBody!=null)
					{
						String message = PreferenceManager.getDefaultSharedPreferences(AddBank.this).getString("ifsc_message", null);
						if(message!=null)
						{
							if(message!=null)
							{
								if(message.equals(""))
								{
									if(branchNameList!=null)
									{
										ifscBranchSpinner.setAdapter(new ArrayAdapter<String>(AddBank.this, android.R.layout.simple_spinner_dropdown_item, branchNameList));
										ifscBranchSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
										{

											@Override
											public void onItemSelected(AdapterView<?> arg0,View arg1, int position, long arg3)
											{
												// One position indexes both lists, which is why they
												// must stay the same length. Unlike state and city,
												// position 0 is accepted here, and the submit
												// listener filters placeholders by their text.
												selectedBranch = branchNameList.get(position);
												selectedBranchIfsc = branchIfscList.get(position);
												
											}
							
											@Override
											public void onNothingSelected(AdapterView<?> arg0)
											{
												
											}
										});
									}
								}
								else
								{
									showMessageDialog(message);
								}
							}
						}
					}
					else
					{
						showMessageDialog("Connection is too slow. Please try again later");
					}
				}					
				
			});
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			return fetchBranches(params);
		}

		@Override
		protected void onPostExecute(Void result)
		{
			onResult(result);
		}

		protected void onPreExecute()
		{
			super.onPreExecute();
			branchProgressBar.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Requires bank, state, city and branch in turn, comparing each against its placeholder text,
	 * then copies the branch's IFSC into the form.
	 */
	private View.OnClickListener ifscSubmitListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			if(selectedBankName!=null&&!(selectedBankName==null)&&!selectedBankName.equals("Select Bank Name"))
			{
				if(selectedState!=null&&!(selectedState==null)&&!selectedState.equals("Select Bank State"))
				{
					if(selectedCity!=null&&!(selectedCity==null)&&!selectedCity.equals("Select Bank City"))
					{
						if(selectedBranch!=null&&!(selectedBranch==null)&&!selectedBranch.equals("Select Bank Branch"))
						{
							// A branch whose IFSC is the "Select" placeholder leaves the form's
							// IFSC field empty instead of filling it with that text.
							if(selectedBranchIfsc!=null&&selectedBranchIfsc.equals("Select"))
							{
								ifscCodeField.setText("");
							}
							else
							{
								ifscCodeField.setText(selectedBranchIfsc);
							}
							// The text is set before dismissing, so it survives the dismiss
							// listener resetting the selections.
							ifscDialog.dismiss();
						}
						else
						{
							Toast.makeText(getApplicationContext(), "Please select Branch", Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(getApplicationContext(), "Please select City", Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(getApplicationContext(), "Please select State", Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(getApplicationContext(), "Please select Bank", Toast.LENGTH_LONG).show();
			}
		}
	};
	
	private View.OnClickListener ifscBackListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			// Backing out of the picker also erases any IFSC already typed or looked up in the
			// form.
			ifscCodeField.setText("");
			ifscDialog.dismiss();
		}
	};	
	/**
	 * Shows one message with an OK button. The exact success text from BeneficiaryListTask turns
	 * that button into a restart of this screen.
	 */
	public void showMessageDialog(final String message)
	{
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.message_dialog);
		TextView messageTextView = (TextView) dialog.findViewById(R.id.otp_message_textView);
		if(message!=null)
		{
			messageTextView.setText(message);
		}
	
		Button button = (Button) dialog.findViewById(R.id.otp_message_button);
		button.setOnClickListener(new View.OnClickListener() 
		{
		
			@Override
			public void onClick(View v)
			{
				if("Account is added Successfully".equals(message))
				{
					finish();
					// finish followed by startActivity with the same intent creates a new
					// instance, whose onCreate reads the newly stored beneficiary_details and
					// lists the added account.
					startActivity(getIntent());
				}
				
				dialog.dismiss();
				
			}
		});
	
		dialog.show();
	}


}
