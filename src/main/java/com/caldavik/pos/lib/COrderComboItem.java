/*
 * Represents one combo component inside an order line (its parent): menu, size, quantity, price
 * and choice lines, stored in posOrderItemCombos with its choices in posOrderItemComboChoices.
 * loadFromDB rebuilds it from a row plus its non-voided choice rows. addChoice, voidChoice and
 * reprice change it in memory and mark it changed, and saveToDB writes the choices before the
 * combo row. After reprice, mPrice equals mBasePrice plus the prices of the non-voided choices,
 * and mChoiceSets lists the distinct sets of those choices.
 */
package com.caldavik.pos.lib;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class COrderComboItem extends CBaseOrder
{
	private double									mPrice;
	/**
	 * Price without choices: taken from menu pricing unless the price is manual; on load it is the
	 * stored Price minus the choice prices.
	 */
	private double									mBasePrice;
	private float										mNumber;
	private int										mMask;
	private int										mSize;
	private CMenuData									mMenu;
	private boolean									mVoided;
	private List<CBaseData> 							mChoices	= new ArrayList<CBaseData>();
	private List<CBaseData>							mChoiceSets = new ArrayList<CBaseData>();
	/**
	 * When true, reprice keeps mBasePrice instead of reading the menu price; items from loadFromDB
	 * are always manual, so reloading keeps the stored price.
	 */
	private boolean									mManualPrice;
	
	public COrderComboItem(CBaseOrder parent, CMenuData menu)
	{
		super(parent);

		mMenu	= menu;
	}
	
	@Override
	protected void setDBTableId()
	{
		mDBTableId	= 102;
	}
	
	/**
	 * The cast assumes the parent is a COrderItemData; reprice makes the same assumption.
	 */
	protected COrderItemData getOrderItem()
	{
		return (COrderItemData)mParent;
	}
	
	/**
	 * Picks ifnull or isnull by IS_DEMO for the join defaults. Only rows with Voided = 0 are read,
	 * in Id order, and a missing exchanged choice gives ToName '' and ToNameRId 0. Even after an
	 * exception, the sets are rebuilt from whatever was loaded.
	 */
	private void loadChoiceFromDB(SKDBCtrl dbCtrl)
	{
		mChoiceSets.clear();
		mChoices.clear();
		
		try{
			StringBuilder sql = new StringBuilder();
			sql.append("Select a.*, b.Name as CName, b.NameRId as CNameRId, ");
			sql.append(MercuryPOSApp.IS_DEMO ? "  ifnull" : "  isnull");
			sql.append("(c.Name, '') as ToName, ");
			sql.append(MercuryPOSApp.IS_DEMO ? "  ifnull" : "  isnull");
			sql.append("(c.NameRId, 0) as ToNameRId ");
			sql.append("from posOrderItemComboChoices  a  ");
			sql.append("  left join posChoice b on a.CId = b.CId ");
			sql.append("  left join posChoice c on a.TOCId = c.CId ");
			sql.append("where a.ComboId = %d and a.Voided = 0 order by a.Id");
			
			SKRecordset	datas = dbCtrl.openQuest(String.format(sql.toString(), mId));
			
			try{
				while (datas.next())
				{
					COrderComboItemChoice choice	= (COrderComboItemChoice)COrderComboItemChoice.loadFromDB(dbCtrl, datas, this);
					if (choice != null)
						mChoices.add(choice);
				}
			}
			finally{
				datas.close();
			}
		}
		catch (Exception e)
		{
			CLogMgmt.writeError(2, getClass().getSimpleName(), new Exception(e.getMessage()));
		}
		resetChoiceSets();
	}
	
	/**
	 * The finally block marks the object as not new and unchanged even when reading fails, so a
	 * partly read item is not saved again unless it is later edited.
	 */
	public static CBaseOrder loadFromDB(SKDBCtrl dbCtrl, SKRecordset datas, CBaseOrder parent)
	{
		COrderComboItem dataOItem = new COrderComboItem(parent, null);
		dataOItem.mLoading = true;
		
		try
		{
			dataOItem.mId 			= datas.getInt("ComboId");
			dataOItem.mPrice		= datas.getDouble("Price");
			dataOItem.mNumber		= datas.getFloat("Number");
			dataOItem.mVoided		= datas.getInt("Voided") == 1;
			dataOItem.mSize			= datas.getInt("MenuSize");
			
			int menuId 				= datas.getInt("MenuId");
			
			dataOItem.mMenu			= (CMenuData)MercuryPOSApp.findDataById(MercuryPOSApp.appMenus, menuId);
			dataOItem.mManualPrice	= true;
			
			dataOItem.loadChoiceFromDB(dbCtrl);
			// Worked example: stored Price 12.50 with valid choices of 1.00 and 0.50 gives
			// mBasePrice 11.00.
			dataOItem.mBasePrice	= dataOItem.mPrice;
			for (CBaseData choice : dataOItem.getValidChoices())
				dataOItem.mBasePrice -= ((COrderComboItemChoice)choice).getPrice();
		}
		catch (Exception e)
		{
			CLogMgmt.writeError(2, "COrderComboItem", new Exception(e.getMessage()));
			return dataOItem;
		}
		finally{
			dataOItem.mChanged = false;
			dataOItem.mIsNew = false;
			dataOItem.mLoading = false;
		}
		return dataOItem;
	}
	
	/**
	 * Stops at the first choice that fails to save, so the choices after it are left unsaved.
	 */
	private boolean saveChoiceToDB(SKDBCtrl dbCtrl)
	{
		boolean ret = true;
		
		if (mChoices.size() == 0)
			return ret;
		
		for (Iterator<CBaseData> iter = mChoices.iterator(); iter.hasNext();)
		{
			COrderComboItemChoice choice = (COrderComboItemChoice)iter.next();
			if (!choice.saveToDB(dbCtrl))
			{
				ret = false;
				break;
			}
		}
		return ret;
	}
	
	private boolean saveItemToDB(SKDBCtrl dbCtrl)
	{
		boolean succ = false;
		
		try
		{
			// Updates the existing ComboId row or inserts a new one; ComboId is written only on
			// insert.
			SKRecordset datas = dbCtrl.openEditable(String.format("select * from posOrderItemCombos where ComboId = %d", mId));
			try{
				boolean exist = datas.next();
				if (!exist)
				{
					datas.moveToInsertRow();
					datas.updateInt("ComboId", mId);
				}
				datas.updateInt("MasterId", mParent.mId);
				// mMenu must be non-null here; otherwise the exception is logged and false is
				// returned.
				datas.updateInt("MenuId", mMenu.getId());
				datas.updateInt("MenuSize", mSize);
				datas.updateFloat("Number", mNumber);
				datas.updateDouble("Price", mPrice);
				datas.updateInt("Mask", mMask);
				datas.updateInt("Voided", mVoided ? 1 : 0);
				
				if (exist)
					datas.updateRow("posOrderItemCombos", String.format("ComboId = %d", mId));
				else
					datas.insertRow("posOrderItemCombos");
			}
			finally{
				datas.close();
			}
			
			mIsNew		= false;
			mChanged	= false;
			
			succ = true;
		}
		catch (Exception e)
		{
			CLogMgmt.writeError(2, getClass().getSimpleName(), new Exception(e.getMessage()));
		}
		return succ;
	}
	
	@Override
	public boolean saveToDB(SKDBCtrl dbCtrl)
	{
		// Nothing is written when the item is unchanged, or when it is new but already voided,
		// since such an item never had a row.
		if ((!mIsNew && !mChanged) || (mIsNew && mVoided))
			return true;

		// Short-circuits: the combo row is not written if any choice fails to save.
		return saveChoiceToDB(dbCtrl) && saveItemToDB(dbCtrl);
	}
	
	/**
	 * Only the new choice is repriced; this item's mPrice is not updated until reprice runs.
	 */
	public COrderComboItemChoice addChoice(float number, CChoiceData choice, CChoiceSetData set)
	{
		COrderComboItemChoice result	= new COrderComboItemChoice(this);
		result.assignId();
		result.setChoice(choice);
		result.setChoiceSet(set);
		result.setNumber(number);
		result.reprice();
		mChoices.add(result);
		
		if (mChoiceSets.indexOf(set) < 0)
			mChoiceSets.add(set);
		
		setChanged(true);
		return result;
	}
	
	public boolean voidChoice(int index)
	{
		boolean ret = false;
		
		// An index outside the list returns false.
		if (index >= 0 && index <= mChoices.size() - 1)
		{
			COrderComboItemChoice choice	= (COrderComboItemChoice)mChoices.get(index);
			ret = voidChoice(choice);
		}
		return ret;
	}
	
	/**
	 * The choice stays in mChoices with its voided flag set and its price zeroed, so saveToDB can
	 * still write Voided = 1. mPrice is not recomputed here.
	 */
	public boolean voidChoice(COrderComboItemChoice choice)
	{
		boolean ret = false;

		if (choice != null)
		{
			choice.setVoided(true);
			resetChoiceSets();
			
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Marks every choice voided, each with price 0; mChoiceSets and mPrice are left as they are
	 * until resetChoiceSets and reprice run.
	 */
	public void voidChoiceAll()
	{
		for (Iterator<CBaseData> iter = mChoices.iterator(); iter.hasNext();)
		{
			COrderComboItemChoice choice	= (COrderComboItemChoice)iter.next();
			choice.setVoided(true);
		}
	}
	
	/**
	 * Rebuilds the distinct sets of non-voided choices, using indexOf, which compares with equals.
	 */
	public void resetChoiceSets(){
		mChoiceSets.clear();
		for (Iterator<CBaseData> iter = mChoices.iterator(); iter.hasNext();)
		{
			COrderComboItemChoice choice	= (COrderComboItemChoice)iter.next();
			if (choice.isVoided())
				continue;
			
			if (mChoiceSets.indexOf(choice.getChoiceSet()) < 0)
				mChoiceSets.add(choice.getChoiceSet());
		}
	}
	
	
	/**
	 * Because mBasePrice is set as well, a later reprice adds choice prices on top:
	 * manualPrice(10.00) and one 2.00 choice give 12.00.
	 */
	public void manualPrice(double price)
	{
		mPrice			= price;
		mBasePrice		= price;
		mManualPrice	= true;
		
		setChanged(true);
	}
	
	/**
	 * Reprices the choices before summing so the total uses fresh choice prices: base 8.00 with a
	 * 1.50 choice and a voided choice gives 9.50. mPrice is reset to the base price first, so
	 * percent-charged choices are computed on the base price. The changed flag keeps any earlier
	 * change.
	 */
	public void reprice()
	{
		if (mMenu == null)
			return;
		
		double old  = mPrice;
		
		COrderItemData item	= (COrderItemData)mParent;
		if (!mManualPrice){
			mBasePrice	= item.getMenu().getPriceOfComboItem(mMenu.getId(), item.getItemLocation(), item.getCreateTime());
		}
		mPrice	= mBasePrice;
		repriceChoices();
		
		for (Iterator<CBaseData> iter = mChoices.iterator(); iter.hasNext();)
		{
			COrderComboItemChoice choice	= (COrderComboItemChoice)iter.next();
			if (choice.isVoided())
				continue;
			
			mPrice += choice.getPrice();
		}
		
		setChanged(old != mPrice || mChanged);
	}
	
	/**
	 * Returns true if any non-voided choice's reprice reported true.
	 */
	public boolean repriceChoices()
	{
		boolean changed = false;
		if (mChoices.size() > 0)
		{
			for (Iterator<CBaseData> iter = mChoices.iterator(); iter.hasNext();)
			{
				COrderComboItemChoice choice	= (COrderComboItemChoice)iter.next();
				if (choice.isVoided())
					continue;
				if (choice.reprice())
					changed = true;
			}
		}
		return changed;
	}
	
	public void doVoid()
	{
		mVoided = true;
		setChanged(true);
	}
	
	public double getPrice()
	{
		return mPrice;
	}
	
	public float getNumber()
	{
		return mNumber;
	}
	
	public void setNumber(float value)
	{
		mNumber = value;
		setChanged(true);
	}
	
	public boolean isVoided()
	{
		return mVoided;
	}
	
	public int getMask()
	{
		return mMask;
	}
	
	public CMenuData getMenu()
	{
		return mMenu;
	}
	
	public List<CBaseData> getChoiceSets()
	{
		return mChoiceSets;
	}
	
	/**
	 * Builds a new list on each call; changing it does not change mChoices.
	 */
	public List<CBaseData> getValidChoices()
	{
		List<CBaseData>	choices = new ArrayList<CBaseData>();
		
		for (Iterator<CBaseData> iter = mChoices.iterator(); iter.hasNext();)
		{
			COrderComboItemChoice choice	= (COrderComboItemChoice)iter.next();
			if (choice.isVoided())
				continue;
			choices.add(choice);
		}
		
		return choices;
	}
}
