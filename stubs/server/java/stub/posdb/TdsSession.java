/*
 * Stand-in for SQL Server (posdb): one TDS 7.4 connection ([MS-TDS]) on its own thread, with its own
 * H2 connection: pre-login without encryption, login, SQL batches, RPC (sp_executesql, sp_prepexec,
 * sp_prepare, sp_execute, sp_unprepare, the server cursor procedures and the posdb procedures),
 * attention, and errors as ERROR tokens. Part of the test stand-ins in stubs/, not of the client.
 */
package stub.posdb;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Answers one client connection as SQL Server would, but more narrowly. It accepts only the fixed
 * login and the posdb database, and it offers no encryption. Every statement runs on its own H2
 * connection after rewriting, so T-SQL that H2 cannot take fails here where SQL Server would run
 * it.
 */
final class TdsSession implements Runnable {
	/** The login the client's SKDBCtrl.openSQLServer gives. */
	static final String USER = "<DB_USER>";
	static final String PASSWORD = "<DB_PASSWORD>";
	static final String DATABASE = "posdb";

	private static final int PKT_BATCH = 1, PKT_RPC = 3, PKT_REPLY = 4, PKT_ATTENTION = 6, PKT_LOGIN7 = 16,
			PKT_PRELOGIN = 18;
	private static final int DONE = 0xFD, DONEPROC = 0xFE, DONEINPROC = 0xFF;
	private static final int DONE_MORE = 0x01, DONE_ERROR = 0x02, DONE_COUNT = 0x10, DONE_ATTN = 0x20;
	private static final int CMD_SELECT = 0xC1, CMD_INSERT = 0xC3, CMD_DELETE = 0xC4, CMD_UPDATE = 0xC5,
			CMD_EXECUTE = 0xE0, CMD_OTHER = 0xB6;

	/** One RPC parameter; value is its OUTPUT value after the call. */
	private static final class Param {
		String name;
		boolean out;
		TdsType type;
		Object value;
	}

	private final Socket mSocket;
	private final String mH2Url;
	private final int mSpid;
	private DataInputStream mIn;
	private OutputStream mOut;
	private Connection mDb;
	private int mPacketSize = 4096;
	private int mPacketId;
	private final TdsOut mResp = new TdsOut();
	private final Map<Integer, String[]> mPrepared = new HashMap<Integer, String[]>();
	private final Map<Integer, ServerCursor> mCursors = new HashMap<Integer, ServerCursor>();
	private int mNextHandle = 1;
	private final BlockingQueue<Object[]> mQueue = new LinkedBlockingQueue<Object[]>();
	private volatile boolean mCancelled;
	private volatile java.sql.Statement mRunning;

	TdsSession(Socket socket, String h2Url, int spid) {
		mSocket = socket;
		mH2Url = h2Url;
		mSpid = spid;
	}

	@Override
	public void run() {
		try {
			mIn = new DataInputStream(mSocket.getInputStream());
			mOut = mSocket.getOutputStream();
			Thread reader = new Thread(this::readLoop, "TdsSession-reader");
			reader.setDaemon(true);
			reader.start();
			while (true) {
				Object[] next = mQueue.take();
				if (next[1] == null)
					break;
				int type = (Integer) next[0];
				ByteBuffer in = ByteBuffer.wrap((byte[]) next[1]).order(ByteOrder.LITTLE_ENDIAN);
				mResp.clear();
				if (type == PKT_PRELOGIN) {
					preLogin();
				} else if (type == PKT_LOGIN7) {
					if (!login(in)) {
						send();
						break;
					}
				} else if (mDb == null) {
					break;
				} else if (type == PKT_ATTENTION) {
					done(DONE, DONE_ATTN, 0, 0);
					mCancelled = false;
				} else if (type == PKT_BATCH) {
					skipHeaders(in);
					batch(utf16(in, in.remaining() / 2));
				} else if (type == PKT_RPC) {
					skipHeaders(in);
					rpcs(in);
				} else {
					// Other request types that SQL Server accepts, such as bulk load and
					// transaction manager requests, get an error here.
					error(new SQLException("The stand-in does not support TDS request type " + type + "."));
					done(DONE, DONE_ERROR, 0, 0);
				}
				send();
			}
		} catch (IOException | InterruptedException e) {
			// the client went away
		} finally {
			close();
		}
	}

