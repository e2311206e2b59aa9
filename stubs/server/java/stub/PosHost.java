/*
 * Stand-in for the POS server machine as a whole, on loopback: the posdb database (H2) behind the SQL Server
 * stand-in (TDS on a free TCP port, SQL Browser on UDP 1434 for instance "posinstance") and the POS server's
 * own services (PosServer: beacon and caller id, change notification, call accept, card gateway).
 * main() runs it and reads plain lines on standard input:
 *   call <phone> [name]   a call rings on the next free line
 *   hangup [line]         the call on that line (or every call) stops ringing
 *   change [style]        the server data changed (style defaults to 0)
 *   quit
 * start()/stop() run the same in-process for tests.
 */
package stub;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import stub.posdb.PosDb;
import stub.posdb.SqlBrowser;
import stub.posdb.TdsServer;
import stub.posserver.PosServer;

public final class PosHost {
	public static final String INSTANCE = "posinstance";
	private static final String USAGE = "commands: call <phone> [name] | hangup [line] | change [style] | quit";

	private static TdsServer tds;
	private static SqlBrowser browser;
	private static PosServer server;
	private static String dbUrl;
	private static int tdsPort;

	private PosHost() {
	}

	/** Starts the database, its SQL Server front and the POS server services; returns the services. */
	public static synchronized PosServer start() throws Exception {
		if (server != null)
			return server;
		try {
			dbUrl = PosDb.create("posdb");
			tds = new TdsServer(dbUrl);
			tdsPort = tds.start(0);
			browser = new SqlBrowser();
			browser.start(INSTANCE, tdsPort);
			server = new PosServer();
			server.start(dbUrl);
			return server;
		} catch (Exception e) {
			stop();
			throw e;
		}
	}

	/** Stops what start() opened (the posdb data stay in memory for the next start). */
	public static synchronized void stop() {
		if (server != null)
			server.stop();
		if (browser != null)
			browser.stop();
		if (tds != null)
			tds.stop();
		server = null;
		browser = null;
		tds = null;
	}

	public static synchronized String dbUrl() {
		return dbUrl;
	}

	public static synchronized int tdsPort() {
		return tdsPort;
	}

	public static void main(String[] args) throws Exception {
		PosServer s = start();
		System.out.printf("posdb %s, SQL Server 127.0.0.1\\%s on TCP %d (SQL Browser UDP 1434), beacon %s:%d, changes %s:%d, "
				+ "call accept UDP %d, card gateway TCP %d%n", dbUrl, INSTANCE, tdsPort, PosServer.GROUP, PosServer.BEACON_PORT,
				PosServer.GROUP, PosServer.NOTIFY_PORT, PosServer.CALL_ACCEPT_PORT, PosServer.CARD_PORT);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			String[] w = line.trim().split("\\s+", 3);
			try {
				switch (w[0].toLowerCase()) {
					case "call":
						System.out.printf("line %d rings: %s%n", s.ring(w[1]), line.trim().substring(5).trim());
						break;
					case "hangup":
						if (w.length > 1)
							s.ringStop(Integer.parseInt(w[1]));
						else
							s.hangup();
						break;
					case "change":
						s.notifyChange(w.length > 1 ? Integer.parseInt(w[1]) : 0);
						break;
					case "quit":
						stop();
						return;
					case "":
						break;
					default:
						System.out.println(USAGE);
						break;
				}
			} catch (RuntimeException e) {
				System.out.println(USAGE);
			}
		}
		// standard input closed: keep serving until the process is ended
		Thread.currentThread().join();
	}
}
