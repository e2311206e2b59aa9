/*
 * Resolves display names for POS records by querying MercuryPOSApp.appDataDB: choices, menu sizes,
 * employees, an order's location and an order's table. Each static method starts from a default
 * result, and on an exception it logs through CLogMgmt.writeError and returns that default.
 * getTalbeNameOfOrder falls back to getOrderLocationName when an order has no real table.
 */
package com.caldavik.pos.lib;

public class CDBFunctions {

	/**
	 * Returns the choice name, or "Choice --> ExtraChoice" when extraChoiceID is non-zero; a
	 * missing row gives "N/A" for its part, and an exception leaves the whole result "N/A".
	 */
	public static String getChoiceName(int choiceID, int extraChoiceID, int langId) {
		String ret = "N/A";
		try {
			// Non-empty localized ResText for langId wins; the left join keeps the choice when no
			// translation row exists, so posChoice.Name is used instead.
			SKRecordset datas = MercuryPOSApp.appDataDB.openQuest(String.format("select case ifnull(b.ResText, '') when '' then a.Name else b.ResText end as CName from posChoice a left join posCustomLanguage b on (a.NameRId = b.ResId and b.LangId = %d) where CId = %d", langId, choiceID));
			String choiceName;
			if (datas.next()) {
				choiceName = datas.getString("CName");
			} else {
				choiceName = "N/A";
			}
			datas.close();
			datas = null;

			// Zero means no extra choice, so only the first name is returned.
			if (extraChoiceID == 0) {
				ret = choiceName;
			} else {
				datas = MercuryPOSApp.appDataDB.openQuest(String.format("select case ifnull(b.ResText, '') when '' then a.Name else b.ResText end as CName from posChoice a left join posCustomLanguage b on (a.NameRId = b.ResId and b.LangId = %d) where CId = %d", langId, extraChoiceID));
				String extraChoiceName;
				if (datas.next()) {
					extraChoiceName = datas.getString("CName");
				} else {
					extraChoiceName = "N/A";
				}
				datas.close();
				datas = null;
				ret = String.format("%s --> %s", choiceName, extraChoiceName);
			}
		} catch (Exception e) {
			CLogMgmt.writeError(2, "getChoiceName", e);
		}
		
		return ret;
	}

	/**
	 * Returns "" if no size label matches or on error.
	 */
	public static String getSizeName(int menuID, int sizeID, int langId) {
		String ret = "";
		try {
			// Maps ordinal sizes 1..4 to the stored SizeId values 1, 2, 4 and 8, and any other
			// input to 0; for example, sizeID 3 is queried as SizeId 4.
			switch (sizeID) {
			case 1:
				sizeID = 1;
				break;
			case 2:
				sizeID = 2;
				break;
			case 3:
				sizeID = 4;
				break;
			case 4:
				sizeID = 8;
				break;
			default:
				sizeID = 0;
				break;
			}

			// An unmapped size gets only the menu-and-language query, with no fallbacks.
			if (sizeID == 0) {
				SKRecordset datas = MercuryPOSApp.appDataDB.openQuest(String.format("select ifnull(SizeName, '') as Name from posMenuSizeName where MenuId = %d and SizeId = %d and LangId = %d and SizeName <> ''", menuID, sizeID, langId));
				if (datas.next()) {
					ret = datas.getString("Name");
				}
				datas.close();
				datas = null;
			} else {
				// The lookup tries three queries in turn: menu and language, then the menu in any
				// language, then the shared MenuId 0 entry for the language.
				SKRecordset datas = MercuryPOSApp.appDataDB.openQuest(String.format("select ifnull(SizeName, '') as Name from posMenuSizeName where MenuId = %d and SizeId = %d and LangId = %d and SizeName <> ''", menuID, sizeID, langId));
				if (datas.next()) {
					ret = datas.getString("Name");
				} else {
					datas.close();
					datas = null;

					// This query ignores LangId, so if several languages match, the row the
					// database returns first is used.
					datas = MercuryPOSApp.appDataDB.openQuest(String.format("select ifnull(SizeName, '') as Name from posMenuSizeName where MenuId = %d and SizeId = %d and SizeName <> ''", menuID, sizeID));
					if (datas.next()) {
						ret = datas.getString("Name");
					} else {
						datas.close();
						datas = null;

						datas = MercuryPOSApp.appDataDB.openQuest(String.format("select ifnull(SizeName, '') as Name from posMenuSizeName where MenuId = 0 and SizeId = %d and LangId = %d and SizeName <> ''", sizeID, langId));
						if (datas.next()) {
							ret = datas.getString("Name");
						}
					}
				}
				// Closes whichever recordset was opened last, because each earlier one was closed
				// before it was replaced.
				datas.close();
				datas = null;
			}
		} catch (Exception e) {
			CLogMgmt.writeError(2, "getSizeName", e);
		}
		
		return ret;
	}

	
	/**
	 * Returns "First Last", the one non-empty part, or the id as text when both parts are empty;
	 * returns "" when no employee row exists.
	 */
	public static String getEmployeeName(int empId) {
		String ret = "";
		try {
			SKRecordset datas = MercuryPOSApp.appDataDB.openQuest("select FirstName, LastName from posEmployee where EmpId = " + empId);
			if (datas.next()) {
				String firstName = datas.getString("FirstName");
				String lastName = datas.getString("LastName");
				if (firstName.length() > 0 && lastName.length() > 0)
					ret = String.format("%s %s", firstName, lastName);
				else if (firstName.length() > 0)
					ret = firstName;
				else if (lastName.length() > 0)
					ret = lastName;
				else
					ret = String.valueOf(empId);
			}
			datas.close();
			datas = null;
		} catch (Exception e) {
			CLogMgmt.writeError(2, "getEmployeeName", e);
		}
		return ret;
	}

