/*
 * Drives the dine-in floor plan and the bar screen under Robolectric, using the helpers of
 * FrameOrderListTest, and checks posdb rows through row(), which joins a row's columns with
 * spaces. Dialogs are answered in advance through DialogAnswers: type queues text for the next
 * input, press queues a button, and pick queues a tap on a list row and records the list's title.
 * Each order a test starts is added to opened, and tearDown resets it and its table to status 1 so
 * the seeded tables are idle again. Settings, locks and table rows that a test changes are put
 * back in finally blocks.
 */
package com.caldavik.pos.lib;

import static com.caldavik.pos.lib.FrameOrderListTest.addMenu;
import static com.caldavik.pos.lib.FrameOrderListTest.back;
import static com.caldavik.pos.lib.FrameOrderListTest.burgerAndDone;
import static com.caldavik.pos.lib.FrameOrderListTest.func;
import static com.caldavik.pos.lib.FrameOrderListTest.idle;
import static com.caldavik.pos.lib.FrameOrderListTest.indexOf;
import static com.caldavik.pos.lib.FrameOrderListTest.lastMessage;
import static com.caldavik.pos.lib.FrameOrderListTest.refreshed;
import static com.caldavik.pos.lib.FrameOrderListTest.row;
import static com.caldavik.pos.lib.FrameOrderListTest.sale;
import static com.caldavik.pos.lib.FrameOrderListTest.start;
import static com.caldavik.pos.lib.FrameOrderListTest.tapOrder;
import static com.caldavik.pos.lib.FrameOrderListTest.toolbar;
import static com.caldavik.pos.lib.PosSession.exec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.caldavik.pos.client.DialogAnswers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The dine-in and bar screens, from login to posdb. */
@RunWith(RobolectricTestRunner.class)
public class FrameDineinTest {
	/** Orders this test opened on tables, closed again afterwards so the tables are free for the next test. */
	private final List<Integer> opened = new ArrayList<>();

	/** Titles of the list dialogs answered. */
	private final List<CharSequence> titles = new ArrayList<>();

	/** The next list dialog gets a tap on row i. */
	private void pick(int i) {
		// The handler applies to the next dialog shown, so it must be queued before the action
		// that opens the list.
		DialogAnswers.next(d -> {
			titles.add(shadowOf(d).getTitle());
			shadowOf(d).clickOnItem(i);
		});
	}

	@Before
	public void setUp() throws Exception {
		FrameOrderListTest.login(PosSession.ADMIN);
	}

	@After
	public void tearDown() throws Exception {
		// The table is found through the order, so the reset also covers orders whose table id is
		// not known here.
		for (int id : opened) {
			exec("update posTable set Status = 1 where TableId = (select TableId from posOrder where OrderId = ?)", id);
			exec("update posOrder set Status = 1, Attribute = 1 where OrderId = ?", id);
		}
		// Cleared here as well as in the test, so a failure before the test's own clearing cannot
		// leave a card for later tests.
		System.clearProperty("stub.msr.track1");
		System.clearProperty("stub.msr.track2");
	}

	/** Sets a posSysParams value and reloads the settings, as a new data load would. */
	static void setting(int paramId, int value) throws Exception {
		// Without the reload the running app would keep the old value. loadFromDB returning false
		// fails the test.
		exec("update posSysParams set IntValue = ? where ParamId = ?", value, paramId);
		assertTrue(CPOSSettingData.loadFromDB(MercuryPOSApp.appDataDB));
	}

	/** The first idle table of the room shown. */
	private static CTableData idleTable(FrameDinein f) {
		// Searches only the room shown. It fails when no table is idle, for example if an earlier
		// test left orders open.
		for (CBaseData t : f.mTableGroup.getTables())
			if (((CTableData) t).isIdle())
				return (CTableData) t;
		throw new AssertionError("no idle table");
	}

	private static CTableData table(FrameDinein f, int id) {
		for (CBaseData t : f.mTableGroup.getTables())
			if (t.getId() == id)
				return (CTableData) t;
		throw new AssertionError("no table " + id);
	}

