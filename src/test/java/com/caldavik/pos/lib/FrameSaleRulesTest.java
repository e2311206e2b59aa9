/*
 * Drives the order editor through a FrameSaleTest instance and checks the rules that refuse or
 * correct a cashier's action: size prices, required choices, tax, quantities, market prices and
 * password-guarded changes on saved lines. Every dialog answer is queued with DialogAnswers or
 * posted with later before the tap that opens the dialog. Refusals are checked through the text of
 * the newest dialog. The shared database is changed in one job and put back in a finally block.
 */
package com.caldavik.pos.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.caldavik.pos.client.DialogAnswers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The rules under the order editor's jobs: prices, required choices, tax, refused rights, harmless mistakes. */
@RunWith(RobolectricTestRunner.class)
public class FrameSaleRulesTest {
	private final FrameSaleTest editor = new FrameSaleTest();

	@Before
	public void setUp() throws Exception {
		// Must run before any editor call: it connects the session, builds the list activity and
		// logs in as admin.
		editor.setUp();
	}

	@After
	public void tearDown() throws Exception {
		// Rethrows the first failure caught inside a nested loop and swaps back any function
		// buttons a job enabled.
		editor.tearDown();
	}

	/**
	 * Reads the newest dialog without closing it, for messages that need no answer.
	 */
	private static String latestMessage() {
		return DialogAnswers.text((AlertDialog) ShadowDialog.getLatestDialog());
	}

	/** Reads the message that is showing (it waits for no one), then closes it. */
	private static String closeMessage() {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		String text = DialogAnswers.text(d);
		// Dismissing and then idling lets whatever the dismissal posts on the main looper run
		// before the next step.
		d.dismiss();
		FrameSaleTest.idle();
		return text;
	}

	@Test
	public void priceFollowsTheSize() {
		editor.open(3);
		// Queued before the tap so the size list that Soda opens on add is answered with Small
		// (1.50); Medium then gives 1.95.
		FrameSaleTest.row("Small");
		editor.menu("Drinks", "Soda");
		assertEquals(1.50, editor.selected().getPrice(), 0.001);
		FrameSaleTest.row("Medium");
		editor.func("Size");
		assertEquals(1.95, editor.selected().getPrice(), 0.001);
		// a menu without sizes refuses the size list
		editor.menu("Food", "Fries");
		// Fries is still selected, so its price must stay at 3.50 after the refusal.
		editor.func("Size");
		assertTrue(latestMessage().contains("not exist size option"));
		assertEquals(3.50, editor.selected().getPrice(), 0.001);
	}

	@Test
	public void cancelledRequiredChoiceDropsTheItem() {
		editor.open(3);
		// Posted now, so it runs inside the nested loop that the required choice frame starts
		// during the menu tap.
		FrameSaleTest.later(() -> editor.button(R.id.grdChoiceFunc, "Cancel"));
		editor.menu("Food", "Steak");
		assertNull(editor.selected());
		assertTrue(editor.order.getItems().isEmpty());
	}

	@Test
	public void requiredChoiceKeepsDoneDisabledUntilChosen() {
		editor.open(3);
		FrameSaleTest.later(() -> {
			SKChoice frame = editor.part(SKChoice.class);
			try {
				// button asserts that Done is enabled, so a disabled Done raises the expected
				// AssertionError; an enabled one is clicked and the throw below goes into the
				// recorded problems.
				editor.button(R.id.grdChoiceFunc, "Done");
				throw new IllegalStateException("Done was enabled with no choice");
			} catch (AssertionError expected) {
			}
			FrameSaleTest.cell(frame.findViewById(R.id.grdSaleChoice), "Well Done");
			editor.button(R.id.grdChoiceFunc, "Done");
		});
		editor.menu("Food", "Steak");
		assertEquals(1, editor.selected().getValidChoices().size());
	}

	@Test
	public void taxOnTheOrderTotal() {
		editor.open(3);
		editor.menu("Food", "Burger");
		editor.menu("Food", "Fries");
		// 8.25% of 12.45
		assertEquals("1.03", ((TextView) editor.sale.findViewById(R.id.labOrderCtrlFoot_TaxAmount)).getText().toString());
		// Burger 8.95 plus Fries 3.50 is 12.45; adding the 1.03 tax gives 13.48.
		assertEquals("13.48", ((TextView) editor.sale.findViewById(R.id.labOrderCtrlFoot_TotalAmount)).getText().toString());
	}