	/**
	 * Reads the requests. An attention cancels the H2 statement that runs and the rest of the
	 * requests before it; their responses (cut short by an error) go out first, then the
	 * acknowledgement.
	 */
	private void readLoop() {
		try {
			while (true) {
				int[] type = new int[1];
				byte[] msg = readMessage(type);
				if (msg == null)
					break;
				if (type[0] == PKT_ATTENTION) {
					mCancelled = true;
					java.sql.Statement running = mRunning;
					if (running != null)
						running.cancel();
				}
				mQueue.put(new Object[] {type[0], msg});
			}
		} catch (IOException | InterruptedException | SQLException e) {
			// the connection ends
		}
		mQueue.add(new Object[] {0, null});
	}

	void close() {
		try {
			mSocket.close();
		} catch (IOException e) {
			// closing anyway
		}
		try {
			if (mDb != null)
				mDb.close();
		} catch (SQLException e) {
			// closing anyway
		}
	}

	/** The payload of the next message (its packets joined); null at the end of the stream. */
	private byte[] readMessage(int[] type) throws IOException {
		TdsOut msg = new TdsOut();
		byte[] header = new byte[8];
		while (true) {
			try {
				mIn.readFully(header);
			} catch (java.io.EOFException e) {
				return null;
			}
			type[0] = header[0];
			int len = ((header[2] & 0xFF) << 8) | (header[3] & 0xFF);
			byte[] data = new byte[len - 8];
			mIn.readFully(data);
			msg.bytes(data);
			if ((header[1] & 0x01) != 0)
				return msg.toArray();
		}
	}

	/** Sends the response built in mResp as packets of the negotiated size. */
	private void send() throws IOException {
		byte[] data = mResp.array();
		int total = mResp.size();
		int off = 0;
		do {
			int n = Math.min(mPacketSize - 8, total - off);
			byte[] pkt = new byte[n + 8];
			pkt[0] = PKT_REPLY;
			pkt[1] = (byte) (off + n == total ? 1 : 0);
			pkt[2] = (byte) ((n + 8) >> 8);
			pkt[3] = (byte) (n + 8);
			pkt[4] = (byte) (mSpid >> 8);
			pkt[5] = (byte) mSpid;
			pkt[6] = (byte) ++mPacketId;
			System.arraycopy(data, off, pkt, 8, n);
			mOut.write(pkt);
			off += n;
		} while (off < total);
		mOut.flush();
	}

	private void preLogin() {
		byte[][] options = {{0x0F, 0x00, 0x07, (byte) 0xD0, 0x00, 0x00}, {0x02}, {0x00}, {0x00}};
		int[] tokens = {0x00, 0x01, 0x02, 0x04}; // VERSION, ENCRYPTION = ENCRYPT_NOT_SUP, INSTOPT, MARS
		int offset = tokens.length * 5 + 1;
		for (int i = 0; i < tokens.length; i++) {
			mResp.b(tokens[i]);
			mResp.b(offset >> 8);
			mResp.b(offset);
			mResp.b(0);
			mResp.b(options[i].length);
			offset += options[i].length;
		}
		mResp.b(0xFF);
		for (byte[] option : options)
			mResp.bytes(option);
	}

