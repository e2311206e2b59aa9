/*
 * Abstract base for a two-grid choice dialog on an order item. The top grid lists the item's sets
 * with at most one highlighted, and the lower grid lists choices with toggling check marks.
 * Subclasses use the abstract hooks to supply the adapters, the source of the sets, the copying of
 * choices in from the parent and out of the dialog, and the handling of set and item clicks.
 * ItemSelectedList tracks the picked (item, set) pairs. setParent must come before show(), because
 * doShow does nothing without a parent.
 */
package com.caldavik.pos.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

abstract public class DialogSetAndItemBase extends DialogBase {
	protected Context mContext;
	protected View mView;
	protected GridView mGridItem;
	protected HorizontalScrollView viewItem;
	protected LinearLayout llSaleItem;
	protected GridView mGridSet;
	protected LinearLayout llSaleSet;

	protected CBaseData mParent;
	protected SetAdapter mSetAdapter;
	protected ItemAdapter mItemAdapter;
	/**
	 * Picked choices stored as (item, set) pairs, filled by subclasses from the parent and from
	 * item clicks.
	 */
	protected ItemSelectedList mItemSelected = new ItemSelectedList();
	protected int mLocation;

	/**
	 * One picked choice: the item, the set it was picked under, and a quantity that defaults to 1.
	 */
	protected class ComboItemData {
		CBaseData mItem;
		CBaseData mSet;
		int mQTY = 1;

		public ComboItemData(CBaseData item, CBaseData set) {
			mItem = item;
			mSet = set;
			mQTY = 1;
		}

		public ComboItemData(CBaseData item, CBaseData set, int qty) {
			mItem = item;
			mSet = set;
			mQTY = qty;
		}
	}

	/**
	 * Pairs are matched with equals on both the item and the set, and each pair is stored at most
	 * once.
	 */
	protected class ItemSelectedList {
		protected List<ComboItemData> mItems = new ArrayList<DialogSetAndItemBase.ComboItemData>();

		public int indexOf(CBaseData item, CBaseData set) {
			int ret = -1;

			for (int i = 0; i < mItems.size(); i++) {
				ComboItemData data = mItems.get(i);
				if (data.mItem.equals(item) && data.mSet.equals(set)) {
					ret = i;
					break;
				}
			}

			return ret;
		}

		public void add(CBaseData item, CBaseData set) {
			if (indexOf(item, set) < 0) {
				ComboItemData data = new ComboItemData(item, set);
				mItems.add(data);
			}
		}

		/**
		 * Adding a pair that is already present does nothing, so this form never changes the
		 * quantity of an existing pair.
		 */
		public void add(CBaseData item, CBaseData set, int qty) {
			if (indexOf(item, set) < 0) {
				ComboItemData data = new ComboItemData(item, set, qty);
				mItems.add(data);
			}
		}

		public void clear() {
			mItems.clear();
		}

		public void remove(CBaseData item, CBaseData set) {
			int inx = indexOf(item, set);
			if (inx >= 0) {
				mItems.remove(inx);
			}
		}

		/**
		 * Compares sets by getId() rather than equals, unlike the other lookups in this list.
		 */
		public boolean existItemOfSet(CBaseData set) {
			for (int i = 0; i < mItems.size(); i++) {
				ComboItemData data = mItems.get(i);
				if (data.mSet.getId() == set.getId()) {
					return true;
				}
			}

			return false;
		}

		/**
		 * Counts stored pairs, not their quantities, so one pair with mQTY 3 counts as 1.
		 */
		public int getItemCountOfSet(CBaseData set) {
			int ret = 0;

			for (int i = 0; i < mItems.size(); i++) {
				ComboItemData data = mItems.get(i);
				if (data.mSet.equals(set)) {
					ret++;
				}
			}

			return ret;
		}
	}

	/**
	 * Shared base for both grids. It loads the checkbox on and off images and binds each cell's
	 * text and tag, leaving the check image to doDrawSelect.
	 */
	protected abstract class ItemSetAdapter extends ButtonCustomAdapter {
		protected Drawable mImageOn;
		protected Drawable mImageOff;

		public ItemSetAdapter(Context context, int selected, int unselect,
				ButtonCustomAdapter.OnItemClickListener onClick) {
			super(context, selected, unselect, onClick);

			mImageOn = context.getResources().getDrawable(
					android.R.drawable.checkbox_on_background);
			mImageOff = context.getResources().getDrawable(
					android.R.drawable.checkbox_off_background);
		}

		@Override
		protected void doSetButton(int postion, View parent, TextView tv) {
			CBaseData data = mItems.get(postion);

			tv.setTextColor(Color.BLACK);
			tv.setText(data.getName());
			tv.setPadding(2, 2, 2, 2);
			// The tag holds the data object so that SetAdapter.click can find the cell for a given
			// set.
			tv.setTag(data);
			doDrawSelect(tv, data);
		}

		protected abstract void doDrawSelect(TextView clickedView,
				CBaseData itemData);
	}

