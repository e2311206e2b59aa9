/*
 * Dine-in screen with two views toggled from the toolbar: a grid of tables for one room, and the
 * inherited order list. mViewMode routes each refresh hook either to the table grid or to the
 * superclass list. Clicking a table asks for a guest count if the table is idle, offers a chooser
 * if it holds several orders, and opens the order directly if it holds one. Editing always goes
 * through a table lock that is released again if the editor refuses the order.
 */
package com.caldavik.pos.lib;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class FrameDinein extends FrameListBase {
	protected FrameLayout frameOrderList;
	protected GridViewAdapter mFuncAdapter;
	
	/**
	 * Values of mViewMode. It starts at VIEW_MODE_TABLE, matching the visibility set in onCreate.
	 */
	protected  final static int VIEW_MODE_TABLE = 0;
	protected  final static int VIEW_MODE_ORDER = 1;
	
	/**
	 * Toolbar positions, shared by both label sets. Position 1 switches views in either mode.
	 * Position 2 is "Rooms" in table view and "New Order" in order view.
	 */
	protected  final static int FUNCTION_REFRESH = 0;
	protected  final static int FUNCTION_SWITCH = 1;
	protected  final static int FUNCTION_ROOMS = 2;
	protected  final static int FUNCTION_RETURN = 3;
	
	/**
	 * Each name array lines up by index with its icon array, and resetItems swaps the pair when
	 * the view changes.
	 */
	protected String mTableFuncNames[] = {
		"Refresh", "Order List", "Rooms", "Return"
	};
	
	protected int mTableFuncIcons[] = {
		R.drawable.menu_refresh, R.drawable.menu_filter, R.drawable.menu_rooms, R.drawable.menu_return
	};

	protected String mOrderFuncNames[] = {
		"Refresh", "Table View", "New Order", "Return"
	};
	
	protected int mOrderFuncIcons[] = {
		R.drawable.menu_refresh, R.drawable.menu_fullscreen, R.drawable.menu_new_window, R.drawable.menu_return
	};
	
	protected int mViewMode = 0;
	/**
	 * Table last clicked. doShowGuestsSelecter reads it to place the new order.
	 */
	protected CTableData mTable = null;
	/**
	 * Room shown in the grid. It is null until doRefreshTables picks the first room or the user
	 * picks one from showRooms.
	 */
	protected CTableGroupData mTableGroup = null;
	protected int mSmallIcon;
	protected List<CBaseData> mTableGroups;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		mFuncAdapter = new GridViewAdapter(this, mTableFuncNames, mTableFuncIcons, onToolbarClickLisenter);
		super.onCreate(savedInstanceState);
		grdTables.setOnTableClickListener(onTableClick);
		grdTables.setVisibility(View.VISIBLE);
		frameOrderList = (FrameLayout)findViewById(R.id.frameOrderList);
		frameOrderList.setVisibility(View.GONE);
	}
	
	@Override
	protected void onAfterOrderEdited(SKDBCtrl dbCtrl, boolean canceled, COrderData order, boolean isNew, boolean changed) {
		// Cancelled edits are dropped, and an order is saved only when the editor reports a
		// change.
		if (canceled == true) return;
		if (changed == true)
			saveOrder(order);
	}		
	
	/**
	 * Dine-in uses frame tag FRAME_TAG_DINEIN, location LOCATION_DINEIN, location bit
	 * LOCATION_BIT_DINEIN, and the dine-in room list.
	 */
	protected void onSetFrameTag() {
		mFrameTag = MercuryPOSApp.FRAME_TAG_DINEIN;
		mLocation = MercuryPOSApp.LOCATION_DINEIN;
		mLocationBit = MercuryPOSApp.LOCATION_BIT_DINEIN;
		// Points at the application's dine-in room list, so showRooms and doRefreshTables read the
		// shared list.
		mTableGroups = MercuryPOSApp.appDineinGroups;
		mSmallIcon = R.drawable.dinein_small;
	}
	
	protected void onBeforeRefreshList() {
    	if (mViewMode == VIEW_MODE_TABLE) {
    		// The grid's room is detached before refreshing and reattached in onAfterRefreshList.
    		grdTables.setTableGroup(null);
		} else {
			super.onBeforeRefreshList();
		}
    }
	
	protected void onRefreshList() {
		// If the database is closed, a reopen is tried, and the error shows only when both checks
		// fail.
		if(MercuryPOSApp.appDataDB.isOpen() || MercuryPOSApp.appDataDB.reopen())  {
	    	if (mViewMode == VIEW_MODE_TABLE) {
	    		doRefreshTables();
			} else {
				super.onRefreshList();
			}
		} else {
			String message = "Connect to the database failed when refresh table , Please click Refresh or Restart.";
			DialogMessage.showError(this, message);
		}
    }
	
    protected void onAfterRefreshList() {
    	if (mViewMode == VIEW_MODE_TABLE) {
    		if (mTableGroup != null) {
    			grdTables.setTableGroup(mTableGroup);
    		} else {
    			grdTables.setTableGroup(null);
    		}
		} else {
			super.onAfterRefreshList();
		}
    }
    
	protected void onSetToolbarAdapter() {
		grdToolbar.setNumColumns(mTableFuncNames.length);
		grdToolbar.setAdapter(mFuncAdapter);
		// In landscape the toolbar becomes one vertical column, with extra vertical padding for
		// each button.
		if (this.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			grdToolbar.setNumColumns(1);
			mFuncAdapter.setPadding(0, 10, 0, 10);
		}		
	}
	
	protected void onOrderClick(COrderData data) {
		if (data != null) {
			editOrder(data);
		}
	}
	
	protected void onToolbarClick(int index) {
		switch(index) {
			case FUNCTION_REFRESH: { doRefresh(); break; }
			case FUNCTION_SWITCH: { doSwitchMode(); break; }
			case FUNCTION_ROOMS: { 
				// In order view this reaches newOrder(), which only tells the user to start orders
				// from the table view.
				if (mViewMode == VIEW_MODE_TABLE) showRooms(); else doNewOrder();
				break; 
			}
			case FUNCTION_RETURN: { doReturn(); break; }
			default: break;
		}
	}		
	
	private void doShowGuestsSelecter(int guests) {
		// The bar icon is used when a subclass sets location LOCATION_BAR.
		int icon = mLocation==MercuryPOSApp.LOCATION_BAR?R.drawable.bar_small:R.drawable.dinein_small;
		DialogSimpleInput dialog = new DialogSimpleInput(this, icon, "Guests", "Please input Guests:",
		String.valueOf(guests), 2, 0, R.drawable.guests); 
		if(dialog.show()){
			boolean succ = false; int count = 1;
			try {
				String guestsStr = dialog.getValue();
				// The count must be from 1 to 98, with the table capacity as the default. "0" and
				// "99" are rejected, and "ab" throws NumberFormatException. Both cases show the
				// wrong-number message.
				count = Integer.parseInt(guestsStr);
				if (count > 0 && count < 99)
					succ = true;
				else succ = false;
			}catch(Exception e){ 
				succ = false;
			}
			if (succ == true) {
				newOrder(mLocation, mTable.getId(), mTable.getName(), "", count);
			} else {
				showMessage("It looks like you entered a wrong number.");
			}
		}		
	}
	
	private void doShowMultiOrderOfTable(CTableData table) {
		// Loads every order on the table, with the false flag, just to fill the chooser list.
		List<CBaseData> orders = new ArrayList<>();
		for (CTableData.CSimpleOrder s: table.getOrders()) {
			COrderData d = new COrderData();
			d.loadOrderFromDB(MercuryPOSApp.appDataDB, s.getOrderId(), false);
			orders.add(d);
		}
        
        View view = View.inflate(this, R.layout.dialog_order_list, null);
        SKListView list = (SKListView)view.findViewById(R.id.lstLayoutList);
               
        OrderListViewAdapter adapter = new OrderListViewAdapter(list, R.layout.cell_of_order_list);
        list.setAdapter(adapter);
        // The first order is preselected. Tapping a row dismisses the dialog and edits that order
        // under the table lock.
        adapter.setItems(orders); adapter.setSelectedIndex(0);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this); 
        builder.setView(view); builder.setNegativeButton("Cancel", null);
        
		final AlertDialog dialog = builder.create();
        adapter.setOnItemSelectedListener(new SKListAdapter.OnItemSelectedListener() {
			@Override
			public void OnSelected(View view, CBaseData data) {
				dialog.dismiss();
				editOrder(table.getId(), (COrderData)data);
			}
			
		});
		dialog.show();        
	}
	
	private void doOnTableSelected(CTableData table) {
		mTable = table;
		// An idle table starts a new order. Otherwise a table with more than one order shows the
		// chooser, and a table with one order opens it with details loaded.
		if (table.isIdle()) {
			doShowGuestsSelecter(table.getCapacity());
		} else {
			if (table.getOrders().size() > 1) {
				doShowMultiOrderOfTable(table);
			} else {
				COrderData order = new COrderData();
				order.loadOrderFromDB(MercuryPOSApp.appDataDB, table.getOrders().get(0).getOrderId(), true);
				editOrder(table.getId(), order);
			}
		}
	}		

	private void doSwitchMode() {
		if (mViewMode == VIEW_MODE_TABLE) {
			// Swaps the toolbar labels and the visible view, then refreshes so the newly shown
			// view gets current data.
			mFuncAdapter.resetItems(mOrderFuncNames, mOrderFuncIcons);
			frameOrderList.setVisibility(View.VISIBLE);
			grdTables.setVisibility(View.GONE);
			mViewMode = VIEW_MODE_ORDER;
		} else {
			mFuncAdapter.resetItems(mTableFuncNames, mTableFuncIcons);
			grdTables.setVisibility(View.VISIBLE);
			frameOrderList.setVisibility(View.GONE);
			mViewMode = VIEW_MODE_TABLE;
		}
		doRefresh();
	}
	
	private SKTableGroupView.OnTableClickListener onTableClick = new SKTableGroupView.OnTableClickListener() {
		@Override
		public void OnClick(CTableData table) {
			doOnTableSelected(table);
		}
	};
	
	private void doNewOrder() {	
		if (mViewMode == VIEW_MODE_TABLE) {
			showRooms();
		} else {
			newOrder();			
		}
	}
	
	private void doRefreshTables() {
		// Falls back to the first room. With an empty room list mTableGroup stays null and no
		// table is refreshed.
		if (mTableGroup == null && mTableGroups.size() > 0) 
			mTableGroup = (CTableGroupData)mTableGroups.get(0);
		if (mTableGroup != null && mTableGroup.refreshTables(MercuryPOSApp.appDataDB) == false) {
			String message = "Connect to the database failed when refresh table , Please click Refresh or Restart.";
			DialogMessage.showError(this, message);
		}
	}
	
	protected void editOrder(int tableID, COrderData order) {
		if (MercuryPOSApp.lockTable(this, tableID)) {
			// The table lock is taken first. If editOrder refuses (settled, served, or order lock
			// failed), the table is unlocked so it does not stay locked.
			if (editOrder(order) == false) MercuryPOSApp.unlockTable(tableID);
		}
	}
	
	protected void newOrder() {
		String message = "Please switch to the table view, and click where the table for guests to start new order.";
		showMessage(message);
	}
	
	/**
	 * Builds a fresh order with its guests, location and table, then opens it through the
	 * table-locking editOrder. A failed demo check stops here.
	 */
	protected void newOrder(int location, int tableID, String tableName, String tag, int guests) {
		if (MercuryPOSApp.checkDemoValid(this) == false) return;
		// 调用编辑订单的页面来编辑订单
		COrderData order = new COrderData();
		order.assignId();
		order.setGuests(guests);
		order.setLocation(location);
		order.setTableId(tableID);
		order.setTableName(tableName);
		
	    editOrder(tableID, order);
	}
	
	protected void showMessage(String message) {
        DialogMessage.showMessage(this, message);					
	}
	
    private void showRooms() {
    	if (mTableGroups.size() != 0) {
    		DialogListInput dialog = new DialogListInput(this, mSmallIcon, "Rooms:");
    		String[] items = new String[mTableGroups.size()];
    		for (int i=0; i<mTableGroups.size(); i++) {
    			CBaseData room = mTableGroups.get(i);
    			items[i] = room.getName();
    		}
    		// Preselects the current room. indexOf gives -1 when no room is chosen yet.
    		if(dialog.show(mTableGroups.indexOf(mTableGroup), items)){
    			// The chosen room replaces mTableGroup, and doRefresh redraws the grid for it.
    			mTableGroup = (CTableGroupData)mTableGroups.get(dialog.getSelected());
    			doRefresh();
    		}
    	} else {
    		showMessage("There is no room available.");
    	}
    }
}
