/*
 * Abstract base for a card-reader device: subclasses begin with a connection style, search for and
 * connect to a device, and read a magnetic stripe, reporting the result through OnSwipedListener.
 * searchBluetooth is a static helper that runs a blocking Bluetooth discovery. It registers
 * receivers for found devices and for discovery start and finish, starts discovery, and runs a
 * nested Looper. When the finish broadcast arrives it posts a message whose handler throws, which
 * ends the loop. The receivers are then unregistered and the progress dialog is dismissed.
 */
package com.caldavik.pos.lib;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.EventListener;
import java.util.List;

abstract public class CMDBase {
	/**
	 * error is true when the read failed or gave no track data; track then holds an empty string.
	 */
	public static interface OnSwipedListener extends EventListener { void OnSwiped(boolean error, String track); }
	protected OnSwipedListener mOnSwiped;	
	
	protected Context mContext;
	
	public CMDBase(Context context) { mContext = context; }

	abstract public void start(int style);
	abstract public void stop();
	abstract public void search();
	abstract public List<BluetoothDevice> getBTDevices();
	abstract public boolean connect(int index, boolean showProgress);
	abstract public boolean connect(String bdAddress, boolean showProgress);
	abstract public boolean readMSR(OnSwipedListener l);
	abstract public void cancelMSR();
	
	// Library Methods
	public static void searchBluetooth(Context context, BluetoothAdapter btAdapter, List<BluetoothDevice> devices){
		// Returns at once while a discovery is already running, leaving devices untouched.
		if(btAdapter.isDiscovering()) return;
		
		final ProgressDialog dialog = new ProgressDialog(context);
		dialog.setCancelable(false);	
		
		// Throwing here breaks out of the Looper.loop() below
		Handler handler = new Handler(){ 
			// The no-argument Handler binds to the calling thread's Looper, so this method must
			// run on a thread that has one for the nested loop below to receive this message.
			@Override public void handleMessage(Message mesg) { throw new RuntimeException(); }
		};	
		// Discovery
		BroadcastReceiver discoveryResult = new BroadcastReceiver() { 
			@Override public void onReceive(Context context, Intent intent) {
				BluetoothDevice remoteDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE); 
				if(remoteDevice != null){ 
					// Every found broadcast appends; no check for duplicates is made.
					devices.add(remoteDevice);
				} 
			} 
		}; 
		context.registerReceiver(discoveryResult, new IntentFilter(BluetoothDevice.ACTION_FOUND)); 	
		
		// Start
		BroadcastReceiver searchStart = new BroadcastReceiver() { 
			@Override public void onReceive(Context context, Intent intent) {
				dialog.setMessage("Searching, please wait..."); 
				dialog.show(); 
			} 
		};
		context.registerReceiver(searchStart, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED)); 
		
		// Finish
		BroadcastReceiver searchFinish = new BroadcastReceiver() { 
			@Override public void onReceive(Context context, Intent intent) { 
				 Message m = handler.obtainMessage(); 
				 handler.sendMessage(m); 
			} 
		}; 
		context.registerReceiver(searchFinish, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)); 
			
		// Shown before discovery begins; the start receiver shows it again with its message.
		dialog.show(); 
		
		// Cleared only after the receivers are registered and just before discovery starts.
		devices.clear(); 	
		if(!btAdapter.isEnabled()) {
			btAdapter.enable(); 
			// enable returns before the adapter is on, so the method waits a fixed 3.6 seconds
			// before starting discovery.
			try{ Thread.sleep(3600);  } catch (Exception e) { DialogMessage.showError(context, e.getMessage()); } 
		}
		
		btAdapter.startDiscovery(); 
		// Blocks here, dispatching messages and broadcasts, until the finish handler throws; any
		// other RuntimeException raised inside the loop also ends the wait.
		try{ Looper.loop(); } catch (RuntimeException e1) {}
		
		// Unregistered only after the loop exits, so every device found during discovery has been
		// added.
		context.unregisterReceiver(searchFinish); 
		context.unregisterReceiver(searchStart); 
		context.unregisterReceiver(discoveryResult); 
  
		if (dialog.isShowing()) dialog.dismiss();	
		
	}
}
