/*
 * A layout with two grids: the given menu's choice sets sit in a single row, and the choices of
 * the selected set are placed in a grid by their stored row and column. show loads the sets and
 * opens the first one. Clicking a set switches the choice grid to it. Clicking a choice passes the
 * current choice set and the clicked choice to the OnChoiceSelected listener.
 */
package com.caldavik.pos.lib;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.EventListener;

public class SKPizzaChoice extends LinearLayout 
{	
	protected static final int CELL_WIDTH_HALF = 80;
	/**
	 * Width in pixels given to each cell when the grid containers are sized.
	 */
	protected static final int CELL_WIDTH = 155;
	
	protected Context mContext;
	
	protected HorizontalScrollView viewItem;
  	protected GridView mGridItem;
    protected LinearLayout llSaleItem;
    protected GridView mGridSet;
    protected LinearLayout llSaleSet;

    private CMenuData mMenu;
  		
  	public SKPizzaChoice(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mContext = context;
		
		// Inflates the shared layout into this view; the grids below are looked up from it.
		LayoutInflater.from(this.getContext()).inflate(R.layout.set_and_item, this);
    	
    	mGridItem = (GridView)findViewById(R.id.grdSaleChoice);
    	viewItem = (HorizontalScrollView)findViewById(R.id.hscSaleChoice);
    	llSaleItem = (LinearLayout)findViewById(R.id.llSaleChoice);
    	
    	mGridSet = (GridView)findViewById(R.id.grdSaleChoiceSet);
    	llSaleSet = (LinearLayout)findViewById(R.id.llSaleChoiceSet);
    	
    	mSetAdapter = new ChoiceSetAdapter(mContext, R.drawable.choice_17, R.drawable.choice_00, onChoiceSetClick);
    	mGridSet.setAdapter(mSetAdapter);
    	
    	mItemAdapter = new ChoiceAdapter(mContext, R.drawable.choice_17, R.drawable.choice_19, onChoiceClick);
    	mGridItem.setAdapter(mItemAdapter);
	}
  	
  	/**
  	 * Gives the set grid one column per set so that the sets sit in a single row. Example: 4 sets
  	 * give 4 columns in a 620 px container. It then opens the first set, or shows an empty choice
  	 * grid when there are no sets.
  	 */
  	public void show(CMenuData menu)
  	{
  		mMenu = menu;
  		mSetAdapter.mItems = mMenu.getChoiceSets();			
    	mGridSet.setNumColumns(mSetAdapter.getCount());
    	int width = mSetAdapter.getCount() * CELL_WIDTH;			
    	llSaleSet.getLayoutParams().width = width;

    	if (mSetAdapter.mItems.size() > 0)
    	{
    		mItemAdapter.setSet((CMenuChoiceSet)mSetAdapter.mItems.get(0));
    	}
    	else
    	{
    		mItemAdapter.setSet(null);
    	}
  	}

  	public interface OnChoiceSelectedListener extends EventListener 
    {
		void OnChoiceSelected(CBaseData choiceSetData, CBaseData choiceItemData);
    }
	private OnChoiceSelectedListener mOnChoiceSelected;
    public void setOnChoiceSelected(OnChoiceSelectedListener onChoiceSelected)
    {
    	mOnChoiceSelected = onChoiceSelected;
    }

  	
   	//set adapter
   	protected ChoiceSetAdapter mSetAdapter;
   	public class ChoiceSetAdapter extends ButtonCustomAdapter
	{
		public ChoiceSetAdapter(Context context, int selected, int unselect, OnItemClickListener onClick)
		{
			super(context, selected, unselect, onClick);
		}
		
		@Override
		protected void doSetButton(int position, View parent, TextView tv)
		{
			// Row height comes from the app-wide menu height.
			parent.getLayoutParams().height = MercuryPOSApp.appMenuHeight;
			CBaseData data = mItems.get(position);
			tv.setTextColor(Color.BLACK);
			tv.setText(data.getName());
			tv.setPadding(2, 2, 2, 2);
			tv.setTag(data);
		}
	}	
	
	//item adapter
	protected ChoiceAdapter mItemAdapter;
	/**
	 * mItems holds CCoordData cells row by row, mRows times mCols of them, with placeholders
	 * filling the gaps.
	 */
	public class ChoiceAdapter extends ButtonCustomAdapter
	{
		private CMenuChoiceSet mSet = null;
		private int mCols = 0;
		private int mRows = 0;
		
