/*
 * Models one line of a point-of-sale order: a menu item with its quantity, price, seat, course,
 * status bits and kitchen state, plus its choices, menu-set members, pizza attributes, combo
 * members, discounts, surcharge, loyalty link and four tax amounts. loadFromDB reads the
 * posOrderItems row and then fills each child list from its own table. saveToDB writes the
 * children, the loyalty row, the item row and any pending void record, in that order, and stops at
 * the first failure. Most setters call setChanged(true), which lets saveToDB skip unchanged saved
 * items. The derived lists mChoiceSets and mMenuSets are rebuilt from mChoices and mMenuSetItems
 * after loading or voiding an entry. recalculate produces the money figures: it optionally
 * reprices, sums the base amount, adds item discounts and the surcharge, spreads the parent
 * order's discount to find the taxable base, and returns the total plus exclusive taxes.
 */
package com.caldavik.pos.lib;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class COrderItemData extends CBaseOrder
{
	/**
	 * Bit flags OR-ed together in mAttrib and tested one by one by isSent, isServed, isVoided and
	 * isClosed, so an item can be sent and served at once (mAttrib 3).
	 */
	public final static int ITEM_ATTRIB_SENT = 1;
	public final static int ITEM_ATTRIB_SERVED = 2;
	public final static int ITEM_ATTRIB_VOIDED = 4;
	public final static int ITEM_ATTRIB_CLOSED = 8;
	
	/**
	 * Status values are compared with == by isHoldAuto and isHoldManual, so only one hold state is
	 * recognised at a time.
	 */
	public final static int ITEM_STATUS_NEW = 0;			// DEFAULT
	public final static int ITEM_STATUS_HOLD_AUTO = 1;
	public final static int ITEM_STATUS_HOLD_MANUAL = 2;
	public final static int ITEM_STATUS_VOIDED = 3;
	
	/**
	 * Kitchen states held in mKitchenStatus; changeKitchenState sets one and flags it so the next
	 * item save writes the KitchenStatus column.
	 */
	public final static int ITEM_KITCHEN_NONE = 0;			// DEFAULT
	public final static int ITEM_KITCHEN_NEW = 1;
	public final static int ITEM_KITCHEN_REPRINT = 2;
	public final static int ITEM_KITCHEN_MODIFIED = 3;
	public final static int ITEM_KITCHEN_VOIDED = 4;
	
	private CMenuData mMenu;
	/**
	 * Only created for pizza menus, either in the menu constructor or from
	 * POSOrderItemPizzaAttribute on load; savePizzaToDB and getAmountBeforeAddition skip it when
	 * null.
	 */
	private COrderItemPizza mPizza;
	private double mPrice;
	private float mNumber;
	private int mSize;
	/**
	 * When true, reprice keeps mPrice instead of reading the menu price; every loaded item starts
	 * with this set.
	 */
	private boolean mManualPrice;

	private int mStatus;
	private int mAttrib;
	private int mSeatId;
	private int mSeatType;
	private int mOrderLocation;
	private int mItemLocation;
	
	private Date mHoldTime;
	private int mGCTransId;
	private int mVoidOperator;
	private int mVoidAuthorizer;
	private String mVoidReason;
	/**
	 * Marks a void made since the last save, so saveVoidInfoToDB writes exactly one void record
	 * and then clears it.
	 */
	private boolean mVoidOnThisTime;
	private int mCourse;
	private boolean mComboClosed;
	
	private int mKitchenStatus;
	/**
	 * The KitchenStatus column is written only while this is true, so a save never overwrites the
	 * stored kitchen state with an unchanged value.
	 */
	private boolean mKitchenStatusChanged;
	
	private CDiscountData mSurcharge;
	private double mSurchargeAmount;
	
	private int mLoyaltyId;
	private int mLoyaltyPlanId;
	private int mLoyaltyRefOrder;
	
	private double mTax1;
	private double mTax2;
	private double mTax3;
	private double mTax4;
	private double mTaxTotal;
	private double mSubTotal;
	private double mTotal;
	/**
	 * Set by recalculate to the same sum as mTotal (subtotal plus surcharge plus item discounts),
	 * before retax runs.
	 */
	private double mTotal4OrderDiscount;
	private double mDiscountTotal;
	
	/**
	 * Each list holds a different child type behind CBaseData and is cast back on every loop;
	 * adding the wrong type causes a ClassCastException later.
	 */
	private List<CBaseData> mDiscounts;
	private List<CBaseData> mChoices;
	/**
	 * Distinct, non-voided choice sets taken from mChoices, in order of first use.
	 */
	private List<CBaseData> mChoiceSets;
	private List<CBaseData> mMenuSetItems;
	/**
	 * Distinct menu sets of the non-voided entries in mMenuSetItems, rebuilt by resetMenuSets.
	 */
	private List<CBaseData> mMenuSets;
	private List<CBaseData> mComboItems;

	/**
	 * Seat and course default to 1 and all money fields to 0; the six child lists are created
	 * empty, so later code never meets a null list.
	 */
	public COrderItemData(CBaseOrder parent)
	{
		super(parent);
		
		mSeatId = 1;
		mSeatType = 1;
		mHoldTime = null;
		mGCTransId = 0;
		mCourse = 1;
		mComboClosed = false;

		mTax1 = 0;
		mTax2 = 0;
		mTax3 = 0;
		mTax4 = 0;
		mTaxTotal = 0;
		mSubTotal = 0;
		mTotal = 0;
		mTotal4OrderDiscount = 0;
		mDiscountTotal = 0;
		
		mPizza = null;
		
		mSurcharge = null;
		mSurchargeAmount = 0;

		mVoidOnThisTime = false;
		
		mDiscounts = new ArrayList<CBaseData>();
		mChoices = new ArrayList<CBaseData>();
		mChoiceSets = new ArrayList<CBaseData>();
		mMenuSetItems = new ArrayList<CBaseData>();
		mMenuSets = new ArrayList<CBaseData>();
		mComboItems = new ArrayList<CBaseData>();
	}
	
	/**
	 * The parent must be a COrderData, because its location is read through a cast; the item
	 * location starts out equal to the order location.
	 */
	public COrderItemData(CBaseOrder parent, CMenuData menu)
	{
		this(parent);
		
		mParent = parent;
		mMenu = menu;
		mVoidOnThisTime = false;
		
		mOrderLocation = ((COrderData)mParent).getLocation();
		mItemLocation = mOrderLocation;
		
		// A pizza menu gets a fresh pizza attribute object here; other menus keep mPizza null.
		if (mMenu.isPizza()) mPizza = new COrderItemPizza(this);
	}

	protected void setDBTableId()
	{
		mDBTableId = 1;
	}

	/**
	 * Replaces the choice list with the item's rows whose Status is 0, in Id order, and then
	 * derives the choice sets; a query error is logged, and the choices read up to that point are
	 * kept.
	 */
	private void loadChoiceFromDB(SKDBCtrl dbCtrl)
	{
		mChoiceSets.clear();
		mChoices.clear();
		
		try
		{
			String sql = "Select a.*, b.Name as CName, b.NameRId as CNameRId, ";
			// The demo build uses ifnull and the other build isnull; either one turns a missing
			// joined "to" choice into an empty name and a 0 name id.
			sql += MercuryPOSApp.IS_DEMO ? "  ifnull" : "  isnull";
			sql += "(c.Name, '') as ToName, ";
			sql += MercuryPOSApp.IS_DEMO ? "  ifnull" : "  isnull";
			sql += "(c.NameRId, 0) as ToNameRId ";
			sql += "from posOrderItemChoice  a  ";
			sql += "  left join posChoice b on a.CId = b.CId ";
			sql += "  left join posChoice c on a.TOCId = c.CId ";
			sql += "where a.ItemId = %d and a.Status = 0 order by a.Id";

			// The query text is built by string formatting with the numeric item id, so mId has to
			// be assigned before the load runs.
			sql = String.format(sql, mId);
			SKRecordset datas = dbCtrl.openQuest(sql);
			
			while (datas.next())
			{
				COrderItemChoice choice = (COrderItemChoice)COrderItemChoice.loadFromDB(dbCtrl, datas, this);
				if (choice != null) mChoices.add(choice);
			}
			datas.close();
		}
		catch(Exception e)
		{
			CLogMgmt.writeError(2, this.getClass().getSimpleName(), new Exception(e.getMessage()));
		}

		resetChoiceSets();
	}
	
	/**
	 * Replaces the discount list with the rows whose State is 0, in Id order; rows for which
	 * loadFromDB returns null are skipped.
	 */
	private void loadDiscountFromDB(SKDBCtrl dbCtrl)
	{
		mDiscounts.clear();
		
		try
		{
			String sql = String.format("select * from posOrderItemsDiscount where ItemId = %d and State = 0 order by Id", mId);			

			SKRecordset datas = dbCtrl.openQuest(sql);

			while (datas.next())
			{
				COrderItemDiscount discount = (COrderItemDiscount)COrderItemDiscount.loadFromDB(dbCtrl, datas, this);

				if (discount != null) mDiscounts.add(discount);
			}

			datas.close();

		}
		catch(Exception e)
		{
			CLogMgmt.writeError(2, this.getClass().getSimpleName(), new Exception(e.getMessage()));
		}
	}
	
	/**
	 * Only menu-set menus read posOrderItemsMember, in LstId order; the list is not cleared first,
	 * so each call appends to the entries already there.
	 */
	private void loadMenuSetFromDB(SKDBCtrl dbCtrl)
	{
		if (mMenu.isMenuSet())
		{
			try
			{
				String sql = String.format("select * from posOrderItemsMember where ItemId = %d and State = 0 order by LstId", mId);			

				SKRecordset datas = dbCtrl.openQuest(sql);

				while (datas.next())
				{
					COrderItemSetData data = (COrderItemSetData)COrderItemSetData.loadFromDB(dbCtrl, datas, this);
					if (data != null) mMenuSetItems.add(data);
				}

				datas.close();
			}
			catch(Exception e)
			{
				CLogMgmt.writeError(2, this.getClass().getSimpleName(), new Exception(e.getMessage()));
			}

			resetMenuSets();
		}
	}
	
	/**
	 * At most one pizza attribute row is read; when none exists, mPizza keeps its earlier value.
	 */
	private void loadPizzaFromDB(SKDBCtrl dbCtrl)
	{
		if (mMenu.isPizza())
		{
			try
			{
				String sql = String.format("select * from POSOrderItemPizzaAttribute where ItemId = %d", mId);

				SKRecordset datas = dbCtrl.openQuest(sql);
				if (datas.next()) mPizza = (COrderItemPizza)COrderItemPizza.loadFromDB(dbCtrl, datas, this);
				datas.close();
			}
			catch(Exception e)
			{
				CLogMgmt.writeError(2, this.getClass().getSimpleName(), new Exception(e.getMessage()));
			}

			resetMenuSets();
		}
	}
	
	/**
	 * Only combo menus read posOrderItemCombos, taking rows whose MasterId is this item and Voided
	 * is 0.
	 */
	private void loadComboItemFromDB(SKDBCtrl dbCtrl)
	{
		if (mMenu.isMenuCombo())
		{
			try
			{
				String sql = String.format("select * from posOrderItemCombos where MasterId = %d and Voided = 0", mId);			

				SKRecordset datas = dbCtrl.openQuest(sql);

				while (datas.next())
				{
					COrderComboItem data = (COrderComboItem)COrderComboItem.loadFromDB(dbCtrl, datas, this);
					if (data != null) mComboItems.add(data);
				}

				datas.close();
			}
			catch(Exception e)
			{
				CLogMgmt.writeError(2, this.getClass().getSimpleName(), new Exception(e.getMessage()));
			}

			resetMenuSets();
		}
	}
	
	/**
	 * Builds an item from the current posOrderItems row, then loads its children in a fixed order:
	 * choices, menu set, pizza, combos, discounts. An exception is logged, and the partly filled
	 * item is still returned.
	 */
	public static CBaseOrder loadFromDB(SKDBCtrl dbCtrl, SKRecordset datas, CBaseOrder parent)
	{
		COrderItemData item = new COrderItemData(parent);

		// mLoading stays true while the fields and children are filled and is cleared in the
		// finally block.
		item.mLoading = true;

		try
		{
			item.mId = datas.getInt("ItemId");
			item.mMenu = (CMenuData)MercuryPOSApp.findDataById(MercuryPOSApp.appMenus, datas.getInt("MenuId"));
			item.mNumber = datas.getFloat("Number");
			item.mPrice = datas.getDouble("Price");
			item.mSeatId = datas.getInt("SeatId");
			item.mSeatType = datas.getInt("SeatType");
			
			item.mStatus = datas.getInt("Status");
			// Local is stored one lower than mOrderLocation (saveItemToDB subtracts 1), so a
			// stored 0 loads as location 1.
			item.mOrderLocation = datas.getInt("Local") + 1;
			item.mItemLocation = datas.getInt("ItemType");
			item.mSize = datas.getInt("Size");
			item.mAttrib = datas.getInt("Attribs");

			item.mCreateTime = MercuryPOSApp.sqlDateTimeToDate(datas.getTimestamp("CreateTime"));
			item.mCreaterId = datas.getInt("Creater");

			item.mLastChangeTime = MercuryPOSApp.sqlDateTimeToDate(datas.getTimestamp("LastChangeTime"));
			item.mLastChangerId = datas.getInt("LastChangeEId");
			item.mChangeReason = datas.getString("ChangeReason");

			item.mSurchargeAmount = datas.getDouble("SurchargeAmount");
			item.mHoldTime = MercuryPOSApp.sqlDateTimeToDate(datas.getTimestamp("HoldTime"));
			item.mNotes = datas.getString("Notes");
			item.mGCTransId = datas.getInt("GCTransId");
			item.mCourse = datas.getInt("Course");
			
			item.mKitchenStatus = datas.getInt("KitchenStatus");
			item.mKitchenStatusChanged = false;
			
			item.mLoyaltyId = datas.getInt("LoyaltyId");
			item.mLoyaltyPlanId = datas.getInt("LoyaltyPlanId");
			item.mLoyaltyRefOrder = datas.getInt("LoyaltyRefOrder");

			// The demo build neither reads nor writes the Total column, and mTotal keeps 0 until
			// recalculate runs.
			if (!MercuryPOSApp.IS_DEMO) item.mTotal = datas.getDouble("Total");
			
			if (item.mNotes == null) item.mNotes = "";
			if (item.mChangeReason == null) item.mChangeReason = "";
			
			item.mSurcharge = (CDiscountData)MercuryPOSApp.findDataById(MercuryPOSApp.appDiscounts, datas.getInt("SurchargeId"));
			
			// Loaded prices are treated as manual, so repricing keeps the stored price rather than
			// the current menu price.
			item.mManualPrice = true;
			item.mComboClosed = true;
			
			item.loadChoiceFromDB(dbCtrl);
			item.loadMenuSetFromDB(dbCtrl);
			item.loadPizzaFromDB(dbCtrl);
			item.loadComboItemFromDB(dbCtrl);
			item.loadDiscountFromDB(dbCtrl);
		}
		catch(Exception e)
		{
			CLogMgmt.writeError(2, "COrderItemData.loadFromDB", new Exception(e.getMessage()));
		}
		finally
		{
			// Because this runs even after a failure, any loaded item counts as saved and
			// unchanged, and saveToDB skips it until something is modified.
			item.mChanged = false;
			item.mIsNew = false;
			item.mLoading = false;
		}

		return item;
	}

	/**
	 * Saves each choice in list order and stops at the first failure, returning false; rows
	 * already written stay written, and an empty list returns true.
	 */
	private boolean saveChoiceToDB(SKDBCtrl dbCtrl)
	{
		boolean result = true;

		if (mChoices.size() != 0)
		{
			Iterator<CBaseData> iter = mChoices.iterator();
			COrderItemChoice choice;

			while (iter.hasNext())
			{
				choice = (COrderItemChoice)iter.next();
				if (!choice.saveToDB(dbCtrl))
				{
					result = false;
					break;
				}
			}
		}

		return result;
	}
	
	/**
	 * Same pattern as the choices: the first failing discount stops the loop and makes the result
	 * false.
	 */
	private boolean saveDiscountToDB(SKDBCtrl dbCtrl)
	{
		boolean result = true;
		
		if (mDiscounts.size() != 0)
		{
			Iterator<CBaseData> iter = mDiscounts.iterator();
			COrderItemDiscount discount;

			while (iter.hasNext())
			{
				discount = (COrderItemDiscount)iter.next();
				if (!discount.saveToDB(dbCtrl))
				{
					result = false;
					break;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Saves combo members in order, stopping at the first failure; a member removed by removeCombo
	 * is no longer in the list, so it is not written here.
	 */
	private boolean saveComboItemToDB(SKDBCtrl dbCtrl)
	{
		boolean result = true;
		
		if (mComboItems.size() != 0)
		{
			Iterator<CBaseData> iter = mComboItems.iterator();
			COrderComboItem data;

			while (iter.hasNext())
			{
				data = (COrderComboItem)iter.next();
				if (!data.saveToDB(dbCtrl))
				{
					result = false;
					break;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Saves menu-set members in order and stops at the first failure.
	 */
	private boolean saveMenuSetToDB(SKDBCtrl dbCtrl)
	{
		boolean result = true;
		
		if (mMenuSetItems.size() != 0)
		{
			Iterator<CBaseData> iter = mMenuSetItems.iterator();
			COrderItemSetData data;

			while (iter.hasNext())
			{
				data = (COrderItemSetData)iter.next();
				if (!data.saveToDB(dbCtrl))
				{
					result = false;
					break;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Returns true without writing when the menu is not a pizza or no pizza object exists.
	 */
	private boolean savePizzaToDB(SKDBCtrl dbCtrl)
	{
		return mMenu.isPizza() && mPizza != null ? mPizza.saveToDB(dbCtrl) : true;
	}
	
	/**
	 * Updates the posOrderItems row for mId, or inserts one when none exists; ItemId and ClientId
	 * are written only on insert. Any exception is logged and the result set closed, and the item
	 * stays marked new or changed for a later retry.
	 */
	private boolean saveItemToDB(SKDBCtrl dbCtrl, int rowId)
	{
		boolean succ = false;

		SKRecordset datas = null;
		try
		{
			datas = dbCtrl.openEditable(String.format("select * from posOrderItems where ItemId = %d", mId));
			// A row already exists when the query returns one; otherwise the cursor moves to the
			// insert row before any column is set.
			boolean exist = datas.next();

			if (!exist)
			{
				datas.moveToInsertRow();
				datas.updateInt("ItemId", mId);
				datas.updateInt("ClientId", MercuryPOSApp.appClientId);
			}

			// Written on insert and update alike, so moving the item to another order through
			// setOrder takes effect on the next save.
			datas.updateInt("OrderId", mParent.mId);
			datas.updateInt("MenuId", mMenu.mId);
			datas.updateDouble("Number", mNumber);
			datas.updateDouble("Price", mPrice);
			datas.updateInt("SeatId", mSeatId);
			datas.updateInt("SurchargeId", mSurcharge != null ? mSurcharge.mId : 0);
			datas.updateDouble("SurchargeAmount", mSurchargeAmount);

			datas.updateInt("Status", mStatus);
			// Stored location is mOrderLocation minus 1, the reverse of the +1 in loadFromDB;
			// location 3 is stored as 2.
			datas.updateInt("Local", mOrderLocation - 1);
			datas.updateInt("ItemType", mItemLocation);
			datas.updateInt("Size", mSize);
			datas.updateInt("Attribs", mAttrib);

			// KitchenStatus is left untouched unless changeKitchenState ran since the last save.
			if (mKitchenStatusChanged) datas.updateInt("KitchenStatus", mKitchenStatus);
			
			if (mHoldTime == null) datas.updateNull("HoldTime");
			else datas.updateTimestamp("HoldTime", mHoldTime);

			datas.updateInt("Creater", mCreaterId);
			datas.updateTimestamp("CreateTime", mCreateTime);
			
			datas.updateTimestamp("LastChangeTime", mLastChangeTime);
			datas.updateInt("LastChangeEId", mLastChangerId);
			datas.updateString("ChangeReason", mChangeReason);
			datas.updateString("Notes", mNotes);
			datas.updateInt("GCTransId", mGCTransId);
			datas.updateInt("Course", mCourse);

			datas.updateInt("RowId", rowId);

			if (!MercuryPOSApp.IS_DEMO) datas.updateDouble("Total", mTotal);

			if (exist) datas.updateRow("posOrderItems", String.format("ItemId = %d", mId));
			else datas.insertRow("posOrderItems");

			datas.close();

			// Reset the flags only after the row has been written.
			
			mKitchenStatusChanged = false;
			// The item counts as unchanged after this, so another saveToDB call returns true
			// without writing.
			mIsNew = false;
			mChanged = false;
			succ = true;
		}
		catch(Exception e)
		{
			CLogMgmt.writeError(2, this.getClass().getSimpleName(), new Exception(e.getMessage()));
			SKRecordset.closeQuietly(datas);
		}

		return succ;
	}
	
	/**
	 * Always returns true; the flag is cleared before the void record is written, so the record is
	 * written at most once per void.
	 */
	private boolean saveVoidInfoToDB(SKDBCtrl dbCtrl)
	{
		if (mVoidOnThisTime)
		{
			mVoidOnThisTime = false;
			saveVoidInfo(dbCtrl, 2, mId, mVoidOperator, mVoidAuthorizer, mVoidReason);
		}

		return true;
	}
	
	/**
	 * Deletes any loyalty row for the item first, then inserts a fresh one only when the item is
	 * not voided and has a loyalty id above 0, so voiding or clearing the loyalty id removes the
	 * link.
	 */
	private boolean saveLoyalty(SKDBCtrl dbCtrl)
	{
		boolean succ = false;
		
		try
		{
			dbCtrl.exec(String.format("delete from posOrderLoyalty where ItemId = %d", mId));
			if (!isVoided() && mLoyaltyId > 0)
			{
				dbCtrl.exec(String.format("insert into posOrderLoyalty(Creater, ItemId, PlanId, LoyaltyId, RefOrder) values(%d, %d, %d, %d, %d)", mLastChangerId, mId, mLoyaltyPlanId, mLoyaltyId, mLoyaltyRefOrder));
			}
			succ = true;
		}
		catch(Exception e)
		{
			CLogMgmt.writeError(2, this.getClass().getSimpleName(), new Exception(e.getMessage()));
		}
		
		return succ;
	}
	
	/**
	 * Returns true without touching the database for a new item that was voided before its first
	 * save, and for a saved item with no changes. Otherwise the steps run with &&
	 * short-circuiting: children first, then loyalty, then the item row, then the void record, and
	 * the first false stops the chain.
	 */
	public boolean saveToDB(SKDBCtrl dbCtrl, int rowId)
	{
		return (mIsNew && isVoided()) || (!mIsNew && !mChanged) ? true : (saveChoiceToDB(dbCtrl) && saveMenuSetToDB(dbCtrl) && savePizzaToDB(dbCtrl) &&
							saveDiscountToDB(dbCtrl) && saveComboItemToDB(dbCtrl) && saveLoyalty(dbCtrl) && 
							saveItemToDB(dbCtrl, rowId) && saveVoidInfoToDB(dbCtrl));
	}
	
	/**
	 * Returns false and changes nothing when the item is already voided or closed. Otherwise it
	 * sets the voided bit, records the current user as both operator and authorizer with an empty
	 * reason, and flags a void record for the next save.
	 */
	public boolean doVoid()
	{
		boolean result = true;
		
		if (!isVoided() & !isClosed())
		{
			// isVoided reads only this attribute bit.
			mAttrib = mAttrib | ITEM_ATTRIB_VOIDED;
			mStatus = mStatus | ITEM_STATUS_VOIDED;
			mVoidOnThisTime = true;
			mVoidAuthorizer = MercuryPOSApp.appUserId;
			mVoidOperator = MercuryPOSApp.appUserId;
			mVoidReason = "";
			
			setChanged(true);
		}
		else
		{
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Rebuilds mMenuSets from the non-voided set members, adding each set once; indexOf compares
	 * with equals, so duplicates are judged by that method.
	 */
	public void resetMenuSets()
	{
		mMenuSets.clear();

		Iterator<CBaseData> iter = mMenuSetItems.iterator();
		COrderItemSetData item;

		while (iter.hasNext())
		{
			item = (COrderItemSetData)iter.next();
			// Voided members do not count, so a set whose members are all voided drops out of the
			// list.
			if (!item.isVoided() && mMenuSets.indexOf(item.getMenuSet()) < 0) mMenuSets.add(item.getMenuSet());
		}
	}
	
	/**
	 * Records a new kitchen state and flags it so saveItemToDB writes the KitchenStatus column.
	 */
	public void changeKitchenState(int newState)
	{
		mKitchenStatus = newState;
		mKitchenStatusChanged = true;
	}
	
	/**
	 * Rebuilds mChoiceSets from the non-voided choices, each set once, in the order the choices
	 * appear.
	 */
	public void resetChoiceSets()
	{
		mChoiceSets.clear();

		Iterator<CBaseData> iter = mChoices.iterator();

		while (iter.hasNext())
		{
			COrderItemChoice choice = (COrderItemChoice)iter.next();
			
			if (!choice.isVoided() && mChoiceSets.indexOf(choice.getChoiceSet()) < 0)
			{
				mChoiceSets.add(choice.getChoiceSet());
			}
		}
	}
	
	/**
	 * Creates a choice with a new id, appends it, and adds its set only if the set is not listed
	 * yet. A saved item (mIsNew false) is also marked ITEM_KITCHEN_MODIFIED; a new item keeps its
	 * kitchen state.
	 */
	public COrderItemChoice addChoice(float number, CChoiceData choice, CChoiceSetData set)
	{
		COrderItemChoice result = new COrderItemChoice(this);
		result.assignId();
		result.setChoice(choice);
		result.setChoiceSet(set);
		result.setNumber(number);
		
		mChoices.add(result);
		if (mChoiceSets.indexOf(set) < 0) mChoiceSets.add(set);
		
		// An item that is already saved is flagged as modified for the kitchen.
		
		if (!mIsNew) changeKitchenState(ITEM_KITCHEN_MODIFIED);
		setChanged(true);
		
		return result;
	}
	
	/**
	 * Adds the choice through addChoice and then overrides its price with the given custom price.
	 */
	public COrderItemChoice addCustomChoice(float number, double price, CChoiceData choice, CChoiceSetData set)
	{
		COrderItemChoice result = addChoice(number, choice, set);
		result.setCustomPrice(price);
		
		return result;
	}
	
	/**
	 * Fixes the price and sets mManualPrice, so later non-pizza repricing leaves it alone.
	 */
	public void manualPrice(double price)
	{
		mPrice = price;
		mManualPrice = true;
		setChanged(true);
	}
	
	/**
	 * Does nothing when no menu is set. A pizza item takes its price from the pizza attributes.
	 * Other items take the menu price (unless manual) and reprice set members, combo members and
	 * choices. The changed flag is raised when the price moved, when a choice repriced, or when it
	 * was already raised.
	 */
	public void reprice()
	{
		if (mMenu != null)
		{
			double old = mPrice;
			
			if (mMenu.isPizza())
			{
				repricePizza();
				setChanged(old != mPrice || mChanged);
			}
			else
			{
				// The menu price depends on the item location, the creation time and the size, so
				// changing any of these followed by reprice can change mPrice.
				if (!mManualPrice) mPrice = mMenu.getPrice(mItemLocation, mCreateTime, mSize);
				
				repriceMenuSet();
				repriceCombos();
				// Only the choice repricing result feeds the changed flag; set-member and combo
				// repricing return nothing here.
				boolean changed = repriceChoices();
				setChanged(changed || old != mPrice || mChanged);
			}
		}
	}
	
	/**
	 * Returns true when at least one non-voided choice reports a price change; voided choices are
	 * skipped.
	 */
	public boolean repriceChoices()
	{
		boolean changed = false;
		
		if (mChoices.size() > 0)
		{
			Iterator<CBaseData> iter = mChoices.iterator();
			COrderItemChoice choice;
			
			while (iter.hasNext())
			{
				choice = (COrderItemChoice)iter.next();
				if (!choice.isVoided() && choice.reprice()) changed = true;
			}
		}

		return changed;
	}
	
	public void repriceCombos()
	{
		if (mComboItems.size() != 0)
		{
			Iterator<CBaseData> iter = mComboItems.iterator();
			COrderComboItem combo;
			
			while (iter.hasNext())
			{
				combo = (COrderComboItem)iter.next();
				if (!combo.isVoided()) combo.reprice();
			}
		}
	}
	
	/**
	 * Goes through manualPrice, so a pizza item always ends up marked manual and changed; it
	 * relies on mPizza being non-null for pizza menus.
	 */
	public void repricePizza()
	{
		if (mMenu.isPizza()) manualPrice(mPizza.getMenuPrice(mMenu.getId()));
	}
	
	/**
	 * Reprices every set member, voided ones included.
	 */
	public void repriceMenuSet()
	{
		if (mMenuSetItems.size() != 0)
		{
			Iterator<CBaseData> iter = mMenuSetItems.iterator();

			while (iter.hasNext()) ((COrderItemSetData)iter.next()).reprice();
		}
	}
	
	/**
	 * Returns 0 when the tax does not apply at the relevant location: the item location under
	 * item-style taxing, otherwise the order location.
	 */
	private double getTaxSubAmount(double total, CTaxMgmt.CTaxData tax)
	{
		double amount = 0;
		
		boolean valid = 
			(MercuryPOSApp.appTaxMgmt.isItemStyleTax() && tax.isLocationValid(mItemLocation)) ||
			(!MercuryPOSApp.appTaxMgmt.isItemStyleTax() && tax.isLocationValid(mOrderLocation));
		
		if (valid)
		{
			// Inclusive tax is taken out of a gross amount: 110 at 10% gives 110 / 1.1 * 0.1 = 10.
			// Exclusive tax is added on top: 100 at 10% gives 10.
			amount = tax.isInclude() ? total / (1 + tax.getRate() / 100.0) * tax.getRate() / 100.0 : tax.getRate() * total / 100.0;
		}

		return amount;
	}
	
	/**
	 * Works out the taxable base and stores it, net of inclusive taxes, in mSubTotal, overwriting
	 * the gross value recalculate put there.
	 */
	private void retax()
	{
		double taxTotal = mTotal;
				
		// Allocate the order discount to this item in proportion to its share of the order subtotal.
		
		double orderDiscount = ((COrderData)mParent).getDiscount();
		if (orderDiscount != 0)
		{
			double orderSubTotal = ((COrderData)mParent).getSubTotal();
			// The item receives its share of the order discount: with mTotal 30, an order subtotal
			// of 120 and an order discount of -12, the base becomes 30 + 0.25 * -12 = 27. A zero
			// order subtotal skips the share, which avoids dividing by zero.
			if (orderSubTotal != 0) taxTotal += (taxTotal / orderSubTotal) * orderDiscount;
		}
		
		// A discount larger than the item total would give a negative base, so the base is clamped
		// to 0 and taxes are never negative here.
		if (taxTotal < 0) taxTotal = 0;
		
		mSubTotal = retax(taxTotal);
	}
	
	/**
	 * Computes the four taxes in order, each on the running amount, and subtracts each inclusive
	 * tax before the next one is computed. Example: 110 with tax 1 inclusive at 10% gives mTax1 10
	 * and a running amount of 100; tax 2 exclusive at 5% then gives 5. Returns the amount left
	 * after inclusive taxes.
	 */
	private double retax(double amount)
	{
		double amountNew = amount;
			
		if (!mMenu.isTax1()) mTax1 = 0; 
		else
		{
			mTax1 = getTaxSubAmount(amount, MercuryPOSApp.appTaxMgmt.getTax1());
			if (MercuryPOSApp.appTaxMgmt.getTax1().isInclude()) amountNew = MercuryPOSApp.subtract(amountNew, mTax1);
		}
		
		if (!mMenu.isTax2()) mTax2 = 0;
		else
		{
			mTax2 = getTaxSubAmount(amountNew, MercuryPOSApp.appTaxMgmt.getTax2());
			if (MercuryPOSApp.appTaxMgmt.getTax2().isInclude()) amountNew = MercuryPOSApp.subtract(amountNew, mTax2);
		}
		
		if (!mMenu.isTax3()) mTax3 = 0;
		else
		{
			mTax3 = getTaxSubAmount(amountNew, MercuryPOSApp.appTaxMgmt.getTax3());
			if (MercuryPOSApp.appTaxMgmt.getTax3().isInclude()) amountNew = MercuryPOSApp.subtract(amountNew, mTax3);
		}
		
		if (!mMenu.isTax4()) mTax4 = 0;
		else
		{
			mTax4 = getTaxSubAmount(amountNew, MercuryPOSApp.appTaxMgmt.getTax4());
			if (MercuryPOSApp.appTaxMgmt.getTax4().isInclude()) amountNew = MercuryPOSApp.subtract(amountNew, mTax4);
		}
		
		return amountNew;
	}
	
	/**
	 * Renews and sums the amounts of non-voided discounts into mDiscountTotal; it is set to 0
	 * first, so an item with no discounts totals 0.
	 */
	public void rediscount()
	{
		mDiscountTotal = 0;

		Iterator<CBaseData> iter = mDiscounts.iterator();
		COrderItemDiscount discount;

		while (iter.hasNext())
		{
			discount = (COrderItemDiscount)iter.next();
			if (!discount.isVoided())
			{
				discount.renewAmount();
				mDiscountTotal = MercuryPOSApp.add(mDiscountTotal, discount.getAmount());
			}
		}
	}
	
	public void resurcharge()
	{
		mSurchargeAmount = 0;

		// Only TYPE_SURCHARGE, STYLE_MENU surcharges produce an amount. Any other surcharge, or
		// none, leaves the amount at zero.
		if (mSurcharge != null && mSurcharge.getType() == CDiscountData.TYPE_SURCHARGE && mSurcharge.getStyle() == CDiscountData.STYLE_MENU)
		{
			// Style 1 is a fixed charge; style 2 is a percentage of the base amount, so a charge
			// of 10 on 50 gives 5. Any other style leaves the amount at 0.
			switch (mSurcharge.getDisStyle())
			{
				case 1:
					mSurchargeAmount = mSurcharge.getCharge();
				break;

				case 2:
					mSurchargeAmount = MercuryPOSApp.multiply(getAmountBeforeAddition(), (mSurcharge.getCharge() / 100.0));
				break;
			}
			
		}
	}

	/**
	 * Reprices when asked, then sets the base amount, the item discounts and the surcharge; mTotal
	 * is their sum. retax then sets the taxes and the net subtotal. Example: base 100, no
	 * discounts or surcharge, exclusive 10% tax gives a return of 110, while mTotal stays 100.
	 */
	public double recalculate(boolean reprice)
	{
		if (reprice) reprice();
		// Item discounts and the surcharge are recomputed after this, since a percentage surcharge
		// reads the same base amount.
		mSubTotal = getAmountBeforeAddition();
		
		rediscount();
		resurcharge();

		mTotal4OrderDiscount = MercuryPOSApp.add(mSubTotal, MercuryPOSApp.add(mSurchargeAmount, mDiscountTotal));
		mTotal = MercuryPOSApp.add(mSubTotal, MercuryPOSApp.add(mSurchargeAmount, mDiscountTotal));
		
		retax();

		// Absolute values are summed, so the total counts every tax's size whatever its sign.
		mTaxTotal = Math.abs(mTax1) + Math.abs(mTax2) + Math.abs(mTax3) + Math.abs(mTax4);
		// Inclusive taxes are already contained in mTotal, so only exclusive taxes are added.
		return MercuryPOSApp.add(mTotal, getExclusiveTax(mTax1, mMenu.isTax1(), MercuryPOSApp.appTaxMgmt.getTax1()) +
				getExclusiveTax(mTax2, mMenu.isTax2(), MercuryPOSApp.appTaxMgmt.getTax2()) +
				getExclusiveTax(mTax3, mMenu.isTax3(), MercuryPOSApp.appTaxMgmt.getTax3()) +
				getExclusiveTax(mTax4, mMenu.isTax4(), MercuryPOSApp.appTaxMgmt.getTax4()));
	}

	/**
	 * Returns a tax's size only when the menu is taxed by it and the tax is exclusive; inclusive
	 * taxes give 0 because they are already inside the total.
	 */
	private double getExclusiveTax(double tax, boolean isTax, CTaxMgmt.CTaxData data)
	{
		return isTax && !data.isInclude() ? Math.abs(tax) : 0;
	}

	/**
	 * Re-parents the item; the new order id is written on the next saveItemToDB.
	 */
	public void setOrder(COrderData order)
	{
		mParent = order;
		setChanged(true);
	}
	
	public int getOrderId()
	{
		return mParent.mId;
	}

	public int getOrderLocation()
	{
		return mOrderLocation;
	}

	public void setOrderLocation(int location)
	{
		mOrderLocation = location;
		setChanged(true);
	}
	
	public int getItemLocation()
	{
		return mItemLocation;
	}

	public void setItemLocation(int location)
	{
		mItemLocation = location;
		setChanged(true);
	}
	
	public int getSeatId()
	{
		return mSeatId;
	}
	
	public void setSeatId(int seatId)
	{
		mSeatId = seatId;
		setChanged(true);
	}
	
	public int getSeatType()
	{
		return mSeatType;
	}
	
	public void setSeatType(int seatType)
	{
		mSeatType = seatType;
		setChanged(true);
	}

	public int getSize()
	{
		return mSize;
	}
	
	public void setSize(int size)
	{
		mSize = size;
		setChanged(true);
	}

	public double getPrice()
	{
		return mPrice;
	}
	
	public float getNumber()
	{
		return mNumber;
	}
	
	public void setNumber(float number)
	{
		mNumber = number;
		setChanged(true);
	}
	
	public int getStatus()
	{
		return mStatus;
	}
	
	public void setStatus(int status)
	{
		mStatus = status;
		setChanged(true);
	}
	
	public int getAttrib()
	{
		return mAttrib;
	}
	
	public int getKitchenStatus()
	{
		return mKitchenStatus;
	}
	
	/**
	 * Each is* check masks only its own bit, so other bits set in mAttrib do not affect the
	 * result.
	 */
	public boolean isSent()
	{
		return (mAttrib & ITEM_ATTRIB_SENT) == ITEM_ATTRIB_SENT; 
	}
	
	public boolean isServed()
	{
		return (mAttrib & ITEM_ATTRIB_SERVED) == ITEM_ATTRIB_SERVED;
	}
	
	public boolean isVoided()
	{
		return (mAttrib & ITEM_ATTRIB_VOIDED) == ITEM_ATTRIB_VOIDED;
	}
	
	public boolean isClosed()
	{
		return (mAttrib & ITEM_ATTRIB_CLOSED) == ITEM_ATTRIB_CLOSED;
	}
	
	/**
	 * Exact comparison: a status holding other bits besides 1 does not count as an automatic hold.
	 */
	public boolean isHoldAuto()
	{
		return mStatus == ITEM_STATUS_HOLD_AUTO;
	}
	
	public boolean isHoldManual()
	{
		return mStatus == ITEM_STATUS_HOLD_MANUAL;
	}
	
	public boolean isManualPrice()
	{
		return mManualPrice;
	}
	
	public CMenuData getMenu()
	{
		return mMenu;
	}
	
	public COrderItemPizza getPizza()
	{
		return mPizza;
	}

	/**
	 * Computes the item amount before discounts, surcharge and tax; an item without a menu counts
	 * as 0. Menu-set items add their non-voided members; pizza items add the pizza amount; all
	 * other items add combo members and choices.
	 */
	public double getAmountBeforeAddition()
	{
		if (mMenu == null) return 0;
		
		// Example: price 5 and quantity 2 start the amount at 10.
		double amount = mPrice * mNumber;

		// Set members are added as member total times member quantity and are not multiplied by
		// the item quantity.
		if (mMenu.isMenuSet() && mMenuSetItems.size() > 0)
		{
			Iterator<CBaseData> iter = mMenuSetItems.iterator();
			COrderItemSetData setItem;

			while (iter.hasNext())
			{
				setItem = (COrderItemSetData)iter.next();
				if (!setItem.isVoided()) amount = MercuryPOSApp.add(amount, MercuryPOSApp.multiply(setItem.getTotal(), setItem.getNumber()));
			}
		}
		else
		{
			// The pizza amount is per unit, so it is multiplied by the item quantity: 3.5 at
			// quantity 2 adds 7.
			if (mMenu.isPizza() && mPizza != null) amount = MercuryPOSApp.add(amount, MercuryPOSApp.multiply(mPizza.getAmount(), mNumber));
			else
			{
				// Compute combos
				
				Iterator<CBaseData> iter = mComboItems.iterator();
				COrderComboItem combo;
				
				while (iter.hasNext())
				{
					combo = (COrderComboItem)iter.next();
					// A combo member adds its price times its quantity times the item quantity;
					// price 1.5, quantity 1 and item quantity 2 add 3.
					if (!combo.isVoided()) amount = MercuryPOSApp.add(amount, MercuryPOSApp.multiply(MercuryPOSApp.multiply(combo.getPrice(), combo.getNumber()), mNumber));
				}
				
				// Compute choices
				
				iter = mChoices.iterator();
				COrderItemChoice choice;

				while (iter.hasNext())
				{
					choice = (COrderItemChoice)iter.next();
					if (!choice.isVoided())
					{
						// For a quantity menu a choice is charged once (price times choice count);
						// otherwise it is also multiplied by the item quantity, so a 1.0 choice on
						// 2 items adds 2.
						if (mMenu.isQuantity()) amount = MercuryPOSApp.add(amount, MercuryPOSApp.multiply(choice.getPrice(), choice.getNumber()));
						else amount = MercuryPOSApp.add(amount, MercuryPOSApp.multiply(MercuryPOSApp.multiply(choice.getPrice(), choice.getNumber()), mNumber));
					}
				}
			}
		}
			
		return amount;
	}

	/**
	 * Recomputes every total, so each call also rewrites the stored discount, surcharge, tax and
	 * total fields.
	 */
	public double getAmount(boolean reprice)
	{
		return recalculate(reprice);
	}
	
	public double getDiscountTotal()
	{
		return mDiscountTotal;
	}
	
	/**
	 * After recalculate this holds the taxable base net of inclusive taxes, not the base amount
	 * before discounts.
	 */
	public double getSubTotal()
	{
		return mSubTotal;
	}
	
	public double getTaxTotal()
	{
		return mTaxTotal;
	}
	
	public double getTotal4OrderDiscount()
	{
		return mTotal4OrderDiscount;
	}
	
	public double getTotal()
	{
		return mTotal;
	}
	
	/**
	 * These getters return the live lists, so a caller's additions or removals change the item
	 * directly.
	 */
	public List<CBaseData> getChoices()
	{
		return mChoices;
	}
	
	public List<CBaseData> getChoiceSets()
	{
		return mChoiceSets;
	}

	public List<CBaseData> getMenuSetItems()
	{
		return mMenuSetItems;
	}
	
	public List<CBaseData> getMenuSets()
	{
		return mMenuSets;
	}

	public List<CBaseData> getComboItems()
	{
		return mComboItems;
	}
	
	public void setHoldTime(Date holdTime)
	{
		mHoldTime = holdTime;
		setChanged(true);
	}
	
	public Date getHoldTime()
	{
		return mHoldTime;
	}
	
	public CDiscountData getSurcharge()
	{
		return mSurcharge;
	}
	
	/**
	 * The surcharge amount is recomputed at once from the current base amount; a null surcharge
	 * gives 0.
	 */
	public void setSurcharge(CDiscountData surcharge)
	{
		mSurcharge = surcharge;
		resurcharge();
		setChanged(true);
	}
	
	public double getSurchargeAmount()
	{
		return mSurchargeAmount;
	}
	
	public int getCourse()
	{
		return mCourse;
	}
	
	public void setCourse(int course)
	{
		mCourse = course;
		setChanged(true);
	}
	
	public int getGCTransId()
	{
		return mGCTransId;
	}
	
	public void setGCTransId(int transId)
	{
		mGCTransId = transId;
		setChanged(true);
	}
	
	/**
	 * True only for a non-voided item whose menu id is one of the two ids listed here.
	 */
	public boolean isGCTrans()
	{
		return (!isVoided() && mMenu != null && (mMenu.getId() == 9000001 || mMenu.getId() == 9000002)) ? true : false;
	}

	/**
	 * An index outside 0 to size-1 returns false without touching any choice.
	 */
	public boolean voidChoice(int index)
	{
		return index >= 0 && index <= (mChoices.size() - 1) ? voidChoice((COrderItemChoice)mChoices.get(index)) : false;
	}
	
	/**
	 * Voids the choice and rebuilds mChoiceSets, so a set with no remaining live choice is
	 * dropped; null returns false.
	 */
	public boolean voidChoice(COrderItemChoice choice)
	{
		boolean result = true;
		
		if (choice == null) result = false;
		else
		{
			choice.setVoided(true);
		
			resetChoiceSets();
		}
		
		return result;
	}
	
	/**
	 * Counts non-voided choices whose choice data exists and is custom; choices with null choice
	 * data are skipped.
	 */
	public int existCustomChoice()
	{
		Iterator<CBaseData> iter = mChoices.iterator();
		int count = 0;
		
		while (iter.hasNext())
		{
			COrderItemChoice itemChoice = (COrderItemChoice)iter.next();
			CChoiceData choice = itemChoice.getChoice();
			if (!itemChoice.isVoided() && choice != null && choice.isCustom()) count++;
		}
		
		return count;
	}
	
	/**
	 * Appends the matching choices to the caller's list without clearing it first.
	 */
	public void getCustomChoices(List<CBaseData> choices)
	{
		Iterator<CBaseData> iter = mChoices.iterator();
		
		while (iter.hasNext())
		{
			COrderItemChoice itemChoice = (COrderItemChoice)iter.next();
			CChoiceData choice = itemChoice.getChoice();
			
			if (!itemChoice.isVoided() && choice != null && choice.isCustom()) choices.add(itemChoice);
		}
	}

	/**
	 * Returns a new list, so the caller may change it without affecting mChoices.
	 */
	public List<CBaseData> getValidChoices()
	{
		List<CBaseData> choices = new ArrayList<CBaseData>();
		Iterator<CBaseData> iter = mChoices.iterator();
		COrderItemChoice choice;
		
		while (iter.hasNext())
		{
			choice = (COrderItemChoice)iter.next();
			if (!choice.isVoided()) choices.add(choice);
		}
		
		return choices;
	}
	
	public List<CBaseData> getValidDiscounts()
	{
		List<CBaseData> discounts = new ArrayList<CBaseData>();
		Iterator<CBaseData> iter = mDiscounts.iterator();

		COrderItemDiscount discount;

		while (iter.hasNext())
		{
			discount = (COrderItemDiscount)iter.next();
			if (!discount.isVoided()) discounts.add(discount);
		}

		return discounts;
	}

	/**
	 * The member takes its menu from the set item; the set is added to mMenuSets only if it is
	 * missing.
	 */
	public COrderItemSetData addMenuSet(float number, CMenuSetItemData item, CMenuSetData set)
	{
		COrderItemSetData result = new COrderItemSetData(this);
		result.assignId();
		result.setMenu(item.getMenu());
		result.setMenuSetItem(item);
		result.setMenuSet(set);
		result.setNumber(number);
		
		mMenuSetItems.add(result);
		if (mMenuSets.indexOf(set) < 0) mMenuSets.add(set);
		
		setChanged(true);

		return result;
	}
	
	/**
	 * Voids the member and rebuilds mMenuSets; null returns false.
	 */
	public boolean voidMenuSet(COrderItemSetData item)
	{
		boolean result = true;
		
		if (item == null) result = false;
		else
		{
			item.setVoided(true);
			resetMenuSets();
		}
		
		return result;
	}
	
	/**
	 * Returns the non-voided set members themselves, not the menu sets in mMenuSets.
	 */
	public List<CBaseData> getValidMenuSets()
	{
		List<CBaseData> sets = new ArrayList<CBaseData>();
		Iterator<CBaseData> iter;
		COrderItemSetData item;

		if (mMenuSetItems != null)
		{
			iter = mMenuSetItems.iterator();

			while (iter.hasNext())
			{
				item = (COrderItemSetData)iter.next();
				if (!item.isVoided()) sets.add(item);
			}
		}

		return sets;
	}
	
	/**
	 * Voided discounts are checked too, so a voided discount with the order-overlap flag still
	 * makes this true.
	 */
	public boolean isOrderOverlap()
	{
		Iterator<CBaseData> iter = mDiscounts.iterator();
		COrderItemDiscount discount;
		boolean result;

		while (iter.hasNext())
		{
			discount = (COrderItemDiscount)iter.next();
			if (discount.getDiscount().isOrderOverlap())
			{
				result = true;
				return result;
			}
		}
		
		result = false;
		return result;
	}

	/**
	 * Same scan as isOrderOverlap but for the VIP-overlap flag, voided discounts included.
	 */
	public boolean isVIPOverlap()
	{
		Iterator<CBaseData> iter = mDiscounts.iterator();
		COrderItemDiscount discount;
		boolean result;

		while (iter.hasNext())
		{
			discount = (COrderItemDiscount)iter.next();
			if (discount.getDiscount().isVIPOverlap()) 
			{
				result = true;
				return result;
			}

		}

		result = false;
		return result;
	}
	
	public int getLoyaltyId()  { return mLoyaltyId; }
	public int getLoyaltyPlanId() { return mLoyaltyPlanId; }
	public int getLoyaltyRefOrder() { return mLoyaltyRefOrder; }
	public boolean isLoyalty() { return mLoyaltyId > 0; }
	
	/**
	 * The reference order is kept only for loyalty style 2; any other style stores 0.
	 */
	public void loyalty(int planId, int loyaltyId, int refOrder, int loyaltyStyle)
	{
		mLoyaltyId = loyaltyId; 
		mLoyaltyPlanId = planId;
		if (loyaltyStyle == 2) mLoyaltyRefOrder = refOrder; else mLoyaltyRefOrder = 0; 
		setChanged(true);
	}

	/**
	 * The three add variants record the current user as operator and append the discount, but they
	 * do not call setChanged; mDiscountTotal changes only when rediscount or recalculate runs
	 * next.
	 */
	public COrderItemDiscount addDiscount(int authId, CDiscountData discount, int quantity, String notes)
	{
		COrderItemDiscount item = new COrderItemDiscount(this);
		item.assignId();
		item.setNotes(notes);
		item.setDiscount(discount);
		item.setAppliedQty(quantity);
		item.setAuthorizer(authId);
		item.setOperator(MercuryPOSApp.appUserId);
		mDiscounts.add(item);

		return item;
	}
	
	public COrderItemDiscount addDiscountWithAmount(int authId, CDiscountData discount, double amount, String notes)
	{
		COrderItemDiscount item = new COrderItemDiscount(this);
		item.assignId();
		item.setNotes(notes);
		// The amount is stored negated, so a 5.00 discount is kept as -5.00 and lowers the total
		// when it is summed.
		item.setAmount(-amount);
		item.setDiscount(discount);
		item.setAuthorizer(authId);
		item.setOperator(MercuryPOSApp.appUserId);
		mDiscounts.add(item);

		return item;
	}
	
	public COrderItemDiscount addDiscountWithPrice(int authId, CDiscountData discount, double price, String notes)
	{
		COrderItemDiscount item = new COrderItemDiscount(this);
		item.assignId();
		item.setNotes(notes);
		item.setPrice(price);
		item.setDiscount(discount);
		item.setAuthorizer(authId);
		item.setOperator(MercuryPOSApp.appUserId);
		mDiscounts.add(item);

		return item;
	}
	
	public boolean isComboClosed()
	{
		return mComboClosed;
	}
	
	/**
	 * The new combo member starts at quantity 1 and is priced before it is appended.
	 */
	public COrderComboItem addComboItem(CMenuData menu)
	{
		COrderComboItem item = new COrderComboItem(this, menu);
		item.assignId();
		item.setNumber(1);
		item.reprice();
		
		mComboItems.add(item);
		
		return item;
	}
	
	/**
	 * Returns false when the combo item is marked unique and a non-voided member with the same
	 * menu id exists, or when its group is marked unique and a non-voided member of that group
	 * exists; an unknown item or group passes its check.
	 */
	public boolean canAddComboItem(CMenuData master, int menuId, int groupId)
	{
		boolean ret = true;

		// The labelled block lets the loop leave at the first duplicate without scanning the rest.
		checkItem:
		{
			CMenuData.CComboItem menu = master.getComboItem(menuId);

			if (menu != null && menu.isUnique())
			{
				Iterator<CBaseData> iter = mComboItems.iterator();
				COrderComboItem item;

				while (iter.hasNext())
				{
					item = (COrderComboItem)iter.next();
					if (!item.isVoided() && item.getMenu().getId() == menuId)
					{
						ret = false;
						break checkItem;
					}
				}
			}
		}
		
		// The group check runs only when the item check passed.
		if (!ret) ret = false;
		else
		{
			checkGroup:
			{
				CMenuData.CComboGroup group = master.getComboGroup(groupId);
	
				if (group != null && group.isUnique())
				{
					Iterator<CBaseData> iter = mComboItems.iterator();
					COrderComboItem item;
	
					while (iter.hasNext())
					{
						item = (COrderComboItem)iter.next();
						if (!item.isVoided() && item.getMenu().getGroupId() == groupId)
						{
							ret = false;
							break checkGroup;
						}
					}
				}
			}
		}

		return ret;
	}
	
	/**
	 * Removes the member from the list entirely, so saveComboItemToDB no longer writes it, unlike
	 * voidComboItem, which keeps it with a void flag.
	 */
	public void removeCombo(COrderComboItem item)
	{
		mComboItems.remove(item);
		setChanged(true);
	}

	public void voidComboItem(COrderComboItem item)
	{
		item.doVoid();
		setChanged(true);
	}
	
	/**
	 * Counts voided members as well.
	 */
	public int getComboItemCount()
	{
		return mComboItems.size();
	}
	
	/**
	 * Returns the last non-voided member in list order, or null when there is none.
	 */
	public COrderComboItem getLastComboItem()
	{
		COrderComboItem ret = null;
		Iterator<CBaseData> iter = mComboItems.iterator();
		COrderComboItem item;

		while (iter.hasNext())
		{
			item = (COrderComboItem)iter.next();
			if (!item.isVoided()) ret = item;
		}

		return ret;
	}

	public List<CBaseData> getValidComboItems()
	{
		List<CBaseData> items = new ArrayList<CBaseData>();
		Iterator<CBaseData> iter = mComboItems.iterator();
		COrderComboItem item;

		while (iter.hasNext())
		{
			item = (COrderComboItem)iter.next();
			if (!item.isVoided()) items.add(item);
		}

		return items;
	}
}
