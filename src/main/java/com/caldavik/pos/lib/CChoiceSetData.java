/*
 * Holds one choice set read from the database: its name, its mask, the active choices it contains
 * and where those choices sit as buttons. The static loadFromDB reads every set in SetId order.
 * For each set it fills the choice list first and then the coordinates, which are split by style
 * into two CCoordList objects: one for menu style and one for every other style. Choices are
 * resolved by id through MercuryPOSApp.findDataById against MercuryPOSApp.appChoices. When loading
 * ends, MercuryPOSApp.appCustomChoiceSet is non-null.
 */
package com.caldavik.pos.lib;

import java.util.ArrayList;
import java.util.List;

//==================================================================
//CChoiceSetData class definition
//==================================================================
public class CChoiceSetData extends CBaseData {
	/**
	 * Shared by a database row and the set generated in createCustomChoiceSet, so either can act
	 * as the custom set.
	 */
	private static final int CUSTOM_ID = 9000000;
	private List<CBaseData> mChoices = new ArrayList<CBaseData>();
	/**
	 * Index 0 holds menu-style coordinates and index 1 holds all other styles; getCoordList is the
	 * only place that picks between them.
	 */
	private CCoordList[] mCoords = new CCoordList[2];
	private int mMask;
	
	//bit 0x02 of the mask marks a special button
	public boolean isSpecialButton() {
		return (mMask & 0x02) > 0;
	}
	
	/**
	 * Both lists are created here, so getCoordList and the getters never see a null slot.
	 */
	public CChoiceSetData() {
		for (int i = 0; i < mCoords.length; i++) {
			mCoords[i] = new CCoordList();
		}
	}
	
	public int getMaxCol(int style) {
		return getCoordList(style).MaxCol();
	}
	
	/**
	 * The value is an absolute row (page times rows per page plus row), not the row within one
	 * page.
	 */
	public int getMaxRow(int style) {
		return getCoordList(style).MaxRow();
	}
	
	public List<CBaseData> choices() {
		return mChoices;
	}
	
	/**
	 * The row is absolute, as in getMaxRow; the result is null when no coordinate matches both row
	 * and column.
	 */
	public CCoordData coord(int style, int row, int col) {
		return getCoordList(style).coord(row, col);
	}
	
	//get the coordinate list base on the style
	private CCoordList getCoordList(int style) {
		CCoordList list;
		// Only bits 0xFF00 decide the list: style 0x0001 masks to 0 and goes to index 0, while
		// 0x0201 masks to 0x0200 and goes to index 1.
		switch (style & 0xFF00) {
		case CCoordData.STYLE_TYPE_MENU:
			list = mCoords[0];
			break;
		default:
			list = mCoords[1];
		}
		return list;
	}
	
	//load all mapping choices from database
	private boolean loadChoices(SKDBCtrl dbCtrl) {
		boolean ret = false;
        
		// The list is cleared before the query, so an exception part way through leaves only the
		// rows read so far.
		mChoices.clear();
		try {
			// Only choices whose posChoice row has ActiveFlag = 1 are kept.
			String sql = String.format("select CId from posChoiceSetList where SetId = %d and CId in (select CId from posChoice where ActiveFlag = 1) ", mId);
			SKRecordset datas = dbCtrl.openQuest(sql);
			try {
			while (datas.next()) {
				int cid = datas.getInt("CId");
				//look up the choice in the whole choices set
				mChoices.add(MercuryPOSApp.findDataById(MercuryPOSApp.appChoices, cid));
			}
			} finally {
				datas.close();
			}
			
			ret = true;
		} catch (Exception e) {
        	CLogMgmt.writeError(2, getClass().getSimpleName(), new Exception(e.getMessage()));			
		}
		
		return ret;
	}

	//load all coordinates from database
	private boolean loadCoords(SKDBCtrl dbCtrl) {
		boolean ret = false;
        
		for (int i = 0; i < mCoords.length; i++) {
			mCoords[i].clear();
		}
		
		try {
			String sql = String.format("select a.CId as CId, b.Style as Style, b.page as Page, b.Col as Col, b.Row as Row, b.Color as Color, b.FontColor as FontColor " +
										"from posChoiceSetList a inner join posChoiceSetCoord b on a.CSId = b.CSId " +
										"where a.SetId = %d order by a.CId", mId);
			SKRecordset datas = dbCtrl.openQuest(sql);
			try {
			while (datas.next()) {
				int style = datas.getInt("Style");
				int choiceId = datas.getInt("CId");
				
				// Each row goes to the list chosen by its own Style, and add widens that list's
				// max column and row.
				CCoordList coords = getCoordList(style);
				CCoordData coord = new CCoordData(CCoordData.COORD_TYPE_CHOICE);
				coord.Style = style;
				coord.Data = (CChoiceData) MercuryPOSApp.findDataById(MercuryPOSApp.appChoices, choiceId);
				coord.Page = datas.getInt("Page");
				coord.Col = datas.getInt("Col");
				coord.Row = datas.getInt("Row");
				coord.Color = datas.getInt("Color");
				coord.setFontColor(datas.getInt("FontColor"));
				
				coords.add(coord);
			}
			} finally {
				datas.close();
			}
			
			ret = true;
		} catch (Exception e) {
        	CLogMgmt.writeError(2, getClass().getSimpleName(), new Exception(e.getMessage()));			
		}
		
		return ret;
	}
	
	private static void createCustomChoiceSet() {
		if (MercuryPOSApp.appCustomChoiceSet == null) {
			MercuryPOSApp.appCustomChoiceSet = new CChoiceSetData();
			MercuryPOSApp.appCustomChoiceSet.mId = CUSTOM_ID;
			MercuryPOSApp.appCustomChoiceSet.mName = "Custom";
			MercuryPOSApp.appChoiceSets.add(MercuryPOSApp.appCustomChoiceSet);
		}
	}
	
	//Load all choice set data from database and put them into the list (list), then
	//make sure the custom choice set exists.
	public static boolean loadFromDB(SKDBCtrl dbCtrl, List<CBaseData> list) {
		boolean ret = false;
        
		list.clear();
		try {
			String sql = "select * from posChoiceSet order by SetId";
			SKRecordset datas = dbCtrl.openQuest(sql);
			try {
			while(datas.next()) {
				CChoiceSetData data = new CChoiceSetData();
				data.mId = datas.getInt("SetId");
				data.mName = datas.getString("Name");
				data.mMask = datas.getInt("Mask");
				data.mNameRId = datas.getInt("NameRId");
				list.add(data);
				// A row with CUSTOM_ID becomes the custom set only if none is set yet; an existing
				// one is kept.
				if (data.mId == CUSTOM_ID && MercuryPOSApp.appCustomChoiceSet == null) {
					MercuryPOSApp.appCustomChoiceSet = data;
				}
				
				// The boolean results are ignored, so a set whose choices or coordinates fail to
				// load is still listed and loadFromDB can still return true.
				data.loadChoices(dbCtrl);
				data.loadCoords(dbCtrl);
			}
			} finally {
				datas.close();
			}
			
			// A set created here is appended to MercuryPOSApp.appChoiceSets, not to the list
			// argument.
			createCustomChoiceSet();
			
			ret = true;
		} catch (Exception e) {
        	CLogMgmt.writeError(2, "CChoiceSetData", new Exception(e.getMessage()));			
		}
		
		return ret;
	}
}
