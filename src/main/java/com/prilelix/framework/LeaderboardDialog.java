/*
 * Offers one list row per leaderboard, six rows in all, each label joined from localized strings
 * for leaderboard, level, the level number and its board size. A tap passes the row position plus
 * one to the application's showLeaderboard and closes the dialog. Row text colour is chosen again
 * each time a row is drawn, depending on whether a browser is available. cancel is overridden to
 * dismiss instead.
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

public class LeaderboardDialog extends Dialog implements ListView.OnItemClickListener {
	private String[] entries;
	public ListView listView;
	private Shisen2 callBack;
	ArrayAdapter<String> arrayAdapter;
	
	/**
	 * The context is final because the anonymous adapter reads it to resolve colour resources.
	 */
	public LeaderboardDialog(final Context context, Shisen2 cb) {
		super(context, R.style.TitleDialog);
		callBack = cb;
		setTitle(callBack.getRString(R.string.showLeaderboards));
		
		entries = new String[] {
				callBack.getRString(R.string.leaderboard) + " " + callBack.getRString(R.string.level) + " 1: " + callBack.getRString(R.string.size1),
				callBack.getRString(R.string.leaderboard) + " " + callBack.getRString(R.string.level) + " 2: " + callBack.getRString(R.string.size2),
				callBack.getRString(R.string.leaderboard) + " " + callBack.getRString(R.string.level) + " 3: " + callBack.getRString(R.string.size3),
				callBack.getRString(R.string.leaderboard) + " " + callBack.getRString(R.string.level) + " 4: " + callBack.getRString(R.string.size4),
				callBack.getRString(R.string.leaderboard) + " " + callBack.getRString(R.string.level) + " 5: " + callBack.getRString(R.string.size5),
				callBack.getRString(R.string.leaderboard) + " " + callBack.getRString(R.string.level) + " 6: " + callBack.getRString(R.string.size6),
		};
		
		listView = new ListView(context);
		// getView recolours the recycled TextView on every call, so the colour follows
		// browserAvailable at draw time rather than at construction.
		arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, entries) {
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
		// No choice mode, so rows act as plain buttons and keep no selection.
		listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		
		setContentView(listView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Row positions are 0-based and leaderboards are numbered from 1; for example, the third
        // row, position 2, opens leaderboard 3.
        callBack.showLeaderboard(position + 1);
        dismiss();
    }
	
	/**
	 * Routes cancel, for example from the back key, through dismiss.
	 */
	public void cancel() {
		dismiss();
	}
}