	@Test
	public void zeroQuantityIsKeptButRefusedAtCheckOut() throws Exception {
		// cashier in (the cash count answered with nothing), unless an earlier job did
		if (!MercuryPOSApp.appDrawer.isCashierIn())
			DialogAnswers.press(AlertDialog.BUTTON_POSITIVE);
		// The rest of the job only runs once the cashier is in.
		assertTrue(MercuryPOSApp.cashierIn(editor.list));
		editor.open(3);
		editor.menu("Food", "Burger");
		// The typed answer waits for the quantity dialog that Qty opens; 0 is taken and the line
		// is kept with number 0.
		DialogAnswers.type(R.id.edtSimpleInputValue, "0");
		editor.func("Qty");
		assertEquals(0, editor.selected().getNumber(), 0);
		editor.func("Check Out");
		assertTrue(latestMessage().contains("quantity is 0"));
		// No activity was started, so the payment frame never opened.
		assertNull(org.robolectric.Shadows.shadowOf(editor.sale).getNextStartedActivity());
	}

	@Test
	public void wrongQuantityIsRefused() {
		editor.open(3);
		editor.menu("Food", "Burger");
		// A negative number is refused and the line keeps its quantity of 1.
		DialogAnswers.type(R.id.edtSimpleInputValue, "-2");
		editor.func("Qty");
		assertTrue(latestMessage().contains("wrong quantity"));
		assertEquals(1, editor.selected().getNumber(), 0);
	}

	@Test
	public void emptyCustomChoiceCannotBeSaved() {
		editor.open(3);
		editor.menu("Food", "Burger");
		editor.func("Custom Choice");
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((TextView) d.findViewById(R.id.edtCustomChoiceName)).setText("");
		// With the name cleared, OK stays disabled, and the negative button closes the dialog
		// without adding a choice.
		assertFalse(d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		FrameSaleTest.idle();
		assertTrue(editor.selected().getChoices().isEmpty());
	}

	@Test
	public void cancelledMarketPriceDropsTheItem() {
		editor.open(3);
		// Answers Lobster's market price prompt with its negative button, so the item is not
		// added.
		DialogAnswers.press(AlertDialog.BUTTON_NEGATIVE);
		editor.menu("Specials", "Lobster");
		assertTrue(editor.order.getItems().isEmpty());
	}

	@Test
	public void waiterCannotVoidRepriceOrRecountSavedItems() throws Exception {
		// the Burger's quantity needs right group 2 once it is saved
		PosSession.exec("update posMenu set QtyNeedRight = 1 where MenuId = 101");
		try {
			// Reloads the data so the changed right is in force; 0 is the expected result.
			assertEquals(0, MercuryPOSApp.loadAllDatas(new Handler(Looper.getMainLooper()), true));
			PosSession.login(editor.list, PosSession.WAITER);
			editor.open(3);
			editor.menu("Food", "Burger");
			// Done then reopen loads the order back from the database, so the Burger counts as a
			// saved line.
			editor.done();
			editor.reopen();
			editor.select("Burger");
			// the waiter's own password is refused, a manager's opens the quantity
			DialogAnswers.type(R.id.edtSimpleInputValue, PosSession.WAITER);
			editor.func("Qty");
			assertTrue(closeMessage().length() > 0);
			assertEquals(1, editor.selected().getNumber(), 0.001);
			// Answers are used in order: the manager password first, then the new quantity 2.
			DialogAnswers.type(R.id.edtSimpleInputValue, PosSession.ADMIN);
			DialogAnswers.type(R.id.edtSimpleInputValue, "2");
			editor.func("Qty");
			assertEquals(2, editor.selected().getNumber(), 0.001);
		} finally {
			// Put back in finally so later jobs see the unchanged Burger even when an assertion
			// above fails.
			PosSession.exec("update posMenu set QtyNeedRight = 0 where MenuId = 101");
			MercuryPOSApp.loadAllDatas(new Handler(Looper.getMainLooper()), true);
		}
		editor.func("Void Item");
		assertTrue(closeMessage().length() > 0);
		// The waiter's void is refused and the line stays unvoided.
		assertFalse(editor.selected().isVoided());
		// the price override asks for a password with right 32: the waiter's own is refused
		DialogAnswers.type(R.id.edtSimpleInputValue, PosSession.WAITER);
		editor.func("Price");
		assertTrue(closeMessage().length() > 0);
		assertEquals(8.95, editor.selected().getPrice(), 0.001);
		// a manager's password lets it through
		DialogAnswers.type(R.id.edtSimpleInputValue, PosSession.ADMIN);
		DialogAnswers.type(R.id.edtSimpleInputValue, "6.50");
		editor.func("Price");
		assertEquals(6.50, editor.selected().getPrice(), 0.001);
	}
}
