/*
 * Stand-in for com.citizen.request.android.RequestHandler of the Citizen CMP Android SDK (not
 * served by any registry): the request pump thread body. There is no device traffic to pump, so
 * it only waits until the port is closed or the thread is interrupted.
 */
package com.citizen.request.android;

import com.citizen.port.android.BluetoothPort;
import com.citizen.port.android.WiFiPort;

public class RequestHandler implements Runnable {
	public RequestHandler() {
	}

	@Override
	public void run() {
		try {
			while (BluetoothPort.getInstance().isConnected() || WiFiPort.getInstance().isConnected())
				Thread.sleep(100);
		} catch (InterruptedException e) {
			// disconnect ends the pump
		}
	}
}
