/*
 * Keeps an order's payment record: one header row in posOrderPayment, plus a list of paid
 * sub-items and running sums of amount, total, tip and gratuity kept in step with that list.
 * loadFromDB reads the header from a recordset, then loads the sub-payments joined with their
 * card-transaction data. addPaid, adjustItem, captureItem and voidItem change the sums and push
 * tip and gratuity onto the parent, which every such path casts to COrderData. saveToDB writes the
 * header first, then each sub-payment, and clears the change flags only when all of these succeed.
 */
package com.caldavik.pos.lib;

import java.util.ArrayList;
import java.util.List;

public class COrderPaymentData extends CBaseOrder {
	/**
	 * Filled by loadFromDB, but saveToDB writes the application-wide drawer id instead of this
	 * field.
	 */
	private int mCashDrawerId = 0;
	private int mCustomerId = 0;
	private int mSuperCashier = 0;//有权限的上级帮忙结账
	private int mClientId = 0;
	/**
	 * These sums are only ever added to or subtracted from, step by step; nothing in this class
	 * recomputes them from mPaidItems.
	 */
	private double mPayAmount = 0d;
	private double mPayTotal = 0d;
	private double mPayTip = 0d;
	private double mPayGratuity = 0d;
	/**
	 * Every entry is a CPaidData, and saveSubPayToDB relies on that when it casts.
	 */
	private List<CBaseData> mPaidItems = new ArrayList<CBaseData>();

	public COrderPaymentData(CBaseOrder parent) {
		super(parent);
		this.mId = parent.mId;
	}

	@Override
	protected void setDBTableId() {
		this.mDBTableId = 0;
	}

	/**
	 * The left join lets a sub-payment with no card transaction still load, with null card
	 * columns. Voided items stay in the list but are left out of the sums.
	 */
	private void loadPaidItemFromDB(SKDBCtrl dbCtrl) {
		mPaidItems.clear();
		try {
			// Ordering by Id makes the list follow the order in which the sub-payments were
			// stored.
			String sql = String.format("select p.*, t.Style as CCStyle, t.RespondTime, t.CardId, t.RefNo, t.AuthCode, t.Closed as CCClosed, t.Partially as Partially " + 
									   "from posOrderSubPay p " +
									   "left join logCreditCardTransaction t on p.CCId = t.LogId " +
									   "where p.OrderId = %d order by p.Id", this.mId);
			SKRecordset datas = dbCtrl.openQuest(sql);
			try {
			while (datas.next()) {
				CPaidData paid = (CPaidData) CPaidData.loadFromDB(dbCtrl,
						datas, this);
				if (paid != null) {
					if (!paid.isVoided()) {
						mPayAmount = MercuryPOSApp.add(mPayAmount,
								paid.getPayAmount());
						mPayTotal = MercuryPOSApp.add(mPayTotal,
								paid.getPayTotal());
						mPayTip = MercuryPOSApp
								.add(mPayTip, paid.getPayTips());
						mPayGratuity = MercuryPOSApp.add(mPayGratuity,
								paid.getPayGratuity());
					}
					mPaidItems.add(paid);
				}
			}
			} finally {
				datas.close(); // 释放空间
			}
		} catch (Exception e) {
			// Items that loaded before the exception stay in the list and in the sums.
			CLogMgmt.writeError(2,
					getClass().getSimpleName(),
					new Exception(e.getMessage()));
		}
	}

	/**
	 * Always returns an object, even if reading fails part way. The finally block marks it saved
	 * and unchanged in either case.
	 */
	public static CBaseOrder loadFromDB(SKDBCtrl dbCtrl, SKRecordset datas,
			CBaseOrder parent) {
		COrderPaymentData payment = new COrderPaymentData(parent);
		payment.mLoading = true; // 数据加载，不要把changed 信息添加进去
		try {
			// This must be set before loadPaidItemFromDB, because the sub-payment query filters on
			// mId.
			payment.mId = datas.getInt("OrderId");
			payment.mCashDrawerId = datas.getInt("CashDrawerId");
			payment.mCreateTime = MercuryPOSApp.sqlDateTimeToDate(datas
					.getTimestamp("CreateTime"));
			payment.mCreaterId = datas.getInt("CreateId");
			payment.mLastChangeTime = MercuryPOSApp.sqlDateTimeToDate(datas
					.getTimestamp("PayTime"));
			payment.mLastChangerId = datas.getInt("Cashier");
			payment.mNotes = datas.getString("Notes");
			if (payment.mNotes == null)
				payment.mNotes = "";

			// subPayments
			payment.loadPaidItemFromDB(dbCtrl);
		} catch (Exception e) { // 捕获全部的异常，避免影响程序继续运行
			CLogMgmt.writeError(2,
					"COrderPaymentData", new Exception(e.getMessage()));
		} finally {
			payment.mChanged = false;
			payment.mIsNew = false;
			payment.mLoading = false;
		}
		return payment;
	}

