/*
 * Base for device printers that lay out receipt lines. format(style, params) clears mRows and
 * hands the arguments to one formatter, and a subclass formatter is expected to add CRow entries.
 * print then sends each row to the subclass printRow and stops at the first failure. printDirect
 * and printNullRow build one row and print it without touching mRows. mLines is exposed through
 * getLines, but nothing in this class changes it.
 */
package com.caldavik.pos.lib;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public abstract class CPrinterBase {
	public static final int ALIGNMENT_LEFT = 0;
	public static final int ALIGNMENT_RIGHT = 1;
	public static final int ALIGNMENT_CENTER = 2;
	
	/**
	 * Codes from getPrinterStatus; getPrinterStatusDesc turns them into text, with STATUS_OTHER
	 * and unknown values reported as not ready.
	 */
	public static final int STATUS_NORMAL = 0;
	public static final int STATUS_BUSY = 1;
	public static final int STATUS_PAPER_EMPTY = 2;
	public static final int STATUS_COVER_OPEN = 3;
	public static final int STATUS_POWEROFF = 4;
	public static final int STATUS_NOT_READY = 5;
	public static final int STATUS_OTHER = 255;
	
	/**
	 * Style selectors for format; MENUITEM_BOLD and AMOUNT_BOLD reuse the plain formatter with
	 * bold set to true.
	 */
	public static final int ROW_STYLE_GENERAL = 0;
	public static final int ROW_STYLE_MENUGROUP = 1;
	public static final int ROW_STYLE_MENUITEM = 2;
	public static final int ROW_STYLE_CHOICESET = 3;
	public static final int ROW_STYLE_CHOICE = 4;
	public static final int ROW_STYLE_DISCOUNT = 5;
	public static final int ROW_STYLE_PIZZASIZE = 6;
	public static final int ROW_STYLE_PIZZACRUST = 7;
	public static final int ROW_STYLE_PIZZASLICE = 8;
	public static final int ROW_STYLE_TOOPING = 9;
	public static final int ROW_STYLE_SETITEM = 10;
	public static final int ROW_STYLE_AMOUNT = 11;
	public static final int ROW_STYLE_MENUITEM_BOLD = 12; 
	public static final int ROW_STYLE_AMOUNT_BOLD = 13;
	
	protected Context mContext;
	protected int mLines = 0;
	
	/**
	 * One output line plus its styling; printRow in the subclass decides how Size and the flags
	 * are rendered.
	 */
	protected class CRow {
		public int Alignment = CPrinterBase.ALIGNMENT_LEFT;
		public boolean Bold = false;
		public boolean Underline = false;
		public boolean Italic = false;
		public int Size = 0;
		public String Content = "";
		
		public CRow(String content, int alignment, int size, boolean bold, boolean underline, boolean italic) {
			Content = content;
			Size = size;
			Alignment = alignment;
			Bold = bold;
			Underline = underline;
			Italic = italic;
		}
		
		/**
		 * Uses the field defaults: left aligned, size 0, no bold, underline or italic.
		 */
		public CRow(String content) {
			Content = content;
		}
	}

	/**
	 * Scratch list refilled by every format call, so rows from a previous print are gone before
	 * the next one starts.
	 */
	protected List<CRow> mRows = new ArrayList<CRow>();
	
	/**
	 * Returns count copies of c, or "" when count is zero or negative.
	 */
	public static String stringOfChar(char c, int count) {
		String ret = "";
		for (int i = 0; i < count; i ++) {
			ret += c;
		}
		return ret;
	}
	
	public CPrinterBase(Context context) {
		mContext = context;
	}
	
	public abstract boolean start();
	public abstract void stop();
	
	/**
	 * Only the first argument is used; with no arguments no row is added, so print succeeds
	 * without printing.
	 */
	protected void formatGeneral(String... args) {
		if (args.length > 0) {
			mRows.add(new CRow(args[0]));
		}
	}
	
	protected abstract void formatMenuItem(boolean bold, String... args);
	protected abstract void formatPizzaSize(String... args);
	protected abstract void formatPizzaCurst(String... args);
	protected abstract void formatTopping(String... args);
	protected abstract void formatPizzaSlice(String... args);
	protected abstract void formatChoice(String... args);
	protected abstract void formatSetItem(String... args);
	protected abstract void formatAmount(boolean bold, String... args);
	protected abstract void formatDiscount(String... args);
	protected abstract void formatMenuGroup(String... args);
	protected abstract void formatChoiceSet(String... args);
	protected abstract boolean printCCTicket2Field(boolean bold, boolean underline, String... args);
	
	public abstract boolean printDirectFullRow(String content, int size, boolean bold, boolean underline, boolean italic);
	protected abstract boolean printRow(CRow row);
	protected abstract boolean printBarCode(String code);
	public abstract void lineFeed(int lines);
	public abstract boolean feedAndCut();
	public abstract int getPrinterStatus();
	
	/**
	 * Splits at line breaks, then cuts each line into maxLen-sized chunks and drops empty lines.
	 * For "abcdefg\n\nxy" with maxLen 3 it gives "abc", "def", "g", "xy". maxLen must be at least
	 * 1, or the inner loop never shortens the line.
	 */
	protected void splitText(String text, int maxLen, List<String> output) {
		// Only CRLF pairs are normalized; a lone carriage return stays in the text.
		text = text.replaceAll("\r\n", "\n");
		output.clear();
		while (text.length() > 0) {
			int inx = text.indexOf("\n");
			String line;
			if (inx >= 0) {
				line = text.substring(0, inx);
				text = text.substring(inx + 1);
			}
			else {
				line = text;
				text = "";
			}
			while (line.length() > maxLen) {
				String sub = line.substring(0, maxLen);
				line = line.substring(maxLen);
				output.add(sub);
			}
			if (line.length() > 0) {
				output.add(line);
			}
		}
	}
	
	protected void format(int style, String... params) {
		mRows.clear();
		
		// An unlisted style leaves mRows empty, so print returns true with nothing printed.
		switch(style) {
		case ROW_STYLE_GENERAL:
			formatGeneral(params);
			break;
		case ROW_STYLE_MENUITEM:
		case ROW_STYLE_MENUITEM_BOLD:
			formatMenuItem(style == ROW_STYLE_MENUITEM_BOLD, params);
			break;
		case ROW_STYLE_PIZZASIZE:
			formatPizzaSize(params);
			break;
		case ROW_STYLE_PIZZACRUST:
			formatPizzaCurst(params);
			break;
		case ROW_STYLE_PIZZASLICE:
			formatPizzaSlice(params);
			break;
		case ROW_STYLE_TOOPING:
			formatTopping(params);
			break;
		case ROW_STYLE_CHOICE:
			formatChoice(params);
			break;
		case ROW_STYLE_SETITEM:
			formatSetItem(params);
			break;
		case ROW_STYLE_AMOUNT:
		case ROW_STYLE_AMOUNT_BOLD:
			formatAmount(style == ROW_STYLE_AMOUNT_BOLD, params);
			break;
		case ROW_STYLE_DISCOUNT:
			formatDiscount(params);
			break;
		case ROW_STYLE_MENUGROUP:
			formatMenuGroup(params);
			break;
		case ROW_STYLE_CHOICESET:
			formatChoiceSet(params);
			break;
		}
	}
	
	/**
	 * Returns false at the first row printRow rejects, and the rows after it are not sent.
	 */
	public boolean print(int style, String... params) {
		boolean ret = true;
		format(style, params);
		for (int i = 0; i < mRows.size(); i ++) {
			if (!printRow(mRows.get(i))) {
				ret = false;
				break;
			}
		}
		return ret;
	}
	
	public boolean printDirect(String content, int alignment, int size, boolean bold, boolean underline, boolean italic) {
		return printRow(new CRow(content, alignment, size, bold, underline, italic));
	}
	
	public boolean printNullRow() {
		return printRow(new CRow("", ALIGNMENT_LEFT, 0, false, false, false));
	}
	
	public String getPrinterStatusDesc(int errorCode) {
		String s;
		switch(errorCode) {
		case STATUS_NORMAL:
			s = "Printer is ready.";
			break;
		case STATUS_NOT_READY:
			s = "Printer is not ready.";
			break;
		case STATUS_BUSY:
			s = "Printer is busy.";
			break;
		case STATUS_COVER_OPEN:
			s = "Printer Cover is open.";
			break;
		case STATUS_PAPER_EMPTY:
			s = "Printer Status is no paper.";
			break;
		case STATUS_POWEROFF:
			s = "Printer is power off.";
			break;
		default:
			s = "Printer is not ready.";
			break;
		}
		return s;
	}
	
	public int getLines() {
		return mLines;
	}
}
