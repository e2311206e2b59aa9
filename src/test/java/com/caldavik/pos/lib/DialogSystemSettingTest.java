/*
 * Drives the system setting dialog of the navigation screen under Robolectric, one test per
 * settings row. Each test checks a choice in three places: the device's local SQLite tables, the
 * posdb rows reached through PosSession, and the static MercuryPOSApp fields plus the captions of
 * the settings list. setUp snapshots every static a test may change and then calls open(), which
 * logs in as admin, builds FrameNavigate and opens the first System entry. tearDown writes the
 * snapshot back and logs out. The helpers click a list row or the positive button and then call
 * idle(), so dialogs the click posts are showing before the next step looks for them.
 */
package com.caldavik.pos.lib;

import static com.caldavik.pos.lib.FrameNavigateTest.idle;
import static com.caldavik.pos.lib.FrameNavigateTest.latest;
import static com.caldavik.pos.lib.FrameNavigateTest.message;
import static com.caldavik.pos.lib.FrameNavigateTest.systemMenu;
import static com.caldavik.pos.lib.FrameNavigateTest.tap;
import static com.caldavik.pos.lib.PosSession.exec;
import static com.caldavik.pos.lib.PosSession.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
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

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The system setting dialog, opened from the navigation screen's System menu. */
@RunWith(RobolectricTestRunner.class)
public class DialogSystemSettingTest {
	private FrameNavigate nav;
	/**
	 * The settings dialog's list, addressed by position: 0 printers, 1 cash drawer, 2 orientation,
	 * 3 to 6 sizes, 7 and 8 display styles, 9 log, 10 links, 11 mobile device, 12 call-in, and 13
	 * only when the EMV row is listed.
	 */
	private ListView settings;
	/**
	 * Snapshot of the statics, read back by index in tearDown, so the order here and there must
	 * match.
	 */
	private Object[] saved;
	private List<String> receipts, tickets;

	@Before
	public void setUp() throws Exception {
		// Primitive fields are boxed into the array and unboxed by the casts in tearDown. A new
		// setting must be appended here and restored at the same index there.
		saved = new Object[] { MercuryPOSApp.appScreenOrientation, MercuryPOSApp.appFontSize, MercuryPOSApp.appImageZoomRate,
				MercuryPOSApp.appMenuHeight, MercuryPOSApp.appFunButtonHeight, MercuryPOSApp.appCategroyShowStyle,
				MercuryPOSApp.appChoiceShowStyle, MercuryPOSApp.appLogOn, MercuryPOSApp.appLogLevel, MercuryPOSApp.appURLFacebook,
				MercuryPOSApp.appURLTwitter, MercuryPOSApp.appMobileDeviceStyle, MercuryPOSApp.appMobileDeviceNetwork,
				MercuryPOSApp.appMobileDeviceAddress, MercuryPOSApp.appCallinProcess };
		// Copies, not references: the dialogs change these lists in place, and a reference would
		// follow those changes.
		receipts = new ArrayList<>(MercuryPOSApp.appReceiptPrinter);
		tickets = new ArrayList<>(MercuryPOSApp.appTicketPrinter);
		// Opening comes after the snapshot, so the values saved are the ones from before this test
		// touched anything.
		open();
	}

	/** The settings live in statics that outlast a test: put them back. */
	@After
	public void tearDown() {
		MercuryPOSApp.appScreenOrientation = (Integer) saved[0];
		MercuryPOSApp.appFontSize = (Integer) saved[1];
		MercuryPOSApp.appImageZoomRate = (Integer) saved[2];
		MercuryPOSApp.appMenuHeight = (Integer) saved[3];
		MercuryPOSApp.appFunButtonHeight = (Integer) saved[4];
		MercuryPOSApp.appCategroyShowStyle = (Integer) saved[5];
		MercuryPOSApp.appChoiceShowStyle = (Integer) saved[6];
		MercuryPOSApp.appLogOn = (Boolean) saved[7];
		MercuryPOSApp.appLogLevel = (Integer) saved[8];
		MercuryPOSApp.appURLFacebook = (String) saved[9];
		MercuryPOSApp.appURLTwitter = (String) saved[10];
		MercuryPOSApp.appMobileDeviceStyle = (Integer) saved[11];
		MercuryPOSApp.appMobileDeviceNetwork = (Integer) saved[12];
		MercuryPOSApp.appMobileDeviceAddress = (String) saved[13];
		MercuryPOSApp.appCallinProcess = (Boolean) saved[14];
		// The lists are refilled in place rather than replaced, so any code still holding
		// MercuryPOSApp's list objects sees the restored contents.
		MercuryPOSApp.appReceiptPrinter.clear();
		MercuryPOSApp.appReceiptPrinter.addAll(receipts);
		MercuryPOSApp.appTicketPrinter.clear();
		MercuryPOSApp.appTicketPrinter.addAll(tickets);
		// The card ticket printer list has no snapshot and is left empty.
		MercuryPOSApp.appCCTicketPrinter.clear();
		// Logging out leaves the next test's login to start from a fresh session.
		MercuryPOSApp.logout();
	}

