/*
 * Lets the user edit the components of a combo order item and their choices, then write the edits
 * back to that item. onCreate builds the views and calls doReloadOrder, which copies the working
 * item's valid combo items into a scratch COrderData shown by the order control. Selecting a row
 * loads its menu's choice sets into the choice selector, and clicking a choice toggles it on the
 * selected row. Done copies the scratch order back only if it changed, and Cancel or Back discards
 * it.
 */
package com.caldavik.pos.lib;

import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.RelativeLayout;

import java.util.Iterator;
import java.util.List;

public class FrameSaleCombo extends FrameBase {
	/**
	 * The working combo item taken from the application context; doResetOrder writes the edits
	 * back into it.
	 */
	private COrderItemData mOrderItemData = null;
	
	private OrderCtrl mOrderCtrl;
	private GridView mGridFunc;
	private SKChoiceSelector mChoiceSelector;
	/**
	 * Scratch order holding one item per combo component; it stays null when there was no working
	 * item.
	 */
	private COrderData mOrderData = null;

	/**
	 * This value differs from Android's RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can
	 * tell an edited combo apart from a plain close.
	 */
	public static final int COMBO_RESULT_OK = 2;
	private static final int FUNC_CANCEL = 0;
	private static final int FUNC_DONE = 1;
	private static final int FUNC_VOIDITEM = 2;
	
	/**
	 * Captions are listed in the same order as the FUNC_ values 0 to 2 that doFunction dispatches
	 * on.
	 */
	private static final String[] mFunctions ={
		"Cancel",
		"Done",
		"Void Item",
	};
	