	/**
	 * Returns "N/A" when the order or location text is missing, or on error.
	 */
	public static String getOrderLocationName(int orderId, int langId) {
		String ret = "N/A";
		try {
			SKRecordset datas = MercuryPOSApp.appDataDB.openQuest("select Mask, TableGroupId from posOrder where OrderId = " + orderId);
			if (datas.next()) {
				int mask = datas.getInt("Mask");
				int tableGroupId = datas.getInt("TableGroupId");

				// Only TableGroupId 3 with Mask bit 4 gets a fixed label: Mask 12 sets bits 4 and
				// 8 and gives "DineIn", and Mask 4 gives "QSR"; Mask 8 alone goes to the location
				// lookup.
				if (tableGroupId == 3 && (mask & 4) > 0) {
					if ((mask & 8) > 0) {
						ret = "DineIn";
					} else {
						ret = "QSR";
					}
				} else {
					datas.close();
					datas = null;

					// The first recordset is closed here, so the shared close below closes this
					// one.
					datas = MercuryPOSApp.appDataDB.openQuest(String.format("select ifnull(b.ResText, 'N/A') as Name from posLocation a left join posResourceItem b on a.ResId = b.ResId and b.LangId = %d where a.Id = %d", langId, tableGroupId));
					if (datas.next()) {
						ret = datas.getString("Name");
					}
				}
			}
			datas.close();
			datas = null;
		} catch (Exception e) {
			CLogMgmt.writeError(2, "getOrderLocationName", e);
		}
		return ret;
	}

	/**
	 * Returns the table name, or its id as text when the name is empty or the table row is
	 * missing.
	 */
	public static String getTalbeNameOfOrder(int orderId, int langId) {
		String ret = "";

		try {
			int tableId = 0;

			// A missing order or a NULL TableId leaves tableId at 0, which routes to the location
			// name.
			SKRecordset datas = MercuryPOSApp.appDataDB.openQuest("Select ifnull(TableId, 0) as TableId from posOrder where OrderId = " + orderId);
			if (datas.next()) {
				tableId = datas.getInt("TableId");
			}
			datas.close();
			datas = null;

			// A table ID of 0 or less, or CTableData.FLOAT_TABLE, is not looked up in posTable. The
			// order's location name is used instead.
			if (tableId <= 0 || tableId == CTableData.FLOAT_TABLE) {
				ret = getOrderLocationName(orderId, langId);
			} else {
				datas = MercuryPOSApp.appDataDB.openQuest("select TableName from posTable where TableId = " + tableId);
				if (datas.next()) {
					String tableName = datas.getString("TableName");
					if (tableName.length() > 0)
						ret = tableName;
					else
						ret = String.valueOf(tableId);					
				} else
					ret = String.valueOf(tableId);
				datas.close();
				datas = null;
			}
		} catch (Exception e) {
			CLogMgmt.writeError(2, "getTalbeNameOfOrder", e);
		}

		return ret;
	}
}
