/*
 * Drives a Bixolon device through BxlService. start creates the service and records whether to
 * connect by Bluetooth address or network address, connect opens it, readMSR polls the stripe
 * reader on a background thread, and stop cancels reading and disconnects. connect and readMSR
 * rely on start having run first, since they use the service it creates. Devices from the last
 * search are kept so that connect by index can pick one of them. Swipe results reach the caller's
 * listener through a Handler created on the thread that called readMSR.
 */
package com.caldavik.pos.lib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.bixolon.android.library.BxlService;

import java.util.ArrayList;
import java.util.List;

public class CMDBxl extends CMDBase{
	private int mStyle;
	private BxlService mBxlService;
	private List<BluetoothDevice> btDevices;
	
	/**
	 * volatile because cancelMSR sets it from the caller's thread while the read thread polls it.
	 */
	private volatile boolean mMSRIsCanceled;
	
	public CMDBxl(Context context) {
		super(context);
		mStyle = 0;
		mBxlService = null;
		btDevices = new ArrayList<BluetoothDevice>();	
		mMSRIsCanceled = false;
	}

	@Override
	public void start(int style) {
		// Replaces any service from an earlier start; stop is what disconnects one.
		mBxlService = new BxlService();
		mStyle = style;
	}

	@Override
	public void stop() {
		if(mBxlService != null){
			// Clears the field after cancelling; a read thread already running holds its own
			// reference to the service.
			mBxlService.MsrCancel();
			mBxlService.Disconnect();
			mBxlService = null;
		}
	}

	@Override
	public void search() {
		// Blocks until discovery finishes, since searchBluetooth runs its own loop.
		btDevices.clear();
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		searchBluetooth(mContext, btAdapter, btDevices);
	}
	
	private int doConnect(final String address){
		int ret;
		// MOBILE_DEVICE_NETWORK_BLUETOOTH: Bluetooth address, otherwise network address on port 9100
		if(mStyle == MercuryPOSApp.MOBILE_DEVICE_NETWORK_BLUETOOTH){
			ret = mBxlService.Connect(address);
		}else{
			ret = mBxlService.Connect(address, 9100);
		}
		return ret;
	}

	@Override
	public boolean connect(final String address, boolean showProgress) {
		// Starts nonzero, so an exception before a result is stored makes this return false.
		int ret = 0xff;
		try {
			if(showProgress){
				CAsynThread.CAsynThreadCallback callback = new CAsynThread.CAsynThreadCallback() {
					@Override public void OnExecute(CAsynThread thread) throws Exception { thread.Result = doConnect(address); }
				};
				// The callback stores doConnect's code in thread.Result, which Execute hands back
				// here.
				ret = (Integer)new CAsynThread(mContext, callback).Execute("Contection, Please wait...");
			}else ret = doConnect(address);
		} catch (Exception e) { DialogMessage.showError(mContext, e.getMessage()); }
		return ret == 0;
	}

	@Override
	public boolean connect(int index, boolean showProgress) {
		// && binds tighter than ?:, so indexes into the searched list apply only to
		// MOBILE_DEVICE_NETWORK_BLUETOOTH.
		return mStyle == MercuryPOSApp.MOBILE_DEVICE_NETWORK_BLUETOOTH && 
				index < btDevices.size() ? connect(btDevices.get(index).getAddress(), showProgress) : 
												false;
	}
	
	// MSR Section
	private String buff2String(byte[] buff){ 
		// Casts each byte to a char: bytes 0x31 0x32 give "12", and null gives an empty string, so
		// this never returns null.
		String str; 
		if(buff == null) str= ""; 
		else 
		{ 
			str = new String(); 
			for(int i = 0 ;i< buff.length;i++) 
			{ 
				str += (char)buff[i]; 
			} 
		} 
		return str; 
	}
	
	@Override
	public boolean readMSR(final OnSwipedListener l) {
		boolean ret = false;
		// Returns false without starting a thread when there is no listener or start has not
		// created a service.
		if(l != null && mBxlService != null) {
			// Reset so a cancel left over from an earlier read does not stop this one.
			mMSRIsCanceled = false;
			Handler hander = new Handler(){ 
				@Override public void handleMessage(Message msg) { 
					// Only what 1 is sent: arg1 0 is success with the track in obj, 1 is no track
					// data, and any other value is a failure with optional text in obj.
					switch (msg.what){
					case 1:
						switch (msg.arg1){
						case 0: // success 
							String trackAll = (String)msg.obj; 
							l.OnSwiped(false, trackAll);
							break; 
						case 1: // no track data
							l.OnSwiped(true, "");
							break;
						default: // failure 
							if(msg.obj != null) {
								String errText = (String)msg.obj;
								DialogMessage.showError(mContext, errText);
							}
							l.OnSwiped(true, "");
							break;
						}
						break;
					}

					super.handleMessage(msg); 
				}
			};
			// stop() clears mBxlService, so the thread keeps the service it reads from.
			final BxlService service = mBxlService;
			Thread trhead = new Thread(){
				@Override public void run() {
					try{ 
						String track1 = "";
						String track2 = "";
						// A ready result of 0 starts polling, which repeats every 500 ms while not
						// cancelled and MsrGetData returns 0, until both tracks are non-empty.
						if(service.MsrReady() == 0){ 
							while(mMSRIsCanceled == false && service.MsrGetData() == 0){
								track1 = buff2String(service.MsrTrack1());
								if(track1 == null || track1.length() == 0) { sleep(500); continue; }
								track2 = buff2String(service.MsrTrack2());
								if(track2 == null || track2.length() == 0) { sleep(500); continue; }
								break;
							};

							// Reached after a cancel or a nonzero MsrGetData with a track still
							// empty, which is reported as no track data.
							if((track1 == null || track1.length() == 0) || (track2 == null || track2.length() == 0))
							{ 
								hander.sendMessage(hander.obtainMessage(1, 1, 0, ""));
							}else{ 
								// Wraps the tracks with their sentinels. Tracks "A" and "1" give
								// "%A?;1?".
								String track = String.format("%%%s?;%s?", track1, track2);
								hander.sendMessage(hander.obtainMessage(1, 0, 0, track));
							}
							// Leaves ready mode after either result has been sent.
							service.MsrCancel();
						}else{ 
							hander.sendMessage(hander.obtainMessage(1, 2, 0, "The printer is switched to MSR Card Ready Mode failed."));
						}
					}catch(Exception e) {
						// Any exception, including an interrupted sleep, is reported as a failure
						// carrying its message.
						hander.sendMessage(hander.obtainMessage(1, 2, 0, e.getMessage()));
					}
				}
			};
			trhead.start();
			ret = true;
		}
		return ret;
	}

	@Override
	public void cancelMSR() { mMSRIsCanceled = true; }	
	
	// Property
	@Override
	public List<BluetoothDevice> getBTDevices() { return btDevices; }
	/**
	 * Null before start and after stop.
	 */
	public BxlService getBxlService() { return mBxlService; }
}
