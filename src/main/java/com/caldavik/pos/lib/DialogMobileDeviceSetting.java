/*
 * Lets the user pick a mobile device style, then a connection network, then an address, holding
 * the picks in mStyle, mNetwork and mAddress until they are copied into MercuryPOSApp's static
 * settings and saved. show seeds these fields from the saved settings and opens the style list.
 * Clicking a style row other than None does one of three things: it starts a Bluetooth search (ID
 * Tech BT Mag), saves and closes at once (audio jack), or opens selectNetwork. selectNetwork in
 * turn leads to selectBTDevice or to an IP address prompt. The nested dialogs write only into the
 * shared fields, and for the other styles saving happens when Ok is pressed in the style dialog.
 */
package com.caldavik.pos.lib;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class DialogMobileDeviceSetting {
	private Context mContext = null;
	/**
	 * Set in show to the clicked row index and compared against the MOBILE_DEVICE_STYLE constants,
	 * so the row order in show must match those constant values.
	 */
	private int mStyle = 0;
	private int mNetwork = 1;
	private String mAddress = "";
	/**
	 * Exists only while the Bluetooth list dialog is open: it is created in selectBTDevice and
	 * stopped and cleared by whichever handler closes that dialog.
	 */
	private CMDBase mDevice = null;
	/**
	 * Used as the title of the network dialog; it is set when a style row is clicked.
	 */
	private String mDeviceName = "";
	/**
	 * Shows each Bluetooth device in a single-choice row, with the device name on the first line
	 * and the address on the second.
	 */
	public class CBluetoothAdapter extends BaseAdapter{
		private List<BluetoothDevice> mDevices;
	    public CBluetoothAdapter(List<BluetoothDevice> devices){
	    	mDevices = devices;
	    }
		@Override
		public int getCount() {
			return mDevices.size();
		}

		@Override
		public Object getItem(int position) {
			return mDevices.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Android passes a recycled row when one is available, so a new row is inflated only
			// when none is passed.
			if (v == null){
				v = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_single_choice, parent, false);
			}
			TextView tv1 = (TextView)v.findViewById(android.R.id.text1);
			tv1.setText(mDevices.get(position).getName() + "\n" + mDevices.get(position).getAddress());
			return v;
		}
	}
	
	/**
	 * Maps the style to a device class; MOBILE_DEVICE_STYLE_SPPR200 and
	 * MOBILE_DEVICE_STYLE_SPPR300 share CMDBxl. MOBILE_DEVICE_STYLE_NONE returns without
	 * opening anything.
	 */
	private void selectBTDevice(){
		if (mStyle == MercuryPOSApp.MOBILE_DEVICE_STYLE_NONE) return;
		switch (mStyle){
		case MercuryPOSApp.MOBILE_DEVICE_STYLE_CMP20:
			mDevice = new CMDCitizen(mContext);
			break;
		case MercuryPOSApp.MOBILE_DEVICE_STYLE_SPPR200:
		case MercuryPOSApp.MOBILE_DEVICE_STYLE_SPPR300:
			mDevice = new CMDBxl(mContext);
			break;
		case MercuryPOSApp.MOBILE_DEVICE_STYLE_IDTECH:
			mDevice = new CMDIdTech(mContext);
			break;
		}
		// The device is started and asked to search before its device list is handed to the
		// adapter. The Ok handler later indexes that same list by row.
		mDevice.start(1);
		mDevice.search();
		View view = View.inflate(mContext, R.layout.dialog_list, null);
		CBluetoothAdapter adapter = new CBluetoothAdapter(mDevice.getBTDevices());
		final ListView list = (ListView)view.findViewById(R.id.lstLayoutList);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setView(view);
		builder.setIcon(R.drawable.menu_filter);
		builder.setTitle("Bluetooth devices");
		builder.setPositiveButton("Ok",new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// In single-choice mode at most one position is checked, and the first true entry
				// gives the row. If nothing is checked, mAddress keeps its earlier value.
				SparseBooleanArray frame = list.getCheckedItemPositions();
				for (int i = 0; i < frame.size(); i++){
					if (frame.valueAt(i)) {
						mAddress = mDevice.getBTDevices().get(frame.keyAt(i)).getAddress();
						break;
					}
				}
				mDevice.stop();
				mDevice = null;
			}
		});
		builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mDevice.stop();
				mDevice = null;
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				// The null check skips the stop when a button handler has already cleared the
				// device.
				if (mDevice != null){
					mDevice.stop();
					mDevice = null;
				}
			}
		});
		builder.create().show();
	}
	
	/**
	 * Rows 0 and 1 stand for MOBILE_DEVICE_NETWORK_BLUETOOTH and MOBILE_DEVICE_NETWORK_WIFI.
	 */
	private void selectNetwork(){
		View view = View.inflate(mContext, R.layout.dialog_list, null);
		final ListView list = (ListView)view.findViewById(R.id.lstLayoutList);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_single_choice, new String[]{"Bluetooth", "WiFi"}));
		// Preselects the saved network from MercuryPOSApp, not mNetwork. Any other network value
		// leaves both rows unchecked.
		switch (MercuryPOSApp.appMobileDeviceNetwork){
		case MercuryPOSApp.MOBILE_DEVICE_NETWORK_BLUETOOTH: list.setItemChecked(0, true); break;
		case MercuryPOSApp.MOBILE_DEVICE_NETWORK_WIFI: list.setItemChecked(1, true); break;
		}
		list.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A click acts at once: Bluetooth opens the device search dialog on top of this
				// one, and WiFi prompts for an IP address.
				switch (position){
				case 0:
					mNetwork = MercuryPOSApp.MOBILE_DEVICE_NETWORK_BLUETOOTH;
					selectBTDevice();
					break;
				case 1:
					mNetwork = MercuryPOSApp.MOBILE_DEVICE_NETWORK_WIFI;
					DialogSimpleInput dialog = new DialogSimpleInput(mContext, R.drawable.dinein_small, "IP Address", "Please input IP Address:", "", InputType.TYPE_CLASS_TEXT, 0, R.drawable.waiter);
					// The entered text replaces mAddress only when the input dialog's show returns
					// true; otherwise the previous address stays.
					if (dialog.show()){
						mAddress = dialog.getValue();
					}
					break;
				}
			}
		});
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setView(view);
		builder.setIcon(R.drawable.menu_filter);
		builder.setTitle(mDeviceName);
		// Both buttons just close this dialog. Choices already written to the fields remain and
		// are persisted by the Ok in show.
		builder.setPositiveButton("Ok", null);
		builder.setNegativeButton("Cancel", null);
		builder.create().show();
	}

	public void show(Context context){
		mContext = context;
		// Seeding from the saved settings means pressing Ok without any clicks writes the same
		// values back.
		mStyle = MercuryPOSApp.appMobileDeviceStyle;
		mNetwork = MercuryPOSApp.appMobileDeviceNetwork;
		mAddress = MercuryPOSApp.appMobileDeviceAddress;
		
		View view = View.inflate(mContext, R.layout.dialog_list, null);
		final ListView list = (ListView)view.findViewById(R.id.lstLayoutList);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_single_choice, 
				new String[]{
				"None",
				"Citizen CMP20",
				"Bixolon SPP-R200",
				"Bixolon SPP-R300",
				"ID Tech BT Mag",
				"ID Tech Audio Jack"}));
		// Relies on the saved style value being the matching row index.
		list.setItemChecked(MercuryPOSApp.appMobileDeviceStyle, true);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setView(view);
		builder.setIcon(R.drawable.menu_filter);
		builder.setTitle("Mobile Devices");
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Ok copies the pending fields into MercuryPOSApp and saves them. Cancel leaves
				// the saved settings untouched, and the next show reseeds the fields.
				MercuryPOSApp.appMobileDeviceStyle = mStyle;
		    	MercuryPOSApp.appMobileDeviceNetwork = mNetwork;
		    	MercuryPOSApp.appMobileDeviceAddress = mAddress;
		    	MercuryPOSApp.saveMobileDevices();		
			}
		});
		builder.setNegativeButton("Cancel", null);
		// The dialog is created before the item listener is attached, so
		// MOBILE_DEVICE_STYLE_UNIMAG can dismiss it.
		final AlertDialog dialog = builder.create();
		list.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mStyle = position;
				switch (mStyle){
				case MercuryPOSApp.MOBILE_DEVICE_STYLE_CMP20: mDeviceName = "Citizen CMP20"; break;
				case MercuryPOSApp.MOBILE_DEVICE_STYLE_SPPR200: mDeviceName = "Bixolon SPP-R200"; break;
				case MercuryPOSApp.MOBILE_DEVICE_STYLE_SPPR300: mDeviceName = "Bixolon SPP-R300"; break;
				case MercuryPOSApp.MOBILE_DEVICE_STYLE_IDTECH: mDeviceName = "ID Tech BT Mag"; break;
				case MercuryPOSApp.MOBILE_DEVICE_STYLE_UNIMAG: mDeviceName = "ID Tech Audio Jack"; break;
				}
				// Row 0 (None) changes only mStyle. The network and address stay as they were and
				// are saved with it on Ok.
				if (position != 0){
					switch (mStyle){
		    		// MOBILE_DEVICE_STYLE_IDTECH sets MOBILE_DEVICE_NETWORK_BLUETOOTH and goes
		    		// straight to Bluetooth search.
		    		case MercuryPOSApp.MOBILE_DEVICE_STYLE_IDTECH:
		    			mNetwork = MercuryPOSApp.MOBILE_DEVICE_NETWORK_BLUETOOTH;
		    			selectBTDevice();
		    			break;
		    		// Audio jack: MOBILE_DEVICE_NETWORK_AUDIOJACK with an empty address, saved
		    		// immediately and closed without waiting for Ok.
		    		case MercuryPOSApp.MOBILE_DEVICE_STYLE_UNIMAG:
		    			mNetwork = MercuryPOSApp.MOBILE_DEVICE_NETWORK_AUDIOJACK;
		    			mAddress = "";
		    			MercuryPOSApp.appMobileDeviceStyle = mStyle;
		    	    	MercuryPOSApp.appMobileDeviceNetwork = mNetwork;
		    	    	MercuryPOSApp.appMobileDeviceAddress = mAddress;
		    	    	MercuryPOSApp.saveMobileDevices();
		    			dialog.dismiss();
		    			break;
		    		// Citizen CMP20, Bixolon SPP-R200 and SPP-R300 reach here and ask for the
		    		// network first.
		    		default:
		    			selectNetwork();
		    			break;
		    		}
				}
			}
		});
		dialog.show();
	}
}
