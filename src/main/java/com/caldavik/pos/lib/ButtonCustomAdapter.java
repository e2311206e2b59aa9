/*
 * Shows a list of CBaseData items as labelled cells, switching each cell between two background
 * drawables as it is touched and passing clicks to a listener. getView inflates a cell or reuses
 * one, has doSetButton fill in the label, and stores the item in the view's tag so the touch and
 * click handlers can read it back. Subclasses can give each item its own backgrounds through
 * getImageSelect and getImageUnselect, and can change click handling by overriding doClick.
 * Nothing in this class assigns mItems, so the grid stays empty until a subclass fills it.
 */
package com.caldavik.pos.lib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.EventListener;
import java.util.List;

public class ButtonCustomAdapter extends BaseAdapter 
{

	protected Context mContext;
	protected OnItemClickListener onItemClick;
	
	protected Drawable mImageSelect;
	protected Drawable mImageUnselect;
	
	protected List<CBaseData> mItems = null;
	
	public ButtonCustomAdapter(Context context, int ResourceIdImageSelect, int ResourceIdImageUnselect, OnItemClickListener evtClick)
	{
		mContext = context;
		onItemClick = evtClick;
		mImageSelect = context.getResources().getDrawable(ResourceIdImageSelect);
		mImageUnselect = context.getResources().getDrawable(ResourceIdImageUnselect);
	}
	
	@Override
	public int getCount() 
	{
		// A null list counts as empty, so the grid draws no cells.
		return mItems == null ? 0 : mItems.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return mItems == null ? null : mItems.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return mItems == null ? 0 : mItems.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		if(convertView == null )
		{
			convertView = LayoutInflater.from(mContext)
	              .inflate(R.layout.cell_of_grid_simple, parent, false);
		}
		TextView tv = (TextView) convertView.findViewById(R.id.tvSimpleCellLabel);
		doSetButton(position, convertView, tv);
		MercuryPOSApp.resetTextFontSize(tv);
		
		// The tag is reset on every bind, so a reused convertView passes its current item, not an
		// old one, to the listeners.
		CBaseData data = mItems.get(position);
		convertView.setTag(data);
		
		convertView.setBackgroundDrawable(getImageUnselect(data));
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				CBaseData data = (CBaseData) v.getTag();
				
				// A click puts back the unselected drawable that ACTION_DOWN replaced and marks
				// the view selected.
				v.setBackgroundDrawable(getImageUnselect(data));
				v.setSelected(true);
				ButtonCustomAdapter.this.doClick((TextView)v.findViewById(R.id.tvSimpleCellLabel), data);
			}
		});
		convertView.setOnTouchListener(new View.OnTouchListener() 
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				CBaseData data = (CBaseData) v.getTag();
				
				switch (event.getAction()) 
				{
					// On down the selected drawable is shown. On up it is left alone so the click
					// handler can restore it. Any other action, such as move or cancel, restores
					// the unselected drawable.
					case MotionEvent.ACTION_DOWN :
					{
						v.setBackgroundDrawable(getImageSelect(data));
						break;
					}
					case MotionEvent.ACTION_UP :
					{
						break;
					}
					default :
					{
						v.setBackgroundDrawable(getImageUnselect(data));
						break;
					}
				}
				// Returning false leaves the event unconsumed, so the click listener still fires.
				return false;
			}
		});
		return convertView;
	}
	
	protected Drawable getImageSelect(CBaseData data)
	{
		return mImageSelect;
	}
	
	protected Drawable getImageUnselect(CBaseData data)
	{
		return mImageUnselect;
	}
	
	protected void doClick(TextView tv, CBaseData data)
	{
		if( onItemClick != null )
		{
			// isAdded is always true here.
			onItemClick.OnClick( data, true );
		}
	}
	
	protected void doSetButton(int position, View convertView, TextView tv)
	{
		// Layout params height is in pixels, so every cell is 46 px tall whatever the screen
		// density.
		convertView.getLayoutParams().height = 46;
		tv.setTextColor(Color.BLACK);
		tv.setText( mItems.get(position).getName() );
		tv.setPadding(2, 2, 2, 2);
	}
	
    public interface OnItemClickListener extends EventListener 
    {
		void OnClick(CBaseData data, boolean isAdded);
	}

}
