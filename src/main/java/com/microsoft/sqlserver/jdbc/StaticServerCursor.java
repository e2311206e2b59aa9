package com.microsoft.sqlserver.jdbc;

/**
 * StaticServerCursor emulates a static cursor for scroll-insensitive RSes. A static cursor is insensitive and read-only.
 * 
 * Whenever the updateXXX methods would be applied, we instead throw an exception.
 */

final class StaticServerCursor extends PositionedCursor {
    /** the fetch buffer */
    private ServerFetchBuffer fetchBuffer;

    /** the owning statement */
    private SQLServerStatement stmt;

    /**
     * The buffer is built before the superclass exists, so the typed field below is taken back
     * from super.fetchBuffer. Both fields then name the same object.
     */
    StaticServerCursor(SQLServerResultSet RS) {
        super(new ServerFetchBuffer(RS));
        fetchBuffer = (ServerFetchBuffer) super.fetchBuffer;
        stmt = RS.stmt;
    }

    /**
     * Emptiness comes from the server-reported row count, not from what the fetch buffer holds.
     */
    final boolean isResultSetEmpty() throws SQLServerException {
        return (getRowCount() == 0);
    }

    final void deleteRow() throws SQLServerException {
        SQLServerResultSet.throwNotUpdatable(stmt);
    }

    final void insertRow() throws SQLServerException {
        SQLServerResultSet.throwNotUpdatable(stmt);
    }

    final void updateRow() throws SQLServerException {
        SQLServerResultSet.throwNotUpdatable(stmt);
    }

    /**
     * A static cursor is insensitive, so there is never anything to refresh. For the same reason
     * rowDeleted always reports false.
     */
    final void refreshRow() throws SQLServerException {
        // a no-op
    }

    final boolean rowDeleted() throws SQLServerException {
        return false;
    }

    final int getRowCount() throws SQLServerException {
        return stmt.getServerCursorRowCount();
    }
}
