/*
 * Keeps one discount applied to an order item, read from and written to a posOrderItemsDiscount
 * row keyed by Id, with the parent item's id stored in ItemId. renewAmount works out a negative
 * discount amount from the parent COrderItemData and the linked discount's disStyle, and
 * setDiscount calls it at once. Most setters flag the record changed, so saveToDB writes it,
 * either updating the existing row or inserting a new one, and clears the new/changed flags only
 * on success.
 */
package com.caldavik.pos.lib;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class COrderItemDiscount extends CBaseOrder {

	/**
	 * Negative when computed by renewAmount; with disStyle 7 it keeps whatever setAmount stored.
	 */
	private double mAmount;
	private CDiscountData mDiscount;
	/**
	 * Target price used by disStyle 3, stored in the NewPrice column.
	 */
	private double mPrice;
	private boolean mVoided;
	
	private String mNotes;
	/**
	 * Units the percentage of disStyle 2 covers when fewer than the item's number.
	 */
	private int mAppliedQty;
	private int mOperator;
	private int mAuthorizer;
	
	public COrderItemDiscount(CBaseOrder parent) {
		super(parent);
		mPrice = 0;
		mAmount = 0;
		mVoided = false;
		mNotes = "";
		mAppliedQty = 0;
		mDiscount = null;
	}
	
	@Override
	protected void setDBTableId() {
		this.mDBTableId = 84;
	}
	
	public static CBaseOrder loadFromDB(SKDBCtrl dbCtrl, SKRecordset datas, CBaseOrder parent) {
		COrderItemDiscount data = new COrderItemDiscount(parent);
		data.mLoading = true;
		try {
			data.mId = datas.getInt("Id");
			// An id missing from the in-memory discount list leaves mDiscount null, which
			// renewAmount turns into an amount of 0.
			data.mDiscount = (CDiscountData) MercuryPOSApp.findDataById(MercuryPOSApp.appDiscounts, datas.getInt("DiscountId"));
			data.mAmount = datas.getDouble("DiscountAmount");
			data.mPrice = datas.getDouble("NewPrice");
			data.mVoided = datas.getInt("State") == 1;
			data.mNotes = datas.getString("Notes");
			data.mAppliedQty = datas.getInt("AppliedQty");
			data.mOperator = datas.getInt("Operator");
			data.mAuthorizer = datas.getInt("Authorizer");
			if (data.mNotes == null) data.mNotes = "";
		} catch (Exception ex) {
			CLogMgmt.writeError(2, "COrderItemDiscount", new Exception(ex.getMessage()));
		} finally {
			// The finally block clears the flags even if a read failed partway, so a loaded record
			// starts as existing and unchanged; fields read before the failure keep their values.
			data.mChanged = false;
			data.mIsNew = false;
			data.mLoading = false;
		}
		return data;
	}
	
	@Override
	public boolean saveToDB(SKDBCtrl dbCtrl) {
		boolean result = false;
		// An existing record with no changes skips the database and counts as success.
		if (mIsNew || mChanged) {
			SKRecordset datas = null;
			try {
				datas = dbCtrl.openEditable(String.format("select * from posOrderItemsDiscount where Id = %d", mId));
				// Id and the parent's ItemId are written only when inserting; an existing row
				// keeps its ItemId.
				boolean exists = datas.next();
				if (! exists) {
					datas.moveToInsertRow();
					datas.updateInt("Id", mId);
					datas.updateInt("ItemId", mParent.mId);
				}
				
				if (mDiscount == null) {
					datas.updateInt("DiscountId", 0); 
				} else {
					datas.updateInt("DiscountId", mDiscount.mId);
				}
				datas.updateDouble("DiscountAmount", mAmount);
				datas.updateDouble("NewPrice", mPrice);
				datas.updateInt("State", mVoided ? 1 : 0);
				datas.updateString("Notes", mNotes);
				datas.updateInt("AppliedQty", mAppliedQty);
				datas.updateInt("Operator", mOperator);
				datas.updateInt("Authorizer", mAuthorizer);
				if (exists) {
					datas.updateRow("posOrderItemsDiscount", String.format("Id = %d", mId));
				} else {
					datas.insertRow("posOrderItemsDiscount");
				}
				datas.close();
				
				mIsNew = false;
				mChanged = false;
				result = true;
			} catch (Exception ex) {
				// On failure the flags stay set, so a later save tries again, and false is
				// returned.
				CLogMgmt.writeError(2, getClass().getSimpleName(), new Exception(ex.getMessage()));
				SKRecordset.closeQuietly(datas);
			}
		} else
			result = true;
		return result;
	}
	
	// This function only works with Free Choice type
	private double calculateChoiceFree(COrderItemData item) {
		// Only choices whose choice set matches the discount can be made free.
		List<CBaseData> choices = new ArrayList<CBaseData>();
		for (CBaseData choice : item.getChoices()) {
			if (mDiscount.isMatchChoiceSet(((COrderItemChoice)choice).getChoiceSet().getId())) 
				choices.add(choice);
		}
		
		// Resort by price
		for (int i=choices.size()-2; i>=0; i--) {
			for (int j=0; j<=i; j++) {
				COrderItemChoice current = (COrderItemChoice) choices.get(j);
				COrderItemChoice next = (COrderItemChoice) choices.get(j+1);
				// Bubble sort: with A2Z the list ends up ascending, so the cheapest choices are
				// free first; otherwise the most expensive are.
				if (mDiscount.isChoicePriceA2Z()) {
					if (current.getPrice() > next.getPrice()) {
						choices.set(j, next);
						choices.set(j+1, current);
					}
				} else {
					if (current.getPrice() < next.getPrice()) {
						choices.set(j, next);
						choices.set(j+1, current);
					}
				}
			}
		}
		
		int processed = 0;
		// Free allowance in choice units. Example: limit 3 with sorted choices 2 @ 1.50 and 2 @
		// 2.00 gives 3.00, then 2+2 > 3 so only 1 unit @ 2.00 is added, total 5.00.
		int maxloop = (int) mDiscount.getLimitValue();
		double result = 0;
		for (int i=0; i<choices.size(); i++) {
			COrderItemChoice choice = (COrderItemChoice) choices.get(i);
			// The choice's float number is truncated to whole units.
			int loopQty = (int)choice.getNumber();
			if (processed + loopQty > maxloop) {
				loopQty = maxloop - processed;
				result = MercuryPOSApp.add(result, MercuryPOSApp.multiply(loopQty, choice.getPrice()));
				break;
			} else {
				result = MercuryPOSApp.add(result, MercuryPOSApp.multiply(loopQty, choice.getPrice()));
			}
			processed += (int) choice.getNumber();
			if (processed >= maxloop) break;
		}
		
		return result;
	}
	
	public void renewAmount() {
		double newAmount = 0;
		// The parent must be a COrderItemData, or the cast throws.
		COrderItemData orderItem = (COrderItemData) this.mParent;
		// The amount is computed only for TYPE_DISCOUNT or STYLE_MENU. Otherwise it becomes 0.
		// Results are negative because they reduce the item. Case 7 keeps the current amount.
		if ((mDiscount != null) && ((mDiscount.getType() == CDiscountData.TYPE_DISCOUNT) || (mDiscount.getStyle() == CDiscountData.STYLE_MENU))) {
			switch (mDiscount.getDisStyle()) {
			case 1: {
				newAmount = -mDiscount.getCharge();
				break; }
			case 2: {
				// Partial percentage. Example: subtotal 30 for 3 units, mAppliedQty 1, charge 10
				// gives a unit price of 10 and an amount of -1.0; failing any condition gives -3.0
				// on the whole subtotal.
				if (mDiscount.isQuantityRequired() && !orderItem.getMenu().isQuantity() && (orderItem.getNumber() > 1) && (mAppliedQty > 0) && (mAppliedQty < orderItem.getNumber())) {
					double menuPrice = orderItem.getSubTotal() / orderItem.getNumber();
					newAmount = -MercuryPOSApp.multiply(mAppliedQty * menuPrice, mDiscount.getCharge() / 100);
				} else 
					newAmount = -MercuryPOSApp.multiply(orderItem.getSubTotal(), mDiscount.getCharge() / 100);
				break; }
			case 3: {
				// Quantity menus: price 5, mPrice 4, number 2 gives -2. Otherwise: amount before
				// addition 12 less 4 × 2 gives -4.
				if (orderItem.getMenu().isQuantity()) {
					newAmount = -MercuryPOSApp.multiply(MercuryPOSApp.subtract(orderItem.getPrice(), mPrice), orderItem.getNumber());
				} else {
					newAmount = -MercuryPOSApp.subtract(orderItem.getAmountBeforeAddition(), MercuryPOSApp.multiply(mPrice, orderItem.getNumber()));
				}
				break; }
			case 4: {
				newAmount = -calculateChoiceFree(orderItem);
				break; }
			case 5: {
				newAmount = -orderItem.getPrice();
				break; }
			case 6: {
				newAmount = -mDiscount.getCharge(); 
				break; }
			case 7: {
				newAmount = mAmount; 
				break; }
			}
		}
		// Flagging only a real difference keeps repeated calls on unchanged data from forcing a
		// save.
		if (mAmount != newAmount) {
			mAmount = newAmount;
			if (!this.mChanged) 
				this.setChanged(true);
		}
	}
	
	public double getAmount() {
		return mAmount;
	}
	
	public void setAmount(double value) {
		mAmount = value;
		setChanged(true);
	}
	
	public CDiscountData getDiscount() {
		return this.mDiscount;
	}

	public void setDiscount(CDiscountData value) {
		mDiscount = value;
		// Works out the amount for the new discount at once; a null discount sets it to 0.
		renewAmount();
		setChanged(true);
	}
	
	@Override
	public String getNotes() {
		return this.mNotes;
	}
	
	@Override
	public void setNotes(String value) {
		this.mNotes = value;
		setChanged(true);
	}

	public int getAppliedQty() {
		return mAppliedQty;
	}
	
	public void setAppliedQty(int value) {
		mAppliedQty = value;
	}
	
	public double getPrice() {
		return mPrice;
	}
	
	public void setPrice(double value) {
		mPrice = value;
		setChanged(true);
	}
	
	public boolean isVoided() {
		return mVoided;
	}
	
	public void setVoided(boolean value) {
		mVoided = value;
		setChanged(true);
	}
	
	public void setOperator(int value) {
		mOperator = value;
		setChanged(true);
	}
	
	public int getOperator() {
		return mOperator;
	}
	
	public void setAuthorizer(int value) {
		mAuthorizer = value;
		setChanged(true);
	}
	
	public int getAuthorizer() {
		return mAuthorizer;
	}
}
