/*
 * Drives the FrameNavigate screen under Robolectric against the stub PosServer and the posdb rows
 * reached through PosSession. Each test builds the activity with navigate and taps grid cells by
 * the index constants below. Any dialog answer is queued through DialogAnswers before the tap that
 * shows the dialog. Outcomes are read from the next started intent, from static MercuryPOSApp
 * fields and from posdb rows. Those static fields and the front drawer row outlive a test, so
 * setUp and tearDown reset the login, the drawer id, the caller ids and the drawer row.
 */
package com.caldavik.pos.lib;

import static com.caldavik.pos.lib.PosSession.exec;
import static com.caldavik.pos.lib.PosSession.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.caldavik.pos.client.DialogAnswers;
import com.caldavik.pos.client.StartScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.sql.SQLException;
import java.sql.Timestamp;

import stub.posserver.PosServer;

/** The navigation screen, from login to posdb, the local settings or the screen. */
@RunWith(RobolectricTestRunner.class)
public class FrameNavigateTest {
	/**
	 * Adapter positions of the cells in grdNavigate, which tap passes straight to getView.
	 */
	private static final int DINEIN = 0, BAR = 1, TAKEOUT = 2, DELIVERY = 3, PHONE = 4, SETTLE = 5, DRAWER = 6, SYSTEM = 7;
	/**
	 * Stored in appCallerIds as a ringing line's number; the phone tests compare it with the
	 * pre-filled filter text and with the call accept the stub server receives.
	 */
	private static final String CALLER = "5550100123";
	/**
	 * Kept from connect so the phone tests can wait for the call-accept message it receives.
	 */
	private PosServer server;

	@Before
	public void setUp() throws Exception {
		server = PosSession.connect();
		// as the start screen sets them; a fresh process has nobody logged in and no cashier in
		MercuryPOSApp.appApplicationContext = (MercuryPOSApp) RuntimeEnvironment.getApplication();
		MercuryPOSApp.appCallAcceptNotifier = new CCallAcceptNotifier();
		// logout runs before the drawer and start-page fields are zeroed, so those zeros are the
		// last values written before the test starts.
		MercuryPOSApp.logout();
		MercuryPOSApp.appUserStartPage = 0;
		MercuryPOSApp.appDrawerId = 0;
		MercuryPOSApp.appCallerIds.clear();
	}

	/** Back to the setup rows' drawer, out, for the tests that follow. */
	@After
	public void tearDown() throws SQLException {
		MercuryPOSApp.logout();
		MercuryPOSApp.appCallerIds.clear();
		MercuryPOSApp.appDrawerId = 0;
		// Puts DrawerId 1 back to the cashed-out state, whatever drawer state the test wrote into
		// posdb.
		drawer(0);
	}

	/**
	 * Runs the tasks posted to the main looper, so work queued by a click, such as showing a
	 * dialog or starting an activity, is done before the test asserts.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A null password skips login, so the screen opens with nobody logged in because setUp logged
	 * out; otherwise the session is logged in before the activity is created.
	 */
	private static FrameNavigate navigate(String password) {
		if (password != null)
			PosSession.login(RuntimeEnvironment.getApplication(), password);
		// setup() takes the activity through create, start and resume, so a start-page redirect
		// has already been recorded when this returns.
		FrameNavigate nav = Robolectric.buildActivity(FrameNavigate.class).setup().get();
		idle();
		return nav;
	}

	static void tap(GridView grid, int cell) {
		// The cell view comes fresh from the adapter and is not attached to the grid, so only the
		// click listener the adapter sets on the cell view reacts to the click.
		grid.getAdapter().getView(cell, null, grid).performClick();
		idle();
	}

	private static void tap(FrameNavigate nav, int cell) {
		tap((GridView) nav.findViewById(R.id.grdNavigate), cell);
	}

	/** The next modal list dialog gets this row picked. */
	private static void pick(int row) {
		// Position and id are both the row; the null view is enough for the item click listeners
		// these dialogs use.
		DialogAnswers.next(d -> d.getListView().performItemClick(null, row, row));
	}

	/** The next cash count dialog gets these counts (id, count, ...) and Ok. */
	private static void count(int... idAndCount) {
		// Arguments come in pairs of field id and count; an odd count makes idAndCount[i + 1]
		// throw. For example, 20-dollar 5 and 1-dollar 3 enter 5 x 20 + 3 x 1 = 103.
		DialogAnswers.next(d -> {
			for (int i = 0; i < idAndCount.length; i += 2)
				((EditText) d.findViewById(idAndCount[i])).setText(String.valueOf(idAndCount[i + 1]));
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		});
	}

