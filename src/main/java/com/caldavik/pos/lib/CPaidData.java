/*
 * Holds one payment line of an order, mirroring a posOrderSubPay row, with card details joined
 * from logCreditCardTransaction when it is read back. refresh queries the row and loadFromDB fills
 * the fields, decrypting the stored card number and resolving the CPaymentData the row points to.
 * The card operations (preauth, adjust, capture, the voids) rewrite ids, amounts and style and
 * mark the object changed. A following saveToDB then writes the payment fields, but it writes only
 * when the object is new or changed.
 */
package com.caldavik.pos.lib;

import java.util.Date;

public class CPaidData extends CBaseOrder {

	private int mSMId = 0; // 付款方式Id
	private String mPayNumber = ""; // 支票号码等
	private int mCustomerId = 0; // 客户Id
	private int mApproverId = 0; // 批准员工Id
	private int mSuperCashier = 0; // 超级收银
	private int mCCId = 0; // CC日志Id
	private String mCCNum = ""; // 信用卡号
	private String mCCType = ""; // 信用卡类型
	private String mCCAuthCode = ""; // 授权码
	private String mCCRefNo = ""; // 参考号
	private int mCCStyle = 0; // CCStyle
	private Date mCCTransTime = new Date(); // CC交易时间
	private boolean mCCClosed = false; // 批次关闭
	private boolean mCCPartial = false; // 预授权之后partially captured
	private boolean mVoided = false; // 已作废
	private int mAttribute = 0; // 属性与付款方式定义相关
	private double mPayAmount = 0; // 付款金额
	private double mPayTotal = 0; // 付款正价
	private double mPayTips = 0; // Tips
	private double mPayGratuity = 0; // Gratuity
	private CPaymentData mPayment = null; // 当前付款方式.

	public CPaidData(CBaseOrder order) {
		super(order);
	}

	@Override
	protected void setDBTableId() {
		// This is the same table number that newId passes to getRowId, so the two must change
		// together.
		mDBTableId = 37;
	}

	/**
	 * Capture and void-sale rows store an operation id in SMId instead of a card brand, so the
	 * brand is found from mCCType. For example, a capture with type "AMEX" resolves to the AMEX
	 * payment. Any other SMId is looked up directly and gives null if it is not in the loaded
	 * payment list.
	 */
	private CPaymentData filterPayment() {
		CPaymentData payment;
		switch (mSMId) {
		case CPaymentData.PAYMENT_CCVOIDSALE:
		case CPaymentData.PAYMENT_CCCAPTURE:
			payment = CPaymentData.getCCPayment(mCCType);
			break;
		default:
			payment = CPaymentData.getPayment(mSMId);
			break;
		}
		return payment;
	}

	public static int newId() {
		return MercuryPOSApp.getRowId(37);
	}

	private void loadFromDB(SKDBCtrl dbCtrl, SKRecordset datas) {
		// The finally block clears mChanged and mIsNew. A loaded row therefore counts as saved
		// even when a column read throws partway, which leaves the later fields at their previous
		// values.
		mLoading = true;
		try {
			mId = datas.getInt("Id");
			mSMId = datas.getInt("SMId");
			mPayAmount = datas.getDouble("Amount");
			mPayTotal = datas.getDouble("PaidTotal");
			mPayTips = datas.getDouble("Tips");
			mPayGratuity = datas.getDouble("Gratuity");
			mVoided = datas.getInt("Voided") == 1;
			mAttribute = datas.getInt("Attribute");
			mCCId = datas.getInt("CCID");
			mCCType = datas.getString("CCType");
			mCCStyle = datas.getInt("CCStyle");
			mCCAuthCode = datas.getString("AuthCode");
			mCCRefNo = datas.getString("RefNo");
			mCCTransTime = MercuryPOSApp.sqlDateTimeToDate(datas.getTimestamp("RespondTime"));
			mCCClosed = datas.getInt("CCClosed") == 1;
			mCCPartial = datas.getInt("Partially") == 1;
			mPayNumber = datas.getString("PayNumber");
			mApproverId = datas.getInt("EId");
			mCustomerId = datas.getInt("CustomerId");
			mCreateTime = MercuryPOSApp.sqlDateTimeToDate(datas.getTimestamp("CreateTime"));
			mCreaterId = datas.getInt("CreateId");
			mLastChangeTime = MercuryPOSApp.sqlDateTimeToDate(datas.getTimestamp("LastChangeTime"));
			mLastChangerId = datas.getInt("LastChangeEmpId");
			mNotes = datas.getString("Detail");

			// The card number is stored encrypted. The DES key is the parent order id as eight
			// decimal digits, and the IV is this row id as eight upper-case hex digits: order 42
			// and row 255 give "00000042" and "000000FF". A failed decode is logged and leaves the
			// number empty.
			byte[] cardId = datas.getBlob("CardId");
			if (cardId != null) {
				try {
					byte[] card = SKCrypt.decodeDES_CBC(String.format("%08d", mParent.mId).getBytes(),
							String.format("%08x", mId).toUpperCase().getBytes(), cardId);
					mCCNum = new String(card).trim();
				} catch (Exception e) {
					CLogMgmt.writeError(2, getClass().getSimpleName(), new Exception(e.getMessage()));
					mCCNum = "";
				}
			} else
				mCCNum = "";

			// These columns can come back null. mCCType must be non-null before filterPayment,
			// which calls equalsIgnoreCase on it for capture and void-sale rows.
			if (mNotes == null)
				mNotes = "";
			if (mCCType == null)
				mCCType = "";
			if (mPayNumber == null)
				mPayNumber = "";

			mPayment = filterPayment();
			if (mPayment != null)
				mName = mPayment.mName;
		} catch (Exception e) {
			CLogMgmt.writeError(2, getClass().getSimpleName(), new Exception(e.getMessage()));
		} finally {
			mChanged = false;
			mIsNew = false;
			mLoading = false;
		}
	}

