/*
 * Runs a license check or a station registration on a worker thread while the calling thread waits
 * behind a progress dialog. The calling thread runs a nested Looper.loop(). The worker posts
 * MSG_FINISHED to mHandler, which stores the outcome, shows any error text and throws to leave the
 * loop. check() and register() then dismiss the progress dialog and return mResult. The worker
 * writes mErrText, and the handler reads it after the message arrives.
 */
package com.caldavik.pos.lib;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Calendar;
import java.util.Date;

public class DialogLicense {
    private Context mContext = null;
    private String mErrText;
    private boolean mResult = false;
    private static final int MSG_FINISHED = 0x20000;

    /**
     * A Handler built with no looper argument binds to the looper of the thread that constructs
     * this object. check() and register() must run on that thread for the nested loop to receive
     * the message.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_FINISHED) {
                mResult = msg.arg1 == 1;
                // Error text is shown on failure, and also on success when it is non-empty; this
                // is how the grace-period warning from check() reaches the user.
                if (!mResult || mErrText.length() > 0)
                    new DialogMessageModal().showError(mContext, mErrText);
                // breaks out of the nested Looper.loop() in check() / register()
                throw new RuntimeException();
            }
        }
    };

    public DialogLicense(Context context) {
        mContext = context;
    }

    public boolean check() {
        new Thread() {
            @Override
            public void run() {
                boolean succ = false;
                try {
                    mErrText = "";
                    CLicenseStation station = CLicenseMgmt.checkLicense();

                    // For this result code the station is still allowed for three days after
                    // LastTime. If that deadline is still ahead, the result is cleared to 0 and
                    // the message names the deadline. For example, a LastTime two days ago leaves
                    // one day and succeeds with a warning.
                    if (station.Result == 15728641){
                        Calendar last = Calendar.getInstance();
                        last.setTime(station.LastTime);
                        last.add(Calendar.DATE, 3);

                        String sTime = last.getTime().toLocaleString();
                        if (new Date().before( last.getTime())){
                            mErrText = String.format("Online check license fail, please check your network.\nYou can use this station Until %s", sTime);
                            station.Result = 0;
                        }
                    }

                    // Any non-zero result takes its text from errorText(), including the grace
                    // case once the deadline has passed.
                    if (station.Result != 0 ){
                        mErrText = CLicenseMgmt.errorText( station.Result );
                    }

                    succ = station.Result == 0;
                } catch (Exception e)  {
                    // On an exception succ stays false, so the handler shows this text.
                    mErrText = String.format("License check fail: %s", e.getMessage());
                }

                Message m = mHandler.obtainMessage();
                m.what = MSG_FINISHED;
                m.arg1 = succ ? 1 : 0;
                mHandler.sendMessage(m);
            }
        }
        .start();

        ProgressDialog progressDialog = ProgressDialog.show(mContext,
                                                            null,
                                                            "Checking the license, Please wait...",
                                                            true,
                                                            false);
        try {
            // Returns only when the handler's exception escapes the loop; the catch swallows it so
            // the progress dialog can then be dismissed.
            Looper.loop();
        } catch (RuntimeException e) {
        }
        progressDialog.dismiss();
        return mResult;
    }

    public boolean register(final String key) {
        // Rejects keys that are not exactly 20 characters before any thread or progress dialog
        // starts.
        if (key.length() != 20) {
            DialogMessage.showMessage(mContext, CLicenseMgmt.errorText( 256 ));
            return false;
        }

        new Thread() {
            @Override
            public void run() {
                boolean succ = false;
                try {
                    int res = CLicenseMgmt.registerLicense(key);
                    succ = res == 0;
                    if (succ) {
                        // Cleared on success so the handler has nothing to show.
                        mErrText = "";
                    } else {
                        mErrText = CLicenseMgmt.errorText(res);
                    }
                } catch (Exception e) {
                    mErrText = String.format("Register this station fail: %s", e.getMessage());
                }

                Message m = mHandler.obtainMessage();
                m.what = MSG_FINISHED;
                m.arg1 = succ ? 1 : 0;
                mHandler.sendMessage(m);
            }
        }.start();

        ProgressDialog progressDialog = ProgressDialog.show(mContext,
                                                            null,
                                                            "Register this station, Please wait...",
                                                            true,
                                                            false);
        try {
            Looper.loop();
        } catch (RuntimeException e) {
        }
        progressDialog.dismiss();
        return mResult;
    }
}
