/*
 * Swipes a Visa test card through each kind of card reader the client drives, set up as the mobile
 * device, and prints receipts on two mobile printers, all from a started takeout frame. Each swipe
 * test sets a reader style, network and address, feeds the card's tracks and checks that the swipe
 * dialog returns both tracks framed as TRACKS builds them. The IDTech helper is also driven
 * directly to check reconnecting after close. tearDown clears the system properties the readers
 * and printer read, resets the reader and setting 20449, and empties the receipt printer list, so
 * each test starts from the same device setup.
 */
package com.caldavik.pos.lib;

import static com.caldavik.pos.lib.FramePaymentTest.VISA_T1;
import static com.caldavik.pos.lib.FramePaymentTest.VISA_T2;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.caldavik.pos.client.DialogAnswers;
import com.evlalio.bluetooth.IDTechOpenHelper;
import com.evlalio.bluetooth.OnReceiveListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Swiping through each card reader the client drives, and receipts on the mobile printers. */
@RunWith(RobolectricTestRunner.class)
public class CardReaderTest {
	/**
	 * Address used for devices on network 1; devices on network 2 take the server address instead.
	 */
	private static final String MAC = "00:11:22:33:AA:BB";
	/**
	 * Track 1 framed by % and ?, track 2 by ; and ?, concatenated as getTrackAll is expected to
	 * return them.
	 */
	private static final String TRACKS = "%" + VISA_T1 + "?;" + VISA_T2 + "?";
	private FrameTakeout takeout;

	@Before
	public void setUp() throws Exception {
		takeout = FramePaymentTest.start();
	}

	@After
	public void tearDown() throws Exception {
		System.clearProperty("stub.msr.track1");
		System.clearProperty("stub.msr.track2");
		System.clearProperty("stub.printer.dir");
		// Puts the reader back to style 0 on network 1.
		FramePaymentTest.reader(0, 1, "00:00:00:00:00:00");
		FramePaymentTest.setting(20449, 2);
		MercuryPOSApp.appReceiptPrinter.clear();
		MercuryPOSApp.appIsTrialVer = false;
	}

	/** The swipe prompt every card job opens, with this reader set up as the mobile device. */
	private String swipe(int style, int network, String address) {
		FramePaymentTest.reader(style, network, address);
		FramePaymentTest.swipe(VISA_T1, VISA_T2);
		DialogSwipCard dialog = new DialogSwipCard(takeout);
		// The latest message is the assertion text, so a failed swipe reports what the client
		// showed.
		assertTrue(FramePaymentTest.latestMessage(), dialog.swipCard());
		return dialog.getTrackAll();
	}

	@Test
	public void citizenReaderOverBluetoothAndWiFi() {
		// Style 1 over Bluetooth (network 1, MAC) and over WiFi (network 2, server address) yields
		// the same tracks.
		assertEquals(TRACKS, swipe(1, 1, MAC));
		assertEquals(TRACKS, swipe(1, 2, PosSession.SERVER));
	}

