/*
 * Represents a customer as a row of posCustomer keyed by CustomerId. The static loadBy methods run
 * prefix or contains searches and build each result through loadData, which also computes the
 * display name; loadById returns one record or null. Setters compare with sameText and raise the
 * changed flag only on a real difference. save checks that flag and inserts or updates the row.
 * Loaded string fields may be null, since loadData keeps column nulls as they are.
 */
package com.caldavik.pos.lib;

import java.util.Date;
import java.util.List;

public class CCustomerData extends CBaseData {
	private String mFirstName;
	private String mLastName;
	private String mStreet;
	private String mCity;
	private String mState;
	private String mZip;
	private String mEmail;
	private String mPhone;
	private String mPhoneExt;
	/**
	 * Read from and written to the InHouseCharge column.
	 */
	private int mHouseAccount;
	private boolean mIsNew;
	private boolean mChanged;
	private Date mCreateTime;
	
	
	/**
	 * Every text field starts as "" and the record starts new and changed, so save writes it. mId
	 * is not set here, so assignId must run before a new customer is saved, because save uses mId
	 * as given.
	 */
	public CCustomerData() {
		mFirstName = "";
		mLastName = "";
		mStreet = "";
		mCity = "";
		mState = "";
		mZip = "";
		mEmail = "";
		mPhone = "";
		mPhoneExt = "";
		mHouseAccount = 0;
		mIsNew = true;
		mChanged = true;
		mCreateTime = new Date();
	}
	
