/*
 * Holds the tablet module license and converts it to and from a fixed‑layout byte record: version
 * and result as ints, six date bytes, fixed‑width key and expiry slots, then the license type.
 */
package com.caldavik.pos.lib;

import java.nio.ByteBuffer;

public class CLicenseModule extends CLicenseData {

	//basic information
	public String Key = "";
	public String ExpDate = "";
	public int LicenseType = 0;
		
	/**
	 * Each text slot is skipped at full width plus one, whether or not any text is written, giving
	 * ints at bytes 0–7, the date at 8–13, the key at 14–34, the expiry at 35–43 and the type at
	 * 44–47; unwritten bytes stay zero.
	 */
	@Override
	protected byte[] getBytes_Ver1() {
		int i;
		byte[] desData;
		byte[] datas;

		datas = new byte[BUFFER_SIZE];
		ByteBuffer buff = ByteBuffer.wrap(datas);
		buff.clear();

		buff.putInt(Version);
		buff.putInt(Result);
		// Each date part is stored minus 100 in one byte, so hour 15 becomes -85; on read, the six
		// bytes go to formatDate.
		buff.put((byte)(LastTime.getYear()-100));
		buff.put((byte)(LastTime.getMonth()-100));
		buff.put((byte)(LastTime.getDate()-100));
		buff.put((byte)(LastTime.getHours()-100));
		buff.put((byte)(LastTime.getMinutes()-100));
		buff.put((byte)(LastTime.getSeconds()-100));

		i=buff.position();
		if(Key!=null && Key.length()>0)buff.put(Key.getBytes());
		i+=CLicenseMgmt.SIZE_PRODUCT_KEY + 1;
		buff.position(i);
		if(ExpDate!=null && ExpDate.length()>0)buff.put(ExpDate.getBytes());
		i+=8 + 1;
		buff.position(i);
    
		buff.putInt(LicenseType);
    
		desData=buff.array();
		return(desData);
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

		strTemp = new byte[CLicenseMgmt.SIZE_PRODUCT_KEY + 1];
		buff.get(strTemp, 0, CLicenseMgmt.SIZE_PRODUCT_KEY + 1);
		// trim() drops the zero padding left after a short key.
		Key = (new String(strTemp)).trim().toString();
		strTemp = new byte[8 + 1];
		buff.get(strTemp, 0, 8 + 1);
    	ExpDate = (new String(strTemp)).trim().toString();
		LicenseType = buff.getInt();
	}

}
