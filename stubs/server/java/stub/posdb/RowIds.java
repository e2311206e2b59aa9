/*
 * Stand-in for SQL Server (posdb): the row-id counters behind GetNewIdValue, GetNewOrderId and
 * RigsterClient. Part of the test stand-ins in stubs/, not of the client.
 *
 * Each logical sequence (the client's table number) keeps its last value in posSysRowId. A new value
 * is one past both that counter and the largest key already in the table the sequence feeds, so it
 * never collides with an existing row and is never 0. Allocation is serialised for the whole JVM
 * (every posdb session runs in this process); the client's sessions run in auto-commit mode, so each
 * value is committed as soon as it is handed out.
 */
package stub.posdb;

import java.sql.Connection;
import java.sql.SQLException;

final class RowIds {
	/** The daily ticket counter of GetNewOrderId lives in posSysRowId under this id. */
	static final int TICKET_COUNTER = -2;

	static final Object LOCK = new Object();

	private RowIds() {
	}

	/** The table and key column that sequence tableId feeds, or null for an unknown sequence. */
	static String[] keyOf(int tableId) {
		switch (tableId) {
		case 1: return new String[] {"posOrderItems", "ItemId"};
		case 2: return new String[] {"posOrder", "OrderId"};
		case 17: return new String[] {"posCustomer", "CustomerId"};
		case 20: return new String[] {"posClientInfo", "ClientId"};
		case 21: return new String[] {"posCustomerDeliveryInfo", "DeliveryId"};
		case 22: return new String[] {"posCashDrawer", "DrawerId"};
		case 37: return new String[] {"posOrderSubPay", "Id"};
		case 38: return new String[] {"posOrderItemChoice", "Id"};
		case 39: return new String[] {"posOrderAnnexFee", "Id"};
		case 42: return new String[] {"posReason", "ReasonId"};
		case 57: return new String[] {"posOrderItemsMember", "LstId"};
		case 58: return new String[] {"posOrderItemsMemberChoice", "Id"};
		case 59: return new String[] {"posCustomerPhone", "PhoneId"};
		case 60: return new String[] {"POSOrderRefund", "RefId"};
		case 61: return new String[] {"posCashDrawerAction", "ActId"};
		case 62: return new String[] {"POSCashDrawerActionDetail", "Id"};
		case 73: return new String[] {"POSOrderItemPizzaDevision", "DId"};
		case 74: return new String[] {"POSOrderItemPizzaToppings", "Id"};
		case 84: return new String[] {"posOrderItemsDiscount", "Id"};
		case 85: return new String[] {"posOrderDiscount", "Id"};
		case 101: return new String[] {"posOrderItems", "RowId"};
		case 102: return new String[] {"posOrderItemCombos", "ComboId"};
		default: return null;
		}
	}

	/** The next value of sequence tableId (always > 0), stored back in posSysRowId. */
	static int next(Connection db, int tableId) throws SQLException {
		synchronized (LOCK) {
			long value = DbHelper.queryInt(db, 0, "select IdValue from posSysRowId where TableId = ?", tableId);
			String[] key = keyOf(tableId);
			if (key != null) {
				int max = DbHelper.queryInt(db, 0, "select max(" + key[1] + ") from " + key[0]);
				value = Math.max(value, max);
			}
			if (tableId == 2) {
				// Order ids parked in the idle pool are handed out again by GetNewOrderId only.
				value = Math.max(value, DbHelper.queryInt(db, 0, "select max(IdelOrderId) from posSysOrderId"));
			}
			value = Math.max(value, 0) + 1;
			if (value > Integer.MAX_VALUE)
				throw new SQLException("Sequence " + tableId + " is exhausted");
			store(db, tableId, (int) value, null);
			return (int) value;
		}
	}

	/** The next ticket number of the day (1 on the first call of a day), stored back in posSysRowId. */
	static int nextTicket(Connection db) throws SQLException {
		synchronized (LOCK) {
			java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
			today = java.sql.Date.valueOf(today.toString());
			int value = DbHelper.queryInt(db, 0,
					"select IdValue from posSysRowId where TableId = ? and IdDate = ?", TICKET_COUNTER, today);
			int max = DbHelper.queryInt(db, 0,
					"select max(TodayIndex) from posOrder where cast(CreateTime as date) = ?", today);
			value = Math.max(value, max) + 1;
			store(db, TICKET_COUNTER, value, today);
			return value;
		}
	}

	private static void store(Connection db, int tableId, int value, java.sql.Date date) throws SQLException {
		if (DbHelper.update(db, "update posSysRowId set IdValue = ?, IdDate = ? where TableId = ?", value, date, tableId) == 0)
			DbHelper.update(db, "insert into posSysRowId(TableId, IdValue, IdDate) values(?, ?, ?)", tableId, value, date);
	}
}
