/*
 * Runs the sale screen where one working order is built and edited: an order list (OrderCtrl) sits
 * beside a content area that swaps between the menu selector and the choice, menu-set, menu-set
 * choice and pizza editors, each paired with its own grid of function buttons. Menu taps reach
 * doMenuClick, doChoiceClick or doChoiceSetClick through DoOnMenuClick; they create or edit
 * COrderItemData on the shared mOrderData and end in doNotifyChanged, which recalculates and
 * refreshes the list. Function buttons go through doFunction, which strips an orientation offset
 * from the id and dispatches order-level actions or actions on the selected item. mOrderData is
 * loaded once in onCreate from the application's working order. Payment, combo and split
 * activities report back through onActivityResult. The screen closes only through doOnDone or
 * doOnCancel, which save and print, or discard, before finish.
 */
package com.caldavik.pos.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.SparseBooleanArray;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Holds all editing state for one working order; every view field is filled in onCreate before any
 * listener can fire.
 */
public class FrameSale extends FrameBase
{
	/**
	 * Tags passed to showFrame; each names one selector and its button grid, and exactly one pair
	 * is visible at a time.
	 */
	final private static int							FRAME_SALE				= 1;
	final private static int							FRAME_CHOICE			= 2;
	final private static int							FRAME_MENUSET			= 3;
	final private static int							FRAME_MENUSETCHOICE		= 4;
	final private static int							FRAME_PIZZA				= 5;

	/**
	 * Message id used with mCloseHandler, so doOnDone runs on a later turn of the message loop
	 * instead of inside the onActivityResult call that asked for it.
	 */
	final private static int							MESSAGE_DONE			= 65636;

	/**
	 * Codes for the sale function grid after doFunction removes the orientation offset; doFunction
	 * handles the order-level codes directly and sends the rest (custom choice, coursing, void,
	 * rerun, move item, change course, split note and the group below) to a branch that first
	 * requires a selected item.
	 */
	final private static int							FUNC_CUSTOMCHOICE		= 3;
	final private static int							FUNC_CUSTOMER			= 20;
	final private static int							FUNC_CHECKOUT			= 15;
	final private static int							FUNC_GIFTCARD			= 16;
	final private static int							FUNC_GUESTS				= 17;
	final private static int							FUNC_BYSEAT				= 19;
	final private static int							FUNC_MOVEITEM			= 18;
	final private static int							FUNC_COURSING			= 13;
	final private static int							FUNC_COURSELINE			= 33;
	final private static int							FUNC_FIRECOURSE			= 23;
	final private static int							FUNC_CHANGECOURSE		= 34;
	final private static int							FUNC_SURCHARGE			= 11;
	final private static int							FUNC_DISCOUNT			= 12;
	final private static int							FUNC_RERUN				= 10;
	final private static int							FUNC_VOIDITEM			= 9;
	final private static int							FUNC_SWITCH				= 14;
	final private static int							FUNC_CANCEL				= 1;
	final private static int							FUNC_DONE				= 2;
	final private static int							FUNC_NOTE				= 25;
	final private static int							FUNC_SPLITORDER			= 24;
	final private static int							FUNC_SPLITNOTE			= 32;
	final private static int							FUNC_PRINTTICKET		= 7;
	final private static int							FUNC_DELIVERYNOTE		= 26;

	final private static int							FUNC_CHOICE				= 4;
	final private static int							FUNC_MENUPRICE			= 5;
	final private static int							FUNC_QTY				= 6;
	final private static int							FUNC_MENUSIZE			= 8;
	final private static int							FUNC_MODIFYCOMBO		= 22;
	final private static int							FUNC_CHOICEPRICE		= 21;

	/**
	 * Button ids of the editor grids; each grid has its own click listener, so these may equal
	 * FUNC_ codes without clashing.
	 */
	final private static int							FUNC_CONTENT_CHOICE		= 4;
	final private static int							FUNC_CONTENT_CANCEL		= 1;
	final private static int							FUNC_CONTENT_DONE		= 2;
	final private static int							FUNC_CONTENT_QTY		= 3;
	final private static int							FUNC_CONTENT_CCHOICE	= 5;

	/**
	 * The index order must match the case numbers in doCoursingTime: 0 Now, 1 Input, 2 Manual, and
	 * 3 to 7 the fixed delays.
	 */
	final private static String[]						mCoursingTimes			= new String[] { "Now", "Input", "Manual", "5 Mins", "10 Mins", "15 Mins", "20 Mins", "30 Mins" };

	/**
	 * The item selected here is the target of every item-level function and of choice taps from
	 * the menu selector.
	 */
	private OrderCtrl									mOrderCtrl;
	/**
	 * Stays null until doReloadOrder; apart from doShowNote, the handlers assume it is set.
	 */
	private COrderData									mOrderData				= null;
	/**
	 * Holds every selector view stacked at full size; showFrame switches between them by
	 * visibility rather than by adding or removing views.
	 */
	private FrameLayout									viewContent;

	// Frame of order functions
	private GridView									mGridFuncSale;
	/**
	 * Adapters are kept as fields so the enable-change listeners can call notifyDataSetChanged
	 * after flipping a button's state.
	 */
	private CPageButtonViewAdapter						mChoiceFuncAdp;
	private CPageButtonViewAdapter						mMenusetFuncAdp;
	private CPageButtonViewAdapter						mMenusetChoiceFuncAdp;
	private CPageButtonViewAdapter						mPizzaFuncAdp;
	private CPageButtonViewAdapter						mPizzaChoiceFuncAdp;

	// frame of choice
	private GridView									mGridFuncChoice;
	private GridView									mGridFuncMenuset;
	private GridView									mGridFuncMenusetChoice;
	private GridView									mGridFuncPizza;
	private GridView									mGridFuncPizzaChoice;

	// frame of menu
	private SKMenuBaseSelector							mMenuSelector;
	/**
	 * One editor view per frame; each is created and added to viewContent by its doInit method.
	 */
	private SKChoice									mChoiceSelector;
	private SKMenuset									mMenusetSelector;
	private SKMenusetChoice								mMenusetChoiceSelector;
	private SKPizza										mPizzaSelector;

	// Custom choice dialog
	private DialogCustomChoiceInput						mCustomChoiceDialog		= null;

	/**
	 * Set by doSetScreenOrientation (2 in portrait, 1 in landscape) and read by every doInit
	 * method, so it must be set before they run.
	 */
	private int											mFuncitonCols			= 2;
	/**
	 * -1 means no fixed seat and getSeatId spreads new items across seats; a value accepted by
	 * doBySeat pins new items to that seat, capped at the guest count.
	 */
	private int											bySeatNo				= -1;

	/**
	 * Button objects kept so listeners can toggle them; the Done and Q.T.Y/Choice buttons are
	 * built with the last constructor flag false while Cancel gets true, and the selectors'
	 * enable-change listeners flip them later.
	 */
	private CPageButton									mChoiceBtnOk;
	private CPageButton									mMenusetBtnOk;
	private CPageButton									mMenusetChoiceBtnOk;
	private CPageButton									mPizzaBtnOk;
	private CPageButton									mChoiceBtnQty;
	private CPageButton									mMenusetBtnChoice;
	private CPageButton									mMenusetChoiceBtnQty;

	/**
	 * Posting MESSAGE_DONE here lets the activity-result callback return before doOnDone saves,
	 * prints and finishes.
	 */
	private Handler	mCloseHandler	= new Handler()
									{
										public void handleMessage(Message mesg)
										{
											switch (mesg.what)
											{
												case MESSAGE_DONE:
													doOnDone();
													break;

												default:
													break;
											}
										}
									};

	/**
	 * The call order matters: the orientation must be known before the layout and mFuncitonCols
	 * are used, viewContent must be found before the doInit methods add views, showFrame touches
	 * every grid and selector so it follows all of them, doAdjustLayout sizes mMenuSelector, and
	 * the order is loaded last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must precede the doInit calls because it sets mFuncitonCols, which each button grid uses
		// for its column count.
		doSetScreenOrientation();

		// Create the top frame of this activity
		if (isPortrait())
			setContentView(R.layout.frame_sale);
		else
			setContentView(R.layout.frame_sale_landscape);
		// mFrameTag doubles as the request code for startActivityForResult, and onActivityResult
		// ignores any other code.
		mFrameTag = MercuryPOSApp.FRAME_TAG_SALE;

		mOrderCtrl = (OrderCtrl) findViewById(R.id.orderSale);
		// DoOnItemSelected has an empty body, so selection changes need no action here; item
		// functions read getSelectedItem when they run.
		mOrderCtrl.setOnSelectedListener(DoOnItemSelected);

		viewContent = (FrameLayout) findViewById(R.id.frmContent);

		// Init menu controls
		doInitMenuCtrl();
		// Init choice controls
		doInitChoiceCtrl();
		// Init menuset controls
		doInitMenusetCtrl();
		// Init menuset choice controls
		doInitMenusetChoiceCtrl();
		// Init pizza controls
		doInitPizzaCtrl();
		// Init pizza choice controls
		doInitPizzaChoiceCtrl();

		// Show the menu frame
		showFrame(FRAME_SALE);

		// Adjust the layout metrics
		doAdjustLayout();

		// Reload order data
		doReloadOrder();
	} // onCreate

	@Override
	protected void doSetScreenOrientation()
	{
		super.doSetScreenOrientation();

		// Portrait has room for two columns of function buttons; landscape uses a narrow
		// single-column strip.
		mFuncitonCols = isPortrait() ? 2 : 1;
	} // doSetScreenOrientation

	/**
	 * Sizes the panes from the display. Portrait at 800x1280: the order list gets 800/2+10 = 410
	 * px wide, the order area 1280/2-40 = 600 px high, and the menu may use the full 800 px.
	 * Landscape at 1280 wide: order 320 px, function strip 160 px, and the menu 1280-320-160-4 =
	 * 796 px.
	 */
	private void doAdjustLayout()
	{
		// Get screen size
		Display display = getWindowManager().getDefaultDisplay();
		if (isPortrait())
		{
			// Modify the width of order
			mOrderCtrl.getLayoutParams().width = display.getWidth() / 2 + 10;

			// Modify the height of content
			RelativeLayout rlSaleOrder = (RelativeLayout) findViewById(R.id.rlSaleOrder);
			rlSaleOrder.getLayoutParams().height = display.getHeight() / 2 - 40;

			mMenuSelector.setMaxWidth(display.getWidth());
		}
		else
		{
			// Modify the width of order
			mOrderCtrl.getLayoutParams().width = display.getWidth() / 4;

			// Modify the width of frame
			FrameLayout frmFunction = (FrameLayout) findViewById(R.id.frmFunction);
			frmFunction.getLayoutParams().width = display.getWidth() / 8;

			// Menu width is what remains after the order list and function strip, less a 4 px
			// margin.
			mMenuSelector.setMaxWidth(display.getWidth() - mOrderCtrl.getLayoutParams().width - frmFunction.getLayoutParams().width - 4);
		}
	}

