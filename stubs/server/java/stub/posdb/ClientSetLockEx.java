/*
 * Stand-in for SQL Server (posdb): procedure ClientSetLockEx(@Force, @ClientId, @Id, @Style, @Unlock,
 * @EmpId, @LastClient OUTPUT), the record locks of the clients (Style 0 order, 1 table) kept in
 * posClientLockInfo. @LastClient is 0 on success, else the ClientId holding the lock.
 * Part of the test stand-ins in stubs/, not of the client.
 */
package stub.posdb;

import java.sql.Connection;
import java.sql.SQLException;

public class ClientSetLockEx implements Procedure {
	@Override
	public void call(Connection db, Object[] params) throws SQLException {
		boolean force = DbHelper.intOf(params[0]) != 0;
		int clientId = DbHelper.intOf(params[1]);
		int id = DbHelper.intOf(params[2]);
		int style = DbHelper.intOf(params[3]);
		boolean unlock = DbHelper.intOf(params[4]) != 0;
		int empId = DbHelper.intOf(params[5]);
		int result = 0;

		synchronized (RowIds.LOCK) {
			int holder = DbHelper.queryInt(db, 0,
					"select ClientId from posClientLockInfo where Style = ? and LockId = ?", style, id);
			if (unlock) {
				// Only the holder's own lock is dropped, unless the unlock is forced.
				if (holder == clientId || force)
					DbHelper.update(db, "delete from posClientLockInfo where Style = ? and LockId = ?", style, id);
			} else if (holder != 0 && holder != clientId && !force) {
				result = holder;
			} else {
				DbHelper.update(db, "delete from posClientLockInfo where Style = ? and LockId = ?", style, id);
				DbHelper.update(db, "insert into posClientLockInfo(Style, LockId, ClientId, EmpId, LockTime) "
						+ "values(?, ?, ?, ?, current_timestamp)", style, id, clientId, empId);
			}
		}
		params[6] = result;
	}
}