	private boolean login(ByteBuffer in) {
		int requested = in.getInt(8);
		String user = loginString(in, 40, false);
		String password = loginString(in, 44, true);
		String database = loginString(in, 68, false);
		// Only this one user and password pass, where SQL Server checks its own logins; a wrong
		// pair gets the same error 18456 with severity 14 that SQL Server sends.
		if (!USER.equals(user) || !PASSWORD.equals(password)) {
			error(18456, 14, "Login failed for user '" + user + "'.");
			done(DONE, DONE_ERROR, 0, 0);
			return false;
		}
		if (!database.isEmpty() && !database.equalsIgnoreCase(DATABASE)) {
			error(4060, 11, "Cannot open database \"" + database + "\" requested by the login. The login failed.");
			done(DONE, DONE_ERROR, 0, 0);
			return false;
		}
		try {
			mDb = DriverManager.getConnection(mH2Url);
		} catch (SQLException e) {
			error(4060, 11, "Cannot open database \"" + DATABASE + "\": " + e.getMessage());
			done(DONE, DONE_ERROR, 0, 0);
			return false;
		}
		mResp.b(0xAD);
		int at = mResp.size();
		mResp.s(0);
		mResp.b(1);
		mResp.bytes(new byte[] {0x74, 0x00, 0x00, 0x04});
		mResp.bvarchar("Microsoft SQL Server");
		mResp.bytes(new byte[] {15, 0, 0x07, (byte) 0xD0});
		mResp.putShort(at, mResp.size() - at - 2);
		envChange(1, DATABASE, "master");
		mResp.b(0xE3);
		mResp.s(3 + TdsType.COLLATION.length);
		mResp.b(7);
		mResp.b(TdsType.COLLATION.length);
		mResp.bytes(TdsType.COLLATION);
		mResp.b(0);
		envChange(2, "us_english", "");
		int size = requested >= 512 && requested <= 32767 ? requested : 4096;
		envChange(4, String.valueOf(size), String.valueOf(mPacketSize));
		done(DONE, 0, 0, 0);
		mPacketSize = size;
		return true;
	}

	private static String loginString(ByteBuffer in, int at, boolean password) {
		int off = in.getShort(at) & 0xFFFF;
		int chars = in.getShort(at + 2) & 0xFFFF;
		byte[] data = new byte[chars * 2];
		for (int i = 0; i < data.length; i++) {
			int b = in.get(off + i);
			if (password) {
				b ^= 0xA5;
				b = ((b & 0x0F) << 4) | ((b & 0xF0) >> 4);
			}
			data[i] = (byte) b;
		}
		return new String(data, StandardCharsets.UTF_16LE);
	}

	private void envChange(int type, String value, String old) {
		mResp.b(0xE3);
		mResp.s(3 + 2 * (value.length() + old.length()));
		mResp.b(type);
		mResp.bvarchar(value);
		mResp.bvarchar(old);
	}

	private static void skipHeaders(ByteBuffer in) {
		in.position(in.getInt(0));
	}

	private static String utf16(ByteBuffer in, int chars) {
		byte[] data = new byte[chars * 2];
		in.get(data);
		return new String(data, StandardCharsets.UTF_16LE);
	}

	private void batch(String sql) {
		try {
			run(sql, new HashMap<String, Param>(), false);
		} catch (SQLException e) {
			error(e);
			done(DONE, DONE_ERROR, 0, 0);
		}
	}

