/*
 * Runs the one-time-password step of a money transfer. It shows the beneficiary and amount taken
 * from the launching intent and default shared preferences, then posts either the entered code or
 * a resend request to a form endpoint. Each request runs in an AsyncTask: its background step
 * parses the JSON reply into shared preferences, and its completion step reads them back on the UI
 * thread to choose a dialog. The field responseBody is shared between those threads and is null
 * after a failed or unparseable call. A separate watchdog thread cancels either task after twenty
 * seconds.
 */
package com.tellaza.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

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

public class EnterOtp extends Activity
{
TextView nameTextView,accountTextView,amountTextView,clickHereTextView,timerTextView,headerTextView;
EditText otpEditText;
Button submitButton,backButton;
Typeface typeface;
/**
 * Loaded once in onCreate and sent with every request; responseBody is written on the task's
 * worker thread and read later on the UI thread as the success flag.
 */
String beneficiaryId,beneficiaryName,accountNumber,ifscCode,mobileNumber,customerId,remittanceAmount,responseBody,refundReceiptId,selectedRadio;
/**
 * orderNumber is refreshed from preferences after each submit, so a later submit can carry the
 * order id the server returned.
 */
String deviceToken,sessionId,token1,token2,userId,responseOtpType,otpType,responseOrderNumber,orderNumber,resendOtpMessage;
/**
 * Each task's onPreExecute replaces this with a new dialog, and the watchdog and completion steps
 * dismiss whichever one is current.
 */
ProgressDialog progressDialog;
private com.google.firebase.analytics.FirebaseAnalytics firebaseAnalytics;

/**
 * Reads the whole stream line by line and appends a newline after each line, so a body of "a" then
 * "b" yields "a\nb\n". On a read error it returns whatever was read so far. The stream is closed
 * in every case and the body is echoed to standard output. The result is never null but may be
 * empty.
 */
private static String readStream(InputStream is)
{
	BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	StringBuilder sb = new StringBuilder();
	String line = null;
	   	try
		{
			while ((line = reader.readLine()) != null)
			{
			 sb.append(line+ "\n");
			}
		} catch (IOException e)
		  {
			e.printStackTrace();
		  }
		finally
		{
			try
			{
			    is.close();
				System.out.println(sb.toString());
			}
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		return sb.toString();
}

//All OnClickListener
private OnClickListener submitClickListener = new OnClickListener()
{
	@Override
	public void onClick(View v)
	{
	// The button is disabled before the request starts so a second tap cannot launch a parallel
	// submit; every failure path below and the completion step enable it again.
	submitButton.setEnabled(false);
	submitOtp();
	}
};


/**
 * Starts a submit only when a network is connected and the code field is non-empty, returning true
 * just in that case. Otherwise it shows the reason and enables the button again.
 */
private boolean submitOtp()
{
boolean retVal=false;
ConnectivityManager connectionManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	if(connectionManager.getActiveNetworkInfo()!=null && connectionManager.getActiveNetworkInfo().isAvailable() && connectionManager.getActiveNetworkInfo().isConnected())
	{

		if(otpEditText.getText().toString().length()!=0)
		{
		retVal=true;
		final OtpSubmitTask submitTask=new OtpSubmitTask();
		submitTask.execute();
		// Watchdog: it blocks off the UI thread for up to 20000 ms waiting for the task. Any
		// exception from get, including a timeout, cancels the task with interruption. A cancelled
		// AsyncTask skips onPostExecute, so this branch must dismiss the progress dialog and
		// re-enable submit itself.
		new Thread()
		{
			public void run()
			{
				try
				{
					submitTask.get(20000, TimeUnit.MILLISECONDS);
				}
				catch(Exception e)
				{
					submitTask.cancel(true);
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
						if(progressDialog.isShowing())
						{
						progressDialog.dismiss();
						}

						showMessageDialog("Connection is too slow Please try again later");
						submitButton.setEnabled(true);
						}
					});
				}
			}
		}.start();
		}
		else
		{
		showMessageDialog("Please enter OTP");
		submitButton.setEnabled(true);
		}
	}
	else
	{
	showMessageDialog("Internet Connection Not Present");
	submitButton.setEnabled(true);
	}

