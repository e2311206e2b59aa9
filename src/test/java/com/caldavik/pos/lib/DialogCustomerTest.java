/*
 * Exercises the customer dialogs under Robolectric as an admin: the delivery list's phone filter,
 * the customer and address forms, a phone-only customer, and the order editor's Customer button
 * with its Remove / Modify list. Dialogs are answered in two ways: answers queued with
 * DialogAnswers before the action that opens them, or the latest shown AlertDialog filled and
 * confirmed directly with fill and ok. After each step the test checks the working order's fields
 * and the rows written, reading each query result through row() as space-separated text. Numbers
 * from newNumber keep a new phone from matching a customer saved before.
 */
package com.caldavik.pos.lib;

import static com.caldavik.pos.lib.FrameOrderListTest.addMenu;
import static com.caldavik.pos.lib.FrameOrderListTest.back;
import static com.caldavik.pos.lib.FrameOrderListTest.func;
import static com.caldavik.pos.lib.FrameOrderListTest.idle;
import static com.caldavik.pos.lib.FrameOrderListTest.pickRow;
import static com.caldavik.pos.lib.FrameOrderListTest.row;
import static com.caldavik.pos.lib.FrameOrderListTest.sale;
import static com.caldavik.pos.lib.FrameOrderListTest.start;
import static com.caldavik.pos.lib.FrameOrderListTest.toolbar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.caldavik.pos.client.DialogAnswers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The customer dialogs, reached from the delivery list and the order editor's Customer button. */
@RunWith(RobolectricTestRunner.class)
public class DialogCustomerTest {
	/** What the customer dialog reported: canceled, customer, phone, address, fee, cost, name, number. */
	private final List<Object[]> reported = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		FrameOrderListTest.login(PosSession.ADMIN);
	}

	/** A phone number no customer has yet. */
	private static String newNumber() {
		// An 8 followed by nine digits of nanoTime mod 10^9, zero-padded: nanoTime 12345678901234
		// leaves 678901234, giving 8678901234; a remainder of 42 gives 8000000042.
		return String.format("8%09d", System.nanoTime() % 1000000000L);
	}

	private static void fill(AlertDialog d, int id, String text) {
		((EditText) d.findViewById(id)).setText(text);
	}

	private static AlertDialog shown() {
		// The most recent AlertDialog Robolectric recorded, so each call sees the dialog the last
		// step opened.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void ok(AlertDialog d) {
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Running the main looper lets the dialog or frame that OK opens be in place for the next
		// step.
		idle();
	}

	/** The delivery list's New Order up to the phone filter, answered with this number. */
	private static FrameDelivery deliveryFor(String number) throws Exception {
		FrameDelivery f = start(FrameDelivery.class);
		// Queued before New Order, since the click opens the phone input that this number answers.
		DialogAnswers.type(R.id.edtSimpleInputValue, number);
		toolbar(f, "New Order");
		return f;
	}

	@Test
	public void findCustomerByPhone() throws Exception {
		FrameDelivery f = deliveryFor("0100");
		ListView phones = shown().findViewById(R.id.lstLayoutList);
		// 0100 matches at least Carol Smith's phone, and row 0 of the list is the <New Customer>
		// entry.
		assertTrue(phones.getAdapter().getCount() >= 2);
		assertEquals("<New Customer>", ((Map<?, ?>) phones.getAdapter().getItem(0)).get("Name"));
		assertEquals("Carol Smith", ((Map<?, ?>) phones.getAdapter().getItem(1)).get("Name"));
		// The first pick selects Carol in the phone list, the second picks from the list that
		// follows it.
		pickRow(1);
		pickRow(1);
		// the delivery note of Carol's address opens, then the editor on her order
		ok(shown());
		COrderData order = MercuryPOSApp.appApplicationContext.getWorkingOrder();
		// Carol is customer 1 with phone 1, and her address carries a 3.00 delivery fee.
		assertEquals(1, order.getCustomerId());
		assertEquals(1, order.getPhoneId());
		assertEquals("Carol Smith", order.getCustomerName());
		assertEquals(3.00, order.getDeliveryFee(), 0.001);
		sale(f);
	}

	@Test
	public void closingThePhoneListCancels() throws Exception {
		FrameDelivery f = deliveryFor("0100");
		// Negative closes the phone list, and no activity is started.
		shown().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertNull(shadowOf(f).peekNextStartedActivity());
	}

	@Test
	public void addCustomerWithAddress() throws Exception {
		String number = newNumber();
		FrameDelivery f = deliveryFor(number);
		AlertDialog form = shown();
		// An unknown number skips the phone list and opens the customer form with the number
		// already filled in.
		assertEquals("Customer Information", shadowOf(form).getTitle());
		assertEquals(number, ((EditText) form.findViewById(R.id.edtPhone)).getText().toString());
		fill(form, R.id.edtFirstName, "Dan");
		fill(form, R.id.edtLastName, "Brown");
		fill(form, R.id.edtStreet, "5 Elm Street");
		fill(form, R.id.edtCity, "Springfield");
		ok(form);
		// The second OK closes the delivery note that follows the saved form.
		ok(shown());
		COrderData order = MercuryPOSApp.appApplicationContext.getWorkingOrder();
		int customer = order.getCustomerId();
		// An id above 1 means a new record rather than Carol's.
		assertTrue(customer > 1);
		assertEquals("Dan Brown " + number, row("select FirstName, LastName, TelNumber from posCustomer where CustomerId = ?", customer));
		assertEquals(customer + " " + number, row("select CustomerId, Phone from posCustomerPhone where PhoneId = ?", order.getPhoneId()));
		// The new address is stored with fee 3.0000 and cost 1.5000, written with four decimals.
		assertEquals("5 Elm Street 3.0000 1.5000", row("select Address, DeliveryFee, DeliveryCost from posCustomerDeliveryInfo where CustomerId = ?", customer));
		assertEquals(3.00, order.getDeliveryFee(), 0.001);
		sale(f);
	}

	@Test
	public void cancelledCustomerFormAddsNobody() throws Exception {
		String number = newNumber();
		FrameDelivery f = deliveryFor(number);
		shown().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertNull(shadowOf(f).peekNextStartedActivity());
		// row() yields an empty string when the query finds nothing, so no phone record was saved.
		assertEquals("", row("select PhoneId from posCustomerPhone where Phone = ?", number));
	}

	@Test
	public void addDeliveryAddress() throws Exception {
		// Carol's full number opens her phone list; the first pick selects her.
		FrameDelivery f = deliveryFor("5550100123");
		pickRow(1);
		// "<New Address>"
		pickRow(0);
		AlertDialog form = shown();
		// The address form comes prefilled with the chosen customer's first name.
		assertEquals("Carol", ((EditText) form.findViewById(R.id.edtFirstName)).getText().toString());
		String street = "Unit " + newNumber();
		fill(form, R.id.edtStreet, street);
		ok(form);
		ok(shown());
		COrderData order = MercuryPOSApp.appApplicationContext.getWorkingOrder();
		String address = row("select DeliveryId, CustomerId, DeliveryFee from posCustomerDeliveryInfo where Address = ?", street);
		// The new address belongs to customer 1, takes the 3.0000 fee and is the one the order
		// points to.
		assertEquals(order.getDeliveryId() + " 1 3.0000", address);
		assertTrue(order.getDeliveryId() > 1);
		sale(f);
	}

	@Test
	public void addPhoneOnlyCustomer() throws Exception {
		// A bare Activity is enough to host the dialog.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		String number = newNumber();
		DialogAnswers.type(R.id.edtSimpleInputValue, number);
		// as the phone order of the start screen asks for a takeout customer
		new DialogCustomer(activity).filterByPhone(false, (canceled, customer, phone, address, fee, cost, name, num) ->
				reported.add(new Object[] { canceled, customer, phone, address, name }));
		idle();
		AlertDialog form = shown();
		assertEquals("Phone Information", shadowOf(form).getTitle());
		fill(form, R.id.edtFirstName, "Eve");
		fill(form, R.id.edtNote, "back door");
		ok(form);
		// The entry holds canceled, customer, phone, address and name, r[0] to r[4] in that order.
		Object[] r = reported.get(0);
		assertEquals(false, r[0]);
		assertEquals(0, r[3]);
		assertEquals("Eve", r[4]);
		// The phone record keeps the customer id, first name and note from the form.
		assertEquals(r[1] + " Eve back door", row("select CustomerId, FirstName, Notes from posCustomerPhone where PhoneId = ?", r[2]));
		assertEquals("Eve " + number, row("select FirstName, TelNumber from posCustomer where CustomerId = ?", r[1]));
		// a new customer with a first name alone is called by it
		CCustomer eve = new CCustomer();
		eve.setFirstName("Eve");
		assertEquals("Eve", eve.getName());
	}

	/** A takeout order in the editor. */
	private FrameSale editor(FrameTakeout f) {
		// New Order on the takeout list starts the editor, which sale(f) returns.
		toolbar(f, "New Order");
		FrameSale sale = sale(f);
		addMenu(sale, "Food", "Fries");
		return sale;
	}

	/** The order editor's Customer button for an order that has no customer: a new phone. */
	private static String attachNewPhone(FrameSale sale) {
		String number = newNumber();
		DialogAnswers.type(R.id.edtSimpleInputValue, number);
		// The handler runs on the next dialog, the customer form the new number opens, and fills
		// and confirms it.
		DialogAnswers.next(d -> {
			fill(d, R.id.edtFirstName, "Fay");
			fill(d, R.id.edtLastName, "Green");
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		});
		// The queued number answers the phone prompt first, then the handler takes the form.
		func(sale, "Customer");
		return number;
	}

	/** Picks row i of the order editor's Remove / Modify list. */
	private static void existPhone(int i) {
		DialogAnswers.next(d -> {
			ListView list = d.findViewById(R.id.lstLayoutList);
			// performItemClick with the item's view picks row i as a tap would; the tests use row
			// 0 for Remove and row 1 for Modify.
			list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		});
	}

	@Test
	public void changeOrderCustomerPhone() throws Exception {
		FrameTakeout f = start(FrameTakeout.class);
		FrameSale sale = editor(f);
		COrderData order = MercuryPOSApp.appApplicationContext.getWorkingOrder();
		String number = attachNewPhone(sale);
		int phoneId = order.getPhoneId();
		// A positive PhoneId shows the new phone was saved and attached to the order.
		assertTrue(phoneId > 0);
		assertEquals("Fay Green", order.getCustomerName());
		// Modify: the same phone record gets the new note and number
		String changed = newNumber();
		existPhone(1);
		DialogAnswers.next(d -> {
			assertEquals(number, ((EditText) d.findViewById(R.id.edtPhone)).getText().toString());
			fill(d, R.id.edtPhone, changed);
			fill(d, R.id.edtNote, "gate code 12");
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		});
		func(sale, "Customer");
		assertEquals(phoneId, order.getPhoneId());
		// The changed number and note are written to that same record.
		assertEquals(changed + " gate code 12", row("select Phone, Notes from posCustomerPhone where PhoneId = ?", phoneId));
		// Done and the return to the list save the order, whose row keeps the phone and the
		// customer name.
		func(sale, "Done");
		back(f, sale);
		assertEquals(phoneId + " Fay Green", row("select PhoneId, CustomerName from posOrder where OrderId = ?", order.getId()));
	}

	@Test
	public void detachCustomerFromOrder() throws Exception {
		FrameTakeout f = start(FrameTakeout.class);
		FrameSale sale = editor(f);
		COrderData order = MercuryPOSApp.appApplicationContext.getWorkingOrder();
		attachNewPhone(sale);
		int phoneId = order.getPhoneId();
		// Close keeps it, Remove takes it off the order only
		DialogAnswers.next(d -> d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick());
		func(sale, "Customer");
		assertEquals(phoneId, order.getPhoneId());
		// The next Customer click gets row 0, Remove.
		existPhone(0);
		func(sale, "Customer");
		func(sale, "Done");
		back(f, sale);
		// After Remove the order holds PhoneId 0, customer 0 and an empty number and name, joined
		// as "0 0  ".
		assertEquals("0 0  ", row("select PhoneId, Customer, PhoneNum, CustomerName from posOrder where OrderId = ?", order.getId()));
		// The phone record itself remains.
		assertTrue(row("select PhoneId from posCustomerPhone where PhoneId = ?", phoneId).length() > 0);
	}

	@Test
	public void cancelledPhoneFilterAttachesNobody() throws Exception {
		FrameTakeout f = start(FrameTakeout.class);
		FrameSale sale = editor(f);
		COrderData order = MercuryPOSApp.appApplicationContext.getWorkingOrder();
		// Cancel on the phone prompt leaves the order without a phone.
		DialogAnswers.press(AlertDialog.BUTTON_NEGATIVE);
		func(sale, "Customer");
		assertEquals(0, order.getPhoneId());
		// a new phone's form cancelled: nothing saved either
		String number = newNumber();
		DialogAnswers.type(R.id.edtSimpleInputValue, number);
		// The second negative cancels the customer form that the new number opens.
		DialogAnswers.press(AlertDialog.BUTTON_NEGATIVE);
		func(sale, "Customer");
		assertEquals(0, order.getPhoneId());
		assertEquals("", row("select PhoneId from posCustomerPhone where Phone = ?", number));
	}
}
