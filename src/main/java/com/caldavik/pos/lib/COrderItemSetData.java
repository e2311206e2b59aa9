/*
 * Holds one member of a set menu inside an order item, stored in a posOrderItemsMember row keyed
 * by LstId, with ItemId pointing at the parent, and owns a list of COrderItemSetChoice children.
 * Loading reads the row, resolves the menu, menu set and matching set item from in-memory lists,
 * loads the unvoided choices and then reprices. Saving writes the member row first and then each
 * choice. mChoiceSets mirrors the distinct sets of unvoided choices and is rebuilt after loading
 * and after each void.
 */
package com.caldavik.pos.lib;

import java.util.ArrayList;
import java.util.List;

public class COrderItemSetData extends CBaseOrder {

	private List<CBaseData> mChoices; // List<COrderItemSetChoice>
	/**
	 * Kept in first-seen order; duplicates are found with indexOf, so by equals.
	 */
	private List<CBaseData> mChoiceSets; // List<CChoiceSetData>
	private CMenuData mMenu;
	private CMenuSetData mMenuSet; 
	private CMenuSetItemData mMenuSetItem; 
	private float mNumber;
	private double mPrice;
	/**
	 * Cached by reprice; getTotal returns the last computed value.
	 */
	private double mTotal;
	private int mSize;
	private boolean mVoided;
	
	@Override
	protected void setDBTableId() {
		this.mDBTableId = 57;
	}
	
	public COrderItemSetData(CBaseOrder parent) {
		super(parent);
		mMenu = null;
		mMenuSet = null;
		mMenuSetItem = null;
		mNumber = 0;
		mPrice = 0;
		mTotal = 0;
		mSize = 0;
	 	mVoided = false;
		mChoices = new ArrayList<CBaseData>();
		mChoiceSets = new ArrayList<CBaseData>();
	}
	
	private void resetChoiceSets() {
		mChoiceSets.clear();
		for (CBaseData choice : mChoices) {
			if (!((COrderItemSetChoice)choice).isVoided()) {
				if (mChoiceSets.indexOf(((COrderItemSetChoice)choice).getChoiceSet()) < 0)
				    mChoiceSets.add(((COrderItemSetChoice)choice).getChoiceSet());
			}
		}
	}
	
	private void loadChoiceFromDB(SKDBCtrl dbCtrl) {
		mChoiceSets.clear();
		mChoices.clear();
		try {
			// Only State 0 rows are loaded, in Id order.
			String sql = String.format("select * from posOrderItemsMemberChoice where LstId = %d and State = 0 order by Id", mId);
			SKRecordset datas = dbCtrl.openQuest(sql);
			while (datas.next()) {
				COrderItemSetChoice child = (COrderItemSetChoice) COrderItemSetChoice.loadFromDB(dbCtrl, datas, this);
				if (child != null) mChoices.add(child);
			}
			datas.close();
		} catch (Exception ex) {
			CLogMgmt.writeError(2, getClass().getSimpleName(), new Exception(ex.getMessage()));
		}
		// Runs even if the query failed, leaving both lists empty.
		resetChoiceSets();
	}
	
	/**
	 * Returns the first set item whose menu id matches, or null; every item must have a menu.
	 */
	private static CMenuSetItemData findMenuSetItem(CMenuSetData set, int menuId) {
		CMenuSetItemData result = null;
		for (CBaseData item : set.getItems()) {
			if (((CMenuSetItemData) item).getMenu().getId() == menuId) {
				result = (CMenuSetItemData) item;
				break;
			}
		}
		return result;
	}
	
	public static CBaseOrder loadFromDB(SKDBCtrl dbCtrl, SKRecordset datas, CBaseOrder parent) {
		COrderItemSetData data = new COrderItemSetData(parent);
		data.mLoading = true;
		try {
			data.mId = datas.getInt("LstId");
			data.mMenu = (CMenuData) MercuryPOSApp.findDataById(MercuryPOSApp.appMenus, datas.getInt("MenuId"));
			data.mMenuSet = (CMenuSetData) MercuryPOSApp.findDataById(MercuryPOSApp.appMenuSets, datas.getInt("SubId"));
			if (data.mMenu != null && data.mMenuSet != null)
				data.mMenuSetItem = findMenuSetItem(data.mMenuSet, data.mMenu.getId()); 
			data.mNumber = datas.getFloat("Number");
			data.mVoided = datas.getInt("State") == 1;
			data.mSize = datas.getInt("Size");
			data.mName = (data.mMenu != null) ? data.mMenu.getName() : "<Unkonwn>";
			// The Price column is read only from a database at or above this version; on older
			// ones the base price is 0, so the total comes from the choices alone.
			if (MercuryPOSApp.appPOSSetting.getDBVer() >= 20160524) 
				data.mPrice = datas.getDouble("Price");
			else
				data.mPrice = 0;
			data.loadChoiceFromDB(dbCtrl);
			// Loaded choices are not new, so their reprice returns early and their stored prices
			// are what get summed.
			data.reprice();
		} catch (Exception ex) {
			CLogMgmt.writeError(2, "COrderSetItemData", new Exception(ex.getMessage()));
		} finally {
			// The flags are cleared last, after reprice, so a freshly loaded member is saved only
			// once it is changed.
			data.mChanged = false;
			data.mIsNew = false;
			data.mLoading = false;
		}
		return data;
	}
	