	// Doubles single quotes so the value is safe inside a SQL string literal.
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	// Compares two strings by value, either of which may be null.
	private static boolean sameText(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
	
	/**
	 * Stores a fresh id from MercuryPOSApp.getRowId directly in mId, whereas CCustomerAddress and
	 * CCustomerPhone return it for save to store.
	 */
	public void assignId() {
		mId = MercuryPOSApp.getRowId(17);
	}
	
	/**
	 * Reads the current row only, so the caller must already have advanced the recordset with
	 * next(). Any getter exception propagates to the caller's catch, which logs it.
	 */
	private static CCustomerData loadData(SKRecordset datas) throws Exception {

		CCustomerData data = new CCustomerData();
		data.mId = datas.getInt("CustomerId");
		data.mFirstName = datas.getString("FirstName");
		data.mLastName = datas.getString("LastName");
		data.mStreet = datas.getString("Address");
		data.mCity = datas.getString("City");
		data.mState = datas.getString("State");
		data.mZip = datas.getString("PostCode");
		data.mEmail = datas.getString("EMail");
		data.mPhone = datas.getString("TelNumber");
		data.mPhoneExt = datas.getString("PhoneExt");
		data.mHouseAccount = datas.getInt("InHouseCharge");
		data.mCreateTime = MercuryPOSApp.sqlDateTimeToDate(datas.getTimestamp("CreateTime")); 
		
		// Picks the display name with null checks. For example, first "X" and last "Y" give "X Y",
		// only "X" gives "X", and neither gives the id as text, such as "42".
		if( data.mFirstName != null && data.mFirstName.length() > 0 && data.mLastName != null && data.mLastName.length() > 0 )
			data.mName = String.format("%s %s", data.mFirstName, data.mLastName);
		else if( data.mFirstName != null && data.mFirstName.length() > 0 )
			data.mName = data.mFirstName;
		else if( data.mLastName != null && data.mLastName.length() > 0 )
			data.mName = data.mLastName;
		else
			data.mName = String.valueOf(data.mId);
		
		// Loaded records start clean, so save writes nothing until a setter changes a value.
		data.mIsNew = false;
		data.mChanged = false;		
		return data;
	}
	
	public static CCustomerData loadById(SKDBCtrl dbCtrl, int id) {
		CCustomerData data = null;
		try {
			// Only the first matching row is used; null is returned when none matches or the query
			// fails.
			SKRecordset datas = dbCtrl.openQuest(String.format("select * from posCustomer where CustomerId = %d", id));
			try {
			if( datas.next() )
				data = loadData(datas);
			} finally {
				datas.close();
			}
		}
		catch( Exception e ) {
			CLogMgmt.writeError(2, "CCustomerData", new Exception(e.getMessage()));
		}		
		return data;
	}

	public static boolean loadByFirstName(SKDBCtrl dbCtrl, String name, List<CBaseData> list) {
		boolean ret = false;
		// Each list search clears the list first and returns true even when no rows match. On an
		// error it returns false, and any rows read before the failure stay in the list.
		list.clear();
		try {
			// Prefix match: "Jo" finds first names beginning with Jo, ordered by first name.
			SKRecordset datas = dbCtrl.openQuest(String.format("select * from posCustomer where FirstName like '%s%%' order by FirstName", escapeSql(name), escapeSql(name)));
			try {
			while( datas.next() ) {
				list.add(loadData(datas));
			}
			} finally {
				datas.close();
			}
			ret = true;
		}
		catch(Exception e) {
			CLogMgmt.writeError(2, "CCustomerData", new Exception(e.getMessage()));
		}
		return ret;
	}

	public static boolean loadByLastName(SKDBCtrl dbCtrl, String name, List<CBaseData> list) {
		boolean ret = false;
		list.clear();
		try {
			SKRecordset datas = dbCtrl.openQuest(String.format("select * from posCustomer where LastName like '%s%%' order by LastName", escapeSql(name), escapeSql(name)));
			try {
			while( datas.next() ) {
				list.add( loadData(datas));
			}
			} finally {
				datas.close();
			}
			ret = true;
		}
		catch(Exception e) {
			CLogMgmt.writeError(2, "CCustomerData", new Exception(e.getMessage()));
		}
		return ret;
	}
	
	public static boolean loadByName(SKDBCtrl dbCtrl, String name, List<CBaseData> list) {
		boolean ret = false;
		list.clear();
		try {
			// A row matches when either name part starts with the given text.
			SKRecordset datas = dbCtrl.openQuest(String.format("select * from posCustomer where FirstName like '%s%%' or LastName like '%s%%' order by FirstName+LastName", escapeSql(name), escapeSql(name)));
			try {
				while( datas.next() ) {
					list.add( loadData(datas));
				}
			}
			finally {
				datas.close();
			}
			ret = true;
		}
		catch(Exception e) {
			CLogMgmt.writeError(2, "CCustomerData", new Exception(e.getMessage()));
		}
		return ret;
	}
	
	public static boolean loadByPhone(SKDBCtrl dbCtrl, String phone, List<CBaseData> list) {
		boolean ret = false;
		list.clear();
		try {
			// Wildcards sit on both sides, so the digits may appear anywhere in TelNumber.
			SKRecordset datas = dbCtrl.openQuest(String.format("select * from posCustomer where TelNumber like '%%%s%%' order by TelNumber", escapeSql(phone)));
			try {
			while( datas.next() ) {
				list.add(loadData(datas));
			}
			} finally {
				datas.close();
			}
			ret = true;
		}
		catch(Exception e) {
			CLogMgmt.writeError(2, "CCustomerData", new Exception(e.getMessage()));
		}
		return ret;
	}
	
	public static boolean loadByStreet(SKDBCtrl dbCtrl, String street, List<CBaseData> list) {
		boolean ret = false;
		list.clear();
		try {
			// Prefix match on the Address column, ordered by address.
			SKRecordset datas = dbCtrl.openQuest(String.format("select * from posCustomer where Address like '%s%%' order by Address", escapeSql(street)));
			try {
			while( datas.next() ) {
				list.add(loadData(datas));
			}
			} finally {
				datas.close();
			}
			ret = true;
		}
		catch(Exception e) {
			CLogMgmt.writeError(2, "CCustomerData", new Exception(e.getMessage()));
		}
		return ret;	
	}
	
	public boolean save(SKDBCtrl dbCtrl) {
		String sqlStr;
		SKRecordset datas;
		boolean exist;
		boolean saved;
		
		// Only mChanged is tested, so an object is written whenever its flag is set; a new object
		// starts with the flag set.
		if( !mChanged )
			saved = true;
		else {
			sqlStr = String.format("select * from posCustomer where CustomerId = %d", mId );
			saved = false;
			try {
				// The outer catch covers opening the recordset, and the inner catch covers the row
				// writes and closes the recordset quietly. Each failure is logged with its own
				// message and the select text.
				datas = dbCtrl.openEditable(sqlStr);
			try {
				// No row for mId means the key and CreateTime are written at the insert row first.
				// An existing row keeps its stored CreateTime, because the update does not touch
				// that column.
				exist = datas.next();
				if (!exist) {
					datas.moveToInsertRow();
					datas.updateInt("CustomerId", mId);
					datas.updateTimestamp("CreateTime", mCreateTime);
				}
				datas.updateString("FirstName", mFirstName);
				datas.updateString("LastName", mLastName);
				datas.updateString("Address", mStreet);
				datas.updateString("City", mCity);
				datas.updateString("State", mState);
				datas.updateString("PostCode", mZip);
				datas.updateString("EMail", mEmail);
				datas.updateString("TelNumber", mPhone);
				datas.updateString("PhoneExt", mPhoneExt);
				datas.updateInt("InHouseCharge", mHouseAccount);
				if (exist) {
					datas.updateRow("posCustomer", String.format("CustomerId = %d", mId));
				}
				else
					datas.insertRow("posCustomer");
				datas.close();
				
				// The flags are cleared only after the write succeeds, so a failed save leaves the
				// record changed and returns false.
				mIsNew = false;
				mChanged = false;
				saved = true;
			}
			catch( Exception e ) {
				String errMsg = String.format("Save {%s} Error, %s", sqlStr, e.getMessage());
				CLogMgmt.writeError(2, this.getClass().getSimpleName(), new Exception(errMsg ));
				try {
					datas.close();
				}
				catch( Exception ce ) {
				}
			}
		}
		catch ( Exception e ) {
			String errMsg = String.format("Open {%s} Error, %s", sqlStr, e.getMessage());
			CLogMgmt.writeError(2, this.getClass().getSimpleName(), new Exception(errMsg ));			
		}
	}
	return saved;
}
	
	public Date getCreateTime() {
		return mCreateTime;
	}

	public String getFirstName() {
		return mFirstName;
	}

	/**
	 * sameText compares by value and handles null, so setting an equal string leaves the record
	 * unchanged.
	 */
	public void setFirstName(String firstName) {
		if( !sameText(mFirstName, firstName)) { 
			mFirstName = firstName;
			mChanged = true;
		}
	}

	public String getLastName() {
		return mLastName;
	}

	public void setLastName(String lastName) {
		if( !sameText(mLastName, lastName)) {
			mLastName = lastName;
			mChanged = true;
		}
	}

	public String getStreet() {
		return mStreet;
	}

	public void setStreet(String street) {
		if( !sameText(mStreet, street) ) {
			mStreet = street;
			mChanged = true;
		}
	}

	public String getCity() {
		return mCity;
	}

	public void setCity(String city) {
		if( !sameText(mCity, city)) {
			mCity = city;
			mChanged = true;
		}
	}

	public String getState() {
		return mState;
	}

	public void setState(String state) {
		if( !sameText(mState, state) ) {
			mState = state;
			mChanged = true;
		}
	}

	public String getZip() {
		return mZip;
	}

	public void setZip(String zip) {
		if( !sameText(mZip, zip) ) {
			mZip = zip;
			mChanged = true;
		}
	}

	public String getEmail() {
		return mEmail;
	}

	public void setEmail(String email) { 
		if( !sameText(mEmail, email)) {
			mEmail = email;
			mChanged = true;
		}
	}

	public String getPhone() {
		return mPhone;
	}

	public void setPhone(String phone) {
		if( !sameText(mPhone, phone) ) {
			mPhone = phone;
			mChanged = true;
		}
	}

	public String getPhoneExt() {
		return mPhoneExt;
	}

	public void setPhoneExt(String phoneExt) {
		if( !sameText(mPhoneExt, phoneExt)) {
			mPhoneExt = phoneExt;
			mChanged = true;
		}
	}

	public int getHouseAccount() {
		return mHouseAccount;
	}

	/**
	 * Only a different value marks the record changed.
	 */
	public void setHouseAccount(int houseAccount) {
		if( mHouseAccount != houseAccount ) {
			mHouseAccount = houseAccount;
			mChanged = true;
		}
	}
	
	public boolean isNew() {
		return mIsNew;
	}
	
	public boolean isChanged() {
		return mChanged;
	}
}
