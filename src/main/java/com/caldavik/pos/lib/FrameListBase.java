/*
 * Base screen for a list of orders, with a toolbar and a table grid that starts hidden. onCreate
 * picks a layout by orientation and wires the list adapter, and each onStart calls doRefresh.
 * doRefresh clears mLoadedOrders on the UI thread, fills it on a background thread through
 * onRefreshList, then posts MESSAGE_REFRESH_DATA so the handler calls onAfterRefreshList, which
 * swaps the loaded orders into the adapter. Payment and other frames started with mFrameTag report
 * back through onActivityResult, which applies the result to the app's working order and to the
 * list. Subclasses supply the frame tag hook, toolbar, click and menu behaviour.
 */
package com.caldavik.pos.lib;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

public abstract class FrameListBase extends FrameBase {

	protected SKListView lstOrders;
	protected GridView grdToolbar;
	protected SKTableGroupView grdTables;
	protected OrderListViewAdapter mOrderAdapter;
	/** The orders a refresh loads off the UI thread; onAfterRefreshList puts them in the list. */
	protected List<CBaseData> mLoadedOrders = new ArrayList<CBaseData>();
	protected int mLocation;
	protected int mLocationBit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		doSetScreenOrientation();

		if(isPortrait())
			setContentView(R.layout.frame_list_base);
		else
			setContentView(R.layout.frame_list_base_landscape);
		
		onSetFrameTag();
		grdToolbar = (GridView)findViewById(R.id.grdToolbar);
		grdToolbar.setBackgroundResource(android.R.drawable.bottom_bar);
		grdToolbar.setGravity(Gravity.CENTER);
		grdToolbar.setVerticalSpacing(10);
		grdToolbar.setHorizontalSpacing(10);
		// Runs after grdToolbar is found and styled, so a subclass adapter can rely on those
		// settings.
		onSetToolbarAdapter();
		
		grdTables = (SKTableGroupView)findViewById(R.id.grdTableList);
		grdTables.setVisibility(View.GONE);		
        
