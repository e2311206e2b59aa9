/*
 * Represents one choice picked on an order item, which may exchange one choice for another, backed
 * by a posOrderItemChoice row. loadFromDB fills an instance from a recordset row, and saveToDB
 * writes it back by update or insert; the parent is used as a COrderItemData. reprice derives the
 * price from the parent item's menu choice-set parameters, but only for a new choice whose price
 * was never set by hand. Loading and saving both set the manual-price flag, so a stored choice
 * keeps its price.
 */
package com.caldavik.pos.lib;

public class COrderItemChoice extends CBaseOrder {

	protected CChoiceSetData mChoiceSet = null;
	protected CChoiceData mChoice = null;
	protected float mNumber = 0;
	protected double mPrice = 0;
	protected boolean mVoided = false;
	/**
	 * The choice this one was exchanged for; mToName and mToNameRId hold its display name and name
	 * resource id, copied in setChoiceExchanged or read from the row.
	 */
	protected CChoiceData mChoiceExchanged = null;
	protected boolean mManualPrice = false;
	protected String mToName = "";
	protected int mToNameRId = 0;

	public COrderItemChoice(CBaseOrder parent) {
		super(parent);
	}
	
	@Override
	protected void setDBTableId() {
		mDBTableId = 38;
	}
	
	protected COrderItemData getOrderItem() {
		return (COrderItemData) mParent;
	}


	/**
	 * Reads the current row of a recordset that is already positioned. Names come from the row's
	 * own columns rather than from the looked-up choices. The finally block marks the object saved
	 * and unchanged even if a read failed.
	 */
	public static CBaseOrder loadFromDB(SKDBCtrl dbCtrl, SKRecordset datas,
			CBaseOrder parent) {
		COrderItemChoice choice = new COrderItemChoice(parent);
		choice.mLoading = true;
		try {
			choice.mId = datas.getInt("Id");
			choice.mChoice = (CChoiceData) MercuryPOSApp.findDataById(MercuryPOSApp.appChoices, datas.getInt("CId"));
			choice.mChoiceSet = (CChoiceSetData) MercuryPOSApp.findDataById(MercuryPOSApp.appChoiceSets, datas.getInt("SetId"));
			choice.mPrice = datas.getDouble("Price");
			choice.mNumber = datas.getFloat("Number");
			choice.mChoiceExchanged = (CChoiceData) MercuryPOSApp.findDataById(MercuryPOSApp.appChoices, datas.getInt("ToCId"));
			choice.mVoided = (datas.getInt("Status") == 1);
			choice.mCreateTime = MercuryPOSApp.sqlDateTimeToDate(datas.getTimestamp("CreateTime"));
			choice.mCreaterId = datas.getInt("CreateId");
			choice.mLastChangeTime = MercuryPOSApp.sqlDateTimeToDate(datas.getTimestamp("LastChangeTime"));
			choice.mLastChangerId = datas.getInt("LastChangEmpId");
			choice.mNotes = datas.getString("Notes");
			choice.mName = datas.getString("CName");
			choice.mNameRId = datas.getInt("CNameRId");
			choice.mToName = datas.getString("ToName");
			choice.mToNameRId = datas.getInt("ToNameRId");
			if (choice.mNotes == null) choice.mNotes = "";
			choice.mManualPrice = true;
		} catch (Exception e) {
			CLogMgmt.writeError(2, "COrderItemChoice", new Exception(e.getMessage()));
		} finally {
			choice.mChanged = false;
			choice.mIsNew = false;
			choice.mLoading = false;
		}
		
		return choice;
	}

	/**
	 * Skips records that are neither new nor changed. CreateTime and CreateId go in only on
	 * insert, null references are stored as 0, and the name columns are not written here. Success
	 * clears the new and changed flags and sets the manual-price flag; a failure logs the error,
	 * closes the recordset and returns false.
	 */
	@Override
	public boolean saveToDB(SKDBCtrl dbCtrl) {
		boolean result = false;
		if (!mIsNew && !mChanged) {
			result = true;
		} else {
			SKRecordset datas = null;
			try {
				datas = dbCtrl.openEditable(String.format("select * from posOrderItemChoice where Id = %d", mId));
				boolean exist = datas.next();
				if (!exist) {
					datas.moveToInsertRow();
					datas.updateInt("Id", mId);
					datas.updateInt("ItemId", mParent.mId);
					datas.updateTimestamp("CreateTime", mCreateTime);
					datas.updateInt("CreateId", mCreaterId);
				}
				datas.updateDouble("Price", mPrice);
				datas.updateDouble("Number", mNumber);
				datas.updateInt("Status", mVoided ? 1 : 0);
				datas.updateInt("CId", mChoice == null ? 0 : mChoice.mId);
				datas.updateInt("SetId", mChoiceSet == null ? 0 : mChoiceSet.mId);
				datas.updateInt("ToCId", mChoiceExchanged == null ? 0 : mChoiceExchanged.mId);
				datas.updateTimestamp("LastChangeTime", mLastChangeTime);
				datas.updateInt("LastChangEmpId", mLastChangerId);
				datas.updateString("Notes", mNotes);
				if (exist) {
					datas.updateRow("posOrderItemChoice", String.format("Id = %d", mId));
				} else {
					datas.insertRow("posOrderItemChoice");
				}
				datas.close();
				mIsNew = false;
				mChanged = false;
				mManualPrice = true;
				result = true;
			} catch (Exception e) {
				CLogMgmt.writeError(2, this.getClass().getSimpleName(), new Exception(e.getMessage()));
				SKRecordset.closeQuietly(datas);
			}
		}
		return result;
	}
	
