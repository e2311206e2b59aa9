/*
 * Provides a pizza builder view where the user picks one size, one or more crusts, and toppings
 * and menu choices per portion. Portion ids tie the parts together: 1 is the whole pizza, 2-3 are
 * halves, 4-6 thirds and 7-10 quarters. The outer tab and any nested tab pick the current
 * PortionData that new toppings and choices go into. show loads the state from an order item, then
 * blocks in a nested Looper loop until doOkClick or doCancelClick posts a message. After OK,
 * doCopyItemFromDialog writes the size, crusts and portions back into the item's pizza.
 */
package com.caldavik.pos.lib;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.Iterator;
import java.util.List;

public class SKPizza extends LinearLayout {
	/**
	 * Set by doOkClick or doCancelClick just before the message that ends the loop; show returns
	 * its negation.
	 */
	protected boolean mCanceled;
	/**
	 * Created by doLoop and null before the first show, so doOkClick and doCancelClick must only
	 * run while show is waiting.
	 */
	protected Handler mHandler = null;
    /**
     * Receives true only when a size is set and at least one crust is picked; see checkValid.
     */
    protected OnButtonEnableChangeListener	mOnOkEnableChange;
	
	private Context mContext;

	private GridView mSizeGrid;
    private GridView mCrustGrid;
	private GridView mToppingGrid;
    private RelativeLayout mFramePizza;
	private SKPizzaChoice mFrameChoice;
	private TabHost mTabPortions = null;
	
	private PizzaSingleAdapter mSizeAdapter;
	private PizzaMultiAdapter mCrustAdapter;
	private PizzaToppingAdapter mToppingAdapter;
	
	/**
	 * The order item being edited; it is read from and written to only when it is a
	 * COrderItemData.
	 */
	private CBaseOrder	mParent;

	/**
	 * The topping column count is the display width divided by this value, halved and rounded up;
	 * each column then gets CELL_WIDTH.
	 */
	private final static int CELL_WIDTH_HALF = 80;
	/**
	 * Width per grid column, used to size the horizontal containers of the size, crust and topping
	 * grids.
	 */
	private final static int CELL_WIDTH 	 = 155;
	
	//portions
	private TabHost	mTabHalf = null;
	/**
	 * Like mTabHalf, these nested tab hosts stay null until their outer tab's content is first
	 * built, so every reader null-checks them.
	 */
	private TabHost	mTabThird = null;
	private TabHost	mTabQuarter = null;
	
	/**
	 * 0 means only the whole-pizza portion is saved; 2, 3 or 4 is the outer tab index plus one and
	 * selects halves, thirds or quarters for doCopyOrderItemFromDialog.
	 */
	private int mMultiCount = 0;
	
	/**
	 * Lists one portion's entries as quantity and name; %2d pads the quantity, so quantity 2 of a
	 * choice named Olives shows " 2 x Olives".
	 */
	private class PortionAdapter extends SKListAdapter{
		public PortionAdapter(SKListView parent) {
			super(parent, R.layout.cell_of_list_simple);
		}

		@Override
		protected void doShowContent(int position, View root, ViewGroup parent) {
			TextView textView = (TextView) root.findViewById(R.id.TextView1);
			CChoiceDataEx data = (CChoiceDataEx) mItems.get(position);
			textView.setText(String.format("%2d x %s", data.getQty(), data.getName()));
			textView.getLayoutParams().height = MercuryPOSApp.appMenuHeight;
			MercuryPOSApp.resetTextFontSize(textView);
		}
	}

	/**
	 * Holds one portion's toppings and choices; mItems is their union in insertion order and is
	 * the list the bound PortionAdapter shows, so every add and remove touches both lists.
	 */
	private class PortionData{
		public PortionAdapter	mAdapter = null;
		
		public CPizzaSizeData	mPortion;
		public List<CBaseData>	mChoices;
		public List<CBaseData>	mToppings;
		public List<CBaseData>	mItems;
		
		public PortionData(CPizzaSizeData portion){
			mAdapter = null;
			mPortion = null;
			mChoices = new ArrayList<CBaseData>();
			mToppings = new ArrayList<CBaseData>();
			mItems = new ArrayList<CBaseData>();
			
			mPortion = portion;
		}
		
		/**
		 * Finds an entry by choice id and set id with a linear scan, returning null when there is
		 * none; toppings are stored and looked up with set id 0.
		 */
		private CChoiceDataEx exits(List<CBaseData> list, int choiceId, int setId){
			CChoiceDataEx ret = null;
			for(Iterator<CBaseData> iter = list.iterator(); iter.hasNext();){
				CChoiceDataEx data = (CChoiceDataEx) iter.next();
				if ((data.getCId() == choiceId) && (data.getSetId() == setId)){
					ret = data;
					break;
				}
			}
			return ret;
		}
		