	static AlertDialog latest() {
		// The most recently shown AlertDialog, which is what a tap has just opened in these tests.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message() {
		// Works only for dialogs built with a plain message, whose text sits in
		// android.R.id.message.
		return ((TextView) latest().findViewById(android.R.id.message)).getText().toString();
	}

	private static void listClick(AlertDialog dialog, int row) {
		// List dialogs here use their own layout, so the list is found by lstLayoutList rather
		// than the dialog's built-in list view.
		ListView list = dialog.findViewById(R.id.lstLayoutList);
		list.performItemClick(null, row, row);
		idle();
	}

	/** Waits for the data-caching progress dialog that is showing to close. */
	private static void awaitProgress() throws InterruptedException {
		Dialog progress = ShadowDialog.getLatestDialog();
		// Asserting it is showing first stops an already closed dialog from passing the wait at
		// once.
		assertTrue(progress.isShowing());
		// await must return true within the 30000 limit, or the test fails.
		assertTrue(StartScreen.await(() -> !progress.isShowing(), 30000));
	}

	private static String started(Activity activity) {
		// getNextStartedActivity removes the intent it returns, so each call checks a different
		// start; null means nothing was started.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Compares class names, so a test can match them against FrameX.class.getName().
		return intent == null ? null : intent.getComponent().getClassName();
	}

	static void systemMenu(FrameNavigate nav, int entry) {
		// SYSTEM opens a dialog with its own grid; entry is a position in it (the tests use 0 for
		// settings, 1 for refresh, 2 for logout and 3 for an entry that leaves the user logged
		// in).
		tap(nav, SYSTEM);
		tap((GridView) latest().findViewById(R.id.gridView), entry);
	}

	/** The front drawer as another station left it: cashed in by empId, or out when empId is 0. */
	private static void drawer(int empId) throws SQLException {
		// With empId 0 the row gets Status 2, ClientId 0 and no LastOpTime; otherwise Status 1,
		// ClientId 1 and a LastOpTime a minute back. Cash is always reset to 0, and PrintCode
		// holds the printer name, a code field and a last field separated by semicolons, which
		// assertKick checks.
		exec("update posCashDrawer set Status = ?, LastEmpId = ?, ClientId = ?, "
				+ "LastOpTime = ?, Cash = 0, PrintCode = 'Receipt Printer;27,112,0,64,240;1' where DrawerId = 1",
				empId == 0 ? 2 : 1, empId, empId == 0 ? 0 : 1, empId == 0 ? null : new Timestamp(System.currentTimeMillis() - 60000));
	}

	private static int last(String table, String id) throws SQLException {
		// coalesce gives 0 for an empty table, so a baseline taken before an action is always a
		// number and any row the action adds has a larger id.
		return ((Number) value("select coalesce(max(" + id + "), 0) from " + table)).intValue();
	}

	private static double money(Object value) {
		// The JDBC driver may hand back a decimal or an integer type, and going through Number
		// reads both.
		return ((Number) value).doubleValue();
	}

	/** The open-drawer print request (style 6) written after req, as the drawer's printer gets it. */
	private static void assertKick(int req) throws SQLException {
		// If no style 6 request follows req, min returns null and the cast to int throws, which
		// fails the test.
		int kick = ((Number) value("select min(ReqId) from posPrintRequest where ReqId > ? and ReqStyle = 6", req)).intValue();
		assertEquals("Receipt Printer", value("select ToPrinter from posPrintRequest where ReqId = ?", kick));
		assertEquals(1, ((Number) value("select Status from posPrintRequest where ReqId = ?", kick)).intValue());
		// The code parameter must equal the middle field of the PrintCode that drawer writes.
		assertEquals("27,112,0,64,240", value("select Value from posPrintRequestParams where ReqId = ? and Name = 'Code'", kick));
	}

	// ------------------------------------------------------------------ start page and the location frames

	@Test
	public void startPageOpensTakeoutAtOnce() throws Exception {
		// EmpId 2 is the WAITER login, and StartPage 3 sends it to the takeout frame as soon as
		// the screen opens; finally puts the row back for the other tests.
		exec("update posEmployee set StartPage = 3 where EmpId = 2");
		try {
			FrameNavigate nav = navigate(PosSession.WAITER);
			assertEquals(FrameTakeout.class.getName(), started(nav));
		} finally {
			exec("update posEmployee set StartPage = 0 where EmpId = 2");
		}
	}

