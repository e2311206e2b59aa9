/*
 * Lists takeout orders and lets staff create, edit, serve, void or check them out. The base list
 * class drives the screen and calls the on... hooks here for the tag and location, the toolbar,
 * order clicks and the context menu. Toolbar positions index the caption and icon arrays, and
 * context menu ids 0 to 4 are matched in onContextItemSelected.
 */
package com.caldavik.pos.lib;

import android.os.Bundle;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class FrameTakeout extends FrameListBase {
		
	/**
	 * Parallel arrays: index i gives the caption and icon of toolbar button i, in the order of the
	 * FUNCTION_ constants.
	 */
	String[]	mButtonCaptions = {"Refresh", "Search Order", "New Order", "Return"};
	int[]		mButtonIcons = {R.drawable.menu_refresh, R.drawable.menu_search, R.drawable.menu_new_window, R.drawable.menu_return};

	private static final int FUNCTION_REFRESH = 0;
	private static final int FUNCTION_SEARCH = 1;
	private static final int FUNCTION_NEWORDER = 2;
	private static final int FUNCTION_RETURN = 3;

	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);  
    	
    	TextView label = (TextView)findViewById(R.id.labEmptyOrderList);
    	label.setText("no orders\nplease press <New Order>");
    }
    
	protected void onSetFrameTag() {
		mFrameTag = MercuryPOSApp.FRAME_TAG_TAKEOUT;
		mLocation = MercuryPOSApp.LOCATION_TAKEOUT;
		mLocationBit = MercuryPOSApp.LOCATION_BIT_TAKEOUT;		
	}

	protected void onSetToolbarAdapter() {
		GridViewAdapter adapter = new GridViewAdapter(this, mButtonCaptions, mButtonIcons, onToolbarClickLisenter);
    	grdToolbar.setAdapter(adapter);
    	// Portrait puts all buttons in one row, while landscape stacks them in a single column
    	// with 10 pixels of vertical padding.
    	if ( isPortrait() ) {
    		grdToolbar.setNumColumns(mButtonCaptions.length);
    	} else {
    		grdToolbar.setNumColumns(1);
    		adapter.setPadding(0, 10, 0, 10);
    	}
	}

	/**
	 * Clicking a settled order opens nothing.
	 */
	protected void onOrderClick(COrderData data) {
		if ( data != null && data.isSettled() == false ) {
			editOrder(data);
		}
	}

	protected void onOrderCreateMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, COrderData order) {
		menu.setHeaderIcon(R.drawable.dinein_small);
		menu.setHeaderTitle("What are you going to do?");
		// Modify is offered only while the order is not settled, served, closed or voided. Void
		// and checkout only require that it is not settled, closed or voided.
		menu.add(0, 0, 0, "Modify this Order")
			.setEnabled(	order.isSettled() == false && 
							order.isServed() == false &&
							order.isClosed() == false &&
							order.isVoided() == false);
		menu.add(0, 1, 0, "Served this Order").setEnabled(!order.isServed());
		menu.add(0, 2, 0, "Void this Order")
			.setEnabled(order.isSettled() == false &&
						order.isClosed() == false &&
						order.isVoided() == false);
		menu.add(0, 3, 0, "Checkout this Order")
			.setEnabled(order.isSettled() == false &&
						order.isClosed() == false &&
						order.isVoided() == false);
		menu.add(0, 4, 0, "Do nothing");
	}

	public boolean onContextItemSelected(MenuItem item) {
		// The order acted on is the list's current selection; the first two actions skip a null
		// order.
		COrderData order = (COrderData)mOrderAdapter.getItem(mOrderAdapter.getSelectedIndex());
		switch ( item.getItemId() ) {
		case 0 : // Modify this Order
			if ( order != null && order.isSettled() == false ) {
				editOrder(order);
			}
			break;
		case 1 : // Served
			if ( order == null ) break;
			// Serving also closes the order, which is saved before the list is redrawn.
			order.serveOrder();
			order.closeOrder();
			saveOrder(order);
			mOrderAdapter.notifyDataSetChanged();
			break;
		case 2 : // Void
			voidOrder(order);
			break;
		case 3 : // Checkout
			paymentOrder(order);
			break;
		case 4 : // Do nothing
		}
		
		return  true;
	}

	protected void onToolbarClick(int position) {
		super.onToolbarClick(position);
		
		switch ( position ) {
		case FUNCTION_REFRESH:
			doRefresh();
			break;
		case FUNCTION_SEARCH:
			doSearch();
			break;
		case FUNCTION_NEWORDER:
			doNewOrder();
			break;
		case FUNCTION_RETURN :
			doReturn();
			break;
		}
	}

	protected void doNewOrder() {
		// Nothing is created when the demo check fails.
		if ( !MercuryPOSApp.checkDemoValid(this) ) {
			return;			
		}
		
		String customerName = "";
		// The name prompt appears only when the setting requires it; if the dialog returns false,
		// the name stays empty.
		if ( MercuryPOSApp.appPOSSetting.isTakeoutNeedCustomer() ) {
			DialogSimpleInput dialog = new DialogSimpleInput(this, R.drawable.takeout_small, "Customer Name", "Please input the Name:", "", InputType.TYPE_CLASS_TEXT, 0, android.R.drawable.ic_dialog_dialer);
			if ( dialog.show() ) {
				customerName = dialog.getValue();
			}
		}
		
		// The order gets a fresh id and this screen's location before editing starts.
		COrderData order = new COrderData();
		order.assignId();
		order.setLocation(mLocation);
		order.setCustomerName(customerName);
		editOrder(order);
	}	
}
