/*
 * Drives the MercuryPOS start activity under Robolectric against a POS server started on loopback.
 * It checks the start screen, server discovery, a typed server address, the minimum server version
 * and server events reaching the showing frame. Each test builds the activity through build(),
 * which records it so the @After hook can end its background listeners before the next test runs
 * in the same JVM. Tests that need the licence refusal go through startRefused(), which queues an
 * OK answer and waits until the Retry button shows. All waits poll the main looper through
 * StartScreen.await, with a 30 s or 10 s limit.
 */
package com.caldavik.pos.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import com.caldavik.pos.lib.CChangeNotifier;
import com.caldavik.pos.lib.FrameBase;
import com.caldavik.pos.lib.MercuryPOSApp;
import com.caldavik.pos.lib.PosSession;
import com.caldavik.pos.lib.SKRecordset;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import stub.PosHost;
import stub.posserver.PosServer;

@RunWith(RobolectricTestRunner.class)
public class MercuryPOSTest {
	/**
	 * Every activity built in a test; StartScreen.close clears each one's server listener, change
	 * notifier and licence checker listeners and stops them.
	 */
	private final List<MercuryPOS> started = new ArrayList<>();

	/**
	 * JUnit runs this after failed tests too, so the listeners end even when an assertion throws.
	 */
	@After
	public void closeStartScreens() throws ReflectiveOperationException {
		for (MercuryPOS pos : started)
			StartScreen.close(pos);
	}

	private MercuryPOS build() {
		// setup() takes the activity through create, start and resume, so its start sequence has
		// already begun when this returns.
		MercuryPOS pos = Robolectric.buildActivity(MercuryPOS.class).setup().get();
		started.add(pos);
		return pos;
	}

	private static String text(MercuryPOS pos, int id) {
		// The cast also accepts buttons, since Button extends TextView; any other view type throws
		// ClassCastException.
		return ((TextView) pos.findViewById(id)).getText().toString();
	}

	/** The start with the stand-ins running, up to the licence check's refusal, which a person confirms. */
	private MercuryPOS startRefused() throws Exception {
		AndroidHost.newProcess();
		// The Wi-Fi MAC must be set before build(), because the start reads it into
		// MercuryPOSApp.appWifiMAC, as the first test checks.
		AndroidHost.wifi(AndroidHost.MAC);
		// Clearing earlier answers and seen dialogs lets callers read DialogAnswers.seen.get(0) as
		// this start's first dialog.
		DialogAnswers.reset();
		// Queued before build(), since the dialog it answers is raised by the start sequence that
		// build() begins.
		DialogAnswers.press(AlertDialog.BUTTON_POSITIVE);
		MercuryPOS pos = build();
		// Retry showing marks the end of the refused start; 30000 ms bounds the server search, the
		// database test and the licence check together.
		assertTrue(StartScreen.await(() -> StartScreen.shows(pos, R.id.btnRetry), 30000));
		return pos;
	}

