/*
 * Holds one discount or surcharge rule for the point-of-sale app and decides where and when it
 * applies. loadFromDB builds every rule from a joined discount query. For each rule it then fills
 * the excluded menu items, matched menu groups and matched choice sets by resolving ids against
 * the app's already loaded global lists. Callers read settings through getters, test flag bits in
 * mMask, match order items and ids against the linked lists, and gate use by location and by date,
 * weekday and time of day.
 */
package com.caldavik.pos.lib;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * A new instance starts as an enabled menu-level discount with no discount style and every weekday
 * bit set.
 */
public class CDiscountData extends CBaseData {
	public static final int TYPE_DISCOUNT = 0x01;
	public static final int TYPE_SURCHARGE = 0x02;
	/**
	 * Values of mStyle, read from the ApplyTo column.
	 */
	public static final int STYLE_ORDER = 0x01;
	public static final int STYLE_MENU = 0x02;
	public static final int STYLE_VIPCARD = 0x03;
	/**
	 * Values of mDisStyle, read from the Style column; getHint maps each one to its display text.
	 */
	public static final int STYLE_DIS_NONE = 0x00;
	public static final int STYLE_DIS_AMOUNT = 0x01;
	public static final int STYLE_DIS_PERCENT = 0x02;
	public static final int STYLE_DIS_FIX_PRICE = 0x03;
	public static final int STYLE_DIS_CHOICE = 0x04;
	public static final int STYLE_DIS_B1G1 = 0x05;
	public static final int STYLE_DIS_2ITEM1PRICE = 0x06;
	public static final int STYLE_DIS_FIX_AMOUNT = 0x07;
	public static final int STYLE_DIS_EXCEED_PRICE = 0x08;
	public static final int STYLE_DIS_FREE_DELIVERY = 0x09;
	public static final int STYLE_DIS_FREE_MENU = 0x0A;
	public static final int STYLE_DIS_INPUT_AMOUNT = 0x0B;
	/**
	 * Values of mLimitType (MinType column), saying whether mLimitValue is a minimum amount or a
	 * minimum quantity.
	 */
	public static final int LIMIT_AMOUNT = 0x01;
	public static final int LIMIT_QTY = 0x02;

	private int mType = 0x01;
	private int mStyle = 0x02;
	private int mDisStyle = 0x00;
	private int mLocation = 0;
	private int mMask = 0;
	private boolean mEnabled = true;
	/**
	 * Holds a money amount or a percentage depending on mDisStyle, as getHint formats it.
	 */
	private double mCharge = 0.0f;
	private int mLimitType = 0;
	private double mLimitValue = 0.0f;
	private int mRightId = 1;
	private int mPersons;
	/**
	 * Weekday bitmask used by isTimeValid, from Sunday at 0x01 to Saturday at 0x40; the default
	 * also sets 0x80, which that check never reads.
	 */
	private int mWeek = 0x000000FF;
	private Date mStartDate;
	private Date mStopDate;
	/**
	 * isTimeValid compares only the time of day against these two bounds.
	 */
	private Date mStartTime;
	private Date mStopTime;
	private boolean mTimesLimited;
	private int mTimesMax;
	private String mNotes;
	/**
	 * Holds objects taken from the app's global lists, so ids not present there are dropped.
	 */
	private List<CMenuData> mExcludeMenuItems = new ArrayList<CMenuData>();
	private List<CMenuGroupData> mMatchMenuGroups = new ArrayList<CMenuGroupData>();
	private List<CChoiceSetData> mMatchChoiceSets = new ArrayList<CChoiceSetData>();

	public CDiscountData() {
		super();
	}

