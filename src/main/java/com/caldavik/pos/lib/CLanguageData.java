/*
 * Fills a caller's list with the active languages (id and name) from posLanguage sorted by name,
 * and returns true with an empty list in demo mode.
 */
package com.caldavik.pos.lib;

import java.util.List;

public class CLanguageData extends CBaseData {

    public static boolean loadFromDB(SKDBCtrl dbCtrl, List<CBaseData> list){
        boolean result=false;
        list.clear();
        // In demo mode the list has already been cleared, so the caller gets an empty list and
        // success without any database access.
        if (MercuryPOSApp.IS_DEMO) return true;
        try{
            SKRecordset datas = dbCtrl.openQuest("select LangId, LangName from posLanguage where Active = 1 order by LangName");
            try {
            while (datas.next()){
                // Each entry is a CGratuityData with only its id and name set; its customer,
                // gratuity and tax fields stay 0.
                CGratuityData gDate = new CGratuityData();
                gDate.mId = datas.getInt("LangId");
                gDate.mName = datas.getString("LangName");
                list.add(gDate);
            }
            } finally {
                datas.close();
            }
            result = true;
        }catch (Exception e){
            CLogMgmt.writeError(2,"CLanguageData", new Exception(e.getMessage()));
        }
        return result;
    }

}
