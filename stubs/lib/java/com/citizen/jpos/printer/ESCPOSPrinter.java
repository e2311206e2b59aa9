/*
 * Stand-in for com.citizen.jpos.printer.ESCPOSPrinter of the Citizen CMP Android SDK (not served
 * by any registry), for running the client with no printer: while BluetoothPort or WiFiPort is
 * connected, everything sent is appended to printer-citizen.txt in the directory of system
 * property "stub.printer.dir" (default java.io.tmpdir), and status() reports ready (0).
 */
package com.citizen.jpos.printer;

import com.citizen.port.android.BluetoothPort;
import com.citizen.port.android.WiFiPort;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class ESCPOSPrinter {
	private static final int SUCCESS = 0;
	private static final int FAILURE = -1;

	public ESCPOSPrinter() {
	}

	public int printNormal(String data) throws UnsupportedEncodingException {
		return append(data);
	}

	public int printBarCode(String data, int symbology, int height, int width, int alignment, int textPosition) {
		return append(String.format("[BARCODE symbology=%d height=%d width=%d alignment=%d textPosition=%d] %s\n",
				symbology, height, width, alignment, textPosition, data));
	}

	public int lineFeed(int lines) {
		return append(String.format("[FEED %d]\n", lines));
	}

	/** 0: normal; -1: no port connected. */
	public int status() {
		return connected() ? SUCCESS : FAILURE;
	}

	private static boolean connected() {
		return BluetoothPort.getInstance().isConnected() || WiFiPort.getInstance().isConnected();
	}

	private int append(String text) {
		if (!connected())
			return FAILURE;
		File file = new File(System.getProperty("stub.printer.dir", System.getProperty("java.io.tmpdir")),
				"printer-citizen.txt");
		synchronized (ESCPOSPrinter.class) {
			try (OutputStream out = new FileOutputStream(file, true)) {
				out.write(text.getBytes(StandardCharsets.UTF_8));
				return SUCCESS;
			} catch (IOException e) {
				return FAILURE;
			}
		}
	}
}
