/*
 * A drop-down menu: a PopupWindow holding a ListView of (id, name) items. Items are added to or
 * cleared from the inner adapter, and show() refreshes the list before opening the popup below an
 * anchor view. Tapping an item passes that item's id to the registered listener and then dismisses
 * the popup. The popup and adapter are created in the constructor, so every other method can rely
 * on them.
 */
package com.caldavik.pos.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

public class SKMenu {
	private PopupWindow popMenu;
	private View viewMenu;
	private ListView listMenu;
	private Activity mActivity;
	
	public interface OnMenuItemClickListener extends EventListener {
		void OnClick(long id);
	}
	private OnMenuItemClickListener mItemClickListener = null;

	public SKMenu(Activity activity) {
		mActivity = activity;
		setupMenu();
	}
	
	/**
	 * Duplicate ids are allowed. The list only refreshes on the next show(), which calls
	 * notifyDataSetChanged.
	 */
	public void addItem(int id, String name) {
		mMenuAdapter.mItems.add(new SKMenuItem(id, name));
	}
	
	public void clear() {
		mMenuAdapter.mItems.clear();
	}
	
	public void show(View parent, int popOffX, int popOffY) {
		mMenuAdapter.notifyDataSetChanged();
		// The vertical offset adds half the app menu height. For example, with appMenuHeight 80
		// and popOffY 10, the popup drops 50 px below the anchor.
		popMenu.showAsDropDown(parent, popOffX, MercuryPOSApp.appMenuHeight / 2 + popOffY);
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener l) {
		mItemClickListener = l;
	}
	
	/**
	 * The id passed on is the item's own mId, because getItemId returns it. The popup closes
	 * whether or not a listener is set.
	 */
	private AdapterView.OnItemClickListener DoOnItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			if(mItemClickListener != null) {
				mItemClickListener.OnClick(id);
			}
			popMenu.dismiss();
		}
	};
	
	private class SKMenuItem {
		private String mName;
		private int mId;
		public SKMenuItem(int id, String name) {
			mName = name;
			mId = id;
		}
	}
	private class SKMenuAdapter extends BaseAdapter {	
		private Context mContext;
		private List<SKMenuItem> mItems = new ArrayList<SKMenuItem>();
		public SKMenuAdapter(Context context) {
			mContext = context;
		}
		@Override
		public int getCount() {
			return mItems.size();
		}
		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}
		@Override
		public long getItemId(int position) {
			return mItems.get(position).mId;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled cell when one is given and inflates a new one only when needed;
			// the label and font are reset every time.
			View v = convertView;
			if(v == null) {
				v = LayoutInflater.from(mContext).inflate(R.layout.cell_of_menu, parent, false);
			}
			SKMenuItem item = mItems.get(position);
			TextView label = (TextView)v.findViewById(R.id.tvMenuCellLabel);
			label.setText(item.mName);
			MercuryPOSApp.resetTextFontSize(label);
			return v;
		}
	}
	/**
	 * Assigned in setupMenu, which runs from the constructor. Field initializers such as
	 * DoOnItemClick run before the constructor body, so the listener already exists when setupMenu
	 * attaches it.
	 */
	private SKMenuAdapter mMenuAdapter;

	private void setupMenu() {
		viewMenu = mActivity.getLayoutInflater().inflate(R.layout.dialog_menu, null, false);
		viewMenu.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.popup_inline_error_1));
		// Fixed 350 px width with wrapped height. The final true makes the popup focusable.
		popMenu = new PopupWindow(viewMenu, 350, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popMenu.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

        mMenuAdapter = new SKMenuAdapter(mActivity);
		listMenu = (ListView) viewMenu.findViewById(R.id.lstLayoutMenu);
		listMenu.setOnItemClickListener(DoOnItemClick);
		listMenu.setAdapter(mMenuAdapter);
	}
}