	/** Login, the navigation screen, System, System Setting. */
	private void open() throws Exception {
		PosSession.connect();
		// Points the static application reference at Robolectric's application instance, so code
		// that reads MercuryPOSApp.appApplicationContext gets the running one.
		MercuryPOSApp.appApplicationContext = (MercuryPOSApp) RuntimeEnvironment.getApplication();
		PosSession.login(RuntimeEnvironment.getApplication(), PosSession.ADMIN);
		nav = Robolectric.buildActivity(FrameNavigate.class).setup().get();
		idle();
		// Opens System Setting, the System menu's first entry. latest() then returns that dialog,
		// whose list is kept in settings.
		systemMenu(nav, 0);
		settings = latest().findViewById(R.id.lstLayoutList);
	}

	/** Clicks a row of the settings list and returns the dialog it opens. */
	private AlertDialog row(int row) {
		click(settings, row);
		return latest();
	}

	private static void click(ListView list, int row) {
		// There is no row view, so null is passed. The id passed is the position, so a listener
		// that reads either one gets the same row.
		list.performItemClick(null, row, row);
		idle();
	}

	private static ListView list(AlertDialog dialog, int id) {
		return dialog.findViewById(id);
	}

	/** Picks a row of a choice list in a dialog, then Ok. */
	private static void choose(AlertDialog dialog, int row) {
		click(list(dialog, R.id.lstLayoutList), row);
		ok(dialog);
	}

