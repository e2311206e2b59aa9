/*
 * Holds one point-of-sale order in memory: header fields, line items, order-level discounts, a
 * surcharge, a payment, optional delivery details and the money amounts kept as annex fees.
 * loadOrderFromDB fills it from a posOrder row joined with table and employee names, then reads
 * customer details, annex amounts and delivery details, and optionally items, discounts, surcharge
 * and payment followed by recalculate. saveToDB writes payment, order row, annex fees, items,
 * discounts, delivery and the void log in that order and stops at the first failing step. Setters
 * mark the object changed so a later save writes it. recalculate rebuilds the totals from the
 * items. An order that is garbage-collected while still new passes its ids to a stored procedure,
 * or in demo mode to posSysOrderId.
 */
package com.caldavik.pos.lib;

import java.sql.CallableStatement;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class COrderData extends CBaseOrder {
	/**
	 * Stored in the OrderType column; filterOrders lists only orders whose type is 0.
	 */
	public static final int ORDER_TYPE_NATURAL = 0;
	public static final int ORDER_TYPE_SLAVER = 1;
	public static final int ORDER_TYPE_MASTER = 2;
	public static final int ORDER_TYPE_AVERAGESLAVER = 3;
	public static final int ORDER_TYPE_AVERAGEMASTER = 4;
	
	/**
	 * Stored in the Status column; isClosed, doMarkTable and searchOrderByTable compare against
	 * these two values.
	 */
	public static final int ORDER_STATUS_OPENNING = 0;
	public static final int ORDER_STATUS_CLOSED = 1;
	
	/**
	 * Single-bit flags combined in mAttribute, so one order can carry several, e.g. voided and
	 * served gives 0x01 | 0x04 = 0x05; isVoided, isSettled and isServed each test one bit.
	 */
	public static final int ORDER_ATTR_NATURAL = 0x00;
	public static final int ORDER_ATTR_VOIDED = 0x01;
	public static final int ORDER_ATTR_SETTLED = (0x01 << 1);
	public static final int ORDER_ATTR_SERVED = (0x01 << 2);
	
	/**
	 * Tri-state filter values for filterOrders: ALL adds no condition, TRUE requires the attribute
	 * bit to be set, FALSE requires it to be clear.
	 */
	public static final int ORDER_ATTR_FILTER_ALL = 0x00;
	public static final int ORDER_ATTR_FILTER_TRUE = 0x01;
	public static final int ORDER_ATTR_FILTER_FALSE = 0x02;
	
	public static final int ORDER_KIND_NATURAL = 0;			//自然
	public static final int ORDER_KIND_RESERVATION = 1;		//预留	
	public static final int ORDER_KIND_CCRETURN = 2;		//退货退款
	public static final int ORDER_KIND_VIRTUAL = 3;			//外带
	public static final int ORDER_KIND_GCISSUE = 4;			//礼券发行
	public static final int ORDER_KIND_GCRELOAD = 5;		//礼券充值
	public static final int ORDER_KIND_GCRETURN = 6;		//礼券退还
	public static final int ORDER_KIND_GCBALANCE = 7;		//礼券查询	
	public static final int ORDER_KIND_REFUND = 8;			//退款
	public static final int ORDER_KIND_GCRECOVER = 9;		//礼券回收
	
	/**
	 * Changed through setGuests, which also recomputes the automatic gratuity.
	 */
	private int mGuests = 1;	//点菜人数
	private int mMasterId = 0;	//Master 单号

	private int mOrderKind = ORDER_KIND_NATURAL;//单据种类
	private int mOrderType = ORDER_TYPE_NATURAL;//订单类型	
	
	private int mStatus = ORDER_STATUS_OPENNING;//单据状态	
	private int mLocation = 0;
	private int mCustomerId = 0;
	private String mCustomerName = "";//姓名
	private int mPhoneId = 0;		//固话号码id
	private String mPhoneNum = "";	//固话号码
	private int mTableId = 0;
	private String mTableName = "";
	private int mDailyId = 0;
	private int mTicketId = 0;		//每日排序
	/**
	 * Read from BarCode on load, but when a new row is inserted saveOrderToDB writes the order id
	 * as text instead of this field.
	 */
	private String mBarCode = "0";
	/**
	 * saveOrderToDB writes this with bit 0x80 added; saveToDB also sets and clears that bit
	 * directly in the database outside demo mode.
	 */
	private int mMask = 0;
	
	/**
	 * Bit set of ORDER_ATTR_* flags; isVoided, isSettled and isServed read it, and serveOrder,
	 * settleOrder and voidOrder OR bits into it.
	 */
	private int mAttribute = 0;	
	/**
	 * Cached highest course: set after items load and by addCourse, and returned by
	 * getMaxCourse(true).
	 */
	private int mMaxCourse = 1;

	/**
	 * Each amount from here to mCredit, except the three gratuity parts and mGratuityTax, is
	 * stored as one posOrderAnnexFee row keyed by AnnexType: 0 subtotal, 1 discount, 2 surcharge,
	 * 3 VIP discount, 4 tip, 5 gratuity total, 7 tax, 8 rounding, 9 credit.
	 */
	private double mSubTotal = 0;
	private double mDiscount = 0;
	private double mSurcharge = 0;
	private double mVIPDiscount = 0;
	private double mTip = 0;	
	private double mGratuityTotal = 0;
	/**
	 * Gratuity is split in two: the automatic part comes from calculateGratuity, and the manual
	 * part is whatever remains of mGratuityTotal; mGratuityTotal = mGratuityAuto +
	 * mGratuityManual.
	 */
	private double mGratuityAuto = 0;
	private double mGratuityManual = 0;	
	/**
	 * Tax on the automatic gratuity; recalculate adds it into mTax.
	 */
	private double mGratuityTax = 0;
	private double mTax = 0;
	private double mRounding = 0;
	private double mCredit = 0;
	/**
	 * Sum of every amount above plus the delivery fee. Discounts are added, not subtracted, so
	 * they lower the total only when held as negative values, as addDiscountWithAmount stores
	 * them.
	 */
	private double mTotal = 0;
	
	/**
	 * One-shot flag set by voidOrder and cleared by saveVoidInfoToDB, so the void record is
	 * written on the next save only.
	 */
	private boolean mVoidOnThisTime = false;
	/**
	 * Declared as CBaseData but every method here casts the entries to COrderItemData.
	 */
	private List<CBaseData> mItems = new ArrayList<CBaseData>();	
	/**
	 * Null until loaded from the database or created on demand by getPayment.
	 */
	private COrderPaymentData mPayment = null;
	private CDiscountData mSurchargeObj = null;	
	/**
	 * Keeps voided discounts too; getValidDiscounts and calculateDiscount skip them.
	 */
	private List<COrderDiscount> mDiscounts = new ArrayList<COrderDiscount>();
	/**
	 * Used only when mLocation is LOCATION_DELIVERY; every delivery getter checks both conditions.
	 */
	private COrderDelivery mDeliveryInfo = null;

	/**
	 * Set by voidOrder and passed to saveVoidInfo when the order is next saved.
	 */
	private int mVoidAuthorizer;
	private int mVoidOperator;
	private String mVoidReason;

	/**
	 * Passes a null parent to CBaseOrder; the new order is natural in kind, type and attributes.
	 */
	public COrderData() {
		super(null);
		mOrderKind = ORDER_KIND_NATURAL;
		mOrderType = ORDER_TYPE_NATURAL;
		mAttribute = ORDER_ATTR_NATURAL;
		mVoidOnThisTime = false;
	}
	
	public COrderData(int orderKind) {
		super(null);
		mOrderKind = orderKind;
		mOrderType = ORDER_TYPE_NATURAL;
		mAttribute = ORDER_ATTR_NATURAL;
	}

	
	@Override
	protected void setDBTableId() {
		mDBTableId = 2;
	}	

	@Override
	public void assignId() {
		try {
			
			if (MercuryPOSApp.IS_DEMO) {
				
				mId = MercuryPOSApp.getRowId(2);
				mTicketId = mId;
				mDailyId = mId;
				
			} else if (MercuryPOSApp.appDataDB.getDBType() == SKDBCtrl.DB_SQLSERVER) {
				CallableStatement cstmt = MercuryPOSApp.appDataDB.getConnection().prepareCall("{call GetNewOrderId(?, ?)}");
				cstmt.registerOutParameter(1, java.sql.Types.INTEGER);	
				cstmt.registerOutParameter(2, java.sql.Types.INTEGER);	
				cstmt.execute();
				// Moves past any result set the procedure returns before the output parameters are
				// read.
				cstmt.getMoreResults();	
				
				mId = cstmt.getInt(1);
				mTicketId = cstmt.getInt(2);				
				mDailyId = 0;
				cstmt.close();
				
			} else {
				SKDBClient.MyProcedure proceure = MercuryPOSApp.appDataDB.openProcedure("GetNewOrderId");
				// The two zeros are placeholders whose slots paramGet reads back as the new order
				// id and ticket id.
				proceure.paramAdd(0);
				proceure.paramAdd(0);
				proceure.exec();
				
				mId = (Integer)proceure.paramGet(0);
				mTicketId = (Integer)proceure.paramGet(1);				
			}

		} catch (Exception e) {
			CLogMgmt.writeError(2, getClass().getSimpleName(), new Exception(e.getMessage()));			
		}
	}
		
	@Override
	protected void finalize() throws Throwable {
		recoverOrderId();
		super.finalize();
	}
	
	/**
	 * Demo mode records the id in posSysOrderId, checking first so each id is stored only once.
	 * The other paths pass both the order id and the ticket id to SaveIdleOrderId2. Errors are
	 * only logged.
	 */
	private void recoverOrderId() {
		if (mIsNew) {
			try {
				
				if (MercuryPOSApp.IS_DEMO) {
					
					// An id of 0 means assignId never produced one, so there is nothing to record.
					if (mId > 0) {
						SKRecordset datas = MercuryPOSApp.appDataDB.openQuest("select * from posSysOrderId where IdelOrderId = " + mId);
						if (datas.mCursor.getCount() == 0) {
							MercuryPOSApp.appDataDB.exec(String.format("insert into posSysOrderId(IdelOrderId) values(%d)", mId));
						}
						datas.close();
					}
					
				} else if (MercuryPOSApp.appDataDB.getDBType() == SKDBCtrl.DB_SQLSERVER) {
					CallableStatement cstmt = MercuryPOSApp.appDataDB.getConnection().prepareCall("{call SaveIdleOrderId2(?, ?)}");
					cstmt.setInt(1, mId);
					cstmt.setInt(2, mTicketId);
					cstmt.execute();
					cstmt.close();
					
				} else {
					SKDBClient.MyProcedure proceure = MercuryPOSApp.appDataDB.openProcedure("SaveIdleOrderId2");
					proceure.paramAdd(mId);
					proceure.paramAdd(mTicketId);
					proceure.exec();					
				}
				
			} catch (Exception e) {
				CLogMgmt.writeError(2, getClass().getSimpleName(), new Exception(e.getMessage()));				
			}
		}
	}		

	/**
	 * Acts only for natural-kind orders that have a table. An open order sets that posTable row to
	 * status 3. Otherwise it sets status 1, but only when no other open natural order still uses
	 * the table.
	 */
	private void doMarkTable(SKDBCtrl dbCtrl, boolean used) {
		try {
			
			if (mOrderKind == ORDER_KIND_NATURAL && mTableId > 0) {
			
				if (mStatus == ORDER_STATUS_OPENNING) {
					dbCtrl.exec("update posTable set Status = 3 where TableId = " + mTableId);					
				} else {
					// Excluding this order's own id lets the table be released when this order was
					// the last open one on it.
					SKRecordset datas = dbCtrl.openQuest(String.format("select OrderId from posOrder where Status = 0 and OrderKind = 0 and TableId = %d and Orderid <> %d", 
							mTableId, mId));
					
					if (datas.mCursor.getCount() == 0) {
						dbCtrl.exec("update posTable set Status = 1 where TableId = " + mTableId);	
					}
					
					datas.close();
				}
				
			}
	
		} catch (Exception e) {
			String errMsg = String.format("MarkTable Error, %s", e.getMessage());
			CLogMgmt.writeError(2, getClass().getSimpleName(), new Exception(errMsg));
		}
	}
	
	
	/**
	 * Returns 0 when the annex row is missing or the query fails. This matches
	 * saveSingleAnnexToDB, which deletes the row instead of storing a zero.
	 */
	private double loadSingleAnnexFromDB(SKDBCtrl dbCtrl, int annexId) {
		double amount = 0;
		String sql = "select Amount from posOrderAnnexFee where OrderId = %d and AnnexType = %d";
		
		try {
			SKRecordset datas = dbCtrl.openQuest(String.format(sql, mId, annexId));
			if (datas.next()) {
				amount = datas.getDouble("Amount");
			}
			datas.close();
		} catch (Exception e) {
			CLogMgmt.writeError(2, getClass().getSimpleName(), new Exception(e.getMessage()));			
		}
		
		return amount;
	}
	
	
	/**
	 * AnnexType 6, the delivery fee, is not read here because it comes from mDeliveryInfo.
	 * mSubTotal must be loaded before calculateGratuity runs, because the automatic gratuity is a
	 * percentage of it.
	 */
	private void loadAnnexFromDB(SKDBCtrl dbCtrl) {
		mSubTotal = loadSingleAnnexFromDB(dbCtrl, 0);
		mDiscount = loadSingleAnnexFromDB(dbCtrl, 1);
		mSurcharge = loadSingleAnnexFromDB(dbCtrl, 2);
		mVIPDiscount = loadSingleAnnexFromDB(dbCtrl, 3);
		mTip = loadSingleAnnexFromDB(dbCtrl, 4);
		mGratuityTotal = loadSingleAnnexFromDB(dbCtrl, 5);
		mTax = loadSingleAnnexFromDB(dbCtrl, 7);
		mRounding = loadSingleAnnexFromDB(dbCtrl, 8);
		mCredit = loadSingleAnnexFromDB(dbCtrl, 9);

		calculateGratuity();
		// The manual gratuity is not stored on its own: with a stored total of 15.00 and an
		// automatic part of 10.00, the manual part becomes 5.00.
		mGratuityManual = MercuryPOSApp.subtract(mGratuityTotal, mGratuityAuto);
	}
	
	/**
	 * Delivery details exist only for LOCATION_DELIVERY; any other location clears them.
	 */
	private void loadDeliveryInfo(SKDBCtrl dbCtrl){
		mDeliveryInfo = null;
		if(mLocation == MercuryPOSApp.LOCATION_DELIVERY){
			mDeliveryInfo = new COrderDelivery(mId);
			mDeliveryInfo.load(dbCtrl);
		}
	}

	/**
	 * Loads only rows with State 0, in Id order. When the details are loaded, recalculate later
	 * rebuilds mDiscount through calculateDiscount.
	 */
	private void loadDiscountFromDB(SKDBCtrl dbCtrl) {
		mDiscount = 0;
		mDiscounts.clear();
		try {
			String sql = String.format("select * from posOrderDiscount where OrderId = %d and State = 0 order by Id", mId);
			SKRecordset datas = dbCtrl.openQuest(sql);
			
			while (datas.next()) {
				COrderDiscount discount = (COrderDiscount) COrderDiscount.loadFromDB(dbCtrl, datas, this);
				
				if (discount != null) {
					mDiscounts.add(discount);
					MercuryPOSApp.add(mDiscount, discount.getAmount());
				}
			}
			
			datas.close();
		} catch (Exception e) {
			CLogMgmt.writeError(2, getClass().getSimpleName(), new Exception(e.getMessage()));			
		}
	}	
		
	
	
	/**
	 * Only the first type-2 annex row is used. The amount is kept only if its ForeignKey still
	 * matches a definition in appDiscounts; otherwise the surcharge stays 0 with no definition.
	 */
	private void loadSurchargeFromDB(SKDBCtrl dbCtrl) {
		mSurcharge = 0;
		mSurchargeObj = null;
		try {
			String sql = String.format("select ForeignKey, Amount from posOrderAnnexFee where OrderId = %d and AnnexType = 2 order by Id", mId);
			SKRecordset datas = dbCtrl.openQuest(sql);
			
			if (datas.next()) {
				int id = datas.getInt("ForeignKey");
				mSurchargeObj = (CDiscountData)MercuryPOSApp.findDataById(MercuryPOSApp.appDiscounts, id);
				if (mSurchargeObj != null) {									
					mSurcharge = datas.getDouble("Amount");	
				}
			}
			
			datas.close();
		} catch (Exception e) {
			CLogMgmt.writeError(2, getClass().getSimpleName(), new Exception(e.getMessage()));			
		}
	}	
	
	/**
	 * Left-joins loyalty data so items without a loyalty row still load, with 0 for the three
	 * loyalty columns. Each item is recalculated without repricing before it is added. mMaxCourse
	 * is refreshed even when the query fails.
	 */
	private void loadItemsFromDB(SKDBCtrl dbCtrl) {
		mItems.clear();
		try {
			StringBuilder sb = new StringBuilder();
			
			sb.append("select o.*, ");
			// Demo and non-demo databases use different functions to replace a null with 0, so the
			// keyword follows IS_DEMO.
			sb.append(MercuryPOSApp.IS_DEMO ? "  ifnull" : "  isnull").append("(l.PlanId, 0) as LoyaltyPlanId, ");			
			sb.append(MercuryPOSApp.IS_DEMO ? "  ifnull" : "  isnull").append("(l.LoyaltyId, 0) as LoyaltyId, ");
			sb.append(MercuryPOSApp.IS_DEMO ? "  ifnull" : "  isnull").append("(l.RefOrder, 0) as LoyaltyRefOrder ");				
			sb.append("from posOrderItems o left join posOrderLoyalty l on o.ItemId = l.ItemId ");
			sb.append("where o.OrderId = %d");
			String sql = String.format(sb.toString(), mId);
			
			SKRecordset datas = dbCtrl.openQuest(sql);
			while (datas.next()) {
				COrderItemData item = (COrderItemData)COrderItemData.loadFromDB(dbCtrl, datas, this);		
				if (item != null) {
					item.recalculate(false);
					mItems.add(item);
				}
			}
			
			datas.close();			
		} catch (Exception e) {
			CLogMgmt.writeError(2, getClass().getSimpleName(), new Exception(e.getMessage()));
		}
		mMaxCourse = getMaxCourse(false);
	}

	/**
	 * Reads at most one payment row; with no row, mPayment stays null.
	 */
	private void loadPaymentFromDB(SKDBCtrl dbCtrl) {
		mPayment = null;
		try {
			String sql = String.format("select * from posOrderPayment where OrderId = %d;", mId);
			SKRecordset datas = dbCtrl.openQuest(sql);
			
			if (datas.next()) {
				mPayment = (COrderPaymentData)COrderPaymentData.loadFromDB(dbCtrl, datas, this);
			}
			
			datas.close();			
		} catch (Exception e) {
			CLogMgmt.writeError(2, getClass().getSimpleName(), new Exception(e.getMessage()));			
		}
	}

	/**
	 * Joins the non-empty parts with a space: ("Ann", "Lee") gives "Ann Lee", ("Ann", null) gives
	 * "Ann", and two empty or null parts give "".
	 */
	public String getNameFromPart(String first, String last){
		String ret = "";
		if(first != null && first.length() > 0 && last != null && last.length() > 0){
			ret = String.format("%s %s", first, last);
		}else if(first != null && first.length() > 0){
			ret = first;
		}else if(last != null && last.length() > 0){
			ret = last;
		}
		
		return ret;
	}
	
	/**
	 * A phone id takes precedence over a customer id. When both are 0, the values read from the
	 * order row, including the "<N/A>" placeholder, are kept. A found row overwrites both the
	 * phone number and the name.
	 */
	private void loadCustomerInfo(SKDBCtrl dbCtrl){
		if(mCustomerId == 0 && mPhoneId == 0){
			return;
		}
		
		if( mPhoneId > 0){
			try {
				String sql = "select Phone, FirstName, LastName from posCustomerPhone where PhoneId = " + mPhoneId;
				SKRecordset datas = dbCtrl.openQuest(sql);
				
				if (datas.next()) {
					mPhoneNum = datas.getString("Phone");
					mCustomerName = getNameFromPart(datas.getString("FirstName"), datas.getString("LastName"));
				}
				
				datas.close();
			} catch (Exception e) {
				CLogMgmt.writeError(2, getClass().getSimpleName(), new Exception(e.getMessage()));			
			}
		}else if( mCustomerId > 0){
			try {
				String sql = "select TelNumber, FirstName, LastName from posCustomer where CustomerId = " + mCustomerId;
				SKRecordset datas = dbCtrl.openQuest(sql);
				
				if (datas.next()) {
					mPhoneNum = datas.getString("TelNumber");
					mCustomerName = getNameFromPart(datas.getString("FirstName"), datas.getString("LastName"));
				}
				
				datas.close();
			} catch (Exception e) {
				CLogMgmt.writeError(2, getClass().getSimpleName(), new Exception(e.getMessage()));			
			}		
		}
	}
	
	/**
	 * Items load first because recalculate and the order-discount amounts depend on them. Clearing
	 * mIsNew afterwards keeps finalize from treating the loaded id as unused.
	 */
	public void LoadDetailFromDB(SKDBCtrl dbCtrl) {		
		loadItemsFromDB(dbCtrl);
		loadDiscountFromDB(dbCtrl);
		loadSurchargeFromDB(dbCtrl);	
		loadPaymentFromDB(dbCtrl);
		
		recalculate(false);
		
		mChanged = false;
		
		mIsNew = false;
	}
	
	/**
	 * Expects the current row to hold posOrder columns plus TableName, NickName, FirstName and
	 * LastName, as the join queries below supply. mLoading stops setTip and setGratuityManual from
	 * adjusting mTotal while loading. The finally block resets the flags even when reading fails.
	 */
	public void loadOrderFromDB(SKDBCtrl dbCtrl, SKRecordset datas, boolean loadDetail) {
		mLoading = true;
		try {
			String strValue;
				
			mPayment = null;			
			mItems.clear();
			
			int orderId = datas.getInt("OrderId");
			mId = orderId;

			mBarCode = datas.getString("BarCode");
			mDailyId = datas.getInt("IdOfDay");
			mTicketId = datas.getInt("TodayIndex");			
			mName = datas.getString("OrderName");			
			mOrderKind = datas.getInt("OrderKind");
			mOrderType = datas.getInt("OrderType");
			mMasterId = datas.getInt("MasterOrderId");
			mCreateTime = MercuryPOSApp.sqlDateTimeToDate(datas.getTimestamp("CreateTime"));
			mCreaterId = datas.getInt("Creater");		
	
			mLocation = datas.getInt("TableGroupId");
			mTableId = datas.getInt("TableId");
			mGuests = datas.getInt("Customers");
			
			mStatus = datas.getInt("Status");		
			mAttribute = datas.getInt("Attribute");
			mMask = datas.getInt("Mask");
			mTotal = datas.getDouble("Calctotal");
			mLastChangeTime = MercuryPOSApp.sqlDateTimeToDate(datas.getTimestamp("LastChangeTime"));		
			mLastChangerId = datas.getInt("LastChangeEId");
			mChangeReason = datas.getString("ChangeReason");
			mNotes = datas.getString("Notes");
			
			mCustomerId = datas.getInt("Customer");			
			mPhoneId = datas.getInt("PhoneId");	
			mPhoneNum = datas.getString("PhoneNum");
			mCustomerName = datas.getString("CustomerName");
			
			
			// Nullable text columns become empty strings so later length and equals calls are
			// valid.
			if (mName == null) {
				mName = "";
			}
			if (mChangeReason == null) {
				mChangeReason = "";
			}
			if (mNotes == null) {
				mNotes = "";
			}
			// An empty customer name is shown as "<N/A>" unless loadCustomerInfo finds a better
			// one.
			if (mCustomerName == null || mCustomerName.equals("")) {
				mCustomerName = "<N/A>";
			}
						
			strValue = datas.getString("NickName");
			String strFirstName = datas.getString("FirstName");
			String strLastName = datas.getString("LastName");
			if (strValue == null) {
				strValue = "";
			}
			if (strFirstName == null) {
				strFirstName = "";
			}
			if (strLastName == null) {
				strLastName = "";
			}
			// The creator name falls back step by step: nickname, then "First Last", then
			// whichever single name exists, then the creator id as text. For example, with no
			// nickname and only FirstName "Li", the result is "Li".
			if (strValue.length() <= 0) {
				if (strFirstName.length() > 0 && strLastName.length() > 0) {
					strValue = strFirstName + " " + strLastName;
				} else {
					if (strFirstName.length() > 0) {
						strValue = strFirstName;
					} else if (strLastName.length() > 0) {
						strValue = strLastName;
					} else {
						strValue = String.valueOf(mCreaterId);
					}
				}
			}
			
			mCreaterName = strValue;		
			
			// Without a joined table name, the table id is shown as text.
			strValue = datas.getString("TableName");
			if (strValue != null && strValue.length() > 0) {
				mTableName = strValue;
			} else {
				mTableName = String.valueOf(mTableId);
			}
			
			
			// Customer details, annex amounts and delivery details load on every call. Annex
			// loading runs calculateGratuity on this order, so location and guest count must
			// already be set above.
			loadCustomerInfo(dbCtrl);				
			loadAnnexFromDB(dbCtrl);	
			loadDeliveryInfo(dbCtrl);
			
			if (loadDetail) {
				LoadDetailFromDB(dbCtrl);
			}
			
		} catch (Exception e) {
			CLogMgmt.writeError(2, getClass().getSimpleName(), new Exception(e.getMessage()));				
		} finally {
			mChanged = false;		
			mIsNew = false;
			mLoading = false;
		}
	}
	
	
	/**
	 * If no row matches, only the payment and items are cleared and the other fields keep their
	 * earlier values.
	 */
	public void loadOrderFromDB(SKDBCtrl dbCtrl, int orderId, boolean loadDetail) {
		mPayment = null;			
		mItems.clear();
		
		try {
			StringBuffer strSql = new StringBuffer();
			
			strSql.append("select o.*, t.TableName, e.NickName, e.FirstName, e.LastName ");
			strSql.append("from posOrder o left join posTable t on o.TableId = t.TableId ");
			strSql.append("left join posEmployee e on o.Creater = e.EmpId ");
			strSql.append(String.format("where o.OrderId = %d", orderId));
			
			SKRecordset datas = dbCtrl.openQuest(strSql.toString());
			if (datas.next()) {
				loadOrderFromDB(dbCtrl, datas, loadDetail);
			}		
			datas.close();	
		} catch (Exception e) {
			CLogMgmt.writeError(2, getClass().getSimpleName(), new Exception(e.getMessage()));				
		}		
	}
	
	/**
	 * Creates a fresh order from the recordset's current row; the caller advances the recordset.
	 */
	public static CBaseOrder loadFromDB(SKDBCtrl dbCtrl, SKRecordset datas, CBaseOrder parent, boolean loadDetail) {
		COrderData order = new COrderData();
		
		order.loadOrderFromDB(dbCtrl, datas, loadDetail);
		
		return order;
	}
	
	/**
	 * Returns null when no order has that id or when the query fails.
	 */
	public static COrderData searchOrderById(SKDBCtrl dbCtrl, int orderId, boolean loadDetail) {		
		COrderData order = null;
		
		try {
			StringBuffer strSql = new StringBuffer();
			
			strSql.append("select o.*, t.TableName, e.NickName, e.FirstName, e.LastName ");
			strSql.append("from posOrder o left join posTable t on o.TableId = t.TableId ");
			strSql.append("left join posEmployee e on o.Creater = e.EmpId ");
			strSql.append(String.format("where o.OrderId = %d", orderId));
			
			SKRecordset datas = dbCtrl.openQuest(strSql.toString());
			if (datas.next()) {
				order = new COrderData();
				order.loadOrderFromDB(dbCtrl, datas, loadDetail);
			}		
			datas.close();
		} catch (Exception e) {
			CLogMgmt.writeError(2, "COrderData.searchOrderById", new Exception(e.getMessage()));
		}	
		
		return order;
		
	}
	
	
	/**
	 * Returns the first open order on the table that the database yields; the query sets no
	 * ordering.
	 */
	public static COrderData searchOrderByTable(SKDBCtrl dbCtrl, int tableId, boolean loadDetail) {		
		COrderData order = null;
		
		try {
			StringBuffer strSql = new StringBuffer();
			
			strSql.append("select o.*, t.TableName, e.NickName, e.FirstName, e.LastName ");
			strSql.append("from posOrder o left join posTable t on o.TableId = t.TableId ");
			strSql.append("left join posEmployee e on o.Creater = e.EmpId ");
			strSql.append(String.format("where o.Status = %d and o.TableId = %d", ORDER_STATUS_OPENNING, tableId));
			
			SKRecordset datas = dbCtrl.openQuest(strSql.toString());
			if (datas.next()) {
				order = new COrderData();
				order.loadOrderFromDB(dbCtrl, datas, loadDetail);
			}		
			datas.close();
		} catch (Exception e) {
			CLogMgmt.writeError(2, "COrderData.searchOrderById", new Exception(e.getMessage()));
		}	
		
		return order;
		
	}	
	
	/**
	 * Adds to orders without clearing it and returns true when the query ran. Location bits select
	 * table groups: 0x01 group 1, 0x02 group 2, 0x04 group 3, 0x08 group 4. For example, location
	 * 0x05 gives " and (o.TableGroupId = 1 or o.TableGroupId = 3)". Attribute filters follow, and
	 * each ends with a space so the "order by" in the template stays separate. Orders load without
	 * their details.
	 */
	public static boolean filterOrders(SKDBCtrl dbCtrl, boolean closed, int voided, int settled, int served, int location, List<CBaseData> orders) {
		boolean succ = false;
		
		try {
			String where = "";			
			String sql = "select o.*, t.TableName, e.NickName, e.FirstName, e.LastName from posOrder o left join posTable t on o.TableId = t.TableId left join posEmployee e on o.Creater = e.EmpId where o.Status = %d and o.OrderKind = 0 and o.OrderType = 0 %sorder by CreateTime";

			if ((location & 0x02) > 0) {
				if (where.length() == 0) {
					where = " and (o.TableGroupId = " + String.valueOf(2);
				} else {
					where += " or o.TableGroupId = " + String.valueOf(2);	
				}					
			}
			
			if ((location & 0x01) > 0) {
				if (where.length() == 0) {
					where = " and (o.TableGroupId = " + String.valueOf(1);
				} else {
					where += " or o.TableGroupId = " + String.valueOf(1);
				}					
			}			
			
			if ((location & 0x04) > 0) {
				if (where.length() == 0) {
					where = " and (o.TableGroupId = " + String.valueOf(3);
				} else {
					where += " or o.TableGroupId = " + String.valueOf(3);
				}					
			}			
			
			if ((location & 0x08) > 0) {
				if (where.length() == 0) {
					where = " and (o.TableGroupId = " + String.valueOf(4);
				} else {
					where += " or o.TableGroupId = " + String.valueOf(4);
				}					
			}				
			// Closes the parenthesis opened by the first selected group, so the ORed group
			// conditions combine as one term.
			if (where.length() > 0) {
				where += ")";
			}
			
			// For example, voided TRUE adds "(o.Attribute & 1) = 1" and FALSE adds "(o.Attribute &
			// 1) = 0".
			if (voided == ORDER_ATTR_FILTER_TRUE) {
				where += "and (o.Attribute & " + ORDER_ATTR_VOIDED + ") = " + ORDER_ATTR_VOIDED + " ";
			} else if (voided == ORDER_ATTR_FILTER_FALSE) {
				where += "and (o.Attribute & " + ORDER_ATTR_VOIDED + ") = " + ORDER_ATTR_NATURAL + " ";
			}

			if (settled == ORDER_ATTR_FILTER_TRUE) {
				where += "and (o.Attribute & " + ORDER_ATTR_SETTLED + ") = " + ORDER_ATTR_SETTLED + " ";
			} else if (settled == ORDER_ATTR_FILTER_FALSE) {
				where += "and (o.Attribute & " + ORDER_ATTR_SETTLED + ") = " + ORDER_ATTR_NATURAL + " ";
			}

			if (served == ORDER_ATTR_FILTER_TRUE) {
				where += "and (o.Attribute & " + ORDER_ATTR_SERVED + ") = " + ORDER_ATTR_SERVED + " ";
			} else if (served == ORDER_ATTR_FILTER_FALSE) {
				where += "and (o.Attribute & " + ORDER_ATTR_SERVED + ") = " + ORDER_ATTR_NATURAL + " ";
			}
			
			// The closed flag selects Status 1 or 0, and the built conditions fill the %s slot.
			SKRecordset datas = dbCtrl.openQuest(String.format(sql, closed ? 1 : 0, where));
			while (datas.next()) {
				COrderData order = (COrderData)COrderData.loadFromDB(dbCtrl, datas, null, false);
				orders.add(order);
			}
			datas.close();
			
			succ = true;
		} catch (Exception e) {
			CLogMgmt.writeError(2, "COrderData", new Exception(e.getMessage()));
		}
		
		return succ;
	}


	/**
	 * A zero amount deletes the annex row. Any other amount updates the existing row or inserts
	 * one with a new row id. Id, OrderId, AnnexType, ForeignKey, creator and create time are
	 * written only on insert; amount and last-change fields are written on both paths.
	 */
	private boolean saveSingleAnnexToDB(SKDBCtrl dbCtrl, int annexId, int keyId, double amount) {
		boolean succ = false;
		int dataId;
		
		// An exact comparison: only an amount of exactly zero removes the row.
		if (amount == 0.00) {
			try {
				dbCtrl.exec(String.format("delete from posOrderAnnexFee where OrderId = %d and AnnexType = %d", mId, annexId));
	
				succ = true;
			} catch (Exception e) {
				CLogMgmt.writeError(2, getClass().getSimpleName(), new Exception(e.getMessage()));
			}			
		} else {		
			String sql = "select * from posOrderAnnexFee where OrderId = %d and AnnexType = %d";
			
			SKRecordset datas = null;
			try {		
				datas = dbCtrl.openEditable(String.format(sql, mId, annexId));
				
				boolean exist = datas.next();
				if (!exist) {
					datas.moveToInsertRow();
											
					dataId = MercuryPOSApp.getRowId(39);
					datas.updateInt("Id", dataId);
					datas.updateInt("OrderId", mId);
					datas.updateInt("AnnexType", annexId);
					datas.updateInt("ForeignKey", keyId);					
					datas.updateInt("CreaterId", mCreaterId);
					datas.updateTimestamp("CreateTime", mCreateTime);							
				}
				
				datas.updateDouble("Amount", amount);
				datas.updateInt("LastChangeEId", mLastChangerId);
				datas.updateTimestamp("LastChangeTime", mLastChangeTime);			
				
				if (exist) {
					datas.updateRow("posOrderAnnexFee", String.format("OrderId = %d and AnnexType = %d", mId, annexId));
				} else {
					datas.insertRow("posOrderAnnexFee");
				}

				datas.close();
				
				succ = true;
			} catch (Exception e) {
				CLogMgmt.writeError(2, getClass().getSimpleName(), new Exception(e.getMessage()));
				SKRecordset.closeQuietly(datas);
			}
		}
		
		return succ;		
	}
	
	/**
	 * succ is on the right of each &&, so all ten writes run even after one fails, and the result
	 * is true only if all succeed. AnnexType 6 takes getDeliveryFee, which is 0 for non-delivery
	 * orders, so their fee row is deleted.
	 */
	private boolean saveAnnexToDB(SKDBCtrl dbCtrl) {
		boolean succ = false;

		try {
			succ = saveSingleAnnexToDB(dbCtrl, 0, 0, mSubTotal);
			succ = saveSingleAnnexToDB(dbCtrl, 1, 0, mDiscount) && succ;
			succ = saveSingleAnnexToDB(dbCtrl, 2, mSurchargeObj == null ? 0 : mSurchargeObj.getId(), mSurcharge) && succ;
			succ = saveSingleAnnexToDB(dbCtrl, 3, 0, mVIPDiscount) && succ;
			succ = saveSingleAnnexToDB(dbCtrl, 4, 0, mTip) && succ;
			succ = saveSingleAnnexToDB(dbCtrl, 5, 0, mGratuityTotal) && succ;
			succ = saveSingleAnnexToDB(dbCtrl, 6, 0, getDeliveryFee()) && succ;
			succ = saveSingleAnnexToDB(dbCtrl, 7, 0, mTax) && succ;
			succ = saveSingleAnnexToDB(dbCtrl, 8, 0, mRounding) && succ;
			succ = saveSingleAnnexToDB(dbCtrl, 9, 0, mCredit) && succ;			
		} catch (Exception e) {
			CLogMgmt.writeError(2, getClass().getSimpleName(), new Exception(e.getMessage()));
		}

		return succ;
	}
	
	/**
	 * Non-delivery orders, and delivery orders without details, count as saved.
	 */
	private boolean saveDeliveryInfo(SKDBCtrl dbCtrl){
		
		if(mLocation != MercuryPOSApp.LOCATION_DELIVERY){
			return true;
		}
		
		if (mDeliveryInfo == null) {
			return true;
		}

		return mDeliveryInfo.save(dbCtrl);
	}
	
	/**
	 * Stops at the first discount that fails; discounts saved before it stay written.
	 */
	private boolean saveDiscountToDB(SKDBCtrl dbCtrl) {
		boolean succ = true;
		
		if (mDiscounts.size() == 0) {
			return true;
		}
		
		for (COrderDiscount discount : mDiscounts) {
			if (!discount.saveToDB(dbCtrl)) {
				succ = false;
				break;
			}
		}
		
		return succ;
	}	
	
	/**
	 * One row id is fetched once and the same value is passed to every item's save. The loop stops
	 * at the first failing item.
	 */
	private boolean saveItemToDB(SKDBCtrl dbCtrl) {
		boolean succ = true;

		int rowId = MercuryPOSApp.getRowId(101);
		for (CBaseData data : mItems) {
			COrderItemData item = (COrderItemData)data;
			
			if (!item.saveToDB(dbCtrl, rowId)) {
				succ = false;
				break;
			}
		}		
		
		return succ;
	}
	
	
	private boolean savePaymentToDB(SKDBCtrl dbCtrl) {
		boolean succ = true;
		
		if (mPayment != null) {
			succ = mPayment.saveToDB(dbCtrl);
		}
		
		return succ;
	}
	
	
	/**
	 * Returns true without writing when mChanged is false. When no row exists for the id, it
	 * inserts one; otherwise it updates the row in place.
	 */
	private boolean saveOrderToDB(SKDBCtrl dbCtrl) {
		boolean succ = true;
		
		if (!mChanged) {
			return succ;
		}
		
		String sqlStr = String.format("select * from posOrder where OrderId = %d", mId);
		
	
		succ = false;
		try {
			SKRecordset datas = dbCtrl.openEditable(sqlStr);
			CLogMgmt.writeDebug3(2, getClass().getSimpleName(), "openEditable succ.");
			
			try {
				boolean exist = datas.next();
	
				// Only inserts set the fields that do not change afterwards: id, barcode (the id
				// as text), daily and ticket ids, create time and creator.
				if (!exist) {
					datas.moveToInsertRow();
					CLogMgmt.writeDebug3(2, getClass().getSimpleName(), "moveToInsertRow succ.");
				
					datas.updateInt("OrderId", mId);
					datas.updateString("Barcode", String.valueOf(mId));
					datas.updateInt("IdOfDay", mDailyId);
					datas.updateInt("TodayIndex", mTicketId);
					datas.updateTimestamp("CreateTime", mCreateTime);
					datas.updateInt("Creater", mCreaterId);
				}
				
				datas.updateInt("OrderKind", mOrderKind);
				datas.updateString("OrderName", mName);
				datas.updateInt("OrderKind", mOrderKind);
				datas.updateInt("OrderType", mOrderType);
				datas.updateInt("MasterOrderId", mMasterId);
				
				datas.updateInt("TableGroupId", mLocation);
				datas.updateInt("TableId", mTableId);
				datas.updateInt("Customers", mGuests);
				
				datas.updateInt("Status", mStatus);
				datas.updateInt("Attribute", mAttribute);
				// 0x80 marks the order as being processed
				datas.updateInt("Mask", mMask | 0x80);
				// Calctotal is written only in demo mode; outside demo mode this method does not
				// write it.
				if (MercuryPOSApp.IS_DEMO) {
					datas.updateDouble("Calctotal", mTotal);
				}
				datas.updateTimestamp("LastChangeTime", mLastChangeTime);
				datas.updateInt("LastChangeEId", mLastChangerId);
				datas.updateString("ChangeReason", mChangeReason);
				datas.updateString("Notes", mNotes);
				datas.updateInt("Customer", mCustomerId);
				datas.updateInt("PhoneId", mPhoneId);
				datas.updateString("PhoneNum", mPhoneNum);
				datas.updateString("CustomerName", mCustomerName);
				if (exist) {
					datas.updateRow("posOrder", String.format("OrderId = %d", mId));
					CLogMgmt.writeDebug3(2, getClass().getSimpleName(), "updateRow succ.");
				} else {
					datas.insertRow("posOrder");	
					CLogMgmt.writeDebug3(2, getClass().getSimpleName(), "insertRow succ.");
				}		
				
				datas.close();
				CLogMgmt.writeDebug3(2, getClass().getSimpleName(), "close succ.");
				
				//如果是 Demo, 标记 Order 的占台状态
				if (MercuryPOSApp.IS_DEMO) {
					doMarkTable(dbCtrl, true);
				}
				
				succ = true;
			} catch (Exception e) {
				String errMsg = String.format("Save SKRecordset Error, %s, %s", sqlStr, e.getMessage());
				CLogMgmt.writeError(2, getClass().getSimpleName(), new Exception(errMsg));
				// Closes the recordset when a write fails; the outer catch covers a failure to
				// open it.
				datas.close();
			}
		} catch (Exception e) {
			String errMsg = String.format("Open {%s} Error, %s", sqlStr, e.getMessage());
			CLogMgmt.writeError(2, getClass().getSimpleName(), new Exception(errMsg));
		}
	
		return succ;
	}
	
	
	/**
	 * The flag is cleared before the write, so the void is logged at most once. The method returns
	 * true whatever saveVoidInfo does.
	 */
	private boolean saveVoidInfoToDB(SKDBCtrl dbCtrl) {
		if (mVoidOnThisTime) {
			mVoidOnThisTime = false;
			saveVoidInfo(dbCtrl, 2, mId, mVoidOperator, mVoidAuthorizer, mVoidReason);
		}
		return true;
	}
		
	
	@Override
	public boolean saveToDB(SKDBCtrl dbCtrl) {
		boolean succ = false;
		
		if (!mIsNew && !mChanged) {
			return true;
		}
		
		
		try {
			if (!MercuryPOSApp.IS_DEMO) {
				dbCtrl.exec(String.format("update posOrder set Mask = Mask | 0x80 where OrderId = %d", mId));
			}
			
			// Payment is written first and the void log last. && short-circuits, so steps after a
			// failing one do not run.
			if (savePaymentToDB(dbCtrl) &&
				saveOrderToDB(dbCtrl) &&
				saveAnnexToDB(dbCtrl) &&
				saveItemToDB(dbCtrl) &&
				saveDiscountToDB(dbCtrl) &&
				saveDeliveryInfo(dbCtrl) &&
				saveVoidInfoToDB(dbCtrl)) {
				
				succ = true;
			}
			
			if(succ){
				// Loyalty points are checked only after a complete save.
				CLoyaltyCtrl.checkPointChange(this);
			}

			if (!MercuryPOSApp.IS_DEMO) {
				dbCtrl.exec(String.format("update posOrder set Mask = Mask & (convert(int, 0x80) ^ 0xFFFFFFFF) where OrderId = %d", 
						mId));
			}

			
		} catch (Exception e) {
			CLogMgmt.writeError(2, getClass().getSimpleName(), new Exception(e.getMessage()));			
		}
		
		
		// The flags stay set after a failure, so the next saveToDB call tries the whole save
		// again.
		if (succ) {
			mIsNew = false;
			mChanged = false;
		}
		
		return succ;
	}
	
	
	/**
	 * Counts payment rows that are fully paid and still have non-voided card sub-payments with one
	 * of the listed styles; a count of zero means captured. It also returns true when no row comes
	 * back or the query fails.
	 */
	private boolean isAllCaptured(SKDBCtrl dbCtrl) {
		boolean captured = true;
		
		SKRecordset datas = null;
		try {
			datas = dbCtrl.openEditable(String.format(
					"select count(*) as ACount from posOrderPayment where OrderId = %d and PayAmount>=Amount and " + 
							"  (select count(*) from View_posOrderSubPay a " + 
							"    inner join logCreditCardTransaction b on a.CCId = b.LogId " + 
							"    where a.OrderId = %d and (b.Style in (0x01, 0x10, 0x16)) and a.Voided = 0) > 0",
					mId, mId));
			
			if (datas.next()) {
				if (datas.getInt("ACount") == 0) {
					captured = true;
				} else {
					captured = false;
				}
			}
			datas.close();
		} catch (Exception e) {
			CLogMgmt.writeError(2, getClass().getSimpleName(), new Exception(e.getMessage()));			
			SKRecordset.closeQuietly(datas);
		}
		
		return captured;
	}
	
	
	/**
	 * An order that is already closed returns true without changes. A voided order closes without
	 * settling; any other order closes only if settleOrder succeeds.
	 */
	public boolean closeOrder() {
		boolean result = true;
		
		if (!isClosed()) {
			
			if (!isVoided()) {
				if (!settleOrder()) {
					result = false;
				}
			}
			
			if (result) {
				mStatus = ORDER_STATUS_CLOSED;
				setChanged(true);
			}
		}
		
		return result;
	}
	
	
	/**
	 * Only the status changes; settled, voided and served bits stay as they were.
	 */
	public void reopen() {
		mStatus = ORDER_STATUS_OPENNING;
		setChanged(true);
	}
	
	
	public void serveOrder() {
		if (!isServed()) {
			mAttribute |= ORDER_ATTR_SERVED;
			setChanged(true);
		}
	}
	
	
	/**
	 * Settles when a payment exists and covers the total, and, if the capture setting is on, every
	 * card payment is captured. For example, total 20.00 and paid 20.00 compare as 0, which
	 * passes. This method sets the settled bit without setChanged; closeOrder marks the change
	 * afterwards.
	 */
	public boolean settleOrder() {
		boolean result;
		
		if (mPayment != null && MercuryPOSApp.compareTo(mPayment.getPayAmount(), mTotal) >= 0 &&
			(!MercuryPOSApp.appPOSSetting.isCCCloseUntilCaptured() ||
			 (MercuryPOSApp.appPOSSetting.isCCCloseUntilCaptured() && isAllCaptured(MercuryPOSApp.appDataDB)))) {
			result = true;
		} else {
			result = false;
		}
		
		if (result) {
			mAttribute |= ORDER_ATTR_SETTLED;
		}
		
		return result;
	}
	
	
	/**
	 * Only an order that is open and not yet voided can be voided, and only with no payment or a
	 * pay total of 0 or less. It sets the voided bit, closes the order and records the current
	 * user as both authorizer and operator with an empty reason. The void log is written on the
	 * next save.
	 */
	public boolean voidOrder(SKDBCtrl dbCtrl) {
		boolean result;
		
		result = false;
		
		if (!isVoided() && !isClosed()) {
			if (mPayment == null) {
				loadPaymentFromDB(dbCtrl);
			}
			
			if (mPayment == null || mPayment.getPayTotal() <= 0) {
				mAttribute |= ORDER_ATTR_VOIDED;
				mStatus = ORDER_STATUS_CLOSED;
				
				mVoidOnThisTime = true;
				mVoidAuthorizer = MercuryPOSApp.appUserId;
				mVoidOperator = MercuryPOSApp.appUserId;
				mVoidReason = "";
					
				setChanged(true);
				
				result = true;
			}
		}
		
		return result;
	}
	
	
	/**
	 * The new item gets its own id before it joins the list.
	 */
	public COrderItemData addItem(CMenuData menu) {
		COrderItemData item = new COrderItemData(this, menu);
		item.assignId();	
		mItems.add(item);
		setChanged(true);
		return item;
	}

	
	/**
	 * Reassigns an existing item to this order.
	 */
	public COrderItemData addItem(COrderItemData item) {
		mItems.add(item);
		item.setOrder(this);
		setChanged(true);
		return item;
	}	
	
	/**
	 * Drops the item from the list outright; mixtureItem uses this for unsaved items and voidItem
	 * for saved ones.
	 */
	public void removeItem(COrderItemData item) {
		mItems.remove(item);
		setChanged(true);
	}
	
	
	public boolean voidItem(COrderItemData item) {
		return item.doVoid();		
	}	
	
	
	/**
	 * Asks appMenuMixture for a replacement menu id; 0, an unknown menu or a disabled menu returns
	 * null and leaves the order as it was. The new item copies seat, seat type and location, gets
	 * quantity 1, the menu's default size and new status, and is repriced. The original is removed
	 * if it was never saved and voided otherwise.
	 */
	public COrderItemData mixtureItem(COrderItemData item) {
		COrderItemData newItem = null;
		
		int newMenuId = MercuryPOSApp.appMenuMixture.doMixtureItem(item);
		if (newMenuId != 0) {
			CMenuData menu = (CMenuData)MercuryPOSApp.findDataById(MercuryPOSApp.appMenus, newMenuId); 
			if (menu != null && menu.isEnabled()) {
				newItem = addItem(menu);				
				newItem.setSeatId(item.getSeatId());
				newItem.setSeatType(item.getSeatType());
				newItem.setItemLocation(item.getItemLocation());
				newItem.setNumber(1);				
				newItem.setSize(CMenuData.menuSize2OrderSize(menu.getSizeDef()));
				newItem.setStatus(COrderItemData.ITEM_STATUS_NEW);
				newItem.reprice();
				
				if (item.isNew()) {
					removeItem(item);
				} else {
					voidItem(item);
				}
			}
		}
		
		return newItem;
	}
	
	/**
	 * Same replacement rule as the item version, but the new item is added under the master item's
	 * combo. The old combo entry is removed if new and voided otherwise.
	 */
	public COrderComboItem mixtureItem(COrderItemData master, COrderComboItem item) {
		COrderComboItem newItem = null;
		
		int newMenuId = MercuryPOSApp.appMenuMixture.doMixtureItem(item);
		if (newMenuId != 0) {
			CMenuData menu = (CMenuData)MercuryPOSApp.findDataById(MercuryPOSApp.appMenus, newMenuId); 
			if (menu != null && menu.isEnabled()) {
				newItem = master.addComboItem(menu);
				newItem.setNumber(1);				
				newItem.reprice();
				
				if (item.isNew()) {
					master.removeCombo(item);
				} else {
					item.doVoid();
				}
			}
		}
		
		return newItem;
	}	
	
	
	/**
	 * Both values are percentages: with a subtotal of 100.00, gratuity 18 and gratuity tax 10, the
	 * automatic gratuity is 18.00 and its tax is 1.80. With no matching gratuity rule both are 0.
	 */
	public void calculateGratuity() {
		CGratuityData gratuity = MercuryPOSApp.checkGratuity(this);
		
		if (gratuity == null) {
			mGratuityAuto = 0;
			mGratuityTax = 0;
		} else {
			mGratuityAuto = MercuryPOSApp.multiply(mSubTotal, gratuity.getGratuity() / 100.0);
			mGratuityTax = MercuryPOSApp.multiply(mGratuityAuto, gratuity.getTax() / 100.0);
		}
	}	
	
	/**
	 * Each non-voided discount refreshes its amount before it is summed, so the sum reflects the
	 * current items.
	 */
	public void calculateDiscount() {
		mDiscount = 0;		
		
		for (COrderDiscount discount : mDiscounts) {
			if (!discount.isVoided()) {
				discount.renewAmount();
				mDiscount = MercuryPOSApp.add(mDiscount, discount.getAmount());	
			}
		}
	}
	

	/**
	 * Style 1 is a fixed charge and style 2 a percentage of the subtotal; for example, subtotal
	 * 50.00 at 10 gives 5.00. Other styles, or no definition, give 0.
	 */
	public void calculateSurcharge() {
		mSurcharge = 0;
		
		if (mSurchargeObj != null) {
			switch (mSurchargeObj.getDisStyle()) {
			case 1:
				mSurcharge = mSurchargeObj.getCharge();
				break;
			case 2:
				mSurcharge = MercuryPOSApp.multiply(getSubTotal(), mSurchargeObj.getCharge() / 100.0);
				break;	
			}
		}		
	}
	

	/**
	 * Rebuilds subtotal and tax from non-voided items, then gratuity and gratuity tax, delivery
	 * tax, the alcohol-only tax exemption, surcharge and discounts, and finally the total.
	 * Surcharge and discounts come after the subtotal because they are computed from it.
	 */
	public void recalculate(boolean reprice) {		
		mSubTotal = 0;
		mTax = 0;
		mTotal = 0;
		
		for (CBaseData data : mItems) {
			COrderItemData item = (COrderItemData)data;
					
			if (!item.isVoided()) {
				mSubTotal = MercuryPOSApp.add(mSubTotal, item.getTotal());
				mTax += item.getTaxTotal();
			}	
		}
		
		mTax = MercuryPOSApp.add(mTax, 0);
		
		calculateGratuity();
		mGratuityTotal = MercuryPOSApp.add(mGratuityAuto, mGratuityManual);
		if(mGratuityTax != 0){
			mTax = MercuryPOSApp.add(mTax, mGratuityTax);
		}
		
		// The delivery tax rate is a percentage of the fee: rate 8 with a 5.00 fee adds 0.40.
		if(mLocation == MercuryPOSApp.LOCATION_DELIVERY && getDeliveryFee() > 0 && MercuryPOSApp.appPOSSetting.getDeliveryTaxRate() > 0){
			double deliveryTax = MercuryPOSApp.appPOSSetting.getDeliveryTaxRate() * getDeliveryFee() / 100;
			mTax = MercuryPOSApp.add(mTax, deliveryTax);
		}
				
		// Turns the location into its bit in the alcohol setting: location 1 gives 0x01 and
		// location 3 gives 0x04. Java masks shift counts, so location 0 gives a shift of 31.
		int locationBit = 0x01 << (mLocation - 1);
	
		// When every non-voided item is alcohol, the whole tax is zeroed, including the gratuity
		// and delivery tax added above. An order with no non-voided items also counts as
		// alcohol-only.
		if ((MercuryPOSApp.appPOSSetting.getAlcoholTaxFree() & locationBit) > 0) {
			boolean onlyAlcohol = true;
			for (int i = 0; i < mItems.size(); i++) {
				COrderItemData item = (COrderItemData) mItems.get(i);
				if (!item.isVoided() && !item.getMenu().isAlcohol()) {
					onlyAlcohol = false;
					break;
				}
			}
			
			if (onlyAlcohol) {
				mTax = 0;
			}
		}
		
		calculateSurcharge();
		calculateDiscount();
	
		// Every component is added, so discounts reduce the total only through their sign.
		mTotal = MercuryPOSApp.add(mSubTotal, 
				 MercuryPOSApp.add(mDiscount, 
				 MercuryPOSApp.add(mSurcharge, 
				 MercuryPOSApp.add(mVIPDiscount, 
				 MercuryPOSApp.add(mTax, 
				 MercuryPOSApp.add(mTip,
			 	 MercuryPOSApp.add(mGratuityTotal,
		 	 	 MercuryPOSApp.add(getDeliveryFee(), 
		 	 	 MercuryPOSApp.add(mRounding, mCredit)))))))));
	}

	
	public int getGuests() {
		return mGuests;
	}

	/**
	 * Only the automatic gratuity is recomputed; mGratuityTotal and mTotal wait for the next
	 * recalculate.
	 */
	public void setGuests(int guestCount) {
		if (mGuests != guestCount) {
			mGuests = guestCount;
			calculateGratuity();
			setChanged(true);
		}
	}

	
	public int getMasterId() {
		return mMasterId;
	}

	public void setMasterId(int masterId) {
		mMasterId = masterId;
		setChanged(true);
	}

	
	public int getOrderKind() {
		return mOrderKind;
	}

	public void setOrderKind(int kind) {
		mOrderKind = kind;
		setChanged(true);
	}	
	
	
	public int getOrderType() {
		return mOrderType;
	}

	public void setOrderType(int orderType) {
		mOrderType = orderType;
		setChanged(true);
	}	
	
	
	public int getStatus() {
		return mStatus;
	}

	public void setStatus(int status) {
		mStatus = status;
		setChanged(true);
	}

	
	public int getLocation() {
		return mLocation;
	}

	public void setLocation(int style) {
		mLocation = style;
		setChanged(true);
	}

	
	public int getCustomerId() {
		return mCustomerId;
	}

	public void setCustomerId(int customerId) {
		mCustomerId = customerId;
		setChanged(true);
	}

	
	public String getCustomerName() {
		return mCustomerName;
	}

	public void setCustomerName(String customerName) {
		mCustomerName = customerName;
		setChanged(true);
	}
	
	public int getPhoneId() {
		return mPhoneId;
	}
	
	public void setPhoneId(int phoneId){
		mPhoneId = phoneId;
		setChanged(true);
	}
	
	/**
	 * Null is returned as "".
	 */
	public String getPhoneNum() {
		return mPhoneNum == null ? "" : mPhoneNum;
	}
	
	public void setPhoneNum(String phoneNum){
		mPhoneNum = phoneNum;
		setChanged(true);
	}	
	
	public int getTableId() {
		return mTableId;
	}

	public void setTableId(int tableId) {
		mTableId = tableId;
		setChanged(true);
	}
	

	public String getTableName() {
		return mTableName;
	}

	public void setTableName(String tableName) {
		mTableName = tableName;
		setChanged(true);
	}
	

	public int getTicketId() {
		return mTicketId;
	}

	public void setTicketId(int ticketId) {
		mTicketId = ticketId;
		setChanged(true);
	}
	
	public String getBarCode() {
		return mBarCode;
	}
	
	public void setBarCode(String code) {
		mBarCode = code;
		setChanged(true);
	}
	
	public int getMask() {
		return mMask;
	}
	
	public void setMask(int mask) {
		mMask = mask;
		setChanged(true);
	}	
	
	public boolean isClosed() {
		return (mStatus == ORDER_STATUS_CLOSED);
	}

	
	public boolean isServed() {
		return (mAttribute & ORDER_ATTR_SERVED) > 0;
	}
	
	
	public boolean isSettled() {
		return (mAttribute & ORDER_ATTR_SETTLED) > 0;
	}	
	
	
	public boolean isVoided() {
		return (mAttribute & ORDER_ATTR_VOIDED) > 0;
	}
	
	
	public void setAttribute(int attr) {
		mAttribute = attr;
		setChanged(true);
	}	
	
	
	public int getAttribute() {
		return mAttribute;
	}

	/**
	 * Formats the time since creation as hours and minutes: 3725 seconds gives "01:02". A creation
	 * time in the future gives a leading "-", and hours above 99 print with more digits.
	 */
	public String getDue() {
		long dueSec;
		long due;
		
		due = (new Date().getTime() - mCreateTime.getTime()) / 1000;
		
		if (due >= 0) {
			dueSec = due;
		} else {
			dueSec = -due;
		}
			
		long dueHour = dueSec / 3600;
		long dueMon = (dueSec % 3600) / 60;
		
		DecimalFormat nf = new DecimalFormat("00");
		String ret = nf.format(dueHour) + ":" + nf.format(dueMon);
		if (due < 0) {
			ret = "-" + ret;
		}
		return ret;
	}	
	
	public List<CBaseData> getItems() {
		return mItems;
	}	
	
	
	/**
	 * Creates an empty payment on first use and marks the order changed, so the next save writes
	 * it.
	 */
	public COrderPaymentData getPayment() {
		if (mPayment == null) {
			mPayment = new COrderPaymentData(this);
			setChanged(true);
		}
		
		return mPayment;
	}
	
	
	/**
	 * Dine-in and non-float bar orders show the table name, or the table id when the name is
	 * empty; unknown locations show "N/A".
	 */
	public String getLocationName() {
		String s;
		
		switch (mLocation) {
		case MercuryPOSApp.LOCATION_DINEIN:
			s = "".equals(mTableName) ? "Table: " + mTableId : "Table: " + mTableName;
			break;		
		// With table id CTableData.FLOAT_TABLE, LOCATION_BAR is labelled as a bar entry, using the
		// order name when there is one.
		case MercuryPOSApp.LOCATION_BAR:
			s = mTableId == CTableData.FLOAT_TABLE ? (mName.length() == 0 ? "Bar Float" : String.format("Bar-(%s)", mName)) :  
				("".equals(mTableName) ? "Table: " + mTableId : "Table: " + mTableName);
			break;
		case MercuryPOSApp.LOCATION_TAKEOUT:
			s = "Takeout";
			break;		
		case MercuryPOSApp.LOCATION_DELIVERY:
			s = "Delivery";
			break;
		case MercuryPOSApp.LOCATION_INTERNET:
			s = "Internet";
			break;
			default:
				s = "N/A";
			    break;
		}
		
		return s;
	}

	public double getSubTotal() {
		return mSubTotal;
	}

	/**
	 * True as soon as one non-voided item is a loyalty item; an empty order gives false.
	 */
	public boolean existLoyalty() {
		boolean ret = false;
		for (CBaseData data : mItems) {
			COrderItemData item = (COrderItemData)data;
			ret = !item.isVoided() && item.isLoyalty();
			if(ret){
				break;
			}
		}
		
		return ret;
	}
	
	/**
	 * An item takes an order discount only if it is unvoided, is not an alcohol or seafood item
	 * the discount excludes, and is not an excluded menu item for STYLE_DIS_PERCENT.
	 */
	public boolean canOrderDiscount2Item(COrderItemData item, CDiscountData discount) {
		boolean result = false;
		
		if (item.isVoided()) {
			return false;
		}
		
		if (item.getMenu().isAlcohol() && discount.isEexcludeAlcolhol()) {
			return result;
		}
		
		if (item.getMenu().isSeafood() && discount.isExcludeSeafood()) {
			return result;
		}		
		
		CMenuData menu = item.getMenu();
		if (discount.getDisStyle() == CDiscountData.STYLE_DIS_PERCENT && 
			discount.isExcludeMenuItem(menu.getId())) {
			return result;
		}
		
		// an item discount that does not allow overlapping blocks the order discount
		for (CBaseData data : item.getValidDiscounts()) {
			COrderItemDiscount itemDiscount = (COrderItemDiscount)data;
			if (!itemDiscount.getDiscount().isOrderOverlap()) {
				return result;
			}
		}			
		
		return true;
	}
	
	/**
	 * Sums each item's discountable amount, counting only items that canOrderDiscount2Item accepts
	 * for this discount.
	 */
	public double getTotal4OrderDiscount(CDiscountData discount) {
		double total = 0;
		
		for (CBaseData data : mItems) {
			COrderItemData item = (COrderItemData)data;
			if (canOrderDiscount2Item(item, discount)) {
				total = MercuryPOSApp.add(total, item.getTotal4OrderDiscount());
			}
		}
		
		return total;
	}
	
	
	public double getDiscount() {
		return mDiscount;
	}
	

	public double getSurcharge() {
		return mSurcharge;
	}
	

	public double getVIPDiscount() {
		return mVIPDiscount;
	}
	

	public double getTip() {
		return mTip;
	}
	

	/**
	 * Adjusts mTotal by the difference instead of running recalculate: a total of 50.00 with the
	 * tip going from 0 to 5.00 becomes 55.00. While loading, only the field changes.
	 */
	public void setTip(double tip) {
		if (mTip != tip) {
			if (!mLoading) {
				mTotal = MercuryPOSApp.add(mTotal, MercuryPOSApp.subtract(tip, mTip));
			}
			mTip = tip;
			setChanged(true);
		}
	}

	
	public double getGratuityTotal() {
		return mGratuityTotal;
	}	
	

	public double getGratuityManual() {
		return mGratuityManual;
	}
	

	/**
	 * Like setTip, this shifts mTotal by the change in the gratuity total: with an automatic part
	 * of 10.00, raising the manual part from 0 to 3.00 adds 3.00.
	 */
	public void setGratuityManual(double gratuity) {
		if (mGratuityManual != gratuity) {
			double old = mGratuityTotal;
			mGratuityManual = gratuity;
			mGratuityTotal = MercuryPOSApp.add(mGratuityAuto, mGratuityManual);
			if (!mLoading) {
				mTotal = MercuryPOSApp.add(mTotal, MercuryPOSApp.subtract(mGratuityTotal, old));
			}
			setChanged(true);
		}
	}		
	
	public double getTax() {
		return mTax;
	}
	
	
	public double getRounding() {
		return mRounding;
	}	

	public double getCredit() {
		return mCredit;
	}
	
	
	public double getTotal() {
		return mTotal;
	}	
	

	/**
	 * Loads the payment if it is missing and returns 0 when there is none.
	 */
	public double getPayTotal(SKDBCtrl dbCtrl) {
		double total = 0;
		
		if (mPayment == null) {
			loadPaymentFromDB(dbCtrl);
		}
		
		if (mPayment != null) {
			total = mPayment.getPayTotal();
		}
		
		return total;
	}	
	
	
	public CDiscountData getSurchargeObj() {
		return mSurchargeObj;
	}
	
	
	/**
	 * Does not recompute the surcharge; the next recalculate applies the new definition.
	 */
	public void setSurchargeObj(CDiscountData discount) {
		mSurchargeObj = discount;
		setChanged(true);
	}
	
	
	/**
	 * Returns a new list, so adding to or removing from it leaves mDiscounts unchanged.
	 */
	public List<CBaseData> getValidDiscounts() {
		List<CBaseData> discounts = new ArrayList<CBaseData>();
		
		for (COrderDiscount discount : mDiscounts) {
			if (!discount.isVoided()) {
				discounts.add(discount);
			}
		}
		
		return discounts;
	}	
	
	
	/**
	 * The amount is set later, when calculateDiscount calls renewAmount.
	 */
	public COrderDiscount addDiscount(int authId, CDiscountData discount, String notes) {
		COrderDiscount item = new COrderDiscount(this);
		item.assignId();
		item.setNotes(notes);
		item.setDiscount(discount);		
		item.setAuthorizer(authId);
		item.setOperator(MercuryPOSApp.appUserId);
		
		mDiscounts.add(item);
		
		return item;
	}
	
	
	/**
	 * Stores the negated amount, so a 5.00 discount is held as -5.00 and the additive total goes
	 * down.
	 */
	public COrderDiscount addDiscountWithAmount(int authId, CDiscountData discount, double amount, String notes) {
		COrderDiscount item = new COrderDiscount(this);

		item.assignId();				
		item.setNotes(notes);
		item.setAmount(-amount);
		item.setDiscount(discount);		
		item.setAuthorizer(authId);
		item.setOperator(MercuryPOSApp.appUserId);
		
		mDiscounts.add(item);
		
		return item;
	}	
	
	/**
	 * With includeAll, an item's amount comes from getAmount(false); otherwise it is price times
	 * quantity. Voided and loyalty items never match.
	 */
	public boolean existItemAmountIsZero(boolean includeAll){
		boolean ret = false;
		for (CBaseData data : mItems) {
			double amount;
			COrderItemData item = (COrderItemData)data;			
			if (includeAll) {
				amount = item.getAmount(false);
			} else {
				amount = item.getPrice() * item.getNumber();
			}
			
			ret = !item.isVoided() && !item.isLoyalty() && amount == 0;
			if(ret){
				break;
			}
		}
		
		return ret;
	}
	
	/**
	 * Creates the details when missing even if the location is not delivery, but the getters
	 * report them only for delivery orders.
	 */
	public void appDeliveryInfo(int phoneId, int deliveryId, double deliveryFee, double deliveryCost){
		if(mDeliveryInfo == null){
			mDeliveryInfo = new COrderDelivery(mId);
		}
		
		mDeliveryInfo.setDeliveryId(deliveryId);
		mDeliveryInfo.setPhoneId(phoneId);
		mDeliveryInfo.setDeliveryFee(deliveryFee);
		mDeliveryInfo.setDeliveryCost(deliveryCost);
		setChanged(true);
	}
	/**
	 * Delivery getters return 0, "" or null unless this is a LOCATION_DELIVERY order with details.
	 */
	public double getDeliveryCost(){
		return mLocation == MercuryPOSApp.LOCATION_DELIVERY && mDeliveryInfo != null ? mDeliveryInfo.getDeliveryCost() : 0;
	}
	
	/**
	 * Acts only for delivery orders that have details, and only when the value differs, so an
	 * unchanged value does not mark the order changed.
	 */
	public void SetDeliveryCost(double value){
		if(mLocation == MercuryPOSApp.LOCATION_DELIVERY && mDeliveryInfo != null && getDeliveryCost() != value){
			mDeliveryInfo.setDeliveryCost(value);
			setChanged(true);
		}
	}
	
	public double getDeliveryFee(){
		return mLocation == MercuryPOSApp.LOCATION_DELIVERY && mDeliveryInfo != null ? mDeliveryInfo.getDeliveryFee() : 0;
	}
	
	public void SetDeliveryFee(double value){
		if(mLocation == MercuryPOSApp.LOCATION_DELIVERY && mDeliveryInfo != null && getDeliveryFee() != value){
			mDeliveryInfo.setDeliveryFee(value);
			setChanged(true);
		}
	}
	
	public String getDeliveryNote(){
		return mLocation == MercuryPOSApp.LOCATION_DELIVERY && mDeliveryInfo != null ? mDeliveryInfo.getNote() : "";
	}
	
	public void setDeliveryNote(String value){
		if(mLocation == MercuryPOSApp.LOCATION_DELIVERY && mDeliveryInfo != null && !mDeliveryInfo.getNote().equals(value)){
			mDeliveryInfo.setNote(value);
			setChanged(true);
		}
	}
	
	/**
	 * A null address is returned as "".
	 */
	public String getDeliveryAddr(){
		String addr = "";
		if(mLocation == MercuryPOSApp.LOCATION_DELIVERY && mDeliveryInfo != null){
			addr = mDeliveryInfo.getAddress();
		}
		if(addr == null){
			addr = "";
		}
		return addr;
	}
	
	public int getDeliveryId(){
		return mLocation == MercuryPOSApp.LOCATION_DELIVERY && mDeliveryInfo != null ? mDeliveryInfo.getDeliveryId() : 0;
	}
	
	public int getDeliveryStatus(){
		return mLocation == MercuryPOSApp.LOCATION_DELIVERY && mDeliveryInfo != null ? mDeliveryInfo.getStatus() : 0;
	}
	
	public Date getDepartedTime(){
		return mLocation == MercuryPOSApp.LOCATION_DELIVERY && mDeliveryInfo != null ? mDeliveryInfo.getDepartTime() : null;
	}
	
	public Date getArrivedTime(){
		return mLocation == MercuryPOSApp.LOCATION_DELIVERY && mDeliveryInfo != null ? mDeliveryInfo.getArriveTime() : null;
	}
	
	/**
	 * With true, returns the cached course. With false, scans non-voided items for the highest
	 * course, with 1 as the minimum.
	 */
	public int getMaxCourse(boolean nullIncluded) {
		int course;
		
		if (nullIncluded) {
			course = mMaxCourse;
		} else {
			course = 1;
			for (CBaseData data : mItems) {
				COrderItemData item = (COrderItemData)data;
				
				if (!item.isVoided() && (item.getCourse() > course)) {
					course = item.getCourse();
				}
			}
		}
		
		return course;
	}	

	/**
	 * One past the highest course in use: items in courses 1 and 3 give 4. Empty courses do not
	 * count, so calling again without adding items returns the same number.
	 */
	public int addCourse() {
		mMaxCourse = getMaxCourse(false) + 1;
		return mMaxCourse;
	}		
}
