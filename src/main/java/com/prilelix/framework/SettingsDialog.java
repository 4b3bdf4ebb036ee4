/*
 * Builds the settings list, whose length depends on browser availability, the age-verification
 * result and the ad consent status. It has five, six or seven rows. Each shorter list is a prefix
 * of the longest one, so onItemClick can map a fixed position to each action: tileset, highscore
 * reset, fill-screen toggle, menu orientation, full version, age check and ad choices. Every
 * action dismisses the dialog afterwards.
 */
package com.prilelix.framework;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.ump.ConsentInformation;
import com.qualedex.shisen2.GameConstants;
import com.qualedex.shisen2.R;
import com.qualedex.shisen2.Shisen2;

public class SettingsDialog extends Dialog implements ListView.OnItemClickListener {
	private String[] settings;
	public ListView listView;
	private Shisen2 callBack;
	ArrayAdapter<String> arrayAdapter;
	
	public SettingsDialog(final Context context, Shisen2 cb) {
		super(context, R.style.TitleDialog);
		callBack = cb;
		setTitle(callBack.getRString(R.string.settings));
		
		// Read once here, so the row set stays fixed while the dialog is open.
		boolean browserAvailable = callBack.browserAvailable();
		// The ad choices entry needs a browser, no confirmed age check finding a minor, and a
		// consent status of REQUIRED or OBTAINED.
		boolean showAdChoices = browserAvailable;
		// The entry is hidden only for a valid confirmation that says the user is not an adult;
		// with no valid confirmation, it stays.
		if (showAdChoices)
			if (callBack.ageVerification.confirmationIsValid() && (!callBack.ageVerification.userIsAdult()))
				showAdChoices = false;
		// consent status OBTAINED or REQUIRED is required to offer the ad choices entry
		if ((browserAvailable) && (callBack.consentInformation.getConsentStatus() != ConsentInformation.ConsentStatus.OBTAINED) && (callBack.consentInformation.getConsentStatus() != ConsentInformation.ConsentStatus.REQUIRED))
			showAdChoices = false;
		
		// The label names the state a tap would switch to. When MENU_ORIENTATION equals MENU_TOP,
		// the row offers menuLeftInLandscape; otherwise it offers menuTopInLandscape.
		String menuString = (GameConstants.MENU_ORIENTATION==GameConstants.MENU_TOP) ? callBack.getRString(R.string.menuLeftInLandscape) : callBack.getRString(R.string.menuTopInLandscape);
		// Likewise, keepAspectRatio true shows the fillScreen label, and false shows
		// fillScreenOff.
		String fillScreenStr = (GameConstants.keepAspectRatio) ? callBack.getRString(R.string.fillScreen) : callBack.getRString(R.string.fillScreenOff);
		
		// Without a browser, the list stops at the full-version row, so positions 5 and 6 cannot
		// be tapped.
		if (!browserAvailable)
			settings = new String[] {
					callBack.getRString(R.string.changeTileset),
					callBack.getRString(R.string.resetHighscore),
					fillScreenStr,
					menuString,
					callBack.getRString(R.string.getFullVersion),
			};
		else if (!showAdChoices)
			settings = new String[] {
					callBack.getRString(R.string.changeTileset),
					callBack.getRString(R.string.resetHighscore),
					fillScreenStr,
					menuString,
					callBack.getRString(R.string.getFullVersion),
					callBack.getRString(R.string.menuAgeVerification),
			};
		else
			settings = new String[] {
					callBack.getRString(R.string.changeTileset),
					callBack.getRString(R.string.resetHighscore),
					fillScreenStr,
					menuString,
					callBack.getRString(R.string.getFullVersion),
					callBack.getRString(R.string.menuAgeVerification),
					callBack.getRString(R.string.menuAdChoices),
			};
		listView = new ListView(context);
		// Each drawn row is recoloured from browserAvailable at draw time.
		arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, settings) {
			@Override
			public View getView (int position, View convertView, ViewGroup parent) {
				TextView textView = (TextView) super.getView(position, convertView, parent);
				if (callBack.browserAvailable())
					textView.setTextColor(context.getResources().getColor(R.color.about_dialog_textcolor));
				else
					textView.setTextColor(context.getResources().getColor(R.color.about_dialog_textcolor_tv));
				return textView;
			}
		};
		listView.setAdapter(arrayAdapter);
		listView.setOnItemClickListener(this);
		listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		
		setContentView(listView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Positions match the list built above: rows 0 to 4 exist in every variant, row 5 only with a
	 * browser, and row 6 only when ad choices are shown.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (position == 0) {
			callBack.showPictureSelectDialog();
			dismiss();
		}
		else if (position == 1) {
			callBack.showClearHighscoreDialog();
			dismiss();
		}
		else if (position == 2) {
			callBack.toggleFillScreen();
			dismiss();
		}
		else if (position == 3) {
			callBack.toggleMenuOrientation();
			dismiss();
		}
		else if (position == 4) {
			callBack.showAdFreeDialog();
			dismiss();
		}
		else if (position == 5) {
			// The browser is checked again at tap time, and a failure toast is shown if none is
			// available by then.
			if (callBack.browserAvailable())
				callBack.ageVerification.checkAge();
			else
				callBack.showOperationFailedToast(1003);
			dismiss();
		}
		else if (position == 6) {
			// Passes true to loadConsentForm when the user opens ad choices from this menu.
			callBack.loadConsentForm(true);
			dismiss();
		}
	}
	
	/**
	 * Routes cancel through dismiss.
	 */
	public void cancel() {
		dismiss();
	}
}
