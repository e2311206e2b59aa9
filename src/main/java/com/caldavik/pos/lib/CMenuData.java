package com.caldavik.pos.lib;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * One sellable menu item read from posMenu, with its schedule-based prices (posMenuPrice), sizes
 * (SizeMask, SizeDef, posMenuSizeName), choice sets (posMenuChoice), the sub-sets of a set menu
 * (posMenuSubSetLink), pizza data and, for a combo master, its combo rules (posMenuComboItem,
 * posMenuComboGroup, posMenuComboPrice).
 */
public class CMenuData extends CBaseData {
	private static final int STYLE_NORMAL = 0;
	private static final int STYLE_MENUSET = 1;
	private static final int STYLE_COMBO = 3;

	private static final int MASK_QUANTITY = 0x04;
	private static final int MASK_PIZZA = 0x20;

	/**
	 * Menu size codes in display order. Order sizes 1..4 stand for these bits.
	 */
	private static final int[] MENU_SIZES = {1, 2, 4, 8};

	/**
	 * Size names of MenuId 0, shared by every menu that has no name of its own.
	 */
	private static List<CSizeName> mSharedSizeNames = new ArrayList<CSizeName>();

	private int mGroupId = 0;
	private int mStyle = STYLE_NORMAL;
	private int mMask = 0;
	private boolean mEnabled = true;
	private boolean mTax1 = false;
	private boolean mTax2 = false;
	private boolean mTax3 = false;
	private boolean mTax4 = false;
	private boolean mAlcohol = false;
	private boolean mSeafood = false;
	private boolean mOpenFood = false;
	private boolean mMarketPrice = false;
	private boolean mInputCount = false;
	private boolean mSizeDialog = false;
	private boolean mQtyNeedRight = false;
	private boolean mSetToOrder = false;
	private int mBonusPoint = 0;
	private int mSizeDef = 0;
	private int mSizeMask = 0;

	private CPizzaData mPizza = null;
	private List<CPriceData> mPrices = new ArrayList<CPriceData>();
	private List<CSizeName> mSizeNames = new ArrayList<CSizeName>();
	private List<CBaseData> mChoiceSets = new ArrayList<CBaseData>();
	private List<CBaseData> mMenuSets = new ArrayList<CBaseData>();
	private List<CComboItem> mComboItems = new ArrayList<CComboItem>();
	private List<CComboGroup> mComboGroups = new ArrayList<CComboGroup>();
	private List<CPriceData> mComboPrices = new ArrayList<CPriceData>();

	/**
	 * One price rule tied to a schedule. Menu prices use mSize (a menu size code, 0 = no size);
	 * combo prices use mMenuId (the member menu).
	 */
	private static class CPriceData {
		private int mSize = 0;
		private int mMenuId = 0;
		private CScheduleData mSchedule = null;
		private double mPrice = 0.0;
	}

	private static class CSizeName {
		private int mSize;
		private int mLangId;
		private String mName;
	}

	/**
	 * One entry of a size list: mSize is the menu size code (1, 2, 4, 8), mName the text shown.
	 */
	public static class SizeNameData {
		public int mSize;
		public String mName;

		public SizeNameData(int size, String name) {
			mSize = size;
			mName = name;
		}
	}

	public static class SizeNameList extends ArrayList<SizeNameData> {
		private static final long serialVersionUID = 1L;

		/**
		 * The list is already made for one language, so only the size code is compared. -1 means
		 * the size is not in the list.
		 */
		public int indexOf(int menuSize, int languageId) {
			for (int i = 0; i < size(); i++) {
				if (get(i).mSize == menuSize)
					return i;
			}
			return -1;
		}
	}

	/**
	 * A menu that may be added to this combo. A unique one may appear only once among the live
	 * combo lines.
	 */
	public static class CComboItem {
		private int mMenuId;
		private boolean mUnique;

		public CComboItem(int menuId, boolean unique) {
			mMenuId = menuId;
			mUnique = unique;
		}

		public int getMenuId() {
			return mMenuId;
		}

		public boolean isUnique() {
			return mUnique;
		}
	}

	/**
	 * A rule for the menus of one menu group inside this combo. A unique group allows only one
	 * live combo line of that group.
	 */
	public static class CComboGroup {
		private int mGroupId;
		private boolean mUnique;

		public CComboGroup(int groupId, boolean unique) {
			mGroupId = groupId;
			mUnique = unique;
		}

		public boolean isUnique() {
			return mUnique;
		}
	}