	@Test
	public void locationCellsAskForLoginThenOpenTheirFrames() {
		FrameNavigate nav = navigate(null);
		// Queued before the first tap, this answers its login prompt; the later taps open their
		// frames without asking because the user stays logged in.
		DialogAnswers.type(R.id.edtSimpleInputValue, PosSession.WAITER);
		tap(nav, DINEIN);
		assertEquals(2, MercuryPOSApp.appUserId);
		assertEquals(FrameDinein.class.getName(), started(nav));
		tap(nav, BAR);
		assertEquals(FrameBar.class.getName(), started(nav));
		tap(nav, TAKEOUT);
		assertEquals(FrameTakeout.class.getName(), started(nav));
		tap(nav, DELIVERY);
		assertEquals(FrameDelivery.class.getName(), started(nav));
	}

	@Test
	public void wrongOrCancelledLoginDropsTheTap() {
		FrameNavigate nav = navigate(null);
		// The wrong password shows the error message; the negative press is queued while that
		// message is up, so it answers the dialog the second tap shows.
		DialogAnswers.type(R.id.edtSimpleInputValue, "0000");
		tap(nav, TAKEOUT);
		assertEquals("Invalid password, please try again.", message());
		DialogAnswers.press(AlertDialog.BUTTON_NEGATIVE);
		tap(nav, TAKEOUT);
		// Both attempts fail, so nobody is logged in and no frame was started.
		assertEquals(0, MercuryPOSApp.appUserId);
		assertNull(started(nav));
	}

	@Test
	public void returnFromAChildLogsASharedClientOutAndTakesPendingChanges() throws Exception {
		// connect runs again after the update so the session reads the shared working mode;
		// finally restores the mode and the static flag it sets.
		exec("update posClientInfo set WorkingMode = 1");
		try {
			PosSession.connect();
			FrameNavigate nav = navigate(PosSession.WAITER);
			tap(nav, TAKEOUT);
			// a change notification arrived while the takeout list showed
			MercuryPOSApp.appChangeNotified = true;
			// Feeds a cancelled result from the takeout frame to the screen, as the activity stack
			// does when the child closes.
			shadowOf(nav).receiveResult(new Intent(nav, FrameTakeout.class), Activity.RESULT_CANCELED, new Intent());
			assertEquals(0, MercuryPOSApp.appUserId);
			// The pending change makes the screen reload its data behind a progress dialog; the
			// flag is false only once that reload ends.
			awaitProgress();
			assertFalse(MercuryPOSApp.appChangeNotified);
		} finally {
			exec("update posClientInfo set WorkingMode = 0");
			MercuryPOSApp.appClientIsShared = false;
		}
	}

	// ------------------------------------------------------------------ phone order from the caller id

	@Test
	public void phoneOrderTakeoutForTheRingingCaller() throws Exception {
		// the ring as the start screen's handler records it
		MercuryPOSApp.appCallerIds.put(1, CALLER);
		FrameNavigate nav = navigate(PosSession.ADMIN);
		String[] filter = new String[1];
		// The first queued answer picks row 0 of the first list dialog, and the next answer reads
		// the pre-filled filter text before pressing Ok; the location 3 checked below follows from
		// that row.
		pick(0);
		DialogAnswers.next(d -> {
			filter[0] = ((TextView) d.findViewById(R.id.edtSimpleInputValue)).getText().toString();
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		});
		tap(nav, PHONE);
		assertEquals(CALLER, filter[0]);
		// Row 1 of the customer list that the filter produced.
		listClick(latest(), 1);

		assertEquals(FrameSale.class.getName(), started(nav));
		COrderData order = MercuryPOSApp.appApplicationContext.getWorkingOrder();
		assertEquals(3, order.getLocation());
		assertEquals(1, order.getCustomerId());
		// Waits up to 5000 ms for the stub server to receive the accept; the accepted line's
		// number is then removed from appCallerIds.
		PosServer.CallAccept accept = server.awaitCallAccept(5000);
		assertEquals(1, accept.line());
		assertEquals(CALLER, accept.callerId());
		assertEquals(0, MercuryPOSApp.appCallerIds.size());

		// the order is locked while it is edited; the return from the editor clears this client's locks
		String locks = "select count(*) from posClientLockInfo where ClientId = ?";
		assertEquals(1, ((Number) value(locks, MercuryPOSApp.appClientId)).intValue());
		shadowOf(nav).receiveResult(new Intent(nav, FrameSale.class), Activity.RESULT_CANCELED, new Intent());
		assertEquals(0, ((Number) value(locks, MercuryPOSApp.appClientId)).intValue());
		assertNull(MercuryPOSApp.appApplicationContext.getWorkingOrder());
	}