	@Test
	public void idTechBluetoothReaderSwipesOrCancels() {
		assertEquals(TRACKS, swipe(4, 1, MAC));
		// no card goes through: Cancel ends the read with nothing swiped
		FramePaymentTest.swipe("", "");
		// The queued negative press is the Cancel on the swipe prompt, after which swipCard
		// returns false.
		DialogAnswers.press(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(new DialogSwipCard(takeout).swipCard());
	}

	@Test
	public void idTechReaderClearsAPrefixAndConnectsAgainAfterClose() throws Exception {
		// Drives IDTechOpenHelper directly through two connect and close rounds.
		IDTechOpenHelper reader = new IDTechOpenHelper();
		// A one-element array lets the listener count connections from inside the anonymous class.
		int[] connected = { 0 };
		List<Integer> acked = new CopyOnWriteArrayList<>();
		reader.setOnReceiveListener(new OnReceiveListener() {
			public void onConnected() { connected[0]++; }
			public void onConnectErrorInfo(String errorInfo, int errorCase) {}
			// Receipts of type 6 count as acknowledgements; each records the command type current
			// when it arrives.
			public void onReceive(byte[] data, int type) { if (type == 6) acked.add(reader.getCurrentType()); }
			public void onStop(String information) {}
		});
		for (int i = 1; i <= 2; i++) {
			// n is a final copy of i for the lambdas, since i changes.
			int n = i;
			reader.connect(MAC, 0);
			assertTrue(FramePaymentTest.await(() -> connected[0] == n));
			// no prefix for track 1: an empty one is set, and the reader takes it
			reader.trackPrefix(52, null);
			assertTrue(FramePaymentTest.await(() -> acked.size() == n));
			reader.close();
		}
		// Both acknowledgements arrived while type 1 was current, one per round.
		assertEquals(Arrays.asList(1, 1), acked);
	}

	@Test
	public void uniMagAudioJackReaderSwipesOrCancels() throws Exception {
		// Style 5 needs no address.
		assertEquals(TRACKS, swipe(5, 1, ""));
		// during a payment no card goes through: Cancel ends the swipe, and the screen takes the next tap
		FramePaymentTest.swipe("", "");
		FramePayment payment = FramePaymentTest.checkout(takeout, "Food", "Fries");
		// Two answers queued in order: OK for the first dialog the Visa tap raises, Cancel for the
		// next.
		DialogAnswers.press(AlertDialog.BUTTON_POSITIVE);
		DialogAnswers.press(AlertDialog.BUTTON_NEGATIVE);
		FramePaymentTest.tapTender(payment, "Visa");
		// No card payment was recorded, so Cash still pays the whole amount and leaves 0.00.
		assertTrue(FramePaymentTest.paid().isEmpty());
		FramePaymentTest.pay(payment, "Cash", null, null);
		assertEquals("0.00", FramePaymentTest.remain(payment));
	}

	@Test
	public void bixolonReaderSaleReachesTheGateway() throws Exception {
		assertEquals(TRACKS, swipe(2, 1, MAC));
		FramePayment payment = FramePaymentTest.checkout(takeout, "Food", "Fries");
		FramePaymentTest.pay(payment, "Visa", null, null);
		FramePaymentTest.awaitPaid(1);
		// The payment record carries the card number read from the tracks.
		assertEquals("4111111111111111", ((CPaidData) FramePaymentTest.paid().get(0)).getCCNum());
	}

	@Test
	public void receiptOnMobilePrinters() throws Exception {
		File dir = Files.createTempDirectory("pay-printer").toFile();
		System.setProperty("stub.printer.dir", dir.getPath());
		// Setting 20449 goes to 1 here and back to 2 in tearDown.
		FramePaymentTest.setting(20449, 1);
		MercuryPOSApp.appReceiptPrinter.add(CPrintMgmt.MOBILE_PRINTER);
		// style 2 Bixolon SPP-R200 over Bluetooth, style 1 Citizen CMP20 over WiFi
		int[][] printers = { { 2, 1 }, { 1, 2 } };
		String[] files = { "printer-bixolon.txt", "printer-citizen.txt" };
		for (int i = 0; i < printers.length; i++) {
			// the reporter releases a printer a while after its printout
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
			// Network 1 printers take the MAC, network 2 printers the server address.
			FramePaymentTest.reader(printers[i][0], printers[i][1], printers[i][1] == 1 ? MAC : PosSession.SERVER);
			// the second printout follows a failed licence re-check, which left a trial version
			MercuryPOSApp.appIsTrialVer = i == 1;
			FramePayment payment = FramePaymentTest.checkout(takeout, "Food", "Fries");
			FramePaymentTest.pay(payment, "Cash", null, null);
			FramePaymentTest.click(payment, "Done");
			File printed = new File(dir, files[i]);
			// Polls until the printer writes its file; the latest message explains a timeout.
			assertTrue(FramePaymentTest.latestMessage(), FramePaymentTest.await(printed::exists));
			String text = new String(Files.readAllBytes(printed.toPath()), StandardCharsets.UTF_8);
			assertTrue(text, text.contains("Fries") && text.contains("3.79"));
			// Only the trial-version printout (i == 1) carries both demo lines; the first must not
			// contain both.
			assertEquals(text, i == 1, text.contains("Demo Only") && text.contains("Not For Final Sale"));
		}
	}
}
