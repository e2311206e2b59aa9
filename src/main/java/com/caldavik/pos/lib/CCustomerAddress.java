/*
 * Holds one customer delivery address as a row of posCustomerDeliveryInfo, keyed by DeliveryId and
 * linked to a customer by CustomerId. load copies a fetched row into the fields and clears the new
 * and changed flags. Setters raise the changed flag, and save then inserts or updates the row and
 * clears both flags again. getName, getPhoneAll and getAddress build display text from the current
 * fields, so the name and address strings they read must be non-null.
 */
package com.caldavik.pos.lib;

public class CCustomerAddress extends CBaseData {
	private int mCustomerId;
	private String mFirstName = "";
	private String mLastName = "";
	private String mPhone;
	private String mPhoneExt;
	private String mStreet = "";
	private String mCity = "";
	private String mState = "";
	private String mZipCode = "";
	private double mDeliveryCost;
	private double mDeliveryFee;
	/**
	 * A fresh object starts both new and changed, so save writes it even if no setter has been
	 * called.
	 */
	private boolean mIsNew = true;
	private boolean mChanged = true;
	
	public CCustomerAddress() {
		mId = 0;
		mChanged = true;
		mIsNew = true;
	}
	
	/**
	 * Returns a fresh id from MercuryPOSApp.getRowId without storing it; save is what places the
	 * result in mId.
	 */
	public int assignId() {
		return MercuryPOSApp.getRowId(21); 
	}
	
	public boolean load(SKDBCtrl dbCtrl, SKRecordset datas) {
		boolean ret = false;
		try{
			mId = datas.getInt("DeliveryId");
			mCustomerId = datas.getInt("CustomerId");
			mFirstName = datas.getString("FirstName");
			mLastName = datas.getString("LastName");
			mPhone = datas.getString("TelNumber");
			mPhoneExt = datas.getString("PhoneExt");
			mStreet = datas.getString("Address");
			mCity = datas.getString("City");
			mState= datas.getString("State");
			mZipCode = datas.getString("PostCode");
			mDeliveryCost = datas.getDouble("DeliveryCost");
			mDeliveryFee = datas.getDouble("DeliveryFee");
			
			
			// The name and address parts are forced to "" because getName and getAddress call
			// length() on them; the phone fields may stay null, and getPhoneAll checks for that.
			if (mFirstName == null)
				mFirstName = "";
			if (mLastName == null)
				mLastName = "";
			if (mStreet == null)
				mStreet = "";
			if (mCity == null)
				mCity = "";
			if (mState == null)
				mState = "";
			if (mZipCode == null)
				mZipCode = "";
			
			// Clearing both flags makes a later save return true without writing until a setter
			// changes something.
			mIsNew = false;
			mChanged = false;
			
			ret = true;
		}
		catch (Exception e) {
			// On a read error the fields may be partly filled and false is returned, while the
			// flags keep their earlier values.
			CLogMgmt.writeError(2, this.getClass().getSimpleName(), new Exception(e.getMessage()));
		}
		return ret;
	}
	
	public boolean save(SKDBCtrl dbCtrl) {
		String sqlStr;
		boolean saved = true;
		if ( mIsNew || mChanged ) {
			saved = false;
			SKRecordset datas = null;
			try {
				// Every save of a new object takes a new id, replacing any id already in mId,
				// before the row lookup runs.
				if (mIsNew)
					mId = assignId(); 
				sqlStr = String.format("select * from posCustomerDeliveryInfo where DeliveryId = %d", mId);
				datas = dbCtrl.openEditable(sqlStr);
				// The select by id decides the path: no row means the id is written at the insert
				// row and the row is inserted, while a found row is updated in place.
				boolean exist = datas.next();
				if( !exist) {
					datas.moveToInsertRow();
					datas.updateInt("DeliveryId", mId);
				}
				datas.updateInt("CustomerId", mCustomerId);
				datas.updateString("FirstName", mFirstName);
				datas.updateString("LastName", mLastName);
				datas.updateString("TelNumber", mPhone);
				datas.updateString("PhoneExt", mPhoneExt);
				datas.updateString("Address", mStreet);
				datas.updateString("City",mCity );
				datas.updateString("State", mState);
				datas.updateString("PostCode", mZipCode);
				datas.updateDouble("DeliveryCost", mDeliveryCost);
				datas.updateDouble("DeliveryFee", mDeliveryFee);
				if( exist) {
					datas.updateRow("posCustomerDeliveryInfo", String.format("DeliveryId = %d", mId));
				}
				else {
					datas.insertRow("posCustomerDeliveryInfo");
				}
				datas.close();
				
				// The flags are cleared only after the write and close succeed, so a failed save
				// leaves them set and the next save tries again.
				mIsNew = false;
				mChanged = false;
				saved = true;
			}
			catch (Exception e) {
				// A failure is logged, the recordset is closed, and false is returned with the
				// flags unchanged.
				CLogMgmt.writeError(2, this.getClass().getSimpleName(), new Exception(e.getMessage()));
				SKRecordset.closeQuietly(datas);
			}
		}
		return saved;
	}
	
