/*
 * Stand-in for SQL Server (posdb): procedure RigsterClient(@Rewrite int, @MAC nvarchar,
 * @ClientName nvarchar OUTPUT, @ClientId int OUTPUT) [name spelled as the client calls it]: finds the
 * station by MAC in posClientInfo or adds it, renames it when @Rewrite = 1, and returns its stored
 * name and id. Part of the test stand-ins in stubs/, not of the client.
 */
package stub.posdb;

import java.sql.Connection;
import java.sql.SQLException;

public class RigsterClient implements Procedure {
	@Override
	public void call(Connection db, Object[] params) throws SQLException {
		boolean rewrite = DbHelper.intOf(params[0]) == 1;
		String mac = DbHelper.stringOf(params[1]);
		String name = DbHelper.stringOf(params[2]);

		synchronized (RowIds.LOCK) {
			int clientId = DbHelper.queryInt(db, 0,
					"select min(ClientId) from posClientInfo where MAC = ?", mac);
			if (clientId == 0) {
				clientId = RowIds.next(db, 20);
				DbHelper.update(db, "insert into posClientInfo(ClientId, Caption, MAC, WorkingMode, EMVTerminal) "
						+ "values(?, ?, ?, 0, '')", clientId, name, mac);
			} else if (rewrite) {
				DbHelper.update(db, "update posClientInfo set Caption = ? where ClientId = ?", name, clientId);
			}
			String caption = DbHelper.queryString(db, "select Caption from posClientInfo where ClientId = ?", clientId);
			params[2] = caption == null ? "" : caption;
			params[3] = clientId;
		}
	}
}
