/*
 * Models one dining table read from posTable, with its open orders loaded on demand. The static
 * loadFromDB(dbCtrl, list) reads every enabled table, while loadFromDB(datas) maps only the
 * current row, which CTableGroupData also reuses. refreshOrders fills the order list only when the
 * status counts as busy, and each order it loads runs one more query to set its uncaptured flag.
 * Database errors are logged and swallowed, so callers get an empty or partial result instead of
 * an exception.
 */
package com.caldavik.pos.lib;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CTableData extends CBaseData {
	//// table status
	public static final int STATUS_NONE = 0;
	public static final int STATUS_IDLE = 1;
	public static final int STATUS_RESERVATION = 2;
	public static final int STATUS_BUSY = 3;
	public static final int STATUS_CLEARING = 4;
	public static final int STATUS_COMBINE = 5;
	public static final int STATUS_SERVED = 6;

	//// table roles
	public static final int ROLE_NONE = 0;
	public static final int ROLE_MASTER = 1;
	public static final int ROLE_SERVED = 2;

	public static final int FLOAT_TABLE = 99999999; // float table id

	private int mGroupId;
	private int mCapacity;
	private int mAttrib;

	private int mStatus;
	private int mRole;
	private boolean mEnable;
	private boolean mTemp;

	private int mX;
	private int mY;

	private int mWidth;
	private int mHeight;
	private int mRotation;
	private int mPicture;

	private List<CSimpleOrder> mOrders = new ArrayList<CSimpleOrder>();

	/*
	 * @getters
	 */
	public int getGroupId() { return mGroupId; }
	public int getCapacity() { return mCapacity; }
	public int getAttrib() { return mAttrib; }
	public int getStatus() { return mStatus; }
	public boolean isEnable() { return mEnable; }
	public boolean isTemp() { return mTemp; }
	public int getRole() { return mRole; }
	public int getX() { return mX; }
	public int getY() { return mY; }
	public int getWidth() { return mWidth; }
	public int getHeight() { return mHeight; }
	public int getRotation() { return mRotation; }
	public int getPicture() { return mPicture; }

	/**
	 * Busy covers the busy, combined and served states; none, idle, reservation and clearing all
	 * count as idle.
	 */
	public boolean isBusy() {
		return ((mStatus == STATUS_BUSY) || (mStatus == STATUS_COMBINE) || (mStatus == STATUS_SERVED));
	}

	public boolean isIdle() {
		return !isBusy();
	}

	/**
	 * The list field itself is returned, and refreshOrders clears and refills that same list.
	 */
	public List<CSimpleOrder> getOrders() { return mOrders; }

	public class CSimpleOrder {
		private int mOrderId;
		private int mTicketId;
		private double mTotal;
		private int mCreater;
		private Date mCreateTime;
		private int mGuests;
		private int mMask;
		private String mName;
		private boolean mUncaptured;

		/**
		 * Counts this order's posOrderPayment rows whose PayAmount reaches Amount, but only while
		 * at least one non-voided sub-payment joins a credit card log entry with one of the listed
		 * styles; any count above zero marks the order uncaptured. The flag is reset first, so a
		 * failed query leaves it false.
		 */
		private void readCCStatus(SKDBCtrl dbCtrl) {
			mUncaptured = false;

			try {
				String sql = String.format("select count(*) as ACount from posOrderPayment where OrderId = %d and PayAmount>=Amount and " +
														"  (select count(*) from View_posOrderSubPay a " +
														"    inner join logCreditCardTransaction b on a.CCId = b.LogId " +
														"    where a.OrderId = %d and (b.Style in (0x01, 0x10, 0x16)) and a.Voided = 0) > 0 ",
															mOrderId,  mOrderId);
				SKRecordset datas = dbCtrl.openQuest(sql);
				try {
				while (datas.next()) {
					int acount = datas.getInt("ACount");

					mUncaptured = (acount > 0);
				}
				} finally {
					datas.close();
				}
			} catch (Exception e) {
				CLogMgmt.writeError(2, getClass().getSimpleName(), new Exception(e.getMessage()));
			}
		}

		public int getOrderId() { return mOrderId; }
		public int getCreater() { return mCreater; }
		public Date getCreateTime() { return mCreateTime; }
		public int getGuests() { return mGuests; }
		public String getName() { return mName; }
		public int getTicketId() { return mTicketId; }
		public double getTotal() { return mTotal; }
		public String getDue() {
			// Elapsed whole seconds since creation are split into hours and leftover minutes, e.g.
			// 3725 s gives 1 h and 2 min, shown as "01:02"; hours above 99 print more digits.
			// Needs mCreateTime, which refreshOrders sets.
			long due = (new Date().getTime() - mCreateTime.getTime()) / 1000;
			long dueHour = due / 3600;
			long dueMon = (due % 3600) / 60;
			DecimalFormat nf = new DecimalFormat("00");
			return nf.format(dueHour) + ":" + nf.format(dueMon);
		}
		public boolean isUncaptured() { return mUncaptured; }
		public boolean isPrepaymentPrinted() { return ((mMask & 0x01) > 0); }
	}

	/**
	 * Clears the list first, then adds one table per row with Enable nonzero, in TableId order; on
	 * an error the tables read so far stay in the list and false is returned.
	 */
	public static boolean loadFromDB(SKDBCtrl dbCtrl, List<CBaseData> list) {
		boolean ret = false;
		list.clear();

		try {
			SKRecordset datas = dbCtrl.openQuest("select * from posTable where Enable <> 0 order by TableId");
			try {
			while (datas.next()) {
				CTableData data = loadFromDB(datas);
				list.add(data);
			}

			} finally {
				datas.close();
			}
			ret = true;
		} catch (Exception e) {
			CLogMgmt.writeError(2, "CTableData", new Exception(e.getMessage()));
		}
		return ret;
	}

	/**
	 * Maps the current row without moving the cursor; if a column read fails, the error is logged
	 * and the object comes back with only the fields set before the failure.
	 */
	public static CTableData loadFromDB(SKRecordset datas) {
		CTableData data = new CTableData();
		try {
			data.mId = datas.getInt("TableId");
			data.mName = datas.getString("TableName").trim();
			data.mCapacity = datas.getInt("Capacity");
			// Only exactly 1 counts as enabled, though the list query admits any nonzero value.
			data.mEnable = (datas.getInt("Enable") == 1);
			data.mGroupId = datas.getInt("GroupId");
			data.mTemp = (datas.getInt("IsTemp") == 1) ? true : false;
			data.mAttrib = datas.getInt("Attrib");
			data.mRole = datas.getInt("CurrentRole");
			data.mStatus = datas.getInt("Status");
			data.mX = datas.getInt("PosX");
			data.mY = datas.getInt("PosY");
			data.mWidth = datas.getInt("Width");
			data.mHeight = datas.getInt("High");
			data.mRotation = datas.getInt("Rotation");
			data.mPicture = datas.getInt("SharpId");

			// A name that is blank after trimming falls back to the id, so table 12 shows "12".
			if (data.mName.length() == 0) data.mName = String.valueOf(data.mId);
		} catch (Exception e) {
			CLogMgmt.writeError(2, "CTableData", new Exception(e.getMessage()));
		}
		return data;
	}

	public void refreshOrders(SKDBCtrl dbCtrl) {
		mOrders.clear();

		// Tables that are not busy keep the empty list left by the clear above.
		if (isBusy()) {
			try {
				// Picks this table's orders with Status 0 and OrderKind 0, the same condition
				// CTableGroupData uses to keep temporary tables visible.
				String sql = String.format("select OrderId, TodayIndex, CalcTotal, Creater, CreateTime, Customers, Mask, [OrderName] from posOrder where Status = 0 and OrderKind = 0 and TableId = %d", mId);
				SKRecordset datas = dbCtrl.openQuest(sql);
				try {
				while (datas.next()) {
					CSimpleOrder data = new CSimpleOrder();

					data.mOrderId = datas.getInt("OrderId");
					data.mTicketId = datas.getInt("TodayIndex");
					data.mTotal = datas.getDouble("CalcTotal");
					data.mCreater = datas.getInt("Creater");
					data.mCreateTime = MercuryPOSApp.sqlDateTimeToDate(datas.getTimestamp("CreateTime"));
					data.mGuests = datas.getInt("Customers");
					data.mMask = datas.getInt("Mask");
					data.mName = datas.getString("OrderName");
					// Runs a separate query for each order while the outer recordset is still
					// open.
					data.readCCStatus(dbCtrl);

					mOrders.add(data);
				}
				} finally {
					datas.close();
				}
			} catch (Exception e) {
				CLogMgmt.writeError(2, getClass().getSimpleName(), new Exception(e.getMessage()));
			}
		}

	}

}