	/** Runs the statements of sql; vals are the declared parameters by lower-case name. */
	private void run(String sql, Map<String, Param> vals, boolean inProc) throws SQLException {
		List<String> statements = SqlRewriter.split(sql);
		int token = inProc ? DONEINPROC : DONE;
		if (statements.isEmpty() && !inProc)
			done(DONE, 0, 0, 0);
		for (int k = 0; k < statements.size(); k++) {
			String stmt = statements.get(k);
			int more = inProc || k + 1 < statements.size() ? DONE_MORE : 0;
			List<SqlRewriter.Tok> words = new ArrayList<SqlRewriter.Tok>();
			for (SqlRewriter.Tok t : SqlRewriter.tokens(stmt)) {
				if (t.k != ' ')
					words.add(t);
			}
			if (words.isEmpty()) {
				done(token, more, 0, 0);
				continue;
			}
			String first = words.get(0).t.toLowerCase(Locale.ROOT);
			if (first.equals("exec") || first.equals("execute")) {
				exec(words, vals);
				done(token, more, CMD_EXECUTE, 0);
			} else if (first.equals("set") || first.equals("if") && stmt.toUpperCase(Locale.ROOT).contains("@@TRANCOUNT")) {
				session(stmt.toLowerCase(Locale.ROOT));
				done(token, more, CMD_OTHER, 0);
			} else {
				query(stmt, vals, token, more);
			}
		}
	}

	/** The driver's session commands: implicit transactions (setAutoCommit), commit and rollback. */
	private void session(String stmt) throws SQLException {
		// SET options other than implicit transactions do nothing here, whereas SQL Server applies
		// them. An IF @@TRANCOUNT statement is not evaluated: its text alone decides a commit or
		// rollback, and only while implicit transactions are on.
		if (stmt.contains("implicit_transactions"))
			mDb.setAutoCommit(!stmt.contains(" on"));
		else if (stmt.contains("commit tran") && !mDb.getAutoCommit())
			mDb.commit();
		else if (stmt.contains("rollback tran") && !mDb.getAutoCommit())
			mDb.rollback();
	}

	private void query(String stmt, Map<String, Param> vals, int token, int more) throws SQLException {
		List<String> order = new ArrayList<String>();
		String sql = SqlRewriter.rewrite(stmt, vals.keySet(), order);
		try (PreparedStatement ps = mDb.prepareStatement(sql)) {
			for (int i = 0; i < order.size(); i++)
				ps.setObject(i + 1, vals.get(order.get(i)).value);
			mRunning = ps;
			if (mCancelled)
				throw new SQLException("The request was cancelled.");
			if (ps.execute()) {
				try (ResultSet rs = ps.getResultSet()) {
					ResultSetMetaData md = rs.getMetaData();
					TdsType[] types = new TdsType[md.getColumnCount()];
					mResp.b(0x81);
					mResp.s(types.length);
					for (int i = 0; i < types.length; i++) {
						types[i] = TdsType.forColumn(md, i + 1);
						mResp.i(0);
						mResp.s(md.isNullable(i + 1) == ResultSetMetaData.columnNoNulls ? 0 : 1);
						types[i].writeInfo(mResp);
						mResp.bvarchar(md.getColumnLabel(i + 1));
					}
					int rows = 0;
					while (rs.next()) {
						mResp.b(0xD1);
						for (int i = 0; i < types.length; i++)
							types[i].writeValue(mResp, rs.getObject(i + 1));
						rows++;
					}
					done(token, more | DONE_COUNT, CMD_SELECT, rows);
				}
			} else {
				String verb = stmt.trim().split("\\s+")[0].toLowerCase(Locale.ROOT);
				int cmd = verb.equals("insert") ? CMD_INSERT : verb.equals("update") ? CMD_UPDATE
						: verb.equals("delete") ? CMD_DELETE : CMD_OTHER;
				done(token, more | (cmd != CMD_OTHER ? DONE_COUNT : 0), cmd, cmd != CMD_OTHER ? ps.getUpdateCount() : 0);
			}
		} finally {
			mRunning = null;
		}
	}

