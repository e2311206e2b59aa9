/*
 * Robolectric tests that drive the payment screen, the order editor, the split screen and the
 * combo editor by tapping their views, then check both the in-memory working order and the
 * database rows. start() connects, logs in as admin and makes sure a cashier is in; checkout()
 * builds an order in the editor and follows the started activity to the payment screen. click()
 * and find() locate a view by the first line of its text and climb to an ancestor that has a click
 * listener. Dialog answers are queued with DialogAnswers before the tap that opens the dialog, and
 * they are consumed in queue order. Settings, reader fields and card-track system properties are
 * shared static state, which tearDown resets. Card and gift card work finishes off the main
 * thread, so those tests poll with await().
 */
package com.caldavik.pos.lib;

import static com.caldavik.pos.lib.PosSession.exec;
import static com.caldavik.pos.lib.PosSession.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.caldavik.pos.client.DialogAnswers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;


import stub.PosHost;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w720dp-h2400dp")
public class FramePaymentTest {
	/**
	 * Track 1 and track 2 text for swipe(); both carry the same card number, which the credit sale
	 * test asserts as the paid line's card number.
	 */
	static final String VISA_T1 = "B4111111111111111^SMITH/CAROL^3012101", VISA_T2 = "4111111111111111=3012101";

	/** Logged in as Ann, cashier in, on the takeout list. */
	static FrameTakeout start() throws Exception {
		PosSession.connect();
		// as the start screen's onCreate sets it
		MercuryPOSApp.appApplicationContext = (MercuryPOSApp) RuntimeEnvironment.getApplication();
		// setup() runs create, start and resume, so the list's views exist before login and the
		// order helpers touch them.
		FrameTakeout takeout = Robolectric.buildActivity(FrameTakeout.class).setup().get();
		// the list loads its orders on a thread of its own: a layout while it adds rows would throw
		FrameOrderListTest.refreshed();
		PosSession.login(takeout, PosSession.ADMIN);
		// as the start screen does once the data is loaded
		if (MercuryPOSApp.appCCTransfer == null)
			MercuryPOSApp.appCCTransfer = new CCTransfer();
		MercuryPOSApp.appCCTransfer.start();
		// A drawer id of 0 means no cashier is in yet; the positive answer is queued before
		// cashierIn so the dialog that cashierIn shows finds it waiting.
		if (MercuryPOSApp.appDrawerId == 0) {
			DialogAnswers.press(AlertDialog.BUTTON_POSITIVE);
			assertTrue(MercuryPOSApp.cashierIn(takeout));
		}
		return takeout;
	}

	/** A new takeout order with these menus (clicked in the order editor), then Check Out: the payment screen. */
	static FramePayment checkout(FrameTakeout takeout, String category, String... menus) throws Exception {
		// newOrder leaves the editor open with its menus clicked; next() then asserts that
		// FramePayment is the activity that Check Out started.
		FrameSale sale = newOrder(takeout, category, menus);
		click(sale, "Check Out");
		return next(sale, FramePayment.class);
	}

	static FrameSale newOrder(FrameTakeout takeout, String category, String... menus) {
		takeout.doNewOrder();
		FrameSale sale = next(takeout, FrameSale.class);
		newOrderMenus(sale, category, menus);
		return sale;
	}

	/** Taps these menus of a category in the order editor. */
	static void newOrderMenus(FrameSale sale, String category, String... menus) {
		// The menu grid is found by its type, not its text; each menu is reached from <All> and
		// then its category, so where the grid was left by the previous tap does not matter.
		View grid = find(sale.getWindow().getDecorView(), SKMenuBaseSelector.class);
		for (String menu : menus) {
			click(grid, "<All>");
			click(grid, category);
			click(grid, menu);
		}
	}

	/** Follows the activity the program started last. */
	static <T extends Activity> T next(Activity from, Class<T> frame) {
		// The looper is idled first so a start that was posted has run. getNextStartedActivity
		// consumes the intent, so a second next() for one start fails on null.
		idle();
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(frame.getName(), intent.getComponent().getClassName());
		// The frame is built from the very intent the program sent, so it reads the same extras.
		return Robolectric.buildActivity(frame, intent).setup().get();
	}

	/** Hands a finished frame's result back to the frame that started it. */
	static void returnTo(Activity parent, Activity child) {
		idle();
		assertTrue(child.isFinishing());
		// When the parent started the child for a result, that request is popped and reused so
		// receiveResult matches its request code; otherwise a plain intent naming the child's
		// class stands in. The child must already be finishing.
		Intent started = shadowOf(parent).peekNextStartedActivityForResult() != null ? shadowOf(parent).getNextStartedActivityForResult().intent : new Intent(parent, child.getClass());
		// The code and intent the child passed to setResult reach the parent's onActivityResult;
		// the idle that follows runs whatever that handler posts.
		shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		idle();
	}

	/** Runs what the main looper has due, and a frame, so lists lay out their new rows. */
	static void idle() {
		// The paused main looper's clock moves on by 20 ms, and every task due within that span
		// runs.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
	}