return retVal;

}






/**
 * Same connectivity check and twenty-second watchdog as submitOtp, but it needs no entered code
 * and leaves the submit button alone.
 */
private boolean resendOtp()
{
boolean retVal=false;
ConnectivityManager connectionManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

	if(connectionManager.getActiveNetworkInfo()!=null && connectionManager.getActiveNetworkInfo().isAvailable() && connectionManager.getActiveNetworkInfo().isConnected())
	{
	retVal=true;
	final OtpResendTask resendTask=new OtpResendTask();
	resendTask.execute();
	new Thread()
	{
		public void run()
		{
			try
			{
				resendTask.get(20000, TimeUnit.MILLISECONDS);
			}
			catch(Exception e)
			{
				resendTask.cancel(true);
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
					if(progressDialog.isShowing())
					{
					progressDialog.dismiss();
					}
					showMessageDialog("Connection is too slow Please try again later");
					}
				});
			}
		}
	}.start();
	}
	else
	{
	showMessageDialog("Internet Connection Not Present");
	}

return retVal;

}


/**
 * Called from OtpSubmitTask.doInBackground on a worker thread. It posts the form, stores the raw
 * reply in responseBody and parses it into preferences. Protocol or I/O errors set responseBody to
 * null, which the completion step reports as a slow connection.
 */
public void sendSubmitRequest()
{
String url;
HttpClient client=new DefaultHttpClient();
url="https://rc.remitapp.example/android_app/service_response.php";
HttpPost post=new HttpPost(url);
	try
	{
		List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("type", "moneyTransfer"));
		nameValuePairs.add(new BasicNameValuePair("token1",token1));
		nameValuePairs.add(new BasicNameValuePair("token2",token2));
		nameValuePairs.add(new BasicNameValuePair("userid",userId));
		// On the first submit orderNumber is still null, so mtOrderId is sent only after an
		// earlier reply stored a non-empty order number.
		if(orderNumber!=null && !orderNumber.equals(""))
		{
		nameValuePairs.add(new BasicNameValuePair("mtOrderId", orderNumber));
		}
		// refundReceiptId comes from the "getReceiptIds" intent extra. When it is present the
		// request uses service_type 16 and includes the receipt id; otherwise it uses 7.
		if(refundReceiptId!=null)
		{
		nameValuePairs.add(new BasicNameValuePair("service_type", "16"));
		nameValuePairs.add(new BasicNameValuePair("refundReceiptID", refundReceiptId));
		}
		else
		{
		nameValuePairs.add(new BasicNameValuePair("service_type", "7"));
		}		
		nameValuePairs.add(new BasicNameValuePair("sessionID", sessionId));
		nameValuePairs.add(new BasicNameValuePair("otp", otpEditText.getText().toString()));
		nameValuePairs.add(new BasicNameValuePair("remittanceAmount", remittanceAmount));
		nameValuePairs.add(new BasicNameValuePair("mobile_number", mobileNumber));
		nameValuePairs.add(new BasicNameValuePair("nid", deviceToken));
		nameValuePairs.add(new BasicNameValuePair("push_notification", "1"));
		post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		HttpResponse response=client.execute(post);
		HttpEntity entity = response.getEntity();
		if (entity != null)
		   {
			InputStream instream = entity.getContent();
			responseBody=readStream(instream);
			if(responseBody!=null)
			{
			parseSubmitResponse(responseBody);
			}
		}
	}
	catch(ClientProtocolException e)
	  {responseBody=null;}
	catch(IOException e)	
	 {responseBody=null;}
}



/**
 * Expects {"record":{"msg":...}} with optional "type" and "order_number". A missing record or msg
 * throws JSONException, which nulls responseBody. Absent optional keys leave the fields holding
 * values from an earlier reply in this activity. For example, {"record":{"msg":"OTP
 * sent","type":"1"}} stores "OTP sent" and otp_type "1".
 */
