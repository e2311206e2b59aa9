package com.caldavik.pos.lib;

import java.util.List;

/**
 * A menu group read from posMenuGroup. Its id is the number menus carry in posMenu.GroupId and
 * discounts name in posDiscountMatchGroup.
 */
public class CMenuGroupData extends CBaseData {

	/**
	 * Every group is loaded. The list is cleared first, so if the read fails partway it keeps the
	 * rows read so far and false is returned.
	 */
	public static boolean loadFromDB(SKDBCtrl dbCtrl, List<CBaseData> list) {
		boolean ret = false;
		list.clear();

		SKRecordset datas = null;
		try {
			datas = dbCtrl.openQuest("select * from posMenuGroup order by GroupId");
			while (datas.next()) {
				CMenuGroupData data = new CMenuGroupData();
				data.mId = datas.getInt("GroupId");
				data.mName = datas.getString("Caption");
				data.mNameRId = datas.getInt("NameRId");

				list.add(data);
			}

			datas.close();
			ret = true;
		} catch (Exception e) {
			SKRecordset.closeQuietly(datas);
			CLogMgmt.writeError(2, "CMenuGroupData", new Exception(e.getMessage()));
		}

		return ret;
	}
}
