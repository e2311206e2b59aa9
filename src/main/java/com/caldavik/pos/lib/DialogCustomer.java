/*
 * Walks the user through a chain of Android dialogs that finds customer phone records by a typed
 * number, lets them pick one or create a customer, phone and optionally an address, and reports
 * the outcome through one OnCustomerListener call. filterByPhone stores the listener and the
 * address flag in fields that every later click handler reads, so it must run before any other
 * step. Data flows from phone input to a search, then to the phone list or a new-record form, then
 * through doPhoneSelected to either an immediate report or the address list/form and
 * doAddressSelected. The Close and Cancel buttons report bCanceled true with zero ids, zero
 * amounts and empty strings.
 */
package com.caldavik.pos.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DialogCustomer {
	/**
	 * Receives the final result; when bCanceled is true every id and amount is 0 and both strings
	 * are empty, and when no address step ran nAddressId, fDeliveryFee and fDeliveryCost are 0.
	 */
	public interface OnCustomerListener extends EventListener {
		public void OnSelected(boolean bCanceled, int nCustomerId, int nPhoneId, int nAddressId,
				double fDeliveryFee, double fDeliveryCost, String sName, String phone);
	}
	/**
	 * Set by filterByPhone and invoked from dialog button and list handlers that fire after
	 * filterByPhone has returned.
	 */
	private OnCustomerListener mOnCustomerSelected;
	private Context mContext;
	/**
	 * Decides in doPhoneSelected whether a chosen phone is reported at once or first needs an
	 * address.
	 */
	private boolean mNeedAddress;
	
	public DialogCustomer(Context context) {
		mContext = context;
	}
	
	/**
	 * Lists the customer's saved addresses below a leading "<New Address>" row, so list positions
	 * are offset by one from the addresses list.
	 */
	private void selectAddress(final CCustomer customer, final CCustomerPhone phone) {
		View view = View.inflate(mContext, R.layout.dialog_list, null);
		final List<CBaseData> addresses = customer.getAddres();
		List<Map<String, String>> items = new ArrayList<Map<String, String>>();
		Map<String, String> mapNull = new HashMap<String, String>();
		mapNull.put("Name", "<New Address>");
		mapNull.put("Address", "");
		items.add(mapNull);			

		for(int i = 0; i < addresses.size(); i++) {
			CCustomerAddress address = (CCustomerAddress)addresses.get(i);
			Map<String, String> map = new HashMap<String, String>();
			map.put("Name", address.getName());
			map.put("Address", address.getAddress());
			items.add(map);			
		}
		
		ListView list = (ListView)view.findViewById(R.id.lstLayoutList);
		list.setAdapter(new SimpleAdapter(mContext, 
				items,
				android.R.layout.simple_list_item_2,
				new String[] {"Name", "Address"},
				new int[] {android.R.id.text1, android.R.id.text2}));
		final AlertDialog dialog = new AlertDialog.Builder(mContext)
		.setIcon(R.drawable.menu_filter)
		.setTitle("Address")
		.setNegativeButton("Close", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {	
				if (mOnCustomerSelected != null) {
					mOnCustomerSelected.OnSelected(true, 0, 0, 0, 0, 0, "", "");
				}
			}
		})
		.setView(view)
		.create();
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
					public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
				// Position 0 is the "<New Address>" row; otherwise position 3, for example, maps
				// to addresses.get(2).
				if (position == 0) {
					doNewAddress(customer, phone);
				}
				else {
					doAddressSelected(phone, (CCustomerAddress)addresses.get(position - 1));
				}
				dialog.dismiss();
			}

		});
	
		dialog.show();
	}
	
	/**
	 * Shows the search matches below a leading "<New Customer>" row, with the same one-row offset
	 * as selectAddress.
	 */
	private void selectPhone(final List<CBaseData> phones) {
		View view = View.inflate(mContext, R.layout.dialog_list, null);
		List<Map<String, String>> items = new ArrayList<Map<String, String>>();
		Map<String, String> mapNull = new HashMap<String, String>();
		mapNull.put("Name", "<New Customer>");
		mapNull.put("Phone", "");
		items.add(mapNull);
		
		for(int i = 0; i < phones.size(); i++) {
			CCustomerPhone phone = (CCustomerPhone)phones.get(i);
			Map<String, String> map = new HashMap<String, String>();
			map.put("Name", phone.getName());
			map.put("Phone", phone.getPhoneAll());
			items.add(map);			
		}
		
		ListView list = (ListView)view.findViewById(R.id.lstLayoutList);
		list.setAdapter(new SimpleAdapter(mContext, 
				items,
				android.R.layout.simple_list_item_2,
				new String[] {"Name", "Phone"},
				new int[] {android.R.id.text1, android.R.id.text2}));
		
		final AlertDialog dialog = new AlertDialog.Builder(mContext)
		.setIcon(R.drawable.menu_filter)
		.setTitle("Customer")
		.setNegativeButton("Close", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {	
				if (mOnCustomerSelected != null) {
					mOnCustomerSelected.OnSelected(true, 0, 0, 0, 0, 0, "", "");
				}
			}
		})
		.setView(view)
		.create();
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
					public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
				if (position == 0) {
					// Opens the full new-customer form with an empty number rather than the
					// searched one.
					doNewCustomer("");
				}
				else {
					doPhoneSelected((CCustomerPhone)phones.get(position - 1));
				}
				dialog.dismiss();
			}

		});
	
		dialog.show();
	}
	
	/**
	 * Collects a new delivery address for an existing customer, prefilled with the customer's
	 * name, and links it to the phone that was chosen.
	 */
	private void doNewAddress(final CCustomer customer, final CCustomerPhone phone) {
		View view = View.inflate(mContext, R.layout.dialog_customeraddress, null);
		final EditText firstName = (EditText)view.findViewById(R.id.edtFirstName);
		final EditText lastName = (EditText)view.findViewById(R.id.edtLastName);
		final EditText street = (EditText)view.findViewById(R.id.edtStreet);
		final EditText city = (EditText)view.findViewById(R.id.edtCity);
		final EditText state = (EditText)view.findViewById(R.id.edtState);
		final EditText zip = (EditText)view.findViewById(R.id.edtZip);
		
		firstName.setText(customer.getFirstName());
		lastName.setText(customer.getLastName());
		
		AlertDialog dialog = new AlertDialog.Builder(mContext)
		.setView(view)
		.setIcon(R.drawable.dinein)
		.setTitle("Address Information")
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The address takes its number and extension from the chosen phone, not from the
				// form, and starts with the default delivery cost and fee from the app settings.
				CCustomerAddress address = new CCustomerAddress();
				address.setCustomerId(customer.getId());

				address.setFirstName(firstName.getText().toString());
				address.setLastName(lastName.getText().toString());
				address.setPhone(phone.getPhone());
				address.setPhoneExt(phone.getPhoneExt());
				address.setStreet(street.getText().toString());
				address.setCity(city.getText().toString());
				address.setState(state.getText().toString());
				address.setZipCode(zip.getText().toString());
				address.setDeliveryCost(MercuryPOSApp.appPOSSetting.getDefDeliveryCost());
				address.setDeliveryFee(MercuryPOSApp.appPOSSetting.getDefDeliveryFee());
				address.save(MercuryPOSApp.appDataDB);
				
				// Reported only after save, so the listener gets the address just written.
				doAddressSelected(phone, address);
			}
		})
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
		           mOnCustomerSelected.OnSelected(true, 0, 0, 0, 0, 0, "", "");
			}
		})
		.create();
		
		dialog.show();		
	}
	
	/**
	 * Creates a customer, a phone and an address from one form, all linked to the same customer
	 * id, then reports them together without showing the address list.
	 */
	private void doNewCustomer(String phoneNum) {		
		View view = View.inflate(mContext, R.layout.dialog_customer, null);
		final EditText firstName = (EditText)view.findViewById(R.id.edtFirstName);
		final EditText lastName = (EditText)view.findViewById(R.id.edtLastName);
		final EditText phone = (EditText)view.findViewById(R.id.edtPhone);
		final EditText ext = (EditText)view.findViewById(R.id.edtExt);
		final EditText street = (EditText)view.findViewById(R.id.edtStreet);
		final EditText city = (EditText)view.findViewById(R.id.edtCity);
		final EditText state = (EditText)view.findViewById(R.id.edtState);
		final EditText zip = (EditText)view.findViewById(R.id.edtZip);
		final EditText email = (EditText)view.findViewById(R.id.edtEmail);
		phone.setText(phoneNum);
		
		AlertDialog dialog = new AlertDialog.Builder(mContext)
		.setView(view)
		.setIcon(R.drawable.dinein)
		.setTitle("Customer Information")
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				CCustomer customer = new CCustomer();
				customer.setFirstName(firstName.getText().toString());
				customer.setLastName(lastName.getText().toString());
				customer.setPhoneNum(phone.getText().toString());
				customer.setPhoneExt(ext.getText().toString());
				customer.setEmail(email.getText().toString());
				customer.setStreet(street.getText().toString());
				customer.setCity(city.getText().toString());
				customer.setState(state.getText().toString());
				customer.setZipCode(zip.getText().toString());
				customer.save(MercuryPOSApp.appDataDB);
				
				// Read after save so that the phone and address rows below are linked to this
				// customer.
				int customerId = customer.getId();
				
				CCustomerPhone phoneObj = new CCustomerPhone();
				phoneObj.setCustomerId(customerId);
				phoneObj.setFirstName(firstName.getText().toString());
				phoneObj.setLastName(lastName.getText().toString());
				phoneObj.setPhone(phone.getText().toString());
				phoneObj.setPhoneExt(ext.getText().toString());
				// This form has no note field, so the phone note is stored empty.
				phoneObj.setNote("");
				phoneObj.save(MercuryPOSApp.appDataDB);
				
				CCustomerAddress address = new CCustomerAddress();
				address.setCustomerId(customerId);
				address.setFirstName(firstName.getText().toString());
				address.setLastName(lastName.getText().toString());
				address.setPhone(phoneObj.getPhone());
				address.setPhoneExt(phoneObj.getPhoneExt());
				address.setStreet(street.getText().toString());
				address.setCity(city.getText().toString());
				address.setState(state.getText().toString());
				address.setZipCode(zip.getText().toString());
				address.setDeliveryCost(MercuryPOSApp.appPOSSetting.getDefDeliveryCost());
				address.setDeliveryFee(MercuryPOSApp.appPOSSetting.getDefDeliveryFee());
				address.save(MercuryPOSApp.appDataDB);
				
				// Goes straight to the report, since the address was just created and needs no
				// choosing.
				doAddressSelected(phoneObj, address);
			}
		})
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
		           mOnCustomerSelected.OnSelected(true, 0, 0, 0, 0, 0, "", "");
			}
		})
		.create();
		
		dialog.show();		
	}
	
	/**
	 * Collects a phone for a customer; customerId 0 means no customer yet, and filterByPhone only
	 * calls this with 0 when no address is needed.
	 */
	private void doNewPhone(final int customerId, String phoneNum) {	
		View view = View.inflate(mContext, R.layout.dialog_customerphone, null);
		final EditText firstName = (EditText)view.findViewById(R.id.edtFirstName);
		final EditText lastName = (EditText)view.findViewById(R.id.edtLastName);
		final EditText phone = (EditText)view.findViewById(R.id.edtPhone);
		final EditText ext = (EditText)view.findViewById(R.id.edtExt);
		final EditText note = (EditText)view.findViewById(R.id.edtNote);
		phone.setText(phoneNum);
		// Prefills the name only when the customer lookup finds a record; otherwise the fields
		// stay blank.
		if (customerId != 0) {
			CCustomer customer = CCustomerCtrl.searchById(customerId);
			if (customer != null) {
				firstName.setText(customer.getFirstName());
				lastName.setText(customer.getLastName());
			}
		}
		
		AlertDialog dialog = new AlertDialog.Builder(mContext)
		.setView(view)
		.setIcon(R.drawable.dinein)
		.setTitle("Phone Information")
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int id;
				// With no customer yet, a customer record is first built from the same name and
				// number and its id is used for the phone.
				if (customerId == 0) {
					CCustomer customer = new CCustomer();
					customer.setFirstName(firstName.getText().toString());
					customer.setLastName(lastName.getText().toString());
					customer.setPhoneNum(phone.getText().toString());
					customer.setPhoneExt(ext.getText().toString());
					customer.save(MercuryPOSApp.appDataDB);
					
					id = customer.getId();
				}
				else {
					id = customerId;
				}
				CCustomerPhone phoneObj = new CCustomerPhone();
				phoneObj.setCustomerId(id);
				phoneObj.setFirstName(firstName.getText().toString());
				phoneObj.setLastName(lastName.getText().toString());
				phoneObj.setPhone(phone.getText().toString());
				phoneObj.setPhoneExt(ext.getText().toString());
				phoneObj.setNote(note.getText().toString());
				phoneObj.save(MercuryPOSApp.appDataDB);
				// Continues through the same path as a phone picked from the list, so mNeedAddress
				// still decides whether an address step follows.
				doPhoneSelected(phoneObj);
			}
		})
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
		           mOnCustomerSelected.OnSelected(true, 0, 0, 0, 0, 0, "", "");
			}
		})
		.create();
		
		dialog.show();		
	}
	
	/**
	 * Builds the success report from both records: ids and the phone text come from the phone,
	 * while the fee, cost and name come from the address.
	 */
	private void doAddressSelected(CCustomerPhone phone, CCustomerAddress address) {
		mOnCustomerSelected.OnSelected(false, phone.getCustomerId(), phone.getId(), address.getId(),
				address.getDeliveryFee(), address.getDeliveryCost(),
				address.getName(), phone.getPhoneAll());		
	}
	
	private void doPhoneSelected(CCustomerPhone phone) {
		// Without an address the report carries address id 0 and zero delivery fee and cost.
		if (!mNeedAddress) {
			mOnCustomerSelected.OnSelected(false, phone.getCustomerId(), phone.getId(), 0, 0 ,0, phone.getName(), phone.getPhoneAll());
		}
		else {
			// Loads the customer and its addresses from the database by the phone's customer id,
			// because the phone record alone holds no address list.
			CCustomer customer = new CCustomer();
			customer.refresh(MercuryPOSApp.appDataDB, phone.getCustomerId());
			customer.refreshAddress(MercuryPOSApp.appDataDB);

			List<CBaseData> addresses = customer.getAddres();
			// A customer with no saved address goes straight to the new-address form instead of an
			// empty list.
			if (addresses.size() == 0) {
				doNewAddress(customer, phone);
			}
			else {
				selectAddress(customer, phone);
			}
		}
	}
	
	/**
	 * Same as the three-argument form with an empty phone prefill.
	 */
	public void filterByPhone(boolean needAddress, OnCustomerListener onSelected) {
		this.filterByPhone("", needAddress, onSelected);
	}
	
	/**
	 * Entry point; with a null listener it shows nothing and returns.
	 */
	public void filterByPhone(String phoneNum, boolean needAddress, OnCustomerListener onSelected) {
		boolean canceled = false;
		if (onSelected != null) {
			mNeedAddress = needAddress;
			mOnCustomerSelected = onSelected;
						
			DialogSimpleInput dialogPhone = new DialogSimpleInput(mContext, R.drawable.dinein_small, 
					"Phone Filter", "Please input the Phone #:", phoneNum, InputType.TYPE_CLASS_PHONE,
					0, android.R.drawable.ic_dialog_dialer);
			// A false result from the input dialog is treated as cancel.
			canceled = !dialogPhone.show();
			if (!canceled) {
				phoneNum = dialogPhone.getValue();
				List<CBaseData> phones = new ArrayList<CBaseData>();
				// A false return from the search is treated like a cancel, not like zero matches.
				canceled = !CCustomerCtrl.searchByPhone(phoneNum, phones);
				if (!canceled) {
					// No match opens a creation form prefilled with the typed number: the full
					// customer form when an address is needed, the phone-only form otherwise.
					if (phones.size() == 0) {
						if (needAddress) {
							doNewCustomer(phoneNum);
						}
						else {
							doNewPhone(0, phoneNum);
						}
					}
					else {
						selectPhone(phones);
					}
				}
			}
			// Reports cancel directly to onSelected for the input and search failures; later
			// cancels are reported by the dialogs themselves.
			if (canceled) {
		       onSelected.OnSelected(true, 0, 0, 0, 0, 0, "", "");
			}
		}
	}
}