	// Init menu controls
	private void doInitMenuCtrl()
	{
		// The sale grid's buttons come from the application's portrait or landscape button set,
		// and each click goes to doFunction through DoOnFuncClickListener.
		mGridFuncSale = (GridView) findViewById(R.id.grdSaleFunc);
		mGridFuncSale.setNumColumns(mFuncitonCols);
		CPageButtonViewAdapter adapter = new CPageButtonViewAdapter(this, isPortrait() ? MercuryPOSApp.appButtonsOfSalePortrait.getButtons() : MercuryPOSApp.appButtonsOfSaleLandscape.getButtons(),
				DoOnFuncClickListener);
		adapter.setButtonHeight(MercuryPOSApp.appFunButtonHeight);
		mGridFuncSale.setAdapter(adapter);

		// Create the menu selector
		if (MercuryPOSApp.appPOSSetting.isArangmentMix())
			mMenuSelector = new SKMenuMixSelector(this, null);
		else
			mMenuSelector = new SKMenuSelector(this, null);
		// Set the top menu frame
		mMenuSelector.setOnMenuClickListener(DoOnMenuClick);
		viewContent.addView(mMenuSelector, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
	} // doInitMenuCtrl

	// Init choice controls
	private void doInitChoiceCtrl()
	{
		// Portrait adds Cancel before Done and landscape adds Done before Cancel, with different
		// numeric arguments for each; Q.T.Y is added after them in both.
		mGridFuncChoice = (GridView) findViewById(R.id.grdChoiceFunc);
		mGridFuncChoice.setNumColumns(mFuncitonCols);
		List<CPageButton> buttons = new ArrayList<CPageButton>();
		if (isPortrait())
		{
			buttons.add(new CPageButton(FUNC_CONTENT_CANCEL, "Cancel", 0, 0, 0, true));
			mChoiceBtnOk = new CPageButton(FUNC_CONTENT_DONE, "Done", 0, 0, 1, false);
			buttons.add(mChoiceBtnOk);
		}
		else
		{
			mChoiceBtnOk = new CPageButton(FUNC_CONTENT_DONE, "Done", 0, 0, 0, false);
			buttons.add(mChoiceBtnOk);
			buttons.add(new CPageButton(FUNC_CONTENT_CANCEL, "Cancel", 0, 0, 1, true));
		}		
		mChoiceBtnQty = new CPageButton(FUNC_CONTENT_QTY, "Q.T.Y", 0, 1, 0, false);
		buttons.add(mChoiceBtnQty);
		// The listener reads mChoiceSelector at click time, so creating the selector after the
		// adapter is fine.
		mChoiceFuncAdp = new CPageButtonViewAdapter(this, buttons, new CPageButtonViewAdapter.OnButtonClickListener()
		{
			public void OnClick(int buttonId)
			{
				switch (buttonId)
				{
					case FUNC_CONTENT_CANCEL:
						mChoiceSelector.doCancelClick();
						break;
						
					case FUNC_CONTENT_DONE:
						mChoiceSelector.doOkClick();
						break;
						
					case FUNC_CONTENT_QTY:
						mChoiceSelector.doQTYClick();
						break;
						
					default:
						break;
				}
			}
		});
		mChoiceFuncAdp.setButtonHeight(MercuryPOSApp.appFunButtonHeight);
		mGridFuncChoice.setAdapter(mChoiceFuncAdp);

		mChoiceSelector = new SKChoice(this, null);
		viewContent.addView(mChoiceSelector, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		
		// Each enable listener compares with the current state first, so the grid is redrawn only
		// when a button actually changes.
		mChoiceSelector.setQtyEnabelChangeListener(new SKSetAndItem.OnButtonEnableChangeListener()
		{
			public void OnButtonEnableChange(boolean enable)
			{
				if (mChoiceBtnQty.isEnable() != enable)
				{
					mChoiceBtnQty.setEnabel(enable);
					mChoiceFuncAdp.notifyDataSetChanged();
				}
			}
		});
		
		mChoiceSelector.setOkEnabelChangeListener(new SKSetAndItem.OnButtonEnableChangeListener()
		{
			public void OnButtonEnableChange(boolean enable)
			{
				if (mChoiceBtnOk.isEnable() != enable)
				{
					mChoiceBtnOk.setEnabel(enable);
					mChoiceFuncAdp.notifyDataSetChanged();
				}
			}
		});
	} // doInitChoiceCtrl

	// Init menuset controls
	private void doInitMenusetCtrl()
	{
		// Same layout as the choice grid, with a Choice button that opens the menu-set choice
		// editor for the selected set item.
		mGridFuncMenuset = (GridView) findViewById(R.id.grdMenuSetFunc);
		mGridFuncMenuset.setNumColumns(mFuncitonCols);
		List<CPageButton> buttons = new ArrayList<CPageButton>();
		if (isPortrait())
		{
			buttons.add(new CPageButton(FUNC_CONTENT_CANCEL, "Cancel", 0, 0, 0, true));
			mMenusetBtnOk = new CPageButton(FUNC_CONTENT_DONE, "Done", 0, 0, 1, false);
			buttons.add(mMenusetBtnOk);
		}
		else
		{
			mMenusetBtnOk = new CPageButton(FUNC_CONTENT_DONE, "Done", 0, 0, 0, false);
			buttons.add(mMenusetBtnOk);
			buttons.add(new CPageButton(FUNC_CONTENT_CANCEL, "Cancel", 0, 0, 1, true));
		}
		mMenusetBtnChoice = new CPageButton(FUNC_CONTENT_CHOICE, "Choice", 0, 1, 0, false);
		buttons.add(mMenusetBtnChoice);
		mMenusetFuncAdp = new CPageButtonViewAdapter(this, buttons, new CPageButtonViewAdapter.OnButtonClickListener()
		{
			public void OnClick(int buttonId)
			{
				switch (buttonId)
				{
					case FUNC_CONTENT_CANCEL:
						mMenusetSelector.doCancelClick();
						break;
						
					case FUNC_CONTENT_DONE:
						mMenusetSelector.doOkClick();
						break;
						
					case FUNC_CONTENT_CHOICE:
						mMenusetSelector.doChoiceClick();
						break;
						
					default:
						break;
				}
			}
		});
		mMenusetFuncAdp.setButtonHeight(MercuryPOSApp.appFunButtonHeight);
		mGridFuncMenuset.setAdapter(mMenusetFuncAdp);

		mMenusetSelector = new SKMenuset(this, null);
		viewContent.addView(mMenusetSelector, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		
		mMenusetSelector.setChoiceEnabelChangeListener(new SKSetAndItem.OnButtonEnableChangeListener()
		{
			public void OnButtonEnableChange(boolean enable)
			{
				if (mMenusetBtnChoice.isEnable() != enable)
				{
					mMenusetBtnChoice.setEnabel(enable);
					mMenusetFuncAdp.notifyDataSetChanged();
				}
			}
		});
		
		mMenusetSelector.setOkEnabelChangeListener(new SKSetAndItem.OnButtonEnableChangeListener()
		{
			public void OnButtonEnableChange(boolean enable)
			{
				if (mMenusetBtnOk.isEnable() != enable)
				{
					mMenusetBtnOk.setEnabel(enable);
					mMenusetFuncAdp.notifyDataSetChanged();
				}
			}
		});

		// Try to pop-up the menu-set choice of a selector which has selected
		// item when it clicks.
		mMenusetSelector.setOnChoice(new SKMenuset.OnChoiceListener()
		{
			// Opens the menu-set choice editor on top of the menu-set editor. A menu with no
			// choice sets gets a message and false. Otherwise show() decides: on true the choices
			// are copied back. The finally block returns to FRAME_MENUSET, not FRAME_SALE, because
			// this runs nested inside menu-set editing, whether the user confirms, cancels or an
			// exception is thrown.
			public boolean OnChoice(CMenuSetItemData setItem)
			{
				if (setItem.getMenu().getChoiceSets().size() == 0)
				{
					DialogMessage.showMessage(FrameSale.this, "The selected menu is not exist choice option.");
					return false;
				}

				boolean result = false;
				showFrame(FRAME_MENUSETCHOICE);
				try
				{
					mMenusetChoiceSelector.setParentData(setItem);
					if (mMenusetChoiceSelector.show())
					{
						mMenusetChoiceSelector.doCopyItemFromDialog();
						result = true;
					}
				}
				catch (Exception ex)
				{
					// Any exception becomes an error dialog, and result stays false.
					DialogMessage.showError(FrameSale.this, ex.getMessage());
				}
				finally
				{
					showFrame(FRAME_MENUSET);
				}

				return result;
			}
		});
	} // doInitMenusetCtrl

	// Init menuset choice controls
	private void doInitMenusetChoiceCtrl()
	{
		// Same pattern as the choice grid, but wired to the menu-set choice selector that OnChoice
		// above shows.
		mGridFuncMenusetChoice = (GridView) findViewById(R.id.grdMenusetChoiceFunc);
		mGridFuncMenusetChoice.setNumColumns(mFuncitonCols);
		List<CPageButton> buttons = new ArrayList<CPageButton>();
		if (isPortrait())
		{
			buttons.add(new CPageButton(FUNC_CONTENT_CANCEL, "Cancel", 0, 0, 0, true));
			mMenusetChoiceBtnOk = new CPageButton(FUNC_CONTENT_DONE, "Done", 0, 0, 1, false);
			buttons.add(mMenusetChoiceBtnOk);
		}
		else
		{
			mMenusetChoiceBtnOk = new CPageButton(FUNC_CONTENT_DONE, "Done", 0, 0, 0, false);
			buttons.add(mMenusetChoiceBtnOk);
			buttons.add(new CPageButton(FUNC_CONTENT_CANCEL, "Cancel", 0, 0, 1, true));
		}
		mMenusetChoiceBtnQty = new CPageButton(FUNC_CONTENT_QTY, "Q.T.Y", 0, 1, 0, false);
		buttons.add(mMenusetChoiceBtnQty);
		mMenusetChoiceFuncAdp = new CPageButtonViewAdapter(this, buttons, new CPageButtonViewAdapter.OnButtonClickListener()
		{
			public void OnClick(int buttonId)
			{
				switch (buttonId)
				{
					case FUNC_CONTENT_CANCEL:
						mMenusetChoiceSelector.doCancelClick();
						break;
						
					case FUNC_CONTENT_DONE:
						mMenusetChoiceSelector.doOkClick();
						break;
						
					case FUNC_CONTENT_QTY:
						mMenusetChoiceSelector.doQTYClick();
						break;
						
					default:
						break;
				}
			}
		});
		mMenusetChoiceFuncAdp.setButtonHeight(MercuryPOSApp.appFunButtonHeight);
		mGridFuncMenusetChoice.setAdapter(mMenusetChoiceFuncAdp);

		mMenusetChoiceSelector = new SKMenusetChoice(this, null);
		viewContent.addView(mMenusetChoiceSelector, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		
		mMenusetChoiceSelector.setQtyEnabelChangeListener(new SKSetAndItem.OnButtonEnableChangeListener()
		{
			public void OnButtonEnableChange(boolean enable)
			{
				if (mMenusetChoiceBtnQty.isEnable() != enable)
				{
					mMenusetChoiceBtnQty.setEnabel(enable);
					mMenusetChoiceFuncAdp.notifyDataSetChanged();
				}
			}
		});
		
		mMenusetChoiceSelector.setOkEnabelChangeListener(new SKSetAndItem.OnButtonEnableChangeListener()
		{
			public void OnButtonEnableChange(boolean enable)
			{
				if (mMenusetChoiceBtnOk.isEnable() != enable)
				{
					mMenusetChoiceBtnOk.setEnabel(enable);
					mMenusetChoiceFuncAdp.notifyDataSetChanged();
				}
			}
		});
	} // doInitMenusetChoiceCtrl

	// Init pizza controls
	private void doInitPizzaCtrl()
	{
		mGridFuncPizza = (GridView) findViewById(R.id.grdPizzaFunc);
		mGridFuncPizza.setNumColumns(mFuncitonCols);
		List<CPageButton> buttons = new ArrayList<CPageButton>();
		if (isPortrait())
		{
			buttons.add(new CPageButton(FUNC_CONTENT_CANCEL, "Cancel", 0, 0, 0, true));
			mPizzaBtnOk = new CPageButton(FUNC_CONTENT_DONE, "Done", 0, 0, 1, false);
			buttons.add(mPizzaBtnOk);
		}
		else
		{
			mPizzaBtnOk = new CPageButton(FUNC_CONTENT_DONE, "Done", 0, 0, 0, false);
			buttons.add(mPizzaBtnOk);
			buttons.add(new CPageButton(FUNC_CONTENT_CANCEL, "Cancel", 0, 0, 1, true));
		}		
		// Both pizza extras start enabled; Choices hides the pizza grid and shows the pizza choice
		// grid, and Custom Choice opens the shared custom choice dialog.
		buttons.add(new CPageButton(FUNC_CONTENT_CHOICE, "Choices", 0, 1, 0, true));
		buttons.add(new CPageButton(FUNC_CONTENT_CCHOICE, "Custom Choice", 0, 1, 1, true));
		mPizzaFuncAdp = new CPageButtonViewAdapter(this, buttons, new CPageButtonViewAdapter.OnButtonClickListener()
		{
			public void OnClick(int buttonId)
			{
				switch (buttonId)
				{
					case FUNC_CONTENT_CANCEL:
						mPizzaSelector.doCancelClick();
						break;
						
					case FUNC_CONTENT_DONE:
						mPizzaSelector.doOkClick();
						break;
						
					case FUNC_CONTENT_CHOICE:
						// The grid swap is done here and in doInitPizzaChoiceCtrl because
						// showFrame does not manage the pizza choice grid.
						mGridFuncPizza.setVisibility(View.GONE);
						mGridFuncPizzaChoice.setVisibility(View.VISIBLE);
						mPizzaSelector.selectChoice();
						break;
						
					case FUNC_CONTENT_CCHOICE:
						newCustomChoice();
						break;
						
					default:
						break;
				}
			}
		});
		mPizzaFuncAdp.setButtonHeight(MercuryPOSApp.appFunButtonHeight);
		mGridFuncPizza.setAdapter(mPizzaFuncAdp);

		mPizzaSelector = new SKPizza(this, null);
		viewContent.addView(mPizzaSelector, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		
		// Only Done is toggled by the pizza selector; the other pizza buttons stay enabled.
		mPizzaSelector.setOkEnabelChangeListener(new SKPizza.OnButtonEnableChangeListener()
		{
			public void OnButtonEnableChange(boolean enable)
			{
				if (mPizzaBtnOk.isEnable() != enable)
				{
					mPizzaBtnOk.setEnabel(enable);
					mPizzaFuncAdp.notifyDataSetChanged();
				}
			}
		});
	} // doInitPizzaCtrl
	
	// Init pizza choice controls
	private void doInitPizzaChoiceCtrl()
	{
		// A single Done button returns from pizza choices to the pizza editor, reversing the swap
		// made by the Choices button.
		mGridFuncPizzaChoice = (GridView) findViewById(R.id.grdPizzaChoiceFunc);
		mGridFuncPizzaChoice.setNumColumns(mFuncitonCols);
		List<CPageButton> buttons = new ArrayList<CPageButton>();
		buttons.add(new CPageButton(FUNC_CONTENT_DONE, "Done", 0, 0, 0, true));

		mPizzaChoiceFuncAdp = new CPageButtonViewAdapter(this, buttons, new CPageButtonViewAdapter.OnButtonClickListener()
		{
			public void OnClick(int buttonId)
			{
				switch (buttonId)
				{
					case FUNC_CONTENT_DONE:
						mGridFuncPizzaChoice.setVisibility(View.GONE);
						mGridFuncPizza.setVisibility(View.VISIBLE);
						mPizzaSelector.selectPizza();
						break;
					default:
						break;
				}
			}
		});
		mPizzaChoiceFuncAdp.setButtonHeight(MercuryPOSApp.appFunButtonHeight);
		mGridFuncPizzaChoice.setAdapter(mPizzaChoiceFuncAdp);
		// Hidden at start because showFrame never sets this grid, so it would otherwise show
		// alongside the pizza editor.
		mGridFuncPizzaChoice.setVisibility(View.GONE);
	} // doInitPizzaChoiceCtrl

	// Show special frame
	private void showFrame(int FrameTag)
	{
		// Initial prepare
		int sale = View.GONE;
		// Every flag defaults to GONE, so exactly the requested frame becomes visible; an unknown
		// tag hides all five frames.
		int choice = View.GONE;
		int menuset = View.GONE;
		int menusetChoice = View.GONE;
		int pizza = View.GONE;

		// Show the requested frame
		switch (FrameTag)
		{
			case FRAME_SALE:
				sale = View.VISIBLE;
				break;
			case FRAME_CHOICE:
				choice = View.VISIBLE;
				break;
			case FRAME_MENUSET:
				menuset = View.VISIBLE;
				break;
			case FRAME_MENUSETCHOICE:
				menusetChoice = View.VISIBLE;
				break;
			case FRAME_PIZZA:
				pizza = View.VISIBLE;
				break;

			default:
				break;
		}

		// the frame of sale
		mGridFuncSale.setVisibility(sale);
		mMenuSelector.setVisibility(sale);

		// the frame of choice
		mGridFuncChoice.setVisibility(choice);
		mChoiceSelector.setVisibility(choice);

		// the frame of menu set
		mGridFuncMenuset.setVisibility(menuset);
		mMenusetSelector.setVisibility(menuset);

		// the frame of menu set choice
		mGridFuncMenusetChoice.setVisibility(menusetChoice);
		mMenusetChoiceSelector.setVisibility(menusetChoice);

		// the frame of pizza
		mGridFuncPizza.setVisibility(pizza);
		// mGridFuncPizzaChoice is left untouched here; the pizza buttons switch it themselves.
		mPizzaSelector.setVisibility(pizza);
	} // showFrame

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key is swallowed, so the screen can be left only through Cancel or Done, which
		// handle saving or confirmation.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			return true;
		return super.onKeyDown(keyCode, event);
	} // onKeyDown

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// The order line's long-press menu (OrderCtrl): 0 Choice, 1 Custom Choice, 2 Tax, 3 Void Item, 4 Switch To Takeout.
		switch (menuItem.getItemId())
		{
			// Item 2 has no case, so it and any other id go to the superclass; every handled id
			// acts on the order list's current selection.
			case 0: doChoiceSelect(mOrderCtrl.getSelectedItem()); return true;
			case 1: doCustomChoiceInput(mOrderCtrl.getSelectedItem()); return true;
			case 3: doVoidItem(mOrderCtrl.getSelectedItem()); return true;
			case 4: doSwitch(); return true;
		}
		return super.onContextItemSelected(menuItem);
	} // onContextItemSelected

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only results for the request code this screen used (mFrameTag) are handled.
		if (requestCode != mFrameTag)
			return;

		switch (resultCode)
		{
			case MercuryPOSApp.RESULT_CANCELED:
				break;

			case MercuryPOSApp.RESULT_SALECOMBO_OK:
				// Modify the order
				doNotifyChanged(mOrderCtrl.getSelectedItem());
				break;

			case MercuryPOSApp.RESULT_SPLITORDER_OK:
				// Leave this page
				Message msg = mCloseHandler.obtainMessage(MESSAGE_DONE);
				mCloseHandler.sendMessage(msg);

				break;

			case MercuryPOSApp.RESULT_PAYMENT_OK:
				// Fall order position
				boolean fall = mOrderData.closeOrder();
				if (fall)
				{
					// Leave this page
					msg = mCloseHandler.obtainMessage(MESSAGE_DONE);
					mCloseHandler.sendMessage(msg);
				}
				else
				{
					// Update the order icon
					mOrderCtrl.notifyOrderChanged();
				}
				break;

			default:
				break;
		}
	} // onActivityResult

	/**
	 * Asks for confirmation before discarding, then finishes with RESULT_CANCELED and no extras.
	 */
	private void doOnCancel()
	{
		boolean doIt = false;
		// Reads as (existing and changed) or (new with at least one item); an existing unchanged
		// order or a new empty one closes without asking.
		if (!mOrderData.isNew() && mOrderData.isChanged() || mOrderData.isNew() && mOrderData.getItems().size() > 0)
		{
			doIt = new DialogMessageModal().askYesNo(this, "Are you sure you cancel this order?");
		}
		else
		{
			doIt = true;
		}
		if (doIt)
		{
			setResult(RESULT_CANCELED, new Intent());
			finish();
		}
	} // doOnCancel

	/**
	 * The flags are read before saveAndPrintCheck, so the extras describe the order as it was when
	 * Done was pressed.
	 */
	private void doOnDone()
	{
		boolean orderIsNew = mOrderData.isNew();
		boolean orderChanged = mOrderData.isChanged();

		saveAndPrintCheck();

		Intent intent = new Intent();
		intent.putExtra("OrderIsNew", orderIsNew);
		intent.putExtra("OrderChanged", orderChanged);
		setResult(RESULT_OK, intent);
		finish();
	} // doOnDone

	/**
	 * Payment needs an open drawer and the settle right, and MercuryPOSApp.checkZeroItem must
	 * return false; otherwise the matching message is shown and nothing opens.
	 */
	private void doCheckOut()
	{
		if (MercuryPOSApp.appDrawerId == 0)
		{
			DialogMessage.showError(this, "Please cashier in first.");
		}
		else if (!CRightMgmt.canSettle())
		{
			CRightMgmt.showRightErr(this);
		}
		else if (!MercuryPOSApp.checkZeroItem(mOrderData, this, true))
		{
			// The order is saved, and tickets printed as configured, before FramePayment opens;
			// its result comes back to onActivityResult as RESULT_PAYMENT_OK.
			saveAndPrintCheck();
			Intent intent = new Intent();
			intent.setClass(this, FramePayment.class);
			startActivityForResult(intent, mFrameTag);
		}
	}

	private void doGiftCard()
	{
		if (MercuryPOSApp.appDrawerId == 0)
		{
			DialogMessage.showError(this, "Please cashier in first.");
		}
		else
		{
			// Gift card operations run only after the user accepts that the order will be saved;
			// the callback runs only for the Yes choice.
			DialogMessage.askYesNo(this, "Once Giftcard issuing/reloading is successful, the order will be automatically saved. Are you sure to proceed Giftcard related operations?",
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							new CGiftCardCtrl(FrameSale.this).show(mOrderData, new CGiftCardCtrl.OnGCFinishedListener()
							{
								public void OnFinished(boolean succ, final int style, final int gcId, COrderItemData newItem, double balance)
								{
									// On success the whole list and the header are refreshed, the
									// balance is shown, and a ticket is printed once the message
									// is dismissed, unless the style check or the setting excludes
									// it.
									if (succ)
									{
										mOrderCtrl.notifyItemsChanged(-1);
										mOrderCtrl.notifyOrderChanged();
										// Print giftcard ticket
										DialogMessage.showMessage(FrameSale.this, android.R.drawable.ic_dialog_info, "Acme Register", String.format("Balance is %2.2f", balance),
												new DialogInterface.OnClickListener()
												{
													public void onClick(DialogInterface dialog, int which)
													{
														if (style != 65 && !MercuryPOSApp.appPOSSetting.isDontPrintGCTicket())
															MercuryPOSApp.appPrintMgmt.printCCTicket(FrameSale.this, true, gcId);
													}
												});
									}
								}
							});
						}
					}, null);
		}
	} // doGiftCard