		/**
		 * A null choice or set counts as id 0. A second add with the same pair is ignored, price
		 * included, so quantities change only through the quantity picker.
		 */
		public void addChoice(CChoiceData choice, CChoiceSetData set, double price){
			int choiceId = (choice == null)?0 : choice.getId();
			int setId = (set == null)? 0 : set.getId();

			if (exits(mChoices, choiceId, setId) == null){
				CChoiceDataEx choiceEx = new CChoiceDataEx(choice, set);
				choiceEx.setQty(1);
				choiceEx.setPrice(price);
				
				mChoices.add(choiceEx);
				mItems.add(choiceEx);
				this.notifyDataChanged();
			}
		}
		
		/**
		 * Repeated taps on the same topping are ignored rather than raising its quantity.
		 */
		public void addTopping(CChoiceData topping){
			int id = (topping == null)? 0 : topping.getId();
			
			if (exits(mToppings, id, 0) == null){
				CChoiceDataEx choiceEx = new CChoiceDataEx(topping);
				choiceEx.setQty(1);
				mToppings.add(choiceEx);
				mItems.add(choiceEx);
				
				this.notifyDataChanged();
			}
		}
		
		/**
		 * Set id 0 marks a topping, the same key addTopping looks up with, though a choice stored
		 * without a set also has set id 0. The adapter is not notified here, so callers must do it.
		 */
		public void remove(CChoiceDataEx data){
			if (data != null) {
				if (data.getSetId() == 0 && mToppings.contains(data))
					mToppings.remove(data);
				else
					mChoices.remove(data);
				
				mItems.remove(data);
			}
		}
		
		/**
		 * Does nothing until a tab's list is bound; until then the lists just hold the data.
		 */
		public void notifyDataChanged(){
			if (mAdapter != null)
				mAdapter.notifyDataSetChanged();
		}
		
		/**
		 * Hands the live mItems list to the adapter, so entries added before the tab was first
		 * shown appear once it is built.
		 */
		public void setAdapter(PortionAdapter adapter){
			mAdapter = adapter;
			
			if (mAdapter != null)
				mAdapter.setItems(mItems);
		}
	}
	
	/**
	 * One PortionData per entry of appPizzaPortions, looked up by portion id.
	 */
	private class PortionsData{
		public List<PortionData> mPortions;
		
		public PortionsData(){
			mPortions = new ArrayList<PortionData>();

			for(int i=0; i< MercuryPOSApp.appPizzaPortions.size(); i++){
				CPizzaSizeData sizeData = (CPizzaSizeData) MercuryPOSApp.appPizzaPortions.get(i);
				PortionData data = new PortionData(sizeData);
				// This runs while the outer view's fields are initialized and assigns
				// mEntirePortion. That field is declared above mPizzaPortions so that its null
				// initializer runs first and does not overwrite this assignment.
				if (sizeData.mId == 1)
					mEntirePortion = data;
				
				mPortions.add(data);
			}
		}
		
		/**
		 * Routes the entry to the portion with the same id; entries for an id with no configured
		 * portion are dropped.
		 */
		public void addChoice(CPizzaSizeData portion, CChoiceData choice, CChoiceSetData set, double price){
			PortionData data = this.findPortion(portion.getId());
			if (data != null)
				data.addChoice(choice, set, price);
		}
		
		public void addTopping(CPizzaSizeData portion, CChoiceData topping){
			PortionData data = this.findPortion(portion.getId());
			if (data != null)
				data.addTopping(topping);
		}
		
		/**
		 * Returns null for an id with no configured portion, for example 0 from an unknown tab
		 * index; callers then drop the entry.
		 */
		public PortionData findPortion(int id){
			PortionData ret = null;
			for(Iterator<PortionData> iter = mPortions.iterator(); iter.hasNext();){
				PortionData data = iter.next();
				if (data.mPortion.getId() == id){
					ret = data;
					break;
				}
			}
			return ret;
		}
		
		/**
		 * Empties every portion but keeps the PortionData objects, so adapters already bound to
		 * them stay bound.
		 */
		public void clear(){
			for(Iterator<PortionData> iter = mPortions.iterator(); iter.hasNext();){
				PortionData data = iter.next();
				data.mToppings.clear();
				data.mChoices.clear();
				data.mItems.clear();
				data.notifyDataChanged();
			}
		}
		
		public void notifyDataChanged(){
			for(Iterator<PortionData> iter = mPortions.iterator(); iter.hasNext();){
				iter.next().notifyDataChanged();
			}
		}
	}

	private PortionData mEntirePortion = null;
	private PortionData	mCurrentPortion = null;
	private CPizzaSizeData	mPizzaSize = null;
	/**
	 * Built during field initialization, so appPizzaPortions must already be loaded when this view
	 * is constructed.
	 */
	private PortionsData	mPizzaPortions = new PortionsData();
	private List<CChoiceData> mPizzaCrusts = new ArrayList<CChoiceData>();
	
	/**
	 * The size grid uses PizzaSingleAdapter, which only reports selections, so only the select
	 * branch does anything.
	 */
	private ButtonCustomAdapter.OnItemClickListener onSizeClick = new ButtonCustomAdapter.OnItemClickListener() {
		@Override
		public void OnClick(CBaseData data, boolean select){
			if (select) {
				mPizzaSize = (CPizzaSizeData) data;
				checkValid();
			}
		}
	};
	
