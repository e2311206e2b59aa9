/*
 * Runs gift-card balance, issue, reload and void requests through the shared card transfer service
 * and turns each result into order data. show, issue and reload store the target order, amount,
 * price and listener in fields before sending, and the shared onGCFinished reads them back when
 * the reply arrives. Because of this, only one of these requests can be pending at a time. A
 * second call replaces the state the first reply would use. voidTransaction instead uses its own
 * one-off callback and does not touch the shared fields.
 */
package com.caldavik.pos.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.EventListener;

public class CGiftCardCtrl
{
	public interface OnGCFinishedListener extends EventListener {
		void OnFinished(boolean success, int cardOperate, int transId, COrderItemData item, double balance);
	}
	
	public CGiftCardCtrl(Context context)
	{
		mContext = context;
	}
	
	/**
	 * Shared between the request methods and onGCFinished. mAmount is what the card is charged or
	 * loaded with, while mPrice is what the added order item costs.
	 */
	private Context mContext;
	private COrderData mOrder;
	private COrderData mGCOrder;
	private OnGCFinishedListener onFinished;
	private double mAmount;
	private double mPrice;
	
	/**
	 * Shared completion handler for show, issue and reload. Action CMD_GIF_ISSUE_REQ (issue) adds
	 * menu item 9000001, CMD_GIF_RELOAD_REQ (reload) adds 9000002, and CMD_GIF_BALANCE_REQ is the
	 * Balance choice from show.
	 */
	private CCTransfer.OnCCFinishedListener onGCFinished = new CCTransfer.OnCCFinishedListener() {
		@Override
		public void OnFinished(int code, int payId, int action, CCTransfer.CCAckData data)
		{
			if (CCTransfer.checkCCResult(mContext, code, data)) {
				CMenuData menu = null;
				// The default payment is only used if an action other than issue or reload reaches
				// the paid step.
				CPaymentData payment = CPaymentData.paymentGCIssue;
				
				switch (action) {
					case CCTransfer.CMD_GIF_ISSUE_REQ: menu = (CMenuData) MercuryPOSApp.findDataById(MercuryPOSApp.appMenus, 9000001); payment = CPaymentData.paymentGCIssue; break;
					case CCTransfer.CMD_GIF_RELOAD_REQ: menu = (CMenuData) MercuryPOSApp.findDataById(MercuryPOSApp.appMenus, 9000002); payment = CPaymentData.paymentGCReload; break;
				}
				
				COrderPaymentData nPayment = mGCOrder.getPayment();
				// A balance query adds no payment, yet its gift-card order is still settled,
				// closed and saved.
				if (action != CCTransfer.CMD_GIF_BALANCE_REQ) {
					nPayment.addPaid(payment, mAmount, mAmount, 0, 0 , payId, data);
				}
				mGCOrder.settleOrder();
				mGCOrder.closeOrder();
				mGCOrder.saveToDB(MercuryPOSApp.appDataDB);
				
				COrderItemData nItem = null;
				if (action != CCTransfer.CMD_GIF_BALANCE_REQ) {
					//Add item
					nItem = mOrder.addItem(menu);
					nItem.setNumber(1);
					nItem.setSeatId(1);
					nItem.setNotes(DialogSwipCard.maskCardId(data.CardId));
					nItem.setGCTransId(data.DBLogId);
					nItem.setSize(0);
					nItem.setStatus(COrderItemData.ITEM_STATUS_NEW);
					nItem.manualPrice(mPrice);
					
					mOrder.saveToDB(MercuryPOSApp.appDataDB);
				}
				
				// The service reports cents, so a Balance of 2550 becomes 25.50.
				double balance = data.Balance/100.0;
				if (onFinished != null) {
					onFinished.OnFinished(true, action, data.DBLogId, nItem, balance);
				}
			} else if (onFinished != null)
				onFinished.OnFinished(false, action, 0, null, 0);
		}
	};
	
	/**
	 * Lists Balance, Issue and Reload and records which one was tapped.
	 */
	private class CDialogGiftCard extends DialogBase
	{
		private String mTitle;
		private int mSelected;
		
