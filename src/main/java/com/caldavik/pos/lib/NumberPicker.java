package com.caldavik.pos.lib;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Number picker with the setRange/setCurrent/getCurrent API, on top of the platform picker.
 */
public class NumberPicker extends android.widget.NumberPicker {

	public NumberPicker(Context context) {
		super(context);
	}

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Both ends are included. The maximum is set first, so any new range is accepted whatever the
	 * old one was.
	 */
	public void setRange(int start, int end) {
		setMaxValue(end);
		setMinValue(start);
	}

	public void setCurrent(int current) {
		setValue(current);
	}

	public int getCurrent() {
		return getValue();
	}
}