	/**
	 * Field initializers run at construction, so this listener already exists when onCreate
	 * registers it.
	 */
	private OrderCtrl.OnItemSelectedListener DoOnItemSelected = new OrderCtrl.OnItemSelectedListener() {
		@Override
		public void OnSelected(OrderCtrl parent, View view, CBaseData item) {
			COrderItemData orderItem = (COrderItemData) item;
			CMenuData menu = orderItem.getMenu();
			mChoiceSelector.setChoiceSets(menu.getChoiceSets());
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		doSetScreenOrientation();
		if (isPortrait()) setContentView(R.layout.frame_sale_combo);
		else setContentView(R.layout.frame_sale_combo_landscape);

		mOrderCtrl = (OrderCtrl) findViewById(R.id.orderSale);
		mOrderCtrl.setOnSelectedListener(DoOnItemSelected);
		
		ButtonViewAdapter adapter = new ButtonViewAdapter(this, mFunctions, DoOnFuncClickListener);
		adapter.setButtonHeight(MercuryPOSApp.appFunButtonHeight);
		mGridFunc = (GridView) findViewById(R.id.grdSaleFunc);
		mGridFunc.setAdapter(adapter);
		
		mChoiceSelector = (SKChoiceSelector) findViewById(R.id.ChoiceSelector);
		mChoiceSelector.setOnChoiceClickListener(DoOnChoiceClick);

		// Runs only after setContentView and the view lookups, because it resizes the views found
		// above.
		doAdjustLayout();
		doReloadOrder();
	}
	
	private void doAdjustLayout(){
		Display display = getWindowManager().getDefaultDisplay();
		if(isPortrait()){
			// Portrait example: on an 800 by 1280 display the order list is 410 wide and the order
			// area 600 high.
			mOrderCtrl.getLayoutParams().width = display.getWidth() / 2 + 10;
			mGridFunc.setNumColumns(2);
			RelativeLayout rlSaleOrder = (RelativeLayout)findViewById(R.id.rlSaleOrder);
			rlSaleOrder.getLayoutParams().height = display.getHeight() / 2 - 40;
		}
		else{
			// Landscape example: on a 1280 wide display the order list takes 320 and the
			// single-column button grid takes 160.
			mOrderCtrl.getLayoutParams().width = display.getWidth() / 4;
			mGridFunc.getLayoutParams().width = display.getWidth() / 8;
			mGridFunc.setNumColumns(1);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back is handled exactly like the Cancel button, and returning true consumes the key.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			doOnCancel();
			result = true;
		}
		else result = super.onKeyDown(keyCode, event);
		
		return result;
	}

	private void doReloadOrder(){
		mOrderItemData = MercuryPOSApp.appApplicationContext.getWorkingItem();
		if(mOrderItemData != null){
			COrderData orderData = (COrderData)mOrderItemData.getParent();
			// Copies only the parent's id, ticket, location and customer name, so edits here do
			// not touch the parent order's items.
			mOrderData = new COrderData();
			mOrderData.setId(orderData.getId());
			mOrderData.setTicketId(orderData.getTicketId());
			mOrderData.setLocation(orderData.getLocation());
			mOrderData.setCustomerName(orderData.getCustomerName());
			
			List<CBaseData> items = mOrderItemData.getValidComboItems();
			Iterator<CBaseData> iterItems = items.iterator();
			while(iterItems.hasNext()){
				COrderComboItem comboItem = (COrderComboItem) iterItems.next();
				CMenuData md = comboItem.getMenu();
				COrderItemData orderItem = mOrderData.addItem(md);
				orderItem.setNumber(comboItem.getNumber());
				// Each component is added with size 0, and takes the working item's seat and
				// status.
				orderItem.setSize(0);
				orderItem.setSeatId(mOrderItemData.getSeatId());
				orderItem.setStatus(mOrderItemData.getStatus());
				
				List<CBaseData> choices = comboItem.getValidChoices();
				Iterator<CBaseData> iterChoices = choices.iterator();
				while(iterChoices.hasNext()){
					COrderComboItemChoice comboChoice = (COrderComboItemChoice) iterChoices.next();
					orderItem.addChoice(comboChoice.getNumber(), comboChoice.getChoice(), comboChoice.getChoiceSet());
				}
			}
			// Clears the flag set while the copy was built, so only user edits make doOnDone
			// report a change.
			mOrderData.setChanged(false);
			mOrderCtrl.setOrderData(mOrderData);
			
			// Fills the choice selector for whatever row the order control selected after loading.
			if(mOrderCtrl.getSelectedItem() != null){
				COrderItemData orderItem = mOrderCtrl.getSelectedItem();
				CMenuData menu = orderItem.getMenu();
				mChoiceSelector.setChoiceSets(menu.getChoiceSets());
			}
		}
	}
	
	// Replaces the combo items of the working item with the edited ones
	private void doResetOrder(){
		// Skips the write-back when nothing was edited, which leaves the working item's combo
		// items untouched.
		if(mOrderData != null && mOrderData.isChanged()){
			List<CBaseData> items = mOrderItemData.getValidComboItems();
			Iterator<CBaseData> iterItems = items.iterator();
			while(iterItems.hasNext()){
				COrderComboItem comboItem = (COrderComboItem) iterItems.next();
				// Voids every existing component first; the loop below then adds back each scratch
				// item that is not voided, with its number and valid choices.
				mOrderItemData.voidComboItem(comboItem);
			}

			iterItems = mOrderData.getItems().iterator();
			while(iterItems.hasNext()){
				COrderItemData orderItem = (COrderItemData) iterItems.next();
				if(!orderItem.isVoided()){
					CMenuData menu = orderItem.getMenu();
					COrderComboItem comboItem = mOrderItemData.addComboItem(menu);
					comboItem.setNumber(orderItem.getNumber());
					List<CBaseData> choices = orderItem.getValidChoices();
					Iterator<CBaseData> iterChoices = choices.iterator();
					while(iterChoices.hasNext()){
						COrderItemChoice orderChoice = (COrderItemChoice) iterChoices.next();
						comboItem.addChoice(orderChoice.getNumber(), orderChoice.getChoice(), orderChoice.getChoiceSet());
					}
				}
			}
		}		
	}
	
	private ButtonViewAdapter.OnButtonClickListener DoOnFuncClickListener = new ButtonViewAdapter.OnButtonClickListener() {
		@Override
		public void OnClick(int funcId) {
			doFunction(funcId);
		}
	};
	
	private void doFunction(int funcID) {
		switch(funcID){
		case FUNC_CANCEL:
			doOnCancel();
			break;
		case FUNC_DONE:
			doOnDone();
			break;
		case FUNC_VOIDITEM:
			doOnVoidItem();
			break;
		}
	}
	
	private SKChoiceSelector.OnChoiceClickListener DoOnChoiceClick = new SKChoiceSelector.OnChoiceClickListener() {
		@Override
		public void OnClick(CChoiceSetData choiceSet, CChoiceData choice) {
			COrderItemData item = mOrderCtrl.getSelectedItem();
			// Ignored unless a row is selected and both the set and the choice are given.
			if(item != null && choiceSet != null && choice != null){
				int setId = choiceSet.getId();
				boolean isAppend = true;
				CMenuData menu = item.getMenu();
				CMenuChoiceSet.CParam cp = menu.ChoiceParams(choiceSet.getId(), mOrderData.getLocation());
				
				List<CBaseData> choices = item.getValidChoices();
				Iterator<CBaseData> iter = choices.iterator();
				while(iter.hasNext()){
					COrderItemChoice choiceItem = (COrderItemChoice) iter.next();
					if(choiceItem.getChoiceSet().getId() == setId){
						// In a single-choice set every existing choice of that set is voided; in a
						// multiple-choice set only the clicked choice is. Clicking the choice
						// already held voids it and leaves isAppend false, so it toggles off.
						// Example: a single set holding A, click B, then A is voided and B is
						// added.
						if(!cp.IsMultiple || choiceItem.getChoice().getId() == choice.getId()){
							isAppend = choiceItem.getChoice().getId() != choice.getId();
							item.voidChoice(choiceItem);
						}
					}
				}
				
				if(isAppend){
					item.addChoice((float)1, choice, choiceSet);
					// When mixtureItem returns another item, that item becomes the edited row and
					// the selector is reloaded from its menu.
					COrderItemData newItem = mOrderData.mixtureItem(item);
					if(newItem != null){
						item = newItem;
						DoOnItemSelected.OnSelected(mOrderCtrl, null, item);
					}
				}

				// The row is found after a possible merge so the refreshed row is the item that
				// was edited.
				mOrderData.recalculate(false);
				mOrderCtrl.notifyItemsChanged(item);
				mOrderCtrl.notifyOrderChanged();
			}
		}
	};
	
	private void doOnCancel(){
		setResult(RESULT_CANCELED);
		finish();
	}
	
	private void doOnDone(){
		doResetOrder();
		
		// Returns COMBO_RESULT_OK only when the scratch order changed; otherwise the caller sees a
		// cancel.
		setResult(mOrderData != null && mOrderData.isChanged() ? COMBO_RESULT_OK : RESULT_CANCELED);
		finish();
	}
	
	private void doOnVoidItem(){
		COrderItemData item = mOrderCtrl.getSelectedItem();
		if(item != null) mOrderData.voidItem(item);
	}
}
