/*
 * Models the pizza part of an order item: a size, a list of crusts and a list of portions, where
 * each portion holds toppings and choices. The static loadFromDB reads the size from the given row
 * and then queries the crusts and portions, and each portion in turn queries its choices and
 * toppings. Saving runs top-down: the attribute row, then the crusts, then the portions, with each
 * portion writing its own row before its choices and toppings, and stopping at the first failure.
 * addPortion and copyPortions price new entries from the pizza size and, when topping rounding is
 * on, reprice equal toppings across portions through CPortionSet. Voiding only sets flags that are
 * saved as a nonzero state, and getAmount counts only entries that are not voided.
 */
package com.caldavik.pos.lib;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Pizza Order Item Data.
 *
 * <p>Holds the pizza size, the crusts and the portions of an order item.
 */

public class COrderItemPizza extends CBaseOrder
{
    /**
     * Pizza size used for all crust, topping, choice and menu prices. addCrust, addPortion,
     * copyPortions and saveToDB call methods on it, so it must be set before they run;
     * getMenuPrice returns 0 while it is null.
     */
    private CPizzaSizeData mSize = null;

    /**
     * Holds only COrderPizzaCrust entries, which the methods cast back. Voided crusts stay in the
     * list, so counts and sums filter on the voided flag.
     */
    private List<CBaseOrder> mCrusts = new ArrayList<CBaseOrder>();

    /**
     * Holds only COrderPizzaPortion entries. As with crusts, voided portions are kept and must be
     * filtered by the readers.
     */
    private List<CBaseOrder> mPortions = new ArrayList<CBaseOrder>();

    /**
     * One portion of the pizza with its toppings and choices.
     */
    public class COrderPizzaPortion extends CBaseOrder
    {
        /**
         * Portion size, looked up in appPizzaPortions. This is separate from the pizza size: its
         * calc param scales entry amounts, and recalculateTopping treats size id 1 as a
         * whole-pizza portion.
         */
        private CPizzaSizeData mSize;

        /**
         * Saved as State 1 when set and 0 otherwise; load treats any nonzero State as voided.
         */
        private boolean mVoided;

        /**
         * Rows of POSOrderItemPizzaToppings with SetId 0.
         */
        private List<CBaseOrder> mToppings = new ArrayList<CBaseOrder>();

        /**
         * Rows of the same table with SetId above 0, so the two lists are split only by that
         * column.
         */
        private List<CBaseOrder> mChoices = new ArrayList<CBaseOrder>();

        /**
         * The parent is the owning pizza; its mId is written as ParentId when the portion row is
         * first inserted.
         */
        public COrderPizzaPortion(final CBaseOrder parent)
        {
            super(parent);
        }

        @Override
        protected void setDBTableId()
        {
            mDBTableId = 73;
        }

        private void loadChoices(final SKDBCtrl dbCtrl)
        {
            // Cleared first so that a reload replaces the list instead of appending to it.
            mChoices.clear();
            try
            {
                // Only rows with State 0 are read, so choices voided in the database are not
                // loaded. Did links each row to this portion's id, which must already be set.
                String sql = String.format(
                        "select * from POSOrderItemPizzaToppings where SetId > 0 and State = 0 and Did = %d order by Id",
                        mId);
                SKRecordset datas = dbCtrl.openQuest(sql);
                while (datas.next())
                {
                    // Each row becomes a choice whose parent is this portion; its saveToDB later
                    // writes this portion's mId as Did.
                    COrderPizzaPortionChoice choice = new COrderPizzaPortionChoice(this);
                    choice.loadFromDB(dbCtrl, datas);
                    mChoices.add(choice);
                }
                datas.close();
            }
            catch (Exception e)
            {
                // The error is logged and not rethrown, so the list keeps whatever rows were read
                // before the failure.
                CLogMgmt.writeError(2, this.getClass().getSimpleName(), new Exception(e.getMessage()));
            }
        }

        /**
         * Mirrors loadChoices but selects SetId = 0, which marks a topping.
         */
        private void loadToppings(final SKDBCtrl dbCtrl)
        {
            mToppings.clear();
            try
            {
                String sql = String.format(
                        "select * from POSOrderItemPizzaToppings where SetId = 0 and State = 0 and Did = %d order by Id",
                        mId);
                SKRecordset datas = dbCtrl.openQuest(sql);
                while (datas.next())
                {
                    COrderPizzaPortionTopping topping = new COrderPizzaPortionTopping(this);
                    topping.loadFromDB(dbCtrl, datas);
                    mToppings.add(topping);
                }
                datas.close();
            }
            catch (Exception e)
            {
                CLogMgmt.writeError(2, this.getClass().getSimpleName(), new Exception(e.getMessage()));
            }
        }

        /**
         * Reads one POSOrderItemPizzaDevision row and then loads its children with two more
         * queries. On any exception it returns false and leaves mIsNew and mChanged unchanged;
         * mLoading is always reset in the finally block.
         */
        public boolean loadFromDB(final SKDBCtrl dbCtrl, final SKRecordset datas)
        {
            boolean succ = false;
            mLoading = true;
            try
            {
                mId = datas.getInt("DId");

                int sizeId = datas.getInt("SId");
                // The size comes from appPizzaPortions, not appPizzaSizes as the pizza's own size
                // does.
                mSize = (CPizzaSizeData) MercuryPOSApp.findDataById(MercuryPOSApp.appPizzaPortions, sizeId);

                mVoided = (datas.getInt("State") != 0);

                // Children are loaded after mId is read, because both queries filter on it.
                loadChoices(dbCtrl);

                loadToppings(dbCtrl);

                succ = true;

                mIsNew = false;
                mChanged = false;
            }
            catch (Exception e)
            {
                CLogMgmt.writeError(2, this.getClass().getSimpleName(), new Exception(e.getMessage()));
            }
            finally
            {
                mLoading = false;
            }
            return succ;
        }