public void parseSubmitResponse(String response)
{ 
try
	{
	JSONObject jsonObj = new JSONObject(response);
	JSONObject json_data = jsonObj.getJSONObject("record");
	String message=json_data.getString("msg");
	if(json_data.has("type"))
	{
	responseOtpType=json_data.getString("type");
	}
	if(json_data.has("order_number"))
	{
	responseOrderNumber=json_data.getString("order_number");
	}
	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(EnterOtp.this);
	Editor ed=settings.edit();
	ed.putString("enter_otp_message", message);
	ed.putString("otp_type", responseOtpType);
	ed.putString("order_number",responseOrderNumber);
	// commit writes synchronously, so the values are in place before onPostExecute reads them on
	// the UI thread.
	ed.commit();
	}
	catch (JSONException e)
	{
	e.printStackTrace();
	responseBody=null;
	}
}






/**
 * Runs on OtpResendTask's worker thread with the same error handling as sendSubmitRequest.
 */
public void sendResendRequest()
{
String url;
HttpClient client=new DefaultHttpClient();
url="https://rc.remitapp.example/android_app/service_response.php";
HttpPost post=new HttpPost(url);
	try
	{
		List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("type", "moneyTransfer"));
		nameValuePairs.add(new BasicNameValuePair("token1",token1));
		nameValuePairs.add(new BasicNameValuePair("token2",token2));
		nameValuePairs.add(new BasicNameValuePair("userid",userId));
		// service_type 18 and the session id are added only when a session id was loaded; without
		// one the request carries neither.
		if(sessionId!=null)
		{
		nameValuePairs.add(new BasicNameValuePair("service_type", "18"));		
		nameValuePairs.add(new BasicNameValuePair("sessionID", sessionId));
		}
		nameValuePairs.add(new BasicNameValuePair("nid", deviceToken));
		nameValuePairs.add(new BasicNameValuePair("push_notification", "1"));
		post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		HttpResponse response=client.execute(post);
		HttpEntity entity = response.getEntity();
		if (entity != null)
		   {
			InputStream instream = entity.getContent();
			responseBody=readStream(instream);
			if(responseBody!=null)
			{
			parseResendResponse(responseBody);
			}
		}
	}
	catch(ClientProtocolException e)
	  {responseBody=null;}
	catch(IOException e)	
	 {responseBody=null;}
}



/**
 * Only "msg" is used. A missing record or msg nulls responseBody so the resend completion step
 * shows the slow-connection message.
 */
public void parseResendResponse(String response)
{ 
try
	{
	JSONObject jsonObj = new JSONObject(response);
	JSONObject json_data = jsonObj.getJSONObject("record");
	String message=json_data.getString("msg");
	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(EnterOtp.this);
	Editor ed=settings.edit();
	ed.putString("resend_otp_message", message);
	ed.commit();
	}
	catch (JSONException e)
	{
	e.printStackTrace();
	responseBody=null;
	}
}





/**
 * The dialog cannot be cancelled, so the user must choose. Yes discards the stored order number
 * and goes to MainActivity; No keeps the user on this screen.
 */
public void showExitDialog()
{
AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
dialogBuilder.setTitle("Alert!");
// set dialog message
	dialogBuilder
	.setMessage("Do you want to exit!")
	.setCancelable(false)
	.setPositiveButton("Yes",new DialogInterface.OnClickListener() 
	{
		@Override
		public void onClick(DialogInterface dialog, int id) 
		{
		submitButton.setEnabled(true);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(EnterOtp.this);
		Editor ed=settings.edit();
		// Putting null removes the key, so a later visit starts without a stale order id.
		ed.putString("order_number", null);
		ed.commit();
		Intent gotoMainActivity = new Intent(EnterOtp.this,MainActivity.class);
		// NEW_TASK together with CLEAR_TASK starts MainActivity as a fresh task and drops this
		// screen and everything beneath it from the back stack.
		gotoMainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(gotoMainActivity);
		finish();
		}
	})
	.setNegativeButton("No",new DialogInterface.OnClickListener() 
	{
		@Override
		public void onClick(DialogInterface dialog, int id)
		{
		submitButton.setEnabled(true);
		dialog.cancel();
		}
	});
AlertDialog alertDialog = dialogBuilder.create();
alertDialog.show();
}





/**
 * Plain one-button message dialog using the shared message_dialog layout; OK only dismisses it.
 */
