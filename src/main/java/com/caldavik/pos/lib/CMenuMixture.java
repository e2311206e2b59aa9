/*
 * Finds which combined menu an ordered menu with its chosen options fits, using the definitions in
 * posMenuCombinedDetails. loadData builds one CMixtureItem per distinct MenuId, and each item then
 * loads its own rows: the Style 0 row gives its base menu and each other row gives an (ItemId,
 * SetId) choice. doMixtureItem turns an order line's valid choices into CMixtureChoice pairs.
 * doMixtureChoices then returns the parent id of the first item whose base menu and choices match,
 * or 0. loadData must run first, or the list stays empty and every lookup gives 0.
 */
package com.caldavik.pos.lib;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CMenuMixture
{
	/**
	 * Filled by loadData in query order; when several items could match, the first one in this
	 * order wins.
	 */
	private List<CMixtureItem> mItems = new ArrayList<CMixtureItem>();
	
	/**
	 * A (choice id, choice set id) pair; matching compares both fields directly rather than using
	 * equals.
	 */
	public class CMixtureChoice
	{
		private int 		mCId;
		private int 		mSetId;
		
		public CMixtureChoice(int cId, int setId){
			mCId 	= cId;
			mSetId	= setId;
		}
	}
	
	public class CMixtureItem
	{
		private int 			mParentId;
		private int 			mMenuId;
		private List<CMixtureChoice> 		mChoices = new ArrayList<CMixtureChoice>();
		
		public CMixtureItem(int parentId){
			mParentId = parentId;
		}
		
		/**
		 * Clears and reloads the choices for mParentId. If several Style 0 rows exist, the last
		 * one read sets mMenuId; if there are none, mMenuId stays at its default 0. On exception
		 * it logs and returns false.
		 */
		private boolean loadData(SKDBCtrl dbCtrl){
			boolean ret = false;
			mChoices.clear();
			
			try {
				SKRecordset datas = dbCtrl.openQuest(String.format("select * from posMenuCombinedDetails where MenuId = %d", mParentId));
				try {
				while (datas.next()){
					int style 		= datas.getInt("Style");
					
					// style 0 is the base menu, others are choices
					if (style == 0){
						mMenuId = datas.getInt("ItemId");
					}
					else{
						mChoices.add(new CMixtureChoice(datas.getInt("ItemId"), datas.getInt("SetId")));
					}
				}	
				} finally {
					datas.close();
				}
				
				ret = true;
			} catch (Exception e) {
				CLogMgmt.writeError(2, getClass().getSimpleName(), new Exception(e.getMessage()));
			}
			return ret;
		}
		
		/**
		 * Needs the same base menu and the same number of choices, then checks that each given
		 * pair has an identical pair in mChoices. When both lists are empty, ret is reset to false
		 * and the loop never runs, so an item with no choices never matches. Repeats are not
		 * counted: stored {(5,1),(6,1)} and given {(5,1),(5,1)} both have size 2, and every given
		 * pair finds (5,1), so the result is true.
		 */
		public boolean canMixture(int menuId, List<CMixtureChoice> choices){
			boolean ret = false;
			ret = (mMenuId == menuId) && (choices.size() == mChoices.size());
			
			if (ret){
				ret = false;
				for (Iterator<CMixtureChoice> iterItem = choices.iterator(); iterItem.hasNext();){
					CMixtureChoice choiceItem = iterItem.next();
					
					// The inner scan stops at the first equal pair, so ret only records whether
					// some match was found.
					for (Iterator<CMixtureChoice> iterChoice = mChoices.iterator(); iterChoice.hasNext();){
						CMixtureChoice choice = iterChoice.next();
						if (choice.mCId == choiceItem.mCId && choice.mSetId == choiceItem.mSetId){
							ret = true;
						}
						else{
							ret = false;
						}
						
						if (ret){
							break;
						}
					}
					
					// A single given choice with no match ends the check with false.
					if (!ret){
						return ret;
					}
				}
			}
			
			return ret;
		}	
	}
	
	public boolean loadData(SKDBCtrl dbCtrl){
		mItems.clear();
		boolean ret = false;
		
		try {
			SKRecordset datas = dbCtrl.openQuest("select MenuId from posMenuCombinedDetails group by MenuId");
			try {
			while (datas.next()){
				int menuId 		= datas.getInt("MenuId");
				CMixtureItem item = new CMixtureItem(menuId);
				// The item's own load result is not checked; the item is added whether or not its
				// details loaded.
				item.loadData(dbCtrl);
				mItems.add(item);
			}	
			} finally {
				datas.close();
			}
			
			ret = true;
		} catch (Exception e) {
			CLogMgmt.writeError(2, getClass().getSimpleName(), new Exception(e.getMessage()));
		}
		return ret;
	}
	
	/**
	 * Linear scan over mItems; 0 is returned when no item matches, so callers can read 0 as no
	 * combined menu.
	 */
	private int doMixtureChoices(int menuId, List<CMixtureChoice> choices){
		int ret = 0;
		
		CMixtureItem menuMix = null;
		for (Iterator<CMixtureItem> iter = mItems.iterator(); iter.hasNext();){
			CMixtureItem choice = iter.next();
			if (choice.canMixture(menuId, choices)){
				menuMix = choice;
				break;
			}
		}
		
		if (menuMix != null){
			ret = menuMix.mParentId;
		}
		return ret;
	}
	
	/**
	 * Uses only the combo item's non-voided choices, since getValidChoices skips voided ones, and
	 * matches them against the combo item's menu id.
	 */
	public int doMixtureItem(COrderComboItem item){
		List<CMixtureChoice> choices = new ArrayList<CMixtureChoice>();
		for (Iterator<CBaseData> iter = item.getValidChoices().iterator(); iter.hasNext();){
			COrderComboItemChoice choice = (COrderComboItemChoice)iter.next();
			
			choices.add(new CMixtureChoice(choice.getChoice().getId(), choice.getChoiceSet().getId()));
		}
		
		return doMixtureChoices(item.getMenu().getId(), choices);
	}
	
	/**
	 * Same conversion for an order line; each valid choice is cast to COrderItemChoice, so the
	 * list must hold only that type.
	 */
	public int doMixtureItem(COrderItemData item){
		List<CMixtureChoice> choices = new ArrayList<CMixtureChoice>();
		for (Iterator<CBaseData> iter = item.getValidChoices().iterator(); iter.hasNext();){
			COrderItemChoice choice = (COrderItemChoice)iter.next();
			
			choices.add(new CMixtureChoice(choice.getChoice().getId(), choice.getChoiceSet().getId()));
		}
		
		return doMixtureChoices(item.getMenu().getId(), choices);
	}
}
