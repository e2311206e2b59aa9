/*
 * Stand-in for com.citizen.port.android.WiFiPort of the Citizen CMP Android SDK (not served by
 * any registry): the process-wide network port; connecting to any non-empty address succeeds,
 * with no network traffic.
 */
package com.citizen.port.android;

import java.io.IOException;

public class WiFiPort {
	private static WiFiPort sInstance;
	private volatile String mAddress;

	public static synchronized WiFiPort getInstance() {
		if (sInstance == null)
			sInstance = new WiFiPort();
		return sInstance;
	}

	public void connect(String address) throws IOException {
		if (address == null || address.trim().isEmpty())
			throw new IOException("No printer address.");
		mAddress = address;
	}

	public void disconnect() throws IOException {
		mAddress = null;
	}

	public boolean isConnected() {
		return mAddress != null;
	}
}
