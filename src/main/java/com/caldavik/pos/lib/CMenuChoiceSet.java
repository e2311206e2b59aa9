/*
 * Holds a menu item's settings for one choice set in five CParam slots indexed by location. The
 * constructor fills each slot with defaults and takes the set's name from the app-wide choice-set
 * list. loadFromDB enables the slots that have posMenuChoice rows, and getParams reads them back.
 */
package com.caldavik.pos.lib;

public class CMenuChoiceSet extends CBaseData{
	public final static int CHARGE_PRICE = 0;
	public final static int CHARGE_AMOUNT = 1;
	public final static int CHARGE_PERCENT = 2;
	
	public final static int STYLE_INVALID = 0;
	public final static int STYLE_OPTION = 1;
	public final static int STYLE_PROMPT = 2;
	public final static int STYLE_REQUIRED = 3;
	public final static int STYLE_SHOWING = 4;
	
	public class CParam {
		public boolean Enabled = false;
		public int Style = STYLE_INVALID;
		public int ChargeType = CHARGE_PRICE;
		public double Charge = 0;
		public boolean IsMultiple = false;
		public boolean IsExchangeable=false;
		public int MaxCount = 255;
		
		public boolean isRequired() {
			return Style == STYLE_REQUIRED;
		}
	}
	
	private int mSetId;
	private CMenuData mParent;
	private CChoiceSetData mChoiceSet;
	/**
	 * Slots cover locations 0 to 4, and initParams fills every slot before any other step so none
	 * is null.
	 */
	private CParam[] mParams = new CParam[5];
	
	public CMenuChoiceSet(CMenuData parent, int setId) {
		initParams();
		mParent = parent;
		mSetId = setId;
		mId = setId;
		getChoiceSet();
	}
	
	private void initParams() {
		for(int i=0;i<5;i++) {
			mParams[i] = new CParam();
			
			mParams[i].Enabled = false;
			mParams[i].Style = STYLE_INVALID;
			mParams[i].ChargeType = CHARGE_PRICE;
			mParams[i].Charge = 0.0;
			mParams[i].IsExchangeable = false;
			mParams[i].IsMultiple = false;
			mParams[i].MaxCount = 255;
		}
	}
	
	public boolean loadFromDB(SKDBCtrl dbCtrl) {
		boolean ret = false;
		
		try {
			String strExpr = String.format("select * from posMenuChoice where MenuId = %d and SetId = %d", mParent.mId, mSetId);
			SKRecordset datas = dbCtrl.openQuest(strExpr);
			try {
			while(datas.next()) {
				// Location is the slot index as read; a value outside 0 to 4 throws, which is
				// logged, and false is returned while rows applied before it stay applied.
				int location = datas.getInt("Location");

				mParams[location].Enabled = true;
				mParams[location].Style = datas.getInt("Style");
				mParams[location].ChargeType = datas.getInt("ChargeType");
				mParams[location].Charge = datas.getDouble("Charge");
				mParams[location].MaxCount = datas.getInt("MaxCount");
				mParams[location].Enabled = true;
				// Bit 0 sets IsMultiple and bit 1 sets IsExchangeable, so a Mask of 3 sets both
				// and 2 sets only IsExchangeable.
				int mask = datas.getInt("Mask");
				mParams[location].IsMultiple = ((mask & 0x1) > 0);
				mParams[location].IsExchangeable = ((mask & 0x02) > 0);
			}
			} finally {
				datas.close();
			}
			ret = true;
		}catch(Exception e) {
			CLogMgmt.writeError(2, getClass().getSimpleName(), new Exception(e.getMessage()));
		}
		return ret;
	}
	
	public CChoiceSetData getChoiceSet() {
		mChoiceSet =  (CChoiceSetData)MercuryPOSApp.findDataById(MercuryPOSApp.appChoiceSets, mSetId);
		if (mChoiceSet != null)
			mName = mChoiceSet.mName;
		
		return mChoiceSet;
	}

	public CParam getParams(int location) {
		// Out-of-range or disabled locations fall back to slot 0, so location 7 and an unloaded
		// location 3 both return mParams[0], which may itself be a disabled default.
		if (location < 0 || location > 4) {
			return mParams[0];
		}else {
			CParam param = mParams[location];
			if (!param.Enabled) {
				return mParams[0];
			}
			return param;
		}
	}
	
	public int getSetId() {
		return mSetId;
	}
	
	
}
