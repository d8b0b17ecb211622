/*
 * Lets the user enter a 10-digit mobile number, asks a remote form endpoint whether that number
 * may send money, and then opens OTP entry, bank addition, KYC or a registration form, depending
 * on the reply. Each network call runs in an AsyncTask. Its background step parses the JSON reply
 * into the default SharedPreferences, and its onPostExecute reads those keys back on the UI thread
 * to choose what to show. The field response is shared between the threads: it holds the raw reply
 * text, or null after a network or parse failure. Tokens, user id and device token are loaded once
 * in onCreate and sent with each request.
 */
package com.tellaza.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crash.FirebaseCrash;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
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
import org.json.JSONException;
import org.json.JSONObject;

public class MoneyTransferActivity extends Activity
{
	Button backButton,submitButton;
	Button dateOfBirthButton;	
	TextView notRegisterTextView,remittanceTextView;
	EditText mobileNumberEditText,customerMobileEditText,customerNameEditText,customerEmailEditText,dobEditText;
	/**
	 * response is written on the background thread and read in onPostExecute; null there means the
	 * slow-connection message is shown instead of any result.
	 */
	String emailPattern,email,response,firstToken,secondToken,userId,beneficiaryDetails;
	Typeface typeface;
	Dialog customerInfoDialog;
	String dateOfBirth,type,status,messageText,customerId,link,deviceToken;
	String kycStatusDetail;
	ProgressDialog progressDialog;
	private DatePickerDialog datePickerDialog = null;
	/**
	 * Zero until the date-of-birth button is pressed. Pressing it sets them to today, and only a
	 * date chosen in the picker replaces that. birthMonth is zero-based, as in Calendar.
	 */
	private int birthYear,birthMonth,birthDay;
	private com.google.firebase.analytics.FirebaseAnalytics analytics;
	String registrationStatus,registeredCustomerId,isRegistered,IMPSAllowed,customerStatus;
	Calendar calendar=null;

	
	/**
	 * Appends "\n" after each line, so the result always ends with a newline unless nothing was
	 * read. On a read error it returns whatever was read before the error. The stream is closed in
	 * finally, and the text is also printed to standard output.
	 */
	private static String readStream(InputStream stream)
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		StringBuilder sb = new StringBuilder();
		String line = null;
		
