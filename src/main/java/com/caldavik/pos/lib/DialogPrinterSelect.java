/*
 * Lets the user choose, for each print category (order receipt, order ticket, credit card ticket),
 * which printers to use. The choices come from a fixed "Mobile Printer" entry plus printer names
 * read from the tmpPrinters table. The constructor loads that list and trims each category's
 * current app-wide selection down to names still in it. show() opens a category menu, and picking
 * a category opens a multi-choice list bound to that category's working list, which each tap
 * rewrites in place. Only Ok in the category menu copies the three working lists back to the
 * app-wide lists and calls savePrinters; Cancel leaves the app-wide lists untouched.
 */
package com.caldavik.pos.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class DialogPrinterSelect {
	/**
	 * These values match the row order of the category menu built in show(), because
	 * OnCategoryClick passes the clicked position straight through as the style.
	 */
	private static final int PRINTER_STYLE_ORDERRECEIPT = 0;
	private static final int PRINTER_STYLE_ORDERTICKET = 1;
	private static final int PRINTER_STYLE_CCTICKET = 2;

	private Context mContext;
	private List<String> mPrinters = new ArrayList<String>();
	private List<String> mReceipts = new ArrayList<String>();
	private List<String> mTickets = new ArrayList<String>();
	private List<String> mCCTickets = new ArrayList<String>();

	/**
	 * Points at one of the three working lists while a printer dialog is open, so edits made
	 * through it change that list itself.
	 */
	private List<String> mSelecteds;

	public DialogPrinterSelect(Context context) {
		mContext = context;
		loadPrinters();
	}

	/**
	 * Table names are trimmed before matching, so a stored "Kitchen  " matches a configured
	 * "Kitchen". Configured printers not found in mPrinters are dropped: a receipt selection of
	 * [A, X] against printers [Mobile Printer, A, B] becomes [A]. Any exception is logged and
	 * leaves the lists as far as they were filled.
	 */
	private void loadPrinters() {
		SKRecordset rs;
		mPrinters.clear();
		try {
			mPrinters.add("Mobile Printer");
			rs = MercuryPOSApp.appDataDB
					.openQuest("select PrinterName from tmpPrinters order by PrinterName");
			while (rs.next()) {
				mPrinters.add(rs.getString("PrinterName").trim());
			}
			rs.close();

			mReceipts.clear();
			for (int i = 0; i < MercuryPOSApp.appReceiptPrinter.size(); i++) {
				if (mPrinters.indexOf(MercuryPOSApp.appReceiptPrinter.get(i)
						.toString()) >= 0) {
					mReceipts.add(MercuryPOSApp.appReceiptPrinter.get(i)
							.toString());
				}
			}

			mTickets.clear();
			for (int i = 0; i < MercuryPOSApp.appTicketPrinter.size(); i++) {
				if (mPrinters.indexOf(MercuryPOSApp.appTicketPrinter.get(i)
						.toString()) >= 0) {
					mTickets.add(MercuryPOSApp.appTicketPrinter.get(i)
							.toString());
				}
			}

			mCCTickets.clear();
			for (int i = 0; i < MercuryPOSApp.appCCTicketPrinter.size(); i++) {
				if (mPrinters.indexOf(MercuryPOSApp.appCCTicketPrinter.get(i)
						.toString()) >= 0) {
					mCCTickets.add(MercuryPOSApp.appCCTicketPrinter.get(i)
							.toString());
				}
			}

		} catch (Exception e) {
			CLogMgmt.writeError(2,
					getClass().getSimpleName(), new Exception(e.getMessage()));
		}
	}

	/**
	 * An unknown style returns without opening anything. Check marks are seeded from the chosen
	 * working list. The dialog's Ok only closes it, since OnPrinterClick has already written the
	 * changes.
	 */
	private void showPrinters(int style, String title) {
		switch (style) {
		case PRINTER_STYLE_ORDERRECEIPT:
			mSelecteds = mReceipts;
			break;
		case PRINTER_STYLE_ORDERTICKET:
			mSelecteds = mTickets;
			break;
		case PRINTER_STYLE_CCTICKET:
			mSelecteds = mCCTickets;
			break;
		default:
			return;
		}

		View view = View.inflate(mContext, R.layout.dialog_list, null);
		ListView list = (ListView) view.findViewById(R.id.lstLayoutList);
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		list.setOnItemClickListener(OnPrinterClick);
		list.setAdapter(new ArrayAdapter(mContext,
				android.R.layout.simple_list_item_multiple_choice, mPrinters
						.toArray(new String[mPrinters.size()])));
		for (int i = 0; i < mPrinters.size(); i++) {
			list.setItemChecked(i, mSelecteds.indexOf(mPrinters.get(i)) >= 0);
		}

		new AlertDialog.Builder(mContext).setIcon(R.drawable.printer)
				.setTitle(title).setView(view)
				.setPositiveButton("Ok", null).create().show();
	}

	public void show() {
		View view = View.inflate(mContext, R.layout.dialog_list, null);
		ListView list = (ListView) view.findViewById(R.id.lstLayoutList);
		list.setOnItemClickListener(OnCategoryClick);
		list.setAdapter(new ArrayAdapter(mContext,
				android.R.layout.simple_list_item_1,
				new String[] { "Order Receipt Printer", "Order Ticket Printer",
						"Credit Card Ticket Printer" }));

		new AlertDialog.Builder(mContext)
				.setView(view).setIcon(R.drawable.printer)
				.setTitle("Printer Setting")
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// The app-wide lists are cleared before refilling so removed printers do
						// not linger, and savePrinters runs only after all three lists are copied.
						MercuryPOSApp.appReceiptPrinter.clear();
						MercuryPOSApp.appTicketPrinter.clear();
						MercuryPOSApp.appCCTicketPrinter.clear();
						int i;
						for (i = 0; i < mReceipts.size(); i++) {
							MercuryPOSApp.appReceiptPrinter.add(mReceipts.get(
									i).toString());
						}
						for (i = 0; i < mTickets.size(); i++) {
							MercuryPOSApp.appTicketPrinter.add(mTickets.get(i)
									.toString());
						}
						for (i = 0; i < mCCTickets.size(); i++) {
							MercuryPOSApp.appCCTicketPrinter.add(mCCTickets
									.get(i).toString());
						}

						MercuryPOSApp.savePrinters();
					}
				}).setNegativeButton("Cancel", null).create().show();
	}

	private AdapterView.OnItemClickListener OnPrinterClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Clears the working list and refills it from the list view's checked-position state,
			// pairing index i with mPrinters.get(i).
			mSelecteds.clear();
			SparseBooleanArray checked = ((ListView) parent)
					.getCheckedItemPositions();
			for (int i = 0; i < checked.size(); i++) {
				if (checked.get(i, false) == true) {
					mSelecteds.add(mPrinters.get(i));
				}
			}
		}
	};
	private AdapterView.OnItemClickListener OnCategoryClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			String title = "";
			// An unmatched position leaves the title empty, and showPrinters then returns without
			// showing anything.
			switch (position) {
			case PRINTER_STYLE_ORDERRECEIPT:
				title = "Order Receipt Printer";
				break;
			case PRINTER_STYLE_ORDERTICKET:
				title = "Order Ticket Printer";
				break;
			case PRINTER_STYLE_CCTICKET:
				title = "Credit Card Ticket Printer";
				break;
			}

			showPrinters(position, title);
		}
	};
}
