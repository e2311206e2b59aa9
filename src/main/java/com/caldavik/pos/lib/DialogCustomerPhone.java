/*
 * Edits one customer phone record in a form dialog and offers a static filterByPhone that either
 * asks whether to remove or modify an existing phone or searches by a typed number and returns the
 * chosen or newly created phone. The static pickers block their caller by running a nested
 * Looper.loop() until the dialog is dismissed, and read back the row the user tapped from the
 * shared static pickedRow. Because their Handler is created with no Looper argument, they must be
 * called on a thread that has a Looper, such as the UI thread. Saving writes the form back into
 * the passed phone object and creates a customer first when the phone has none.
 */
package com.caldavik.pos.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DialogCustomerPhone  extends DialogBase {
	private View mView;
	private EditText edtFirstName;
	private EditText edtLastName;
	private EditText edtPhone;
	private EditText edtPhoneExt;
	private EditText edtNote;
	private CCustomerPhone mPhone;
	private Context mContext;
	/**
	 * Shared by doExistPhone and selectPhone; reset to -1 before each dialog so a dismissal
	 * without a tap reads as cancel.
	 */
	private static int pickedRow;
	
	public DialogCustomerPhone(Context context) {
		mContext = context;
		
		mView = View.inflate(mContext, R.layout.dialog_customerphone, null);
		edtFirstName = (EditText)mView.findViewById(R.id.edtFirstName);
		edtLastName = (EditText)mView.findViewById(R.id.edtLastName);
		edtPhone = (EditText)mView.findViewById(R.id.edtPhone);
		edtPhoneExt = (EditText)mView.findViewById(R.id.edtExt);
		edtNote = (EditText)mView.findViewById(R.id.edtNote);
		
		mDialog = new AlertDialog.Builder(mContext)
		.setIcon(R.drawable.dinein)
		.setTitle("Phone Information")
		.setPositiveButton("Ok", onOk)
		.setNegativeButton("Cancel", onCancel)
		.setView(mView)
		.create();
	}
	
	/**
	 * Keeps a reference to the caller's object, so doSave later changes that same object.
	 */
	private void doFillPhone(CCustomerPhone phone) {
		mPhone = phone;
		edtFirstName.setText(phone.getFirstName());
		edtLastName.setText(phone.getLastName());
		edtPhone.setText(phone.getPhone());
		edtPhoneExt.setText(phone.getPhoneExt());
		edtNote.setText(phone.getNote());
	}
	
	/**
	 * Returns false at once for a null phone without showing the form; otherwise the result comes
	 * from doLoop after the dialog is shown.
	 */
	public boolean showPhone(CCustomerPhone phone) {
		boolean returnOK;
		if (phone == null) {
			returnOK = false;
		}
		else {
			doFillPhone(phone);
			mDialog.show();
			returnOK = doLoop();
		}
		return returnOK;
	}
	
	private void doSave() {
		mPhone.setFirstName(edtFirstName.getText().toString());
		mPhone.setLastName(edtLastName.getText().toString());
		mPhone.setPhone(edtPhone.getText().toString());
		mPhone.setPhoneExt(edtPhoneExt.getText().toString());
		mPhone.setNote(edtNote.getText().toString());
		// A phone without a customer gets a new customer built from its name and number, and that
		// id is stored on the phone before the phone is saved.
		if (mPhone.getCustomerId() == 0) {
			CCustomer customer = new CCustomer();
			customer.setFirstName(mPhone.getFirstName());
			customer.setLastName(mPhone.getLastName());
			customer.setPhoneNum(mPhone.getPhone());
			customer.setPhoneExt(mPhone.getPhoneExt());
			customer.save(MercuryPOSApp.appDataDB);
			mPhone.setCustomerId(customer.getId());
		}
		// The phone is written only when isChanged reports edits.
		if (mPhone.isChanged()) {
			mPhone.save(MercuryPOSApp.appDataDB);
		}
	}

	@Override
	protected void doOnOk(DialogInterface dialog, int whichButton) {
		// Saving runs before the base class handles the Ok press.
		doSave();
		super.doOnOk(dialog, whichButton);
	}
	
	/**
	 * Returns 0 for "Remove", 1 for "Modify", or -1 when the dialog closes without a row being
	 * tapped.
	 */
	private static int doExistPhone(Context context, CCustomerPhone phone) {
		pickedRow = -1;
		View view = View.inflate(context, R.layout.dialog_list, null);
		List<Map<String, String>> items = new ArrayList<Map<String, String>>();
		
		Map<String, String> map1 = new HashMap<String, String>();
		map1.put("Name", "Remove");
		map1.put("Customer", "");
		items.add(map1);			
		
		Map<String, String> map2 = new HashMap<String, String>();
		map2.put("Name", "Modify");
		map2.put("Customer", String.format("%s, %s", phone.getName(), phone.getPhoneAll()));
		items.add(map2);			

		ListView list = (ListView)view.findViewById(R.id.lstLayoutList);
		list.setAdapter(new SimpleAdapter(context, 
				items,
				android.R.layout.simple_list_item_2,
				new String[] {"Name", "Customer"},
				new int[] {android.R.id.text1, android.R.id.text2}));

	    // Throwing from the handler breaks out of the nested Looper.loop() below
	    final Handler handler = new Handler() {
	        @Override
			public void handleMessage(Message mesg) {
	            throw new RuntimeException();
	        }
	    };
				
		final AlertDialog dialog = new AlertDialog.Builder(context)
			.setIcon(R.drawable.menu_filter)
			.setTitle("Customer Phone")
			.setNegativeButton("Close", null)
			.setView(view)
			.create();

		// Every dismissal, by a row tap, Close or otherwise, posts the message that ends the
		// nested loop below.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				handler.sendMessage(handler.obtainMessage());				
			}
        });
		dialog.show();
		
		// Records the tapped row before dismissing, so pickedRow is set when the loop exits.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				pickedRow = position;
				dialog.dismiss();
			}			
		});
		
		// Blocks here, handling UI events, until the handler's exception ends the loop; the
		// exception is swallowed.
		try {
            Looper.loop();
        }
        catch(RuntimeException e2) {
        }

		return pickedRow;
	}
	
	/**
	 * Opens the edit form for a new phone prefilled with number and returns null if showPhone
	 * returns false.
	 */
	private static CCustomerPhone newPhone(Context context, String number) {
		CCustomerPhone phone = new CCustomerPhone();
		phone.setPhone(number);
		if (!new DialogCustomerPhone(context).showPhone(phone)) {
			phone = null;
		}
		return phone;
	}

	/**
	 * Blocking picker over the search matches below a leading "<New Customer>" row, using the same
	 * nested-loop exit as doExistPhone.
	 */
	private static CCustomerPhone selectPhone(Context context, final List<CBaseData> phones) {
		pickedRow = -1;
		View view = View.inflate(context, R.layout.dialog_list, null);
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
		list.setAdapter(new SimpleAdapter(context, 
				items,
				android.R.layout.simple_list_item_2,
				new String[] {"Name", "Phone"},
				new int[] {android.R.id.text1, android.R.id.text2}));

	    final Handler handler = new Handler() {
	        @Override
			public void handleMessage(Message mesg) {
	            throw new RuntimeException();
	        }
	    };
				
		final AlertDialog dialog = new AlertDialog.Builder(context)
			.setIcon(R.drawable.menu_filter)
			.setTitle("Customers")
			.setNegativeButton("Close", null)
			.setView(view)
			.create();

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				handler.sendMessage(handler.obtainMessage());				
			}
        });
		dialog.show();
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				pickedRow = position;
				dialog.dismiss();
			}			
		});
		
		try {
            Looper.loop();
        }
        catch(RuntimeException e2) {
        }

		CCustomerPhone phone;
		// -1 means closed without a choice; 0 opens a new-phone form with an empty number; for
		// example, 2 returns phones.get(1).
		switch(pickedRow) {
			case -1:
				phone = null;
				break;
			case 0:
				phone = newPhone(context, "");
				break;
			default:
				phone = (CCustomerPhone)phones.get(pickedRow - 1);
		}	
		
		return phone;
	}
	
	/**
	 * With an existing phone, Remove returns null, while Modify and Close return the same object,
	 * changed in place only if the form was confirmed.
	 */
	public static CCustomerPhone filterByPhone(Context context, CCustomerPhone exist) {
		CCustomerPhone phone;
		if (exist != null) {
			switch (doExistPhone(context, exist)) {
				case 0:		// Remove 
					phone = null;
					break;
				case 1:		// Modify
					new DialogCustomerPhone(context).showPhone(exist);
					phone = exist;
					break;
				default:	// Cancel
					phone = exist;
					break;
			}
		}
		else {
			DialogSimpleInput dialog = new DialogSimpleInput(context, R.drawable.dinein_small, 
					"Phone Filter", "Please input the Phone:", "", InputType.TYPE_CLASS_PHONE,
					0, android.R.drawable.ic_dialog_dialer);
			// A cancelled input or a failed search returns null; no match opens the new-phone form
			// prefilled with the typed number.
			if (!dialog.show()) {
				phone = null;
			}
			else {
				String number = dialog.getValue();
				List<CBaseData> phones = new ArrayList<CBaseData>();
				if (!CCustomerCtrl.searchByPhone(number, phones)) {
					phone = null;
				}
				else if (phones.size() == 0) {
					phone = newPhone(context, number);
				}
				else {
					phone = selectPhone(context, phones);
				}
			}
		}
		return phone;
	}
}
