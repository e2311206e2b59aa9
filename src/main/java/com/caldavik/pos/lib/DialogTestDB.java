/*
 * Tests a database server connection while blocking the calling thread behind a progress dialog.
 * testDB opens the server on a worker thread, which posts MSG_FINISHED with arg1 set to 1 on
 * success. The handler runs in a nested Looper.loop() on the caller's thread; it records the
 * result, shows any error and throws to leave the loop.
 */
package com.caldavik.pos.lib;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class DialogTestDB {

	private static final int MSG_FINISHED = 0x20000;
	private Context mContext;
	private String mServerAddr;
	private boolean mResult = false;
	private String mErrText;
	private Handler mHandler;

	public DialogTestDB(Context context)
	{
		mContext = context;
	}
	public boolean testDB(String DBServer)
	{
		mServerAddr = DBServer;
		// Created before the worker starts, so mHandler is set when the worker posts; it is bound
		// to the calling thread's Looper, which loop() then runs.
		mHandler = new Handler() {  
			@Override  
			public void handleMessage(Message msg) {  
				if(msg.what == MSG_FINISHED)
				{
					mResult = (msg.arg1 == 1);
					if(!mResult)
						DialogMessage.showError(mContext, mErrText);
					throw new RuntimeException(); 
				}
			}
		};
		
		new Thread() {
			public void run() {
				Message m;
				boolean succ = false;
				
	    		// An exception leaves succ false, so it is reported as failure, with the exception
	    		// message in mErrText.
	    		try{
					succ = MercuryPOSApp.appDataDB.open(mServerAddr);
					if(succ)
					{
						mErrText = "";
					}
					else
					{
						mErrText = String.format("Connect to server \"%s\" fail.", mServerAddr);
					}
				}
				catch(Exception e)
				{
		    		mErrText = String.format("Connect to server \"%s\" fail, %s.", mServerAddr, e.getMessage());
				}
	            m = mHandler.obtainMessage();  
	            m.what = MSG_FINISHED;
	            m.arg1 = succ ? 1 : 0;
	            mHandler.sendMessage(m);  
			}
		}.start();
		
        // Not cancelable, so the wait ends only when the worker posts its result.
        ProgressDialog dialog = ProgressDialog.show(mContext, null, "Testing the connection, Please wait...", true, false); 
		try {
			Looper.loop();
		} catch (RuntimeException e2) {}
		dialog.dismiss();
		
		return mResult;
	}
}
