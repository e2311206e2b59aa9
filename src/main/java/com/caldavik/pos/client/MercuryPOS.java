/*
 * Runs the POS client's start screen and drives its startup. It checks for a Wi-Fi or Ethernet
 * network and a readable MAC address, then prepares the local database. It finds the server either
 * from the broadcasts that CServerListener reports or from an address the user types. It then
 * tests the server database and its version, checks the licence, registers this client and caches
 * data on a worker thread. The background listeners never touch views: they post messages to
 * MessageHandler, which runs on the UI thread, and the handler picks an action from `what` and
 * `arg1`. State shared between steps lives in the static fields of MercuryPOSApp.
 */
package com.caldavik.pos.client;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.caldavik.pos.lib.CCTransfer;
import com.caldavik.pos.lib.CCallAcceptNotifier;
import com.caldavik.pos.lib.CChangeNotifier;
import com.caldavik.pos.lib.CLicenseChecker;
import com.caldavik.pos.lib.CLogMgmt;
import com.caldavik.pos.lib.CRightMgmt;
import com.caldavik.pos.lib.CServerListener;
import com.caldavik.pos.lib.DialogLicense;
import com.caldavik.pos.lib.DialogLicenseKey;
import com.caldavik.pos.lib.DialogMessage;
import com.caldavik.pos.lib.DialogMessageModal;
import com.caldavik.pos.lib.DialogSimpleInput;
import com.caldavik.pos.lib.DialogTestDB;
import com.caldavik.pos.lib.FrameBase;
import com.caldavik.pos.lib.FrameNavigate;
import com.caldavik.pos.lib.MercuryPOSApp;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Date;

/**
 * Start screen; other frames are reached only through toNavigateFrame, and they get server,
 * licence, change and ring events through MessageHandler.
 */
