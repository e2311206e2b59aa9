/*
 * A two-level menu picker: a grid of categories with a breadcrumb row, on top of an SKMenuGrid of
 * menu items. DoOnCateClick drives navigation. The "<All>" entry, or any category with
 * subcategories, hides the menu grid and lists its children in the category grid. A category with
 * no subcategories hides the category grid and shows its menu items instead. Each click rebuilds
 * the breadcrumb from "<All>" through the category's ancestors, and breadcrumb buttons use the
 * same click handler. setLocation loads that location's category list and returns to "<All>", so
 * it must run before any navigation.
 */
package com.caldavik.pos.lib;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class SKMenuSelector extends SKMenuBaseSelector {
	private GridView mGridCate;
	private GridView mGridCateNav;
	private LinearLayout mLayoutCateNav;
	private ButtonCustomAdapter mCateNavAdapter;
	private CategoryAdapter mCateAdapter;
	private List<CBaseData> mCategories = null;
	/**
	 * A placeholder category standing for the top level, always compared by reference.
	 */
	private CCategoryData mCategoryNull = new CCategoryData();
	
	private HorizontalScrollView mViewCate;
	private Context mParent;
	
    public SKMenuSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        mParent = context;
        LayoutInflater.from(getContext()).inflate(R.layout.menu_selector, this);

        mMenuGrid = (SKMenuGrid) findViewById(R.id.grdSaleMenu);
        mMenuGrid.setOnMenuClickListener(DoOnMenuClick);
        mViewCate = (HorizontalScrollView)findViewById(R.id.hscSaleCate);
        mCateAdapter = new CategoryAdapter(mParent, R.drawable.choice_17, R.drawable.choice_00, DoOnCateClick);
        mGridCate = (GridView) findViewById(R.id.grdSaleCate);
        mGridCate.setAdapter(mCateAdapter);

        mCateNavAdapter = new ButtonCustomAdapter(mParent, R.drawable.choice_17, R.drawable.choice_00, DoOnCateClick);
        // This list is created once and afterwards only cleared and refilled, never replaced.
        mCateNavAdapter.mItems = new ArrayList<CBaseData>();
        mGridCateNav = (GridView) findViewById(R.id.grdSaleCateNav);
        mGridCateNav.setAdapter(mCateNavAdapter);
        mLayoutCateNav = (LinearLayout) findViewById(R.id.llSaleCateNav);
    }

	@Override
	public void setLocation(int location) {
    	mCategories = MercuryPOSApp.categories(location);
    	mCategoryNull.mName = "<All>";
    	mMenuGrid.setLocation(location);
		// Every location change returns to the top level.
		DoOnCateClick.OnClick(mCategoryNull, true);
	}

	private SKMenuGrid.OnMenuClickListener DoOnMenuClick = new SKMenuGrid.OnMenuClickListener() {
		@Override
		public void OnClick(CBaseData menu) {
	    	if(menu instanceof CCategoryData) {
	    		mMenuGrid.setCategory((CCategoryData)menu);
	    	} else {
	    		if(mClickListener != null) {
            		mClickListener.OnClick(menu);
	    		}
            	// After a menu item is passed on, an optional setting jumps back to the top level.
            	if(MercuryPOSApp.appPOSSetting.isReturnAfterMenuClick()) {
            		DoOnCateClick.OnClick(mCategoryNull, true);
            	}
	    	}
		}
	};
	
	private ButtonCustomAdapter.OnItemClickListener DoOnCateClick = new ButtonCustomAdapter.OnItemClickListener() {
	    @Override
	    public void OnClick(CBaseData item, boolean selected) {
            CCategoryData category = (CCategoryData)item;
            // Every item clicked in either grid must be a CCategoryData, and getSubs must not
            // return null.
            if((category == mCategoryNull) || (category.getSubs().size() > 0)) {
            	mMenuGrid.clear();
            	mMenuGrid.setVisibility(View.GONE);
            	if(category == mCategoryNull) {
                	// The adapter shares these lists directly instead of copying them.
                	mCateAdapter.mItems = mCategories;
                } else {
                	mCateAdapter.mItems = category.getSubs();
                }
            	mViewCate.setVisibility(View.VISIBLE);
            	mCateAdapter.notifyDataSetChanged();
            } else {
            	mMenuGrid.setCategory(category);
            	mMenuGrid.setVisibility(View.VISIBLE);
            	mCateAdapter.mItems = null;
            	mViewCate.setVisibility(View.GONE);
            }
            
            mCateNavAdapter.mItems.clear();
            mCateNavAdapter.mItems.add(mCategoryNull);
            if(category != mCategoryNull) {
            	mCateNavAdapter.mItems.add(category);
            }
            // The breadcrumb is built by inserting each ancestor at index 1. For example, clicking
            // C with parent B and grandparent A gives [All, C], then [All, B, C], then [All, A, B,
            // C].
            category = category.getParent();
            while(category != null) {
            	mCateNavAdapter.mItems.add(1, category);
            	category = category.getParent();
            }
			int count = mCateNavAdapter.mItems.size();
			// Each breadcrumb button is 120 px wide, so 4 entries give 4 columns and a width of
			// 480 px.
			int width = count * 120;
			mGridCateNav.setNumColumns(count);
            mLayoutCateNav.getLayoutParams().width = width;
            mGridCateNav.getLayoutParams().width = width;
            mCateNavAdapter.notifyDataSetChanged();
	    }
	    
	};
	
	private class CategoryAdapter extends ButtonCustomAdapter {
		public CategoryAdapter(Context context, int imageSelect, int imageUnselect, OnItemClickListener click) {
			super(context, imageSelect, imageUnselect, click);
		}
		@Override
		protected Drawable getImageUnselect(CBaseData data) {
			// Category buttons show each category's own icon rather than the fixed unselected
			// image.
			return mContext.getResources().getDrawable(((CCategoryData)data).getIcon());
		}
	}
}
