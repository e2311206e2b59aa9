/*
 * Stand-in for com.citizen.port.android.BluetoothPort of the Citizen CMP Android SDK (not served
 * by any registry): the process-wide Bluetooth port; connecting to any device succeeds, with no
 * radio involved.
 */
package com.citizen.port.android;

import android.bluetooth.BluetoothDevice;

import java.io.IOException;

public class BluetoothPort {
	private static BluetoothPort sInstance;
	private volatile BluetoothDevice mDevice;

	public static synchronized BluetoothPort getInstance() {
		if (sInstance == null)
			sInstance = new BluetoothPort();
		return sInstance;
	}

	public void connect(BluetoothDevice device) throws IOException {
		if (device == null)
			throw new IOException("No Bluetooth device.");
		mDevice = device;
	}

	public void disconnect() throws IOException {
		mDevice = null;
	}

	public boolean isConnected() {
		return mDevice != null;
	}
}
