/*
 * Holds the POS-wide configuration read from the posSysParams table and exposes it through
 * read-only getters. The static loadFromDB builds a fresh instance and publishes it in
 * MercuryPOSApp.appPOSSetting before querying. It then fills the instance's private fields from
 * one query whose rows are dispatched by ParamId, reading either the integer or the string column
 * depending on the setting. After the rows are read it normalizes the EMV-related fields so they
 * agree with the card provider. Any setting with no row keeps the default from its field
 * initializer.
 */
package com.caldavik.pos.lib;

public class CPOSSettingData
{
    /**
     * Card provider ids, compared against mCCProviderId, which is copied raw from the database.
     * Only CC_PROVIDER_SKEDC is tested in this class: it is the one provider allowed to keep a
     * nonzero EMV interface.
     */
    public static final int CC_PROVIDER_NONE = 0;
    public static final int CC_PROVIDER_LUCY = 1;
    public static final int CC_PROVIDER_DATACAP = 2;
    public static final int CC_PROVIDER_FIRSTDATA = 3;
    public static final int CC_PROVIDER_PAYWARE = 4;
    public static final int CC_PROVIDER_XCHARGE = 5;
    public static final int CC_PROVIDER_PPI = 6;
    public static final int CC_PROVIDER_CHASE = 7;
    public static final int CC_PROVIDER_POSLINK = 8;

    public static final int CC_PROVIDER_SKEDC = 255;

    /**
     * Three print choices. The mPrint int fields below are copied from the database with no check
     * against this range.
     */
    public static final int PRINT_OPTION_ASK = 0;
    public static final int PRINT_OPTION_PRINT = 1;
    public static final int PRINT_OPTION_DONT_PRINT = 2;

    /**
     * Initializers are the values a setting keeps when its ParamId row is absent or the load fails
     * before reaching it.
     */
    private int mDBVer = 0;
    private int mGCProviderId = 0;
    private int mCCProviderId = 0;
    private int mCCEMVInterface = 0;
    private int mEMVReceiptFrom = 0;

    private boolean mCCCheckAuthCode = false;
    /**
     * A missing row leaves the max tip rate at 20 rather than 0.
     */
    private int mCCMaxTipRate = 20;
    private int mCCMaxTipRight = 0;
    private double mCCPrintAbove = 0;
    private boolean mCCAllowPartial = false;
    private boolean mCCCloseUntilCaptured = false;
    private boolean mTakeoutNeedServed = false;
    /**
     * Defaults to true. The loader inverts the stored flag, so a stored 0 means accepted and any
     * other value means not accepted.
     */
    private boolean mAcceptCash = true;
    private boolean mRoundingTopping = false;
    private boolean mPriceAsCreateTime = false;
    private boolean mTakeoutNeedCustomer = false;
    private int mAlcoholTaxFree = 0;

    private boolean mForceLockSomething = false;
    private double mDeliveryTaxRate = 0;
    private double mDefDeliveryFee = 0;
    private double mDefDeliveryCost = 0;

    private int mPrintTicketInBar = 0;
    private int mPrintPrepaymentInBar = 0;
    private int mPrintTicketInDinein = 0;
    private int mPrintPrepaymentInDinein = 0;
    private int mPrintTicketInTakeout = 0;
    private int mPrintPrepaymentInTakeout = 0;
    private int mPrintTicketInDelivery = 0;
    private int mPrintPrepaymentInDelivery = 0;
    private int mPrintReceipt = 0;

    /**
     * No initializer, so this is false until its row is read, like the four flags at the end of
     * the field list.
     */
    private boolean mQTYWithDecimalPoint;

    private boolean mPrintBarCodeOnTicket = false;
    private boolean mPrintGroupOnTicket = false;
    private boolean mPrintChoiceSetOnTicket = false;
    private boolean mPrintTipsHintOnTicket = false;
    private boolean mPrintTipsHintOnCCTicket = false;
    private boolean mPrintReceiptAfterCapture = false;
    private boolean mPrintTicketAfterCapture = false;
    private boolean mPrintCashierOutTicket = false;
    private boolean mReturnAfterMenuClick = false;
    private boolean mDontPrintGCTicket = false;
    private boolean mAutoJumpChoice = false;

