/*
 * Serializes station license fields to and from a fixed-size byte buffer for the version 1 layout
 * used by CLicenseData. The layout is two ints (Version, Result), six date bytes, then four
 * fixed-width text slots of 33, 13, 21 and 9 bytes, and finally the LicenseType int. getBytes_Ver1
 * and setBytes_Ver1 must use the same order and widths, because each relies on the other's byte
 * offsets.
 */
package com.caldavik.pos.lib;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class CLicenseStation extends CLicenseData {
	public String UniqueCode;
	public String MACAddr;
	public String Key;
	public String ExpDate;
	public int LicenseType;
	
	public CLicenseStation() {
		this.UniqueCode = "";
		this.MACAddr = "";
		this.Key = "";
		this.ExpDate = "";
		this.LicenseType = 0;
	}

	@Override
	protected byte[] getBytes_Ver1() {
		// The buffer starts as all zero bytes, so any part of a slot that is not written stays
		// zero and acts as padding.
		byte[] data = new byte[CLicenseData.BUFFER_SIZE];
		ByteBuffer buff = ByteBuffer.wrap(data);
		((Buffer) buff).clear();
		
		buff.putInt(this.Version);
		buff.putInt(this.Result);
		// Date.getYear counts from 1900, so subtracting 100 stores years since 2000: a year of
		// 2024 gives 124, which is stored as 24. The month is stored zero-based, as Date returns
		// it.
		buff.put((byte)(this.LastTime.getYear() - 100));
		buff.put((byte)(this.LastTime.getMonth()));
		buff.put((byte)(this.LastTime.getDate()));
		buff.put((byte)(this.LastTime.getHours()));
		buff.put((byte)(this.LastTime.getMinutes()));
		buff.put((byte)(this.LastTime.getSeconds()));

		// UniqueCode
		int index = buff.position();
		if (this.UniqueCode != null && this.UniqueCode.length() > 0) {
			buff.put(this.UniqueCode.getBytes());
		}
		// Slot widths advance the offsets from 14 to 47 (MACAddr), 60 (Key), 81 (ExpDate) and 90
		// (LicenseType).
		index += 33;
		((Buffer) buff).position(index);

		// MACAddr
		if (this.MACAddr != null && this.MACAddr.length() > 0) {
			buff.put(this.MACAddr.getBytes());
		}
		index += 13;
		((Buffer) buff).position(index);

		if (this.Key != null && this.Key.length() > 0) {
			buff.put(this.Key.getBytes());
		}
		index += 21;
		((Buffer) buff).position(index);

		if (this.ExpDate != null && this.ExpDate.length() > 0) {
			buff.put(this.ExpDate.getBytes());
		}
		index += 9;
		((Buffer) buff).position(index);
		
		buff.putInt(this.LicenseType);
		return buff.array();
	}

	@Override
	protected void setBytes_Ver1(byte[] data) {
		ByteBuffer buff = ByteBuffer.wrap(data);
		this.Version = buff.getInt();
		this.Result = buff.getInt();
		this.LastTime = formatDate(buff.get(), buff.get(), buff.get(), buff.get(), buff.get(), buff.get());

		// String.trim drops characters at or below U+0020, which removes the zero padding left in
		// each slot.
		byte[] bytes = new byte[33];
		buff.get(bytes, 0, 33);
		this.UniqueCode = new String(bytes).trim().toString();

		bytes = new byte[13];
		buff.get(bytes, 0, 13);
		this.MACAddr = new String(bytes).trim().toString();

		bytes = new byte[21];
		buff.get(bytes, 0, 21);
		this.Key = new String(bytes).trim().toString();

		bytes = new byte[9];
		buff.get(bytes, 0, 9);
		this.ExpDate = new String(bytes).trim().toString();

		this.LicenseType = buff.getInt();
	}
}
