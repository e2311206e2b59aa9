/*
 * A background thread counts down one second at a time and, when the count reaches zero, calls
 * CLicenseMgmt.checkLicense and judges the returned station. On success it starts a new countdown.
 * On failure it sets MercuryPOSApp.appLicensed false, notifies the listener, leaves the loop and
 * starts a thread that exits the process 5 minutes later. As in the UDP checker, doEvent reports
 * only changes of state.
 */
package com.caldavik.pos.lib;

import java.util.Calendar;
import java.util.Date;
import java.util.EventListener;

public class CLicenseChecker {

    private static final int INTERVAL_MIN = 120;
    private static final int INTERVAL_MAX = 180;
    private static final int TERMINATE_INTERVAL = 5;

    public interface OnLicenseCheckListener extends EventListener {
        public void OnChecked(boolean state);
    }

    private class Terminater extends Thread {
        int WaitTime;

        public Terminater(int waitTime) {
            WaitTime = waitTime;
        }

        @Override
        public void run() {
            try {
                // An interrupt cuts the wait short, but the process still exits.
                sleep(WaitTime);
            } catch (InterruptedException e) {
            }
            System.exit(0);
        }
    }

    ;

    private class Checker extends Thread {
        private int getWaitTime() {
            // No int is both below 120 and above 180, so the loop body never runs and the value
            // stays between 0 and 99. Multiplied by 60, that gives a countdown of 0 to 5940
            // one-second ticks.
            int time = (int) (Math.random() * 100);
            while (time < INTERVAL_MIN && time > INTERVAL_MAX) {
                time = (int) (Math.random() * 100);
            }
            return time * 60;
        }

        private boolean checkResult(CLicenseStation station) {
            boolean succ = false;
            // For this result code, the license stays valid until three days after
            // station.LastTime; for example, a LastTime of Monday 10:00 passes until Thursday
            // 10:00. Result 0 always passes, and any other value fails.
            if (station.Result == 15728641) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(station.LastTime);
                calendar.add(Calendar.DATE, 3);
                succ = new Date().before(calendar.getTime());
            } else if (station.Result == 0) {
                succ = true;
            }
            return succ;
        }

        @Override
        public void run() {
            boolean succ = true;
            int waitTime = getWaitTime();
            try {
                while (mStarted) {
                    // Each pass decrements the count and then either runs the check or sleeps one
                    // second.
                    waitTime--;
                    try {
                        if (waitTime == 0) {
                            CLicenseStation station = CLicenseMgmt.checkLicense();
                            // If checkLicense throws, the inner catch reports failure and breaks
                            // while succ is still true, so no Terminater is started.
                            succ = checkResult(station);
                            if (succ) {
                                waitTime = getWaitTime();
                            } else {
                                doEvent(false);
                                break;
                            }
                        } else {
                            sleep(1000);
                        }
                    } catch (Exception e) {
                        doEvent(false);
                        break;
                    }
                }
            } catch (Exception e) {
                doEvent(false);
            }
            // Clearing the flag here lets a later start() launch a new checker.
            mStarted = false;
            if (!succ) {
                // 5 * 60 * 1000 = 300000 ms, which is five minutes before System.exit.
                new Terminater(TERMINATE_INTERVAL * 60 * 1000).start();
            }
        }

    }

    ;

    private Checker mChecker;
    private boolean mStarted;
    private OnLicenseCheckListener mListener;

    public CLicenseChecker() {
    }

    public void start() {
        if (!mStarted) {
            mStarted = true;
            mChecker = new Checker();
            mChecker.start();
        }
    }

    public void stop() {
        mStarted = false;
    }

    public void setListener(OnLicenseCheckListener listener) {
        mListener = listener;
    }

    public OnLicenseCheckListener getListener() {
        return mListener;
    }

    private void doEvent(boolean state) {
        if (MercuryPOSApp.appLicensed != state) {
            MercuryPOSApp.appLicensed = state;
            if (mListener != null) {
                mListener.OnChecked(state);
            }
        }
    }

}
