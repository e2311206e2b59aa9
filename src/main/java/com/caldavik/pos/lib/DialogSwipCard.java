/*
 * Reads a magnetic card through whichever mobile reader the app settings select, and blocks the
 * caller until a swipe result arrives. swipCard picks a reader helper, which connects the reader,
 * shows the hint dialog and starts a read with onSwiped; it then runs a nested Looper.loop() on
 * the current thread. When the reader reports, onSwiped stores the raw data, splits it into track
 * 1 and track 2, and posts to loopHandler, whose handleMessage throws to break out of that loop.
 * The static helpers parse the card id, expiry and holder from track strings, and classify or mask
 * a card id.
 */
package com.caldavik.pos.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

public class DialogSwipCard {

	private Context mContext;
	private AlertDialog mDialog;
	/**
	 * Bound to the Looper of the thread that runs the constructor, and used only to end the nested
	 * loop in swipCard, so that thread should be the one that calls swipCard.
	 */
	private Handler loopHandler;
	private CMDBase mDevice = null;
	private String mTrackAll = "";
	private String mTrack1 = "";
	private String mTrack2 = "";

	public DialogSwipCard(Context context)
	{
		// Any message makes handleMessage throw, which unwinds out of Looper.loop() in swipCard,
		// where the exception is swallowed.
		loopHandler = new Handler() {  
			@Override  
			public void handleMessage(Message msg) {  
				throw new RuntimeException(); 
			}
		};
		mContext = context;
		createDialog();
	}
	private void createDialog()
	{
        View view = View.inflate(mContext, R.layout.cell_of_grid_simple_italic, null);
        
        TextView labHint = (TextView)view.findViewById(R.id.tvSimpleCellLabelItalic);
        labHint.setHeight(150);
        labHint.setText("Please swipe the card");
        labHint.setTextColor(0xFF888888);
        labHint.setTextSize(TypedValue.COMPLEX_UNIT_PT, 10);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Both the Cancel button and dismissing the dialog by other means ask the current
				// reader to cancel its pending read; before any reader is created mDevice is null
				// and nothing happens.
				if(mDevice != null)
					mDevice.cancelMSR();
			}
        });
        builder.setView(view);
        mDialog = builder.create();
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if(mDevice != null)
					mDevice.cancelMSR();
			}
        });
	}
	
	/**
	 * A cancelled read leaves mTrackAll empty, which swipCard reports as failure.
	 */
	private CMDBase.OnSwipedListener onSwiped = new CMDBase.OnSwipedListener() {
		@Override
		public void OnSwiped(boolean isCanceled, String trackData) {
			if(isCanceled)
				mTrackAll = "";
			else
				mTrackAll = trackData;
			splitTrackData();
			// Must come after the track fields are set, since this message ends the wait and the
			// caller then reads them.
			Message m = loopHandler.obtainMessage(); 
			loopHandler.sendMessage(m);
		}
	};
	
	private void splitTrackData()
	{
		int i,j,k;

		mTrack1 = "";
		mTrack2 = "";
		// Data that does not start with '%', or has no '?', yields two empty tracks. Example:
		// "%B1^AB^2?;5=1?" gives track 1 "%B1^AB^2?"; from the rest, ";5=1?", track 2 runs from
		// the first ';' to the first '?' and is ";5=1?".
		if(mTrackAll.length() == 0 || mTrackAll.charAt(0) != '%' || mTrackAll.indexOf('?') < 0)
			return;

		i = mTrackAll.indexOf('?');
		if(i >= 0)
		{
			mTrack1 = mTrackAll.substring(0, i+1);
			String s = mTrackAll.substring(i+1);
			j = s.indexOf(';');
			if(j >= 0)
			{
				k = s.indexOf('?');
				if(k >= 0)
					mTrack2 = s.substring(j, k+1);
			}
		}
	}
	
	private boolean swipCard_CMP20()
	{
		boolean ok;
		// mDevice is set before connecting so that swipCard still calls stop() when the connection
		// fails; the dialog is shown and the read started only after a successful connect.
		mDevice = new CMDCitizen(mContext);
		mDevice.start(MercuryPOSApp.appMobileDeviceNetwork);
		ok = mDevice.connect(MercuryPOSApp.appMobileDeviceAddress, true);
		if(ok) { 
			mDialog.show();
			ok = mDevice.readMSR(onSwiped);
		}
		return ok;
	}
	private boolean swipCard_SPPR200()
	{
		boolean ok;
		mDevice = new CMDBxl(mContext);
		mDevice.start(MercuryPOSApp.appMobileDeviceNetwork);
		ok = mDevice.connect(MercuryPOSApp.appMobileDeviceAddress, true);
		if(ok) { 
			mDialog.show();
			ok = mDevice.readMSR(onSwiped);
		}
		return ok;
	}
	private boolean swipCard_IdTech()
	{
		boolean ok;
		mDevice = new CMDIdTech(mContext);
		mDevice.start(MercuryPOSApp.appMobileDeviceNetwork);
		ok = mDevice.connect(MercuryPOSApp.appMobileDeviceAddress, true);
		if(ok) { 
			mDialog.show();
			ok = mDevice.readMSR(onSwiped);
		}
		return ok;
	}
	private boolean swipCard_UniMag()
	{
		boolean ok;
		mDevice = new CMDUniMag(mContext);
		mDevice.start(MercuryPOSApp.appMobileDeviceNetwork);
		// This reader is connected with an empty address instead of the configured one.
		ok = mDevice.connect("", true);
		if(ok) { 
			mDialog.show();
			ok = mDevice.readMSR(onSwiped);
		}
		return ok;
	}
	
	public boolean swipCard()
	{
		boolean ok = false;
		
		// MOBILE_DEVICE_STYLE_SPPR200 and MOBILE_DEVICE_STYLE_SPPR300 use the same reader.
		// MOBILE_DEVICE_STYLE_NONE and any unlisted style leave ok false, so no loop runs.
		switch(MercuryPOSApp.appMobileDeviceStyle)
		{
		case MercuryPOSApp.MOBILE_DEVICE_STYLE_NONE:
			DialogMessage.showMessage(mContext, android.R.drawable.ic_dialog_alert, "Caldavik POS", "Not assign available mobile device.", null);
			break;
		case MercuryPOSApp.MOBILE_DEVICE_STYLE_CMP20:
			ok = swipCard_CMP20();
			break;
		case MercuryPOSApp.MOBILE_DEVICE_STYLE_SPPR200:
		case MercuryPOSApp.MOBILE_DEVICE_STYLE_SPPR300:
			ok = swipCard_SPPR200();
			break;
		case MercuryPOSApp.MOBILE_DEVICE_STYLE_IDTECH:
			ok = swipCard_IdTech();
			break;
		case MercuryPOSApp.MOBILE_DEVICE_STYLE_UNIMAG:
			ok = swipCard_UniMag();
			break;
		}

		// Blocks here, still dispatching UI events, until onSwiped posts to loopHandler.
		if(ok)
		{
			try {
				Looper.loop();
			} catch (RuntimeException e2) {}
		}
		// Cleanup runs whether or not the loop ran, so a reader that failed to connect or to start
		// reading is still stopped and the dialog closed.
		if(mDevice != null)
			mDevice.stop();
		if(mDialog.isShowing())
			mDialog.dismiss();
		// True only when a reader started reading and the swipe returned non-empty data.
		return ok && mTrackAll.length() > 0;
	}
	
	public String getTrack1()
	{
		return mTrack1;
	}
	public String getTrack2()
	{
		return mTrack2;
	}
	public String getTrackAll()
	{
		return mTrackAll;
	}
	
	public static String getCardId(String track2Data)
	{
		String s = "";
		
		// Returns "" unless the data ends in '?'; the id is the text between the first ';' and the
		// next '=', trimmed. Example: ";5551234=9912?" gives "5551234".
		if(track2Data.length() != 0 && track2Data.charAt(track2Data.length()-1) == '?')
		{
			int i = track2Data.indexOf(';');
			if(i < 0)
				return s;
			String s1 = track2Data.substring(i+1);
			i = s1.indexOf('=');
			if(i < 0)
				return s;
			s = s1.substring(0, i).trim();
		}
		
		return s;
	}

	public static String getExpDate(String track2Data)
	{
		String s = "";
		
		// The expiry is the four characters after the first '='. For example, ";5551234=9912?"
		// gives "9912", while fewer than four characters after '=' give "".
		if(track2Data.length() != 0 && track2Data.charAt(track2Data.length()-1) == '?')
		{
			int i = track2Data.indexOf('=');
			if(i < 0)
				return s;
			String s1 = track2Data.substring(i+1);
			if(s1.length() < 4)
				return s;
			s = s1.substring(0, 4).trim();
		}
		
		return s;
	}

	public static String getCardType(String cardId)
	{
		// Checks run in order and the first match wins; for example, a 16-character id starting
		// with '5' gives "M/C", and an id matching no rule gives "UNKNOWN".
		if(cardId.length() == 16 && cardId.charAt(0) == '4')
			return "VISA";
		else if(cardId.length() == 16 && cardId.charAt(0) == '5')
			return "M/C";
		else if(cardId.length() == 15 && (cardId.substring(0, 2).equals("34") || cardId.substring(0, 2).equals("37")))
			return "AMEX";
		else if(cardId.length() == 14 && cardId.substring(0, 2).equals("36"))
			return "DINERS";
		else if(cardId.length() == 16 && (cardId.substring(0, 4).equals("6011")
			|| cardId.substring(0, 2).equals("65")
			|| (Integer.valueOf(cardId.substring(0, 8)) >= 64400000 && Integer.valueOf(cardId.substring(0, 8)) <= 64999999)
			|| (Integer.valueOf(cardId.substring(0, 8)) >= 62212600 && Integer.valueOf(cardId.substring(0, 8)) <= 62292599)
		))
			return "DISCOVER";
		else if(cardId.length() == 16 && (Integer.valueOf(cardId.substring(0, 6)) >= 352800
			&& Integer.valueOf(cardId.substring(0, 6)) <= 358999))
			return "JCBB";
		return "UNKNOWN";
	}
	
	public static String getCardHolder(String track1Data)
	{
		String s = "";
		
		// Needs data framed by '%' and '?'; the holder is the text between the first two '^'
		// marks, searched with the final '?' dropped. Example: "%B1^AB^2?" gives "AB".
		if(track1Data.length() != 0 && track1Data.charAt(0) == '%' && track1Data.charAt(track1Data.length()-1) == '?')
		{
			int i = track1Data.indexOf('^');
			if(i < 0)
				return s;
			String s1 = track1Data.substring(i+1, track1Data.length()-1);
			i = s1.indexOf('^');
			if(i < 0)
				return s;
			s = s1.substring(0, i).trim();
		}
		
		return s;
	}

	public static String maskCardId(String cardId)
	{
		String s = "";

		// Replaces all but the last four characters with '*', so "12345678" becomes "****5678";
		// ids of four characters or fewer come back unchanged.
		if (cardId.length() > 4) {
			for (int i = 0; i < cardId.length() - 4; i++)
				s += '*';
			s += cardId.subSequence(cardId.length() - 4, cardId.length());
			return s;
		}

		return cardId;
	}
}
