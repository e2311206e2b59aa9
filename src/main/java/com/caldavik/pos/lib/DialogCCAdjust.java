/*
 * Edits the tip on a recorded credit card payment. The constructor inflates the layout and builds
 * the dialog once; show loads a CPaidData into the labels and fields and opens it. Text and focus
 * listeners keep tip, base and total in step, and checkInput enables OK only for acceptable input.
 * On dismissal the listener reports whether OK was pressed, along with the tip and total read from
 * the fields.
 */
package com.caldavik.pos.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.EventListener;

public class DialogCCAdjust {
	private Context mContext;
	private AlertDialog mDialog;
	private View mView;

	private CPaidData mPaidData;

	private boolean mCanceled;

	private TextView labIsPartial;
	private TextView labCardId;
	private TextView labCardType;
	private TextView labAmount;
	private TextView labDate;
	private TextView labTime;
	private TextView labRefNo;
	private TextView labAuthCode;

	private EditText edtAuthCode;
	private EditText edtBaseAmount;
	private EditText edtTip;
	private EditText edtTotalAmount;

	private OnFinishListener onFinished;

	public interface OnFinishListener extends EventListener {
		public void OnFinished(boolean cancel, double newTip, double newTotal);
	}

	/**
	 * Fires on every dismissal; any close other than OK leaves mCanceled true as set in show, and
	 * the tip and total are still parsed from the fields.
	 */
	private DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
		public void onDismiss(DialogInterface dialog) {
			if (onFinished != null) {
				onFinished.OnFinished(mCanceled, 
						MercuryPOSApp.strToDouble(edtTip.getText().toString()), 
						MercuryPOSApp.strToDouble(edtTotalAmount.getText().toString()));
			}
		}
	};

	private TextWatcher onTextChangListener = new TextWatcher() {

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void afterTextChanged(Editable s) {
			checkInput();
		}
	};

	/**
	 * On leaving a field, rewrites its amount with two decimals, so "3.5" becomes "3.50"; that
	 * setText triggers the text watcher, which runs checkInput again.
	 */
	private View.OnFocusChangeListener onTextFocusChangeListener = new View.OnFocusChangeListener() {
		public void onFocusChange(View v, boolean hasFocus) {
			if (!hasFocus) {
				EditText edit = (EditText) v;
				double amount = MercuryPOSApp.strToDouble(edit.getText().toString());

				DecimalFormat nf = new DecimalFormat("0.00");
				edit.setText(nf.format(amount));

				checkInput();
			}
		}
	};

	public DialogCCAdjust(Context context) {
		mContext = context;
		mView = View.inflate(mContext, R.layout.creditcard_info, null);

		labIsPartial = (TextView) mView.findViewById(R.id.labIsPartial);
		labCardId = (TextView) mView.findViewById(R.id.labCCTransCCNo);
		labCardType = (TextView) mView.findViewById(R.id.labCCTransCCType);
		labAmount = (TextView) mView.findViewById(R.id.labCCTransAmount);
		labDate = (TextView) mView.findViewById(R.id.labCCTransDate);
		labTime = (TextView) mView.findViewById(R.id.labCCTransTime);
		labRefNo = (TextView) mView.findViewById(R.id.labCCTransRef);
		labAuthCode = (TextView) mView.findViewById(R.id.labCCTransAuthCode);

		edtAuthCode = (EditText) mView.findViewById(R.id.edtRepetAuthCode);
		edtBaseAmount = (EditText) mView.findViewById(R.id.edtBaseAmount);
		edtTip = (EditText) mView.findViewById(R.id.edtTips);
		edtTip.setOnFocusChangeListener(onTextFocusChangeListener);
		edtTotalAmount = (EditText) mView.findViewById(R.id.edtTotalAmount);
		edtTotalAmount.setOnFocusChangeListener(onTextFocusChangeListener);

		createDialog();
	}

	private void createDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		// The buttons only set the flag; the AlertDialog then dismisses itself and
		// onDismissListener reports the result.
		builder.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						mCanceled = false;
					}
				});

		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						mCanceled = true;
					}
				});

		builder.setView(mView);
		mDialog = builder.create();
		mDialog.setOnDismissListener(onDismissListener);
	}

	/**
	 * The focused field drives the other one: typing a tip sets total to base plus tip, and typing
	 * a total sets tip to total minus base, e.g. base 20.00 and total 23.50 give tip 3.50.
	 */
	private void checkInput() {
		boolean ok = false;

		double tip = MercuryPOSApp.strToDouble(edtTip.getText().toString());
		double base = MercuryPOSApp.strToDouble(edtBaseAmount.getText().toString());
		double total = MercuryPOSApp.strToDouble(edtTotalAmount.getText().toString());

		if (edtTip.isFocused()) {
			total = MercuryPOSApp.add(base, tip);

			// The watcher is detached while the other field is written, since that setText would
			// otherwise call checkInput again and recalculate in a loop.
			edtTotalAmount.removeTextChangedListener(onTextChangListener);
			edtTotalAmount.setText(String.format("%4.2f", total));
			edtTotalAmount.addTextChangedListener(onTextChangListener);
		} else if (edtTotalAmount.isFocused()) {
			tip = MercuryPOSApp.subtract(total, base);

			edtTip.removeTextChangedListener(onTextChangListener);
			edtTip.setText(String.format("%4.2f", tip));
			edtTip.addTextChangedListener(onTextChangListener);
		}

		// OK is enabled when the auth code passes, the total is at least the base, and the payment
		// is either not captured or has a tip that differs from the recorded one. With code
		// checking on, the typed code must match the recorded one ignoring case; with it off, an
		// empty field is also accepted.
		boolean checkAuthCode = MercuryPOSApp.appPOSSetting.isCCCheckAuthCode();
		boolean sameAuthCode = mPaidData.getCCAuthCode().equalsIgnoreCase(edtAuthCode.getText().toString());
		if (((checkAuthCode && sameAuthCode) ||
				  (!checkAuthCode && (sameAuthCode || (edtAuthCode.getText().length() == 0))))
				&& 
				(total >= base) &&
				((!mPaidData.isCaptured()) ||	
				 ((mPaidData.isCaptured() && (tip != mPaidData.getPayTips()))))) 
			ok = true;

		mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(ok);
	}

	public void show(CPaidData data, OnFinishListener listener) {
		mPaidData = data;
		// Starts as canceled, so only the OK button reports a change.
		mCanceled = true;
		onFinished = listener;

		labCardId.setText(MercuryPOSApp.maskCardId(data.getCCNum()));
		labCardType.setText(data.getCCType());
		labAmount.setText(String.format("%4.2f", data.getPayTotal()));
		labDate.setText(new SimpleDateFormat("MM/dd/yyyy").format(data.getCCTransTime()));
		labTime.setText(new SimpleDateFormat("HH:mm").format(data.getCCTransTime()));
		labRefNo.setText("Ref #: " + data.getCCRefNo());
		labAuthCode.setText("Auth #: " + data.getCCAuthCode());

		edtAuthCode.setText("");
		// Base is the recorded total minus the recorded tip, e.g. a total of 25.00 with a tip of
		// 4.00 shows a base of 21.00.
		edtBaseAmount.setText(String.format("%4.2f", data.getPayTotal() - data.getPayTips()));
		edtTip.setText(String.format("%4.2f", data.getPayTips()));
		edtTotalAmount.setText(String.format("%4.2f", data.getPayTotal()));

		// Watchers are added only after the fields are filled, so the setText calls above do not
		// run checkInput before the dialog is shown.
		edtAuthCode.addTextChangedListener(onTextChangListener);
		edtTip.addTextChangedListener(onTextChangListener);
		edtTotalAmount.addTextChangedListener(onTextChangListener);

		// Partial payments show the notice, and their tip and total cannot be edited.
		if (data.isCCPartial())
			labIsPartial.setVisibility(View.VISIBLE);
		else
			labIsPartial.setVisibility(View.GONE);

		edtTip.setEnabled(!data.isCCPartial());
		edtTotalAmount.setEnabled(!data.isCCPartial());

		mDialog.show();

		// Runs after show because the positive button is only available once the dialog has been
		// created.
		checkInput();
		if (MercuryPOSApp.appPOSSetting.isCCCheckAuthCode())
			edtAuthCode.requestFocus();
		else
			edtTip.requestFocus();
	}

}