	/**
	 * Stops at the first failure, and items saved before it stay written. The flags are cleared
	 * only when every item saves.
	 */
	private boolean saveSubPayToDB(SKDBCtrl dbCtrl) {
		for (CBaseData data : mPaidItems) {
			CPaidData paid = (CPaidData) data;
			if (!paid.saveToDB(dbCtrl)) {
				return false;
			}
		}
		this.mIsNew = false;
		this.mChanged = false; // 写入数据库后，设置false
		return true;
	}

	@Override
	public boolean saveToDB(SKDBCtrl dbCtrl) {
		// When the object is neither new nor changed, there is nothing to write and the call
		// reports success.
		if (this.mIsNew || this.mChanged) {
			boolean succ = false;
			SKRecordset datas = null;
			try {
				datas = dbCtrl
						.openEditable("select * from posOrderPayment where OrderId = "+ mId);

				// CreateTime and CreateId are written only on insert, so later saves keep the
				// original creator.
				boolean exist = datas.next();
				if (!exist) {
					datas.moveToInsertRow();
					datas.updateInt("OrderId", mId);
					datas.updateTimestamp("CreateTime", this.mCreateTime);
					datas.updateInt("CreateId", this.mCreaterId);
				}
				datas.updateInt("ClientId", MercuryPOSApp.appClientId);
				datas.updateInt("CashDrawerId", MercuryPOSApp.appDrawerId);
				// Amount comes from the parent order's total, not from the sums kept here.
				datas.updateDouble("Amount", ((COrderData) mParent).getTotal());
				datas.updateDouble("PayAmount", mPayAmount);
				datas.updateDouble("PaidTotal", mPayTotal);
				datas.updateTimestamp("PayTime", mLastChangeTime);
				datas.updateInt("Cashier", mLastChangerId);
				datas.updateString("Notes", mNotes);
				if (exist) {
					datas.updateRow("posOrderPayment", "OrderId = " + mId);
				} else {
					datas.insertRow("posOrderPayment");
				}
				// The header is closed and written before the sub-payments, so a sub-payment
				// failure still leaves the header stored.
				datas.close();
				succ = saveSubPayToDB(dbCtrl);
				if (succ) {
					mIsNew = false;
					this.mChanged = false; // 写入数据库后，设置false
				}
			} catch (Exception e) { // 捕获全部的异常，避免影响程序继续运行
				CLogMgmt.writeError(2,
						getClass().getSimpleName(), new Exception(e.getMessage()));
				// This is needed on the error path, where the close above may never have run.
				SKRecordset.closeQuietly(datas);
			}
			return succ;
		}
		return true;
	}

	/**
	 * A payId of 0 assigns a fresh id. Any other value is reused as the id and also passed to
	 * preauth when card ack data is given.
	 */
	public CPaidData addPaid(CPaymentData payment, double payAmount,
			double payTotal, double payTip, double payGratuity, int payId, CCTransfer.CCAckData data) {
		CPaidData paidData = new CPaidData(this);
		if(payId == 0) {
			paidData.assignId();
		} else {
			paidData.mId = payId;
		}
		paidData.setPayment(payment);
		paidData.setSMId(payment.mId);
		paidData.setName(payment.mName);
		paidData.setPayAmount(payAmount);
		paidData.setPayTotal(payTotal);
		paidData.setPayTips(payTip);
		paidData.setPayGratuity(payGratuity);
		if(data != null) {
			paidData.preauth(payId, data);
		}
		mPaidItems.add(paidData);
		// 计数
		mPayAmount = MercuryPOSApp.add(mPayAmount, payAmount);
		mPayTotal = MercuryPOSApp.add(mPayTotal, payTotal);
		mPayTip = MercuryPOSApp.add(mPayTip, payTip);
		mPayGratuity = MercuryPOSApp.add(mPayGratuity, payGratuity);

		COrderData order = (COrderData)mParent;
		// The order tip only rises. For example, order tip 2.00 with paid tips of 3.50 becomes
		// 3.50, while an order tip of 5.00 is left as it is.
		if(MercuryPOSApp.compareTo(order.getTip(), mPayTip) < 0) {
			order.setTip(mPayTip);
		}
		if(MercuryPOSApp.compareTo(order.getGratuityTotal(), mPayGratuity) < 0) {
			// With a gratuity total of 10.00 and paid gratuity of 12.00, the manual gratuity is
			// set to 2.00.
			order.setGratuityManual(MercuryPOSApp.subtract(mPayGratuity, order.getGratuityTotal()));
		}

		return paidData;
	}

