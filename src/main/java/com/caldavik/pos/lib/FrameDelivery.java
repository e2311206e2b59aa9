/*
 * Delivery version of the takeout order list. It assigns the delivery frame tag and location, and
 * builds a per-order context menu whose items are enabled by the order's state. Editing is also
 * gated by delivery status. A new order starts from a customer chosen in a phone-filtered dialog.
 * The delivery note dialog follows and then leads to the order editor.
 */
package com.caldavik.pos.lib;

import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

/**
 * Delivery list: frame tag FRAME_TAG_DELIVERY, location LOCATION_DELIVERY, location bit
 * LOCATION_BIT_DELIVERY. New orders start from a customer looked up by phone.
 */
public class FrameDelivery extends FrameTakeout {

	@Override
	protected void onSetFrameTag() {
		mFrameTag = MercuryPOSApp.FRAME_TAG_DELIVERY;
		mLocation = MercuryPOSApp.LOCATION_DELIVERY;
		mLocationBit = MercuryPOSApp.LOCATION_BIT_DELIVERY;
	}

	@Override
	protected void onOrderCreateMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, COrderData order) {
		menu.setHeaderIcon(R.drawable.dinein_small);
		menu.setHeaderTitle("What are you going to do?");		
		
		menu.add(0, 0, 0, "Modify this Order")
			.setEnabled((order.isSettled() || order.isServed() || order.isClosed() || order.isVoided())?false:true);
		menu.add(0, 1, 0, "Served this Order")
			.setEnabled((order.isServed())?false:true);
		menu.add(0, 2, 0, "Void this Order")
			.setEnabled((order.isSettled() || order.isClosed() || order.isVoided())?false:true);
		menu.add(0, 3, 0, "Checkout this Order")
			.setEnabled((order.isSettled() || order.isClosed() || order.isVoided())?false:true);
		menu.add(0, 4, 0, "Do nothing");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The selected order can be null. Only the modify and served cases check for it.
		COrderData order = (COrderData) mOrderAdapter.getItem(mOrderAdapter.getSelectedIndex());
		switch (item.getItemId()) {
			case 0: {
				if (order != null && order.isSettled() == false)
					this.editOrder(order);
				break;
			}
			case 1: {
				if (order == null) break;
				// Serving a delivery order also closes it, then saves it and redraws the list.
				order.serveOrder();
				order.closeOrder();
				this.saveOrder(order);
				mOrderAdapter.notifyDataSetChanged();
				break;
			}
			case 2: {
				voidOrder(order);
				break;
			}
			case 3: {
				paymentOrder(order);
				break;
			}
		}
		return true;
	}	

	@Override
	protected boolean editOrder(COrderData order) {
		boolean modifiable = true;
		// Status 1 (departed) is editable only if the setting allows it, and status 2 is never
		// editable. Any other status goes on to the base checks, which handle settled, served and
		// locking.
		switch(order.getDeliveryStatus()) {
			case 1: { // departed
				modifiable = MercuryPOSApp.appPOSSetting.isModifiableDepartedOrder();
				break;
			}
			case 2: {
				modifiable = false;
				break;
			}
		}
		return modifiable?super.editOrder(order):false;
	}
	
	@Override
	protected void doNewOrder() {
		if (MercuryPOSApp.checkDemoValid(this) == false) return;
		DialogCustomer dialog = new DialogCustomer(this);
		dialog.filterByPhone(true, new DialogCustomer.OnCustomerListener() {
			@Override
			public void OnSelected(boolean canceled, int customerID, int phoneID,
					int deliveryID, double fee, double cost, String customerName, String phoneNum) {
				// Nothing is created on cancel. Otherwise the chosen customer and phone data fill
				// a fresh order, which passes through the delivery note dialog before editing.
				if (canceled == true) return;
				// 调用编辑订单的页面来编辑订单
				COrderData order = new COrderData();
				order.assignId();
				order.setLocation(mLocation);
				order.setPhoneId(phoneID);
				order.setPhoneNum(phoneNum);
				order.setCustomerId(customerID);
				order.setCustomerName(customerName);
				order.appDeliveryInfo(phoneID, deliveryID, fee, cost);
				doSetDeliveryNoteAndEdit(order);
			}
		});
	}
}
