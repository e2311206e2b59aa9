/*
 * Gives a keyset server-side result set its positioned delete, insert, update and refresh
 * operations by handing each one to a ServerFetchBuffer built from that result set. The row count
 * is read from the statement once, at construction. After that, only insertRow changes it, adding
 * one per insert; deleteRow leaves the count unchanged, so isResultSetEmpty still sees deleted
 * rows.
 */
package com.microsoft.sqlserver.jdbc;

final class KeysetServerCursor extends PositionedCursor {
   private SQLServerStatement stmt;
   private int rowCount;
   private ServerFetchBuffer fetchBuffer;

   KeysetServerCursor(SQLServerResultSet set) {
      super(new ServerFetchBuffer(set));
      // Keeps a typed reference to the same buffer object the superclass holds, so both work on
      // one fetch position.
      this.fetchBuffer = (ServerFetchBuffer)super.fetchBuffer;
      this.rowCount = set.stmt.getServerCursorRowCount();
      this.stmt = set.stmt;
   }

   final void deleteRow() throws SQLServerException {
      this.fetchBuffer.deleteRow();
   }

   final int getRowCount() throws SQLServerException {
      return this.rowCount;
   }

   final void insertRow() throws SQLServerException {
      this.fetchBuffer.insertRow();
      ++this.rowCount;
   }

   final boolean isResultSetEmpty() throws SQLServerException {
      return this.getRowCount() == 0;
   }

   final void refreshRow() throws SQLServerException {
      this.fetchBuffer.refresh();
   }

   final boolean rowDeleted() throws SQLServerException {
      return this.fetchBuffer.rowDeleted();
   }

   final void updateRow() throws SQLServerException {
      this.fetchBuffer.updateRow();
   }
}
