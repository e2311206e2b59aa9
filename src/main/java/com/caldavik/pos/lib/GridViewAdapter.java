/*
 * Feeds a grid of icon-and-caption buttons built from parallel caption and icon arrays and
 * forwards every click to one listener. getView fills each cell and stores the cell's position as
 * the view tag. It also swaps the cell background between a pressed drawable and a transparent
 * copy as the cell is touched.
 */
package com.caldavik.pos.lib;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class GridViewAdapter extends BaseAdapter {

	protected String[]		mItems;
	protected int[]			mIcons;
	protected Context		mContext;
	protected Drawable		mImageSelect;
	protected Drawable		mImageUnselect;
	private   View.OnClickListener mOnClick;
	protected int			mPaddingLeft = 0;
	protected int			mPaddingTop = 0;
	protected int			mPaddingRight = 0;
	protected int			mPaddingBottom = 0;

	public GridViewAdapter(Context context, String[] items, int[] icons, View.OnClickListener onClick) {
		mContext = context;
		mItems	 = items;
		mIcons	 = icons;
		mOnClick = onClick;
		mImageSelect = context.getResources().getDrawable(R.drawable.frame_pressed);
		// The unselected background is a mutated copy made fully transparent, so the alpha change
		// does not alter the pressed drawable shared from resources.
		mImageUnselect = context.getResources().getDrawable(R.drawable.frame_pressed).mutate();
		mImageUnselect.setAlpha(0);
	}
	
	public void resetItems(String[] items, int[] icons) {
		mItems	 = items;
		mIcons	 = icons;
		this.notifyDataSetChanged();
	}
	
	public void setPadding(int left, int top, int right, int bottom) {
		mPaddingLeft   = left;
		mPaddingTop    = top;
		mPaddingRight  = right;
		mPaddingBottom = bottom;
	}

	/**
	 * Does nothing here; getView calls it before each caption is set.
	 */
	public void resetLabelHeight(TextView label) {
		return;
	}

	public int getCount() {
		return mItems.length;
	}

	public Object getItem(int position) {
		return mItems[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if( v == null ) {
			v = LayoutInflater.from(mContext).inflate(R.layout.cell_of_grid, parent, false);
		}
		
		ImageView image = (ImageView)v.findViewById(R.id.imgCellOfGrid);
		TextView  label = (TextView)v.findViewById(R.id.labCellOfGrid);
		// Top padding goes only on the image and bottom padding only on the label, so the pair is
		// framed as one unit.
		image.setPadding(mPaddingLeft, mPaddingTop, mPaddingRight, 0);
		// The icon array may be shorter than the captions; cells past its end get no icon set.
		if ( mIcons.length > position ) {
			image.setImageDrawable(image.getResources().getDrawable(mIcons[position]));
		}
		
		resetLabelHeight(label);		
		if ( mItems[position] != null ) {
			label.setText(mItems[position]);
			MercuryPOSApp.resetTextFontSize(label);
		}
		label.setPadding(mPaddingLeft, 0, mPaddingRight, mPaddingBottom);
		// A null caption hides the label.
		label.setVisibility(mItems[position] == null ? View.GONE : View.VISIBLE);
		v.setTag(position);
		v.setBackgroundDrawable(mImageUnselect);
		v.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if ( mOnClick != null ) {
					mOnClick.onClick(v);
				}
			}
		});
		v.setOnTouchListener(new View.OnTouchListener() {			 
			public boolean onTouch(View v, MotionEvent event) {
				// Down and move show the pressed background. Up marks the view selected and falls
				// through to default, which restores the transparent background, as any other
				// action also does.
				switch ( event.getAction() ) {
                case MotionEvent.ACTION_DOWN:
                	v.setBackgroundDrawable(mImageSelect);
                    break;
                case MotionEvent.ACTION_MOVE:
                	v.setBackgroundDrawable(mImageSelect);
                	break;
                case MotionEvent.ACTION_UP:
                	v.setSelected(true);
                default:
                	v.setBackgroundDrawable(mImageUnselect);
                }
				// Returning false leaves the touch unconsumed, so the click listener still fires.
				return false;
			}
		});
		
		return v;
	}

}