	/**
	 * Creates the payment under the given parent order and fills it from the current recordset
	 * row. The row is expected to carry the joined card columns that refresh selects.
	 */
	public static CBaseOrder loadFromDB(SKDBCtrl dbCtrl, SKRecordset datas, CBaseOrder parent) {
		CPaidData data = new CPaidData(parent);
		data.loadFromDB(dbCtrl, datas);
		return data;
	}

	@Override
	public boolean saveToDB(SKDBCtrl dbCtrl) {
		// A loaded, unchanged object is reported as saved without touching the database.
		boolean updated = !mIsNew && !mChanged;
		if (!updated) {
			SKRecordset datas = null;
			try {
				datas = dbCtrl.openEditable("select * from posOrderSubPay where Id = " + String.valueOf(mId));
				boolean exist = datas.next();

				// Id, order, creation time and creator are written only on insert, so they stay
				// fixed once the row exists.
				if (!exist) {
					datas.moveToInsertRow();
					datas.updateInt("Id", mId);
					datas.updateInt("OrderId", mParent.mId);
					datas.updateTimestamp("CreateTime", mCreateTime);
					datas.updateInt("CreateId", mCreaterId);
				}

				datas.updateInt("SMId", mSMId);
				// Client and drawer come from the running app on every save, so they record the
				// terminal that saved last.
				datas.updateInt("ClientId", MercuryPOSApp.appClientId);
				datas.updateInt("CashDrawerId", MercuryPOSApp.appDrawerId);
				datas.updateDouble("Amount", mPayAmount);
				datas.updateDouble("PaidTotal", mPayTotal);
				datas.updateDouble("Tips", mPayTips);
				datas.updateDouble("Gratuity", mPayGratuity);
				datas.updateInt("Voided", mVoided ? 1 : 0);
				datas.updateInt("Attribute", mAttribute);
				// Card number, auth code, ref number, style and transaction time are not written
				// here. refresh reads them back through the join on CCId.
				datas.updateInt("CCID", mCCId);
				datas.updateString("CCType", mCCType);
				datas.updateString("PayNumber", mPayNumber);
				datas.updateInt("EId", mApproverId);
				datas.updateInt("CustomerId", mCustomerId);
				datas.updateTimestamp("LastChangeTime", mLastChangeTime);
				datas.updateInt("LastChangeEmpId", mLastChangerId);
				datas.updateString("Detail", mNotes);
				if (exist)
					datas.updateRow("posOrderSubPay", "Id = " + String.valueOf(mId));
				else
					datas.insertRow("posOrderSubPay");

				mIsNew = false;
				mChanged = false;
				updated = true;
			} catch (Exception e) {
				// On failure the flags stay as they were and false is returned, so a later call
				// attempts the write again.
				CLogMgmt.writeError(2, getClass().getSimpleName(), new Exception(e.getMessage()));
			} finally {
				closeRecordset(datas);
			}
		}
		return updated;
	}

	private static void closeRecordset(SKRecordset datas) {
		if (datas == null)
			return;
		try {
			datas.close();
		} catch (Exception e) {
			CLogMgmt.writeError(2, CPaidData.class.getSimpleName(), new Exception(e.getMessage()));
		}
	}

	public void refresh(SKDBCtrl dbCtrl) {
		// The left join keeps a payment that has no matching card log entry. If no row has this
		// Id, the fields keep their current values.
		String sql = String.format("select p.*, t.Style as CCStyle, t.RespondTime, t.CardId, t.RefNo, t.AuthCode, "
				+ "t.Closed as CCClosed, t.Partially as Partially from posOrderSubPay p left join logCreditCardTransaction t "
				+ "on p.CCId = t.LogId where p.Id = %d", mId);
		SKRecordset datas = null;
		try {
			datas = dbCtrl.openQuest(sql);
			if (datas.next())
				loadFromDB(dbCtrl, datas);
		} catch (Exception e) {
			CLogMgmt.writeError(2, getClass().getSimpleName(), new Exception(e.getMessage()));
		} finally {
			closeRecordset(datas);
		}
	}