	/**
	 * Every row is loaded, enabled or not, because saved orders, set members, discounts and gift
	 * cards look menus up by id. Choices, choice sets, pizza sizes, menu sets and schedules must
	 * be loaded first. The child tables are read whole and each row goes to its menu by MenuId;
	 * their errors are only logged, like the other loaders' child loads.
	 */
	public static boolean loadFromDB(SKDBCtrl dbCtrl, List<CBaseData> list) {
		boolean ret = false;
		list.clear();
		mSharedSizeNames.clear();

		try {
			SKRecordset datas = dbCtrl.openQuest("select * from posMenu order by MenuId");
			try {
			while (datas.next()) {
				CMenuData data = new CMenuData();
				data.mId = datas.getInt("MenuId");
				data.mName = datas.getString("Name");
				data.mNameRId = datas.getInt("NameRId");
				data.mGroupId = datas.getInt("GroupId");
				data.mStyle = datas.getInt("Style");
				data.mMask = datas.getInt("Mask");
				data.mEnabled = datas.getInt("Enable") != 0;
				data.mTax1 = datas.getInt("Tax1") != 0;
				data.mTax2 = datas.getInt("Tax2") != 0;
				data.mTax3 = datas.getInt("Tax3") != 0;
				data.mTax4 = datas.getInt("Tax4") != 0;
				data.mAlcohol = datas.getInt("Alcohol") != 0;
				data.mSeafood = datas.getInt("Seafood") != 0;
				data.mOpenFood = datas.getInt("OpenFood") != 0;
				data.mMarketPrice = datas.getInt("MarketPrice") != 0;
				data.mInputCount = datas.getInt("InputCount") != 0;
				data.mSizeDialog = datas.getInt("SizeDialog") != 0;
				data.mQtyNeedRight = datas.getInt("QtyNeedRight") != 0;
				data.mSetToOrder = datas.getInt("SetToOrder") != 0;
				data.mBonusPoint = datas.getInt("BonusPoint");
				data.mSizeDef = datas.getInt("SizeDef");
				data.mSizeMask = datas.getInt("SizeMask");

				// Made after Mask is read, because CPizzaData asks isPizza(). Only pizzas load
				// their crusts and sizes.
				data.mPizza = new CPizzaData(data);
				if (data.isPizza()) {
					data.mPizza.loadCrustFromDB(dbCtrl);
					data.mPizza.loadSizeFromDB(dbCtrl);
				}

				list.add(data);
			}
			} finally {
				datas.close();
			}

			loadChoiceSets(dbCtrl, list);
			loadPrices(dbCtrl, list);
			loadMenuSets(dbCtrl, list);
			loadComboItems(dbCtrl, list);
			loadComboGroups(dbCtrl, list);
			loadComboPrices(dbCtrl, list);
			loadSizeNames(dbCtrl, list);

			ret = true;
		} catch (Exception e) {
			CLogMgmt.writeError(2, "CMenuData", new Exception(e.getMessage()));
		}

		return ret;
	}

	/**
	 * Rows come in MenuId order, so the last menu found is tried first.
	 */
	private static CMenuData findMenu(List<CBaseData> list, CMenuData last, int menuId) {
		if (last != null && last.mId == menuId)
			return last;
		return (CMenuData) MercuryPOSApp.findDataById(list, menuId);
	}

	/**
	 * One CMenuChoiceSet per distinct SetId of a menu, in SetId order. Each reads its own
	 * posMenuChoice rows. Sets missing from appChoiceSets are dropped.
	 */
	private static boolean loadChoiceSets(SKDBCtrl dbCtrl, List<CBaseData> list) {
		boolean ret = false;
		try {
			SKRecordset datas = dbCtrl.openQuest("select distinct MenuId, SetId from posMenuChoice order by MenuId, SetId");
			try {
			CMenuData menu = null;
			while (datas.next()) {
				menu = findMenu(list, menu, datas.getInt("MenuId"));
				if (menu == null)
					continue;

				CMenuChoiceSet set = new CMenuChoiceSet(menu, datas.getInt("SetId"));
				if (set.getChoiceSet() != null) {
					set.loadFromDB(dbCtrl);
					menu.mChoiceSets.add(set);
				}
			}
			} finally {
				datas.close();
			}
			ret = true;
		} catch (Exception e) {
			CLogMgmt.writeError(2, "CMenuData", new Exception(e.getMessage()));
		}
		return ret;
	}