		public CDialogGiftCard(String title)
		{
			mTitle = title;
		}
		
		public int show()
		{
			View rootView = View.inflate(mContext, R.layout.dialog_list, null);
			
			ListView lstList = (ListView) rootView.findViewById(R.id.lstLayoutList);
			lstList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					mCanceled = false;
					mSelected = position;
					mDialog.dismiss();
				}
			});
			String[] items = new String[]{ "Balance", "Issue", "Reload" };
			lstList.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, items));
			
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
				.setView(rootView)
				.setIcon(R.drawable.dinein)
				.setTitle(mTitle)
				.setNegativeButton("Cancel", onCancel);
			
			mDialog = builder.create();
			mDialog.show();
			// Returns the tapped position plus one (1 Balance, 2 Issue, 3 Reload) when doLoop
			// returns true, and 0 otherwise.
			return doLoop()? (mSelected + 1): 0;
		}
	}
	
	/**
	 * Returns 0 when the dialog is cancelled or the text fails to parse. A parsed value of zero or
	 * below is shown as an error but still returned, and the caller rejects it.
	 */
	private double inputAmount()
	{
		DialogSimpleInput dInput = new DialogSimpleInput(mContext, R.drawable.dinein_small, "Input Amount", "Please input the amount:",
				"0.00", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, 0, android.R.drawable.ic_dialog_dialer);
		double amount = 0;
		if (dInput.show()) {
			String value = dInput.getValue();
			try {
				amount = Double.valueOf(value);
				if (amount <= 0) {
					DialogMessage.showMessage(mContext, "It looks like you entered a wrong amount.");
				}
			} catch (Exception ex) {
				DialogMessage.showMessage(mContext, "It looks like you entered a wrong price.");
			}
		}
		
		return amount;
	}
	
	/**
	 * Returns false when the menu is cancelled or a non-positive amount is entered. Returns true
	 * once the request has been sent, before the result is known.
	 */
	public boolean show(COrderData order, OnGCFinishedListener listener)
	{
		boolean ret = false;
		
		int selected = new CDialogGiftCard("GiftCard Center").show();
		if (selected != 0) {
			mAmount = 0;
			int orderKind = COrderData.ORDER_KIND_GCBALANCE;
			byte action = CCTransfer.CMD_GIF_BALANCE_REQ;
			// Balance skips amount entry and sends an amount of 0 with order kind
			// ORDER_KIND_GCBALANCE.
			if (selected == 2 || selected == 3) {
				mAmount = inputAmount();
				if (mAmount <= 0) {
					return ret;
				}
				
				if (selected == 2) {
					action = CCTransfer.CMD_GIF_ISSUE_REQ;
					orderKind = COrderData.ORDER_KIND_GCISSUE;
				} else {
					action = CCTransfer.CMD_GIF_RELOAD_REQ;
					orderKind = COrderData.ORDER_KIND_GCRELOAD;
				}
			}
			
			// From this menu the item price always equals the card amount.
			mPrice = mAmount;
			onFinished = listener;
			mOrder = order;
			mGCOrder = new COrderData(orderKind);
			mGCOrder.assignId();
			CCTransfer.CCRequestData gcReq = MercuryPOSApp.appCCTransfer.new CCRequestData();
			gcReq.OrderId = mGCOrder.getId();
			gcReq.PayId = CPaidData.newId();
			gcReq.OperId = MercuryPOSApp.appUserId;
			// Amounts go out as whole cents, so 12.50 is sent as 1250.
			gcReq.Amount = (int) Math.round(mAmount * 100);
			gcReq.Tax = 0;
			gcReq.Tip = 0;
			gcReq.CardType = "GiftCard";
			MercuryPOSApp.appCCTransfer.transaction(mContext, action, gcReq, onGCFinished);
			
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * Sends an issue request without any dialogs. A price different from the amount lets the added
	 * item cost something other than the value loaded onto the card.
	 */
	public boolean issue(COrderData order, double amount, double price, OnGCFinishedListener listener)
	{
		onFinished = listener;
		mOrder = order;
		mAmount = amount;
		mPrice = price;
		mGCOrder = new COrderData(COrderData.ORDER_KIND_GCISSUE);
		mGCOrder.assignId();
		CCTransfer.CCRequestData gcReq = MercuryPOSApp.appCCTransfer.new CCRequestData();
		gcReq.OrderId = mGCOrder.getId();
		gcReq.PayId = CPaidData.newId();
		gcReq.OperId = MercuryPOSApp.appUserId;
		gcReq.Amount = (int) Math.round(mAmount * 100);
		gcReq.Tax = 0;
		gcReq.Tip = 0;
		gcReq.CardType = "GiftCard";
		MercuryPOSApp.appCCTransfer.transaction(mContext, CCTransfer.CMD_GIF_ISSUE_REQ, gcReq, onGCFinished);
		return true;
	}
	
	/**
	 * Same flow as issue, but with the reload command and order kind.
	 */
	public boolean reload(COrderData order, double amount, double price, OnGCFinishedListener listener)
	{
		onFinished = listener;
		mOrder = order;
		mAmount = amount;
		mPrice = price;
		mGCOrder = new COrderData(COrderData.ORDER_KIND_GCRELOAD);
		mGCOrder.assignId();
		
		CCTransfer.CCRequestData gcReq = MercuryPOSApp.appCCTransfer.new CCRequestData();
		gcReq.OrderId = mGCOrder.getId();
		gcReq.PayId = CPaidData.newId();
		gcReq.OperId = MercuryPOSApp.appUserId;
		gcReq.Amount = (int) Math.round(mAmount * 100);
		gcReq.Tax = 0;
		gcReq.Tip = 0;
		gcReq.CardType = "GiftCard";
		MercuryPOSApp.appCCTransfer.transaction(mContext, CCTransfer.CMD_GIF_RELOAD_REQ, gcReq, onGCFinished);
		return true;
	}
	
	/**
	 * Only items on the two gift-card menu ids can be voided. The stored gift-card order is found
	 * through the item's GCTransId and its amount, tax and tip are resent in cents. Returns false
	 * when the item does not qualify or its record cannot be loaded.
	 */
	public boolean voidTransaction(COrderItemData item, OnGCFinishedListener listener)
	{
		boolean ret = false;
		
		if (item != null && (item.getMenu().getId() == 9000001 || item.getMenu().getId() == 9000002)) {
			final CGiftCardOrder gcOrder = new CGiftCardOrder();
			if (gcOrder.loadFromDB(MercuryPOSApp.appDataDB, item.getGCTransId())) {
				CCTransfer.CCRequestData gcReq = MercuryPOSApp.appCCTransfer.new CCRequestData();
				gcReq.RefDBId = gcOrder.getTransId();
				gcReq.OrderId = gcOrder.getOrderId();
				gcReq.PayId = gcOrder.getPayId();
				gcReq.OperId = MercuryPOSApp.appUserId;
				gcReq.Amount = (int) Math.round(gcOrder.getAmount() * 100);
				gcReq.Tax = (int) Math.round(gcOrder.getTax() * 100);
				gcReq.Tip = (int) Math.round(gcOrder.getTip() * 100);
				gcReq.CardType = "GiftCard";
				MercuryPOSApp.appCCTransfer.transaction(mContext, CCTransfer.CMD_GIF_VOID_REQ, gcReq, new CCTransfer.OnCCFinishedListener() {
					@Override
					public void OnFinished(int code, int payId, int action, CCTransfer.CCAckData data)
					{
						if (CCTransfer.checkCCResult(mContext, code, data)) {
							// The stored gift-card order is voided only after the service
							// confirms. The listener then gets a null item and the reported
							// balance.
							gcOrder.voidOrder(MercuryPOSApp.appDataDB);
							
							double balance = data.Balance/100.0;
							if (listener != null) {
								listener.OnFinished(true, action, data.DBLogId, null, balance);
							}
						} else if (listener != null)
							listener.OnFinished(false, action, 0, null, 0);
					}
				});
				
				ret = true;
			}
		}
		
		return ret;
	}
}