		try 
		{
			while ((line = reader.readLine()) != null)
			sb.append(line + "\n");
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		} 
		finally
		{
			try {
			stream.close();
			System.out.println(sb.toString());
			}
			catch (IOException e1) 
			{
			e1.printStackTrace();
			}
		}
		return sb.toString();
	}


	public void onBackPressed()
	{
		super.onBackPressed();
		finish();
	}

	/**
	 * Returns true only when a check request was started. It returns false when there is no
	 * connection or when the number fails validation; in both cases the user sees a message.
	 */
	private boolean startTransferCheck()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

		// Needs an active network that reports itself both available and connected.
		if (connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isAvailable() && connectivityManager.getActiveNetworkInfo().isConnected())
		{
			// Only the first failing check is reported. For example, "12345" fails on length,
			// while "0123456789" passes length and then fails on the leading zero.
			if (mobileNumberEditText.getText().toString().equals(""))
			{
				Toast.makeText(getApplicationContext(), "Please Enter Mobile Number", Toast.LENGTH_LONG).show();
			}
			else if (mobileNumberEditText.getText().toString().length()!=10)
			{
				Toast.makeText(getApplicationContext(), "Please Enter 10 digit Mobile Number", Toast.LENGTH_LONG).show();
			}
			else if (mobileNumberEditText.getText().toString().startsWith("0"))
			{
				Toast.makeText(getApplicationContext(), "Mobile number cannot start with 0", Toast.LENGTH_LONG).show();
			}

			else
			{
				final CheckTransferTask checkTask = new CheckTransferTask();
				checkTask.execute();	
				// Watchdog that waits up to 20 seconds for the task. A timeout, or any other
				// exception from get, cancels the task. Once it is cancelled, AsyncTask does not
				// call onPostExecute, so this thread closes the progress dialog itself. If the
				// task finishes in time, get returns and nothing more happens.
				new Thread()
				{
					@Override
					public void run()
					{
						try
						{
							checkTask.get(20000, TimeUnit.MILLISECONDS);
						}
						catch (Exception e)
						{
							checkTask.cancel(true);
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									// progressDialog was created by onPreExecute, which runs on
									// the UI thread before execute returns.
									if (progressDialog.isShowing())
									{
										progressDialog.dismiss();
									}
									showRegistrationMessage("Connection is too slow. Please try again later");					
								}
							});
						}
					}
	
				}.start();
			
				return true;
			}
		}
			
		else 
		{
			showRegistrationMessage("Internet Connection Not Present");
		}
		return false;
	}

	/**
	 * Shows a progress dialog that cannot be cancelled, runs postTransferCheck off the UI thread,
	 * and then picks the next screen from the stored preferences.
	 */
	class CheckTransferTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			progressDialog = new ProgressDialog(MoneyTransferActivity.this, ProgressDialog.THEME_HOLO_LIGHT);
			progressDialog.setMessage("Loading....");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... arg0)
		{
			postTransferCheck();
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			if (progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}
			// onPostExecute already runs on the UI thread, so this runnable executes at once.
			runOnUiThread(new Runnable()
			{
				
				@Override
				public void run()
				{
					// response is null when the request failed or its reply could not be read. Then
					// the slow-connection message is shown.
					if (response !=null)
					{
						// Values are read from preferences, not from fields. Keys that are stored
						// only when present (IMPSAllowed, kycStatusDetail, CustomerID) can
						// therefore still steer the outcome using a value saved from an earlier
						// reply.
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MoneyTransferActivity.this);
						String transferMoneyMessage = prefs.getString("money_transfer_message", null);
						String IMPSAllowed = prefs.getString("IMPSAllowed", null);
						String isRegistered = prefs.getString("IsRegistered", null);
						String customerId = prefs.getString("CustomerID", null);
						String beneficiaryDetails = prefs.getString("beneficiary_details", null);
						String type = prefs.getString("type", null);
						String customerStatus = prefs.getString("CustomerStatus", null);
						String kycStatusDetail = prefs.getString("kycStatusDetail", null);

						// A non-null type takes precedence over everything else. Type "1" shows
						// the server message with a button to the main screen, and any other type
						// does nothing. Without a type, IMPSAllowed decides; if it is null, a
						// server-side toast is shown.
						if (type != null)
						{
							if (type.equals("1"))
							{
								showMessageAndGoHome(transferMoneyMessage);
							}
						}
						else if (IMPSAllowed != null)
						{
							if (IMPSAllowed.equals("1"))
							{
								if (isRegistered != null && isRegistered.equals("true"))
								{
									if (customerStatus!= null)
									{
										// For example, IMPSAllowed "1", IsRegistered "true",
										// CustomerStatus "1" and kycStatusDetail "2" lead to the
										// KYC alert. CustomerStatus "A" goes straight to OTP
										// entry, with the number in the extra "mobileset".
										if (customerStatus.equals("A"))
										{
											Intent toEnterOtp = new Intent(MoneyTransferActivity.this,EnterOtpValidateUser.class);									
	
											if (!mobileNumberEditText.getText().toString().isEmpty())
											{
												toEnterOtp.putExtra("mobileset", mobileNumberEditText.getText().toString());
											}
											startActivity(toEnterOtp);
										}
										else if (customerStatus.equals("1"))
										{
											if (kycStatusDetail !=null)
											{
												if (kycStatusDetail.equals("1"))
												{
													// AddBank opens only when beneficiary details were
													// stored; otherwise nothing happens.
													if (beneficiaryDetails !=null)
													{
														Intent i = new Intent(MoneyTransferActivity.this,AddBank.class);
														startActivity(i);
													}
												}
												else if (kycStatusDetail.equals("2"))
												{
													showKycAlert();
												}
											}
										}
									}
								}
								else if (isRegistered != null && isRegistered.equals("false"))
								{
									// An unregistered number opens the registration form, which is
									// prefilled with the same number.
									showCustomerInfoDialog();
								}
							}
							else if (IMPSAllowed.equals("2"))
							{
								// The toast appears only when the server message is non-empty.
								if (transferMoneyMessage!=null && !transferMoneyMessage.equals("") && !transferMoneyMessage.isEmpty())
								{
									Toast.makeText(MoneyTransferActivity.this, ""+transferMoneyMessage, Toast.LENGTH_SHORT).show();
								}
							}
						}									
						else
						{
							Toast.makeText(MoneyTransferActivity.this, "Server side issue !!!", Toast.LENGTH_SHORT).show();
						}
					}
					else
					{
						showRegistrationMessage("Connection is too slow. Please try again later");
					}
				}
			});
		}
	}

	/**
	 * The message includes the number as it stands when the alert is built. Pressing OK then
	 * clears that field and opens the KYC web view, while Cancel only closes the alert.
	 */
	public void showKycAlert()
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MoneyTransferActivity.this);
		alertDialogBuilder.setTitle("KYC Alert!");
		alertDialogBuilder
			.setMessage("You need to complete KYC to transfer money for number "+mobileNumberEditText.getText().toString())
			.setCancelable(false)
			.setPositiveButton("OK",new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog,int id)
				{
					openKycActivity();
					dialog.cancel();
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
				{
				   public void onClick(DialogInterface dialog, int id)
				   {
					   dialog.cancel();
				   }
			});		         
			AlertDialog alertDialog = alertDialogBuilder.create();   		    
			alertDialog.show();
		
	}
	/**
	 * Expects {"record":{"msg":...}}. A missing record or msg throws before commit, so no
	 * preference from this reply is stored, and response is set to null. Fields keep their values
	 * from earlier replies when a key is absent, and those values are written back below.
	 */
	public void parseTransferResponse(String response)
	{
		// Runs on the background thread inside postTransferCheck, before onPostExecute reads the
		// keys written here.
		try
		{
			JSONObject j= new JSONObject(response);
			JSONObject jso = j.getJSONObject("record");
			String message=jso.getString("msg");	
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MoneyTransferActivity.this);
			SharedPreferences.Editor edit=prefs.edit();
			// IMPSAllowed, kycStatusDetail and CustomerID are stored only when present, and text and
			// link only for status "1" or "2". The other keys are always overwritten.
			if (jso.has("IMPSAllowed"))
			{
				IMPSAllowed=jso.getString("IMPSAllowed");
				edit.putString("IMPSAllowed", IMPSAllowed);
			}
			if (jso.has("IsRegistered"))
			{
				isRegistered = jso.getString("IsRegistered");		
			}	
			if (jso.has("type"))
			{
				type = jso.getString("type");			
			}	
			if (jso.has("status"))
			{
				status = jso.getString("status");			
			}	
			if (jso.has("CustomerStatus"))
			{
				customerStatus = jso.getString("CustomerStatus");			
			}	
			if (jso.has("kycStatusDetail"))
			{
				kycStatusDetail = jso.getString("kycStatusDetail");
				edit.putString("kycStatusDetail", kycStatusDetail);
			}	
			// Statuses "1" and "2" read text and link the same way. Any other status, or none at
			// all, leaves messageText and link unchanged.
			if (status!=null)
			{
				if (status.equals("1"))
				{	
					if (jso.has("text"))
					{
						messageText = jso.getString("text");			
					}	
					if (jso.has("link"))
					{
						link = jso.getString("link");			
					}	
				}
				else if (status.equals("2"))
				{
					if (jso.has("text"))
					{
						messageText = jso.getString("text");			
					}	
					if (jso.has("link"))
					{
						link = jso.getString("link");			
					}	
				}
			}	
			if (jso.has("CustomerID"))
			{
				customerId = jso.getString("CustomerID");
				edit.putString("CustomerID", customerId);
			}	
			if (jso.has("beneficiary_details"))
			{
				beneficiaryDetails = jso.getString("beneficiary_details");			
			}
				
			edit.putString("money_transfer_message", message);
			edit.putString("IsRegistered",isRegistered);
			edit.putString("beneficiary_details", beneficiaryDetails);	
			// Stores the number from the main field, the one that was sent with this request.
			edit.putString("BeneficiaryMobileNumber", mobileNumberEditText.getText().toString());
			edit.putString("type", type);
			edit.putString("Status",status);
			
			if (status!=null)
			{
				if  (status.equals("1"))
				{								
					edit.putString("text",messageText);
					edit.putString("link",link);
				}
				else if (status.equals("2"))
				{
					edit.putString("text",messageText);
					edit.putString("link",link);
				}
			}
			edit.putString("CustomerStatus", customerStatus);
			// commit writes synchronously, so the keys are in place when onPostExecute reads them
			// right after doInBackground returns.
			edit.commit();
		}
		catch (JSONException e1)
		{
			e1.printStackTrace();
			// this.response is needed because the parameter shadows the field. Clearing the field
			// makes the UI show the slow-connection message rather than act on a reply that was
			// only partly parsed.
			this.response=null;
		}

	}
	public void openKycActivity()
	{
		// Clears the entered number before the KYC screen opens, so the user comes back to an
		// empty field.
		if (mobileNumberEditText !=null)
		{
			mobileNumberEditText.setText("");
		}
		Intent i =new Intent(MoneyTransferActivity.this,KYCWebViewActivity.class);
		startActivity(i);
	}
	/**
	 * Expects the same {"record":{"msg":...}} shape as the transfer reply. If record or msg is
	 * missing, nothing is committed and response becomes null. RegistrationStatus and Status are
	 * written from their fields even when absent from this reply, so a value from an earlier reply
	 * in this activity can carry over.
	 */
	public void parseRegisterResponse(String response)
	{
		try
		{
			JSONObject j= new JSONObject(response);
			JSONObject jso = j.getJSONObject("record");
			String message=jso.getString("msg");
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor edit=prefs.edit();
			if (jso.has("status"))
			{
				status = jso.getString("status");			
			}	
			if (status!=null)
			{
				if (status.equals("1"))
				{		
					if (jso.has("text"))
					{
						messageText = jso.getString("text");			
					}	
					if (jso.has("link"))
					{
						link = jso.getString("link");			
					}	
				}
			}
			if (jso.has("RegistrationStatus"))
			{
				registrationStatus = jso.getString("RegistrationStatus");
				// CustomerID is stored only on success. For example, RegistrationStatus "1"
				// together with a CustomerID stores that id, while RegistrationStatus "0" stores
				// nothing under CustomerID.
				if (registrationStatus.equals("1") || registrationStatus.equals("true"))
				{
					if (jso.has("CustomerID"))
					{
						registeredCustomerId = jso.getString("CustomerID");			
						edit.putString("CustomerID", registeredCustomerId);
					}
				}
			}
			edit.putString("register_message", message);
			edit.putString("RegistrationStatus",registrationStatus);
			edit.putString("Status",status);	
			// This is the number from the main screen's field, not the one typed into the
			// registration form.
			edit.putString("BeneficiaryMobileNumber", mobileNumberEditText.getText().toString());
			if (status!=null)
			{
				if (status.equals("1"))
				{								
					edit.putString("text",messageText);
					edit.putString("link",link);
				}
			}
			edit.commit();
		}

		catch(JSONException e1)
		{
		  e1.printStackTrace();
		  this.response=null;
		}
	}
	/**
	 * Same endpoint and session fields as postRegistration. Only service_type and the customer
	 * fields differ. A network failure sets response to null, so no earlier reply is used.
	 */
	public void postTransferCheck()
	{
		HttpClient httpclient = new DefaultHttpClient();
		// Sends a URL-encoded form POST. execute blocks, so this method must run off the UI
		// thread; both tasks call it from doInBackground.
		HttpPost httppost = new HttpPost("https://rc.remit-service.example/android_app/app_response.php");
		try
		{
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("type","moneyTransfer"));
			nameValuePairs.add(new BasicNameValuePair("token1", firstToken));
			nameValuePairs.add(new BasicNameValuePair("token2", secondToken));
			nameValuePairs.add(new BasicNameValuePair("userid", userId));
			nameValuePairs.add(new BasicNameValuePair("service_type", "24"));
			nameValuePairs.add(new BasicNameValuePair("mobile_number", mobileNumberEditText.getText().toString()));
			nameValuePairs.add(new BasicNameValuePair("nid", deviceToken));
			nameValuePairs.add(new BasicNameValuePair("push_notification","1"));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpEntity entity = httpclient.execute(httppost).getEntity();

			// When the reply has no entity, response and the stored preferences are left as they
			// were.
			if (entity!=null)
			{
				InputStream inputStream = entity.getContent();
				response=readStream(inputStream);
				parseTransferResponse(response);
			}
		}
		catch(ClientProtocolException e)
		{
			response=null;
		}
		catch (IOException e)
		{
			response=null;
		}
	}

	public void showMessageAndGoHome(String message)
	{
		// The dialog has no title and uses the shared message layout. The button opens
		// MainActivity but does not finish this activity.
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.message_dialog);
		TextView txtMessage = (TextView) dialog.findViewById(R.id.otp_message_textView);
		txtMessage.setText(message);
		Button gotoHome = (Button) dialog.findViewById(R.id.otp_message_button);
		gotoHome.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
					dialog.dismiss();
					Intent toHome=new Intent(MoneyTransferActivity.this, MainActivity.class);
					startActivity(toHome);
			}
		});
		dialog.show();
	}

	/**
	 * Sends service_type "23" with the fields from the registration form, plus dateOfBirth as
	 * built by the submit handler. On success the reply is parsed by parseRegisterResponse.
	 */
	public void postRegistration()
	{
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost("https://rc.remit-service.example/android_app/app_response.php");
		try
		{
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("type","moneyTransfer"));
			nameValuePairs.add(new BasicNameValuePair("token1", firstToken));
			nameValuePairs.add(new BasicNameValuePair("token2", secondToken));
			nameValuePairs.add(new BasicNameValuePair("userid", userId));
			nameValuePairs.add(new BasicNameValuePair("service_type", "23"));
			nameValuePairs.add(new BasicNameValuePair("mobile_number", customerMobileEditText.getText().toString()));
			nameValuePairs.add(new BasicNameValuePair("customerName", customerNameEditText.getText().toString()));
			nameValuePairs.add(new BasicNameValuePair("customerDateOfBirth", dateOfBirth));
			nameValuePairs.add(new BasicNameValuePair("customerEmailAddress", customerEmailEditText.getText().toString()));
			nameValuePairs.add(new BasicNameValuePair("nid", deviceToken));
			nameValuePairs.add(new BasicNameValuePair("push_notification", "1"));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpEntity entity = httpclient.execute(httppost).getEntity();

			if (entity!=null)
			{
				InputStream inputStream = entity.getContent();
				response=readStream(inputStream);
				parseRegisterResponse(response);
			}
		}
		catch(ClientProtocolException e)
		{
			response=null;
		}
		catch (IOException e)
		{
			response=null;
		}
	}

	/**
	 * Follows the same pattern as CheckTransferTask, but has no timeout watchdog: onPostExecute
	 * runs only when postRegistration returns.
	 */
	class RegistrationTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			progressDialog = new ProgressDialog(MoneyTransferActivity.this);
			progressDialog.setMessage("Loading....");
			progressDialog.setCancelable(false);
			progressDialog.show();
	
		}
		
		@Override
		protected Void doInBackground(Void... arg0)
		{
			postRegistration();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			if (progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}

			runOnUiThread(new Runnable() 
			{

				@Override
				public void run()
				{
					if (response !=null)
					{
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MoneyTransferActivity.this);
						String registrationMessage = prefs.getString("register_message", null);
						String customerId= prefs.getString("CustomerID", null);
						String registraionStatus = prefs.getString("RegistrationStatus", null);
					
						// An empty message with RegistrationStatus "true" or "1" counts as success
						// and shows "Registration Successfull". A non-empty message is shown as it
						// is. A null message shows nothing at all.
						if (registrationMessage!=null)
						{
							if (registrationMessage.equals(""))
							{
								if (registraionStatus!=null)
								{
									if (registraionStatus.equals("true") || registraionStatus.equals("1"))
									{
										// The submit handler has already dismissed the form, so
										// this normally finds it closed.
										if(customerInfoDialog.isShowing())
										{
											customerInfoDialog.dismiss();
										}
										showRegistrationMessage("Registration Successfull");

									}
								}
							}
							else if (!registrationMessage.equals(""))
							{
								showRegistrationMessage(registrationMessage);
							}
						}
					}
					else
					{
						showRegistrationMessage("Connection is too slow. Please try again later");
					}
						
				
				}
			});
		}
	}

	/**
	 * On click, the message is compared with the exact text "Registration Successfull". That text
	 * links RegistrationTask to OTP navigation, so changing the spelling in one place but not the
	 * other stops the OTP screen from opening.
	 */
	public void showRegistrationMessage(final String message)
	{
		final Dialog dialog=new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.message_dialog);
		TextView txtMessage=(TextView)dialog.findViewById(R.id.otp_message_textView);
		txtMessage.setText(message);
		Button okButton=(Button)dialog.findViewById(R.id.otp_message_button);
		okButton.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				if(message.equals("Registration Successfull"))
				{
					Intent toEnterOtp=new Intent(MoneyTransferActivity.this, EnterOtpValidateUser.class);
					if (!mobileNumberEditText.getText().toString().isEmpty())
					{
						// Uses the extra key "mobile_register", whereas the registered path in
						// CheckTransferTask uses "mobileset".
						toEnterOtp.putExtra("mobile_register", mobileNumberEditText.getText().toString());
					}
					startActivity(toEnterOtp);
				}
				dialog.dismiss();

			}
		});
		dialog.show();
	}

	public void showCustomerInfoDialog()
	{	
		// Each call builds a new dialog and rebinds the form field references, so the submit
		// handler and postRegistration use the latest form's views.
		customerInfoDialog = new Dialog(this,android.R.style.Theme_NoTitleBar);
		Window window = customerInfoDialog.getWindow();
		customerInfoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		customerInfoDialog.setContentView(R.layout.customer_information);
		notRegisterTextView=(TextView)customerInfoDialog.findViewById(R.id.not_register_textView);
		customerMobileEditText=(EditText)customerInfoDialog.findViewById(R.id.cutomer_info_mobile_no_editText);
		customerNameEditText=(EditText)customerInfoDialog.findViewById(R.id.cutomer_info_name_editText);
		dobEditText=(EditText)customerInfoDialog.findViewById(R.id.dob_editText);
		customerEmailEditText=(EditText)customerInfoDialog.findViewById(R.id.cutomer_info_email_id_editText);
		dateOfBirthButton=(Button)customerInfoDialog.findViewById(R.id.date_of_birth_button);
		Button backButton=(Button)customerInfoDialog.findViewById(R.id.back_button_customer_information);
		Button submitButton=(Button)customerInfoDialog.findViewById(R.id.cutomer_info_submit_button);
		notRegisterTextView.setTypeface(typeface);
		email = customerEmailEditText.getText().toString().trim();
		emailPattern = "[a-zA-Z0-9._-]+@[a-z]+\\.+[a-z]+";
		if (mobileNumberEditText.getText().toString()!=null)
		{
			// The form is prefilled only when the main number has exactly 10 characters.
			if (mobileNumberEditText.getText().toString().length()==10)
			{
				customerMobileEditText.setText(mobileNumberEditText.getText().toString());
			}
		}
		backButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				customerInfoDialog.dismiss();
			}
		});
		dateOfBirthButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				calendar = Calendar.getInstance();
				birthYear = calendar.get(Calendar.YEAR);
				birthMonth = calendar.get(Calendar.MONTH);
				birthDay = calendar.get(Calendar.DATE);
				// The picker opens at the current year minus 15, on today's month and day. If it
				// is cancelled, the birth fields keep today's date, because only onDateSet
				// overwrites them.
				datePickerDialog = new DatePickerDialog(v.getContext(),new DateSetHandler(),birthYear-15,birthMonth,birthDay);
				datePickerDialog.updateDate(birthYear-15, birthMonth, birthDay);
				datePickerDialog.show();

			}
		});
		submitButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Builds day/month/year with a one-based month and no zero padding. For example,
				// birthDay 5, birthMonth 2 and birthYear Y give "5/3/Y".
				dateOfBirth =(birthDay+"/"+(birthMonth+1)+"/"+birthYear);
				// Checks run in this order, and only the first failure is reported. The date check
				// looks at the button's text, which DateSetHandler fills.
				if (customerMobileEditText.getText().toString().startsWith("0"))
				{
					Toast.makeText(getApplicationContext(), "Mobile number cannot start with 0", Toast.LENGTH_LONG).show();
				}
				else if (customerMobileEditText.getText().toString().length() !=10)
				{
					Toast.makeText(getApplicationContext(), "Please Enter 10 digit Mobile Number", Toast.LENGTH_LONG).show();
				}
				else if (customerNameEditText.getText().toString().length()==0)
				{
					Toast.makeText(getApplicationContext(), "Please Enter Your Name", Toast.LENGTH_LONG).show();
				}
				else if (dateOfBirthButton.getText().toString().length()==0)
				{
					Toast.makeText(getApplicationContext(), "Please select date of birth", Toast.LENGTH_SHORT).show();
				}
				else if (!customerEmailEditText.getText().toString().matches(emailPattern))
				{
					Toast.makeText(getApplicationContext(), "Invalid email address", Toast.LENGTH_SHORT).show();
				}

				else
				{
					// The form closes as soon as the request starts, and the result arrives later
					// as a message dialog.
					new RegistrationTask().execute();
					customerInfoDialog.dismiss();
				}
			}
		});
		notRegisterTextView.setText("User is not registered");
		customerInfoDialog.show();

	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.money_transfer);
		analytics = com.google.firebase.analytics.FirebaseAnalytics.getInstance(this);
		FirebaseCrash.log("MoneyTransferActivity");
		backButton=(Button)findViewById(R.id.back_button_money_transfer);
		submitButton=(Button)findViewById(R.id.submit_button);
		mobileNumberEditText=(EditText)findViewById(R.id.mobile_no_editText);
		remittanceTextView=(TextView)findViewById(R.id.remmitence_text_view);
		// These values are read only here. A device token refreshed later is sent only after the
		// activity is created again.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);	
		firstToken = prefs.getString("token1", null);
		secondToken = prefs.getString("token2", null);
		userId= prefs.getString("userid", null);
		deviceToken= prefs.getString("deviceToken", null);
		typeface= Typeface.createFromAsset(getAssets(), "ptsans_bold.ttf");
		remittanceTextView.setTypeface(typeface);
		backButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			    finish();
			}
		});
		submitButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startTransferCheck();
			}
		});
	}
	/**
	 * Stores the chosen date and shows it on the button as month-day-year with a trailing space.
	 * For example, month index 2 and day 5 give "3-5-Y ". That format differs from the
	 * day/month/year string that is sent.
	 */
	private class DateSetHandler implements DatePickerDialog.OnDateSetListener
	{
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
		{
			view.updateDate(year,monthOfYear,dayOfMonth);
			birthYear = year;
			birthMonth = monthOfYear;
			birthDay = dayOfMonth;
			dateOfBirthButton.setText(new StringBuilder().append(birthMonth+1).append("-").append(birthDay).append("-").append(year).append(" "));
			datePickerDialog.hide();
			
		}
	}
}
