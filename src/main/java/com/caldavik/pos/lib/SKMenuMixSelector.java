/*
 * Shows one preset category per dining location. setLocation maps location codes 1 to 4 to a
 * category id from the POS settings and loads that category into the grid. Tapping a subcategory
 * inside the grid opens it in place, and other items go to the outer click listener.
 */
package com.caldavik.pos.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

public class SKMenuMixSelector extends SKMenuBaseSelector {
	
    public SKMenuMixSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(getContext()).inflate(R.layout.menu_mix_selector, this);

        mMenuGrid = (SKMenuGrid) findViewById(R.id.grdSaleMenu);
        mMenuGrid.setOnMenuClickListener(DoOnMenuClick);
    }

	@Override
	public void setLocation(int location) {
		mMenuGrid.setLocation(location);
		int cateId = 0;
		// Any other location code leaves cateId at 0, which just clears the grid.
		switch(location) {
		case 1:
			cateId = MercuryPOSApp.appPOSSetting.getMenuMixDinein();
			break;
		case 2:
			cateId = MercuryPOSApp.appPOSSetting.getMenuMixtBar();
			break;
		case 3:
			cateId = MercuryPOSApp.appPOSSetting.getMenuMixTakeout();
			break;
		case 4:
			cateId = MercuryPOSApp.appPOSSetting.getMenuMixDelivery();
			break;
		}
		if(cateId > 0) {
			// Clearing first forces the grid to rebuild even when the same category object is
			// loaded again.
			mMenuGrid.setCategory(null);
			// If the lookup returns null, setCategory clears the grid.
			mMenuGrid.setCategory(MercuryPOSApp.findCategoryById(MercuryPOSApp.appCategories, cateId));
		} else {
			mMenuGrid.setCategory(null);
		}
	}

	private SKMenuGrid.OnMenuClickListener DoOnMenuClick = new SKMenuGrid.OnMenuClickListener() {
		public void OnClick(CBaseData menu) {
			// Subcategory taps are handled here and never reach mClickListener.
			if(menu instanceof CCategoryData) {
	    		mMenuGrid.setCategory((CCategoryData)menu);
	    	} else if(mClickListener != null) {
            	mClickListener.OnClick(menu);
	    	}
		}
	};
}