	/** EXEC of a posdb procedure: EXEC name arg, ... where an arg is @name [OUT[PUT]], a literal or NULL. */
	private void exec(List<SqlRewriter.Tok> words, Map<String, Param> vals) throws SQLException {
		int i = 1;
		if (words.size() > 2 && words.get(1).t.startsWith("@") && words.get(2).t.equals("="))
			i = 3; // EXEC @status = name ...
		StringBuilder name = new StringBuilder();
		while (i < words.size() && (name.length() == 0 || words.get(i).k == '.' || words.get(i - 1).k == '.'))
			name.append(words.get(i++).t);
		String proc = name.toString();
		if (proc.equalsIgnoreCase("sp_unprepare") && i < words.size()) {
			mPrepared.remove(Integer.valueOf(words.get(i).t));
			return;
		}
		Procedure procedure = Procedures.get(proc);
		if (procedure == null)
			throw new SQLException("Could not find stored procedure '" + proc + "'.", "42000", 2812);
		List<Object> args = new ArrayList<Object>();
		List<Param> outs = new ArrayList<Param>();
		for (; i < words.size(); i++) {
			SqlRewriter.Tok t = words.get(i);
			if (t.k == ',' || t.k == '(' || t.k == ')')
				continue;
			if (t.k == 'w' && t.t.startsWith("@") && i + 1 < words.size() && words.get(i + 1).t.equals("="))
				continue; // @name = value: the value follows
			if (t.t.equals("=") || t.is("out") || t.is("output"))
				continue;
			boolean output = i + 1 < words.size() && (words.get(i + 1).is("out") || words.get(i + 1).is("output"));
			Param p = t.k == 'w' && t.t.startsWith("@") ? vals.get(t.t.toLowerCase(Locale.ROOT)) : null;
			if (t.k == 'w' && t.t.startsWith("@") && p == null)
				throw new SQLException("Must declare the scalar variable \"" + t.t + "\".", "42000", 137);
			args.add(p != null ? p.value : literal(t));
			outs.add(output ? p : null);
		}
		Object[] params = args.toArray();
		procedure.call(mDb, params);
		for (int k = 0; k < params.length; k++) {
			if (outs.get(k) != null)
				outs.get(k).value = params[k];
		}
	}

	private static Object literal(SqlRewriter.Tok t) {
		if (t.k == 's') {
			String s = t.t.startsWith("'") ? t.t : t.t.substring(1);
			return s.substring(1, s.length() - 1).replace("''", "'");
		}
		if (t.k == 'n')
			return new java.math.BigDecimal(t.t);
		return t.is("null") ? null : t.t;
	}

	/** The RPC requests of one message (the driver sends one, or a batch of them). */
	private void rpcs(ByteBuffer in) {
		while (in.hasRemaining()) {
			int nameLen = in.getShort() & 0xFFFF;
			String name = nameLen == 0xFFFF ? null : utf16(in, nameLen);
			int procId = nameLen == 0xFFFF ? in.getShort() & 0xFFFF : 0;
			// The option flags are read and ignored, so asking for recompilation or for no
			// metadata changes nothing here, unlike on SQL Server.
			in.getShort(); // option flags
			List<Param> params = new ArrayList<Param>();
			SQLException failed = null;
			while (in.hasRemaining() && (in.get(in.position()) & 0xFF) < 0xFE) {
				Param p = new Param();
				p.name = utf16(in, in.get() & 0xFF);
				p.out = (in.get() & 0x01) != 0;
				try {
					p.type = TdsType.read(in);
					p.value = p.type.readValue(in);
				} catch (SQLException e) {
					failed = e;
					in.position(in.limit());
				}
				params.add(p);
			}
			if (in.hasRemaining())
				in.get(); // batch separator
			int more = in.hasRemaining() ? DONE_MORE : 0;
			try {
				if (failed != null)
					throw failed;
				int status = rpc(name, procId, params);
				mResp.b(0x79);
				mResp.i(status);
				for (int i = 0; i < params.size(); i++) {
					Param p = params.get(i);
					if (!p.out)
						continue;
					mResp.b(0xAC);
					mResp.s(i);
					mResp.bvarchar(p.name);
					mResp.b(1);
					mResp.i(0);
					mResp.s(1);
					p.type.writeInfo(mResp);
					p.type.writeValue(mResp, p.value);
				}
				done(DONEPROC, more, 0, 0);
			} catch (SQLException e) {
				error(e);
				done(DONEPROC, more | DONE_ERROR, 0, 0);
			}
		}
	}