public class MercuryPOS extends FrameBase {
	private static final String TEXT_LOGIN = "Login";
	private static final String TEXT_CONNECT = "Connect to Server";
	/**
	 * These codes travel in arg1 of MESSAGE_SEARCH_SERVER messages and are handled by
	 * doCaseSearchServerMessage.
	 */
	private static final int SERVER_FIND = 0;
	private static final int SERVER_NOT_FIND = 1;
	private static final int SERVER_BROKEN = 2;
	private static final int SERVER_ERROR = 3;
	private static final int SERVER_CANNOT_CONNECT = 4;
	private static final int SERVER_INVALID_VERSION = 5;
	private TextView labCopyright;
	private TextView labServerInfo;
	private TextView labClientInfo;
	private TextView labDemoTitle;
	private Button btnLogin;
	private Button btnExit;
	private Button btnRegister;
	private Button btnRetryLicense;
	private MessageHandler mHandler;
	private CChangeNotifier mChangeNotifier;
	private CServerListener mServerListener;
	private CLicenseChecker mLicenseChecker;
	private ProgressDialog mSearchDialog;
	/**
	 * Server clock value from the last discovery event; doSetLocalTime compares it with the device
	 * clock.
	 */
	private long mServerTime;
	/**
	 * When a server is connected this asks for a numeric password and opens the navigation frame
	 * on a good login; otherwise the same button acts as "Connect" and opens the direct-address
	 * dialog.
	 */
	private View.OnClickListener DoOnLogin = new View.OnClickListener() {
		public void onClick(View v) {
			MercuryPOSApp.loadMobileDevices();
			if (MercuryPOSApp.appServerConnected) {
				DialogSimpleInput dialog = new DialogSimpleInput(MercuryPOS.this, R.drawable.dinein_small, "Login", "Please input password:",
						"", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, 0, R.drawable.waiter);
				if (dialog.show()) {
					if (MercuryPOSApp.login(MercuryPOS.this, dialog.getValue()))
						toNavigateFrame();
				}
			} else
				DoOnDirect.onClick(v);
		}
	};
	/**
	 * Saves a typed server address, switches to direct mode and posts SERVER_FIND itself instead
	 * of waiting for discovery, so initialisation runs through the same handler path.
	 */
	private View.OnClickListener DoOnDirect = new View.OnClickListener() {
		public void onClick(View v) {
			MercuryPOSApp.loadDirectSetting();
			DialogSimpleInput dialog = new DialogSimpleInput(MercuryPOS.this, R.drawable.dinein_small, "Server Address:",
					"Please input server address:", MercuryPOSApp.appDirectAddr, 1, 0, R.drawable.waiter);
			if (dialog.show()) {
				MercuryPOSApp.appDirectAddr = dialog.getValue();
				MercuryPOSApp.appIsDirect = true;
				MercuryPOSApp.saveDirectSetting();
				MercuryPOSApp.appServerAddr = MercuryPOSApp.appDirectAddr;
				MercuryPOSApp.appServerConnected = true;
				// The listener may already be running from onCreate, so it is started only once.
				if (!mServerListener.isStarted())
					mServerListener.start();
				Message msg = mHandler.obtainMessage(MercuryPOSApp.MESSAGE_SEARCH_SERVER);
				msg.arg1 = SERVER_FIND;
				mHandler.sendMessage(msg);
			}
		}
	};
	/**
	 * A successful registration shows Login and continues startup exactly as a passing licence
	 * check does in doInitialization.
	 */
	private View.OnClickListener DoOnRegister = new View.OnClickListener() {
		public void onClick(View v) {
			DialogLicenseKey dialog = new DialogLicenseKey(MercuryPOS.this, "Register");
			if (dialog.show()) {
				String key = dialog.getValue();
				DialogLicense lic = new DialogLicense(MercuryPOS.this);
				if (lic.register(key)) {
					btnLogin.setVisibility(View.VISIBLE);
					btnRegister.setVisibility(View.GONE);
					btnRetryLicense.setVisibility(View.GONE);
					doStartSystem();
				}
			}
		}
	};
	/**
	 * Retry reruns the whole initialisation, including the database test and the clock check, not
	 * only the licence check.
	 */
	private View.OnClickListener DoOnRetryLicense = new View.OnClickListener() {
		public void onClick(View v) {
			doInitialization();
		}
	};
	private View.OnClickListener DoOnExit = new View.OnClickListener() {
		public void onClick(View v) {
			// While connected, closing needs right 11; if it is refused the click returns and the
			// activity stays open.
			if (new DialogMessageModal().askYesNo(MercuryPOS.this, "Are you sure to close the Example Register?")) {
				if (MercuryPOSApp.appServerConnected) {
					if (CRightMgmt.checkRight(MercuryPOS.this, 11))
						MercuryPOSApp.appServerConnected = false;
					else
						return;
				}
				// finish leads to onDestroy, which ends the process.
				finish();
			}
		}
	};
	/**
	 * Forwards the change style through mHandler so the showing frame is notified on the UI
	 * thread.
	 */
	private CChangeNotifier.OnNotifyListener DoOnChangeNotify = new CChangeNotifier.OnNotifyListener() {
		public void OnChanged(int style) {
			Message msg = mHandler.obtainMessage(MercuryPOSApp.MESSAGE_CHANGE_NOTIFY);
			msg.arg1 = style;
			mHandler.sendMessage(msg);
		}
	};
	private CLicenseChecker.OnLicenseCheckListener DoOnLicenseChecked = new CLicenseChecker.OnLicenseCheckListener() {
		public void OnChecked(boolean result) {
			// A failed check marks the app as trial; arg1 is 0 on pass and 1 on fail, and the
			// handler branch for this code calls OnLicenseFail on the showing frame.
			MercuryPOSApp.appIsTrialVer = !result;
			Message msg = mHandler.obtainMessage(65540);
			msg.arg1 = result ? 0 : 1;
			mHandler.sendMessage(msg);
		}
	};
	/**
	 * Discovery events are acted on only when not in direct mode, except OnError, which always
	 * resets the server.
	 */
	private CServerListener.OnServerListener DoOnServerEvent = new CServerListener.OnServerListener() {
		public boolean OnChanged(String serverAddr, String ServerName, long serverTime) {
			boolean result = false;
			if (!MercuryPOSApp.appIsDirect) {
				// With a new address, a connected client treats it as a broken server: it stops
				// the threads, resets the address to "N/A", posts SERVER_BROKEN and returns true.
				// A client that is not connected adopts the address, closes the search dialog and
				// posts SERVER_FIND.
				if (MercuryPOSApp.appServerAddr != serverAddr) {
					boolean connected = MercuryPOSApp.appServerConnected;
					if (connected) {
						stopBackgroundThread();
						MercuryPOSApp.appServerAddr = "N/A";
					} else {
						MercuryPOSApp.appServerAddr = serverAddr;
						if (mSearchDialog != null)
							mSearchDialog.dismiss();
					}
					Message msg = mHandler.obtainMessage(MercuryPOSApp.MESSAGE_SEARCH_SERVER);
					msg.arg1 = connected ? SERVER_BROKEN : SERVER_FIND;
					// This is set before sending, so the handler's SERVER_FIND path, which reaches
					// doSetLocalTime, reads the new server time.
					mServerTime = serverTime;
					mHandler.sendMessage(msg);
					result = connected;
				}
			}
			return result;
		}
		public void OnRingStrart(int CallID, String callerInfo) {
			// Ring events are forwarded only while call-in processing is enabled.
			if (MercuryPOSApp.appCallinProcess) {
				Message msg = mHandler.obtainMessage(MercuryPOSApp.MESSAGE_RING_START);
				msg.arg1 = CallID;
				msg.obj = callerInfo;
				mHandler.sendMessage(msg);
			}
		}
		public void OnRingStop(int CallID) {
			if (MercuryPOSApp.appCallinProcess) {
				Message msg = mHandler.obtainMessage(MercuryPOSApp.MESSAGE_RING_STOP);
				msg.arg1 = CallID;
				mHandler.sendMessage(msg);
			}
		}
		public void OnTimeout() {
			if (!MercuryPOSApp.appIsDirect) {
				stopBackgroundThread();
				MercuryPOSApp.appServerAddr = "N/A";
				Message msg = mHandler.obtainMessage(MercuryPOSApp.MESSAGE_SEARCH_SERVER);
				// A timeout means a lost server when one was connected, and no server found
				// otherwise.
				msg.arg1 = MercuryPOSApp.appServerConnected ? SERVER_BROKEN : SERVER_NOT_FIND;
				mHandler.sendMessage(msg);
			}
		}
		public void OnError(String errorMessage) {
			stopBackgroundThread();
			MercuryPOSApp.appServerAddr = "N/A";
			// The handler shows errorMessage and then re-posts SERVER_BROKEN or SERVER_NOT_FIND.
			Message msg = mHandler.obtainMessage(MercuryPOSApp.MESSAGE_SEARCH_SERVER);
			msg.arg1 = SERVER_ERROR;
			msg.obj = errorMessage;
			mHandler.sendMessage(msg);
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		alwaysOn();
		MercuryPOSApp.appDisplayInfo = getWindowManager().getDefaultDisplay();
		MercuryPOSApp.appApplicationContext = (MercuryPOSApp) getApplicationContext();
		MercuryPOSApp.appApplicationContext.setShowingFrame(this);
		MercuryPOSApp.appCallAcceptNotifier = new CCallAcceptNotifier();
		Date dt = new Date();
		MercuryPOSApp.appCopyRightInfo = String.format("Professional Edition %s\nCopyright(C) 2006-%d Example Corp.", getResources()
				.getString(R.string.app_ver), dt.getYear() + 1900);
		labCopyright = (TextView) findViewById(R.id.labCopyRight);
		labCopyright.setText(MercuryPOSApp.appCopyRightInfo);
		btnLogin = (Button) findViewById(R.id.btnLogin);
		btnRegister = (Button) findViewById(R.id.btnRegister);
		btnRetryLicense = (Button) findViewById(R.id.btnRetry);
		btnExit = (Button) findViewById(R.id.btnExit);
		labServerInfo = (TextView) findViewById(R.id.labServerInfo);
		labClientInfo = (TextView) findViewById(R.id.labClientName);
		labDemoTitle = (TextView) findViewById(R.id.labDemoTitle);
		labDemoTitle.setText("");
		btnRegister.setVisibility(View.GONE);
		btnRegister.setOnClickListener(DoOnRegister);
		btnExit.setOnClickListener(DoOnExit);
		btnRetryLicense.setVisibility(View.GONE);
		btnRetryLicense.setOnClickListener(DoOnRetryLicense);
		btnLogin.setText(TEXT_CONNECT);
		btnLogin.setOnClickListener(DoOnLogin);
		// mHandler must exist before doInitLocalDatabase, which posts MESSAGE_DATABASE on a nonzero result.
		mHandler = new MessageHandler();
		doInitLocalDatabase();
		// Every button is three function-button heights wide.
		int btnWidth = MercuryPOSApp.appFunButtonHeight * 3;
		btnLogin.setHeight(MercuryPOSApp.appFunButtonHeight);
		btnLogin.setWidth(btnWidth);
		btnRegister.setHeight(MercuryPOSApp.appFunButtonHeight);
		btnRegister.setWidth(btnWidth);
		btnRetryLicense.setHeight(MercuryPOSApp.appFunButtonHeight);
		btnRetryLicense.setWidth(btnWidth);
		btnExit.setHeight(MercuryPOSApp.appFunButtonHeight);
		btnExit.setWidth(btnWidth);
		resetFontSize();
		CLogMgmt.writeInfo(255, "MercuryPOS", String.format("ver %s started.", getResources().getString(R.string.app_ver)));
		// The listeners are created only when the network and MAC checks pass; otherwise the
		// fields stay null and the exit dialog is showing.
		if (doInitWifi()) {
			mServerListener = new CServerListener();
			mServerListener.setListener(DoOnServerEvent);
			mLicenseChecker = new CLicenseChecker();
			mLicenseChecker.setListener(DoOnLicenseChecked);
			mChangeNotifier = new CChangeNotifier();
			mChangeNotifier.setListener(DoOnChangeNotify);
			// Without a direct address the server is found by its beacon; DoOnDirect starts the listener otherwise.
			MercuryPOSApp.loadDirectSetting();
			if (!MercuryPOSApp.appIsDirect) {
				// This dialog can't be cancelled; it closes when a server is found or when the
				// "not found" error is acknowledged.
				mSearchDialog = ProgressDialog.show(this, null, "Searching for POS server, please wait...", true, false);
				mServerListener.start();
			}
		}
		doSetScreenOrientation();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is swallowed on the start screen
		if (keyCode == KeyEvent.KEYCODE_BACK)
			return true;
		else
			return super.onKeyDown(keyCode, event);
	}
	/**
	 * Ending the process here means no static MercuryPOSApp state outlives the start screen.
	 */
	protected void onDestroy() {
		super.onDestroy();
		System.exit(0);
	}
	protected void doOnResume() {
		// Reapplies the current MercuryPOSApp font sizes each time this frame resumes.
		resetFontSize();
	}
	/**
	 * MessageHandler calls these callbacks on whichever frame is showing; this screen refreshes
	 * its data on a change and ignores ring starts.
	 */
	public void OnChangeNotify(int style) {
		doRefreshData(style);
	}
	public void OnRingStart(int CallID, String callerInfo) {
	}
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		doSetScreenOrientation();
	}
	private void resetFontSize() {
		MercuryPOSApp.resetTextFontSize(labCopyright);
		MercuryPOSApp.resetTextFontSize(labServerInfo);
		MercuryPOSApp.resetTextFontSize(labClientInfo);
		MercuryPOSApp.resetTextFontSize(btnLogin);
		MercuryPOSApp.resetTextFontSize(btnRegister);
		MercuryPOSApp.resetTextFontSize(btnRetryLicense);
		MercuryPOSApp.resetTextFontSize(btnExit);
		labDemoTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, MercuryPOSApp.appFontSize + 10);
	}
	/**
	 * Stops all three background workers; it needs the listeners built in onCreate, which happens
	 * only after doInitWifi passes.
	 */
	private void stopBackgroundThread() {
		mChangeNotifier.stop();
		mLicenseChecker.stop();
		mServerListener.stop();
	}
	private boolean doInitWifi() {
		return isNetworkConnected(this);
	}
	/**
	 * Shows an alert whose button ends the whole process.
	 */
	private void dialogAndExit(String title, String mesg) {
		DialogMessage.showMessage(this, android.R.drawable.ic_dialog_alert, title, mesg, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				System.exit(0);
			}
		});
	}
	/**
	 * Succeeds only for an available Wi-Fi or Ethernet network that also yields a usable MAC
	 * address. On failure it shows an exit dialog and returns false. The MAC is rejected if it is
	 * empty or one of two fixed values.
	 */
	private boolean isNetworkConnected(Context context) {
		boolean succ = false;
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
			if (mNetworkInfo != null) {
				boolean isWifi = mNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;
				boolean isEther = mNetworkInfo.getType() == ConnectivityManager.TYPE_ETHERNET;
				// The MAC is read before availability is checked, and any network type other than
				// Wi-Fi reads eth0.
				MercuryPOSApp.appWifiMAC = isWifi ? getWifiMacAddress(context) : getEth0MacAddress(context);
				succ = mNetworkInfo.isAvailable() && (isWifi || isEther);
			}
		}
		if (!succ)
			dialogAndExit("Network failed", "Cannot connect to network, please make sure the network connection is working.");
		else if (MercuryPOSApp.appWifiMAC.equalsIgnoreCase("") || MercuryPOSApp.appWifiMAC.equalsIgnoreCase("00:00:00:00:00:00")
				|| MercuryPOSApp.appWifiMAC.equalsIgnoreCase("02:00:00:00:00:00")) {
			succ = false;
			dialogAndExit("Read MAC Address failed", "Cannot read the MAC Address, please make sure the network connection is working.");
		}
		return succ;
	}
	/**
	 * Runs cat on the eth0 sysfs address file and returns the first output line, trimmed. With no
	 * output or an IOException it returns the all-zero default.
	 */
	private String getEth0MacAddress(Context context) {
		String line;
		String macSerial = null;
		boolean found = false;
		try {
			macSerial = "00:00:00:00:00:00";
			line = "";
			Process pp = Runtime.getRuntime().exec("cat /sys/class/net/eth0/address ");
			InputStreamReader ir = new InputStreamReader(pp.getInputStream());
			LineNumberReader input = new LineNumberReader(ir);
			try {
				// The first pass reads one line; if that read returned null, the next pass returns
				// the default.
				while (!found) {
					if (line == null) return macSerial;
					line = input.readLine();
					if (line != null) {
						macSerial = line.trim();
						found = true;
					}
				}
			} finally {
				input.close();
				pp.destroy();
			}
		} catch (IOException ex) {
		}
		return macSerial;
	}
	/**
	 * Same read for wlan0, but the default is an empty string; getWifiMacAddress uses that to
	 * decide whether to fall back.
	 */
	private String getWifiMacAddressByLinux() {
		String macSerial = "";
		boolean found = false;
		String line;
		try {
			line = "00:00:00:00:00:00";
			Process pp = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address ");
			InputStreamReader ir = new InputStreamReader(pp.getInputStream());
			LineNumberReader input = new LineNumberReader(ir);
			try {
				while (!found) {
					if (line == null) return macSerial;
					line = input.readLine();
					if (line != null) {
						macSerial = line.trim();
						found = true;
					}
				}
			} finally {
				input.close();
				pp.destroy();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return macSerial;
	}
	private String getWifiMacAddress(Context context) {
		String macAddr = getWifiMacAddressByLinux();
		// When the sysfs read left the initial empty value, the MAC is taken from WifiManager
		// instead, or all zeros if there is no connection info.
		if (macAddr == "") {
			WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
			WifiInfo info = wifiManager.getConnectionInfo();
			if (info == null)
				macAddr = "00:00:00:00:00:00";
			else
				macAddr = info.getMacAddress();
		}
		return macAddr;
	}
	/**
	 * Runs two stages: a database connection test, then a version check. Either failure resets the
	 * address to "N/A" and posts SERVER_CANNOT_CONNECT or SERVER_INVALID_VERSION. It returns true
	 * only when both stages pass.
	 */
	private boolean testSQLDatabase() {
		boolean result = false;
		DialogTestDB dialog = new DialogTestDB(this);
		boolean succ = dialog.testDB(MercuryPOSApp.appServerAddr);
		if (!succ) {
			MercuryPOSApp.appServerAddr = "N/A";
			Message msg = mHandler.obtainMessage(MercuryPOSApp.MESSAGE_SEARCH_SERVER);
			msg.arg1 = SERVER_CANNOT_CONNECT;
			mHandler.sendMessage(msg);
		} else {
			succ = MercuryPOSApp.checkVersion();
			if (!succ) {
				MercuryPOSApp.appServerAddr = "N/A";
				Message msg = mHandler.obtainMessage(MercuryPOSApp.MESSAGE_SEARCH_SERVER);
				msg.arg1 = SERVER_INVALID_VERSION;
				mHandler.sendMessage(msg);
			} else
				result = succ;
		}
		return result;
	}
	/**
	 * The progress dialog cannot be cancelled. The worker thread starts the license checker and
	 * then loads all data. The load result goes to mHandler as MESSAGE_DATABASE, where 0 starts CCTransfer
	 * and the change notifier. The local handler, created on the UI thread, updates the dialog
	 * text on MESSAGE_PROGRESS_HINT and closes it on MESSAGE_PROGRESS_END.
	 */
	private boolean cachDatas() {
		// Shows the client name here because registration has just set or confirmed it.
		labClientInfo.setText("Client: " + MercuryPOSApp.appClientName);
		final ProgressDialog dialog = ProgressDialog.show(this, null, "Data caching, please wait...", true, false);
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message mesg) {
				String mesgInfo;
				switch (mesg.what) {
					case MercuryPOSApp.MESSAGE_PROGRESS_HINT:
						mesgInfo = (String) mesg.obj;
						dialog.setMessage(String.format("Data caching (%s), please wait...", mesgInfo));
						break;
					case MercuryPOSApp.MESSAGE_PROGRESS_END:
						dialog.dismiss();
						break;
				}
			}
		};
		new Thread() {
			public void run() {
				Message msg;
				try {
					mLicenseChecker.start();
					// loadAllDatas posts progress hints to the local handler; its return code
					// decides, in doCaseInitDBMessage, between starting CCTransfer and the
					// notifier (0) or an error dialog that exits.
					int ret = MercuryPOSApp.loadAllDatas(handler, true);
					msg = mHandler.obtainMessage(MercuryPOSApp.MESSAGE_DATABASE);
					msg.arg1 = ret;
					mHandler.sendMessage(msg);
					msg = handler.obtainMessage(MercuryPOSApp.MESSAGE_PROGRESS_END);
					handler.sendMessage(msg);
				} catch (Exception e) {
					CLogMgmt.writeError(2, getClass().getSimpleName(), new Exception(e.getMessage()));
					handler.sendEmptyMessage(MercuryPOSApp.MESSAGE_PROGRESS_END);
				}
			}
		}.start();
		// Returns at once; the outcome arrives later through mHandler.
		return true;
	}
	/**
	 * Asks for a client name and registers it with the server. It returns false if the dialog is
	 * cancelled or registration fails; the failure case also shows an error.
	 */
	private boolean doRegisterClient() {
		boolean result = false;
		DialogSimpleInput dialog = new DialogSimpleInput(this, R.drawable.dinein_small, "Register Client",
				"Please input this client name:", "", 1, 0, R.drawable.waiter);
		if (dialog.show()) {
			MercuryPOSApp.appClientName = dialog.getValue();
			if (MercuryPOSApp.registerClientInfo(true, this))
				result = true;
			else
				new DialogMessageModal().showMessage(this, android.R.drawable.ic_dialog_alert, "Error", "Register client to server fail.");
		}
		return result;
	}
	private void doInitLocalDatabase() {
		// Zero means success and nothing is posted; any other code is handled like a load error,
		// and its dialog appears after onCreate returns.
		int ret = MercuryPOSApp.initLocalDatabase(this, 0);
		if (ret != 0) {
			Message msg = mHandler.obtainMessage(MercuryPOSApp.MESSAGE_DATABASE);
			msg.arg1 = ret;
			mHandler.sendMessage(msg);
		}
	}
	private void doSetLocalTime() {
		// Skipped in direct mode, where mServerTime is never set by discovery. Example: device at
		// 10:05:00 and server at 10:00:00 give diff 300000 ms, above 180000, so date settings open
		// and onActivityResult follows.
		if (!MercuryPOSApp.appIsDirect) {
			long diff;
			long localTime = new Date().getTime();
			diff = localTime - mServerTime;
			// Open the date settings when the clock is more than 3 minutes off the server time
			if (Math.abs(diff) > 180000L) {
				Intent intent = new Intent(android.provider.Settings.ACTION_DATE_SETTINGS);
				startActivityForResult(intent, 1);
			}
		}
	}
	/**
	 * The order is: database and version test, clock check, then licence. A failing licence hides
	 * Login and offers Register and Retry instead of starting the system.
	 */
	private void doInitialization() {
		if (testSQLDatabase()) {
			doSetLocalTime();
			DialogLicense lic = new DialogLicense(this);
			if (!lic.check()) {
				btnLogin.setVisibility(View.GONE);
				btnRegister.setVisibility(View.VISIBLE);
				btnRetryLicense.setVisibility(View.VISIBLE);
			} else {
				btnLogin.setVisibility(View.VISIBLE);
				btnRegister.setVisibility(View.GONE);
				btnRetryLicense.setVisibility(View.GONE);
				doStartSystem();
			}
		}
	}
	/**
	 * An unregistered client must enter a name first, and a registered one refreshes its info with
	 * the server. Either failure ends the process; success starts data caching.
	 */
	private void doStartSystem() {
		if (!MercuryPOSApp.isClientRegisted()) {
			if (doRegisterClient())
				cachDatas();
			else
				System.exit(0);
		} else if (MercuryPOSApp.registerClientInfo(false, this))
			cachDatas();
		else
			System.exit(0);
	}
	/**
	 * Uses request code 1, the same as the date settings screen; onActivityResult handles both
	 * alike by reapplying the orientation.
	 */
	private void toNavigateFrame() {
		Intent intent = new Intent();
		intent.setClass(this, FrameNavigate.class);
		startActivityForResult(intent, 1);
	}
	/**
	 * Created in onCreate on the UI thread, so every branch runs there even when the message came
	 * from a background listener.
	 */
	private class MessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			FrameBase frame;
			switch (msg.what) {
				case MercuryPOSApp.MESSAGE_SEARCH_SERVER:
					doCaseSearchServerMessage(msg);
					break;
				case MercuryPOSApp.MESSAGE_DATABASE:
					doCaseInitDBMessage(msg);
					break;
				case 65540:
					doCaseLicenceCheckMessage(msg);
					break;
				case MercuryPOSApp.MESSAGE_CHANGE_NOTIFY:
					// The flag lets only the first change through; while it stays true, later
					// notifications are dropped and do not overwrite the stored style.
					if (!MercuryPOSApp.appChangeNotified) {
						MercuryPOSApp.appChangeNotified = true;
						MercuryPOSApp.appChangeNotifyStyle = msg.arg1;
						frame = MercuryPOSApp.appApplicationContext.getShowingFrame();
						if (frame != null)
							frame.OnChangeNotify(msg.arg1);
					}
					break;
				case MercuryPOSApp.MESSAGE_RING_START:
					int callID = msg.arg1;
					String callerInfo = msg.obj.toString();
					// Remembers each ringing call by ID so a stop can be matched to it later.
					MercuryPOSApp.appCallerIds.put(callID, callerInfo);
					frame = MercuryPOSApp.appApplicationContext.getShowingFrame();
					if (frame != null)
						frame.OnRingStart(callID, callerInfo);
					break;
				case MercuryPOSApp.MESSAGE_RING_STOP:
					MercuryPOSApp.appCallerIds.remove(msg.arg1);
					// A stop is reported only when no calls remain: after two ring starts and one
					// stop the map size is 1 and nothing is sent.
					if (MercuryPOSApp.appCallerIds.size() == 0) {
						frame = MercuryPOSApp.appApplicationContext.getShowingFrame();
						if (frame != null)
							frame.OnRingStop(msg.arg1);
					}
					break;
			}
			super.handleMessage(msg);
		}
		/**
		 * Used by every fatal database dialog; pressing its button ends the process.
		 */
		private DialogInterface.OnClickListener DoOnExit = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				System.exit(0);
			}
		};
		private void doCaseInitDBMessage(Message msg) {
			// 0 starts card transfer and change notification, creating CCTransfer only on the
			// first success. 1 to 4 and 255 show an error whose button exits, and any other code
			// is ignored.
			switch (msg.arg1) {
				case 0:
					if (MercuryPOSApp.appCCTransfer == null)
						MercuryPOSApp.appCCTransfer = new CCTransfer();
					MercuryPOSApp.appCCTransfer.start();
					mChangeNotifier.start();
					break;
				case 1:
					DialogMessage.showMessage(MercuryPOS.this, android.R.drawable.ic_dialog_alert, "Error",
							"Not exist SDCard, MercuryPOS requires a system exists SDCard.", DoOnExit);
					break;
				case 2:
				case 255:
					DialogMessage.showMessage(MercuryPOS.this, android.R.drawable.ic_dialog_alert, "Error", "Initialize the local database failed.",
							DoOnExit);
					break;
				case 3:
					DialogMessage.showMessage(MercuryPOS.this, android.R.drawable.ic_dialog_alert, "Error", String.format(
							"Connect to server \"%s\" fail.", MercuryPOSApp.appServerAddr), DoOnExit);
					break;
				case 4:
					DialogMessage.showMessage(MercuryPOS.this, android.R.drawable.ic_dialog_alert, "Error", String.format(
							"Load data from \"%s\" fail.", MercuryPOSApp.appServerAddr), DoOnExit);
					break;
			}
		}
		private void doCaseLicenceCheckMessage(Message msg) {
			FrameBase frame = MercuryPOSApp.appApplicationContext.getShowingFrame();
			if (frame != null)
				frame.OnLicenseFail();
		}
		/**
		 * Applies server state changes on the UI thread. SERVER_FIND marks the client connected
		 * and runs doInitialization directly. Every failure code stops the workers and turns the
		 * main button back into "Connect".
		 */
		private void doCaseSearchServerMessage(Message msg) {
			switch (msg.arg1) {
				case SERVER_FIND:
					CLogMgmt.writeDebug1(255, "MercyryPOS", "Got activity server: " + MercuryPOSApp.appServerAddr);
					labServerInfo.setText("Server: " + MercuryPOSApp.appServerAddr);
					MercuryPOSApp.appServerConnected = true;
					btnLogin.setText(TEXT_LOGIN);
					doInitialization();
					break;
				case SERVER_NOT_FIND:
					CLogMgmt.writeDebug1(255, "MercuryPOS", "Not find any activity POSServer.");
					stopBackgroundThread();
					MercuryPOSApp.appServerConnected = false;
					btnLogin.setText(TEXT_CONNECT);
					DialogMessage.showMessage(MercuryPOS.this, android.R.drawable.ic_dialog_alert, "Error", "Not find any activity POSServer.",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									if (mSearchDialog != null)
										mSearchDialog.dismiss();
								}
							});
					break;
				case SERVER_BROKEN:
					CLogMgmt.writeDebug1(255, "MercuryPOS", "Server is Broken.");
					stopBackgroundThread();
					MercuryPOSApp.appServerConnected = false;
					labServerInfo.setText("Server: " + MercuryPOSApp.appServerAddr);
					btnLogin.setText(TEXT_CONNECT);
					FrameBase frame = MercuryPOSApp.appApplicationContext.getShowingFrame();
					// Other frames are told the server broke; this screen has already updated its
					// own labels.
					if (frame != null && frame != MercuryPOS.this)
						frame.OnServerBroken();
					break;
				case SERVER_ERROR:
					stopBackgroundThread();
					new DialogMessageModal().showMessage(MercuryPOS.this, android.R.drawable.ic_dialog_alert, "Error", (String) msg.obj);
					// After showing the error, the message is re-posted as broken or not found so
					// the shared clean-up branch applies.
					Message newMsg = mHandler.obtainMessage(MercuryPOSApp.MESSAGE_SEARCH_SERVER);
					newMsg.arg1 = MercuryPOSApp.appServerConnected ? SERVER_BROKEN : SERVER_NOT_FIND;
					mHandler.sendMessage(newMsg);
					break;
				case SERVER_CANNOT_CONNECT:
					DialogMessage.showMessage(MercuryPOS.this, android.R.drawable.ic_dialog_alert, "Error",
							"Can not Connect to the POSServer, please retry.", null);
					stopBackgroundThread();
					MercuryPOSApp.appServerConnected = false;
					labServerInfo.setText("Server: " + MercuryPOSApp.appServerAddr);
					btnLogin.setText(TEXT_CONNECT);
					break;
				case SERVER_INVALID_VERSION:
					DialogMessage.showMessage(MercuryPOS.this, android.R.drawable.ic_dialog_alert, "Error", String.format(
							"The minimum POSSystem version been required is \"%s\".", "2.4.15.505"), null);
					stopBackgroundThread();
					MercuryPOSApp.appServerConnected = false;
					labServerInfo.setText("Server: " + MercuryPOSApp.appServerAddr);
					btnLogin.setText(TEXT_CONNECT);
					break;
			}
		}
	}
}
