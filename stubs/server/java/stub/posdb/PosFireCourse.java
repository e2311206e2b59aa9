/*
 * Stand-in for SQL Server (posdb): procedure POS_FireCourse(@OrderId int, @Course int), which releases
 * the held items (Status 1 auto hold, 2 manual hold) of one course of an order so they go to the
 * kitchen now. Part of the test stand-ins in stubs/, not of the client.
 */
package stub.posdb;

import java.sql.Connection;
import java.sql.SQLException;

public class PosFireCourse implements Procedure {
	@Override
	public void call(Connection db, Object[] params) throws SQLException {
		DbHelper.update(db, "update posOrderItems set Status = 0, HoldTime = null "
				+ "where OrderId = ? and Course = ? and Status in (1, 2)",
				DbHelper.intOf(params[0]), DbHelper.intOf(params[1]));
	}
}
