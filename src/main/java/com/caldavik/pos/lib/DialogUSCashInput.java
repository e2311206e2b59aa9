/*
 * Collects a US cash count in a dialog, with one field per coin and bill and a running total. show
 * builds a fresh view, wires every field to one TextWatcher and blocks in doLoop until the dialog
 * closes. Every edit recounts all ten fields into mAmounts and mTotal, which getAmounts and
 * getTotal then return.
 */
package com.caldavik.pos.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.text.DecimalFormat;

public class DialogUSCashInput extends DialogBase {

	private Context mContext;
	private View mView;
	private int mIconId;
	private String mTitle;
	private EditText edtCent1, edtCent5, edtCent10, edtCent25;
	private EditText edtDollar1, edtDollar5, edtDollar10, edtDollar20, edtDollar50, edtDollar100;
	private TextView edtTotal;
	private double mTotal = 0;
	/**
	 * Counts per denomination: indices 0 to 3 hold 1, 5, 10 and 25 cent coins, and 4 to 9 hold 1,
	 * 5, 10, 20, 50 and 100 dollar bills, matching the order summed in afterTextChanged.
	 */
	private int[] mAmounts = new int[10];
	
	public DialogUSCashInput(Context context, int iconId, String title)
	{
		mContext = context;
		mIconId = iconId;
		mTitle = title;
	}

	private void createView() {
		mView = View.inflate(mContext, R.layout.dialog_cash_input, null);

		edtCent1 = (EditText) mView.findViewById(R.id.edtCent1);
		edtCent5 = (EditText) mView.findViewById(R.id.edtCent5);
		edtCent10 = (EditText) mView.findViewById(R.id.edtCent10);
		edtCent25 = (EditText) mView.findViewById(R.id.edtCent25);
		edtDollar1 = (EditText) mView.findViewById(R.id.edtDollar1);
		edtDollar5 = (EditText) mView.findViewById(R.id.edtDollar5);
		edtDollar10 = (EditText) mView.findViewById(R.id.edtDollar10);
		edtDollar20 = (EditText) mView.findViewById(R.id.edtDollar20);
		edtDollar50 = (EditText) mView.findViewById(R.id.edtDollar50);
		edtDollar100 = (EditText) mView.findViewById(R.id.edtDollar100);
		edtTotal = (TextView) mView.findViewById(R.id.edtTotal);

		edtCent1.addTextChangedListener(onTextChangListener);
		edtCent5.addTextChangedListener(onTextChangListener);
		edtCent10.addTextChangedListener(onTextChangListener);
		edtCent25.addTextChangedListener(onTextChangListener);
		edtDollar1.addTextChangedListener(onTextChangListener);
		edtDollar5.addTextChangedListener(onTextChangListener);
		edtDollar10.addTextChangedListener(onTextChangListener);
		edtDollar20.addTextChangedListener(onTextChangListener);
		edtDollar50.addTextChangedListener(onTextChangListener);
		edtDollar100.addTextChangedListener(onTextChangListener);

		// Resets the counts and total on each show, since the view and its fields are created
		// anew.
		for(int i=0; i<10; i++)
			mAmounts[i] = 0;
		mTotal = 0;
		
		edtTotal.setText("0.00");
	}
	private int getCount(EditText edt)
	{
		// Empty or non-numeric text counts as zero rather than failing the total.
		if(edt.getText().length() == 0)
			return 0;
		try
		{
			return Integer.parseInt(edt.getText().toString());
		}
		catch(Exception e)
		{
			return 0;
		}
	}
	private TextWatcher onTextChangListener = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		@Override
		public void afterTextChanged(Editable s) {
			// Recomputes from all fields rather than adjusting for the changed one, so the total
			// always matches what is shown. Example: 3 in the 25 cent field and 2 in the 10 dollar
			// field give 0.75 + 20 = 20.75, displayed as "20.75".
			mAmounts[0] = getCount(edtCent1);
			mTotal = mAmounts[0] * 0.01d;
			mAmounts[1] = getCount(edtCent5);
			mTotal += mAmounts[1] * 0.05d;
			mAmounts[2] = getCount(edtCent10);
			mTotal += mAmounts[2] * 0.1d;
			mAmounts[3] = getCount(edtCent25);
			mTotal += mAmounts[3] * 0.25d;
			mAmounts[4] = getCount(edtDollar1);
			mTotal += mAmounts[4] * 1;
			mAmounts[5] = getCount(edtDollar5);
			mTotal += mAmounts[5] * 5;
			mAmounts[6] = getCount(edtDollar10);
			mTotal += mAmounts[6] * 10;
			mAmounts[7] = getCount(edtDollar20);
			mTotal += mAmounts[7] * 20;
			mAmounts[8] = getCount(edtDollar50);
			mTotal += mAmounts[8] * 50;
			mAmounts[9] = getCount(edtDollar100);
			mTotal += mAmounts[9] * 100;
			DecimalFormat nf = new DecimalFormat("0.00");
			edtTotal.setText(nf.format(mTotal));
		}
	};

	public boolean show()
	{
		createView();

		AlertDialog.Builder builder=new AlertDialog.Builder(mContext);
		builder.setView(mView);
		builder.setIcon(mIconId);
		builder.setTitle(mTitle);
		builder.setPositiveButton("Ok", onOk);
		builder.setNegativeButton("Cancel", onCancel);
		// mDialog, the onOk and onCancel handlers and doLoop are inherited from DialogBase, and
		// show returns doLoop's result.
		mDialog = builder.create();

		mDialog.show();
		
		return doLoop();
	}
	
	public double getTotal()
	{
		return mTotal;
	}
	
	public int[] getAmounts()
	{
		// Returns the same array the watcher updates, not a copy.
		return mAmounts;
	}

}
