/*
 * Replaces the contents of a caller's list with one CGratuityData per POSSysGratuity row, ordered
 * from the highest Customers value down.
 */
package com.caldavik.pos.lib;

import java.util.List;

public class CGratuityData extends CBaseData {
    private int mCustomers=0;
    private int mGratuity=0;
    private int mTax=0;

    public CGratuityData(){
        super();
    }

    static public boolean loadFromDB(SKDBCtrl dbCtrl, List<CBaseData> list){
        boolean result = false;
        // The list is cleared before the query runs, so a failed query leaves it empty and the
        // method returns false.
        list.clear();
        try{
            SKRecordset datas = dbCtrl.openQuest("select * from POSSysGratuity order by Customers desc");
            try {
            while (datas.next()){
                CGratuityData gDate = new CGratuityData();
                gDate.mId = datas.getInt("Id");
                gDate.mName = datas.getString("Name");
                gDate.mCustomers = datas.getInt("Customers");
                gDate.mGratuity = datas.getInt("Gratuity");
                gDate.mTax = datas.getInt("Tax");
                list.add(gDate);
            }
            } finally {
                // The finally block closes the recordset even when a getter throws partway
                // through. Any rows added before that stay in the list, and the method returns
                // false.
                datas.close();
            }
            result = true;
        }catch (Exception e){
            CLogMgmt.writeError(2,"CGratuityData", new Exception(e.getMessage()));
        }
        return result;
    }

    public int getCustomers() {
        return mCustomers;
    }

    public int getGratuity(){
        return mGratuity;
    }

    public int getTax(){
        return mTax;
    }
}
