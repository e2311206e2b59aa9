/*
 * Base adapter for an SKListView that tracks one selected row and marks the matching row view as
 * selected. getView inflates or reuses a row and tags it with its position. It then applies the
 * parent's background and the selected state, lets the subclass fill in content through
 * doShowContent, and attaches click and context-menu handlers. Those handlers read the row
 * position back from the tag. setItems selects the last item.
 */
package com.caldavik.pos.lib;

import android.content.Context;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.EventListener;
import java.util.List;

abstract public class SKListAdapter extends BaseAdapter {
	protected SKListView mParent;
	protected Context mContext;
	protected List<CBaseData> mItems;
	protected int mLayoutId;
	/**
	 * -1 means no selection; otherwise it is an index into mItems.
	 */
	protected int mSelectedIndex = -1;
	
	protected OnItemSelectedListener mOnItemSelected;

	public interface OnItemSelectedListener extends EventListener {
		public void OnSelected(View view, CBaseData data);
	}
	
	protected View.OnCreateContextMenuListener mOnCreateMenu;
	
	public SKListAdapter(SKListView parent, int layoutId) {
		super();
		mParent = parent;
		mLayoutId = layoutId;
		mContext = mParent.getContext();
	}
	
	protected abstract void doShowContent(int position, View view, ViewGroup parent);
	
	@Override
	public int getCount() {
		return mItems == null? 0: mItems.size();
	}

	public void setItems(List<CBaseData> items) {
		
		mItems = items;
		if (mItems == null)
			mSelectedIndex = -1;
		else {
			// Loading items selects and scrolls to the last one; an empty list gives -1.
			mSelectedIndex = mItems.size()-1;
			mParent.setSelection(mSelectedIndex);
		}	
	}

	public void setOnCreateContextMenuListener(View.OnCreateContextMenuListener onCrateMenu) {
		mOnCreateMenu = onCrateMenu;
	}
	
	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		mOnItemSelected = listener;
	}

	/**
	 * Row views are looked up relative to the first visible position. With row 10 first on screen,
	 * selecting row 12 updates child 2. A row off screen gives a null child and is skipped;
	 * getView sets its state when it scrolls into view.
	 */
	public void setSelectedIndex(int position) {
		if (mSelectedIndex == position)
			return;

		int base = mParent.getFirstVisiblePosition();
		// A first visible position of -1 is treated as 0.
		if (base == -1)
			base = 0;
		View v = mParent.getChildAt(mSelectedIndex-base);
		if (v != null)
			v.setSelected(false);
		mSelectedIndex = position;
		v = mParent.getChildAt(position-base);
		if (v != null)
			v.setSelected(true);
	}

	public int getSelectedIndex() { return mSelectedIndex; }

	@Override
	public Object getItem(int position) {
		return mItems==null? null: mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return mItems==null? 0: mItems.get(position).getId();
	}
	
	protected void doSetEvent(int position, View v, ViewGroup parent) {
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag is rewritten on every bind, so it names the row the view shows now.
				int position = (Integer)v.getTag();
				setSelectedIndex(position);
				if (mOnItemSelected != null) 
					mOnItemSelected.OnSelected(v, mItems.get(position));
			}
		});
		v.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				int position = (Integer)v.getTag();
				// A long press selects the row before the menu is built, so the menu listener can
				// read getSelectedIndex.
				setSelectedIndex(position);
				if (mOnCreateMenu != null)
					mOnCreateMenu.onCreateContextMenu(menu, v, menuInfo);
			}
		});
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rootView;
		if (convertView == null)
			rootView = LayoutInflater.from(mContext).inflate(mLayoutId, parent, false);
		else
			rootView = convertView;

		// The tag must be set before the handlers are attached, since they read it.
		rootView.setTag(position);
		mParent.fillBackground(rootView, false);
		// Set on every bind, so a reused view does not keep the selected state of the row it
		// showed before.
		rootView.setSelected(position == mSelectedIndex);
		doShowContent(position, rootView, parent);
		doSetEvent(position, rootView, parent);
		return rootView;
	}	
}