	/**
	 * Starts from the order's current phone when one is set. A null result from the filter dialog
	 * clears phone and customer fields only if the order had them; a chosen phone copies its id,
	 * number, customer id and name onto the order.
	 */
	private void doCustomer()
	{
		CCustomerPhone phone = null;
		if (mOrderData.getPhoneId() != 0)
			phone = CCustomerPhone.searchById(mOrderData.getPhoneId());

		phone = DialogCustomerPhone.filterByPhone(this, phone);
		if (phone == null)
		{
			if (mOrderData.getPhoneId() != 0)
			{
				mOrderData.setPhoneId(0);
				mOrderData.setPhoneNum("");
				mOrderData.setCustomerId(0);
				mOrderData.setCustomerName("");
			}
		}
		else
		{
			mOrderData.setPhoneId(phone.getId());
			mOrderData.setPhoneNum(phone.getPhoneAll());
			mOrderData.setCustomerId(phone.getCustomerId());
			mOrderData.setCustomerName(phone.getName());
		}

		mOrderCtrl.notifyOrderChanged();
	}

	private void doReloadOrder()
	{
		// Get the order
		mOrderData = MercuryPOSApp.appApplicationContext.getWorkingOrder();
		// Without a working order, loading still ends and doShowNote finds no note to show.
		if (mOrderData != null)
		{
			// Pass the order Data to menu selector
			mOrderCtrl.setOrderData(mOrderData);
			mMenuSelector.setLocation(mOrderData.getLocation());
		}

		// The loading progress is closed whether or not an order was found.
		MercuryPOSApp.closeLoadingProgress();
		doShowNote();
	} // doReloadOrder

