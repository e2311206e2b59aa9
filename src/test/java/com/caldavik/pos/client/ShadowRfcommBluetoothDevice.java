package com.caldavik.pos.client;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import stub.device.IdTechBtReader;

/**
 * Part of the Android host: Robolectric's Bluetooth device lacks the hidden createRfcommSocket(int)
 * that the IDTech helper reaches by reflection; here its socket leads to the IDTech reader stand-in.
 */
@Implements(BluetoothDevice.class)
public class ShadowRfcommBluetoothDevice extends ShadowBluetoothDevice {
	@Implementation
	protected BluetoothSocket createRfcommSocket(int channel) throws IOException {
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		ShadowBluetoothSocket shadow = Shadow.extract(socket);
		new IdTechBtReader(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder(), socket.getInputStream()).start();
		return socket;
	}
}
