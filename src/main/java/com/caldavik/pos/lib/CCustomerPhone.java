/*
 * Represents one phone entry in posCustomerPhone, keyed by PhoneId and linked to a customer by
 * CustomerId. load copies a row and turns null text into "". Setters raise the changed flag, and
 * save inserts or updates the row and clears the flags. The static searchById fetches a single
 * entry, while getName and getPhoneAll format the fields for display.
 */
package com.caldavik.pos.lib;

public class CCustomerPhone extends CBaseData {
	private int mCustomerId;
	private String mFirstName;
	private String mLastName;
	private String mPhone;
	private String mPhoneExt;
	private String mNote;
	private boolean mIsNew;
	private boolean mChanged;
	
	public CCustomerPhone() {
		mCustomerId = 0;
		mFirstName = "";
		mLastName = "";
		mPhone = "";
		mPhoneExt = "";
		mNote = "";
		mId = 0;
		mChanged = true;
		mIsNew = true;
	}
	
	/**
	 * Returns a fresh id from MercuryPOSApp.getRowId; save stores it in mId only for a new record
	 * whose id is still 0.
	 */
	private int assignId() {
		return MercuryPOSApp.getRowId(59);
	}
	
	public boolean load(SKDBCtrl dbCtrl, SKRecordset datas) {
		boolean ret = false;
		try{
			mId = datas.getInt("PhoneId");
			mCustomerId = datas.getInt("CustomerId");
			mFirstName = datas.getString("FirstName");
			mLastName = datas.getString("LastName");
			mPhone = datas.getString("Phone");
			mPhoneExt = datas.getString("PhoneExt");
			mNote = datas.getString("Notes");

			// All five text fields are forced to "" so getName can call length() on them without a
			// null check.
			if (mFirstName == null)
				mFirstName = "";
			if (mLastName == null)
				mLastName = "";
			if (mPhone == null)
				mPhone = "";
			if (mPhoneExt == null)
				mPhoneExt = "";
			if (mNote == null)
				mNote = "";
			
			mIsNew = false;
			mChanged = false;
			
			ret = true;
		}
		catch (Exception e) {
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
				// A new record given a non-zero id by the caller keeps that id, so the lookup
				// below may find an existing row and update it instead of inserting.
				if (mIsNew && mId == 0)
					mId = assignId(); 
				sqlStr = String.format("select * from posCustomerPhone where PhoneId = %d", mId);
				datas = dbCtrl.openEditable(sqlStr);
				// A missing row is inserted with PhoneId written first; a found row is updated by
				// PhoneId.
				boolean exist = datas.next();
				if( !exist) {
					datas.moveToInsertRow();
					datas.updateInt("PhoneId", mId);
				}
				datas.updateInt("CustomerId", mCustomerId);
				datas.updateString("FirstName", mFirstName);
				datas.updateString("LastName", mLastName);
				datas.updateString("Phone", mPhone);
				datas.updateString("PhoneExt", mPhoneExt);
				datas.updateString("Notes", mNote);
				if( exist) {
					datas.updateRow("posCustomerPhone", String.format("PhoneId = %d", mId));
				}
				else {
					datas.insertRow("posCustomerPhone");
				}
				datas.close();
				
				// The flags are cleared only after the write and close succeed.
				mIsNew = false;
				mChanged = false;
				saved = true;
			}
			catch (Exception e) {
				// On failure the error is logged, the recordset is closed, and false is returned
				// with the flags still set.
				CLogMgmt.writeError(2, this.getClass().getSimpleName(), new Exception(e.getMessage()));
				SKRecordset.closeQuietly(datas);
			}
		}
		return saved;
	}
	
	public static CCustomerPhone searchById(int phoneId) {
		String sql;
		CCustomerPhone ret = null;
		try {
			sql = String.format("select * from posCustomerPhone where PhoneId = %d", phoneId);
			SKRecordset datas = MercuryPOSApp.appDataDB.openQuest(sql);
			// Only the first row is used; null is returned when no row matches or load reports
			// failure.
			if( datas.next() ) {
				ret = new CCustomerPhone();
				if (!ret.load(MercuryPOSApp.appDataDB, datas))
					ret = null;
			}
			datas.close();
		}
		catch( Exception e) {
			CLogMgmt.writeError(2, "CCustomerPhone.searchById", new Exception(e.getMessage()));
		}
		return ret;
	}
	
	public int getCustomerId() {
		return mCustomerId;
	}

	public void setCustomerId(int customerId) {
		if( mCustomerId != customerId ) {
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

	public void setFirstName(String firstName) {
		// != tests reference identity, so an equal but distinct string still marks the record
		// changed.
		if( mFirstName != firstName ) {
			mFirstName = firstName;
			mChanged = true;
		}
	}

	public String getLastName() {
		return mLastName;
	}

	public void setLastName(String lastName) {
		if( mLastName != lastName ) {
			mLastName = lastName;
			mChanged = true;
		}
	}

	public String getPhone() {
		return mPhone;
	}

	public void setPhone(String phone) {
		if( mPhone != phone) {
			mPhone = phone;
			mChanged = true;
		}
	}

	public String getPhoneExt() {
		return mPhoneExt;
	}

	public void setPhoneExt(String phoneExt) {
		if( mPhoneExt != phoneExt ) {
			mPhoneExt = phoneExt;
			mChanged = true;
		}
	}
	
	public String getPhoneAll() {
		String number;
		// A null or empty phone gives "". Otherwise the result is the formatted number, plus " ext
		// 12" when the extension is "12".
		if( mPhone == null || mPhone.length() == 0 )
			number = "";
		else {
			number = MercuryPOSApp.formatPhone(mPhone);
			if (mPhoneExt != null && mPhoneExt.length() != 0)
				number = String.format("%s ext %s", number, mPhoneExt);
		}
		return number;
	}
	
	public String getNote() {
		return mNote;
	}

	public void setNote(String note) {
		if( mNote != note) {
			mNote = note;
			mChanged = true;
		}
	}

	public boolean isIsNew() {
		return mIsNew;
	}

	/**
	 * setIsNew and setChanged set the flags directly; setting both to false makes save return true
	 * without writing.
	 */
	public void setIsNew(boolean isNew) {
		mIsNew = isNew;
	}

	public boolean isChanged() {
		return mChanged;
	}

	public void setChanged(boolean changed) {
		mChanged = changed;
	}	
}
