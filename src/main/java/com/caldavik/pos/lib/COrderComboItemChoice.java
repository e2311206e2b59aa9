/*
 * One choice line of a combo item: the choice, its choice set, an optional exchanged-to choice,
 * quantity, price and voided flag, stored in posOrderItemComboChoices. loadFromDB builds it from a
 * joined row that carries the display names. saveToDB inserts or updates that row and reads back
 * the new Id. reprice derives the price from the parent combo's choice-set parameters and casts
 * the parent to COrderComboItem and the grandparent to COrderItemData.
 */
package com.caldavik.pos.lib;

public class COrderComboItemChoice extends CBaseOrder
{
	protected CChoiceSetData 						mChoiceSet	= null;
	protected CChoiceData							mChoice		= null;
	protected CChoiceData							mChoiceExchanged	= null;
	protected float									mNumber		= 0;
	protected double								mPrice		= 0;
	protected boolean								mVoided		= false;
	protected String								mToName		= "";
	protected int									mToNameRId	= 0;
	
	public COrderComboItemChoice(CBaseOrder parent)
	{
		super(parent);
	}
	
	@Override
	protected void setDBTableId()
	{
		mDBTableId	= 0;
	}
	
	/**
	 * Display names come from the joined CName and ToName columns rather than the choice objects.
	 * The finally block marks the line as saved even after a failed read.
	 */
	public static CBaseOrder loadFromDB(SKDBCtrl dbCtrl, SKRecordset datas, CBaseOrder parent)
	{
		COrderComboItemChoice dataSel = new COrderComboItemChoice(parent);
		dataSel.mLoading = true;
		
		try {
			dataSel.mId 			= datas.getInt("Id");
			dataSel.mChoice 		= (CChoiceData)MercuryPOSApp.findDataById(MercuryPOSApp.appChoices, datas.getInt("CId"));
			dataSel.mChoiceSet		= (CChoiceSetData)MercuryPOSApp.findDataById(MercuryPOSApp.appChoiceSets, datas.getInt("SetId"));
			dataSel.mPrice			= datas.getDouble("Price");
			dataSel.mNumber			= datas.getFloat("Number");
			
			int toCId		= datas.getInt("ToCId");
			dataSel.mChoiceExchanged	= (CChoiceData)MercuryPOSApp.findDataById(MercuryPOSApp.appChoices, toCId);
			dataSel.mVoided			= datas.getInt("Voided") == 1;
			
			dataSel.mName			= datas.getString("CName");
			dataSel.mNameRId		= datas.getInt("CNameRId");
			
			dataSel.mToName			= datas.getString("ToName");
			dataSel.mToNameRId		= datas.getInt("ToNameRId");
		} catch (Exception e) {
			CLogMgmt.writeError(2, "COrderComboItemChoice", new Exception(e.getMessage()));
			return dataSel;
		}
		finally{
			dataSel.mChanged = false;
			dataSel.mIsNew = false;
			dataSel.mLoading = false;
		}
		return dataSel;
	}
	
