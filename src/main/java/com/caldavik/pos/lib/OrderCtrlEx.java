/*
 * Order control that reports a tap on itself or on its item list to a single focus listener. It
 * shows whether it is the active order by switching its background between gray and black.
 */
package com.caldavik.pos.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.EventListener;

public class OrderCtrlEx extends OrderCtrl {

	private OnOrderFocusedListener	mOnOrderFocusedListener;
	private boolean					mActive = false;

	public OrderCtrlEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
    protected void onFinishInflate() {
    	super.onFinishInflate();
		this.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View v) {
				doPerformClick();
			}
		});
		// Any press on the item list also counts as a focus; returning false lets the list still
		// handle the touch itself.
		lstItems.setOnTouchListener(new View.OnTouchListener() {			
			public boolean onTouch(View v, MotionEvent event) {
				if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
					doPerformClick();
				}
				return false;
			}
		});
	}
	
	public interface OnOrderFocusedListener extends EventListener {
		public void OnFocused(OrderCtrlEx orderCtrl);
	}
	
	private void doPerformClick() {
		if ( mOnOrderFocusedListener != null ) {
			mOnOrderFocusedListener.OnFocused(this);
		}		
	}
	
	public boolean isActive() {
		return mActive;
	}
	/**
	 * The background changes only when the active state actually flips.
	 */
	public void setActive(boolean active) {
		if ( mActive != active ) {
			mActive  = active;
			
			if ( mActive ) {
				setBackgroundColor(getResources().getColor(R.color.gray));
			} else {
				setBackgroundColor(getResources().getColor(R.color.black));
			}
		}
	}
	
	public void setOnOrderFocusedListener(OnOrderFocusedListener listener) {
		mOnOrderFocusedListener = listener;
	}
}
