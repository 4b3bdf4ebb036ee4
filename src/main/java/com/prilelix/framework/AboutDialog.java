/*
 * Builds a titled list dialog of help and info actions whose rows depend on whether a browser and
 * Play services are available, and passes a tapped row to the matching method on the Shisen2
 * activity. The constructor fills the entries array and wraps it in an ArrayAdapter that recolors
 * each row. The dialog is its own click listener, so onItemClick maps the row position back to an
 * action and then dismisses.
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

import com.qualedex.shisen2.R;
import com.qualedex.shisen2.Shisen2;

public class AboutDialog extends Dialog implements AdapterView.OnItemClickListener {

    private Shisen2 callBack;

    public ListView listView;
	
	private String entries[];
	
	ArrayAdapter<String> arrayAdapter;
	
	public AboutDialog (final Context context, final Shisen2 callBack){
		super(context, R.style.TitleDialog);
		this.callBack = callBack;

		setTitle(callBack.getRString(R.string.about));
		
		// The four branches give 5, 3, 4 or 2 rows. About and Tutorial are always at positions 0
		// and 1, so only positions 2 and up change between layouts.
		if (callBack.browserAvailable()){
			if (callBack.playServicesAvailable){
				entries = new String[]{callBack.getRString(R.string.about), 
						callBack.getRString(R.string.tutorial), 
						callBack.getRString(R.string.showAchievements), 
						callBack.getRString(R.string.showLeaderboards),
						callBack.getRString(R.string.contactSupport)
				};
			}else{
				entries = new String[]{callBack.getRString(R.string.about), 
						callBack.getRString(R.string.tutorial), 
						callBack.getRString(R.string.contactSupport)
				};
			}
		}else{
			// TV, no browser support
			if (callBack.playServicesAvailable){
				entries = new String[]{callBack.getRString(R.string.about), 
						callBack.getRString(R.string.tutorial), 
						callBack.getRString(R.string.showAchievements), 
						callBack.getRString(R.string.showLeaderboards)
				};
			}else{
				entries = new String[]{callBack.getRString(R.string.about), 
						callBack.getRString(R.string.tutorial)
				};
			}
		}
		
		listView = new ListView (context);
		
		//Reimplement TextView in ArrayAdapter
		//to be able to change TextColor
		arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, entries){

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The row color is chosen on each getView call, and the TV color is used when no
                // browser is available.
                TextView control = (TextView) super.getView(position, convertView, parent);
                if (callBack.browserAvailable()){
            	    control.setTextColor(context.getResources().getColor(R.color.about_dialog_textcolor));
                } else {
            	    control.setTextColor(context.getResources().getColor(R.color.about_dialog_textcolor_tv));
                }
                return control;
            }		
		};
		
		listView.setAdapter(arrayAdapter);
		
		listView.setOnItemClickListener(this);
		
		listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		
		this.setContentView(listView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (position == 0){ // About
			callBack.showAbout();
			this.dismiss();
		}else if (position == 1){ // Tutorial
			callBack.showTutorial();
			this.dismiss();
		}else if (position == 2){ // Show Achievements
			// Without Play services, the browser layout has Contact support at position 2, so a
			// tap on the third of three rows lands here and opens support.
			if (callBack.playServicesAvailable){
				callBack.showAchievements();
			}else{
				this.callBack.showContactSupport();
			}
			this.dismiss();
		}else if (position == 3){ // Show Leaderboard
			if (callBack.playServicesAvailable){				
				callBack.showLeaderboardDialog();
			}else{
				this.callBack.showContactSupport();
			}		
			this.dismiss();
		}else if (position == 4){ // Contact support
			this.callBack.showContactSupport();
			this.dismiss();
		}
		
	}	
		
	/**
	 * A back press or an outside touch goes through cancel, which here only dismisses, the same as
	 * after an item tap.
	 */
	@Override
	public void cancel(){
		dismiss();
	}

}
