/*
 * A horizontally scrolling grid of menu buttons laid out from a category's row/column map.
 * setCategory sets the column count and width from the category, then passes it to MenuAdapter.
 * MenuAdapter flattens every row and column into a list, filling missing positions with fresh
 * CCoordData objects. Button clicks go from ButtonCustomAdapter through doClick to DoOnMenuClick,
 * then to the listener set with setOnMenuClickListener. The child views are created in
 * onFinishInflate, so clear and setCategory rely on inflation having finished. mLocation, set by
 * setLocation, decides which price menu buttons show.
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
import java.util.Date;
import java.util.EventListener;

public class SKMenuGrid extends LinearLayout {
	private LinearLayout lineMenu;
	private MenuAdapter mMenuAdapter;
	private HorizontalScrollView viewMenu;
	private GridView mGridMenu;
	/**
	 * -1 means no fixed column count, so the next non-null setCategory always applies its count
	 * and width.
	 */
	private int mCols = -1;
	
	public interface OnMenuClickListener extends EventListener {
		void OnClick(CBaseData menu);
	}
	private OnMenuClickListener mClickListener = null;
	private Context mParent;
	private int mLocation;
	
    public SKMenuGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        mParent = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        LayoutInflater.from(getContext()).inflate(R.layout.menu_ctrl, this);

        lineMenu = (LinearLayout) findViewById(R.id.llMenuCtrl);
        viewMenu = (HorizontalScrollView) findViewById(R.id.hscMenuCtrl);
        mMenuAdapter = new MenuAdapter(mParent, DoOnMenuClick);
        mGridMenu = (GridView) findViewById(R.id.grdMenuCtrl);
        mGridMenu.setAdapter(mMenuAdapter);
        mGridMenu.setEmptyView(findViewById(R.id.labEmptyMenuCtrl));
    }
    
    public void clear() {
    	// Resets the adapter's category too, so a later setCategory with the same object rebuilds
    	// the items instead of being skipped.
    	mMenuAdapter.setCategory(null);
    	mCols = -1;
    	mGridMenu.setNumColumns(GridView.AUTO_FIT);
		ViewGroup.LayoutParams layoutParams = lineMenu.getLayoutParams();
		layoutParams.width = LayoutParams.MATCH_PARENT;
    }

    public void setCategory(CCategoryData category) {
    	if(category == null) {
    		clear();
    	} else {
	    	// Columns are the highest column index plus one, each 155 px wide. For example, a max
	    	// column of 4 gives 5 columns and a 775 px wide grid.
	    	int cols = category.getMaxCol(MercuryPOSApp.appCategroyShowStyle) + 1;
	    	// Skips resizing when the column count is unchanged.
	    	if(mCols != cols) {
	    		mGridMenu.setNumColumns(cols); 	
	            ViewGroup.LayoutParams layoutParams = lineMenu.getLayoutParams();
	            layoutParams.width = cols * 155;
	            mCols = cols;
	    	}
	    	mMenuAdapter.setCategory(category);
	    	// Each newly shown category starts scrolled to its left edge.
	    	viewMenu.fullScroll(View.FOCUS_LEFT);
	    }
    }

    private class MenuAdapter extends ButtonCustomAdapter {
    	/**
    	 * Separate from the outer mCols; these count the adapter's own rows and columns.
    	 */
    	private int mCols = 0;
    	private int mRows = 0;
    	private CCategoryData mCategory = null;
    	
		public MenuAdapter(Context context, OnItemClickListener click) {
			super(context, R.drawable.menu_16, R.drawable.menu_00, click);
			mItems = new ArrayList<CBaseData>();
		}
    	
		@Override
		protected Drawable getImageUnselect(CBaseData data) {
			// Every item is a CCoordData, because setCategory adds only those.
			CCoordData coord = (CCoordData)data;
			return mContext.getResources().getDrawable(coord.Icon());
		}
		private CCoordData getCoord(int position) { return (CCoordData) mItems.get(position); }
		private CBaseData getMenu(int position) {
			CCoordData coord = getCoord(position);
			// Returns null when the coord is null or carries no Data; doSetButton then hides that
			// cell.
			return (null == coord) ? null : coord.Data;
		}
		private int getFontColor(int position) {
			CCoordData coord = getCoord(position);
			return (null == coord) ? Color.BLACK : coord.FontColor();
		}

	    @Override
	    protected void doClick(TextView v, CBaseData data) {
			// Clicks are ignored when there is no listener or the coord holds no Data. A
			// CChoiceData is stamped with the coord's SetId before being forwarded.
			CBaseData selectData = ((CCoordData)data).Data;
	        if(onItemClick != null && selectData != null) {
	        	if(selectData instanceof CChoiceData) {
	        		((CChoiceData)selectData).SetIdofCoord = ((CCoordData)data).SetId;
	        	}
	            onItemClick.OnClick(selectData, true);
	        }	    	
	    }
	    
	    @Override
	    protected void doSetButton(int position, View parent, TextView v) {
	        // Every cell gets the app-wide menu height, hidden or not.
	        parent.getLayoutParams().height = MercuryPOSApp.appMenuHeight;
			CBaseData data = getMenu(position);
	    	if(data == null) {
	    		// Empty cell keeps its place in the grid
	    		parent.setVisibility(View.INVISIBLE);
	    		parent.setEnabled(false);
	    	} else {
	    		parent.setVisibility(View.VISIBLE);
	    		parent.setEnabled(true);
				String s;
				if(data instanceof CMenuData) {
					CMenuData menu = (CMenuData)data;
				    // The price is looked up for the current location, the current time and the
				    // menu's default size converted to an order size.
				    double price = menu.getPrice(mLocation, new Date(), CMenuData.menuSize2OrderSize(menu.getSizeDef()));
					// For example, a menu named Tea priced at 2.5 shows as "Tea" with "2.50" on a
					// second line.
					s = String.format("%s\n%2.2f", data.getName(), price);
				} else {
					s = data.getName();
				}
				v.setTextColor(getFontColor(position));
	        	v.setText(s);
	        	v.setPadding(2, 2, 2, 2);
	    	}
	    }
	    
	    public void setCategory(CCategoryData category) {
	    	// The same object passed again is ignored; callers clear first to force a rebuild.
	    	if(mCategory != category) {
	    		mCols = 0;
	    		mRows = 0;
	    		mItems.clear();
	        	mCategory = category;
	    		if(mCategory != null) {
	    			// Items are added row by row, so a cell sits at index row * cols + col. For
	    			// example, max column 2 and max row 1 give 3 columns, 2 rows and 6 items.
	    			mCols = mCategory.getMaxCol(MercuryPOSApp.appCategroyShowStyle) + 1;
	    			mRows = mCategory.getMaxRow(MercuryPOSApp.appCategroyShowStyle) + 1;
	    			for(int row = 0; row < mRows; row ++) {
	    				for(int col = 0; col < mCols; col ++) {
	    					CCoordData coord = mCategory.coord(MercuryPOSApp.appCategroyShowStyle, row, col);
	    					if(coord == null) {
	    						coord = new CCoordData(0);
	    					}
	    					mItems.add(coord);
	    				}
	    			}
	    		}
	    		this.notifyDataSetChanged();
	    	}
	    }
	}

    /**
     * Forwards only the item and drops the selected flag.
     */
    private ButtonCustomAdapter.OnItemClickListener DoOnMenuClick = new ButtonCustomAdapter.OnItemClickListener() {
		@Override
		public void OnClick(CBaseData item, boolean selected) {
			if(mClickListener != null) {
				mClickListener.OnClick(item);
			}			
		}
    };

	public void setMaxWidth(int value) {
	}
	public void setLocation(int location) {
		mLocation = location;
	}
	public void setOnMenuClickListener(OnMenuClickListener listener) {
		mClickListener = listener;
	}
}
