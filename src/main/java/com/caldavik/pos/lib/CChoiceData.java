/*
 * Holds a menu choice read from posChoice, together with schedule-dependent price rules read from
 * posChoicePrice. loadFromDB fills a list with the active choices and loads each one's prices.
 * getPrice walks those rules in Priority order and applies the first one whose schedule matches
 * the location and time. Price rules find their schedules in MercuryPOSApp.appSchedules, so
 * schedules must be loaded first. A choice counts as custom when its id is CUSTOM_ID or above, or
 * when craeteCustomChoice creates it at runtime and adds it to MercuryPOSApp.appChoices.
 */
package com.caldavik.pos.lib;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class CChoiceData extends CBaseData {
	public static final int CUSTOM_ID = 9000000;
	
	private boolean mEnabled = true;
	private int mMask = 0;
	private boolean mCustom = false;
	
	private ArrayList<CPriceData> mPrices = new ArrayList<CPriceData>();
	
	 
	/**
	 * One price rule: mPrice is an amount in FIX mode, a percentage in PERCENT mode, and 0 in FREE
	 * or any unknown mode.
	 */
	private class CPriceData {
		private final static int PRICE_MODE_FREE = 0;
		private final static int PRICE_MODE_FIX = 1;
		private final static int PRICE_MODE_PERCENT = 2;
		
		private CScheduleData mSchedule = null;
		private double mPrice = 0.0;
		private int mPriceMode = 0;
	}
	
	public int SetIdofCoord;

	/**
	 * Each row's SchId is matched by a linear search of appSchedules; a row that matches no
	 * schedule is dropped, and the others keep their Priority order.
	 */
	private boolean loadPrices(SKDBCtrl dbCtrl) {
        boolean ret = false;
        mPrices.clear();
        try {
            String sql = String.format("select * from posChoicePrice where ChoiceId = %d order by Priority", mId);
             SKRecordset datas = dbCtrl.openQuest(sql);
             try {
             while (datas.next()){
                 int SchId = datas.getInt("SchId");
                 CScheduleData schedule = null;
                 Iterator<CBaseData> iter = MercuryPOSApp.appSchedules.iterator();
                 while(iter.hasNext()) {
                     schedule = (CScheduleData)iter.next();
                     if (schedule.mId == SchId) {
                         CPriceData price = new CPriceData();
                         price.mPriceMode = datas.getInt("PriceModifier");
                         price.mSchedule = schedule;
                         // A PriceModifier other than 1 or 2 stores a price of 0.
                         switch (price.mPriceMode) {
                         case CPriceData.PRICE_MODE_FIX:
                             price.mPrice = datas.getDouble("FixAmount");
                             break;
                         case CPriceData.PRICE_MODE_PERCENT:
                             price.mPrice = datas.getDouble("Percentage");
                         break;
                         default:
                             price.mPrice = 0;
                         break;
                         }
                         mPrices.add(price);
                         break;
                     }
                 }
             }
             } finally {
                 datas.close();
             }
             ret = true;
        } catch ( Exception e ){
            CLogMgmt.writeError(2, getClass().getSimpleName(), new Exception(e.getMessage()));
        }
        return ret;
    }
	   
	/**
	 * Prices are loaded one choice at a time, so there is one price query per active choice.
	 */
	public static boolean loadFromDB(SKDBCtrl dbCtrl,List<CBaseData> list) {
        boolean ret = false;
        list.clear();
        try {
            SKRecordset datas = dbCtrl.openQuest("select * from posChoice where ActiveFlag <> 0 order by Name");
             try {
             while (datas.next()){
                 CChoiceData data = new CChoiceData();
                 data.load(datas);
                 list.add(data);
                 data.loadPrices(dbCtrl);
             }
             } finally {
                 datas.close();
             }
             ret = true;
        } catch ( Exception e ){
            CLogMgmt.writeError(2, "CChoiceData", new Exception(e.getMessage()));
        }
        return ret;
    }
	
	/**
	 * If the id already exists, that choice is renamed in place and its custom flag is left as it
	 * was; otherwise a new custom choice is appended. Repeated calls with the same id therefore
	 * return the same object.
	 */
	public static CChoiceData craeteCustomChoice(int id, String name) {
		CChoiceData choice = null;
		Iterator<CBaseData> iter = MercuryPOSApp.appChoices.iterator();
		while(iter.hasNext()) {
			CChoiceData data = (CChoiceData)iter.next();
			if (data.mId == id) {
				choice = data;
				choice.mName = name;
				break;
			}
		}
		if (choice == null) {
			choice = new CChoiceData();
			choice.mId = id;
			choice.mName = name;
			choice.mCustom = true;
			MercuryPOSApp.appChoices.add(choice);
		}
		return choice;
	}
	
	/**
	 * The result is not added to appChoices and has no prices loaded, so its getPrice returns 0.0;
	 * if no row matches, only mId is set.
	 */
	public static CChoiceData refreshCustomChoice(SKDBCtrl dbCtrl, int id) {
		CChoiceData ret = new CChoiceData();
		ret.mId = id;
		ret.refresh(dbCtrl);
		return ret;
	}
	
	/**
	 * Does not touch prices, and recomputes mCustom from the id, so it overwrites any value set
	 * through setCustom.
	 */
	public void load(SKRecordset datas) throws Exception {
		mId = datas.getInt("CId");
		mNameRId = datas.getInt("NameRId");	
		mName = datas.getString("Name");
		mEnabled = datas.getInt("ActiveFlag") != 0;
		mMask = datas.getInt("Mask");
		mCustom = mId >= CUSTOM_ID;
	}

	public void refresh(SKDBCtrl dbCtrl) {
		try {
			SKRecordset datas = dbCtrl.openQuest(String.format("select * from posChoice where CId = %d", mId));
			 try {
			 if (datas.next()) {
				 load(datas);
			 }
			 } finally {
				 datas.close();
			 }
		} catch ( Exception e ){
			CLogMgmt.writeError(2, "CChoiceData.refresh",new Exception(e.getMessage()));
		}
	}

	
	/**
	 * The first matching rule wins and the loop stops there; for example, a PERCENT rule of 10
	 * with a menuPrice of 12.50 gives 1.25. If no rule matches, the result is 0.0. Every rule has
	 * a schedule, because loadPrices adds only matched rows.
	 */
	public double getPrice(int location, Date time, double menuPrice) {
        double ret = 0.0;
        Iterator<CPriceData> iter = mPrices.iterator();
        while(iter.hasNext()) {
           CPriceData price = iter.next();
           if (price.mSchedule.isLocationValid(location) && price.mSchedule.isTimeValid(time)) {
               switch(price.mPriceMode) {
               case CPriceData.PRICE_MODE_FIX:
                   ret = price.mPrice;
               break;
               case CPriceData.PRICE_MODE_PERCENT:
                   ret = menuPrice * price.mPrice / 100.0;
               break;
               default:
                   ret = 0.0;
               break;
               }
               break;
           }
        }
        return ret;
    }
	
	public boolean isEnabled() {
		return mEnabled;
	}
	
	public int getMask() {
		return mMask;
	}

	/**
	 * True when neither the crust bit nor the topping bit is set; bit 4 is ignored, so a mask of 4
	 * is normal and also requires a quantity.
	 */
	public boolean isNormal() {
		return (mMask & 0x0003) == 0;
	}
	
	public boolean isPizzaCrust() {
		return (mMask & 0x0001) == 1;
	}

	public boolean isPizzaTopping() {
		return (mMask & 0x0002) == 2;
	}
	
	public boolean isRequireQuantity() {
		return (mMask & 0x0004) == 4;
	}

	public void setCustom(boolean custom) {
		mCustom = custom;
	}

	public boolean isCustom() {
		return mCustom;
	}
}
