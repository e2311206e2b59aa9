/*
 * A modal combo picker: one row of sets on top and a grid of checkable items below, with selected
 * item/set pairs kept in mItemSelected. show() fills the set row from the parent data and then
 * blocks in a nested Looper.loop(). It returns when doOkClick or doCancelClick posts to mHandler,
 * whose handler throws to end the loop. Subclasses supply the adapters, the click reactions, the
 * set list, validation and copying selections to and from the parent. show() returns false without
 * blocking unless setParentData was given a non-null value first.
 */
package com.caldavik.pos.lib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

public abstract class SKSetAndItem extends LinearLayout {

	/**
	 * doShow sizes the set row as set count times this width, so 4 sets give a 620-pixel-wide row.
	 */
	protected static final int CELL_WIDTH = 155;
	protected static final int CELL_WIDTH_HALF = 80;

	protected Context mContext;
	/**
	 * Written by doOkClick or doCancelClick just before they post the message that ends doLoop;
	 * doLoop returns its negation.
	 */
	protected boolean mCanceled;
	protected GridView mGridSet;
	protected GridView mGridItem;
	protected HorizontalScrollView viewItem;
	protected LinearLayout llSaleSet;
	protected LinearLayout llSaleItem;
	protected SetAdapter mSetAdapter;
	protected ItemAdapter mItemAdapter;

	/**
	 * Holds one entry per distinct item and set pair; adding a pair that is already present is
	 * ignored.
	 */
	protected ItemSelectedList mItemSelected = new ItemSelectedList();

	/**
	 * Replaced on every doLoop, so doOkClick and doCancelClick may only be called after show() has
	 * entered its loop.
	 */
	protected Handler mHandler = null;

	protected OnButtonEnableChangeListener mOnOkEnableChange;

	protected CBaseData mParentData;
	
	/**
	 * Copied from the parent in setParentData, which casts the parent to COrderItemData.
	 */
	protected int mLocation;

	/**
	 * Routes item-grid clicks to doItemClick; ItemAdapter.doClick passes true when an item becomes
	 * checked and false when it is unchecked.
	 */
	protected ButtonCustomAdapter.OnItemClickListener onItemItemClick = new ButtonCustomAdapter.OnItemClickListener() {

		public void OnClick(CBaseData itemData, boolean flag) {
			doItemClick(itemData, flag);
		}
	};

	/**
	 * Routes set-row clicks to doSetClick; SetAdapter.doClick always passes true.
	 */
	protected ButtonCustomAdapter.OnItemClickListener onSetClick = new ButtonCustomAdapter.OnItemClickListener() {

		public void OnClick(CBaseData itemData, boolean flag) {
			doSetClick(itemData, flag);
		}
	};

	/**
	 * The create* factories run inside this super constructor, before a subclass's own field
	 * initializers have run.
	 */
	public SKSetAndItem(Context context, AttributeSet atts) {
		super(context, atts);
		mContext = context;
		LayoutInflater.from(getContext()).inflate(R.layout.set_and_item, this);
		mGridItem = (GridView) findViewById(R.id.grdSaleChoice);
		viewItem = (HorizontalScrollView) findViewById(R.id.hscSaleChoice);
		llSaleItem = (LinearLayout) findViewById(R.id.llSaleChoice);
		mGridSet = (GridView) findViewById(R.id.grdSaleChoiceSet);
		llSaleSet = (LinearLayout) findViewById(R.id.llSaleChoiceSet);

		mSetAdapter = createSetAdapter();
		mGridSet.setAdapter(mSetAdapter);

		mItemAdapter = createItemAdapter();
		mGridItem.setAdapter(mItemAdapter);
	}

	/**
	 * One chosen item within one set; the quantity is 1 unless given.
	 */
	protected class ComboItemData {
		CBaseData mSet;

		CBaseData mItem;

		int mQTY = 1;

