/*
 * Stand-in for SQL Server (posdb): procedure GetNewIdValue(@TableId int, @IdValue int OUTPUT), the next
 * row id of one of the client's logical sequences. Part of the test stand-ins in stubs/, not of the client.
 */
package stub.posdb;

import java.sql.Connection;
import java.sql.SQLException;

public class GetNewIdValue implements Procedure {
	@Override
	public void call(Connection db, Object[] params) throws SQLException {
		params[1] = RowIds.next(db, DbHelper.intOf(params[0]));
	}
}
