/*
 * Represents one pizza size with its pricing rules for menus, crusts, toppings and choices. The
 * static loadFromDB reads each active size, then runs four more queries that fill the per-size
 * rule lists with inner-class items. Each item is tied to a schedule found in the application's
 * schedule list. The price getters scan a list for the item id and use a rule only when its
 * schedule accepts the given location and time, returning 0 when none does.
 */
package com.caldavik.pos.lib;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CPizzaSizeData extends CBaseData {
	/**
	 * Common shape of a pricing rule. Subclasses only name the column that holds the item id, so
	 * one loadFromDB serves menu, crust and topping rows.
	 */
	abstract protected class CPizzaSizeItem extends CBaseData {
		protected static final int PRICE_MODE_FREE = 0;
		protected static final int PRICE_MODE_FIX = 1;
		protected static final int PRICE_MODE_PERCENT = 2;
		protected int mSizeId;
		protected int mItemId;
		protected int mScheduleId;
		protected int mPriority;
		protected double mPrice;
		protected CScheduleData mSchedule;

		abstract protected String getItemFieldName();

		/**
		 * Reads the shared columns from the current row. If a read fails it logs and returns
		 * false, leaving the fields partly set. The schedule lookup can yield null, and then the
		 * rule never applies.
		 */
		public boolean loadFromDB(SKDBCtrl dbCtrl, SKRecordset datas) {
			boolean ret = false;
			try {
				mId = datas.getInt("Id");
				mName = String.valueOf(mId);
				mSizeId = datas.getInt("SId");
				mItemId = datas.getInt(getItemFieldName());
				mScheduleId = datas.getInt("SchId");
				mPriority = datas.getInt("Priority");
				mPrice = datas.getDouble("Price");
				mSchedule = (CScheduleData) MercuryPOSApp.findDataById(MercuryPOSApp.appSchedules, mScheduleId);
				ret = true;
			} catch (Exception e) {
				CLogMgmt.writeError(2, getClass().getSimpleName(), new Exception(e.getMessage()));
			}
			return ret;
		}

		public boolean isLocationValid(int location) {
			// A rule with no schedule counts as invalid for every location and time.
			return mSchedule == null ? false : mSchedule.isLocationValid(location);
		}

		public boolean isTimeValid(Date value) {
			return mSchedule == null ? false : mSchedule.isTimeValid(value);
		}

		public int getSizeId() {
			return mSizeId;
		}

		public int getItemId() {
			return mItemId;
		}

		public int getScheduleId() {
			return mScheduleId;
		}

		public int getPriority() {
			return mPriority;
		}

		public double getPrice() {
			return mPrice;
		}
	}

	protected class CPizzaSizeMenu extends CPizzaSizeItem {
		protected String getItemFieldName() {
			return "MenuId";
		}
	}

	public class CPizzaSizeCrust extends CPizzaSizeItem {
		protected String getItemFieldName() {
			return "CId";
		}
	}

	public class CPizzaSizeChoice extends CPizzaSizeItem {
		private int mPriceMode;

		@Override
		protected String getItemFieldName() {
			return "ChoiceId";
		}

		/**
		 * Choice rows use different columns. The id comes from PriceId, and the price column
		 * depends on the mode.
		 */
		public boolean loadFromDB(SKDBCtrl dbCtrl, SKRecordset datas) {
			boolean ret = false;
			try {
				mId = datas.getInt("PriceId");
				mName = String.valueOf(mId);
				mSizeId = datas.getInt("SId");
				mScheduleId = datas.getInt("SchId");
				mItemId = datas.getInt("ChoiceId");
				mPriority = datas.getInt("Priority");
				mPriceMode = datas.getInt("PriceModifier");
				// Mode 1 stores FixAmount, mode 2 stores Percentage, and any other mode, including
				// free, stores 0.
				switch (mPriceMode) {
				case PRICE_MODE_FIX:
					mPrice = datas.getDouble("FixAmount");
					break;
				case PRICE_MODE_PERCENT:
					mPrice = datas.getDouble("Percentage");
					break;
				default:
					mPrice = 0;
					break;
				}
				mSchedule = (CScheduleData) MercuryPOSApp.findDataById(MercuryPOSApp.appSchedules, mScheduleId);
				ret = true;
			} catch (Exception e) {
				CLogMgmt.writeError(2, getClass().getSimpleName(), new Exception(e.getMessage()));
			}
			return ret;
		}
	}

	public class CPizzaSizeTopping extends CPizzaSizeItem {
		protected String getItemFieldName() {
			return "TId";
		}
	}

	/**
	 * Both default to 1 and are overwritten from the size row on load.
	 */
	private float mCalcParam = 1;
	private int mMask = 1;
	private List<CBaseData> mCrusts = new ArrayList<CBaseData>();
	private List<CBaseData> mChoices = new ArrayList<CBaseData>();
	private List<CBaseData> mMenus = new ArrayList<CBaseData>();
	private List<CBaseData> mToppings = new ArrayList<CBaseData>();

	private boolean loadCrust(SKDBCtrl dbCtrl) {
		boolean ret = false;
		mCrusts.clear();
		try {
			SKRecordset datas = dbCtrl.openQuest(
					String.format("select * from POSSize2Curst where SId = %d order by CId, Priority", mId));
			while (datas.next()) {
				CPizzaSizeCrust data = new CPizzaSizeCrust();
				// The return value is not used, so an item whose row failed to read is still
				// added.
				data.loadFromDB(dbCtrl, datas);
				mCrusts.add(data);
			}
			datas.close();
			return true;
		} catch (Exception e) {
			CLogMgmt.writeError(2, getClass().getSimpleName(), new Exception(e.getMessage()));
		}
		return ret;
	}

	private boolean loadMenu(SKDBCtrl dbCtrl) {
		boolean ret = false;
		mMenus.clear();
		try {
			// Joins availability rows to pizza prices and aliases SizeId as SId. This lets the
			// shared item loader read the same column names as the other rule tables.
			SKRecordset datas = dbCtrl.openQuest(String.format(
					"select b.Id, a.SizeId as SId, a.MenuId, b.SchId, b.Priority, b.Price from POSPIZZASizeAvailable a inner join POSSize2Pizza b on a.AId = b.AId where a.SizeId = %d order by a.MenuId, b.Priority",
					mId));
			while (datas.next()) {
				CPizzaSizeMenu data = new CPizzaSizeMenu();
				data.loadFromDB(dbCtrl, datas);
				mMenus.add(data);
			}
			datas.close();
			return true;
		} catch (Exception e) {
			CLogMgmt.writeError(2, getClass().getSimpleName(), new Exception(e.getMessage()));
		}
		return ret;
	}

	private boolean loadTopping(SKDBCtrl dbCtrl) {
		boolean ret = false;
		mToppings.clear();
		try {
			SKRecordset datas = dbCtrl
					.openQuest(String.format("select * from POSSize2Topping where SId = %d order by TId, Priority", mId));
			while (datas.next()) {
				CPizzaSizeTopping data = new CPizzaSizeTopping();
				data.loadFromDB(dbCtrl, datas);
				mToppings.add(data);
			}
			datas.close();
			return true;
		} catch (Exception e) {
			CLogMgmt.writeError(2, getClass().getSimpleName(), new Exception(e.getMessage()));
		}
		return ret;
	}

	private boolean loadChoice(SKDBCtrl dbCtrl) {
		boolean ret = false;
		mChoices.clear();
		try {
			SKRecordset datas = dbCtrl.openQuest(
					String.format("select * from POSPIZZAChoicePrice where SId = %d order by ChoiceId, Priority",
							mId));
			while (datas.next()) {
				CPizzaSizeChoice data = new CPizzaSizeChoice();
				data.loadFromDB(dbCtrl, datas);
				mChoices.add(data);
			}
			datas.close();
			return true;
		} catch (Exception e) {
			CLogMgmt.writeError(2, getClass().getSimpleName(), new Exception(e.getMessage()));
		}
		return ret;
	}

	public static boolean loadFromDB(SKDBCtrl dbCtrl, List<CBaseData> list) {
		boolean ret = false;
		list.clear();
		try {
			SKRecordset datas = dbCtrl.openQuest("select * from POSPIZZASize where ActiveFlag = 1");
			// Each size issues four further queries before it is added. Their result flags are not
			// used, so a size is kept even when one of its rule lists failed to load.
			while (datas.next()) {
				CPizzaSizeData data = new CPizzaSizeData();
				data.mId = datas.getInt("SId");
				data.mName = datas.getString("Name");
				data.mCalcParam = datas.getFloat("CalcParam");
				data.mMask = datas.getInt("Mask");
				data.loadMenu(dbCtrl);
				data.loadCrust(dbCtrl);
				data.loadTopping(dbCtrl);
				data.loadChoice(dbCtrl);
				list.add(data);
			}
			datas.close();
			return true;
		} catch (Exception e) {
			CLogMgmt.writeError(2, "CPizzaSizeData", new Exception(e.getMessage()));
		}
		return ret;
	}

	/**
	 * Rows are sorted by ChoiceId then Priority. The first matching, currently valid rule is
	 * therefore the one with the lowest Priority value, and the loop returns at once.
	 */
	public double getChoicePrice(int choiceId, int location, Date time, double menuPrice) {
		double ret = 0;
		for (CBaseData tmp : mChoices) {
			CPizzaSizeChoice data = (CPizzaSizeChoice) tmp;
			if (data.getItemId() == choiceId) {
				if (data.isLocationValid(location) && data.isTimeValid(time)) {
					switch (data.mPriceMode) {
					case CPizzaSizeChoice.PRICE_MODE_FIX:
						ret = data.mPrice;
						break;
					case CPizzaSizeChoice.PRICE_MODE_PERCENT:
						// Percent mode is applied to the menu price, so a rule of 10 with a menu
						// price of 12.50 gives 1.25.
						ret = (data.mPrice * menuPrice) / 100;
						break;
					default:
						ret = 0;
						break;
					}
					return ret;
				}
			}
		}
		return ret;
	}

	public double getMenuPrice(int menuId, int location, Date time) {
		double ret = 0;
		// Unlike the choice lookup, this loop does not stop at a match, so the last valid matching
		// row wins. With rows ordered by MenuId then Priority, that is the highest Priority value.
		// No valid row gives 0.
		for (CBaseData tmp : mMenus) {
			CPizzaSizeMenu data = (CPizzaSizeMenu) tmp;
			if (data.getItemId() == menuId) {
				if (data.isLocationValid(location) && data.isTimeValid(time)) {
					ret = data.getPrice();
				}
			}
		}
		return ret;
	}

	public double getCrustPrice(int crustId, int location, Date time) {
		double ret = 0;
		// Uses the same last-valid-match rule as getMenuPrice; crust rows are ordered by CId then
		// Priority.
		for (CBaseData tmp : mCrusts) {
			CPizzaSizeCrust data = (CPizzaSizeCrust) tmp;
			if (data.getItemId() == crustId) {
				if (data.isLocationValid(location) && data.isTimeValid(time)) {
					ret = data.getPrice();
				}
			}
		}
		return ret;
	}

	public double getToppingPrice(int toppingId, int location, Date time) {
		double ret = 0;
		// Uses the same last-valid-match rule as getMenuPrice; topping rows are ordered by TId
		// then Priority.
		for (CBaseData tmp : mToppings) {
			CPizzaSizeTopping data = (CPizzaSizeTopping) tmp;
			if (data.getItemId() == toppingId) {
				if (data.isLocationValid(location) && data.isTimeValid(time)) {
					ret = data.getPrice();
				}
			}
		}
		return ret;
	}

	public float getCalcParam() {
		return mCalcParam;
	}

	public int getMask() {
		return mMask;
	}
}
