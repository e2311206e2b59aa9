/*
 * Runs a dialog for picking the choices of an order item, with a grid of choice sets and a grid of
 * the chosen set's choices supplied through the two adapter factories. setParent fixes the order
 * item and can narrow the sets to one. doCopyItemFromParent loads the item's non-voided choices
 * into mItemSelected and the item adapter's highlight list, and clicks edit both.
 * doCopyItemFromDialog writes the result back by voiding dropped choices, updating quantities and
 * adding new ones. checkValid enables OK only when each required set has a selection, and the
 * Q.T.Y button edits the quantity of one selected entry.
 */
package com.caldavik.pos.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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

public class DialogChoice extends DialogSetAndItemBase {
	/**
	 * Holds at most one set, the one matched by a non-zero id in setParent; while empty,
	 * getSetsOfParent falls back to all of the menu's choice sets.
	 */
	private List<CBaseData> mPrivateSets = new ArrayList<CBaseData>();

	public DialogChoice(Context context) {
		super(context);
		// The neutral button opens the quantity editor; checkValid enables it only while at least
		// one choice is selected.
		mDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Q.T.Y", onQTY);
	}

	/**
	 * parent must be a COrderItemData because the menu is read through that cast. setId 0 means no
	 * narrowing; a non-zero id keeps only the first menu set whose mId matches, and if none
	 * matches the list stays empty and all sets are shown.
	 */
	public void setParent(CBaseData parent, int setId) {
		super.setParent(parent);

		// Cleared before the early return so a set picked for an earlier parent is not reused.
		mPrivateSets.clear();
		if (setId == 0) {
			return;
		}
		CMenuData menu = ((COrderItemData) parent).getMenu();
		Iterator<CBaseData> iter = menu.getChoiceSets().iterator();
		while (iter.hasNext()) {
			CMenuChoiceSet set = (CMenuChoiceSet) iter.next();
			if (set.mId == setId) {
				mPrivateSets.add(set);
				break;
			}
		}
	}

	@Override
	protected ItemAdapter createItemAdapter() {
		return new ChoiceItemAdapter(mContext, R.drawable.choice_17,
				R.drawable.choice_19, onItemItemClick);
	}

	@Override
	protected SetAdapter createSetAdapter() {
		return new ChoiceSetAdapter(mGridSet, mContext, R.drawable.choice_17,
				R.drawable.choice_00, onSetClick);
	}

	@Override
	protected List<CBaseData> getSetsOfParent() {
		if (mPrivateSets.size() > 0) {
			return mPrivateSets;
		} else {
			return ((COrderItemData) mParent).getMenu().getChoiceSets();
		}
	}

	@Override
	protected void doItemClick(CBaseData item, boolean selected) {
		// mSelectedData is the set currently highlighted in the set grid, so the clicked choice is
		// recorded under that set's choice set.
		CChoiceSetData choiceSet = ((CMenuChoiceSet) (mSetAdapter.mSelectedData))
				.getChoiceSet();
		if (selected) {
			mItemSelected.add((CChoiceData) item, choiceSet);
		} else {
			mItemSelected.remove((CChoiceData) item, choiceSet);
		}
		// Refreshes the red and black required-set labels and the OK and Q.T.Y buttons after the
		// selection changes.
		mSetAdapter.checkMust();
		checkValid();
		CMenuChoiceSet.CParam param = ((CMenuChoiceSet) (mSetAdapter.mSelectedData))
				.getParams(mLocation);
		if (param.IsMultiple) {

			// count the selected items of the current set; move on to the next set when full
			int selectedCount = 0;
			for (ComboItemData comboData : mItemSelected.mItems) {
				if (comboData.mSet.equals(choiceSet)) {
					selectedCount++;
				}
			}

			// Example: with IsMultiple, MaxCount 2 and two choices of this set selected, the set
			// grid is clicked onto the next set; on the last set nothing moves.
			if (selectedCount >= param.MaxCount) {
				int index = mSetAdapter.mItems.indexOf(mSetAdapter.mSelectedData);
				if (index < mSetAdapter.mItems.size() - 1) {
					mSetAdapter.click(mSetAdapter.mItems.get(index + 1));
				}
			}
		}
	}