	/**
	 * Amount and total both take newTotal, while tips are kept separate. For example, adjust(7,
	 * 2.0, 22.0) leaves tips 2.0, total 22.0 and amount 22.0. Unlike capture, SMId and style are
	 * not touched.
	 */
	public void adjust(int ccId, double newTip, double newTotal) {
		mCCId = ccId;
		mCCTransTime = new Date();
		mPayTips = newTip;
		mPayTotal = newTotal;
		mPayAmount = newTotal;
		setChanged(true);
	}

	/**
	 * The id is assigned even when data is null, but the card fields and the changed flag are set
	 * only when a reply is given. The pay number holds the masked card number.
	 */
	public void preauth(int payId, CCTransfer.CCAckData data) {
		mId = payId;
		if (data != null) {
			mCCId = data.DBLogId;
			mCCNum = data.CardId;
			mCCType = data.CardType;
			mCCAuthCode = data.AuthCode;
			mCCRefNo = data.RefNo;
			mCCStyle = 1;
			mPayNumber = MercuryPOSApp.maskCardId(mCCNum);
			setChanged(true);
		}
	}

	/**
	 * With SMId switched to the capture id, the next load resolves the payment from mCCType. Style
	 * 4 makes isCaptured return true.
	 */
	public void capture(int ccId, double newTip, double newTotal) {
		mCCId = ccId;
		mCCStyle = 4;
		mCCTransTime = new Date();
		mSMId = CPaymentData.PAYMENT_CCCAPTURE;
		mPayTips = newTip;
		mPayTotal = newTotal;
		mPayAmount = newTotal;
		setChanged(true);
	}
	
	/**
	 * Replaces SMId with the void-return id and records the card log id of the void before marking
	 * the line voided.
	 */
	public void voidReturn(int ccId) {
		mSMId = CPaymentData.PAYMENT_CCVOIDRETURN;
		mCCId = ccId;
		voidItem();
	}
	
	public void voidSale(int ccId) {
		mSMId = CPaymentData.PAYMENT_CCVOIDSALE;
		mCCId = ccId;
		voidItem();
	}

	public void voidItem() {
		mVoided = true;
		setChanged(true);
	}

	public int getOrderId() {
		return mParent.mId;
	}

	public int getSMId() {
		return mSMId;
	}

	public void setSMId(int sMId) {
		mSMId = sMId;
		setChanged(true);
	}

	public String getPayNumber() {
		return mPayNumber;
	}

	public void setPayNumber(String payNumber) {
		mPayNumber = payNumber;
		setChanged(true);
	}

	public int getCustomerId() {
		return mCustomerId;
	}

	public void setCustomerId(int customerId) {
		mCustomerId = customerId;
		setChanged(true);
	}

	public int getApproverId() {
		return mApproverId;
	}

	public void setApproverId(int approver) {
		mApproverId = approver;
		setChanged(true);
	}

	public int getSuperCashier() {
		return mSuperCashier;
	}

	public void setSuperCashier(int superCashier) {
		mSuperCashier = superCashier;
		setChanged(true);
	}

	public boolean isVoided() {
		return mVoided;
	}

	public int getAttribute() {
		return mAttribute;
	}

	public void setAttribute(int attribute) {
		mAttribute = attribute;
		setChanged(true);
	}

	public double getPayAmount() {
		return mPayAmount;
	}

	public void setPayAmount(double amount) {
		mPayAmount = amount;
		setChanged(true);
	}

	public double getPayTotal() {
		return mPayTotal;
	}

	public void setPayTotal(double total) {
		mPayTotal = total;
		setChanged(true);
	}

	public double getPayTips() {
		return mPayTips;
	}

	public void setPayTips(double tips) {
		mPayTips = tips;
		setChanged(true);
	}

	public double getPayGratuity() {
		return mPayGratuity;
	}

	public void setPayGratuity(double gratuity) {
		mPayGratuity = gratuity;
		setChanged(true);
	}

	public CPaymentData getPayment() {
		return mPayment;
	}

	/**
	 * Unlike the other setters, this does not mark the object changed. Only SMId is persisted, and
	 * the next load rebuilds mPayment from it.
	 */
	public void setPayment(CPaymentData payment) {
		mPayment = payment;
	}
	
	/**
	 * A card-sale payment shows the stored card type when there is one, such as "AMEX", and
	 * otherwise the payment's name. With no payment resolved, the name copied at load is used.
	 */
	@Override
	public String getName() {
		if (mPayment == null)
			return mName;
		return mPayment.getMode() == CPaymentData.MODE_CCSALE ? (mCCType.length() > 0 ? mCCType : mPayment.getName()) : mPayment.getName();
	}

	public int getCCId() {
		return mCCId;
	}

	public String getCCType() {
		return mCCType;
	}

	public String getCCAuthCode() {
		return mCCAuthCode;
	}

	public boolean isCCClosed() {
		return mCCClosed;
	}

	public String getCCNum() {
		return mCCNum;
	}

	public String getCCRefNo() {
		return mCCRefNo;
	}

	public Date getCCTransTime() {
		return mCCTransTime;
	}

	/**
	 * Style 4 is what capture sets; style 10 also counts as captured.
	 */
	public boolean isCaptured() {
		return mCCStyle == 4 || mCCStyle == 10;
	}
	
	public boolean isCCPartial() {
		return mCCPartial;
	}
}
