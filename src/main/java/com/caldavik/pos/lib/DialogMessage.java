/*
 * Static helpers that build and show alert dialogs without waiting for them to close. askYesNo
 * turns the Yes or No press into a call to the matching listener when the dialog is dismissed,
 * using one static flag shared by every such dialog. The other helpers show an Ok dialog, and
 * showCCTransInfo fills a layout with card details, the amount and the current date and time.
 */
package com.caldavik.pos.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DialogMessage 
{
	/**
	 * Stays true when a dialog is dismissed without pressing Yes, so back or outside taps count as
	 * No.
	 */
	static boolean mCanceled = true;
	
	public static void askYesNo(Context context, CharSequence msg, DialogInterface.OnClickListener listenerYes, DialogInterface.OnClickListener listenerNo)
	{
		askYesNo(context, android.R.drawable.ic_dialog_alert, "Maplecrest POS", msg, listenerYes, listenerNo);
	}
	
	public static void askYesNo(Context context, int icon, CharSequence title, CharSequence message, 
			DialogInterface.OnClickListener listenerYes, DialogInterface.OnClickListener listenerNo)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
		.setIcon(icon)
		.setTitle(title)
		.setMessage(message)
		.setNegativeButton("No", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				mCanceled = true;
			}
		})
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which)
			{
				mCanceled = false;
			}
		});
		AlertDialog dialog = builder.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() 
		{
			public void onDismiss(DialogInterface dialog)
			{
				// Listeners are called with which set to 0, not the pressed button's constant.
				if (mCanceled && (listenerNo != null))
				{
					listenerNo.onClick(dialog, 0);
				}
				else if (!mCanceled && (listenerYes != null))	
				{
					listenerYes.onClick(dialog, 0);
				}
			}
		});
		// Reset before showing, since an earlier dialog may have left it false.
		mCanceled = true;
		dialog.show();
	}
	
	public static void showMessage(Context context, CharSequence message)
	{
		showMessage(context, android.R.drawable.ic_dialog_info, "Maplecrest POS", message, null);
	}
	
	public static void showError(Context context, CharSequence message)
	{
		showMessage(context, android.R.drawable.ic_dialog_alert, "Error", message, null);
	}
	
	public static void showError(Context context, CharSequence title, CharSequence message)
	{
		showMessage(context, android.R.drawable.ic_dialog_alert, title, message, null);
	}
	
	public static void showMessage(Context context, int icon, CharSequence title, 
			CharSequence message, DialogInterface.OnClickListener listenerOk)
	{
		new AlertDialog.Builder(context)
			.setIcon(icon)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton("Ok", listenerOk)
			.show();
	}
	
	public static void showCCTransInfo(Context context, String ccNo, String ccType, double amount)
	{
		View layout = View.inflate(context, R.layout.creditcard_info, null);
		
		TextView labCCNo = (TextView)layout.findViewById(R.id.labCCTransCCNo);
		labCCNo.setText(ccNo);
		
		TextView labCCType = (TextView)layout.findViewById(R.id.labCCTransCCType);
		labCCType.setText(ccType);
		
		TextView labAmount = (TextView)layout.findViewById(R.id.labCCTransAmount);
		// Two decimals with a minimum width of 4; for example, 5 prints as "$5.00" and 12.5 as
		// "$12.50".
		labAmount.setText(String.format("$%4.2f", amount));
		
		TextView labdate = (TextView)layout.findViewById(R.id.labCCTransDate);
		SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
		labdate.setText(format.format(new Date()));
		
		TextView labTime = (TextView)layout.findViewById(R.id.labCCTransTime);
		// The same formatter is reused with a new pattern, reading the clock again for the time.
		format.applyPattern("HH:mm");
		labTime.setText(format.format(new Date()));
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		// Both buttons have no listener, so either one just closes the dialog.
		builder.setPositiveButton("Ok", null);
		builder.setNegativeButton("Cancel", null);
		builder.setView(layout);
		builder.show();
	} 
}
