/*
 * Asks the user about once a year whether they are an adult, through a modal dialog, and reports
 * the answer to the Shisen2 activity. The answer and the moment it was given are kept in isAdult
 * and lastConfirmed, and userIsAdult returns true only while that moment is less than a year old.
 * checkAge shows the dialog, and onClick records the choice and calls actionAgeVerificationStatus.
 * The save and restore pairs carry both values through preferences and Bundles under the same two
 * keys.
 */
package com.prilelix.framework;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.qualedex.shisen2.GameConstants;
import com.qualedex.shisen2.R;
import com.qualedex.shisen2.Shisen2;

import java.util.Calendar;

public class AgeVerification implements View.OnClickListener {
	private boolean isAdult = false;
	private Calendar lastConfirmed;
	private Shisen2 app;
	private Dialog verification;
	
	public AgeVerification(Shisen2 app){
		this.app = app; 
		lastConfirmed = Calendar.getInstance();
		// set initial date to a long time ago (10 years) to make sure verification is necessary.
		lastConfirmed.set(Calendar.YEAR, lastConfirmed.get(Calendar.YEAR) - 10);
		if (GameConstants.SHOW_LOG)
			Log.i("SHISEN2","Age Verification - Initialize lastConfirmed date to " + lastConfirmed.toString());
	}
	
	public boolean userIsAdult(){
		return isAdult && confirmationIsValid();
	}
	
	/**
	 * Uses a strict after test: a confirmation made eleven months ago passes, while one made
	 * thirteen months ago fails and the dialog must be shown again.
	 */
	public boolean confirmationIsValid(){
		// compare lastConfirmed with one year ago. For older dates, the verification is too old and must be repeated.
		Calendar oneYearAgo = Calendar.getInstance();
		oneYearAgo.set(Calendar.YEAR, oneYearAgo.get(Calendar.YEAR) - 1);
		if (GameConstants.SHOW_LOG){
			Log.i("SHISEN2","Age Verification - confirmationIsValid()");
			Log.i("SHISEN2","Last Year = " + oneYearAgo.toString());
			Log.i("SHISEN2","Last Confirmed = " + lastConfirmed.toString());
			Log.i("SHISEN2","confirmationIsValid = " + String.valueOf(lastConfirmed.after(oneYearAgo)));
		}
		return lastConfirmed.after(oneYearAgo); 
	}
	
	/**
	 * Stamps the current time, so the answer just given stays valid for one year.
	 */
	private void setValues(boolean isAdult){
		this.isAdult = isAdult;
		lastConfirmed = Calendar.getInstance();
	}
	
	public void checkAge(){
		if (verification == null){
			verification = new Dialog(app, R.style.TitleDialog);
			verification.setContentView(R.layout.age_verification_dialog);
			// Neither an outside touch nor back can close the dialog, so it goes away only through
			// one of the four choice views.
			verification.setCanceledOnTouchOutside(false);
			verification.setCancelable(false);	
			verification.setTitle(R.string.ageVerificationTitle);
			
			// make links in the text clickable
			TextView link = verification.findViewById(R.id.ageVerificationTextView);
			link.setMovementMethod(LinkMovementMethod.getInstance());
			
			verification.findViewById(R.id.button_kid).setOnClickListener(this);
			verification.findViewById(R.id.button_adult).setOnClickListener(this);
			verification.findViewById(R.id.layout_kid).setOnClickListener(this);
			verification.findViewById(R.id.layout_adult).setOnClickListener(this);
			
		}
		// The isShowing check stops a second show, and nothing is shown while the activity is
		// finishing.
		if (!verification.isShowing() && !app.isFinishing()){
			verification.show();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.button_kid || v.getId() == R.id.layout_kid){
			setValues(false);
		}else if (v.getId() == R.id.button_adult || v.getId() == R.id.layout_adult){
			setValues(true);
		}
		if (verification.isShowing()){verification.dismiss();}
		
		// Right after an adult choice this reports true, because lastConfirmed was just set to
		// now.
		this.app.actionAgeVerificationStatus(userIsAdult());
	}
	

	
	public void saveToPreferences(SharedPreferences.Editor editor) {
		editor.putLong("lastConfirmed", lastConfirmed.getTimeInMillis());
		editor.putBoolean("isAdult", isAdult);
	}
	
	public void getFromPreferences(SharedPreferences settings){
		// With no stored value the time falls back to 0, which is far more than a year ago, so the
		// user is asked again.
		lastConfirmed.setTimeInMillis(settings.getLong("lastConfirmed", 0));
		isAdult = settings.getBoolean("isAdult", false);
	}
	
	public void restoreState(Bundle savedInstanceState){
		if (savedInstanceState != null)
		{
			lastConfirmed.setTimeInMillis(savedInstanceState.getLong("lastConfirmed", 0));
			isAdult = savedInstanceState.getBoolean("isAdult", false);
		}else{
			// A null Bundle resets both values, which makes the next checks fail until the user
			// answers again.
			lastConfirmed.setTimeInMillis(0);
			isAdult = false;
		}
	}
	
	public Bundle saveState(){
		Bundle outState = new Bundle();
		outState.putLong("lastConfirmed", lastConfirmed.getTimeInMillis());
		outState.putBoolean("isAdult", isAdult);
		return outState;
	}
}
