/*
 * Shows a one-field text input dialog with a hint label, optional left and right icons, an input
 * type and optional autocomplete suggestions. Every constructor goes through create, which builds
 * the view once. show builds a new AlertDialog over that view on each call and then hands control
 * to doLoop. Ok stays disabled while the field is empty unless canNull was given, and a text
 * watcher rechecks this on every edit.
 */
package com.caldavik.pos.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

public class DialogSimpleInput extends DialogBase {
	private Context mContext;
	private int mIconId;
	private String mTitle;
	private View mView;
	private TextView labTitle;
	private AutoCompleteTextView edtValue;
	/**
	 * When true, Ok stays enabled even for empty text.
	 */
	private boolean mCanNull = false;
	private List<String> mValues;
	private ArrayAdapter<String> mValuesAdapter;

	public DialogSimpleInput(Context context, int iconId, String title,
			String hint, String defValue, int inputStyle, int imgLeft,
			int imgRight) {
		create(context, iconId, title, hint, defValue, inputStyle, imgLeft,
				imgRight);
	}

	public DialogSimpleInput(Context context, int iconId, String title,
			String hint, String defValue, int inputStyle, int imgLeft,
			int imgRight, boolean canNull) {
		create(context, iconId, title, hint, defValue, inputStyle, imgLeft,
				imgRight);
		mCanNull = canNull;
	}

	public DialogSimpleInput(Context context, int iconId, String title,
			String hint, String defValue, List<String> values, int inputStyle,
			int imgLeft, int imgRight) {
		// create must run first because it makes the mValuesAdapter that the suggestions are added
		// to.
		create(context, iconId, title, hint, defValue, inputStyle, imgLeft,
				imgRight);
		mValues = values;
		for (int i = 0; i < mValues.size(); i++) {
			mValuesAdapter.add(values.get(i));
		}
	}

	private void create(Context context, int iconId, String title, String hint,
			String defValue, int inputStyle, int imgLeft, int imgRight) {
		mContext = context;
		mIconId = iconId;
		mTitle = title;
		mView = View.inflate(mContext, R.layout.dialog_simple_input, null);
		labTitle = (TextView) mView.findViewById(R.id.labSimpleInputTitle);
		labTitle.setText(hint);
		edtValue = (AutoCompleteTextView) mView
				.findViewById(R.id.edtSimpleInputValue);
		edtValue.setCompoundDrawablesWithIntrinsicBounds(imgLeft, 0, imgRight,
				0);
		// The default text is set before the watcher is attached, so it does not trigger
		// checkInput; show runs that check instead.
		edtValue.setText(defValue);
		edtValue.setInputType(inputStyle);
		edtValue.setSelectAllOnFocus(true);
		edtValue.addTextChangedListener(DoOnValueChanged);
		mValuesAdapter = new ArrayAdapter<String>(mContext,
				android.R.layout.simple_dropdown_item_1line);
		edtValue.setAdapter(mValuesAdapter);
	}

	public String getValue() {
		return edtValue.getText().toString();
	}

	public boolean show() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setIcon(mIconId);
		builder.setTitle(mTitle);
		builder.setPositiveButton("Ok", onOk);
		builder.setNegativeButton("Cancel", onCancel);
		builder.setView(mView);
		mDialog = builder.create();
		mDialog.show();
		// Checked after show because the positive button is only available once the dialog is
		// shown.
		checkInput();
		return doLoop();
	}

	private void checkInput() {
		// These guards let the watcher call this method before show has made a dialog, or before
		// the button exists.
		if (mDialog != null) {
			Button btn = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);
			if (btn != null) {
				// With mCanNull false, empty text disables Ok and typing one character enables it.
				btn.setEnabled(mCanNull || edtValue.getText().length() > 0);
			}
		}
	}

	private TextWatcher DoOnValueChanged = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			checkInput();
		}
	};
}
