/*
 * Abstract base for license records exchanged as fixed 1024-byte buffers. Subclasses supply the
 * version 1 byte layout through setBytes_Ver1 and getBytes_Ver1. setBytes and getBytes hand off to
 * those methods, and formatDate helps build LastTime from compact fields.
 */
package com.caldavik.pos.lib;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Date;

public abstract class CLicenseData {
    public int Version;
    public int Result;
    public Date LastTime;

    protected static int BUFFER_SIZE = 1024;

    public static int LICENSE_DATA_VER = 1;

    public CLicenseData(){
    }

    protected abstract void setBytes_Ver1(byte[] arr);
    protected abstract byte[] getBytes_Ver1();

    public boolean setBytes(byte[] arr){
        boolean result = false;
        // A buffer of any other length is rejected before anything is read.
        if (arr.length != BUFFER_SIZE){
            return false;
        }
        getVersionOfBuff(arr);
        setBytes_Ver1(arr);
        result = true;
        return result;
    }

    public byte[] getBytes(){
        return getBytes_Ver1();
    }

    public static int getVersionOfBuff(byte[] data){
        ByteBuffer bb = ByteBuffer.wrap(data);
        // Reads the first four bytes as a big-endian int.
        return bb.getInt();
    }

    /**
     * yy is an offset from 2000, and MM is 1-based and converted to Calendar's 0-based month.
     * Calendar is lenient by default, so out-of-range values roll into the next unit. Milliseconds
     * keep the current time's value, and on an exception the current time is returned.
     */
    public static Date formatDate(int yy, int MM, int dd, int hh, int mm, int ss){
        Date t = new Date();
        try{
            Calendar c = Calendar.getInstance();
            c.set(yy + 2000,MM -1,dd,hh,mm,ss);
            t = c.getTime();
        }catch (Exception e){
            e.printStackTrace();
        }
        return t;
    }

}