	@Test
	public void phoneOrderDeliveryOnTheChosenLine() throws Exception {
		MercuryPOSApp.appCallerIds.put(1, "5550199999");
		MercuryPOSApp.appCallerIds.put(2, CALLER);
		FrameNavigate nav = navigate(PosSession.ADMIN);
		pick(1);
		pick(1);
		DialogAnswers.press(AlertDialog.BUTTON_POSITIVE);
		tap(nav, PHONE);
		listClick(latest(), 1); // Carol's phone
		listClick(latest(), 1); // her address
		AlertDialog note = latest();
		((EditText) note.findViewById(R.id.edtDeliveryNote)).setText("Ring twice");
		note.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		assertEquals(FrameSale.class.getName(), started(nav));
		COrderData order = MercuryPOSApp.appApplicationContext.getWorkingOrder();
		assertEquals(4, order.getLocation());
		assertEquals(3.0, order.getDeliveryFee(), 0.001);
		assertEquals("Ring twice", order.getDeliveryNote());
		PosServer.CallAccept accept = server.awaitCallAccept(5000);
		assertEquals(2, accept.line());
		assertEquals(CALLER, accept.callerId());
		// Only the accepted line is removed; the other ringing line keeps its number.
		assertEquals("5550199999", MercuryPOSApp.appCallerIds.get(1));
	}

	@Test
	public void cancelledPhoneFilterLeavesTheCallUnaccepted() throws Exception {
		MercuryPOSApp.appCallerIds.put(1, CALLER);
		FrameNavigate nav = navigate(PosSession.ADMIN);
		pick(0);
		// Cancelling the filter ends the flow: no frame starts, the caller id stays, and the
		// server receives no accept within 300 ms.
		DialogAnswers.press(AlertDialog.BUTTON_NEGATIVE);
		tap(nav, PHONE);
		assertNull(started(nav));
		assertEquals(CALLER, MercuryPOSApp.appCallerIds.get(1));
		assertNull(server.awaitCallAccept(300));
	}

	// ------------------------------------------------------------------ settlement and the drawer

	@Test
	public void cashierInKicksTheDrawerAndRecordsTheFloat() throws Exception {
		// Cashed out, so the DRAWER cell runs the cash-in count instead of the drawer menu.
		drawer(0);
		FrameNavigate nav = navigate(PosSession.ADMIN);
		// Baselines taken before the tap, so the rows checked below are the ones the tap added.
		int req = last("posPrintRequest", "ReqId"), act = last("posCashDrawerAction", "ActId");
		// 5 x 20 + 3 x 1 gives the 103 float checked below.
		count(R.id.edtDollar20, 5, R.id.edtDollar1, 3);
		tap(nav, DRAWER);

		assertKick(req);
		assertEquals(1, ((Number) value("select Status from posCashDrawer where DrawerId = 1")).intValue());
		assertEquals(1, ((Number) value("select LastEmpId from posCashDrawer where DrawerId = 1")).intValue());
		assertEquals(103.0, money(value("select Cash from posCashDrawer where DrawerId = 1")), 0.001);
		int actId = last("posCashDrawerAction", "ActId");
		assertTrue(actId > act);
		// OperateType 3 is the cash-in action; its detail row carries the same 103 total.
		assertEquals(3, ((Number) value("select OperateType from posCashDrawerAction where ActId = ?", actId)).intValue());
		assertEquals(103.0, money(value("select Amount from POSCashDrawerActionDetail where ActId = ?", actId)), 0.001);
		assertEquals(1, MercuryPOSApp.appDrawerId);
		// After cash-in the drawer id is set and the payment list is loaded.
		assertFalse(MercuryPOSApp.appPayments.isEmpty());
	}

