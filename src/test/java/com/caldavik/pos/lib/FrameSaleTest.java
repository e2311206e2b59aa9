/*
 * Opens new or saved orders in FrameSale the way FrameBase's list does, taps its grids and
 * function buttons, and then checks the rows saved in posdb with SQL. setUp connects the session,
 * builds the list activity and logs in as admin. Each job opens an order through open,
 * openDelivery or reopen, answers dialogs that were queued beforehand, and saves with done.
 * Failures thrown inside nested loops are kept in problems and rethrown at tearDown. Buttons
 * switched on by enable are switched back there in reverse order. The helpers are package-visible
 * so FrameSaleRulesTest can drive the editor through an instance.
 */
package com.caldavik.pos.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.caldavik.pos.client.DialogAnswers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/** The order editor's jobs, from the New Order of a list to the order saved in posdb. */
@RunWith(RobolectricTestRunner.class)
public class FrameSaleTest {
	/**
	 * PageId of the function button rows that swap edits and loadFromDB reloads.
	 */
	private static final int PORTRAIT = 218103808;
	/**
	 * list comes from setUp; sale and order come from open, openDelivery or reopen, and reopen
	 * replaces both.
	 */
	FrameBase list;
	FrameSale sale;
	COrderData order;

	@Before
	public void setUp() throws Exception {
		PosSession.connect();
		// as the launcher sets it
		MercuryPOSApp.appApplicationContext = (MercuryPOSApp) RuntimeEnvironment.getApplication();
		list = Robolectric.buildActivity(FrameBase.class).setup().get();
		// Takes the display from the list activity's own window manager.
		MercuryPOSApp.appDisplayInfo = list.getWindowManager().getDefaultDisplay();
		PosSession.login(list, PosSession.ADMIN);
	}

	/**
	 * Captions that enable switched on, in order, so tearDown can undo them.
	 */
	private final List<String> shown = new ArrayList<>();

	@After
	public void tearDown() throws Exception {
		// Only the first problem is rethrown; the list is static and is cleared so the next job
		// starts empty.
		if (!problems.isEmpty()) {
			Throwable t = problems.get(0);
			problems.clear();
			throw new AssertionError(t);
		}
		// puts back the function buttons of data.sql
		for (int i = shown.size() - 1; i >= 0; i--)
			swap(shown.get(i), 1, 0);
	}

	/** Shows the function button that data.sql leaves out, in place of the one that shares its cell. */
	private void enable(String caption) throws Exception {
		swap(caption, 0, 1);
		shown.add(caption);
		// The portrait buttons are read again from the database so the next FrameSale built sees
		// the new button.
		assertTrue(MercuryPOSApp.appButtonsOfSalePortrait.loadFromDB(MercuryPOSApp.appDataDB, PORTRAIT));
	}

	private static void swap(String caption, int from, int to) throws Exception {
		// Within the page, every button in the caption's cell gets to and the others get from:
		// swap(c, 0, 1) sets c to 1 and its neighbour to 0. Exactly two updated rows means only
		// those two share the cell.
		assertEquals(2, PosSession.exec("update posFunButtons set Enabled = case when Name = ? then ? else ? end"
				+ " where PageId = ? and (ColIndex, RowIndex) = (select ColIndex, RowIndex from posFunButtons where PageId = ? and Name = ?)",
				caption, to, from, PORTRAIT, PORTRAIT, caption));
	}

	/** A new order of this location, opened as a list's New Order opens it. */
	void open(int location) {
		order = new COrderData();
		// The order gets its id before editing, so the saved rows can later be queried by
		// order.getId().
		order.assignId();
		order.setLocation(location);
		edit();
	}

	/** A new delivery order for customer 1, as the delivery list makes it. */
	private void openDelivery() {
		order = new COrderData();
		order.assignId();
		// Location 4 with a customer and delivery info set up front, as the delivery list would
		// pass them.
		order.setLocation(4);
		order.setPhoneId(1);
		order.setPhoneNum("5550100123");
		order.setCustomerId(1);
		order.setCustomerName("Carol Smith");
		order.appDeliveryInfo(1, 1, 3.00, 1.50);
		edit();
	}

	private void edit() {
		// Robolectric records the started activity instead of launching it, so FrameSale is built
		// from the recorded intent.
		assertTrue(list.editOrder(order));
		Intent intent = shadowOf(list).getNextStartedActivity();
		sale = Robolectric.buildActivity(FrameSale.class, intent).setup().get();
		idle();
	}

