/*
 * Builds 32-column receipt rows and sends them to a Bixolon printer through BxlService. Rows end
 * in a bare line feed, and a library status of 0 reads as 0. Format methods split names with
 * splitText into mTexts and queue CRow objects in mRows. Direct print, bar-code and feed calls go
 * straight to mPrinter and bump mLines. start has to connect before any of these run.
 */
package com.caldavik.pos.lib;

import android.content.Context;

import com.bixolon.android.library.BxlService;

import java.util.ArrayList;
import java.util.List;

public class CPrinterBxl_SPPR200 extends CPrinterBase {
	/**
	 * Total columns; menu item 4+1+18+1+8, choice 4+3+16+1+8 and discount 4+2+17+1+8 each come to
	 * 32.
	 */
	private static final int LEN_MAX = 32;
	private static final int LEN_CENTER = 18;
	private static final char ESC = 0x1B;
	/**
	 * Rows end with a line feed only, with no carriage return.
	 */
	private static final String LF = "\n";

	private CMDBxl mBix;
	/**
	 * Assigned only after a successful connect, so printing, feeding or reading status before that
	 * has no service object.
	 */
	private BxlService mPrinter;
	/**
	 * Reused by every format method as the output list of splitText.
	 */
	private List<String> mTexts = new ArrayList<String>();
	
	public CPrinterBxl_SPPR200(Context context) {
		super(context);
	}

	// 开启打印机服务
	@Override
	public boolean start() {
		mBix = new CMDBxl(mContext);
		mBix.start(MercuryPOSApp.appMobileDeviceNetwork);

		// Connects to the app-wide device address; the result is returned unchanged.
		boolean succ = mBix.connect(MercuryPOSApp.appMobileDeviceAddress, true);

		if (succ) {
			mPrinter = mBix.getBxlService();
		}

		return succ;
	}

	@Override
	public void stop() {
		mBix.stop();
	}

	@Override
	protected void formatMenuGroup(String... args) {
		if (args.length >= 1) {
			// Cut at 31 so one leading space still fits in 32 columns.
			splitText(args[0], LEN_MAX - 1, mTexts);
			for (int i = 0; i < mTexts.size(); i++) {
				String line = " " + mTexts.get(i);
				mRows.add(new CRow(line, 0, 0, false, false, false));
			}
		}
	}

	@Override
	protected void formatMenuItem(boolean bold, String... args) {
		if (args.length >= 3) {
			// tab(4)+space(1)+name(18)+space(1)+price(8)
			splitText(args[1], LEN_CENTER, mTexts);

			// No pieces means no rows at all, not even the quantity and price.
			if (mTexts.size() == 0) {
				return;
			}

			// Columns only pad, so a quantity over 4 or a price over 8 characters pushes the row
			// past 32.
			String line = String.format("%4s %-18s %8s", args[0], mTexts.get(0), args[2]);
			mRows.add(new CRow(line, 0, 0, bold, false, false));

			for (int i = 1; i < mTexts.size(); i++) {
				// indent(5)+name
				line = stringOfChar(' ', 5) + mTexts.get(i);
				mRows.add(new CRow(line, 0, 0, bold, false, false));
			}
		}
	}

	@Override
	protected void formatChoiceSet(String... args) {
		if (args.length >= 1) {
			// Continuation and first lines share the same 6-space indent, giving at most 6+17 = 23
			// columns.
			splitText(args[0], 17, mTexts);
			if (mTexts.size() != 0) {
				for (int i = 0; i < mTexts.size(); i++) {
					// indent(6)+name(17)
					String line = stringOfChar(' ', 6) + mTexts.get(i);
					mRows.add(new CRow(line, 0, 0, false, false, false));
				}
			}
		}
	}

	@Override
	protected void formatChoice(String... args) {
		if (args.length >= 3) {
			// tab(4)+space(3)+name(16)+space(1)+price(8)
			splitText(args[1], 16, mTexts);
			if (mTexts.size() == 0) {
				return;
			}

			String line = String.format("%4s   %-16s %8s", args[0], mTexts.get(0), args[2]);
			mRows.add(new CRow(line, 0, 0, false, false, false));
			for (int i = 1; i < mTexts.size(); i++) {
				// indent(7)+name
				line = stringOfChar(' ', 7) + mTexts.get(i);
				mRows.add(new CRow(line, 0, 0, false, false, false));
			}
		}
	}

