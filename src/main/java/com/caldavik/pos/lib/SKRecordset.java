/*
 * Gives callers one row-reading and row-writing interface over three back ends, picked by the type
 * code read from SKDBCtrl at construction: an Android Cursor (1), a JDBC ResultSet (2) or an
 * SKDBClient.MyRecordset (3). Each getter, setter and cursor move switches on that code and
 * forwards to the matching handle, which the caller must assign to the public field after
 * constructing. For type 1, setters stage values in a ContentValues that insertRow or updateRow
 * then writes through the SQLite database held by SKDBCtrl. The write order is moveToInsertRow,
 * then update calls, then insertRow or updateRow. If the handle for the active type is null, or
 * the type code is not 1, 2 or 3, reads return defaults and writes do nothing.
 */
package com.caldavik.pos.lib;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;

public class SKRecordset {

	private int mType;   // 1：SQLiteDB, 2：MySQLDB, 3：WebDB
	
	/**
	 * Source of the type code and, for type 1 writes, of the SQLite database that receives the
	 * staged row.
	 */
	private SKDBCtrl mDBCtrl = null;

	public ResultSet mResultSet = null;
	
	public Cursor mCursor = null;
	
	/**
	 * Staged column values for type 1 writes. Only moveToInsertRow replaces it; insertRow and
	 * updateRow leave it as is, so values from an earlier write carry into the next one unless
	 * moveToInsertRow is called first.
	 */
	private ContentValues row = new ContentValues();
	
	public SKDBClient.MyRecordset mMyRecordset = null;
	
	/**
	 * The type is fixed here, so the handle field the caller fills must match it; filling a
	 * different field leaves every call a no-op.
	 */
	public SKRecordset(SKDBCtrl dbctrl){
		mDBCtrl = dbctrl;
		mType = mDBCtrl.getDBType();
	}
	
	public void close() throws Exception{
		 switch(mType){
		 case 1:
			 if(mCursor != null)
			     mCursor.close();
			 break;

		 case 2:
			 if(mResultSet != null){
				 // The statement is fetched before the result set is closed because JDBC result
				 // set methods may throw once it is closed; closing the statement too frees the
				 // resources the query held.
				 Statement stat = mResultSet.getStatement();
				 mResultSet.close();
				 if(stat != null)
					 stat.close();
			 }
			 break;

		 case 3:
			 if(mMyRecordset != null)
				 mMyRecordset.close();
			 
			 break;
		 }
	}
	
