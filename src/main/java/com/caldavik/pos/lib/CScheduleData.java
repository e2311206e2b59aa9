/*
 * Holds one posSchedule row and answers whether that schedule applies to a given POS location and
 * moment. loadFromDB rebuilds the caller's list from the table in SchId order, filling missing
 * start and end dates with fixed fallback values. isLocationValid tests one bit of the location
 * mask. isTimeValid checks the date range, then the weekday bit, then the daily time window,
 * stopping at the first failure.
 */
package com.caldavik.pos.lib;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CScheduleData extends CBaseData {

    private int mLocation;          // Location mask: 1=Dinein, 2=Take Out, 4=Delivery, 8=Hostess, 16=Settle
    private int mWeek;              // Available Week: bit7=Saturday bit6=Friday ... bit1:Sunday
    private Date mStartDate;        // Start valid date
    private Date mStopDate;         // End   valid date
    private Date mStartTime;        // Start short time
    private Date mStopTime;         // End short time

    static public boolean loadFromDB(SKDBCtrl dbCtrl, List<CBaseData> list) {
        String sql;
        boolean ret = false;
        // The list is cleared first, so after a failure it holds only the rows read before the
        // error and false is returned.
        list.clear();
        try {
            sql = "select * from posSchedule order by SchId";
            SKRecordset datas = dbCtrl.openQuest(sql);
            while (datas.next()) {
                CScheduleData data = new CScheduleData();
                data.mId = datas.getInt("SchId");
                // The table has no name column here, so the id doubles as the name.
                data.mName = String.valueOf(data.mId);
                data.mLocation = datas.getInt("LocationMask");
                data.mWeek = datas.getInt("WeekAvailable");
                data.mStartDate = MercuryPOSApp.strToDate(datas.getString("StartDate"), "1970-01-01");
                data.mStopDate = MercuryPOSApp.strToDate(datas.getString("EndDate"), "2050-12-31");
                data.mStartTime = MercuryPOSApp.strToTime(datas.getString("StartTime"));
                data.mStopTime = MercuryPOSApp.strToTime(datas.getString("EndTime"));
                list.add(data);
            }
            datas.close();
            ret = true;
        } catch(Exception e) {
            CLogMgmt.writeError(2, "CScheduleData", new Exception(e.getMessage()));
        }
        return ret;
    }

    // Check if the available POS function
    public boolean isLocationValid(int posLocation) {
        boolean ret = true;
        // Codes 1 to 5 each test one mask bit, doubling per code (code 3 tests 0x04); any other
        // code is rejected.
        switch (posLocation) {
            case 1:
                ret = (mLocation & 0x01) == 0x01;  // Dinein
                break;
            case 2:
                ret = (mLocation & 0x02) == 0x02;  // Take out
                break;
            case 3:
                ret = (mLocation & 0x04) == 0x04;  // Delivery
                break;
            case 4:
                ret = (mLocation & 0x08) == 0x08;  // Hostess
                break;
            case 5:
                ret = (mLocation & 0x10) == 0x10;  // Settle
                break;
            default:
                ret = false;
                break;
        }
        return ret;
    }

    // Check if the date and short time is availabe
    public boolean isTimeValid(Date date) {
        boolean readyChk = false;
        // The start bound is exclusive; the end date matches for its whole day, up to the midnight after it.
        Calendar stopDay = Calendar.getInstance();
        stopDay.setTime(mStopDate);
        stopDay.add(Calendar.DATE, 1);
        readyChk = date.after(mStartDate) && date.before(stopDay.getTime());
        // Check the week be validated
        if (readyChk) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so the tested bit is 2 to the
            // power of that minus one: Sunday tests 1, Wednesday (4) tests 8, Saturday tests 64.
            int iDay = (int)Math.pow(2, calendar.get(Calendar.DAY_OF_WEEK) - 1);
            readyChk = (mWeek & iDay) > 0;
            if (readyChk) {
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                try {
                    // Formatting then parsing keeps only the time of day, so the day part drops
                    // out of the comparison with mStartTime and mStopTime.
                    Date time = sdf.parse(sdf.format(date));
                    // Equal start and stop times take the overnight branch, which accepts every
                    // time except exactly that one. Example for a window from 22:00 to 02:00:
                    // 23:30 and 01:00 pass, 03:00 fails; in both branches the bounds themselves
                    // fail.
                    if (this.mStartTime.before(this.mStopTime)) {
                        // Special the AM TO PM
                        readyChk = time.after(this.mStartTime) && time.before(this.mStopTime);
                    } else {
                        // Special the PM TO AM
                        readyChk = time.after(this.mStartTime) || time.before(this.mStopTime);
                    }
                } catch (ParseException e) {
                    // An unparsable time makes the schedule invalid instead of throwing.
                    readyChk = false;
                    CLogMgmt.writeError(2, this.getClass().getSimpleName(), new Exception(e.getMessage()));
                }
            }
        }
        return readyChk;
    }

    public int getLocation() {
        return mLocation;
    }

    public int getWeek() {
        return mWeek;
    }

    public Date getStartDate() {
        return mStartDate;
    }

    public Date getStopDate() {
        return mStopDate;
    }

    public Date getStartTime() {
        return mStartTime;
    }

    public Date getStopTime() {
        return mStopTime;
    }
}