	@Override
	protected void doSetClick(CBaseData item, boolean selected) {
		// Shows the clicked set's choices; the item adapter skips the rebuild when the set is
		// already shown.
		mItemAdapter.setSet(item);
	}

	@Override
	protected void doCopyItemFromParent() {
		// Both the per-set selection list and the adapter's highlight list are rebuilt from
		// scratch so they match only the parent's non-voided choices.
		mItemSelected.clear();
		mItemAdapter.mSelected.clear();
		Iterator<CBaseData> iter = ((COrderItemData) mParent).getChoices()
				.iterator();
		while (iter.hasNext()) {
			COrderItemChoice choice = (COrderItemChoice) iter.next();
			if (!choice.isVoided()) {
				mItemAdapter.mSelected.add(choice.getChoice());
				// The stored number is cast to int, dropping any fraction, to become the entry's
				// quantity.
				mItemSelected.add(choice.getChoice(),
						choice.getChoiceSet(),
						(int) choice.getNumber());
			}
		}
	}

	@Override
	protected void doCopyItemFromDialog() {
		{
			Iterator<CBaseData> items;
			Iterator<ComboItemData> selectes;
			items = ((COrderItemData) mParent).getChoices().iterator();
			while (items.hasNext()) {
				COrderItemChoice itemChoice = (COrderItemChoice) items.next();
				if (!itemChoice.isVoided()) {
					boolean exist = false;
					for (selectes = mItemSelected.mItems.iterator(); selectes
							.hasNext();) {
						ComboItemData selected = selectes.next();
						if (itemChoice.getChoice().getId() == selected.mItem
								.getId()
								&& itemChoice.getChoiceSet().getId() == selected.mSet
										.getId()) {
							exist = true;
							break;
						}
					}
					if (!exist) {
						((COrderItemData) mParent).voidChoice(itemChoice);
					}
				}
			}
		}

		{
			// Second pass: for each selected entry, the first non-voided parent choice with the
			// same id pair gets the entry's quantity; with no match a new choice is added, so a
			// voided choice is never brought back.
			Iterator<ComboItemData> selectes;
			Iterator<CBaseData> items;
			for (selectes = mItemSelected.mItems.iterator(); selectes.hasNext();) {
				ComboItemData selected = selectes.next();
				boolean exist = false;
				for (items = ((COrderItemData) mParent).getChoices().iterator(); items
						.hasNext();) {
					COrderItemChoice itemChoice = (COrderItemChoice) items
							.next();
					if (!itemChoice.isVoided()
							&& itemChoice.getChoice().getId() == selected.mItem
									.getId()
							&& itemChoice.getChoiceSet().getId() == selected.mSet
									.getId()) {
						itemChoice.setNumber(selected.mQTY);
						exist = true;
						break;
					}
				}
				if (!exist) {
					((COrderItemData) mParent).addChoice(selected.mQTY,
							(CChoiceData) selected.mItem,
							(CChoiceSetData) selected.mSet);
				}
			}
		}
	}

	@Override
	protected void checkValid() {
		// OK stays disabled while any set in the set grid is required at mLocation and has no
		// selected choice; with no sets loaded it stays enabled.
		boolean valid = true;
		if (mSetAdapter.mItems != null) {
			Iterator<CBaseData> sets = mSetAdapter.mItems.iterator();
			while (sets.hasNext()) {
				CMenuChoiceSet set = (CMenuChoiceSet) sets.next();
				CMenuChoiceSet.CParam param = set.getParams(mLocation);
				if (param.isRequired()) {
					if (!mItemSelected.existItemOfSet(set)) {
						valid = false;
						break;
					}
				}
			}
		}
		setButtonEnable(mDialog, DialogInterface.BUTTON_NEUTRAL,
				mItemSelected.mItems.size() > 0);
		setOkEnable(valid);
	}

