/*
 * Holds the delivery record of one order. load reads the posOrderDelivery row for the order id,
 * joined to posCustomerDeliveryInfo for the street, city, state and zip code. save writes the row
 * back, inserting it when none exists. Setters record edits and raise the changed flag that save
 * checks; the address fields have no setters and are only read. getAddress joins the loaded
 * address parts into one display line.
 */
package com.caldavik.pos.lib;

import java.util.Date;

public class COrderDelivery {
	private int mOrderId;
	private int mDeliveryId;
	private int mDriverId = 0;
	private int mPhoneId;
	private int mStatus;
	private String mNote = "";
	private double mDeliveryFee = 0;
	private double mDeliveryCost = 0;
	private String mStreet = "";
	private String mCity = "";
	private String mState = "";
	private String mZipCode = "";

	private boolean mChanged;
	private boolean mIsNew;
	private Date mArriveTime;
	private Date mCancelTime;
	private Date mDepartTime;
	
	public static final int DELIVERY_NONE = 0;
	public static final int DELIVERY_DEPARTED = 1;
	public static final int DELIVERY_ARRIVED = 2;

	
	/**
	 * A new instance starts marked new and changed, so the first save reaches the database; the
	 * other fields keep their defaults until load or the setters fill them.
	 */
	public COrderDelivery(int orderId) {
		mOrderId = orderId;
		mIsNew = true;
		mChanged = true;
    }
	
	/**
	 * Reads only the first matching row and returns true when one was found; a missing row or an
	 * exception gives false, and the exception is logged. Because of the inner join, an order
	 * whose DeliveryId has no customer delivery info row also returns false. load leaves the
	 * changed and new flags as they were.
	 */
	public boolean load(SKDBCtrl dbCtrl) {
		boolean succ = false;
		
		try {
			String sqlStr = String.format("select o.*, c.Address as Street, c.City as City, c.State as State, c.PostCode as ZipCode " +
					"from posOrderDelivery o " + 
					"  inner join posCustomerDeliveryInfo c on o.DeliveryId = c.DeliveryId " +
					"where o.OrderId = %d", mOrderId);
			SKRecordset datas = dbCtrl.openQuest(sqlStr);

			if (datas.next()) {
				mDeliveryId = datas.getInt("DeliveryId");
				mDriverId = datas.getInt("DeliveryMan");
				mPhoneId = datas.getInt("PhoneId");
				mStatus = datas.getInt("DeliveryStatus");
				mNote = datas.getString("Notes");
				mDeliveryFee = datas.getDouble("DeliveryFee");
				mDeliveryCost = datas.getDouble("DeliveryCost");
				mArriveTime = MercuryPOSApp.sqlDateTimeToDate(datas.getTimestamp("ArrivalTime"));
				mCancelTime = MercuryPOSApp.sqlDateTimeToDate(datas.getTimestamp("CancelTime"));
				mDepartTime = MercuryPOSApp.sqlDateTimeToDate(datas.getTimestamp("DepartureTime"));
				mStreet = datas.getString("Street");
				mCity = datas.getString("City");
				mState = datas.getString("State");
				mZipCode = datas.getString("ZipCode");
				succ = true;
			}
			datas.close();
			
			// Null address columns become empty strings so getAddress can call length() on each
			// part; this also runs when no row was found, where the fields still hold their
			// initial empty values.
			if (mStreet == null) mStreet = "";
			if (mCity == null) mCity = "";
			if (mState == null) mState = "";
			if (mZipCode == null) mZipCode = "";

		} catch (Exception e) {
			CLogMgmt.writeError(2, this.getClass().getSimpleName(), new Exception(e.getMessage()));
		}
		
		return succ;
	}
	