	/**
	 * Keeps mPizzaCrusts in step with the crust grid's toggles; removal matches by equals, the
	 * same test PizzaMultiAdapter uses.
	 */
	private ButtonCustomAdapter.OnItemClickListener onCurstClick = new ButtonCustomAdapter.OnItemClickListener() {
		@Override
		public void OnClick(CBaseData data, boolean select){
			if (select)
				mPizzaCrusts.add((CChoiceData) data);
			else
				mPizzaCrusts.remove(data);
			
			checkValid();
		}
	};

	/**
	 * The select flag is ignored: each tap adds the topping once to the current portion, and
	 * nothing is added while no portion is current.
	 */
	private ButtonCustomAdapter.OnItemClickListener onToppingClick = new ButtonCustomAdapter.OnItemClickListener() {
		@Override
		public void OnClick(CBaseData data, boolean select){
			if (mCurrentPortion != null)
				mCurrentPortion.addTopping((CChoiceData)data);
			
			checkValid();
		}
	};

	// Lets the user change the quantity of a portion entry; zero removes it.
	private SKListAdapter.OnItemSelectedListener onPortionToppingClick = new SKListAdapter.OnItemSelectedListener() {
		@Override
		public void OnSelected(View view, CBaseData data){
			if (mCurrentPortion != null){
				CChoiceDataEx choice = (CChoiceDataEx) data;
				int oldQty = choice.getQty();
				// The picker starts at the current quantity and allows 0 to 9; when show returns
				// false, nothing changes.
				DialogNumberPicker dialog = new DialogNumberPicker(mContext, R.drawable.dinein_small, "Number", 0, 9);
				if (dialog.show(oldQty)){
					int newQty = dialog.getValue();
					if (newQty != oldQty){
						if (newQty == 0)
							mCurrentPortion.remove(choice);
						else
							choice.setQty(newQty);
						
						// Needed because remove does not notify the adapter, and a new quantity
						// changes the displayed text.
						mCurrentPortion.notifyDataChanged();
						checkValid();
					}
				}
			}
		}
	};

	/**
	 * The layout must be inflated before setFrameSize and component creation look up views; the
	 * pizza frame starts visible.
	 */
	public SKPizza(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		
		LayoutInflater.from(getContext()).inflate(R.layout.dialog_pizza, this);
		
		setFrameSize();
		craetePizzaComponents();
		showPizza();
	}

	private void showPizza(){
		mFramePizza.setVisibility(View.VISIBLE);
		mFrameChoice.setVisibility(View.GONE);
	}

	private void showChoice(){
		mFramePizza.setVisibility(View.GONE);
		mFrameChoice.setVisibility(View.VISIBLE);
	}

	private void setFrameSize(){
		RelativeLayout frame;
		frame = (RelativeLayout) findViewById(R.id.hsvSalePizzaSize);
		// Heights are given in dip and converted to pixels: the size and crust strips get one menu
		// row plus 35 dip, the portions area 200 dip.
		frame.getLayoutParams().height = MercuryPOSApp.dip2px(mContext, MercuryPOSApp.appMenuHeight + 35);
		frame = (RelativeLayout) findViewById(R.id.hsvSalePizzaCrust);
		frame.getLayoutParams().height = MercuryPOSApp.dip2px(mContext, MercuryPOSApp.appMenuHeight + 35);
		frame = (RelativeLayout) findViewById(R.id.hsvSalePizzaPortions);
		frame.getLayoutParams().height = MercuryPOSApp.dip2px(mContext, 200);
	}
	

	protected void setOkEnable(boolean enable){
		if (mOnOkEnableChange != null)
			mOnOkEnableChange.OnButtonEnableChange(enable);
	}
	
	/**
	 * Shows selection as a checkbox image on the left of each button; a null item leaves an
	 * invisible, disabled cell.
	 */
	protected abstract class PizzaAdapter extends ButtonCustomAdapter{
		protected Drawable mImageOn;
		protected Drawable mImageOff;		
		
	    public PizzaAdapter(Context context, int textColorSelect, int textColorUnselect, ButtonCustomAdapter.OnItemClickListener onClick) {
	    	super(context, textColorSelect, textColorUnselect, onClick);

			Resources resource = context.getResources();
			mImageOn = resource.getDrawable(android.R.drawable.checkbox_on_background);
			mImageOff = resource.getDrawable(android.R.drawable.checkbox_off_background);
	    }

		protected void doSetButton(int position, View parent, TextView view){
			parent.getLayoutParams().height = MercuryPOSApp.appMenuHeight;
			
			CBaseData item = mItems.get(position);
			if (item == null){
				parent.setVisibility(View.INVISIBLE);
				parent.setEnabled(false);
			}
			else{
				parent.setVisibility(View.VISIBLE);
				parent.setEnabled(true);
				view.setTextColor(Color.BLACK);
				view.setText(item.getName());
				view.setPadding(2, 2, 2, 2);
				view.setTag(item);
				doDrawSelect(view, item);
			}
		}

		protected abstract void doDrawSelect(TextView view, CBaseData item);
	}