	/** A finger lifted over the table on the floor plan. */
	private static void tapTable(FrameDinein f, CTableData t) {
		// Table coordinates are in plan units and are scaled by appImageZoomRate / 10. With rate
		// 15, a table at x 20 and width 80 is tapped at (20 + 40) * 1.5 = 90.
		View plan = ((ViewGroup) f.grdTables.getChildAt(0)).getChildAt(0);
		double zoom = MercuryPOSApp.appImageZoomRate / 10.0;
		float x = (float) ((t.getX() + t.getWidth() / 2) * zoom);
		float y = (float) ((t.getY() + t.getHeight() / 2) * zoom);
		long now = SystemClock.uptimeMillis();
		// Only the lift is sent, with no ACTION_DOWN before it. The plan must consume it, or the
		// assertion fails.
		assertTrue(plan.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0)));
		idle();
	}

	@Test
	public void floorPlanDrawsEveryTableWithoutRoomPicture() throws Exception {
		// the room has no background picture; T2 is turned a quarter, T3's shape picture is missing
		exec("update posTable set Rotation = 1 where TableId = 102");
		exec("update posTable set SharpId = 99 where TableId = 103");
		try {
			// a file that is not there decodes to no bitmap, as on a device
			ShadowBitmapFactory.setAllowInvalidImageData(false);
			FrameDinein f = start(FrameDinein.class);
			// The shadow canvas records every text drawn and a line-per-operation description,
			// which the assertions read back.
			Canvas canvas = new Canvas(Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888));
			f.grdTables.draw(canvas);
			List<String> captions = new ArrayList<>();
			for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++)
				captions.add(shadowOf(canvas).getDrawnTextEvent(i).text);
			assertEquals(Arrays.asList("T1", "T2", "T3", "T4"), captions);
			String t1 = "", t2 = "";
			// Keeps the last description line drawn at each of the first two table positions.
			for (String line : shadowOf(canvas).getDescription().split("\n")) {
				t1 = line.contains(" at (20,20) ") ? line : t1;
				t2 = line.contains(" at (120,20) ") ? line : t2;
			}
			// T1 must be found and unrotated; T2, with Rotation 1, is drawn turned by 90 degrees.
			assertTrue(t1, !t1.isEmpty() && !t1.contains("rotate"));
			assertTrue(t2, t2.contains("rotate=90.0"));
		} finally {
			exec("update posTable set Rotation = 0, SharpId = 1 where TableId in (102, 103)");
		}
	}

	/** Tap an idle table, 3 guests, a Burger, Done. */
	private COrderData openTable(FrameDinein f, CTableData t) throws Exception {
		// Queued before the tap, which opens the guest prompt at once. The order id goes into
		// opened right away, so tearDown resets it even if burgerAndDone fails.
		DialogAnswers.type(R.id.edtSimpleInputValue, "3");
		tapTable(f, t);
		COrderData order = MercuryPOSApp.appApplicationContext.getWorkingOrder();
		opened.add(order.getId());
		burgerAndDone(f);
		return order;
	}

	@Test
	public void pickRoom() throws Exception {
		FrameDinein f = start(FrameDinein.class);
		pick(0);
		toolbar(f, "Rooms");
		refreshed();
		assertEquals("Rooms:", titles.get(0));
		// The picked room becomes the screen's group and is handed to the grid; the first room has
		// four tables.
		assertSame(MercuryPOSApp.appDineinGroups.get(0), f.mTableGroup);
		assertSame(f.mTableGroup, f.grdTables.getTableGroup());
		assertEquals(4, f.mTableGroup.getTables().size());
	}

	@Test
	public void openTableAndStartOrder() throws Exception {
		FrameDinein f = start(FrameDinein.class);
		CTableData t = idleTable(f);
		DialogAnswers.type(R.id.edtSimpleInputValue, "3");
		tapTable(f, t);
		COrderData order = MercuryPOSApp.appApplicationContext.getWorkingOrder();
		opened.add(order.getId());
		assertTrue(order.getId() > 0);
		// the table, then the order, locked for this station
		String me = String.valueOf(MercuryPOSApp.appClientId);
		assertEquals(me, row("select ClientId from posClientLockInfo where Style = 1 and LockId = ?", t.getId()));
		assertEquals(me, row("select ClientId from posClientLockInfo where Style = 0 and LockId = ?", order.getId()));
		burgerAndDone(f);
		// After Done the order holds the table, group 1, 3 guests and status 0, and the table has
		// status 3.
		assertEquals(t.getId() + " 1 3 0", row("select TableId, TableGroupId, Customers, Status from posOrder where OrderId = ?", order.getId()));
		assertEquals("3", row("select Status from posTable where TableId = ?", t.getId()));
		// Done releases both locks; row() gives an empty string when no row matches.
		assertEquals("", row("select ClientId from posClientLockInfo where ClientId = ?", MercuryPOSApp.appClientId));
	}

	@Test
	public void wrongOrCancelledGuestsStartNothing() throws Exception {
		FrameDinein f = start(FrameDinein.class);
		CTableData t = idleTable(f);
		// Zero, 99 and a non-number are each refused with the same message, and Cancel then starts
		// nothing.
		for (String guests : new String[] { "0", "99", "x" }) {
			DialogAnswers.type(R.id.edtSimpleInputValue, guests);
			tapTable(f, t);
			assertTrue(lastMessage().startsWith("It looks like you entered a wrong number."));
		}
		DialogAnswers.press(AlertDialog.BUTTON_NEGATIVE);
		tapTable(f, t);
		assertNull(shadowOf(f).peekNextStartedActivity());
	}

	@Test
	public void tableLockedByAnotherStation() throws Exception {
		exec("merge into posClientInfo(ClientId, Caption, MAC) key(ClientId) values(77, 'Tablet 7', '00:00:00:00:00:77')");
		FrameDinein f = start(FrameDinein.class);
		CTableData t = idleTable(f);
		// The lock is inserted after the screen has loaded, so it is found by the check the tap
		// makes.
		exec("insert into posClientLockInfo(Style, LockId, ClientId) values(1, ?, 77)", t.getId());
		try {
			DialogAnswers.type(R.id.edtSimpleInputValue, "2");
			DialogAnswers.press(AlertDialog.BUTTON_POSITIVE);
			tapTable(f, t);
			// DialogAnswers.seen records every dialog text shown during the test, so indices count
			// from the first attempt.
			assertTrue(DialogAnswers.seen.get(1).contains("Table is locked by station//Tablet <Tablet 7>."));
			assertNull(shadowOf(f).peekNextStartedActivity());

			// with Force lock set, the station may take the lock over
			setting(30197, 1);
			DialogAnswers.type(R.id.edtSimpleInputValue, "2");
			DialogAnswers.press(AlertDialog.BUTTON_POSITIVE);
			// Two positive answers are queued here, and the overwrite question is among the
			// dialogs they answer.
			DialogAnswers.press(AlertDialog.BUTTON_POSITIVE);
			tapTable(f, t);
			opened.add(MercuryPOSApp.appApplicationContext.getWorkingOrder().getId());
			assertTrue(DialogAnswers.seen.get(4).startsWith("Do you want to over write the locked station/tablet <Tablet 7>?"));
			assertEquals(String.valueOf(MercuryPOSApp.appClientId), row("select ClientId from posClientLockInfo where Style = 1 and LockId = ?", t.getId()));
			FrameSale sale = sale(f);
			// Cancelling and going back returns to the plan before the finally block restores the
			// setting.
			func(sale, "Cancel");
			back(f, sale);
		} finally {
			setting(30197, 0);
			exec("delete from posClientLockInfo where ClientId = 77");
		}
	}

	@Test
	public void resumeTableOrders() throws Exception {
		FrameDinein f = start(FrameDinein.class);
		CTableData t = idleTable(f);
		int first = openTable(f, t).getId();
		toolbar(f, "Refresh");
		refreshed();
		// one order: it opens directly, the table locked again
		tapTable(f, table(f, t.getId()));
		assertEquals(first, MercuryPOSApp.appApplicationContext.getWorkingOrder().getId());
		assertEquals(String.valueOf(MercuryPOSApp.appClientId), row("select ClientId from posClientLockInfo where Style = 1 and LockId = ?", t.getId()));
		FrameSale sale = sale(f);
		func(sale, "Cancel");
		back(f, sale);

		// a second order on the table: the orders are listed to pick from
		COrderData second = new COrderData();
		second.assignId();
		second.setLocation(1);
		second.setTableId(t.getId());
		second.addItem((CMenuData) MercuryPOSApp.findDataById(MercuryPOSApp.appMenus, 103));
		opened.add(second.getId());
		assertTrue(MercuryPOSApp.saveOrder(f, second));
		toolbar(f, "Refresh");
		refreshed();
		tapTable(f, table(f, t.getId()));
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		SKListView orders = list.findViewById(R.id.lstLayoutList);
		assertEquals(2, orders.getAdapter().getCount());
		// The list's row order is not fixed, so the row is chosen by matching its item id to the
		// second order.
		int pick = orders.getAdapter().getItemId(0) == second.getId() ? 0 : 1;
		orders.getAdapter().getView(pick, null, orders).performClick();
		idle();
		assertEquals(second.getId(), MercuryPOSApp.appApplicationContext.getWorkingOrder().getId());
		sale = sale(f);
		func(sale, "Cancel");
		back(f, sale);
	}

	@Test
	public void orderLockedByAnotherStationFreesTheTable() throws Exception {
		exec("merge into posClientInfo(ClientId, Caption, MAC) key(ClientId) values(77, 'Tablet 7', '00:00:00:00:00:77')");
		FrameDinein f = start(FrameDinein.class);
		CTableData t = idleTable(f);
		int id = openTable(f, t).getId();
		toolbar(f, "Refresh");
		refreshed();
		// Only the order is locked by the other station. The tap reports it, starts nothing and
		// releases the table lock it had taken.
		exec("insert into posClientLockInfo(Style, LockId, ClientId) values(0, ?, 77)", id);
		try {
			DialogAnswers.press(AlertDialog.BUTTON_POSITIVE);
			tapTable(f, table(f, t.getId()));
			assertTrue(DialogAnswers.seen.get(DialogAnswers.seen.size() - 1).contains("Order is locked by station//Tablet <Tablet 7>."));
			assertNull(shadowOf(f).peekNextStartedActivity());
			assertEquals("", row("select ClientId from posClientLockInfo where Style = 1 and LockId = ?", t.getId()));
		} finally {
			exec("delete from posClientLockInfo where ClientId = 77");
		}
	}

	@Test
	public void switchViewsRefreshAndOpenFromList() throws Exception {
		FrameDinein f = start(FrameDinein.class);
		int id = openTable(f, idleTable(f)).getId();
		toolbar(f, "Order List");
		refreshed();
		assertEquals(View.VISIBLE, f.frameOrderList.getVisibility());
		assertEquals(View.GONE, f.grdTables.getVisibility());
		assertTrue(indexOf(f, id) >= 0);
		// "New Order" only says how to start one here
		toolbar(f, "New Order");
		assertTrue(lastMessage().startsWith("Please switch to the table view"));
		assertNull(shadowOf(f).peekNextStartedActivity());
		// the order opens from the list, without a table lock
		tapOrder(f, id);
		assertEquals(id, MercuryPOSApp.appApplicationContext.getWorkingOrder().getId());
		assertEquals("", row("select ClientId from posClientLockInfo where Style = 1 and ClientId = ?", MercuryPOSApp.appClientId));
		FrameSale sale = sale(f);
		func(sale, "Cancel");
		back(f, sale);
		toolbar(f, "Refresh");
		refreshed();
		assertTrue(indexOf(f, id) >= 0);
		toolbar(f, "Table View");
		refreshed();
		assertEquals(View.VISIBLE, f.grdTables.getVisibility());
		assertNotNull(f.grdTables.getTableGroup());
		toolbar(f, "Return");
		assertTrue(f.isFinishing());
	}

	/** The bar's list view, New Order: a floating order with no table. */
	private FrameSale newFloatOrder(FrameBar f) throws Exception {
		// New Order works only in list view, so the bar screen is switched to it first when it
		// opened on tables.
		if (f.mViewMode == FrameDinein.VIEW_MODE_TABLE) {
			toolbar(f, "Order List");
			refreshed();
		}
		toolbar(f, "New Order");
		FrameSale sale = sale(f);
		COrderData order = MercuryPOSApp.appApplicationContext.getWorkingOrder();
		opened.add(order.getId());
		// A floating order carries this fixed table id instead of a real table.
		assertEquals(99999999, order.getTableId());
		addMenu(sale, "Drinks", "Coffee");
		func(sale, "Done");
		return sale;
	}

	@Test
	public void barFloatOrderTaggedByTypedTag() throws Exception {
		FrameBar f = start(FrameBar.class);
		FrameSale sale = newFloatOrder(f);
		int id = MercuryPOSApp.appApplicationContext.getWorkingOrder().getId();
		// Tag style row 1 asks for typed text. The tag prompt follows Done, so both answers are
		// queued before back().
		pick(1);
		DialogAnswers.type(R.id.edtSimpleInputValue, "Window seat");
		back(f, sale);
		refreshed();
		assertEquals("Tag Style", titles.get(0));
		// The typed tag becomes the order name, saved with group 2 and status 0.
		assertEquals("Window seat 2 0", row("select OrderName, TableGroupId, Status from posOrder where OrderId = ?", id));
		assertTrue(indexOf(f, id) >= 0);
	}

	@Test
	public void barFloatOrderTaggedBySwipe() throws Exception {
		// These properties feed the stub card reader that the tag dialog's row 0 reads.
		System.setProperty("stub.msr.track1", "B4111111111111111^DOE/JOHN^2512101");
		System.setProperty("stub.msr.track2", "4111111111111111=2512101");
		// a Citizen printer with its card reader, on the network
		int style = MercuryPOSApp.appMobileDeviceStyle, network = MercuryPOSApp.appMobileDeviceNetwork;
		String address = MercuryPOSApp.appMobileDeviceAddress;
		// Sets a networked mobile device so the reader is used. The statics outlive the test and
		// are restored in finally.
		MercuryPOSApp.appMobileDeviceStyle = 1;
		MercuryPOSApp.appMobileDeviceNetwork = 2;
		MercuryPOSApp.appMobileDeviceAddress = "127.0.0.1";
		try {
			FrameBar f = start(FrameBar.class);
			FrameSale sale = newFloatOrder(f);
			int id = MercuryPOSApp.appApplicationContext.getWorkingOrder().getId();
			pick(0);
			back(f, sale);
			refreshed();
			// The name combines the cardholder field with the card number masked down to its last
			// four digits.
			assertEquals("DOE/JOHN [************1111]", row("select OrderName from posOrder where OrderId = ?", id));

			// no card read: the order keeps an empty name
			System.clearProperty("stub.msr.track1");
			System.clearProperty("stub.msr.track2");
			sale = newFloatOrder(f);
			id = MercuryPOSApp.appApplicationContext.getWorkingOrder().getId();
			pick(0);
			// Cancel closes the dialog that follows the failed read, and the order keeps an empty
			// name.
			DialogAnswers.press(AlertDialog.BUTTON_NEGATIVE);
			back(f, sale);
			refreshed();
			assertEquals("", row("select OrderName from posOrder where OrderId = ?", id));
		} finally {
			MercuryPOSApp.appMobileDeviceStyle = style;
			MercuryPOSApp.appMobileDeviceNetwork = network;
			MercuryPOSApp.appMobileDeviceAddress = address;
		}
	}
}