public void showMessageDialog(String message)
{
final Dialog dialog = new Dialog(this);
dialog.setContentView(R.layout.message_dialog);
dialog.setTitle("Alert!");
TextView messageTextView=(TextView)dialog.findViewById(R.id.otp_message_textView);
messageTextView.setText(message);
Button okButton=(Button)dialog.findViewById(R.id.otp_message_button);
okButton.setOnClickListener(new OnClickListener() 
{
@Override
public void onClick(View v) 
{
dialog.dismiss();
}
});
dialog.show();
}





/**
 * Shows the submit result. otp_type is read once, when the dialog is built. If it is "1", OK only
 * closes the dialog so another code can be entered. Any other value, or none, clears the stored
 * order number and returns to a fresh MainActivity.
 */
public void showOtpMessageDialog(String message)
{
final Dialog dialog = new Dialog(this);
dialog.setContentView(R.layout.message_dialog);
dialog.setTitle("Alert!");
TextView messageTextView=(TextView)dialog.findViewById(R.id.otp_message_textView);
messageTextView.setText(message);
Button okButton=(Button)dialog.findViewById(R.id.otp_message_button);
SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
otpType=settings.getString("otp_type", null);
okButton.setOnClickListener(new OnClickListener() 
{
@Override
public void onClick(View v) 
{
	if(otpType!=null)
	{
	   if(otpType.equals("1"))
	   {	   
	   dialog.dismiss();
	   }	   
	   else
	   {
	   SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(EnterOtp.this);
	   Editor ed = settings.edit();
	   ed.putString("order_number", null);
	   ed.commit();
       dialog.dismiss();
	   Intent gotoMainActivity = new Intent(EnterOtp.this,MainActivity.class);
	   gotoMainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	   startActivity(gotoMainActivity);
	   finish();
	   }
	}
	else
	{
	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(EnterOtp.this);
	Editor ed = settings.edit();
	ed.putString("order_number", null);
	ed.commit();
    dialog.dismiss();
	Intent gotoMainActivity = new Intent(EnterOtp.this,MainActivity.class);
	gotoMainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	startActivity(gotoMainActivity);
	finish();
	}
}
});
dialog.show();
}




//Back Button Pressed
@Override
public void onBackPressed() 
{
// Back is routed through the exit confirmation instead of finishing directly.
showExitDialog();
}



//On Create
@Override
protected void onCreate(Bundle savedInstanceState)
{
super.onCreate(savedInstanceState);
// The window feature has to be requested before setContentView, otherwise Android throws.
this.requestWindowFeature(Window.FEATURE_NO_TITLE);
setContentView(R.layout.otp);

firebaseAnalytics = com.google.firebase.analytics.FirebaseAnalytics.getInstance(this);
FirebaseCrash.log("EnterOtp");

nameTextView=(TextView)findViewById(R.id.otp_name_set_textView);
accountTextView=(TextView)findViewById(R.id.otp_ac_no_set_textView);
amountTextView=(TextView)findViewById(R.id.otp_amount_set_textView);
clickHereTextView=(TextView)findViewById(R.id.otp_click_here_textView);
timerTextView=(TextView)findViewById(R.id.enet_otp_timer_textview);
headerTextView=(TextView)findViewById(R.id.enter_otp_header_textView);
otpEditText=(EditText)findViewById(R.id.enter_otp_editText);
submitButton=(Button)findViewById(R.id.submit_button_otp);
backButton=(Button)findViewById(R.id.back_button_otp);

// The font file has to exist in the app's assets.
typeface=Typeface.createFromAsset(getAssets(),"ptsans_bold.ttf");
headerTextView.setTypeface(typeface);

submitButton.setOnClickListener(submitClickListener);
backButton.setOnClickListener(new OnClickListener()
{
@Override
public void onClick(View v)
{
showExitDialog();
}
});


// Extras are null when the caller did not supply them; a non-null "getReceiptIds" switches the
// submit to the refund service type.
Intent in=getIntent();
remittanceAmount=in.getStringExtra("amount");
refundReceiptId=in.getStringExtra("getReceiptIds");
selectedRadio=in.getStringExtra("select_radio");

// Keys missing from preferences come back as null.
SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
beneficiaryId=settings.getString("BeneficiaryID", null);
beneficiaryName=settings.getString("BeneficiaryName", null);
accountNumber=settings.getString("AccountNumber", null);
ifscCode=settings.getString("IFSCCode", null);
mobileNumber=settings.getString("BeneficiaryMobileNumber",null);
customerId=settings.getString("CustomerID", null);
token1 = settings.getString("token1", null);
token2 = settings.getString("token2", null);
userId = settings.getString("userid", null);
deviceToken=settings.getString("deviceToken", null);
sessionId=settings.getString("session_id", null);

if(beneficiaryName!=null)
{
nameTextView.setText(beneficiaryName);
}
// Shown as number and IFSC together, e.g. "12345" and "XYZ0001" become "12345 (XYZ0001)"; nothing
// is shown unless both are present.
if(accountNumber!=null && ifscCode!=null)
{
accountTextView.setText(accountNumber+" ("+ifscCode+")");
}
if(remittanceAmount!=null)
{
// For example, "500" is shown as "Rs.500".
amountTextView.setText("Rs."+remittanceAmount);
}

clickHereTextView.setOnClickListener(new OnClickListener() 
{
@Override
public void onClick(View v)
{
	resendOtp();
}
});
}