		public ChoiceAdapter(Context context, int selected, int unselect, OnItemClickListener onclick)
		{
			super(context, selected, unselect, onclick);
			mItems = new ArrayList<CBaseData>();
		}
		
		@Override
		protected void doSetButton(int position, View parent, TextView tv)
		{
			parent.getLayoutParams().height = MercuryPOSApp.appMenuHeight;
			CChoiceData data = this.getChoice(position);
			// Cells without a choice are made invisible (4) rather than removed, so they keep
			// their place in the grid and take no clicks; real cells are set back to visible (0).
			if (data == null)
			{
				parent.setVisibility(4);
				parent.setEnabled(false);
			}
			else
			{
				parent.setVisibility(0);
				parent.setEnabled(true);
				
				tv.setTextColor(this.getFontColor(position));
				tv.setText(data.getName());
				tv.setPadding(2, 2, 2, 2);
				tv.setTag(data);
			}
		}

		private CCoordData getCoord(int position)
		{
			return (CCoordData)mItems.get(position);
		}
		
		private CChoiceData getChoice(int position)
		{
			CCoordData coord = this.getCoord(position);
			return coord == null ? null : (CChoiceData)coord.Data;
		}
		
		private int getFontColor(int position)
		{
			CCoordData coord = this.getCoord(position);
			return coord == null ? Color.BLACK : coord.FontColor();
		}
		
		public CChoiceSetData getChoiceSet()
		{
			return mSet == null ? null : mSet.getChoiceSet();
		}
		
		/**
		 * Rebuilds the grid only when the set changes. The first notifyDataSetChanged empties the
		 * grid even if the new set or its choice set is null. Example: getMaxCol 2 and getMaxRow 1
		 * give 3 columns and 2 rows; cell (i, j) lands at index i*3+j and the container is 465 px
		 * wide.
		 */
		public void setSet(CMenuChoiceSet set)
		{
			if (mSet != set)
			{
				mRows = mCols = 0;
				mSet = set;
				mItems.clear();
				this.notifyDataSetChanged();
				
				if (mSet != null)
				{
					CChoiceSetData choiceSet = mSet.getChoiceSet();
					if (choiceSet != null)
					{
						mCols = choiceSet.getMaxCol(MercuryPOSApp.appChoiceShowStyle) + 1;
						mRows = choiceSet.getMaxRow(MercuryPOSApp.appChoiceShowStyle) + 1;
						CCoordData coord;
						for (int i = 0; i < mRows; i++)
						{
							for (int j = 0; j < mCols; j++)
							{
								// empty grid cells get a blank placeholder
								if ((coord = choiceSet.coord(MercuryPOSApp.appChoiceShowStyle, i, j)) == null)
								{
									coord = new CCoordData(1);
								}
								mItems.add(coord);
							}
						}
						
						this.notifyDataSetChanged();
						int width = (choiceSet.getMaxCol(MercuryPOSApp.appChoiceShowStyle) + 1) * CELL_WIDTH;			
				    	llSaleItem.getLayoutParams().width = width;
				    	mGridItem.setNumColumns(mCols);
				    	
						viewItem.fullScroll(View.FOCUS_LEFT);
						mGridItem.scrollTo(0, 0);
					}
				}
			}
		}
	}
	
	/**
	 * The clicked item is a grid cell, so its Data is passed on together with the set now shown.
	 * This fires on every click, whatever the selected flag says.
	 */
	private ButtonCustomAdapter.OnItemClickListener onChoiceClick = new ButtonCustomAdapter.OnItemClickListener()
	{
		@Override
		public void OnClick(CBaseData item, boolean selected)
		{
			if (mOnChoiceSelected != null)
			{
				mOnChoiceSelected.OnChoiceSelected(mItemAdapter.getChoiceSet(), ((CCoordData)item).Data);
			}
		}
	};
	/**
	 * Only a set becoming selected switches the choice grid.
	 */
	private ButtonCustomAdapter.OnItemClickListener onChoiceSetClick = new ButtonCustomAdapter.OnItemClickListener()
	{
		@Override
		public void OnClick(CBaseData item, boolean selected)
		{
			if (selected)
			{
				mItemAdapter.setSet((CMenuChoiceSet)item);
			}
		}
	};
}