	/**
	 * Returns false when the set or the choice is missing or the choice is voided. Returns true
	 * without recalculating for a stored, manually priced or custom choice.
	 */
	public boolean reprice() {
		boolean result = false;
		if (mChoiceSet == null || mChoice == null || mVoided) {
			result = false;
		} else if (!mIsNew || mManualPrice || mChoice.isCustom()) {
			result = true;
		} else {
			COrderItemData orderItem = getOrderItem();
			result = false;
			double old = mPrice;
			// Charge parameters are looked up by the choice set's id and the parent item's order
			// location.
			CMenuChoiceSet.CParam param = orderItem.getMenu().ChoiceParams(mChoiceSet.getId(), orderItem.getOrderLocation());
			// ChargeType CHARGE_PRICE uses the choice's own price for the item's location and
			// creation time. CHARGE_AMOUNT uses a flat charge. CHARGE_PERCENT uses a percentage of
			// the item price: 25 on 12.00 gives 3.00. Any other type keeps the old price and returns
			// false.
			switch (param.ChargeType) {
			case CMenuChoiceSet.CHARGE_PRICE:
				// price taken from the choice itself
				mPrice = mChoice.getPrice(orderItem.getOrderLocation(), orderItem.mCreateTime, orderItem.getPrice());
				break;
			case CMenuChoiceSet.CHARGE_AMOUNT:
				mPrice = param.Charge;
				break;
			case CMenuChoiceSet.CHARGE_PERCENT:
				// percentage of the item price
				mPrice = MercuryPOSApp.divide((MercuryPOSApp.multiply(getOrderItem().getPrice(), param.Charge)), 100);
				break;
			}
			// True is returned only when the price really changed, and then the record is marked
			// changed; an unchanged price returns false.
			if (old != mPrice) {
				result = true;
				setChanged(true);
			}
				
		}
		return result;
	}
	
	/**
	 * With no exchange name resource the base name is used. Otherwise the customised text for the
	 * resource id is used, falling back to the stored mToName when it is empty, and placed after
	 * the own name: A exchanged to B gives "A-->B".
	 */
	@Override
	public String getName() {
		String name;
		if (mToNameRId == 0) {
			name = super.getName();
		} else {
			name = MercuryPOSApp.appLanguageCtrl.getCustomizedText(mToNameRId, mToName);
			if (name.length() == 0) name = mToName;
			name = String.format("%s-->%s", mName, name);
		}
		return name;
	}

	public CChoiceSetData getChoiceSet() {
		return mChoiceSet;
	}

	public void setChoiceSet(CChoiceSetData choiceSet) {
		mChoiceSet = choiceSet;
		setChanged(true);
	}

	public CChoiceData getChoice() {
		return mChoice;
	}

	/**
	 * Copies the choice's name and name resource id so getName works from this object; a null
	 * choice leaves the previous name in place.
	 */
	public void setChoice(CChoiceData choice) {
		this.mChoice = choice;
		if (choice != null) {
			mName = choice.getName();
			mNameRId = choice.mNameRId;
		}
		setChanged(true);
	}

	public CChoiceData getChoiceExchanged() {
		return mChoiceExchanged;
	}

	public void setChoiceExchanged(CChoiceData choiceExchanged) {
		mChoiceExchanged = choiceExchanged;
		if (choiceExchanged != null) {
			mToName = choiceExchanged.getName();
			mToNameRId = choiceExchanged.mNameRId;
		}
		setChanged(true);
	}

	public float getNumber() {
		return mNumber;
	}

	public void setNumber(float number) {
		this.mNumber = number;
		setChanged(true);
	}

	public double getPrice() {
		return mPrice;
	}

	/**
	 * Marks the price manual, so later reprice calls keep it.
	 */
	public void setCustomPrice(double price) {
		mPrice = price;
		mManualPrice = true;
		setChanged(true);
	}
	
	/**
	 * The price drops to 0 whether voiding or restoring. For a choice already saved, the parent
	 * item's kitchen state is set to modified.
	 */
	public void setVoided(boolean voided) {
		mVoided = voided;
		mPrice = 0;
		setChanged(true);
		if (!mIsNew) {
			((COrderItemData)mParent).changeKitchenState(COrderItemData.ITEM_KITCHEN_MODIFIED);
		}
	}
	
	public boolean isVoided() {
		return mVoided;
	}
}