	/**
	 * With an item, that item is recalculated with true, its row refreshed, and the order
	 * recalculated with false; with null, only the order is recalculated, with true. The header is
	 * refreshed in both cases.
	 */
	private void doNotifyChanged(COrderItemData item)
	{
		if (item != null)
		{
			item.recalculate(true);
			mOrderCtrl.notifyItemsChanged(item);
		}

		mOrderData.recalculate(item != null ? false : true);
		mOrderCtrl.notifyOrderChanged();
	} // doNotifyChanged

	/**
	 * Button ids carry an orientation-specific offset; for example a portrait id of 218103808 + 15
	 * becomes 15, FUNC_CHECKOUT.
	 */
	private void doFunction(int funcId)
	{
		int func;
		if (isPortrait())
			func = funcId - 218103808;
		else
			func = (funcId - 268435456);
		switch (func)
		{
			case FUNC_CANCEL:
				doOnCancel();
				break;

			case FUNC_DONE:
				doOnDone();
				break;

			case FUNC_CHECKOUT:
				doCheckOut();
				break;
				
			case FUNC_PRINTTICKET:
				print();
				break;

			case FUNC_GIFTCARD:
				doGiftCard();
				break;

			case FUNC_CUSTOMER:
				doCustomer();
				break;

			case FUNC_GUESTS:
				doGuests();
				break;

			case FUNC_BYSEAT:
				doBySeat();
				break;

			case FUNC_FIRECOURSE:
				doFireCourse();
				break;
				
			case FUNC_COURSELINE:
				doCourseLine();
				break;

			case FUNC_SPLITORDER:
				doSplitOrder();
				break;

			case FUNC_NOTE:
				doNoteOrder();
				break;

			case FUNC_SURCHARGE:
				doSurcharge();
				break;

			case FUNC_DISCOUNT:
				doDiscount();
				break;

			case FUNC_SWITCH:
				doSwitch();
				break;
				
				case FUNC_DELIVERYNOTE:
				doDeliveryFeeAndNote();
				break;

			default:
			{
				// Menu Function
				COrderItemData item = mOrderCtrl.getSelectedItem();
				// Every code in this branch needs a selected item, so one message covers them all.
				if (item == null)
				{
					DialogMessage.showMessage(this, "Please select one item first.");
					return;
				}
				switch (func)
				{
					case FUNC_CHOICE:
						doChoiceSelect(item);
						break;

					case FUNC_CUSTOMCHOICE:
						doCustomChoiceInput(item);
						break;

					case FUNC_MENUPRICE:
						doModifyMenuPrice(item);
						break;

					case FUNC_QTY:
						doModifyQTY(item);
						break;

					case FUNC_MENUSIZE:
						doModifySize(item);
						break;

					case FUNC_COURSING:
						doCoursingTime(item);
						break;

					case FUNC_VOIDITEM:
						doVoidItem(item);
						break;

					case FUNC_RERUN:
						doRerun(item);
						break;

					case FUNC_CHANGECOURSE:
						doChangeCourse(item);
						break;

					case FUNC_MOVEITEM:
						doMoveItem(item);
						break;

					case FUNC_CHOICEPRICE:
						doMidifyChoicePrice(item);
						break;

					case FUNC_MODIFYCOMBO:
						doModifyComboItem(item);
						break;

					case FUNC_SPLITNOTE:
						doSpliteNote(item);
						break;
				}
				break;
			}
		}
		// NOTE: Don't do notify here, it will be doNotified by the state of
		// doXXX function.
	} // doFunction

	/**
	 * Pizza items go to doEditPizza with isNew false, so cancelling the pizza editor never removes
	 * the item. Other menus need at least one choice set. Returns true only when the choice editor
	 * is confirmed; doNewItem uses that to decide whether to continue.
	 */
	private boolean doChoiceSelect(COrderItemData item)
	{
		if (item == null || item.isVoided() || item.getMenu() == null)
			return false;

		if (item.getMenu().isPizza())
		{
			return doEditPizza(item, false);
		}
		else
		{
			if (item.getMenu().getChoiceSets().size() == 0)
			{
				DialogMessage.showMessage(this, "This menu does not have any choices.");
				return false;
			}
			else
			{
				boolean result = false;
				// The frame is switched before show() and restored in finally, so the sale frame
				// returns after confirm, cancel or exception.
				showFrame(FRAME_CHOICE);
				try
				{
					mChoiceSelector.setParentData(item, 0);
					if (!mChoiceSelector.show())
					{
						// Delete new item when user cancels a required choice
						if (item.isNew() && item.getMenu().existRequiredChoice(mOrderData.getLocation()))
						{
							mOrderCtrl.removeItem(item);
						}
					}
					else
					{
						mChoiceSelector.doCopyItemFromDialog();
						// Do an attempt to modify the item to the old combo
						// item
						COrderItemData newitem = mOrderCtrl.mixtureItem(item);
						// mixtureItem may return an existing item that absorbed this one; that
						// item is the one recalculated.
						doNotifyChanged(newitem != null ? newitem : item);
						result = true;
					}
				}
				catch (Exception ex)
				{
					DialogMessage.showError(this, ex.getMessage());
				}
				finally
				{
					showFrame(FRAME_SALE);
				}

				return result;
			}
		}
	} // doChoiceSelect

	/**
	 * The dialog is created once and reused; its result arrives later through
	 * DoOnCustomChoiceInput, which acts on whatever item is selected at that time.
	 */
	private void newCustomChoice()
	{
		if (mCustomChoiceDialog == null)
			mCustomChoiceDialog = new DialogCustomChoiceInput(this);
		mCustomChoiceDialog.show("", 0, DoOnCustomChoiceInput);
	}

	/**
	 * Voids every custom choice on the selected item rather than a chosen one; the choices are
	 * gathered into a list first and voided afterwards.
	 */
	private void removeCustomChoice()
	{
		COrderItemData item = mOrderCtrl.getSelectedItem();
		if (item == null)
			return;
		List<CBaseData> choices = new ArrayList<CBaseData>();
		item.getCustomChoices(choices);
		for (int i = 0; i < choices.size(); i++)
			item.voidChoice((COrderItemChoice) choices.get(i));
		doNotifyChanged(item);
	}

	private void doCustomChoiceInput(COrderItemData item)
	{
		if (item == null || item.isVoided() || item.getMenu() == null)
			return;

		// Pizza custom choices belong to the pizza editor, which sends them through
		// mPizzaSelector.
		if (item.getMenu().isPizza())
		{
			DialogMessage.showMessage(this, "Please assign a custom choice in pizza page.");
		}
		else
		{
			// With no custom choices there is nothing to remove, so the input dialog opens
			// directly; otherwise the user picks add (0) or remove (1).
			int count = item.existCustomChoice();
			if (count == 0)
			{
				newCustomChoice();
			}
			else
			{
				boolean succ;
				DialogListInput dialog = new DialogListInput(this, R.drawable.dinein_small, "What are you going to do?");
				String[] values = new String[] { "Add a new choice", "Remove the exist choice" };
				succ = dialog.show(values);
				if (succ)
				{
					switch (dialog.getSelected())
					{
						case 0:
							newCustomChoice();
							break;

						case 1:
							removeCustomChoice();
							break;
					}
				}
			}
		}
	} // doCustomChoiceInput

	/**
	 * Returns whether the item may stay in the order; doNewItem stops adding when this returns
	 * false.
	 */
	private boolean doEditMenuSet(COrderItemData item)
	{
		if (item == null || item.isVoided())
		{
			return false;
		}
		// Don't need to show menu-set dialog for menu-set which is
		// "set to 1 order menu-set"
		if (item.getMenu().isSetToOrder())
		{
			// Menus marked set-to-order skip the editor and count as accepted.
			return true;
		}

		boolean succ = false;
		showFrame(FRAME_MENUSET);
		try
		{
			mMenusetSelector.setParentData(item);
			// On false a new item is removed, so cancelling a fresh menu set leaves nothing
			// behind; existing items are kept unchanged.
			succ = mMenusetSelector.show();
			if (succ)
			{
				mMenusetSelector.doCopyItemFromDialog();
				doNotifyChanged(item);
			}
			else if (item.isNew())
				mOrderCtrl.removeItem(item);
		}
		catch (Exception ex)
		{
			DialogMessage.showError(this, ex.getMessage());
		}
		finally
		{
			showFrame(FRAME_SALE);
		}

		return succ;
	} // doEditMenuSet

	/**
	 * isNew comes from the caller, not item.isNew(): doNewItem passes true so a cancelled edit
	 * removes the item, while doChoiceSelect passes false. There is no catch here, so exceptions
	 * reach the caller after finally restores the sale frame.
	 */
	private boolean doEditPizza(COrderItemData item, boolean isNew)
	{
		if (item == null || item.isVoided())
		{
			return false;
		}

		boolean succ = false;
		showFrame(FRAME_PIZZA);
		try
		{
			succ = mPizzaSelector.show(item);
			if (succ)
			{
				mPizzaSelector.doCopyItemFromDialog();
				doNotifyChanged(item);
			}
			else
			{
				if (isNew)
					mOrderCtrl.removeItem(item);
			}
		}
		finally
		{
			showFrame(FRAME_SALE);
		}

		return succ;
	} // doEditPizza

