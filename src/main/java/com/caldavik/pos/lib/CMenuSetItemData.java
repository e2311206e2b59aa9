/*
 * Holds one member row of a menu sub-set: its sub-set id, the menu it points to, a quantity, a
 * price and an enabled flag. loadFromDB fills it from a recordset the caller has already
 * positioned. The menu object is looked up from MercuryPOSApp.appMenus on the first call to
 * getName or getMenu.
 */
package com.caldavik.pos.lib;

public class CMenuSetItemData extends CBaseData
{
	private int		mSubId;
	private int		mMenuId;
	private CMenuData		mMenu;
	private float		mNumber;
	private double		mPrice;
	private boolean	mEnable;

	public CMenuSetItemData(){
		super();
		
		mSubId		= 0;
		mMenuId		= 0;
		mMenu		= null;
		mNumber		= 0;
		mPrice		= 0;
		mEnable		= false;
	}

	/**
	 * Reads only the current row and does not advance the recordset; State 0 means enabled, and
	 * any other value disables the item.
	 */
	public boolean loadFromDB(SKRecordset datas){
		boolean ret = false;

		try {
			mId			= datas.getInt("Id");
			mSubId		= datas.getInt("SubId");
			mMenuId		= datas.getInt("MenuId");;
			mNumber		= datas.getFloat("Number");
			mEnable		= datas.getInt("State") == 0;
			
			// the Price column exists only in newer database versions
			if (MercuryPOSApp.appPOSSetting.getDBVer() >= 20160524){
				mPrice	= datas.getDouble("Price");
			}
			else{
				mPrice = 0.0;
			}
			ret = true;
		} catch (Exception e) {
			CLogMgmt.writeError(2, getClass().getSimpleName(), new Exception(e.getMessage()));
		}
		return ret;
	}
	
	/**
	 * getName and getMenu fill mMenu and mName in the same way, so either can be called first. If
	 * the lookup fails, mMenu stays null, the lookup runs again on every call, and the name falls
	 * back to the row id as text, for example id 42 gives "42".
	 */
	public String getName(){
		if (mMenu == null)
		{
			mMenu = (CMenuData)MercuryPOSApp.findDataById(MercuryPOSApp.appMenus, mMenuId);
			mName		= mMenu == null ? String.valueOf(mId) : mMenu.getName();
		}
		return mName;
	}

	public CMenuData getMenu(){
		if (mMenu == null)
		{
			mMenu = (CMenuData)MercuryPOSApp.findDataById(MercuryPOSApp.appMenus, mMenuId);
			mName		= mMenu == null ? String.valueOf(mId) : mMenu.getName();
		}
		return mMenu;
	}

	public int getSubId(){
		return mSubId;
	}

	public float getNumber(){
		return mNumber;
	}

	public double getPrice(){
		return mPrice;
	}

	public boolean isEnable(){
		return mEnable;
	}
}