	static void idle() {
		// Runs every task queued on the main looper, including dialogs and work posted by a tap.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the function button with this caption. */
	void func(String caption) {
		// Taps and then idles so whatever the button posts has run before the job checks anything.
		button(R.id.grdSaleFunc, caption);
		idle();
	}

	/** Taps the category, then the menu cell. */
	void menu(String category, String name) {
		View selector = part(SKMenuBaseSelector.class);
		// Choosing <All> in the navigator first makes the category grid show every category, so
		// any category can be found.
		cell(selector.findViewById(R.id.grdSaleCateNav), "<All>");
		cell(selector.findViewById(R.id.grdSaleCate), category);
		tap(selector.findViewById(R.id.grdMenuCtrl), name);
	}

	/** The editor's sub-screen of this kind (menus, choices, menu set, pizza). */
	<T extends View> T part(Class<T> kind) {
		// Searches only the direct children of the content frame and returns the first child of
		// the asked kind.
		ViewGroup content = sale.findViewById(R.id.frmContent);
		for (int i = 0; i < content.getChildCount(); i++)
			if (kind.isInstance(content.getChildAt(i)))
				return kind.cast(content.getChildAt(i));
		throw new AssertionError("no " + kind.getSimpleName());
	}

	private static void tap(GridView grid, String name) {
		cell(grid, name);
		idle();
	}

	/**
	 * Does not idle, so it can be used inside a nested loop. Items are either CCoordData wrapping
	 * a Data or plain CBaseData. Empty cells show as "-" in the failure list, and the first name
	 * that matches exactly is clicked.
	 */
	static void cell(GridView grid, String name) {
		Adapter adapter = grid.getAdapter();
		StringBuilder seen = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			CBaseData data = item instanceof CCoordData ? ((CCoordData) item).Data : (CBaseData) item;
			seen.append(data == null ? "-" : data.getName()).append(',');
			if (data != null && name.equals(data.getName())) {
				adapter.getView(i, null, grid).performClick();
				return;
			}
		}
		throw new AssertionError("no cell " + name + " in " + seen);
	}

	/** Runs this on the main looper, inside the nested loop of the frame or dialog the next call opens. */
	static void later(Runnable r) {
		// The post runs once the looper next turns, which is inside the nested loop the following
		// blocking call starts. Any Throwable goes to problem.
		new Handler(Looper.getMainLooper()).post(() -> {
			try {
				r.run();
			} catch (Throwable t) {
				problem(t);
			}
		});
	}

	/** What went wrong inside a nested loop: an Error there would hang the looper, so it ends the loop instead. */
	private static final List<Throwable> problems = new ArrayList<>();

	/**
	 * Recorded before the throw, so tearDown still reports the original failure even if the
	 * wrapping exception is swallowed.
	 */
	private static void problem(Throwable t) {
		problems.add(t);
		throw new IllegalStateException(t);
	}

