/*
 * Stand-in for SQL Server (posdb): creates the posdb database in H2 (in memory, MODE=MSSQLServer)
 * with its schema (posdb/schema.sql, then posdb/schema-menu.sql), the dbo functions and procedure
 * triggers they bind, and the setup rows (posdb/data.sql), and hands out the JDBC URL that the TDS
 * front end opens one connection per session with. Part of the test stand-ins in stubs/, not of the
 * client.
 *
 * URL settings: identifiers resolve case-insensitively and keep their case (the client writes
 * Calctotal and CalcTotal, posOrderitemsDiscount, TOCId ...), strings compare case-insensitively as
 * under SQL Server's default collation (passwords, MAC), and Row and Value stay usable as column names.
 * The URL carries the user, so DriverManager.getConnection(url) is enough.
 */
package stub.posdb;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.h2.tools.RunScript;

public final class PosDb {
	/** Loaded in this order. */
	private static final String[] SCRIPTS = {"posdb/schema.sql", "posdb/schema-menu.sql", "posdb/data.sql"};
	private static final String SETTINGS = ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE"
			+ ";IGNORECASE=TRUE;NON_KEYWORDS=ROW,VALUE;DB_CLOSE_DELAY=-1;USER=sa;PASSWORD=";

	private static final Map<String, String> DATABASES = new HashMap<String, String>();

	private PosDb() {
	}

	/**
	 * The JDBC URL of the in-memory database called name, created and loaded on the first call for
	 * that name; later calls return the same URL and leave its data as it is.
	 */
	public static synchronized String create(String name) throws SQLException {
		String url = DATABASES.get(name);
		if (url != null)
			return url;

		url = "jdbc:h2:mem:" + name + SETTINGS;
		try (Connection db = DriverManager.getConnection(url)) {
			for (String script : SCRIPTS)
				runScript(db, script);
		}
		DATABASES.put(name, url);
		return url;
	}

	private static void runScript(Connection db, String resource) throws SQLException {
		InputStream in = PosDb.class.getClassLoader().getResourceAsStream(resource);
		if (in == null)
			throw new SQLException("posdb script not found on the class path: " + resource);
		try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			RunScript.execute(db, reader);
		} catch (IOException e) {
			throw new SQLException("cannot read " + resource, e);
		} catch (SQLException e) {
			throw new SQLException(resource + ": " + e.getMessage(), e.getSQLState(), e.getErrorCode(), e);
		}
	}
}
