/*
 * Collects a payment split into tip, gratuity, base amount and amount paid. Every edit recomputes
 * the subtotal, the pay amount and the change, and Ok is enabled only when tip and gratuity are
 * not below their starting values, the amount is not above its start, and the payment covers the
 * total. Ok stores the parsed fields, and any dismissal then reports the canceled flag and the
 * values through OnInputListener.
 */
package com.caldavik.pos.lib;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.widget.EditText;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.EventListener;

public class DialogPaymentInput {
	private Context mContext = null;
	private AlertDialog mDialog = null;
	private View mView = null;
	/**
	 * Ok and Cancel set this flag. show sets it to true, so any other dismissal reports canceled
	 * together with the values from show.
	 */
	private boolean mCanceled = false;

	private EditText edtSubTotal;
	private EditText edtChange;
	private EditText edtTip;
	private EditText edtGratuity;
	private EditText edtAmount;
	private EditText edtPayAmount;
	
	private CPaymentData mPayment;		// CPaymentData 指针
	private double mBaseTip;			// 初始 tip
	private double mBaseGratuity;		// 初始 gratuity
	private double mBaseAmount;			// 初始 amount
	/**
	 * The input values start equal to the base values in show and are overwritten by the Ok
	 * handler alone.
	 */
	private double mInputTip;			// 输入后 tip
	private double mInputGratuity;		// 输入后 gratuity
	private double mInputAmount;		// 输入后 amount
	private double mInputPaid; 			// 输入后 paid
	
	private OnInputListener onInputListener;

	// 构造
	@SuppressLint("InflateParams")
	public DialogPaymentInput(Context context){
		mContext = context;
		mView = View.inflate(mContext, R.layout.dialog_payment_input, null);
		
		edtSubTotal = (EditText)mView.findViewById(R.id.edtPaymentInputSubTotal);
		edtChange = (EditText)mView.findViewById(R.id.edtPaymentInputChange);
		edtTip = (EditText)mView.findViewById(R.id.edtPaymentInputTips);
		edtTip.setOnFocusChangeListener(onTextFocusChangeListener);
		edtGratuity = (EditText)mView.findViewById(R.id.edtPaymentInputGratuity);
		edtGratuity.setOnFocusChangeListener(onTextFocusChangeListener);
		edtAmount = (EditText)mView.findViewById(R.id.edtPaymentInputAmount);
		edtAmount.setOnFocusChangeListener(onTextFocusChangeListener);
		edtPayAmount = (EditText)mView.findViewById(R.id.edtPaymentInputPayAmount);
		edtPayAmount.setOnFocusChangeListener(onTextFocusChangeListener);
		createDialog();
	}
	// 根据屏幕尺寸，适配各个元件的长度，使得排版整齐
	private void doAdjustLayout(){
		// Labels and fields get half the display width minus 50 px, capped at the pixel value
		// dip2px gives for 150. For example, an 800 px display gives 350, and with a cap of 300
		// the width becomes 300.
		int w = mDialog.getWindow().getWindowManager().getDefaultDisplay().getWidth() / 2 - 50;
		int wmax = MercuryPOSApp.dip2px(mContext, 150);
		if (w > wmax) w = wmax;
		((TextView)mView.findViewById(R.id.labPaymentInputTips)).getLayoutParams().width = w;
		((TextView)mView.findViewById(R.id.labPaymentInputGratuity)).getLayoutParams().width = w;
		((TextView)mView.findViewById(R.id.labPaymentInputAmount)).getLayoutParams().width = w;
		((TextView)mView.findViewById(R.id.labPaymentInputSubTotal)).getLayoutParams().width = w;
		((TextView)mView.findViewById(R.id.labPaymentInputPayAmount)).getLayoutParams().width = w;
		((TextView)mView.findViewById(R.id.labPaymentInputChange)).getLayoutParams().width = w;
		
		edtTip.getLayoutParams().width = w;
		edtGratuity.getLayoutParams().width = w;
		edtAmount.getLayoutParams().width = w;
		edtSubTotal.getLayoutParams().width = w;
		edtPayAmount.getLayoutParams().width = w;
		edtChange.getLayoutParams().width = w;
	}

