package com.caldavik.pos.lib;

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
import org.robolectric.shadows.ShadowAlertDialog;

import java.sql.Connection;

import stub.PosHost;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FramePaymentTest {
	static final String VISA_T1 = "B4111111111111111^SMITH/CAROL^3012101", VISA_T2 = "4111111111111111=3012101";

	/** Logged in as Ann, cashier in, on the takeout list. */
	static FrameTakeout start() throws Exception {
		PosSession.connect();
		// as the start screen's onCreate sets it
		MercuryPOSApp.appApplicationContext = (MercuryPOSApp) RuntimeEnvironment.getApplication();
		FrameTakeout takeout = Robolectric.buildActivity(FrameTakeout.class).setup().get();
		PosSession.login(takeout, PosSession.ADMIN);
		if (MercuryPOSApp.appDrawerId == 0) {
			DialogAnswers.press(AlertDialog.BUTTON_POSITIVE);
			assertTrue(MercuryPOSApp.cashierIn(takeout));
		}
		return takeout;
	}

	/** A new takeout order with these menus (clicked in the order editor), then Check Out: the payment screen. */
	static FramePayment checkout(FrameTakeout takeout, String category, String... menus) throws Exception {
		FrameSale sale = newOrder(takeout, category, menus);
		click(sale, "Check Out");
		return next(sale, FramePayment.class);
	}

	static FrameSale newOrder(FrameTakeout takeout, String category, String... menus) {
		takeout.doNewOrder();
		FrameSale sale = next(takeout, FrameSale.class);
		for (String menu : menus) {
			click(sale, category);
			click(sale, menu);
		}
		return sale;
	}

	/** Follows the activity the program started last. */
	static <T extends Activity> T next(Activity from, Class<T> frame) {
		idle();
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(frame.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(frame, intent).setup().get();
	}

	/** Hands a finished frame's result back to the frame that started it. */
	static void returnTo(Activity parent, Activity child) {
		idle();
		assertTrue(child.isFinishing());
		Intent started = shadowOf(parent).peekNextStartedActivityForResult() != null ? shadowOf(parent).getNextStartedActivityForResult().intent : new Intent(parent, child.getClass());
		shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static boolean await(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > deadline)
				return false;
			Thread.sleep(50);
		}
	}

	/** Clicks the shown view with this text (a button, grid cell or list row), as a finger would. */
	static void click(Activity activity, String text) {
		idle();
		View v = find(activity.getWindow().getDecorView(), text);
		assertNotNull("no " + text + " on screen:\n" + com.caldavik.pos.client.StartScreen.texts(activity.getWindow().getDecorView()), v);
		while (!v.hasOnClickListeners() && v.getParent() instanceof View)
			v = (View) v.getParent();
		v.performClick();
		idle();
	}

	static View find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE)
			return null;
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


	/** The card reader set up as the mobile device (C12): a Citizen CMP20 over WiFi. */
	static void reader(int style, int network, String address) {
		MercuryPOSApp.appMobileDeviceStyle = style;
		MercuryPOSApp.appMobileDeviceNetwork = network;
		MercuryPOSApp.appMobileDeviceAddress = address;
	}

	static void swipe(String track1, String track2) {
		System.setProperty("stub.msr.track1", track1);
		System.setProperty("stub.msr.track2", track2);
	}

	static List<CBaseData> paid() {
		return order().getPayment().getPaidItems();
	}

	static void awaitPaid(int lines) throws InterruptedException {
		assertTrue("paid lines " + paid().size(), await(() -> paid().size() == lines));
	}

	/** Long-presses a paid line and picks this entry of its menu. */
	static void paidMenu(FramePayment payment, int row, String entry) {
		ListView list = payment.findViewById(R.id.lstPaidList);
		idle();
		View cell = list.getChildAt(row);
		assertNotNull(cell);
		cell.performLongClick();
		idle();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView items = (ListView) find(popup.getContentView(), ListView.class);
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			View v = items.getAdapter().getView(i, null, items);
			if (find(v, entry) != null) {
				items.performItemClick(v, i, items.getAdapter().getItemId(i));
				idle();
				return;
			}
		}
		throw new AssertionError("no menu entry " + entry);
	}

	static View find(View view, Class<?> type) {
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
		return ((TextView) payment.findViewById(R.id.labPaymentSummaryRemainAmount)).getText().toString().trim();
	}

	static String latestMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null ? "" : String.valueOf(shadowOf(d).getMessage());
	}

	static COrderData order() {
		return MercuryPOSApp.appApplicationContext.getWorkingOrder();
	}

	static int count(String sql, Object... args) throws Exception {
		try (Connection db = PosSession.db(); PreparedStatement ps = db.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				return rs.getInt(1);
			}
		}
	}

	static Object value(String sql, Object... args) throws Exception {
		try (Connection db = PosSession.db(); PreparedStatement ps = db.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getObject(1) : null;
			}
		}
	}

	/** A setting of posSysParams as the back office sets it, reloaded as the client loads it. */
	static void setting(int paramId, int value) throws Exception {
		try (Connection db = PosSession.db(); PreparedStatement ps = db.prepareStatement("update posSysParams set IntValue = ? where ParamId = ?")) {
			ps.setInt(1, value);
			ps.setInt(2, paramId);
			ps.executeUpdate();
		}
		assertTrue(CPOSSettingData.loadFromDB(MercuryPOSApp.appDataDB));
	}

	private FrameTakeout takeout;

	@Before
	public void setUp() throws Exception {
		takeout = start();
	}

	@After
	public void tearDown() throws Exception {
		setting(30179, 0);
		setting(20449, 2);
		MercuryPOSApp.appReceiptPrinter.clear();
		System.clearProperty("stub.msr.track1");
		System.clearProperty("stub.msr.track2");
		reader(0, 1, "00:00:00:00:00:00");
	}

	@Test
	public void cashShowsChangeKicksDrawerAndDoneClosesWithReceipt() throws Exception {
		setting(30179, 1);
		setting(20449, 1);
		MercuryPOSApp.appReceiptPrinter.add("Receipt Printer");
		FramePayment payment = checkout(takeout, "Food", "Fries");
		int orderId = order().getId();
		assertEquals("3.79", remain(payment));
		int kicks = count("select count(*) from posPrintRequest where ReqStyle = 6");

		pay(payment, "Cash", null, "20.00");
		assertEquals("Change: 16.21", latestMessage());
		assertEquals(kicks + 1, count("select count(*) from posPrintRequest where ReqStyle = 6"));
		assertEquals("0.00", remain(payment));

		click(payment, "Done");
		assertTrue(payment.isFinishing());
		assertEquals(1, count("select count(*) from posPrintRequest r join posPrintRequestParams p on p.ReqId = r.ReqId "
				+ "where r.ReqStyle = 1 and p.Name = 'RefId' and p.Value = ?", String.valueOf(order().getPayment().getId())));
		assertEquals(1, count("select count(*) from posOrder where OrderId = ? and Status <> 0", orderId));
	}

	@Test
	public void creditCardSaleSendsWholeCentsAndVoidsThroughGateway() throws Exception {
		reader(1, 2, PosSession.SERVER);
		swipe(VISA_T1, VISA_T2);
		FramePayment payment = checkout(takeout, "Food", "Steak");
		assertEquals("20.51", remain(payment));
		DialogAnswers.next(d -> {
			((TextView) d.findViewById(R.id.edtPaymentInputAmount)).setText("19.99");
			((TextView) d.findViewById(R.id.edtPaymentInputPayAmount)).setText("19.99");
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		});
		tapTender(payment, "Visa");
		awaitPaid(1);
		CPaidData line = (CPaidData) paid().get(0);
		assertEquals(19.99, line.getPayTotal(), 0.001);
		assertEquals("VISA", line.getCCType());
		assertEquals("4111111111111111", line.getCCNum());
		assertEquals("0.52", remain(payment));
		assertEquals(1999, ((Number) value("select ReqAmount * 100 from logCreditCardTransaction where LogId = ?", line.getCCId())).intValue());

		// P6: the card line is voided through the gateway (CMD 19) and no longer counts
		DialogAnswers.press(AlertDialog.BUTTON_POSITIVE);
		paidMenu(payment, 0, "Void this transaction");
		assertTrue(await(() -> line.isVoided()));
		assertEquals(1, count("select count(*) from logCreditCardTransaction where Style = 19 and RefLogId = ? and Result = '0'", line.getCCId()));
		assertEquals(1, count("select count(*) from logCreditCardTransaction where LogId = ? and Voided = 1", line.getCCId()));
		assertEquals("20.51", remain(payment));
	}

	@Test
	public void cashLineVoidsLocally() throws Exception {
		FramePayment payment = checkout(takeout, "Food", "Fries");
		pay(payment, "Cash", null, null);
		assertEquals("0.00", remain(payment));
		DialogAnswers.press(AlertDialog.BUTTON_POSITIVE);
		paidMenu(payment, 0, "Void this transaction");
		assertTrue(((CPaidData) paid().get(0)).isVoided());
		assertEquals("3.79", remain(payment));
	}

	@Test
	public void preAuthCaptureWithTipThenAdjust() throws Exception {
		reader(1, 2, PosSession.SERVER);
		swipe(VISA_T1, VISA_T2);
		FramePayment payment = checkout(takeout, "Food", "Burger");
		pay(payment, "Visa", null, null);
		awaitPaid(1);
		CPaidData line = (CPaidData) paid().get(0);
		assertFalse(line.isCaptured());
		// P4: capture with a tip of 2.00
		DialogAnswers.next(d -> {
			d.findViewById(R.id.edtTips).requestFocus();
			((TextView) d.findViewById(R.id.edtTips)).setText("2.00");
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		});
		paidMenu(payment, 0, "Capture this transaction");
		assertTrue(await(() -> line.isCaptured()));
		assertEquals(2.0, line.getPayTips(), 0.001);
		assertEquals(1, count("select count(*) from logCreditCardTransaction where Style = 4 and RefLogId > 0 and Tip = 2.00 and OrderId = ?", order().getId()));
		// P5: adjust the tip of the captured card to 3.50
		DialogAnswers.next(d -> {
			d.findViewById(R.id.edtTips).requestFocus();
			((TextView) d.findViewById(R.id.edtTips)).setText("3.50");
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		});
		paidMenu(payment, 0, "Adjust this transaction");
		assertTrue(await(() -> line.getPayTips() == 3.5));
		assertEquals(1, count("select count(*) from logCreditCardTransaction where Style = 10 and Tip = 3.50 and OrderId = ?", order().getId()));
	}

	@Test
	public void giftCardPaysFromItsBalance() throws Exception {
		reader(1, 2, PosSession.SERVER);
		String card = "60355" + (System.nanoTime() % 100000000000L + 100000000000L);
		swipe("", card + "=3012");
		FramePayment payment = checkout(takeout, "Food", "Steak");
		// the card is issued with 25.00 in the gift card centre first
		issueGiftCard(payment, card, 25.00);

		pay(payment, "Gift Card", null, null);
		awaitPaid(1);
		assertEquals(20.51, ((CPaidData) paid().get(0)).getPayTotal(), 0.001);
		assertEquals(Integer.valueOf(449), giftBalance(card));
		assertEquals("0.00", remain(payment));
		// P6 on a gift card line: the gateway puts the amount back (CMD 80)
		DialogAnswers.press(AlertDialog.BUTTON_POSITIVE);
		paidMenu(payment, 0, "Void this transaction");
		assertTrue(await(() -> ((CPaidData) paid().get(0)).isVoided()));
		assertEquals(Integer.valueOf(2500), giftBalance(card));
	}

	/** The card's balance in cents, as the gift card host keeps it. */
	static Integer giftBalance(String card) throws Exception {
		return PosHost.start().giftBalance(card);
	}

	/** Issues a gift card (swiped with the reader set up) through the gift card centre's code, on an order of its own. */
	static void issueGiftCard(Activity activity, String card, double amount) throws Exception {
		COrderData holder = new COrderData();
		holder.assignId();
		holder.setLocation(3);
		new CGiftCardCtrl(activity).issue(holder, amount, amount, null);
		assertTrue(await(() -> {
			try {
				return Integer.valueOf((int) Math.round(amount * 100)).equals(giftBalance(card));
			} catch (Exception e) {
				return false;
			}
		}));
	}
}
