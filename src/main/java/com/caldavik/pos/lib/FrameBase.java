/*
 * Base activity for the POS screens, holding the shared frame behaviour. On create it registers
 * itself as the application's showing frame, and on every resume it closes itself with
 * RESULT_CANCELED if the server connection flag is false. Helpers start FrameSale or
 * FrameSplitOrder for a result, using mFrameTag as the request code, which subclasses assign. Slow
 * work (data caching, splitting by person) runs on a background thread that reports to a Handler
 * created on the UI thread. The On* methods are notification hooks that show a dialog, and
 * subclasses may override them.
 */
package com.caldavik.pos.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FrameBase extends Activity {
	/**
	 * Request code passed to startActivityForResult by editOrder and doSplitOrderByCustome.
	 * FrameDelivery and FrameDinein set it in onSetFrameTag.
	 */
	protected int mFrameTag;
	/**
	 * Stays null unless alwaysOn has run. onDestroy releases the lock only when this is set.
	 */
	protected PowerManager.WakeLock wakeLock = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers this activity only when the application context exists, so the app knows which
		// frame is in front.
		if (MercuryPOSApp.appApplicationContext != null) {
			MercuryPOSApp.appApplicationContext.setShowingFrame(this);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Subclasses can override doOnResume. The base version closes the frame when the server is
		// disconnected.
		doOnResume();
	}
	
	@Override
	protected void onDestroy() {
		if(wakeLock != null){
			wakeLock.release();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Control back to the Showing Frame ( the current frame ).
		MercuryPOSApp.appApplicationContext.setShowingFrame(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig){    
        super.onConfigurationChanged(newConfig);
    }
	
	protected void alwaysOn(){
    	// Make the device can be always on.
    	WindowManager.LayoutParams lp = getWindow().getAttributes();   
    	// screenBrightness ranges from 0 to 1, so 0.8 is 80% of full brightness for this window
    	// only.
    	lp.screenBrightness = 0.8F;   
    	getWindow().setAttributes(lp);
    	PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE); 
    	// A bright-screen wake lock keeps the display lit while the frame is alive.
    	// ON_AFTER_RELEASE lets the screen stay on for a while after onDestroy releases it.
    	wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK|PowerManager.ON_AFTER_RELEASE, getResources().getString(R.string.app_name)); 
    	wakeLock.acquire(); 
    }
	
	protected void doOnResume() {
		// Runs on every resume, so returning to any frame while disconnected unwinds it with
		// RESULT_CANCELED to its caller's onActivityResult.
		if (MercuryPOSApp.appServerConnected == false) {
			setResult(Activity.RESULT_CANCELED, new Intent());
    		finish();
		}
	}
	
	protected void doSetScreenOrientation() {
		// Only requests a change when the current request differs from the app-wide orientation.
		if (this.getRequestedOrientation() != MercuryPOSApp.appScreenOrientation)
			this.setRequestedOrientation(MercuryPOSApp.appScreenOrientation);
	}
	
	/**
	 * The progress dialog is indeterminate and cannot be cancelled, so only message MESSAGE_PROGRESS_END closes
	 * it. Message MESSAGE_PROGRESS_HINT carries a String status in obj.
	 */
	protected void doRefreshData(final int what) {
		// The arguments give no title, an indeterminate spinner and cancelable=false, so the user
		// cannot dismiss it.
		final ProgressDialog dialog = ProgressDialog.show(this,null,"Data caching, please wait...",true,false);
		// 创建Handle, 用来关闭提示对话框，和显示其他提示消息
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message mesg) {
				// The Handler was built on the calling UI thread, so these cases run there and can
				// touch the dialog while the worker thread posts to it.
				switch(mesg.what){
					case MercuryPOSApp.MESSAGE_PROGRESS_HINT: { // status message
						// obj must be a String, or the cast throws inside the handler.
						dialog.setMessage(String.format("Data caching (%s), please wait...", (String)mesg.obj));
						break;
					}
					case MercuryPOSApp.MESSAGE_PROGRESS_END: { // loading stopped
						dialog.dismiss();
						break;		
					}
				}
			}			
		};
		// Load the data in a background thread.
		new Thread(){
			@Override
			public void run() {
				// loadAllDatas receives the handler so it can post MESSAGE_PROGRESS_HINT updates
				// during loading. The drawer refresh runs only if loading did not throw.
				try {
					// Load all data
					MercuryPOSApp.loadAllDatas(handler, true);
					// Update the available drawer information.
					MercuryPOSApp.getAvailableDrawer();
				} catch(Exception e) {
					// Log the exception and go on.
					CLogMgmt.writeError(2, this.getClass().getSimpleName(), new Exception(e.getMessage()));
				}
				// 最后需要给 Handle 发送一个消息
				MercuryPOSApp.appChangeNotified = false;
				// Reached even when loading throws an Exception, because the catch only logs. The
				// end message is therefore sent and the dialog dismissed.
				Message msg = handler.obtainMessage(MercuryPOSApp.MESSAGE_PROGRESS_END);
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Runs after a split: one yes/no question covers all the orders, then each order is printed as
	 * a prepayment receipt.
	 */
	protected void doPrintAfterSplit(final List<COrderData> orders) {
		boolean doIt;
		String content = String.format("Do you want to print all of the receipts?");
		DialogMessageModal mMessageDialog = new DialogMessageModal();
		doIt = mMessageDialog.askYesNo(this, content);
		if (doIt == true) {
			for (int i = 0; i < orders.size(); i++) {
				COrderData order = orders.get(i);
				// An order is skipped only when the setting is on and the order has a zero-amount
				// item. For example, with the setting on, an order with one free item is not
				// printed, and with the setting off every order prints.
				if (MercuryPOSApp.appPOSSetting.isPrintPrePaymentNeedManagerIfPrice0() == false 
					|| order.existItemAmountIsZero(false) == false) {
					MercuryPOSApp.appPrintMgmt.printPrepayment(this, true, order.getId());
				}
			}
		}
	}		
	
	/**
	 * Blocks until the split finishes. A worker thread builds the orders while this thread runs a
	 * nested Looper.loop(). The handler records the outcome in mSplitOrder, then throws to unwind
	 * out of loop(), and the method returns that outcome.
	 */
	protected boolean doSplitOrderByPerson(int id) {
		// Cleared first, so the one-guest path and any failure return false.
		mSplitOrder = false;
		final COrderData order = new COrderData();
		order.loadOrderFromDB(MercuryPOSApp.appDataDB, id, true);
		// A guest count of 0 or 1 gives nothing to split, so no thread or loop starts.
		if (order.getGuests() <= 1) {
			String message = "The order has one guest, " +
			" you can't  split it by person.";
			DialogMessage.showMessage(this, message);
		} else {
			final List<COrderData> orders = new ArrayList<COrderData>();
			// 创建Handle, 用来关闭提示对话框，和显示其他提示消息
			final ProgressDialog progressDialog = ProgressDialog.show(this,null,"please wait...",true,false);
			final Handler handler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					progressDialog.dismiss();
					// arg1 is 1 only when the worker finished without an exception. On success the
					// new orders are saved before printing is offered.
					mSplitOrder = (msg.arg1 == 1);
					if (mSplitOrder == false) {
						String message = "Split order fail.";
						DialogMessage.showError(FrameBase.this, message);						
					} else {
						MercuryPOSApp.saveOrders(FrameBase.this, orders);
						doPrintAfterSplit(orders);
					}
					// Leave the nested message loop below.
					throw new RuntimeException();
				}			
			};
			// Split the order in a background thread.
			new Thread(){
				@Override
				public void run() {
					boolean ret = false;
					try {
						// The worker moves the original order's item objects into per-seat orders,
						// then strips them from the original below.
						List<CBaseData> items = order.getItems();
						// Generate an order for each guest from seat 2 on.
						for (int k = 2; k <= order.getGuests(); k++) {
							// Each seat from 2 to getGuests() gets a one-guest order that copies
							// creator, time, table, location, kind and type from the original.
							COrderData add = new COrderData();
							add.assignId(); add.setCreaterId(order.getCreaterId());add.setCreateTime(order.getCreateTime());
							add.setGuests(1); add.setTableId(order.getTableId());add.setLocation(order.getLocation());
							add.setOrderKind(order.getOrderKind()); add.setOrderType(order.getOrderType());
							// The id is zero-padded to five digits: order id 42, seat 3 gives
							// "00042-3".
							add.setName(String.format("%05d-%d", order.getId(), k));
							Iterator<CBaseData> iter = items.iterator();
							while(iter.hasNext()) {
								COrderItemData item = (COrderItemData)iter.next();
								// Items whose seat matches no seat from 2 to guests join no new
								// order, and the next loop removes them from the original too.
								if (item.getSeatId() == k) 
									add.addItem(item);
							}
							add.recalculate(true); orders.add(add); // Add to orders...
						}
						// Remove the items belong to other person, so that just keep the items belong to one.
						for (int k = items.size()-1; k>=0; k--) {
							// The loop walks backwards so removeItem does not shift indices that
							// are still to be visited.
							COrderItemData item = (COrderItemData)items.get(k);
							if (item.getSeatId() != 1)
								order.removeItem(item);
							else item.setSeatId(1);
						}
						// The original keeps only seat-1 items and becomes "00042-1" with one
						// guest.
						order.setName(String.format("%05d-1", order.getId()));
						order.setGuests(1);
						order.recalculate(true);
						// Inserting at index 0 keeps the list ordered by seat, 1 to n. Any
						// exception skips this and leaves ret false.
						orders.add(0, order); ret = true;
					} catch(Exception e) {
					}
					// 最后需要给 Handle 发送一个消息
					Message m = handler.obtainMessage();
					m.what = 1;
					// Only arg1 is read by the handler. what is not checked.
					m.arg1 = (ret?1:0);
					handler.sendMessage(m);
				}
			}.start();
			
			// Catches the handler's RuntimeException, which is what ends the nested loop and lets
			// the method return.
			try {
				// 进入到Handle的消息循环
				Looper.loop();
			} catch (RuntimeException e) {}	
		}		
		return mSplitOrder;		
	}
	
	/**
	 * Written by the split handler inside the nested loop and read by doSplitOrderByPerson once
	 * the loop exits.
	 */
	private boolean mSplitOrder;
	
	/**
	 * Hands the split to FrameSplitOrder with the order id under "OrderId". The result comes back
	 * through onActivityResult, so this returns false at once.
	 */
	protected boolean doSplitOrderByCustome(int id) {
		Bundle bundle = new Bundle();
		bundle.putInt("OrderId", id); 
		Intent intent = new Intent(this, FrameSplitOrder.class);
		intent.putExtras(bundle);	
		startActivityForResult(intent, mFrameTag);		
		return false;
	}
	
	protected boolean doSplitOrder(int id) {
		DialogListInput dialog = new DialogListInput(this, R.drawable.dinein_small, "Split Order");
		// show blocks until a choice is made. It returns false on cancel. Index 0 means by person,
		// and any other index means by customization.
		if(dialog.show(new String[] { "By Person", "By Customization" })){
			int index = dialog.getSelected();
			if (index == 0) {
				return doSplitOrderByPerson(id);
			} else {
				return doSplitOrderByCustome(id);
			}
		}
		return false;
	}

	/**
	 * Refuses settled or served orders with a message. Otherwise it locks the order, makes it the
	 * working order and opens FrameSale. It returns true only when FrameSale was started.
	 */
	protected boolean editOrder(COrderData order) {
		if (order.isSettled()) {
			DialogMessage.showMessage(this, "The order has been settled, can not be edited.");
			return false;
		}
		else if (order.isServed()) {
			DialogMessage.showMessage(this, "The order has been served, can not be edited.");
			return false;
		}
		if (MercuryPOSApp.lockOrder(this, order.getId())) {
			MercuryPOSApp.appApplicationContext.setWorkingOrder(order);
			// A new order has nothing stored yet, so only existing orders load their details from
			// the database, behind a progress indicator.
			if (order.isNew() == false) {
				MercuryPOSApp.showLoadingProgress(this);
				order.LoadDetailFromDB(MercuryPOSApp.appDataDB);				
			}
			Intent intent = new Intent();
			intent.setClass(this, FrameSale.class);
			this.startActivityForResult(intent, this.mFrameTag);
			return true;
		}
		return false;
	}

	/**
	 * Lets the user review a delivery order's note, fee and cost. Ok writes the fields back and
	 * recalculates the order, while Cancel keeps the order as it was. Both buttons go on to
	 * editOrder.
	 */
	protected void doSetDeliveryNoteAndEdit(final COrderData order) {
		View view = View.inflate(this, R.layout.dialog_delivery_note, null);
		
		final EditText note = (EditText) view.findViewById(R.id.edtDeliveryNote);
		final EditText fee = (EditText) view.findViewById(R.id.edtDeliveryFee);
		final EditText cost = (EditText) view.findViewById(R.id.edtDeliveryCost);
		
		note.setText(order.getDeliveryNote());
		// Shows two decimals, e.g. a fee of 3.5 appears as "3.50".
		fee.setText(String.format("%2.2f", order.getDeliveryFee()));
		cost.setText(String.format("%2.2f", order.getDeliveryCost()));

		Dialog dialog = new AlertDialog.Builder(this)
			.setIcon(R.drawable.driver)
			.setTitle("Delivery Note")
			.setPositiveButton("Ok", new DialogInterface.OnClickListener()	{
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					order.setDeliveryNote(note.getText().toString());
					order.SetDeliveryCost(MercuryPOSApp.strToDouble(cost.getText().toString()));
					order.SetDeliveryFee(MercuryPOSApp.strToDouble(fee.getText().toString()));
					// Recalculates after the fee and cost change so the totals include them before
					// editing starts.
					order.recalculate(false);
					// 调用编辑订单的页面来编辑订单
					editOrder(order);
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// 调用编辑订单的页面来编辑订单
					editOrder(order);
				}
			})
			.setView(view)
			.create();
		dialog.show();
	}
	
	/**
	 * Sets the result with an empty Intent before finishing, so the caller always receives a
	 * non-null data Intent.
	 */
	public void finish(int resultCode) {
		setResult(resultCode, new Intent());
		finish();
	}
	
	