	public CPaidData addPaid(CPaymentData payment, double payAmount,
			double payTotal, double payTip, double payGratuity) {
		return addPaid(payment, payAmount, payTotal, payTip, payGratuity, 0, null);
	}

	public List<CBaseData> getPaidItems() {
		return mPaidItems;
	}

	public void adjustItem(CPaidData item, int ccId, double newTip, double newTotal) {
		if(item != null) {
			// The difference is taken before adjust replaces the item's tip. An old tip of 1.00
			// and a new tip of 3.00 adds 2.00 to the amount, total and tip sums, and gratuity is
			// untouched. The order tip is then overwritten outright, unlike in addPaid.
			double adjusted = MercuryPOSApp.subtract(newTip, item.getPayTips());
			item.adjust(ccId, newTip, newTotal);
			this.mPayAmount = MercuryPOSApp.add(mPayAmount, adjusted);
			this.mPayTotal = MercuryPOSApp.add(mPayTotal, adjusted);
			this.mPayTip = MercuryPOSApp.add(mPayTip, adjusted);
			((COrderData)mParent).setTip(mPayTip);
		}
	}

	public void captureItem(CPaidData item, int ccId, double newTip, double newTotal) {
		if(item != null) {
			// Same arithmetic as adjustItem, but the item is captured instead of adjusted.
			double adjusted = MercuryPOSApp.subtract(newTip, item.getPayTips());
			item.capture(ccId, newTip, newTotal);
			this.mPayAmount = MercuryPOSApp.add(mPayAmount, adjusted);
			this.mPayTotal = MercuryPOSApp.add(mPayTotal, adjusted);
			this.mPayTip = MercuryPOSApp.add(mPayTip, adjusted);
			((COrderData)mParent).setTip(mPayTip);
		}
	}

	public void voidSale(CPaidData item, int ccId) {
		if(item != null) {
			// The card-level void happens first, then the local void updates the sums.
			item.voidSale(ccId);
			voidItem(item);
		}
	}

	public void voidItem(CPaidData item) {
		if(item != null) {
			item.voidItem();
			// The item's own values are subtracted after voidItem has been called on it.
			mPayAmount = MercuryPOSApp.subtract(mPayAmount, item.getPayAmount());
			mPayTotal = MercuryPOSApp.subtract(mPayTotal, item.getPayTotal());
			mPayTip = MercuryPOSApp.subtract(mPayTip, item.getPayTips());
			mPayGratuity = MercuryPOSApp.subtract(mPayGratuity, item.getPayGratuity());
			COrderData order = (COrderData)mParent;
			order.setTip(mPayTip);
			// The manual gratuity drops by the item's gratuity, floored at zero. Manual 5.00 less
			// 2.00 gives 3.00, and manual 2.00 less 2.00 gives 0, through the else branch.
			if(MercuryPOSApp.compareTo(order.getGratuityManual(), item.getPayGratuity()) > 0) {
				order.setGratuityManual(MercuryPOSApp.subtract(order.getGratuityManual(), item.getPayGratuity()));
			} else {
				order.setGratuityManual(0d);
			}

		}
	}

	public int getCustomerId() {
		return mCustomerId;
	}

	public void setCustomerId(int customerId) {
		this.mCustomerId = customerId;
		// Marking the object changed makes the next saveToDB write the header.
		setChanged(true);
	}

	public int getSuperCashier() {
		return mSuperCashier;
	}

	public void setSuperCashier(int superCashier) {
		this.mSuperCashier = superCashier;
		setChanged(true);
	}

	public double getPayAmount() {
		return mPayAmount;
	}

	public void setPayAmount(double paidAmount) {
		// Replaces the running sum outright, and later add or void calls continue from this value.
		this.mPayAmount = paidAmount;
		setChanged(true);
	}

	public double getPayTotal() {
		return mPayTotal;
	}

	public void setPayTotal(double paidTotal) {
		this.mPayTotal = paidTotal;
		setChanged(true);
	}

	public int getCashDrawerId() {
		return mCashDrawerId;
	}

	public int getClientId() {
		return mClientId;
	}

	public double getPayTip() {
		return mPayTip;
	}

	public double getPayGratuity() {
		return mPayGratuity;
	}
}