        lstOrders = (SKListView)findViewById(R.id.lstOrderList);
        lstOrders.setSelectedImage(getResources().getDrawable(R.drawable.frame_m_pressed));
        lstOrders.setUnselectedImage(getResources().getDrawable(R.drawable.frame_m_disabled));
        lstOrders.setEmptyView(findViewById(R.id.labEmptyOrderList));
        lstOrders.setDividerHeight(0);
        mOrderAdapter = new OrderListViewAdapter(lstOrders, R.layout.cell_of_order_list);
        // The context menu listener reads each row view's tag as the row index, so rows built by
        // this adapter are expected to carry an Integer tag.
        mOrderAdapter.setOnCreateContextMenuListener(OnOrderItemMenu);
        mOrderAdapter.setOnItemSelectedListener(OnItemClick);
        lstOrders.setAdapter(mOrderAdapter);
        
	}
	
	protected abstract void onSetFrameTag();
	
	@Override
	protected void onStart() {	
		super.onStart();
		
		// Runs on every start, not only on creation, so the list is reloaded each time this screen
		// comes back to the front.
		doRefresh();
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean result;
        // Back goes through doReturn, which empties the adapter before finishing, instead of the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	doReturn();
        	result = true;
        } else {
        	result = super.onKeyDown(keyCode, event);
        }
        
        return result;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
		// Order locks are cleared for every result, including cancels and requests from other
		// frames.
		MercuryPOSApp.clearAllLock();
		
	    
	    COrderData order = MercuryPOSApp.appApplicationContext.getWorkingOrder();
	    // Only results for requests started with this frame's tag are applied; with no result
	    // intent both flags read as false.
	    if (requestCode == mFrameTag && order != null) {
	    	onAfterOrderEdited(MercuryPOSApp.appDataDB, resultCode != RESULT_OK, order, 
	    			data != null && data.getBooleanExtra("OrderIsNew", false), data != null && data.getBooleanExtra("OrderChanged", false));
	    }
	    
    }
    
    /**
     * A cancelled new order is dropped, since it was never added to the list. A cancelled edit
     * reloads the order from the database to restore its totals. Otherwise a closed order leaves
     * the list and is saved; an open, changed one is saved, and if new it is appended and
     * selected. Example: a new order returned OK with changes into a list of 3 is added at index 3
     * and scrolled to.
     */
    protected void onAfterOrderEdited(SKDBCtrl dbCtrl, boolean isCanceled, COrderData order,
    		boolean newOrderOrModifyItem, boolean changed) {
    	if(newOrderOrModifyItem && isCanceled)
    		return;
    	
    	if (isCanceled) {
    		// reload order from db to refresh the subtotal and total 
        	order.loadOrderFromDB(dbCtrl, order.getId(), false);
        } else {
        	boolean closed = order.closeOrder();
        	if (closed) {
        		mOrderAdapter.mItems.remove(order);
                mOrderAdapter.notifyDataSetChanged();
                saveOrder(order);
        	}
        	else if(changed) {
        		saveOrder(order);
        		if(newOrderOrModifyItem){
        			mOrderAdapter.mItems.add(order);
        			mOrderAdapter.notifyDataSetChanged();
        			
        			int index = mOrderAdapter.mItems.size() - 1;
                	mOrderAdapter.setSelectedIndex(index);
                	lstOrders.setSelection(index);
        		}
        	}
        } 
    }
    
    private SKListAdapter.OnItemSelectedListener OnItemClick = new SKListAdapter.OnItemSelectedListener() {
		
		@Override
		public void OnSelected(View view, CBaseData item) {
			onOrderClick((COrderData) item);
		}
	};
	
    private View.OnCreateContextMenuListener OnOrderItemMenu = new View.OnCreateContextMenuListener() {
		
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			// Unboxes the row index stored in the view's tag to fetch the order for that row.
			int selectedIndex = (Integer)v.getTag();
			COrderData order = (COrderData) mOrderAdapter.getItem(selectedIndex);
			onOrderCreateMenu(menu, v, menuInfo, order);
		}
	};
    
    protected void onOrderClick(COrderData order) {
    	
    }
    
    protected void onOrderCreateMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, COrderData order) {
		
	}
	
	protected void onBeforeRefreshList() {
		mLoadedOrders.clear();
    }
    
    /**
     * Appends into mLoadedOrders on a background thread; onBeforeRefreshList clears it first on
     * the UI thread. The list shown stays as it is until onAfterRefreshList.
     */
    protected void onRefreshList() {
    	COrderData.filterOrders(MercuryPOSApp.appDataDB, false, 
    					2, 2, 
    					0, mLocationBit,
    					mLoadedOrders);    	
    	
    }
    
    /**
     * Runs from the handler after a background load; the adapter's items are replaced as a whole,
     * never merged.
     */
    protected void onAfterRefreshList() {
    	mOrderAdapter.mItems.clear();
    	mOrderAdapter.mItems.addAll(mLoadedOrders);
    	mOrderAdapter.notifyDataSetChanged();
    }
    
    protected void onSetToolbarAdapter() {
    	
    }
    
    protected View.OnClickListener onToolbarClickLisenter = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Toolbar buttons are expected to carry an Integer tag identifying the action.
			onToolbarClick((Integer)v.getTag());			
		}
	};
	
	protected void onToolbarClick(int tag) {
    	
    }
	
	protected void doDelete() {
		
	}

	protected void doReturn() {
		// Items are cleared before finish so the adapter holds no orders after leaving.
		mOrderAdapter.mItems.clear();
		finish();
	}
	
	protected void doRefresh() {
		// The progress shown here is closed by the worker thread, whether the load succeeds or
		// throws.
		MercuryPOSApp.showLoadingProgress(this);
		onBeforeRefreshList();
		
		// load the list off the UI thread, then notify the handler
		new Thread() {
        	@Override
        	public void run() {
        		try{
        			onRefreshList();
        			// The refresh message goes through mMsgHandle, created with the activity, so
        			// the list is updated by its handler rather than on the worker thread.
        			Message msg = mMsgHandle.obtainMessage(MercuryPOSApp.MESSAGE_REFRESH_DATA);
        			mMsgHandle.sendMessage(msg);
        		}catch(Exception ex) {	        			
        			
        		}
        		MercuryPOSApp.closeLoadingProgress();		        		
        	}
        }.start();
	}

	
	protected MessageHandler mMsgHandle = new MessageHandler();
	protected class MessageHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case MercuryPOSApp.MESSAGE_REFRESH_DATA:
					onAfterRefreshList();					
					break;
			}
			super.handleMessage(msg);
		}
		
	}
	
	protected void searchOrder(int orderId) {
		// The order is looked up in the list shown, then selected and opened as a tap would.
		for (int i = 0; i < mOrderAdapter.getCount(); i++) {
			// The first row whose id equals the number typed is used.
			if (mOrderAdapter.getItemId(i) == orderId) {
				mOrderAdapter.setSelectedIndex(i);
				lstOrders.setSelection(i);
				onOrderClick((COrderData)mOrderAdapter.getItem(i));
				return;
			}
		}
		DialogMessage.showMessage(this, "It looks like you entered a wrong order #.");
	}
	
	protected void doSearch() {
		DialogSimpleInput input = new DialogSimpleInput(this, R.drawable.menu_search, "Search Order", "Please input the Order #:", "", 2, 0, android.R.drawable.ic_dialog_dialer );
		if (input.show()) {
			try{
				// Empty or non-numeric input throws here and gets the same message as an order not
				// in the list.
				int orderId = Integer.parseInt(input.getValue());
				searchOrder(orderId);
			}catch(Exception e) {
				DialogMessage.showMessage(this, "It looks like you entered a wrong order #.");
			}
		}
	}

	protected void paymentOrder(COrderData order) {
		if(order != null && MercuryPOSApp.canSettle(this)){		
    		// 加载订单详细
    		if(order.getItems().size() == 0){
    			MercuryPOSApp.showLoadingProgress(this);
    			order.LoadDetailFromDB(MercuryPOSApp.appDataDB);
    		}		
    				    		
    		// Set before the checks, so onActivityResult can find it as the working order when the
    		// payment frame returns.
    		MercuryPOSApp.appApplicationContext.setWorkingOrder(order);

			// Payment opens only if the zero-item check returns false and the lock is taken; its
			// result comes back under mFrameTag.
			if(!MercuryPOSApp.checkZeroItem(order, this, true) && MercuryPOSApp.lockOrder(this, order.getId())){
    			Intent intent = new Intent();
    			intent.setClass(this, FramePayment.class);
    			startActivityForResult(intent, mFrameTag);
			}
    		
    		// Closed whether or not payment opened.
    		MercuryPOSApp.closeLoadingProgress();
    	}
		
	}
	
	protected void voidOrder(final COrderData order) {
		if (order == null) return;
		// Orders with any paid amount are refused before rights are checked or the user is asked.
		if(order.getPayTotal(MercuryPOSApp.appDataDB) > 0){
			DialogMessage.showMessage(this, "Paid order can not be voided, please contact the manager.");
			return;
		}
			
		if(!CRightMgmt.canVoidOrder()){
			CRightMgmt.showRightErr(this);
			return;
		}		
		
		DialogMessage.askYesNo(this, R.drawable.settle_small , "Void", "Are you sure you need to Void this transaction?", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Acts on the order passed in.
				if(order.voidOrder(MercuryPOSApp.appDataDB)){
					// The list and saved state change only when voidOrder reports success.
					mOrderAdapter.mItems.remove(order);
					mOrderAdapter.notifyDataSetChanged();
					saveOrder(order);
				}
					
			}
		},null );
		
	}
	
	protected boolean saveOrder(COrderData order) {
		// An unchanged order counts as saved without calling the app's save.
		return order.isChanged() ? MercuryPOSApp.saveOrder(this, order) : true;
	}
}
