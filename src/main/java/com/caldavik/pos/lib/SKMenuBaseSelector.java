package com.caldavik.pos.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Abstract layout base for menu selectors. Subclasses inflate their own layout, assign mMenuGrid
 * and choose what to show in setLocation. This class keeps the caller's menu click listener.
 */
public abstract class SKMenuBaseSelector extends LinearLayout {
	protected SKMenuGrid mMenuGrid;
	protected SKMenuGrid.OnMenuClickListener mClickListener = null;
	
    public SKMenuBaseSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxWidth(int value) {
    	if(mMenuGrid != null) {
    		mMenuGrid.setMaxWidth(value);
    	}
    }
    
    public void setOnMenuClickListener(SKMenuGrid.OnMenuClickListener listener) {
    	mClickListener = listener;
    }

    abstract public void setLocation(int location);
}
