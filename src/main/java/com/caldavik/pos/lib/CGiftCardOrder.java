/*
 * Loads one row of logCreditCardTransaction, chosen by its log id, into this object, and voidOrder
 * uses those loaded values to mark the linked sub-payment voided and zero the order's payment
 * totals. loadFromDB has to succeed before voidOrder, because voidOrder reads the mStyle, mPayId,
 * mOrderId and mTransId that the load fills in. On a fresh object mStyle is 0, so voidOrder
 * returns false.
 */
package com.caldavik.pos.lib;

public class CGiftCardOrder extends CBaseData {
    private int mOrderId=0;
    private int mTransId=0;
    private int mPayId=0;

    private int mStyle=0;
    private double mAmount=0;
    private double mTip=0;
    private double mTax=0;
    private String mLast4No;
    private String mRefNo;
    private String mAuthCode;
    private boolean mSucc=false;
    private boolean mClosed=false;
    private boolean mVoided=false;


    public CGiftCardOrder() {
        super();
    }

    public boolean loadFromDB(SKDBCtrl dbCtrl, int transId){
        boolean result = false;
        // transId is an int formatted with %d, so only digits can reach the query text.
        String sql = String.format("select * from logCreditCardTransaction where LogId = %d",transId);
        try{
            SKRecordset datas = dbCtrl.openQuest(sql);
            if (datas.next()){
                mTransId = transId;
                mOrderId = datas.getInt("OrderId");
                mPayId = datas.getInt("PayId");
                mStyle=datas.getInt("Style");
                mAmount = datas.getDouble("Amount");
                mTip = datas.getDouble("Tip");
                mTax = datas.getDouble("Tax");
                mLast4No = datas.getString("Last4CN");
                mRefNo = datas.getString("RefNo");
                mAuthCode = datas.getString("AuthCode");
                // Only a stored 1 counts as true; 0 or any other number reads as false.
                mClosed = datas.getInt("Closed")==1;
                mVoided = datas.getInt("Voided")==1;
                try{
                    // Result is stored as text, and only a value that parses to 0 means success.
                    // Null or non-numeric text throws inside parseInt and is caught here, which
                    // leaves mSucc false.
                    mSucc = (Integer.parseInt(datas.getString("Result")) ==0);
                }catch (Exception e){
                    mSucc=false;
                }
                // The base-class id is set to the transaction id, so getId and getTransId agree
                // after a successful load.
                mId = mTransId;
                result = true;
            }
            datas.close();
        }catch (Exception e){
            CLogMgmt.writeError(2,this.getClass().getSimpleName(), new Exception(e.getMessage()));
        }
        return result;
    }


    public boolean voidOrder(SKDBCtrl dbCtrl){
        boolean result=false;
        // An order already voided returns false without touching the database, so a second call
        // does nothing.
        if (mVoided) return result;
        int smId = 0;
        // Only styles 74 and 77 can be voided; style 74 writes SMId 21 and style 77 writes SMId
        // 23, and any other style returns false before any SQL runs.
        switch (mStyle){
            case 74:
                smId = 21;
                break;
            case 77:
                smId = 23;
                break;
            default:
                return false;
        }
        try{
            // The row is chosen by mPayId. Detail receives the transaction id as quoted text, CCID
            // receives it as a number, and the drawer and user come from app-wide values.
            String sql = String.format("update posOrderSubPay set SMId = %d, CashDrawerId = %d, LastChangeEmpId = %d, LastChangeTime=getdate(), " +
                            "Detail='%d', CCID = %d, Voided = 1 where ID = %d", smId, MercuryPOSApp.appDrawerId, MercuryPOSApp.appUserId,
                    mTransId,  mTransId, mPayId);
            dbCtrl.exec(sql);
            // Every posOrderPayment row of the order is zeroed, not just the one tied to this
            // payment.
            sql = String.format("update posOrderPayment set Amount = 0, PayAmount = 0 where OrderId = %d",mOrderId);
            dbCtrl.exec(sql);
            // The flag is set only after both statements run without an exception.
            mVoided = true;
            result = true;
        }catch (Exception e){
            CLogMgmt.writeError(2,this.getClass().getSimpleName(), new Exception(e.getMessage()));
        }
        return result;
    }

    public int getOrderId() {
        return mOrderId;
    }

    public int getTransId() {
        return mTransId;
    }

    public int getPayId() {
        return mPayId;
    }

    public int getStyle() {
        return mStyle;
    }

    public double getAmount() {
        return mAmount;
    }

    public double getTip() {
        return mTip;
    }

    public double getTax() {
        return mTax;
    }

    public String getLast4No() {
        return mLast4No;
    }

    public String getRefNo() {
        return mRefNo;
    }

    public String getAuthCode() {
        return mAuthCode;
    }

    public boolean isSucc() {
        return mSucc;
    }

    public boolean isClosed() {
        return mClosed;
    }

    public boolean isVoided() {
        return mVoided;
    }
}