        /**
         * Saves the choices in list order and stops at the first one that fails. Rows saved before
         * the failure stay written. An empty list returns true.
         */
        private boolean saveChoices(final SKDBCtrl dbCtrl)
        {
            boolean succ = true;
            if (mChoices.size() != 0)
            {
                Iterator<CBaseOrder> iter = mChoices.iterator();
                while (iter.hasNext())
                {
                    COrderPizzaPortionChoice choice = (COrderPizzaPortionChoice) iter.next();
                    succ = choice.saveToDB(dbCtrl);
                    if (!succ)
                    {
                        break;
                    }
                }
            }
            return succ;
        }

        /**
         * Same pattern as saveChoices, applied to the toppings.
         */
        private boolean saveToppings(final SKDBCtrl dbCtrl)
        {
            boolean succ = true;
            if (mToppings.size() != 0)
            {
                Iterator<CBaseOrder> iter = mToppings.iterator();
                while (iter.hasNext())
                {
                    COrderPizzaPortionTopping topping = (COrderPizzaPortionTopping) iter.next();
                    succ = topping.saveToDB(dbCtrl);
                    if (!succ)
                    {
                        break;
                    }
                }
            }
            return succ;
        }

        @Override
        public boolean saveToDB(final SKDBCtrl dbCtrl)
        {
            // a new portion that is already voided is not stored
            boolean succ = true;
            // Skipped only when the portion is both new and voided, in which case it returns true.
            // For example, an existing portion that has been voided still gets a write that sets
            // State to 1.
            if (!mIsNew || !mVoided)
            {
                succ = false;
                SKRecordset datas = null;
                try
                {
                    // The editable query decides between insert and update. An existing row is
                    // found by DId.
                    String sql = String.format("select * from POSOrderItemPizzaDevision where DId = %d", mId);
                    datas = dbCtrl.openEditable(sql);
                    boolean exist = datas.next();
                    if (!exist)
                    {
                        datas.moveToInsertRow();

                        // DId and ParentId are written only on insert, so an existing row keeps
                        // its ParentId.
                        datas.updateInt("DId", mId);

                        datas.updateInt("ParentId", mParent.mId);
                    }

                    // SId and State are written in both the insert and the update case.
                    datas.updateInt("SId", mSize.mId);

                    datas.updateInt("State", mVoided ? 1 : 0);

                    if (exist)
                    {
                        datas.updateRow("POSOrderItemPizzaDevision", String.format("DId = %d", mId));
                    }
                    else
                    {
                        datas.insertRow("POSOrderItemPizzaDevision");
                    }

                    datas.close();

                    // The children are written after the portion row is closed. Because of the
                    // short-circuit, toppings are not saved if any choice fails.
                    succ = saveChoices(dbCtrl) && saveToppings(dbCtrl);

                    // On failure the flags stay set, so a later save writes everything again.
                    if (succ)
                    {
                        mIsNew = false;
                        mChanged = false;
                    }
                }
                catch (Exception e)
                {
                    CLogMgmt.writeError(2, this.getClass().getSimpleName(), new Exception(e.getMessage()));
                    // On the error path the recordset is closed here.
                    SKRecordset.closeQuietly(datas);
                }
            }
            return succ;
        }

        /**
         * Builds a new choice and appends it without checking for duplicates. The amount is number
         * × price × portion size calc param; for example, 2 × 1.50 × 0.5 gives 1.50. This uses the
         * portion's mSize, so it must be set first. The portion's own changed flag is not touched;
         * the pizza-level callers set it.
         */
        public void addChoice(final CChoiceSetData choiceSet, final CChoiceData choice, float number, double price)
        {
            COrderPizzaPortionChoice data = new COrderPizzaPortionChoice(this);
            data.assignId();
            data.mChoice = choice;
            data.mChoiceSet = choiceSet;
            data.mNumber = number;
            data.mPrice = price;
            // The price passed in is already priced for the pizza size. Only the calc param here
            // comes from the portion size.
            data.mAmount = MercuryPOSApp.multiply(MercuryPOSApp.multiply(number, price), mSize.getCalcParam());
            mChoices.add(data);
        }

        /**
         * Same as addChoice, except no choice set is stored, so the entry is saved with SetId 0
         * and loads back as a topping.
         */
        public void addTopping(final CChoiceData topping, float number, double price)
        {
            COrderPizzaPortionTopping data = new COrderPizzaPortionTopping(this);
            data.assignId();
            data.mChoice = topping;
            data.mNumber = number;
            data.mPrice = price;
            data.mAmount = MercuryPOSApp.multiply(MercuryPOSApp.multiply(number, price), mSize.getCalcParam());
            mToppings.add(data);
        }

        /**
         * Returns the live list, including voided entries.
         */
        public List<CBaseOrder> getChoices()
        {
            return mChoices;
        }

        /**
         * @return number of choices that are not voided
         */
        public int getChoiceCount()
        {
            int ret = 0;
            Iterator<CBaseOrder> choices = mChoices.iterator();
            while (choices.hasNext())
            {
                // The cast holds because only COrderPizzaPortionChoice entries are added to
                // mChoices.
                COrderPizzaPortionChoice choice = (COrderPizzaPortionChoice) choices.next();
                if (!choice.mVoided)
                {
                    ret++;
                }
            }
            return ret;
        }

        /**
         * Returns the live list, including voided entries.
         */
        public List<CBaseOrder> getToppings()
        {
            return mToppings;
        }

        /**
         * @return number of toppings that are not voided
         */
        public int getToppingCount()
        {
            int ret = 0;
            Iterator<CBaseOrder> toppings = mToppings.iterator();
            while (toppings.hasNext())
            {
                COrderPizzaPortionTopping topping = (COrderPizzaPortionTopping) toppings.next();
                if (!topping.mVoided)
                {
                    ret++;
                }
            }
            return ret;
        }

        public CPizzaSizeData getSize()
        {
            return mSize;
        }

