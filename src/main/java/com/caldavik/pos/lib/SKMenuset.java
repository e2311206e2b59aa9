/*
 * Drives a picker for the set components of an order line's menu: one grid lists the menu's sets
 * and another lists the items of the set currently selected. Picks are kept twice, in the item
 * adapter's checked list and in mItemSelected (item plus its set). doCopyItemFromParent loads them
 * from the order line and doCopyItemFromDialog writes them back. When a picked item's menu has
 * choices to make, the OnChoice listener is asked first, and a false answer undoes the pick.
 * Choices made for each item ride on that item's tag as an ItemSelectedList. After each change the
 * set labels are recoloured and OK is enabled only while every set is satisfied.
 */
package com.caldavik.pos.lib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.EventListener;
import java.util.List;

public class SKMenuset extends SKSetAndItem
{
	public SKMenuset(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
    /**
     * OnChoice returns whether the pick should stand; false makes doItemClick take the check back
     * off the item.
     */
    public interface OnChoiceListener extends EventListener 
    {
		boolean OnChoice(CMenuSetItemData sender);
    }
    
	private OnChoiceListener mOnChoice;
    public void setOnChoice(OnChoiceListener choiceClick)
    {
    	mOnChoice = choiceClick;
    }

    private OnButtonEnableChangeListener mOnChoiceEnableChange;
    public void setChoiceEnabelChangeListener(OnButtonEnableChangeListener choiceEnableChangeListener)
    {
    	mOnChoiceEnableChange = choiceEnableChangeListener;
    }
    
    /**
     * Opens the choice step again for the item now highlighted in bold; with no highlight,
     * mSelectedData is null and that null is passed on to the listener.
     */
    public void doChoiceClick()
    {
		doChoiceSelect(((MenuSetItemAdapter)mItemAdapter).mSelectedData);
    }

    /**
     * Tells the listener whether the choice button should be usable; without a listener nothing
     * happens.
     */
    private void setChoiceEnable(boolean enable)
    {
    	if (mOnChoiceEnableChange != null)
    	{
    		mOnChoiceEnableChange.OnButtonEnableChange(enable);
    	}
    }
    /**
     * The button is enabled exactly when some item is highlighted.
     */
    private void setChoiceEnable(CBaseData data)
    {
    	this.setChoiceEnable(data != null);
    }
    
	/**
	 * Returns false when no listener is set, so an item that needs choices cannot be picked until
	 * one is set.
	 */
	private boolean doChoiceSelect(CBaseData data)
	{
		if (mOnChoice != null)
    	{
			return mOnChoice.OnChoice((CMenuSetItemData)data);
    	}
		return false;
	}
	
	/**
	 * Drops the choice lists stored on the tags of every picked item.
	 */
	private void clearChoiceOnItem()
	{
		for (ComboItemData selected : mItemSelected.mItems)
		{
			selected.mItem.setTag(null);
		}
	}
	
	//-------------------------------------------implement abstact---------------------------------------------------
	@Override
	protected ItemAdapter createItemAdapter()
	{
		// The item adapter gets the item grid so that it can find the view showing a given item.
		return new MenuSetItemAdapter(mGridItem, mContext, R.drawable.choice_17, R.drawable.choice_19, onItemItemClick);
	}

	@Override
	protected SetAdapter createSetAdapter()
	{
		return new MenuSetAdapter(mGridSet, mContext, R.drawable.choice_17, R.drawable.choice_00, onSetClick);
	}

	@Override
	protected List<CBaseData> getSetsOfParent()
	{
		// mParentData must be a COrderItemData; its menu's sets fill the set grid.
		return ((COrderItemData)mParentData).getMenu().getMenuSets();
	}
	
	/**
	 * Receives the new checked state of an item after the item adapter has already changed its
	 * checked list; picks are filed under the set currently shown.
	 */
	@Override
	protected void doItemClick(CBaseData item, boolean selected)
	{
		CMenuSetData set = (CMenuSetData)mSetAdapter.mSelectedData;
		if (selected == false)
		{
			mItemSelected.remove(item, set);
			// Clearing the tag throws away the choices made for this item.
			item.setTag(null);
			
			mSetAdapter.checkMust();
	        checkValid();
		}
		else
		{
			CMenuData menu = ((CMenuSetItemData)item).getMenu();
			// A choice step is needed when the item's menu has required, showing or prompt choices
			// at this location.
			boolean existChoice =  menu.existRequiredChoice(mLocation) || menu.existShowingChoice(mLocation) || menu.existPromptChoice(mContext, mLocation);
			if (existChoice)
			{
				if (doChoiceSelect(item) == false)
				{
					((MenuSetItemAdapter)mItemAdapter).uncheck(item);
					((MenuSetItemAdapter)mItemAdapter).setSelected(null, null);
					// Returning before the add leaves the item out of mItemSelected and skips the
					// validity checks below.
					return;
				}
			}
			
			mItemSelected.add(item, set);
			
			mSetAdapter.checkMust();
	        checkValid();
	        
	        // the set is full: move on to the next set
	        int validCount = set.validCount();
	        int count = mItemSelected.getItemCountOfSet(set);
	        // Example: with validCount 2, the second pick makes count 2 and the next set opens. A
	        // validCount of 0 never advances.
	        if (validCount > 0 && count >= validCount)
	        {
	        	int index = mSetAdapter.mItems.indexOf(set);
	        	// On the last set there is nothing to move to, so it stays selected.
	        	if (index < mSetAdapter.mItems.size() - 1)
	        	{
	        		mSetAdapter.click(mSetAdapter.mItems.get(index + 1));
	        	}
	        }
		}
	}
	
	@Override
	protected void doSetClick(CBaseData item, boolean selected)
	{
    	// Loads the clicked set's items into the item grid; the selected flag is not used.
    	mItemAdapter.setSet(item);
	}
	
	@Override
	protected void doCopyItemFromParent()
	{
		// Both the adapter's checked list and mItemSelected are rebuilt from the order, so the
		// grid opens showing what is already there. Each line's choices go on its item's tag,
		// from which doCopyItemFromDialog adds them again; voided lines are no longer picked. The
		// tags of the last opening are cleared first, so a cancelled one leaves no stale picks.
		clearChoiceOnItem();
		mItemSelected.clear();
		mItemAdapter.mSelected.clear();
		for (CBaseData data : ((COrderItemData)mParentData).getMenuSetItems())
    	{
    		COrderItemSetData item = (COrderItemSetData)data;
    		if (item.isVoided())
    			continue;
    		mItemAdapter.mSelected.add(item.getMenuSetItem());
    		mItemSelected.add(item.getMenuSetItem(), item.getMenuSet());
    		ItemSelectedList choices = new ItemSelectedList();
    		for (CBaseData choiceData : item.getValidChoices())
    		{
    			COrderItemChoice choice = (COrderItemChoice)choiceData;
    			// Choice lines without a choice object are skipped.
    			if (choice.getChoice() != null)
    				choices.add(choice.getChoice(), choice.getChoiceSet());
    		}
    		item.getMenuSetItem().setTag(choices);
    	}
	}
	
	/**
	 * Voids every existing set line instead of removing it, then adds a new line for each entry of
	 * mItemSelected, so unchanged picks also get new lines. Choices are added back from each
	 * item's tag, and the tags are then cleared so the next load rebuilds them from the order.
	 */
	@Override
	protected void doCopyItemFromDialog()
	{
		for (CBaseData data : ((COrderItemData)mParentData).getMenuSetItems())
		{
			((COrderItemSetData)data).setVoided(true);
		}
    	
    	for (ComboItemData selected : mItemSelected.mItems)
    	{
    		COrderItemSetData item = ((COrderItemData)mParentData).addMenuSet(1, (CMenuSetItemData)selected.mItem, (CMenuSetData)selected.mSet);
    		Object tag = selected.mItem.getTag();
    		if (tag != null)
    		{
    			ItemSelectedList choices = (ItemSelectedList)tag;
    			for (ComboItemData combo : choices.mItems)
    			{
    				item.addChoice(1, (CChoiceData)combo.mItem, (CChoiceSetData)combo.mSet);
    			}
    		}
    	}
		this.clearChoiceOnItem();
	}
	
	@Override
	protected void checkValid()
	{
		// Example: a set with validCount 2, one pick and a style other than STYLE_SELECT_MORE
		// gives false, so OK is disabled.
		boolean valid1 = true;
        if (mSetAdapter.mItems != null)
        {
        	for (CBaseData baseSet : mSetAdapter.mItems)
        	{
        		CMenuSetData set = (CMenuSetData)baseSet;
        		int count = mItemSelected.getItemCountOfSet(set);
        		
        		// A set is satisfied when its count reaches validCount, or when its style is
        		// STYLE_SELECT_MORE and at least one item is picked. The scan stops at the first
        		// unsatisfied set. A null or empty set list leaves OK enabled.
        		valid1 = count >= set.validCount() || set.getStyle() == CMenuSetData.STYLE_SELECT_MORE && count > 0;
        		if (valid1 == false)
        		{
        			break;
        		}
        	}
        }
        
        this.setOkEnable(valid1);
	}
			
	//---------------------------------Adapter-----------------------------------------------------
	protected class MenuSetAdapter extends SetAdapter
	{
		public MenuSetAdapter(GridView parent, Context context, int selected, int unselect, OnItemClickListener onClick)
		{
			super(parent, context, selected, unselect, onClick);
		}

		@Override
		protected boolean checkMust(CBaseData data, TextView tv)
		{
			boolean finished = false;
			if (data != null && tv != null)
			{
				int count = mItemSelected.getItemCountOfSet(data);
				CMenuSetData set = (CMenuSetData)data;
				int validCount = set.validCount();
				finished = count >= validCount || set.getStyle() == CMenuSetData.STYLE_SELECT_MORE && count > 0;
			
				if (finished)
				{
					tv.setTextColor(Color.BLACK);
				}
				else
				{
					tv.setTextColor(Color.RED);
				}
			}
			return finished;
		}
	}
	
	/**
	 * Besides the checked list, tracks one highlighted item shown in bold; that item is the one
	 * doChoiceClick opens.
	 */
	protected class MenuSetItemAdapter extends ItemAdapter
	{
		public MenuSetItemAdapter(GridView parent, Context context, int selected, int unselect, OnItemClickListener onclick)
		{
			super(context, selected, unselect, onclick);
			mParent = parent;
		}

		protected GridView mParent;
		protected TextView mSelectedView = null;
		protected CBaseData mSelectedData = null;
		
		/**
		 * Takes the bold off the previous view, puts it on the new one and updates the choice
		 * button to match.
		 */
		private void setSelected(TextView v, CBaseData data)
		{
			if (mSelectedView != null)
			{
				mSelectedView.setTypeface(Typeface.DEFAULT);
			}
			mSelectedView = v;
			mSelectedData = data;
			if (mSelectedView != null)
			{
				mSelectedView.setTypeface(Typeface.DEFAULT_BOLD);
			}
			
			setChoiceEnable(data);
		}
		
		/**
		 * Searches only the grid's current child views, so an item that has no view at the moment
		 * gives null. The label is the first child of the cell's LinearLayout.
		 */
		private TextView getTextViewOfData(CBaseData data)
		{
			for (int i = 0; i < mParent.getChildCount(); i++)
			{
				View v = mParent.getChildAt(i);
				if (!v.getTag().equals(data) || !(v instanceof LinearLayout))
				{
					continue;
				}
				return (TextView)((LinearLayout)v).getChildAt(0);
			}
			return null;
		}
		
		private void uncheck(CBaseData data)
		{
			// Removes the given selected entry. The deselect
			// is reported through onItemClick so doItemClick also removes it from mItemSelected.
			CBaseData invalid = data;
			TextView view = this.getTextViewOfData(invalid);
	    	if (view != null)
	    	{
	    		view.setTypeface(Typeface.DEFAULT);
	    		view.setCompoundDrawablesWithIntrinsicBounds(mImageOff, null, null, null);
	    	}
	    	mSelected.remove(invalid);
	    	
	    	if (onItemClick != null)
	    	{
	    		onItemClick.OnClick(invalid, false);
	    	}
		}
		
		/**
		 * Searches from the end, so it finds the most recently checked item of the set whose id
		 * equals subId.
		 */
		private CBaseData lastSelected(int subId)
		{
			for (int i = mSelected.size() - 1; i >= 0; i--)
			{
				CMenuSetItemData item = (CMenuSetItemData)mSelected.get(i);
				if (item.getSubId() == subId)
				{
					return item;
				}
			}
			return null;
		}
		
		/**
		 * Counts the checked items belonging to the set whose id equals subId.
		 */
		private int countOfSelected(int subId)
		{
			int count = 0;
			for (CBaseData data : mSelected)
			{
				CMenuSetItemData item = (CMenuSetItemData)data;
				if (item.getSubId() == subId)
				{
					count++;
				}
			}
			return count;
		}
		
		/**
		 * Toggles the clicked item. When a set is full, checking one more first unchecks the set's
		 * most recent pick. Example: with validCount 1 and A checked, clicking B unchecks A and
		 * then checks B, so the set acts like a radio group.
		 */
		@Override
		protected void doClick(TextView v, CBaseData data)
		{
			boolean checked = (mSelected.indexOf(data) >= 0);
			if (checked)
			{
				v.setCompoundDrawablesWithIntrinsicBounds(mImageOff, null, null, null);
				mSelected.remove(data);
				
				setSelected(null, null);
			}
			else
			{
				v.setCompoundDrawablesWithIntrinsicBounds(mImageOn, null, null, null);
				
				if (mSetAdapter.mSelectedData != null)
				{
					CMenuSetData set = (CMenuSetData)mSetAdapter.mSelectedData;
		        	int count = set.validCount();
		        	int subId = set.getId();
		        	if (count > 0 && this.countOfSelected(subId) >= count)
		        	{
		        		this.uncheck(this.lastSelected(subId));
		        	}
				}
				mSelected.add(data);
				setSelected(v, data);
			}
			
			// The listener gets the new state only after the checked list has changed.
			if (onItemClick != null)
			{
				onItemClick.OnClick(data, !checked);
			}
		}

		@Override
		protected void doSetButton(int position, View parent, TextView tv)
		{
			// Grid cells are reused, so the bold is reapplied each time a cell is bound and
			// mSelectedView follows whichever view now shows the highlighted data.
			super.doSetButton(position, parent, tv);
			if (parent.getVisibility() == View.VISIBLE)
			{				
				if (mSelectedData != null && mSelectedData.equals(tv.getTag()))
				{
					mSelectedView = tv;
					tv.setTypeface(Typeface.DEFAULT_BOLD);
				}
				else
				{
					if (tv == mSelectedView)
					{
						mSelectedView = null;
					}
					tv.setTypeface(Typeface.DEFAULT);
				}
			}
		}

		@Override
		public void setSet(CBaseData set)
		{
			// Only an actual change of set resets the grid; the highlight is cleared with it.
			if (mSet != set)
			{
				mSet = set;
				mItems = mSet == null ? null : ((CMenuSetData)set).getItems();							
			
				setSelected(null, null);
				notifyDataSetChanged();
				
				// Columns are the screen width divided by 80, halved and rounded up. Example: 1280
				// gives 16 and then 8 columns, 1240 px wide; 1040 gives 13 and then 7.
				int cols = MercuryPOSApp.appDisplayInfo.getWidth() / 80;
				if (cols % 2 == 0)
				{
					cols /= 2;
				}
				else
				{
					cols /= 2;
					cols++;
				}
				int width = cols * 155;			
				llSaleItem.getLayoutParams().width = width;
		    	mGridItem.setNumColumns(cols);
		    	
				// Scrolls back to the first column after the grid is reloaded.
				viewItem.fullScroll(View.FOCUS_LEFT);
				mGridItem.scrollTo(0, 0);
			}
		}
	}

}
