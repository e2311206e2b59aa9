/*
 * Turns print and e-mail requests for receipts, prepayments, tickets, card tickets, cashier-out
 * reports and drawer opening into rows in the posPrintRequest and posPrintRequestParams tables, or
 * prints directly on the device when the chosen printer is MOBILE_PRINTER. The public entry points
 * pick a printer list, then print or mail choose one printer, with a blocking CPrinterSelecter
 * dialog when there are several. For server printers they also choose a language or ask for an
 * e-mail address, then call requestToServerWithParams. Each method returns a PRINT_ERROR_* code,
 * and showPrintError turns that code into a message unless the caller asked for silence. The last
 * database failure text is kept in mLastError so getErrorText can show it later.
 */
package com.caldavik.pos.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CPrintMgmt {
	/**
	 * Result codes returned by every public print or mail method; values other than NONE and
	 * CANCELED are turned into text by getErrorText.
	 */
	public static final int PRINT_ERROR_NONE = 0;
	public static final int PRINT_ERROR_CANCEL = 1;
	public static final int PRINT_ERROR_DATABASE = 2;
	public static final int PRINT_ERROR_NOTSET = 3;
	public static final int PRINT_ERROR_CANCELED = 4;
	public static final int PRINT_ERROR_MOBILE = 5;
	public static final int PRINT_ERROR_NOTFORDEMO = 6;
	public static final int PRINT_ERROR_UNKNOWN = 255;
	
	/**
	 * Printer-list entry that print routes to CReporter on the device instead of to a database
	 * request; getPrintWithoutMobile drops it.
	 */
	public static final String MOBILE_PRINTER = "Mobile Printer";
	
	/**
	 * Written as ReqStyle into posPrintRequest, and used by printToMobilePrinter and getLanguage
	 * to pick their branch.
	 */
	private static final int PRINT_STYLE_RECEIPT = 1;
	private static final int PRINT_STYLE_PREPAYMENT = 2;
	private static final int PRINT_STYLE_TICKET = 3;
	private static final int PRINT_STYLE_CCTICKET = 4;
	private static final int PRINT_STYLE_CASHIEROUT = 5;
	private static final int PRINT_STYLE_OPENDRAWER = 6;
	
	/**
	 * Holds the message of the last failed database request; a successful request clears it, and
	 * getErrorText appends it to DATABASE and unknown-code messages.
	 */
	private String mLastError = "";
	
	/**
	 * Shows appLanguages names in list order, so the returned index can be passed straight back to
	 * appLanguages.get in selectLanguage.
	 */
	private class CLanguageSelecter extends CPrinterSelecter
	{
		private CLanguageSelecter() {
		}
		
		public int show(Context context) {
			String[] languages = new String[MercuryPOSApp.appLanguages.size()];
			for (int i = 0; i < languages.length; i ++) {
				languages[i] = MercuryPOSApp.appLanguages.get(i).getName();
			}			
			return super.show(context, languages);
		}
	}

	/**
	 * Modal single-choice list that returns the tapped index, or -1 on Cancel. It must run on a
	 * thread with a Looper, because the Handler binds to the current thread's looper.
	 */
	private class CPrinterSelecter {
		private AlertDialog mDialog;
		private int mSelected = -1;
		private Handler mHandler = null;
		
		private CPrinterSelecter() {
		}
		
		public int show(Context context, String[] printers) {
	        AlertDialog.Builder builder = new AlertDialog.Builder(context);
	        builder.setSingleChoiceItems(
	        		printers, 0, new DialogInterface.OnClickListener() {
	       	             public void onClick(DialogInterface dialog, int whichButton) {
    		       	     	endDialog(whichButton);
    		             }
    		         });
	        builder.setNegativeButton(
					"Cancel", new DialogInterface.OnClickListener()	{
						public void onClick(DialogInterface dialog, int whichButton) {
							endDialog(-1);
						}
					});
	        
	        mDialog = builder.create();	        
			// handleMessage throws on purpose: the exception unwinds out of the nested Looper.loop
			// below, which is the only way show returns.
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message mesg) {
					throw new RuntimeException();
				}
			};
			mDialog.show();
			// block in a nested message loop until endDialog posts a message that breaks out of it
	        try {
	        	Looper.loop();
	        }
	        catch (RuntimeException e2){
	        }
	        // Still -1 if the loop ended without a tap; the pre-highlighted item 0 is not counted
	        // as a selection.
	        return mSelected;
		}
		
		private void endDialog(int selected) {
			mSelected = selected;
			mDialog.dismiss();
			Message m = mHandler.obtainMessage();
			mHandler.sendMessage(m);
		}
	}
	
	/**
	 * params must be name/value pairs: mail passes "RefId", id, "MailAddr", address, which become
	 * two parameter rows. An odd count indexes past the end of the array and lands in the catch as
	 * DATABASE.
	 */
	private int requestToServerWithParams(int ticketType, String printer, String... params) {
		int ret = PRINT_ERROR_NONE;
		
		if (MercuryPOSApp.IS_DEMO) {
			ret = PRINT_ERROR_NOTFORDEMO;
		}
		else {
			// Stays UNKNOWN if the insert returns no identity row.
			ret = PRINT_ERROR_UNKNOWN;
			try {
				String sqlStr = String.format(
						"insert into posPrintRequest(ClientId, ToPrinter, ReqStyle, RefId)\n" +
						"values(%d, N'%s', %d, %d)\n" +
						"select @@IDENTITY as ReqId", 
						MercuryPOSApp.appClientId, printer.replace("'", "''"), ticketType, 0);
				SKRecordset datas = MercuryPOSApp.appDataDB.openQuest(sqlStr);
				try {
					if (datas.next()) { 
						int reqId = datas.getInt("ReqId");
						for (int inx = 0; inx < params.length; ) {
							SKRecordset params2 = MercuryPOSApp.appDataDB.openEditable(
								"select ParamId, ReqId, Name, Value from posPrintRequestParams where 1 = 0");
							try {
								params2.moveToInsertRow();
								params2.updateInt("ReqId", reqId);
								params2.updateString("Name", params[inx ++]);
								params2.updateString("Value", params[inx ++]);
								params2.insertRow("posPrintRequestParams");
							}
							finally {
								params2.close();
							}
						}
						// Status is set to 1 only after every parameter row is written.
						MercuryPOSApp.appDataDB.exec(String.format(
								"update posPrintRequest set Status = 1 where ReqId = %d", reqId));
						mLastError = "";
						ret = PRINT_ERROR_NONE; 
					}
				}
				finally {
					datas.close();
				}
			}
			catch(Exception e) {
				// Any failure in the insert, the parameter rows or the status update gives
				// DATABASE and keeps the message for getErrorText.
				CLogMgmt.writeError(2, getClass().getSimpleName(), new Exception(e.getMessage()));
				ret = PRINT_ERROR_DATABASE;
				mLastError = e.getMessage();
			}
		}
		return ret;
	}

	/**
	 * Returns the chosen non-mobile printer name, or "" when none is left after filtering. The ret
	 * value here is only used for the NOTSET message when not silent.
	 */
	private String getPrintWithoutMobile(Context context, List<String> printers, boolean silence) {
		int ret = PRINT_ERROR_NOTSET;
		
		String printer = "";
		List<String> printers2 = new ArrayList<String>();
		for (int i = 0; i < printers.size(); i ++) {
			String tmp = printers.get(i);
			if (!tmp.equals(MOBILE_PRINTER)) {
				printers2.add(tmp); 
			}
		}
		
		//Local Printer
		if (printers2.size() > 0) {
			int inx = 0;
			if (printers2.size() > 1) {
				CPrinterSelecter selecter = new CPrinterSelecter();
				inx = selecter.show(context, printers2.toArray(new String[printers2.size()]));
			}
			// Cancel (-1) and index 0 both take the first printer, so a cancelled choice still
			// prints to printers2[0].
			if (inx > 0)
				printer = printers2.get(inx);
			else
				printer = printers2.get(0);
		}
	
		if (!silence && printer.length() == 0) {
			showPrintError(context, ret);
		}
		
		return printer;
	}
	
	/**
	 * A missing printer yields NOTSET and an empty address yields CANCELED. The printer lookup
	 * always passes silence = true, so errors are reported only once, below.
	 */
	public int mail(Context context, List<String> printers, boolean silence, int ticketType, int refId) {
		int ret = PRINT_ERROR_NOTSET;
		
		String printer = getPrintWithoutMobile(context, printers, true);
		if (printer.length() > 0) {
			String address = inputMailAddr(context);
			if (address.length() == 0) {
				ret = PRINT_ERROR_CANCELED;			
			}
			else {
				ret = requestToServerWithParams(ticketType, printer, 
						"RefId", String.valueOf(refId), "MailAddr", address);
			}
		}
		
		if (!silence) {
			showPrintError(context, ret);
		}
		
		return ret;
	}
	
	/**
	 * Only receipt, ticket, card ticket and prepayment have a device report; any other type, such
	 * as cashier-out, stays MOBILE.
	 */
	private int printToMobilePrinter(
			Context context, int ticketType, int refId) {
		int ret = PRINT_ERROR_MOBILE;
		switch(ticketType) {
		case PRINT_STYLE_RECEIPT:
			if (CReporter.printReciept(context, refId))
				ret= PRINT_ERROR_NONE;
			break;
		case PRINT_STYLE_TICKET:
			if (CReporter.printTicket(context, refId))
				ret = PRINT_ERROR_NONE;
			break;
		case PRINT_STYLE_CCTICKET:
			if (CReporter.printCCTicket(context, refId))
				ret = PRINT_ERROR_NONE;
			break;
		case PRINT_STYLE_PREPAYMENT:
			if (CReporter.printPrePayment(context, refId))
				ret = PRINT_ERROR_NONE;
			break;
		}
		return ret;
	}
	
	private int print(Context context, List<String> printers, 
			boolean silence, int ticketType, int refId) {
		int ret = PRINT_ERROR_NOTSET;
			
		if (printers.size() == 0) {
			ret = PRINT_ERROR_NOTSET;
		}
		else {
			int inx = 0;
			CPrinterSelecter selecter = new CPrinterSelecter();
			if (printers.size() > 1) {
				inx = selecter.show(context, printers.toArray(new String[printers.size()]));
			}
			// A cancelled choice returns before the message step, so CANCEL is never shown even
			// when silence is false.
			if (inx < 0) 
				return PRINT_ERROR_CANCEL;
			else {
				String printer = printers.get(inx);
				if (printer.equals(MOBILE_PRINTER))
					ret = printToMobilePrinter(context, ticketType, refId);
				else {
					int LangId = getLanguage(context, ticketType);
					ret = requestToServerWithParams(ticketType, printer, 
							"RefId", String.valueOf(refId), "LanguageId", String.valueOf(LangId));
				}
			}
		}
		
		// MOBILE results are not shown here; a successful mobile print still shows the success
		// message.
		if (!silence && ret != PRINT_ERROR_MOBILE) {
			showPrintError(context, ret);
		}
		
		return ret;
	}
	
	/**
	 * Prompts only when more than one language exists. With zero or one language it returns 0, not
	 * the single language's id, and Cancel falls back to the first language's id.
	 */
	private int selectLanguage(Context context) {
		int langId = 0;
		if (MercuryPOSApp.appLanguages.size() > 1) {
			CLanguageSelecter selector = new CLanguageSelecter();
			int select = selector.show(context);
			if (select < 0) 
				select = 0;
			langId = MercuryPOSApp.appLanguages.get(select).getId();
		}
		return langId;
	}
	
	/**
	 * Modes other than 1 and 2, and ticket types outside receipt, prepayment and ticket (card
	 * tickets included), give language id 0.
	 */
	private int getLanguage(Context context, int ticketType) {
		int ret = 0;
		
		switch(ticketType) {
		case PRINT_STYLE_RECEIPT:
			switch(MercuryPOSApp.appPOSSetting.getLanguageModeOfReceipt()){
			case 1: //1:each time prompt for language selection
				ret = selectLanguage(context);
				break;
			case 2: //2: default language
				ret = MercuryPOSApp.appPOSSetting.getLanguageIdOfReceipt();
				break;
			}
			break;
		case PRINT_STYLE_PREPAYMENT:
			switch(MercuryPOSApp.appPOSSetting.getLanguageModeOfPrepayment()){
			case 1: //1:each time prompt for language selection
				ret = selectLanguage(context);
				break;
			case 2: //2: default language
				ret = MercuryPOSApp.appPOSSetting.getLanguageIdOfPrepayment();
				break;
			}
			break;
		case PRINT_STYLE_TICKET:
			switch(MercuryPOSApp.appPOSSetting.getLanguageModeOfTicket()){
			case 1: //1:each time prompt for language selection
				ret = selectLanguage(context);
				break;
			case 2: //2: default language
				ret = MercuryPOSApp.appPOSSetting.getLanguageIdOfTicket();
				break;
			}
			break;
		default:
			break;
		}
		return ret;
	}
	
	/**
	 * An empty string means the dialog was dismissed; mail treats that as CANCELED.
	 */
	private String inputMailAddr(Context context) {
		DialogSimpleInput d = new DialogSimpleInput(
				context, R.drawable.dinein_small, "E-Mail Address:", 
				"Please input e-mail address:", "",  
				MercuryPOSApp.appMailAddresses, 1, 0, 
				R.drawable.waiter);
		if (!d.show())
			return "";
		return d.getValue();
	}
	
	public int mailReceipt(Context context, boolean silence, int orderId) {
		return mail(context, MercuryPOSApp.appReceiptPrinter, silence, 
				PRINT_STYLE_RECEIPT, orderId);
	}
	
	public int mailPrepayment(Context context, boolean silence, int orderId) {
		return mail(context, MercuryPOSApp.appReceiptPrinter, silence, 
				PRINT_STYLE_PREPAYMENT, orderId);
	}
	
	public int mailTicket(Context context, boolean silence, int orderId) {
		return mail(context, MercuryPOSApp.appTicketPrinter, silence, 
				PRINT_STYLE_TICKET, orderId);
	}
	
	public int printCCTicket(Context context, boolean silence, int ccId) {
		int ret = PRINT_ERROR_NONE;
		// With this EMV setting combination the card ticket is skipped and NONE is returned
		// without any message, even when silence is false.
		if (MercuryPOSApp.appPOSSetting.getCCEMVInterface() == 2 &&
			MercuryPOSApp.appPOSSetting.getEMVReceiptFrom() == 1)
			return ret;
		return print(context, MercuryPOSApp.appCCTicketPrinter, silence, 
				PRINT_STYLE_CCTICKET, ccId);
	}
	
	public int printTicket(Context context, boolean silence, int orderId) {
		return print(context, MercuryPOSApp.appTicketPrinter, silence, 
				PRINT_STYLE_TICKET, orderId);
	}
	
	public int printReceipt(Context context, boolean silence, int orderId) {
		return print(context, MercuryPOSApp.appReceiptPrinter, silence, 
				PRINT_STYLE_RECEIPT, orderId);
	}
	
	public int printPrepayment(Context context, boolean silence, int orderId) {
		return print(context, MercuryPOSApp.appReceiptPrinter, silence, 
				PRINT_STYLE_PREPAYMENT, orderId);
	}
	
	/**
	 * Returns NOTSET when no printer is found, otherwise the code from requestToServerWithParams,
	 * sending employee, drawer and the two dates formatted by datetimeToStr.
	 */
	public int printCashierOut(Context context, CDrawerData drawer, Date start, Date stop, boolean silence) {
		int ret = PRINT_ERROR_NOTSET;
		
		String printer = "";
		// A DRAWER_PRINTER drawer prints to its own printer without prompting. All other drawers
		// use the receipt printers, with the mobile one excluded.
		if (drawer.getStyle() == CDrawerData.DRAWER_PRINTER)
			printer = drawer.getPrinter();
		else
			printer = getPrintWithoutMobile(context, MercuryPOSApp.appReceiptPrinter, true);
				
		if (printer.length() > 0) {
			ret = requestToServerWithParams(PRINT_STYLE_CASHIEROUT, printer, 
					"EmpId", String.valueOf(MercuryPOSApp.appUserId),
					"DrawerId", String.valueOf(drawer.getId()),
					"Start", MercuryPOSApp.datetimeToStr(start),
					"Stop", MercuryPOSApp.datetimeToStr(stop));
		}
		
		if (!silence) {
			showPrintError(context, ret);
		}
		
		return ret;
	}
		
	/**
	 * Never shows a message; an empty printer name gives NOTSET without touching the database.
	 */
	public int openDrawer(Context context, String printer, String code) {
		int ret = PRINT_ERROR_NOTSET;
		if (printer.length() > 0) {
			ret = requestToServerWithParams(PRINT_STYLE_OPENDRAWER, printer, "Code", code);
		}
		return ret;
	}
	
	public void showPrintError(Context context, int error) {
		if (error == PRINT_ERROR_NONE) {
			DialogMessage.showMessage(context, "Print job has successfully completed");
		}
		else if (error == PRINT_ERROR_CANCELED) {
			DialogMessage.showMessage(context, "The job has been canceled.");
		}
		else {
			// The text comes from the shared MercuryPOSApp.appPrintMgmt, so mLastError is read
			// from that instance, not necessarily this one. CANCEL falls through here as an
			// unexpected error.
			DialogMessage.showError(context, MercuryPOSApp.appPrintMgmt.getErrorText(error));
		}
	}
	
	public String getErrorText(int errId) {
		String s = "";
		switch(errId) {
		case PRINT_ERROR_NONE:
			s = "No Error.";
			break;
		case PRINT_ERROR_NOTSET:
			s = "Printer is not set.";
			break;
		case PRINT_ERROR_DATABASE:
			s = "Written request to the database failed: \n\n" + mLastError;
			break;
		case PRINT_ERROR_NOTFORDEMO:
			s = "Demo Edition cannot print to server.";
			break;
		// CANCEL, MOBILE and UNKNOWN all land here with whatever mLastError holds.
		default:
			s = "An unexpected error occurred: \n\n" + mLastError;
			break;
		}
		return s;
	}
}
