/*
 * Stand-in for SQL Server (posdb): one stored procedure of the posdb database, run on the
 * H2 connection of the calling session. Part of the test stand-ins in stubs/, not of the client.
 */
package stub.posdb;

import java.sql.Connection;
import java.sql.SQLException;

public interface Procedure {
	/**
	 * params holds the call's parameter values in order (null for an OUTPUT-only parameter);
	 * the procedure writes its OUTPUT values back into params.
	 */
	void call(Connection db, Object[] params) throws SQLException;
}