	private static void ok(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private String desc(int row) {
		// Each adapter item is a map, and "Desc" holds the summary shown under the row. Tests read
		// it to check that a saved choice updates the caption.
		return (String) ((Map<?, ?>) settings.getAdapter().getItem(row)).get("Desc");
	}

	/** A value of the device's own SystemParams table (res/raw/mercurypos). */
	private static String param(int id, String column) {
		// The SQL is built by concatenation: id is an int and column is a constant in every
		// caller.
		return local("select " + column + " from SystemParams where ParamId = " + id);
	}

	private static String local(String sql) {
		// Reads the device database file mercurypos.db, not posdb. It opens read-only and closes
		// after each query, so every call sees what the dialog last wrote.
		String file = RuntimeEnvironment.getApplication().getDatabasePath("mercurypos.db").getPath();
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file, null, SQLiteDatabase.OPEN_READONLY);
				Cursor c = db.rawQuery(sql, null)) {
			// Returns the first column of the first row as text, so counts come back as strings
			// such as "2", and a query with no row gives null.
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	// ------------------------------------------------------------------ printers and the cash drawer

	@Test
	public void printersAreAssignedOnThisDevice() {
		AlertDialog printers = row(0);
		// The printers dialog nests: its row opens a list of printer names, and that list's Ok
		// returns to it.
		click(list(printers, R.id.lstLayoutList), 0); // Order Receipt Printer
		ListView names = list(latest(), R.id.lstLayoutList);
		assertEquals("Mobile Printer", names.getAdapter().getItem(0));
		click(names, 2); // Receipt Printer (Kitchen Printer is row 1)
		ok(latest());
		click(list(printers, R.id.lstLayoutList), 1); // Order Ticket Printer
		click(list(latest(), R.id.lstLayoutList), 1);
		ok(latest());
		ok(printers);

		// Style 0 holds the receipt assignment and Style 1 the ticket one. The count of 2 shows
		// that assigning replaces a row rather than adding one.
		assertEquals("Receipt Printer", local("select Printer from Printers where Style = 0"));
		assertEquals("Kitchen Printer", local("select Printer from Printers where Style = 1"));
		assertEquals("2", local("select count(*) from Printers"));
		// Besides the Printers table, the in-memory receipt list now holds just the chosen
		// printer.
		assertEquals(List.of("Receipt Printer"), MercuryPOSApp.appReceiptPrinter);
	}

	@Test
	public void cashDrawerIsTestedAndSaved() throws Exception {
		try {
			AlertDialog drawer = row(1);
			ListView printers = list(drawer, R.id.lstPrinters);
			// The dialog opens with the printer taken from the stored PrintCode already checked.
			assertEquals(1, printers.getCheckedItemPosition()); // the drawer's Receipt Printer
			click(printers, 0); // Kitchen Printer
			((EditText) drawer.findViewById(R.id.edtCommandCode)).setText("27,112,0,25,250");
			// Newest request id before the test. coalesce gives 0 on an empty table, so kick > req
			// works for the first request too.
			int req = ((Number) value("select coalesce(max(ReqId), 0) from posPrintRequest")).intValue();
			// The command button queues a print request straight away, before Ok; the newest
			// ReqStyle 6 row must be newer than the baseline.
			drawer.findViewById(R.id.btnCommand).performClick();
			idle();
			assertEquals("Command has been sent.", message());
			int kick = ((Number) value("select max(ReqId) from posPrintRequest where ReqStyle = 6")).intValue();
			assertTrue(kick > req);
			assertEquals("Kitchen Printer", value("select ToPrinter from posPrintRequest where ReqId = ?", kick));
			assertEquals("27,112,0,25,250", value("select Value from posPrintRequestParams where ReqId = ? and Name = 'Code'", kick));

			ok(drawer);
			// Ok saves printer, command and a third field joined by semicolons, updates
			// appDrawerPhysical, and leaves the row caption as the drawer's name.
			assertEquals("Kitchen Printer;27,112,0,25,250;1", value("select PrintCode from posCashDrawer where DrawerId = 1"));
			assertEquals("Kitchen Printer", MercuryPOSApp.appDrawerPhysical.getPrinter());
			assertEquals("Front Drawer", desc(1));
		} finally {
			// Puts back the seeded value that cashDrawerWithoutACommandSendsAndSavesNothing
			// expects, whether or not the assertions passed.
			exec("update posCashDrawer set PrintCode = 'Receipt Printer;27,112,0,64,240;1' where DrawerId = 1");
		}
	}

	@Test
	public void cashDrawerWithoutACommandSendsAndSavesNothing() throws Exception {
		AlertDialog drawer = row(1);
		((EditText) drawer.findViewById(R.id.edtCommandCode)).setText("");
		int req = ((Number) value("select coalesce(max(ReqId), 0) from posPrintRequest")).intValue();
		drawer.findViewById(R.id.btnCommand).performClick();
		ok(drawer);
		assertEquals(req, ((Number) value("select coalesce(max(ReqId), 0) from posPrintRequest")).intValue());
		assertEquals("Receipt Printer;27,112,0,64,240;1", value("select PrintCode from posCashDrawer where DrawerId = 1"));
	}

	// ------------------------------------------------------------------ screen, sizes and display styles

	@Test
	public void orientationIsSavedAndAppliedToTheScreen() {
		choose(row(2), 0); // LANDSCAPE
		// Param 17 stores the ActivityInfo constant itself, and the same value is requested on the
		// open FrameNavigate at once.
		assertEquals(String.valueOf(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE), param(17, "IntValue"));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, nav.getRequestedOrientation());
		assertEquals("LANDSCAPE", desc(2));
	}

	@Test
	public void fontStretchAndButtonHeightsAreSaved() {
		// Row 3, choice 3 stores 16 in param 8. getTextSize reports pixels, so the second
		// assertion expects a scale of 1 between the stored size and pixels.
		choose(row(3), 3);
		assertEquals("16", param(8, "IntValue"));
		assertEquals(16f, ((TextView) nav.findViewById(R.id.labCopyRight)).getTextSize(), 0.01);
		choose(row(4), 3);
		assertEquals("16", param(16, "IntValue"));
		// The caption shows the stored value over ten: 16 gives "x1.6".
		assertEquals("x1.6", desc(4));
		choose(row(5), 5);
		assertEquals("75", param(14, "IntValue"));
		choose(row(6), 2);
		assertEquals("60", param(15, "IntValue"));
		assertEquals("60 pixels", desc(6));
	}