        public boolean isVoided()
        {
            return mVoided;
        }

        /**
         * Voids the portion together with all its choices and toppings.
         */
        public void Void()
        {
            // Only flags are set here; nothing is written until saveToDB. There, rows that already
            // exist get State 1 and entries that are still new are skipped. The pizza's clear() is
            // what marks the pizza as changed.
            mVoided = true;

            {
                Iterator<CBaseOrder> choices = mChoices.iterator();
                while (choices.hasNext())
                {
                    COrderPizzaPortionChoice choice = (COrderPizzaPortionChoice) choices.next();
                    choice.mVoided = true;
                }
            }

            {
                Iterator<CBaseOrder> toppings = mToppings.iterator();
                while (toppings.hasNext())
                {
                    COrderPizzaPortionTopping topping = (COrderPizzaPortionTopping) toppings.next();
                    topping.mVoided = true;
                }
            }
        }
    }

    /**
     * Common data of a topping or choice on a portion.
     */
    abstract public class COrderPizzaPortionData extends CBaseOrder
    {
        /**
         * Null means the entry is a topping; it is saved as SetId 0.
         */
        protected CChoiceSetData mChoiceSet = null;

        protected CChoiceData mChoice = null;

        /**
         * Float count. CPortionSetItem adds it into an int, which truncates it after each
         * addition.
         */
        protected float mNumber = 0;

        protected double mPrice = 0;

        protected boolean mVoided = false;

        /**
         * Starts as number × price × calc param from addChoice or addTopping.
         * CPortionSetItem.reprice may overwrite it, and load reads the stored value rather than
         * recomputing it.
         */
        protected double mAmount = 0;

        public COrderPizzaPortionData(final CBaseOrder parent)
        {
            super(parent);
        }

        @Override
        protected void setDBTableId()
        {
            mDBTableId = 74;
        }

        /**
         * Each subclass chooses which application list the stored CId is resolved against.
         */
        abstract protected CChoiceData findChoiceFromId(final int choiceId);

        /**
         * Reads one POSOrderItemPizzaToppings row. The parent is set by the caller, so only the
         * row's own columns are read here.
         */
        public boolean loadFromDB(final SKDBCtrl dbCtrl, final SKRecordset datas)
        {
            boolean succ = false;
            mLoading = true;
            try
            {
                mId = datas.getInt("Id");

                int choiceId = datas.getInt("CId");
                // Resolved through the subclass: appPizzaToppings for toppings and appChoices for
                // choices.
                mChoice = findChoiceFromId(choiceId);

                int setId = datas.getInt("SetId");
                if (setId == 0)
                {
                    // 0 means a topping without choice set
                    mChoiceSet = null;
                }
                else
                {
                    mChoiceSet = (CChoiceSetData) MercuryPOSApp.findDataById(MercuryPOSApp.appChoiceSets, setId);
                }

                mPrice = datas.getDouble("Price");

                mNumber = datas.getFloat("Number");

                // The stored amount is kept as is, so a rounding reprice survives a reload.
                mAmount = datas.getDouble("Amount");

                mVoided = (datas.getInt("State") != 0);

                succ = true;

                mIsNew = false;
                mChanged = false;
            }
            catch (Exception e)
            {
                CLogMgmt.writeError(2, this.getClass().getSimpleName(), new Exception(e.getMessage()));
            }
            finally
            {
                mLoading = false;
            }
            return succ;
        }

        /**
         * Upserts the row by Id under the same skip rule as the portion. Unlike the portion, DId
         * is rewritten on every save.
         */
        @Override
        public boolean saveToDB(final SKDBCtrl dbCtrl)
        {
            // a new item that is already voided is not stored
            boolean succ = true;
            if (!mIsNew || !mVoided)
            {
                succ = false;
                SKRecordset datas = null;
                try
                {
                    String sql = String.format("select * from POSOrderItemPizzaToppings where Id = %d", mId);
                    datas = dbCtrl.openEditable(sql);
                    boolean exist = datas.next();
                    if (!exist)
                    {
                        datas.moveToInsertRow();

                        // Id is written only on insert; an update locates the row by this same Id.
                        datas.updateInt("Id", mId);
                    }

                    datas.updateInt("DId", mParent.mId);

                    // mChoice must be set, since its id is always written.
                    datas.updateInt("CId", mChoice.mId);

                    // A null choice set is written as 0, matching what loadFromDB turns back into
                    // null.
                    datas.updateInt("SetId", (mChoiceSet == null) ? 0 : mChoiceSet.mId);

                    datas.updateDouble("Price", mPrice);

                    datas.updateFloat("Number", mNumber);

                    datas.updateDouble("Amount", mAmount);

                    datas.updateInt("State", mVoided ? 1 : 0);

                    if (exist)
                    {
                        datas.updateRow("POSOrderItemPizzaToppings", String.format("Id = %d", mId));
                    }
                    else
                    {
                        datas.insertRow("POSOrderItemPizzaToppings");
                    }

                    datas.close();

                    // The flags are cleared only after the row has been written and closed.
                    succ = true;
                    mIsNew = false;
                    mChanged = false;
                }
                catch (Exception e)
                {
                    CLogMgmt.writeError(2, this.getClass().getSimpleName(), new Exception(e.getMessage()));
                    SKRecordset.closeQuietly(datas);
                }
            }
            return succ;
        }

        public double getAmount()
        {
            return mAmount;
        }

        public CChoiceData getChoice()
        {
            return mChoice;
        }

        public CChoiceSetData getChoiceSet()
        {
            return mChoiceSet;
        }

        public float getNumber()
        {
            return mNumber;
        }

        public double getPrice()
        {
            return mPrice;
        }

        public boolean isVoid()
        {
            return mVoided;
        }
    }