	/**
	 * Single-choice grid for sets; mSelectedView and mSelectedData hold the one highlighted cell
	 * and its data.
	 */
	protected abstract class SetAdapter extends ItemAdapter {
		protected TextView mSelectedView = null;
		protected CBaseData mSelectedData = null;
		protected GridView mParent = null;

		public SetAdapter(GridView parent, Context context, int selected,
				int unselect, ButtonCustomAdapter.OnItemClickListener onClick) {
			super(context, selected, unselect, onClick);
			mParent = parent;
		}

		/**
		 * Finds the drawn child cell whose tag equals the set and clicks its first child text
		 * view, as a tap would. Nothing happens if no drawn cell matches.
		 */
		public void click(CBaseData selected) {
			for (int i = 0; i < mParent.getChildCount(); i++) {
				View v = mParent.getChildAt(i);
				if (v.getTag().equals(selected) && v instanceof LinearLayout) {
					doClick(((TextView) ((LinearLayout) v).getChildAt(0)),
							selected);
					break;
				}
			}
		}

		/**
		 * Drops the remembered cell and data so a new show does not keep a view from an earlier
		 * layout.
		 */
		public void reset() {
			mSelectedView = null;
			mSelectedData = null;
		}

		protected abstract boolean checkMust(CBaseData data, TextView tv);

		protected boolean checkMust() {
			return checkMust(mSelectedData, mSelectedView);
		}

		@Override
		protected void doClick(TextView clickedView, CBaseData itemData) {
			// Only one cell shows the on image: the previous cell is switched off before the new
			// one is switched on. The listener always receives true, because clicking the current
			// set does not unselect it.
			if (mSelectedView != clickedView) {
				if (mSelectedView != null) {
					mSelectedView.setCompoundDrawablesWithIntrinsicBounds(
							mImageOff, null, null, null);
				}
				clickedView.setCompoundDrawablesWithIntrinsicBounds(mImageOn,
						null, null, null);
				mSelectedView = clickedView;
			}
			mSelectedData = itemData;

			if (onItemClick != null) {
				onItemClick.OnClick(itemData, true);
			}
		}

		@Override
		protected void doDrawSelect(TextView tv, CBaseData data) {
			// When doShow has set mSelectedData but no cell is bound yet, the first cell drawn for
			// that data becomes the selected view. This is how the preselected first set gets its
			// check mark.
			if (mSelectedView == null && mSelectedData == data) {
				mSelectedView = tv;
			}
			if (mSelectedView == tv) {
				tv.setCompoundDrawablesWithIntrinsicBounds(mImageOn, null, null,
						null);
			} else {
				tv.setCompoundDrawablesWithIntrinsicBounds(mImageOff, null,
						null, null);
			}
		}

		@Override
		protected void doSetButton(int postion, View parent, TextView tv) {
			// Cell height is fixed at 48, and checkMust runs before the text is set so the
			// subclass can style the cell for this set.
			parent.getLayoutParams().height = 48;
			CBaseData data = mItems.get(postion);
			checkMust(data, tv);
			tv.setText(data.getName());
			tv.setPadding(2, 2, 2, 2);
			tv.setTag(data);
			doDrawSelect(tv, data);
		}
	}

	/**
	 * Multi-choice grid: each click toggles the item in mSelected and reports the new state to the
	 * listener.
	 */
	protected class ItemAdapter extends ItemSetAdapter {
		protected CBaseData mSet = null;
		protected List<CBaseData> mSelected = new ArrayList<CBaseData>();

		/**
		 * Empty in this class; doShow calls it with the selected set, or with null when there are
		 * no sets.
		 */
		public void setSet(CBaseData set) {
		}

		public ItemAdapter(Context context, int selected, int unselect,
				ButtonCustomAdapter.OnItemClickListener onClick) {
			super(context, selected, unselect, onClick);
		}

		/**
		 * A null return makes doSetButton hide and disable that cell.
		 */
		protected CBaseData getDataByPosition(int position) {
			return mItems.get(position);
		}

		protected int getFontColor(int position) {
			return Color.BLACK;
		}

		@Override
		protected void doClick(TextView clickedView, CBaseData itemData) {
			// Membership is tested with equals through indexOf, so clicking an item already in
			// mSelected removes it, turns its image off and reports false.
			if (mSelected.indexOf(itemData) >= 0) {
				clickedView.setCompoundDrawablesWithIntrinsicBounds(mImageOff,
						null, null, null);
				mSelected.remove(itemData);

				if (onItemClick != null) {
					onItemClick.OnClick(itemData, false);
				}
			} else {
				clickedView.setCompoundDrawablesWithIntrinsicBounds(mImageOn,
						null, null, null);
				mSelected.add(itemData);

				if (onItemClick != null) {
					onItemClick.OnClick(itemData, true);
				}
			}
		}