	/** Taps a button of the function grid with this id (no idle: for use inside a nested loop). */
	void button(int gridId, String caption) {
		GridView grid = sale.findViewById(gridId);
		Adapter adapter = grid.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			CPageButton b = (CPageButton) adapter.getItem(i);
			if (b != null && caption.equals(b.getName())) {
				View v = adapter.getView(i, null, grid).findViewById(R.id.btnButtonOfCell);
				// A disabled button fails here with an AssertionError instead of being clicked.
				assertTrue(caption + " enabled", v.isEnabled());
				v.performClick();
				return;
			}
		}
		throw new AssertionError("no button " + caption);
	}

	/** The choice frame that the next call opens gets these choices, then Done. */
	void choices(String... names) {
		later(() -> {
			// Names are tapped in order in the choice grid, then Done ends the frame's loop.
			SKChoice frame = part(SKChoice.class);
			for (String name : names)
				cell(frame.findViewById(R.id.grdSaleChoice), name);
			button(R.id.grdChoiceFunc, "Done");
		});
	}

	/** The next dialog gets the list row that shows this text. */
	static void row(String text) {
		// Failure goes through problem because this handler runs while the dialog is showing.
		DialogAnswers.next(d -> {
			if (!clickRow(d.getWindow().getDecorView(), text))
				problem(new AssertionError("no row " + text + " in " + DialogAnswers.text(d)));
		});
	}

	private static boolean clickRow(View view, String text) {
		// Depth-first over the view tree; only a visible ListView is searched, and its first row
		// whose text contains the given text is clicked. The match is a substring, not an exact
		// match.
		if (view instanceof ListView && view.isShown()) {
			ListView list = (ListView) view;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				View row = list.getAdapter().getView(i, null, list);
				if (text(row).contains(text)) {
					list.performItemClick(row, i, list.getAdapter().getItemId(i));
					return true;
				}
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				if (clickRow(group.getChildAt(i), text))
					return true;
		}
		return false;
	}

	/**
	 * Joins the text of all TextViews below, one per line, so a row holding several fields can
	 * still match.
	 */
	private static String text(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText().toString();
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(text(((ViewGroup) v).getChildAt(i))).append('\n');
		return sb.toString();
	}

	/** Taps the order line of this menu, as a finger selects it. */
	void select(String menuName) {
		OrderCtrl ctrl = sale.findViewById(R.id.orderSale);
		ListView list = sale.findViewById(R.id.lvOrderItems);
		// Taps each line in turn until the editor's selected item has this menu name, so the
		// selection ends on the first matching line.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			list.getAdapter().getView(i, null, list).performClick();
			COrderItemData item = ctrl.getSelectedItem();
			if (item != null && menuName.equals(item.getMenu().getName()))
				return;
		}
		throw new AssertionError("no line " + menuName);
	}

	/**
	 * Null when the editor has no line selected.
	 */
	COrderItemData selected() {
		return ((OrderCtrl) sale.findViewById(R.id.orderSale)).getSelectedItem();
	}

	/** Reopens the saved order as a list's tap on it does. */
	void reopen() {
		COrderData saved = new COrderData();
		// Loads a fresh copy from the database so the editor sees only what was saved, then
		// replaces order and sale.
		saved.loadOrderFromDB(MercuryPOSApp.appDataDB, order.getId(), true);
		order = saved;
		assertTrue(list.editOrder(order));
		sale = Robolectric.buildActivity(FrameSale.class, shadowOf(list).getNextStartedActivity()).setup().get();
		idle();
	}

	void done() {
		func("Done");
		// Done on a valid order finishes the editor activity.
		assertTrue(sale.isFinishing());
	}

	/**
	 * Columns are joined by a space and rows by "; ", so two items read like "101 1.0 8.9500 0;
	 * 103 1.0 3.5000 0"; no rows gives "". Number formats are those that getString returns.
	 */
	static String rows(String sql, Object... args) throws Exception {
		StringBuilder sb = new StringBuilder();
		try (Connection db = PosSession.db(); PreparedStatement ps = PosSession.bind(db, sql, args);
				ResultSet rs = ps.executeQuery()) {
			int n = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				if (sb.length() > 0)
					sb.append("; ");
				for (int c = 1; c <= n; c++)
					sb.append(c > 1 ? " " : "").append(rs.getString(c));
			}
		}
		return sb.toString();
	}

	String items() throws Exception {
		// Ordered by ItemId, so lines read in the order they were added.
		return rows("select MenuId, Number, Price, Status from posOrderItems where OrderId = ? order by ItemId", order.getId());
	}

	@Test
	public void addPlainItemAndFinish() throws Exception {
		open(3);
		menu("Food", "Burger");
		menu("Food", "Fries");
		done();
		// Burger is menu 101 at 8.95 and Fries is 103 at 3.50; TableGroupId matches the location
		// passed to open.
		assertEquals("101 1.0 8.9500 0; 103 1.0 3.5000 0", items());
		assertEquals("3", rows("select TableGroupId from posOrder where OrderId = ?", order.getId()));
	}

	String choicesOf(int menuId) throws Exception {
		// Choices of every line of this menu in the order, in insertion order by Id.
		return rows("select c.CId, c.Price, c.Status from posOrderItemChoice c join posOrderItems i on i.ItemId = c.ItemId"
				+ " where i.OrderId = ? and i.MenuId = ? order by c.Id", order.getId(), menuId);
	}

	@Test
	public void cancelDiscardsTheNewOrder() throws Exception {
		open(3);
		menu("Food", "Burger");
		// Confirms the prompt that Cancel shows while the order has lines.
		DialogAnswers.press(AlertDialog.BUTTON_POSITIVE);
		func("Cancel");
		assertTrue(sale.isFinishing());
		assertEquals("", items());
	}

	@Test
	public void requiredAndOptionalChoices() throws Exception {
		open(3);
		// Queued before Steak, whose required choice frame opens on add; the Burger's optional
		// choices only open through Choice.
		choices("Medium");
		menu("Food", "Steak");
		menu("Food", "Burger");
		choices("Cheese", "Bacon");
		func("Choice");
		done();
		// Steak gets Medium (202) at no charge; Burger gets Cheese 0.50 and Bacon 1.00.
		assertEquals("202 0.0000 0", choicesOf(102));
		assertEquals("204 0.5000 0; 205 1.0000 0", choicesOf(101));
	}

	@Test
	public void sizeAskedOnAddAndChanged() throws Exception {
		open(3);
		// Large gives 2.45 on add; switching to Small saves 1.50.
		row("Large");
		menu("Drinks", "Soda");
		assertEquals(2.45, selected().getPrice(), 0.001);
		row("Small");
		func("Size");
		done();
		assertEquals("105 1.0 1.5000 0", items());
	}

	@Test
	public void quantityAskedOnAddAndChanged() throws Exception {
		open(3);
		// Wings asks for its weight on add; the saved price stays per unit at 9.00 with number
		// 2.5.
		DialogAnswers.type(R.id.edtSimpleInputValue, "2.5");
		menu("Food", "Wings (lb)");
		menu("Food", "Fries");
		DialogAnswers.type(R.id.edtSimpleInputValue, "3");
		func("Qty");
		done();
		assertEquals("112 2.5 9.0000 0; 103 3.0 3.5000 0", items());
	}

	@Test
	public void marketPriceAskedOnAddAndOverridden() throws Exception {
		open(3);
		// The Lobster's market price is asked on add, and the Burger's price is overridden through
		// Price afterwards.
		DialogAnswers.type(R.id.edtSimpleInputValue, "24.50");
		menu("Specials", "Lobster");
		menu("Food", "Burger");
		DialogAnswers.type(R.id.edtSimpleInputValue, "7.25");
		func("Price");
		done();
		assertEquals("111 1.0 24.5000 0; 101 1.0 7.2500 0", items());
	}

	/** Fills the custom choice dialog that is showing (it waits for no one) and presses Ok. */
	static void customChoice(String name, String price) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog must already be showing, because this fills it directly instead of queueing
		// an answer.
		assertTrue(d.isShowing());
		((TextView) d.findViewById(R.id.edtCustomChoiceName)).setText(name);
		((TextView) d.findViewById(R.id.edtCustomChoicePrice)).setText(price);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void openFoodAndCustomChoice() throws Exception {
		open(3);
		menu("Specials", "Open Food");
		customChoice("Birthday Cake", "12.00");
		menu("Food", "Burger");
		// Back on the dialog adds no choice, not even the one saved before
		func("Custom Choice");
		((AlertDialog) ShadowDialog.getLatestDialog()).cancel();
		idle();
		// The last line of the order is the Burger just added.
		List<CBaseData> items = FramePaymentTest.order().getItems();
		assertTrue(((COrderItemData) items.get(items.size() - 1)).getValidChoices().isEmpty());
		func("Custom Choice");
		customChoice("Well toasted bun", "0.25");
		done();
		String cake = choicesOf(110);
		assertTrue(cake, cake.endsWith(" 12.0000 0"));
		// A custom choice is saved as a new posChoice row with a CId of at least 9000000 and
		// carries the typed name.
		assertTrue(Integer.parseInt(cake.split(" ")[0]) >= 9000000);
		assertEquals("Birthday Cake", rows("select Name from posChoice where CId = ?", cake.split(" ")[0]));
		assertTrue(choicesOf(101).endsWith(" 0.2500 0"));
	}

	@Test
	public void voidItem() throws Exception {
		open(3);
		menu("Food", "Burger");
		menu("Food", "Fries");
		done();
		reopen();
		select("Fries");
		// Confirms the void prompt; the saved Fries then has status 3 while the Burger keeps 0.
		DialogAnswers.press(AlertDialog.BUTTON_POSITIVE);
		func("Void Item");
		done();
		assertEquals("101 1.0 8.9500 0; 103 1.0 3.5000 3", items());
	}

	@Test
	public void repeatCopiesTheItemWithItsChoices() throws Exception {
		open(3);
		choices("Rare");
		menu("Food", "Steak");
		func("Repeat");
		done();
		// Repeat copies Rare (201) onto the new Steak line, so the choice is saved twice.
		assertEquals("201 0.0000 0; 201 0.0000 0", choicesOf(102));
	}

	@Test
	public void orderNoteAndDeliveryFee() throws Exception {
		openDelivery();
		menu("Food", "Burger");
		DialogAnswers.type(R.id.edtSimpleInputValue, "No peanuts");
		func("Note");
		done();
		// Enabled before reopen so the newly built editor shows the Delivery Note button.
		enable("Delivery Note");
		reopen();
		func("Delivery Note");
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((TextView) d.findViewById(R.id.edtDeliveryNote)).setText("Ring twice");
		((TextView) d.findViewById(R.id.edtDeliveryFee)).setText("4.00");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		done();
		// The order note stays as typed, and TableGroupId 4 follows the delivery location. The fee
		// becomes 4.00 while the cost stays at the 1.50 given in openDelivery.
		assertEquals("No peanuts 4", rows("select Notes, TableGroupId from posOrder where OrderId = ?", order.getId()));
		assertEquals("Ring twice 4.0000 1.5000", rows("select Notes, DeliveryFee, DeliveryCost from posOrderDelivery where OrderId = ?", order.getId()));
	}

	@Test
	public void orderAndItemDiscounts() throws Exception {
		open(3);
		menu("Food", "Burger");
		// Each Discount uses two queued rows, first the kind (Order or Item), then the discount.
		row("Order");
		row("10% Off");
		func("Discount");
		row("Item");
		row("$2 Off Item");
		func("Discount");
		done();
		// The order discount is taken after the item one: 10% of 8.95 - 2.00 = 6.95 is 0.695,
		// saved as -0.70.
		assertEquals("1 -0.7000 0", rows("select DiscountId, DiscountAmount, State from posOrderDiscount where OrderId = ?", order.getId()));
		assertEquals("2 -2.0000 0.0000", rows("select d.DiscountId, d.DiscountAmount, d.NewPrice from posOrderItemsDiscount d join posOrderItems i on i.ItemId = d.ItemId where i.OrderId = ?", order.getId()));
	}

	@Test
	public void orderAndItemSurcharges() throws Exception {
		open(3);
		menu("Food", "Salad");
		row("Order");
		row("Service Charge");
		func("Surcharge");
		row("Item");
		row("Split Plate");
		func("Surcharge");
		done();
		assertEquals("4 1.0000", rows("select SurchargeId, SurchargeAmount from posOrderItems where OrderId = ?", order.getId()));
		// 5% of the subtotal (4.50 + 1.00 surcharge of the item)
		assertEquals("3 0.2800", rows("select ForeignKey, Amount from posOrderAnnexFee where OrderId = ? and AnnexType = 2", order.getId()));
	}

	@Test
	public void guestsAndFixedSeat() throws Exception {
		open(1);
		// Three guests; By Seat 3 after the Burger puts every later line on seat 3 while the
		// Burger stays on seat 1.
		DialogAnswers.type(R.id.edtSimpleInputValue, "3");
		func("Guests");
		menu("Food", "Burger");
		DialogAnswers.type(R.id.edtSimpleInputValue, "3");
		func("By Seat");
		menu("Food", "Fries");
		menu("Food", "Salad");
		done();
		assertEquals("3", rows("select Customers from posOrder where OrderId = ?", order.getId()));
		assertEquals("101 1; 103 3; 104 3", rows("select MenuId, SeatId from posOrderItems where OrderId = ? order by ItemId", order.getId()));
	}

	@Test
	public void switchItemToTakeout() throws Exception {
		open(1);
		menu("Food", "Burger");
		menu("Food", "Fries");
		// To Go acts on the selected line, which is the Fries just added.
		func("To Go");
		done();
		assertEquals("101 1 0; 103 3 2", rows("select MenuId, ItemType, Status from posOrderItems where OrderId = ? order by ItemId", order.getId()));
	}

	@Test
	public void coursesHoldAndFire() throws Exception {
		// These buttons are left out of data.sql and switched on only for this job.
		enable("Coursing");
		enable("Course Line");
		enable("Fire Course");
		enable("Change Course");
		open(1);
		menu("Food", "Salad");
		func("Course Line");
		menu("Food", "Fries");
		row("Manual");
		func("Coursing");
		menu("Food", "Burger");
		row("Course 1");
		func("Change Course");
		done();
		// Only the Fries, moved to course 2, is saved with status 2; the Salad and the Burger stay
		// at 0.
		assertEquals("104 1 0; 103 2 2; 101 1 0", rows("select MenuId, Course, Status from posOrderItems where OrderId = ? order by ItemId", order.getId()));
		reopen();
		row("Course 2");
		func("Fire Course");
		// Firing course 2 sets the Fries back to status 0 in the database at once, without another
		// Done.
		assertEquals("104 1 0; 103 2 0; 101 1 0", rows("select MenuId, Course, Status from posOrderItems where OrderId = ? order by ItemId", order.getId()));
	}

	@Test
	public void printKitchenTicket() throws Exception {
		// Adds a ticket printer so Print has somewhere to send the request.
		MercuryPOSApp.appTicketPrinter.add("Kitchen Printer");
		open(3);
		menu("Food", "Burger");
		DialogAnswers.press(AlertDialog.BUTTON_POSITIVE);
		row("Print Ticket");
		func("Print");
		// The print request is found through its RefId parameter, which holds the order id; the
		// order lines are saved as well.
		assertEquals("Kitchen Printer 3 1", rows("select r.ToPrinter, r.ReqStyle, r.Status from posPrintRequest r join posPrintRequestParams p"
				+ " on p.ReqId = r.ReqId where p.Name = 'RefId' and p.Value = ?", String.valueOf(order.getId())));
		assertEquals("101 1.0 8.9500 0", items());
	}

	@Test
	public void longPressMenuVoidsTheLine() throws Exception {
		open(3);
		menu("Food", "Burger");
		menu("Food", "Fries");
		ListView lines = sale.findViewById(R.id.lvOrderItems);
		// Without measure and layout the ListView creates no child views and getChildAt returns
		// null.
		lines.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		lines.layout(0, 0, 480, 800);
		View line = lines.getChildAt(1);
		assertTrue(line.performLongClick());
		row("Void Item");
		DialogAnswers.press(AlertDialog.BUTTON_POSITIVE);
		idle();
		done();
		// the first line under the course header was the new Burger: voided, it is not saved
		assertEquals("103 1.0 3.5000 0", items());
	}

	@Test
	public void menuSet() throws Exception {
		open(3);
		// Posted so it runs inside the menu set frame's loop that the Lunch Set tap starts.
		later(() -> {
			SKMenuset frame = part(SKMenuset.class);
			cell(frame.findViewById(R.id.grdSaleChoice), "Salad");
			cell(frame.findViewById(R.id.grdSaleChoiceSet), "Drink");
			cell(frame.findViewById(R.id.grdSaleChoice), "Coffee");
			button(R.id.grdMenuSetFunc, "Done");
		});
		menu("Specials", "Lunch Set");
		// opened again when the Salad has Bacon: OK keeps the Salad with its Bacon
		COrderItemData set = selected();
		((COrderItemSetData) set.getMenuSetItems().get(0)).addChoice(1, (CChoiceData) MercuryPOSApp.findDataById(MercuryPOSApp.appChoices, 205),
				(CChoiceSetData) MercuryPOSApp.findDataById(MercuryPOSApp.appChoiceSets, 2));
		SKMenuset frame = part(SKMenuset.class);
		frame.setParentData(set);
		// Posted before show, whose nested loop it ends by pressing Done.
		later(() -> button(R.id.grdMenuSetFunc, "Done"));
		assertTrue(frame.show());
		// Copies the frame's result back onto the order line that setParentData gave it.
		frame.copyItemFromDialog();
		List<String> lines = new ArrayList<>();
		for (CBaseData line : set.getMenuSetItems())
			if (!((COrderItemSetData) line).isVoided())
				lines.add(((COrderItemSetData) line).getMenu().getName() + ((COrderItemSetData) line).getValidChoices().size());
		assertEquals("[Salad1, Coffee0]", lines.toString());
		done();
		assertEquals("107 1.0 12.9500 0", items());
		// Members in LstId order: the Salad with its Bacon at 1.00, then the Coffee.
		assertEquals("104 1 1.0000; 106 2 0.0000", rows("select m.MenuId, m.SubId, m.Price from posOrderItemsMember m join posOrderItems i"
				+ " on i.ItemId = m.ItemId where i.OrderId = ? order by m.LstId", order.getId()));
	}

	@Test
	public void comboTakesItsMembers() throws Exception {
		open(3);
		// The menus tapped after the combo become its members, so one line at 9.99 is saved and
		// its members go to posOrderItemCombos.
		menu("Specials", "Combo Meal");
		menu("Food", "Burger");
		menu("Food", "Fries");
		menu("Drinks", "Soda");
		done();
		assertEquals("108 1.0 9.9900 0", items());
		assertEquals("101 0.0000; 103 0.0000; 105 0.5000", rows("select c.MenuId, c.Price from posOrderItemCombos c join posOrderItems i"
				+ " on i.ItemId = c.MasterId where i.OrderId = ? order by c.ComboId", order.getId()));
	}

	@Test
	public void splitByPerson() throws Exception {
		open(1);
		DialogAnswers.type(R.id.edtSimpleInputValue, "2");
		func("Guests");
		menu("Food", "Burger");
		menu("Food", "Fries");
		// save first: yes; split: by person; print the receipts: no (whichever answer meets which dialog)
		for (int i = 0; i < 3; i++)
			DialogAnswers.next(d -> {
				if (DialogAnswers.text(d).contains("Save this change"))
					d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				else if (!clickRow(d.getWindow().getDecorView(), "By Person"))
					d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			});
		func("Split");
		// The failure message holds the dialogs seen and the newest dialog's text.
		assertTrue(DialogAnswers.seen + " " + DialogAnswers.text((AlertDialog) ShadowDialog.getLatestDialog()), sale.isFinishing());
		// Split orders are named as the order id padded to five digits plus the part number: id 42
		// gives "00042-1".
		String first = String.format("%05d-1", order.getId());
		String second = String.format("%05d-2", order.getId());
		assertEquals(first + " 101", rows("select o.OrderName, i.MenuId from posOrder o join posOrderItems i on i.OrderId = o.OrderId where o.OrderId = ?", order.getId()));
		assertEquals(second + " 103", rows("select o.OrderName, i.MenuId from posOrder o join posOrderItems i on i.OrderId = o.OrderId where o.OrderName = ?", second));
	}

	@Test
	public void checkOutOpensPayment() throws Exception {
		// cashier in (the cash count answered with nothing), unless an earlier job did
		if (!MercuryPOSApp.appDrawer.isCashierIn())
			DialogAnswers.press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(MercuryPOSApp.cashierIn(list));
		open(3);
		menu("Food", "Burger");
		func("Check Out");
		// Check Out starts FramePayment, and the Burger line is already saved by then.
		Intent payment = shadowOf(sale).getNextStartedActivity();
		assertEquals(FramePayment.class.getName(), payment.getComponent().getClassName());
		assertEquals("101 1.0 8.9500 0", items());
	}

	@Test
	public void choicePriceOverride() throws Exception {
		open(3);
		menu("Food", "Burger");
		choices("Cheese");
		func("Choice");
		// Selects the Cheese choice so Choice Price changes it to 0.75.
		row("Cheese");
		DialogAnswers.type(R.id.edtSimpleInputValue, "0.75");
		func("Choice Price");
		done();
		assertEquals("204 0.7500 0", choicesOf(101));
	}

	/** Taps rows of the list dialog that is showing (it waits for no one), then its button. */
	private static void tick(int button, String... texts) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		for (String text : texts)
			assertTrue(text, clickRow(d.getWindow().getDecorView(), text));
		// A row tap may already have closed the dialog, so the button is pressed only if it exists
		// and the dialog still shows.
		if (d.getButton(button) != null && d.isShowing())
			d.getButton(button).performClick();
		idle();
	}

	@Test
	public void splitNoteAndMoveItem() throws Exception {
		enable("Split Note");
		enable("Move Item");
		open(1);
		DialogAnswers.type(R.id.edtSimpleInputValue, "3");
		func("Guests");
		menu("Food", "Burger");
		func("Split Note");
		// Seats 2 and 3 are ticked, and the Burger's note becomes "Split with seat 2, 3".
		tick(AlertDialog.BUTTON_POSITIVE, "Seat 2", "Seat 3");
		menu("Food", "Fries");
		func("Move Item");
		// Ticking Seat 3 moves the Fries; the dialog is then closed with its negative button.
		tick(AlertDialog.BUTTON_NEGATIVE, "Seat 3");
		done();
		assertEquals("101 1 Split with seat 2, 3; 103 3 ", rows("select MenuId, SeatId, Notes from posOrderItems where OrderId = ? order by ItemId", order.getId()));
	}

	@Test
	public void modifyComboOpensTheComboEditor() throws Exception {
		open(3);
		menu("Specials", "Combo Meal");
		menu("Food", "Burger");
		func("Modify Combo");
		Intent combo = shadowOf(sale).getNextStartedActivity();
		assertEquals(FrameSaleCombo.class.getName(), combo.getComponent().getClassName());
		// Before the combo editor starts, the selected line is handed to it as the app's working
		// item.
		assertEquals(selected(), MercuryPOSApp.appApplicationContext.getWorkingItem());
	}

	@Test
	public void pizza() throws Exception {
		open(3);
		later(() -> {
			SKPizza frame = part(SKPizza.class);
			// Size, crust and topping are tapped in order, then Done ends the pizza frame's loop.
			cell(frame.findViewById(R.id.grdSalePizzaSize), "Large 14\"");
			cell(frame.findViewById(R.id.grdSalePizzaCrust), "Thick Crust");
			cell(frame.findViewById(R.id.grdSalePizzaTopping), "Pepperoni");
			button(R.id.grdPizzaFunc, "Done");
		});
		menu("Specials", "Pizza");
		done();
		assertEquals("109 1.0 14.0000 0", items());
		String item = rows("select ItemId from posOrderItems where OrderId = ?", order.getId());
		// The size, the crust at 1.50 and one topping at 1.50 are saved in the pizza tables under
		// the item's id.
		assertEquals("12", rows("select Size from POSOrderItemPizzaAttribute where ItemId = ?", item));
		assertEquals("302 1.5000", rows("select Crust, CrustPrice from POSOrderItemPizzaCrust where ParentId = ?", item));
		assertEquals("1 311 1.5000", rows("select d.SId, t.CId, t.Price from POSOrderItemPizzaDevision d join POSOrderItemPizzaToppings t"
				+ " on t.DId = d.DId where d.ParentId = ?", item));
	}

	@Test
	public void attachCustomer() throws Exception {
		open(3);
		menu("Food", "Burger");
		DialogAnswers.type(R.id.edtSimpleInputValue, "5550100123");
		row("Carol");
		func("Customer");
		done();
		assertEquals("1 1 Carol Smith", rows("select Customer, PhoneId, CustomerName from posOrder where OrderId = ?", order.getId()));
	}

	@Test
	public void choiceFromTheMenuGridReplacesTheSingleChoice() throws Exception {
		open(3);
		choices("Rare");
		menu("Food", "Steak");
		menu("Food", "Well Done");
		done();
		assertEquals("201 0.0000 1; 203 0.0000 0", choicesOf(102));
	}

	@Test
	public void giftCardIssueReloadAndBalance() throws Exception {
		if (!MercuryPOSApp.appDrawer.isCashierIn())
			DialogAnswers.press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(MercuryPOSApp.cashierIn(list));
		// as the start screen does once the data is loaded
		if (MercuryPOSApp.appCCTransfer == null)
			MercuryPOSApp.appCCTransfer = new CCTransfer();
		// The gift card jobs need the transfer running, and it is started here as the start screen
		// would.
		MercuryPOSApp.appCCTransfer.start();
		String card = FramePaymentTest.swipeNewGiftCard();
		try {
			open(3);
			assertEquals("Balance is 25.00", giftCard(1, "25"));
			assertEquals(Integer.valueOf(2500), FramePaymentTest.giftBalance(card));
			assertEquals("Balance is 40.00", giftCard(2, "15"));
			assertEquals("Balance is 40.00", giftCard(0, null));
			assertEquals(Integer.valueOf(4000), FramePaymentTest.giftBalance(card));
			// the issue and reload lines are saved with the order at once
			assertEquals("9000001 25.0000; 9000002 15.0000", rows("select MenuId, Price from posOrderItems where OrderId = ? order by ItemId", order.getId()));
		} finally {
			// Cleared in finally so the card reader is put back even when the job fails.
			System.clearProperty("stub.msr.track1");
			System.clearProperty("stub.msr.track2");
			FramePaymentTest.reader(0, 1, "00:00:00:00:00:00");
		}
	}

	/** Gift Card, confirmed, then this row of the gift card centre (0 Balance, 1 Issue, 2 Reload) and the amount: the balance shown. */
	private String giftCard(int row, String amount) throws Exception {
		// Kept so the wait below only accepts a dialog newer than this one.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// Confirms the Gift Card prompt; the next handler then picks the row of the gift card
		// centre.
		DialogAnswers.press(AlertDialog.BUTTON_POSITIVE);
		DialogAnswers.next(d -> {
			ListView rows = d.findViewById(R.id.lstLayoutList);
			rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
		});
		if (amount != null)
			DialogAnswers.type(R.id.edtSimpleInputValue, amount);
		func("Gift Card");
		// Waits until a new dialog whose message starts with "Balance is" has appeared.
		assertTrue(FramePaymentTest.await(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("Balance is")));
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		// closed without its OK, which would print the card ticket
		shown.dismiss();
		return String.valueOf(shadowOf(shown).getMessage());
	}
}