	/**
	 * Shows the current price with two decimals, for example 4.5 as 4.50.
	 */
	private double doInputPrice(double defPrice, boolean allowZero)
	{
		double price = -1;
		DialogSimpleInput dialog = new DialogSimpleInput(FrameSale.this, R.drawable.dinein_small, "Price", "Please input the price:", new DecimalFormat("0.00").format(defPrice).toString(),
				InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, 0, android.R.drawable.ic_dialog_dialer);
		if (dialog.show())
		{
			boolean succ = false;
			String value = dialog.getValue();
			try
			{
				// A cancelled dialog or a rejected entry returns -1. Only an accepted value is
				// returned.
				Double d = Double.valueOf(value);
				price = d.doubleValue();
				// Reads as (zero and allowZero) or positive: with allowZero false, 0 is rejected
				// and -1 is returned after the message; any negative or unparsable entry is
				// rejected either way.
				if (price == 0 && allowZero || price > 0)
					succ = true;
				else
					succ = false;
			}
			catch (Exception ex)
			{
				succ = false;
			}
			if (!succ)
			{
				price = -1;
				DialogMessage.showMessage(this, "It looks like you entered a wrong price.");
			}
		}

		return price;
	} // doInputPrice

	/**
	 * Lists only non-voided choices, so a list index maps straight into choices. Returns false
	 * when there is nothing to edit, the list is cancelled, the price input fails, or the price is
	 * unchanged, in which case no recalculation happens.
	 */
	private boolean doMidifyChoicePrice(COrderItemData item)
	{
		if (item == null || item.isVoided() || item.getChoices().size() == 0)
			return false;

		List<CBaseData> choices = new ArrayList<CBaseData>();
		Iterator<CBaseData> iter = item.getChoices().iterator();
		while (iter.hasNext())
		{
			COrderItemChoice choice = (COrderItemChoice) iter.next();
			if (!choice.isVoided())
				choices.add(choice);
		}
		if (choices.size() == 0)
			return false;

		String[] choiceNames = new String[choices.size()];
		for (int i = 0; i < choices.size(); ++i)
		{
			COrderItemChoice choice = (COrderItemChoice) choices.get(i);
			// Each entry reads as set name, choice name and price, for example "Sauce - Mild,
			// 0.50".
			choiceNames[i] = String.format("%s - %s, %2.2f", choice.getChoiceSet().getName(), choice.getName(), choice.getPrice());
		}

		DialogListInput dlg = new DialogListInput(FrameSale.this, R.drawable.dinein_small, "Choices");
		boolean succ = dlg.show(choiceNames);
		if (!succ)
			return false;

		int index = dlg.getSelected();
		COrderItemChoice choice = (COrderItemChoice) choices.get(index);
		double price = doInputPrice(choice.getPrice(), true);
		if (price < 0)
			return false;
		if (price == choice.getPrice())
			return false;

		choice.setCustomPrice(price);
		doNotifyChanged(item);
		return succ;
	} // doMidifyChoicePrice

	/**
	 * Existing items whose menu requires a right for quantity changes need a manager or a passing
	 * group check; new items skip that check.
	 */
	private boolean doModifyQTY(COrderItemData item)
	{
		if (item == null || item.isVoided())
			return false;
		if (!item.isNew() && item.getMenu().isModifyQuantityNeedRight() && !CRightMgmt.isManager() && !CRightMgmt.checkGroup(this, 2))
			return false;

		boolean succ = false;
		{
			String defValue;
			int inputType = InputType.TYPE_CLASS_NUMBER;
			// Quantity menus show two decimals and the decimal setting shows one: a count of 1.5
			// appears as "1.50" or "1.5". Otherwise digits only, so 2.0 appears as "2".
			if (item.getMenu().isQuantity() || MercuryPOSApp.appPOSSetting.getQTYWithDecimalPoint())
			{
				inputType |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
				defValue = new DecimalFormat(item.getMenu().isQuantity() ? "0.00" : "0.0").format(item.getNumber()).toString();
			}
			else
			{
				defValue = new DecimalFormat("0").format(item.getNumber()).toString();
			}

			DialogSimpleInput dialog = new DialogSimpleInput(FrameSale.this, R.drawable.dinein_small, "Quantity", "Please input the quantity:", defValue, inputType, 0,
					android.R.drawable.ic_dialog_dialer);
			succ = dialog.show();
			if (succ)
			{
				String value = dialog.getValue();
				try
				{
					float qty = Float.valueOf(value);

					// Zero is accepted as a quantity; only negative or unparsable values are
					// rejected.
					if (qty >= 0)
					{
						item.setNumber(qty);
						doNotifyChanged(item);
					}
					else
					{
						DialogMessage.showMessage(this, "It looks like you entered a wrong quantity.");
						succ = false;
					}
				}
				catch (Exception ex)
				{
					DialogMessage.showMessage(this, "It looks like you entered a wrong quantity.");
					succ = false;
				}
			}

			// A new input-count item is removed when the entry is cancelled or rejected; this is
			// how doNewItem drops an item whose count was never given.
			if (!succ && item.isNew() && item.getMenu().isInputCount())
				mOrderCtrl.removeItem(item);
		}

		return succ;
	} // doModifyQTY

	/**
	 * Existing items need the price right or a passing right check. Zero is not allowed. A new
	 * market-price item is removed when no valid price is entered.
	 */
	private boolean doModifyMenuPrice(COrderItemData item)
	{
		if (item == null || item.isVoided())
			return false;
		if (!item.isNew() && !CRightMgmt.canModifyPrice() && !CRightMgmt.checkRight(this, CRightMgmt.RIGHT_MODIFY_PRICE))
			return false;

		boolean succ = false;
		{
			double price = doInputPrice(item.getPrice(), false);
			if (price > 0)
				succ = true;

			if (succ)
			{
				item.manualPrice(price);
				doNotifyChanged(item);
			}
			else if (item.isNew() && item.getMenu().isMarketPrice())
			{
				mOrderCtrl.removeItem(item);
			}
		}

		return succ;
	} // doModifyMenuPrice

	/**
	 * Returns true even when the size is unchanged or the list is cancelled, so doNewItem carries
	 * on with the default size; false only for an invalid item or a menu without sizes.
	 */
	private boolean doModifySize(COrderItemData item)
	{
		if (item == null || item.isVoided())
			return false;

		CMenuData menu = item.getMenu();
		if (menu.getSizes() == 0)
		{
			DialogMessage.showMessage(FrameSale.this, "The selected menu is not exist size option.");
			return false;
		}

		DialogListInput dialog = new DialogListInput(FrameSale.this, R.drawable.dinein_small, "Menu Size:");
		int indexOld, indexNew;
		CMenuData.SizeNameList list = menu.getSizeNames(MercuryPOSApp.appLanguageId);
		// The order's size is converted to the menu's size code to find its list position, and
		// converted back when a new size is stored.
		indexOld = list.indexOf(CMenuData.orderSize2MenuSize(item.getSize()), MercuryPOSApp.appLanguageId);
		indexNew = indexOld;
		if (dialog.show(indexOld, new MenuSizeAdapter(FrameSale.this, list)))
			indexNew = dialog.getSelected();

		if (indexOld != indexNew)
		{
			CMenuData.SizeNameData data = list.get(indexNew);

			item.setSize(CMenuData.menuSize2OrderSize(data.mSize));
			doNotifyChanged(item);
		}
		return true;
	} // doModifySize

	/**
	 * Hands the item over through setWorkingItem and opens FrameSaleCombo; on RESULT_SALECOMBO_OK
	 * onActivityResult recalculates the selected item.
	 */
	private void doModifyComboItem(COrderItemData item)
	{
		if (item.getMenu().isMenuCombo())
		{
			MercuryPOSApp.appApplicationContext.setWorkingItem(item);
			Intent intent = new Intent();
			intent.setClass(this, FrameSaleCombo.class);
			startActivityForResult(intent, mFrameTag);
		}
	} // doModifyComboItem

	// Calling this function means to run item as a new item.
	// The new item will have all choice selected like the old item.
	private void doRerun(COrderItemData item)
	{
		if (item == null)
			return;
		CMenuData menu = item.getMenu();
		// doCreateItem gives the copy a fresh seat, size and status; the lines below then
		// overwrite number, seat, seat type and size from the old item.
		COrderItemData newItem = doCreateItem(menu);
		newItem.setNumber(item.getNumber());
		newItem.setSeatId(item.getSeatId());
		newItem.setSeatType(item.getSeatType());
		newItem.setSize(item.getSize());
		if (item.isManualPrice())
			newItem.manualPrice(item.getPrice());

		// Set items are copied with their non-voided choices; custom choices inside a set are
		// added to the top-level item, not to the set item.
		if (menu.isMenuSet())
		{
			List<CBaseData> setItems = item.getChoices();
			for (int i = 0; i < setItems.size(); i++)
			{
				COrderItemSetData oldSetItem = (COrderItemSetData) setItems.get(i);
				COrderItemSetData newSetItem = newItem.addMenuSet(oldSetItem.getNumber(), oldSetItem.getMenuSetItem(), oldSetItem.getMenuSet());
				List<CBaseData> choices = oldSetItem.getChoices();
				for (int j = 0; j < choices.size(); j++)
				{
					COrderItemSetChoice oldCItem = (COrderItemSetChoice) choices.get(j);
					if (!oldCItem.isVoided())
					{
						if (oldCItem.getChoice().isCustom())
							newItem.addCustomChoice(oldCItem.getNumber(), oldCItem.getPrice(), oldCItem.getChoice(), oldCItem.getChoiceSet());
						else
							newSetItem.addChoice(oldCItem.getNumber(), oldCItem.getChoice(), oldCItem.getChoiceSet());
					}
				}
			}
		}
		else if (menu.isPizza())
		{
			// Pizza copies take size, crusts and portions from the old pizza; the menu is passed
			// so portions can be matched to it.
			COrderItemPizza oldPizza = item.getPizza();
			COrderItemPizza newPizza = newItem.getPizza();
			newPizza.setSize(oldPizza.getSize());
			newPizza.copyCrusts(oldPizza);
			newPizza.copyPortions(menu, oldPizza);
		}
		else
		{
			List<CBaseData> choices = item.getChoices();
			for (int i = 0; i < choices.size(); i++)
			{
				COrderItemChoice oldCItem = (COrderItemChoice) choices.get(i);
				if (!oldCItem.isVoided())
				{
					if (oldCItem.getChoice().isCustom())
						newItem.addCustomChoice(oldCItem.getNumber(), oldCItem.getPrice(), oldCItem.getChoice(), oldCItem.getChoiceSet());
					else
						newItem.addChoice(oldCItem.getNumber(), oldCItem.getChoice(), oldCItem.getChoiceSet());
				}
			}
		}

		// Repricing runs after all choices are copied, so the new price includes them.
		newItem.reprice();
		doNotifyChanged(newItem);
	} // doRerun