    /**
     * Topping on a portion.
     */
    public class COrderPizzaPortionTopping extends COrderPizzaPortionData
    {
        /**
         * Only adds the lookup used when loading the choice id.
         */
        public COrderPizzaPortionTopping(final CBaseOrder parent)
        {
            super(parent);
        }

        @Override
        protected CChoiceData findChoiceFromId(final int choiceId)
        {
            return (CChoiceData) MercuryPOSApp.findDataById(MercuryPOSApp.appPizzaToppings, choiceId);
        }
    }

    /**
     * Choice on a portion.
     */
    public class COrderPizzaPortionChoice extends COrderPizzaPortionTopping
    {
        /**
         * Extends the topping class, so casts to COrderPizzaPortionTopping hold for choices too.
         * recalculateTopping relies on this when it passes choices to CPortionSet.addTopping.
         */
        public COrderPizzaPortionChoice(final CBaseOrder parent)
        {
            super(parent);
        }

        @Override
        protected CChoiceData findChoiceFromId(final int choiceId)
        {
            return (CChoiceData) MercuryPOSApp.findDataById(MercuryPOSApp.appChoices, choiceId);
        }
    }

    /**
     * Groups the toppings of all portions to reprice them when topping rounding is on.
     */
    private class CPortionSet
    {
        /**
         * One entry per distinct choice id across all portions. Entries are matched by mChoice.mId
         * only, so a topping and a choice with the same id share one entry.
         */
        private List<CPortionSetItem> mToppings = new ArrayList<CPortionSetItem>();

        /**
         * Taken from the first portion that qualifies in recalculateTopping, and applied to every
         * entry.
         */
        private float mCalcParam;

        /**
         * Number of portions that make up one whole pizza.
         */
        private int mDefineCount;

        /**
         * Maps the size id to mDefineCount: 2 to 3 gives 2, 4 to 6 gives 3, and any other value
         * gives 4. For example, size id 5 gives 3.
         */
        public CPortionSet(final int sizeId, float calcParam)
        {
            mCalcParam = calcParam;

            if ((sizeId >= 2) && (sizeId <= 3))
            {
                mDefineCount = 2;
            }
            else if ((sizeId >= 4) && (sizeId <= 6))
            {
                mDefineCount = 3;
            }
            else
            {
                mDefineCount = 4;
            }
        }

        /**
         * Linear search by choice id; returns null when no entry matches.
         */
        private CPortionSetItem findTopping(int toppingId)
        {
            CPortionSetItem item = null;
            for (int i = 0; i < mToppings.size(); i++)
            {
                if (mToppings.get(i).mItemId == toppingId)
                {
                    item = mToppings.get(i);
                    break;
                }
            }
            return item;
        }

        /**
         * Does nothing when rounding is off. Otherwise it groups the topping under its choice id.
         */
        public void addTopping(COrderPizzaPortionTopping topping)
        {
            if (MercuryPOSApp.appPOSSetting.isRoundingTopping())
            {
                CPortionSetItem item = findTopping(topping.mChoice.mId);
                if (item == null)
                {
                    // The entry's price comes from the first topping seen with that id; the prices
                    // of later items with the same id are ignored.
                    item = new CPortionSetItem(topping);
                    mToppings.add(item);
                }

                item.addItem(topping);
            }
        }

        /**
         * Also does nothing when rounding is off, so no entry has its amounts changed.
         */
        public void reprice()
        {
            if (MercuryPOSApp.appPOSSetting.isRoundingTopping())
            {
                for (int i = 0; i < mToppings.size(); i++)
                {
                    mToppings.get(i).reprice();
                }
            }
        }

        /**
         * All occurrences of one topping over the portions.
         */
        private class CPortionSetItem
        {
            /**
             * Integer sum of the item numbers, built up by addItem.
             */
            private int mCount = 0;

            private int mItemId = 0;

            private double mPrice = 0;

            private List<COrderPizzaPortionData> mItems = new ArrayList<COrderPizzaPortionData>();

            /**
             * The constructor only fixes the id and price. The caller adds the item itself through
             * addItem.
             */
            public CPortionSetItem(COrderPizzaPortionData item)
            {
                mItemId = item.mChoice.mId;
                mPrice = item.mPrice;
            }

            public void addItem(COrderPizzaPortionData item)
            {
                mItems.add(item);

                // The compound assignment narrows the float sum to int; for example, 0 + 1.5
                // stores 1.
                mCount += item.getNumber();
            }

            public void reprice()
            {
                // The guard avoids dividing by zero; with a count of 0 the items keep their
                // amounts.
                if (mCount != 0)
                {
                    // total = (count / define) * price + (count % define) * price * calcParam
                    int integral = mCount/mDefineCount;
                    // Example with mDefineCount 2, mCount 3, price 2.00 and calcParam 0.5:
                    // integral is 1 and residue is 1, so total = 2.00 + 2.00 × 0.5 × 1 = 3.00.
                    int residue = mCount%mDefineCount;
                    double total = MercuryPOSApp
                            .add(MercuryPOSApp.multiply(integral, mPrice),
                                    MercuryPOSApp.multiply(MercuryPOSApp.multiply(mPrice, mCalcParam), residue));

                    // The per-unit price; in the example above it is 3.00 / 3 = 1.00. Any rounding
                    // from divide lands on the last item.
                    double orignalPrice = MercuryPOSApp.divide(total, mCount);
                    double setPrice = total;
                    for (int i = 0; i < mItems.size(); i++)
                    {
                        COrderPizzaPortionData item = mItems.get(i);

                        // the last item gets the remainder so the sum matches the total
                        if (i == (mItems.size() - 1))
                        {
                            // The last item takes what is left, so the amounts add up to the
                            // total. In the example, three items of number 1 get 1.00, 1.00 and
                            // then 3.00 − 2.00 = 1.00.
                            item.mAmount = setPrice;
                        }
                        else
                        {
                            double tpAmount = MercuryPOSApp.multiply(orignalPrice, item.mNumber);
                            setPrice = MercuryPOSApp.subtract(setPrice, tpAmount);
                            item.mAmount = tpAmount;
                        }
                    }
                }
            }
        }
    }