	/**
	 * Rules come in Priority order. A rule is kept only if its SchId matches a schedule in
	 * appSchedules; unmatched rules are dropped.
	 */
	private static boolean loadPrices(SKDBCtrl dbCtrl, List<CBaseData> list) {
		boolean ret = false;
		try {
			SKRecordset datas = dbCtrl.openQuest("select * from posMenuPrice order by MenuId, Priority, PriceId");
			try {
			CMenuData menu = null;
			while (datas.next()) {
				menu = findMenu(list, menu, datas.getInt("MenuId"));
				CScheduleData schedule = (CScheduleData) MercuryPOSApp.findDataById(MercuryPOSApp.appSchedules, datas.getInt("SchId"));
				if (menu == null || schedule == null)
					continue;

				CPriceData price = new CPriceData();
				price.mSize = datas.getInt("SizeId");
				price.mSchedule = schedule;
				price.mPrice = datas.getDouble("Price");
				menu.mPrices.add(price);
			}
			} finally {
				datas.close();
			}
			ret = true;
		} catch (Exception e) {
			CLogMgmt.writeError(2, "CMenuData", new Exception(e.getMessage()));
		}
		return ret;
	}

	/**
	 * The sub-sets of a set menu are the CMenuSetData objects of appMenuSets themselves, in SN
	 * order. SubIds missing there are dropped.
	 */
	private static boolean loadMenuSets(SKDBCtrl dbCtrl, List<CBaseData> list) {
		boolean ret = false;
		try {
			SKRecordset datas = dbCtrl.openQuest("select * from posMenuSubSetLink order by MenuId, SN, SubId");
			try {
			CMenuData menu = null;
			while (datas.next()) {
				menu = findMenu(list, menu, datas.getInt("MenuId"));
				CBaseData set = MercuryPOSApp.findDataById(MercuryPOSApp.appMenuSets, datas.getInt("SubId"));
				if (menu != null && set != null)
					menu.mMenuSets.add(set);
			}
			} finally {
				datas.close();
			}
			ret = true;
		} catch (Exception e) {
			CLogMgmt.writeError(2, "CMenuData", new Exception(e.getMessage()));
		}
		return ret;
	}

	private static boolean loadComboItems(SKDBCtrl dbCtrl, List<CBaseData> list) {
		boolean ret = false;
		try {
			SKRecordset datas = dbCtrl.openQuest("select * from posMenuComboItem order by ComboMenuId, MenuId");
			try {
			CMenuData menu = null;
			while (datas.next()) {
				menu = findMenu(list, menu, datas.getInt("ComboMenuId"));
				if (menu != null)
					menu.mComboItems.add(new CComboItem(datas.getInt("MenuId"), datas.getInt("IsUnique") != 0));
			}
			} finally {
				datas.close();
			}
			ret = true;
		} catch (Exception e) {
			CLogMgmt.writeError(2, "CMenuData", new Exception(e.getMessage()));
		}
		return ret;
	}

	private static boolean loadComboGroups(SKDBCtrl dbCtrl, List<CBaseData> list) {
		boolean ret = false;
		try {
			SKRecordset datas = dbCtrl.openQuest("select * from posMenuComboGroup order by ComboMenuId, GroupId");
			try {
			CMenuData menu = null;
			while (datas.next()) {
				menu = findMenu(list, menu, datas.getInt("ComboMenuId"));
				if (menu != null)
					menu.mComboGroups.add(new CComboGroup(datas.getInt("GroupId"), datas.getInt("IsUnique") != 0));
			}
			} finally {
				datas.close();
			}
			ret = true;
		} catch (Exception e) {
			CLogMgmt.writeError(2, "CMenuData", new Exception(e.getMessage()));
		}
		return ret;
	}

	/**
	 * Same rule as loadPrices, for the price of a member menu sold inside its combo.
	 */
	private static boolean loadComboPrices(SKDBCtrl dbCtrl, List<CBaseData> list) {
		boolean ret = false;
		try {
			SKRecordset datas = dbCtrl.openQuest("select * from posMenuComboPrice order by ComboMenuId, Priority, PriceId");
			try {
			CMenuData menu = null;
			while (datas.next()) {
				menu = findMenu(list, menu, datas.getInt("ComboMenuId"));
				CScheduleData schedule = (CScheduleData) MercuryPOSApp.findDataById(MercuryPOSApp.appSchedules, datas.getInt("SchId"));
				if (menu == null || schedule == null)
					continue;

				CPriceData price = new CPriceData();
				price.mMenuId = datas.getInt("MenuId");
				price.mSchedule = schedule;
				price.mPrice = datas.getDouble("Price");
				menu.mComboPrices.add(price);
			}
			} finally {
				datas.close();
			}
			ret = true;
		} catch (Exception e) {
			CLogMgmt.writeError(2, "CMenuData", new Exception(e.getMessage()));
		}
		return ret;
	}