	@Override
	public boolean saveToDB(SKDBCtrl dbCtrl)
	{
		// Nothing is written when unchanged, or when new but already voided, because no row exists
		// for it.
		if ((!mIsNew && !mChanged) || (mIsNew && mVoided))
			return true;
		
		boolean ret = false;
		SKRecordset datas = null;
		try
		{
			datas = dbCtrl.openEditable(String.format("select * from posOrderItemComboChoices where Id = %d", mId));
			boolean exist = datas.next();
			
			if (!exist)
			{
				datas.moveToInsertRow();
				// ComboId is set only on insert, so an existing row keeps its combo.
				datas.updateInt("ComboId", mParent.mId);
			}
			datas.updateDouble("Price", mPrice);
			datas.updateDouble("Number", mNumber);
			datas.updateInt("Voided", mVoided ? 1 : 0);
			// A null choice, set or exchanged choice is stored as 0.
			datas.updateInt("CId", mChoice == null ? 0 : mChoice.mId);
			datas.updateInt("SetId", mChoiceSet == null ? 0 : mChoiceSet.mId);
			datas.updateInt("ToCId", mChoiceExchanged == null ? 0 : mChoiceExchanged.mId);
			
			if (exist)
				datas.updateRow("posOrderItemComboChoices", String.format("Id = %d", mId));
			else
				datas.insertRow("posOrderItemComboChoices");			
			
			// The Id of the new row is read back into mId, so later saves update this row instead
			// of inserting again.
			if (MercuryPOSApp.IS_DEMO)
				mId				= MercuryPOSApp.getMaxAutoIncrement(dbCtrl, "posOrderItemComboChoices");
			else
				if (datas.last())
					mId				= datas.getInt("Id");
			
			mIsNew			= false;
			mChanged		= false;
			
			ret	= true;
		}
		catch (Exception e)
		{
			CLogMgmt.writeError(2, getClass().getSimpleName(), new Exception(e.getMessage()));
		}
		finally
		{
			// A failure on close is logged separately and does not change ret.
			if (datas != null)
			{
				try
				{
					datas.close();
				}
				catch (Exception e)
				{
					CLogMgmt.writeError(2, getClass().getSimpleName(), new Exception(e.getMessage()));
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Returns false when the set or choice is missing or the line is voided. A line that is not
	 * new, or a custom choice, keeps its price, yet the method still returns true.
	 */
	public boolean reprice()
	{
		boolean changed = true;
		
		if (mChoiceSet == null || mChoice == null || mVoided)
			return false;

		if (!mIsNew || mChoice.isCustom())
			return changed;
		
		COrderComboItem orderItem = (COrderComboItem)mParent;
		COrderItemData item = (COrderItemData)orderItem.mParent;
		
		
		double old = mPrice;
		
		int location	= item.getOrderLocation();

		CMenuChoiceSet.CParam param = orderItem.getMenu().ChoiceParams(mChoiceSet.getId(), location);
		
		// CHARGE_PRICE: price of the choice, CHARGE_AMOUNT: fixed charge, CHARGE_PERCENT: percent of
		// the combo item price
		switch (param.ChargeType)
		{
		case CMenuChoiceSet.CHARGE_PRICE:
			mPrice			= mChoice.getPrice(location, item.mCreateTime, orderItem.getPrice());
			break;
		case CMenuChoiceSet.CHARGE_AMOUNT:
			mPrice			= param.Charge;
			break;
		case CMenuChoiceSet.CHARGE_PERCENT:
			// Worked example: combo price 20.00 and Charge 15 give 20.00 × 15 / 100 = 3.00. Any
			// other ChargeType leaves mPrice as it was, so changed is false.
			mPrice			= MercuryPOSApp.divide(MercuryPOSApp.multiply(orderItem.getPrice(), param.Charge), 100.0);
			break;
		}
		
		changed = old != mPrice;
		
		if (changed)
			setChanged(true);
		
		return changed;
	}
	
	@Override
	public String getName()
	{
		// Without an exchanged-name resource id, the base name is used. Otherwise the localized
		// exchanged name, or mToName if that text is empty, is joined to this name as
		// "name-->exchanged".
		if (mToNameRId == 0)
			return super.getName();
		
		String name =  MercuryPOSApp.appLanguageCtrl.getCustomizedText(mToNameRId, mToName);
		if (name.length() == 0)
			name = mToName;
		
		return String.format("%s-->%s", mName, name);
	}
	
	public CChoiceSetData getChoiceSet()
	{
		return mChoiceSet;
	}
	
	public void setChoiceSet(CChoiceSetData choiceSet)
	{
		mChoiceSet = choiceSet;
		setChanged(true);
	}
	
	public CChoiceData getChoice()
	{
		return mChoice;
	}
	
	public void setChoice(CChoiceData choice)
	{
		mChoice = choice;
		if (choice != null)
		{
			mName	= choice.getName();
			mNameRId	= choice.mNameRId;
		}

		setChanged(true);
	}
	
	public CChoiceData getChoiceExchanged()
	{
		return mChoiceExchanged;
	}
	
	/**
	 * Passing null clears the reference but keeps mToName and mToNameRId as they were.
	 */
	public void setChoiceExchanged(CChoiceData choiceExchanged)
	{
		mChoiceExchanged = choiceExchanged;
		if (choiceExchanged != null)
		{
			mToName			= choiceExchanged.getName();
			mToNameRId		= choiceExchanged.mNameRId;
		}
			
			
		setChanged(true);
	}
	
	public float getNumber()
	{
		return mNumber;
	}
	
	public void setNumber(float number)
	{
		mNumber = number;
		setChanged(true);
	}
	
	public double getPrice()
	{
		return mPrice;
	}
	
	public void setCustomPrice(double price)
	{
		mPrice = price;
		setChanged(true);
	}
	
	/**
	 * Any call zeroes the price, setVoided(false) included.
	 */
	public void setVoided(boolean voided)
	{
		mVoided = voided;
		mPrice	= 0;
		setChanged(true);
	}
	
	public boolean isVoided()
	{
		return mVoided;
	}
}
