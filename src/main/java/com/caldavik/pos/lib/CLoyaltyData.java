/*
 * Holds one row of the posLoyalty table: its style, reward type, reward item and value, copied by
 * load from an open recordset row. refresh re-reads the row with a given Id into this object, and
 * loadFromDB rebuilds a list with one object per row in Id order. Both close their recordset in a
 * finally block and report a failure by logging it and returning false. The tag field is never
 * read from the database; only setMyTag changes it.
 */
package com.caldavik.pos.lib;

import java.util.List;

public class CLoyaltyData extends CBaseData{
	/**
	 * Named values for getStyle; load stores whatever integer the Style column holds without
	 * checking it against these.
	 */
	public static final int Style_Reward = 0;
	public static final int Style_Birthday = 1;
	public static final int Style_FreqDiscount = 2;
	public static final int Style_Coupon = 3;

	/**
	 * Named values for getRewardType, likewise not checked when the column is read.
	 */
	public static final int Reward_NonInventory = 0;
	public static final int Reward_Inventory = 1;
	public static final int Reward_GiftCard = 2;
	public static final int Reward_Voucher = 3;

	private int mStyle;
	private int mOption;
	private int mWindows;
	private int mRewardType;
	private int mChildFree;
	private int mItemId;
	private int mItemSize;
	private String mItemName;
	private int mTaxOption;
	private int mQty;
	private double mRewardValue;
		
	// Ref
	private int mMyTag;
	
	/**
	 * Reads the columns by name in this order; if one read throws, the fields assigned before it
	 * keep their new values, the rest keep their old ones, and false is returned.
	 */
	public boolean load(SKDBCtrl dbCtrl, SKRecordset datas){
		boolean ret = false;
		try {
			mId = datas.getInt("Id");
			mName = datas.getString("Caption");
			mStyle = datas.getInt("Style");
			mOption = datas.getInt("Option");
			mWindows = datas.getInt("Windows");
			mRewardType = datas.getInt("RewardType");
			mChildFree = datas.getInt("ChildFree");
			mItemId = datas.getInt("ItemId");
			mItemSize = datas.getInt("ItemSize");
			mItemName = datas.getString("ItemName");
			mTaxOption = datas.getInt("TaxOption");
			mQty = datas.getInt("Qty");
			mRewardValue = datas.getDouble("RewardValue");
			ret = true;
		} catch (Exception e) {
			CLogMgmt.writeError(2, this.getClass().getSimpleName(), new Exception(e.getMessage()));
		}
	    return ret;
	}
	
	public boolean refresh(SKDBCtrl dbCtrl, int id){
		boolean ret = false;
		try {
			String sql = String.format("select * from posLoyalty where Id = %d", id);
			SKRecordset datas = dbCtrl.openQuest(sql);
			try {
				// If no row has this Id the fields stay unchanged and the method still returns
				// true, and load's own result is not checked.
				if(datas.next()) load(dbCtrl, datas);
			} finally {
				datas.close();
			}
			ret = true;
		} catch (Exception e) {
			CLogMgmt.writeError(2, this.getClass().getSimpleName(), new Exception(e.getMessage()));
		}
	    return ret;		
	}
	
	public static boolean loadFromDB(SKDBCtrl dbCtrl, List<CBaseData> list){
		boolean ret = false;
		// Cleared before the query runs, so after a failed query the caller holds an empty or
		// partly filled list and gets false.
		list.clear();
		try {
			SKRecordset datas = dbCtrl.openQuest("select * from posLoyalty order by Id");
			try {
				while(datas.next()){
					CLoyaltyData data = new CLoyaltyData();
					// The object is added even if load returns false, carrying whatever fields
					// were read before the failure.
					data.load(dbCtrl, datas);
					list.add(data);
				}
			} finally {
				datas.close();
			}
			ret = true;
		} catch (Exception e) {
			CLogMgmt.writeError(2, "CLoyaltyData.loadFromDB", new Exception(e.getMessage()));
		}
	    return ret;			
	}
	
	public int getStyle() { return mStyle;}
	public int getOption() { return mOption; }
	public int getWindows() { return mWindows; }
	public int getRewardType() { return mRewardType;}
	public int getChildFree() { return mChildFree; }
	public int getItemId() { return mItemId; }
	public int getItemSize() { return mItemSize; }
	public String getItemName() { return mItemName; }
	public int getTaxOption() { return mTaxOption; }
	public int getQty() { return mQty; }
	public double getRewardValue() { return mRewardValue; }
	
	// for Ref
	public int getMyTag() { return mMyTag; }
	/**
	 * Set only by callers; nothing here reads or persists it.
	 */
	public void setMyTag(int tag) { mMyTag = tag;}
}