	/** Runs one RPC; returns its return status. */
	private int rpc(String name, int procId, List<Param> params) throws SQLException {
		if (name != null) {
			Procedure procedure = Procedures.get(name);
			if (procedure == null)
				throw new SQLException("Could not find stored procedure '" + name + "'.", "42000", 2812);
			Object[] args = new Object[params.size()];
			for (int i = 0; i < args.length; i++)
				args[i] = params.get(i).value;
			procedure.call(mDb, args);
			for (int i = 0; i < args.length; i++)
				params.get(i).value = args[i];
			// A named procedure always gets return status 0 here, whatever it did, where SQL
			// Server passes on the status the procedure returns.
			return 0;
		}
		switch (procId) {
		case 10: // sp_executesql stmt, params, values...
			execute(text(params, 0), text(params, 1), params, 2);
			return 0;
		case 13: // sp_prepexec handle OUT, params, stmt, values...
		case 11: // sp_prepare handle OUT, params, stmt, options
			int handle = mNextHandle++;
			mPrepared.put(handle, new String[] {text(params, 2), text(params, 1)});
			params.get(0).value = handle;
			if (procId == 13)
				execute(text(params, 2), text(params, 1), params, 3);
			return 0;
		case 12: // sp_execute handle, values...
			String[] prepared = mPrepared.get(TdsType.number(params.get(0).value).intValue());
			if (prepared == null)
				throw new SQLException("Could not find prepared statement with handle " + params.get(0).value + ".",
						"S0001", 8179);
			execute(prepared[0], prepared[1], params, 1);
			return 0;
		case 15: // sp_unprepare handle
			mPrepared.remove(TdsType.number(params.get(0).value).intValue());
			return 0;
		case 2: // sp_cursoropen cursor OUT, stmt, scrollopt, ccopt, rowcount OUT[, params, values...]
			Map<String, Param> vals = declare(params.size() > 5 ? text(params, 5) : null, params, 6);
			List<String> order = new ArrayList<String>();
			String sql = SqlRewriter.rewrite(text(params, 1), vals.keySet(), order);
			ServerCursor cursor;
			try (PreparedStatement ps = mDb.prepareStatement(sql)) {
				for (int i = 0; i < order.size(); i++)
					ps.setObject(i + 1, vals.get(order.get(i)).value);
				cursor = new ServerCursor(mDb, ps);
			}
			int id = mNextHandle++;
			mCursors.put(id, cursor);
			cursor.writeMetadata(mResp);
			params.get(0).value = id;
			params.get(4).value = cursor.rowCount();
			return 0;
		case 7: // sp_cursorfetch cursor, fetchtype, rownum, nrows
			cursor = cursor(params);
			mResp.b(0x81);
			mResp.s(0xFFFF);
			int[] rows = new int[1];
			int status = cursor.fetch(mDb, mResp, intOf(params, 1), intOf(params, 2), intOf(params, 3), rows);
			done(DONEINPROC, DONE_MORE | DONE_COUNT, CMD_SELECT, rows[0]);
			return status;
		case 1: // sp_cursor cursor, optype, rownum, table[, values...]
			cursor = cursor(params);
			int op = intOf(params, 1) & (ServerCursor.OP_UPDATE | ServerCursor.OP_DELETE | ServerCursor.OP_INSERT);
			Map<String, Object> values = new LinkedHashMap<String, Object>();
			for (int i = 4; i < params.size(); i++) {
				String col = params.get(i).name.startsWith("@") ? params.get(i).name.substring(1) : "#" + (i - 4);
				values.put(col, params.get(i).value);
			}
			if (op == ServerCursor.OP_INSERT && params.size() == 5 && text(params, 3).isEmpty())
				values.clear(); // "INSERT INTO t DEFAULT VALUES"
			cursor.modify(mDb, op, intOf(params, 2), values);
			return 0;
		case 8: // sp_cursoroption: nothing the stand-in keeps
			// Only the cursor handle is checked; the option itself is dropped, where SQL Server
			// applies it.
			cursor(params);
			return 0;
		case 9: // sp_cursorclose cursor
			mCursors.remove(intOf(params, 0));
			return 0;
		default:
			throw new SQLException("The stand-in does not support RPC procedure id " + procId + ".");
		}
	}

