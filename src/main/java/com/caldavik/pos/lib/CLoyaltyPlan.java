/*
 * Loads loyalty plans from posLoyaltyPlan together with each plan's items from posLoyaltyPlanItem,
 * so loading one plan issues one more query for its items. loadFromDB clears the given list and
 * adds one plan per row in Id order, each with its own item list in Priority order.
 */
package com.caldavik.pos.lib;

import java.util.ArrayList;
import java.util.List;

public class CLoyaltyPlan extends CBaseData{
	private List<CLoyaltyPlanItem> mItems = new ArrayList<CLoyaltyPlanItem>();
	private int mOption;
	
	private boolean loadItems(SKDBCtrl dbCtrl){
		boolean ret = false;
		mItems.clear();
		try {
			// Uses mId, so it must run after load has set the Id; items come back sorted by
			// ascending Priority.
			SKRecordset datas = dbCtrl.openQuest(String.format("Select * from posLoyaltyPlanItem where PlanId = %d order by Priority", mId));
			while(datas.next()){
				CLoyaltyPlanItem data = new CLoyaltyPlanItem();
				data.load(dbCtrl, datas);
				mItems.add(data);
			}
			datas.close();
			ret = true;
		} catch (Exception e) {
			CLogMgmt.writeError(2, this.getClass().getSimpleName(), new Exception(e.getMessage()));
		}
	    return ret;		
	}
	
	public boolean load(SKDBCtrl dbCtrl, SKRecordset datas) {
		boolean ret = false;
		try {
			mId = datas.getInt("Id");
			mName = datas.getString("Caption");
			mOption = datas.getInt("Option");
			// The result of loadItems is ignored, so a failed item query still leaves this plan
			// loaded with an empty or partial item list.
			loadItems(dbCtrl);
			ret = true;
		} catch (Exception e) {
			CLogMgmt.writeError(2, this.getClass().getSimpleName(), new Exception(e.getMessage()));
		}
	    return ret;		
	}
	
	public static boolean loadFromDB(SKDBCtrl dbCtrl, List<CBaseData> list){
		boolean ret = false;
		list.clear();
		try {
			SKRecordset datas = dbCtrl.openQuest("select * from posLoyaltyPlan order by Id");
			while(datas.next()){
				CLoyaltyPlan data = new CLoyaltyPlan();
				data.load(dbCtrl, datas);
				list.add(data);
			}
			datas.close();
			ret = true;
		} catch (Exception e) {
			CLogMgmt.writeError(2, "CLoyaltyPlan.loadFromDB", new Exception(e.getMessage()));
		}
	    return ret;			
	}
	public List<CLoyaltyPlanItem> getItems(){ return mItems;}
	public int getOption() { return mOption; }
	/**
	 * Tests bit 0 of Option: Option 3 gives true, Option 2 gives false.
	 */
	public boolean isAccumulated(){ return (mOption&1)>0; }
}
