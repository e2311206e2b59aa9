/*
 * Puts one set of open, query and exec calls in front of three database backends: a local SQLite
 * file, SQL Server over JDBC, and SKDBClient. The type given to the constructor decides which
 * backend every later call is routed to, and only that backend's field is used. The usual order is
 * construct, open, then openQuest, openEditable or exec, then close. SQL Server queries reopen a
 * closed connection. The static initSQLLiteDB copies a bundled raw resource into the database file
 * the first time it is needed.
 */
package com.caldavik.pos.lib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class SKDBCtrl {
	public static final int DB_SQLLITE = 1;
	public static final int DB_SQLSERVER = 2;
	public static final int DB_MYSERVER = 3;
	/**
	 * Fixed by the constructor; every switch below dispatches on it.
	 */
	private int mType = DB_SQLLITE;
	private SQLiteDatabase mSQLite;
	private Connection     mSQLConnection = null;
	private String mSQLServer;
	private SKDBClient mMyServer = null;
	
	public SKDBCtrl(int dbType) {
		mType = dbType;
		// Only the SKDBClient backend is created here; the others are created by their open calls.
		if (mType == DB_MYSERVER)
			mMyServer = new SKDBClient();
	}

	public void close() {
		switch(mType) {
		case DB_SQLLITE:
			// Needs openSQLLite to have run first, since mSQLite is only assigned there.
			mSQLite.close();
			break;
		case DB_SQLSERVER:
			if (mSQLConnection != null) {
				try {
					mSQLConnection.close();
					// Nulling the field lets a later openSQLServer connect again instead of
					// returning early.
					mSQLConnection = null;
				} catch (SQLException e) {
					CLogMgmt.writeError(2, getClass().getSimpleName(), new Exception(e.getMessage()));
				}
			}
			break;
		case DB_MYSERVER:
			mMyServer.close();
			break;
		default:
			break;
		}
	}

	public boolean openSQLServer(String dbHost) {
		String ms = "";
		return openSQLServer(dbHost, ms);
	}
	
	public boolean openSQLServer(String dbHost, String errMsg) {
		boolean ret = false;
		// If a connection object already exists, this returns true without connecting again.
		if (mSQLConnection != null)
			return true;
		
		// dbHost is the server name; the instance name is fixed
		String connectionUrl = String.format("jdbc:sqlserver://%s\\posinstance;" +
				"databaseName=posdb;integratedSecurity=false;", dbHost);

		String userName = "<DB_USER>";
		String password = "<DB_PASSWORD>";

		try {  
			// Loading the driver class registers it with DriverManager before the connection
			// request.
			Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
			mSQLConnection = DriverManager.getConnection(connectionUrl, userName, password);      	   
			// The host is kept so reopenSQLServer can connect to it again.
			mSQLServer = dbHost;
			ret = true;
		}
		catch (Exception ex) {
			// Any failure is logged and reported to the caller only as a false result.
			errMsg = ex.getMessage();
			CLogMgmt.writeError(2, getClass().getSimpleName(), new Exception(errMsg));
		}
		return ret;
	}
	
	public boolean reopenSQLServer() {
		close();
		return openSQLServer(mSQLServer);
	}
	
	/**
	 * Only SQL Server does anything here; the other types report true.
	 */
	public boolean reopen() {
		boolean ret = true;
		switch(mType) {
		case DB_SQLLITE:
			break;
		case DB_SQLSERVER:
			ret = reopenSQLServer();
			break;
		}
		return ret;
	}
	
	public boolean openSQLLite(String dbName) {
		// Opens the file at that path, creating it if it is absent; errors come back as
		// exceptions, so the result is always true.
		mSQLite = SQLiteDatabase.openOrCreateDatabase(dbName, null);
		return true;
	}

	public boolean open(String Host) {
		boolean ret = true;
		switch(mType) {
		case DB_SQLLITE:
			ret = openSQLLite(Host);
			break;
		case DB_SQLSERVER:
			ret = openSQLServer(Host);
			break;
		case DB_MYSERVER:
			// do nothing for myserver
			break;
		default:
			// An unknown type cannot be opened.
			ret = false;
			break;
		}
		return ret;
	}

	public static void initSQLLiteDB(Context context,
			String dbFilePath,
			String dbFileName,
			int srcDBFileId) throws Exception {
		// Creates the directory chain; the file itself is then opened from dbFileName, which must
		// already be the full path.
		File path = new File(dbFilePath);
		if (!path.exists())
			path.mkdirs();

		File file = new File(dbFileName);
		// The copy happens only when the file is missing, so an existing database is never
		// overwritten.
		if (!file.exists()) {
			file.createNewFile();
			InputStream is = null;
			FileOutputStream os = null;
			boolean copied = false;
			try {
				is = context.getResources().openRawResource(srcDBFileId);
				os = new FileOutputStream(dbFileName);//实体的数据库
				byte[] buffer = new byte[1024];
				int count = 0;
				// Copies in 1024-byte chunks until read returns -1 at the end of the stream.
				while ((count = is.read(buffer)) > 0)
					os.write(buffer, 0, count);
				copied = true;
			} finally {
				try {
					if (os != null)
						os.close();
				} finally {
					// A failed copy deletes the partial file, so the next call retries; the
					// exception still propagates.
					if (!copied)
						file.delete();
					if (is != null)
						is.close();
				}
			}
		}
	}
	
	public SKRecordset openQuest(String sql) throws Exception {
		// A recordset is always returned; when the backend is not open, its cursor or result-set
		// field stays null.
		SKRecordset rst = new SKRecordset(this);
		
		switch (mType) {
		case DB_SQLLITE:
			if (mSQLite != null)
				rst.mCursor = mSQLite.rawQuery(sql, null);
			break;
		case DB_SQLSERVER:
			if (mSQLConnection != null) {
				// A closed connection is reopened first; if that fails, the recordset comes back
				// empty.
				if (mSQLConnection.isClosed() && !reopen())
					break;
				Statement stat = mSQLConnection.createStatement();                            
				rst.mResultSet = stat.executeQuery(sql);
			}
			break;
		case DB_MYSERVER:
			rst.mMyRecordset = mMyServer.openQuest(sql);
			break;
		}
		return rst;
	}

	public SKRecordset openEditable(String sql) throws Exception {
		SKRecordset rst = new SKRecordset(this);
		
		switch (mType) {
		case DB_SQLLITE:
			if (mSQLite != null)
				rst.mCursor = mSQLite.rawQuery(sql, null);
			break;
		case DB_SQLSERVER:
			if (mSQLConnection != null && mSQLConnection.isClosed())
				reopen();
			if (mSQLConnection != null) {
				// A scroll-sensitive, updatable result set lets the caller move through rows and
				// change them in place.
				Statement stat = mSQLConnection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
				rst.mResultSet = stat.executeQuery(sql);
			}
			break;
			
		case DB_MYSERVER:
			rst.mMyRecordset = mMyServer.openQuest(sql);
			break;
		}
		return rst;
	}
	
	public SKDBClient.MyProcedure openProcedure(String sql) throws Exception {
		switch (mType) {
		case DB_MYSERVER:
			return mMyServer.openProcedure(sql);
		}
		// Only the SKDBClient backend supports procedures; every other type throws.
		throw new SQLException("unsupported feature");
	}
	
	public void execSQLServer(String sql) throws Exception {
		if (mSQLConnection != null) {
			Statement stat = mSQLConnection.createStatement();                            
			try {
				stat.execute(sql);
			} finally {
				// The statement is closed even when execute throws.
				stat.close();
			}
		}
	}
	
	public void execSQLServer(String sql, Object[] args) throws Exception {
		if (mSQLConnection != null) {
			PreparedStatement stat = mSQLConnection.prepareStatement(sql);
			// JDBC parameters are numbered from 1, so args[0] binds to parameter 1; Integer and
			// String get typed setters and anything else goes through setObject.
			for (int i = 0; i < args.length; i++) {
				Object value = args[i];
				if (value instanceof Integer)
					stat.setInt(i+1, (Integer)value);
				else if (value instanceof String)
					stat.setString(i+1, (String)value);
				else  
					stat.setObject(i+1, value);
				}
			try {
				stat.execute();
			} finally {
				stat.close();
			}
		}
	}
		
	public void execSQLServer(String sql, String[] args) throws Exception {
		if (mSQLConnection != null) {
			PreparedStatement stat = mSQLConnection.prepareStatement(sql);
			for (int i = 0; i < args.length; i++) {
				Object value = args[i];
				// Every argument is bound as a string.
				stat.setString(i+1, (String)value);
			} 
			try {
				stat.execute();
			} finally {
				stat.close();
			}
		}
	}
	
	public void exec(String sql) throws Exception {
		switch (mType) {
		case DB_SQLLITE:
			if (mSQLite != null)
				mSQLite.execSQL(sql);
			break;
		case DB_SQLSERVER:
			execSQLServer(sql);
			break;
		case DB_MYSERVER:
			mMyServer.exec(sql);
		}
	}
	
	public void exec(String sql, Object[] args) throws Exception {
		switch (mType) {
		case DB_SQLLITE:
			if (mSQLite != null)
				mSQLite.execSQL(sql, args);
			break;
		case DB_SQLSERVER:
			execSQLServer(sql, args);
			break;
		case DB_MYSERVER:
			mMyServer.exec(sql, args);
		}
	}
	
	public void exec(String sql, String[] args) throws Exception {
		switch (mType) {
		case DB_SQLLITE:
			if (mSQLite != null)
				mSQLite.execSQL(sql, args);
			break;
		case DB_SQLSERVER:
			execSQLServer(sql, args);
			break;
		case DB_MYSERVER:
			mMyServer.exec(sql, args);
			break;
		}
	}
	
	public Connection getConnection() {
		return mSQLConnection;
	}

	public int getDBType() {
		return mType;
	}

	public SQLiteDatabase getSQLLiteDB() {
		return mSQLite ;
	}
	
	public boolean isOpen() {
		boolean ret = false;
		switch (mType) {
		case DB_SQLLITE:
			// Only SQLite and SQL Server are checked; any other type reports false.
			ret = (mSQLite != null && mSQLite.isOpen());
			break;
		case DB_SQLSERVER:
			try {
				ret = (mSQLConnection != null && !mSQLConnection.isClosed());
			}
			catch (SQLException e) {
				ret = false;
			}
			break;
		}
		return ret;
	}
	
	public class StoreParam {
	}
}
