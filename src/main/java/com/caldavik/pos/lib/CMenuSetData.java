/*
 * Loads menu sub-sets from POSMenuSubSet and, for each one, its member rows from
 * POSMenuSubSetList. The static loadFromDB fills the caller's list in SubID order. It sets each
 * set's id, name and style before calling loadSubList, because loadSubList queries by mId.
 * validCount turns the style into how many items may be picked.
 */
package com.caldavik.pos.lib;

import java.util.ArrayList;
import java.util.List;

public class CMenuSetData extends CBaseData
{
	public static final int STYLE_SELECT_1 		= 0;
	public static final int STYLE_SELECT_MORE 	= 1;	
	public static final int STYLE_SELECT_2 		= 2;
	public static final int STYLE_SELECT_3 		= 3;
	
	private int					mStyle = 0;
	private List<CBaseData>		mItems = new ArrayList<CBaseData>();

	/**
	 * Clears, then loads the rows whose SubId equals this set's id, ordered by MenuId. On
	 * exception it logs and returns false, and keeps any rows added before the failure.
	 */
	private boolean loadSubList(SKDBCtrl SQLCtrl){
		boolean ret = false;
		mItems.clear();
		
		try {
			String sql = String.format("select * from POSMenuSubSetList where SubId = %d order by MenuId", mId);
			SKRecordset datas = SQLCtrl.openQuest(sql);
			try {
	
			while (datas.next())
			{
				CMenuSetItemData data = new CMenuSetItemData();
				data.loadFromDB(datas);
				mItems.add(data);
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

	/**
	 * The list is cleared first, so after a failure the caller holds only the sets read so far.
	 * The result of each set's loadSubList is not checked.
	 */
	static public boolean loadFromDB(SKDBCtrl SQLCtrl, List<CBaseData> list){
		boolean ret = false;
		list.clear();
	
		try {
			SKRecordset datas = SQLCtrl.openQuest("select * from POSMenuSubSet order by SubID");
			try {
	
			while (datas.next())
			{
				CMenuSetData data = new CMenuSetData();
				data.mId 		  = datas.getInt("SubID");
				data.mName 		  = datas.getString("SubName");
				data.mStyle		  = datas.getInt("Style");
				data.loadSubList(SQLCtrl);
	
				list.add(data);
			}
			
			} finally {
				datas.close();
			}
			ret = true;
		} catch (Exception e) {
			CLogMgmt.writeError(2, "CMenuSetData", new Exception(e.getMessage()));
		}
		return ret;
	}

	public int getStyle(){
		return mStyle;
	}
	
	/**
	 * Style 0 gives 1, style 2 gives 2, style 3 gives 3, and STYLE_SELECT_MORE (1) gives 0xFF,
	 * which is 255. Any other style keeps the default of 1.
	 */
	public int validCount(){
		int num = 1;
		
		switch (mStyle)
		{
		case STYLE_SELECT_1:
			num = 1;
			break;
		case STYLE_SELECT_2:
			num = 2;
			break;
		case STYLE_SELECT_3:
			num = 3;
			break;
		case STYLE_SELECT_MORE:
			num = 0xFF;
			break;
		}
		return num;
	}

	/**
	 * Returns the live list, so any changes a caller makes affect this set.
	 */
	public List<CBaseData> getItems(){
		return mItems;
	}
}