    /**
     * Crust of the pizza.
     */
    public class COrderPizzaCrust extends CBaseOrder
    {
        /**
         * Looked up in appPizzaCrusts on load.
         */
        private CChoiceData mCrust;

        /**
         * Set once from the pizza size when the crust is added, and stored as CrustPrice; it is
         * not recomputed on load.
         */
        private double mPrice;

        private boolean mVoided;

        public COrderPizzaCrust(final CBaseOrder parent)
        {
            super(parent);
        }

        @Override
        protected void setDBTableId()
        {
            mDBTableId = 0;
        }

        /**
         * Reads a POSOrderItemPizzaCrust row: ID, Status, Crust and CrustPrice. Any nonzero Status
         * counts as voided.
         */
        public boolean loadFromDB(final SKDBCtrl dbCtrl, final SKRecordset datas)
        {
            boolean succ = false;
            mLoading = true;
            try
            {
                mId = datas.getInt("ID");

                mVoided = (datas.getInt("Status") != 0);

                int crustId = datas.getInt("Crust");

                mCrust = (CChoiceData) MercuryPOSApp.findDataById(MercuryPOSApp.appPizzaCrusts, crustId);

                mPrice = datas.getDouble("CrustPrice");

                succ = true;

                mIsNew = false;
                mChanged = false;
            }
            catch (Exception e)
            {
                CLogMgmt.writeError(2, this.getClass().getSimpleName(), new Exception(e.getMessage()));
            }
            finally
            {
                mLoading = false;
            }
            return succ;
        }

        @Override
        public boolean saveToDB(final SKDBCtrl dbCtrl)
        {
            // a new crust that is already voided is not stored
            boolean succ = true;
            // Skipped only when the crust is both new and voided, in which case it returns true.
            if (!mIsNew || !mVoided)
            {
                succ = false;
                SKRecordset datas = null;
                try
                {
                    String sql = String.format("select * from POSOrderItemPizzaCrust where Id = %d", mId);
                    datas = dbCtrl.openEditable(sql);
                    boolean exist = datas.next();
                    if (!exist)
                    {
                        // Id is not written on insert. It is read back after the insert: from
                        // the last row, or in demo mode from the table's sequence.
                        datas.moveToInsertRow();

                        // ParentId is written only on insert and comes from the pizza's mId at
                        // that time.
                        datas.updateInt("ParentId", mParent.mId);
                    }

                    datas.updateInt("Crust", mCrust.mId);

                    datas.updateInt("Status", mVoided ? 1 : 0);

                    datas.updateDouble("CrustPrice", mPrice);

                    if (exist)
                    {
                        datas.updateRow("POSOrderItemPizzaCrust", String.format("Id = %d", mId));
                    }
                    else
                    {
                        datas.insertRow("POSOrderItemPizzaCrust");
                    }

                    // This id refresh runs after updates as well as after inserts.
                    if (MercuryPOSApp.IS_DEMO)
                    {
                        mId = MercuryPOSApp.getMaxAutoIncrement(dbCtrl, "POSOrderItemPizzaCrust");
                    }
                    else
                    {
                        // take the generated id
                        if (datas.last())
                        {
                            mId = datas.getInt("ID");
                        }
                    }

                    datas.close();

                    // Reached only if no exception occurred. The flags are cleared even when
                    // datas.last() found no row.
                    succ = true;
                    mIsNew = false;
                    mChanged = false;
                }
                catch (Exception e)
                {
                    CLogMgmt.writeError(2, this.getClass().getSimpleName(), new Exception(e.getMessage()));
                    SKRecordset.closeQuietly(datas);
                }
            }
            return succ;
        }

        public CChoiceData getCrust()
        {
            return mCrust;
        }

        public double getPrice()
        {
            return mPrice;
        }

        public boolean isVoided()
        {
            return mVoided;
        }
    }

    public COrderItemPizza(final CBaseOrder parent)
    {
        super(parent);
        // The pizza takes its parent's id. saveToDB re-reads it before every write.
        mId = parent.getId();
    }

    @Override
    protected void setDBTableId()
    {
        // mId include parentId. So not store itself into database;
        mDBTableId = 0;
    }

    /**
     * Loads only crusts with Status 0, so crusts voided in the database are not loaded.
     */
    private void loadCrusts(final SKDBCtrl dbCtrl)
    {
        mCrusts.clear();
        try
        {
            String sql = String.format("select * from POSOrderItemPizzaCrust where ParentId = %d and Status = 0 order by Id", mId);
            SKRecordset datas = dbCtrl.openQuest(sql);
            while (datas.next())
            {
                COrderPizzaCrust crust = new COrderPizzaCrust(this);
                crust.loadFromDB(dbCtrl, datas);
                mCrusts.add(crust);
            }
            datas.close();
        }
        catch (Exception e)
        {
            CLogMgmt.writeError(2, this.getClass().getSimpleName(), new Exception(e.getMessage()));
        }
    }

    /**
     * Loads only portions with State 0, in DId order.
     */
    private void loadPortions(final SKDBCtrl dbCtrl)
    {
        mPortions.clear();
        try
        {
            String sql = String.format("select * from POSOrderItemPizzaDevision where State = 0 and ParentId = %d order by DId", mId);
            SKRecordset datas = dbCtrl.openQuest(sql);
            while (datas.next())
            {
                COrderPizzaPortion portion = new COrderPizzaPortion(this);
                portion.loadFromDB(dbCtrl, datas);
                mPortions.add(portion);
            }
            datas.close();
        }
        catch (Exception e)
        {
            CLogMgmt.writeError(2, this.getClass().getSimpleName(), new Exception(e.getMessage()));
        }

    }

