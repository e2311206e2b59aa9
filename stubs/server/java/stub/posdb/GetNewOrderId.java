/*
 * Stand-in for SQL Server (posdb): procedure GetNewOrderId(@OrderId int OUTPUT, @TicketId int OUTPUT),
 * a new order id (an idle one from posSysOrderId first) and the next ticket number of the day.
 * Part of the test stand-ins in stubs/, not of the client.
 */
package stub.posdb;

import java.sql.Connection;
import java.sql.SQLException;

public class GetNewOrderId implements Procedure {
	@Override
	public void call(Connection db, Object[] params) throws SQLException {
		synchronized (RowIds.LOCK) {
			int orderId = 0;
			while (orderId == 0) {
				int idle = DbHelper.queryInt(db, 0, "select min(IdelOrderId) from posSysOrderId");
				if (idle == 0)
					break;
				DbHelper.update(db, "delete from posSysOrderId where IdelOrderId = ?", idle);
				if (idle > 0 && !SaveIdleOrderId2.isInUse(db, idle))
					orderId = idle;
			}
			if (orderId == 0)
				orderId = RowIds.next(db, 2);
			params[0] = orderId;
			params[1] = RowIds.nextTicket(db);
		}
	}
}
