/*
 * Stand-in for SQL Server (posdb): after a posOrderAnnexFee row changes, the order's
 * posOrder.CalcTotal is set to the sum of its annex amounts again (the client writes that total only
 * in its demo mode). Part of the test stand-ins in stubs/, not of the client.
 */
package stub.posdb;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashSet;
import java.util.Set;

import org.h2.api.Trigger;

public class AnnexFeeTrigger implements Trigger {
	private int mOrderId;

	@Override
	public void init(Connection conn, String schemaName, String triggerName, String tableName, boolean before,
			int type) throws SQLException {
		try (Statement stat = conn.createStatement();
				ResultSet rs = stat.executeQuery("select * from posOrderAnnexFee where 1 = 0")) {
			ResultSetMetaData md = rs.getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				if (md.getColumnName(i).equalsIgnoreCase("OrderId"))
					mOrderId = i - 1;
			}
		}
	}

	@Override
	public void fire(Connection conn, Object[] oldRow, Object[] newRow) throws SQLException {
		Set<Integer> orders = new LinkedHashSet<Integer>();
		if (oldRow != null)
			orders.add(DbHelper.intOf(oldRow[mOrderId]));
		if (newRow != null)
			orders.add(DbHelper.intOf(newRow[mOrderId]));
		for (int orderId : orders)
			DbHelper.update(conn, "update posOrder set CalcTotal = ? where OrderId = ?", annexTotal(conn, orderId), orderId);
	}

	/** The sum of the order's annex amounts, 0 when it has none. */
	static BigDecimal annexTotal(Connection conn, int orderId) throws SQLException {
		try (PreparedStatement stat = DbHelper.prepare(conn,
				"select coalesce(sum(Amount), 0) from posOrderAnnexFee where OrderId = ?", orderId);
				ResultSet rs = stat.executeQuery()) {
			return rs.next() ? rs.getBigDecimal(1) : BigDecimal.ZERO;
		}
	}
}