	private void setChanged(Boolean value) {
		mChanged = value;
	}
	
	public boolean isChanged() {
		return mChanged;
	}
	
	public boolean isNew() {
		return mIsNew;
	}
	
	public int getCustomerId() {
		return mCustomerId;
	}
	
	public void setCustomerId(int customerId) {
		// Only a different id marks the record changed, so setting the same id keeps save from
		// writing.
		if ( mCustomerId != customerId) {
			mCustomerId = customerId;
			mChanged = true;
		}
	}
	
	@Override
	public String getName() {
		// Falls back to the id when both name parts are empty.
		if ( mFirstName.length() > 0 && mLastName.length() > 0 )
			mName = String.format("%s %s", mFirstName, mLastName);
		else if( mFirstName.length() > 0 )
			mName = mFirstName;
		else if( mLastName.length() > 0 )
			mName = mLastName;
		else
			mName = String.valueOf(mId);
		return mName;
	}
	
	public String getFirstName() {
		return mFirstName;
	}
	
	/**
	 * Unlike setCustomerId, these plain setters mark the record changed even when the new value
	 * equals the old one.
	 */
	public void setFirstName(String value) {
		mFirstName = value;
		setChanged(true);
	}
	
	public String getLastName() {
		return mLastName;
	}
	
	public void setLastName(String value) {
		mLastName = value;
		setChanged(true);
	}
	
	public String getPhone() {
		return mPhone;
	}
	
	public void setPhone(String phone) {
		// != compares references, so an equal but separate string object still marks the record
		// changed.
		if (mPhone != phone) {
			mPhone = phone;
			mChanged = true;
		}
	}
	
	public String getPhoneExt() {
		return mPhoneExt;
	}
	
	public void setPhoneExt(String phoneExt) {
		if (mPhoneExt != phoneExt) {
			mPhoneExt = phoneExt;
			mChanged = true;
		}
	}
	
	public String getPhoneAll() {
		String number;
		// A null or empty phone gives ""; otherwise the result is the formatted number, with " ext
		// " and the extension added when one is set.
		if( mPhone == null || mPhone.length() == 0 )
			number = "";
		else {
			number = MercuryPOSApp.formatPhone(mPhone);
			if (mPhoneExt != null && mPhoneExt.length() != 0)
				number = String.format("%s ext %s", number, mPhoneExt);
		}
		return number;
	}
	
	public String getStreet() {
		return mStreet;
	}
	
	public void setStreet(String value) {
		mStreet = value;
		setChanged(true);
	}
	
	public String getCity() {
		return mCity;
	}
	
	public void setCity(String value) {
		mCity = value;
		setChanged(true);
	}
	
	public String getState() {
		return mState;
	}
	
	public void setState(String value) {
		mState = value;
		setChanged(true);
	}
	
	public String getZipCode() {
		return mZipCode;
	}
	
	public void setZipCode(String value) {
		mZipCode = value;
		setChanged(true);
	}
	
	public double getDeliveryCost() {
		return mDeliveryCost;
	}
	
	public void setDeliveryCost(double value) {
		mDeliveryCost = value;
		setChanged(true);
	}
	
	public double getDeliveryFee() {
		return mDeliveryFee;
	}
	
	public void setDeliveryFee(double value) {
		mDeliveryFee = value;
		setChanged(true);
	}
	
	public String getAddress() {
		String address;
		address = mStreet;
		
		 // Each part depends on the one before it: state is added only after a city, and the zip
		 // only after a state. For example, "Elm Rd", "Dover", "DE", "19901" gives "Elm Rd, Dover,
		 // DE 19901", but an empty city gives just "Elm Rd" even when state and zip are set.
		 if (mCity.length() > 0 ) {
			 address = String.format("%s, %s", address, mCity);
			 if ( mState.length() > 0 ) {
				 address = String.format("%s, %s", address, mState);
				 if ( mZipCode.length() > 0 )
					 address = String.format("%s %s", address, mZipCode);
			 }
		 }
		 return address;
	}
}
