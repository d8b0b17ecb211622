/*
 * Shows a spinner of the seven weekdays in which each row, both in the closed view and in the
 * dropdown, is a freshly inflated row layout with the day name and an icon. Sunday's row gets one
 * icon and every other day gets another.
 */
package com.tellaza.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.crash.FirebaseCrash;

public class DemoActivity extends Activity{
	
	private com.google.firebase.analytics.FirebaseAnalytics analytics;
	
	/**
	 * getRowView indexes this array by position directly, so it must stay the same array that is
	 * passed to the adapter.
	 */
	String[] days={"Sunday","Monday","Tuesday","Wednesday","Thursday","Friday","Saturday"};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.demo);
		analytics = com.google.firebase.analytics.FirebaseAnalytics.getInstance(this);
		FirebaseCrash.log("Demo Activity");
		Spinner s = (Spinner) findViewById(R.id.spinner); 
		s.setAdapter(new DayAdapter(this, R.layout.row, days)); 
	}
	
	 /**
	  * Routes both the closed spinner view and the dropdown rows through getRowView, so they look
	  * the same.
	  */
	 public class DayAdapter extends ArrayAdapter<String> {
			  
			      public DayAdapter(Context context, int textViewResourceId,
				          String[] objects) {
			    super(context, textViewResourceId, objects);
			  }
			 
			  @Override
			  public View getDropDownView(int position, View convertView, ViewGroup parent) {
			    return getRowView(position, convertView, parent);
			  }
			 
			  @Override
			  public View getView(int position, View convertView, ViewGroup parent) {
			    return getRowView(position, convertView, parent);
			  }
			 
			  public View getRowView(int position, View convertView, ViewGroup parent) {
			    // convertView is not reused, so a new row is inflated on every call.
			    View row = getLayoutInflater().inflate(R.layout.row, parent, false);
			    TextView textView = (TextView) row.findViewById(R.id.weekofday);
			    textView.setText(days[position]);
			    ImageView imageView = (ImageView) row.findViewById(R.id.icon);
			    if (days[position] == "Sunday") {
			      imageView.setImageResource(R.drawable.ic_launcher);
			    } else {
			      imageView.setImageResource(R.drawable.app_icon);
			    }
			    return row;
			  }		
	}
}