	/**
	 * Single selection is held by reference in mSelectedData; mSelectedView is the view last drawn
	 * for it, so the next click can clear its tick.
	 */
	protected class PizzaSingleAdapter extends PizzaAdapter{
		protected GridView  mGridView;
		
		protected TextView 	mSelectedView = null;
		protected CBaseData mSelectedData = null;
		
	    public PizzaSingleAdapter(Context context, int textColorSelect, int textColorUnselect, ButtonCustomAdapter.OnItemClickListener onClick) {
	    	super(context, textColorSelect, textColorUnselect, onClick);
	    }

		protected void doClick(TextView button, CBaseData item){
			// Tapping the selected item again does nothing, so the listener never receives a
			// deselect.
			if (mSelectedData != item){
				if (mSelectedView != null)
					mSelectedView.setCompoundDrawablesWithIntrinsicBounds(mImageOff, null, null, null);
				
				mSelectedData = item;
				mSelectedView = button;
				mSelectedView.setCompoundDrawablesWithIntrinsicBounds(mImageOn, null, null, null);
	
				this.notifyDataSetChanged();
				
				if (onItemClick != null)
					onItemClick.OnClick(item, true);
			}
		}
		
		@Override
		protected void doDrawSelect(TextView view, CBaseData item) {
			// Compares by reference, so a selection restored from an order item shows ticked only
			// if it is the same instance as in the grid's list. Because views are recycled,
			// mSelectedView is refreshed whenever the selected item is drawn.
			if (mSelectedData == item){
				view.setCompoundDrawablesWithIntrinsicBounds(mImageOn, null, null, null);
				mSelectedView = view;
			}
			else
				view.setCompoundDrawablesWithIntrinsicBounds(mImageOff, null, null, null);
		}
	}
	
	/**
	 * Multi selection is matched by equals through indexOf; each click toggles the item and
	 * reports its new state.
	 */
	protected class PizzaMultiAdapter extends PizzaAdapter{
		protected List<CBaseData>	mSelected = new ArrayList<CBaseData>();
		
	    public PizzaMultiAdapter(Context context, int textColorSelect, int textColorUnselect, ButtonCustomAdapter.OnItemClickListener onClick) {
	    	super(context, textColorSelect, textColorUnselect, onClick);
	    }

		@Override
		protected void doClick(TextView view, CBaseData item) {
			boolean isSelected = mSelected.indexOf(item) >= 0;
			
			if (isSelected){
				view.setCompoundDrawablesWithIntrinsicBounds(mImageOff, null, null, null);
				mSelected.remove(item);
			}
			else{
				view.setCompoundDrawablesWithIntrinsicBounds(mImageOn, null, null, null);
				mSelected.add(item);
			}
			
			if (onItemClick != null)
				onItemClick.OnClick(item, !isSelected);
		}

		protected void doDrawSelect(TextView view, CBaseData item) {
			if (mSelected.indexOf(item) >= 0)
				view.setCompoundDrawablesWithIntrinsicBounds(mImageOn, null, null, null);
			else
				view.setCompoundDrawablesWithIntrinsicBounds(mImageOff, null, null, null);
		}
	}

	protected class PizzaToppingAdapter extends ButtonCustomAdapter{
	    public PizzaToppingAdapter(Context context, int textColorSelect, int textColorUnselect, ButtonCustomAdapter.OnItemClickListener onClick) {
	    	super(context, textColorSelect, textColorUnselect, onClick);
	    }

		/**
		 * Uses the base drawing, then forces the row height to one menu row.
		 */
		protected void doSetButton(int position, View parent, TextView view){
			super.doSetButton(position, parent, view);
			parent.getLayoutParams().height = MercuryPOSApp.appMenuHeight;
		}
	}
	
    public interface OnButtonEnableChangeListener extends EventListener {
    	public void OnButtonEnableChange(boolean enabled);
    }    
        
    // Runs a nested message loop until OK or Cancel posts a message that breaks out of it.
    private boolean doLoop(){
    	// The no-argument Handler binds to the calling thread's Looper, so show must run on a
    	// thread that has one; Looper.loop keeps dispatching that thread's events while show
    	// blocks.
    	mHandler = new Handler() {
    		public void handleMessage(Message msg) {
    			// Throwing is the way out of Looper.loop here: the exception unwinds out of loop
    			// and is swallowed below, and any RuntimeException raised while the loop runs ends
    			// it the same way.
    			throw new RuntimeException();
    		}
    	};

    	try{
    		Looper.loop();
    	}catch(RuntimeException e2){}
		
    	// True for OK, false for Cancel.
    	return !mCanceled;
    }
	
	/**
	 * Resets size, crusts, split count and portion data, but not mCurrentPortion, the tab ticks or
	 * mParent; show and the load step set those next.
	 */
	private void clear(){
		mPizzaSize = null;
		mMultiCount = 0;
		mPizzaCrusts.clear();
		mPizzaPortions.clear();
		
		mSizeAdapter.mSelectedData = null;
		mCrustAdapter.mSelected.clear();
		
		mSizeAdapter.notifyDataSetChanged();
		mCrustAdapter.notifyDataSetChanged();
	}
	
	public void selectChoice(){
		showChoice();
	}

	public void selectPizza(){
		showPizza();
	}

