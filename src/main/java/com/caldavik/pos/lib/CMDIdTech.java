/*
 * Adapts an IDTechOpenHelper Bluetooth swipe reader to CMDBase. Reader callbacks in onReceive
 * become messages on mHandler: swipe results go to mOnOnSwiped, while connection results end the
 * nested Looper.loop() in connect by throwing CIdTechException with the message code. start builds
 * a fresh reader configured with track setting 51. search fills btDevices through CMDBase's
 * searchBluetooth, and connect(int) indexes into that list.
 */
package com.caldavik.pos.lib;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evlalio.bluetooth.IDTechOpenHelper;
import com.evlalio.bluetooth.OnReceiveListener;

import java.util.ArrayList;
import java.util.List;

public class CMDIdTech extends CMDBase {
	/**
	 * Carries a message code out of Looper.loop() to connect, which reads MessageId to decide
	 * success.
	 */
	public class CIdTechException extends RuntimeException {
		private static final long serialVersionUID = -7455839864465195907L;
		public int MessageId;

		public CIdTechException(int msgId) {
			this.MessageId = msgId;
		}
	}

	private List<BluetoothDevice> btDevices = new ArrayList<BluetoothDevice>();
	private IDTechOpenHelper mReader;
	private OnSwipedListener mOnOnSwiped;

	private static final int MSG_CONNECT_SUCC = 1;
	private static final int MSG_CONNECT_FAILED = 2;
	private static final int MSG_CONNECT_STOPED = 3;
	private static final int MSG_MSR_SUCC = 10;
	private static final int MSG_MSR_FAILED = 11;
	/**
	 * True only while connect waits inside Looper.loop(); at other times connection messages show
	 * their error without throwing.
	 */
	private boolean mConnecting = false;
	/**
	 * Swipe results go to the listener; any other message throws CIdTechException carrying its
	 * code while connect() is waiting for it.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_MSR_SUCC:
				if (mOnOnSwiped != null)
					mOnOnSwiped.OnSwiped(false, (String) msg.obj);
				break;

			case MSG_MSR_FAILED:
				if (mOnOnSwiped != null)
					mOnOnSwiped.OnSwiped(true, "");
				break;

			default:
				// Connection results end the Looper.loop() in connect()
				if (msg.what != MSG_CONNECT_SUCC)
					DialogMessage.showError(mContext, (String) msg.obj);
				if (mConnecting)
					throw new CIdTechException(msg.what);
				break;
			}
		}
	};

	private OnReceiveListener onReceive = new OnReceiveListener() {

		@Override
		public void onConnected() {
			if (mHandler != null)
				mHandler.sendMessage(mHandler.obtainMessage(MSG_CONNECT_SUCC));
		}

		@Override
		public void onConnectErrorInfo(String errorInfo, int errorCase) {
			if (mHandler != null) {
				// The error code goes in arg1 and the text in obj, which the default branch shows.
				mHandler.sendMessage(mHandler.obtainMessage(MSG_CONNECT_FAILED,
						errorCase, 0, errorInfo));
			}
		}

		@Override
		public void onReceive(byte[] Data, int iBytesRead) {
			if (mHandler != null) {
				switch (iBytesRead) {
				// Only card data (type 0) and NACKs (type 21) arriving while getCurrentType() is 2
				// are forwarded; all others, the ACK (type 6) among them, are dropped.
				case 0:
					switch (mReader.getCurrentType()) {
					case 2:
						mHandler.sendMessage(mHandler.obtainMessage(
								MSG_MSR_SUCC, 0, 0, new String(Data)));
						break;
					}
					break;

				case 21:
					switch (mReader.getCurrentType()) {
					case 2:
						mHandler.sendMessage(mHandler.obtainMessage(
								MSG_MSR_FAILED));
						break;
					}
					break;
				}
			}
		}

		@Override
		public void onStop(String information) {
			// Handled by the default branch like a failure, so a waiting connect ends with false.
			if (mHandler != null)
				mHandler.sendMessage(mHandler.obtainMessage(MSG_CONNECT_STOPED));
		}
	};

	public CMDIdTech(Context aContext) {
		super(aContext);
	}

	@Override
	public void start(int style) {
		stop();

		// A fresh helper on every start; the stop call above closed the previous one.
		mReader = new IDTechOpenHelper();
		mReader.setMagneticTrack(51);
		mReader.setOnReceiveListener(onReceive);
	}

	@Override
	public void stop() {
		if (mReader != null) {
			mReader.close();
			// The listener is detached after closing, so callbacks no longer reach mHandler.
			mReader.setOnReceiveListener(null);
			mReader = null;
		}
	}

	@Override
	public void search() {
		btDevices.clear();
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		searchBluetooth(mContext, btAdapter, btDevices);
	}

	@Override
	public boolean connect(String address, boolean showProgress) {
		if (mReader == null)
			return false;

		ProgressDialog dialog = null;
		if (showProgress)
			dialog = ProgressDialog.show(mContext, null,
					"Connecting, please waiting...", true, false);

		boolean succ = false;
		mReader.connect(address, 0);
		mConnecting = true;
		try {
			Looper.loop();
		} catch (CIdTechException e) {
			if (e.MessageId == MSG_CONNECT_SUCC)
				succ = true;
			else
				succ = false;
		} catch (Exception e) {
			DialogMessage.showError(mContext, e.getMessage());
		} finally {
			mConnecting = false;
		}

		if (dialog != null){
			dialog.dismiss();
		}

		return succ;
	}

	@Override
	public boolean connect(int index, boolean showProgress) {
		// An index past the last searched device returns false without connecting.
		if (index >= btDevices.size())
			return false;

		return connect(btDevices.get(index).getAddress(), showProgress);
	}

	@Override
	public boolean readMSR(OnSwipedListener listener) {
		if (!(mReader != null && mReader.isAvailable())) {
			return false;
		}

		mOnOnSwiped = listener;
		// Returns as soon as reading is armed; card data or a NACK arrives later through onReceive
		// as MSG_MSR_SUCC or MSG_MSR_FAILED.
		mReader.setMSRReading(5);
		return true;
	}

	@Override
	public void cancelMSR() {
		// Needs a reader from start, since mReader is used without a null check.
		mReader.setMSRReading(4);
	}

	@Override
	public List<BluetoothDevice> getBTDevices() {
		return btDevices;
	}
}