	@Test
	public void depositTransferAndNoSaleAreRecordedAsDrawerOrders() throws Exception {
		// Cashed in by EmpId 1, the ADMIN login, so DRAWER opens the drawer menu for this user.
		drawer(1);
		FrameNavigate nav = navigate(PosSession.ADMIN);
		String[] names = { "Deposit", "Transfer", "Open Drawer" };
		String[] amounts = { "25.50", "12.25", null };
		// The transfer is stored as a negative amount, and open drawer has no amount prompt and
		// records 0.
		double[] recorded = { 25.5, -12.25, 0 };
		int[] styles = { 3, 4, 4 };
		for (int i = 0; i < 3; i++) {
			int req = last("posPrintRequest", "ReqId"), ref = last("POSOrderRefund", "RefId");
			// Row i of the drawer menu: 0 deposit, 1 transfer, 2 open drawer; row 3, cash-out, is
			// used in the next test.
			pick(i);
			if (amounts[i] != null)
				DialogAnswers.type(R.id.edtSimpleInputValue, amounts[i]);
			tap(nav, DRAWER);

			int refId = last("POSOrderRefund", "RefId");
			assertTrue(names[i], refId > ref);
			assertEquals(names[i], value("select Notes from POSOrderRefund where RefId = ?", refId));
			assertEquals(recorded[i], money(value("select Amount from POSOrderRefund where RefId = ?", refId)), 0.001);
			assertEquals(styles[i], ((Number) value("select Style from POSOrderRefund where RefId = ?", refId)).intValue());
			assertEquals(1, ((Number) value("select DrawerId from POSOrderRefund where RefId = ?", refId)).intValue());
			Object orderId = value("select RelOrderId from POSOrderRefund where RefId = ?", refId);
			// Each drawer action is also written as a posOrder of OrderKind 8 whose SMId 1
			// sub-payment equals the recorded amount.
			assertEquals(8, ((Number) value("select OrderKind from posOrder where OrderId = ?", orderId)).intValue());
			assertEquals(recorded[i], money(value("select Amount from posOrderSubPay where OrderId = ? and SMId = 1", orderId)), 0.001);
			assertKick(req);
		}
	}

	@Test
	public void cashierOutCountsTheCashAndPrintsTheReport() throws Exception {
		drawer(1);
		FrameNavigate nav = navigate(PosSession.ADMIN);
		assertEquals(1, MercuryPOSApp.appDrawerId);
		int req = last("posPrintRequest", "ReqId");
		// Row 3 is cash-out; the counts give 2 x 50 + 3 x 0.25 = 100.75, stored as -100.75.
		pick(3);
		count(R.id.edtDollar50, 2, R.id.edtCent25, 3);
		tap(nav, DRAWER);

		assertEquals(2, ((Number) value("select Status from posCashDrawer where DrawerId = 1")).intValue());
		int actId = last("posCashDrawerAction", "ActId");
		assertEquals(4, ((Number) value("select OperateType from posCashDrawerAction where ActId = ?", actId)).intValue());
		assertEquals(-100.75, money(value("select Amount from posCashDrawerAction where ActId = ?", actId)), 0.001);
		assertEquals(2, ((Number) value("select Qty from POSCashDrawerActionDetailCash where ActId = ? and Amount = 50", actId)).intValue());
		assertEquals(3, ((Number) value("select Qty from POSCashDrawerActionDetailCash where ActId = ? and Amount = 0.25", actId)).intValue());
		assertKick(req);
		// The cash-out report is a style 5 request to the same printer, carrying the employee, the
		// drawer and a Stop value.
		int report = ((Number) value("select max(ReqId) from posPrintRequest where ReqStyle = 5")).intValue();
		assertTrue(report > req);
		assertEquals("Receipt Printer", value("select ToPrinter from posPrintRequest where ReqId = ?", report));
		assertEquals("1", value("select Value from posPrintRequestParams where ReqId = ? and Name = 'EmpId'", report));
		assertEquals("1", value("select Value from posPrintRequestParams where ReqId = ? and Name = 'DrawerId'", report));
		assertNotNull(value("select Value from posPrintRequestParams where ReqId = ? and Name = 'Stop'", report));
		assertEquals(0, MercuryPOSApp.appDrawerId);
	}

	@Test
	public void settlementOpensForTheCashierWhoIsIn() throws Exception {
		drawer(1);
		FrameNavigate nav = navigate(PosSession.ADMIN);
		tap(nav, SETTLE);
		assertEquals(FrameSettle.class.getName(), started(nav));
	}

