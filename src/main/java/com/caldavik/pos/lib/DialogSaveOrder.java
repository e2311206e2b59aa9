/*
 * Saves one order, or a list of orders, to the app database on a background thread while a
 * non-cancelable progress dialog is shown, and blocks the caller until the save finishes. The
 * worker posts one MSG_SAVE_ORDER message whose arg1 carries success or failure. The handler
 * stores that in mSaveSucc and shows an error on failure. It then throws to break out of the
 * nested Looper.loop() that save runs; save catches the exception and dismisses the dialog.
 */
package com.caldavik.pos.lib;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.List;

public class DialogSaveOrder {
	private Context mContext;
	private boolean mSaveSucc = false;
	private final static int MSG_SAVE_ORDER = 0x00020000;

	public DialogSaveOrder(Context context) {
		mContext = context;
	}

	public boolean save(final COrderData order) {
		if (order != null) {
			// An unchanged order counts as saved without touching the database, while a null order
			// returns false.
			if (order.isChanged() == false) {
				return true;
			} else {
				final Handler handler = new Handler() {
					public void handleMessage(Message msg) {
						if (msg.what == MSG_SAVE_ORDER) {
							mSaveSucc = (msg.arg1 == 1);
							if (!mSaveSucc) {
								DialogMessage.showError(mContext,
										"Save order fail.");
							}

							// Throwing here is what ends the nested Looper.loop() in save, whose
							// catch swallows the exception.
							throw new RuntimeException();
						}
					}
				};
				new Thread() {
					public void run() {
						boolean succ = order.saveToDB(MercuryPOSApp.appDataDB);
						Message m = handler.obtainMessage();
						m.what = MSG_SAVE_ORDER;
						m.arg1 = succ ? 1 : 0;
						handler.sendMessage(m);
					};
				}.start();
				ProgressDialog dlg = ProgressDialog.show(mContext, null,
						"Saving the order, please wait...", true, false);
				try {
					// Runs the calling thread's message loop so the UI keeps drawing while save
					// waits for the worker's message.
					Looper.loop();
				} catch (RuntimeException e) {
				}
				dlg.dismiss();
				return mSaveSucc;
			}
		}

		return false;
	}

	public void save(final List<COrderData> orders) {
		// An empty list returns at once with no dialog. This form returns nothing, and the outcome
		// is kept only in mSaveSucc.
		if (orders.size() == 0) {
			return;
		}

		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == MSG_SAVE_ORDER) {
					mSaveSucc = (msg.arg1 == 1);
					if (!mSaveSucc) {
						DialogMessage.showError(mContext, "Save order fail.");
					}

					throw new RuntimeException();
				}
			}
		};
		new Thread() {
			public void run() {
				// One failed order marks the whole batch as failed, but the loop still tries every
				// remaining order.
				boolean succ = true;
				for (int i = 0; i < orders.size(); i++) {
					COrderData order = orders.get(i);
					if (!order.saveToDB(MercuryPOSApp.appDataDB)) {
						succ = false;
					}
				}

				Message m = handler.obtainMessage();
				m.what = MSG_SAVE_ORDER;
				m.arg1 = succ ? 1 : 0;
				handler.sendMessage(m);
			};
		}.start();
		ProgressDialog dlg = ProgressDialog.show(mContext, null,
				"Saving the order, please wait...", true, false);
		try {
			Looper.loop();
		} catch (RuntimeException e) {
		}
		dlg.dismiss();
	}
}
