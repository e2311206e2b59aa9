/*
 * Pairs a choice with the choice set it was picked from, plus the quantity and price of that pick;
 * the id and name come from the choice, and are 0 and an empty string when there is none.
 */
package com.caldavik.pos.lib;

public class CChoiceDataEx extends CBaseData {
	private int mQty;
	private double mPrice;
	
	private CChoiceData mChoice;
	private CChoiceSetData mChoiceSet;
	
	/**
	 * Leaves mQty at 0 and the choice set null, unlike the two-argument constructor, which sets
	 * the quantity to 1.
	 */
	public CChoiceDataEx(CChoiceData choice) {
		mChoice = choice;
	}
	
	public CChoiceDataEx(CChoiceData choice, CChoiceSetData choiceSet) {
		mQty = 1;
		mPrice = 0.0;
		mChoice = choice;
		mChoiceSet = choiceSet;
	}
	
	@Override
	public int getId() {
	    return mChoice == null ? 0 : mChoice.mId;
    }
	
	@Override
    public String getName() {
        return mChoice == null ? "" : mChoice.getName();
    }
    
    public CChoiceData getChoice() {
		return mChoice;
	}
	
	public void setChoice(CChoiceData value) {
		mChoice = value;
	}
    
	public CChoiceSetData getChoiceSet() {
		return mChoiceSet;
	}
	
	public void setChoiceSet(CChoiceSetData value) {
		mChoiceSet = value;
	}
	
	/**
	 * Gives the same value as getId; this one calls the choice's getId instead of reading mId
	 * directly.
	 */
	public int getCId() {
		return mChoice == null ? 0 : mChoice.getId();
	}
	
	public int getSetId() {
		return mChoiceSet == null ? 0 : mChoiceSet.getId();
	}
	
	public double getPrice() {
		return mPrice;
	}
	
	public void setPrice(double value) {
	    mPrice = value;
	}
	
	public int getQty() {
		return mQty;
	}
	
	public void setQty(int value) {
		mQty = value;
	}
}
