/*
 * Keeps two in-memory tables of translated texts, one custom and one system, each keyed first by
 * resource id and then by language id, filled from posCustomLanguage and posResourceItem.
 * loadFromDB must run before lookups; until then every getter returns its fallback value. The
 * overloads default the language to MercuryPOSApp.appLanguageId and fall back to the supplied
 * value when the resource or language is missing.
 */
package com.caldavik.pos.lib;

import android.util.SparseArray;

public class CLanguageCtrl {
    private SparseArray<CLanguageData> mSystems;
    private SparseArray<CLanguageData> mCustomized;

    public CLanguageCtrl(){
        mSystems = new SparseArray<>();
        mCustomized = new SparseArray<>();
    }

    /**
     * This private inner class shadows the top-level CLanguageData inside this file. For a single
     * resource, it maps a language id to its text.
     */
    private class CLanguageData{
        private SparseArray<String> mDatas;
        public CLanguageData(){
            mDatas = new SparseArray<>();
        }
        public void append(int languageId, String text){
            // SparseArray.append is fastest when keys arrive in ascending order, which the ORDER
            // BY ResId, LangId in both queries provides.
            mDatas.append(languageId, text);
        }
        public String text(int langId, String value){
            // Returns value when no text is stored for langId.
            return mDatas.get(langId, value);
        }
    };


    private boolean loadCustomized(SKDBCtrl dbCtrl){
        boolean result = false;
        // The table is cleared first, so a reload replaces the old entries instead of merging with
        // them. If the load fails, the table keeps only the rows read before the error.
        mCustomized.clear();
        String sql = "select ResId, LangId, ResText from posCustomLanguage order by ResId, LangId";
        try{
            SKRecordset datas = dbCtrl.openQuest(sql);
            try {
            while (datas.next()){
                int resId = datas.getInt("ResId");
                // Rows arrive grouped by ResId, so a new CLanguageData is created only on the
                // first row of each resource.
                CLanguageData data = mCustomized.get(resId, null);
                if (data == null){
                    data=new CLanguageData();
                    mCustomized.append(resId, data);
                }
                int langId = datas.getInt("LangId");
                String resText = datas.getString("ResText");
                data.append(langId, resText);
                mCustomized.append(resId, data);
            }
            } finally {
                datas.close();
            }
            result = true;
        }catch (Exception e){
            CLogMgmt.writeError(2,this.getClass().getSimpleName(), new Exception(e.getMessage()));
        }

        return result;
    }

    private boolean loadSystems(SKDBCtrl dbCtrl){
        boolean result = false;
        mSystems.clear();
        String sql = "select ResId, LangId, ResText from posResourceItem order by ResId, LangId";
        try{
            SKRecordset datas = dbCtrl.openQuest(sql);
            try {
            while (datas.next()){
                int resId = datas.getInt("ResId");
                CLanguageData data = mSystems.get(resId, null);
                if (data == null){
                    data=new CLanguageData();
                    mSystems.append(resId, data);
                }
                int langId = datas.getInt("LangId");
                String resText = datas.getString("ResText");
                data.append(langId, resText);
                mSystems.append(resId, data);
            }
            } finally {
                datas.close();
            }
            result = true;
        }catch (Exception e){
            CLogMgmt.writeError(2,this.getClass().getSimpleName(), new Exception(e.getMessage()));
        }

        return result;
    }


    public boolean loadFromDB(SKDBCtrl dbCtrl){
        // Because && short-circuits, the system table is not reloaded when the custom load fails,
        // and it keeps whatever it held before.
        return loadCustomized(dbCtrl) && loadSystems(dbCtrl);
    }

    public String getCustomizedText(int resourceId){
        return getCustomizedText(resourceId, MercuryPOSApp.appLanguageId,"");
    }

    public String getCustomizedText(int resourceId, int langId){
        return getCustomizedText(resourceId,langId,"");
    }

    public String getCustomizedText(int resourceId, String value){
        return getCustomizedText(resourceId,MercuryPOSApp.appLanguageId,value);
    }

    /**
     * Example: if resource 5 has text stored only for language 1, asking for language 2 returns
     * value unchanged, and so does asking for a resource that has no entry at all.
     */
    public String getCustomizedText(int resourceId, int langId, String value){
        String text=value;
        CLanguageData data = mCustomized.get(resourceId, null);
        if (data != null){
            text = data.text(langId,value);
        }
        return text;
    }

    public String getSystemText(int resourceId){
        return getSystemText(resourceId, MercuryPOSApp.appLanguageId,"");
    }

    public String getSystemText(int resourceId, int langId){
        return getSystemText(resourceId,langId,"");
    }

    public String getSystemText(int resourceId, String value){
        return getSystemText(resourceId, MercuryPOSApp.appLanguageId,value);
    }

    /**
     * Lookup works the same way as getCustomizedText, but against the system table.
     */
    public String getSystemText(int resourceId, int langId, String value){
        String text=value;
        CLanguageData data = mSystems.get(resourceId, null);
        if (data != null){
            text = data.text(langId,value);
        }
        return text;
    }
}
