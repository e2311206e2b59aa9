/*
 * Edits the choices of one menu-set item, reading and writing the ItemSelectedList stored on that
 * item's tag. setParent must run before the copy methods, since it creates the list when the tag
 * is empty.
 */
package com.caldavik.pos.lib;

import android.content.Context;

import java.util.List;

public class DialogMenuSetChoice extends DialogChoice
{
	public DialogMenuSetChoice(Context context)
	{
		super(context);
	}

	@Override
	protected List<CBaseData> getSetsOfParent()
	{
		return ((CMenuSetItemData)mParent).getMenu().getChoiceSets();
	}
	
    @Override
    public void setParent(CBaseData parent)
    {
    	mParent = parent;
    	
    	// An existing list is kept, so earlier picks reappear when the dialog opens again.
    	if (mParent.getTag() == null)
    	{
    		mParent.setTag(new ItemSelectedList());
    	}
    }

	@Override
	protected void doCopyItemFromParent()
	{
		mItemSelected.clear();
		mItemAdapter.mSelected.clear();
		for(ComboItemData item : ((ItemSelectedList)mParent.getTag()).mItems)
		{
			mItemAdapter.mSelected.add(item.mItem);
			mItemSelected.add(item.mItem, item.mSet);
		}
	}

	@Override
	protected void doCopyItemFromDialog()
	{
		ItemSelectedList list = (ItemSelectedList)mParent.getTag();
		// The list is cleared in place, so the caller holding the same tag object sees the new
		// picks.
		list.mItems.clear();
		
		for(ComboItemData newData : mItemSelected.mItems)
		{
			list.add(newData.mItem, newData.mSet);
		}
	}
}