		public ComboItemData(CBaseData item, CBaseData set) {
			this.mItem = item;
			this.mSet = set;
			this.mQTY = 1;
		}

		public ComboItemData(CBaseData item, CBaseData set, int qty) {
			this.mItem = item;
			this.mSet = set;
			this.mQTY = qty;
		}
	}

	protected class ItemSelectedList {

		protected List<ComboItemData> mItems = new ArrayList<ComboItemData>();

		/**
		 * Linear scan that matches with equals on both item and set, returning the first match or
		 * -1.
		 */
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

		/**
		 * An existing pair keeps its entry unchanged, so add(a, s, 3) after add(a, s) still leaves
		 * quantity 1.
		 */
		public void add(CBaseData item, CBaseData set) {

			int inx = indexOf(item, set);
			if (inx < 0) {
				ComboItemData data = new ComboItemData(item, set);
				mItems.add(data);
			}
		}

		public void add(CBaseData item, CBaseData set, int qty) {

			int inx = indexOf(item, set);
			if (inx < 0) {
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
		 * Matches sets by getId rather than by equals, unlike indexOf.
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
		 * Counts entries whose set id matches; two items chosen under the set with id 5 give 2.
		 */
		public int getItemCountOfSet(CBaseData set) {
			int ret = 0;
			for (int i = 0; i < mItems.size(); i++) {
				ComboItemData data = mItems.get(i);
				if (data.mSet.getId() == set.getId()) {
					ret++;
				}
			}
			return ret;
		}
	}

	protected boolean doLoop() {
		// Runs a nested message loop; the handler throws to leave it.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				throw new RuntimeException();
			}
		};

		// The no-argument Handler binds to this thread's Looper, so loop() here dispatches that
		// same queue and leaves only through an exception. Any RuntimeException raised while
		// dispatching other messages also ends the loop here.
		try {
			Looper.loop();

		} catch (RuntimeException e2) {

		}

		// true means OK was pressed and false means Cancel was pressed.
		return !mCanceled;
	}

	protected void setOkEnable(boolean show) {
		if (mOnOkEnableChange != null)
			mOnOkEnableChange.OnButtonEnableChange(show);
	}

	protected abstract SetAdapter createSetAdapter();

	protected abstract ItemAdapter createItemAdapter();

	protected abstract void doItemClick(CBaseData data, boolean check);

	protected abstract void doSetClick(CBaseData data, boolean check);

	protected abstract List<CBaseData> getSetsOfParent();

	protected abstract void checkValid();

	protected abstract void doCopyItemFromParent();

	protected abstract void doCopyItemFromDialog();

	/**
	 * Single-selection adapter for the set row. It inherits mSet and mSelected from ItemAdapter,
	 * and doShow clears both.
	 */
	protected abstract class SetAdapter extends ItemAdapter {

		protected TextView mSelectedView = null;
		protected CBaseData mSelectedData = null;
		protected GridView mParent = null;

		public SetAdapter(GridView parent, Context context, int resSelected,
				int resUnselect,
				ButtonCustomAdapter.OnItemClickListener onClick) {
			super(context, resSelected, resUnselect, onClick);
			mParent = parent;
		}

		/**
		 * Searches only the grid's current child views for one whose tag equals data, then clicks
		 * its first child as a TextView. If no child matches, nothing happens.
		 */
		public void click(CBaseData data) {
			{
				for (int i = 0; i < mParent.getChildCount(); i++) {
					View view = mParent.getChildAt(i);
					if (view.getTag().equals(data)
							&& view instanceof LinearLayout) {
						TextView v = (TextView) (((LinearLayout) view)
								.getChildAt(0));
						doClick(v, data);
						break;
					}
				}
			}
		}

		public void reset() {
			mSelectedView = null;
			mSelectedData = null;

		}

