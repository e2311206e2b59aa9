/*
 * Stand-in for SQL Server (posdb): the server-side upkeep of posOrder that the client leaves to the
 * server outside its demo mode. Part of the test stand-ins in stubs/, not of the client.
 * - before insert/update: CalcTotal is the sum of the order's posOrderAnnexFee amounts (subtotal, tax,
 *   tip, discounts as negative amounts, ...); IdOfDay, written as 0 by the client, becomes the
 *   order's number within the day of its CreateTime and is kept on later updates.
 * - after insert/update/delete: posTable.Status of the tables involved is 3 (busy) while an open
 *   natural order (Status 0, OrderKind 0) stands on the table, and goes back to 1 (idle) from busy,
 *   combined or served when the last one is closed, moved or deleted.
 */
package stub.posdb;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashSet;
import java.util.Set;

import org.h2.api.Trigger;

public class OrderTrigger implements Trigger {
	private static final int FLOAT_TABLE = 99999999;

	private boolean mBefore;
	private int mOrderId, mIdOfDay, mCreateTime, mCalcTotal, mTableId;

	@Override
	public void init(Connection conn, String schemaName, String triggerName, String tableName, boolean before,
			int type) throws SQLException {
		mBefore = before;
		try (Statement stat = conn.createStatement();
				ResultSet rs = stat.executeQuery("select * from posOrder where 1 = 0")) {
			ResultSetMetaData md = rs.getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				String name = md.getColumnName(i);
				if (name.equalsIgnoreCase("OrderId"))
					mOrderId = i - 1;
				else if (name.equalsIgnoreCase("IdOfDay"))
					mIdOfDay = i - 1;
				else if (name.equalsIgnoreCase("CreateTime"))
					mCreateTime = i - 1;
				else if (name.equalsIgnoreCase("CalcTotal"))
					mCalcTotal = i - 1;
				else if (name.equalsIgnoreCase("TableId"))
					mTableId = i - 1;
			}
		}
	}

	@Override
	public void fire(Connection conn, Object[] oldRow, Object[] newRow) throws SQLException {
		if (mBefore) {
			if (newRow != null)
				fillComputed(conn, oldRow, newRow);
		} else {
			Set<Integer> tables = new LinkedHashSet<Integer>();
			if (oldRow != null)
				tables.add(DbHelper.intOf(oldRow[mTableId]));
			if (newRow != null)
				tables.add(DbHelper.intOf(newRow[mTableId]));
			for (int tableId : tables)
				markTable(conn, tableId);
		}
	}

	private void fillComputed(Connection conn, Object[] oldRow, Object[] newRow) throws SQLException {
		int orderId = DbHelper.intOf(newRow[mOrderId]);
		newRow[mCalcTotal] = AnnexFeeTrigger.annexTotal(conn, orderId);

		if (DbHelper.intOf(newRow[mIdOfDay]) == 0) {
			if (oldRow != null && DbHelper.intOf(oldRow[mIdOfDay]) != 0) {
				newRow[mIdOfDay] = oldRow[mIdOfDay];
			} else {
				Object time = newRow[mCreateTime];
				synchronized (RowIds.LOCK) {
					newRow[mIdOfDay] = DbHelper.queryInt(conn, 0, "select max(IdOfDay) from posOrder "
							+ "where cast(CreateTime as date) = cast(coalesce(?, current_timestamp) as date)", time) + 1;
				}
			}
		}
	}

	static void markTable(Connection conn, int tableId) throws SQLException {
		if (tableId <= 0 || tableId == FLOAT_TABLE)
			return;
		if (DbHelper.exists(conn, "select OrderId from posOrder where TableId = ? and Status = 0 and OrderKind = 0", tableId))
			DbHelper.update(conn, "update posTable set Status = 3 where TableId = ? and Status not in (3, 5, 6)", tableId);
		else
			DbHelper.update(conn, "update posTable set Status = 1 where TableId = ? and Status in (3, 5, 6)", tableId);
	}
}