    private boolean mArangmentMix = false;
    private int mMenuMixDinein = 0;
    private int mMenuMixtBar = 0;
    private int mMenuMixTakeout = 0;
    private int mMenuMixDelivery = 0;
    private int mMenuMixQSR = 0;
    private boolean mEarnPointForAmount = false;
    /**
     * Stays 0 unless mEarnPointForAmount is on when its row is read.
     */
    private double mEarnPointForAmountRate = 0;

    private int mLanguageModeOfTicket = 0;
    private int mLanguageModeOfPrepayment = 0;
    private int mLanguageModeOfReceipt = 0;
    private int mLanguageIdOfTicket = 0; // Used when mLanguageModeOfTicket != 0, 1
    private int mLanguageIdOfPrepayment = 0; // Used when mLanguageModeOfPrepayment != 0, 1
    private int mLanguageIdOfReceipt = 0; // Used when mLanguageModeOfReceipt != 0, 1

    private boolean mPrintPrePaymentNeedManagerIfPrice0;
    private boolean mShowChangeDialog;
    private boolean mModifiableDepartedOrder;
    private boolean mModifiableSettledOrder;
    private double mMerchantFeeRate = 0;
    private boolean mMerchantFeeEnabled = false;

    /**
     * Replaces the global settings with a new default instance, then loads every listed parameter
     * into it. Returns true only if the query and the whole row loop finish without an exception.
     * On failure the error is logged, fields filled before the exception keep their loaded values,
     * the rest keep defaults, and the EMV normalization below still runs.
     */
    public static boolean loadFromDB(SKDBCtrl dbCtrl)
    {
        boolean ret = false;
        // Published before the query, so even a failed load leaves callers with a default-valued
        // instance rather than the previous one. Code still holding the old reference keeps seeing
        // the old values.
        MercuryPOSApp.appPOSSetting = new CPOSSettingData();

        try
        {
            // Load all system parameters handled below in one query
            SKRecordset datas = dbCtrl.openQuest(
                    "select ParamId, IntValue, StrValue, DateTimeValue from posSysParams " +
                            "where ParamId in (1006, 10406, 10114, 10115, 20408, 20447, 39900, 39904, 39905, 39910, " +
                            "20432, 20433, 20434, 20474, 20479, 20461, 20462, 20466, 20469, 20472, " +
                            "20449, 20450, 20451, 20452, 20453, 20402, 20403, 20424, 20425, 20484, " +
                            "20485, 20512, 20513, 20514, 20515, 20516, 20517, 20803, 20808, 20423, " +
                            "20455, 20478, 20914, 20520, 20812, 20703, 30146, 30147, 30148, 30157, " +
                            "30158, 30159, 30172, 30179, 30197, 30244, 20471, 30191, 30311, 30312 )");
            // Each case simply overwrites its field, so if a ParamId appears in more than one row
            // the last row read wins. Rows whose ParamId matches no case pass through the switch
            // with no effect.
            while (datas.next())
            {
                // Both value columns are read for every row. Flags, modes and ids come from
                // IntValue; money amounts, rates and language ids come from StrValue.
                int paramId = datas.getInt("ParamId");
                int intVal = datas.getInt("IntValue");
                String strVal = datas.getString("StrValue");

                switch (paramId)
                {
                    case 1006:
                        MercuryPOSApp.appPOSSetting.mDBVer = intVal;
                        break;
                    case 10114:
                        // Decimal amounts are stored as text and parsed with strToDouble, which is
                        // given 0.00 as its fallback.
                        MercuryPOSApp.appPOSSetting.mDefDeliveryFee = MercuryPOSApp.strToDouble(strVal, 0.00);
                        break;
                    case 10115:
                        MercuryPOSApp.appPOSSetting.mDefDeliveryCost = MercuryPOSApp.strToDouble(strVal, 0.00);
                        break;
                    case 10406:
                        // Boolean flags are true only for a stored 1; any other value, such as 2
                        // or -1, gives false.
                        MercuryPOSApp.appPOSSetting.mPriceAsCreateTime = intVal == 1;
                        break;
                    case 20408:
                        MercuryPOSApp.appPOSSetting.mPrintCashierOutTicket = intVal == 1;
                        break;
                    case 20472:
                        MercuryPOSApp.appPOSSetting.mDontPrintGCTicket = intVal == 1;
                        break;
                    case 20403:
                        // Print-mode ints are stored exactly as read, with no range check.
                        MercuryPOSApp.appPOSSetting.mPrintTicketInDelivery = intVal;
                        break;
                    case 20425:
                        MercuryPOSApp.appPOSSetting.mPrintPrepaymentInDelivery = intVal;
                        break;
                    case 20471:
                        MercuryPOSApp.appPOSSetting.mModifiableDepartedOrder = intVal == 1;
                        break;
                    case 30191:
                        MercuryPOSApp.appPOSSetting.mModifiableSettledOrder = intVal == 1;
                        break;
                    case 20432:
                        MercuryPOSApp.appPOSSetting.mCCCheckAuthCode = intVal == 1;
                        break;
                    case 20433:
                        MercuryPOSApp.appPOSSetting.mCCMaxTipRate = intVal;
                        break;
                    case 20434:
                        MercuryPOSApp.appPOSSetting.mCCMaxTipRight = intVal;
                        break;
                    case 30147:
                        MercuryPOSApp.appPOSSetting.mCCAllowPartial = intVal == 1;
                        break;
                    case 20520:
                        MercuryPOSApp.appPOSSetting.mPrintGroupOnTicket = intVal == 1;
                        break;
                    case 20485:
                        MercuryPOSApp.appPOSSetting.mAutoJumpChoice = intVal == 1;
                        break;
                    case 20450:
                        MercuryPOSApp.appPOSSetting.mPrintTicketInDinein = intVal;
                        break;
                    case 20451:
                        MercuryPOSApp.appPOSSetting.mPrintPrepaymentInDinein = intVal;
                        break;
                    case 20452:
                        MercuryPOSApp.appPOSSetting.mPrintTicketInBar = intVal;
                        break;
                    case 20453:
                        MercuryPOSApp.appPOSSetting.mPrintPrepaymentInBar = intVal;
                        break;
                    case 20402:
                        MercuryPOSApp.appPOSSetting.mPrintTicketInTakeout = intVal;
                        break;
                    case 20424:
                        MercuryPOSApp.appPOSSetting.mPrintPrepaymentInTakeout = intVal;
                        break;
                    case 20449:
                        MercuryPOSApp.appPOSSetting.mPrintReceipt = intVal;
                        break;
                    case 20462:
                        MercuryPOSApp.appPOSSetting.mPrintReceiptAfterCapture = intVal == 1;
                        break;
                    case 20461:
                        MercuryPOSApp.appPOSSetting.mPrintTicketAfterCapture = intVal == 1;
                        break;
                    case 20455:
                        MercuryPOSApp.appPOSSetting.mPrintBarCodeOnTicket = intVal == 1;
                        break;
                    case 20808:
                        MercuryPOSApp.appPOSSetting.mTakeoutNeedCustomer = intVal == 1;
                        break;
                    case 39910:
                        MercuryPOSApp.appPOSSetting.mGCProviderId = intVal;
                        break;
                    case 39900:
                        MercuryPOSApp.appPOSSetting.mCCProviderId = intVal;
                        break;
                    case 20474:
                        MercuryPOSApp.appPOSSetting.mQTYWithDecimalPoint = intVal == 1;
                        break;
                    case 20478:
                        MercuryPOSApp.appPOSSetting.mPrintTipsHintOnTicket = intVal == 1;
                        break;
                    case 20914:
                        MercuryPOSApp.appPOSSetting.mPrintTipsHintOnCCTicket = intVal == 1;
                        break;
                    case 20479:
                        // Inverted: cash is accepted when the stored value is 0 and refused for 1
                        // or any other value.
                        MercuryPOSApp.appPOSSetting.mAcceptCash = intVal == 0;
                        break;
                    case 20423:
                        MercuryPOSApp.appPOSSetting.mPrintChoiceSetOnTicket = intVal == 1;
                        break;
                    case 30146:
                        // Parsed from StrValue like the other amounts, with 0.00 passed as the
                        // fallback.
                        MercuryPOSApp.appPOSSetting.mCCPrintAbove = MercuryPOSApp.strToDouble(strVal, 0.00);
                        break;
                    case 20703:
                        MercuryPOSApp.appPOSSetting.mCCCloseUntilCaptured = intVal == 1;
                        break;
                    case 20484:
                        MercuryPOSApp.appPOSSetting.mReturnAfterMenuClick = intVal == 1;
                        break;
                    case 20803:
                        MercuryPOSApp.appPOSSetting.mRoundingTopping = intVal == 1;
                        break;
                    case 20447:
                        MercuryPOSApp.appPOSSetting.mTakeoutNeedServed = intVal == 1;
                        break;
                    case 20812:
                        MercuryPOSApp.appPOSSetting.mAlcoholTaxFree = intVal;
                        break;
                    case 30244:
                        MercuryPOSApp.appPOSSetting.mDeliveryTaxRate = MercuryPOSApp.strToDouble(strVal, 0.00);
                        break;
                    case 30197:
                        MercuryPOSApp.appPOSSetting.mForceLockSomething = intVal == 1;
                        break;
                    case 30172:
                        MercuryPOSApp.appPOSSetting.mPrintPrePaymentNeedManagerIfPrice0 = intVal == 1;
                        break;
                    case 20512:
                        MercuryPOSApp.appPOSSetting.mArangmentMix = intVal == 1;
                        break;
                    case 20513:
                        MercuryPOSApp.appPOSSetting.mMenuMixDinein = intVal;
                        break;
                    case 20514:
                        MercuryPOSApp.appPOSSetting.mMenuMixtBar = intVal;
                        break;
                    case 20515:
                        MercuryPOSApp.appPOSSetting.mMenuMixTakeout = intVal;
                        break;
                    case 20516:
                        MercuryPOSApp.appPOSSetting.mMenuMixDelivery = intVal;
                        break;
                    case 20517:
                        MercuryPOSApp.appPOSSetting.mMenuMixQSR = intVal;
                        break;
                    case 30148:
                        MercuryPOSApp.appPOSSetting.mEarnPointForAmount = intVal == 1;
                        // The rate is parsed from StrValue only when the flag is 1. A disabled
                        // setting therefore always yields a rate of 0, even if text is stored.
                        if (MercuryPOSApp.appPOSSetting.mEarnPointForAmount)
                            MercuryPOSApp.appPOSSetting.mEarnPointForAmountRate =
                                    MercuryPOSApp.strToDouble(strVal, 0.00);
                        else
                            MercuryPOSApp.appPOSSetting.mEarnPointForAmountRate = 0;
                        break;
                    case 30157:
                        // Modes 0 and 1 set the language id to 0. Any other mode takes the id from
                        // strToInt on StrValue, with 0 passed as the fallback. For example, mode 2
                        // with StrValue "3" stores whatever strToInt returns for "3".
                        MercuryPOSApp.appPOSSetting.mLanguageModeOfTicket = intVal;
                        if (intVal == 0 || intVal == 1)
                            MercuryPOSApp.appPOSSetting.mLanguageIdOfTicket = 0;
                        else {
                            MercuryPOSApp.appPOSSetting.mLanguageIdOfTicket = 0;
                            MercuryPOSApp.appPOSSetting.mLanguageIdOfTicket = MercuryPOSApp.strToInt(strVal, 0);
                        }
                        break;
                    case 30158:
                        // Same mode and id rule as the ticket language, applied to the prepayment
                        // language.
                        MercuryPOSApp.appPOSSetting.mLanguageModeOfPrepayment = intVal;
                        if (intVal == 0 || intVal == 1)
                            MercuryPOSApp.appPOSSetting.mLanguageIdOfPrepayment = 0;
                        else {
                            MercuryPOSApp.appPOSSetting.mLanguageIdOfPrepayment = 0;
                            MercuryPOSApp.appPOSSetting.mLanguageIdOfPrepayment = MercuryPOSApp.strToInt(strVal, 0);
                        }
                        break;
                    case 30159:
                        // Same mode and id rule again, for the receipt language.
                        MercuryPOSApp.appPOSSetting.mLanguageModeOfReceipt = intVal;
                        if (intVal == 0 || intVal == 1)
                            MercuryPOSApp.appPOSSetting.mLanguageIdOfReceipt = 0;
                        else {
                            MercuryPOSApp.appPOSSetting.mLanguageIdOfReceipt = 0;
                            MercuryPOSApp.appPOSSetting.mLanguageIdOfReceipt = MercuryPOSApp.strToInt(strVal, 0);
                        }
                        break;
                    case 39905:
                        // Stored raw here and validated after the loop, once the provider id is
                        // known regardless of row order.
                        MercuryPOSApp.appPOSSetting.mCCEMVInterface = intVal;
                        break;
                    case 39904:
                        MercuryPOSApp.appPOSSetting.mEMVReceiptFrom = intVal;
                        break;
                    case 30311:
                        MercuryPOSApp.appPOSSetting.mMerchantFeeEnabled = intVal == 1;
                        break;
                    case 30312:
                        MercuryPOSApp.appPOSSetting.mMerchantFeeRate = MercuryPOSApp.strToDouble(strVal, 0.00);
                        break;
                    case 30179:
                        MercuryPOSApp.appPOSSetting.mShowChangeDialog = intVal == 1;
                        break;
                }
            }
            datas.close();
            // Set only after every row has been processed and the recordset closed.
            ret = true;
        }
        catch (Exception e)
        {
            // ret stays false, and execution continues to the normalization below.
            CLogMgmt.writeError(2, "CPOSSettingData", new Exception(e.getMessage()));
        }

        // The three steps run in this order because each narrows the next: provider first, then
        // range, then receipt source. Example: provider 8 with stored interface 2 and receipt-from
        // 1 ends as interface 0 and receipt-from 0. Provider 255 with interface 5 also ends as 0
        // and 0, while provider 255 with interface 2 keeps both stored values.
        if (MercuryPOSApp.appPOSSetting.mCCProviderId != CC_PROVIDER_SKEDC) { // EMV
            MercuryPOSApp.appPOSSetting.mCCEMVInterface = 0;
        }
        // Any value outside 0 to 2 becomes 0.
        if (MercuryPOSApp.appPOSSetting.mCCEMVInterface != 0 &&
                MercuryPOSApp.appPOSSetting.mCCEMVInterface != 1 &&
                MercuryPOSApp.appPOSSetting.mCCEMVInterface != 2) {
            MercuryPOSApp.appPOSSetting.mCCEMVInterface = 0;
        }
        // The receipt source is kept only for interface 2; for 0 or 1 it is cleared.
        if (MercuryPOSApp.appPOSSetting.mCCEMVInterface != 2) {
            MercuryPOSApp.appPOSSetting.mEMVReceiptFrom = 0;
        }

        return ret;
    }