		@Override
		protected void doClick(TextView v, CBaseData data) {
			// Checkbox drawables are swapped only when a different view is clicked. The data, the
			// callback and the redraw below still run on a repeat click.
			if (mSelectedView != v) {

				if (mSelectedView != null)
					mSelectedView.setCompoundDrawablesWithIntrinsicBounds(
							mImageOff, null, null, null);

				v.setCompoundDrawablesWithIntrinsicBounds(mImageOn, null, null,
						null);
				mSelectedView = v;
			}

			mSelectedData = data;

			if (onItemClick != null)
				onItemClick.OnClick(data, true);
			notifyDataSetChanged();
		}

		@Override
		protected void doDrawSelect(TextView v, CBaseData data) {
			// Uses identity, so mSelectedData must be the same object held in mItems, as doShow
			// does with mItems.get(0). Redrawing the selected cell also rebinds mSelectedView to
			// its recycled view.
			if (mSelectedData == data) {
				mSelectedView = v;
				v.setCompoundDrawablesWithIntrinsicBounds(mImageOn, null, null,
						null);
			} else {
				v.setCompoundDrawablesWithIntrinsicBounds(mImageOff, null,
						null, null);
			}

		}

		protected abstract boolean checkMust(CBaseData data, TextView view);

		protected boolean checkMust() {
			return checkMust(mSelectedData, mSelectedView);
		}

		/**
		 * checkMust is called for every drawn set button and its result is not used here.
		 */
		protected void doSetButton(int position, View parent, TextView tv) {
			parent.getLayoutParams().height = MercuryPOSApp.appMenuHeight;

			CBaseData data = mItems.get(position);
			checkMust(data, tv);

			tv.setText(data.getName());
			tv.setPadding(2, 2, 2, 2);
			tv.setTag(data);
			doDrawSelect(tv, data);

		}
	}

	protected class ItemAdapter extends ItemSetAdapter {

		protected CBaseData mSet = null;
		protected List<CBaseData> mSelected = new ArrayList<CBaseData>();

		public ItemAdapter(Context context, int resSelected, int resUnselect,
				ButtonCustomAdapter.OnItemClickListener onClick) {
			super(context, resSelected, resUnselect, onClick);

		}

		public void setSet(CBaseData set) {

		}

		protected void doClick(TextView v, CBaseData data) {

			// Toggles membership by equals: a selected item is unchecked, removed and reported
			// with false, and any other item is checked, added and reported with true.
			if (mSelected.indexOf(data) >= 0) {
				v.setCompoundDrawablesWithIntrinsicBounds(mImageOff, null, null,
						null);
				mSelected.remove(data);

				if (onItemClick != null)
					onItemClick.OnClick(data, false);

			} else {
				v.setCompoundDrawablesWithIntrinsicBounds(mImageOn, null, null,
						null);
				mSelected.add(data);

				if (onItemClick != null)
					onItemClick.OnClick(data, true);
			}

		}

		protected void doDrawSelect(TextView v, CBaseData data) {

			if (mSelected.indexOf(data) >= 0) {
				v.setCompoundDrawablesWithIntrinsicBounds(mImageOn, null, null,
						null);
			} else {
				v.setCompoundDrawablesWithIntrinsicBounds(mImageOff, null,
						null, null);
			}

		}
		
		protected int getFontColor(int position){
			return Color.BLACK;
		}

		/**
		 * Subclasses may override this; a null result hides the cell.
		 */
		protected CBaseData getDataByPosition(int position) {

			return mItems.get(position);
		}
		
		protected void doSetButton(int position, View parent, TextView tv) {
			parent.getLayoutParams().height = MercuryPOSApp.appMenuHeight;

			CBaseData data = getDataByPosition(position);
			// INVISIBLE rather than GONE keeps the empty cell's place in the grid, and the cell is
			// disabled so it cannot be clicked.
			if (data == null) {
				parent.setVisibility(View.INVISIBLE);
				parent.setEnabled(false);
			} else {
				parent.setVisibility(View.VISIBLE);
				parent.setEnabled(true);
				tv.setTextColor(getFontColor(position));

				tv.setText(data.getName());
				tv.setPadding(2, 2, 2, 2);
				tv.setTag(data);
				doDrawSelect(tv, data);
			}
		}
	}

