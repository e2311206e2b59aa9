/*
 * Tests FrameTakeout, FrameDelivery and FrameSettle, each a FrameListBase, from login through to
 * the rows they write in posdb. Robolectric records started activities without running them, so
 * sale builds the FrameSale editor from the recorded intent, and back feeds the editor's result to
 * the list as the activity stack would. Background refreshes are awaited by polling
 * MercuryPOSApp.appProgressDialog. Dialog answers are queued in DialogAnswers before the action
 * that shows the dialog. The package-level helpers are shared with the other list tests, and each
 * test begins logged in as ADMIN with no drawer cashed in.
 */
package com.caldavik.pos.lib;

import static com.caldavik.pos.lib.PosSession.exec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.caldavik.pos.client.DialogAnswers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/** The takeout, delivery and settlement lists, from login to posdb. */
@RunWith(RobolectricTestRunner.class)
public class FrameOrderListTest {

	@Before
	public void setUp() throws Exception {
		// Every test starts as ADMIN; a test that needs another user calls login again and opens a
		// new list.
		login(PosSession.ADMIN);
		// this station is not cashier-in, whatever another test left
		MercuryPOSApp.appDrawerId = 0;
	}

	@After
	public void tearDown() {
		MercuryPOSApp.appDrawerId = 0;
	}

	// ---------------------------------------------------------------- shared with the other list tests

	static void login(String password) throws Exception {
		// connect comes first so the login goes through the fresh session.
		PosSession.connect();
		// as the launcher sets it
		MercuryPOSApp.appApplicationContext = (MercuryPOSApp) RuntimeEnvironment.getApplication();
		// A plain activity serves only as the context login needs.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PosSession.login(activity, password);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the list's background refresh end and its message reach the screen. */
	static void refreshed() throws InterruptedException {
		// Polls at most 500 times about 10 ms apart, roughly five seconds; if the dialog never
		// clears, the loop simply ends and the test's own asserts decide.
		for (int i = 0; i < 500 && MercuryPOSApp.appProgressDialog != null; i++) {
			idle();
			Thread.sleep(10);
		}
		// The extra sleep and idle let a message the refresh posted after clearing the dialog be
		// run.
		Thread.sleep(20);
		idle();
	}

	static <T extends FrameListBase> T start(Class<T> frame) throws InterruptedException {
		// Waits for the first load, so the list is filled before the test looks at it.
		T f = Robolectric.buildActivity(frame).setup().get();
		refreshed();
		return f;
	}

	/** Taps the toolbar button with this caption. */
	static void toolbar(FrameListBase f, String caption) {
		Adapter adapter = f.grdToolbar.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Toolbar items are their captions, and the first equal caption is clicked.
			if (caption.equals(adapter.getItem(i))) {
				adapter.getView(i, null, f.grdToolbar).performClick();
				idle();
				return;
			}
		}
		throw new AssertionError("no button " + caption);
	}

	static int indexOf(FrameListBase f, int orderId) {
		// Item ids are order ids, so this maps an order id to its row position, or -1 when the
		// list does not show it.
		for (int i = 0; i < f.mOrderAdapter.getCount(); i++)
			if (f.mOrderAdapter.getItemId(i) == orderId)
				return i;
		return -1;
	}

	/** Taps the order's row in the list. */
	static void tapOrder(FrameListBase f, int orderId) {
		int i = indexOf(f, orderId);
		assertTrue("order in list", i >= 0);
		f.mOrderAdapter.getView(i, null, f.lstOrders).performClick();
		idle();
	}