	@Test
	public void menuAndChoiceDisplayStylesAreSaved() {
		AlertDialog menu = row(7);
		// The menu style dialog has two lists. One value from each is combined into the single
		// integer in param 2, and the caption names both.
		click(list(menu, R.id.lstSettleListFilterType), 2); // QSR Frame
		click(list(menu, R.id.lstSettleListFilterStatus), 1); // Small Button
		ok(menu);
		assertEquals("513", param(2, "IntValue"));
		assertEquals("<QSR Frame> + Small Button", desc(7));

		choose(row(8), 1); // Hide Order
		assertEquals("256", param(3, "IntValue"));
		assertEquals("<Hide Order>", desc(8));
	}

	// ------------------------------------------------------------------ the log service

	@Test
	public void logServiceIsSwitchedExportedAndCleared() throws Exception {
		AlertDialog log = row(9);
		// This dialog's first list mixes actions and a switch: row 2 turns logging on, and it and
		// the level are saved only on Ok.
		click(list(log, R.id.lstSettleListFilterType), 2); // Log ON
		click(list(log, R.id.lstSettleListFilterStatus), 1); // Infomation
		ok(log);
		assertEquals("1", param(4, "IntValue"));
		assertEquals(String.valueOf(CLogMgmt.LEVEL_INFO), param(5, "IntValue"));
		assertEquals("Log ON, Level is INFO", desc(9));

		// Writes a known line so the export below has text to look for.
		CLogMgmt.writeInfo(255, "Kitchen", "order 42 printed");
		log = row(9);
		// the dialog opens on the level saved
		assertEquals(1, list(log, R.id.lstSettleListFilterStatus).getCheckedItemPosition());
		// Rows 0 and 1 of the first list act at once, on click: Export writes every log to the
		// file and reports it, and Clear empties the local Logs table.
		click(list(log, R.id.lstSettleListFilterType), 1); // Export
		File file = new File(MercuryPOSApp.appExtFileDir + "/log/MercuryPOS.log");
		assertTrue(message().startsWith("All logs saved to file"));
		assertTrue(new String(Files.readAllBytes(file.toPath())).contains("order 42 printed"));
		click(list(log, R.id.lstSettleListFilterType), 0); // Clear
		assertEquals("Clear the log data successful.", message());
		assertEquals("0", local("select count(*) from Logs"));
	}

	// ------------------------------------------------------------------ links

	@Test
	public void linkAddressIsSavedAndOpened() {
		AlertDialog links = row(10);
		// The answer is queued before the click, because link row 0 opens the address prompt
		// straight away. The address is saved on that prompt's answer, with no Ok on the links
		// dialog.
		DialogAnswers.type(R.id.edtSimpleInputValue, "https://example.com/kitchen");
		click(list(links, R.id.lstLayoutList), 0);
		assertEquals("https://example.com/kitchen", param(9, "StrValue"));
		// Tapping the first cell of the navigation screen's link grid starts an activity whose
		// data is the saved address.
		tap((GridView) nav.findViewById(R.id.grdLink), 0);
		Intent intent = shadowOf(nav).getNextStartedActivity();
		assertEquals("https://example.com/kitchen", intent.getDataString());
	}

	@Test
	public void cancelledLinkInputKeepsTheAddress() {
		String twitter = MercuryPOSApp.appURLTwitter, saved = param(10, "StrValue");
		AlertDialog links = row(10);
		// A queued Cancel for the prompt opened by link row 1. Neither the static nor param 10 may
		// change.
		DialogAnswers.press(AlertDialog.BUTTON_NEGATIVE);
		click(list(links, R.id.lstLayoutList), 1);
		assertEquals(twitter, MercuryPOSApp.appURLTwitter);
		assertEquals(saved, param(10, "StrValue"));
	}

	// ------------------------------------------------------------------ mobile printer / card reader

	@Test
	public void mobileDeviceOnWiFi() {
		AlertDialog devices = row(11);
		// Choosing a device opens a network dialog; the address is typed into the prompt that
		// dialog shows.
		click(list(devices, R.id.lstLayoutList), 1); // Citizen CMP20
		AlertDialog network = latest();
		DialogAnswers.type(R.id.edtSimpleInputValue, "127.0.0.1");
		click(list(network, R.id.lstLayoutList), 1); // WiFi
		ok(network);
		ok(devices);
		// Params 11, 12 and 13 hold the device row, the network row plus one, and the address:
		// here 1, 2 and 127.0.0.1.
		assertEquals("1", param(11, "IntValue"));
		assertEquals("2", param(12, "IntValue"));
		assertEquals("127.0.0.1", param(13, "StrValue"));
	}

