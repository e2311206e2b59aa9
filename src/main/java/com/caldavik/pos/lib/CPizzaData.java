/*
 * Holds, for one pizza menu item, the crusts and sizes offered with it. Each loader reads
 * availability rows for the parent's id and looks up every referenced id in an application-wide
 * list. It keeps only the entries it finds, and the getters expose the filled lists.
 */
package com.caldavik.pos.lib;

import java.util.ArrayList;
import java.util.List;

public class CPizzaData {
	private CMenuData mParent;
	private List<CBaseData> mCrusts = null;
	private List<CBaseData> mSizes = null;

	public CPizzaData(CMenuData parent) {
		mParent = parent;
		// The lists are created only when the parent is a pizza. Otherwise they stay null, so the
		// loaders and getters are meant for pizza parents only.
		if (mParent.isPizza()) {
			mCrusts = new ArrayList<CBaseData>();
			mSizes = new ArrayList<CBaseData>();
		}
	}

	public boolean loadCrustFromDB(SKDBCtrl dbCtrl) {
		boolean ret = false;
		// Clearing first makes a reload replace the list rather than append to it. Ids missing
		// from the global choice list are skipped without notice.
		mCrusts.clear();
		try {
			SKRecordset datas = dbCtrl.openQuest(
					"select * from POSPIZZACrustAvailable where State = 0 and MenuId = " + mParent.mId);
			try {
			while (datas.next()) {
				int crustId = datas.getInt("CrustId");
				CChoiceData data = (CChoiceData) MercuryPOSApp.findDataById(MercuryPOSApp.appChoices, crustId);
				if (data != null) {
					mCrusts.add(data);
				}
			}
			} finally {
				datas.close();
			}
			// Returns true even when no row matched. It returns false only when the query or a
			// read failed, after logging the error.
			return true;
		} catch (Exception e) {
			CLogMgmt.writeError(2, getClass().getSimpleName(), new Exception(e.getMessage()));
		}
		return ret;
	}

	public boolean loadSizeFromDB(SKDBCtrl dbCtrl) {
		boolean ret = false;
		mSizes.clear();
		try {
			SKRecordset datas = dbCtrl.openQuest(
					"select * from POSPIZZASizeAvailable where State = 0 and MenuId = " + mParent.mId);
			try {
			while (datas.next()) {
				int sizeId = datas.getInt("SizeId");
				CPizzaSizeData data = (CPizzaSizeData) MercuryPOSApp.findDataById(MercuryPOSApp.appPizzaSizes, sizeId);
				if (data != null) {
					mSizes.add(data);
				}
			}
			} finally {
				datas.close();
			}
			return true;
		} catch (Exception e) {
			CLogMgmt.writeError(2, getClass().getSimpleName(), new Exception(e.getMessage()));
		}
		return ret;
	}

	/**
	 * Linear search by id over the loaded sizes. Returns null when the size is not available for
	 * this menu or the sizes have not been loaded.
	 */
	public CPizzaSizeData getPizzaSizeData(int sizeId) {
		for (CBaseData tmp : mSizes) {
			CPizzaSizeData data = (CPizzaSizeData) tmp;
			if (data.getId() == sizeId)
				return data;
		}
		return null;
	}

	public List<CBaseData> getCrusts() {
		return mCrusts;
	}

	public List<CBaseData> getSizes() {
		return mSizes;
	}
}
