/*
 * Describes where one menu or choice button sits and how it looks: its page, row, column, colour
 * index, font colour and style, plus the data object it shows. The type fixed at construction
 * selects the icon table and the number of rows per page.
 */
package com.caldavik.pos.lib;

//==================================================================
//Coordinate format
//==================================================================
public class CCoordData extends CBaseData {
	public static final int COORD_TYPE_MENU = 0;
	public static final int COORD_TYPE_CHOICE = 1;

	public static final int STYLE_TYPE_MENU = 0x0000;
	/**
	 * Style bits are tested by masking; CChoiceSetData looks only at bits 0xFF00 when it picks a
	 * coordinate list.
	 */
	public static final int STYLE_TYPE_MIX = 0x10000;
	
	//button styles
	public static final int STYLE_BUTTON_NORMAL = 0x0000;
	public static final int STYLE_BUTTON_SMALL = 0x0001;

	//frame styles
	public static final int STYLE_FRAME_NORMAL = 0x0000;
	public static final int STYLE_FRAME_HIDEORDER = 0x0100;
	public static final int STYLE_FRAME_QSR = 0x0200;
	public static final int STYLE_FRAME_QSR_HIDE = 0x0300;
	
	public int Style = STYLE_TYPE_MENU | STYLE_BUTTON_NORMAL;
	public CBaseData Data = null;
	public int Page = 0;
	public int Col = 0;
	public int Row = 0;
	public int Color = 0;
	public int SetId;
	private int mFontColor = 0;
	private int mType;
	
	public CCoordData(int type) {
		mType = type;
	}
	
	@Override
	public String getName() {
		// With data attached, the button shows the name of that data.
		return Data != null ? Data.getName() : super.getName();
	}
	
	/**
	 * Color indexes this table or mChoiceIcons, both with 19 entries, so Icon needs Color from 0
	 * to 18.
	 */
	private int mMenuIcons[] = {
			R.drawable.menu_00,
			R.drawable.menu_01,
			R.drawable.menu_02,
			R.drawable.menu_03,
			R.drawable.menu_04,
			R.drawable.menu_05,
			R.drawable.menu_06,
			R.drawable.menu_07,
			R.drawable.menu_08,
			R.drawable.menu_09,
			R.drawable.menu_10,
			R.drawable.menu_11,
			R.drawable.menu_12,
			R.drawable.menu_13,
			R.drawable.menu_14,
			R.drawable.menu_15,
			R.drawable.menu_16,
			R.drawable.menu_17,
			R.drawable.menu_18
	};

	private int mChoiceIcons[] = {
			R.drawable.choice_00,
			R.drawable.choice_01,
			R.drawable.choice_02,
			R.drawable.choice_03,
			R.drawable.choice_04,
			R.drawable.choice_05,
			R.drawable.choice_06,
			R.drawable.choice_07,
			R.drawable.choice_08,
			R.drawable.choice_09,
			R.drawable.choice_10,
			R.drawable.choice_11,
			R.drawable.choice_12,
			R.drawable.choice_13,
			R.drawable.choice_14,
			R.drawable.choice_15,
			R.drawable.choice_16,
			R.drawable.choice_17,
			R.drawable.choice_18
	};
		
	public int Icon() {
		return mType == COORD_TYPE_MENU ? mMenuIcons[Color] : mChoiceIcons[Color];
	}
	
	//the stored color keeps its RGB bytes in reversed order
	public void setFontColor(int color) {
		if (color == 0) {
			// Zero maps to opaque black.
			mFontColor = 0xFF000000;
		} else {
			// A nonzero alpha byte is kept; a zero alpha becomes fully opaque.
			int c = color & 0xFF000000;
			if (c == 0) {
				c = 0xFF000000;
			}
			// Shift binds before OR: for 0x00112233 the low bytes reverse to 0x33221100, shift to
			// 0x00332211, and the result is 0xFF332211.
			mFontColor = c | Integer.reverseBytes(color & 0x00FFFFFF) >>> 8;
		}
	}
	
	public int FontColor() {
		return mFontColor;
	}
	
	public int AbsoluteRow() {
		// Menu pages hold 9 rows and other pages 10, so page 2 row 3 gives 21 for a menu and 23
		// for a choice.
		if (mType == COORD_TYPE_MENU) {
			return Page * 9 + Row;
		} else {
			return Page * 10 + Row;
		}
	}
}