	protected abstract class ItemSetAdapter extends ButtonCustomAdapter {

		protected Drawable mImageOn;
		protected Drawable mImageOff;

		public ItemSetAdapter(Context context, int resSelected,
				int resUnselect, OnItemClickListener onClick) {
			super(context, resSelected, resUnselect, onClick);
			// The on and off checkbox images come from the platform's built-in drawables.
			mImageOn = context.getResources().getDrawable(
					android.R.drawable.checkbox_on_background);
			mImageOff = context.getResources().getDrawable(
					android.R.drawable.checkbox_off_background);
		}

		protected abstract void doDrawSelect(TextView v, CBaseData data);

		protected void doSetButton(int position, View parent, TextView tv) {
			parent.getLayoutParams().height = MercuryPOSApp.appMenuHeight;

			CBaseData data = mItems.get(position);

			tv.setTextColor(Color.BLACK);

			tv.setText(data.getName());
			tv.setPadding(2, 2, 2, 2);
			tv.setTag(data);
			doDrawSelect(tv, data);
		}
	}

	public boolean show() {

		// The loop is entered only when doShow succeeded, that is when parent data is set.
		if (!doShow())
			return false;
		else
			return doLoop();
	}

	/**
	 * Order matters here: clear the old set selection, load the sets, size the row, copy the
	 * parent's choices, select the first set, redraw, then validate. doCopyItemFromParent
	 * therefore runs before mItemAdapter is pointed at a set.
	 */
	protected boolean doShow() {
		if (mParentData != null) {

			mSetAdapter.reset();
			mSetAdapter.mSet = null;
			mSetAdapter.mSelected.clear();
			mSetAdapter.mItems = getSetsOfParent();

			// One column per set keeps every set on a single row; 3 sets give 3 columns and a
			// 465-pixel-wide row.
			mGridSet.setNumColumns(mSetAdapter.getCount());

			llSaleSet.getLayoutParams().width = mSetAdapter.getCount()
					* CELL_WIDTH;

			doCopyItemFromParent();

			if (mSetAdapter.mItems.size() > 0) {
				mSetAdapter.mSelectedData = mSetAdapter.mItems.get(0);
				mItemAdapter.setSet(mSetAdapter.mSelectedData);

			} else {
				// With no sets, the item adapter gets null for its set.
				mItemAdapter.setSet(null);
			}

			mSetAdapter.notifyDataSetChanged();
			mItemAdapter.notifyDataSetChanged();
			checkValid();
			return true;
		} else {

			return false;
		}
	}

	/**
	 * Sets the result before posting, so doLoop reads false for mCanceled once the message
	 * arrives.
	 */
	public void doOkClick() {
		mCanceled = false;
		Message m = mHandler.obtainMessage();
		mHandler.sendMessage(m);
	}

	public void doCancelClick() {
		mCanceled = true;
		Message m = mHandler.obtainMessage();
		mHandler.sendMessage(m);
	}

	public CBaseData getParentData() {
		return mParentData;
	}

	/**
	 * A non-null parent must be a COrderItemData because of the cast below.
	 */
	public void setParentData(CBaseData parentData) {
		mParentData = parentData;
		if (mParentData != null)
			mLocation = ((COrderItemData)mParentData).getOrderLocation();
	}

	public interface OnButtonEnableChangeListener extends EventListener {
		void OnButtonEnableChange(boolean enabled);
	}

	public void setOkEnabelChangeListener(OnButtonEnableChangeListener l) {
		mOnOkEnableChange = l;
	}

	/**
	 * Public entry point that lets the host trigger the subclass's copy-back of dialog selections.
	 */
	public void copyItemFromDialog() {
		doCopyItemFromDialog();
	}

}
