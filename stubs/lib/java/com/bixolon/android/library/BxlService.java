/*
 * Stand-in for com.bixolon.android.library.BxlService of the Bixolon Android SDK (not served by
 * any registry), for running the client with no printer: connecting to any non-empty address
 * succeeds, everything sent for printing is appended to printer-bixolon.txt in the directory of
 * system property "stub.printer.dir" (default java.io.tmpdir), and the MSR reports the track
 * text of system properties "stub.msr.track1" / "stub.msr.track2" (contents without sentinels;
 * while they are unset nothing is swiped and MsrGetData keeps returning no data).
 */
package com.bixolon.android.library;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BxlService {
	private static final int SUCCESS = 0;
	private static final int NOT_OPENED = 101;
	private static final int WRITE_ERROR = 102;

	private volatile boolean mConnected = false;
	private volatile boolean mMsrReady = false;
	private volatile byte[] mTrack1 = null;
	private volatile byte[] mTrack2 = null;

	public BxlService() {
	}

	public int Connect(String btAddress) {
		return open(btAddress);
	}

	public int Connect(String host, int port) {
		return open(host);
	}

	private int open(String address) {
		if (address == null || address.trim().isEmpty())
			return NOT_OPENED;
		mConnected = true;
		return SUCCESS;
	}

	public int Disconnect() {
		mConnected = false;
		mMsrReady = false;
		return SUCCESS;
	}

	// MSR

	public int MsrReady() {
		if (!mConnected)
			return NOT_OPENED;
		mTrack1 = null;
		mTrack2 = null;
		mMsrReady = true;
		return SUCCESS;
	}

	/** Fetches the current swipe; the tracks stay null while nothing is swiped. */
	public int MsrGetData() {
		if (!mConnected || !mMsrReady)
			return NOT_OPENED;
		mTrack1 = track("stub.msr.track1");
		mTrack2 = track("stub.msr.track2");
		return SUCCESS;
	}

	public byte[] MsrTrack1() {
		return mTrack1;
	}

	public byte[] MsrTrack2() {
		return mTrack2;
	}

	public int MsrCancel() {
		mMsrReady = false;
		return SUCCESS;
	}

	private static byte[] track(String property) {
		String s = System.getProperty(property);
		return (s == null || s.isEmpty()) ? null : s.getBytes();
	}

	// printing

	public int PrintEscText(byte[] text) {
		return append(text);
	}

	public int PrintBarcode(byte[] data, int length, int symbology, int height, int width, int alignment, int hri) {
		return append(String.format("[BARCODE symbology=%d height=%d width=%d alignment=%d hri=%d] %s\n",
				symbology, height, width, alignment, hri, new String(data, 0, length)).getBytes());
	}

	public int LineFeed(int lines) {
		return append(String.format("[FEED %d]\n", lines).getBytes());
	}

	/** 0: ready. */
	public int GetStatus() {
		return mConnected ? SUCCESS : NOT_OPENED;
	}

	private int append(byte[] data) {
		if (!mConnected)
			return NOT_OPENED;
		File file = new File(System.getProperty("stub.printer.dir", System.getProperty("java.io.tmpdir")),
				"printer-bixolon.txt");
		synchronized (BxlService.class) {
			try (OutputStream out = new FileOutputStream(file, true)) {
				out.write(data);
				return SUCCESS;
			} catch (IOException e) {
				return WRITE_ERROR;
			}
		}
	}
}