		@Override
		protected void doDrawSelect(TextView tv, CBaseData data) {
			if (mSelected.indexOf(data) >= 0) {
				tv.setCompoundDrawablesWithIntrinsicBounds(mImageOn, null, null,
						null);
			} else {
				tv.setCompoundDrawablesWithIntrinsicBounds(mImageOff, null,
						null, null);
			}
		}

		@Override
		protected void doSetButton(int postion, View parent, TextView tv) {
			parent.getLayoutParams().height = 48;
			CBaseData data = getDataByPosition(postion);
			if (data == null) {
				parent.setVisibility(View.INVISIBLE);
				parent.setEnabled(false);
			} else {
				parent.setVisibility(View.VISIBLE);
				parent.setEnabled(true);
				tv.setTextColor(getFontColor(postion));
				tv.setText(data.getName());
				tv.setPadding(2, 2, 2, 2);
				tv.setTag(data);
				doDrawSelect(tv, data);
			}
		}
	}

	/**
	 * These adapter click listeners forward to the abstract doItemClick and doSetClick hooks.
	 */
	protected ButtonCustomAdapter.OnItemClickListener onItemItemClick = new ButtonCustomAdapter.OnItemClickListener() {
		@Override
		public void OnClick(CBaseData selectedItem, boolean selected) {
			doItemClick(selectedItem, selected);
		}
	};

	protected ButtonCustomAdapter.OnItemClickListener onSetClick = new ButtonCustomAdapter.OnItemClickListener() {
		@Override
		public void OnClick(CBaseData selectedItem, boolean selected) {
			doSetClick(selectedItem, selected);
		}
	};

	/**
	 * createDialog runs from this constructor and calls the abstract adapter factories, so the
	 * subclass overrides run before the subclass's own field initializers and constructor body.
	 */
	public DialogSetAndItemBase(Context context) {
		mContext = context;
		mView = View.inflate(mContext, R.layout.dialog_choice, null);
		mGridItem = (GridView) mView.findViewById(R.id.grdSaleChoice);
		viewItem = (HorizontalScrollView) mView.findViewById(R.id.hscSaleChoice);
		llSaleItem = (LinearLayout) mView.findViewById(R.id.llSaleChoice);
		mGridSet = (GridView) mView.findViewById(R.id.grdSaleChoiceSet);
		llSaleSet = (LinearLayout) mView.findViewById(R.id.llSaleChoiceSet);
		createDialog();
	}

	protected void createDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setPositiveButton("Ok", onOk);
		builder.setNegativeButton("Cancel", onCancel);
		builder.setView(mView);

		mSetAdapter = createSetAdapter();
		mGridSet.setAdapter(mSetAdapter);
		mItemAdapter = createItemAdapter();
		mGridItem.setAdapter(mItemAdapter);
		mDialog = builder.create();
	}

	abstract protected SetAdapter createSetAdapter();

	abstract protected ItemAdapter createItemAdapter();

	abstract protected List<CBaseData> getSetsOfParent();

	abstract protected void doCopyItemFromParent();

	abstract protected void doCopyItemFromDialog();

	abstract protected void checkValid();

	abstract protected void doItemClick(CBaseData selectedItem, boolean selected);

	abstract protected void doSetClick(CBaseData selectedItem, boolean selected);

	protected void setOkEnable(boolean enable) {
		setButtonEnable(mDialog, AlertDialog.BUTTON_POSITIVE, enable);
	}

	/**
	 * Returns false and shows nothing when no parent is set. The set grid gets one column per set
	 * and a width of 120 per set, so 3 sets give 3 columns and a width of 360. checkValid runs
	 * after show, when the dialog's buttons exist.
	 */
	protected boolean doShow() {
		if (mParent != null) {
			mSetAdapter.reset();
			mSetAdapter.mItems = getSetsOfParent();
			mGridSet.setNumColumns(mSetAdapter.getCount());
			llSaleSet.getLayoutParams().width = mSetAdapter.getCount() * 120;
			doCopyItemFromParent();
			if (mSetAdapter.mItems.size() > 0) {
				mSetAdapter.mSelectedData = mSetAdapter.mItems.get(0);
				mItemAdapter.setSet(mSetAdapter.mSelectedData);
			} else {
				mItemAdapter.setSet(null);
			}
			mSetAdapter.notifyDataSetChanged();
			mItemAdapter.notifyDataSetChanged();
			mDialog.show();

			checkValid();

			return true;
		}

		return false;
	}

	/**
	 * doLoop runs only when doShow has succeeded.
	 */
	public boolean show() {
		return doShow() && doLoop();
	}

	public CBaseData getParent() {
		return mParent;
	}

	/**
	 * The parent is cast to COrderItemData to read its order location, so any other type throws
	 * ClassCastException. A null parent clears mParent but leaves mLocation unchanged.
	 */
	public void setParent(CBaseData parent) {
		mParent = parent;
		if (mParent != null) {
			mLocation = ((COrderItemData) mParent).getOrderLocation();
		}
	}

	public void copyItemFromDialog() {
		doCopyItemFromDialog();
	}
}
