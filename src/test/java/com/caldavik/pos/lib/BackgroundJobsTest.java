package com.caldavik.pos.lib;

import static com.caldavik.pos.lib.FramePaymentTest.click;
import static com.caldavik.pos.lib.FramePaymentTest.count;
import static com.caldavik.pos.lib.FramePaymentTest.latestMessage;
import static com.caldavik.pos.lib.FramePaymentTest.next;
import static com.caldavik.pos.lib.FramePaymentTest.order;
import static com.caldavik.pos.lib.PosSession.exec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.caldavik.pos.client.DialogAnswers;
import com.caldavik.pos.client.MercuryPOS;
import com.caldavik.pos.client.StartScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/** The client's background jobs as the foreground jobs meet them: licence re-check, trial cap, record locks, logging. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
	private FrameTakeout takeout;
	private boolean licensed;

	@Before
	public void setUp() throws Exception {
		takeout = FramePaymentTest.start();
		licensed = MercuryPOSApp.appLicensed;
	}

	@After
	public void tearDown() {
		MercuryPOSApp.appLicensed = licensed;
		MercuryPOSApp.appIsTrialVer = false;
		MercuryPOSApp.appLogOn = false;
		MercuryPOSApp.appLogLevel = 2;
	}

	/** A takeout order with fries, saved with Done; back on the takeout list. */
	private int savedOrder() {
		FrameSale sale = FramePaymentTest.newOrder(takeout, "Food", "Fries");
		int id = order().getId();
		click(sale, "Done");
		FramePaymentTest.returnTo(takeout, sale);
		return id;
	}

	@Test
	public void recordLocksKeepOtherStationsOut() throws Exception {
		int id = savedOrder();
		// returning to the list cleared this station's locks
		assertEquals(0, count("select count(*) from posClientLockInfo where ClientId = ?", MercuryPOSApp.appClientId));
		// another station holds the order
		exec("insert into posClientLockInfo(Style, LockId, ClientId, EmpId) values(0, ?, ?, 2)", id, MercuryPOSApp.appClientId + 100);
		COrderData order = FramePaymentTest.reload(id);
		DialogAnswers.press(AlertDialog.BUTTON_POSITIVE);
		assertFalse(takeout.editOrder(order));
		assertTrue(DialogAnswers.seen.get(DialogAnswers.seen.size() - 1).startsWith("Order is locked by station//Tablet"));
		assertNull(shadowOf(takeout).getNextStartedActivity());
		// once it is free, this station takes the lock and edits
		exec("delete from posClientLockInfo where ClientId <> " + MercuryPOSApp.appClientId);
		assertTrue(takeout.editOrder(order));
		assertEquals(1, count("select count(*) from posClientLockInfo where Style = 0 and LockId = ? and ClientId = ?", id, MercuryPOSApp.appClientId));
	}

	@Test
	public void trialVersionTakesFifteenOrdersADay() throws Exception {
		// this station's orders of today move to yesterday for the test
		List<Integer> today = new ArrayList<>();
		try (Connection db = PosSession.db(); PreparedStatement ps = db.prepareStatement(
				"select distinct o.OrderId from posOrder o join posOrderItems i on i.OrderId = o.OrderId where i.ClientId = ? and o.CreateTime >= current_date")) {
			ps.setInt(1, MercuryPOSApp.appClientId);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next())
					today.add(rs.getInt(1));
			}
		}
		try {
			shift(today, -1);
			// the failed licence re-check left the client unlicensed
			MercuryPOSApp.appLicensed = false;
			for (int n = 0; n < 15; n++) {
				assertTrue(MercuryPOSApp.checkDemoValid(takeout));
				if (n == 14)
					break;
				insertOrder(990000 + n);
			}
			int id = savedOrder();
			assertEquals(15, MercuryPOSApp.todayOrderCount());
			takeout.doNewOrder();
			assertEquals("Demo version can only handle 15 orders a day.", latestMessage());
			assertNull(shadowOf(takeout).getNextStartedActivity());
			// a licensed client has no cap
			MercuryPOSApp.appLicensed = true;
			assertTrue(MercuryPOSApp.checkDemoValid(takeout));
			exec("delete from posOrderItems where OrderId = " + id);
		} finally {
			exec("delete from posOrderItems where OrderId between 990000 and 990099");
			exec("delete from posOrder where OrderId between 990000 and 990099");
			shift(today, 1);
		}
	}

	private static void shift(List<Integer> orders, int days) throws Exception {
		for (int id : orders)
			exec("update posOrder set CreateTime = dateadd('DAY', ?, CreateTime) where OrderId = ?", days, id);
	}

	/** An order of today taken on this station (as another of its sales). */
	private static void insertOrder(int id) throws Exception {
		exec("insert into posOrder(OrderId, OrderKind, TableGroupId) values(?, 0, 3)", id);
		exec("insert into posOrderItems(ItemId, ClientId, OrderId, MenuId, Price) values(?, ?, ?, 103, 3.50)", id, MercuryPOSApp.appClientId, id);
	}

	@Test
	public void failedLicenceRecheckWarnsTheShowingFrame() throws Exception {
		// the start screen (direct address saved, so it waits for a click) builds the re-checker and its listener
		MercuryPOS pos = Robolectric.buildActivity(MercuryPOS.class).setup().get();
		Field field = MercuryPOS.class.getDeclaredField("mLicenseChecker");
		field.setAccessible(true);
		CLicenseChecker checker = (CLicenseChecker) field.get(pos);
		FrameTakeout showing = Robolectric.buildActivity(FrameTakeout.class).setup().get();
		try {
			// the re-check finds no licence for this station ...
			assertTrue(CLicenseMgmt.checkLicense().Result != 0);
			// ... and reports it as its thread does (the thread itself waits a random 0-99 minutes,
			// then ends the process 5 minutes later)
			Method report = CLicenseChecker.class.getDeclaredMethod("doEvent", boolean.class);
			report.setAccessible(true);
			MercuryPOSApp.appLicensed = true;
			report.invoke(checker, false);
			FramePaymentTest.idle();
			assertFalse(MercuryPOSApp.appLicensed);
			assertTrue(MercuryPOSApp.appIsTrialVer);
			assertTrue(showing == MercuryPOSApp.appApplicationContext.getShowingFrame());
			assertTrue(latestMessage().startsWith("License check failed. POS Client will be forced to close after 00:05:00."));
		} finally {
			StartScreen.close(pos);
		}
	}

	@Test
	public void logServiceWritesLocalLogsAtItsLevel() throws Exception {
		MercuryPOSApp.appLogOn = true;
		MercuryPOSApp.appLogLevel = CLogMgmt.LEVEL_DEBUG3;
		int before = logs("COrderData");
		savedOrder();
		assertTrue(logs("COrderData") > before);
		// at level Error the order's debug lines are left out
		MercuryPOSApp.appLogLevel = 1;
		before = logs("COrderData");
		savedOrder();
		assertEquals(before, logs("COrderData"));
	}

	private static int logs(String className) throws Exception {
		SKRecordset rs = MercuryPOSApp.appParamDB.openQuest("select count(*) as N from Logs where ClassName = '" + className + "'");
		int n = rs.next() ? rs.getInt("N") : -1;
		rs.close();
		return n;
	}
}
