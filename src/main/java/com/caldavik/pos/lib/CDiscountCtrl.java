/*
 * Shows modal pick lists that let staff choose, add or void discounts and surcharges on a whole
 * order or on one order line. Each public select method builds one inner dialog and returns its
 * show() result. The order and item dialogs share CDialogItemBase. On construction it filters
 * MercuryPOSApp.appDiscounts into an Available list and asks the subclass for the entries already
 * applied. It then shows either an Add/Remove tab pair or a single Add list. Click handlers find
 * the tapped row by position, run any rights check and input prompts, change the order or item,
 * set mCanceled and dismiss, after which show() returns the doLoop() result.
 */
package com.caldavik.pos.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TabHost.TabContentFactory;
import android.widget.TabWidget;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CDiscountCtrl {
	/**
	 * Context used by every inner dialog to inflate layouts and build its AlertDialog.
	 */
	private Context mContext = null;
	
	/**
	 * Height for the tab strip and each tab button, passed through MercuryPOSApp.dip2px before it
	 * is applied.
	 */
	private final static int TAB_HEIGHT = 30;
	
	public CDiscountCtrl(Context ctx) {
		mContext = ctx;
	}

	/**
	 * Returns 1 for Order, 2 for Item, or 0 when the dialog ends without a selection; the mapping
	 * is done in CDialogApplyTo.show.
	 */
	public int selectDiscountApplyTo() {
		CDialogApplyTo dialog = new CDialogApplyTo("Discount apply to");
		return dialog.show();
	}

	public int selectSurchargeApplyTo() {
		CDialogApplyTo dialog = new CDialogApplyTo("Surcharge apply to");
		return dialog.show();
	}

	/**
	 * The order is changed inside the dialog's click handlers, before show() hands back its
	 * result.
	 */
	public boolean selectOrderDiscount(COrderData order) {
		CDialogOrderDiscount dialog = new CDialogOrderDiscount("Item Discount", order);
		return dialog.show();
	}
	
	public boolean selectOrderSurcharge(COrderData order) {
		CDialogOrderSurcharge dialog = new CDialogOrderSurcharge("Item Surcharge", order);
		return dialog.show();
	}
	
	/**
	 * The item must be non-null, because the availability rules read its menu; the line counts
	 * skip it by reference, so it is expected to be one of the order's lines.
	 */
	public boolean selectOrderItemDiscount(COrderData order, COrderItemData item) {
		CDialogItemDiscount dialog = new CDialogItemDiscount("Item Discount", order, item);
		return dialog.show();
	}
	
	public boolean selectOrderItemSurcharge(COrderData order, COrderItemData item) {
		CDialogItemSurcharge dialog = new CDialogItemSurcharge("Item Surcharge", order, item);
		return dialog.show();
	}
	
	/*
	 * Dialog: to check discount apply to order/item
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private class CDialogApplyTo extends DialogBase {
		private String mTitle = "";
		
		public CDialogApplyTo(String title) {
			mTitle = title;
		}

		// Zero-based row of the last tapped entry; it is only read when doLoop reports a
		// selection.
		private int mSelected;
		
		public int show() {
			View v = View.inflate(mContext, R.layout.dialog_list, null);
			
			ListView list = (ListView) v.findViewById(R.id.lstLayoutList);
			list.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Marks the outcome as a real selection before dismissing, so show() can
					// report the chosen row.
					mCanceled = false;
					mSelected = position;
					mDialog.dismiss();
				}
			});
			String[] str = {"Order", "Item"};
			ArrayAdapter adapter = new ArrayAdapter(mContext, android.R.layout.simple_list_item_1, str);
			list.setAdapter(adapter);

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
			.setView(v)
			.setIcon(R.drawable.dinein)
			.setTitle(mTitle)
			.setNegativeButton("Cancel", onCancel);
			mDialog = builder.create();
			mDialog.show();
			
			// Shifts the zero-based row so that 0 can mean nothing chosen; tapping Item (position
			// 1) returns 2.
			return (doLoop() ? mSelected + 1 : 0);
		}
	}
	
	/*
	 * Dialog base: to check & add discount/surcharge for order or order item
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private abstract class CDialogItemBase extends DialogBase {
		protected String mTitle = "";

		protected COrderData mOrder = null;
		protected COrderItemData mOrderItem = null;
		
		// Last confirmed numeric input; it is only overwritten when the input dialog is confirmed,
		// so a cancelled prompt leaves the previous value.
		protected double mInputFloat = 0.0;
		protected int mInputInt = 0;

		// Filled in the same loop as mAvailableNames, so row i of the Add list is
		// mAvailables.get(i); mExists and mExistNames pair up the same way for the Remove list.
		protected List<CDiscountData> mAvailables = new ArrayList<CDiscountData>();
		protected List<Map<String, String>> mAvailableNames = new ArrayList<Map<String , String>>();
		
		protected List<CBaseData> mExists = new ArrayList<CBaseData>();
		protected List<Map<String, String>> mExistNames = new ArrayList<Map<String , String>>();
		
		/*
		 * dialog item base
		 */
		public CDialogItemBase(String title, COrderData order, COrderItemData item) {
			mTitle = title;
			mOrder = order;
			mOrderItem = item;
			
			// These run from the base constructor, before any subclass constructor body, so the
			// overrides may only use fields assigned just above; order dialogs pass a null item.
			getAvailables();
			getExists();
		}
		
		abstract protected boolean isAvailable(CDiscountData disc);
		abstract protected void getExists();
		
		protected void getAvailables() {
			mAvailables.clear();
			mAvailableNames.clear();
			
			// Every configured discount and surcharge is tested, and the subclass's isAvailable
			// decides which ones appear.
			Iterator it = MercuryPOSApp.appDiscounts.iterator();
			while (it.hasNext()) {
				CDiscountData disc = (CDiscountData)it.next();

				if (isAvailable(disc)) {
					Map<String, String> data = new HashMap<String, String>();
					data.put("Name", disc.getName());
					data.put("Hint", disc.getHint());
					mAvailableNames.add(data);
					
					mAvailables.add(disc);
				}
			}
		}
		
		/*
		 * check location & time available
		 */
		protected boolean isValidTimeAndLocation(CDiscountData disc) {
			// Location is checked first, and the time window is only consulted when the location
			// passes. The time compared is the order's creation time when the POS setting says
			// prices follow create time, otherwise the current moment.
			boolean isValid = disc.isLocationValid(mOrder.getLocation());
			if (isValid) {
				if (MercuryPOSApp.appPOSSetting.isPriceAsCreateTime())
					isValid = disc.isTimeValid(mOrder.getCreateTime());
				else
					isValid = disc.isTimeValid(new Date());
			}
			return isValid;
		}
		
		/*
		 * onAvailableClick & onExistClick
		 */
		abstract protected void doOnAvailableClick(AdapterView<?> parent, View view, int position, long id);
		
		abstract protected void doOnExistClick(AdapterView<?> parent, View view, int position, long id);
		
		private OnItemClickListener onAvailableClick = new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				doOnAvailableClick(parent, view, position, id);
			}
		};
		
		private OnItemClickListener onExistClick = new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				doOnExistClick(parent, view, position, id);
			}
		};		
		
		/*
		 * show dialog
		 */
		public boolean show() {
			View v = null;
			// With nothing already applied the Remove tab would be empty, so a single Add list is
			// shown instead of tabs.
			if (mExists.size() != 0) {
				v = View.inflate(mContext, R.layout.dialog_discount_tabhost, null);
	
				TabHost tabhost = (TabHost)v.findViewById(R.id.tabDiscounts);
		    	// setup() must run before addTab when the TabHost comes from an inflated layout
		    	// rather than a TabActivity.
		    	tabhost.setup();
		    	
		    	// Each tab gets its own list, built by TabOperateType from the matching names list
		    	// and click handler.
		    	tabhost.addTab(tabhost.newTabSpec("Add")
		    			.setContent(new TabOperateType(mAvailableNames, onAvailableClick))
		    			.setIndicator(" Add"));
		    	tabhost.addTab(tabhost.newTabSpec("Remove")
		    			.setContent(new TabOperateType(mExistNames, onExistClick))
		    			.setIndicator(" Remove"));
		    	
		    	// change tab button height
		    	TabWidget tabWidget = tabhost.getTabWidget();
		    	tabWidget.getLayoutParams().height = MercuryPOSApp.dip2px(mContext, TAB_HEIGHT);
		    	for(int i=0;i<tabWidget.getChildCount();i++){   
		            // Each indicator view is cast to RelativeLayout so it can take the same
		            // TAB_HEIGHT as the strip.
		            RelativeLayout v1 = (RelativeLayout) tabWidget.getChildAt(i);   
		            v1.getLayoutParams().height = MercuryPOSApp.dip2px(mContext, TAB_HEIGHT);   
		        } 
		    	
		    	tabhost.setCurrentTab(0);
		    	
		    	tabhost.getLayoutParams().height = MercuryPOSApp.dip2px(mContext, 500);
			} else {
				v = View.inflate(mContext, R.layout.dialog_list, null);

				ListView list = (ListView) v.findViewById(R.id.lstLayoutList);
				list.getLayoutParams().height = 500;
				list.setOnItemClickListener(onAvailableClick);

				// Name fills the first text line of each row and Hint the second.
				SimpleAdapter adap = new SimpleAdapter(mContext, mAvailableNames,
						android.R.layout.simple_list_item_2, new String[]{"Name", "Hint"},
						new int[]{android.R.id.text1, android.R.id.text2});
				list.setAdapter(adap);
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
				.setView(v)
				.setIcon(R.drawable.dinein)
				.setTitle(mTitle)
				.setNegativeButton("Cancel", onCancel);
			mDialog = builder.create();
			mDialog.show();
			
			// The click handlers set mCanceled before dismissing; the value returned is whatever
			// doLoop reports.
			return doLoop();
		}
		
		/*
		 * some common func
		 */
		protected boolean doInputFloat(String title, String hint) {
			// Opens a decimal-number prompt prefilled with 0.00; on confirm the text is parsed
			// into mInputFloat.
			DialogSimpleInput dialog = new DialogSimpleInput(mContext,
					R.drawable.dinein_small, title, hint, "0.00",
					InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
					0, android.R.drawable.ic_dialog_dialer);
			boolean doIt = dialog.show();
			if (doIt)
				mInputFloat = Double.valueOf(dialog.getValue());
			
			return doIt;
		}

		// Works like doInputFloat but accepts only integers and starts from a caller-supplied
		// default; the parsed value goes to mInputInt.
		protected boolean doInputInt(String title, String defValue, String hint ) {
			DialogSimpleInput dialog = new DialogSimpleInput(mContext,
					R.drawable.dinein_small, title, hint, defValue,
					InputType.TYPE_CLASS_NUMBER,
					0, android.R.drawable.ic_dialog_dialer);
			boolean doIt = dialog.show();
			if (doIt)
				mInputInt = Integer.valueOf(dialog.getValue());
			
			return doIt;
		}
	}
	
	/*
	 * Dialog: to check & add discount for order item
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private class CDialogItemDiscount extends CDialogItemBase {
		public CDialogItemDiscount(String title, COrderData order, COrderItemData item) {
			super(title, order, item);
		}
		
		@Override
		protected boolean isAvailable(CDiscountData disc) {
			boolean avail = false;
			// Each dialog filters on its own type and style. Discounts use TYPE_DISCOUNT and
			// surcharges TYPE_SURCHARGE; item dialogs use STYLE_MENU and order dialogs
			// STYLE_ORDER. So a discount can appear in at most one of the four dialogs.
			if (disc.isEnabled()
					&& disc.getType() == CDiscountData.TYPE_DISCOUNT
					&& disc.getStyle() == CDiscountData.STYLE_MENU
					&& isValidTimeAndLocation(disc)
					&& isFirstTime(disc)
					&& !isMaxTimes(disc)) {
				// disStyle adds a further rule: 1 to 3 and 7 always qualify, 4 needs the item to
				// match the discount's choice set, and 5 and 6 need enough other lines. Style 8
				// never qualifies, and any unlisted value leaves the discount hidden.
				switch (disc.getDisStyle()) {
					case 1:
					case 2:
					case 3:
						avail = true;
						break;
					case 4:
						avail = disc.isMatchChoiceSet(mOrderItem);
						break;
					case 5:
						// Example: with a limit of 2 and three non-voided lines of this menu in
						// the order, this item among them, getMenuCount counts the other two; 2 >=
						// 2, so the discount is offered.
						avail = (getMenuCount() >= disc.getLimitValue());
						break;
					case 6:
						// The item's menu group must match the discount, and the other non-voided
						// lines in that group must reach the limit.
						avail = (disc.isMatchMenuGroup(mOrderItem.getMenu().getGroupId())
								&& getMenuCountInSameGroup() >= disc.getLimitValue());
						break;
					case 7:
						avail = true;
						break;
					case 8:
						avail = false;
						break;
				} // end of switch 
			}
			
			return avail;
		}
		

		@Override
		protected void getExists() {
			mExists.clear();
			mExistNames.clear();
			
			// Voided entries are skipped, so only live discounts can be picked for removal.
			Iterator it = mOrderItem.getValidDiscounts().iterator();
			while (it.hasNext()) {
				COrderItemDiscount disc = (COrderItemDiscount)it.next();
				if (!disc.isVoided()) {
					Map<String, String> data = new HashMap<String, String>();
					data.put("Name", disc.getDiscount().getName());
					data.put("Hint", disc.getDiscount().getHint());
					mExistNames.add(data);
					
					mExists.add(disc);
				}
			}
		}

		@Override
		protected void doOnAvailableClick(AdapterView<?> parent, View view, int position, long id) {
			mCanceled = false;
			// Starts as the logged-in user and is replaced by the authorizing user's id when a
			// group-2 check is needed; a returned 0 counts as a cancel.
			int authId = MercuryPOSApp.appUserId;
			CDiscountData disc = mAvailables.get(position);
			
			if (disc.isVerifyRight() && !CRightMgmt.isManager()) {
				authId = CRightMgmt.checkGroupWithId(mContext, 2);
				mCanceled = (authId == 0);
			}
			
			String notes = "";
			
			if (!mCanceled) {
				// The reason prompt only appears once authorization has passed, and cancelling it
				// aborts the add.
				if (disc.isNeedReason()) {
					DialogSimpleInput dsi = new DialogSimpleInput(mContext, R.drawable.dinein_small,
							"Reason", "Please input the reason:", "", 
							InputType.TYPE_CLASS_TEXT, 0, R.drawable.waiter);
					
					mCanceled = !dsi.show();
					notes = dsi.getValue();
				}
			}
			
			if (!mCanceled) {
				switch (disc.getDisStyle()) {
					case 2:
						int val = 0;
						// A quantity is only asked for when the discount requires one, the menu is
						// not quantity-based and the line has more than one unit; otherwise val
						// stays 0.
						if (disc.isQuantityRequired()) {
							if (!mOrderItem.getMenu().isQuantity()) {//only need check for no-quantity item
								if (mOrderItem.getNumber() > 1) {//check qty after selected
									String qty = String.format("%d", (int)mOrderItem.getNumber());
									if (doInputInt("Quantity", qty, "Please input the quantity:"))
										val = mInputInt;
									
									// Values outside 0 to one less than the line's number fall
									// back to 0. With number 3, entering 2 keeps 2, while 3 or -1
									// gives 0; cancelling the prompt also leaves 0.
									if (val < 0 || val >= mOrderItem.getNumber())
										val = 0;
								}
							}
						}
						mOrderItem.addDiscount(authId, disc,  val, notes);
						break;
					case 3:
						// Style 3 asks for a price and style 7 for an amount; cancelling that
						// prompt sets mCanceled, and nothing is added.
						mCanceled = !doInputFloat("Price", "Please input the price:");
						if (!mCanceled)
							mOrderItem.addDiscountWithPrice(authId, disc, mInputFloat, notes);
						break;
					case 7:
						mCanceled = !doInputFloat("Amount", "Please input the Amount:");
						if (!mCanceled)
							mOrderItem.addDiscountWithAmount(authId, disc, mInputFloat, notes);
						break;
					default:
						// Every other style is added with a value of 0.
						mOrderItem.addDiscount(authId, disc, 0, notes);
				}
					
			}
			
			// The dialog is dismissed on every path, whether or not anything was added.
			mDialog.dismiss();
		}

		@Override
		protected void doOnExistClick(AdapterView<?> parent, View view,
				int position, long id) {
			mCanceled = false;
			
			COrderItemDiscount disc = (COrderItemDiscount)mExists.get(position);
			// Removing a rights-protected discount needs a manager, or a group-2 check that
			// passes; otherwise nothing changes.
			if (disc.getDiscount().isVerifyRight()) {
				mCanceled = !CRightMgmt.isManager();
				if (mCanceled)
					mCanceled = !CRightMgmt.checkGroup(mContext, 2);
			}
			
			// The entry is marked voided rather than taken out of the item's discount list.
			if (!mCanceled)
				disc.setVoided(true);
			
			mDialog.dismiss();
		}
		
		/*
		 * check if need check only first time (always passes)
		 */
		private boolean isFirstTime(CDiscountData disc) {
			return true;
		}
		
		/*
		 * check if exceed max times (never limited)
		 */
		private boolean isMaxTimes(CDiscountData disc) {
			return false;
		}
		
		/*
		 * get number of menu used in discount
		 */
		private int getMenuCount() {
			int count = 0;
			
			Iterator it = mOrder.getItems().iterator();
			while (it.hasNext()) {
				COrderItemData orderItem = (COrderItemData)it.next();
				// Counts the other non-voided lines with the same menu id; the item itself is
				// excluded by reference.
				if (!orderItem.isVoided() && orderItem != mOrderItem && orderItem.getMenu().getId() == mOrderItem.getMenu().getId())
					count++;
			}
			
			return count;
		}
		
		/*
		 * get number of menu in menu group who has discount
		 */
		private int getMenuCountInSameGroup() {
			int count = 0;
			
			Iterator it = mOrder.getItems().iterator();
			while (it.hasNext()) {
				COrderItemData orderItem = (COrderItemData)it.next();
				// Counts the other non-voided lines whose menu shares this item's group id; the
				// item itself is excluded.
				if (!orderItem.isVoided() && orderItem != mOrderItem && orderItem.getMenu().getGroupId() == mOrderItem.getMenu().getGroupId())
					count ++;
			}
			
			return count;
		}
	}
	
	
	/*
	 * Dialog: to check & add surcharge for order item
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private class CDialogItemSurcharge extends CDialogItemBase {
		public CDialogItemSurcharge(String title, COrderData order, COrderItemData item) {
			super(title, order, item);
		}

		@Override
		protected boolean isAvailable(CDiscountData disc) {
			// Item surcharges have no disStyle rule. Being enabled, of surcharge type and menu
			// style, and valid for the time and location is enough.
			return disc.isEnabled()
					&& disc.getType() == CDiscountData.TYPE_SURCHARGE
					&& disc.getStyle() == CDiscountData.STYLE_MENU
					&& isValidTimeAndLocation(disc);
		}

		@Override
		protected void getExists() {
			mExists.clear();
			mExistNames.clear();
			
			// An item carries at most one surcharge, so the Remove list has zero or one row.
			CDiscountData disc = mOrderItem.getSurcharge();
			if (disc != null) {
				Map<String, String> data = new HashMap<String, String>();
				data.put("Name", disc.getName());
				data.put("Hint", disc.getHint());
				mExistNames.add(data);
				
				mExists.add(disc);
			}
		}

		@Override
		protected void doOnAvailableClick(AdapterView<?> parent, View view, int position, long id) {
			mCanceled = false;

			CDiscountData disc = mAvailables.get(position);
			// Setting a surcharge replaces any surcharge already on the item.
			mOrderItem.setSurcharge(disc);
			
			mDialog.dismiss();
		}

		@Override
		protected void doOnExistClick(AdapterView<?> parent, View view, int position, long id) {
			mCanceled = false;
			
			// The only Remove row is the current surcharge, so the tapped position is not needed.
			mOrderItem.setSurcharge(null);
			
			mDialog.dismiss();
		}
	}

	
	/*
	 * Dialog: to check & add discount for order
	 */	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private class CDialogOrderDiscount extends CDialogItemBase {
		public CDialogOrderDiscount(String title, COrderData order) {
			super(title, order, null);
		}

		@Override
		protected boolean isAvailable(CDiscountData disc) {
			boolean avail = false;
			if (disc.isEnabled()
					&& disc.getType() == CDiscountData.TYPE_DISCOUNT
					&& disc.getStyle() == CDiscountData.STYLE_ORDER
					&& isValidTimeAndLocation(disc))	{
				// Styles 1 and 2 need the order subtotal to reach the limit value; a subtotal of
				// 40 with a limit of 50 hides the discount, and a subtotal of 50 shows it. Every
				// other style qualifies.
				switch (disc.getDisStyle()) {
					case 1:
					case 2:
						if (mOrder.getSubTotal() >= disc.getLimitValue())
							avail = true;
						break;
					default:
						avail = true;
				} // end of switch 
			}//end of if disc.isEnable()
			
			return avail;
		}

		@Override
		protected void getExists() {
			mExists.clear();
			mExistNames.clear();
			
			Iterator it = mOrder.getValidDiscounts().iterator();
			while (it.hasNext()) {
				COrderDiscount disc = (COrderDiscount)it.next();
				if (!disc.isVoided()) {
					Map<String, String> data = new HashMap<String, String>();
					data.put("Name", disc.getDiscount().getName());
					data.put("Hint", disc.getDiscount().getHint());
					mExistNames.add(data);
					
					mExists.add(disc);
				}
			}
		}

		@Override
		protected void doOnAvailableClick(AdapterView<?> parent, View view,
				int position, long id) {
			mCanceled = false;
			int authId = MercuryPOSApp.appUserId;
			CDiscountData disc = mAvailables.get(position);
			
			// Same authorization and reason sequence as the item discount dialog, with the same
			// rule that 0 means cancelled.
			if (disc.isVerifyRight() && !CRightMgmt.isManager()) {
				authId = CRightMgmt.checkGroupWithId(mContext, 2);
				mCanceled = (authId == 0);
			}
			
			String notes = "";
			
			if (!mCanceled) {
				if (disc.isNeedReason()) {
					DialogSimpleInput dsi = new DialogSimpleInput(mContext, R.drawable.dinein_small,
							"Reason", "Please input the reason:", "", 
							InputType.TYPE_CLASS_TEXT, 0, R.drawable.waiter);
					
					mCanceled = !dsi.show();
					notes = dsi.getValue();
				}
			}
			
			if (!mCanceled) {
				switch (disc.getDisStyle()) {
					// Style 11 asks for an amount; every other style is added without a value.
					case 11:
						mCanceled = !doInputFloat("Amount", "Please input the Amount:");
						if (!mCanceled)
							mOrder.addDiscountWithAmount(authId, disc, mInputFloat, notes);
						break;
					default:
						mOrder.addDiscount(authId, disc, notes);
				}
					
			}
			
			mDialog.dismiss();
		}

		@Override
		protected void doOnExistClick(AdapterView<?> parent, View view,
				int position, long id) {
			mCanceled = false;
			
			COrderDiscount disc = (COrderDiscount)mExists.get(position);
			// Voiding follows the same manager-or-group-2 rule as item discounts, and it marks the
			// entry rather than removing it.
			if (disc.getDiscount().isVerifyRight()) {
				mCanceled = !CRightMgmt.isManager();
				if (mCanceled)
					mCanceled = !CRightMgmt.checkGroup(mContext, 2);
			}
			
			if (!mCanceled)
				disc.setVoided(true);
			
			mDialog.dismiss();
		}
	}
	
	
	
	/*
	 * Dialog: to check & add surcharge for order
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private class CDialogOrderSurcharge extends CDialogItemBase {
		public CDialogOrderSurcharge(String title, COrderData order) {
			super(title, order, null);
		}

		@Override
		protected boolean isAvailable(CDiscountData disc) {
			boolean avail = false;
			if (disc.isEnabled()
					&& disc.getType() == CDiscountData.TYPE_SURCHARGE
					&& disc.getStyle() == CDiscountData.STYLE_ORDER
					&& isValidTimeAndLocation(disc))	{
				// Applies the same subtotal threshold to styles 1 and 2 as order discounts do.
				switch (disc.getDisStyle()) {
					case 1:
					case 2:
						if (mOrder.getSubTotal() >= disc.getLimitValue())
							avail = true;
						break;
					default:
						avail = true;
				} // end of switch
			}//end of if disc.isEnable()
			
			return avail;
		}

		@Override
		protected void getExists() {
			mExists.clear();
			mExistNames.clear();
			
			// The order's single surcharge object, if any, is the only Remove row.
			CDiscountData disc = mOrder.getSurchargeObj();
			if (disc != null) {
				Map<String, String> data = new HashMap<String, String>();
				data.put("Name", disc.getName());
				data.put("Hint", disc.getHint());
				mExistNames.add(data);
				
				mExists.add(disc);
			}
		}

		@Override
		protected void doOnAvailableClick(AdapterView<?> parent, View view,
				int position, long id) {
			mCanceled = false;
			
			CDiscountData disc = mAvailables.get(position);
			// Replaces any surcharge already set on the order.
			mOrder.setSurchargeObj(disc);
			
			mDialog.dismiss();
		}

		@Override
		protected void doOnExistClick(AdapterView<?> parent, View view,
				int position, long id) {
			mCanceled = false;
			
			// Clears the order's surcharge; the single Remove row makes the position irrelevant.
			mOrder.setSurchargeObj(null);
			
			mDialog.dismiss();
			
		}
	}
	
	
	
	
	/*
	 * TabOperateType
	 */
	@SuppressWarnings("rawtypes")
	private class TabOperateType implements TabContentFactory {
		/**
		 * Rows shown in this tab, and the handler that indexes the dialog's matching data list by
		 * the tapped position.
		 */
		private List<Map<String, String>> mContents = null;
		private OnItemClickListener mItemClickListener = null;

		@SuppressWarnings("unchecked")
		public TabOperateType(List<Map<String, String>> contents, OnItemClickListener listener) {
			mContents = contents;
			mItemClickListener = listener;
		}
		
		@Override
		public View createTabContent(String tag) {
			// Called by the TabHost to get a tab's content; it builds a list view from the shared
			// dialog_list layout.
			View v = View.inflate(mContext, R.layout.dialog_list, null);
			ListView list = (ListView) v.findViewById(R.id.lstLayoutList);
			list.setOnItemClickListener(mItemClickListener);

			@SuppressWarnings("unchecked")
			SimpleAdapter adap = new SimpleAdapter(mContext, mContents,
					android.R.layout.simple_list_item_2, new String[]{"Name", "Hint"},
					new int[]{android.R.id.text1, android.R.id.text2});
			list.setAdapter(adap);
			return v;
		}
		
	}
	
}
