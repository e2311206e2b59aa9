/*
 * Holds one function button's grid position, caption and enabled state, built either directly from
 * arguments or from the current row of a posFunButtons recordset.
 */
package com.caldavik.pos.lib;

public class CPageButton
{
    private int mPageId;
    private int mButtonId;
    private String mName;
    private int mNameRId;
    private int mCol;
    private int mRow;
    private boolean mEnable;

    public CPageButton(){
    }
    /**
     * Builds a button not tied to a page, so the page id is 0. Note that row comes before col in
     * the parameter list.
     */
    public CPageButton(int buttonId, String name, int nameRId, int row, int col, boolean enable){
        mPageId = 0;
        mButtonId = buttonId;
        mName = name;
        mNameRId = nameRId;
        mCol = col;
        mRow = row;
        mEnable = enable;
    }

    /**
     * Reads the recordset's current row without advancing it. mEnable is always set true here.
     */
    public static CPageButton loadData(SKRecordset datas)  throws Exception {
        CPageButton data = new CPageButton();
        data.mPageId = datas.getInt("PageId");
        data.mButtonId = datas.getInt("BtnId");
        data.mName = datas.getString("Name");
        data.mNameRId = datas.getInt("NameRId");
        data.mCol = datas.getInt("ColIndex");
        data.mRow = datas.getInt("RowIndex");
        data.mEnable = true;

        return data;
    }
    public int getPageId() {
        return mPageId;
    }
    public int getButtonId() {
        return mButtonId;
    }
    public String getName() { return mName; }
    public int getNameRId() { return mNameRId; }
    public int getCol() { return  mCol; }
    public int getRow() { return  mRow; }
    public boolean isEnable() { return mEnable; }
    /**
     * The only mutator; it lets a caller turn a button off after loading.
     */
    public void setEnabel(boolean value) { mEnable = value; }
}
