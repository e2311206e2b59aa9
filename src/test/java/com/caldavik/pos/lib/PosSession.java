package com.caldavik.pos.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.caldavik.pos.client.AndroidHost;
import com.caldavik.pos.client.DialogAnswers;

import org.robolectric.RuntimeEnvironment;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import stub.PosHost;
import stub.posserver.PosServer;

/**
 * A client past the licence gate, joined as the program joins it: the stand-ins, the local
 * database, the server address as the direct address dialog sets it, the client registered and
 * all data loaded; login then takes the employee's password.
 */
public final class PosSession {
	public static final String SERVER = "127.0.0.1";
	/** Ann Admin: every right. */
	public static final String ADMIN = "1234";
	/** Bob Waiter: dine-in, takeout, delivery and bar only. */
	public static final String WAITER = "5678";

	private PosSession() {
	}

	public static PosServer connect() throws Exception {
		PosServer server = PosHost.start();
		AndroidHost.wifi(AndroidHost.MAC);
		// as the start screen's network check reads it
		MercuryPOSApp.appWifiMAC = AndroidHost.MAC;
		DialogAnswers.reset();
		Context context = RuntimeEnvironment.getApplication();
		assertEquals(0, MercuryPOSApp.initLocalDatabase(context, 0));
		MercuryPOSApp.appDirectAddr = SERVER;
		MercuryPOSApp.appIsDirect = true;
		MercuryPOSApp.saveDirectSetting();
		MercuryPOSApp.appServerAddr = SERVER;
		MercuryPOSApp.appServerConnected = true;
		assertTrue(MercuryPOSApp.appDataDB.open(SERVER));
		MercuryPOSApp.appClientName = "Tablet 1";
		assertTrue(MercuryPOSApp.registerClientInfo(true, context));
		assertEquals(0, MercuryPOSApp.loadAllDatas(new Handler(Looper.getMainLooper()), true));
		return server;
	}

	public static void login(Context context, String password) {
		assertTrue(MercuryPOSApp.login(context, password));
	}

	/** The posdb database itself, to read what a job wrote. */
	public static Connection db() throws SQLException {
		return DriverManager.getConnection(PosHost.dbUrl());
	}

	/** The first column of the first row this posdb query gives, or null. */
	public static Object value(String sql, Object... args) throws SQLException {
		try (Connection db = db(); PreparedStatement ps = bind(db, sql, args); ResultSet rs = ps.executeQuery()) {
			return rs.next() ? rs.getObject(1) : null;
		}
	}

	/** Runs this posdb statement, its values given as parameters: the count of rows it changed. */
	public static int exec(String sql, Object... args) throws SQLException {
		try (Connection db = db(); PreparedStatement ps = bind(db, sql, args)) {
			return ps.executeUpdate();
		}
	}

	static PreparedStatement bind(Connection db, String sql, Object... args) throws SQLException {
		PreparedStatement ps = db.prepareStatement(sql);
		for (int i = 0; i < args.length; i++)
			ps.setObject(i + 1, args[i]);
		return ps;
	}
}