	private DialogInterface.OnClickListener onQTY = new DialogInterface.OnClickListener() {
		public void onClick(final DialogInterface dialog, int whichButton) {
			// setCloseable is turned off here and turned back on in doOnOk and doOnCancel before
			// they delegate.
			setCloseable(mContext, dialog, false);
			if (mItemSelected.mItems.size() == 0) {
				return;
			}

			// One selection opens the editor directly; more show a list to pick the entry, which
			// closes only after a successful change or on Close.
			if (mItemSelected.mItems.size() == 1) {
				doChangeQTY(mItemSelected.mItems.get(0));
			} else {
				final View view = View.inflate(mContext, R.layout.dialog_list,
						null);
				final ListView list = (ListView) view
						.findViewById(R.id.lstLayoutList);
				list.setAdapter(new CQTYAdapter());
				final AlertDialog dlgQTY = new AlertDialog.Builder(mContext)
						.setView(view)
						.setIcon(R.drawable.dinein_small)
						.setTitle("Select a Choice")
						.setNegativeButton("Close", null)
						.create();
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if (doChangeQTY(mItemSelected.mItems.get(position))) {
							dlgQTY.dismiss();
						}
					}
				});
				dlgQTY.show();
			}
		}
	};

	@Override
	protected void doOnCancel(DialogInterface dialog, int whichButton) {
		setCloseable(mContext, dialog, true);
		super.doOnCancel(dialog, whichButton);
	}

	@Override
	protected void doOnOk(DialogInterface dialog, int whichButton) {
		setCloseable(mContext, dialog, true);
		super.doOnOk(dialog, whichButton);
	}

	/**
	 * Returns true only when the input dialog is confirmed and its text parses to a positive
	 * integer, which then replaces data.mQTY. Example: "3" sets mQTY to 3, while "0", "-1" or
	 * "abc" show a message, return false and leave the quantity as it was.
	 */
	private boolean doChangeQTY(ComboItemData data) {
		boolean succ = false;
		DialogSimpleInput dialog = new DialogSimpleInput(mContext,
				R.drawable.dinein_small, "Quantity",
				"Please input the quantity:",
				String.valueOf(data.mQTY),
				2, 0,
				android.R.drawable.ic_dialog_dialer);
		succ = dialog.show();
		if (succ) {
			String value = dialog.getValue();
			try {
				int qty = Integer.valueOf(value);
				if (qty > 0) {
					data.mQTY = qty;
				} else {
					succ = false;
					DialogMessage.showMessage(mContext,
							"It looks like you entered a wrong quantity.");
				}
			} catch (Exception e) {
				succ = false;
				DialogMessage.showMessage(mContext,
						"It looks like you entered a wrong quantity.");
			}
		}
		return succ;
	}

	protected class ChoiceSetAdapter extends SetAdapter {
		public ChoiceSetAdapter(GridView parent, Context context, int selected,
				int unselect, ButtonCustomAdapter.OnItemClickListener onItemClick) {
			super(parent, context, selected, unselect, onItemClick);
		}

		@Override
		protected boolean checkMust(CBaseData data, TextView tv) {
			boolean finished = false;
			if (data != null && tv != null) {
				CMenuChoiceSet.CParam param = ((CMenuChoiceSet) data).getParams(mLocation);
				if (!param.isRequired()) {
					finished = true;
				} else {
					if (param.isRequired()) {
						if (mItemSelected.existItemOfSet(data)) {
							finished = true;
						}
					}
				}
				if (finished) {
					tv.setTextColor(Color.BLACK);
				} else {
					tv.setTextColor(Color.RED);
				}
			}
			return finished;
		}
	}

	protected class ChoiceItemAdapter extends ItemAdapter {
		/**
		 * Grid size of the shown choice set, each one more than the set's highest column or row
		 * index.
		 */
		private int mCols = 0;
		private int mRows = 0;

		public ChoiceItemAdapter(Context context, int selected, int unselect,
				ButtonCustomAdapter.OnItemClickListener onClick) {
			super(context, selected, unselect, onClick);
			mItems = new ArrayList<CBaseData>();
		}

		@Override
		protected void doClick(TextView v, CBaseData data) {
			// Grid cells wrap choices in CCoordData, but mSelected and the click callback use the
			// unwrapped choice, so highlights match the CChoiceData list loaded from the parent.
			CChoiceData item = ((CChoiceData) ((CCoordData) data).Data);
			if (mSelected.indexOf(item) >= 0) {
				v.setCompoundDrawablesWithIntrinsicBounds(mImageOff, null,
						null, null);
				mSelected.remove(item);
				if (onItemClick != null) {
					onItemClick.OnClick(item, false);
				}
			} else {
				v.setCompoundDrawablesWithIntrinsicBounds(mImageOn, null,
						null, null);
				mSelected.add(item);
				if (onItemClick != null) {
					onItemClick.OnClick(item, true);
				}
			}
		}

		@Override
		protected CBaseData getDataByPosition(int position) {
			return getChoice(position);
		}

		@Override
		protected Drawable getImageUnselect(CBaseData data) {
			CCoordData coord = (CCoordData) data;
			return mContext.getResources().getDrawable(coord.Icon());
		}

		private CCoordData getCoord(int position) {
			return (CCoordData) mItems.get(position);
		}

		private CChoiceData getChoice(int position) {
			CCoordData coord = getCoord(position);
			return coord == null ? null : (CChoiceData) coord.Data;
		};

		@Override
		protected int getFontColor(int position) {
			CCoordData coord = getCoord(position);
			return coord == null ? Color.BLACK : coord.FontColor();
		}

		@Override
		public void setSet(CBaseData set) {
			// Rebuilds only for a different set; the grid is cleared and notified first so a null
			// set or one without a choice set leaves it empty.
			if (mSet != set) {
				mCols = 0;
				mRows = 0;
				mItems.clear();
				notifyDataSetChanged();
				mSet = set;
				if (mSet != null) {
					CChoiceSetData choiceSet = ((CMenuChoiceSet) mSet)
							.getChoiceSet();
					if (choiceSet != null) {
						// Example: highest column 2 and highest row 1 give three columns and two
						// rows, so six cells are added row by row.
						mCols = choiceSet
								.getMaxCol(MercuryPOSApp.appChoiceShowStyle) + 1;
						mRows = choiceSet
								.getMaxRow(MercuryPOSApp.appChoiceShowStyle) + 1;

						// fill the grid row by row, empty cells get a placeholder
						for (int i = 0; i < mRows; i++) {
							for (int j = 0; j < mCols; j++) {
								CCoordData coord = choiceSet.coord(
										MercuryPOSApp.appChoiceShowStyle, i, j);
								if (coord == null) {
									coord = new CCoordData(1);
								}
								mItems.add(coord);
							}
						}
						notifyDataSetChanged();

						// The item container is 120 wide per column, so three columns make it 360.
						int width = 120 * (choiceSet.getMaxCol(MercuryPOSApp.appChoiceShowStyle) + 1);
						llSaleItem.getLayoutParams().width = width;
						mGridItem.setNumColumns(mCols);
						// Scrolls back to the left and top so a new set does not open at the
						// previous scroll offset.
						viewItem.fullScroll(View.FOCUS_LEFT);
						mGridItem.scrollTo(0, 0);
					}
				}
			}
		}
	}

	/**
	 * Rows follow mItemSelected.mItems by position, so a list click index maps straight to the
	 * entry passed to doChangeQTY.
	 */
	private class CQTYAdapter extends BaseAdapter {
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
			View v = LayoutInflater
					.from(mContext)
					.inflate(
							android.R.layout.simple_expandable_list_item_2,
							parent, false);
			TextView label = (TextView) v.findViewById(android.R.id.text1);
			ComboItemData item = mItemSelected.mItems
					.get(position);
			label.setText(item.mItem.getName());

			TextView label1 = (TextView) v.findViewById(android.R.id.text2);
			label1.setText(String
					.format("Q.T.Y: %d", item.mQTY));
			return v;
		}
	}

}
