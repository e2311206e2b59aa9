/*
 * Decodes the POS system license record, which holds the end user's name, address, phone, user id,
 * key, expiry and an offline day count, and derives OnlineDate from it for mustOnline. Only
 * decoding is done here; getBytes_Ver1 returns null.
 */
package com.caldavik.pos.lib;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Date;

public class CLicensePOSSystem extends CLicenseData {

	//basic information
	public String Name = "";
	public String Street = "";
	public String City = "";
	public String State = "";
	public String Zip = "";
	public String Phone = "";
	public String UserId = "";
	public String Key = "";
	public String ExpDate = "";
	public Date OnlineDate = new Date();
		
	@Override
	protected byte[] getBytes_Ver1() {
		return null;
	}

	@Override
	protected void setBytes_Ver1(byte[] srcData) {
		byte[] datas;
		byte[] strTemp;

		datas = srcData;
		ByteBuffer buff = ByteBuffer.wrap(datas);

		Version = buff.getInt();
		Result = buff.getInt();
		LastTime = formatDate(buff.get(), buff.get(), buff.get(), buff.get(), buff.get(), buff.get());

		// The name and street slots are 129 bytes each. The array is larger, and its tail stays
		// zero, which trim() removes.
		strTemp = new byte[256];
		buff.get(strTemp, 0, CLicenseMgmt.SIZE_MAX_NAME + 1);
		Name = (new String(strTemp)).trim();
		buff.get(strTemp, 0, CLicenseMgmt.SIZE_MAX_NAME + 1);
		Street = (new String(strTemp)).trim();

		// City, state, zip, phone and user id each use a 65‑byte slot and share one array, since
		// each read overwrites all of it.
		strTemp = new byte[CLicenseMgmt.SIZE_USERID_SIZE + 1];
		buff.get(strTemp, 0, CLicenseMgmt.SIZE_USERID_SIZE + 1);
		City = (new String(strTemp)).trim();
		buff.get(strTemp, 0, CLicenseMgmt.SIZE_USERID_SIZE + 1);
		State = (new String(strTemp)).trim();

		buff.get(strTemp, 0, CLicenseMgmt.SIZE_USERID_SIZE + 1);
		Zip = (new String(strTemp)).trim();
		buff.get(strTemp, 0, CLicenseMgmt.SIZE_USERID_SIZE + 1);
		Phone = (new String(strTemp)).trim();
		buff.get(strTemp, 0, CLicenseMgmt.SIZE_USERID_SIZE + 1);
		UserId = (new String(strTemp)).trim();

		strTemp = new byte[CLicenseMgmt.SIZE_PRODUCT_KEY + 1];
		buff.get(strTemp, 0, CLicenseMgmt.SIZE_PRODUCT_KEY + 1);
		Key = (new String(strTemp)).trim();
		strTemp = new byte[8 + 1];
		buff.get(strTemp, 0, 8 + 1);
    	ExpDate = (new String(strTemp)).trim();
		
		// An online check falls due offLine days after LastTime; with 0 it is due as soon as
		// LastTime has passed.
		short offLine= buff.getShort();
		if(offLine!=0){
			Calendar cal = Calendar.getInstance(); 
			cal.setTime(LastTime); 
			cal.add(Calendar.DATE, offLine);
			OnlineDate = cal.getTime();
		}
		else{
			OnlineDate = LastTime;
		}
	}
	
	/**
	 * True once OnlineDate is past. For example, a LastTime 5 days ago with offLine 3 gives an
	 * OnlineDate 2 days ago, so the result is true.
	 */
	public boolean mustOnline(){
		return(OnlineDate.before(new Date()));
	}
	
}
