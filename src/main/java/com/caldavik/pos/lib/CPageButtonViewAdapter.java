/*
 * Feeds a grid of page buttons from a list of CPageButton entries. It inflates one cell per
 * position and passes taps to a single OnButtonClickListener with the button's id. Entries that
 * are null or have id 0 keep their slot but are hidden.
 */
package com.caldavik.pos.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import java.util.EventListener;
import java.util.List;

public class CPageButtonViewAdapter extends BaseAdapter {
	private Context mContext;
	private List<CPageButton> mButtons;
	private int mButtonHeight = 50;
	private OnButtonClickListener onButtonClickListener;
	
	public CPageButtonViewAdapter(Context context, List<CPageButton> buttons, final OnButtonClickListener listener) {
		mContext = context;
		mButtons = buttons;
		onButtonClickListener = listener;
	}
	
	public void setButtonHeight(int height) {
		mButtonHeight = height;
	}
	
	@Override
	public int getCount() {
		return mButtons.size();
	}

	@Override
	public Object getItem(int position) {
		return mButtons.get(position);
	}

	@Override
	public long getItemId(int position) {
		CPageButton button = mButtons.get(position);
		return button != null ? button.getButtonId() : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled cell is reused as it is, so every property below is set again on each call
		// rather than only when the cell is inflated.
		final View v = convertView == null ? LayoutInflater.from(mContext).inflate(R.layout.cell_of_grid_button, parent, false) : convertView; 
		CPageButton pb = mButtons.get(position);
		final int clickedId = pb == null ? 0 : pb.getButtonId();
		Button button = (Button)v.findViewById(R.id.btnButtonOfCell);
		button.setText(pb == null ? "" : pb.getName());
		button.setEnabled(pb == null ? false : pb.isEnable());
		MercuryPOSApp.resetTextFontSize(button);
		button.setHeight(mButtonHeight);
		// INVISIBLE rather than GONE, so an empty slot still holds its place in the grid.
		v.setVisibility(clickedId == 0 ? View.INVISIBLE : View.VISIBLE);
		// A new listener is set on each bind, because a recycled cell would otherwise report the
		// id of the position it showed before.
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (onButtonClickListener != null)
					onButtonClickListener.OnClick(clickedId);
			}
		});
		
		return v;
	}
	
	public interface OnButtonClickListener extends EventListener {
		void OnClick(int buttonId);
	}
}
