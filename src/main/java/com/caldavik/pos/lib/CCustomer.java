/*
 * Keeps one customer record in memory and writes it back to posCustomer. The record is filled by
 * load from a recordset row, by refresh or by the static loadFromDB. The mNew and mChanged flags
 * decide in save whether to insert, update or do nothing. Setters for the persisted fields set
 * mChanged, and a successful save or load clears both flags. Delivery addresses and extra phones
 * are separate lists that are filled only on request by refreshAddress and refreshPhones, keyed on
 * the current id.
 */
package com.caldavik.pos.lib;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

//==================================================================
//CCustomer class definition
//==================================================================
public class CCustomer extends CBaseData {
	private String mFirstName;
	private String mLastName;
	private String mPhoneNum;
	private String mPhoneExt;
	private String mStreet;
	private String mCity;
	private String mState;
	private String mZipCode;
	private String mEmail;
	private Date mBirthday;
	private boolean mHouseAccount;
	private int mLoyaltyPlanId;
	private int mLoyaltyPoint;
	private int mBDYOfLoyalty;
	private List<CBaseData> mAddres = new ArrayList<CBaseData>();
	private List<CBaseData> mPhones = new ArrayList<CBaseData>();
	
	private boolean mChanged;	//modified but still in memory
	private boolean mNew;
	private Date mCreateTime;
	
	private int assignId() {
		// Called only from save for a new customer, so a record gets its id when it is first
		// saved, not when it is created.
		return MercuryPOSApp.getRowId(17);
	}
	
	public CCustomer() {
		super();
		// A new customer counts as new and changed, so the first save inserts a row. Its name
		// fields start empty, as getName needs them non-null.
		mFirstName = "";
		mLastName = "";
		mChanged = true;
		mNew = true;
		mCreateTime = new Date();
	}
	
	//Load all the primary data out from DB
	public boolean load(SKDBCtrl dbCtrl, SKRecordset datas) {
		// The dbCtrl argument is not used; every field comes from the current row of datas.
		boolean ret = false;
        
		try {
			//Refresh the data
			mId = datas.getInt("CustomerId");
			mFirstName = datas.getString("FirstName");
			mLastName = datas.getString("LastName");
			mPhoneNum = datas.getString("TelNumber");
			mPhoneExt = datas.getString("PhoneExt");
			mStreet = datas.getString("Address");
			mCity = datas.getString("City");
			mState = datas.getString("State");
			mZipCode = datas.getString("PostCode");
			mEmail = datas.getString("Email");
			// The loyalty values read below are kept in memory only: save writes none of them, and
			// their setters do not set mChanged.
			mBirthday = MercuryPOSApp.sqlDateTimeToDate(datas.getTimestamp("BirthDay"));
			mHouseAccount = datas.getInt("InHouseCharge") == 1;
			mCreateTime = MercuryPOSApp.sqlDateTimeToDate(datas.getTimestamp("CreateTime"));
			mBDYOfLoyalty = datas.getInt("BDYOfLoyalty");
			mLoyaltyPoint = datas.getInt("LoyaltyPoint");
			mLoyaltyPlanId = datas.getInt("LoyaltyPlan");

			// Null names become empty strings, since getName calls length on both.
			if (mFirstName == null)
				mFirstName = "";
			if (mLastName == null)
				mLastName = "";

			// The loaded state matches the database, so save skips this record until a setter
			// runs.
			mNew = false;
			mChanged = false;
			
			ret = true;
		} catch (Exception e) {
        	CLogMgmt.writeError(2, getClass().getSimpleName(), new Exception(e.getMessage()));			
		}
		
		return ret;
	}

	//Load the data with given ID from DB, this method is usually called to refresh
	//the customer which has already saved before.
	public boolean refresh(SKDBCtrl dbCtrl, int customerId) {
		boolean ret = false;
        
		try {
			String sql = String.format("select * from posCustomer where CustomerId = %d", customerId);
			SKRecordset datas = dbCtrl.openQuest(sql);
			// A missing row leaves the object unchanged and still returns true; false means only
			// that an exception was logged.
			if (datas.next()) {
				load(dbCtrl, datas);
			}
			datas.close();
			
			ret = true;
		} catch (Exception e) {
        	CLogMgmt.writeError(2, getClass().getSimpleName(), new Exception(e.getMessage()));			
		}
		
		return ret;
	}

	public boolean refreshAddress(SKDBCtrl dbCtrl) {
		// Cleared before the query, so a failure leaves the list empty or partly filled. It uses
		// mId, so it is only meaningful after the customer has an id.
		mAddres.clear();
		
		boolean ret = false;
		try {
			String sql = String.format("select * from posCustomerDeliveryInfo where CustomerId = %d", mId);
			SKRecordset datas = dbCtrl.openQuest(sql);
			while(datas.next()) {
				CCustomerAddress addr = new CCustomerAddress();
				addr.load(dbCtrl, datas);
				mAddres.add(addr);
			}
			datas.close();
			
			ret = true;
		} catch (Exception e) {
        	CLogMgmt.writeError(2, getClass().getSimpleName(), new Exception(e.getMessage()));			
		}
		
		return ret;
	}

	public boolean refreshPhones(SKDBCtrl dbCtrl) {
		mPhones.clear();
		
		boolean ret = false;
		try {
			String sql = String.format("select * from posCustomerPhone where CustomerId = %d", mId);
			SKRecordset datas = dbCtrl.openQuest(sql);
			while(datas.next()) {
				CCustomerPhone phone = new CCustomerPhone();
				phone.load(dbCtrl, datas);
				mPhones.add(phone);
			}
			datas.close();
			
			ret = true;
		} catch (Exception e) {
        	CLogMgmt.writeError(2, getClass().getSimpleName(), new Exception(e.getMessage()));			
		}
		
		return ret;
	}
	
