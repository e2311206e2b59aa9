package com.caldavik.pos.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * Modal product key input (layout dialog_productkey: labKeyTitle, edtKey1..4 with the separators
 * labKey1..3): four fields of five characters. Ok stays disabled until every field
 * is full, and a full field moves the focus to the next one.
 */
public class DialogLicenseKey extends DialogBase {
	private static final int PART_SIZE = CLicenseMgmt.SIZE_PRODUCT_KEY / 4;

	private Context mContext;
	private String mTitle;
	private View mView;
	private EditText[] edtKeys;

	public DialogLicenseKey(Context context, String title) {
		mContext = context;
		mTitle = title;
		mView = View.inflate(mContext, R.layout.dialog_productkey, null);
		edtKeys = new EditText[] {
				(EditText) mView.findViewById(R.id.edtKey1),
				(EditText) mView.findViewById(R.id.edtKey2),
				(EditText) mView.findViewById(R.id.edtKey3),
				(EditText) mView.findViewById(R.id.edtKey4) };
		for (int i = 0; i < edtKeys.length; i++) {
			edtKeys[i].setFilters(new InputFilter[] { new InputFilter.LengthFilter(PART_SIZE) });
			edtKeys[i].setSingleLine(true);
			edtKeys[i].addTextChangedListener(new KeyWatcher(i));
		}
	}

	public boolean show() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(mTitle);
		builder.setPositiveButton("Ok", onOk);
		builder.setNegativeButton("Cancel", onCancel);
		builder.setView(mView);
		mDialog = builder.create();
		mDialog.show();
		// The buttons exist only after show().
		checkInput();
		return doLoop();
	}

	/**
	 * The four parts joined without separators (20 characters when complete).
	 */
	public String getValue() {
		StringBuilder sb = new StringBuilder();
		for (EditText edt : edtKeys)
			sb.append(edt.getText().toString().trim());
		return sb.toString();
	}

	private void checkInput() {
		if (mDialog != null) {
			Button btn = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);
			if (btn != null)
				btn.setEnabled(getValue().length() == CLicenseMgmt.SIZE_PRODUCT_KEY);
		}
	}

	private class KeyWatcher implements TextWatcher {
		private int mIndex;

		KeyWatcher(int index) {
			mIndex = index;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (s.length() == PART_SIZE && mIndex + 1 < edtKeys.length && edtKeys[mIndex].hasFocus())
				edtKeys[mIndex + 1].requestFocus();
			checkInput();
		}
	}
}
