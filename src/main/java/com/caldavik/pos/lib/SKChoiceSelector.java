/*
 * Shows a row of choice-set buttons above an SKChoiceGrid of the choices in the selected set.
 * setChoiceSets loads the nav row and selects the first set. Choosing a set looks up its full data
 * by id in the application's list of choice sets, keeps it in mChoiceSet and hands it to the grid.
 * A click in the grid is reported to the listener together with the current set. All inflation and
 * wiring happen in the constructor.
 */
package com.caldavik.pos.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

public class SKChoiceSelector extends LinearLayout {
	public interface OnChoiceClickListener extends EventListener {
		public void OnClick(CChoiceSetData choiceSet, CChoiceData choice);
	};
	
	private Context mParent;
	private SKChoiceGrid mChoiceGrid;
	private HorizontalScrollView mViewChoiceSet;
	private GridView mGridChoiceSet;
	private LinearLayout mLayoutChoiceSetNav;
	private GridView mGridChoiceSetNav;
	private ButtonCustomAdapter mChoiceSetNavAdapter;
	private CChoiceSetData mChoiceSet = null;
	protected OnChoiceClickListener mClickListener = null;
	
	public SKChoiceSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mParent = context;
		LayoutInflater.from(getContext()).inflate(R.layout.choice_selector, this);
		
		mChoiceGrid = (SKChoiceGrid) findViewById(R.id.grdSaleMenu);
		mChoiceGrid.setOnChoiceClickListener(DoOnChoiceClick);
		mViewChoiceSet = (HorizontalScrollView) findViewById(R.id.hscSaleCate);
		// The category scroll view and its grid are hidden; this view only uses the nav row and
		// the choice grid.
		mViewChoiceSet.setVisibility(View.GONE);
		mGridChoiceSet = (GridView) findViewById(R.id.grdSaleCate);
		mGridChoiceSet.setVisibility(View.GONE);

		mChoiceSetNavAdapter  = new ButtonCustomAdapter(mParent, R.drawable.choice_17, R.drawable.choice_00, DoOnChoiceSetClick);
		// Starts the nav adapter with an empty list before any sets are supplied.
		mChoiceSetNavAdapter.mItems = new ArrayList<CBaseData>();
		mGridChoiceSetNav = (GridView) findViewById(R.id.grdSaleCateNav);
		mGridChoiceSetNav.setAdapter(mChoiceSetNavAdapter);
		mLayoutChoiceSetNav = (LinearLayout) findViewById(R.id.llSaleCateNav);
	}
	
	public void setChoiceSets(List<CBaseData> choiceSets) {
		// Cleared first, so the set from a previous list is not reported with a choice before a
		// new set is chosen.
		mChoiceSet = null;
		// The caller's list is kept by reference rather than copied.
		mChoiceSetNavAdapter.mItems = choiceSets;
		int nCols = choiceSets.size();
		// Each nav button gets 120 of width; 5 sets give 600, which is applied to both the nav
		// layout and the nav grid.
		int newWidth = nCols*(120);
		mGridChoiceSetNav.setNumColumns(nCols);
		mLayoutChoiceSetNav.getLayoutParams().width = newWidth;
		mGridChoiceSetNav.getLayoutParams().width = newWidth;
		mChoiceSetNavAdapter.notifyDataSetChanged();
		// Passes the first set to the nav adapter's click handling with no button view; an empty
		// list clears the grid instead.
		if (choiceSets.size() > 0)
			mChoiceSetNavAdapter.doClick(null, choiceSets.get(0));
		else
			mChoiceGrid.clear();
	}
	
	public void setOnChoiceClickListener(OnChoiceClickListener listener) {
		mClickListener = listener;
	}
	
	private ButtonCustomAdapter.OnItemClickListener DoOnChoiceSetClick = new ButtonCustomAdapter.OnItemClickListener() {
		@Override
		public void OnClick(CBaseData item, boolean selected) {
			// Nav items must be CMenuChoiceSet entries. Only the set id is taken from them, and
			// the full set comes from the global lookup; a null result makes the grid clear
			// itself.
			CMenuChoiceSet cs = (CMenuChoiceSet)item;
			mChoiceSet = (CChoiceSetData)MercuryPOSApp.findDataById(MercuryPOSApp.appChoiceSets, cs.getSetId());
			mChoiceGrid.setChoiceSet(mChoiceSet);
			mChoiceGrid.setVisibility(View.VISIBLE);
		}
	};
	
	private SKChoiceGrid.OnChoiceClickListener DoOnChoiceClick = new SKChoiceGrid.OnChoiceClickListener() {
		@Override
		public void OnClick(CBaseData data) {
			// mChoiceSet can be null when no set has been chosen yet.
			if (mClickListener != null)
				mClickListener.OnClick(mChoiceSet, (CChoiceData)data);
		}
	};
}
