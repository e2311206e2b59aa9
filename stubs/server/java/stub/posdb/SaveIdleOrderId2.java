/*
 * Stand-in for SQL Server (posdb): procedure SaveIdleOrderId2(@OrderId int, @TicketId int), which parks
 * an order id that was handed out but never saved, so GetNewOrderId can hand it out again.
 * Part of the test stand-ins in stubs/, not of the client.
 *
 * The client calls it from a finalizer, also with 0 and with ids of orders that live on, so ids that
 * are 0 or negative, already saved in posOrder, locked as an order by some client (being edited) or
 * already parked are ignored.
 */
package stub.posdb;

import java.sql.Connection;
import java.sql.SQLException;

public class SaveIdleOrderId2 implements Procedure {
	@Override
	public void call(Connection db, Object[] params) throws SQLException {
		int orderId = DbHelper.intOf(params[0]);
		if (orderId <= 0)
			return;
		synchronized (RowIds.LOCK) {
			if (isInUse(db, orderId)
					|| DbHelper.exists(db, "select IdelOrderId from posSysOrderId where IdelOrderId = ?", orderId))
				return;
			DbHelper.update(db, "insert into posSysOrderId(IdelOrderId, TicketId) values(?, ?)",
					orderId, DbHelper.intOf(params[1]));
		}
	}

	/** True when the order id is saved in posOrder or locked as an order (lock style 0). */
	static boolean isInUse(Connection db, int orderId) throws SQLException {
		return DbHelper.exists(db, "select OrderId from posOrder where OrderId = ?", orderId)
				|| DbHelper.exists(db, "select LockId from posClientLockInfo where Style = 0 and LockId = ?", orderId);
	}
}
