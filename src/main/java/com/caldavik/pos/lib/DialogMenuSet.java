/*
 * Shows a two-grid picker for a combo order line: the set grid lists the menu sets of the parent
 * order item, and the item grid lists the items of whichever set was last clicked. Clicking an
 * item toggles it in the item adapter's mSelected and reports it to the dialog, which keeps its
 * own mItemSelected; the two lists must stay in step. When a picked item's menu has required,
 * showing or prompt choices, a DialogMenuSetChoice is opened for it, and the chosen options are
 * kept as an ItemSelectedList on the item's tag until Ok writes them to the order or Cancel clears
 * them. Set labels turn red until the set is filled, Ok is enabled only while every set has a
 * pick, and the Choice button is enabled only while one item is highlighted.
 */
package com.caldavik.pos.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class DialogMenuSet extends DialogSetAndItemBase
{
	/**
	 * Item grid adapter that tracks one highlighted item, shown in bold, apart from the checked
	 * items in mSelected; the highlighted item is what the Choice button acts on.
	 */
	protected class MenuSetItemAdapter extends ItemAdapter
	{
		/**
		 * May be null while the highlighted item's cell is off screen, even though mSelectedData
		 * still holds the item.
		 */
		protected TextView mSelectedView = null;
		protected CBaseData mSelectedData = null;

		protected GridView mParent;
		
		public MenuSetItemAdapter(GridView parent, Context context, int btnNormal, int btnHighlight, ButtonCustomAdapter.OnItemClickListener listener) 
		{
			super(context, btnNormal, btnHighlight, listener);
			mParent = parent;
		}
		
		/**
		 * Moves the bold style from the old view to the new one, then enables Choice only when
		 * data is non-null.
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
		 * Searches only the cells the grid has currently created, so it returns null for an item
		 * scrolled out of view; the text is taken from the first child of the LinearLayout cell
		 * whose tag equals data.
		 */
		private TextView getTextViewOfData(CBaseData data)
		{
			for(int i=0; i<mParent.getChildCount(); i++)
			{
				View v = mParent.getChildAt(i);
				if((v.getTag().equals(data)) && (v instanceof LinearLayout))
				{
					return (TextView)((LinearLayout)v).getChildAt(0);
				}
			}
			
			return null;
		}
		
		private void uncheck(CBaseData data)
		{
			// Removes the given entry from mSelected, clears its look if its cell is on screen and
			// reports it as unchecked.
			CBaseData invalid = data;
			TextView view = getTextViewOfData(invalid);
			if (view != null)
			{
				view.setTypeface(Typeface.DEFAULT);
				view.setCompoundDrawablesWithIntrinsicBounds(mImageOff, null, null, null);
			}
			
			mSelected.remove(invalid);

			if (onItemClick != null) onItemClick.OnClick(invalid, false);
		}
		
		@Override
		protected void doClick(TextView v, CBaseData data) 
		{
			// Checked state comes from membership in mSelected, which holds picks from every set,
			// not only the one shown.
			boolean isChecked = (mSelected.indexOf(data) >= 0);
			if (isChecked)
			{
				v.setCompoundDrawablesWithIntrinsicBounds(mImageOff, null, null, null);
				mSelected.remove(data);
				// Unchecking any item clears the highlight, even when a different item was bold,
				// which also disables Choice.
				setSelected(null, null);
			}
			else
			{
				v.setCompoundDrawablesWithIntrinsicBounds(mImageOn, null, null, null);
				// The per-set limit is applied only while a set is selected in the set grid.
				if (mSetAdapter.mSelectedData != null)
				{
					CMenuSetData set = (CMenuSetData)mSetAdapter.mSelectedData;
					int validCount = set.validCount();
					// A validCount of 0 means no limit. Otherwise, once the limit is reached, the
					// most recent pick in this set is dropped to make room. For example, with a limit
					// of 2 and two picks, a third click replaces the second pick.
					int lastInSet = -1;
					int countInSet = 0;
					for (int i = 0; i < mSelected.size(); i++)
					{
						// Only picks found among the shown set's items are counted; lastInSet is
						// their latest index in mSelected.
						if (mItems.indexOf(mSelected.get(i)) >= 0)
						{
							lastInSet = i;
							countInSet++;
						}
					}
					if ((validCount > 0) && (countInSet >= validCount))
					{
						// The dropped pick is reported as unchecked here, before the new pick is
						// reported at the end of this method.
						uncheck(mSelected.get(lastInSet));
					}
				}
				// Added after any eviction, so the count in this set ends at the limit, never
				// above it.
				mSelected.add(data);
				
				setSelected(v, data);
			}
			
        	if (onItemClick != null) onItemClick.OnClick(data, !isChecked);
		}
		
		/**
		 * Cells are rebound when the grid scrolls, so the bold style is re-applied to whichever
		 * view now shows the highlighted item, and a reused view that used to show it is unbolded
		 * and released.
		 */
		@Override
		protected void doSetButton(int position, View parent, TextView v)
		{
			super.doSetButton(position, parent, v);

			if (parent.getVisibility() == View.VISIBLE)
			{
				if (mSelectedData != null && mSelectedData.equals(v.getTag()))
				{
					mSelectedView = v;
					v.setTypeface(Typeface.DEFAULT_BOLD);
				}
				else
				{
					if (v == mSelectedView)
					{
						mSelectedView = null;
					}
					v.setTypeface(Typeface.DEFAULT);
				}
			}			
		}

        @Override
        public void setSet(CBaseData set)
        {
        	// Clicking the set already shown does nothing, so the highlight and scroll position
        	// are kept.
        	if (mSet != set)
        	{
	            mSet = set;
	            mItems = (mSet == null) ? null : ((CMenuSetData)set).getItems();
	            // A new set drops the highlight, which disables Choice.
	            setSelected(null, null);
	            
	            notifyDataSetChanged();
	            
	            // Scroll the item list back to the start
	            viewItem.fullScroll(View.FOCUS_LEFT);
	            mGridItem.scrollTo(0, 0);
        	}
        }
	}
	
	protected class MenuSetAdapter extends SetAdapter
	{
		public MenuSetAdapter(GridView parent, Context context, int btnNormal, int btnHighlight, ButtonCustomAdapter.OnItemClickListener listener) 
		{
			super(parent, context, btnNormal, btnHighlight, listener);
		}
		
		/**
		 * A set counts as filled when it has at least one pick if validCount is 0, or at least
		 * validCount picks otherwise; for example, a limit of 3 with 2 picks returns false and
		 * colours the label red.
		 */
		@Override
		protected boolean checkMust(CBaseData set, TextView v)
		{
			if ((set == null) || (v == null)) return false;
			boolean bCheck = false;
			int itemCount = mItemSelected.getItemCountOfSet(set);
			int validCount = ((CMenuSetData)set).validCount();
			if (validCount == 0)
			{
				bCheck = (itemCount > 0);
			}
			else
			{
				bCheck = (itemCount >= validCount);
			}
				
			if (bCheck)
			{
				v.setTextColor(Color.BLACK);
			}
			else
			{
				v.setTextColor(Color.RED);
			}
			
			return bCheck;
		}
	}
	
	public DialogMenuSet(Context context)
	{
		super(context);
	}
	
	/**
	 * The Choice button is looked up on each call and skipped when the dialog returns none.
	 */
	private void setChoiceEnable(boolean enabled)
	{
		Button btn = mDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
		if (btn != null)
		{
			btn.setEnabled(enabled);
		}
	}

	private void setChoiceEnable(CBaseData data)
	{
		setChoiceEnable(data != null);
	}

	/**
	 * Only the Choice button keeps the dialog from closing; Ok and Cancel allow it.
	 */
	private void setCanClose(DialogInterface dialog, int which)
	{
		setCloseable(mContext, dialog, which != AlertDialog.BUTTON_NEUTRAL);
	}

	/**
	 * Returns false when the menu has no choice sets (a message is shown instead), or when the
	 * choice dialog is left without confirming, the menu has a required choice and the item's tag
	 * list is empty; in that case the item is also unchecked. Otherwise returns true.
	 */
	private boolean doChoiceSelect(CBaseData data)
	{
		boolean result = true;
		
		CMenuSetItemData item = (CMenuSetItemData)data;
		if (item.getMenu().getChoiceSets().size() == 0)
		{
			DialogMessage.showMessage(mContext, "This menu does not have any choices.");
			result = false;
		}
		else
		{
			DialogMenuSetChoice dlg = new DialogMenuSetChoice(mContext);
			dlg.setParent((CBaseData)item);
			if (dlg.show())
			{
				// Confirmed picks are written into the item's tag list, which setParent created if
				// it was missing.
				dlg.copyItemFromDialog();
			}
			else
			{
				if (((CMenuSetItemData)data).getMenu().existRequiredChoice(mLocation))
				{
					ItemSelectedList list = (ItemSelectedList)data.getTag();
					if ((list == null) || (list.mItems.size() == 0))
					{
						((MenuSetItemAdapter)mItemAdapter).uncheck(data);
						result = false;
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Acts on the highlighted item; Choice is enabled only while one exists.
	 */
	private void doOnChoice(DialogInterface dialog, int which)
	{
		setCanClose(dialog, which);
		doChoiceSelect(((MenuSetItemAdapter)mItemAdapter).mSelectedData);
	}
	
	/**
	 * Clears the tags of the items picked in this dialog only; choice lists on other items are
	 * left alone.
	 */
	private void clearChoiceOnItem()
	{
		for (ComboItemData selected : mItemSelected.mItems)
		{
			selected.mItem.setTag(null);
		}
	}
	
	@Override
	protected void doOnCancel(DialogInterface dialog, int which)
	{
		// Tags are cleared before the base cancel handling, so unsaved choices are discarded.
		setCanClose(dialog, which);
		clearChoiceOnItem();
		super.doOnCancel(dialog, which);
	}
	
	@Override
	protected void doOnOk(DialogInterface dialog, int which)
	{
		setCanClose(dialog, which);
		super.doOnOk(dialog, which);
	}

	@Override
	protected void createDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setPositiveButton("Ok", onOk);
		builder.setNegativeButton("Cancel", onCancel);
		builder.setNeutralButton("Choice", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				doOnChoice(dialog, which);
			}
		});
		
		builder.setView(mView);
		mSetAdapter = createSetAdapter();
		mGridSet.setAdapter(mSetAdapter);
		mItemAdapter = createItemAdapter();
		mGridItem.setAdapter(mItemAdapter);
		
		mDialog = builder.create();
	}
	
	@Override
	protected boolean doShow()
	{
		boolean result = false;
		if (super.doShow())
		{	
			// Choice is disabled after the base show, so it stays off until an item is
			// highlighted.
			setChoiceEnable(false);
			result = true;
		}
		return result;
	}
	
	@Override
	protected ItemAdapter createItemAdapter()
	{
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
		// The sets come from the menu of the parent order item.
		return ((COrderItemData)mParent).getMenu().getMenuSets();
	}

	@Override
	protected void doItemClick(CBaseData item, boolean isChecked)
	{
		// The pick is filed under the set currently selected in the set grid.
		CMenuSetData set = (CMenuSetData)mSetAdapter.mSelectedData;
		if (!isChecked)
		{
			mItemSelected.remove(item, set);
			// Clearing the tag discards any choices made for the item.
			item.setTag(null);
			
			mSetAdapter.checkMust();
			checkValid();
		}
		else
		{
			boolean hasChoice = false;
			CMenuData menu = ((CMenuSetItemData)item).getMenu();
			// The choice dialog is opened when the menu has any required, showing or prompt choice
			// at this location.
			hasChoice = (menu.existRequiredChoice(mLocation) || menu.existShowingChoice(mLocation) || 
				menu.existPromptChoice(mContext, mLocation));

			// When a choice dialog is needed, the item is added only if doChoiceSelect returns
			// true.
			if (!hasChoice || (doChoiceSelect(item)))
			{
				mItemSelected.add(item, set);

				mSetAdapter.checkMust();
				checkValid();
				
				// Move on to the next set once this one is full
				int validCount = set.validCount();
				if ((validCount > 0) && (mItemSelected.getItemCountOfSet(set) >= validCount))
				{
					int index = mSetAdapter.mItems.indexOf(set);
					// The last set has nothing after it, so selection stays there.
					if (index < mSetAdapter.mItems.size() - 1)
					{
						mSetAdapter.click(mSetAdapter.mItems.get(index + 1));
					}
				}
			}
		}		
	}

	@Override
	protected void doSetClick(CBaseData set, boolean isChecked)
	{
		// Shows the clicked set's items whether or not isChecked is set.
		mItemAdapter.setSet(set);
	}

	@Override
	protected void doCopyItemFromParent()
	{
		// Both selection lists are rebuilt from the parent and must stay in step. Each line's
		// choices go on its item's tag, from which doCopyItemFromDialog adds them again; voided
		// lines are no longer picked. The tags of the last opening are cleared first, so a
		// cancelled one leaves no stale picks.
		clearChoiceOnItem();
		mItemSelected.clear();
		mItemAdapter.mSelected.clear();
		for(CBaseData item : ((COrderItemData)mParent).getMenuSetItems())
		{
			COrderItemSetData item1 = (COrderItemSetData)item; 
			if (item1.isVoided())
				continue;
			mItemAdapter.mSelected.add(item1.getMenuSetItem());
			mItemSelected.add(item1.getMenuSetItem(), item1.getMenuSet());
			ItemSelectedList choices = new ItemSelectedList();
			for(CBaseData choiceData : item1.getValidChoices())
			{
				COrderItemChoice choice = (COrderItemChoice)choiceData;
				if (choice.getChoice() != null)
					choices.add(choice.getChoice(), choice.getChoiceSet());
			}
			// An item whose line has no valid choices gets an empty list, not null.
			item1.getMenuSetItem().setTag(choices);
		}
	}

	@Override
	protected void doCopyItemFromDialog()
	{
		// Existing lines are voided rather than removed, then a new line with quantity 1 is added
		// for each pick.
		for(CBaseData item : ((COrderItemData)mParent).getMenuSetItems())
		{
			((COrderItemSetData)item).setVoided(true);
		}
		
		for (ComboItemData selected : mItemSelected.mItems)
		{
			COrderItemSetData item = ((COrderItemData)mParent).addMenuSet(1.0f, 
					(CMenuSetItemData)selected.mItem, (CMenuSetData)selected.mSet);
			// A null tag means the item has no choices to copy.
			if (selected.mItem.getTag() != null)
			{
				ItemSelectedList choices = (ItemSelectedList)selected.mItem.getTag();
				for(ComboItemData data : choices.mItems)
				{
					item.addChoice(1.0f, (CChoiceData)data.mItem, (CChoiceSetData)data.mSet);
				}
			}
		}
		
		clearChoiceOnItem();
	}
	
	@Override
	protected void checkValid()
	{
		// Ok needs at least one pick in every set, whatever validCount says; with no set list Ok
		// is enabled.
		boolean bCheck = true;
		if (mSetAdapter.mItems != null)
		{
			for(CBaseData setInSets : mSetAdapter.mItems)
			{
				if (!mItemSelected.existItemOfSet(setInSets))
				{
					bCheck = false;
					break;
				}
			}
		}
		setOkEnable(bCheck);
	}
}
