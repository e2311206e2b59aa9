/*
 * Shows one choice set as a grid of buttons, each placed at the row and column stored for it. It
 * inflates a layout into itself. setChoiceSet sets the grid's column count and its container
 * width, then the inner adapter turns the set into a row-major list, filling any gap with an empty
 * slot. A button click goes through the adapter's listener to DoOnChoiceClick and then to the
 * registered OnChoiceClickListener. onFinishInflate must run before setChoiceSet or clear, because
 * it creates the grid and the adapter they use.
 */
package com.caldavik.pos.lib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.EventListener;

public class SKChoiceGrid extends LinearLayout {
	public interface OnChoiceClickListener extends EventListener {
		public void OnClick(CBaseData data);
	};

	/**
	 * Holds one CCoordData per grid cell in row-major order, so cell (r, c) sits at index
	 * r*mCols+c; with 3 columns, cell (1, 2) is at index 5.
	 */
	private class ChoiceAdapter extends ButtonCustomAdapter {
		private int mCols = 0; // gridview 列数
		private int mRows = 0; // gridview 行数
		private CChoiceSetData mChoiceSet = null;

		public ChoiceAdapter(Context context, OnItemClickListener onClick) {
			super(context, R.drawable.menu_16, R.drawable.menu_00, onClick);
			mItems = new ArrayList<CBaseData>();
		}

		@Override
		protected void doClick(TextView v, CBaseData data) {
			// The coordinate wraps the real menu entry; a click on a cell whose Data is null
			// reports nothing.
			CBaseData menu = ((CCoordData)data).Data;
			if (onItemClick == null || menu == null)
				return;
			if (menu instanceof CChoiceData)
				((CChoiceData)menu).SetIdofCoord = ((CCoordData)data).SetId;
			onItemClick.OnClick(menu, true);
		}
		
		@Override
		protected void doSetButton(int position, View parent, TextView tv) {
			// Sets the row height to 50 on every bind, whatever height the inflated cell layout
			// gives.
			parent.getLayoutParams().height = 50;
			CBaseData menu = getMenu(position);
			// Empty cells are made INVISIBLE and disabled rather than GONE, so they still take
			// their grid space and the other cells keep their row and column positions.
			if (menu == null) {
				parent.setVisibility(View.INVISIBLE);
				parent.setEnabled(false);
			}
			else {
				parent.setVisibility(View.VISIBLE);
				parent.setEnabled(true);
				tv.setTextColor(getFontColor(position));
				tv.setText(menu.getName());
				tv.setPadding(2, 2, 2, 2);
			}
		}

		@Override
		protected Drawable getImageUnselect(CBaseData data) {
			CCoordData coord = (CCoordData) data;
			return mContext.getResources().getDrawable(coord.Icon());
		}

		/**
		 * Every item is a CCoordData because setChoiceSet only adds those; a position outside the
		 * list throws from the list's get.
		 */
		private CCoordData getCoord(int position) {
			return (CCoordData)mItems.get(position);
		}

		private CBaseData getMenu(int position) {
			CCoordData coord = getCoord(position);
			return coord == null ? null : coord.Data;
		}

		private int getFontColor(int position) {
			CCoordData coord = getCoord(position);
			return coord == null ? Color.BLACK : coord.FontColor();
		}

		/**
		 * Passing the same set object again returns at once without rebuilding, so changes made
		 * inside that object do not show until a different set, or null, is passed in between.
		 */
		public void setChoiceSet(CChoiceSetData choiceSet) {
			if (mChoiceSet == choiceSet)
				return;
			
			mCols = 0;
			mRows = 0;
			this.mItems.clear();
			mChoiceSet = choiceSet;
			if (mChoiceSet != null) {
				// getMaxCol and getMaxRow give zero-based maximum indices, so adding 1 gives the
				// count; a largest column of 2 gives 3 columns.
				mCols = choiceSet.getMaxCol(MercuryPOSApp.appCategroyShowStyle) + 1;
				mRows = choiceSet.getMaxRow(MercuryPOSApp.appCategroyShowStyle) + 1;
				for (int r = 0; r < mRows; r++) {
					for (int c = 0; c < mCols; c++) {
						CCoordData coord = choiceSet.coord(MercuryPOSApp.appCategroyShowStyle, r, c);
						if (coord == null)
							coord = new CCoordData(0); // use empty slot
						mItems.add(coord);
					}
				}
			}
			// Also runs after a clear, so the grid refreshes and shows its empty view.
			this.notifyDataSetChanged();// 通知刷新
		}
	}

	/* 控件 */
	private GridView mGridChoice;
	private LinearLayout lineChoice;
	private TextView mEmptyView;
	private HorizontalScrollView viewChoice;

	private ChoiceAdapter mChoiceAdapter;
	private Context mParent;
	/**
	 * -1 means no column count has been applied yet; setChoiceSet compares against it to skip
	 * re-laying out the grid when the width is unchanged.
	 */
	private int mCols = -1;
	private OnChoiceClickListener mClickListener = null;
	
	public SKChoiceGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
		/* 存储上下文 */
		this.mParent = context;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Inflates the control's layout into this view; the findViewById lookups below depend on
		// it.
		LayoutInflater.from(getContext()).inflate(R.layout.menu_ctrl, this);
		lineChoice = (LinearLayout) findViewById(R.id.llMenuCtrl);
		viewChoice = (HorizontalScrollView)findViewById(R.id.hscMenuCtrl);

		mChoiceAdapter = new ChoiceAdapter(mParent, DoOnChoiceClick);
		mGridChoice = (GridView) findViewById(R.id.grdMenuCtrl);
		mGridChoice.setAdapter(mChoiceAdapter);

		// 无可选项时，显示no available choice提示内容
		mEmptyView = (TextView) findViewById(R.id.labEmptyMenuCtrl);
		mEmptyView.setText("no available choice");
		// The grid shows this label in place of its cells while the adapter has no items, as after
		// clear.
		mGridChoice.setEmptyView(mEmptyView);
	}

	public void clear() {
		mChoiceAdapter.setChoiceSet(null);
		mCols = -1;
		// -1 is GridView.AUTO_FIT; the grid and the label also return to full width.
		mGridChoice.setNumColumns(-1);
		lineChoice.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
		mEmptyView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
	}

	public void setChoiceSet(CChoiceSetData choiceSet) {
		if (choiceSet == null)
			clear();
		else {
			// Column count and container width change only when the count differs from the one
			// last applied; 4 columns give a width of 4*155 = 620.
			int cols = choiceSet.getMaxCol(MercuryPOSApp.appCategroyShowStyle) + 1;
			if (mCols != cols) {
				mGridChoice.setNumColumns(cols);
				lineChoice.getLayoutParams().width = cols * 155;
				mCols = cols;
			}
			mChoiceAdapter.setChoiceSet(choiceSet);
			// Each new set starts scrolled back to its leftmost column.
			viewChoice.fullScroll(HorizontalScrollView.FOCUS_LEFT); // 滚动窗体到最左端
		}
	}

	public void setOnChoiceClickListener(OnChoiceClickListener listener) {
		mClickListener = listener;
	}

	/**
	 * Turns the adapter's two-argument click into the one-argument public callback and drops the
	 * selected flag; the listener is read at click time, so it can be set at any point after
	 * inflation.
	 */
	private ButtonCustomAdapter.OnItemClickListener DoOnChoiceClick = new ButtonCustomAdapter.OnItemClickListener() {
		@Override
		public void OnClick(CBaseData item, boolean selected) {
			if (mClickListener != null)
				mClickListener.OnClick(item);
		}
	};
}
