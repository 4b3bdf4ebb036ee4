/*
 * Shows a cancelable dialog for changing the tile set and sends its four buttons through one click
 * handler back to the Shisen2 activity. The default and keep buttons report true or false through
 * handleGFXSelectlayoutFeedback. The download button opens a web page, and the choose button
 * starts a system image picker whose result comes back to the activity under SELECT_IMAGE_KITKAT.
 */
package com.prilelix.framework;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.qualedex.shisen2.GameConstants;
import com.qualedex.shisen2.R;
import com.qualedex.shisen2.Shisen2;

public class GFXSelectLayout implements View.OnClickListener{

	private Shisen2 callBack;
	private Dialog tileSetDialog;
	
	@Override
	public void onClick(View v) {
		if( v.getId() == R.id.button_default_tileset){
			// If the callback fails, a toast with a per-button code is shown instead of a crash,
			// and the dialog is dismissed in either case.
			try{
				this.callBack.handleGFXSelectlayoutFeedback(true);
			}catch(Exception e){
				this.callBack.showOperationFailedToast(200);
			}
			this.tileSetDialog.dismiss();
		}else if (v.getId() == R.id.button_keep_tileset){
			try{
				this.callBack.handleGFXSelectlayoutFeedback(false);
			}catch(Exception e){
				this.callBack.showOperationFailedToast(201);
			}
			this.tileSetDialog.dismiss();
		}else if (v.getId() == R.id.button_download_tileset){
			// Unlike the other buttons, this branch leaves the dialog open.
			Intent download_intent = new Intent(Intent.ACTION_VIEW);
		    download_intent.setData(Uri.parse(callBack.getRString(R.string.downloadURL)));
		    try{
		    	this.callBack.startActivity(download_intent);
		    }catch(Exception e){
		    	this.callBack.showOperationFailedToast(202);
		    }
		}else if (v.getId() == R.id.button_chose_tileset){
			Intent intent;
			
			// ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE limits the picker to image files that
			// can be opened as a stream.
			intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.setType("image/*");
		    intent.addCategory(Intent.CATEGORY_OPENABLE);
			if (GameConstants.SHOW_LOG)	Log.i("SHISEN2","GFX Select - Picture Select - Post KitKat");
			try{
				this.callBack.startActivityForResult(Intent.createChooser(intent, this.callBack.getRString(R.string.selectTileSet)), Shisen2.SELECT_IMAGE_KITKAT);	
			}catch (Exception e){
		    	this.callBack.showOperationFailedToast(101);
			}
			this.tileSetDialog.dismiss();
		}
	}
	
	public GFXSelectLayout (Shisen2 callBack){
		this.callBack = callBack;
	}
	
	public void pickTileset(){	
		// The dialog and its listeners are built on the first call only, and later calls show the
		// same instance again.
		if (tileSetDialog == null){
			tileSetDialog = new Dialog(this.callBack, R.style.TitleDialog);
			tileSetDialog.setContentView(R.layout.picture_select_dialog);
			tileSetDialog.setCanceledOnTouchOutside(true);
			tileSetDialog.setCancelable(true);	
			tileSetDialog.setTitle(R.string.changeTileset);
			
			tileSetDialog.findViewById(R.id.button_chose_tileset).setOnClickListener(this);
			tileSetDialog.findViewById(R.id.button_default_tileset).setOnClickListener(this);
			tileSetDialog.findViewById(R.id.button_download_tileset).setOnClickListener(this);
			tileSetDialog.findViewById(R.id.button_keep_tileset).setOnClickListener(this);	
		}
		tileSetDialog.show();	
	}
	
	public void destroy(){
		this.callBack = null;
		
	}
	
}
