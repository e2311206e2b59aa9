/*
 * Stand-in for SQL Server (posdb): the scalar functions dbo.GetTalbeNameOfOrder, dbo.GetEmployeeName,
 * dbo.FUNC_CHOICENAME and dbo.FUNC_SIZENAMEEX that the client's printouts call, bound as H2 aliases in
 * schema dbo by schema.sql. Part of the test stand-ins in stubs/, not of the client.
 */
package stub.posdb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public final class DboFunctions {
	private static final int FLOAT_TABLE = 99999999;

	private DboFunctions() {
	}

	/**
	 * The table name of an order (its id as text when the name is blank or the table is gone); for
	 * orders without a real table the name of their location in language langId: "DineIn" or "QSR"
	 * for quick-service takeout orders (Mask 4, with 8 for dine-in), else the posResourceItem text of
	 * the posLocation, or "N/A".
	 */
	public static String getTalbeNameOfOrder(Connection db, Integer orderId, Integer langId) throws SQLException {
		if (orderId == null)
			return null;
		int tableId = 0;
		int mask = 0;
		int location = 0;
		try (PreparedStatement stat = DbHelper.prepare(db,
				"select TableId, Mask, TableGroupId from posOrder where OrderId = ?", orderId);
				ResultSet rs = stat.executeQuery()) {
			if (!rs.next())
				return "N/A";
			tableId = rs.getInt(1);
			mask = rs.getInt(2);
			location = rs.getInt(3);
		}
		if (tableId > 0 && tableId != FLOAT_TABLE) {
			String name = DbHelper.queryString(db, "select TableName from posTable where TableId = ?", tableId);
			return name == null || name.trim().length() == 0 ? String.valueOf(tableId) : name;
		}
		if (location == 3 && (mask & 4) != 0)
			return (mask & 8) != 0 ? "DineIn" : "QSR";
		String name = DbHelper.queryString(db, "select b.ResText from posLocation a inner join posResourceItem b "
				+ "on a.ResId = b.ResId and b.LangId = ? where a.Id = ?", langId == null ? 0 : langId, location);
		return name == null ? "N/A" : name;
	}

	/** "First Last", or the non-empty part, or the id as text; "" for an unknown employee. */
	public static String getEmployeeName(Connection db, Integer empId) throws SQLException {
		if (empId == null)
			return null;
		try (PreparedStatement stat = DbHelper.prepare(db,
				"select FirstName, LastName from posEmployee where EmpId = ?", empId);
				ResultSet rs = stat.executeQuery()) {
			if (!rs.next())
				return "";
			String first = trimmed(rs.getString(1));
			String last = trimmed(rs.getString(2));
			if (first.length() > 0 && last.length() > 0)
				return first + " " + last;
			if (first.length() > 0)
				return first;
			if (last.length() > 0)
				return last;
			return String.valueOf(empId);
		}
	}

	/** The choice name in language langId ("A --> B" for an exchanged choice); "N/A" for a missing one. */
	public static String funcChoiceName(Connection db, Integer cId, Integer toCId, Integer langId) throws SQLException {
		if (cId == null)
			return null;
		int lang = langId == null ? 0 : langId;
		String name = choiceName(db, cId, lang);
		if (toCId == null || toCId == 0)
			return name;
		return name + " --> " + choiceName(db, toCId, lang);
	}

	/**
	 * The name of size 1..4 (size ids 1, 2, 4, 8) of a menu: this menu in langId, this menu in any
	 * language, then the shared names (MenuId 0) in langId. Other sizes look up size id 0 of this menu
	 * in langId only. "" when nothing matches.
	 */
	public static String funcSizeNameEx(Connection db, Integer menuId, Integer size, Integer langId) throws SQLException {
		if (menuId == null || size == null)
			return "";
		int lang = langId == null ? 0 : langId;
		int sizeId;
		switch (size) {
		case 1: sizeId = 1; break;
		case 2: sizeId = 2; break;
		case 3: sizeId = 4; break;
		case 4: sizeId = 8; break;
		default: sizeId = 0; break;
		}
		String name = DbHelper.queryString(db, "select SizeName from posMenuSizeName "
				+ "where MenuId = ? and SizeId = ? and LangId = ? and SizeName <> ''", menuId, sizeId, lang);
		if (name == null && sizeId != 0) {
			name = DbHelper.queryString(db, "select SizeName from posMenuSizeName "
					+ "where MenuId = ? and SizeId = ? and SizeName <> '' order by LangId", menuId, sizeId);
			if (name == null)
				name = DbHelper.queryString(db, "select SizeName from posMenuSizeName "
						+ "where MenuId = 0 and SizeId = ? and LangId = ? and SizeName <> ''", sizeId, lang);
		}
		return name == null ? "" : name;
	}

	private static String choiceName(Connection db, int cId, int langId) throws SQLException {
		try (PreparedStatement stat = DbHelper.prepare(db, "select a.Name, b.ResText from posChoice a "
				+ "left join posCustomLanguage b on a.NameRId = b.ResId and b.LangId = ? where a.CId = ?", langId, cId);
				ResultSet rs = stat.executeQuery()) {
			if (!rs.next())
				return "N/A";
			String text = trimmed(rs.getString(2));
			return text.length() > 0 ? text : trimmed(rs.getString(1));
		}
	}

	private static String trimmed(String value) {
		return value == null ? "" : value.trim();
	}
}
