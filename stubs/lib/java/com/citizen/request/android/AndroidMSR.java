/*
 * Stand-in for com.citizen.request.android.AndroidMSR of the Citizen CMP Android SDK (not served
 * by any registry): the card reader of a connected Citizen printer. readMSR takes the track text
 * of system properties "stub.msr.track1" / "stub.msr.track2" (contents without sentinels) and,
 * when either is set, sends the handler a message whose obj is a Bundle with the String entries
 * "track1" / "track2" that are set. While both are unset nothing is swiped and the reader stays
 * in read mode until cancelMSR.
 */
package com.citizen.request.android;

import android.os.Bundle;
import android.os.Handler;

import com.citizen.port.android.BluetoothPort;
import com.citizen.port.android.WiFiPort;

public class AndroidMSR {
	/** readMSR result: the reader entered read mode. */
	private static final int MSR_READ_MODE = 0x40;
	private static final int FAILURE = -1;

	private static AndroidMSR sInstance;

	private volatile Handler mHandler;
	private volatile boolean mReading = false;

	public static synchronized AndroidMSR getInstance() {
		if (sInstance == null)
			sInstance = new AndroidMSR();
		return sInstance;
	}

	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	public void releaseInstance() {
		mReading = false;
		mHandler = null;
		synchronized (AndroidMSR.class) {
			if (sInstance == this)
				sInstance = null;
		}
	}

	public void startReader() {
	}

	public int readMSR(int mode) {
		if (!(BluetoothPort.getInstance().isConnected() || WiFiPort.getInstance().isConnected()))
			return FAILURE;
		mReading = true;
		Bundle bundle = new Bundle();
		String track1 = System.getProperty("stub.msr.track1");
		String track2 = System.getProperty("stub.msr.track2");
		if (track1 != null && !track1.isEmpty())
			bundle.putString("track1", track1);
		if (track2 != null && !track2.isEmpty())
			bundle.putString("track2", track2);
		Handler handler = mHandler;
		if (bundle.size() > 0 && handler != null) {
			mReading = false;
			handler.sendMessage(handler.obtainMessage(0, bundle));
		}
		return MSR_READ_MODE;
	}

	public boolean isMSRStatus() throws InterruptedException {
		return mReading;
	}

	public void cancelMSR() throws InterruptedException {
		mReading = false;
	}
}