	//Load a customer with the specified customer ID and return the object, the 
	//return value would be null if the ID was not find out from database or invalid
	public static CCustomer loadFromDB(SKDBCtrl dbCtrl, int customerId) {
		CCustomer ret = null;
        
		// An id of 0 returns null without querying.
		if (customerId != 0) {
			try {
				String sql = String.format("select * from posCustomer where CustomerId = %d", customerId);
				SKRecordset datas = dbCtrl.openQuest(sql);
				if (datas.next()) {
					ret = new CCustomer();
					ret.load(dbCtrl, datas);
				}
				datas.close();
				
			} catch (Exception e) {
	        	CLogMgmt.writeError(2, "CCustomer.loadFromDB", new Exception(e.getMessage()));			
			}
		}
		
		return ret;
	}
	
	//Save the modifications into database
	public boolean save(SKDBCtrl dbCtrl) {
		boolean ret = true;

		// A record that is neither new nor changed returns true without touching the database.
		if (mNew || mChanged) {
			ret = false;
        
			SKRecordset datas = null;
			try {
				if (mNew) {
					// On failure mNew stays true, so the next save draws another id.
					mId = assignId();
				}

				String sql = String.format("select * from posCustomer where CustomerId = %d", mId);
				datas = dbCtrl.openEditable(sql);
				// For a new id no row exists, so this takes the insert path; an old record whose
				// row was deleted is inserted again under the same id.
				boolean exist = datas.next();
				if (!exist) {
					datas.moveToInsertRow();
					datas.updateInt("CustomerId", mId);
					// CreateTime is written only on insert, so later saves keep the first
					// timestamp.
					datas.updateTimestamp("CreateTime", mCreateTime);
				}
				datas.updateString("FirstName", mFirstName);
				datas.updateString("LastName", mLastName);
				datas.updateString("TelNumber", mPhoneNum);
				datas.updateString("PhoneExt", mPhoneExt);
				datas.updateString("Address", mStreet);
				datas.updateString("City", mCity);
				datas.updateString("State", mState);
				datas.updateString("PostCode", mZipCode);
				datas.updateString("Email", mEmail);
				// A missing birthday is stored as SQL NULL, not as a date.
				if (mBirthday == null) {
					datas.updateNull("BirthDay");
				} else {
					datas.updateTimestamp("BirthDay", mBirthday);
				}
				datas.updateInt("InHouseCharge", mHouseAccount ? 1 : 0);
				if (exist) {
					// The update is limited to this customer's row by its CustomerId.
					datas.updateRow("posCustomer", String.format("CustomerId = %d", mId));
				} else {
					datas.insertRow("posCustomer");
				}
				datas.close();
				
				// The flags are cleared only after the write succeeds; on an exception they stay
				// set, so the next save writes again.
				mNew = false;
				mChanged = false;
				
				ret = true;
			} catch (Exception e) {
	        	CLogMgmt.writeError(2, getClass().getSimpleName(), new Exception(e.getMessage()));			
				SKRecordset.closeQuietly(datas);
			}
		}
		
		return ret;
	}
	
	private void setChanged(Boolean value) {
		mChanged = value;
	}

	public boolean isChanged() {
		return mChanged;
	}
	
	public boolean isNew() {
		return mNew;
	}
	
	public Date getCreateTime() {
		return mCreateTime;
	}
	
	@Override
	public String getName() {
		// The result is also stored in mName. First name A and last name B give "A B"; one empty
		// part gives the other alone; both empty give the id, such as "42".
		if (mFirstName.length() > 0 && mLastName.length() > 0) {
			mName = String.format("%s %s", mFirstName, mLastName);
		} else if (mFirstName.length() > 0) {
			mName = mFirstName;
		} else if (mLastName.length() > 0) {
			mName = mLastName;
		} else {
			mName = String.valueOf(mId);
		}
		return mName;
	}

	public String getFirstName() {
		return mFirstName;
	}
	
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

	public String getPhoneNum() {
		return mPhoneNum;
	}
	
	public void setPhoneNum(String value) {
		mPhoneNum = value;
		setChanged(true);
	}
	
	public String getPhoneExt() {
		return mPhoneExt;
	}
	
	public void setPhoneExt(String value) {
		mPhoneExt = value;
		setChanged(true);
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

	public String getEmail() {
		return mEmail;
	}

	public void setEmail(String value) {
		mEmail = value;
		setChanged(true);
	}

	public Date getBirthday() {
		return mBirthday;
	}
	
	public void setBirthday(Date value) {
		mBirthday = value;
		setChanged(true);
	}
	
	public boolean getHouseAccount() {
		return mHouseAccount;
	}
	
	public void setHouseAccount(boolean value) {
		mHouseAccount = value;
		setChanged(true);
	}
	
	public int getBDYOfLoyalty() {
		return mBDYOfLoyalty;
	}
	
	public int getLoyaltyPoint() {
		return mLoyaltyPoint;
	}
	
	public void setLoyaltyPoint(int value) {
		mLoyaltyPoint = value;
	}
	
	public int getLoyaltyPlanId() {
		return mLoyaltyPlanId;
	}
	
	public void setLoyaltyPlanId(int value) {
		mLoyaltyPlanId = value;
	}

	public List<CBaseData> getAddres() {
		// This returns the live list that refreshAddress fills, not a copy.
		return mAddres;
	}
	
	public List<CBaseData> getPhones() {
		return mPhones;
	}
}