	static boolean await(BooleanSupplier condition) throws InterruptedException {
		// The 20-second limit is wall-clock time. On timeout the method returns false rather than
		// throwing, so callers wrap it in assertTrue. Each pass idles first, so results that
		// worker threads post back to the main looper are applied before the condition is read.
		long deadline = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > deadline)
				return false;
			// Sleeping 50 ms gives background threads time to finish between checks.
			Thread.sleep(50);
		}
	}

	/** Clicks the shown view with this text (a button, grid cell or list row), as a finger would. */
	static void click(Activity activity, String text) {
		click(activity.getWindow().getDecorView(), text, null);
	}

	static void click(View root, String text) {
		click(root, text, null);
	}

	/** Clicks; the dialog the click opens gets this answer. */
	static void click(Activity activity, String text, Consumer<AlertDialog> answer) {
		click(activity.getWindow().getDecorView(), text, answer);
	}

	static void click(View root, String text, Consumer<AlertDialog> answer) {
		idle();
		// An idle first lets new rows lay out, because find() only sees views that already exist.
		View v = find(root, text);
		assertNotNull("no " + text + " on screen", v);
		// A text view inside a grid cell or a row usually has no listener of its own, so the climb
		// stops at the first ancestor that has one, or at the top view if none does.
		while (!v.hasOnClickListeners() && v.getParent() instanceof View)
			v = (View) v.getParent();
		// The answer is queued before performClick, because a dialog shown inside the click
		// handler takes its answer at once.
		if (answer != null)
			DialogAnswers.next(answer);
		v.performClick();
		idle();
	}

	static View find(View view, String text) {
		// A view that is not VISIBLE is skipped together with its whole subtree, so a hidden
		// ancestor hides every match below it.
		if (view.getVisibility() != View.VISIBLE)
			return null;
		// Only the first line of the text is compared, trimmed, so a cell showing "Fries" with a
		// price on a second line still matches "Fries". The search is depth-first and the first
		// match wins, so with duplicate texts the one earlier in the tree is used.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString().split("\n")[0].trim()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}


	/** The card reader set up as the mobile device: a Citizen CMP20 over WiFi. */
	static void reader(int style, int network, String address) {
		// tearDown puts these static fields back to 0, 1 and an all-zero address.
		MercuryPOSApp.appMobileDeviceStyle = style;
		MercuryPOSApp.appMobileDeviceNetwork = network;
		MercuryPOSApp.appMobileDeviceAddress = address;
	}

	static void swipe(String track1, String track2) {
		// The stub reader reads these properties; tearDown clears them, so a test that never calls
		// swipe() runs with no track data.
		System.setProperty("stub.msr.track1", track1);
		System.setProperty("stub.msr.track2", track2);
	}

	/** A gift card never used before, swiped on the Citizen reader over Wi-Fi: its number. */
	static String swipeNewGiftCard() {
		reader(1, 2, PosSession.SERVER);
		// The suffix is nanoTime modulo 10^11 plus 10^11, so for a non-negative nanoTime it always
		// has 12 digits. For example, 123456789012345 gives 56789012345, then 156789012345, so the
		// card is 60355156789012345. A fresh number on each run keeps the host from knowing the
		// card already.
		String card = "60355" + (System.nanoTime() % 100000000000L + 100000000000L);
		swipe("", card + "=3012");
		return card;
	}

	static List<CBaseData> paid() {
		// This reads the live list on each call, which is what lets await() see new lines arrive.
		return order().getPayment().getPaidItems();
	}

	static void awaitPaid(int lines) throws InterruptedException {
		// The failure message is built once, before await starts, so it shows the count at the
		// start and not at the timeout.
		assertTrue("paid lines " + paid().size(), await(() -> paid().size() == lines));
	}

	static final Consumer<AlertDialog> YES = d -> d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

	/** Long-presses a paid line and picks this entry of its menu; the dialog it opens gets this answer. */
	static void paidMenu(FramePayment payment, int row, String entry, Consumer<AlertDialog> answer) {
		// getChildAt takes an index among laid-out children, not an adapter position, so the rows
		// must be on screen; the idle that follows lays them out.
		ListView list = payment.findViewById(R.id.lstPaidList);
		idle();
		View cell = list.getChildAt(row);
		assertNotNull(cell);
		// the context menu request reaches the list's menu listener (Robolectric shows no context menu of its own)
		list.showContextMenuForChild(cell);
		idle();
		// The context menu appears as the application's latest popup window; the assert fails if
		// nothing was shown.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup != null && popup.isShowing());
		ListView items = (ListView) find(popup.getContentView(), ListView.class);
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			// A fresh view is built for each entry only to read its text; that same view is then
			// passed to performItemClick.
			View v = items.getAdapter().getView(i, null, items);
			if (find(v, entry) != null) {
				// The answer is queued before the item click because the entry opens its dialog
				// straight away.
				DialogAnswers.next(answer);
				items.performItemClick(v, i, items.getAdapter().getItemId(i));
				idle();
				return;
			}
		}
		throw new AssertionError("no menu entry " + entry);
	}

	/** The card adjust dialog gets a new tip. */
	static Consumer<AlertDialog> tip(String tip) {
		return d -> {
			// The field gets focus before its text changes, as it would under a finger.
			d.findViewById(R.id.edtTips).requestFocus();
			((TextView) d.findViewById(R.id.edtTips)).setText(tip);
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		};
	}

	static View find(View view, Class<?> type) {
		// Unlike the text search, this one ignores visibility and returns the first view of the
		// type in depth-first order.
		if (type.isInstance(view))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Taps a tender; the payment dialog gets these tip / amount texts (null keeps its value) and pays this much. */
	static void pay(FramePayment payment, String tender, String tip, String paid) {
		// Null leaves a field untouched, while an empty string clears it; emptyTipCountsAsNone
		// relies on that difference.
		DialogAnswers.next(d -> {
			if (tip != null)
				((TextView) d.findViewById(R.id.edtPaymentInputTips)).setText(tip);
			if (paid != null)
				((TextView) d.findViewById(R.id.edtPaymentInputPayAmount)).setText(paid);
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		});
		tapTender(payment, tender);
	}

	static void tapTender(FramePayment payment, String tender) {
		ListView list = payment.findViewById(R.id.lstPaymentList);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((CPaymentData) list.getAdapter().getItem(i)).getName().equals(tender)) {
				shadowOf(list).performItemClick(i);
				idle();
				return;
			}
		throw new AssertionError("no tender " + tender);
	}

	static String remain(FramePayment payment) {
		// The label's text is trimmed; tests compare it with two-decimal strings such as "3.79".
		return ((TextView) payment.findViewById(R.id.labPaymentSummaryRemainAmount)).getText().toString().trim();
	}

	static String latestMessage() {
		// This is the most recent alert of any kind, so until a new one appears it may still be an
		// older dialog; the declined-card test polls for that reason.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null ? "" : String.valueOf(shadowOf(d).getMessage());
	}

	static COrderData order() {
		// This is the working order of the application context set in start(); tests read and
		// change it directly.
		return MercuryPOSApp.appApplicationContext.getWorkingOrder();
	}

	static int count(String sql, Object... args) throws Exception {
		return ((Number) value(sql, args)).intValue();
	}

	/** A setting of posSysParams as the back office sets it, reloaded as the client loads it. */
	static void setting(int paramId, int value) throws Exception {
		// The row is written first, and then the client's settings are reloaded from the database
		// so the running screens see the new value.
		exec("update posSysParams set IntValue = ? where ParamId = ?", value, paramId);
		assertTrue(CPOSSettingData.loadFromDB(MercuryPOSApp.appDataDB));
	}

	private FrameTakeout takeout;

	@Before
	public void setUp() throws Exception {
		// Every test starts from a fresh takeout list, login and cashier check.
		takeout = start();
	}

	@After
	public void tearDown() throws Exception {
		// Runs even after a failure: the three settings tests change go back to these values, and
		// the printer list, the tracks and the reader are cleared.
		setting(39900, 1);
		setting(30179, 0);
		setting(20449, 2);
		MercuryPOSApp.appReceiptPrinter.clear();
		System.clearProperty("stub.msr.track1");
		System.clearProperty("stub.msr.track2");
		reader(0, 1, "00:00:00:00:00:00");
	}

	@Test
	public void cashShowsChangeKicksDrawerAndDoneClosesWithReceipt() throws Exception {
		// Both settings are on only for this test; tearDown turns them back.
		setting(30179, 1);
		setting(20449, 1);
		MercuryPOSApp.appReceiptPrinter.add("Receipt Printer");
		FramePayment payment = checkout(takeout, "Food", "Fries");
		int orderId = order().getId();
		assertEquals("3.79", remain(payment));
		// Drawer-style requests are counted before paying, so the check below is a difference and
		// not an absolute count.
		int kicks = count("select count(*) from posPrintRequest where ReqStyle = 6");

		// Paying 20.00 on 3.79 owed leaves 20.00 - 3.79 = 16.21 as change, shown as the latest
		// message, with 0.00 remaining.
		pay(payment, "Cash", null, "20.00");
		assertEquals("Change: 16.21", latestMessage());
		assertEquals(kicks + 1, count("select count(*) from posPrintRequest where ReqStyle = 6"));
		assertEquals("0.00", remain(payment));

		click(payment, "Done");
		assertTrue(payment.isFinishing());
		// Done leaves exactly one receipt-style request whose RefId parameter is the payment's id,
		// and the order's status is no longer 0.
		assertEquals(1, count("select count(*) from posPrintRequest r join posPrintRequestParams p on p.ReqId = r.ReqId "
				+ "where r.ReqStyle = 1 and p.Name = 'RefId' and p.Value = ?", String.valueOf(order().getPayment().getId())));
		assertEquals(1, count("select count(*) from posOrder where OrderId = ? and Status <> 0", orderId));
	}

	@Test
	public void creditCardSaleSendsWholeCentsAndVoidsThroughGateway() throws Exception {
		reader(1, 2, PosSession.SERVER);
		swipe(VISA_T1, VISA_T2);
		// Five salads come to 24.36 owed.
		FramePayment payment = checkout(takeout, "Food", "Salad", "Salad", "Salad", "Salad", "Salad");
		assertEquals("24.36", remain(payment));
		// The amount and the pay amount are both set to 19.99 before OK, which leaves 24.36 -
		// 19.99 = 4.37 to pay.
		DialogAnswers.next(d -> {
			((TextView) d.findViewById(R.id.edtPaymentInputAmount)).setText("19.99");
			((TextView) d.findViewById(R.id.edtPaymentInputPayAmount)).setText("19.99");
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		});
		tapTender(payment, "Visa");
		awaitPaid(1);
		CPaidData line = (CPaidData) paid().get(0);
		assertEquals(19.99, line.getPayTotal(), 0.001);
		assertEquals("4111111111111111", line.getCCNum());
		assertEquals("4.37", remain(payment));
		// ReqAmount times 100 must be exactly 1999, so the gateway row holds whole cents.
		assertEquals(1999, ((Number) value("select ReqAmount * 100 from logCreditCardTransaction where LogId = ?", line.getCCId())).intValue());

		// the card line is voided through the gateway (CMD 19) and no longer counts
		int sale = line.getCCId();
		paidMenu(payment, 0, "Void this transaction", YES);
		assertTrue(await(() -> line.isVoided()));
		assertEquals(1, count("select count(*) from logCreditCardTransaction where Style = 19 and RefLogId = ? and Result = '0'", sale));
		assertEquals(1, count("select count(*) from logCreditCardTransaction where LogId = ? and Voided = 1", sale));
		assertEquals("24.36", remain(payment));
	}

	@Test
	public void cashLineVoidsLocally() throws Exception {
		FramePayment payment = checkout(takeout, "Food", "Fries");
		pay(payment, "Cash", null, null);
		assertEquals("0.00", remain(payment));
		// A cash line voids without any await, so the void completes within the click.
		paidMenu(payment, 0, "Void this transaction", YES);
		assertTrue(((CPaidData) paid().get(0)).isVoided());
		assertEquals("3.79", remain(payment));
	}

	@Test
	public void preAuthCaptureWithTipThenAdjust() throws Exception {
		reader(1, 2, PosSession.SERVER);
		swipe(VISA_T1, VISA_T2);
		FramePayment payment = checkout(takeout, "Food", "Salad");
		// A Visa payment in this setup leaves the line not yet captured.
		pay(payment, "Visa", null, null);
		awaitPaid(1);
		CPaidData line = (CPaidData) paid().get(0);
		assertFalse(line.isCaptured());
		// Back on the capture dialog captures nothing
		paidMenu(payment, 0, "Capture this transaction", d -> d.cancel());
		assertFalse(line.isCaptured());
		// capture with a tip of 2.00
		paidMenu(payment, 0, "Capture this transaction", tip("2.00"));
		// Capture completes off the main thread; line is the same live object, so await sees the
		// flag change.
		assertTrue(await(() -> line.isCaptured()));
		assertEquals(2.0, line.getPayTips(), 0.001);
		assertEquals(1, count("select count(*) from logCreditCardTransaction where Style = 4 and RefLogId > 0 and Tip = 2.00 and OrderId = ?", order().getId()));
		// adjust the tip of the captured card to 3.50
		paidMenu(payment, 0, "Adjust this transaction", tip("3.50"));
		// 3.5 is exact in binary, so plain == works once the new tip is stored.
		assertTrue(await(() -> line.getPayTips() == 3.5));
		assertEquals(1, count("select count(*) from logCreditCardTransaction where Style = 10 and Tip = 3.50 and OrderId = ?", order().getId()));
	}

	@Test
	public void giftCardPaysFromItsBalance() throws Exception {
		String card = swipeNewGiftCard();
		FramePayment payment = checkout(takeout, "Food", "Salad", "Salad", "Salad", "Salad");
		// the card is issued with 25.00 in the gift card centre first
		issueGiftCard(payment, card, 25.00);
		// The amount owed is turned into cents by rounding, so a value such as 19.49 becomes 1949
		// with no floating-point drift.
		int owed = (int) Math.round(Double.parseDouble(remain(payment)) * 100);

		pay(payment, "Gift Card", null, null);
		awaitPaid(1);
		assertEquals(owed, Math.round(((CPaidData) paid().get(0)).getPayTotal() * 100));
		// The card's balance drops by exactly what was owed, and voiding the line brings it back
		// to 2500.
		assertEquals(Integer.valueOf(2500 - owed), giftBalance(card));
		assertEquals("0.00", remain(payment));
		// a voided gift card line: the gateway puts the amount back (CMD 80)
		paidMenu(payment, 0, "Void this transaction", YES);
		assertTrue(await(() -> ((CPaidData) paid().get(0)).isVoided()));
		assertEquals(Integer.valueOf(2500), giftBalance(card));
	}

	@Test
	public void cardSaleAboveAPrepaidBalanceIsSplitWhenPartialIsAllowed() throws Exception {
		// This setting is the only one changed here, and tearDown does not reset it.
		setting(30147, 1);
		String card = swipeNewGiftCard();
		FramePayment payment = checkout(takeout, "Food", "Salad", "Salad", "Salad", "Salad");
		issueGiftCard(payment, card, 10.00);
		int owed = (int) Math.round(Double.parseDouble(remain(payment)) * 100);

		pay(payment, "Visa", null, null);
		awaitPaid(1);
		// Only the card's 10.00 is taken, so the line is 1000 cents; the rest stays owed. For
		// example, 1949 cents owed leaves (1949 - 1000) / 100.0, formatted as "9.49".
		assertEquals(1000, Math.round(((CPaidData) paid().get(0)).getPayTotal() * 100));
		assertEquals(String.format("%.2f", (owed - 1000) / 100.0), remain(payment));
		assertEquals(Integer.valueOf(0), giftBalance(card));
	}

	/** The card's balance in cents, as the gift card host keeps it. */
	static Integer giftBalance(String card) throws Exception {
		// The balance is an Integer, null when the host has no such card; the last test relies on
		// that.
		return PosHost.start().giftBalance(card);
	}

	/** Issues a gift card (swiped with the reader set up) through the gift card centre's code, on an order of its own. */
	static void issueGiftCard(Activity activity, String card, double amount) throws Exception {
		// The card is issued on a separate order with its own id, so the order under test gets no
		// extra line.
		COrderData holder = new COrderData();
		holder.assignId();
		holder.setLocation(3);
		boolean[] issued = { false };
		// The one-element array lets the callback set the flag, and await() polls it until the
		// issue succeeds.
		new CGiftCardCtrl(activity).issue(holder, amount, amount, (succ, style, id, item, balance) -> issued[0] = succ);
		assertTrue(await(() -> issued[0]));
	}

	static final Consumer<AlertDialog> NO = d -> d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

	/** Answers this dialog, and the one it opens next. */
	static Consumer<AlertDialog> then(Consumer<AlertDialog> first, Consumer<AlertDialog> second) {
		// The second answer is queued before the first is applied, so the dialog opened by the
		// first button press finds its answer already waiting.
		return d -> {
			DialogAnswers.next(second);
			first.accept(d);
		};
	}

	/** Picks a row of a list dialog. */
	static Consumer<AlertDialog> row(int position) {
		return d -> {
			// A list-style alert has its own list view; a dialog with a custom layout is searched
			// for its first ListView.
			ListView list = d.getListView() != null ? d.getListView() : (ListView) find(d.getWindow().getDecorView(), ListView.class);
			shadowOf(list).performItemClick(position);
		};
	}

	static COrderData reload(int orderId) {
		// The order is loaded from the database into a new object, separate from the working
		// order, so the assertions see what was saved.
		COrderData o = new COrderData();
		o.loadOrderFromDB(MercuryPOSApp.appDataDB, orderId, false);
		return o;
	}

	@Test
	public void voidOrderNeedsRightAndNothingPaid() throws Exception {
		FramePayment payment = checkout(takeout, "Food", "Fries");
		int orderId = order().getId();
		pay(payment, "Cash", null, null);
		click(payment, "Void");
		// After a cash payment, Void is refused with this message; the cash line is voided next so
		// that nothing stays paid.
		assertEquals("Paid order can not be voided, please contact the manager.", latestMessage());
		paidMenu(payment, 0, "Void this transaction", YES);
		// a waiter has no right 6
		PosSession.login(payment, PosSession.WAITER);
		click(payment, "Void");
		assertFalse(payment.isFinishing());
		PosSession.login(payment, PosSession.ADMIN);
		// Back on the question voids nothing, though the question before was answered Yes
		click(payment, "Void", d -> d.cancel());
		assertFalse(payment.isFinishing());
		assertFalse(reload(orderId).isVoided());
		click(payment, "Void", YES);
		assertTrue(payment.isFinishing());
		assertTrue(reload(orderId).isVoided());
	}

	@Test
	public void printGuestCheckAndBackLeavesTheOrderOpen() throws Exception {
		MercuryPOSApp.appReceiptPrinter.add("Receipt Printer");
		FrameSale sale = newOrder(takeout, "Food", "Fries");
		click(sale, "Check Out");
		FramePayment payment = next(sale, FramePayment.class);
		int orderId = order().getId();
		// Guest check requests to this printer are counted before Print, so the check is a
		// difference.
		int before = count("select count(*) from posPrintRequest where ReqStyle = 2 and ToPrinter = 'Receipt Printer'");
		click(payment, "Print");
		assertEquals(before + 1, count("select count(*) from posPrintRequest where ReqStyle = 2 and ToPrinter = 'Receipt Printer'"));
		// Back on a part-paid order goes back to the editor; the order stays open with its payment line
		pay(payment, "Cash", null, "1.00");
		// The key event is delivered straight to the payment frame, and returnTo passes its result
		// back to the editor.
		payment.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		returnTo(sale, payment);
		assertFalse(sale.isFinishing());
		// The order keeps status 0 and its 1.00 sub-payment row.
		assertEquals(0, count("select count(*) from posOrder where OrderId = ? and Status <> 0", orderId));
		assertEquals(1, count("select count(*) from posOrderSubPay where OrderId = ? and PaidTotal = 1.00", orderId));
	}

	/** A new order for Carol (customer 1, 120 points, the Points Club plan), as the Customer button attaches her; then Check Out. */
	FramePayment checkoutForCarol(String... menus) throws Exception {
		FrameSale sale = newOrder(takeout, "Food", menus);
		// The customer is set on the working order before Check Out so the payment screen sees it.
		order().setPhoneId(1);
		order().setCustomerId(1);
		order().setCustomerName("Carol Smith");
		click(sale, "Check Out");
		return next(sale, FramePayment.class);
	}

	@Test
	public void loyaltyRewardRedeemedOnTenderThenRemoved() throws Exception {
		FramePayment payment = checkoutForCarol("Fries");
		// Queued before pay() adds its own answer: tapping the tender shows the reward list first,
		// and its first row is taken.
		DialogAnswers.next(row(0));
		pay(payment, "Cash", null, "3.79");
		COrderItemData reward = null;
		for (CBaseData b : order().getItems())
			if (((COrderItemData) b).isLoyalty())
				reward = (COrderItemData) b;
		assertNotNull(reward);
		// The redeemed reward line has menu id 106, and the 3.79 paid clears the order.
		assertEquals(106, reward.getMenu().getId());
		assertEquals("0.00", remain(payment));
		// select the reward line, then Remove Loyalty
		click(payment.findViewById(R.id.orderPayment), "Coffee");
		click(payment, "Remove Loyalty");
		assertTrue(reward.isVoided());
	}

	@Test
	public void loyaltyNeedsEnoughPoints() throws Exception {
		try {
			// With 99 points no reward is offered, so pay()'s single answer goes to the payment
			// dialog; the finally block restores 120 points even if the test fails.
			exec("update posCustomer set LoyaltyPoint = 99 where CustomerId = 1");
			FramePayment payment = checkoutForCarol("Fries");
			pay(payment, "Cash", null, null);
			for (CBaseData b : order().getItems())
				assertFalse(((COrderItemData) b).isLoyalty());
		} finally {
			exec("update posCustomer set LoyaltyPoint = 120 where CustomerId = 1");
		}
	}

	@Test
	public void cancelledGiftCardRewardEndsItsWait() throws Exception {
		try {
			// The reward settings are changed and all data reloaded; loadAllDatas must return 0.
			exec("update posLoyalty set RewardType = 2, RewardValue = 10.00 where Id = 1");
			assertEquals(0, MercuryPOSApp.loadAllDatas(new android.os.Handler(Looper.getMainLooper()), true));
			reader(1, 2, PosSession.SERVER);
			FramePayment payment = checkoutForCarol("Fries");
			// Dialogs seen so far are counted, so the await below can wait for exactly the four
			// queued answers.
			int answered = DialogAnswers.seen.size();
			DialogAnswers.next(row(0));		// the reward
			DialogAnswers.next(row(0));		// Issue
			DialogAnswers.next(NO);			// the swipe is cancelled
			DialogAnswers.next(NO);			// no payment after all
			tapTender(payment, "Cash");
			// The reward flow runs partly off the main thread, so the test waits until all four
			// answers have been used before checking that nothing was added.
			assertTrue(await(() -> DialogAnswers.seen.size() >= answered + 4));
			for (CBaseData b : order().getItems())
				assertFalse(((COrderItemData) b).isLoyalty());
			assertTrue(paid().isEmpty());
		} finally {
			exec("update posLoyalty set RewardType = 3, RewardValue = 0 where Id = 1");
			MercuryPOSApp.loadAllDatas(new android.os.Handler(Looper.getMainLooper()), true);
		}
	}

	@Test
	public void birthdayRewardOnlyWithinItsWindow() throws Exception {
		try {
			// The loyalty row is switched with a window value of 5 and reloaded; the finally block
			// restores it and clears the birthday.
			exec("update posLoyalty set Style = 1, Windows = 5 where Id = 1");
			assertEquals(0, MercuryPOSApp.loadAllDatas(new android.os.Handler(Looper.getMainLooper()), true));
			// two days after the birthday: the reward is offered
			birthday(java.time.LocalDate.now().minusDays(2).withYear(1990));
			FramePayment payment = checkoutForCarol("Fries");
			DialogAnswers.next(row(0));
			pay(payment, "Cash", null, "3.79");
			assertEquals(1, order().getItems().stream().filter(b -> ((COrderItemData) b).isLoyalty()).count());
			// twenty days before it: nothing
			birthday(java.time.LocalDate.now().plusDays(20).withYear(1990));
			payment = checkoutForCarol("Fries");
			// Outside the window only the payment dialog is seen, so the count grows by exactly
			// one.
			int answered = DialogAnswers.seen.size();
			pay(payment, "Cash", null, null);
			assertEquals(answered + 1, DialogAnswers.seen.size());	// the payment dialog only, no reward offered
			assertEquals("0.00", remain(payment));
		} finally {
			exec("update posCustomer set BirthDay = null, BDYOfLoyalty = 0 where CustomerId = 1");
			exec("update posLoyalty set Style = 0, Windows = 100 where Id = 1");
			MercuryPOSApp.loadAllDatas(new android.os.Handler(Looper.getMainLooper()), true);
		}
	}

	static void birthday(java.time.LocalDate day) throws Exception {
		// The birthday is stored as midnight of that day, and BDYOfLoyalty is reset to 0 with it
		// each time.
		exec("update posCustomer set BirthDay = ?, BDYOfLoyalty = 0 where CustomerId = 1", java.sql.Timestamp.valueOf(day.atStartOfDay()));
	}

	@Test
	public void amountAboveWhatIsOwedCannotBeConfirmedAndBackPaysNothing() throws Exception {
		FramePayment payment = checkout(takeout, "Food", "Fries");
		// The flag starts true, so the assert fails if the answer never ran.
		boolean[] enabled = { true };
		DialogAnswers.next(d -> {
			d.findViewById(R.id.edtPaymentInputAmount).requestFocus();
			((TextView) d.findViewById(R.id.edtPaymentInputAmount)).setText("5.00");
			enabled[0] = d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled();
			d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		});
		tapTender(payment, "Cash");
		assertFalse(enabled[0]);
		assertTrue(paid().isEmpty());
		// Back on the payment dialog also adds no payment.
		DialogAnswers.next(d -> d.cancel());
		tapTender(payment, "Cash");
		assertTrue(paid().isEmpty());
	}

	@Test
	public void emptyTipCountsAsNone() throws Exception {
		FramePayment payment = checkout(takeout, "Food", "Fries");
		// An empty tip string gives one paid line with a tip of 0.
		pay(payment, "Cash", "", null);
		assertEquals(1, paid().size());
		assertEquals(0.0, ((CPaidData) paid().get(0)).getPayTips(), 0.001);
		assertEquals("0.00", remain(payment));
	}

	@Test
	public void declinedCardAddsNoPayment() throws Exception {
		reader(1, 2, PosSession.SERVER);
		// This track data is declined; the message arrives from the gateway thread, so the test
		// polls for it.
		swipe("B4111111111111111^SMITH/CAROL^1001101", "4111111111111111=1001101");
		FramePayment payment = checkout(takeout, "Food", "Fries");
		pay(payment, "Visa", null, null);
		assertTrue(await(() -> "DECLINED: CARD EXPIRED".equals(latestMessage())));
		assertTrue(paid().isEmpty());
		assertEquals("3.79", remain(payment));
	}

	@Test
	public void cancelledSwipeAddsNoPayment() throws Exception {
		reader(1, 2, PosSession.SERVER);
		FramePayment payment = checkout(takeout, "Food", "Fries");
		// The first dialog is confirmed and the second gets the negative button, which cancels the
		// swipe.
		DialogAnswers.next(d -> d.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
		DialogAnswers.next(NO);
		tapTender(payment, "Visa");
		idle();
		assertTrue(paid().isEmpty());
		// Back on the swipe prompt cancels the read as its Cancel button does
		DialogAnswers.next(d -> d.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
		DialogAnswers.next(d -> d.cancel());
		tapTender(payment, "Visa");
		idle();
		assertTrue(paid().isEmpty());
		assertEquals("3.79", remain(payment));
	}

	@Test
	public void unsupportedCardProviderIsRefused() throws Exception {
		// With this provider value the card tender is refused at once with a message, and tearDown
		// sets the value back to 1.
		setting(39900, 5);
		FramePayment payment = checkout(takeout, "Food", "Fries");
		pay(payment, "Visa", null, null);
		assertEquals("The current provider does not support the Tablet.", latestMessage());
		assertTrue(paid().isEmpty());
	}

	@Test
	public void splitByCustomizationSavesNumberedOrdersAndPrintsThem() throws Exception {
		MercuryPOSApp.appReceiptPrinter.add("Receipt Printer");
		FrameSale sale = newOrder(takeout, "Food", "Fries", "Salad");
		int id = order().getId();
		// then() makes the save question's Yes open the split list, where row 1 is chosen.
		click(sale, "Split", then(YES, row(1)));		// saved first, then By Customization
		FrameSplitOrder split = next(sale, FrameSplitOrder.class);
		// select the salad in the original, then tap the new order; each move shows in both lists
		View org = split.findViewById(R.id.orderOrg), first = split.findViewById(R.id.orderNew1);
		click(org, "Salad");
		// Tapping an order list moves the selected line into it; the salad goes across, comes
		// back, and goes across again, so moves in both directions are exercised.
		first.performClick();
		click(first, "Salad");
		org.performClick();
		click(org, "Salad");
		first.performClick();
		idle();
		// a second order takes the fries; removing it hands them back
		click(split, "Add Order");
		click(org, "Fries");
		split.findViewById(R.id.orderNew2).performClick();
		idle();
		assertTrue(find(org, "Fries") == null && find(split.findViewById(R.id.orderNew2), "Fries") != null);
		click(split, "Remove Order");
		assertTrue(find(org, "Fries") != null && find(org, "Salad") == null && find(first, "Salad") != null);
		// Done names the orders, saves them and offers to print them all
		int prints = count("select count(*) from posPrintRequest where ReqStyle = 2");
		// Done gets Yes on the print offer; the result code must be 3.
		click(split, "Done", YES);
		assertEquals(3, shadowOf(split).getResultCode());
		// Orders are named with the id padded to five digits and a number, so id 42 gives
		// "00042-1" for the original and "00042-2" for the new order.
		assertEquals(String.format("%05d-1", id), value("select OrderName from posOrder where OrderId = ?", id));
		Object newId = value("select OrderId from posOrder where OrderName = ?", String.format("%05d-2", id));
		assertNotNull(newId);
		// Menu 104 now sits only on the new order, and two guest checks are requested, one per
		// order.
		assertEquals(1, count("select count(*) from posOrderItems where OrderId = ? and MenuId = 104", newId));
		assertEquals(0, count("select count(*) from posOrderItems where OrderId = ? and MenuId = 104", id));
		assertEquals(prints + 2, count("select count(*) from posPrintRequest where ReqStyle = 2"));
		// After the result is handed back, the editor finishes.
		returnTo(sale, split);
		assertTrue(sale.isFinishing());
	}

	@Test
	public void cancelledSplitChangesNothing() throws Exception {
		FrameSale sale = newOrder(takeout, "Food", "Fries", "Salad");
		int id = order().getId();
		click(sale, "Split", then(YES, row(1)));
		FrameSplitOrder split = next(sale, FrameSplitOrder.class);
		click(split.findViewById(R.id.orderOrg), "Salad");
		split.findViewById(R.id.orderNew1).performClick();
		click(split, "Cancel");
		// Cancel returns RESULT_CANCELED; the original keeps both items and no "-2" order exists.
		assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(split).getResultCode());
		assertEquals(2, count("select count(*) from posOrderItems where OrderId = ?", id));
		assertEquals(0, count("select count(*) from posOrder where OrderName = ?", String.format("%05d-2", id)));
	}

	@Test
	public void comboPartVoidedInComboEditor() throws Exception {
		FrameSale sale = newOrder(takeout, "Specials", "Combo Meal");
		// Fries tapped after the combo becomes its one valid part.
		newOrderMenus(sale, "Food", "Fries");
		COrderItemData combo = (COrderItemData) order().getItems().get(0);
		assertEquals(1, combo.getValidComboItems().size());
		click(sale, "Modify Combo");
		FrameSaleCombo editor = next(sale, FrameSaleCombo.class);
		click(editor.findViewById(R.id.orderSale), "Fries");
		click(editor, "Void Item");
		click(editor, "Done");
		assertEquals(FrameSaleCombo.COMBO_RESULT_OK, shadowOf(editor).getResultCode());
		// The result is handed back to the editor, which updates the same combo object in memory,
		// so the part count drops to 0.
		returnTo(sale, editor);
		assertEquals(0, combo.getValidComboItems().size());
	}

	@Test
	public void comboPartTakesTwoChoicesInARow() throws Exception {
		FrameSale sale = newOrder(takeout, "Specials", "Combo Meal");
		newOrderMenus(sale, "Food", "Burger");
		click(sale, "Modify Combo");
		FrameSaleCombo editor = next(sale, FrameSaleCombo.class);
		OrderCtrl parts = editor.findViewById(R.id.orderSale);
		click(parts, "Burger");
		click(editor, "Bacon");
		click(editor, "No Onion");
		// Two choices in a row both stay on the burger part; the second does not replace the
		// first.
		assertEquals(2, parts.getSelectedItem().getValidChoices().size());
	}

	@Test
	public void giftCardRewardIssuedThenRemovedVoidsTheCard() throws Exception {
		try {
			exec("update posLoyalty set RewardType = 2, RewardValue = 10.00 where Id = 1");
			assertEquals(0, MercuryPOSApp.loadAllDatas(new android.os.Handler(Looper.getMainLooper()), true));
			String card = swipeNewGiftCard();
			FramePayment payment = checkoutForCarol("Fries");
			// Five answers follow in queue order, and the await waits until all five have been
			// used, since the issue runs off the main thread.
			int answered = DialogAnswers.seen.size();
			DialogAnswers.next(row(0));		// the reward
			DialogAnswers.next(row(0));		// Issue
			DialogAnswers.next(d -> { });	// the swipe prompt (the card is swiped)
			DialogAnswers.next(YES);		// "Balance is 10.00"
			DialogAnswers.next(NO);			// no payment yet
			tapTender(payment, "Cash");
			assertTrue(await(() -> DialogAnswers.seen.size() >= answered + 5));
			// The reward issues a 10.00 card, kept as 1000 cents, and its order line has menu id
			// 9000001.
			assertEquals(Integer.valueOf(1000), giftBalance(card));
			COrderItemData reward = null;
			for (CBaseData b : order().getItems())
				if (((COrderItemData) b).isLoyalty())
					reward = (COrderItemData) b;
			assertEquals(9000001, reward.getMenu().getId());
			// removing the reward voids the issued card through the gateway (CMD 80)
			int transId = reward.getGCTransId();
			click(payment.findViewById(R.id.orderPayment), "Gift Card Issue");
			// Removing the reward voids the card; afterwards the host has no balance for it at
			// all.
			click(payment, "Remove Loyalty", YES);		// "Balance is 0.00"
			assertTrue(reward.isVoided());
			assertEquals(null, giftBalance(card));
			assertEquals(1, count("select count(*) from logCreditCardTransaction where Style = 80 and RefLogId = ? and Result = '0'", transId));
			// the card's own issue order keeps its payment line, now voided
			assertEquals(1, count("select count(*) from posOrderSubPay s join logCreditCardTransaction l on s.Id = l.PayId"
					+ " where l.LogId = ? and s.SMId = 21 and s.Voided = 1 and s.CCID = l.LogId", transId));
		} finally {
			exec("update posLoyalty set RewardType = 3, RewardValue = 0 where Id = 1");
			MercuryPOSApp.loadAllDatas(new android.os.Handler(Looper.getMainLooper()), true);
		}
	}
}
