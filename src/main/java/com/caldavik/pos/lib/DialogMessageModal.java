/*
 * Builds Yes/No and Ok alert dialogs wired to the base class's onOk and onCancel handlers, stores
 * each in mDialog, and returns the result of doLoop. The shorter showMessage and showError
 * overloads discard that result.
 */
package com.caldavik.pos.lib;

import android.app.AlertDialog;
import android.content.Context;

public class DialogMessageModal extends DialogBase 
{
	public boolean askYesNo(Context context, CharSequence message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle("Maplecrest POS")
		.setMessage(message)
		.setPositiveButton("Yes", onOk)
		.setNegativeButton("No", onCancel);

		mDialog = builder.create();

		// Yes is bound to onOk and No to onCancel, so the returned value follows those base
		// handlers.
		return doLoop();
	}
	
	public boolean showMessage(Context context, int icon, CharSequence title, CharSequence message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
			.setIcon(icon)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton("Ok", onOk);
		
		mDialog = builder.create();
		
		return doLoop();
	}
	
	public void showMessage(Context context, CharSequence message)
	{
		showMessage(context, android.R.drawable.ic_dialog_info, "Maplecrest POS", message);
	}
	
	public void showError(Context context, CharSequence message)
	{
		showMessage(context, android.R.drawable.ic_dialog_alert, "Error", message);
	}	

}