	/**
	 * Returns true without touching the database when nothing changed. Otherwise it looks up the
	 * row by order id and either updates it or inserts a new one. An exception is logged, the
	 * recordset closed and false returned. The changed flag stays set afterwards.
	 */
	public boolean save(SKDBCtrl dbCtrl) {
		boolean result = true;
		
		if (mChanged) {
			String sqlStr = String.format("select * from posOrderDelivery where OrderId = %d", mOrderId);
			result = false;
			SKRecordset datas = null;
			try {
				datas = dbCtrl.openEditable(sqlStr);
				boolean exist = datas.next();
		
				// DeliveryId, PhoneId and a DeliveryStatus of 0 are written only when inserting;
				// an update leaves these stored columns as they are.
				if (!exist) {
					datas.moveToInsertRow();
					datas.updateInt("OrderId", mOrderId);
					datas.updateInt("DeliveryId", mDeliveryId);
					datas.updateInt("DeliveryStatus", 0);
					datas.updateInt("PhoneId", mPhoneId);
				}
				
				datas.updateInt("DeliveryMan", mDriverId);
				datas.updateString("Notes", mNote);
				datas.updateDouble("DeliveryFee", mDeliveryFee);
				datas.updateDouble("DeliveryCost", mDeliveryCost);
				// A null time is skipped rather than written, so clearing a time in memory leaves
				// the stored value in place.
				if (mArriveTime != null) {
					datas.updateTimestamp("ArrivalTime", mArriveTime);
				}
				if (mCancelTime != null) {
					datas.updateTimestamp("CancelTime", mCancelTime);
				}
				if (mDepartTime != null) {
					datas.updateTimestamp("DepartureTime", mDepartTime);
				}
				
				if (!exist) { 	
					datas.insertRow("posOrderDelivery");
				} else {
					datas.updateRow("posOrderDelivery", String.format("OrderId = %d", mOrderId));
				}
				datas.close();
				result = true;
				
				
			} catch (Exception e) {
				CLogMgmt.writeError(2, this.getClass().getSimpleName(), new Exception(e.getMessage()));
				SKRecordset.closeQuietly(datas);
			}
		}

		return result;
	}
	
	public int getStatus() {
		return mStatus;
	}

	public void setStatus(int status) {
		this.mStatus = status;
		this.mChanged = true;
	}

	public int getDriverId() {
		return mDriverId;
	}

	public void setDriverId(int driverId) {
		this.mDriverId = driverId;
		this.mChanged = true;
	}

	public int getDeliveryId() {
		return mDeliveryId;
	}



	public void setDeliveryId(int deliveryId) {
		this.mDeliveryId = deliveryId;
		this.mChanged = true;
	}



	public String getNote() {
		return mNote;
	}



	public void setNote(String note) {
		this.mNote = note;
		this.mChanged = true;
	}

	public int getPhoneId() {
		return mPhoneId;
	}

	public void setPhoneId(int phoneId) {
		this.mPhoneId = phoneId;
		this.mChanged = true;
	}
	
	public void setDeliveryFee(double deliveryFee) {
		this.mDeliveryFee = deliveryFee;
		this.mChanged = true;
	}
	
	public void setDeliveryCost(double deliveryCost) {
		this.mDeliveryCost = deliveryCost;
		this.mChanged = true;
	}

	public Date getDepartTime() {
		return mDepartTime;
	}

	public void setDepartTime(Date departTime) {
		this.mDepartTime = departTime;
		this.mChanged = true;
	}

	public Date getArriveTime() {
		return mArriveTime;
	}

	public void setArriveTime(Date arriveTime) {
		this.mArriveTime = arriveTime;
		this.mChanged = true;
	}

	public Date getCancelTime() {
		return mCancelTime;
	}

	public void setCancelTime(Date cancelTime) {
		this.mCancelTime = cancelTime;
		this.mChanged = true;
	}

	public boolean isIsNew() {
		return mIsNew;
	}

	public void setIsNew(boolean isNew) {
		this.mIsNew = isNew;
		this.mChanged = true;
	}

	public boolean isChanged() {
		return mChanged;
	}

	public void setChanged(boolean changed) {
		this.mChanged = changed;
	}
	
	public int getOrderId() {
		return mOrderId;
	}

	public String getStreet() {
		return mStreet;
	}

	public String getCity() {
		return mCity;
	}

	public String getState() {
		return mState;
	}

	public String getZipCode() {
		return mZipCode;
	}	
	
	/**
	 * Each later part is added only when the earlier ones are present, so a state is dropped
	 * without a city and a zip code without a state. For example, street S, city C, state T and
	 * zip Z give "S, C, T Z"; with an empty state the result is "S, C".
	 */
	public String getAddress() {
		String address = mStreet;
		
		if (mCity.length() > 0) {
			address = String.format("%s, %s", address, mCity);
			if (mState.length() > 0) {
				address = String.format("%s, %s", address, mState);
				if (mZipCode.length() > 0) {
					address = String.format("%s %s", address, mZipCode);
				}
			}
		}
		return address;
	}
	
    public double getDeliveryFee() {
		return this.mDeliveryFee;
	}
	
    
    public double getDeliveryCost() {
    	return this.mDeliveryCost;
    }
}
