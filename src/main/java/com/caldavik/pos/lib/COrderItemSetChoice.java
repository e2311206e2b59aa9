/*
 * Stores a choice made inside a set member (COrderItemSetData) in a posOrderItemsMemberChoice row
 * whose LstId points at that member. It reaches the owning COrderItemData through the member's
 * parent. reprice prices it from the member menu's choice-set parameters together with the item's
 * location, create time and price. Saving a voided choice deletes its row rather than writing a
 * State value.
 */
package com.caldavik.pos.lib;

public class COrderItemSetChoice extends COrderItemChoice {

	public COrderItemSetChoice(CBaseOrder parent) {
		super(parent);
	}
	
	@Override
	protected void setDBTableId() {
		mDBTableId = 58;
	}
	
	@Override
	protected COrderItemData getOrderItem() {
		// The parent chain is choice, then set member, then order item; both casts rely on that
		// shape.
		return (COrderItemData) ((COrderItemSetData) mParent).mParent;
	}
	
	public static CBaseOrder loadFromDB(SKDBCtrl dbCtrl, SKRecordset datas, CBaseOrder parent) {
		COrderItemSetChoice choice = new COrderItemSetChoice(parent);
		choice.mLoading = true;
		try {
			choice.mId = datas.getInt("Id");
			choice.mChoice = (CChoiceData) MercuryPOSApp.findDataById(MercuryPOSApp.appChoices, datas.getInt("CId"));
			choice.mChoiceSet = (CChoiceSetData) MercuryPOSApp.findDataById(MercuryPOSApp.appChoiceSets, datas.getInt("SetId"));
			choice.mPrice = datas.getDouble("Price");
			choice.mNumber = datas.getFloat("Number");
			// ToCId names the choice this one was exchanged to; an id that is not found gives
			// null.
			choice.mChoiceExchanged = (CChoiceData) MercuryPOSApp.findDataById(MercuryPOSApp.appChoices, datas.getInt("ToCId"));
			choice.mVoided = datas.getInt("State") == 1;
		} catch (Exception ex) {
			CLogMgmt.writeError(2, "COrderItemChoice", new Exception(ex.getMessage()));
		} finally {
			choice.mChanged = false;
			choice.mIsNew = false;
			choice.mLoading = false;
		}
		return choice;
	}
	
	@Override
	public boolean saveToDB(SKDBCtrl dbCtrl) {
		boolean result = false;
		if (mIsNew || mChanged) {
			SKRecordset datas = null;
			try {
				// A voided choice that was never saved has no row to delete, so nothing is run for
				// it.
				if (mVoided) {
					if (!mIsNew) 
						dbCtrl.exec("delete from posOrderItemsMemberChoice where Id =" + mId);
					result = true;
				} else {
					datas = dbCtrl.openEditable(String.format("select * from posOrderItemsMemberChoice where Id = %d", mId));
					boolean exists = datas.next();
					if (! exists) {
						datas.moveToInsertRow();
						datas.updateInt("Id", mId);
						datas.updateInt("LstId", mParent.mId);
					}
					
					datas.updateDouble("Price", mPrice);
					datas.updateDouble("Number", mNumber);
					// Voided choices take the delete branch, so State is always 0 here, which
					// matches the member loader's State = 0 filter.
					datas.updateInt("State", mVoided ? 1 : 0);
					datas.updateInt("CId", (mChoice==null) ? 0 : mChoice.mId);
					datas.updateInt("SetId", (mChoiceSet==null) ? 0 : mChoiceSet.mId);
					datas.updateInt("ToCId", (mChoiceExchanged == null) ? 0 : mChoiceExchanged.mId);
					if (exists) {
						datas.updateRow("posOrderItemsMemberChoice", "Id =" + mId);
					} else {
						datas.insertRow("posOrderItemsMemberChoice");
					}
					datas.close();
					
					mIsNew = false;
					mChanged = false;
					result = true;
				}
			} catch (Exception ex) {
				SKRecordset.closeQuietly(datas);
				CLogMgmt.writeError(2, getClass().getSimpleName(), new Exception(ex.getMessage()));
			}
		} else
			result = true;
		return result;
	}

	@Override
	public boolean reprice() {
		boolean result = false;

		// Without both a choice and a set there is nothing to price, so false is returned; a
		// voided choice also returns false below.
		if (mChoiceSet == null || mChoice == null) return result;

        result = !mVoided;
		if (!result) return result;
		
		// No need to repricing if manually changed, custom or not new order
		if (!mIsNew || mManualPrice || mChoice.isCustom())
			return true;
		
		// From here on the choice is new, unvoided, not manually priced and not custom.
		COrderItemData item = getOrderItem();
		COrderItemSetData subOrder = (COrderItemSetData) mParent;
		// Only report true when the price actually changed
		result = false;
		double oldPrice = mPrice;
		// Parameters come from the member's menu for this choice set at the order item's location.
		CMenuChoiceSet.CParam param = subOrder.getMenu().ChoiceParams(mChoiceSet.getId(), item.getOrderLocation());
		// CHARGE_PRICE uses the choice's own price for the location and time. CHARGE_AMOUNT is a
		// fixed charge. CHARGE_PERCENT is a percentage of the item price, e.g. 12 at 25 gives 3.
		// Any other value keeps the old price.
		switch (param.ChargeType) {
		case CMenuChoiceSet.CHARGE_PRICE: mPrice = mChoice.getPrice(item.getOrderLocation(), item.mCreateTime, item.getPrice()); break;
		case CMenuChoiceSet.CHARGE_AMOUNT: mPrice = param.Charge; break;
		case CMenuChoiceSet.CHARGE_PERCENT: mPrice = MercuryPOSApp.divide(MercuryPOSApp.multiply(item.getPrice(), param.Charge), 100); break;
		}
		// The exact double comparison means any difference marks the choice changed.
		if (oldPrice != mPrice) {
			result = true;
			setChanged(true);
		}
		
		return result;
	}

	@Override
	public String getName() {
		// Requires mChoice to be set.
		return mChoice.getName();
	}
}