	/**
	 * Names of MenuId 0 are shared by all menus; the others belong to their menu. Empty names
	 * are skipped, as CDBFunctions.getSizeName does.
	 */
	private static boolean loadSizeNames(SKDBCtrl dbCtrl, List<CBaseData> list) {
		boolean ret = false;
		try {
			SKRecordset datas = dbCtrl.openQuest("select * from posMenuSizeName where SizeName <> '' order by MenuId, SizeId, LangId");
			try {
			CMenuData menu = null;
			while (datas.next()) {
				int menuId = datas.getInt("MenuId");
				CSizeName name = new CSizeName();
				name.mSize = datas.getInt("SizeId");
				name.mLangId = datas.getInt("LangId");
				name.mName = datas.getString("SizeName");
				if (menuId == 0) {
					mSharedSizeNames.add(name);
				} else {
					menu = findMenu(list, menu, menuId);
					if (menu != null)
						menu.mSizeNames.add(name);
				}
			}
			} finally {
				datas.close();
			}
			ret = true;
		} catch (Exception e) {
			CLogMgmt.writeError(2, "CMenuData", new Exception(e.getMessage()));
		}
		return ret;
	}

	/**
	 * Menu size codes 1, 2, 4, 8 become order sizes 1..4; anything else is 0 (no size).
	 */
	public static int menuSize2OrderSize(int menuSize) {
		switch (menuSize) {
		case 1:
			return 1;
		case 2:
			return 2;
		case 4:
			return 3;
		case 8:
			return 4;
		default:
			return 0;
		}
	}

	/**
	 * Order sizes 1..4 become menu size codes 1, 2, 4, 8; anything else is 0 (no size).
	 */
	public static int orderSize2MenuSize(int orderSize) {
		switch (orderSize) {
		case 1:
			return 1;
		case 2:
			return 2;
		case 3:
			return 4;
		case 4:
			return 8;
		default:
			return 0;
		}
	}

	public boolean isMenuSet() {
		return mStyle == STYLE_MENUSET;
	}

	public boolean isMenuCombo() {
		return mStyle == STYLE_COMBO;
	}

	public boolean isPizza() {
		return (mMask & MASK_PIZZA) != 0;
	}