	/**
	 * New items can be voided without a right; existing items need the void right. After
	 * confirmation, gift card transactions are voided through CGiftCardCtrl and voided locally
	 * only when that reports success.
	 */
	private void doVoidItem(final COrderItemData item)
	{
		if (item == null || item.isVoided())
			return;

		if (!item.isNew() && !CRightMgmt.canVoidItem())
		{
			CRightMgmt.showRightErr(this);
		}
		else if (new DialogMessageModal().askYesNo(this, "Are you sure to void this item?"))
		{
			if (item.isGCTrans())
			{
				new CGiftCardCtrl(this).voidTransaction(item, new CGiftCardCtrl.OnGCFinishedListener()
				{
					public void OnFinished(boolean succ, int style, final int gcId, COrderItemData newItem, double balance)
					{
						if (succ)
						{
							mOrderData.voidItem(item);
							doNotifyChanged(item);

							// Print giftcard ticket
							DialogMessage.showMessage(FrameSale.this, android.R.drawable.ic_dialog_info, "Acme Register", String.format("Balance is %2.2f", balance), new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									if (!MercuryPOSApp.appPOSSetting.isDontPrintGCTicket())
										MercuryPOSApp.appPrintMgmt.printCCTicket(FrameSale.this, true, gcId);
								}
							});
						}
					}
				});
			}
			else
			{
				mOrderData.voidItem(item);
				doNotifyChanged(item);
			}
		}
	} // doVoidItem

	private void doCourseLine()
	{
		// Course lines are added by the order list itself, with no recalculation here.
		mOrderCtrl.addCourse();
	}	
	/**
	 * Lists courses 1 to getMaxCourse(true); with 3 courses the list shows Course 1 to Course 3,
	 * and picking the second sets course 2.
	 */
	private void doChangeCourse(COrderItemData item)
	{
		int maxCourse = mOrderData.getMaxCourse(true);
		String[] courses = new String[maxCourse];
		for (int i = 0; i < maxCourse; ++i)
			courses[i] = String.format("Course %d", i + 1);

		DialogListInput dialog = new DialogListInput(FrameSale.this, R.drawable.dinein_small, "Change course to:");
		if (!dialog.show(courses))
			return;

		int index = dialog.getSelected();
		mOrderCtrl.changeCource(item, index + 1);
	} // doChangeCourse

	/**
	 * Same list built from getMaxCourse(false); the selected index plus one is fired for this
	 * order's id.
	 */
	private void doFireCourse()
	{
		int maxCourse = mOrderData.getMaxCourse(false);
		String[] courses = new String[maxCourse];
		for (int i = 0; i < maxCourse; ++i)
			courses[i] = String.format("Course %d", i + 1);

		DialogListInput dialog = new DialogListInput(FrameSale.this, R.drawable.dinein_small, "Fire Course");
		if (!dialog.show(courses))
			return;

		int fireCourse = dialog.getSelected();

		MercuryPOSApp.fireCourse(mOrderData.getId(), fireCourse + 1);
	} // doFireCourse

	/**
	 * Only unsent, unserved, non-voided items can be held. Kitchen state defaults to 1 with the
	 * hold time now plus the delay: choosing 10 Mins gives now + 600000 ms. Now sets state 0 with
	 * the hold time now, and Manual sets state 2 with a hold time of 0.
	 */
	private void doCoursingTime(COrderItemData item)
	{
		if (item == null || item.isVoided() || item.isSent() || item.isServed())
			return;

		DialogListInput dialog = new DialogListInput(FrameSale.this, R.drawable.dinein_small, "Coursing Time:");
		if (!dialog.show(mCoursingTimes))
			return;

		int kitchenState = 1;
		Date holdTime = new Date();
		switch (dialog.getSelected())
		{
			case 0:// Now
				kitchenState = 0;
				break;

			case 1:// Input
			{
				DialogSimpleInput inputDlg = new DialogSimpleInput(this, R.drawable.dinein_small, "Coursing Time", "Please input the hold time(mins):", "", InputType.TYPE_CLASS_NUMBER, 0,
						android.R.drawable.ic_dialog_dialer);
				if (!inputDlg.show())
					return;

				String value = inputDlg.getValue();
				try
				{
					int time = Integer.valueOf(value);
					// Entered minutes become milliseconds, so 12 adds 12*60*1000 = 720000 ms.
					holdTime.setTime(holdTime.getTime() + time * 60 * 1000);
				}
				catch (Exception ex)
				{
					DialogMessage.showMessage(FrameSale.this, "It looks like you entered a wrong time.");
				}
				break;
			}
			case 2:// Manual
				holdTime.setTime(0);
				kitchenState = 2;
				break;

			case 3:// 5 Mins
				holdTime.setTime(holdTime.getTime() + 5 * 60 * 1000);
				break;

			case 4:// 10 Mins
				holdTime.setTime(holdTime.getTime() + 10 * 60 * 1000);
				break;

			case 5:// 15 Mins
				holdTime.setTime(holdTime.getTime() + 15 * 60 * 1000);
				break;

			case 6:// 20 Mins
				holdTime.setTime(holdTime.getTime() + 20 * 60 * 1000);
				break;

			case 7:// 30 Mins
				holdTime.setTime(holdTime.getTime() + 30 * 60 * 1000);
				break;
		}
		item.setStatus(kitchenState);
		item.setHoldTime(holdTime);

		doNotifyChanged(item);
	} // doCoursingTime

	/**
	 * The dialog shows the pinned seat, or 1 when none is set. Only 1 to the guest count is
	 * accepted; with 4 guests an entry of 5 shows the error and keeps the previous setting.
	 */
	private void doBySeat()
	{
		int icon;
		if (mOrderData.getLocation() == MercuryPOSApp.LOCATION_BAR)
			icon = R.drawable.bar_small;
		else
			icon = R.drawable.dinein_small;
		int seatId = bySeatNo < 1 ? 1 : bySeatNo;
		DialogSimpleInput dialog = new DialogSimpleInput(FrameSale.this, icon, "Set Seat", "Please input the order by seat:", String.valueOf(seatId), InputType.TYPE_CLASS_NUMBER, 0,
				R.drawable.guests);
		if (dialog.show())
		{
			boolean succ = false;
			try
			{
				seatId = Integer.parseInt(dialog.getValue());
				if (seatId > 0 && seatId <= mOrderData.getGuests())
					succ = true;
				else
					succ = false;
			}
			catch (Exception ex)
			{
				succ = false;
			}

			if (succ)
				bySeatNo = seatId;
			else
				DialogMessage.showMessage(FrameSale.this, "It looks like you entered a wrong number.");
		}
	} // doBySeat
	
	/**
	 * Accepts 1 to 98 guests, then recalculates the whole order with true, since guest count can
	 * affect order totals.
	 */
	private void doGuests()
	{
		int icon;
		if (mOrderData.getLocation() == MercuryPOSApp.LOCATION_BAR)
			icon = R.drawable.bar_small;
		else
			icon = R.drawable.dinein_small;
		int guests = mOrderData.getGuests();
		DialogSimpleInput dialog = new DialogSimpleInput(FrameSale.this, icon, "Guests", "Please input Guests:", String.valueOf(guests), InputType.TYPE_CLASS_NUMBER, 0, R.drawable.guests);
		if (dialog.show())
		{
			boolean succ = false;
			try
			{
				guests = Integer.parseInt(dialog.getValue());
				if (guests > 0 && guests < 99)
					succ = true;
				else
					succ = false;
			}
			catch (Exception ex)
			{
				succ = false;
			}

			if (succ)
			{
				mOrderData.setGuests(guests);
				mOrderData.recalculate(true);
				mOrderCtrl.notifyOrderChanged();
			}
			else
				DialogMessage.showMessage(FrameSale.this, "It looks like you entered a wrong number.");
		}
	} // doGuests

	/**
	 * Offers one entry per guest; tapping entry n sets seat n+1 and refreshes that row only, with
	 * no recalculation. Close dismisses without change.
	 */
	private void doMoveItem(final COrderItemData item)
	{
		if (item == null || item.isVoided())
			return;
		String[] seats = new String[mOrderData.getGuests()];
		for (int i = 0; i < mOrderData.getGuests(); i++)
		{
			seats[i] = String.format("Seat %d", i + 1);
		}
		View view = View.inflate(FrameSale.this, R.layout.dialog_list, null);
		ListView list = (ListView) view.findViewById(R.id.lstLayoutList);
		list.setChoiceMode(ListView.CHOICE_MODE_NONE);
		list.setAdapter(new ArrayAdapter<String>(FrameSale.this, android.R.layout.simple_list_item_1, seats));
		final AlertDialog dialog = new AlertDialog.Builder(FrameSale.this).setView(view).setIcon(R.drawable.menu_filter).setTitle("Move Item").setNegativeButton("Close", null).create();

		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				item.setSeatId(position + 1);
				mOrderCtrl.notifyItemsChanged(item);
				dialog.dismiss();
			}
		});
		dialog.show();
	} // doMoveItem

	private void doSwitch()
	{
		COrderItemData item = mOrderCtrl.getSelectedItem();
		if (item == null)
		{
			DialogMessage.showMessage(this, "Please select one item first.");
			return;
		}
		// Switches between LOCATION_TAKEOUT and the order's own location. Orders with another
		// location fall back to LOCATION_DINEIN, and moving to LOCATION_TAKEOUT in a
		// LOCATION_DINEIN or LOCATION_BAR order also sets ITEM_STATUS_HOLD_MANUAL.
		if (item.getItemLocation() != MercuryPOSApp.LOCATION_TAKEOUT)
		{
			item.setItemLocation(MercuryPOSApp.LOCATION_TAKEOUT);
			if (mOrderData.getLocation() == MercuryPOSApp.LOCATION_BAR || mOrderData.getLocation() == MercuryPOSApp.LOCATION_DINEIN)
				item.setStatus(COrderItemData.ITEM_STATUS_HOLD_MANUAL);
		}
		else
		{
			if (mOrderData.getLocation() == MercuryPOSApp.LOCATION_BAR || mOrderData.getLocation() == MercuryPOSApp.LOCATION_DINEIN)
				item.setItemLocation(mOrderData.getLocation());
			else
				item.setItemLocation(MercuryPOSApp.LOCATION_DINEIN);
		}
		// Location and status changes can change pricing, so the item and order are recalculated.
		doNotifyChanged(item);
	} // doSwitch

	/**
	 * A changed order must be saved before splitting; when the split call returns true, doOnDone
	 * closes the screen. Declining the save prompt does nothing.
	 */
	private void doSplitOrder()
	{
		if (mOrderData.isChanged())
		{
			DialogMessage.askYesNo(this, "Order has been changed, must save it before Split. Save this change?", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					boolean succ = MercuryPOSApp.saveOrder(FrameSale.this, mOrderData);
					if (succ)
					{
						if (FrameSale.this.doSplitOrder(mOrderData.getId()))
							doOnDone();
					}
				}
			}, null);
		}
		else if (FrameSale.this.doSplitOrder(mOrderData.getId()))
			doOnDone();
	} // doSplitOrder

	/**
	 * Only the note text changes, so no recalculation or list refresh is done.
	 */
	private void doNoteOrder()
	{
		String defValue = mOrderData.getNotes();
		DialogSimpleInput dialog = new DialogSimpleInput(FrameSale.this, R.drawable.dinein_small, "Note", "Please input the note:", defValue, InputType.TYPE_CLASS_TEXT, 0,
				android.R.drawable.ic_dialog_dialer, true);
		if (dialog.show())
		{
			mOrderData.setNotes(dialog.getValue());
		}
	} // doNoteOrder
	
	private void doDeliveryFeeAndNote()
	{
		// Only orders with LOCATION_DELIVERY take a delivery fee and note.
		if (mOrderData.getLocation() != MercuryPOSApp.LOCATION_DELIVERY)
		{
			DialogMessage.showMessage(this, "This order is not a delivery order.");
		}
		else
		{
			View view = View.inflate(this, R.layout.dialog_delivery_note, null);
			final EditText note = (EditText)view.findViewById(R.id.edtDeliveryNote);
			final EditText fee = (EditText)view.findViewById(R.id.edtDeliveryFee);
			final EditText cost = (EditText)view.findViewById(R.id.edtDeliveryCost);
			note.setText(mOrderData.getDeliveryNote());
			// Fee and cost are shown with two decimals; on Ok all three fields are read back,
			// parsed through strToDouble, and the order recalculated with false.
			fee.setText(String.format("%2.2f", mOrderData.getDeliveryFee()));
			cost.setText(String.format("%2.2f", mOrderData.getDeliveryCost()));
			new AlertDialog.Builder(FrameSale.this)
				.setIcon(R.drawable.driver)
				.setTitle("Delivery Note")
				.setPositiveButton("Ok", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						mOrderData.setDeliveryNote(note.getText().toString());
						mOrderData.SetDeliveryCost(MercuryPOSApp.strToDouble(cost.getText().toString()));
						mOrderData.SetDeliveryFee(MercuryPOSApp.strToDouble(fee.getText().toString()));
						mOrderData.recalculate(false);
						mOrderCtrl.notifyOrderChanged();
					}
				})
				.setNegativeButton("Cancel", null)
				.setView(view)
				.create().show();
			
		}
	} // doDeliveryFeeAndNote

	/**
	 * A split needs at least two guests.
	 */
	private void doSpliteNote(final COrderItemData item)
	{
		if (mOrderData.getGuests() < 2)
		{
			String text = "The guests of this order is 1, cannot be split.";
			DialogMessage.showMessage(this, text);
			return;
		}
		// The item's own seat is left out, so both arrays hold guests - 1 entries when that seat is
		// within the guest count. With 4 guests
		// and the item on seat 2, positions 0, 1 and 2 map to seats 1, 3 and 4.
		int seatCount = (item.getSeatId() >= 1 && item.getSeatId() <= mOrderData.getGuests()) ? mOrderData.getGuests() - 1 : mOrderData.getGuests();
		final int[] seatNumbs = new int[seatCount];
		String[] seatTexts = new String[seatCount];
		int seatInx = 0;
		for (int i = 1; i <= mOrderData.getGuests(); i++)
		{
			if (i == item.getSeatId())
				continue;
			seatTexts[seatInx] = String.format("Seat %d", i);
			seatNumbs[seatInx] = i;
			seatInx++;
		}

		View view = View.inflate(FrameSale.this, R.layout.dialog_list, null);
		final ListView list = (ListView) view.findViewById(R.id.lstLayoutList);
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		list.setAdapter(new ArrayAdapter<String>(FrameSale.this, android.R.layout.simple_list_item_multiple_choice, seatTexts));
		new AlertDialog.Builder(FrameSale.this).setIcon(R.drawable.dinein).setTitle("Split with").setView(view)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// Only checked positions are used, mapped through seatNumbs; with seats 1,
						// 3 and 4 listed, checking the first and last gives the note "Split with
						// seat 1, 4". With nothing checked, the item is left unchanged.
						SparseBooleanArray checked = list.getCheckedItemPositions();
						if (checked.size() > 0)
						{
							String splitNote = "";
							// The array is keyed by list position
							for (int i = 0; i < checked.size(); i++)
							{
								if (checked.valueAt(i))
								{
									int position = checked.keyAt(i);
									if (splitNote.length() == 0)
										splitNote = String.format("%d", seatNumbs[position]);
									else
										splitNote = String.format("%s, %d", splitNote, seatNumbs[position]);
								}
							}

							splitNote = String.format("Split with seat %s", splitNote);

							item.setNotes(splitNote);
							doNotifyChanged(item);
						}
					}
				}).create().show();
	} // doSpliteNote

	/**
	 * Shows the order note once when the screen loads; an empty or missing note shows nothing.
	 */
	private void doShowNote()
	{
		String note = mOrderData != null ? mOrderData.getNotes() : null;
		if (note != null && note.length() > 0)
			DialogMessage.showMessage(this, android.R.drawable.ic_dialog_info, "Note", note, null);
	}

	/**
	 * Without a pinned seat, seats rotate by the number of items in the order: with 4 guests, 1
	 * item gives seat 1, 4 items give 4 % 4 = 0, which becomes seat 4, and 5 give seat 1. A pinned
	 * seat is capped, so seat 6 with 4 guests gives 4.
	 */
	private int getSeatId()
	{
		int guests = mOrderData.getGuests();
		int seatId = 0;
		if (bySeatNo < 0)
		{
			seatId = mOrderData.getItems().size() % guests;
			if (seatId == 0)
				seatId = guests;
		}
		else
		{
			seatId = bySeatNo < guests ? bySeatNo : guests;
		}
		return seatId;
	} // getSeatId

	/**
	 * Adds the item through the order list with count 1, the menu's default size, the next seat
	 * and new status, then reprices and refreshes the whole list (-1).
	 */
	private COrderItemData doCreateItem(CMenuData menu)
	{
		COrderItemData item = mOrderCtrl.addItem(menu);
		item.setNumber(1);
		item.setSize(CMenuData.menuSize2OrderSize(menu.getSizeDef()));
		item.setSeatId(getSeatId());
		item.setStatus(COrderItemData.ITEM_STATUS_NEW);
		item.reprice();
		mOrderCtrl.notifyItemsChanged(-1);
		return item;
	} // doCreateItem

	/**
	 * Folds new, unvoided items whose menu is a component of the master combo into the master,
	 * copying their valid choices and voiding the originals. Returns whether anything was folded.
	 */
	private boolean doCloseCombo(COrderItemData masterItem)
	{
		CMenuData masterMenu = masterItem.getMenu();
		if (masterMenu == null || !masterMenu.isMenuCombo())
			return false;

		// Find all combo item and put it into the master menu
		boolean changed = false;
		Iterator<CBaseData> items = mOrderData.getItems().iterator();
		while (items.hasNext())
		{
			COrderItemData item = (COrderItemData) items.next();
			if (item == masterItem || item.isVoided())
				continue;

			if (!item.isNew())
				continue;

			if (!masterMenu.isComboItem(item.getMenu().getId()))
				continue;

			CMenuData.CComboItem comboMenu = masterMenu.getComboItem(item.getMenu().getId());
			if (comboMenu == null)
				continue;

			CMenuData menu = (CMenuData) MercuryPOSApp.findDataById(MercuryPOSApp.appMenus, comboMenu.getMenuId());
			if (menu == null)
				continue;

			if (!masterItem.canAddComboItem(masterMenu, menu.getId(), menu.getGroupId()))
				continue;

			// Add the menu to combo item
			COrderComboItem combo = masterItem.addComboItem(menu);
			Iterator<CBaseData> choices = item.getValidChoices().iterator();
			while (choices.hasNext())
			{
				COrderItemChoice choice = (COrderItemChoice) choices.next();
				combo.addChoice(choice.getNumber(), choice.getChoice(), choice.getChoiceSet());
			}

			// void the item
			item.doVoid();
			changed = true;
		}

		// Remove all empty items of combo
		if (changed)
		{
			// Walks backwards so each removal leaves unvisited indices unchanged; every voided new
			// item other than the master is removed, not only the ones folded above.
			for (int i = mOrderData.getItems().size() - 1; i >= 0; --i)
			{
				COrderItemData item = (COrderItemData) mOrderData.getItems().get(i);
				if (item == masterItem)
					continue;
				if (!item.isVoided())
					continue;
				if (!item.isNew())
					continue;

				mOrderCtrl.removeItem(item);
			}
		}
		return changed;
	} // doCloseCombo

	/**
	 * Builds a new item step by step: size, then menu set or pizza, quantity, choices, market
	 * price, then combo folding and a final recalculation. Each step returns false when the user
	 * backs out and removes the item itself where needed, and a false result skips the rest.
	 */
	private void doNewItem(final CMenuData menu)
	{
		final COrderItemData item = doCreateItem(menu);
		boolean addIt = true;

		if (menu.isOpenFood())
		{
			if (mCustomChoiceDialog == null)
				mCustomChoiceDialog = new DialogCustomChoiceInput(this);
			// Open food completes in the dialog callback: cancelling removes the item, otherwise
			// the entered name and price become a custom choice.
			mCustomChoiceDialog.show("", 0, new DialogCustomChoiceInput.OnInputListener()
			{
				public void OnInput(boolean canceled, CChoiceData choice, double price)
				{
					if (canceled)
						mOrderCtrl.removeItem(item);
					else
					{
						item.addCustomChoice(1, price, choice, MercuryPOSApp.appCustomChoiceSet);
						doNotifyChanged(item);
					}
				}
			});
		}
		else
		{
			if (addIt && menu.isShowMenuSizeDialog())
			{
				// Modify the size of menu
				addIt = doModifySize(item);
			}

			// Add a menuset
			if (addIt)
			{
				if (menu.isMenuSet())
					addIt = doEditMenuSet(item);
				else if (menu.isPizza())
					addIt = doEditPizza(item, true);
			}

			// Modify the QTY of item
			if (addIt && menu.isInputCount())
				addIt = doModifyQTY(item);

			// Select required choice
			if (addIt && !menu.isMenuSet())
			{
				// Menu sets skip this step because their choices are made in the menu-set editor.
				if (menu.existRequiredChoice(mOrderData.getLocation()) || menu.existShowingChoice(mOrderData.getLocation()) || menu.existPromptChoice(this, mOrderData.getLocation()))
					addIt = doChoiceSelect(item);
			}

			// Modify the price of menu
			if (addIt)
			{
				if (menu.isMarketPrice())
					addIt = doModifyMenuPrice(item);
			}
			if (addIt)
			{
				// Find all combo item and put it into the master menu
				doCloseCombo(item);
				doNotifyChanged(item);
			}
		}
	} // doNewItem

	private void doNewComboItem(COrderItemData item, CMenuData menu)
	{
		item.addComboItem(menu);
		doNotifyChanged(item);
	} // doNewComboItem

	/**
	 * Without a selection, or for open food, a new item is added. A selected open combo takes the
	 * tapped menu as a component when it fits, otherwise a new item is made. A non-component tap
	 * on an empty combo only prompts for a component.
	 */
	private void doMenuClick(CMenuData menu)
	{
		COrderItemData item = mOrderCtrl.getSelectedItem();
		if (item == null || menu.isOpenFood())
		{
			doNewItem(menu);
			return;
		}

		CMenuData menuSelected = item.getMenu();
		if (!menuSelected.isMenuCombo() || item.isComboClosed())
		{
			doNewItem(menu);
			return;
		}

		// Find the combo type
		CMenuData.CComboItem comboItem = menuSelected.getComboItem(menu.getId());
		if (comboItem != null)
		{
			// Add a exist combo item set
			if (item.canAddComboItem(menuSelected, menu.getId(), menu.getGroupId()))
			{
				doNewComboItem(item, menu);
			}
			else
			{
				doNewItem(menu);
			}
		}
		else if (item.getComboItemCount() == 0)
		{
			// Not a combo item.
			DialogMessage.showMessage(this, String.format("Please select a [%s].", menuSelected.getName()));
		}
		else
		{
			doNewItem(menu);
		}
	} // doMenuClick

	/**
	 * Adds a tapped choice to the selected item, or to the last valid combo component when the
	 * item is a combo with components, after checking that the choice set is enabled for the
	 * order's location.
	 */
	private void doChoiceClick(CChoiceData choice)
	{
		COrderItemData item = mOrderCtrl.getSelectedItem();
		if (item == null)
			return;

		int setId = choice.SetIdofCoord;
		COrderComboItem combo = null;

		// get the menu value
		CMenuData menu = item.getMenu();
		if (menu.isMenuCombo() && item.getValidComboItems().size() > 0)
		{
			combo = item.getLastComboItem();
			menu = combo.getMenu();
		}

		// check choice parameters
		CMenuChoiceSet.CParam param = menu.ChoiceParams(setId, mOrderData.getLocation());
		if (param == null || !param.Enabled)
		{
			new DialogMessageModal().showMessage(this, String.format("[%s] is not a valid selection for [%s].", choice.getName(), menu.getName()));
			return;
		}
		// Single-choice sets allow one choice, so the first valid choice from the same set is
		// voided before the new one is added.
		if (!param.IsMultiple)
		{
			// void choice from selected item which have same code coord
			if (combo == null)
			{
				Iterator<CBaseData> iter = item.getValidChoices().iterator();
				while (iter.hasNext())
				{
					COrderItemChoice choiceOfItem = (COrderItemChoice) iter.next();
					if (choiceOfItem.getChoiceSet().getId() == setId)
					{
						item.voidChoice(choiceOfItem);
						break;
					}
				}
			}
			else
			{
				Iterator<CBaseData> iter = combo.getValidChoices().iterator();
				while (iter.hasNext())
				{
					COrderComboItemChoice choiceOfItem = (COrderComboItemChoice) iter.next();
					if (choiceOfItem.getChoiceSet().getId() == setId && !choiceOfItem.isVoided())
					{
						combo.voidChoice(choiceOfItem);
						break;
					}
				}
			}
		}

		// Add the choice
		CChoiceSetData setData = (CChoiceSetData) MercuryPOSApp.findDataById(MercuryPOSApp.appChoiceSets, setId);
		if (combo == null)
		{
			item.addChoice(1, choice, setData);
			// mixtureItem may merge the item into an existing one; the merged item is then the one
			// recalculated.
			COrderItemData newItem = mOrderCtrl.mixtureItem(item);
			if (newItem != null)
			{
				item = newItem;
			}
		}
		else
		{
			combo.addChoice(1, choice, setData);
			mOrderData.mixtureItem(item, combo);
		}

		doNotifyChanged(item);
	} // doChoiceClick

	/**
	 * Opens the full choice dialog for one choice set of the selected item after the same location
	 * check as doChoiceClick; with no selection nothing happens.
	 */
	private void doChoiceSetClick(CChoiceSetData data)
	{
		COrderItemData item = mOrderCtrl.getSelectedItem();
		if (item != null)
		{
			CMenuData menu = item.getMenu();
			CMenuChoiceSet.CParam param = menu.ChoiceParams(data.getId(), mOrderData.getLocation());
			if (param == null || !param.Enabled)
			{
				new DialogMessageModal().showMessage(this, String.format("[%s] is not a valid selection for [%s].", data.getName(), menu.getName()));
				return;
			}

			DialogChoice dialog = new DialogChoice(FrameSale.this);
			dialog.setParent(item, data.getId());
			if (dialog.show())
			{
				dialog.doCopyItemFromDialog();
				// Do an attempt to modify the item to the old combo item
				COrderItemData newitem = mOrderCtrl.mixtureItem(item);
				doNotifyChanged(newitem != null ? newitem : item);
			}
		}
	} // doChoiceSetClick

	/**
	 * When the setting requires it, any zero-amount item blocks the prepayment print with a
	 * message.
	 */
	private void printPrepayment(boolean silence)
	{
		if (MercuryPOSApp.appPOSSetting.isPrintPrePaymentNeedManagerIfPrice0() && mOrderData.existItemAmountIsZero(false))
			new DialogMessageModal().showMessage(this, "Item price is zero, can not print the prepayment.");
		else
			MercuryPOSApp.appPrintMgmt.printPrepayment(this, silence, mOrderData.getId());
	}

	/**
	 * A changed order must be saved first; declining the prompt or a failed save stops printing.
	 * The list offers a ticket (0) or a prepayment.
	 */
	private void print()
	{
		if (mOrderData.isChanged())
		{
			if (!new DialogMessageModal().askYesNo(this, "Order has been changed, Save this order?"))
				return;
			if (!MercuryPOSApp.saveOrder(this, mOrderData))
				return;
			MercuryPOSApp.checkZeroItem(mOrderData, this, true);
		}
		DialogListInput dialog = new DialogListInput(FrameSale.this, R.drawable.dinein_small, "Print");
		if (dialog.show(new String[] { "Print Ticket", "Print Prepayment" }))
		{
			if (dialog.getSelected() == 0)
				MercuryPOSApp.appPrintMgmt.printTicket(this, false, mOrderData.getId());
			else
				printPrepayment(false);
		}
	} // print

	/**
	 * Runs only for a changed order that saves successfully; otherwise it returns without
	 * printing.
	 */
	private void saveAndPrintCheck()
	{
		if (mOrderData.mChanged)
		{
			if (MercuryPOSApp.saveOrder(this, mOrderData))
			{
				MercuryPOSApp.checkZeroItem(mOrderData, this, true);
			}
			else
				return;
		}
		else
		{
			return;
		}

		// 0: ask, 1: print
		int ticket = 2;
		// Both default to 2, which neither asks nor prints, so orders with another location code
		// print nothing here.
		int prepayment = 2;
		switch (mOrderData.getLocation())
		{
			case 1:
				ticket = MercuryPOSApp.appPOSSetting.getPrintTicketDinein();
				prepayment = MercuryPOSApp.appPOSSetting.getPrintPrepaymentDinein();
				break;

			case 2:
				ticket = MercuryPOSApp.appPOSSetting.getPrintTicketBar();
				prepayment = MercuryPOSApp.appPOSSetting.getPrintPrepaymentBar();
				break;

			case 3:
				ticket = MercuryPOSApp.appPOSSetting.getPrintTicketTakeout();
				prepayment = MercuryPOSApp.appPOSSetting.getPrintPrepaymentTakeout();
				break;

			case 4:
				ticket = MercuryPOSApp.appPOSSetting.getPrintTicketDelivery();
				prepayment = MercuryPOSApp.appPOSSetting.getPrintPrepaymentDelivery();
				break;
		}

		boolean doIt = false;
		if (ticket == 1)
			doIt = true;
		if (ticket == 0)
			doIt = new DialogMessageModal().askYesNo(this, "Need to print a ticket now?");
		if (doIt)
			MercuryPOSApp.appPrintMgmt.printTicket(this, true, mOrderData.getId());

		// The ticket decision is reset here so the prepayment setting is judged on its own.
		doIt = prepayment == 1;
		if (prepayment == 0)
			doIt = new DialogMessageModal().askYesNo(this, "Need to print a prepayment now?");
		if (doIt)
			printPrepayment(true);
	} // saveAndPrintCheck

	/**
	 * Apply-to 1 discounts the order, 2 the selected item; any other result, such as cancelling,
	 * does nothing.
	 */
	private void doDiscount()
	{
		CDiscountCtrl discountCtrl = new CDiscountCtrl(FrameSale.this);
		switch (discountCtrl.selectDiscountApplyTo())
		{
			case 1:
				if (discountCtrl.selectOrderDiscount(mOrderData))
				{
					mOrderData.recalculate(false);
					mOrderCtrl.notifyOrderChanged();
				}
				break;

			case 2:
			{
				COrderItemData item = mOrderCtrl.getSelectedItem();
				if (item == null)
				{
					DialogMessage.showMessage(this, "Please select one item first.");
					return;
				}

				if (discountCtrl.selectOrderItemDiscount(mOrderData, item))
				{
					doNotifyChanged(item);
				}
				break;
			}
		}
	} // Discount

	/**
	 * Same flow as doDiscount, using the surcharge selections.
	 */
	private void doSurcharge()
	{
		CDiscountCtrl discountCtrl = new CDiscountCtrl(this);
		switch (discountCtrl.selectSurchargeApplyTo())
		{
			case 1:
				if (discountCtrl.selectOrderSurcharge(mOrderData))
				{
					mOrderData.recalculate(false);
					mOrderCtrl.notifyOrderChanged();
				}
				break;

			case 2:
			{
				COrderItemData item = mOrderCtrl.getSelectedItem();
				if (item == null)
				{
					DialogMessage.showMessage(this, "Please select one item first.");
					return;
				}

				if (discountCtrl.selectOrderItemSurcharge(mOrderData, item))
				{
					doNotifyChanged(item);
				}
				break;
			}
		}
	} // Surcharge

	private OrderCtrl.OnItemSelectedListener			DoOnItemSelected		= new OrderCtrl.OnItemSelectedListener()
																				{
																					public void OnSelected(OrderCtrl orderCtrl, View view, CBaseData data)
																					{
																					}
																				};

	/**
	 * Receives input from the custom choice dialog: pizza items route it to the pizza selector,
	 * others get a custom choice with quantity 1.
	 */
	private DialogCustomChoiceInput.OnInputListener		DoOnCustomChoiceInput	= new DialogCustomChoiceInput.OnInputListener()
																				{
																					public void OnInput(boolean canceled, CChoiceData choice, double price)
																					{
																						if (canceled)
																							return;
																						COrderItemData item = mOrderCtrl.getSelectedItem();
																						if (item.getMenu().isPizza())
																						{
																							mPizzaSelector.doCustomChoice(MercuryPOSApp.appCustomChoiceSet, choice, price);
																						}
																						else
																						{
																							item.addCustomChoice(1, price, choice, MercuryPOSApp.appCustomChoiceSet);
																							doNotifyChanged(item);
																						}
																					}
																				};

	private CPageButtonViewAdapter.OnButtonClickListener	DoOnFuncClickListener	= new CPageButtonViewAdapter.OnButtonClickListener()
																				{
																					public void OnClick(int buttonId)
																					{
																						doFunction(buttonId);
																					}
																				};

	/**
	 * Dispatches menu selector taps by data type; other types are ignored.
	 */
	private SKMenuGrid.OnMenuClickListener				DoOnMenuClick			= new SKMenuGrid.OnMenuClickListener()
																				{
																					public void OnClick(CBaseData data)
																					{
																						if (data instanceof CMenuData)
																							doMenuClick((CMenuData) data);
																						else if (data instanceof CChoiceData)
																							doChoiceClick((CChoiceData) data);
																						else if (data instanceof CChoiceSetData)
																							doChoiceSetClick((CChoiceSetData) data);
																					}
																				};

	/**
	 * Feeds DialogListInput in doModifySize with single-choice rows showing each size name in
	 * black; the row id is the menu size code.
	 */
	private class MenuSizeAdapter extends BaseAdapter
	{
		private Context				mContext;
		private CMenuData.SizeNameList	mItems;

		public MenuSizeAdapter(Context context, CMenuData.SizeNameList items)
		{
			mContext = context;
			mItems = items;
		}

		public int getCount()
		{
			return mItems.size();
		}

		public Object getItem(int position)
		{
			return mItems.get(position);
		}

		public long getItemId(int position)
		{
			return mItems.get(position).mSize;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			CheckedTextView v = (CheckedTextView) convertView;
			// Reuses the recycled row when available and otherwise inflates the platform
			// single-choice layout.
			if (v == null)
				v = (CheckedTextView) LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_single_choice, parent, false);
			v.setText(mItems.get(position).mName);
			v.setTextColor(Color.BLACK);
			return v;
		}
	} // class MenuSizeAdapter
} // FrameSale