	@Test
	public void drawerAndSettlementRules() throws Exception {
		// nobody is cashed in: settlement waits for a cashier
		drawer(0);
		FrameNavigate nav = navigate(PosSession.ADMIN);
		tap(nav, SETTLE);
		assertEquals("Please cashier in first.", message());
		assertNull(started(nav));

		// the drawer is in under another employee: locked
		drawer(2);
		// logout before the next navigate so its login starts a fresh session.
		MercuryPOSApp.logout();
		nav = navigate(PosSession.ADMIN);
		tap(nav, DRAWER);
		assertEquals("The drawer has been locked by other.", message());

		// Ann is in; Bob, who holds no drawer and has no settle right, takes the tablet
		drawer(1);
		MercuryPOSApp.logout();
		// The ADMIN login registers the drawer held by EmpId 1 before the WAITER takes over.
		navigate(PosSession.ADMIN);
		MercuryPOSApp.logout();
		nav = navigate(PosSession.WAITER);
		tap(nav, DRAWER);
		// The only drawer is held by another employee, so there is none free for the WAITER.
		assertTrue(message().startsWith("No any idle drawer"));
		tap(nav, SETTLE);
		assertEquals("Sorry, You do not have permission for this operation.", message());
		assertNull(started(nav));
	}

	@Test
	public void drawerIgnoresCancelsAndAmountsThatAreNotNumbers() throws Exception {
		drawer(0);
		FrameNavigate nav = navigate(PosSession.ADMIN);
		int act = last("posCashDrawerAction", "ActId");
		// Cancelling the cash-in count leaves the drawer out and adds no action row.
		DialogAnswers.press(AlertDialog.BUTTON_NEGATIVE);
		tap(nav, DRAWER);
		assertEquals(2, ((Number) value("select Status from posCashDrawer where DrawerId = 1")).intValue());
		assertEquals(act, last("posCashDrawerAction", "ActId"));
		assertEquals(0, MercuryPOSApp.appDrawerId);

		drawer(1);
		MercuryPOSApp.logout();
		nav = navigate(PosSession.ADMIN);
		int ref = last("POSOrderRefund", "RefId");
		pick(0);
		// "." is not a number, so no deposit is recorded; the transfer after it is cancelled, so
		// the refund table keeps the same last id.
		DialogAnswers.type(R.id.edtSimpleInputValue, ".");
		tap(nav, DRAWER);
		pick(1);
		DialogAnswers.press(AlertDialog.BUTTON_NEGATIVE);
		tap(nav, DRAWER);
		assertEquals(ref, last("POSOrderRefund", "RefId"));
	}

	// ------------------------------------------------------------------ the system menu and the links

	@Test
	public void systemSettingOpensTheSettingsList() {
		FrameNavigate nav = navigate(PosSession.WAITER);
		systemMenu(nav, 0);
		AlertDialog settings = latest();
		assertTrue(settings.isShowing());
		// Settings entry 0 opens a list of 13 rows.
		assertEquals(13, ((ListView) settings.findViewById(R.id.lstLayoutList)).getAdapter().getCount());
	}

	@Test
	public void refreshDataReloadsFromTheServer() throws Exception {
		FrameNavigate nav = navigate(PosSession.WAITER);
		// The name is changed in posdb only, so the new name can reach appMenus only through the
		// reload; finally restores the row.
		exec("update posMenu set Name = 'Espresso' where MenuId = 106");
		try {
			systemMenu(nav, 1);
			awaitProgress();
			assertEquals("Espresso", MercuryPOSApp.findDataById(MercuryPOSApp.appMenus, 106).getName());
		} finally {
			exec("update posMenu set Name = 'Coffee' where MenuId = 106");
		}
	}

	@Test
	public void logoutFromTheMenuOrWithBack() {
		FrameNavigate nav = navigate(PosSession.WAITER);
		// Entry 3 keeps the user logged in, while entry 2 logs out and closes the screen.
		systemMenu(nav, 3);
		assertFalse(nav.isFinishing());
		assertEquals(2, MercuryPOSApp.appUserId);
		systemMenu(nav, 2);
		assertEquals(0, MercuryPOSApp.appUserId);
		assertTrue(nav.isFinishing());

		nav = navigate(PosSession.WAITER);
		// The back key logs out and closes the screen the same way.
		nav.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(0, MercuryPOSApp.appUserId);
		assertTrue(nav.isFinishing());
	}

	@Test
	public void socialLinksOpenTheSavedAddresses() {
		// The link cells work without a login.
		FrameNavigate nav = navigate(null);
		GridView links = nav.findViewById(R.id.grdLink);
		tap(links, 0);
		Intent intent = shadowOf(nav).getNextStartedActivity();
		// Each link starts an ACTION_VIEW intent on the address saved in MercuryPOSApp.
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(MercuryPOSApp.appURLFacebook, intent.getDataString());
		tap(links, 1);
		assertEquals(MercuryPOSApp.appURLTwitter, shadowOf(nav).getNextStartedActivity().getDataString());
	}
}