	@Test
	public void mobileDeviceFoundByBluetoothScan() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// The shadow adapter must report enabled, or the scan would not start; getRemoteDevice
		// gives a device with a fixed MAC.
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
		AlertDialog devices = row(11);
		click(list(devices, R.id.lstLayoutList), 2); // Bixolon SPP-R200
		AlertDialog network = latest();
		// Posted before the click, because the click's idle() runs the main looper, and the scan
		// starts and is answered within it.
		hostFinds(adapter, printer);
		click(list(network, R.id.lstLayoutList), 0); // Bluetooth: the scan runs
		AlertDialog found = latest();
		// Only the one reported device is offered, and choosing it stores its MAC as the address,
		// with network 1.
		assertEquals(1, list(found, R.id.lstLayoutList).getAdapter().getCount());
		click(list(found, R.id.lstLayoutList), 0);
		ok(found);
		ok(network);
		ok(devices);
		assertEquals("2", param(11, "IntValue"));
		assertEquals("1", param(12, "IntValue"));
		assertEquals("00:11:22:AA:BB:CC", param(13, "StrValue"));
	}

	/** The Android host's part of a scan: once discovery runs, it reports the device and finishes. */
	private static void hostFinds(BluetoothAdapter adapter, BluetoothDevice device) {
		Context context = RuntimeEnvironment.getApplication();
		Handler main = new Handler(Looper.getMainLooper());
		long deadline = System.currentTimeMillis() + 30000;
		main.post(new Runnable() {
			public void run() {
				if (!adapter.isDiscovering()) {
					if (System.currentTimeMillis() < deadline)
						main.post(this);
					return;
				}
				context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
				// Cancelled before the finished broadcast, so isDiscovering is already false when
				// that broadcast is handled.
				adapter.cancelDiscovery();
				context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
			}
		});
	}

	@Test
	public void audioJackReaderIsSavedAtOnce() {
		AlertDialog devices = row(11);
		// Row 5 saves on the click itself and closes the dialog with no network prompt: network 3
		// and an empty address.
		click(list(devices, R.id.lstLayoutList), 5);
		assertFalse(devices.isShowing());
		assertEquals("5", param(11, "IntValue"));
		assertEquals("3", param(12, "IntValue"));
		assertEquals("", param(13, "StrValue"));
	}

	// ------------------------------------------------------------------ call-in and the EMV terminal

	@Test
	public void callInProgramIsSwitchedOff() {
		// The seeded state has the call-in program on. Choice 0 writes 0 to param 19 and clears
		// the static together.
		assertEquals("Enabled", desc(12));
		choose(row(12), 0);
		assertEquals("0", param(19, "IntValue"));
		assertFalse(MercuryPOSApp.appCallinProcess);
		assertEquals("Disabled", desc(12));
	}

	@Test
	public void emvTerminalIsListedOnlyForTheEmvProvider() throws Exception {
		// Thirteen rows by default. The two posSysParams changes below make a fresh open() list a
		// fourteenth row that asks for a terminal id.
		assertEquals(13, settings.getAdapter().getCount());
		exec("update posSysParams set IntValue = 255 where ParamId = 39900");
		exec("update posSysParams set IntValue = 1 where ParamId = 39905");
		try {
			open();
			assertEquals(14, settings.getAdapter().getCount());
			DialogAnswers.type(R.id.edtSimpleInputValue, "EMV-0042");
			// The typed id goes to posClientInfo for this station's ClientId when the prompt is
			// answered.
			click(settings, 13);
			assertEquals("EMV-0042", value("select EMVTerminal from posClientInfo where ClientId = ?", MercuryPOSApp.appClientId));
		} finally {
			// Restores both params and blanks EMVTerminal for every client, not just this one.
			exec("update posSysParams set IntValue = 1 where ParamId = 39900");
			exec("update posSysParams set IntValue = 0 where ParamId = 39905");
			exec("update posClientInfo set EMVTerminal = ''");
		}
	}
}