	@Override
	protected void formatDiscount(String... args) {
		if (args.length >= 3) {
			// tab(4)+space(2)+name(17)+space(1)+price(8)
			splitText(args[1], 17, mTexts);

			if (mTexts.size() != 0) {
				String line = String.format("%4s  %-17s %8s", args[0], mTexts.get(0), args[2]);

				mRows.add(new CRow(line, 0, 0, false, false, false));

				for (int i = 1; i < mTexts.size(); i++) {
					// indent(6)+name
					line = stringOfChar(' ', 6) + mTexts.get(i);
					mRows.add(new CRow(line, 0, 0, false, false, false));
				}
			}
		}
	}

	@Override
	protected void formatPizzaSize(String... args) {
		// set the same as discount
		formatDiscount(args);
	}

	@Override
	protected void formatPizzaCurst(String... args) {
		// set the same as discount
		formatDiscount(args);
	}

	@Override
	protected void formatPizzaSlice(String... args) {
		// set the same as choiceset
		formatChoiceSet(args);
	}

	@Override
	protected void formatTopping(String... args) {
		// set the same as choice
		formatChoice(args);
	}

	@Override
	protected void formatSetItem(String... args) {
		// set the same as menu item with regular font
		formatMenuItem(false, args);
	}

	@Override
	protected void formatAmount(boolean bold, String... args) {
		if (args.length >= 2) {
			// title(23)+space(1)+amount(8)
			String line = String.format("%-23s %8s", args[0], args[1]);

			mRows.add(new CRow(line, 0, 0, bold, false, false));
		}
	}

	@Override
	protected boolean printCCTicket2Field(boolean bold, boolean underline, String... args) {
		boolean succ = false;

		if (args.length >= 1) {
			String line;

			if (args.length > 1) {
				// Example: args[0] "Tip" leaves 29 blanks, so "%29s" right-aligns args[1] to end
				// at column 32. With no room left only args[0] prints.
				int blanks = LEN_MAX - args[0].length();

				if (blanks < 1) {
					line = args[0];
				}
				else {
					line = "%%%ds";
					line = String.format(line, blanks);
					line = args[0] + String.format(line, args[1]);
				}
			}
			else {
				line = args[0];
			}

			succ = printRow(new CRow(line, 0, 0, bold, underline, false));
		}

		return succ;
	}

	@Override
	protected boolean printBarCode(String code) {
		++mLines;
		// The byte length is passed with the data; true is returned regardless of the library's
		// result.
		mPrinter.PrintBarcode(code.getBytes(), code.getBytes().length, 0x65, 40, 2, 1, 0);

		return true;
	}

	@Override
	protected boolean printRow(CRow row) {
		boolean succ = false;

		try {
			// prepare command
			String cmd;

			// alignment: 1 right, 2 center, otherwise left
			switch (row.Alignment) {
			case 1:
				cmd = ESC + "|rA";
				break;

			case 2:
				cmd = ESC + "|cA";
				break;

			default:
				cmd = ESC + "|lA";
				break;
			}
			
			// A positive size adds the double-size command before bold and underline; the text and
			// line feed come last.
			if (row.Size > 0) {
				cmd += ESC + "|2C";
			}
			
			if (row.Bold) {
				cmd += ESC + "|bC";
			}

			// underline
			if (row.Underline) {
				cmd += ESC + "|uC";
			}

			// add text
			cmd += row.Content + LF;

			// finally print it
			++mLines;
			mPrinter.PrintEscText(cmd.getBytes());
			succ = true;
		}
		catch (Exception e) {
			// Failures surface as an error dialog and a false result, not as an exception.
			DialogMessage.showError(mContext, e.getMessage());
		}

		return succ;
	}

	@Override
	public boolean printDirectFullRow(String content, int size, boolean bold, boolean underline, boolean italic) {
		// Pads to 32 so the row spans the paper; alignment 0 keeps it left.
		String text = String.format("%-32s", content);
		return printRow(new CRow(text, 0, size, bold, underline, italic));
	}

	@Override
	public void lineFeed(int lines) {
		++mLines;
		mPrinter.LineFeed(lines);
	}

	@Override
	public boolean feedAndCut() {
		return false;
	}

	@Override
	public int getPrinterStatus() {
		// unknown status
		int result = 255;
		int status = mPrinter.GetStatus();

		// 0 maps to 0, 601 to 3, 602 to 2, 604 to 5; any other value keeps 255.
		switch (status) {
		case 0:
			result = 0;
			break;

		case 601:
			result = 3;
			break;

		case 602:
			result = 2;
			break;

		case 604:
			result = 5;
			break;
		}

		return result;
	}
}