	/**
	 * Replaces the contents of list with one rule per discount row, ordered by id; the left join
	 * keeps discounts that have no addition row. Returns true only if the whole read finished; on
	 * an exception it logs and returns false, leaving any rules added before the failure in list.
	 */
	public static boolean loadFromDB(SKDBCtrl dbCtrl, List<CBaseData> list) {
		boolean ret = false;
		list.clear();
		try {
			SKRecordset datas = dbCtrl.openQuest("select a.*, b.State, b.CanUsedTimes from posDiscount a left join posDiscountAddition b on a.DiscountId = b.DiscountId order by a.DiscountId");
			while (datas.next()) {
				CDiscountData data = new CDiscountData();
				data.mId = datas.getInt("DiscountId");
				data.mName = datas.getString("Caption");
				data.mType = datas.getInt("Type");
				data.mStyle = datas.getInt("ApplyTo");
				data.mDisStyle = datas.getInt("Style");
				data.mLocation = datas.getInt("LocationMask");
				data.mMask = datas.getInt("Mask");
				data.mEnabled = (datas.getInt("IsHide") == 0);
				data.mCharge = datas.getDouble("Amount");
				data.mLimitType = datas.getInt("MinType");
				data.mLimitValue = datas.getDouble("MinTotal");
				data.mRightId = datas.getInt("RightId");
				data.mPersons = datas.getInt("PersonLimit");
				data.mWeek = datas.getInt("WeekAvailable");
				data.mStartDate = MercuryPOSApp.strToDate(datas.getString("StartDate"), "1970-01-01");
				data.mStopDate = MercuryPOSApp.strToDate(datas.getString("EndDate"), "2050-12-31");
				data.mStartTime = MercuryPOSApp.strToTime(datas.getString("StartTime"));
				data.mStopTime = MercuryPOSApp.strToTime(datas.getString("EndTime"));
				// State equal to 1 turns on the usage cap that CanUsedTimes supplies.
				data.mTimesLimited = (datas.getInt("State") == 1);
				data.mTimesMax = datas.getInt("CanUsedTimes");
				data.mNotes = datas.getString("Notes");
				// These run after mId is set because each query filters on it, and they need the
				// app's menu, group and choice-set lists loaded first, or every lookup finds
				// nothing.
				data.loadExcludeMenuItems(dbCtrl);
				data.loadMatchMenuGroups(dbCtrl);
				data.loadMatchChoiceSets(dbCtrl);
				list.add(data);
			}
			datas.close();
			ret = true;
		} catch (Exception e) {
			CLogMgmt.writeError(
					2,
					"CDiscountData",
					new Exception(e.getMessage()));
		}
		return ret;
	}

	/**
	 * On failure the error is logged and the list keeps only the items read before it.
	 */
	private void loadExcludeMenuItems(SKDBCtrl dbCtrl) {
		mExcludeMenuItems.clear();
		try {
			SKRecordset datas = dbCtrl.openQuest(String.format("select MenuId from posDiscountException where DiscountId = %d",
					mId));
			while (datas.next()) {
				int menuId = datas.getInt("MenuId");
				CMenuData menu = (CMenuData) MercuryPOSApp.findDataById(MercuryPOSApp.appMenus,
						menuId);
				if (menu != null)
					mExcludeMenuItems.add(menu);
			}
			datas.close();
		} catch (Exception e) {
			CLogMgmt.writeError(
					2,
					getClass().getSimpleName(),
					new Exception(e.getMessage()));
		}
	}

	/**
	 * Resolves each MatchGroupId of this discount against the app's choice sets, keeping only ids
	 * found there.
	 */
	private void loadMatchChoiceSets(SKDBCtrl dbCtrl) {
		mMatchChoiceSets.clear();
		try {
			SKRecordset datas = dbCtrl.openQuest(String.format("select MatchGroupId from posDiscountMatchGroup where DiscountId = %d",
					mId));
			while (datas.next()) {
				int setId = datas.getInt("MatchGroupId");
				CChoiceSetData choiceSet = (CChoiceSetData) MercuryPOSApp.findDataById(
						MercuryPOSApp.appChoiceSets,
						setId);
				if (choiceSet != null)
					mMatchChoiceSets.add(choiceSet);
			}
			datas.close();
		} catch (Exception e) {
			CLogMgmt.writeError(
					2,
					getClass().getSimpleName(),
					new Exception(e.getMessage()));
		}
	}

	/**
	 * Resolves each MatchGroupId of this discount against the app's menu groups, keeping only ids
	 * found there.
	 */
	private void loadMatchMenuGroups(SKDBCtrl dbCtrl) {
		mMatchMenuGroups.clear();
		try {
			SKRecordset datas = dbCtrl.openQuest(String.format("select MatchGroupId from posDiscountMatchGroup where DiscountId = %d",
					mId));
			while (datas.next()) {
				int groupId = datas.getInt("MatchGroupId");
				CMenuGroupData group = (CMenuGroupData) MercuryPOSApp.findDataById(MercuryPOSApp.appMenuGroups,
						groupId);
				if (group != null)
					mMatchMenuGroups.add(group);
			}
			datas.close();
		} catch (Exception e) {
			CLogMgmt.writeError(
					2,
					getClass().getSimpleName(),
					new Exception(e.getMessage()));
		}
	}

