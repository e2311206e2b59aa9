/*
 * Wraps a NumberPicker in an Ok/Cancel dialog. The constructor sets the range once, show sets the
 * current value and returns what DialogBase's doLoop returns, and getValue reads the picker
 * afterwards.
 */
package com.caldavik.pos.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class DialogNumberPicker extends DialogBase {
	private Context mContext = null;
	private int mIconId = 0;
	private String mTitle = null;
	private View mView = null;
	NumberPicker mNumberPicker = null;
	
	public DialogNumberPicker(Context context, int iconId, String title, int min, int max){
		mContext = context;
		mIconId = iconId;
		mTitle = title;
		mView = View.inflate(mContext, R.layout.dialog_numberpicker, null);
		mNumberPicker = (NumberPicker)mView.findViewById(R.id.numberPicker);
		mNumberPicker.setRange(min, max);
	}
	
	public boolean show(int current){
		mNumberPicker.setCurrent(current);
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setIcon(mIconId);
		builder.setTitle(mTitle);
		builder.setPositiveButton("Ok", onOk);
		builder.setNegativeButton("Cancel", onCancel);
		// The same view is reused on every show, and a view can have only one parent, so it is
		// detached from the previous dialog before setView.
		if (mView.getParent() != null) ((ViewGroup)mView.getParent()).removeView(mView);
		builder.setView(mView);
		mDialog = builder.create();
		mDialog.show();
		return doLoop();
	}
	
	public int getValue(){
		return mNumberPicker.getCurrent();
	}
}
