/*
 * Stand-in for SQL Server (posdb): small JDBC helpers shared by the posdb procedures, triggers and
 * dbo functions. Part of the test stand-ins in stubs/, not of the client.
 */
package stub.posdb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

final class DbHelper {
	private DbHelper() {
	}

	/** A procedure parameter as int: numbers and numeric text convert, anything else is 0. */
	static int intOf(Object value) {
		if (value instanceof Number)
			return ((Number) value).intValue();
		if (value instanceof Boolean)
			return ((Boolean) value) ? 1 : 0;
		if (value != null) {
			try {
				return (int) Double.parseDouble(value.toString().trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}

	static String stringOf(Object value) {
		return value == null ? "" : value.toString();
	}

	static PreparedStatement prepare(Connection db, String sql, Object... args) throws SQLException {
		PreparedStatement stat = db.prepareStatement(sql);
		for (int i = 0; i < args.length; i++)
			stat.setObject(i + 1, args[i]);
		return stat;
	}

	/** The first column of the first row as int; defValue when there is no row or it is NULL. */
	static int queryInt(Connection db, int defValue, String sql, Object... args) throws SQLException {
		try (PreparedStatement stat = prepare(db, sql, args); ResultSet rs = stat.executeQuery()) {
			if (rs.next()) {
				int value = rs.getInt(1);
				if (!rs.wasNull())
					return value;
			}
		}
		return defValue;
	}

	/** The first column of the first row as text; null when there is no row. */
	static String queryString(Connection db, String sql, Object... args) throws SQLException {
		try (PreparedStatement stat = prepare(db, sql, args); ResultSet rs = stat.executeQuery()) {
			if (rs.next())
				return rs.getString(1);
		}
		return null;
	}

	static boolean exists(Connection db, String sql, Object... args) throws SQLException {
		try (PreparedStatement stat = prepare(db, sql, args); ResultSet rs = stat.executeQuery()) {
			return rs.next();
		}
	}

	static int update(Connection db, String sql, Object... args) throws SQLException {
		try (PreparedStatement stat = prepare(db, sql, args)) {
			return stat.executeUpdate();
		}
	}
}
