/*
 * A ListView that restyles each row as it is drawn, so a row shows whether it is selected. A row
 * counts as selected if the view itself is selected or, when the adapter is an SKListAdapter, if
 * the adapter's selected index equals the row's Integer tag. The row's text views then get the
 * selected or unselected text color. The row's background is set either to solid colors or to
 * drawables, depending on _HighLightImageColor. Because this runs on every draw, a change to the
 * adapter's selected index shows up on the next redraw.
 */
package com.caldavik.pos.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

public class SKListView extends ListView {
	
	/**
	 * When false, fillBackground uses the two drawables; when true, it uses the two background
	 * colors.
	 */
	private boolean _HighLightImageColor = false;

	private Drawable _SelectedImage;
	private Drawable _UnselectedImage;

	private int _SelectedColor = Color.BLACK;
	private int _UnselectedColor = Color.WHITE;

	private int _SelectedBGColor;
	private int _UnselectedBGColor;

	public SKListView(Context context) {
		super(context);
	}
	public SKListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Only this constructor, used when inflating from XML, loads the drawables and background
		// colors. With the other constructors the images stay null and the background colors stay
		// 0 until the setters are called.
		_SelectedImage = context.getResources().getDrawable(R.drawable.frame_pressed);
		_UnselectedImage = context.getResources().getDrawable(R.drawable.frame_pressed);
		// Alpha 0 makes the unselected frame fully invisible.
		_UnselectedImage.setAlpha(0);
		
        _SelectedColor = Color.BLACK;
        _UnselectedColor = Color.WHITE;

        _UnselectedBGColor = context.getResources().getColor(R.color.transparent);
        _SelectedBGColor = context.getResources().getColor(R.color.cl_selected);
	}
	public SKListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
    
    /**
     * Recurses into nested groups and colors only the TextView descendants. A view passed in that
     * is not a ViewGroup is left untouched, and the view with id labOrderCtrlCourse keeps its own
     * color.
     */
    private void setTextViewColor(View v, boolean selected) {
    	if(v instanceof ViewGroup) {
    		ViewGroup vg = (ViewGroup)v;
    		for(int index = 0; index < vg.getChildCount(); index ++) {
    			View child = vg.getChildAt(index);
    			if(child instanceof ViewGroup) {
    				setTextViewColor(child, selected);
    			} else {
    				if(child instanceof TextView) {
    					if(child.getId() == R.id.labOrderCtrlCourse) {
    						// Should not change color, it is the icon.
    					} else if(selected) {
    						((TextView)child).setTextColor(_SelectedColor);
    					} else {
    						((TextView)child).setTextColor(_UnselectedColor);
    					}
    				}
    			}
    		}
    	}
    }
    
    /**
     * With an SKListAdapter, every row's tag must be an Integer, or the cast and unboxing fail.
     * For example, with selected index 3, the row tagged 3 is highlighted even though isSelected()
     * is false.
     */
    private void drawView(View v) {
    	if(v != null) {
    		boolean selected = v.isSelected();
    		if(getAdapter() instanceof SKListAdapter) {
    			selected |= ((SKListAdapter)getAdapter()).getSelectedIndex() == ((Integer)v.getTag()).intValue(); 
    		}
    		setTextViewColor(v, selected);
    		fillBackground(v, selected);
    	}  	

    }
    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
    	drawView(child);
    	return super.drawChild(canvas, child, drawingTime);
    }

    /**
     * Public so callers can restyle a single row directly, using the same mode switch as drawing.
     */
    public void fillBackground(View v, boolean selected) {
    	if(_HighLightImageColor) {
    		if(selected) {
    			v.setBackgroundColor(_SelectedBGColor);
    		} else {
    			v.setBackgroundColor(_UnselectedBGColor);
    		}
    	} else {
    		if(selected) {
    			v.setBackgroundDrawable(_SelectedImage);
    		} else {
    			v.setBackgroundDrawable(_UnselectedImage);
    		}
    	}
    }

	public int getSelectedColor() {
		return _SelectedColor;
	}
	public void setSelectedColor(int selectedColor) {
		this._SelectedColor = selectedColor;
	}

	public int getUnselectedColor() {
		return _UnselectedColor;
	}
	public void setUnselectedColor(int unselectedColor) {
		this._UnselectedColor = unselectedColor;
	}

	public Drawable getSelectedImage() {
		return _SelectedImage;
	}
	public void setSelectedImage(Drawable selectedImage) {
		this._SelectedImage = selectedImage;
	}

	public Drawable getUnselectedImage() {
		return _UnselectedImage;
	}
	public void setUnselectedImage(Drawable unselectedImage) {
		this._UnselectedImage = unselectedImage;
	}

	public boolean isHighLightInColor() { return _HighLightImageColor; }
	public void setHighLightInColor(boolean value) { _HighLightImageColor = value; }

	public int getSelectedBGColor() { return _SelectedBGColor; }
	public void setSelectedBGColor(int value) { _SelectedBGColor = value; }

	public int getUnselectedBGColor() { return _UnselectedBGColor; }
	public void setUnselectedBGColor(int value) { _UnselectedBGColor = value; }
}
