/*
 * One posLoyaltyPlanItem row, linking a plan to a loyalty by LoyaltyId with a priority and option
 * bits; getLoyalty finds the loyalty in the application's loaded list each time it is called.
 */
package com.caldavik.pos.lib;

public class CLoyaltyPlanItem extends CBaseData{
	private int mLoyaltyId;
	private int mOption;
	private int mPriority;
		
	public boolean load(SKDBCtrl dbCtrl, SKRecordset datas){
		boolean ret = false;
		try {
			mLoyaltyId = datas.getInt("LoyaltyId");
			mOption = datas.getInt("Option");
			mPriority = datas.getInt("Priority");
			// The id is the loyalty's id, not a row id, so an id search over plan items matches by
			// loyalty.
			mId = mLoyaltyId;
			ret = true;
		} catch (Exception e) {
			CLogMgmt.writeError(2, this.getClass().getSimpleName(), new Exception(e.getMessage()));
		}
	    return ret;
	}
   
	public CLoyaltyData getLoyalty(){ return (CLoyaltyData)MercuryPOSApp.findDataById(MercuryPOSApp.appLoyaltys, mLoyaltyId); }	
	public int getLoyaltyId() { return mLoyaltyId;}

	public int getOption() { return mOption;}
	public int getPriority() { return mPriority;}

	/**
	 * Bit 0 of Option: Option 1 or 3 gives true, 0 or 2 false.
	 */
	public boolean IsCoexist() { return (mOption&0x01)>0; }
}