	public int getType() {
		return mType;
	}

	public int getStyle() {
		return mStyle;
	}

	public int getDisStyle() {
		return mDisStyle;
	}

	public int getLocation() {
		return mLocation;
	}

	public int getMask() {
		return mMask;
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	public double getCharge() {
		return mCharge;
	}

	public int getLimitType() {
		return mLimitType;
	}

	public double getLimitValue() {
		return mLimitValue;
	}

	public int getRightId() {
		return mRightId;
	}

	public int getPersons() {
		return mPersons;
	}

	public int getWeek() {
		return mWeek;
	}

	public Date getStartDate() {
		return mStartDate;
	}

	public Date getStopDate() {
		return mStopDate;
	}

	public Date getStartTime() {
		return mStartTime;
	}

	public Date getStopTime() {
		return mStopTime;
	}

	public boolean isTimesLimited() {
		return mTimesLimited;
	}

	public int getTimesMax() {
		return mTimesMax;
	}

	public String getNotes() {
		return mNotes;
	}

	/**
	 * Returns the live list, so changes a caller makes alter this rule.
	 */
	public List<CMenuData> getExcludeMenuItems() {
		return mExcludeMenuItems;
	}

	public List<CChoiceSetData> getMatchChoiceSets() {
		return mMatchChoiceSets;
	}

	public List<CMenuGroupData> getMatchMenuGroups() {
		return mMatchMenuGroups;
	}

	/**
	 * The two overlap flags are true when their bit is clear; a mask of 0x04 makes isOrderOverlap
	 * false, while 0 makes both true. The flags after them are true when their bit is set.
	 */
	public boolean isOrderOverlap() {
		return ((mMask & 0x00000004) == 0);
	}

	public boolean isVIPOverlap() {
		return ((mMask & 0x00000008) == 0);
	}

	public boolean isNeedReason() {
		return ((mMask & 0x00000010) > 0);
	}
	
	public boolean isEexcludeAlcolhol() {
		return ((mMask & 0x00000020) > 0);
	}

	public boolean isExcludeSeafood() {
		return ((mMask & 0x00000040) > 0);
	}

	public boolean isChoicePriceA2Z() {
		return ((mMask & 0x00000080) > 0);
	}

	public boolean isFirstTime() {
		return ((mMask & 0x00000100) > 0);
	}

	public boolean isVerifyRight() {
		return ((mMask & 0x00000200) > 0);
	}

	public boolean isEmailNotify() {
		return ((mMask & 0x00000400) > 0);
	}
	
	public boolean isQuantityRequired() {
		return ((mMask & 0x00000800) > 0);
	}

	/**
	 * Linear search by id; gives false when no choice sets are linked.
	 */
	public boolean isMatchChoiceSet(int setId) {
		boolean found = false;
		Iterator<CChoiceSetData> iter = mMatchChoiceSets.iterator();
		while (iter.hasNext()) {
			CChoiceSetData set = iter.next();
			if (set.getId() == setId) {
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * True if any choice set on the item is linked to this discount; each entry of
	 * item.getChoiceSets() is cast to CChoiceSetData.
	 */
	public boolean isMatchChoiceSet(COrderItemData item) {
		boolean found = false;
		Iterator<CBaseData> iter = item.getChoiceSets().iterator();
		while (iter.hasNext()) {
			CChoiceSetData set = (CChoiceSetData) iter.next();
			if (isMatchChoiceSet(set.getId())) {
				found = true;
				break;
			}
		}
		return found;
	}

	public boolean isMatchMenuGroup(int groupId) {
		boolean found = false;
		Iterator<CMenuGroupData> iter = mMatchMenuGroups.iterator();
		while (iter.hasNext()) {
			CMenuGroupData group = iter.next();
			if (group.getId() == groupId) {
				found = true;
				break;
			}
		}
		return found;
	}

	public boolean isExcludeMenuItem(int menuId) {
		boolean found = false;
		Iterator<CMenuData> iter = mExcludeMenuItems.iterator();
		while (iter.hasNext()) {
			CMenuData menu = iter.next();
			if (menu.getId() == menuId) {
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * Location n from 1 to 5 tests bit 1 << (n - 1) of mLocation, and any other value is rejected.
	 * With mLocation 0x05, locations 1 and 3 pass and 2 fails.
	 */
	public boolean isLocationValid(int location) {
		boolean valid = true;
		switch (location) {
		case 1:
			if ((mLocation & 0x01) != 0x01)
				valid = false;
			break;
		case 2:
			if ((mLocation & 0x02) != 0x02)
				valid = false;
			break;
		case 3:
			if ((mLocation & 0x04) != 0x04)
				valid = false;
			break;
		case 4:
			if ((mLocation & 0x08) != 0x08)
				valid = false;
			break;
		case 5:
			if ((mLocation & 0x10) != 0x10)
				valid = false;
			break;
		default:
			valid = false;
			break;
		}
		return valid;
	}
	
	/**
	 * Accepts value only when it lies in the date range, its weekday bit is set in mWeek and its
	 * time of day falls between the start and stop times. A parse failure is logged and gives
	 * false.
	 */
	public boolean isTimeValid(Date value) {
		boolean result = false;
		Date stopDate = mStopDate;
		// getDay returns the weekday, with 0 for Sunday; in that case only a copy is changed, so
		// the stored stop date stays as loaded.
		if (mStopDate.getDay() == 0) {
			stopDate = new Date(mStopDate.getTime());
			stopDate.setDate(value.getDay() + 1);
		}
		// The start bound is exclusive, so a value exactly at mStartDate is rejected; the end date
		// matches for its whole day, up to the midnight after it.
		Calendar stopDay = Calendar.getInstance();
		stopDay.setTime(stopDate);
		stopDay.add(Calendar.DATE, 1);
		boolean dateValid = (value.after(mStartDate) && value.before(stopDay.getTime()));
		if (dateValid) {
			Calendar c = Calendar.getInstance();
			c.setTime(value);
			// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. Wednesday is 4, so its bit is
			// 2^3 = 0x08.
			int week = (int) Math.pow(2, (c.get(Calendar.DAY_OF_WEEK) - 1));
			boolean timeValid = ((mWeek & week) > 0);
			if (timeValid) {
				SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
				try {
					// Formatting and reparsing drops the date part, so only hours, minutes and
					// seconds are compared with mStartTime and mStopTime.
					Date time = df.parse(df.format(value));
					// Both bounds are exclusive: with 09:00 to 17:00, 12:00 passes and 17:00
					// fails. When start equals stop, the else branch accepts every time except
					// that exact one.
					if (mStartTime.before(mStopTime))
						timeValid = (time.after(mStartTime) && time.before(mStopTime));
					else
						// The time window wraps past midnight
						timeValid = (time.after(mStartTime) || time.before(mStopTime));
					result = timeValid;
				} catch (ParseException e) {
					CLogMgmt.writeError(
							2,
							getClass().getSimpleName(),
							new Exception(e.getMessage()));
				}
			}
		}
		return result;
	}
	
	/**
	 * Amount and percent styles show mCharge with two decimals, so 5 gives "Amount: 5.00".
	 * STYLE_DIS_NONE or an unlisted style returns an empty string.
	 */
	public String getHint() {
		
		String hint = "";
		switch(mDisStyle)
		{
		case STYLE_DIS_AMOUNT: hint = String.format("Amount: %4.2f", mCharge); break;
		case STYLE_DIS_PERCENT: hint = String.format("Percentage: %4.2f", mCharge); break;
		case STYLE_DIS_FIX_PRICE: hint="Fixed Price"; break;
		case STYLE_DIS_FIX_AMOUNT: hint="Fixed Amount"; break;
		case STYLE_DIS_CHOICE:hint = "Choice Discount"; break;
		case STYLE_DIS_B1G1: hint = "Buy 1 Get 1 Free"; break;
		case STYLE_DIS_2ITEM1PRICE: hint = "Two Item One Price"; break;
		case STYLE_DIS_EXCEED_PRICE: hint = "Exceed Free Topping discount"; break;
		case STYLE_DIS_FREE_DELIVERY: hint="Free Delivery"; break;
		case STYLE_DIS_FREE_MENU: hint = "Free Menu Item"; break;
		case STYLE_DIS_INPUT_AMOUNT: hint = "Input Amount"; break;	
		}
		return hint;
	}
}
