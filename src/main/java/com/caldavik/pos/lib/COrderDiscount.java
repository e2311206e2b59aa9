/*
 * Represents one discount applied to an order, backed by a posOrderDiscount row keyed by Id.
 * loadFromDB builds an instance from a recordset row and resolves the discount definition from the
 * application's discount list. saveToDB writes the instance back by update or insert. Setters mark
 * the record changed, and setDiscount recomputes the amount through renewAmount from the parent
 * order's totals and delivery fee.
 */
package com.caldavik.pos.lib;

public class COrderDiscount extends CBaseOrder {
	private double mAmount = 0;
	private CDiscountData mDiscount = null;
	private boolean mVoided = false;
	private String mNotes = "";
	private int mOperator;
	private int mAuthorizer;
	
	public COrderDiscount(CBaseOrder parent) {
		super(parent);
	}
	
	@Override
	protected void setDBTableId() {
		mDBTableId = 85;
	}

	/**
	 * Builds a discount from the current row of a recordset that is already positioned. The
	 * finally block marks it saved and unchanged even when reading a column failed, which leaves
	 * any unread fields at their defaults; errors are only logged.
	 */
	public static CBaseOrder loadFromDB(SKDBCtrl dbCtrl, SKRecordset datas,
			CBaseOrder parent) {
		COrderDiscount discount = new COrderDiscount(parent);
		discount.mLoading = true;
		try {
			discount.mId = datas.getInt("Id");
			discount.mDiscount = (CDiscountData) MercuryPOSApp.findDataById(MercuryPOSApp.appDiscounts, datas.getInt("DiscountId"));
			discount.mAmount = datas.getDouble("DiscountAmount");
			discount.mVoided = (datas.getInt("State") == 1);
			discount.mNotes = datas.getString("Notes");
			discount.mOperator = datas.getInt("Operator");
			discount.mAuthorizer = datas.getInt("Authorizer");
			if (discount.mNotes == null)
				discount.mNotes = "";
		} catch (Exception e) {
			CLogMgmt.writeError(2, "COrderDiscount", new Exception(e.getMessage()));
		} finally {
			discount.mChanged = false;
			discount.mIsNew = false;
			discount.mLoading = false;
		}
		return discount;
	}

	/**
	 * Saves only records that are new or changed and returns true for the others. Id and OrderId
	 * are written only on insert, and a null definition is stored as DiscountId 0. Success clears
	 * both flags. A failure closes the recordset, logs the error and returns false with the flags
	 * kept, so a later save tries again.
	 */
	@Override
	public boolean saveToDB(SKDBCtrl dbCtrl) {
		boolean result = false;
		if (!mIsNew && !mChanged) {
			result = true;
		} else {
			SKRecordset datas = null;
			try {
				datas = dbCtrl.openEditable(String.format(
						"select * from posOrderDiscount where Id = %d", mId));
				boolean exist = datas.next();
				if (!exist) {
					datas.moveToInsertRow();
					datas.updateInt("Id", mId);
					datas.updateInt("OrderId", mParent.mId);
				}
				
				if (mDiscount == null) {
					datas.updateInt("DiscountId", 0);
				} else {
					datas.updateInt("DiscountId", mDiscount.mId);
				}
				
				datas.updateDouble("DiscountAmount", mAmount);
				datas.updateInt("State", mVoided ? 1 : 0);
				datas.updateString("Notes", mNotes);
				datas.updateInt("Operator", mOperator);
				datas.updateInt("Authorizer", mAuthorizer);
				if (exist) {
					datas.updateRow("posOrderDiscount", String.format("Id = %d", mId));
				} else {
					datas.insertRow("posOrderDiscount");
				}
				datas.close();
				mIsNew = false;
				mChanged = false;
				result = true;
			} catch (Exception e) {
				SKRecordset.closeQuietly(datas);
				CLogMgmt.writeError(2, this.getClass()
						.getSimpleName(), new Exception(e.getMessage()));
			}
		}
		return result;
	}

	/**
	 * Recalculates the amount only for definitions whose type is TYPE_DISCOUNT and style is
	 * STYLE_ORDER. Any other definition, a null definition or an unlisted DisStyle sets it to 0.
	 * Discounts are negative.
	 * For example, DisStyle 2 with a charge of 10 on a total of 50 gives -5. DisStyle 11 keeps the
	 * current amount.
	 */
	public void renewAmount() {
		double amount = 0;
		// The cast assumes the parent is a COrderData; a parent of another class throws
		// ClassCastException here.
		COrderData order = ((COrderData) mParent);
		
		if (mDiscount != null && mDiscount.getType() == CDiscountData.TYPE_DISCOUNT && mDiscount.getStyle() == CDiscountData.STYLE_ORDER) {
			switch (mDiscount.getDisStyle()) {
			case 1:
				amount = 0 - mDiscount.getCharge();
				break;
			case 2:
				// percentage of the order total
				double total = order.getTotal4OrderDiscount(mDiscount);
				amount = 0 - MercuryPOSApp.multiply(total, mDiscount.getCharge() / 100);
				break;
			case 9:
				amount = 0 - order.getDeliveryFee();
				break;
			case 10:
				amount = 0;
				break;
			case 11:
				amount = mAmount;
				break;
			}
		}
		
		// The changed flag is raised only when the amount actually moves.
		if (mAmount != amount) {
			mAmount = amount;
			if (!mChanged)
				setChanged(true);
		}
	}
	
	public double getAmount() {
		return mAmount;
	}
	
	/**
	 * A set amount lasts until the next renewAmount, which replaces it unless the definition is an
	 * order discount with DisStyle 11.
	 */
	public void setAmount(double amount) {
		mAmount = amount;
		setChanged(true);
	}

	public CDiscountData getDiscount() {
		return mDiscount;
	}

	/**
	 * The amount is recalculated from the new definition before the record is marked changed; a
	 * null definition sets it to 0.
	 */
	public void setDiscount(CDiscountData discount) {
		mDiscount = discount;
		renewAmount();
		setChanged(true);
	}

	@Override
	public String getNotes() {
		return mNotes;
	}

	@Override
	public void setNotes(String notes) {
		mNotes = notes;
		setChanged(true);
	}
	
	public boolean isVoided() {
		return mVoided;
	}

	public void setVoided(boolean voided) {
		mVoided = voided;
		setChanged(true);
	}

	public void setOperator(int operator) {
		mOperator = operator;
		setChanged(true);
	}

	public int getOperator() {
		return mOperator;
	}
	
	public void setAuthorizer(int authorizer) {
		mAuthorizer = authorizer;
		setChanged(true);
	}
	
	public int getAuthorizer() {
		return mAuthorizer;
	}
}
