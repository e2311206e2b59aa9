/*
 * Lists orders for settling and opens payment for the chosen one. onRefreshList loads orders into
 * mLoadedOrders according to the bitmask in mOrderFilter, which the filter dialog edits. Clicking
 * an open order goes straight to payment, while a closed order must first be confirmed and
 * reopened.
 */
package com.caldavik.pos.lib;

import android.content.DialogInterface;
import android.os.Bundle;

public class FrameSettle extends FrameListBase {
	private static final int FUNCTION_REFRESH = 0;
	private static final int FUNCTION_SEARCH = 1;
	private static final int FUNCTION_FILTER = 2;
	private static final int FUNCTION_RETURN = 3;
	
	/**
	 * Caption and icon arrays run in parallel, with positions matching the FUNCTION_ constants
	 * used in onToolbarClick.
	 */
	String[] mButtonCaptions = new String[]{
		"Refresh",
		"Search Order",
		"Filter",
		"Return",
		};
	
	int[] mButtonIcons = new int[]{
		R.drawable.menu_refresh,
		R.drawable.menu_search,
		R.drawable.menu_filter,
		R.drawable.menu_return
		};
	
	/**
	 * The default 511 (0x1ff) sets the 0x100 bit and all low eight bits, but not 0x200 or 0x400.
	 */
	private int mOrderFilter = 511;
	
	private DialogOrderFilter mDialogFilter;
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		mDialogFilter = new DialogOrderFilter(this, DoOnFilter);
	}
	
	@Override
	protected void onSetFrameTag(){
		mFrameTag = MercuryPOSApp.FRAME_TAG_SETTLE;
		mLocation = MercuryPOSApp.LOCATION_NONE;
		mLocationBit = MercuryPOSApp.LOCATION_BIT_NONE;
	}
	
	@Override
	protected void onRefreshList(){
		// With the default 511: isActive is false, source is 2, seatFilter is 2 and filter is 255.
		boolean isActive = (mOrderFilter & 0x600) > 0;
		int source = (mOrderFilter & 0x400) > 0 ? 1 : 2;
		int seatFilter = (mOrderFilter & 0x100) > 0 ? 2 : 0;
		int filter = mOrderFilter & 0xff;
		COrderData.filterOrders(MercuryPOSApp.appDataDB, isActive, source, seatFilter, 0, filter, mLoadedOrders);
	}
	
	@Override
	protected void onSetToolbarAdapter(){
		GridViewAdapter adapter = new GridViewAdapter(this, mButtonCaptions, mButtonIcons, onToolbarClickLisenter);
		grdToolbar.setAdapter(adapter);
		// Portrait shows all four buttons in one row, while landscape stacks them in one padded
		// column.
		if(isPortrait()) grdToolbar.setNumColumns(mButtonCaptions.length);		
		else{
			grdToolbar.setNumColumns(1);
			adapter.setPadding(0, 10, 0, 10);
		}
	}
	
	@Override
	protected void onOrderClick(COrderData orderData){
		super.onOrderClick(orderData);
		if(orderData != null){
			if(orderData.isClosed()){
				// The order is parked as the working order, and the Yes handler reads it back from
				// there before reopening it and going to payment.
				MercuryPOSApp.appApplicationContext.setWorkingOrder(orderData);
				DialogMessage.askYesNo(this, "Are you sure you need to REOPEN this order?", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						COrderData order = MercuryPOSApp.appApplicationContext.getWorkingOrder();
						order.reopen();
						paymentOrder(order);
					}
				}, null);
			}
			else paymentOrder(orderData);
		}
	}

	@Override
	protected void onToolbarClick(int pos){
		super.onToolbarClick(pos);
		switch(pos){
		case FUNCTION_REFRESH:
			doRefresh();
			break;
		case FUNCTION_SEARCH:
			doSearch();
			break;
		case FUNCTION_FILTER:
			doFilter();
			break;
		case FUNCTION_RETURN:
			doReturn();
			break;
		}
	}
	
	private void doFilter(){
		// The dialog starts from the current mask, and DoOnFilter reads the result when a button
		// is pressed.
		mDialogFilter.show(mOrderFilter);
	}
	
	private DialogInterface.OnClickListener DoOnFilter = new DialogInterface.OnClickListener(){
		public void onClick(DialogInterface dialog, int whichButton) {
			int filter = mDialogFilter.getFilter();
			// The list is reloaded only when the mask actually changed.
			if(mOrderFilter != filter){
				mOrderFilter = filter;
				doRefresh();
			}
		}
	};
}