    /**
     * Builds a new pizza from the given row and the child tables. The object is returned even if
     * loading failed.
     */
    public static CBaseOrder loadFromDB(final SKDBCtrl dbCtrl, final SKRecordset datas, CBaseOrder parent)
    {
        COrderItemPizza data = new COrderItemPizza(parent);
        data.mLoading = true;
        try
        {
            data.mId = parent.mId;

            int sizeId = datas.getInt("Size");
            // The pizza size comes from appPizzaSizes. Crusts and portions are loaded after it and
            // need data.mId, which is set just before.
            data.mSize = (CPizzaSizeData) MercuryPOSApp.findDataById(MercuryPOSApp.appPizzaSizes, sizeId);

            data.loadCrusts(dbCtrl);

            data.loadPortions(dbCtrl);

            data.mIsNew = false;
            data.mChanged = false;
        }
        catch (Exception e)
        {
            CLogMgmt.writeError(2, "COrderSetItemData", new Exception(e.getMessage()));
        }
        finally
        {
            // The finally block clears the flags even after an exception, so a partly loaded pizza
            // is treated as unchanged by saveToDB.
            data.mChanged = false;
            data.mIsNew = false;
            data.mLoading = false;
        }
        return data;
    }

    /**
     * Saves the crusts in order and stops at the first failure; an empty list returns true.
     */
    private boolean saveCrusts(final SKDBCtrl dbCtrl)
    {
        boolean succ = true;
        if (mCrusts.size() != 0)
        {
            Iterator<CBaseOrder> iter = mCrusts.iterator();
            while (iter.hasNext())
            {
                COrderPizzaCrust crust = (COrderPizzaCrust) iter.next();
                succ = crust.saveToDB(dbCtrl);
                if (!succ)
                {
                    break;
                }
            }
        }
        return succ;
    }

    /**
     * Same pattern for the portions; each portion saves its own children.
     */
    private boolean savePortions(final SKDBCtrl dbCtrl)
    {
        boolean succ = true;
        if (mPortions.size() != 0)
        {
            Iterator<CBaseOrder> iter = mPortions.iterator();
            while (iter.hasNext())
            {
                COrderPizzaPortion portion = (COrderPizzaPortion) iter.next();
                succ = portion.saveToDB(dbCtrl);
                if (!succ)
                {
                    break;
                }
            }
        }
        return succ;
    }

    @Override
    public boolean saveToDB(final SKDBCtrl dbCtrl)
    {
        // nothing to store when neither new nor changed
        boolean succ = !mIsNew && !mChanged;
        // Returns true without writing when the pizza is neither new nor changed. Child edits are
        // saved only because the adding and voiding methods call setChanged on the pizza.
        if (!succ)
        {
            // Refreshed from the parent so the attribute row and the ParentId of new children use
            // the parent's current id.
            mId = mParent.getId();
            succ = false;
            SKRecordset datas = null;
            try
            {
                // There is one attribute row per item id, holding the size.
                String sql = String.format("select * from POSOrderItemPizzaAttribute where ItemId = %d", mId);
                datas = dbCtrl.openEditable(sql);

                boolean exist = datas.next();
                if (!exist)
                {
                    datas.moveToInsertRow();

                    datas.updateInt("ItemId", mId);
                }

                datas.updateInt("Size", mSize.mId);

                if (exist)
                {
                    datas.updateRow("POSOrderItemPizzaAttribute", String.format("ItemId = %d", mId));
                }
                else
                {
                    datas.insertRow("POSOrderItemPizzaAttribute");
                }

                datas.close();

                // Crusts are saved before portions, and portions are not saved if a crust fails.
                // Rows already written stay in place.
                succ = saveCrusts(dbCtrl) && savePortions(dbCtrl);

                // On failure the flags stay set, so a later save retries the whole pizza.
                if (succ)
                {
                    mIsNew = false;
                    mChanged = false;
                }
            }
            catch (Exception e)
            {
                CLogMgmt.writeError(2, this.getClass().getSimpleName(), new Exception(e.getMessage()));
                SKRecordset.closeQuietly(datas);
            }
        }
        return succ;
    }

    /**
     * Voids all crusts and portions.
     */
    public void clear()
    {
        int i = 0;

        // Entries are only flagged, not removed. saveToDB then writes State or Status 1 for rows
        // that exist and skips ones that are still new.
        for (i = 0; i < mCrusts.size(); i++)
        {
            COrderPizzaCrust crust = (COrderPizzaCrust) mCrusts.get(i);
            crust.mVoided = true;
        }

        for (i = 0; i < mPortions.size(); i++)
        {
            COrderPizzaPortion portion = (COrderPizzaPortion) mPortions.get(i);
            portion.Void();
        }
        // Marks the pizza changed so that its next saveToDB call runs.
        setChanged(true);
    }

    /**
     * Adds a crust priced by the pizza size.
     *
     * @param crust crust choice
     */
    public void addCrust(final CChoiceData crust)
    {
        // The parent must be a COrderItemData; its location and create time feed the crust price.
        COrderItemData orderItem = (COrderItemData) mParent;
        COrderPizzaCrust item = new COrderPizzaCrust(this);
        item.assignId();
        item.mCrust = crust;
        // The price is fixed now from the pizza size. A later setSize does not change it.
        item.mPrice = mSize.getCrustPrice(crust.mId, orderItem.getOrderLocation(), orderItem.getCreateTime());

        mCrusts.add(item);
        setChanged(true);
    }

    public void addCrusts(final List<CChoiceData> crusts)
    {
        for (int i = 0; i < crusts.size(); i++)
        {
            // Each call appends and sets the changed flag. Duplicate crusts are added again.
            addCrust(crusts.get(i));
        }
    }

    /**
     * Adds the crusts of another pizza that are not voided.
     *
     * @param pizza source pizza
     */
    public void copyCrusts(final COrderItemPizza pizza)
    {
        // Reads the source pizza's live list.
        List<CBaseOrder> crusts = pizza.getCrusts();
        for (int i = 0; i < crusts.size(); i++)
        {
            COrderPizzaCrust crust = (COrderPizzaCrust) crusts.get(i);
            if (!crust.isVoided())
            {
                // Only the crust choice is copied; the price is recomputed from this pizza's size.
                addCrust(crust.getCrust());
            }
        }
    }

