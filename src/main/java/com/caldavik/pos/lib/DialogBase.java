/*
 * Base for modal dialogs that block the caller until dismissed. doLoop shows mDialog and runs a
 * nested Looper.loop on the current thread; on dismissal a message is posted whose handler throws,
 * which unwinds that loop. The result then depends on whether doOnOk ran, since onOk and onCancel
 * forward clicks to the overridable doOnOk and doOnCancel, which set mCanceled.
 */
package com.caldavik.pos.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Button;

import java.lang.reflect.Field;

public abstract class DialogBase {
	protected AlertDialog mDialog;
	protected boolean mCanceled;
	protected Handler mHandler = null;

	protected DialogInterface.OnClickListener onCancel = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			doOnCancel(dialog, whichButton);
		}
	};

	protected DialogInterface.OnClickListener onOk = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			doOnOk(dialog, whichButton);
		}
     };

    protected DialogInterface.OnDismissListener onDismiss =  new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			Message m = mHandler.obtainMessage();
			mHandler.sendMessage(m);
		}
	};

	public static void setButtonEnable(AlertDialog dialog, int whichButton, boolean enable) {
		Button btn =  dialog.getButton(whichButton);
		if (btn != null) btn.setEnabled(enable);
	}

	/**
	 * Sets the mShowing field declared in the dialog class's superclass by reflection; any
	 * failure, such as a missing field, is shown in an error dialog instead of being thrown.
	 */
	public static void setCloseable(Context context, DialogInterface dialog, boolean closeable) {
		Field field;

		try {
			field = dialog.getClass().getSuperclass().getDeclaredField( "mShowing" );
			field.setAccessible(true);
			field.set(dialog, closeable);
		} catch (Exception e) {
			new DialogMessageModal().showError(context, e.getMessage());
		}
	}

	protected boolean doLoop() {
		boolean result = false;

      // mCanceled starts true, so any close that does not pass through doOnOk returns false.
      if (mDialog!=null) {
			mCanceled = true;
			mDialog.setOnDismissListener(onDismiss);

			// dismissing the dialog posts a message whose exception ends the nested loop
			mHandler = new Handler () {
				@Override
				public void handleMessage(Message mesg) {
	                throw new RuntimeException();
	            }
	        };
			mDialog.show();

			// Blocks here until the dismiss message arrives; the result is true only if doOnOk
			// cleared mCanceled before then.
			try {Looper.loop();} catch(RuntimeException e) { }
			if (!mCanceled) result = true;
		}
	return result;
	}

	protected void doOnCancel(DialogInterface dialog, int whichButton) {
		mCanceled = true;
	}

	protected void doOnOk(DialogInterface dialog, int whichButton) {
		mCanceled = false;
	}

}