    /**
     * The class has no setters, so these getters return values fixed at load time, and an instance
     * only changes through loadFromDB.
     */
    public boolean isPriceAsCreateTime()
    {
        return mPriceAsCreateTime;
    }
    public boolean isTakeoutNeedServed()
    {
        return mTakeoutNeedServed;
    }

    public int getDBVer() {
        return mDBVer;
    }
    public int getCCProviderId()
    {
        return mCCProviderId;
    }
    /**
     * Always 0, 1 or 2, and 0 unless the provider is CC_PROVIDER_SKEDC.
     */
    public int getCCEMVInterface() {
        return mCCEMVInterface;
    }
    /**
     * Nonzero only when getCCEMVInterface returns 2.
     */
    public int getEMVReceiptFrom() { return mEMVReceiptFrom; }
    public int getGCProviderId()
    {
        return mGCProviderId;
    }
    public boolean isCCCheckAuthCode() { return mCCCheckAuthCode; }
    /**
     * Raw stored value; the default is 20 when no row exists.
     */
    public int getCCMaxTipRate() { return mCCMaxTipRate; }
    public int getCCMaxTipRight() { return mCCMaxTipRight; }
    /**
     * true means cash is accepted, which is the inverse of the stored integer.
     */
    public boolean isAcceptCash() { return mAcceptCash; }
    public int getPrintTicketBar()
    {
        return mPrintTicketInBar;
    }
    public int getPrintPrepaymentBar()
    {
        return mPrintPrepaymentInBar;
    }
    public int getPrintTicketDinein()
    {
        return mPrintTicketInDinein;
    }
    public int getPrintPrepaymentDinein()
    {
        return mPrintPrepaymentInDinein;
    }
    public int getPrintTicketTakeout()
    {
        return mPrintTicketInTakeout;
    }
    public int getPrintPrepaymentTakeout()
    {
        return mPrintPrepaymentInTakeout;
    }
    public int getPrintTicketDelivery()
    {
        return mPrintTicketInDelivery;
    }
    public int getPrintPrepaymentDelivery()
    {
        return mPrintPrepaymentInDelivery;
    }
    public int getPrintReceipt() {
        return mPrintReceipt;
    }
    public boolean isPrintReceiptAfterCapture() {return mPrintReceiptAfterCapture;}
    public boolean isPrintTicketAfterCapture() {return mPrintTicketAfterCapture;}
    public boolean isRoundingTopping() {return mRoundingTopping;}
    public boolean isReturnAfterMenuClick()
    {
        return mReturnAfterMenuClick;
    }
    public boolean isAutoJumpChoice() { return mAutoJumpChoice; }

