/*
 * Drives a magnetic-stripe card reader from the com.citizen port and request libraries over either
 * Bluetooth or Wi-Fi, filling in CMDBase's start, stop, search, connect and swipe-reading calls.
 * start picks the transport by style, builds a CBluetooth or CWiFi, and hooks CCardReader's
 * handler into the shared AndroidMSR instance. stop tears these down in reverse order. Connecting
 * and Bluetooth searching block the calling thread in a nested Looper.loop() until a handler
 * throws a RuntimeException to unwind it. Swipe data reaches CCardReader's handler, which frames
 * each track and hands the joined string to the mOnSwiped listener held by CMDBase.
 */
package com.caldavik.pos.lib;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.citizen.port.android.BluetoothPort;
import com.citizen.port.android.WiFiPort;
import com.citizen.request.android.AndroidMSR;
import com.citizen.request.android.RequestHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CMDCitizen extends CMDBase {
	/**
	 * Active transport; connect and readMSR check it together with the matching transport object
	 * before using it.
	 */
	private int mStyle = CStyle.None;
	private CBluetooth mBluetooth = null;
	private CWiFi mWiFi = null;
	private CCardReader mCardReader = null;

	public CMDCitizen(Context aContext) {
		super(aContext);
		// Built once per instance and reused across start/stop cycles; start only re-attaches its
		// handler.
		mCardReader = new CCardReader();
	}

	@Override
	public void start(int style) {
		// Stopping first releases any earlier port and transport, so a second start never leaves
		// two transports alive.
		stop();

		mStyle = style;
		// Any style other than Bluetooth or WiFi leaves both transports null, so later connects
		// and reads return false even though the card reader is still initialized.
		switch (mStyle) {
		case CStyle.Bluetooth:
			mBluetooth = new CBluetooth();
			break;
		case CStyle.WiFi:
			mWiFi = new CWiFi();
			break;
		}
		mCardReader.initialize();
	}

	@Override
	public void stop() {
		try {
			// The reader is released between two 300 ms pauses, and each transport's disconnect
			// then waits another second, so stop blocks for about 1.6 s with one transport.
			Thread.sleep(300);
			mCardReader.uninitialize();
			Thread.sleep(300);
			if (mBluetooth != null)
				mBluetooth.destory();
			if (mWiFi != null)
				mWiFi.destory();
		} catch (InterruptedException e) {
			DialogMessage.showError(mContext, e.getMessage());
		}
		// These resets run even when a sleep is interrupted, so the object always ends in the None
		// state.
		mBluetooth = null;
		mWiFi = null;
		mStyle = CStyle.None;
	}

	@Override
	public void search() {
		if (mBluetooth != null)
			mBluetooth.search();
	}

	@Override
	public boolean connect(String address, boolean showProgress) {
		// For Wi-Fi the address string goes unchanged to WiFiPort.connect; for Bluetooth it is
		// resolved to a remote device first.
		if (mStyle == CStyle.Bluetooth && mBluetooth != null)
			return mBluetooth.connect(address, showProgress);
		else if (mStyle == CStyle.WiFi && mWiFi != null)
			return mWiFi.connect(address, showProgress);
		return false;
	}

	@Override
	public boolean connect(int index, boolean showProgress) {
		// Only the Bluetooth transport keeps a device list that an index can refer to.
		if (mStyle == CStyle.Bluetooth && mBluetooth != null)
			return mBluetooth.connect(index, showProgress);
		return false;
	}

	@Override
	public boolean readMSR(OnSwipedListener listener) {
		if (mCardReader == null || mStyle == CStyle.None)
			return false;
		// A read is refused unless the active transport's port reports a live connection.
		if (mStyle == CStyle.Bluetooth && !(mBluetooth != null && mBluetooth.isConnected()))
			return false;
		if (mStyle == CStyle.WiFi && !(mWiFi != null && mWiFi.isConnected()))
			return false;

		// Stored in the shared field that msrHandler and cancel both call.
		mOnSwiped = listener;
		boolean ret = false;
		try {
			// True only means the reader accepted the request; the track data arrives later
			// through msrHandler.
			ret = mCardReader.read();
		} catch (Exception e) {
			DialogMessage.showError(mContext, e.getMessage());
		}
		return ret;
	}

	@Override
	public void cancelMSR() {
		if (mCardReader != null) {
			mCardReader.cancel();
		}
	}

	@Override
	public List<BluetoothDevice> getBTDevices() {
		// Valid only after start with the Bluetooth style, since it reads the list straight from
		// mBluetooth.
		return mBluetooth.mDevices;
	}

	private class CStyle {
		public static final int None = 0;
		public static final int Bluetooth = 1;
		public static final int WiFi = 2;
	}

	/**
	 * Shared connect and disconnect flow; subclasses supply the port-specific connect, disconnect
	 * and status calls.
	 */
	private abstract class CDeviceMgmt {
		protected Thread hThread = null;

		protected abstract void initialize();

		protected abstract void doConnect(Object device) throws IOException;

		protected abstract void doDisconnect() throws IOException;

		protected abstract boolean isConnected();

		/**
		 * Every message ends in a throw, which is what unwinds the Looper.loop() in connect; a
		 * what of 1 carries error text that is shown first.
		 */
		final Handler loopHandler = new Handler() {
			@Override
			public void handleMessage(Message mesg) {
				if (mesg.what == 1) {
					DialogMessage.showError(mContext, (String) mesg.obj);
				}
				throw new RuntimeException();
			}
		};

		/**
		 * Runs the port connect off the UI thread and reports 0 for success or -1 with the
		 * exception text for failure.
		 */
		public class CConnectTask extends AsyncTask<Object, Void, Integer> {
			private final ProgressDialog dialog = new ProgressDialog(
					CMDCitizen.this.mContext);
			private String mMessage = "";

			@Override
			protected void onPreExecute() {
				dialog.setMessage("Connecting, please wait...");
				dialog.show();
				super.onPreExecute();
			}

			@Override
			protected Integer doInBackground(Object... params) {
				Integer retVal;
				try {
					doConnect(params[0]);
					retVal = new Integer(0);
				} catch (IOException e) {
					mMessage = e.getMessage();
					retVal = new Integer(-1);
				}

				return retVal;
			}

			@Override
			protected void onPostExecute(Integer result) {
				Message m;
				if (result.intValue() == 0) {
					// A RequestHandler thread is started after each successful connect and kept in
					// hThread so disconnect can interrupt it.
					RequestHandler rh = new RequestHandler();
					hThread = new Thread(rh);
					hThread.start();
					m = loopHandler.obtainMessage(0);
				} else {
					m = loopHandler.obtainMessage(1);
				}
				if (dialog.isShowing()) {
					dialog.dismiss();
				}

				// On success mMessage is still empty; either way posting the message releases the
				// waiting connect.
				m.obj = mMessage;
				loopHandler.sendMessage(m);

				super.onPostExecute(result);
			}
		}

		public void destory() {
			disconnect();
		}

		/**
		 * Blocks here until the task's result message makes loopHandler throw; the answer comes
		 * from the port's own status, not from the task's result code.
		 */
		public boolean connect(Object device, boolean showProgress) {
			new CConnectTask().execute(device);
			try {
				Looper.loop();
			} catch (RuntimeException e) {}
			return isConnected();
		}

		public void disconnect() {
			try {
				doDisconnect();
				// Waits one second after the port disconnects before the request thread is
				// stopped.
				Thread.sleep(1000);
			} catch (Exception e) {
				DialogMessage.showError(mContext, e.getMessage());
			}
			if (hThread != null && hThread.isAlive()) {
				hThread.interrupt();
			}
			hThread = null;
		}
	}

	private class CBluetooth extends CDeviceMgmt {
		public BluetoothPort mPort = null;
		public BluetoothAdapter mAdapter = null;
		/**
		 * Filled by search's ACTION_FOUND receiver and emptied at initialize and at each search;
		 * connect(int) indexes into it.
		 */
		public List<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();

		public CBluetooth() {
			super();
			initialize();
		}

		private void clear(){
			mDevices.clear();	
		}
		
		@SuppressWarnings("deprecation")
		@Override
		protected void initialize() {
			clear();

			mPort = BluetoothPort.getInstance();
			mAdapter = BluetoothAdapter.getDefaultAdapter();

			// A disabled adapter triggers the system enable request without waiting for the
			// answer; initConnection enables the adapter directly before discovery.
			if (mAdapter != null && !mAdapter.isEnabled()) {
				Intent enableBtIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				mContext.startActivity(enableBtIntent);
			}
		}

		private void initConnection() {
			// Turns the adapter on if needed and waits 3.6 s for it before discovery starts.
			if (!mAdapter.isEnabled()) {
				mAdapter.enable();
				try {
					Thread.sleep(3600);
				} catch (Exception e) {
					DialogMessage.showError(mContext, e.getMessage());
				}
			}
		}

		public boolean connect(String address, boolean showProgress) {
			BluetoothDevice device = mAdapter.getRemoteDevice(address);
			return connect(device, showProgress);
		}

		public boolean connect(int index, boolean showProgress) {
			// The index must lie inside the list gathered by the last search, or List.get throws.
			BluetoothDevice device = mDevices.get(index);
			return connect(device, showProgress);
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void doConnect(Object device) throws IOException {
			mPort.connect((BluetoothDevice) device);
		}

		@Override
		protected void doDisconnect() throws IOException {
			mPort.disconnect();
		}

		private void search() {
			// While a discovery is already running the call returns at once and leaves the list as
			// it is.
			if (mAdapter.isDiscovering()) {
				return;
			}

			final ProgressDialog dialog = new ProgressDialog(CMDCitizen.this.mContext);
			dialog.setCancelable(false);

			// Any message throws, ending the Looper.loop() below once discovery finishes.
			final Handler handler = new Handler() {
				public void handleMessage(Message mesg) {
					throw new RuntimeException();
				}
			};

			// Receivers are registered before discovery starts; each found device is appended with
			// no duplicate check.
			BroadcastReceiver discoveryResult = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					
					BluetoothDevice remoteDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					if (remoteDevice != null) {
						mDevices.add(remoteDevice);
					}
				}
			};
			mContext.registerReceiver(discoveryResult, new IntentFilter(
					BluetoothDevice.ACTION_FOUND));

			BroadcastReceiver searchStart = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					dialog.setMessage("Searching, please wait...");
					dialog.show();
				}
			};
			mContext.registerReceiver(searchStart,
					new IntentFilter(
							BluetoothAdapter.ACTION_DISCOVERY_STARTED));

			BroadcastReceiver searchFinish = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					Message m = handler.obtainMessage();
					handler.sendMessage(m);
				}
			};
			mContext.registerReceiver(searchFinish, new IntentFilter(
					BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

			dialog.show();
			
			clear();
			
			initConnection();
			
			mAdapter.startDiscovery();
			
			try {
				// Blocks until the discovery-finished broadcast arrives, then unregisters all
				// three receivers and closes the dialog.
				Looper.loop();
			} catch (RuntimeException e) {}
			
			mContext.unregisterReceiver(searchFinish);
			mContext.unregisterReceiver(searchStart);
			mContext.unregisterReceiver(discoveryResult);
			
			if (dialog.isShowing())
				dialog.dismiss();
		}

		@Override
		protected boolean isConnected() {
			return mPort.isConnected();
		}
	}

	private class CWiFi extends CDeviceMgmt {
		private WiFiPort mPort = null;

		public CWiFi() {
			super();
			initialize();
		}

		@Override
		protected void initialize() {
			mPort = WiFiPort.getInstance();
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void doConnect(Object device) throws IOException {
			// The object is the host string passed to connect(String).
			mPort.connect((String) device);
		}

		@Override
		protected void doDisconnect() throws IOException {
			mPort.disconnect();
		}

		@Override
		protected boolean isConnected() {
			return mPort.isConnected();
		}
	}

	private class CCardReader {
		private String mTrack1 = "";
		private String mTrack2 = "";

		/**
		 * Example: a bundle with track2 "1234=5678" and no track1 reaches the listener as
		 * ";1234=5678?"; track 1 is framed with "%" and "?". An empty bundle shows an error and
		 * sends whatever the tracks still hold, which is empty after read's reset.
		 */
		Handler msrHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Bundle bundle = (Bundle) msg.obj;

				if (bundle != null) {
					if (bundle.size() > 0) {
						if (bundle.containsKey("track1"))
							mTrack1 = bundle.getString("track1").trim();
						if (bundle.containsKey("track2"))
							mTrack2 = bundle.getString("track2").trim();
					} else
						DialogMessage.showError(mContext,
								"Invalid MSR Data.");
				}
				if (mTrack1.length() > 0)
					mTrack1 = "%" + mTrack1 + "?";
				if (mTrack2.length() > 0)
					mTrack2 = ";" + mTrack2 + "?";

				if (mOnSwiped != null)
					mOnSwiped.OnSwiped(false, mTrack1 + mTrack2);
			}
		};

		private AndroidMSR androidMSR = AndroidMSR.getInstance();

		public CCardReader() {
		}

		private void initialize() {
			androidMSR.setHandler(msrHandler);
		}

		public void uninitialize() {
			androidMSR.releaseInstance();
		}

		private boolean read() {
			// Cleared before each read so data from an earlier swipe is never sent again.
			mTrack1 = "";
			mTrack2 = "";

			boolean ret = false;
			try {
				androidMSR.startReader();
				// Only a reply equal to 0x40 counts as an accepted request.
				if (androidMSR.readMSR(51) == 0x40)
					ret = true;
				else
					ret = false;
			} catch (Exception e) {
				DialogMessage.showError(mContext, e.getMessage());
			}

			return ret;
		}

		private void cancel() {
			try {
				// Only when the reader reports a read in progress is it cancelled and the listener
				// told, with true and empty data.
				if (androidMSR.isMSRStatus()) {
					androidMSR.cancelMSR();
					if (mOnSwiped != null) {
						mOnSwiped.OnSwiped(true, "");
					}
				}
			} catch (InterruptedException e) {
				DialogMessage.showError(mContext, e.getMessage());
			}
		}
	}
}
