/*
 * Edits the choices of one menu-set item and keeps them on that item's tag as an ItemSelectedList,
 * which is where SKMenuset reads them from. setParentData must run first, because both copy
 * methods cast that tag.
 */
package com.caldavik.pos.lib;

import android.content.Context;
import android.util.AttributeSet;

import java.util.List;

public class SKMenusetChoice extends SKChoice
{
	public SKMenusetChoice(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
//	-------------------------implement abstract--------------------------------------------	
	@Override
	protected List<CBaseData> getSetsOfParent()
	{
		// The choice sets come from the menu of the menu-set item.
		return  ((CMenuSetItemData)mParentData).getMenu().getChoiceSets();
	}

	
	@Override
	public void setParentData(CBaseData parent)
	{
		mParentData = parent;
		// An existing list is kept so earlier choices survive; otherwise an empty list is set.
		if (!(mParentData.getTag() instanceof ItemSelectedList))
			mParentData.setTag(new ItemSelectedList());
	}
	
	@Override
	protected void doCopyItemFromParent()
	{
		// Clears both lists before loading, so reopening the picker does not duplicate entries.
		mItemSelected.clear();
		mItemAdapter.mSelected.clear();
    	for (ComboItemData selected : ((ItemSelectedList)mParentData.getTag()).mItems)
    	{		
    		mItemAdapter.mSelected.add(selected.mItem);
    		mItemSelected.add(selected.mItem, selected.mSet);
    	}
	}
	
	@Override
	protected void doCopyItemFromDialog()
	{
		ItemSelectedList parent = (ItemSelectedList)mParentData.getTag();
    	// The list is refilled in place, so the same object stays on the tag.
    	parent.mItems.clear();
    	for (ComboItemData newData : mItemSelected.mItems)
    	{
    		parent.add(newData.mItem, newData.mSet);
    	}
	}
}
