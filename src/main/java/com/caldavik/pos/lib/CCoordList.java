package com.caldavik.pos.lib;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

//==================================================================
//Coordinate list
//==================================================================
public class CCoordList {
	/**
	 * Both maxima start at 0 and only grow in add. MaxRow is an absolute row spanning all pages.
	 */
	private int mMaxCol = 0;
	private int mMaxRow = 0;
	private List<CCoordData> mItems = new ArrayList<CCoordData>();

	//Add a new coordinate into the list
	public void add(CCoordData data) {
		if (mMaxCol < data.Col) {
			mMaxCol = data.Col;
		}
		if (mMaxRow < data.AbsoluteRow()) {
			mMaxRow = data.AbsoluteRow();
		}
		mItems.add(data);
	}
	
	//clear all items in the list
	public void clear() {
		mItems.clear();
		mMaxCol = 0;
		mMaxRow = 0;
	}
	
	public int MaxCol() {
		return mMaxCol;
	}
	
	public int MaxRow() {
		return mMaxRow;
	}
	
	//Get the coordinate object with given menu ID from list
	public CCoordData coord(int menuId) {
		CCoordData data = null;
		Iterator<CCoordData> iter = mItems.iterator();
		while (iter.hasNext()) {
			CCoordData item = iter.next();
			// Every item needs non-null Data here. The first match is returned, or null if none.
			if (item.Data.mId == menuId) {
				data = item;
				break;
			}
		}
		return data;
	}
	
	//Get the coordinate object with given position from list
	public CCoordData coord(int row, int col) {
		CCoordData data = null;
		Iterator<CCoordData> iter = mItems.iterator();
		while (iter.hasNext()) {
			CCoordData item = iter.next();
			// row is the absolute row from CCoordData.AbsoluteRow, not the row within a page. The
			// first match wins.
			if (item.Col == col &&  item.AbsoluteRow() == row) {
				data = item;
				break;
			}
		}
		return data;
	}
}