	/** Long-presses the order's row and picks this item of its context menu. */
	static MenuItem menu(FrameListBase f, int orderId, String title) {
		int i = indexOf(f, orderId);
		assertTrue("order in list", i >= 0);
		// The context menu is built from the row view, as a long press would, and a matching item
		// is sent to the frame's handler only when enabled.
		ContextMenuBuilder menu = new ContextMenuBuilder(f);
		f.mOrderAdapter.getView(i, null, f.lstOrders).createContextMenu(menu);
		for (int k = 0; k < menu.size(); k++) {
			MenuItem item = menu.getItem(k);
			if (title.contentEquals(item.getTitle())) {
				if (item.isEnabled())
					f.onContextItemSelected(item);
				idle();
				// The item is returned even when disabled, so a test can check isEnabled.
				return item;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/** The order editor the list just started. */
	static FrameSale sale(Activity list) {
		// peek leaves the intent queued, so back can later take the same request.
		Intent intent = shadowOf(list).peekNextStartedActivityForResult().intent;
		assertEquals(FrameSale.class.getName(), intent.getComponent().getClassName());
		FrameSale sale = Robolectric.buildActivity(FrameSale.class, intent).setup().get();
		idle();
		return sale;
	}

	/** Hands the editor's result back to the list, as the activity stack does. */
	static void back(Activity list, Activity child) {
		// Takes the request the list made, then also takes the plain started intent, so it does
		// not linger for the tests' later started-activity checks.
		Intent request = shadowOf(list).getNextStartedActivityForResult().intent;
		shadowOf(list).getNextStartedActivity();
		// Done and Cancel both finish the editor; the assert fails if the editor is still open.
		assertTrue(child.isFinishing());
		// The list then gets the editor's own result code and data, which runs its result
		// handling.
		shadowOf(list).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		idle();
	}

	/** Taps a function button of the order editor. */
	static void func(FrameSale sale, String caption) {
		GridView grid = sale.findViewById(R.id.grdSaleFunc);
		Adapter adapter = grid.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Function cells hold CPageButton items matched by name, and the click goes to the
			// button inside the cell, not the cell.
			if (caption.equals(((CPageButton) adapter.getItem(i)).getName())) {
				adapter.getView(i, null, grid).findViewById(R.id.btnButtonOfCell).performClick();
				idle();
				return;
			}
		}
		throw new AssertionError("no button " + caption);
	}

	/** Taps the category, then the menu cell, in the order editor. */
	static void addMenu(FrameSale sale, String category, String name) {
		// The menu grid shows the chosen category's items, so the category tap must come first.
		tap(sale.findViewById(R.id.grdSaleCate), category);
		tap(sale.findViewById(R.id.grdMenuCtrl), name);
	}

	private static void tap(GridView grid, String name) {
		Adapter adapter = grid.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			// Cells hold either CCoordData wrapping the data in Data or the data itself; a cell
			// with no data is skipped.
			CBaseData data = item instanceof CCoordData ? ((CCoordData) item).Data : (CBaseData) item;
			if (data != null && name.equals(data.getName())) {
				adapter.getView(i, null, grid).performClick();
				idle();
				return;
			}
		}
		throw new AssertionError("no cell " + name);
	}

	/** One row of posdb as text, its columns separated by spaces; "" when none. */
	static String row(String sql, Object... args) throws Exception {
		// Only the first row is read, and the resources close when this returns; a null column is
		// appended as "null", and a query with no row gives "".
		try (Connection db = PosSession.db(); PreparedStatement ps = PosSession.bind(db, sql, args);
				ResultSet rs = ps.executeQuery()) {
			StringBuilder sb = new StringBuilder();
			// For example, a new takeout order reads "3 0 0 0" for TableGroupId, OrderType, Status
			// and Attribute.
			if (rs.next())
				for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++)
					sb.append(c > 1 ? " " : "").append(rs.getString(c));
			return sb.toString();
		}
	}

