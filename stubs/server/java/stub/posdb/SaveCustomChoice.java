/*
 * Stand-in for SQL Server (posdb): procedure SaveCustomChoice(@Name nvarchar, @Price float,
 * @CId int OUTPUT, @SetId int OUTPUT): adds a custom choice (ids above 9000000, in choice set 9000000
 * "Custom") and keeps its name as a type-2 posReason suggestion. The price is not stored: the client
 * keeps it with the order item's choice. Part of the test stand-ins in stubs/, not of the client.
 */
package stub.posdb;

import java.sql.Connection;
import java.sql.SQLException;

public class SaveCustomChoice implements Procedure {
	static final int CUSTOM_ID = 9000000;

	@Override
	public void call(Connection db, Object[] params) throws SQLException {
		String name = DbHelper.stringOf(params[0]).trim();
		int cId;

		synchronized (RowIds.LOCK) {
			cId = DbHelper.queryInt(db, CUSTOM_ID, "select max(CId) from posChoice where CId >= ?", CUSTOM_ID) + 1;
			DbHelper.update(db, "insert into posChoice(CId, Name, NameRId, ActiveFlag, Mask, PriceModifier, "
					+ "FixAmount, Percentage, SchId) values(?, ?, 0, 1, 0, 0, 0, 0, 0)", cId, name);

			if (!DbHelper.exists(db, "select SetId from posChoiceSet where SetId = ?", CUSTOM_ID))
				DbHelper.update(db, "insert into posChoiceSet(SetId, Name, Mask, NameRId, IsMultiChoice, ActiveFlag, "
						+ "OverridePrice, FixAmount, Percentage) values(?, 'Custom', 0, 0, 1, 1, 0, 0, 0)", CUSTOM_ID);
			if (!DbHelper.exists(db, "select CId from posChoiceSetList where SetId = ? and CId = ?", CUSTOM_ID, cId))
				DbHelper.update(db, "insert into posChoiceSetList(SetId, CId, CSId) values(?, ?, 0)", CUSTOM_ID, cId);

			if (name.length() > 0
					&& !DbHelper.exists(db, "select ReasonId from posReason where ReasonType = 2 and ReasonName = ?", name))
				DbHelper.update(db, "insert into posReason(ReasonId, ReasonType, ReasonName) values(?, 2, ?)",
						RowIds.next(db, 42), name);
		}
		params[2] = cId;
		params[3] = CUSTOM_ID;
	}
}