	/**
	 * Order matters: clear first, then load from the parent, then force the whole-pizza portion as
	 * current, because loading may have moved it to a split portion. Blocks until OK or Cancel.
	 */
	public boolean show(CBaseOrder parent){
		clear();
		
		mParent = parent;
		mFrameChoice.show(((COrderItemData)mParent).getMenu());
		
		doCopyItemFromParent();
		
		mCurrentPortion = mPizzaPortions.findPortion(1);
		// If the outer tab was left elsewhere, this fires onPortionsTabChanged, which also selects
		// portion 1; mMultiCount keeps the split loaded from the order.
		mTabPortions.setCurrentTab(0);
		
		this.checkValid();
		
		return doLoop();
	}
	
	/**
	 * Call after show returns true to write the dialog's state into the edited item's pizza.
	 */
	public void doCopyItemFromDialog(){
		if (mParent != null && mParent instanceof COrderItemData)
			this.doCopyOrderItemFromDialog((COrderItemData) mParent);
	}

	public void doOkClick(){
		mCanceled = false;
		Message msg = mHandler.obtainMessage();
		mHandler.sendMessage(msg);
	}

	public void doCancelClick(){
		mCanceled = true;
		
		Message msg = mHandler.obtainMessage();
		mHandler.sendMessage(msg);
	}

	public void setOkEnabelChangeListener(OnButtonEnableChangeListener listener){
		mOnOkEnableChange = listener;		
	}

	/**
	 * Adds a priced choice to the current portion; menu must be a CChoiceSetData and choice a
	 * CChoiceData, or the casts throw.
	 */
	public void doCustomChoice(CBaseData menu, CBaseData choice, double price){
		if (mCurrentPortion != null){
			mCurrentPortion.addChoice((CChoiceData) choice, (CChoiceSetData) menu, price);
		}
	}
	
    private SKPizzaChoice.OnChoiceSelectedListener onChoiceSelectedListener = new SKPizzaChoice.OnChoiceSelectedListener(){
    	@Override
    	public void OnChoiceSelected(CBaseData menu, CBaseData choice){
    		doOnChoiceSelected(menu, choice);
    	}
    };

	private void checkValid(){
		setOkEnable(mPizzaSize != null && mPizzaCrusts.size() > 0);
	}
	
	private TabHost.OnTabChangeListener onPortionsTabChanged = new TabHost.OnTabChangeListener() {
		@Override
		public void onTabChanged(String s){
			int index = mTabPortions.getCurrentTab();
			doPortionTabChanged(index);
		}
	};