	/**
	 * Weight or decimal quantity.
	 */
	public boolean isQuantity() {
		return (mMask & MASK_QUANTITY) != 0;
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	public boolean isTax1() {
		return mTax1;
	}

	public boolean isTax2() {
		return mTax2;
	}

	public boolean isTax3() {
		return mTax3;
	}

	public boolean isTax4() {
		return mTax4;
	}

	public boolean isAlcohol() {
		return mAlcohol;
	}

	public boolean isSeafood() {
		return mSeafood;
	}

	public boolean isOpenFood() {
		return mOpenFood;
	}

	public boolean isMarketPrice() {
		return mMarketPrice;
	}

	public boolean isInputCount() {
		return mInputCount;
	}

	public boolean isShowMenuSizeDialog() {
		return mSizeDialog;
	}

	public boolean isModifyQuantityNeedRight() {
		return mQtyNeedRight;
	}

	public boolean isSetToOrder() {
		return mSetToOrder;
	}

	public int getGroupId() {
		return mGroupId;
	}

	public int getBonusPoint() {
		return mBonusPoint;
	}

	/**
	 * The OR of the menu size codes this menu is sold in; 0 means no size option.
	 */
	public int getSizes() {
		return mSizeMask;
	}

	/**
	 * The default menu size code, 0 for none.
	 */
	public int getSizeDef() {
		return mSizeDef;
	}

	/**
	 * Looked up like CDBFunctions.getSizeName: this menu in this language, then this menu in any
	 * language, then MenuId 0 in this language. Without a size only the first is tried. "" if
	 * none matches.
	 */
	private String getSizeName(int menuSize, int languageId) {
		for (CSizeName name : mSizeNames) {
			if (name.mSize == menuSize && name.mLangId == languageId)
				return name.mName;
		}
		if (menuSize == 0)
			return "";

		for (CSizeName name : mSizeNames) {
			if (name.mSize == menuSize)
				return name.mName;
		}
		for (CSizeName name : mSharedSizeNames) {
			if (name.mSize == menuSize && name.mLangId == languageId)
				return name.mName;
		}
		return "";
	}

	/**
	 * The name with the size name in brackets, e.g. "Coke(Large)", or the plain name when the
	 * size has no name.
	 */
	public String getName(int orderSize) {
		String sizeName = getSizeName(orderSize2MenuSize(orderSize), MercuryPOSApp.appLanguageId);
		if (sizeName.length() > 0)
			return String.format("%s(%s)", getName(), sizeName);
		return getName();
	}

	/**
	 * One entry per size in SizeMask, smallest code first. A size without a name shows its order
	 * size number.
	 */
	public SizeNameList getSizeNames(int languageId) {
		SizeNameList list = new SizeNameList();
		for (int size : MENU_SIZES) {
			if ((mSizeMask & size) == 0)
				continue;

			String name = getSizeName(size, languageId);
			if (name.length() == 0)
				name = String.valueOf(menuSize2OrderSize(size));
			list.add(new SizeNameData(size, name));
		}
		return list;
	}

	/**
	 * The first rule, in priority order, for this size whose schedule matches both location and
	 * time wins. A size with no matching rule takes the rule without size (SizeId 0); 0.0 if none
	 * matches either.
	 */
	public double getPrice(int location, Date time, int orderSize) {
		int menuSize = orderSize2MenuSize(orderSize);
		CPriceData price = findPrice(location, time, menuSize);
		if (price == null && menuSize != 0)
			price = findPrice(location, time, 0);
		return (price == null ? 0.0 : price.mPrice);
	}

	private CPriceData findPrice(int location, Date time, int menuSize) {
		Iterator<CPriceData> iter = mPrices.iterator();
		while (iter.hasNext()) {
			CPriceData price = iter.next();
			if (price.mSize == menuSize && price.mSchedule.isLocationValid(location) && price.mSchedule.isTimeValid(time))
				return price;
		}
		return null;
	}

	/**
	 * CMenuChoiceSet entries, one per choice set of this menu; never null.
	 */
	public List<CBaseData> getChoiceSets() {
		return mChoiceSets;
	}

	/**
	 * The parameters of the set at this location (slot 0 when the location has none), or null
	 * when the menu has no such set.
	 */
	public CMenuChoiceSet.CParam ChoiceParams(int setId, int location) {
		for (CBaseData data : mChoiceSets) {
			CMenuChoiceSet set = (CMenuChoiceSet) data;
			if (set.getSetId() == setId)
				return set.getParams(location);
		}
		return null;
	}

	private boolean existChoiceStyle(int style, int location) {
		for (CBaseData data : mChoiceSets) {
			if (((CMenuChoiceSet) data).getParams(location).Style == style)
				return true;
		}
		return false;
	}

	public boolean existRequiredChoice(int location) {
		return existChoiceStyle(CMenuChoiceSet.STYLE_REQUIRED, location);
	}

	public boolean existShowingChoice(int location) {
		return existChoiceStyle(CMenuChoiceSet.STYLE_SHOWING, location);
	}

	/**
	 * With a prompt set, the user is asked (modal) whether to pick choices now; the answer is
	 * returned. False without asking when there is no prompt set.
	 */
	public boolean existPromptChoice(Context context, int location) {
		if (!existChoiceStyle(CMenuChoiceSet.STYLE_PROMPT, location))
			return false;
		return new DialogMessageModal().askYesNo(context, String.format("Do you want to select choices for [%s]?", getName()));
	}

	/**
	 * The CMenuSetData sub-sets of a set menu (the same objects as in appMenuSets); empty for
	 * other menus.
	 */
	public List<CBaseData> getMenuSets() {
		return mMenuSets;
	}

	/**
	 * Its crust and size lists exist only for pizzas.
	 */
	public CPizzaData getPizzaData() {
		return mPizza;
	}

	public boolean isComboItem(int menuId) {
		return getComboItem(menuId) != null;
	}

	/**
	 * null when the menu is not part of this combo.
	 */
	public CComboItem getComboItem(int menuId) {
		for (CComboItem item : mComboItems) {
			if (item.mMenuId == menuId)
				return item;
		}
		return null;
	}

	/**
	 * null when this combo has no rule for the group.
	 */
	public CComboGroup getComboGroup(int groupId) {
		for (CComboGroup group : mComboGroups) {
			if (group.mGroupId == groupId)
				return group;
		}
		return null;
	}

	/**
	 * The price of member menuId inside this combo: the first rule, in priority order, whose
	 * schedule matches location and time; 0.0 if none matches or the menu is not a member.
	 */
	public double getPriceOfComboItem(int menuId, int location, Date time) {
		Iterator<CPriceData> iter = mComboPrices.iterator();
		while (iter.hasNext()) {
			CPriceData price = iter.next();
			if (price.mMenuId == menuId && price.mSchedule.isLocationValid(location) && price.mSchedule.isTimeValid(time))
				return price.mPrice;
		}
		return 0.0;
	}
}