	private void createDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setView(mView);
		builder.setIcon(R.drawable.settle);
		builder.setTitle("Payment");
		builder.setPositiveButton("Ok", new OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// AlertDialog runs the button listener before dismissing, so these values are in
				// place when the dismiss listener reports them.
				mCanceled = false;
				mInputTip = MercuryPOSApp.strToDouble(edtTip.getText().toString());
				mInputGratuity = MercuryPOSApp.strToDouble(edtGratuity.getText().toString());
				mInputAmount = MercuryPOSApp.strToDouble(edtAmount.getText().toString());
				mInputPaid = MercuryPOSApp.strToDouble(edtPayAmount.getText().toString());
			}
		});
		builder.setNegativeButton("Cancel", new OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				mCanceled = true;
			}
		});
		mDialog = builder.create();
		// The dismiss listener fires for Ok, Cancel and any other way the dialog closes, so the
		// listener hears about each closing.
		mDialog.setOnDismissListener(onDismissListener);
	}

	public void show(CPaymentData payment, double tip, double gratuity, double amount){
		mCanceled = true;
		mPayment = payment;
		mInputTip = mBaseTip = tip;
		mInputGratuity = mBaseGratuity = gratuity;
		// The base amount excludes tip and gratuity. For example, amount 50, tip 5 and gratuity 3
		// gives 42, while subtotal and pay amount start at 50.
		mInputAmount = mBaseAmount = MercuryPOSApp.subtract(amount,  MercuryPOSApp.add(tip, gratuity));
		mInputPaid = amount;
		
		@SuppressLint("DefaultLocale")
		DecimalFormat nf = new DecimalFormat("0.00");
		edtTip.setText(nf.format(mBaseTip));
		edtGratuity.setText(nf.format(mBaseGratuity));
		edtAmount.setText(nf.format(mBaseAmount));
		edtSubTotal.setText(nf.format(mInputPaid));
		edtPayAmount.setText(nf.format(mInputPaid));
		edtChange.setText("0.00");
		// The watchers are attached after the fields are filled, so filling them does not run
		// doCheckInput.
		edtTip.addTextChangedListener(onTextChangListener);
		edtGratuity.addTextChangedListener(onTextChangListener);
		edtAmount.addTextChangedListener(onTextChangListener);
		edtPayAmount.addTextChangedListener(onTextChangListener);
		
		doAdjustLayout();
		mDialog.show();
		// Focus starts on the pay amount, and doCheckInput does not overwrite that field while it
		// has focus.
		edtPayAmount.requestFocus();
	}
	
	//
	// 事件 setOnInputListener
	//
	public interface OnInputListener extends EventListener {
		public void OnInput(boolean canceled, CPaymentData payment, double tip, double gratuity, double amount, double paid);
	}
	public void setOnInputListener(OnInputListener listener){
		onInputListener = listener;
	}
	private void doOnInput(){
		if (onInputListener != null){
			onInputListener.OnInput(mCanceled, mPayment, mInputTip, mInputGratuity, mInputAmount, mInputPaid);
		}
	}
	//
	// 事件 对话框关闭的事件处理
	//
	private OnDismissListener onDismissListener = new DialogInterface.OnDismissListener(){
		@Override
		public void onDismiss(DialogInterface dialog) {
			doOnInput();
		}
	};
	//
	// 事件 文字改变的事件处理
	//
	private TextWatcher onTextChangListener = new TextWatcher(){
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		@Override
		public void afterTextChanged(Editable s) {
			doCheckInput();
		}
	};
	//
	// 事件 文字焦点改变的事件处理
	//
	private OnFocusChangeListener onTextFocusChangeListener = new OnFocusChangeListener(){
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// On leaving a field its text is reformatted to two decimals, for example 7.5 becomes
			// 7.50, and the totals are checked again.
			if (!hasFocus){
				EditText edit = (EditText)v;
				@SuppressLint("DefaultLocale")
				DecimalFormat nf = new DecimalFormat("0.00");
				double amount = MercuryPOSApp.strToDouble(edit.getText().toString());
				edit.setText(nf.format(amount));
				doCheckInput();
			}
		}
	};
	
	/**
	 * Recomputes total = tip + gratuity + amount, syncs the pay amount, the subtotal and the
	 * change, colors values that moved the disallowed way, and gates Ok.
	 */
	private void doCheckInput(){
		double tips, gartuity, amount, paid;
		tips = MercuryPOSApp.strToDouble(edtTip.getText().toString());
		gartuity = MercuryPOSApp.strToDouble(edtGratuity.getText().toString());
		amount = MercuryPOSApp.strToDouble(edtAmount.getText().toString());
		double total = MercuryPOSApp.add(tips, MercuryPOSApp.add(gartuity, amount));
		@SuppressLint("DefaultLocale")
		DecimalFormat nf = new DecimalFormat("0.00");
		// The pay amount follows the total unless the user is typing in it. The watcher is removed
		// around setText so this write does not re-enter doCheckInput.
		if (!edtPayAmount.isFocused()){
			edtPayAmount.removeTextChangedListener(onTextChangListener);
			edtPayAmount.setText(nf.format(total));
			edtPayAmount.addTextChangedListener(onTextChangListener);
		}
		paid = MercuryPOSApp.strToDouble(edtPayAmount.getText().toString());
		double change = MercuryPOSApp.subtract(paid, total);
		// Change is clipped at zero. With a total of 50, paying 60 gives 10, while paying 45 gives
		// 0 and also disables Ok.
		if (change < 0) change = 0;
		edtSubTotal.setText(nf.format(total));
		edtChange.setText(nf.format(change));
		// Red marks a disallowed direction: tip or gratuity lowered below its starting value, or
		// amount raised above its starting value.
		if (MercuryPOSApp.compareTo(tips, mBaseTip) < 0){
			edtTip.setTextColor(Color.RED);
		}else{
			edtTip.setTextColor(Color.WHITE);
		}
		if (MercuryPOSApp.compareTo(gartuity, mBaseGratuity) < 0){
			edtGratuity.setTextColor(Color.RED);
		}else{
			edtGratuity.setTextColor(Color.WHITE);
		}
		if (MercuryPOSApp.compareTo(amount, mBaseAmount) > 0){
			edtAmount.setTextColor(Color.RED);
		}else{
			edtAmount.setTextColor(Color.WHITE);
		}
		// For example, with bases tip 5, gratuity 3 and amount 42, entering tip 4 disables Ok, and
		// raising the tip to 6 with paid 51 enables it.
		boolean enabled = 
				MercuryPOSApp.compareTo(tips, mBaseTip) >= 0 &&
				MercuryPOSApp.compareTo(gartuity, mBaseGratuity) >= 0 &&
				MercuryPOSApp.compareTo(amount, mBaseAmount) <= 0 &&
				MercuryPOSApp.compareTo(paid, total) >= 0;
		mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enabled);
	}
}