	/** The text of the last non-modal message shown, which is then closed. */
	static String lastMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// With no alert dialog shown at all, this gives "".
		if (d == null)
			return "";
		// The dialog is dismissed so a modal message does not sit over the list for the next
		// action.
		d.dismiss();
		idle();
		return DialogAnswers.text(d);
	}

	/** In the order editor just opened from f: a Burger, Done, back to f. */
	static void burgerAndDone(FrameListBase f) {
		FrameSale sale = sale(f);
		addMenu(sale, "Food", "Burger");
		func(sale, "Done");
		back(f, sale);
	}

	/** New Order, a Burger, Done; the new order is in the list and in posdb. */
	static COrderData newOrder(FrameListBase f) {
		toolbar(f, "New Order");
		// Read right after New Order, before the editor runs; this is the same object whose id the
		// tests read after Done.
		COrderData order = MercuryPOSApp.appApplicationContext.getWorkingOrder();
		burgerAndDone(f);
		return order;
	}

	// ---------------------------------------------------------------- takeout

	@Test
	public void newTakeoutOrder() throws Exception {
		FrameTakeout f = start(FrameTakeout.class);
		COrderData order = newOrder(f);
		assertTrue(order.getId() > 0);
		assertEquals(order.getId(), f.mOrderAdapter.getItemId(f.mOrderAdapter.getSelectedIndex()));
		// A new takeout order has TableGroupId 3 and a 0 type, status and attribute, and its one
		// item is the Burger, menu id 101.
		assertEquals("3 0 0 0", row("select TableGroupId, OrderType, Status, Attribute from posOrder where OrderId = ?", order.getId()));
		assertEquals("101", row("select MenuId from posOrderItems where OrderId = ?", order.getId()));
	}

	@Test
	public void takeoutCustomerNameWhenRequired() throws Exception {
		// With setting 20808 at 1, New Order asks for a customer name; finally puts it back to 0.
		FrameDineinTest.setting(20808, 1);
		try {
			FrameTakeout f = start(FrameTakeout.class);
			DialogAnswers.type(R.id.edtSimpleInputValue, "Gina");
			toolbar(f, "New Order");
			assertEquals("Gina", MercuryPOSApp.appApplicationContext.getWorkingOrder().getCustomerName());
			FrameSale sale = sale(f);
			func(sale, "Cancel");
			back(f, sale);
			// no name given: the order opens without one
			DialogAnswers.press(AlertDialog.BUTTON_NEGATIVE);
			toolbar(f, "New Order");
			assertEquals("", MercuryPOSApp.appApplicationContext.getWorkingOrder().getCustomerName());
			// The editor is built and left open; nothing after it uses the list.
			sale(f);
		} finally {
			FrameDineinTest.setting(20808, 0);
		}
	}

	@Test
	public void modifyTakeoutOrderFromListAndMenu() throws Exception {
		FrameTakeout f = start(FrameTakeout.class);
		int id = newOrder(f).getId();
		// tap: the editor opens on the saved order, locked for this station
		tapOrder(f, id);
		FrameSale sale = sale(f);
		assertEquals(id, MercuryPOSApp.appApplicationContext.getWorkingOrder().getId());
		// The lock row has Style 0 and LockId equal to the order id, and its ClientId is this
		// station.
		assertEquals(String.valueOf(MercuryPOSApp.appClientId), row("select ClientId from posClientLockInfo where Style = 0 and LockId = ?", id));
		addMenu(sale, "Food", "Fries");
		func(sale, "Done");
		back(f, sale);
		assertEquals("2", row("select count(*) from posOrderItems where OrderId = ?", id));
		// returning to the list frees the lock
		assertEquals("", row("select ClientId from posClientLockInfo where Style = 0 and LockId = ?", id));
		// the menu's "Modify this Order" opens the same editor
		menu(f, id, "Modify this Order");
		sale = sale(f);
		assertEquals(id, MercuryPOSApp.appApplicationContext.getWorkingOrder().getId());
		func(sale, "Cancel");
		back(f, sale);
	}

	@Test
	public void serveTakeoutOrder() throws Exception {
		FrameTakeout f = start(FrameTakeout.class);
		int id = newOrder(f).getId();
		menu(f, id, "Served this Order");
		// served, still open: it is not paid
		assertEquals("0 4", row("select Status, Attribute from posOrder where OrderId = ?", id));
		// The second pick finds the item disabled, so the frame's handler is not called.
		assertFalse(menu(f, id, "Served this Order").isEnabled());
		// a served order no longer opens for editing
		tapOrder(f, id);
		assertNull(shadowOf(f).peekNextStartedActivity());
		assertTrue(lastMessage().contains("served"));
	}

	@Test
	public void voidTakeoutOrder() throws Exception {
		FrameTakeout f = start(FrameTakeout.class);
		int id = newOrder(f).getId();
		menu(f, id, "Void this Order");
		// Confirming the void removes the order from the list and sets Status 1 and Attribute 1.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(-1, indexOf(f, id));
		assertEquals("1 1", row("select Status, Attribute from posOrder where OrderId = ?", id));
	}

	@Test
	public void voidRefusedForPaidOrderAndWithoutRight() throws Exception {
		FrameTakeout f = start(FrameTakeout.class);
		int id = newOrder(f).getId();
		// The payment and sub-payment rows make the order count as paid; the sub-payment id is
		// 900000 plus the order id, one per order.
		exec("insert into posOrderPayment(OrderId, Amount, PayAmount, PaidTotal) values(?, 5, 5, 5)", id);
		exec("insert into posOrderSubPay(Id, OrderId, SMId, Amount, PaidTotal) values(?, ?, 1, 5, 5)", 900000 + id, id);
		menu(f, id, "Void this Order");
		assertTrue(lastMessage().startsWith("Paid order can not be voided"));
		assertEquals("0 0", row("select Status, Attribute from posOrder where OrderId = ?", id));

		// Bob has no right 6
		int other = newOrder(f).getId();
		// A new login and a new list as WAITER, which lacks the void right.
		login(PosSession.WAITER);
		f = start(FrameTakeout.class);
		menu(f, other, "Void this Order");
		assertTrue(lastMessage().startsWith("Sorry, You do not have permission"));
		assertEquals("0 0", row("select Status, Attribute from posOrder where OrderId = ?", other));
		assertTrue(indexOf(f, other) >= 0);
	}

	@Test
	public void checkoutTakeoutOrderFromList() throws Exception {
		FrameTakeout f = start(FrameTakeout.class);
		int id = newOrder(f).getId();
		// cashier out: refused
		menu(f, id, "Checkout this Order");
		assertNull(shadowOf(f).peekNextStartedActivity());
		assertTrue(lastMessage().contains("Please cashier in first."));

		// Cash-in is done by setting the station's drawer id only; posdb is not changed.
		MercuryPOSApp.appDrawerId = MercuryPOSApp.appDrawer.getId();
		menu(f, id, "Checkout this Order");
		Intent pay = shadowOf(f).getNextStartedActivity();
		assertEquals(FramePayment.class.getName(), pay.getComponent().getClassName());
		assertEquals(id, MercuryPOSApp.appApplicationContext.getWorkingOrder().getId());
		// Checkout locks the order for this station just as editing does.
		assertEquals(String.valueOf(MercuryPOSApp.appClientId), row("select ClientId from posClientLockInfo where Style = 0 and LockId = ?", id));
	}

	@Test
	public void searchOrderByNumber() throws Exception {
		FrameTakeout f = start(FrameTakeout.class);
		int first = newOrder(f).getId();
		newOrder(f);
		// The typed number answers the search prompt the toolbar tap shows.
		DialogAnswers.type(R.id.edtSimpleInputValue, String.valueOf(first));
		toolbar(f, "Search Order");
		// found: selected, and opened as a tap opens it
		assertEquals(indexOf(f, first), f.mOrderAdapter.getSelectedIndex());
		FrameSale sale = sale(f);
		assertEquals(first, MercuryPOSApp.appApplicationContext.getWorkingOrder().getId());
		func(sale, "Cancel");
		back(f, sale);

		// not a number, or no such order in the list
		for (String typed : new String[] { "abc", "99999999" }) {
			// Both a non-number and an id missing from the list give the same message and start
			// nothing.
			DialogAnswers.type(R.id.edtSimpleInputValue, typed);
			toolbar(f, "Search Order");
			assertTrue(lastMessage().startsWith("It looks like you entered a wrong order #."));
			assertNull(shadowOf(f).peekNextStartedActivity());
		}
	}

	@Test
	public void refreshAndReturn() throws Exception {
		FrameTakeout f = start(FrameTakeout.class);
		// Two list instances: the second saves an order, and the first does not show it until it
		// refreshes.
		FrameTakeout other = start(FrameTakeout.class);
		int id = newOrder(other).getId();
		// an order saved from another screen shows after Refresh; delivery never lists it
		assertEquals(-1, indexOf(f, id));
		toolbar(f, "Refresh");
		refreshed();
		assertTrue(indexOf(f, id) >= 0);
		// while a refresh loads, the list keeps the orders shown, so a layout meanwhile is safe
		int shown = f.mOrderAdapter.getCount();
		// doRefresh starts a load; the layout made before it ends must leave the shown count
		// unchanged.
		f.doRefresh();
		f.lstOrders.layout(f.lstOrders.getLeft(), f.lstOrders.getTop(), f.lstOrders.getRight(), f.lstOrders.getBottom() + 1);
		assertEquals(shown, f.mOrderAdapter.getCount());
		refreshed();
		assertTrue(indexOf(f, id) >= 0);
		// A freshly started delivery list does not contain this takeout order.
		assertEquals(-1, indexOf(start(FrameDelivery.class), id));
		toolbar(f, "Return");
		// Return finishes the frame and empties its adapter.
		assertTrue(f.isFinishing());
		assertEquals(0, f.mOrderAdapter.getCount());
	}

	// ---------------------------------------------------------------- delivery

	@Test
	public void newDeliveryOrderForKnownCustomer() throws Exception {
		FrameDelivery f = start(FrameDelivery.class);
		// Part of a phone number is enough to find the customer; the stored number is formatted as
		// (555)010-0123.
		DialogAnswers.type(R.id.edtSimpleInputValue, "0100123");
		toolbar(f, "New Order");
		// Carol's phone, then her address, then the delivery note
		pickRow(1);
		pickRow(1);
		AlertDialog note = ShadowAlertDialog.getLatestAlertDialog();
		// The fee field is pre-filled with 3.00.
		assertEquals("3.00", ((EditText) note.findViewById(R.id.edtDeliveryFee)).getText().toString());
		((EditText) note.findViewById(R.id.edtDeliveryNote)).setText("Ring twice");
		note.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		COrderData order = MercuryPOSApp.appApplicationContext.getWorkingOrder();
		burgerAndDone(f);
		assertTrue(indexOf(f, order.getId()) >= 0);
		assertEquals("4 1 (555)010-0123", row("select TableGroupId, Customer, PhoneNum from posOrder where OrderId = ?", order.getId()));
		// The delivery row links the order to the first address and phone of the customer.
		assertEquals("1 1", row("select DeliveryId, PhoneId from posOrderDelivery where OrderId = ?", order.getId()));
	}

	@Test
	public void deliveryCustomerCancelledOpensNothing() throws Exception {
		FrameDelivery f = start(FrameDelivery.class);
		DialogAnswers.press(AlertDialog.BUTTON_NEGATIVE);
		toolbar(f, "New Order");
		assertNull(shadowOf(f).peekNextStartedActivity());
	}

	@Test
	public void departedDeliveryOrderIsNotModifiable() throws Exception {
		FrameDelivery f = start(FrameDelivery.class);
		DialogAnswers.type(R.id.edtSimpleInputValue, "5550100123");
		toolbar(f, "New Order");
		pickRow(1);
		pickRow(1);
		// Cancelling the note dialog still opens the editor, so the order gets made.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		COrderData order = MercuryPOSApp.appApplicationContext.getWorkingOrder();
		FrameSale sale = sale(f);
		addMenu(sale, "Food", "Fries");
		func(sale, "Done");
		back(f, sale);
		// DeliveryStatus 1 marks the order as departed; after Refresh, Modify starts nothing.
		exec("update posOrderDelivery set DeliveryStatus = 1 where OrderId = ?", order.getId());
		toolbar(f, "Refresh");
		refreshed();
		menu(f, order.getId(), "Modify this Order");
		assertNull(shadowOf(f).peekNextStartedActivity());
	}

	/** Taps row i of the list dialog showing now. */
	static void pickRow(int i) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = d.findViewById(R.id.lstLayoutList);
		// Unlike pick in the navigation tests, this passes a built row view with the click.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		idle();
	}

	// ---------------------------------------------------------------- settlement

	@Test
	public void settleListFilterAndPay() throws Exception {
		// The order is made in a takeout list, then the station cashes in before settlement opens.
		int id = newOrder(start(FrameTakeout.class)).getId();
		MercuryPOSApp.appDrawerId = MercuryPOSApp.appDrawer.getId();
		FrameSettle f = start(FrameSettle.class);
		assertTrue(indexOf(f, id) >= 0);
		// Filter: dine-in only
		toolbar(f, "Filter");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ListView types = d.findViewById(R.id.lstSettleListFilterType);
		// Unchecking type rows 0 and 2 hides the takeout order; row 2 is checked again below to
		// bring it back.
		types.setItemChecked(0, false);
		types.setItemChecked(2, false);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		refreshed();
		assertEquals(-1, indexOf(f, id));
		// back to takeout: tap the order, payment opens on it
		toolbar(f, "Filter");
		// The same dialog object d from the first Filter tap is changed and confirmed again.
		types.setItemChecked(2, true);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		refreshed();
		tapOrder(f, id);
		Intent pay = shadowOf(f).getNextStartedActivity();
		assertEquals(FramePayment.class.getName(), pay.getComponent().getClassName());
		assertEquals(id, MercuryPOSApp.appApplicationContext.getWorkingOrder().getId());
	}

	@Test
	public void settleReopensClosedOrder() throws Exception {
		int id = newOrder(start(FrameTakeout.class)).getId();
		// Status 1 with Attribute 2 makes the order closed, so the status filter row 1 must be
		// checked for it to be listed.
		exec("update posOrder set Status = 1, Attribute = 2 where OrderId = ?", id);
		MercuryPOSApp.appDrawerId = MercuryPOSApp.appDrawer.getId();
		FrameSettle f = start(FrameSettle.class);
		toolbar(f, "Filter");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((ListView) d.findViewById(R.id.lstSettleListFilterStatus)).setItemChecked(1, true);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		refreshed();
		tapOrder(f, id);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// Tapping a closed order first asks to REOPEN it; Ok opens payment on the order, which is
		// no longer closed.
		assertTrue(DialogAnswers.text(ask).contains("REOPEN"));
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(FramePayment.class.getName(), shadowOf(f).getNextStartedActivity().getComponent().getClassName());
		assertFalse(MercuryPOSApp.appApplicationContext.getWorkingOrder().isClosed());
	}

	@Test
	public void settleSearchRefreshAndReturn() throws Exception {
		int id = newOrder(start(FrameTakeout.class)).getId();
		FrameSettle f = start(FrameSettle.class);
		toolbar(f, "Refresh");
		refreshed();
		// found and selected; cashier out, so the payment screen is refused
		DialogAnswers.type(R.id.edtSimpleInputValue, String.valueOf(id));
		toolbar(f, "Search Order");
		// The search still selects the order, but with no drawer cashed in the payment screen is
		// refused.
		assertEquals(indexOf(f, id), f.mOrderAdapter.getSelectedIndex());
		assertTrue(lastMessage().contains("Please cashier in first."));
		assertNull(shadowOf(f).peekNextStartedActivity());
		toolbar(f, "Return");
		assertTrue(f.isFinishing());
	}
}
