/*
 * Keeps one cash drawer record in memory and syncs it with the posCashDrawer table, plus its
 * linked employee and payment-mode lists. A drawer is read through loadFromDB (directly, or via
 * refresh and the two static finders) and written back by saveToDB. saveToDB does nothing unless
 * the mNew or mChanged flag is set. cashierIn, cashierOut and openDrawer change drawer state and
 * then add history rows through the shared SKDBCtrl. The drawer update always comes first, and its
 * history rows are written only after it succeeds.
 */
package com.caldavik.pos.lib;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CDrawerData extends CBaseData
{
	public static final int OPEN_STYLE_DEPOSIT = 0;
	public static final int OPEN_STYLE_TRANSFER = 1;
	public static final int OPEN_STYLE_OPENONLY = 2;
	
	public static final int DRAWER_NONE = 0;
	public static final int DRAWER_MAINBOARD1 = 1;
	public static final int DRAWER_MAINBOARD2 = 2;
	public static final int DRAWER_PRINTER = 3;
	public static final int DRAWER_STAFFBANK = 4;
	
	public static final int DRAWER_CASHIER_NONE = 0;
	public static final int DRAWER_CASHIER_IN = 1;
	public static final int DRAWER_CASHIER_OUT = 2;
	
	/**
	 * Filled only by loadUsers and loadPayments. Both stay empty for a staff-bank drawer, so
	 * canUse returns false for every user on such a drawer.
	 */
	private List<Integer> mUsers = new ArrayList<Integer>();
	private List<CBaseData> mPayments = new ArrayList<CBaseData>();
	/**
	 * mPrinter and mCommandCode are the first two semicolon-separated fields of the PrintCode
	 * column, split out by extractCommandCode.
	 */
	private String mCommandCode;
	private String mPrinter;
	private int mLastUser;
	private Date mLastTime;
	
	private int mStatus;
	private int mConnectId;
	private int mConnectedId;
	private String mNote; 
	/**
	 * mStyle holds a DRAWER_* value (the ConnectType column), while mStatus holds a
	 * DRAWER_CASHIER_* value.
	 */
	private int mStyle;
	private double mCashAmount;
	
	/**
	 * saveToDB checks these flags and skips any write when both are false. loadFromDB and a
	 * successful save clear them.
	 */
	private boolean mNew = false;
	private boolean mChanged = false;
	
	/**
	 * A fresh drawer has id 0 and starts cashier-out. It is flagged new and changed, so the first
	 * saveToDB assigns an id and inserts a row.
	 */
	public CDrawerData()
	{
		mId = 0;
		mName = String.format("Drawer of %s", MercuryPOSApp.appClientName);
		mStatus = DRAWER_CASHIER_OUT;
		mNew = true;
		mChanged = true;
	}
	
	public void assignId()
	{
		mId = MercuryPOSApp.getRowId(22);
	}
	
	/**
	 * Reads the employee ids linked to mId. Any error is logged and leaves the list with whatever
	 * rows were read before it failed.
	 */
	private void loadUsers(SKDBCtrl dbCtrl)
	{
		mUsers.clear();
		if (mStyle == CDrawerData.DRAWER_STAFFBANK) { return; }
		
		try {
			String sqlStr = String.format("select * from posCashDrawerEmployee where DrawerId = %d", mId);
			SKRecordset datas = dbCtrl.openQuest(sqlStr);
			while (datas.next()) {
				int userId = datas.getInt("EmpId");
				mUsers.add(userId);
			}
			datas.close();
		} catch (Exception ex) {
			CLogMgmt.writeError(2,this.getClass().getSimpleName(), new Exception(ex.getMessage()));
		}
	}
	
	/**
	 * Resolves each linked SMId to a payment object through CPaymentData.getPayment. The same
	 * partial-on-error rule as loadUsers applies.
	 */
	private void loadPayments(SKDBCtrl dbCtrl)
	{
		mPayments.clear();
		if (mStyle == CDrawerData.DRAWER_STAFFBANK) { return; }
		
		try {
			String sqlStr = String.format("select * from posCashDrawerSettleMode where DrawerId = %d", mId);
			SKRecordset datas = dbCtrl.openQuest(sqlStr);
			while (datas.next()) {
				int paymentId = datas.getInt("SMId");
				mPayments.add(CPaymentData.getPayment(paymentId));
			}
			datas.close();
		} catch (Exception ex) {
			CLogMgmt.writeError(2,this.getClass().getSimpleName(), new Exception(ex.getMessage()));
		}
	}
	
	/**
	 * Example: "P1;ABC;3" gives mPrinter "P1" and mCommandCode "ABC". The trailing field is not
	 * kept.
	 */
	private void extractCommandCode(String commandCode)
	{
		mCommandCode = "";
		mPrinter = "";
		if (commandCode.length() == 0) { return; } 
		
		int pos = commandCode.indexOf(";");
		// pos > 0 rejects a leading semicolon. With no semicolon, or one at index 0, both fields
		// stay empty. A second field with no closing semicolon leaves mCommandCode empty.
		if (pos > 0) {
			mPrinter = commandCode.substring(0, pos);
			String value = commandCode.substring(pos + 1);
			
			pos = value.indexOf(";");
			if (pos > 0) {
				mCommandCode = value.substring(0, pos);
			}
		}
	}
	
	/**
	 * Copies one row of the open recordset into the fields, then runs two more queries for the
	 * linked lists. Returns false and leaves the flags unchanged if any column read throws.
	 */
	public boolean loadFromDB(SKDBCtrl dbCtrl, SKRecordset datas)
	{
		boolean ret = false;
		try {
			mId = datas.getInt("DrawerId");
			mName = datas.getString("Caption");
			// mStyle must be assigned before loadUsers and loadPayments run, because both check it
			// to skip staff-bank drawers.
			mStyle = datas.getInt("ConnectType");
			mConnectId = datas.getInt("ConnectClientId");
			mStatus = datas.getInt("Status");
			mConnectedId = datas.getInt("ClientId");
			mNote = datas.getString("Notes");
			mLastTime = MercuryPOSApp.sqlDateTimeToDate(datas.getTimestamp("LastOpTime"));
			mLastUser = datas.getInt("LastEmpId");
			mCashAmount = datas.getDouble("Cash");
			extractCommandCode(datas.getString("PrintCode"));
			
			loadUsers(dbCtrl);
			loadPayments(dbCtrl);
			
			mNew = false;
			mChanged = false;
			ret = true;
		} catch (Exception ex) {
			CLogMgmt.writeError(2,this.getClass().getSimpleName(), new Exception(ex.getMessage()));
		}
		return ret;
	}
	
	/**
	 * Inserts or updates the posCashDrawer row through an editable recordset. Returns true without
	 * touching the database when nothing is new or changed.
	 */
	public boolean saveToDB(SKDBCtrl dbCtrl)
	{
		if (!(mNew || mChanged)) { return true; }
		boolean ret = false;
		
		SKRecordset datas = null;
		try {
			// An id of 0 means the drawer has never been stored, so a row id is drawn before the
			// lookup query is built.
			if (mId == 0) {
				assignId();
			}
			
			// update base info
			String sqlStr = String.format("select * from posCashDrawer where DrawerId = %d", mId);
			datas = dbCtrl.openEditable(sqlStr);
			boolean exist = datas.next();
			
			// Caption is written only on insert, so renaming mName does not change an existing
			// row's caption.
			if (!exist) {
				datas.moveToInsertRow();
				datas.updateInt("DrawerId", mId);
				datas.updateString("Caption", mName);
			}
			
			datas.updateInt("ConnectType", mStyle);
			datas.updateInt("ConnectClientId", mConnectId);
			datas.updateInt("Status", mStatus);
			datas.updateInt("ClientId", mConnectedId);
			// Rebuilds PrintCode as printer;command;connectId so extractCommandCode can split it
			// again on load. Example: printer "P1", command "ABC", connect id 3 gives "P1;ABC;3".
			datas.updateString("PrintCode", mStyle == DRAWER_PRINTER? String.format("%s;%s;%d", mPrinter, mCommandCode, mConnectId): "");
			datas.updateString("Notes", mNote);
			// A drawer that was never operated gets the current time as its LastOpTime.
			datas.updateTimestamp("LastOpTime", mLastTime == null? new Date(): mLastTime);
			datas.updateInt("LastEmpId", mLastUser);
			datas.updateDouble("Cash", mCashAmount);
			
			if (exist) {
				datas.updateRow("posCashDrawer", "DrawerId = " + mId);
			} else {
				datas.insertRow("posCashDrawer");
			}
			datas.close();
			
			mNew = false;
			mChanged = false;
			ret = true;
		} catch (Exception ex) {
			CLogMgmt.writeError(2,this.getClass().getSimpleName(), new Exception(ex.getMessage()));
			// On failure the flags stay set, so a later saveToDB call retries the write.
			SKRecordset.closeQuietly(datas);
		}
		
		return ret;
	}
	
	/**
	 * Re-reads this drawer by mId. Returns false if the row no longer exists, and in that case the
	 * fields are left as they were.
	 */
	public boolean refresh(SKDBCtrl dbCtrl)
	{
		boolean ret = false;
		try {
			String sqlStr = String.format("select * from posCashDrawer where DrawerId = %d ", mId);
			
			SKRecordset datas = dbCtrl.openQuest(sqlStr);
			if (datas.next()) {
				ret = loadFromDB(dbCtrl, datas);
			}
			datas.close();
		} catch (Exception ex) {
			CLogMgmt.writeError(2,this.getClass().getSimpleName(), new Exception(ex.getMessage()));
		}
		return ret;
	}
	
	/**
	 * Finds the first active printer-connected drawer (ConnectType 3) bound to this client.
	 * Returns null if none matches or the query fails.
	 */
	public static CDrawerData getPhysicalDrawer(SKDBCtrl dbCtrl)
	{
		CDrawerData ret = null;
		try {
			String sqlStr = String.format("select * from posCashDrawer a where Status > 0 and ConnectType = 3 and ConnectClientId = %d ", MercuryPOSApp.appClientId);
			
			SKRecordset datas = dbCtrl.openQuest(sqlStr);
			if (datas.next()) {
				ret = new CDrawerData();
				ret.loadFromDB(dbCtrl, datas);
			}
			datas.close();
		} catch (Exception ex) {
			CLogMgmt.writeError(2, "getDrawersIn", new Exception(ex.getMessage()));
		}
		return ret;
	}
	
	/**
	 * Finds the first active staff-bank drawer (ConnectType 4). Here ConnectClientId is matched
	 * against the current user id, not the client id.
	 */
	public static CDrawerData getVirtualDrawer(SKDBCtrl dbCtrl)
	{
		CDrawerData ret = null;
		try {
			String sqlStr = String.format("select * from posCashDrawer where Status > 0 and ConnectType = 4 and ConnectClientId = %d", MercuryPOSApp.appUserId);
			
			SKRecordset datas = dbCtrl.openQuest(sqlStr);
			if (datas.next()) {
				ret = new CDrawerData();
				ret.loadFromDB(dbCtrl, datas);
			}
			datas.close();
		} catch (Exception ex) {
			CLogMgmt.writeError(2, "getVirtualDrawerIn", new Exception(ex.getMessage()));
		}
		return ret;
	}
	
	/**
	 * Writes one action row and one detail row for the given payment mode. If counts are supplied,
	 * it also writes one cash row per denomination whose quantity is above zero.
	 */
	private boolean saveDrawerAction(SKDBCtrl dbCtrl, int orderId, int paymentId, double amount, int[] cashDetail, int openStyle, String note)
	{
		boolean ret = false;
		try {
			int actId = MercuryPOSApp.getRowId(61);
			int detailId = MercuryPOSApp.getRowId(62);
			dbCtrl.exec(String.format("insert into posCashDrawerAction(ActId, ClientId, CashDrawerId, OrderId, Amount, "
					+ "OpenTime, OperateId, OperateType, Notes, Status, OpenMode) values(%d, %d, %d, %d, %2.2f, '%s', %d, %d, '%s', 1, 0)", 
					actId, MercuryPOSApp.appClientId, mId, orderId, amount, 
					MercuryPOSApp.datetimeToStr(new Date()), MercuryPOSApp.appUserId, openStyle, note));
			
			dbCtrl.exec(String.format("insert into POSCashDrawerActionDetail(Id, ActId, Amount, SMID) values(%d, %d, %2.2f, %d)", 
					detailId, actId, amount, paymentId));
			
			// Each index maps to a face value, from 0.01 at index 0 up to 100 at index 9. Example:
			// {0,0,0,0,3,...} writes one row with Qty 3 and Amount 1.00. The amount parameter is
			// overwritten here.
			if (cashDetail != null) {
				for (int i = 0; i < cashDetail.length; ++i) {
					int qty = cashDetail[i];
					if (qty > 0) {
						switch (i) {
							case 0: amount = 0.01; break;
							case 1: amount = 0.05; break;
							case 2: amount = 0.10; break;
							case 3: amount = 0.25; break;
							case 4: amount = 1; break;
							case 5: amount = 5; break;
							case 6: amount = 10; break;
							case 7: amount = 20; break;
							case 8: amount = 50; break;
							case 9: amount = 100; break;
						}
						
						dbCtrl.exec(String.format("insert into POSCashDrawerActionDetailCash(ActId, Qty, Amount) values(%d, %d, %2.2f)", actId, qty, amount));
					}
				}
			}
			
			ret = true;
		} catch (Exception ex) {
			CLogMgmt.writeError(2,this.getClass().getSimpleName(), new Exception(ex.getMessage()));
		}
		return ret;
	}
	
	/**
	 * Marks the drawer in use by this client with the opening float as its cash. The history is
	 * logged with payment mode 1 and operate type 3.
	 */
	public boolean cashierIn(SKDBCtrl dbCtrl, double amount)
	{
		setStatus(DRAWER_CASHIER_IN);
		setConnectedId(MercuryPOSApp.appClientId);
		mCashAmount = amount;
		mLastTime = new Date();
		mLastUser = MercuryPOSApp.appUserId;
		mNote = "CashierIn";
		mChanged = true;
		
		// Because && short-circuits, no action row is written if the drawer update fails.
		return saveToDB(dbCtrl) && saveDrawerAction(dbCtrl, 0, 1, amount, null, 3, "CashierIn");
	}
	
	/**
	 * Releases the drawer and zeroes its cash. The counted amount is logged as a negative value
	 * with operate type 4, together with the per-denomination counts.
	 */
	public boolean cashierOut(SKDBCtrl dbCtrl, double amount, int[] counts)
	{
		setStatus(DRAWER_CASHIER_OUT);
		setConnectedId(0);
		mCashAmount = 0;
		mLastTime = new Date();
		mLastUser = MercuryPOSApp.appUserId;
		mNote = "CashierOut";
		mChanged = true;
		
		return saveToDB(dbCtrl) && saveDrawerAction(dbCtrl, 0, 1, -amount, counts, 4, "CashierOut");
	}
	
	/**
	 * OPEN_STYLE_DEPOSIT maps to refund style 3. Transfer, open-only and any other value map to 4.
	 */
	private int getRefundStyleFromOpenStyle(int openStyle)
	{
		switch (openStyle) {
			case CDrawerData.OPEN_STYLE_DEPOSIT: return 3;
			default: return 4;
		}
	}
	
	/**
	 * Records a drawer opening as a kind-8 order, settled and closed with a single cash payment of
	 * the amount. Then a POSOrderRefund row links to that order through RelOrderId. Returns true
	 * only if both writes succeed.
	 */
	public boolean openDrawer(SKDBCtrl dbCtrl, int openStyle, double amount, String notes)
	{
		COrderData nOrder = new COrderData();
		nOrder.assignId();
		nOrder.setOrderKind(8);
		
		COrderPaymentData nPayment = nOrder.getPayment();
		CPaidData nPaid = nPayment.addPaid(CPaymentData.paymentCASH, amount, amount, 0, 0);
		nPaid.setNotes(notes);
	
		nOrder.settleOrder();
		nOrder.closeOrder();

		boolean ret =	nOrder.saveToDB(dbCtrl);
		// ret is reset so that a failed refund insert returns false even though the order was
		// saved.
		if (ret) {
			ret = false;
			int refId = MercuryPOSApp.getRowId(60);
			int relId = nOrder.getId();
			// quotes are doubled so the notes stay inside the SQL literal
			String sqlNotes = notes == null ? "" : notes.replace("'", "''");
			
			try {
				dbCtrl.exec(String.format("insert into POSOrderRefund(RefId, OrderId, Amount, OperaterId, OperatTime, Notes, ClientId, "
						+ "DrawerId, SuperCashier, RelOrderId, State, Style) values(%d, 0, %2.2f, %d, '%s', '%s', %d, %d, 0, %d, 1, %d)", 
						refId, amount, MercuryPOSApp.appUserId, MercuryPOSApp.datetimeToStr(new Date()), sqlNotes, 
						MercuryPOSApp.appClientId, mId, relId, getRefundStyleFromOpenStyle(openStyle)));
				
				ret = true;
			} catch (Exception ex) {
				CLogMgmt.writeError(2,this.getClass().getSimpleName(), new Exception(ex.getMessage()));
			}
		}
		
		return ret;
	}
	
	public int getStyle() { return mStyle; }
	/**
	 * Each setter raises mChanged only when the new value differs, so repeated identical calls do
	 * not force a save.
	 */
	public void setStyle(int value) {
		if (mStyle != value) {
			mStyle = value;
			mChanged = true;
		}
	}
	
	public int getConnectId() { return mConnectId; }
	public void setConnectId(int value)
	{
		if (mConnectId != value) {
			mConnectId = value;
			mChanged = true;
		}
	}
	
	public int getStatus() { return mStatus; }
	public void setStatus(int value)
	{
		if (mStatus != value) {
			mStatus = value;
			mChanged = true;
		}
	}
	
	public int getConnectedId() { return mConnectedId; }
	public void setConnectedId(int value)
	{
		if (mConnectedId != value) {
			mConnectedId = value;
			mChanged = true;
		}
	}
	
	public String getCommandCode() { return mCommandCode; }
	public void setCommandCode(String value)
	{
		if (mCommandCode != value) {
			mCommandCode = value;
			mChanged = true;
		}
	}
	
	public Date getLastTime() { return mLastTime; }
	public int getLastUser() { return mLastUser; }
	
	public String getPrinter() { return mPrinter; } 
	public void setPrinter(String value)
	{
		if (mPrinter != value) {
			mPrinter = value;
			mChanged = true;
		}
	}
	
	public String getNote() { return mNote; }
	public void setNote(String value)
	{
		if (mNote != value) {
			mNote = value;
			mChanged = true;
		}
	}
	
	public List<Integer> getUsers() { return mUsers; }
	public List<CBaseData> getPayments() { return mPayments; }
	
	/**
	 * Linear search of the loaded employee ids. An empty list returns false.
	 */
	public boolean canUse(int userId)
	{
		boolean ret = false;
		for (int i = 0; i < mUsers.size(); ++i) {
			if (userId == mUsers.get(i)) {
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Any status other than DRAWER_CASHIER_IN or DRAWER_CASHIER_OUT makes both of these return
	 * false.
	 */
	public boolean isCashierIn() { return mStatus == DRAWER_CASHIER_IN; }
	public boolean isCashierOut() { return mStatus == DRAWER_CASHIER_OUT; }
}
