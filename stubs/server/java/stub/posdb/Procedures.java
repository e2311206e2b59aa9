/*
 * Stand-in for SQL Server (posdb): the stored procedures of the posdb database by name, for the TDS
 * front end that answers the client's {call ...} statements. Part of the test stand-ins in stubs/,
 * not of the client.
 */
package stub.posdb;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class Procedures {
	private static final Map<String, Procedure> PROCEDURES = new HashMap<String, Procedure>();

	static {
		PROCEDURES.put("getnewidvalue", new GetNewIdValue());
		PROCEDURES.put("getneworderid", new GetNewOrderId());
		PROCEDURES.put("saveidleorderid2", new SaveIdleOrderId2());
		PROCEDURES.put("clientsetlockex", new ClientSetLockEx());
		PROCEDURES.put("rigsterclient", new RigsterClient());
		PROCEDURES.put("pos_firecourse", new PosFireCourse());
		PROCEDURES.put("savecustomchoice", new SaveCustomChoice());
	}

	private Procedures() {
	}

	/**
	 * The procedure called name (any case; "[x]" quoting and a "dbo." owner are allowed), or null when
	 * posdb has no such procedure.
	 */
	public static Procedure get(String name) {
		if (name == null)
			return null;
		String key = name.trim().replace("[", "").replace("]", "").toLowerCase(Locale.ROOT);
		if (key.startsWith("dbo."))
			key = key.substring(4);
		return PROCEDURES.get(key);
	}
}
