/*
 * Renders one order row in a list of orders. The constructor loads eight icons once, and
 * doShowContent fills a row's widgets from the COrderData at the given position, choosing icons
 * through getLocationIcon and getStatusIcon. Label widths are capped from half the parent's width.
 * The location code picks the icon and also decides whether the phone number and the address line
 * appear.
 */
package com.caldavik.pos.lib;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class OrderListViewAdapter extends SKListAdapter {
	
	private Drawable mImageSettled;
	private Drawable mImageVoided;
	private Drawable mImageServed;
	private Drawable mImageSent;
	private Drawable mImageBar;
	private Drawable mImageDinein;
	private Drawable mImageTakeout;
	private Drawable mImageDelivery;
	
	public OrderListViewAdapter(SKListView parent, int iLayoutId) {
		super(parent, iLayoutId);
		
		// Starts with an empty list; doShowContent casts every entry to COrderData, so only order
		// data may be stored here.
		mItems = new ArrayList<CBaseData>();
		
		// Drawables are fetched once here and shared by every row instead of being loaded again
		// for each row.
		mImageSettled = mContext.getResources().getDrawable(R.drawable.status_settled);
		mImageVoided = mContext.getResources().getDrawable(R.drawable.status_void);
		mImageServed = mContext.getResources().getDrawable(R.drawable.status_served);
		mImageSent = mContext.getResources().getDrawable(R.drawable.status_sent);
		
		mImageBar = mContext.getResources().getDrawable(R.drawable.bar_small);
		mImageDinein = mContext.getResources().getDrawable(R.drawable.dinein_small);
		mImageTakeout = mContext.getResources().getDrawable(R.drawable.takeout_small);
		mImageDelivery = mContext.getResources().getDrawable(R.drawable.driver_small);
	}
	
	/**
	 * Maps the location code to an icon: 1 dine-in, 2 bar, 3 takeout; code 4 and any unlisted code
	 * fall through to the delivery icon.
	 */
	public Drawable getLocationIcon(COrderData oData) {
		Drawable aResult;
		switch (oData.getLocation()) {
		case 1:
			aResult = mImageDinein;
			break;
		case 2:
			aResult = mImageBar;
			break;
		case 3:
			aResult = mImageTakeout;
			break;
		case 4:
		default:
			aResult = mImageDelivery;
			break;
		}
		return aResult;
	}
	
	/**
	 * Flags are tested in priority order: settled beats voided, and voided beats served. An order
	 * with none of these flags gets the sent icon.
	 */
	public Drawable getStatusIcon(COrderData oData) {
		if (oData.isSettled())
			return mImageSettled;
		else if (oData.isVoided())
			return mImageVoided;
		else if (oData.isServed())
			return mImageServed;
		else
			return mImageSent;
	}
	
	@Override
	protected void doShowContent(int position, View convertView,
			android.view.ViewGroup parent) {
		
		ImageView imgLocation = (ImageView) convertView
				.findViewById(R.id.imgOrderStyle);
		ImageView imgStatus = (ImageView) convertView
				.findViewById(R.id.imgOrderStatus);
		TextView labLocation = (TextView) convertView
				.findViewById(R.id.labOrderOfGrid_Style);
		TextView labAmount = (TextView) convertView
				.findViewById(R.id.labOrderOfGrid_Amount);
		TextView labOrderId = (TextView) convertView
				.findViewById(R.id.labOrderOfGrid_Id);
		TextView labDue = (TextView) convertView
				.findViewById(R.id.labOrderOfGrid_Due);
		TextView labCustomer = (TextView) convertView
				.findViewById(R.id.labOrderOfGrid_Customer);
		TextView labWaiter = (TextView) convertView
				.findViewById(R.id.labOrderOfGrid_Waiter);
		TextView labAddress = (TextView) convertView
				.findViewById(R.id.labOrderOfGrid_Address);
		
		MercuryPOSApp.resetTextFontSize(labLocation);
		MercuryPOSApp.resetTextFontSize(labAmount);
		MercuryPOSApp.resetTextFontSize(labOrderId);
		MercuryPOSApp.resetTextFontSize(labDue);
		MercuryPOSApp.resetTextFontSize(labCustomer);
		MercuryPOSApp.resetTextFontSize(labWaiter);
		MercuryPOSApp.resetTextFontSize(labAddress);
		
		// position indexes mItems directly, so it must be within the list's range.
		COrderData order = (COrderData) mItems.get(position);
		imgLocation.setImageDrawable(getLocationIcon(order));
		imgStatus.setImageDrawable(getStatusIcon(order));
		
		// Worked example: a parent 800 pixels wide gives 400 for most labels, and 400*6/5 = 480
		// for the location label.
		int maxWidth = parent.getWidth()/2;
		
		String strLocation = order.getLocationName();
		// The order name is appended only when it is non-empty; location "Patio" with name "VIP"
		// shows "Patio-(VIP)".
		if (order.getName().length() > 0)
			strLocation = String.format("%s-(%s)", strLocation, order.getName());
		labLocation.setText(strLocation);
		labLocation.setMaxWidth(maxWidth*6/5);
		
		// The same formatter is reused. The first pattern gives 12.5 as "$12.50"; after
		// applyPattern, "00000" zero-pads the ticket id, so 42 becomes "00042".
		DecimalFormat nf = new DecimalFormat("$0.00");
		labAmount.setText(nf.format(order.getTotal()));
		labAmount.setMaxWidth(maxWidth);
		nf.applyPattern("00000");
		labOrderId.setText("OrderId: " + nf.format(order.getTicketId()));
		labOrderId.setMaxWidth(maxWidth);
		
		String strDue = "N/A";
		// Statuses 1 and 2 format the departed time as HH:mm, and keep "N/A" when that time is
		// null. Every other status shows the due value.
		switch (order.getDeliveryStatus()) {
		default:
			strDue = "Due: " + order.getDue();
			labDue.setText(strDue);
			break;
		case 1:
			Date time1 = order.getDepartedTime();
			if (time1 != null) {
				SimpleDateFormat fmt1 = new SimpleDateFormat("HH:mm");
				strDue = fmt1.format(time1);
			}
			labDue.setText(new StringBuilder().append("Departed: ").append(strDue).toString());
			break;
		case 2:
			Date time2 = order.getDepartedTime();
			if (time2 != null) {
				SimpleDateFormat fmt2 = new SimpleDateFormat("HH:mm");
				strDue = fmt2.format( time2 );
			}
			labDue.setText(new StringBuilder().append("Arrived: ").append(strDue).toString());
			break;
		}
		labDue.setMaxWidth(maxWidth);
		labWaiter.setText("Waiter: " + order.getCreaterName());
		labWaiter.setMaxWidth(maxWidth);
		
		String strCustormerPhone = "";
		// Case 3 has no break and falls into default, which hides the address while keeping the
		// phone. Case 4 sets the phone and shows the address. Other codes hide the address and
		// leave the phone empty.
		switch (order.getLocation()) {
		case 3:
			// takeout shows the phone but no address
			strCustormerPhone = order.getPhoneNum();
		default:
			labAddress.setVisibility(View.GONE);
			break;
		case 4:
			strCustormerPhone = order.getPhoneNum();
			labAddress.setVisibility(View.VISIBLE);
			labAddress.setText("Address: " + order.getDeliveryAddr());
			break;
		}
		// An empty phone gives "Customer: name"; otherwise the label reads "Customer: phone,
		// name".
		if (strCustormerPhone.length() == 0)
			labCustomer.setText("Customer: " + order.getCustomerName());
		else
			labCustomer.setText(String.format("Customer: %s, %s", strCustormerPhone, order.getCustomerName()));
		labCustomer.setMaxWidth(maxWidth);
	}

}
