/*
 * Loads the table groups and, on request, the tables shown in one group. loadFromDB fills a
 * caller's list with groups below a fixed id bound. refreshTables rebuilds this group's tables
 * through CTableData.loadFromDB and refreshOrders, so one refresh runs a query per table plus one
 * per order.
 */
package com.caldavik.pos.lib;

import java.util.ArrayList;
import java.util.List;

public class CTableGroupData extends CBaseData {
	private int mLocation;
	private int mPicture;

	private List<CBaseData> mTables;

	/*
	 * @getters
	 */
	public int getLocation() {
		return mLocation;
	}

	public List<CBaseData> getTables() {
		return mTables;
	}

	public int getPicture() { return mPicture; }

	public CTableGroupData() {
		mLocation = 0;
		mPicture = 0;

		mTables = new ArrayList<CBaseData>();
	}


	/**
	 * Clears the list, then adds groups with GroupId under 999997 in id order, with Caption as the
	 * name and Grouptype as the location; returns false after logging any error.
	 */
	public static boolean loadFromDB(SKDBCtrl dbCtrl, List<CBaseData> list) {
		boolean ret = false;
		list.clear();

		try {
			SKRecordset datas = dbCtrl.openQuest("select * from posTableGroup where GroupId < 999997 order by GroupId");
			try {
			while (datas.next()) {
				CTableGroupData data = new CTableGroupData();
				data.mId = datas.getInt("GroupId");
				data.mName = datas.getString("Caption");
				data.mLocation = datas.getInt("Grouptype");
				data.mPicture = datas.getInt("PictureID");

				list.add(data);
			}

			} finally {
				datas.close();
			}
			ret = true;
		} catch (Exception e) {
			CLogMgmt.writeError(2, "CTableGroupData", new Exception(e.getMessage()));
		}

		return ret;
	}

	public boolean refreshTables(SKDBCtrl dbCtrl) {
		boolean succ = false;
		mTables.clear();

		try {
			// Regular tables always appear; temporary ones appear only while they have an order
			// with Status 0 and OrderKind 0.
			String sql = String.format("select * from posTable a where GroupId = %d and (IsTemp = 0 or (IsTemp = 1 and exists(select * from posOrder where TableId = a.TableId and Status = 0 and OrderKind = 0)))", mId);

			SKRecordset datas = dbCtrl.openQuest(sql);
			try {
			while (datas.next()) {
				CTableData table = CTableData.loadFromDB(datas);
				table.refreshOrders(dbCtrl);
				mTables.add(table);
			}
			} finally {
				datas.close();
			}
			succ = true;
		} catch (Exception e) {
			CLogMgmt.writeError(2, getClass().getSimpleName(), new Exception(e.getMessage()));
		}

		return succ;
	}
}
