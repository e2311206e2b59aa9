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
import java.sql.PreparedStatement;
import java.sql.ResultSet;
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
}
