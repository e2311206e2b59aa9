/*
 * Bar-screen variant of the dine-in frame: it sets the bar location and icon, creates new orders
 * on a floating table, and after an edit asks for a tag for unnamed floating orders. The tag comes
 * either from a swiped card's holder and masked number or from typed text, and is saved as the
 * order name.
 */
package com.caldavik.pos.lib;

import android.text.InputType;

public class FrameBar extends FrameDinein {
	
	@Override
	protected void onSetFrameTag() {
		mFrameTag = MercuryPOSApp.FRAME_TAG_BAR;
    	mLocation = MercuryPOSApp.LOCATION_BAR;
    	mLocationBit = MercuryPOSApp.LOCATION_BIT_BAR;
    	mTableGroups = MercuryPOSApp.appBarGroups;
    	mSmallIcon = R.drawable.bar_small;
	}
	
	@Override
	protected void onAfterOrderEdited(SKDBCtrl dbCtrl, boolean canceled, COrderData order, boolean isNew, boolean changed)
	{
	    // Together with the next check, this lets only edits that were not cancelled and that
	    // changed something go on to be saved.
	    if(!(!canceled && changed || canceled && changed && !isNew))
	    	return;
	    
	    if(canceled)
	    	return;

	    // CTableData.FLOAT_TABLE is the table id newOrder gives floating orders. An order on a real
	    // table, or one already named, is saved as is; otherwise the user picks a tag.
	    if(order.getTableId() != CTableData.FLOAT_TABLE || order.getName().length() != 0)
	    	saveOrder(order);
	    else
	    {
	    	// Kept in the application context so saveAndRefresh can read the order back after the
	    	// nested dialogs.
	    	MercuryPOSApp.appApplicationContext.setWorkingOrder(order);
	    	
			DialogListInput dlg = new DialogListInput(FrameBar.this, R.drawable.waiter, "Tag Style");
			// Dismissing the choice leaves the order unsaved.
			if(!dlg.show(new String[] { "Credit Card", "Input a tag" }))
				return;
			String item, item2 = "";
			switch(dlg.getSelected())
			{
			case 0: //Credit Card
				DialogSwipCard dlgSwip = new DialogSwipCard(FrameBar.this);
				if(dlgSwip.swipCard())
				{				
				    String track1 = dlgSwip.getTrack1();
					String track2 = dlgSwip.getTrack2();
				    // The name reads like "AB [****5678]"; a failed swipe keeps item2 empty, and
				    // the order is still saved with an empty name.
				    item = DialogSwipCard.getCardHolder(track1)
						+String.format(" [%s]", DialogSwipCard.maskCardId(DialogSwipCard.getCardId(track2)));
					item2 = item;
				}
				saveAndRefresh(item2);
				break;
			case 1: //Input a tag						
				DialogSimpleInput dlgInput = new  DialogSimpleInput(FrameBar.this, R.drawable.bar, "Manual Input",
						"Please input a tag:", "", InputType.TYPE_CLASS_TEXT, 0, R.drawable.waiter);
				if(dlgInput.show())
					item2 = dlgInput.getValue();
				saveAndRefresh(item2);
				break;
			}
	    }
	}
	private void saveAndRefresh(String name)
	{
		COrderData order = MercuryPOSApp.appApplicationContext.getWorkingOrder();
		order.setName(name);
		saveOrder(order);
		doRefresh();
	}
	@Override
	protected void newOrder()
	{
		// Every new bar order starts on the floating table, so onAfterOrderEdited offers tagging
		// until the order is named.
		COrderData order = new COrderData();
		order.assignId();
		order.setTableId(CTableData.FLOAT_TABLE);
		order.setTableName("Float");
		order.setLocation(mLocation);
		editOrder(order);
	}
}
