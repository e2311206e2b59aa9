/*
 * Shows an array of strings as buttons and reports the position of the clicked button to an
 * OnButtonClickListener. Call setButtonHeight before the grid builds its views so the new height
 * takes effect.
 */
package com.caldavik.pos.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import java.util.EventListener;

public class ButtonViewAdapter extends BaseAdapter
{
	
	private Context mContext;
	private String[] mItems;
	private int mButtonHeight = 50;
	private OnButtonClickListener onButtonClickListener = null;
	
	public ButtonViewAdapter(Context context, String[] items, OnButtonClickListener listener)
	{
		mContext = context;
		mItems = items;
		onButtonClickListener = listener;
	}
	
	public void setButtonHeight(int height)
	{
		mButtonHeight = height;
	}
	
	@Override
	public int getCount()
	{
		// items must not be null.
		return mItems.length;
	}

	@Override
	public Object getItem(int position)
	{
		return mItems[position];
	}

	@Override
	public long getItemId(int position)
	{
		// Each item's id is just its position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		if(convertView == null )
		{
			convertView = LayoutInflater.from(mContext)
	              .inflate(R.layout.cell_of_grid_button, parent, false);
		}
		Button btn = (Button) convertView.findViewById(R.id.btnButtonOfCell);
		// The position is stored as a boxed Integer, and the click handler unboxes it when it
		// reports the click.
		btn.setTag(position);
		btn.setText(mItems[position]);
		MercuryPOSApp.resetTextFontSize(btn);
		// Button.setHeight takes pixels.
		btn.setHeight(mButtonHeight);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				if( onButtonClickListener != null )
					onButtonClickListener.OnClick( (Integer) v.getTag() );
			}
		});
		return convertView;
	}

    public interface OnButtonClickListener extends EventListener 
    {
		void OnClick(int position);
	}
	
}