// Virtual functions
	
	public void OnChangeNotify(int mesg) {
		// Only informs the user. The update and the return to navigation are left to the user and
		// other code.
		String message = "The system data has been changed, the Mercury POS will will automatically update. \n\nPlease close or cancel your current job, and return to the navigation screen.";
		DialogMessage.showMessage(this, android.R.drawable.ic_dialog_info, "Important", message, null);		
	}
	
	public void OnLicenseFail(){
		// The countdown text comes from the literal arguments 0, 5 and 0, giving "00:05:00". This
		// method itself does not close anything.
		String message = String.format("License check failed. POS Client will be forced to close after %02d:%02d:%02d.\nPlease finish every job before that time in order to prevent losing data or having errors, For example: Order, Checkout.", 0,5,0); 
		DialogMessage.showMessage(this, android.R.drawable.ic_dialog_info, "Important", message, null);		
	}

	public void OnRingStart(final int line, final String callerID) {
		String message = String.format("A call is coming in, caller ID is %s. \n\nIf you want to accept this call, Please return to the navigation screen.", callerID);
		DialogMessage.showMessage(this, android.R.drawable.ic_dialog_info, "Important", message, null);		
	}
	
	/**
	 * Empty by default. Subclasses that care about a call ending override it.
	 */
	public void OnRingStop(final int status) {
	}
	
	public void OnServerBroken() {
		String message = "The connection to the server has been interrupted.";
		// Acknowledging the dialog finishes this frame with RESULT_CANCELED, so the frames unwind
		// toward their caller.
		DialogMessage.showMessage(this, android.R.drawable.ic_dialog_info, "Connection Broken", message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish(RESULT_CANCELED);
			}
		});		
	}
	
	public boolean isPortrait() {
		// Compares the requested orientation, not the device's actual one, so sensor or
		// unspecified settings return false.
		return (this.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT?true:false);
	}
}