	/**
	 * Closes a recordset on an error path, where a failed close adds nothing to the error already
	 * reported. A null recordset, one that was never opened, is skipped.
	 */
	public static void closeQuietly(SKRecordset datas) {
		if (datas == null)
			return;
		try {
			datas.close();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Case-insensitive linear search over the cursor's column names, returning the first match or
	 * -1 when there is no cursor or no match. For example, with columns {"ID", "Name"} the name
	 * "name" gives 1. The String overloads use it for type 1 only; the other types resolve names
	 * themselves.
	 */
	public int getColumnIndex(String name){
		int idx = -1 ;
		if(mCursor == null){
			return idx;
		}

		String[] colums = mCursor.getColumnNames();
		
		for(int i = 0;i < colums.length;i++){
			if(name.compareToIgnoreCase(colums[i]) == 0){
				idx = i;
				break;
			}
		}
		return idx;
	}
	
	/**
	 * Types 1 and 3 wrap a byte array already read in full, while type 2 hands back the driver's
	 * own stream. A null blob gives null for types 1 and 3.
	 */
	public InputStream getBinaryStream(int columnIndex) throws Exception{
		InputStream stm = null;
		
		 switch(mType){
		 case 1:
			 if(mCursor != null){
				 byte[] data = mCursor.getBlob(columnIndex);
				 if(data != null)
					 stm = new ByteArrayInputStream(data);
			 }
			 break;

		 case 2:
			 if(mResultSet != null){
				 stm = mResultSet.getBinaryStream(columnIndex);
			 }
			 break;

		 case 3:
			 if(mMyRecordset != null){
				 byte[] data = mMyRecordset.getBlob(columnIndex);
				 if(data != null)
					 stm = new ByteArrayInputStream(data);
			 }

			 break;
		 }
		return stm;
	}
	
	public InputStream getBinaryStream(String columnName) throws Exception{
		InputStream stm = null;
		
		 switch(mType){
		 case 1:
			 if(mCursor != null){
				 int nColumn = getColumnIndex(columnName);
				 byte[] data = mCursor.getBlob(nColumn);
				 if(data != null)
					 stm = new ByteArrayInputStream(data);
			 }
			 break;

		 case 2:
			 if(mResultSet != null){
				 stm = mResultSet.getBinaryStream(columnName);
			 }
			 break;

		 case 3:
			 if(mMyRecordset != null){
				 byte[] data = mMyRecordset.getBlob(columnName);
				 if(data != null)
					 stm = new ByteArrayInputStream(data);
			 }

			 break;
		 }
		return stm;
	}
	
	public byte[] getBlob(int columnIndex) throws Exception{
		byte[] blob = null;
		
		 switch(mType){
		 case 1:
			 if(mCursor != null){
				 blob = mCursor.getBlob(columnIndex);
			 }
			 break;

		 case 2:
			 if(mResultSet != null){
				 // A null JDBC Blob leaves the result null rather than an empty array.
				 Blob bfFileContent = mResultSet.getBlob(columnIndex);
                 if(bfFileContent != null)
				     blob = bfFileContent.getBytes(1, (int)bfFileContent.length());
			 }
			 break;

		 case 3:
			 if(mMyRecordset != null){
				 blob = mMyRecordset.getBlob(columnIndex);
			 }
			 break;
		 }
		return blob;
	}
	
	public byte[] getBlob(String columnName) throws Exception{
		byte[] blob = null;
		
		 switch(mType){
		 case 1:
			 if(mCursor != null){
				 int nColumn = getColumnIndex(columnName);
				 blob = mCursor.getBlob(nColumn);
			 }
			 break;

		 case 2:
			 if(mResultSet != null){
				 Blob bfFileContent = mResultSet.getBlob(columnName);
                 if(bfFileContent != null)
				     blob = bfFileContent.getBytes(1, (int)bfFileContent.length());
			 }
			 break;

		 case 3:
			 if(mMyRecordset != null){
				 blob = mMyRecordset.getBlob(columnName);
			 }
			 break;
		 }
		return blob;
	}
	
	/**
	 * The numeric getters return 0 when no handle is set; a present handle decides how SQL NULL
	 * and type conversion are handled.
	 */
	public double getDouble(int columnIndex) throws Exception{
		double x = 0.0;
		
		 switch(mType){
		 case 1:
			 if(mCursor != null){
				 x = mCursor.getDouble(columnIndex);
			 }
			 break;

		 case 2:
			 if(mResultSet != null){
				 x = mResultSet.getDouble(columnIndex);
			 }
			 break;

		 case 3:
			 if(mMyRecordset != null){
				 x = mMyRecordset.getDouble(columnIndex);
			 }
			 break;
		 }
		return x;
	}
	
	public double getDouble(String columnName) throws Exception{
		double x = 0.0;
		
		 switch(mType){
		 case 1:
			 if(mCursor != null){
				 int nColumn = getColumnIndex(columnName);
				 x = mCursor.getDouble(nColumn);
			 }
			 break;

		 case 2:
			 if(mResultSet != null){
				 x = mResultSet.getDouble(columnName);
			 }
			 break;

		 case 3:
			 if(mMyRecordset != null){
				 x = mMyRecordset.getDouble(columnName);
			 }
			 break;
		 }
		return x;
	}
	
	public float getFloat(int columnIndex) throws Exception{
		float x = (float) 0.0;
		
		 switch(mType){
		 case 1:
			 if(mCursor != null){
				 x = mCursor.getFloat(columnIndex);
			 }
			 break;

		 case 2:
			 if(mResultSet != null){
				 x = mResultSet.getFloat(columnIndex);
			 }
			 break;

		 case 3:
			 if(mMyRecordset != null){
				 x = mMyRecordset.getFloat(columnIndex);
			 }
			 break;
		 }
		return x;
	}
	
	public float getFloat(String columnName) throws Exception{
		float x = (float) 0.0;
		
		 switch(mType){
		 case 1:
			 if(mCursor != null){
				 int nColumn = getColumnIndex(columnName);
			     x = mCursor.getFloat(nColumn);
			 }
			 break;

		 case 2:
			 if(mResultSet != null){
			     x = mResultSet.getFloat(columnName);
			 }
			 break;

		 case 3:
			 if(mMyRecordset != null){
			     x = mMyRecordset.getFloat(columnName);
			 }
			 break;
		 }
		return x;
	}
	
	public int getInt(int columnIndex) throws Exception{
		int x = 0;
		
		 switch(mType){
		 case 1:
			 if(mCursor != null){
				 x = mCursor.getInt(columnIndex);
			 }
			 break;

		 case 2:
			 if(mResultSet != null){
				 x = mResultSet.getInt(columnIndex);
			 }
			 break;

		 case 3:
			 if(mMyRecordset != null){
				 x = mMyRecordset.getInt(columnIndex);
			 }
			 break;
		 }
		return x;
	}
	
	public int getInt(String columnName) throws Exception{
		int x = 0;
		
		 switch(mType){
		 case 1:
			 if(mCursor != null){
				 int nColumn = getColumnIndex(columnName);
			     x = mCursor.getInt(nColumn);
			 }
			 break;

		 case 2:
			 if(mResultSet != null){
			     x = mResultSet.getInt(columnName);
			 }
			 break;

		 case 3:
			 if(mMyRecordset != null){
			     x = mMyRecordset.getInt(columnName);
			 }
			 break;
		 }
		return x;
	}
	
	/**
	 * The empty string is returned only when no handle is set; with a handle the back end's own
	 * result is returned, which may be null.
	 */
	public String getString(int columnIndex) throws Exception{
		String s = "";
		
		 switch(mType){
		 case 1:
			 if(mCursor != null){
				 s = mCursor.getString(columnIndex);
			 }
			 break;

		 case 2:
			 if(mResultSet != null){
				 s = mResultSet.getString(columnIndex);
			 }
			 break;

		 case 3:
			 if(mMyRecordset != null){
				 s = mMyRecordset.getString(columnIndex);
			 }
			 break;
		 }
		return s;
	}
	
	public String getString(String columnName) throws Exception{
		String s = "";
		
		 switch(mType){
		 case 1:
			 if(mCursor != null){
				 int nColumn = getColumnIndex(columnName);
			     s = mCursor.getString(nColumn);
			 }
			 break;

		 case 2:
			 if(mResultSet != null){
			     s = mResultSet.getString(columnName);
			 }
			 break;

		 case 3:
			 if(mMyRecordset != null){
			     s = mMyRecordset.getString(columnName);
			 }
			 break;
		 }
		return s;
	}
	
	public Timestamp getTimestamp(int columnIndex) throws Exception{
		// Current time when no source is available for the DB type
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		
		 switch(mType){
		 case 1:
			 if(mCursor != null){
				 // SQLite holds timestamps as text, so the column is read as a string and parsed
				 // by Timestamp.valueOf, which expects the JDBC escape form and throws
				 // IllegalArgumentException on any other text. Null or empty text yields null.
				 String s = mCursor.getString(columnIndex);
				 if(s != null && s.length() != 0){
					 ts = Timestamp.valueOf(s);
				 } else {
					 ts = null;
				 }
			 }
			 break;

		 case 2:
			 if(mResultSet != null){
			     ts = mResultSet.getTimestamp(columnIndex);
			 }
			 break;

		 case 3:
			 if(mMyRecordset != null){
			     ts = mMyRecordset.getTimestamp(columnIndex);
			 }
			 break;
		 }
		return ts;
	}
	
	public Timestamp getTimestamp(String columnName) throws Exception{
		// Unlike the index overload, this one starts from null, so an unset handle gives null
		// instead of the current time.
		Timestamp ts = null;
		
		 switch(mType){
		 case 1:
			 if(mCursor != null){
				 int nColumn = getColumnIndex(columnName);
				 String s = mCursor.getString(nColumn);
                 if(s != null && s.length() != 0){
                     ts = Timestamp.valueOf(s);
                 }
			 }
			 break;

		 case 2:
			 if(mResultSet != null){
			     ts = mResultSet.getTimestamp(columnName);
			 }
			 break;

		 case 3:
			 if(mMyRecordset != null){
			     ts = mMyRecordset.getTimestamp(columnName);
			 }
			 break;
		 }
		return ts;
	}
	

	/**
	 * For type 1 the table name and staged row go to SQLiteDatabase.insert; type 2 ignores tabname
	 * and inserts the insert row built by the JDBC update calls; type 3 passes the table on.
	 */
	public void insertRow(String tabname) throws Exception{
		 switch(mType){
		 case 1:
             if(mDBCtrl.getSQLLiteDB() != null){
            	 mDBCtrl.getSQLLiteDB().insert(tabname, null, row);
             }
			 break;

		 case 2:
			 if(mResultSet != null){
				 mResultSet.insertRow();
			 }
			 break;

		 case 3:
			 if(mMyRecordset != null){
				 mMyRecordset.insertRow(tabname);
			 }
			 break;
		 }
	}
	
	/**
	 * Type 1 just starts a fresh staging row; nothing touches the database until insertRow.
	 */
	public void moveToInsertRow() throws Exception{
		 switch(mType){
		 case 1:
			 row = new ContentValues();
			 break;

		 case 2:
			 if(mResultSet != null){
				 mResultSet.moveToInsertRow();
			 }
			 break;

		 case 3:
			 if(mMyRecordset != null){
				 mMyRecordset.moveToInsertRow();
			 }
			 break;
		 }
	}
	
	/**
	 * For type 1, strWhere is used as a complete WHERE clause with no bound arguments, so every
	 * staged column is written to every row it matches. Type 2 ignores both arguments and writes
	 * the result set's current row, which needs an updatable result set.
	 */
	public void updateRow(String tabname, String strWhere) throws Exception{
		 switch(mType){
		 case 1:
             if(mDBCtrl.getSQLLiteDB() != null){
            	 mDBCtrl.getSQLLiteDB().update(tabname, row, strWhere, null);
             }
			 break;

		 case 2:
			 if(mResultSet != null){
				 mResultSet.updateRow();
			 }
			 break;

		 case 3:
			 if(mMyRecordset != null){
				 mMyRecordset.updateRow(tabname, strWhere);
			 }
			 break;
		 }
	}
	
	/**
	 * The type 1 index overloads turn the index into a name through the cursor, so the index
	 * follows the cursor's column order. They also need mCursor set even though the value goes
	 * only to the staging row; without a cursor nothing is staged.
	 */
	public void updateDouble(int columnIndex, double x) throws Exception{
		 switch(mType){
		 case 1:
            if(mCursor != null){
            	String columnName = mCursor.getColumnName(columnIndex);
            	row.put(columnName, x);
            }
			break;

		 case 2:
			 if(mResultSet != null){
				 mResultSet.updateDouble(columnIndex, x);
			 }
			break;

		 case 3:
			 if(mMyRecordset != null){
				 mMyRecordset.setDouble(columnIndex, x);
			 }
			 break;
		 }
	}
	
	/**
	 * The type 1 name overloads stage under the given name as written, with no check against the
	 * cursor's columns, though a null cursor still skips the put.
	 */
	public void updateDouble(String columnName, double x) throws Exception{
		 switch(mType){
		 case 1:
            if(mCursor != null){
            	row.put(columnName, x);
            }
			break;

		 case 2:
			 if(mResultSet != null){
				 mResultSet.updateDouble(columnName, x);
			 }
			break;

		 case 3:
			 if(mMyRecordset != null){
				 mMyRecordset.setDouble(columnName, x);
			 }
			 break;
		 }
	}
	
	public void updateFloat(int columnIndex, float x) throws Exception{
		 switch(mType){
		 case 1:
            if(mCursor != null){
            	String columnName = mCursor.getColumnName(columnIndex);
            	row.put(columnName, x);
            }
			break;

		 case 2:
			 if(mResultSet != null){
				 mResultSet.updateFloat(columnIndex, x);
			 }
			break;

		 case 3:
			 if(mMyRecordset != null){
				 mMyRecordset.setFloat(columnIndex, x);
			 }
			 break;
		 }
	}
	
	public void updateFloat(String columnName, float x) throws Exception{
		 switch(mType){
		 case 1:
            if(mCursor != null){
           	    row.put(columnName, x);
            }
			break;

		 case 2:
			 if(mResultSet != null){
				 mResultSet.updateFloat(columnName, x);
			 }
			break;

		 case 3:
			 if(mMyRecordset != null){
				 mMyRecordset.setFloat(columnName, x);
			 }
			 break;
		 }
	}
	
	public void updateInt(int columnIndex, int x) throws Exception{
		 switch(mType){
		 case 1:
            if(mCursor != null){
            	String columnName = mCursor.getColumnName(columnIndex);
            	row.put(columnName, x);
            }
			break;

		 case 2:
			 if(mResultSet != null){
				 mResultSet.updateInt(columnIndex, x);
			 }
			break;

		 case 3:
			 if(mMyRecordset != null){
				 mMyRecordset.setInt(columnIndex, x);
			 }
			 break;
		 }
	}
	
	public void updateInt(String columnName, int x) throws Exception{
		 switch(mType){
		 case 1:
            if(mCursor != null){
           	    row.put(columnName, x);
            }
			break;

		 case 2:
			 if(mResultSet != null){
				 mResultSet.updateInt(columnName, x);
			 }
			break;

		 case 3:
			 if(mMyRecordset != null){
				 mMyRecordset.setInt(columnName, x);
			 }
			 break;
		 }
	}
	
	/**
	 * For type 1 an empty string is staged, not a null value.
	 */
	public void updateNull(int columnIndex) throws Exception{
		 switch(mType){
		 case 1:
            if(mCursor != null){
            	String columnName = mCursor.getColumnName(columnIndex);
            	row.put(columnName, "");
            }
			break;

		 case 2:
			 if(mResultSet != null){
				 mResultSet.updateNull(columnIndex);
			 }
			break;

		 case 3:
			 if(mMyRecordset != null){
				 mMyRecordset.setNull(columnIndex);
			 }
			 break;
		 }
	}
	
	public void updateNull(String columnName) throws Exception{
		 switch(mType){
		 case 1:
           if(mCursor != null){
        	    row.put(columnName, "");
           }
			break;

		 case 2:
			 if(mResultSet != null){
				 mResultSet.updateNull(columnName);
			 }
			break;

		 case 3:
			 if(mMyRecordset != null){
				 mMyRecordset.setNull(columnName);
			 }
			 break;
		 }
	}
	
	public void updateString(int columnIndex, String x) throws Exception{
		 switch(mType){
		 case 1:
            if(mCursor != null){
            	String columnName = mCursor.getColumnName(columnIndex);
            	row.put(columnName, x);
            }
			break;

		 case 2:
			 if(mResultSet != null){
				 mResultSet.updateString(columnIndex, x);
			 }
			break;

		 case 3:
			 if(mMyRecordset != null){
				 mMyRecordset.setString(columnIndex, x);
			 }
			 break;
		 }
	}
	
	public void updateString(String columnName, String x) throws Exception{
		 switch(mType){
		 case 1:
           if(mCursor != null){
           	    row.put(columnName, x);
           }
			break;

		 case 2:
			 if(mResultSet != null){
				 mResultSet.updateString(columnName, x);
			 }
			break;

		 case 3:
			 if(mMyRecordset != null){
				 mMyRecordset.setString(columnName, x);
			 }
			 break;
		 }
	}
	
	/**
	 * Types 1 and 2 share one path: the time is formatted to text by MercuryPOSApp.datetimeToStr
	 * and stored through updateString, so type 2 also writes a string column value. Type 3 keeps
	 * the Timestamp. A null x throws from getTime before any back end is reached.
	 */
	public void updateTimestamp(int columnIndex, Timestamp x) throws Exception{
		 switch(mType){
		 case 1:
		 case 2:
			 String strTime = MercuryPOSApp.datetimeToStr(new Date(x.getTime()));
			 updateString(columnIndex, strTime);
			 break;

		 case 3:
			 if(mMyRecordset != null){
				 mMyRecordset.setTimestamp(columnIndex, x);
			 }
			 break;
		 }
	}
	
	/**
	 * Same split as the Timestamp overload; for type 3 the Date is wrapped in a Timestamp with the
	 * same millisecond value.
	 */
	public void updateTimestamp(int columnIndex, Date x) throws Exception{
		 switch(mType){
		 case 1:
		 case 2:
			 String strTime = MercuryPOSApp.datetimeToStr(x);
			 updateString(columnIndex, strTime);
			 break;

		 case 3:
			 if(mMyRecordset != null){
				 mMyRecordset.setTimestamp(columnIndex, new Timestamp(x.getTime()));
			 }
			 break;
		 }
	}
	
	public void updateTimestamp(String columnName, Timestamp x) throws Exception{
		 switch(mType){
		 case 1:
		 case 2:
			 String strTime = MercuryPOSApp.datetimeToStr(new Date(x.getTime()));
			 updateString(columnName, strTime);
			 break;

		 case 3:
			 if(mMyRecordset != null){
				 mMyRecordset.setTimestamp(columnName, x);
			 }
			 break;
		 }
	}
	
	/**
	 * Type 3 receives a new Timestamp built from the Date's milliseconds, so the caller's Date is
	 * not passed through.
	 */
	public void updateTimestamp(String columnName, Date x) throws Exception{
		 switch(mType){
		 case 1:
		 case 2:
			 String strTime = MercuryPOSApp.datetimeToStr(x);
			 updateString(columnName, strTime);
			 break;

		 case 3:
			 if(mMyRecordset != null){
				 mMyRecordset.setTimestamp(columnName, new Timestamp(x.getTime()));
			 }
			 break;
		 }
	}
	
	/**
	 * Moves to the first row and reports whether one exists; false also covers an empty result, a
	 * missing handle or an unknown type.
	 */
	public boolean first() throws Exception{
		boolean br = false;
		 switch(mType){
		 case 1:
            if(mCursor != null){
            	br = mCursor.moveToFirst();
            }
			break;

		 case 2:
			 if(mResultSet != null){
				 br = mResultSet.first();
			 }
			break;

		 case 3:
			 if(mMyRecordset != null){
				 br = mMyRecordset.first();
			 }
			 break;
		 }
		 return br;
	}
	
	/**
	 * Reports false on an empty result as well as when no handle is set. For type 2 JDBC needs a
	 * scrollable result set to move here.
	 */
	public boolean last() throws Exception{
		boolean br = false;
		 switch(mType){
		 case 1:
           if(mCursor != null){
        	   br = mCursor.moveToLast();
           }
			break;

		 case 2:
			 if(mResultSet != null){
				 br = mResultSet.last();
			 }
			break;

		 case 3:
			 if(mMyRecordset != null){
				 br = mMyRecordset.last();
			 }
			 break;
		 }
		 return br;
	}
	
	/**
	 * A Cursor and a ResultSet both start before the first row, so a while loop over next() visits
	 * every row from the first without calling first().
	 */
	public boolean next() throws Exception{
		boolean br = false;
		 switch(mType){
		 case 1:
            if(mCursor != null){
            	br = mCursor.moveToNext();
            }
			break;

		 case 2:
			 if(mResultSet != null){
				 br = mResultSet.next();
			 }
			break;

		 case 3:
			 if(mMyRecordset != null){
				 br = mMyRecordset.next();
			 }
			 break;
		 }
		 return br;
	}
}