    public boolean isArangmentMix()
    {
        return mArangmentMix;
    }
    public int getMenuMixDinein()
    {
        return mMenuMixDinein;
    }
    public int getMenuMixtBar() { return mMenuMixtBar; }
    public int getMenuMixTakeout() { return  mMenuMixTakeout;}
    public int getMenuMixDelivery() { return  mMenuMixDelivery;}
    public int getMenuMixQSR() { return mMenuMixQSR; }

    public boolean isPrintGroupOnTicket()
    {
        return mPrintGroupOnTicket;
    }
    public boolean isPrintBarCodeOnTicket() { return mPrintBarCodeOnTicket; }
    public boolean isPrintChoiceSetOnTicket() { return mPrintChoiceSetOnTicket; }
    public boolean isPrintTipsHintOnTicket() {
        return mPrintTipsHintOnTicket;
    }
    public boolean isPrintTipsHintOnCCTicket() {
        return mPrintTipsHintOnCCTicket;
    }
    public boolean isPrintCashierOutTicket() { return mPrintCashierOutTicket; }
    public boolean isDontPrintGCTicket() { return mDontPrintGCTicket; }
    public boolean isTakeoutNeedCustomer() { return mTakeoutNeedCustomer; }
    public double getCCPrintAbove() { return  mCCPrintAbove; }
    public int getAlcoholTaxFree() { return mAlcoholTaxFree; }
    public boolean isCCAllowPartial() { return mCCAllowPartial; }
    public boolean isCCCloseUntilCaptured() { return mCCCloseUntilCaptured; }
    public boolean isEarnPointForAmount() { return mEarnPointForAmount; }
    /**
     * 0 whenever isEarnPointForAmount is false.
     */
    public double getEarnPointForAmountRate() { return  mEarnPointForAmountRate; }
    public boolean isPrintPrePaymentNeedManagerIfPrice0() { return mPrintPrePaymentNeedManagerIfPrice0; }

