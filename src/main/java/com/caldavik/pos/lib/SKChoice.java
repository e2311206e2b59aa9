/*
 * Lets the user pick choices for one order item, with choice sets on one grid and the choices of
 * the selected set on another, using the SKSetAndItem base. Picks collect in mItemSelected, which
 * pairs each choice with its set and a quantity. doCopyItemFromParent loads it from the item's
 * non-voided choices, and doCopyItemFromDialog writes it back by voiding, updating and adding
 * choices. Each item click rechecks required sets, enables OK and the quantity button, and, when
 * auto-jump is on, moves to the next set or confirms. A private set id can narrow the sets to one.
 */
package com.caldavik.pos.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SKChoice extends SKSetAndItem {

	/**
	 * Holds at most one set. While it is non-empty, getSetsOfParent returns it in place of all of
	 * the menu's choice sets.
	 */
	private List<CBaseData> mPrivateSets = new ArrayList<CBaseData>();
	
	public SKChoice(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * data must be a COrderItemData. A privateSetId of 0 keeps every set. Otherwise only the menu
	 * set with that id is kept; if no set matches, the list stays empty and all sets show again.
	 */
	public void setParentData(CBaseData data, int privateSetId)
	{
		super.setParentData(data);
		mPrivateSets.clear();
		if (privateSetId == 0)
			return;
		CMenuData mcd = ((COrderItemData)data).getMenu();
		for(CBaseData b: mcd.getChoiceSets()) {
			CMenuChoiceSet set = (CMenuChoiceSet)b;
			if (set.mId == privateSetId) {
				mPrivateSets.add(set);
				break;
			}
		}
	}

	/**
	 * Told on every checkValid call whether anything is selected.
	 */
	private OnButtonEnableChangeListener mOnQtyEnableChange;
	public void setQtyEnabelChangeListener(OnButtonEnableChangeListener listener) {
		mOnQtyEnableChange = listener;
	}
	
	@Override
	protected ItemAdapter createItemAdapter() {
		return new ChoiceItemAdapter(mContext, R.drawable.choice_17, R.drawable.choice_19, onItemItemClick);
	}

	@Override
	protected SetAdapter createSetAdapter() {
		return new ChoiceSetAdapter(mGridSet, mContext, R.drawable.choice_17, R.drawable.choice_00, onSetClick);
	}

	@Override
	protected List<CBaseData> getSetsOfParent() {
		if (mPrivateSets.size() > 0)
			return mPrivateSets;
		else
			return ( (COrderItemData) mParentData ).getMenu().getChoiceSets();
	}

	/**
	 * Returns true when other choices were dropped, so the caller redraws the grid. For a
	 * single-choice set, this drops every other selected choice of the current set before
	 * recording curItem, so only one remains. The loop runs backwards so removing by index skips
	 * no entry, and the matching id is skipped because doClick has already added curItem.
	 * Multiple-choice sets only add.
	 */
	private boolean addItemToSelected(CBaseData curItem) {
		boolean ret = false;
		CMenuChoiceSet.CParam param = ((CMenuChoiceSet)mSetAdapter.mSelectedData).getParams(mLocation);
		CChoiceSetData choiceSet = ((CMenuChoiceSet)mSetAdapter.mSelectedData).getChoiceSet();
		if (!param.IsMultiple) {
			for (int i = mItemAdapter.mSelected.size()-1; i>=0; i--) {
				CBaseData data = mItemAdapter.mSelected.get(i);
				if (data.getId() == curItem.getId())
					continue;
				if (choiceSet.choices().indexOf(data) >= 0) {
					mItemAdapter.mSelected.remove(i);
					mItemSelected.remove(data, choiceSet);
					ret = true;
				}
			}
		}
		mItemSelected.add((CChoiceData)curItem, choiceSet);
		
		return ret;
	}
	
	@Override
	protected void doItemClick(CBaseData curItem, boolean bSelected) {
		boolean changedNotify = false; // changed is because of auto remove unselected choice.

		CChoiceSetData choiceSet = ((CMenuChoiceSet)mSetAdapter.mSelectedData).getChoiceSet();
		if (bSelected) {
			changedNotify = addItemToSelected(curItem);
		}
		else
			mItemSelected.remove((CChoiceData)curItem, choiceSet);
		
		// Redraws only when other cells lost their selection; the clicked cell already changed its
		// own icon in doClick.
		if (changedNotify)
			mItemAdapter.notifyDataSetChanged();
		
		// Required-set colours and button states are refreshed before auto-jump, because the jump
		// may click another set or call doOkClick.
		mSetAdapter.checkMust();
		checkValid();
		
		if (bSelected) {
			CMenuChoiceSet.CParam param = ((CMenuChoiceSet)mSetAdapter.mSelectedData).getParams(mLocation);
			if (MercuryPOSApp.appPOSSetting.isAutoJumpChoice()) {
				// Counts selected choices of the current set. Example: a multiple set with
				// MaxCount 3 jumps on the third pick, MaxCount 0 never jumps, and a single set
				// jumps after its first pick.
				int count = 0;
				for (ComboItemData comboData : mItemSelected.mItems)
					if (comboData.mSet.getId() == choiceSet.getId())
						count ++;
				boolean needAutoJump = false;
				if (param.IsMultiple)
					needAutoJump = (param.MaxCount > 0 && count >= param.MaxCount);
				else
					needAutoJump = (count > 0);
				
				if (needAutoJump) {
					// On the last set there is no next set, so the dialog confirms with doOkClick.
					int idx = mSetAdapter.mItems.indexOf(mSetAdapter.mSelectedData);
					if (idx < mSetAdapter.mItems.size() - 1) {
						mSetAdapter.click(mSetAdapter.mItems.get(idx + 1));
					} else 
						this.doOkClick();
				}
			}
		}
	}

	@Override
	protected void doSetClick(CBaseData curItem, boolean bSelected) {
		mItemAdapter.setSet(curItem);
	}

	@Override
	protected void doCopyItemFromParent() {
		// Both selection lists are rebuilt from scratch so entries from an earlier item don't
		// remain. Voided choices are left out.
		mItemSelected.clear();
		mItemAdapter.mSelected.clear();
		for(CBaseData data: ((COrderItemData)mParentData).getChoices()) {
			COrderItemChoice choice = (COrderItemChoice)data;
			if (!choice.isVoided()) {
				mItemAdapter.mSelected.add(choice.getChoice());
				mItemSelected.add(choice.getChoice(), choice.getChoiceSet(), (int)choice.getNumber());
			}
		}
	}
	
	@Override
	protected void doCopyItemFromDialog() {
		// The first pass voids each live choice whose choice-and-set pair is no longer selected.
		// The second pass sets the quantity on a matching live choice or adds a new one. Matching
		// needs both ids, so the same choice under two sets counts as two entries.
		for(CBaseData data: ((COrderItemData)mParentData).getChoices()) {
			COrderItemChoice choiceItem = (COrderItemChoice)data;
			if (choiceItem.isVoided())
				continue;
			boolean find = false;
			for (ComboItemData comboData : mItemSelected.mItems) {
				if (choiceItem.getChoice().getId() != comboData.mItem.getId())
					continue;
				if (choiceItem.getChoiceSet().getId() != comboData.mSet.getId())
					continue;
				find = true;
				break;
			}
			if (!find) {
				((COrderItemData)mParentData).voidChoice(choiceItem);
			}
		}
		for(ComboItemData comboData : mItemSelected.mItems) {
			boolean find = false;
			for(CBaseData data: ((COrderItemData)mParentData).getChoices()) {
				COrderItemChoice choiceItem = (COrderItemChoice)data;
				if (choiceItem.isVoided())
					continue;
				if (choiceItem.getChoice().getId() != comboData.mItem.getId())
					continue;
				if (choiceItem.getChoiceSet().getId() != comboData.mSet.getId())
					continue;
				choiceItem.setNumber(comboData.mQTY);
				find = true;
				break;
			}
			if (!find)
				((COrderItemData)mParentData).addChoice(comboData.mQTY, (CChoiceData)comboData.mItem, (CChoiceSetData)comboData.mSet);
		}
	}

	@Override
	protected void checkValid() {
		// OK is enabled only when every set that is required at mLocation has a selection; a null
		// set list counts as valid.
		boolean validItems = true;
		if (mSetAdapter.mItems != null)
			for(CBaseData c : mSetAdapter.mItems) {
				CMenuChoiceSet data = (CMenuChoiceSet)c;
				CMenuChoiceSet.CParam param = data.getParams(mLocation);
				if (!param.isRequired())
					continue;
				if (!mItemSelected.existItemOfSet(data)) {
					validItems = false;
					break;
				}
			}
		setQtyEnable(mItemSelected.mItems.size() > 0);
		setOkEnable(validItems);
	}

	protected void setQtyEnable(boolean enabled) {
		if (mOnQtyEnableChange != null)
			mOnQtyEnableChange.OnButtonEnableChange(enabled);
	}

	/**
	 * Shows a numeric prompt prefilled with the current quantity. Returns true only when the
	 * prompt is confirmed and the value parses to a positive int, which is stored in data.mQTY.
	 * Zero, negative or non-numeric input shows a message, returns false and leaves the quantity
	 * unchanged.
	 */
	private boolean doChangeQTY(ComboItemData data) {
		
		boolean result = false;
		DialogSimpleInput dialog = new DialogSimpleInput(mContext, R.drawable.dinein_small,
				"Quantity", "Please input the quantity:", String.valueOf(data.mQTY),
				InputType.TYPE_CLASS_NUMBER, 0, android.R.drawable.ic_dialog_dialer);
		
		boolean succ = dialog.show();
		if (succ) {
			String value = dialog.getValue();
			try {
				int qty = Integer.valueOf(value);
				if (qty > 0) 
					data.mQTY = qty;
				else {
					DialogMessage.showMessage(mContext, "It looks like you entered a wrong quantity.");
					succ = false;
				}
			}catch (Exception e) {
				DialogMessage.showMessage(mContext, "It looks like you entered a wrong quantity.");
				succ = false;
			}
			result = succ;
		}
		return result;
	}
	
	/**
	 * Does nothing with no selection and edits a single selection directly. With several
	 * selections, it lists them, and the list closes only after a valid quantity is entered or
	 * Close is pressed.
	 */
	public void doQTYClick() {
		if (mItemSelected.mItems.size() == 0)
			return;
		if (mItemSelected.mItems.size() == 1) {
			doChangeQTY(mItemSelected.mItems.get(0));
			return;
		}

		View view = View.inflate(mContext, R.layout.dialog_list, null);
		ListView list = (ListView) view.findViewById(R.id.lstLayoutList);
		list.setAdapter(new CQTYAdapter());
		AlertDialog dlgQTY = new AlertDialog.Builder(mContext)
		.setView(view)
		.setIcon(R.drawable.dinein_small)
		.setTitle("Select a Choice")
		.setNegativeButton("Close", null)
		.create();
		
		// The anonymous listener below captures the dialog, so it needs a final variable.
		final AlertDialog final_dlgQTY = dlgQTY; 
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if (doChangeQTY(mItemSelected.mItems.get(position)))
					final_dlgQTY.dismiss();
			}
		});
		dlgQTY.show();
        
	}
	/**
	 * Reads mItemSelected on each call. Each row shows the choice name and "Q.T.Y: n".
	 */
	private class CQTYAdapter extends BaseAdapter
	{

		@Override
		public int getCount() {
			return mItemSelected.mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItemSelected.mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) 
				v = LayoutInflater.from(mContext).
				inflate(android.R.layout.simple_expandable_list_item_2, parent, false);
			TextView label = ((TextView)v.findViewById(android.R.id.text1));
			ComboItemData data = mItemSelected.mItems.get(position);
			label.setText(data.mItem.getName());
			
			TextView label1 = ((TextView)v.findViewById(android.R.id.text2));
			label1.setText(String.format("Q.T.Y: %d", data.mQTY));
			return v;
		}
		
	}
	
	/**
	 * Choices are laid out as a grid of CCoordData cells in mItems, while mSelected holds the
	 * CChoiceData inside those cells.
	 */
	protected class ChoiceItemAdapter extends ItemAdapter {
		private int mCols = 0; 
		private int mRows = 0;
		
		public ChoiceItemAdapter(Context context, int iImageOnID, int iImageOffID,
				ButtonCustomAdapter.OnItemClickListener onItemClick) {
			super(context, iImageOnID, iImageOffID, onItemClick);
			mItems = new ArrayList<CBaseData>();
		}
		
		@Override
		protected void doClick(TextView tv, CBaseData data) {
			// Toggles the cell: a selected choice gets the off icon and is removed; otherwise it
			// gets the on icon and is added. The listener is then told the new state.
			CChoiceData choice = (CChoiceData)((CCoordData)data).Data;
			if (mSelected.indexOf(choice) >= 0) {
				tv.setCompoundDrawablesWithIntrinsicBounds(mImageOff, null, null, null);
				mSelected.remove(choice);
				if (onItemClick != null) onItemClick.OnClick(choice, false);
			} else {
				tv.setCompoundDrawablesWithIntrinsicBounds(mImageOn, null, null, null);
				mSelected.add(choice);
				if (onItemClick != null) onItemClick.OnClick(choice, true);
			}
		}
		
		@Override
		protected CBaseData getDataByPosition(int position) {
			return getChoice(position);
		}

		@Override
		protected Drawable getImageUnselect(CBaseData data) {
			CCoordData coord = (CCoordData)data;
			return mContext.getResources().getDrawable(coord.Icon());
		}
		
		private CCoordData getCoord(int pos) {
			return (CCoordData) mItems.get(pos);
		}
		
		private CChoiceData getChoice(int pos) {
			CCoordData coord = getCoord(pos);
			return coord == null? null : (CChoiceData)coord.Data;
			
		}

		@Override
		protected int getFontColor(int pos) {
			CCoordData coord = getCoord(pos);
			return coord == null? Color.BLACK: coord.FontColor();
		}
		
		@Override
		public void setSet(CBaseData data) {
			// Returns early for the same set and keeps the current grid. Clearing happens before
			// the null checks, so a null set leaves the grid empty.
			if (mSet == data)
				return;
			mCols = 0;
			mRows = 0;
			mItems.clear();
			
			mSet = data;
			if (mSet == null)
				return;
			
			CChoiceSetData choiceSet = ((CMenuChoiceSet)mSet).getChoiceSet();
			if (choiceSet == null)
				return;
			// The grid size is the largest index plus one. A max column of 3 and a max row of 1
			// give 4 columns, 2 rows and 8 cells, filled row by row, with empty positions given a
			// placeholder CCoordData(1). The width is then 4*155 = 620.
			mCols = choiceSet.getMaxCol(MercuryPOSApp.appChoiceShowStyle) + 1;
			mRows = choiceSet.getMaxRow(MercuryPOSApp.appChoiceShowStyle) + 1;
			CCoordData coord;
			for(int row=0; row<mRows; row++) {
				for(int col=0; col<mCols; col++) {
					coord = choiceSet.coord(MercuryPOSApp.appChoiceShowStyle, row, col);
					if (coord==null)
						coord = new CCoordData(1);
					mItems.add(coord);
				}
			}
			
			notifyDataSetChanged();
			
			int width = (choiceSet.getMaxCol(MercuryPOSApp.appChoiceShowStyle)+ 1 ) * 155;
			llSaleItem.getLayoutParams().width = width;
			mGridItem.setNumColumns(mCols);
			// Scrolls back so a newly shown set starts at its first cell.
			viewItem.fullScroll(View.FOCUS_LEFT);
			mGridItem.scrollTo(0, 0);
			
		}
		
	}
	
	protected class ChoiceSetAdapter extends SetAdapter {
		
		public ChoiceSetAdapter(GridView gridView, Context context, int iImageOnID,
				int iImageOffID, ButtonCustomAdapter.OnItemClickListener onItemClick) {
			super(gridView, context, iImageOnID, iImageOffID, onItemClick);
		}

		@Override
		protected boolean checkMust(CBaseData data, TextView tv) {
			if (data == null || tv == null)
				return false;
			boolean ret = false;
			CMenuChoiceSet.CParam param = ((CMenuChoiceSet)data).getParams(mLocation);
			
			ret = !param.isRequired() || 
					param.isRequired() && mItemSelected.existItemOfSet(data);
		
			if (ret)
				tv.setTextColor(Color.BLACK);
			else
				tv.setTextColor(Color.RED);
			return ret;
		}
	}


}
