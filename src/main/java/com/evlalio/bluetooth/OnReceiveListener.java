package com.evlalio.bluetooth;

/**
 * Callbacks of IDTechOpenHelper, posted on the main thread.
 */
public interface OnReceiveListener {
	/** The reader thread is up. */
	void onConnected();

	/**
	 * @param errorCase 0 bluetooth unsupported, 1 connect or stream failure, 2 no device, 3 illegal address
	 */
	void onConnectErrorInfo(String errorInfo, int errorCase);

	/**
	 * @param type 0 raw data, 6 ACK, 21 NACK
	 */
	void onReceive(byte[] data, int type);

	/** The read loop ended. */
	void onStop(String information);
}