	/**
	 * Builds the four outer tabs, whose content factories take split counts 1 to 4. Each tab
	 * indicator is cast to a RelativeLayout whose child 1 is taken as the title. Tabs after Entire
	 * get an unticked checkbox that later marks the chosen split. Any exception is only logged,
	 * leaving the tabs partly built.
	 */
	private void craetePortions(){
		try{
			mTabPortions = (TabHost) findViewById(R.id.tabSalePizzaPortions);
			mTabPortions.setup();
	
			mTabPortions.addTab(mTabPortions.newTabSpec("Entire").setContent(new TabPortions(mContext, 1)).setIndicator(" Entire"));
			mTabPortions.addTab(mTabPortions.newTabSpec("Half").setContent(new TabPortions(mContext, 2)).setIndicator(" Half"));
			mTabPortions.addTab(mTabPortions.newTabSpec("Third").setContent(new TabPortions(mContext, 3)).setIndicator(" Third"));
			mTabPortions.addTab(mTabPortions.newTabSpec("Quarter").setContent(new TabPortions(mContext, 4)).setIndicator(" Quarter"));

			TabWidget mWidget = mTabPortions.getTabWidget();  
			mWidget.getLayoutParams().height = MercuryPOSApp.appMenuHeight - 20;
			for (int i=0; i< mWidget.getChildCount(); i++){
				RelativeLayout view = (RelativeLayout) mWidget.getChildAt(i);
				view.getLayoutParams().height = MercuryPOSApp.appMenuHeight - 20;
				
				View tv = view.getChildAt(1);
				if (tv != null && tv instanceof TextView){
					TextView textView = (TextView)tv;
					MercuryPOSApp.resetTextFontSize(textView);
					textView.getLayoutParams().height = ViewGroup.LayoutParams.FILL_PARENT;
					textView.setGravity(android.view.Gravity.CENTER_VERTICAL);
					if (i > 0)
						textView.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.checkbox_off_background, 0, 0, 0);
				}
			}

			// The listener is attached after the tabs are added, so building them does not run
			// doPortionTabChanged.
			mTabPortions.setOnTabChangedListener(onPortionsTabChanged);
			mTabPortions.setCurrentTab(0);
		}catch(Exception e){
			CLogMgmt.writeError(255, this.getClass().getSimpleName(), new Exception(e.getMessage()));
		}
	}

	private void craetePizzaComponents(){
		mFramePizza = (RelativeLayout) findViewById(R.id.hsvSalePizzaFrame);
		mFrameChoice = (SKPizzaChoice) findViewById(R.id.hsvSaleChoiceFrame);
		mFrameChoice.setOnChoiceSelected(onChoiceSelectedListener);
		
	    mSizeGrid = (GridView) findViewById(R.id.grdSalePizzaSize);
        mSizeAdapter = new PizzaSingleAdapter(mContext, R.drawable.choice_17, R.drawable.choice_19, onSizeClick);
        mSizeGrid.setAdapter(mSizeAdapter);

        mCrustGrid = (GridView) findViewById(R.id.grdSalePizzaCrust);
        mCrustAdapter = new PizzaMultiAdapter(mContext, R.drawable.choice_17, R.drawable.choice_19, onCurstClick);
        mCrustGrid.setAdapter(mCrustAdapter);
        
        mToppingGrid = (GridView) findViewById(R.id.grdSalePizzaTopping);
	    mToppingAdapter = new PizzaToppingAdapter(mContext, R.drawable.choice_17, R.drawable.choice_19, onToppingClick);
	    mToppingGrid.setAdapter(mToppingAdapter);

		craetePortions();
	}

	/**
	 * Index 0 (Entire) is skipped because it has no checkbox.
	 */
	private void clearPortionTab(){
		TabWidget mWidget = mTabPortions.getTabWidget();  
		for(int i=1; i< mWidget.getChildCount(); i++){
			setPortionTab(i, false);
		}
	}
	
	private void setPortionTab(int index, boolean check){
		TabWidget mWidget = mTabPortions.getTabWidget();  
		RelativeLayout view = (RelativeLayout) mWidget.getChildAt(index);

		View tv = view.getChildAt(1);
		if (tv != null && tv instanceof TextView)
			((TextView)tv).setCompoundDrawablesWithIntrinsicBounds(check ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background, 0, 0, 0);
	}
	
	/**
	 * Maps the outer tab index plus the nested tab index to a portion id: Half 2-3, Third 4-6,
	 * Quarter 7-10. For example, Third with its second nested tab gives 4 + 1 = 5. A nested host
	 * that is not yet built counts as tab 0.
	 */
	private void doPortionTabChanged(int index){
		try {
			int portId = 0;

			switch(index){
			case 0:
				portId = 1;
				break;
			case 1:
				portId = 2 + (mTabHalf == null? 0 : mTabHalf.getCurrentTab());
				break;
			case 2:
				portId = 4 + (mTabThird == null? 0 : mTabThird.getCurrentTab());
				break;
			case 3:
				portId = 7 + (mTabQuarter == null? 0 : mTabQuarter.getCurrentTab());
				break;
			default:
				break;
			}
			// Only one split is ticked at a time; choosing Entire leaves the ticked split and
			// mMultiCount as they were, so whole-pizza edits keep the split.
			if (index > 0){
				TabWidget mWidget = mTabPortions.getTabWidget();  
				for(int i=1; i< mWidget.getChildCount(); i++){
					this.setPortionTab(i, i == index);
				}
			}

			// An unmatched id (0 for an unknown index) leaves mCurrentPortion null, and toppings
			// and choices are then ignored.
			mCurrentPortion = mPizzaPortions.findPortion(portId);
			// Half, Third and Quarter give 2, 3 and 4.
			if (index > 0)
				mMultiCount = index + 1;
			
		}catch(Exception e){
			CLogMgmt.writeError(255, this.getClass().getSimpleName(), new Exception(e.getMessage()));
			DialogMessage.showError(mContext, e.getMessage());
		}
	}
	
	private void doOnChoiceSelected(CBaseData menu, CBaseData choice){
		if (mCurrentPortion != null){
			// Choices from the choice frame are added at price 0, unlike doCustomChoice.
			mCurrentPortion.addChoice((CChoiceData) choice, (CChoiceSetData) menu, 0);
		}
	}

	/**
	 * Rebuilds the pizza from scratch: size, crusts, the whole portion, then only the portions of
	 * the ticked split. Each portion gets the price pizza.getMenuPrice returns after the size is
	 * set, and the item's price is set manually to that value. Does nothing when the item has no
	 * pizza.
	 */
	private void doCopyOrderItemFromDialog(COrderItemData parent){
		if (parent != null) {
			if (parent.getPizza() != null){
				COrderItemPizza pizza = parent.getPizza();
				
				pizza.clear();
				pizza.setSize(mPizzaSize);
				pizza.addCrusts(mPizzaCrusts);
				
				double fullPrice = pizza.getMenuPrice(parent.getMenu().getId());
				
				if (mEntirePortion != null)
					pizza.addPortion(fullPrice, mEntirePortion.mPortion, mEntirePortion.mToppings, mEntirePortion.mChoices);

				parent.manualPrice(fullPrice);				

				// Entries in splits other than the ticked one are not written: mMultiCount 2
				// writes ids 2-3, 3 writes 4-6, and 4 reaches the default branch and writes 7-10.
				if (mMultiCount > 1){
					int n1;
					int n2;
					
					switch(mMultiCount){
					case 2:
						n1 = 2;
						n2 = 3;
						break;
					case 3:
						n1 = 4;
						n2 = 6;
						break;
					default:
						n1 = 7;
						n2 = 10;
						break;
					}
					for (int i=n1; i<=n2; i++){
						PortionData pd = mPizzaPortions.findPortion(i);
						if (pd != null)
							pizza.addPortion(fullPrice, pd.mPortion, pd.mToppings, pd.mChoices);
					}
				}
			}
		}
	}
	
	/**
	 * Adapter lists are set to null first, so a non-pizza menu leaves all three grids without
	 * items.
	 */
	private void doCopyItemFromOrderItem(COrderItemData parent){
		this.clearPortionTab();
		
		mSizeAdapter.mItems = null;
		mCrustAdapter.mItems = null;
		mToppingAdapter.mItems = null;
		mPizzaPortions.clear();
		
		if (parent != null){
			CMenuData menu = parent.getMenu();
			if (menu.isPizza()){
				mSizeAdapter.mItems = menu.getPizzaData().getSizes();
		        mSizeGrid.setNumColumns(mSizeAdapter.getCount());
		        LinearLayout layout = (LinearLayout) findViewById(R.id.llSalePizzaSize);
		        // The grid becomes one row with one column per size, and the container gets 155
		        // per column; for example, 3 sizes give 465.
		        layout.getLayoutParams().width = CELL_WIDTH  * mSizeAdapter.getCount();
		        
		        mCrustAdapter.mItems = (List<CBaseData>)(List<?>)menu.getPizzaData().getCrusts();
		        mCrustGrid.setNumColumns(mCrustAdapter.getCount());
		        layout = (LinearLayout) findViewById(R.id.llSalePizzaCrust);
		        layout.getLayoutParams().width = CELL_WIDTH * mCrustAdapter.getCount();
		        
		        // A display width of 1280 gives 16, which halves to 8 columns and a 1240-wide
		        // container; a width of 1200 gives 15, which rounds up to 8 as well.
		        int count = MercuryPOSApp.appDisplayInfo.getWidth() / CELL_WIDTH_HALF;
		        if (count % 2 == 0)
		        	count = count / 2;
		        else
		        	count = count / 2 + 1;
		        mToppingAdapter.mItems = MercuryPOSApp.appPizzaToppings;
		        mToppingGrid.setNumColumns(count);
		        layout = (LinearLayout) findViewById(R.id.llSalePizzaTopping);
		        layout.getLayoutParams().width = CELL_WIDTH * count;
		        		        
				COrderItemPizza pizza = parent.getPizza();
				if (pizza != null){
					mPizzaSize = pizza.getSize();
					// The selection is drawn by reference; see PizzaSingleAdapter.doDrawSelect.
					mSizeAdapter.mSelectedData = (CBaseData) mPizzaSize;
					
					for(Iterator<CBaseOrder> crustIter = pizza.getCrusts().iterator(); crustIter.hasNext();){
						COrderItemPizza.COrderPizzaCrust crust = (COrderItemPizza.COrderPizzaCrust) crustIter.next();
						// Voided crusts are skipped; the others go into both the working list and
						// the grid's tick state, so the two stay consistent.
						if (crust.isVoided() == false){
							CChoiceData data = crust.getCrust();
							mPizzaCrusts.add(data);
							mCrustAdapter.mSelected.add(data);
						}
					}
					
					if (pizza.getPortions().size() > 0){
						// Records the first split portion (id above 1) with at least one live
						// topping or choice; its id decides which split tab is ticked.
						COrderItemPizza.COrderPizzaPortion open = null;
						for(Iterator<CBaseOrder> portionIter = pizza.getPortions().iterator(); portionIter.hasNext();){
							COrderItemPizza.COrderPizzaPortion item = (COrderItemPizza.COrderPizzaPortion) portionIter.next();
							if (item.isVoided() == false){
								for(Iterator<CBaseOrder> toppingIter = item.getToppings().iterator(); toppingIter.hasNext();){
									COrderItemPizza.COrderPizzaPortionTopping topping = (COrderItemPizza.COrderPizzaPortionTopping) toppingIter.next();
									if (topping != null && !topping.isVoid()){
										mPizzaPortions.addTopping(item.getSize(), topping.getChoice());
										if (open == null && item.getSize().getId() > 1)
											open = item;
									}
								}
								for(Iterator<CBaseOrder> choiceIter = item.getChoices().iterator(); choiceIter.hasNext();){
									COrderItemPizza.COrderPizzaPortionChoice choice = (COrderItemPizza.COrderPizzaPortionChoice) choiceIter.next();
									if (choice != null && !choice.isVoid()){
										mPizzaPortions.addChoice(item.getSize(), choice.getChoice(), choice.getChoiceSet(), choice.getPrice());
										if (open == null && item.getSize().getId() > 1)
											open = item;
									}
								}
							}
						}						
						if (open != null){
							int index = 0;
							int portId = open.getSize().getId();
							// Maps the id back to the outer tab index: 2-3 Half, 4-6 Third, 7-10
							// Quarter; for example, id 6 gives 2. Any other id leaves 0.
							if (portId >= 2 && portId <= 3)
								index = 1;
							else if(portId >= 4 && portId <= 6)
								index = 2;
							else if(portId >= 7 && portId <= 10)
								index = 3;
							
							// Sets mMultiCount and the tick; show then makes portion 1 current
							// again.
							this.doPortionTabChanged(index);
						}
					}
					mSizeAdapter.notifyDataSetChanged();
					mCrustAdapter.notifyDataSetChanged();
					mPizzaPortions.notifyDataChanged();
				}
			}
		}
	}

	private void doCopyItemFromParent(){
		if (mParent != null && mParent instanceof COrderItemData)
			doCopyItemFromOrderItem((COrderItemData) mParent);
	}

	/**
	 * Content for one nested tab. Its portion id is the split base (2, 4 or 7) plus the nested
	 * index; for example, thirds index 2 gives id 6. The list is bound to that PortionData when
	 * the tab is first shown.
	 */
	private class TabPortion implements TabHost.TabContentFactory{
		private Context	mContext;
		private int mIndex;
		private int mPortions;
		
		public TabPortion(Context context, int portions, int index){
			mContext = context;
			mIndex = index;
			mPortions = portions;
		}
		
		private void bindAdapter(View root){
			SKListView listView = (SKListView)root.findViewById(R.id.ListView1);
			PortionAdapter adapter = new PortionAdapter(listView);
			adapter.setOnItemSelectedListener(onPortionToppingClick);
			listView.setAdapter(adapter);

			int portId = 0;

			switch(mPortions){
			case 2:
				portId = 2 + mIndex;
				break;
			case 3:
				portId = 4 + mIndex;
				break;
			case 4:
				portId = 7 + mIndex;
				break;
			default:
				break;
			}
			
			PortionData data = mPizzaPortions.findPortion(portId);
			if (data != null)
				data.setAdapter(adapter);
		}
		
		@Override
		public View createTabContent(String tag) {
			View ret = View.inflate(mContext, R.layout.dialog_pizza_list, null);
			try{
				bindAdapter(ret);
			}catch(Exception e){
				// A failure is only logged, and the unbound list is still returned.
				CLogMgmt.writeError(255, this.getClass().getSimpleName(), new Exception(e.getMessage()));			
			}
			return ret;
		}
	}

	/**
	 * Content for an outer tab: Entire gets a plain list bound to portion 1 with its label hidden,
	 * and each split tab gets a nested tab host with 2, 3 or 4 sub-tabs.
	 */
	private class TabPortions implements TabHost.TabContentFactory{
		private Context	mContext;
		private int mPortions;
		
		public TabPortions(Context context, int portions){
			mContext = context;
			mPortions = portions;
		}
		
		@Override
		public View createTabContent(String tag) {
			View ret;
			if (mPortions == 1){
				ret = View.inflate(mContext, R.layout.dialog_pizza_list, null);
				TextView lable = (TextView)ret.findViewById(R.id.TextView1);
				lable.setVisibility(View.GONE);
				
				SKListView listView = (SKListView)ret.findViewById(R.id.ListView1);
				PortionAdapter adapter = new PortionAdapter(listView);
				adapter.setOnItemSelectedListener(onPortionToppingClick);
				listView.setAdapter(adapter);
				PortionData data = mPizzaPortions.findPortion(1);
				if (data != null)
					data.setAdapter(adapter);
			}
			else{
				ret = View.inflate(mContext, R.layout.dialog_pizza_portions, null);
				createPortion(ret, mPortions, tag);
			}
			return ret;
		}
		
		/**
		 * Tags double as labels, such as "2nd Half". The nested host is stored in mTabHalf,
		 * mTabThird or mTabQuarter for doPortionTabChanged, and it gets the shared listener.
		 */
		private void createPortion(View root, int portions, String name){
			TabHost mTab = (TabHost)root.findViewById(R.id.tabhost);
			mTab.setup();
			
			mTab.addTab(mTab.newTabSpec("1st " + name).setContent(new TabPortion(mContext, portions, 0)).setIndicator("1st " + name));			
			mTab.addTab(mTab.newTabSpec("2nd " + name).setContent(new TabPortion(mContext, portions, 1)).setIndicator("2nd " + name));			
			if (portions > 2)
				mTab.addTab(mTab.newTabSpec("3rd " + name).setContent(new TabPortion(mContext, portions, 2)).setIndicator("3rd " + name));
			if (portions > 3)				
				mTab.addTab(mTab.newTabSpec("4th " + name).setContent(new TabPortion(mContext, portions, 3)).setIndicator("4th " + name));

			TabWidget mWidget = mTab.getTabWidget();  
			mWidget.getLayoutParams().height = MercuryPOSApp.appMenuHeight - 20;
			for (int i=0; i< mWidget.getChildCount(); i++){
				View v = mWidget.getChildAt(i);
				v.getLayoutParams().height = MercuryPOSApp.appMenuHeight - 20;
			}

			switch(portions){
			case 2:
				mTabHalf = mTab;
				break;
			case 3:
				mTabThird = mTab;
				break;
			case 4:
				mTabQuarter = mTab;
				break;
			default:
				break;
			}
			
			mTab.setOnTabChangedListener(onPortionsTabChanged);
			mTab.setCurrentTab(0);
		}
	}
}