//Otp Submit Task
class OtpSubmitTask extends AsyncTask<Void,Void,Void>
{
@Override
protected void onPreExecute() 
{
super.onPreExecute();
// The dialog cannot be cancelled, so the user cannot leave it while the request is in flight; the
// watchdog or completion step closes it.
progressDialog=new ProgressDialog(EnterOtp.this);
progressDialog.setMessage("Loading....");
progressDialog.setCancelable(false);
progressDialog.show();
}
@Override
protected Void doInBackground(Void... params)
{
// Results travel through responseBody and shared preferences, not through the return value.
sendSubmitRequest();
return null;
}

@Override
protected void onPostExecute(Void result)
{
	onSubmitFinished(result);
}

/**
 * Runs on the UI thread, where runOnUiThread executes its Runnable immediately. It reads what
 * parseSubmitResponse stored in preferences. Loading orderNumber here lets the next submit send
 * mtOrderId. An empty or missing message shows no dialog.
 */
protected void onSubmitFinished(Void result)
{
	super.onPostExecute(result);
	progressDialog.dismiss();
	submitButton.setEnabled(true);
	runOnUiThread(new Runnable()
	{
		@Override
		public void run()
		{
			// Null here means the network call failed or the reply had no record/msg.
			if(responseBody!=null)
			{
			SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(EnterOtp.this);
			String orderMessage=settings.getString("enter_otp_message", null);
			orderNumber=settings.getString("order_number", null);
			if(orderNumber!=null)
			{	
			}
			if(orderMessage!=null && !orderMessage.equals(""))
			{
			showOtpMessageDialog(orderMessage);
			}
			}
			else
			{
			showMessageDialog("Connection is too slow Please try again later");
			}
		}
	});
}
}







//Otp Resend Task
class OtpResendTask extends AsyncTask<Void,Void,Void>
{
@Override
protected void onPreExecute() 
{
super.onPreExecute();
// Same non-cancelable progress dialog as the submit task, replacing the shared field.
progressDialog=new ProgressDialog(EnterOtp.this);
progressDialog.setMessage("Loading....");
progressDialog.setCancelable(false);
progressDialog.show();
}
@Override
protected Void doInBackground(Void... params)
{
sendResendRequest();
return null;
}

@Override
protected void onPostExecute(Void result)
{
	onResendFinished(result);
}

/**
 * Like onSubmitFinished, but it shows the server's resend message in a plain dialog and never
 * touches the submit button.
 */
protected void onResendFinished(Void result)
{
	super.onPostExecute(result);
	progressDialog.dismiss();
	runOnUiThread(new Runnable()
	{
		@Override
		public void run()
		{
			if(responseBody!=null)
			{
			SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(EnterOtp.this);
			resendOtpMessage=settings.getString("resend_otp_message", null);
			if(resendOtpMessage!=null && !resendOtpMessage.equals(""))
			{
			showMessageDialog(resendOtpMessage);
			}
			}
			else
			{
			showMessageDialog("Connection is too slow Please try again later");
			}
		}
	});
}
}
}