    /**
     * Reprices the toppings over all portions when topping rounding is on.
     */
    private void recalculateTopping()
    {
        // a single whole portion needs no rounding
        if (!MercuryPOSApp.appPOSSetting.isRoundingTopping() ||
                mPortions.size() == 0 ||
                (mPortions.size() == 1 && ((COrderPizzaPortion) mPortions.get(0)).mSize.mId == 1))
        {
            // Returns when rounding is off, when there are no portions, or when the only portion
            // has size id 1. For example, two portions of sizes 2 and 3 go on to be repriced.
            return;
        }

        // Created lazily from the first portion that is not voided, has a size id above 1 and
        // holds any entries. That portion's size id and calc param then apply to every portion
        // added.
        CPortionSet portionSet = null;
        for (int i = 0; i < mPortions.size(); i++)
        {
            COrderPizzaPortion portion = (COrderPizzaPortion) mPortions.get(i);
            // Portions of size id 1 never join the set, so their amounts stay as added.
            if (!portion.isVoided() && portion.mSize.getId() > 1
                    && (portion.mToppings.size() > 0 || portion.mChoices.size() > 0))
            {
                if (portionSet == null)
                {
                    portionSet = new CPortionSet(portion.mSize.mId, portion.mSize.getCalcParam());
                }

                for (int j = 0; j < portion.mToppings.size(); j++)
                {
                    COrderPizzaPortionTopping topping = (COrderPizzaPortionTopping) portion.mToppings.get(j);
                    // Voided toppings are left out, so they neither add to the count nor get
                    // repriced.
                    if (!topping.isVoid())
                    {
                        portionSet.addTopping(topping);
                    }
                }

                for (int j = 0; j < portion.mChoices.size(); j++)
                {
                   COrderPizzaPortionChoice choice = (COrderPizzaPortionChoice) portion.mChoices.get(j);
                    if (!choice.isVoid())
                    {
                        // Choices go into the same set as toppings, which the
                        // COrderPizzaPortionChoice inheritance allows.
                        portionSet.addTopping(choice);
                    }
                }
            }
        }

        // divide evenly
        if (portionSet != null)
        {
            portionSet.reprice();
        }
    }

    /**
     * Finds the portion of the given size that is not voided.
     *
     * @param size portion size
     * @return the portion, or null
     */
    private COrderPizzaPortion findPortion(CPizzaSizeData size)
    {
        // Returns the first portion that is not voided and matches the size id, so addPortion
        // merges into it instead of creating a second portion of that size.
        COrderPizzaPortion ret = null;
        for (int i = 0; i < mPortions.size(); i++)
        {
            COrderPizzaPortion portion = (COrderPizzaPortion) mPortions.get(i);
            if (!portion.isVoided() && portion.mSize.getId() == size.getId())
            {
                ret = portion;
                break;
            }
        }
        return ret;
    }

    /**
     * Adds toppings and choices to the portion of the given size.
     *
     * @param menuPrice menu price used for choice prices
     * @param size portion size
     * @param toppings toppings to add
     * @param choices choices to add
     */
    public void addPortion(double menuPrice, final CPizzaSizeData size, final List<CBaseData> toppings, final List<CBaseData> choices)
    {
        // With both lists empty nothing is created and the changed flag is not set.
        if (toppings.size() == 0 && choices.size() == 0)
        {
            return;
        }

        // Reuses the existing portion of this size, or creates one. A new portion gets the given
        // size, which its entries' calc param comes from.
        COrderPizzaPortion item = findPortion(size);
        if (item == null)
        {
            item = new COrderPizzaPortion(this);
            item.assignId();
            item.mSize = size;

            mPortions.add(item);
        }

        COrderItemData orderItem = (COrderItemData) mParent;
        int i = 0;
        for (i = 0; i < toppings.size(); i++)
        {
            // Every element must be a CChoiceDataEx, or the cast throws.
            CChoiceDataEx choiceEx = (CChoiceDataEx)toppings.get(i);
            CChoiceData topping = choiceEx.getChoice();
            // Priced by the pizza size. The portion's calc param is applied afterwards in
            // addTopping; for example, a price of 2.00 with calcParam 0.5 and number 1 gives an
            // amount of 1.00.
            double price = mSize.getToppingPrice(topping.mId, orderItem.getOrderLocation(), orderItem.getCreateTime());

            // the tag holds the selected number, 1 if not set
            item.addTopping(topping, topping.getTag() == null ? 1 : (Integer) topping.getTag(), price);
        }

        for (i = 0; i < choices.size(); i++)
        {
            CChoiceDataEx choiceEx = (CChoiceDataEx)choices.get(i);
            CChoiceData choice = choiceEx.getChoice();
            CChoiceSetData set = choiceEx.getChoiceSet();

            double price;
            // ids from 9000000 on carry their own price
            if ((choice.getId() < CChoiceData.CUSTOM_ID) && (set.getId() != 9000000))
            {
                // Regular choices are priced from the pizza size, which also receives the menu
                // price.
                price = mSize.getChoicePrice(choice.mId, orderItem.getOrderLocation(), orderItem.getCreateTime(), menuPrice);
            }
            else
            {
                // Custom choices keep the price carried by the CChoiceDataEx.
                price = choiceEx.getPrice();
            }

            item.addChoice(set, choice, choice.getTag() == null ? 1 : (Integer) choice.getTag(), price);
        }

        // Rounding runs over all portions after the entries are added, then the pizza is marked
        // changed.
        recalculateTopping();
        setChanged(true);
    }