    public boolean isShowChangeDialog(){return mShowChangeDialog;}
    public boolean isForceLockSomething() { return mForceLockSomething; }
    public double getDeliveryTaxRate() { return mDeliveryTaxRate; }
    public double getDefDeliveryFee() {return mDefDeliveryFee;}
    public double getDefDeliveryCost() {return mDefDeliveryCost;}

    public boolean isModifiableDepartedOrder() { return mModifiableDepartedOrder; }
    public boolean isModifiableSettledOrder() { return mModifiableSettledOrder; }
    /**
     * Raw mode value. Only modes 0 and 1 are singled out in this class, as the ones that clear the
     * matching language id.
     */
    public int getLanguageModeOfTicket() { return mLanguageModeOfTicket; }
    public int getLanguageModeOfPrepayment() { return mLanguageModeOfPrepayment; }
    public int getLanguageModeOfReceipt() { return mLanguageModeOfReceipt; }
    /**
     * These ids are 0 whenever the matching language mode is 0 or 1.
     */
    public int getLanguageIdOfTicket() { return mLanguageIdOfTicket; }
    public int getLanguageIdOfPrepayment() { return mLanguageIdOfPrepayment; }
    public int getLanguageIdOfReceipt() { return mLanguageIdOfReceipt; }
    public boolean getQTYWithDecimalPoint()
    {
        return mQTYWithDecimalPoint;
    }
    public boolean getMerchantFeeEnabled()
    {
        return mMerchantFeeEnabled;
    }
    public double getMerchantFeeRate()
    {
        return mMerchantFeeRate;
    }
}