	private boolean saveChoiceToDB(SKDBCtrl dbCtrl) {
		boolean result = true;
		// Stops at the first failing choice; choices already written stay written.
		for (CBaseData choice : this.mChoices) {
			if (! ((COrderItemSetChoice) choice).saveToDB(dbCtrl)) {
				result = false;
				break;
			}
		}
		return result;
	}
	
	@Override
	public boolean saveToDB(SKDBCtrl dbCtrl) {
		boolean result = false;
		if (mIsNew || mChanged) {
			SKRecordset datas = null;
			try {
				if (mVoided) {
					if (!mIsNew) 
						dbCtrl.exec("delete from posOrderItemsMember where LstId =" + mId);
				} else {
					datas = dbCtrl.openEditable(String.format("select * from posOrderItemsMember where LstId = %d", mId));
					boolean exists = datas.next();
					if (! exists) {
						datas.moveToInsertRow();
						datas.updateInt("LstId", mId);
						datas.updateInt("ItemId", mParent.mId);
					}
					// Requires mMenu and mMenuSet to be set.
					datas.updateInt("MenuId", mMenu.getId()); 
					datas.updateInt("SubId", mMenuSet.getId());
					datas.updateDouble("Number", mNumber);
					datas.updateInt("State", mVoided ? 1 : 0);
					datas.updateInt("Size", mSize);
					if (MercuryPOSApp.appPOSSetting.getDBVer() >= 20160524) 
						datas.updateDouble("Price", mPrice);
					if (exists) {
						datas.updateRow("posOrderItemsMember", String.format("LstId = %d", mId));
					} else {
						datas.insertRow("posOrderItemsMember");
					}
					datas.close();
					
					// Returns false with the member's flags still set, so a later save retries the
					// member and its remaining choices.
					if (!saveChoiceToDB(dbCtrl))
						return false;
				}
				mIsNew = false;
				mChanged = false;
				result = true;
			} catch (Exception ex) {
				CLogMgmt.writeError(2, getClass().getSimpleName(), new Exception(ex.getMessage()));
				SKRecordset.closeQuietly(datas);
			}
		} else
			result = true;
		return result;
	}

	public COrderItemSetChoice addChoice(float number, CChoiceData choice, CChoiceSetData subCategory) {
		COrderItemSetChoice result = new COrderItemSetChoice(this);
		// The new choice gets its id before it is added; its price is set by reprice.
		result.assignId();
		result.setChoice(choice);
		result.setChoiceSet(subCategory);
		result.setNumber(number);
		mChoices.add(result);
		if (mChoiceSets.indexOf(subCategory) < 0)
		    mChoiceSets.add(subCategory);
		setChanged(true);
		return result;
	}
	
	public boolean voidChoice(int index) {
		boolean result = false;
		// An index out of range returns false and changes nothing.
		if ((index >= 0) && (index <= mChoices.size() - 1)) 
			result = voidChoice((COrderItemSetChoice) mChoices.get(index));
		return result;
	}
	
	public boolean voidChoice(COrderItemSetChoice choice) {
		boolean result = false; 
		if (choice == null) return result;
		result = true;
		// The choice stays in mChoices; its voided flag makes its save delete the row and makes
		// getValidChoices and resetChoiceSets skip it.
		choice.setVoided(true);
		resetChoiceSets();
		return result;
	}
	
	public double reprice() {
		// A voided or choiceless member's total is just its base price.
		mTotal = mPrice;
		
		if ((!mVoided) && (this.mChoices.size() != 0)) {
			double menuPrice = 0, price = 0;
			for (CBaseData choise : mChoices) {
				((COrderItemSetChoice)choise).reprice();
				menuPrice = ((COrderItemSetChoice)choise).getPrice(); 
				price = price + menuPrice;
			} 
			mTotal = mPrice + price;
		}
		return mTotal;
	}
	
	public CMenuData getMenu() {
		return mMenu;
	}

	public void setMenu(CMenuData item) {
		mMenu = item;
		setChanged(true);
	}

	public List<CBaseData> getChoices() {
		// Returns the internal list, so changes to it affect this member.
		return mChoices;
	}
	
	public List<CBaseData> getValidChoices() {
		List<CBaseData> result = new ArrayList<CBaseData>();
		for (CBaseData choice : mChoices) {
			if (!((COrderItemSetChoice)choice).isVoided()) 
				result.add(choice);
		}
		return result;
	}

	public List<CBaseData> getChoiceSets() {
		return mChoiceSets;
	}

	public CMenuSetData getMenuSet() {
		return mMenuSet;
	}

	public void setMenuSet(CMenuSetData value) {
		this.mMenuSet = value;
		setChanged(true);
	}
	
	public CMenuSetItemData getMenuSetItem() {
		return mMenuSetItem;
	}
	
	public void setMenuSetItem(CMenuSetItemData value) {
		mMenuSetItem = value;
		// Takes the member's base price from the set item, which must not be null.
		mPrice = mMenuSetItem.getPrice();
		setChanged(true);
	}

	public float getNumber() {
		return mNumber;
	}

	public void setNumber(float value) {
		mNumber = value;
		setChanged(true);
	}

	public double getPrice() {
		return mPrice;
	}

	public double getTotal() {
		return mTotal;
	}

	public int getSize() {
		return mSize;
	}

	public void setSize(int value) {
		mSize = value;
		setChanged(true);
	}

	public boolean isVoided() {
		return mVoided;
	}

	public void setVoided(boolean value) {
		mVoided = value;
		setChanged(true);
	}
}