	private ServerCursor cursor(List<Param> params) throws SQLException {
		ServerCursor cursor = mCursors.get(intOf(params, 0));
		if (cursor == null)
			throw new SQLException("A cursor with the name '" + params.get(0).value + "' does not exist.", "34000", 16916);
		return cursor;
	}

	/** sp_executesql and friends: binds the values from params[first] on to the declared names and runs sql. */
	private void execute(String sql, String declared, List<Param> params, int first) throws SQLException {
		run(sql, declare(declared, params, first), true);
	}

	/** Maps "@P0 int,@P1 nvarchar(4000) OUTPUT" to the parameters from params[first] on, by name or position. */
	private static Map<String, Param> declare(String declared, List<Param> params, int first) {
		Map<String, Param> vals = new HashMap<String, Param>();
		if (declared == null)
			return vals;
		int pos = first;
		int depth = 0;
		int start = 0;
		for (int i = 0; i <= declared.length(); i++) {
			char c = i < declared.length() ? declared.charAt(i) : ',';
			depth += c == '(' ? 1 : c == ')' ? -1 : 0;
			if (c != ',' || depth > 0)
				continue;
			String name = declared.substring(start, i).trim().split("\\s+")[0].toLowerCase(Locale.ROOT);
			start = i + 1;
			Param p = null;
			for (int k = first; k < params.size(); k++) {
				if (params.get(k).name.equalsIgnoreCase(name))
					p = params.get(k);
			}
			if (p == null && pos < params.size() && params.get(pos).name.isEmpty())
				p = params.get(pos);
			pos++;
			if (p != null && !name.isEmpty())
				vals.put(name, p);
		}
		return vals;
	}

	private static String text(List<Param> params, int i) {
		return i < params.size() && params.get(i).value != null ? params.get(i).value.toString() : "";
	}

	private static int intOf(List<Param> params, int i) throws SQLException {
		return i < params.size() && params.get(i).value != null ? TdsType.number(params.get(i).value).intValue() : 0;
	}

	private void done(int token, int status, int cmd, long count) {
		mResp.b(token);
		mResp.s(status);
		mResp.s(cmd);
		mResp.l(count);
	}

	private void error(SQLException e) {
		String msg = e.getMessage() == null ? e.toString() : e.getMessage();
		int cut = msg.indexOf("; SQL statement:");
		if (cut > 0)
			msg = msg.substring(0, cut);
		// Only a plain SQLException with a positive code keeps its number. Subclasses, such as the
		// H2 driver's own exceptions, and codeless errors go out as 50000 with severity 16 instead
		// of the number SQL Server would give for the same fault.
		error(e.getClass() == SQLException.class && e.getErrorCode() > 0 ? e.getErrorCode() : 50000, 16, msg);
	}

	private void error(int number, int severity, String msg) {
		if (msg.length() > 4000)
			msg = msg.substring(0, 4000);
		mResp.b(0xAA);
		int at = mResp.size();
		mResp.s(0);
		mResp.i(number);
		// The state is always 1 here, whatever the error.
		mResp.b(1);
		mResp.b(severity);
		mResp.usvarchar(msg);
		mResp.bvarchar("POSDB");
		mResp.bvarchar("");
		mResp.i(1);
		mResp.putShort(at, mResp.size() - at - 2);
	}
}