	private static boolean dialogShows(String title) throws InterruptedException {
		return StartScreen.await(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// Compares with contentEquals because the shadow's title is a CharSequence; a dialog
			// that has been dismissed does not count.
			return d != null && d.isShowing() && title.contentEquals(shadowOf(d).getTitle());
		}, 30000);
	}

	@Test
	public void startScreenShowsVersionAndConnectButton() throws Exception {
		// no server announces itself yet
		PosServer server = PosHost.start();
		// With the beacon stopped the client finds no server, so the login button keeps its
		// Connect to Server text.
		server.stopBeacon();
		try {
			AndroidHost.newProcess();
			AndroidHost.wifi(AndroidHost.MAC);
			MercuryPOS pos = build();
			assertTrue(text(pos, R.id.labCopyRight).startsWith("Professional Edition " + pos.getString(R.string.app_ver)));
			assertEquals("Connect to Server", text(pos, R.id.btnLogin));
			assertEquals(AndroidHost.MAC, MercuryPOSApp.appWifiMAC);
			// The local database lives in databases/ beside the files directory; its existence
			// shows that the start created it.
			assertTrue(new File(pos.getFilesDir().getParent(), "databases/mercurypos.db").exists());
			assertEquals(14, MercuryPOSApp.appFontSize);
		} finally {
			// Restarted in finally, so later tests that rely on discovery still find the server
			// when an assertion here fails.
			server.startBeacon();
		}
	}

	@Test
	public void startFindsServerTestsDatabaseAndRefusesLicence() throws Exception {
		PosHost.start();
		MercuryPOS pos = startRefused();
		// The label names the loopback address the server announced.
		assertEquals("Server: 127.0.0.1", text(pos, R.id.labServerInfo));
		assertTrue(StartScreen.shows(pos, R.id.btnRegister));
		assertFalse(StartScreen.shows(pos, R.id.btnLogin));
		// The first dialog seen is the licence refusal answered by the OK queued in startRefused.
		assertTrue(DialogAnswers.seen.get(0).contains("not active"));
		// the clock agrees with the server's beacon, so the date settings are not opened
		assertNull(shadowOf(pos).getNextStartedActivity());
	}

	@Test
	public void typedServerAddressConnects() throws Exception {
		PosHost.start();
		AndroidHost.newProcess();
		AndroidHost.wifi(AndroidHost.MAC);
		// an earlier run chose a direct address, so the start does not search
		MercuryPOSApp.initLocalDatabase(RuntimeEnvironment.getApplication(), 0);
		MercuryPOSApp.appIsDirect = true;
		MercuryPOSApp.appDirectAddr = "";
		MercuryPOSApp.saveDirectSetting();
		MercuryPOS pos = build();
		// Reset after build(), so the queued answers go to the address prompt that the click opens
		// and not to a start dialog.
		DialogAnswers.reset();
		DialogAnswers.type(com.caldavik.pos.lib.R.id.edtSimpleInputValue, "127.0.0.1");
		DialogAnswers.press(AlertDialog.BUTTON_POSITIVE);
		((Button) pos.findViewById(R.id.btnLogin)).performClick();
		assertTrue(StartScreen.await(() -> StartScreen.shows(pos, R.id.btnRetry), 30000));
		assertEquals("Server: 127.0.0.1", text(pos, R.id.labServerInfo));
		// ParamId 7 of the local SystemParams holds the typed address after the connection
		// succeeds.
		SKRecordset saved = MercuryPOSApp.appParamDB.openQuest("select StrValue from SystemParams where ParamId = 7");
		assertTrue(saved.next());
		assertEquals("127.0.0.1", saved.getString(0));
		saved.close();
	}

	@Test
	public void serverBelowMinimumVersionIsRefused() throws Exception {
		PosHost.start();
		// Server parameter 1006 set to 20150504, a value the client rejects as below its minimum
		// POSSystem version.
		PosSession.exec("update posSysParams set IntValue = 20150504 where ParamId = 1006");
		try {
			AndroidHost.newProcess();
			AndroidHost.wifi(AndroidHost.MAC);
			MercuryPOS pos = build();
			assertTrue(dialogShows("Error"));
			assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("minimum POSSystem version"));
			assertEquals("Server: N/A", text(pos, R.id.labServerInfo));
			assertEquals("Connect to Server", text(pos, R.id.btnLogin));
		} finally {
			// Restored in finally to the fixed value 20160524, not to whatever was read before, so
			// later tests can connect.
			PosSession.exec("update posSysParams set IntValue = 20160524 where ParamId = 1006");
		}
	}

	@Test
	public void ringChangeAndLostServerReachTheShowingFrame() throws Exception {
		PosServer server = PosHost.start();
		MercuryPOS pos = startRefused();
		// Builds a FrameBase so that a frame is showing to receive the ring and connection
		// dialogs.
		Robolectric.buildActivity(FrameBase.class).setup();

		server.ring("5550100123");
		assertTrue(dialogShows("Important"));
		// The stored caller id is padded, hence trim().
		assertEquals("5550100123", MercuryPOSApp.appCallerIds.valueAt(0).trim());
		server.hangup();
		// Hanging up empties appCallerIds; the poll allows 10 s.
		assertTrue(StartScreen.await(() -> MercuryPOSApp.appCallerIds.size() == 0, 10000));

		// the change notifier, started as the start sequence starts it once the data is cached
		Field notifier = MercuryPOS.class.getDeclaredField("mChangeNotifier");
		notifier.setAccessible(true);
		((CChangeNotifier) notifier.get(pos)).start();
		// Cleared after start() so that only a notification received by the running notifier sets
		// it.
		MercuryPOSApp.appChangeNotified = false;
		// sent again until the notifier, just started, has joined its group
		assertTrue(StartScreen.await(() -> {
			server.notifyChange(2);
			return MercuryPOSApp.appChangeNotified;
		}, 10000));
		// The style received is the 2 that was sent.
		assertEquals(2, MercuryPOSApp.appChangeNotifyStyle);

		// Without the beacon the client takes the server as lost; the beacon is restarted in
		// finally, as in the first test.
		server.stopBeacon();
		try {
			assertTrue(dialogShows("Connection Broken"));
			assertFalse(MercuryPOSApp.appServerConnected);
		} finally {
			server.startBeacon();
		}
	}
}