    /**
     * Copies the portions of another pizza that are not voided, repriced for this pizza.
     *
     * @param menu     menu used for the menu price
     * @param pizza    source pizza
     */
    public void copyPortions(CMenuData menu, final COrderItemPizza pizza)
    {
        List<CBaseOrder> portions = pizza.getPortions();
        // The menu price comes from the source pizza, using its size, its parent's location and
        // its create time.
        double menuPrice = pizza.getMenuPrice(menu.getId());
        for (int i = 0; i < portions.size(); i++)
        {
            COrderPizzaPortion oldItem = (COrderPizzaPortion) portions.get(i);

            if (!oldItem.isVoided())
            {
                // Always creates a new portion, even if this pizza already has one of that size,
                // unlike addPortion.
                COrderPizzaPortion item = new COrderPizzaPortion(this);
                item.assignId();
                item.mSize = oldItem.getSize();

                COrderItemData orderItem = (COrderItemData) mParent;
                List<CBaseOrder> oldTopings = oldItem.getToppings();
                int j = 0;
                for (j = 0; j < oldTopings.size(); j++)
                {
                    COrderPizzaPortionTopping orderTopping = (COrderPizzaPortionTopping) oldTopings.get(j);
                    if (!orderTopping.isVoid())
                    {
                        CChoiceData topping = orderTopping.getChoice();
                        // Priced with this pizza's size. The number comes from the choice data's
                        // tag rather than from the copied entry's number.
                        double price = mSize.getToppingPrice(topping.getId(), orderItem.getOrderLocation(), orderItem.getCreateTime());

                        item.addTopping(topping, topping.getTag() == null ? 1 : (Integer) topping.getTag(), price);
                    }
                }

                List<CBaseOrder> oldChoices = oldItem.getChoices();
                for (j = 0; j < oldChoices.size(); j++)
                {
                    COrderPizzaPortionChoice orderChoice = (COrderPizzaPortionChoice) oldChoices.get(j);

                    if (!orderChoice.isVoid())
                    {
                        CChoiceData Choice = orderChoice.getChoice();
                        // Choices are always priced through getChoicePrice with the source pizza's
                        // menu price.
                        double price = mSize.getChoicePrice(Choice.getId(), orderItem.getOrderLocation(), orderItem.getCreateTime(), menuPrice);

                        item.addChoice(orderChoice.getChoiceSet(), Choice, Choice.getTag() == null ? 1 : (Integer) Choice.getTag(), price);
                    }
                }

                mPortions.add(item);
            }
        }
        // Rounding then runs over the combined portions, and the pizza is marked changed.
        recalculateTopping();
        setChanged(true);
    }

    public void setSize(CPizzaSizeData size)
    {
        // Only the size is replaced. Amounts already on crusts, toppings and choices are not
        // recomputed.
        mSize = size;
        setChanged(true);
    }

    public CPizzaSizeData getSize()
    {
        return mSize;
    }

    public List<CBaseOrder> getCrusts()
    {
        // Returns the live list, including voided crusts.
        return mCrusts;
    }

    /**
     * @return number of crusts that are not voided
     */
    public int getCrustCount()
    {
        int ret = 0;
        Iterator<CBaseOrder> crusts = mCrusts.iterator();
        while (crusts.hasNext())
        {
            COrderPizzaCrust crust = (COrderPizzaCrust) crusts.next();
            if (!crust.mVoided)
            {
                ret += 1;
            }
        }
        return ret;
    }

    public List<CBaseOrder> getPortions()
    {
        // Returns the live list, including voided portions.
        return mPortions;
    }

    /**
     * @return number of portions that are not voided
     */
    public int getPortionCount()
    {
        int ret = 0;
        Iterator<CBaseOrder> portions = mPortions.iterator();
        while (portions.hasNext())
        {
            COrderPizzaPortion portion = (COrderPizzaPortion) portions.next();
            if (!portion.mVoided)
            {
                ret += 1;
            }
        }
        return ret;
    }

    /**
     * @return menu price for the pizza size, 0 without size
     */
    public double getMenuPrice(int menuId)
    {
        double ret = 0;
        if (mSize != null)
        {
            COrderItemData orderItem = (COrderItemData) mParent;

            // The parent must be a COrderItemData; its location and create time select the price.
            ret = mSize.getMenuPrice(menuId, orderItem.getOrderLocation(), orderItem.getCreateTime());
        }
        return ret;
    }

    /**
     * Sum of the crust prices and the amounts of the toppings and choices that are not voided.
     */
    public double getAmount()
    {
        // Example: a crust of 2.00, a topping of 1.50 and a voided choice of 1.00 give 3.50. A
        // voided portion is skipped as a whole, even if its entries are not flagged.
        double amount = 0;
        int i = 0;
        for (i = 0; i < mCrusts.size(); i++)
        {
            COrderPizzaCrust crust = (COrderPizzaCrust) mCrusts.get(i);
            if (!crust.isVoided())
            {
                amount = MercuryPOSApp.add(amount, crust.getPrice());
            }
        }

        for (i = 0; i < mPortions.size(); i++)
        {
            COrderPizzaPortion portion = (COrderPizzaPortion) mPortions.get(i);
            if (!portion.isVoided())
            {
                int j = 0;
                for (j = 0; j < portion.mToppings.size(); j++)
                {
                    COrderPizzaPortionTopping topping = (COrderPizzaPortionTopping) portion.mToppings.get(j);
                    if (!topping.isVoid())
                    {
                        // Uses the stored amount, so rounding reprices made by recalculateTopping
                        // are included.
                        amount = MercuryPOSApp.add(amount, topping.getAmount());
                    }
                }

                for (j = 0; j < portion.mChoices.size(); j++)
                {
                    COrderPizzaPortionChoice choice = (COrderPizzaPortionChoice) portion.mChoices.get(j);
                    if (!choice.isVoid())
                    {
                        amount = MercuryPOSApp.add(amount, choice.getAmount());
                    }
                }
            }
        }
        return amount;
    }

}
