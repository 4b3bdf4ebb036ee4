/*
 * Offers a list whose first row continues the saved game and whose next six rows each start a new
 * game at one level. A tap on row 0 calls continueGame. A tap on rows 1 up to
 * GameConstants.MAX_LEVEL calls startGame with the row position as the 1-based level. Both actions
 * dismiss the dialog. Row text colour is set per draw from browserAvailable, as in the other list
 * dialogs.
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

import com.qualedex.shisen2.GameConstants;
import com.qualedex.shisen2.R;
import com.qualedex.shisen2.Shisen2;

public class NewGameDialog extends Dialog implements ListView.OnItemClickListener {
	private String[] entries;
	public ListView listView;
	private Shisen2 callBack;
	ArrayAdapter<String> arrayAdapter;
	
	public NewGameDialog(final Context context, Shisen2 cb) {
		super(context, R.style.TitleDialog);
		callBack = cb;
		setTitle(callBack.getRString(R.string.newGame));
		
		// Row order sets the meaning of each position in onItemClick: index 0 is continue, and
		// index n starts level n.
		entries = new String[] {
				callBack.getRString(R.string.continueGame),
				callBack.getRString(R.string.newGame1),
				callBack.getRString(R.string.newGame2),
				callBack.getRString(R.string.newGame3),
				callBack.getRString(R.string.newGame4),
				callBack.getRString(R.string.newGame5),
				callBack.getRString(R.string.newGame6),
		};
		
		listView = new ListView(context);
		// Each drawn row is recoloured depending on whether a browser is available at that moment.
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
		listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		
		// The resume state comes from the application's savedGameAvailable flag as it stands when
		// the dialog is built.
		setResumeEnabled(callBack.savedGameAvailable);
		
		setContentView(listView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void setResumeEnabled(boolean state) {
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Row 0 calls continueGame whatever savedGameAvailable holds, because this handler does
		// not check it.
		if (position == 0) {
			callBack.continueGame();
			dismiss();
		}
		else if ((position >= 1) && (position <= GameConstants.MAX_LEVEL)) {
			callBack.startGame(position);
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
