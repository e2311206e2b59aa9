/*
 * Static customer lookups run a select on MercuryPOSApp.appDataDB, turn each row into a loaded
 * record, and close the recordset in a finally block. Failures are logged and reported as null or
 * false rather than thrown.
 */
package com.caldavik.pos.lib;

import java.util.Date;
import java.util.List;

public class CCustomerCtrl {
	// Doubles single quotes so the value is safe inside a SQL string literal.
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Returns null when no row matches, when load reports failure, or when the query throws.
	 */
	public static CCustomer searchById(int customerId) {
		String sql;
		CCustomer ret = null;
		try {
			sql = String.format("select * from posCustomer where CustomerId = %d", customerId);
			SKRecordset datas = MercuryPOSApp.appDataDB.openQuest(sql);
			try {
			if( datas.next() ) {
				ret = new CCustomer();
				if (!ret.load(MercuryPOSApp.appDataDB, datas))
					ret = null;
			}
			} finally {
				datas.close();
			}
		}
		catch( Exception e) {
			CLogMgmt.writeError(2, "CCustomerCtrl.searchById", new Exception(e.getMessage()));
		}
		return ret;
	}
	
	public static boolean searchByPhone(String number, List<CBaseData> list) {
		String sql;
		boolean ret = false;
		// The list is cleared first, so after a query failure it is empty or holds only the rows
		// read before the error; an empty result still returns true.
		list.clear();
		try {
			// The doubled %% become literal SQL wildcards on both sides, so "555" becomes like
			// '%555%' and matches those digits anywhere in Phone.
			sql = String.format("select * from posCustomerPhone where Phone like '%%%s%%' order by Phone", escapeSql(number));
			SKRecordset datas = MercuryPOSApp.appDataDB.openQuest(sql);
			try {
			while( datas.next() ) { 
				CCustomerPhone phone = new CCustomerPhone();
				phone.load(MercuryPOSApp.appDataDB, datas);
				list.add(phone);
			}
			}
			finally {
			datas.close();
			}
			ret = true;
		}
		catch( Exception e) {
			CLogMgmt.writeError(2, "CCustomerCtrl.searchByPhone", new Exception(e.getMessage()));
		}
		return ret;			
	}
	
	public static boolean searchByEmail(String email, List<CCustomer> list) {
		String sql;
		boolean ret = false;
		list.clear();
		try {
			// There is only a trailing wildcard, so this is a prefix match on Email.
			sql = String.format("select * from posCustomer where Email like '%s%%'", escapeSql(email));
			SKRecordset datas = MercuryPOSApp.appDataDB.openQuest(sql);
			try {
			while( datas.next() ) {
				CCustomer customer = new CCustomer();
				customer.load(MercuryPOSApp.appDataDB, datas);
				list.add(customer);
			}
			} finally {
				datas.close();
			}
			ret = true;
		}
		catch( Exception e) {
			CLogMgmt.writeError(2, "CCustomerCtrl.searchByEmail", new Exception(e.getMessage()));
		}
		return ret;		
	}
	
	public static boolean searchByBirthday(Date birthday, List<CCustomer> list) {
		String sql;
		boolean ret = false;
		
		list.clear();
		try {
			// The lower bound is inclusive and the upper bound exclusive. Both bounds are
			// formatted as yyyy-MM-dd, so any time of day in birthday is dropped.
			sql = String.format("select * from posCustomer where Birthday >= '%s' and Birthday < '%s'", 
					MercuryPOSApp.datetimeToStr("yyyy-MM-dd", birthday),
					MercuryPOSApp.datetimeToStr("yyyy-MM-dd", MercuryPOSApp.dateAdd(birthday, 1)) );
			SKRecordset datas = MercuryPOSApp.appDataDB.openQuest(sql);
			try {
			while( datas.next() ) {
				CCustomer customer = new CCustomer();
				customer.load(MercuryPOSApp.appDataDB, datas);
				list.add(customer);
			}
			} finally {
				datas.close();
			}
			ret = true;
		}
		catch( Exception e) {
			CLogMgmt.writeError(2, "CCustomerCtrl.searchByBirthday", new Exception(e.getMessage()));
		}
		return ret;
	}

}
