/*
 * Splits one saved order into the original plus up to ten new orders on a single screen. onCreate
 * loads the order named by the "OrderId" intent extra into the left control and opens the first
 * new order. The user selects an item in one control, then taps another control to move the item
 * into it. mNewOrderCtrls holds the visible new-order controls in slot order, and mNewIndex marks
 * the active one, which setNewIndex keeps highlighted. checkValid enables Done only while every
 * new order has items, and doOnDone renames, saves and prints all the orders before finishing.
 */
package com.caldavik.pos.lib;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class FrameSplitOrder extends FrameBase {

	private static final int	FUNC_CANCEL = 1;
	private static final int	FUNC_DONE   = 2;
	private static final int	FUNC_ADD    = 3;
	private static final int	FUNC_REMOVE = 4;

	private OrderCtrlEx				mOrderCtrl;
	private COrderData				mOrderData = null;
	private GridView				mGridFunc;
	private CPageButtonViewAdapter	mGridFuncAdp;
	private List<COrderData>		mNewOrders = new ArrayList<COrderData>();
	/**
	 * Visible new-order controls in slot order; the control at position i shows the order whose
	 * name ends in suffix i+2.
	 */
	private List<OrderCtrlEx>		mNewOrderCtrls = new ArrayList<OrderCtrlEx>();
	private HorizontalScrollView	viewContent;
	/**
	 * Index into mNewOrderCtrls of the active new order; any value outside the list range means
	 * none is active.
	 */
	private int						mNewIndex;
	private CPageButton				mBtnOk;
	
	private OrderCtrl.OnItemSelectedListener doOnItemSelected = new OrderCtrl.OnItemSelectedListener() {
		public void OnSelected(OrderCtrl orderCtrl, View itemCtrl, CBaseData data) {
			doItemSelected(orderCtrl, (COrderItemData)data);
		}
	};
	
	/**
	 * Tapping the original order pulls the item selected in the active new order back into the
	 * original.
	 */
	private OrderCtrlEx.OnOrderFocusedListener doOnOrderFocused = new OrderCtrlEx.OnOrderFocusedListener() {
		public void OnFocused(OrderCtrlEx orderCtrl) {
			if ( mNewIndex >= 0 && mNewIndex < mNewOrderCtrls.size() ) {
				OrderCtrlEx newOrder = mNewOrderCtrls.get(mNewIndex);
				COrderItemData item = newOrder.getSelectedItem();
				if ( item != null ) {
					mOrderData.addItem(item);
					newOrder.removeItem(item, true);
					orderCtrl.setOrderData(mOrderData);
					newOrder.notifyOrderChanged();
				}
			}
			
			checkValid();
		}
	};
	
	/**
	 * Tapping a new order makes it active and pushes the original's selected item into it.
	 */
	private OrderCtrlEx.OnOrderFocusedListener doOnNewOrderFocused = new OrderCtrlEx.OnOrderFocusedListener() {
		public void OnFocused(OrderCtrlEx orderCtrl) {
			doNewOrderFocused(orderCtrl);
		}
	};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        doSetScreenOrientation();
        if ( isPortrait() ) {
        	setContentView(R.layout.frame_splitorder);
        } else {
        	setContentView(R.layout.frame_splitorder_landscape);        	
        }
		
        // The order must be loaded before the controls are bound, because the original control and
        // doOnNewOrder both read mOrderData.
        doLoadOrder();
        
        mOrderCtrl = (OrderCtrlEx)findViewById(R.id.orderOrg);
        mOrderCtrl.setOrderData(mOrderData);
		mOrderCtrl.setOnSelectedListener(doOnItemSelected);
        mOrderCtrl.setOnOrderFocusedListener(doOnOrderFocused);
       
        mGridFunc = (GridView)findViewById(R.id.grdFunc);
        viewContent = (HorizontalScrollView)findViewById(R.id.frmContent);
		doInitFuncGrid();

		doAdjustLayout();
		
        // Starts with one empty new order, so Done stays disabled until that order receives an
        // item.
        doOnNewOrder();
    }

	private void doLoadOrder() {
		int orderId = getIntent().getIntExtra("OrderId", 0);
		// An order is loaded only for a positive id; otherwise mOrderData stays null.
		if ( orderId > 0 ) {
			mOrderData = new COrderData();
			mOrderData.loadOrderFromDB(MercuryPOSApp.appDataDB, orderId, true);
		}
	}

	private void doAdjustLayout() {
		Display  display = getWindowManager().getDefaultDisplay();
		// Portrait gives the original order half the width plus 10 pixels (410 on an 800-pixel
		// screen) and gives its frame half the height minus 40. Landscape gives the original a
		// quarter of the width and the function grid an eighth. New orders copy this width in
		// doOnNewOrder.
		if ( isPortrait() ) {
			mOrderCtrl.getLayoutParams().width = display.getWidth()/2+10;
			
			RelativeLayout rlSaleOrder = (RelativeLayout)findViewById(R.id.rlOrgOrder);
			rlSaleOrder.getLayoutParams().height = (display.getHeight()/2-40);
			
		} else {
			mOrderCtrl.getLayoutParams().width = (display.getWidth()/4);
			mGridFunc.getLayoutParams().width  = (display.getWidth()/8);
		}
	}
	

	private void doInitFuncGrid() {
		mGridFunc.setNumColumns(isPortrait() ? 2 : 1);
		final List<CPageButton> buttons = new ArrayList<CPageButton>();
		// Portrait uses two columns and landscape one, so Done and Cancel are added in swapped
		// order between the two.
		if ( isPortrait() ) {
			buttons.add(new CPageButton(FUNC_CANCEL, 	"Cancel", 	0, 0, 0, true));
			mBtnOk = new CPageButton(FUNC_DONE, 		"Done", 	0, 0, 1, false);
			buttons.add(mBtnOk);
		} else {
			mBtnOk = new CPageButton(FUNC_DONE, 		"Done", 	0, 0, 0, false);
			buttons.add(mBtnOk);
			buttons.add(new CPageButton(FUNC_CANCEL, 	"Cancel", 	0, 0, 1, true));
		}

		buttons.add(new CPageButton(FUNC_ADD,		"Add Order",	0, 1, 0, true));
		buttons.add(new CPageButton(FUNC_REMOVE,	"Remove Order", 0, 1, 1, true));		
		
		mGridFuncAdp = new CPageButtonViewAdapter(this, buttons, new CPageButtonViewAdapter.OnButtonClickListener() {
			public void OnClick(int funcId) {
				doFunction(funcId);
			}
		});
		mGridFuncAdp.setButtonHeight(MercuryPOSApp.appFunButtonHeight);
		mGridFunc.setAdapter(mGridFuncAdp);

	}

	private void doFunction(int funcId) {
		switch ( funcId ) {
		case FUNC_ADD:
			doOnNewOrder();
			break;
		case FUNC_REMOVE:
			doOnRemoveOrder();
			break;
		case FUNC_CANCEL :
			doOnCancel();
			break;
		case FUNC_DONE :
			doOnDone();
			break;
		}
	}
	
	private void doOnCancel() {
		setResult(RESULT_CANCELED, new Intent());
		finish();
	}

	private void doOnDone() {
		List<COrderData> orders = new ArrayList<COrderData>();

		// The original keeps its id and takes suffix 1, so id 42 becomes "00042-1", matching the
		// "-2" and "-3" names of the new orders.
		mOrderData.setName(String.format("%05d-1", mOrderData.getId()));
		// Each new order took one guest, so that many guests are subtracted from the original with
		// a floor of 1. For example, 4 guests and 2 new orders leave 2, while 2 guests and 3 new
		// orders leave 1.
		int guests = mOrderData.getGuests()-mNewOrderCtrls.size();
		if ( guests < 1 ) {
			guests = 1;
		}
		mOrderData.setGuests(guests);
		mOrderData.recalculate(true);
		orders.add(mOrderData);

		for ( int i = 0; i < mNewOrderCtrls.size(); i++ ) {
			orders.add(mNewOrderCtrls.get(i).getOrderData());
		}
		
		// Any item seated beyond its order's guest count moves to seat 1. New orders have one
		// guest, so every moved item from seat 2 upward lands on seat 1.
		for ( int i = 0; i < orders.size(); i++ ) {
			COrderData order = orders.get(i);
			List<CBaseData> items = order.getItems();
			for ( int j = 0; j < items.size(); j++ ) {
				COrderItemData item = (COrderItemData)items.get(j);
				if ( item.getSeatId() > order.getGuests() ) {
					item.setSeatId(1);
				}
			}
		}

		// Every order is saved before printing, and the success code is set only after both steps.
		MercuryPOSApp.saveOrders(this, orders);
		this.doPrintAfterSplit(orders);
		
		// Result code RESULT_SPLITORDER_OK reports a completed split; Cancel reports
		// RESULT_CANCELED.
		setResult(MercuryPOSApp.RESULT_SPLITORDER_OK, new Intent());
		finish();
	}

	/**
	 * Done is allowed only when at least one new order exists and none of them is empty. The loop
	 * stops at the first empty order, and with no new orders isOk stays false.
	 */
	private void checkValid() {
		boolean isOk = false;
		for ( int i = 0; i < mNewOrderCtrls.size() ; i ++ ) {
			OrderCtrl ctrl = mNewOrderCtrls.get(i);
			if ( ctrl.getOrderData().getItems().size() > 0 ) {
				isOk = true;
			} else {
				isOk = false;
			}
			if ( isOk == false ) {
				break;
			}
		}
		
		// The adapter is refreshed only when the enabled state actually changes.
		if ( mBtnOk.isEnable() != isOk ) {
			mBtnOk.setEnabel(isOk);
			mGridFuncAdp.notifyDataSetChanged();
		}
	}

	/**
	 * Maps slots 0 to 9 to their fixed layout controls and wires the selection and focus
	 * listeners. Any other index returns null, which caps the split at ten new orders.
	 */
	private OrderCtrlEx getNewOrderByIndex(int index) {
		OrderCtrlEx orderCtrl = null;
		
		switch (index) {
		case 0 :
			orderCtrl = (OrderCtrlEx)findViewById(R.id.orderNew1);
			break;
		case 1 :
			orderCtrl = (OrderCtrlEx)findViewById(R.id.orderNew2);
			break;
		case 2 :
			orderCtrl = (OrderCtrlEx)findViewById(R.id.orderNew3);
			break;
		case 3 :
			orderCtrl = (OrderCtrlEx)findViewById(R.id.orderNew4);
			break;
		case 4 :
			orderCtrl = (OrderCtrlEx)findViewById(R.id.orderNew5);
			break;
		case 5 :
			orderCtrl = (OrderCtrlEx)findViewById(R.id.orderNew6);
			break;
		case 6 :
			orderCtrl = (OrderCtrlEx)findViewById(R.id.orderNew7);
			break;
		case 7 :
			orderCtrl = (OrderCtrlEx)findViewById(R.id.orderNew8);
			break;
		case 8 :
			orderCtrl = (OrderCtrlEx)findViewById(R.id.orderNew9);
			break;
		case 9 :
			orderCtrl = (OrderCtrlEx)findViewById(R.id.orderNew10);
			break;
		}

		if ( orderCtrl != null ) {
			orderCtrl.setOnSelectedListener(doOnItemSelected);
			orderCtrl.setOnOrderFocusedListener(doOnNewOrderFocused);
		}
		return orderCtrl;
	}
	
	/**
	 * Scrolling goes through the handler, so fullScroll runs on a later pass of the main thread,
	 * after the current click handling has returned.
	 */
	private Handler mScrollHandler = new Handler() {
		public void handleMessage(Message msg) {
			viewContent.fullScroll(msg.arg1);
		}
	};
	
	private void doResetScroll(int direct) {
		Message m = mScrollHandler.obtainMessage();
		m.what	  = 1;
		m.arg1	  = direct;
		mScrollHandler.sendMessage(m);
	}
	
	/**
	 * Moves the gray highlight from the previously active control to the new one; an index of -1
	 * leaves no control highlighted.
	 */
	private void setNewIndex(int index) {

		if ( mNewIndex >= 0 && mNewIndex < mNewOrderCtrls.size() ) {
			mNewOrderCtrls.get(mNewIndex).setActive(false);
		}
		mNewIndex = index;
		if ( mNewIndex >= 0 && mNewIndex < mNewOrderCtrls.size() ) {
			mNewOrderCtrls.get(mNewIndex).setActive(true);
		}
	}
	
	/**
	 * The new order copies creator, time, table, location, kind and type from the original and
	 * starts with one guest. Its suffix is the slot number plus 2, so for id 42 the first new
	 * order is "00042-2".
	 */
	private void doOnNewOrder() {
		COrderData order = new COrderData();
		order.assignId();
		order.setCreaterId(mOrderData.getCreaterId());
		order.setCreateTime(mOrderData.getCreateTime());
		order.setGuests(1);
		order.setTableId(mOrderData.getTableId());
		order.setLocation(mOrderData.getLocation());
		order.setOrderKind(mOrderData.getOrderKind());
		order.setOrderType(mOrderData.getOrderType());
		order.setName(String.format("%05d-%d", mOrderData.getId(), mNewOrderCtrls.size()+2));
		
		OrderCtrlEx orderCtrl = getNewOrderByIndex(mNewOrderCtrls.size());
		// When all ten slots are in use, no control is returned and the new order is dropped.
		if ( orderCtrl != null ) {
			int width = mOrderCtrl.getLayoutParams().width;
			orderCtrl.setVisibility(View.VISIBLE);
			orderCtrl.getLayoutParams().width  = width;
			orderCtrl.setOrderData(order);
			doResetScroll(View.FOCUS_RIGHT);
			mNewOrderCtrls.add(orderCtrl);
			setNewIndex(mNewOrderCtrls.size()-1);
		}

		checkValid();
	}
	
	private void doOnRemoveOrder() {
		if ( mNewOrderCtrls.size() == 0 ) {
			return;
		}
		
 		if ( mNewIndex >= 0 && mNewIndex < mNewOrderCtrls.size() ) {
 			mNewOrderCtrls.get(mNewIndex).setActive(false);
 			
 			// Kept so that its items can be returned to the original after its control is reused.
 			COrderData removed = mNewOrderCtrls.get(mNewIndex).getOrderData();
 			
 			// shift the following orders one slot left, each taking over the name of its slot
 			if ( mNewIndex < mNewOrderCtrls.size()-1 ) {
	 			// With three new orders and slot 1 removed, slot 1 takes the order from slot 2 and
	 			// renames it from "00042-4" to "00042-3".
	 			for ( int i = mNewIndex; i < mNewOrderCtrls.size()-1; i ++ ) {
	 				OrderCtrlEx ctrl0 = mNewOrderCtrls.get(i);
	 				COrderData order0 = ctrl0.getOrderData();
	 				OrderCtrlEx ctrl1 = mNewOrderCtrls.get(i+1);
	 				COrderData order1 = ctrl1.getOrderData();
	 				order1.setName(String.format("%05d-%d", mOrderData.getId(), i+2));
	 				ctrl0.setOrderData(order1);
	 			}
 			}
			// After the shift, the last control is surplus, so it is detached from its listeners,
			// hidden and dropped from the list.
			OrderCtrlEx ctrl = mNewOrderCtrls.get(mNewOrderCtrls.size()-1);
			ctrl.setOnSelectedListener(null);
			ctrl.setOnOrderFocusedListener(null);
 			ctrl.setVisibility(View.GONE);
 			mNewOrderCtrls.remove(ctrl);
			
 			// The removed order's items go back into the original order.
 			for ( int i = 0; i < removed.getItems().size(); i++ ) {
 				COrderItemData item = (COrderItemData)removed.getItems().get(i); 	
 				mOrderData.addItem(item);
 			} 			
			mOrderCtrl.setOrderData(mOrderData);
			
			// The active slot moves to the one before the removed slot, or to slot 0. If no new
			// orders remain, setNewIndex(-1) leaves none active.
			int index = 0;
			if ( mNewIndex > 0 ) {
				index = mNewIndex-1;
			}
			
			if ( index>=0 && index < mNewOrderCtrls.size() ) {
				setNewIndex(index);
			} else {
				setNewIndex(-1);
			}
 			doResetScroll(View.FOCUS_RIGHT);

 			checkValid();
 		}
	}
	
	/**
	 * Keeps the selection in a single control. Every other new order is cleared, and choosing in a
	 * new order also clears the original and makes that new order active.
	 */
	public void doItemSelected(OrderCtrl orderCtrl, COrderItemData item) {
		for ( int i = 0; i < mNewOrderCtrls.size(); i++ ) {
			OrderCtrl ctrl = mNewOrderCtrls.get(i);
			if ( orderCtrl != ctrl ) {
				ctrl.clearSelected();
			}
		}
		if ( mOrderCtrl != orderCtrl ) {
			mOrderCtrl.clearSelected();
			setNewIndex(mNewOrderCtrls.indexOf(orderCtrl));
		}
		
		checkValid();
	}
	
	public void doNewOrderFocused(OrderCtrlEx orderCtrl) {
		setNewIndex(mNewOrderCtrls.indexOf(orderCtrl));
		
 		// The moved item is repriced and its new order recalculated, while notifyOrderChanged
 		// refreshes the original's display.
 		COrderItemData item = mOrderCtrl.getSelectedItem();
 		if ( item != null ) {
 			mOrderCtrl.removeItem(item, true);
 			mOrderCtrl.notifyOrderChanged();
			COrderData order = orderCtrl.getOrderData();
			order.addItem(item);
			item.reprice();
			order.recalculate(true);
			orderCtrl.setOrderData(order);
 		}
 		
 		checkValid();
	}
}
