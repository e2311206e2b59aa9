/*
 * Stand-in for SQL Server (posdb): one API server cursor (sp_cursoropen / sp_cursorfetch / sp_cursor)
 * over H2. A select of one base table whose key is in the select list gives a keyset cursor: the
 * keys are read at open, each fetch re-reads the rows by key (a deleted row comes back as missing),
 * and rows inserted through the cursor are added at its end. Any other select gives a static,
 * read-only cursor. Part of the test stand-ins in stubs/, not of the client.
 */
package stub.posdb;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class ServerCursor {
	static final int FETCH_FIRST = 1, FETCH_NEXT = 2, FETCH_PREV = 4, FETCH_LAST = 8, FETCH_ABSOLUTE = 16;
	static final int FETCH_RELATIVE = 32, FETCH_REFRESH = 128, FETCH_PREV_NOADJUST = 512;
	static final int OP_UPDATE = 1, OP_DELETE = 2, OP_INSERT = 4;
	private static final int ROWSTAT_SUCCEEDED = 1, ROWSTAT_MISSING = 2;

	private final String mSchema;
	private final String mTable;
	private final String[] mLabels;
	private final String[] mColumns;
	private final TdsType[] mTypes;
	private final int[] mFlags;
	private final List<Integer> mKey = new ArrayList<Integer>();
	/** Keyset cursor: the key values of each row; static cursor: the rows. */
	private final List<Object[]> mRows = new ArrayList<Object[]>();
	/** First row (1-based) of the current fetch block and its row count; 0 before the first row. */
	private int mPos;
	private int mBlock;

	ServerCursor(Connection db, PreparedStatement select) throws SQLException {
		try (ResultSet rs = select.executeQuery()) {
			ResultSetMetaData md = rs.getMetaData();
			int n = md.getColumnCount();
			mLabels = new String[n];
			mColumns = new String[n];
			mTypes = new TdsType[n];
			mFlags = new int[n];
			String table = null;
			String schema = null;
			boolean oneTable = true;
			for (int i = 0; i < n; i++) {
				mLabels[i] = md.getColumnLabel(i + 1);
				mColumns[i] = md.getColumnName(i + 1);
				mTypes[i] = TdsType.forColumn(md, i + 1);
				mFlags[i] = (md.isNullable(i + 1) == ResultSetMetaData.columnNoNulls ? 0 : 0x01)
						| (md.isAutoIncrement(i + 1) ? 0x10 : 0x04);
				String t = md.getTableName(i + 1);
				if (t == null || t.isEmpty() || table != null && !table.equals(t))
					oneTable = false;
				table = t;
				schema = md.getSchemaName(i + 1);
			}
			if (oneTable && n > 0)
				findKey(db.getMetaData(), schema, table);
			mTable = mKey.isEmpty() ? null : table;
			mSchema = schema;
			while (rs.next()) {
				Object[] row = new Object[mTable != null ? mKey.size() : n];
				for (int i = 0; i < row.length; i++)
					row[i] = rs.getObject(mTable != null ? mKey.get(i) + 1 : i + 1);
				mRows.add(row);
			}
		}
	}

	/** The primary key (else the first unique index) of table, if all its columns are selected. */
	private void findKey(DatabaseMetaData meta, String schema, String table) throws SQLException {
		List<String> key = new ArrayList<String>();
		try (ResultSet rs = meta.getPrimaryKeys(null, schema, table)) {
			while (rs.next())
				key.add(rs.getString("COLUMN_NAME"));
		}
		if (key.isEmpty()) {
			try (ResultSet rs = meta.getIndexInfo(null, schema, table, true, false)) {
				String index = null;
				while (rs.next()) {
					if (index == null)
						index = rs.getString("INDEX_NAME");
					if (index.equals(rs.getString("INDEX_NAME")) && rs.getString("COLUMN_NAME") != null)
						key.add(rs.getString("COLUMN_NAME"));
				}
			}
		}
		for (String k : key) {
			int at = column(k);
			if (at < 0) {
				mKey.clear();
				return;
			}
			mKey.add(at);
		}
	}

	private int column(String name) {
		for (int i = 0; i < mColumns.length; i++) {
			if (mColumns[i].equalsIgnoreCase(name))
				return i;
		}
		return -1;
	}

	int rowCount() {
		return mRows.size();
	}

	/** COLMETADATA with the hidden ROWSTAT column, TABNAME and COLINFO, which tell the driver the base table. */
	void writeMetadata(TdsOut o) {
		int n = mTypes.length;
		o.b(0x81);
		o.s(n + 1);
		for (int i = 0; i < n; i++) {
			o.i(0);
			o.s(mTable != null ? mFlags[i] : mFlags[i] & ~0x04);
			mTypes[i].writeInfo(o);
			o.bvarchar(mLabels[i]);
		}
		o.i(0);
		o.s(0x2000);
		TdsType.INT.writeInfo(o);
		o.bvarchar("ROWSTAT");
		o.b(0xA4);
		int at = o.size();
		o.s(0);
		if (mTable != null) {
			o.b(1);
			o.usvarchar(mTable);
		}
		o.putShort(at, o.size() - at - 2);
		o.b(0xA5);
		at = o.size();
		o.s(0);
		for (int i = 0; i <= n; i++) {
			o.b(i + 1);
			boolean base = i < n && mTable != null;
			o.b(base ? 1 : 0);
			boolean renamed = base && !mLabels[i].equals(mColumns[i]);
			o.b(!base ? (i == n ? 0x14 : 0x04) : (mKey.contains(i) ? 0x08 : 0) | (renamed ? 0x20 : 0));
			if (renamed)
				o.bvarchar(mColumns[i]);
		}
		o.putShort(at, o.size() - at - 2);
	}

	/**
	 * Moves to a block of rows as sp_cursorfetch does and writes them as ROW tokens; returns the
	 * block's row count in done[0] and the return status (2 when a move before the first row was
	 * turned into the first block).
	 */
	int fetch(Connection db, TdsOut o, int type, int rownum, int nrows, int[] done) throws SQLException {
		int count = mRows.size();
		int status = 0;
		int start;
		switch (type) {
		case FETCH_FIRST:
			start = nrows == 0 ? 0 : 1;
			break;
		case FETCH_NEXT:
			start = Math.max(1, mPos + mBlock);
			break;
		case FETCH_PREV:
		case FETCH_PREV_NOADJUST:
			start = mPos - nrows;
			if (start < 1 && type == FETCH_PREV_NOADJUST) {
				nrows = mPos - 1;
				start = nrows > 0 ? 1 : 0;
			} else if (start < 1) {
				status = mPos > 1 ? 2 : 0;
				start = mPos > 1 ? 1 : 0;
			}
			break;
		case FETCH_LAST:
			start = nrows == 0 ? count + 1 : Math.max(1, count - nrows + 1);
			break;
		case FETCH_ABSOLUTE:
			start = rownum >= 0 ? rownum : Math.max(0, count + rownum + 1);
			break;
		case FETCH_RELATIVE:
			start = mPos + rownum;
			if (start < 1 && rownum < 0 && mPos > 1) {
				status = 2;
				start = 1;
			}
			start = Math.max(0, start);
			break;
		case FETCH_REFRESH:
			start = mPos;
			nrows = mBlock;
			break;
		default:
			throw new SQLException("The fetch type " + type + " is not supported by the stand-in.");
		}
		if (start > count)
			start = count + 1;
		int end = start < 1 || start > count ? start - 1 : Math.min(count, start + nrows - 1);
		mPos = start;
		mBlock = Math.max(0, end - start + 1);
		for (int r = start; r <= end; r++)
			writeRow(db, o, mRows.get(r - 1));
		done[0] = mBlock;
		return status;
	}

	private void writeRow(Connection db, TdsOut o, Object[] row) throws SQLException {
		Object[] values = row;
		if (mTable != null) {
			values = null;
			StringBuilder sql = new StringBuilder("SELECT ");
			for (int i = 0; i < mColumns.length; i++)
				sql.append(i > 0 ? ", " : "").append(quote(mColumns[i]));
			try (PreparedStatement ps = db.prepareStatement(sql.append(" FROM ").append(table()).append(where()).toString())) {
				bindKey(ps, 1, row);
				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next()) {
						values = new Object[mColumns.length];
						for (int i = 0; i < values.length; i++)
							values[i] = rs.getObject(i + 1);
					}
				}
			}
		}
		o.b(0xD1);
		for (int i = 0; i < mTypes.length; i++)
			mTypes[i].writeValue(o, values == null ? null : values[i]);
		TdsType.INT.writeValue(o, values == null ? ROWSTAT_MISSING : ROWSTAT_SUCCEEDED);
	}

	/**
	 * sp_cursor: op on row rownum of the current block (update, delete) or a new row (insert, added at
	 * the end). values holds the new column values by base column name (or "#n" for unnamed ones).
	 */
	void modify(Connection db, int op, int rownum, Map<String, Object> values) throws SQLException {
		if (mTable == null)
			throw new SQLException("The cursor is READ ONLY.");
		List<Integer> cols = new ArrayList<Integer>();
		List<Object> vals = new ArrayList<Object>();
		for (Map.Entry<String, Object> e : values.entrySet()) {
			int c = e.getKey().startsWith("#") ? Integer.parseInt(e.getKey().substring(1)) : column(e.getKey());
			if (c < 0 || c >= mColumns.length)
				throw new SQLException("Invalid column name '" + e.getKey() + "'.");
			cols.add(c);
			vals.add(e.getValue());
		}
		if (op == OP_INSERT) {
			insert(db, cols, vals);
			return;
		}
		int r = mPos + Math.max(rownum, 1) - 1;
		if (r < 1 || r > mRows.size() || rownum > mBlock)
			throw new SQLException("The cursor has no row " + rownum + " in its fetch buffer.");
		Object[] key = mRows.get(r - 1);
		StringBuilder sql = new StringBuilder();
		if (op == OP_DELETE) {
			sql.append("DELETE FROM ").append(table());
		} else if (op == OP_UPDATE && !cols.isEmpty()) {
			sql.append("UPDATE ").append(table()).append(" SET ");
			for (int i = 0; i < cols.size(); i++)
				sql.append(i > 0 ? ", " : "").append(quote(mColumns[cols.get(i)])).append(" = ?");
		} else {
			throw new SQLException("The cursor operation " + op + " is not supported by the stand-in.");
		}
		try (PreparedStatement ps = db.prepareStatement(sql.append(where()).toString())) {
			int p = 1;
			if (op == OP_UPDATE) {
				for (Object v : vals)
					ps.setObject(p++, v);
			}
			bindKey(ps, p, key);
			if (ps.executeUpdate() == 0)
				throw new SQLException("The row is missing from " + mTable + ": it was deleted outside the cursor.");
		}
		if (op == OP_UPDATE) {
			for (int i = 0; i < mKey.size(); i++) {
				int at = cols.indexOf(mKey.get(i));
				if (at >= 0)
					key[i] = vals.get(at);
			}
		}
	}

	private void insert(Connection db, List<Integer> cols, List<Object> vals) throws SQLException {
		StringBuilder sql = new StringBuilder("INSERT INTO ").append(table());
		if (cols.isEmpty()) {
			sql.append(" DEFAULT VALUES");
		} else {
			StringBuilder marks = new StringBuilder();
			sql.append(" (");
			for (int i = 0; i < cols.size(); i++) {
				sql.append(i > 0 ? ", " : "").append(quote(mColumns[cols.get(i)]));
				marks.append(i > 0 ? ", ?" : "?");
			}
			sql.append(") VALUES (").append(marks).append(')');
		}
		Object[] key = new Object[mKey.size()];
		try (PreparedStatement ps = db.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS)) {
			for (int i = 0; i < vals.size(); i++)
				ps.setObject(i + 1, vals.get(i));
			ps.executeUpdate();
			try (ResultSet keys = ps.getGeneratedKeys()) {
				if (keys.next()) {
					for (int i = 1; i <= keys.getMetaData().getColumnCount(); i++) {
						int at = mKey.indexOf(column(keys.getMetaData().getColumnName(i)));
						if (at >= 0)
							key[at] = keys.getObject(i);
					}
				}
			}
		}
		for (int i = 0; i < key.length; i++) {
			int at = cols.indexOf(mKey.get(i));
			if (at >= 0)
				key[i] = vals.get(at);
		}
		mRows.add(key);
	}

	private String table() {
		return quote(mSchema) + "." + quote(mTable);
	}

	private String where() {
		StringBuilder sb = new StringBuilder(" WHERE ");
		for (int i = 0; i < mKey.size(); i++)
			sb.append(i > 0 ? " AND " : "").append(quote(mColumns[mKey.get(i)])).append(" = ?");
		return sb.toString();
	}

	private void bindKey(PreparedStatement ps, int first, Object[] key) throws SQLException {
		for (int i = 0; i < key.length; i++)
			ps.setObject(first + i, key[i]);
	}

	private static String quote(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
}
