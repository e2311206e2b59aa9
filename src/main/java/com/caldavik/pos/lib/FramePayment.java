/*
 * Runs the payment screen for the working order. It shows the order read-only, a list of payment
 * types, the paid lines already taken and a summary of total, paid and remaining. Tapping a
 * payment type opens an amount dialog. Cash-like modes add a paid line at once, a check first asks
 * for its number, and card and gift card modes send a CCTransfer request whose callback adds the
 * line. Long-pressing a paid line sets mPaidActionObj, and the capture, adjust or void chosen from
 * its menu acts on that row. The mLastPay* fields carry amounts from the dialogs to the
 * asynchronous callbacks. Done closes the order, may print a receipt and returns a result to the
 * caller.
 */
package com.caldavik.pos.lib;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class FramePayment extends FrameBase {
	private OrderCtrl mOrderCtrl;
	private PaymentAdapter mPaymentAdapter;
	private ListView mPaymentList;
	private PaidAdapter mPaidAdapter;
	private ListView mPaidList;
	private GridView mGridFunc;
	/**
	 * The FUNC_PORTRAIT_* constants are positions in this array. Reordering the labels means
	 * renumbering those constants, because doFunction switches on the clicked button index.
	 */
	private String[] mPortraitFuns = new String[] { "Print", "Done", "Void", "Remove Loyalty" };
	private static final int FUNC_PORTRAIT_PRINT = 0;
	private static final int FUNC_PORTRAIT_DONE = 1;
	private static final int FUNC_PORTRAIT_VOID = 2;
	private static final int FUNC_PORTRAIT_REMOVELOYALTY = 3;
	/**
	 * Landscape puts Done first, so its FUNC_LANDSCAPE_* positions differ from portrait.
	 * doFunction picks the constant set by the current orientation.
	 */
	private String[] mLandscapeFuns = new String[] { "Done", "Print", "Void", "Remove Loyalty" };
	private static final int FUNC_LANDSCAPE_DONE = 0;
	private static final int FUNC_LANDSCAPE_PRINT = 1;
	private static final int FUNC_LANDSCAPE_VOID = 2;
	private static final int FUNC_LANDSCAPE_REMOVELOYALTY = 3;
	private TextView labSummaryTotal;
	private TextView labSummaryPay;
	private TextView labSummaryRemain;
	private COrderData mOrderData;
	private COrderPaymentData mPaymentData;
	/**
	 * Set to MENU_VOID when the void menu item is chosen. DoOnActionVoid acts only when this still
	 * matches.
	 */
	private int mPaidActionId = -1;
	/**
	 * The paid row last long-pressed, if it was not voided. Capture, adjust and void, and their
	 * card callbacks, all read it, so it must still point at the same row when a reply arrives.
	 */
	private CPaidData mPaidActionObj = null;
	private SKMenu mPaidMenu;
	/**
	 * MENU_NOTHING has no case in DoOnMenuClick, so choosing "Do nothing" just closes the menu.
	 */
	private static final int MENU_NOTHING = 0;
	private static final int MENU_CAPTURE = 1;
	private static final int MENU_ADJUST = 2;
	private static final int MENU_VOID = 3;

	// CC Transaction
	private CPaymentData mLastPayment;
	/**
	 * These hold the values entered in the payment dialog, or in the adjust dialog, until the card
	 * reply arrives. OnCCPreAuth may lower them for a partial authorization before the paid line
	 * is added.
	 */
	private double mLastPayTip;
	private double mLastPayGratuity;
	private double mLastPayAmount;
	private double mLastPayTotal;

	public FramePayment() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout is chosen by orientation before any findViewById. doAdjustLayout needs every
		// view looked up, and doReloadOrder runs last so the data lands in sized views.
		super.onCreate(savedInstanceState);

		// Set Screen Orientation
		doSetScreenOrientation();

		// Set content view
		if (isPortrait())
			setContentView(R.layout.frame_payment);
		else
			setContentView(R.layout.frame_payment_landscape);

		// Order Control
		mOrderCtrl = (OrderCtrl) findViewById(R.id.orderPayment);
		mOrderCtrl.setReadOnly(true);

		// Payment
		mPaymentAdapter = new PaymentAdapter(this);
		// The adapter's own empty list is replaced by the application-wide payment type list, so
		// both refer to the same list object.
		mPaymentAdapter.mItems = MercuryPOSApp.appPayments;
		mPaymentList = (ListView) findViewById(R.id.lstPaymentList);
		mPaymentList.setEmptyView(findViewById(R.id.labEmptyPaymentList));
		mPaymentList.setAdapter(mPaymentAdapter);
		mPaymentList.setOnItemClickListener(onPaymentItemClickListener);

		// Paid
		mPaidAdapter = new PaidAdapter(this);
		mPaidList = (ListView) findViewById(R.id.lstPaidList);
		mPaidList.setEmptyView(findViewById(R.id.labEmptyPaidList));
		mPaidList.setAdapter(mPaidAdapter);
		// Paid lines react to long press through a context menu listener, not item clicks. That
		// listener shows the SKMenu for the pressed row.
		mPaidList.setOnCreateContextMenuListener(OnPaidListMenu);

		// Functions
		ButtonViewAdapter adapter = new ButtonViewAdapter(this, isPortrait() ? mPortraitFuns : mLandscapeFuns, DoOnFuncClickListener);
		adapter.setButtonHeight(MercuryPOSApp.appFunButtonHeight);
		mGridFunc = (GridView) findViewById(R.id.grdPaymentFunc);
		mGridFunc.setAdapter(adapter);

		// Paid menu and summary
		mPaidMenu = new SKMenu(this);
		mPaidMenu.setOnMenuItemClickListener(DoOnMenuClick);
		labSummaryTotal = (TextView) findViewById(R.id.labPaymentSummaryTotalAmount);
		labSummaryPay = (TextView) findViewById(R.id.labPaymentSummaryPayAmount);
		labSummaryRemain = (TextView) findViewById(R.id.labPaymentSummaryRemainAmount);

		doAdjustLayout();

		doReloadOrder();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rc = false;
		// Back is consumed here and leaves through doOnCancel with RESULT_CANCELED instead of the
		// default finish.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			doOnCancel();
			rc = true;
		} else
			rc = super.onKeyDown(keyCode, event);
		return rc;
	}

	/**
	 * Sizes panes as fractions of the display width. Portrait at 800 px gives the order control,
	 * paid label and paid list 410 px each and the payment side 386 px. Landscape at 1280 px gives
	 * order 320, buttons 160 and each remaining column (1280-320-160)/2-10 = 390 px.
	 */
	private void doAdjustLayout() {
		Display display = getWindowManager().getDefaultDisplay();
		if (isPortrait()) {
			mGridFunc.setNumColumns(2);
			mOrderCtrl.getLayoutParams().width = display.getWidth() / 2 + 10;
			RelativeLayout rlOrder = (RelativeLayout) findViewById(R.id.rlPaymentOrder);
			rlOrder.getLayoutParams().height = display.getHeight() / 2;

			TextView labPaidList = (TextView) findViewById(R.id.labPaidList);
			labPaidList.getLayoutParams().width = display.getWidth() / 2 + 10;
			TextView labPaymentList = (TextView) findViewById(R.id.labPaymentList);
			labPaymentList.getLayoutParams().width = display.getWidth() / 2 - 14;

			FrameLayout flPaidList = (FrameLayout) findViewById(R.id.flPaidList);
			flPaidList.getLayoutParams().width = display.getWidth() / 2 + 10;
			FrameLayout flPaymentList = (FrameLayout) findViewById(R.id.flPaymentList);
			flPaymentList.getLayoutParams().width = display.getWidth() / 2 - 14;

		} else {
			mOrderCtrl.getLayoutParams().width = display.getWidth() / 4;
			mGridFunc.getLayoutParams().width = display.getWidth() / 8;
			mGridFunc.setNumColumns(1);
			// wLeft is read back from the layout params set just above, so those two widths must
			// be assigned first.
			int wLeft = (display.getWidth() - mOrderCtrl.getLayoutParams().width - mGridFunc.getLayoutParams().width) / 2 - 10;
			LinearLayout frmPaidData = (LinearLayout) findViewById(R.id.frmPaidData);
			frmPaidData.getLayoutParams().width = wLeft;

		}

		// Adjust font size
		MercuryPOSApp.resetTextFontSize((TextView) findViewById(R.id.labPaymentSummaryTotal), 6);
		MercuryPOSApp.resetTextFontSize((TextView) findViewById(R.id.labPaymentSummaryPay), 6);
		MercuryPOSApp.resetTextFontSize((TextView) findViewById(R.id.labPaymentSummaryRemain), 6);
		MercuryPOSApp.resetTextFontSize(labSummaryTotal, 6);
		MercuryPOSApp.resetTextFontSize(labSummaryPay, 6);
		MercuryPOSApp.resetTextFontSize(labSummaryRemain, 6);
	}

	/**
	 * When getWorkingOrder returns null nothing is bound, mOrderData stays null and the loading
	 * progress is not closed.
	 */
	private void doReloadOrder() {
		mOrderData = MercuryPOSApp.appApplicationContext.getWorkingOrder();
		if (mOrderData != null) {
			mOrderCtrl.setOrderData(mOrderData);
			mPaymentData = mOrderData.getPayment();
			// The paid adapter gets the payment data's own list, so later paid lines show after
			// notifyDataSetChanged without calling setItems again.
			mPaidAdapter.setItems(mPaymentData.getPaidItems());

			doResetSummary();
			MercuryPOSApp.closeLoadingProgress();
		}
	}

	private void doResetSummary() {
		// "%4.2f" keeps two decimals. A total of 42.5 with 20 paid shows 42.50, 20.00 and a
		// remaining 22.50, which is computed through MercuryPOSApp.subtract.
		labSummaryTotal.setText(String.format("%4.2f", mOrderData.getTotal()));
		labSummaryPay.setText(String.format("%4.2f", mPaymentData.getPayAmount()));
		labSummaryRemain.setText(String.format("%4.2f", MercuryPOSApp.subtract(mOrderData.getTotal(), mPaymentData.getPayAmount())));

	}

	/**
	 * Runs after every paid line is added, voided, captured or adjusted. The order is saved first,
	 * then the paid list, the order control and the summary are refreshed.
	 */
	private void doOnOrderChanged() {
		saveOrder();
		mPaidAdapter.notifyDataSetChanged();
		mOrderCtrl.notifyOrderChanged();
		doResetSummary();
	}

	private void doOnCancel() {
		// Each payment line is already saved, so the order is left open as it stands.
		doLeave(RESULT_CANCELED, false);
	}

	/**
	 * changed becomes true if the payment or order reports changes, or if closeOrder succeeds. A
	 * closed order is saved and may print a receipt. An open but changed order is only saved.
	 * Either way the screen leaves with RESULT_PAYMENT_OK.
	 */
	private void doOnDone() {
		boolean changed = false;
		if (mPaymentData.isChanged() || mOrderData.isChanged())
			changed = true;
		boolean closed = mOrderData.closeOrder();
		if (closed) {
			changed = true;
			saveOrder();

			// Print Ticket
			if (!mOrderData.isVoided() && mOrderData.getTotal() > 0) {
				boolean print = false;
				int printCC = MercuryPOSApp.appPOSSetting.getPrintReceipt();
				if (printCC == 1)
					print = true;
				else if (printCC == 0) {
					DialogMessageModal dialog = new DialogMessageModal();
					print = dialog.askYesNo(this, "Need to print a ticket now?");
				}
				if (print)
					MercuryPOSApp.appPrintMgmt.printReceipt(this, true, mPaymentData.getId());
			}
		} else if (changed) {
			saveOrder();
		}

		// The caller reads result code RESULT_PAYMENT_OK with OrderIsNew=false and OrderChanged to
		// decide whether to refresh.
		doLeave(MercuryPOSApp.RESULT_PAYMENT_OK, changed);
	}

	/**
	 * OrderIsNew is always false from this screen. OrderChanged carries the caller's flag.
	 */
	private void doLeave(int resultCode, boolean changed) {
		Intent intent = new Intent();
		intent.putExtra("OrderIsNew", false);
		intent.putExtra("OrderChanged", changed);
		setResult(resultCode, intent);
		finish();
	}

	private void doOnRemoveLoyalty() {
		// Works on whatever item is selected in the order control. Only on success are the items,
		// order view and summary refreshed.
		boolean rc = CLoyaltyCtrl.removeLoyalty(this, mOrderData, mOrderCtrl.getSelectedItem());
		if (rc) {
			mOrderCtrl.notifyItemsChanged(-1);
			mOrderCtrl.notifyOrderChanged();
			doResetSummary();
		}

	}

	/**
	 * Checks run in order: void right, then any amount already paid, then a confirmation that runs
	 * doVoidOrder on yes.
	 */
	private void doOnVoid() {
		if (!CRightMgmt.canVoidOrder()) {
			CRightMgmt.showRightErr(this);
		} else if (mPaymentData.getPayTotal() > 0) {
			DialogMessage.showMessage(this, "Paid order can not be voided, please contact the manager.");
		} else {
			DialogMessage.askYesNo(this, "Are you sure to void this order?", doVoidOrder, (DialogInterface.OnClickListener) null);
		}

	}

	/**
	 * Refuses the whole void if any order item is a gift card transaction. Otherwise a successful
	 * voidOrder goes through doOnDone, which skips the receipt because the order is then voided.
	 */
	private DialogInterface.OnClickListener doVoidOrder = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			for (int i = 0; i < mOrderData.getItems().size(); i++) {
				COrderItemData item = (COrderItemData) mOrderData.getItems().get(i);
				if (item.isGCTrans()) {
					DialogMessage.showError(FramePayment.this, "Please void Issued Giftcard in the Giftcard center prior void sold Giftcard in the closed order.");
					return;
				}
			}

			if (mOrderData.voidOrder(MercuryPOSApp.appDataDB))
				doOnDone();
		}
	};

	/**
	 * funcId is the clicked button index. Print sends the prepayment printout with false, while
	 * doOnDone prints the receipt with true.
	 */
	private void doFunction(int funcId) {
		if (isPortrait()) {
			switch (funcId) {
			case FUNC_PORTRAIT_PRINT:
				MercuryPOSApp.appPrintMgmt.printPrepayment(this, false, mPaymentData.getId());
				break;
			case FUNC_PORTRAIT_DONE:
				doOnDone();
				break;
			case FUNC_PORTRAIT_VOID:
				doOnVoid();
				break;
			case FUNC_PORTRAIT_REMOVELOYALTY:
				doOnRemoveLoyalty();
				break;
			}
		} else {
			switch (funcId) {
			case FUNC_LANDSCAPE_DONE:
				doOnDone();
				break;
			case FUNC_LANDSCAPE_PRINT:
				MercuryPOSApp.appPrintMgmt.printPrepayment(this, false, mPaymentData.getId());
				break;
			case FUNC_LANDSCAPE_VOID:
				doOnVoid();
				break;
			case FUNC_LANDSCAPE_REMOVELOYALTY:
				doOnRemoveLoyalty();
				break;

			}
		}
	}

	/**
	 * mItems is null until setItems, and getCount then reports 0. Once set, it is the same list
	 * the payment data holds.
	 */
	private class PaidAdapter extends BaseAdapter {
		Context mContext;
		List<CBaseData> mItems;

		public PaidAdapter(Context context) {
			mContext = context;
		}

		public void setItems(List<CBaseData> items) {
			mItems = items;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mItems == null ? 0 : mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems == null ? null : mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return mItems == null ? 0 : mItems.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (mItems == null)
				return null;

			View v = convertView;
			if (v == null) {
				LayoutInflater vi = LayoutInflater.from(mContext);
				v = vi.inflate(R.layout.cell_of_paid, parent, false);
			}

			// Height is reset on every call because recycled rows may come from another layout
			// pass.
			v.getLayoutParams().height = MercuryPOSApp.appMenuHeight;
			// The row is tagged with its position.
			v.setTag(position);
			// Data Formater
			DecimalFormat nf = new DecimalFormat("0.00");

			CPaidData paid = (CPaidData) mItems.get(position);

			// Get Change
			double change = MercuryPOSApp.subtract(paid.getPayTotal(), paid.getPayAmount());
			if (change < 0) {
			}

			// Set ImageView
			ImageView imgStatus = (ImageView) v.findViewById(R.id.imgCellOfPaidStatus);
			// Voided rows get the void icon and grey text. All other rows get the served icon and
			// white text.
			if (paid.isVoided())
				imgStatus.setImageDrawable(mContext.getResources().getDrawable(R.drawable.status_void));
			else
				imgStatus.setImageDrawable(mContext.getResources().getDrawable(R.drawable.status_served));

			// Set TextView
			int color = Color.WHITE;
			if (paid.isVoided())
				color = Color.GRAY;
			TextView labPayment = (TextView) v.findViewById(R.id.labCellOfPaidType);
			labPayment.setText(paid.getName());
			labPayment.setTextColor(color);
			MercuryPOSApp.resetTextFontSize(labPayment);
			TextView labAmount = (TextView) v.findViewById(R.id.labCellOfPaidAmount);
			// Shows the pay amount, which includes tip and gratuity, not the tendered total.
			labAmount.setText(nf.format(paid.getPayAmount()));
			labAmount.setTextColor(color);
			MercuryPOSApp.resetTextFontSize(labAmount);

			return v;
		}

	}

	/**
	 * No more entries once the paid amount reaches the order total. With total 42.50 and 42.50
	 * paid, the tap only shows the settled message.
	 */
	private AdapterView.OnItemClickListener onPaymentItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			CPaymentData data = (CPaymentData) parent.getItemAtPosition(position);
			if (mPaymentData.getPayAmount() >= mOrderData.getTotal())
				DialogMessage.showMessage(FramePayment.this, "This order has been settled, you can not enter any more data.");
			else {
				// checkLoyalty may change the order. When it returns true, the order control and
				// summary are rebound before the dialog opens.
				if (CLoyaltyCtrl.checkLoyalty(FramePayment.this, mOrderData)) {
					mOrderCtrl.setOrderData(mOrderData);
					mOrderCtrl.notifyOrderChanged();
					doResetSummary();
				}

				DialogPaymentInput dialogInput = new DialogPaymentInput(FramePayment.this);
				dialogInput.setOnInputListener(onInputAmountListener);
				// Each figure offered is the order value minus what earlier lines already paid. An
				// order tip of 5 with 2 paid offers 3, and the same applies to gratuity and
				// balance.
				dialogInput.show(data, MercuryPOSApp.subtract(mOrderData.getTip(), mPaymentData.getPayTip()), MercuryPOSApp.subtract(mOrderData.getGratuityTotal(), mPaymentData.getPayGratuity()), MercuryPOSApp.subtract(mOrderData.getTotal(), mPaymentData.getPayAmount()));
			}
		}
	};

	private DialogPaymentInput.OnInputListener onInputAmountListener = new DialogPaymentInput.OnInputListener() {
		@Override
		public void OnInput(boolean canceled, CPaymentData payment, double tip, double gratuity, double amount, double paid) {
			if (!canceled) {
				mLastPayment = payment;
				mLastPayTip = tip;
				mLastPayGratuity = gratuity;
				mLastPayAmount = amount;
				mLastPayTotal = paid;
				switch (payment.getMode()) {
				case CPaymentData.MODE_CASH:
				case CPaymentData.MODE_CERTIFICATE:
				case CPaymentData.MODE_ARREARAGE:
				case CPaymentData.MODE_FREE:
				case CPaymentData.MODE_CUSTOM:
					addPaid(payment, tip, gratuity, amount, paid);
					break;
				case CPaymentData.MODE_CHECK:
					// Check payment: ask for the check number
					DialogSimpleInput dialog = new DialogSimpleInput(FramePayment.this, CPaymentData.getIcon(payment.getId()), "Check Number", "Please input check number:", "", InputType.TYPE_CLASS_TEXT, 0, R.drawable.waiter);
					// Cancelling the check-number prompt adds no paid line. On OK the new line
					// gets the entered text as its pay number.
					if (dialog.show())
						addPaid(mLastPayment, mLastPayTip, mLastPayGratuity, mLastPayAmount, mLastPayTotal).setPayNumber(dialog.getValue());
					break;
				case CPaymentData.MODE_CCSALE:
					doCCSale();
					break;
				case CPaymentData.MODE_GCSALE:
					doGCSale();
					break;

				}
			}
		}
	};

	/**
	 * payId and data tie the line to a card reply. The five-argument overload passes 0 and null
	 * for entries made without a card.
	 */
	private CPaidData addPaid(CPaymentData payment, double tip, double gratuity, double amount, double paid, int payId, CCTransfer.CCAckData data) {
		// The stored pay amount includes tip and gratuity. Example: amount 20, tip 3 and gratuity
		// 0 give 23. With 30 tendered on payment id PAYMENT_CASH, the dialog shows "Change: 7.00".
		double payAmount = MercuryPOSApp.add(amount, MercuryPOSApp.add(tip, gratuity));
		CPaidData paidData = mPaymentData.addPaid(payment, payAmount, paid, tip, gratuity, payId, data);
		// The drawer opens only for payment id PAYMENT_CASH. The check-number prompt is keyed on
		// mode MODE_CHECK, which is a separate field.
		if (payment.getId() == CPaymentData.PAYMENT_CASH)
			MercuryPOSApp.openDrawer(this, MercuryPOSApp.appDrawer);
		// The order is saved and refreshed before the change message, so the line is stored even
		// if the message is left open.
		doOnOrderChanged();

		if (payment.getId() == CPaymentData.PAYMENT_CASH && MercuryPOSApp.appPOSSetting.isShowChangeDialog() && paid > payAmount)
			DialogMessage.showMessage(this, String.format("Change: %2.2f", paid - payAmount));

		return paidData;
	}

	private CPaidData addPaid(CPaymentData payment, double tip, double gratuity, double amount, double paid) {
		return addPaid(payment, tip, gratuity, amount, paid, 0, null);
	}

	private boolean saveOrder() {
		return MercuryPOSApp.saveOrder(this, mOrderData);
	}

	/**
	 * Runs after an adjust request. Once checkCCResult accepts the reply, the row is adjusted with
	 * the reply's log id and the tip and total from doCCAdjust, then a card ticket may print.
	 */
	private CCTransfer.OnCCFinishedListener OnCCAdjust = new CCTransfer.OnCCFinishedListener() {
		@Override
		public void OnFinished(int code, int payId, int style, final CCTransfer.CCAckData data) {
			if (CCTransfer.checkCCResult(FramePayment.this, code, data)) {
				if (mPaidActionObj != null) {
					mPaymentData.adjustItem(mPaidActionObj, data.DBLogId, mLastPayTip, mLastPayTotal);
					doOnOrderChanged();

					doCCTicket(mLastPayTotal, data.DBLogId);
				}
			}
		}
	};

	/**
	 * Same flow as OnCCAdjust, but the ticket prints only when the capture print setting is on.
	 */
	private CCTransfer.OnCCFinishedListener OnCCCapture = new CCTransfer.OnCCFinishedListener() {
		@Override
		public void OnFinished(int code, int payId, int style, final CCTransfer.CCAckData data) {
			if (CCTransfer.checkCCResult(FramePayment.this, code, data)) {
				if (mPaidActionObj != null) {
					mPaymentData.captureItem(mPaidActionObj, data.DBLogId, mLastPayTip, mLastPayTotal);
					doOnOrderChanged();

					if (MercuryPOSApp.appPOSSetting.isPrintTicketAfterCapture())
						doCCTicket(mLastPayTotal, data.DBLogId);
				}
			}
		}
	};

	/**
	 * Handles replies to both card and gift card sales. AuthAmt is in cents, so 4300 becomes
	 * 43.00.
	 */
	private CCTransfer.OnCCFinishedListener OnCCPreAuth = new CCTransfer.OnCCFinishedListener() {
		@Override
		public void OnFinished(int code, int payId, final int style, final CCTransfer.CCAckData data) {
			if (CCTransfer.checkCCResult(FramePayment.this, code, data)) {
				double authTotal = (double) data.AuthAmt / 100;
				// A short authorization is spread over amount first, then gratuity, then tip.
				// Asking 40 amount, 5 gratuity and 5 tip (total 50) with 43 approved gives amount
				// 40, gratuity 3 and tip 0.
				if (authTotal < mLastPayTotal) { // Partial
					double amount = authTotal < mLastPayAmount ? authTotal : mLastPayAmount;
					double gratuity = authTotal - amount < mLastPayGratuity ? authTotal - amount : mLastPayGratuity;
					if (gratuity < 0)
						gratuity = 0;
					double tip = authTotal - amount - gratuity < mLastPayTip ? authTotal - amount - gratuity : mLastPayTip;
					if (tip < 0)
						tip = 0;

					mLastPayTotal = authTotal;
					mLastPayTip = tip;
					mLastPayGratuity = gratuity;
					mLastPayAmount = amount;
				}

				// Add Paid
				addPaid(mLastPayment, mLastPayTip, mLastPayGratuity, mLastPayAmount, mLastPayTotal, payId, data);

				// Ticket
				doCCTicket(mLastPayTotal, data.DBLogId);
			}
		}
	};

	/**
	 * Shared by card and gift card voids. The row total is read before voidSale, so the ticket
	 * check uses the total the row had before voiding.
	 */
	private CCTransfer.OnCCFinishedListener OnCCVoidSale = new CCTransfer.OnCCFinishedListener() {
		@Override
		public void OnFinished(int code, int payId, int style, final CCTransfer.CCAckData data) {
			if (CCTransfer.checkCCResult(FramePayment.this, code, data)) {
				if (mPaidActionObj != null) {
					double amount = mPaidActionObj.getPayTotal();

					mPaymentData.voidSale(mPaidActionObj, data.DBLogId);
					doOnOrderChanged();

					// Ticket
					doCCTicket(amount, data.DBLogId);
				}
			}
		}
	};

	/**
	 * Amount and total both take the new total, and the request points at the original card record
	 * through RefDBId. Partial approval is off.
	 */
	private void doCCAdjust(double tip, double total) {
		if (mPaidActionObj != null) {
			mLastPayTip = tip;
			mLastPayAmount = total;
			mLastPayTotal = total;

			final CCTransfer.CCRequestData data = MercuryPOSApp.appCCTransfer.new CCRequestData();
			data.OrderId = mOrderData.getId();
			data.RefDBId = mPaidActionObj.getCCId();
			data.PayId = mPaidActionObj.getId();
			data.CardId = mPaidActionObj.getCCNum();
			data.CardType = mPaidActionObj.getCCType();
			data.OperId = MercuryPOSApp.appUserId;
			data.AllowPartial = 0;
			// Math.round avoids the truncation a plain cast would cause. 0.29*100 is
			// 28.999999999999996, which rounds to 29 but casts to 28.
			data.Amount = (int) Math.round(total * 100);
			data.Tax = 0;
			data.Tip = (int) Math.round(tip * 100);

			MercuryPOSApp.appCCTransfer.transaction(this, CCTransfer.CMD_ADJUST_REQ, data, OnCCAdjust);
		}
	}

	/**
	 * Same request shape as doCCAdjust, but sends CMD_CAPTURE_REQ and replies through OnCCCapture.
	 */
	private void doCCCapture(double tip, double total) {
		if (mPaidActionObj != null) {
			mLastPayTip = tip;
			mLastPayAmount = total;
			mLastPayTotal = total;

			final CCTransfer.CCRequestData data = MercuryPOSApp.appCCTransfer.new CCRequestData();
			data.OrderId = mOrderData.getId();
			data.RefDBId = mPaidActionObj.getCCId();
			data.PayId = mPaidActionObj.getId();
			data.CardId = mPaidActionObj.getCCNum();
			data.CardType = mPaidActionObj.getCCType();
			data.OperId = MercuryPOSApp.appUserId;
			data.AllowPartial = 0;
			data.Amount = (int) Math.round(total * 100);
			data.Tax = 0;
			data.Tip = (int) Math.round(tip * 100);

			MercuryPOSApp.appCCTransfer.transaction(this, CCTransfer.CMD_CAPTURE_REQ, data, OnCCCapture);
		}
	}

	/**
	 * A fresh paid id comes from CPaidData.newId. Partial approval follows the setting, and the
	 * card type field carries the payment type's name.
	 */
	private void doCCSale() {
		CCTransfer.CCRequestData data = MercuryPOSApp.appCCTransfer.new CCRequestData();
		data.OrderId = mOrderData.getId();
		data.PayId = CPaidData.newId();
		data.OperId = MercuryPOSApp.appUserId;
		data.AllowPartial = (byte) (MercuryPOSApp.appPOSSetting.isCCAllowPartial() ? 1 : 0);
		data.Amount = (int) Math.round(mLastPayTotal * 100);
		data.Tax = 0;
		data.Tip = (int) Math.round(mLastPayTip * 100);
		data.CardType = mLastPayment.getName();

		// The sale style depends on whether the card provider id is CC_PROVIDER_NONE. Both styles
		// reply through OnCCPreAuth.
		int style = MercuryPOSApp.appPOSSetting.getCCProviderId() == CPOSSettingData.CC_PROVIDER_NONE ? CCTransfer.CMD_CAPTURE_REQ : CCTransfer.CMD_AUTH_REQ;

		MercuryPOSApp.appCCTransfer.transaction(this, (byte) style, data, OnCCPreAuth);

	}

	/**
	 * Uses the row's own stored total and tips, not the mLastPay* values.
	 */
	private void doCCVoidSale() {
		if (mPaidActionObj != null) {
			final CCTransfer.CCRequestData data = MercuryPOSApp.appCCTransfer.new CCRequestData();
			data.OrderId = mOrderData.getId();
			data.RefDBId = mPaidActionObj.getCCId();
			data.PayId = mPaidActionObj.getId();
			data.CardId = mPaidActionObj.getCCNum();
			data.CardType = mPaidActionObj.getCCType();
			data.OperId = MercuryPOSApp.appUserId;
			data.AllowPartial = 0;
			data.Amount = (int) Math.round(mPaidActionObj.getPayTotal() * 100);
			data.Tax = 0;
			data.Tip = (int) Math.round(mPaidActionObj.getPayTips() * 100);
			MercuryPOSApp.appCCTransfer.transaction(this, CCTransfer.CMD_VOID_REQ, data, OnCCVoidSale);
		}
	}

	private void doCCTicket(double amount, int id) {
		// Prints only at or above the configured threshold. With a threshold of 25, 24.99 prints
		// nothing and 25.00 prints.
		if (amount >= MercuryPOSApp.appPOSSetting.getCCPrintAbove())
			MercuryPOSApp.appPrintMgmt.printCCTicket(this, true, id);
	}

	/**
	 * Gift card sales never allow partial approval, but they share OnCCPreAuth, so a short
	 * approval is still spread as for cards.
	 */
	private void doGCSale() {
		CCTransfer.CCRequestData data = MercuryPOSApp.appCCTransfer.new CCRequestData();
		data.OrderId = mOrderData.getId();
		data.PayId = CPaidData.newId();
		data.OperId = MercuryPOSApp.appUserId;
		data.AllowPartial = 0;
		data.Amount = (int) Math.round(mLastPayTotal * 100);
		data.Tax = 0;
		data.Tip = (int) Math.round(mLastPayTip * 100);
		data.CardType = mLastPayment.getName();

		byte style = CCTransfer.CMD_GIF_SALE_REQ;

		MercuryPOSApp.appCCTransfer.transaction(this, style, data, OnCCPreAuth);
	}

	/**
	 * Same as doCCVoidSale except for CMD_GIF_VOID_REQ. Both reply through OnCCVoidSale.
	 */
	private void doGCVoidSale() {
		if (mPaidActionObj != null) {
			final CCTransfer.CCRequestData data = MercuryPOSApp.appCCTransfer.new CCRequestData();
			data.OrderId = mOrderData.getId();
			data.RefDBId = mPaidActionObj.getCCId();
			data.PayId = mPaidActionObj.getId();
			data.CardId = mPaidActionObj.getCCNum();
			data.CardType = mPaidActionObj.getCCType();
			data.OperId = MercuryPOSApp.appUserId;
			data.AllowPartial = 0;
			data.Amount = (int) Math.round(mPaidActionObj.getPayTotal() * 100);
			data.Tax = 0;
			data.Tip = (int) Math.round(mPaidActionObj.getPayTips() * 100);
			MercuryPOSApp.appCCTransfer.transaction(this, CCTransfer.CMD_GIF_VOID_REQ, data, OnCCVoidSale);
		}
	}

	private View.OnCreateContextMenuListener OnPaidListMenu = new View.OnCreateContextMenuListener() {
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			AdapterView.AdapterContextMenuInfo adpInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
			CPaidData paid = (CPaidData) mPaidAdapter.getItem(adpInfo.position);
			// A voided row opens no menu and leaves mPaidActionObj pointing at the previous row.
			if (!paid.isVoided()) {
				mPaidActionObj = paid;
				mPaidMenu.clear();

				// For mode MODE_CCSALE, a capture is offered only while uncaptured, and an adjust
				// only once captured and not partial. Neither is offered after the card batch is
				// closed. Every other mode except MODE_CCCAPTURE can always be voided.
				switch (paid.getPayment().getMode()) {
				case CPaymentData.MODE_CCSALE:
					if (!paid.isCCClosed()) {
						if (paid.isCaptured()) {
							if (!paid.isCCPartial())
								mPaidMenu.addItem(MENU_ADJUST, "Adjust this transaction");
						} else
							mPaidMenu.addItem(MENU_CAPTURE, "Capture this transaction");
						mPaidMenu.addItem(MENU_VOID, "Void this transaction");
					}
					break;
				case CPaymentData.MODE_CCCAPTURE:
					if (!paid.isCCClosed()) {
						mPaidMenu.addItem(MENU_ADJUST, "Adjust this transaction");
						mPaidMenu.addItem(MENU_VOID, "Void this transaction");
					}
					break;
				default:
					mPaidMenu.addItem(MENU_VOID, "Void this transaction");
				}

				mPaidMenu.addItem(MENU_NOTHING, "Do nothing");
				// A negative y offset of the row height places the menu over the pressed row.
				mPaidMenu.show(adpInfo.targetView, 0, -adpInfo.targetView.getHeight());
			}
		}

	};

	private SKMenu.OnMenuItemClickListener DoOnMenuClick = new SKMenu.OnMenuItemClickListener() {
		// Capture and adjust both open DialogCCAdjust for the same row, and only the finish
		// listener differs. Void first marks mPaidActionId and asks for confirmation.
		public void OnClick(long it) {
			switch ((int) it) {
			case MENU_CAPTURE:
				DialogCCAdjust capture = new DialogCCAdjust(FramePayment.this);
				capture.show(mPaidActionObj, DoOnActionCapture);
				break;
			case MENU_ADJUST:
				DialogCCAdjust adjust = new DialogCCAdjust(FramePayment.this);
				adjust.show(mPaidActionObj, DoOnActionAdjust);
				break;
			case MENU_VOID:
				mPaidActionId = MENU_VOID;
				DialogMessage.askYesNo(FramePayment.this, R.drawable.settle_small, "Void", "Are you sure you need to Void this transaction?", DoOnActionVoid, (DialogInterface.OnClickListener) null);
				break;
			}
		}
	};

	private DialogCCAdjust.OnFinishListener DoOnActionCapture = new DialogCCAdjust.OnFinishListener() {
		@Override
		public void OnFinished(boolean canceled, double newTip, double newTotal) {
			// A cancelled dialog sends nothing.
			if (!canceled)
				doCCCapture(newTip, newTotal);
		}
	};

	private DialogCCAdjust.OnFinishListener DoOnActionAdjust = new DialogCCAdjust.OnFinishListener() {
		@Override
		public void OnFinished(boolean canceled, double newTip, double newTotal) {
			if (!canceled)
				doCCAdjust(newTip, newTotal);
		}
	};

	private DialogInterface.OnClickListener DoOnActionVoid = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// getCCId above 0 marks a row that came from a card reply.
			if (mPaidActionId == MENU_VOID && mPaidActionObj != null) {
				// Rows with a card reference are voided through the processor, and only modes
				// MODE_CCSALE and MODE_GCSALE have a route. Any other mode with a card reference is
				// left untouched. Rows without one are voided locally.
				if (mPaidActionObj.getCCId() > 0) { // Void by CC
					switch (mPaidActionObj.getPayment().getMode()) {
					case CPaymentData.MODE_CCSALE:
						doCCVoidSale();
						break;
					case CPaymentData.MODE_GCSALE:
						doGCVoidSale();
						break;

					}
				} else {
					// Local voids are saved straight away through doOnOrderChanged, since no
					// processor reply is involved.
					mPaymentData.voidItem(mPaidActionObj);
					doOnOrderChanged();
				}
			}
		}
	};

	private ButtonViewAdapter.OnButtonClickListener DoOnFuncClickListener = new ButtonViewAdapter.OnButtonClickListener() {
		@Override
		public void OnClick(int funcId) {
			// Forwards the button index, which doFunction maps by orientation.
			doFunction(funcId);
		}
	};

	/**
	 * getItem returns the CPaymentData that onPaymentItemClickListener reads through
	 * getItemAtPosition.
	 */
	private class PaymentAdapter extends BaseAdapter {
		List<CBaseData> mItems = new ArrayList<CBaseData>();
		Context mContext;

		public PaymentAdapter(Context context) {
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
			return mItems.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = LayoutInflater.from(mContext);
				v = vi.inflate(R.layout.cell_of_payment, parent, false);
			}
			v.getLayoutParams().height = MercuryPOSApp.appMenuHeight;

			CPaymentData payment = (CPaymentData) mItems.get(position);
			TextView label = (TextView) v.findViewById(R.id.labCellOfPayment);
			label.setText(payment.getName());
			MercuryPOSApp.resetTextFontSize(label);

			ImageView image = (ImageView) v.findViewById(R.id.imgCellOfPayment);
			// getIcon supplies a drawable resource id for the payment type.
			image.setImageResource(payment.getIcon());

			return v;
		}
	}

}
