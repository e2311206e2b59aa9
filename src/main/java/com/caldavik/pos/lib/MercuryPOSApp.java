/*
 * Application-wide state and helpers for the point-of-sale client. Nearly all state sits in public
 * static fields, so any screen can read the signed-in user, the chosen cash drawer, the loaded
 * catalog lists and the device settings. Startup runs in order: onCreate works out the storage
 * paths; initLocalDatabase opens the local parameter database (and, in demo mode, the data
 * database) and reads the device settings; loadAllDatas fills the catalog lists while posting
 * progress hints to a Handler; login then sets the user, rights and drawer. Cashier-in and
 * cashier-out, record locking, id allocation and client registration use stored procedures,
 * through JDBC on SQL Server and the SKDBClient procedure wrapper otherwise. In demo mode, id
 * allocation and registration use plain tables instead and locking is skipped; the remaining
 * methods are helpers for dates, money rounding and comparison, phone and card formatting, and
 * small UI tasks.
 */
package com.caldavik.pos.lib;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.SQLException;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.CallableStatement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/**
 * Registered as the Android Application, so one instance lives for the process. Only the showing
 * frame, working order and working item are per-instance and reached through the accessors below;
 * everything else is static and changes only where a method overwrites it.
 */
public class MercuryPOSApp extends Application {
	/**
	 * Handler message codes are offsets from MESSAGE_BASE; sendHintMessage posts
	 * MESSAGE_PROGRESS_HINT with the step name in Message.obj.
	 */
	public static final int MESSAGE_BASE = 0x10000;
	public static final int MESSAGE_DATABASE = MESSAGE_BASE + 1;
	public static final int MESSAGE_SEARCH_SERVER = MESSAGE_BASE + 2;
	public static final int MESSAGE_REFRESH_DATA = MESSAGE_BASE + 3;
	public static final int MESSAGE_LICENCE_CHECK = MESSAGE_BASE + 4;
	public static final int MESSAGE_CHANGE_NOTIFY = MESSAGE_BASE + 5;
	public static final int MESSAGE_PROGRESS_HINT = MESSAGE_BASE + 6;
	public static final int MESSAGE_PROGRESS_END = MESSAGE_BASE + 7;
	public static final int MESSAGE_RING_START = MESSAGE_BASE + 8;
	public static final int MESSAGE_RING_STOP = MESSAGE_BASE + 9;
	
	public static final int DRAWER_ERR_NOTEXIST = 1;
	public static final int DRAWER_ERR_DISABLED = 2;
	public static final int DRAWER_ERR_BUSY = 3;
	
	/**
	 * LOCATION_* are ordinal values, and each has a LOCATION_BIT_* mask equal to 1 << (value - 1):
	 * TAKEOUT 3 maps to bit 4, which categories() tests against a category's location mask.
	 * LOCATION_NONE and LOCATION_DINEIN also serve as the lock styles for orders and tables.
	 */
	public static final int LOCATION_NONE = 0;
	public static final int LOCATION_DINEIN = 1;
	public static final int LOCATION_BAR = 2;
	public static final int LOCATION_TAKEOUT = 3;
	public static final int LOCATION_DELIVERY = 4;
	public static final int LOCATION_INTERNET = 5;
	
	public static final int LOCATION_BIT_NONE = 0;
	public static final int LOCATION_BIT_DINEIN = 1;
	public static final int LOCATION_BIT_BAR = 2;
	public static final int LOCATION_BIT_TAKEOUT = 4;
	public static final int LOCATION_BIT_DELIVERY = 8;
	public static final int LOCATION_BIT_INTERNET = 16;
	
	public static final int STRING_CONTAINER_CUSTOMCHOICE = 2;
	
	public static final int FRAME_TAG_MAIN = 1;
	public static final int FRAME_TAG_NAVIGATE = 2;
	public static final int FRAME_TAG_DINEIN = 3;
	public static final int FRAME_TAG_BAR = 4;
	public static final int FRAME_TAG_TAKEOUT = 5;
	public static final int FRAME_TAG_SETTLE = 6;
	public static final int FRAME_TAG_SALE = 7;
	public static final int FRAME_TAG_PAYMENT = 8;
	public static final int FRAME_TAG_DELIVERY = 9;
	public static final int FRAME_TAG_SALE_COMBO = 10;
	public static final int FRAME_TAG_SPLIT_ORDER = 11;
	public static final int FRAME_TAG_DM_ORDER = 12;
	public static final int FRAME_TAG_DM_MENULIST = 13;
	public static final int FRAME_TAG_DM_MENUDETAIL = 14;
	public static final int FRAME_TAG_DM_SALE = 15;
	
	public static final int MOBILE_DEVICE_STYLE_NONE = 0;
	public static final int MOBILE_DEVICE_STYLE_CMP20 = 1;
	public static final int MOBILE_DEVICE_STYLE_SPPR200 = 2;
	public static final int MOBILE_DEVICE_STYLE_SPPR300 = 3;
	public static final int MOBILE_DEVICE_STYLE_IDTECH = 4;
	public static final int MOBILE_DEVICE_STYLE_UNIMAG = 5;
	
	public static final int MOBILE_DEVICE_NETWORK_NONE = 0;
	public static final int MOBILE_DEVICE_NETWORK_BLUETOOTH = 1;
	public static final int MOBILE_DEVICE_NETWORK_WIFI = 2;
	public static final int MOBILE_DEVICE_NETWORK_AUDIOJACK = 3;
	
	public static final String MIN_DBVER_DESC = "2.4.15.505";
	/**
	 * Lowest value of posSysParams row 1006 that checkVersion accepts; versions are compared as
	 * plain integers.
	 */
	public static final int MIN_DBVER = 20150505;
	
	public static final int RESULT_CANCELED = 0;
	public static final int RESULT_PAYMENT_OK = 1;
	public static final int RESULT_SALECOMBO_OK = 2;
	public static final int RESULT_SPLITORDER_OK = 3;
	
	/**
	 * Result codes of initLocalDatabase and loadAllDatas. loadAllDatas returns DBERR_UNKNOWN when
	 * an exception escapes its load steps.
	 */
	public static final int DBERR_SUCC = 0;
	public static final int DBERR_SD = 1;
	public static final int DBERR_FILE = 2;
	public static final int DBERR_CONNECT = 3;
	public static final int DBERR_LOADDATA = 4;
	public static final int DBERR_UNKNOWN = 0xff;
	
	private static final boolean DEBUG = false;
	
	/**
	 * Switches the data database to a local file, replaces server stored procedures with table
	 * updates or no-ops, and is read by many methods here.
	 */
	public static boolean IS_DEMO = false;
	public static boolean IS_DIGITAL_MENU = false;
	
	public static MercuryPOSApp appApplicationContext = null;
	public static boolean appChangeNotified = false;
	public static int appChangeNotifyStyle = 0;
	/**
	 * Caller id text keyed by phone line; callAccepted removes a line's entry once the call is
	 * taken.
	 */
	public static SparseArray<String> appCallerIds = new SparseArray<String>();
	public static CCallAcceptNotifier appCallAcceptNotifier = null;
	
	public static Display appDisplayInfo;
	public static String appSDCardDir;
	public static String appExtFileDir;
	public static String appPictureDir;
	public static String appDataDBDir;
	public static String appDataDBFile;
	public static String appDataDBFileNull;
	/**
	 * The parameter database always lives in the app's private databases directory, while the data
	 * database follows appExtFileDir.
	 */
	private static String appParamDBDir;
	private static String appParamDBFile;
	
	public static boolean appIsTrialVer = false;
	public static int appCategroyShowStyle = 0;
	public static int appChoiceShowStyle = 0;
	
	public static boolean appLogOn = false;
	public static int appLogLevel = 2;
	
	public static boolean appIsDirect = false;
	public static String appDirectAddr = "";

	/**
	 * These defaults stay in force until the matching load method finds a SystemParams row; a
	 * missing row leaves the field unchanged.
	 */
	public static int appFontSize = 14;
	public static String appURLFacebook = "http://www.facebook.com";
	public static String appURLTwitter = "http://www.Twitter.com";
	public static int appMobileDeviceStyle = 0;
	public static int appMobileDeviceNetwork = 1;
	public static String appMobileDeviceAddress = "00:00:00:00:00:00";
	public static int appMenuHeight = 50;
	public static int appFunButtonHeight = 50;
	public static int appImageZoomRate = 10;
	public static int appScreenOrientation = 1;
	public static int appLoadPictureOnStart = 1;
	public static boolean appCallinProcess = true;
	
	/**
	 * Set together by login and partly cleared by logout. appUserRight is the chosen right group
	 * id, and appUserRightItems maps each RightId of that group to true.
	 */
	public static int appUserId = 0;
	public static String appUserName = "N/A";
	public static int appUserRight = 0;
	public static int appUserDrawerType = 0;
	public static int appUserStartPage = 0;
	public static SparseBooleanArray appUserRightItems = new SparseBooleanArray();
	public static int appLanguageId = 3;

	/**
	 * appClientId identifies this device in posClientInfo and in lock rows; registerClientInfo
	 * sets it from the MAC held in appWifiMAC.
	 */
	public static int appClientId = 0;
	public static int appClientStyle = 258;
	public static String appClientName = "N/A";
	public static boolean appClientIsShared = false;
	public static String appEMVTerminal="";
	
	public static String appWifiMAC = "";
	
	/**
	 * Nonzero only while the current user is cashed in on appDrawer, or fixed to 1 by a demo
	 * login; canSettle refuses to settle while it is 0.
	 */
	public static int appDrawerId = 0;
	public static CDrawerData appDrawer = null;	// the drawer that used by current cashier
	public static CDrawerData appDrawerPhysical = null;
	public static CDrawerData appDrawerVirtual = null;
	
	public static String appCopyRightInfo = "";
	public static boolean appServerConnected = false;
	public static String appServerAddr = "N/A";
	public static boolean appLicensed = true;
	
	public static CTaxMgmt appTaxMgmt = null;
	public static CPOSSettingData appPOSSetting = null;
	public static CCTransfer appCCTransfer = null;
	public static CPrintMgmt appPrintMgmt = new CPrintMgmt();

	public static CMenuMixture appMenuMixture = new CMenuMixture();
	public static CLanguageCtrl appLanguageCtrl = new CLanguageCtrl();

	public static List<CBaseData> appLanguages = new ArrayList<CBaseData>();
	public static List<CBaseData> appTableGroups = new ArrayList<CBaseData>();
	public static List<CBaseData> appBarGroups = new ArrayList<CBaseData>();
	public static List<CBaseData> appDineinGroups = new ArrayList<CBaseData>();
	public static List<CBaseData> appSchedules = new ArrayList<CBaseData>();
	public static List<CBaseData> appMenus = new ArrayList<CBaseData>();
	public static List<CBaseData> appMenuGroups = new ArrayList<CBaseData>();
	public static List<CBaseData> appCategories = new ArrayList<CBaseData>();
	public static List<CBaseData> appCategories4Digital = new ArrayList<CBaseData>();
	public static List<CBaseData> appMenuSets = new ArrayList<CBaseData>();
	public static List<CBaseData> appChoices = new ArrayList<CBaseData>();
	public static List<CBaseData> appChoiceSets = new ArrayList<CBaseData>();
	public static CChoiceSetData appCustomChoiceSet = null;
	public static List<CBaseData> appPizzaCrusts = new ArrayList<CBaseData>();
	public static List<CBaseData> appPizzaSizes = new ArrayList<CBaseData>();
	public static List<CBaseData> appPizzaPortions = new ArrayList<CBaseData>();
	public static List<CBaseData> appPizzaToppings = new ArrayList<CBaseData>();
	public static List<CBaseData> appLoyaltyPlans = new ArrayList<CBaseData>();
	public static List<CBaseData> appLoyaltys = new ArrayList<CBaseData>();
	public static List<CBaseData> appDiscounts = new ArrayList<CBaseData>();
	public static List<CBaseData> appPayments = new ArrayList<CBaseData>();
	public static List<CBaseData> appGratuities = new ArrayList<CBaseData>();
	public static List<String> appMailAddresses = new ArrayList<String>();
	public static List<String> appReceiptPrinter = new ArrayList<String>();
	public static List<String> appTicketPrinter = new ArrayList<String>();
	public static List<String> appCCTicketPrinter = new ArrayList<String>();
	
	public static CPageButtonCtrl appButtonsOfSalePortrait = new CPageButtonCtrl(11, 2);
	public static CPageButtonCtrl appButtonsOfSaleLandscape = new CPageButtonCtrl(22, 1);
	
	/**
	 * At most one progress dialog is kept here; showLoadingProgress replaces any open one.
	 */
	public static ProgressDialog appProgressDialog = null;
	
	/**
	 * appParamDB holds device-local settings (SystemParams, Printers); appDataDB is created by
	 * initLocalDatabase and holds the shared POS data.
	 */
	public static SKDBCtrl appParamDB = new SKDBCtrl(1);
	public static SKDBCtrl appDataDB = null;
	
	/**
	 * Per-instance UI state, reached through the Application object and the setters and getters
	 * below.
	 */
	private FrameBase mShowingFrame = null;
	private COrderData mWorkingOrder = null;
	private COrderItemData mWorkingItem = null;
	
	/**
	 * Used by dateAdd and dateDiff as a fixed day length.
	 */
	private static int msOfday = 86400000;	// 24 * 60 * 60 * 1000
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// With external storage mounted, files go under <sd>/android/data/<package>. Otherwise
		// both directories fall back to the app's private data directory, the parent of
		// getFilesDir().
		boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			appSDCardDir = Environment.getExternalStorageDirectory().toString();
			appExtFileDir = String.format("%s/android/data/%s", appSDCardDir, getPackageName());
		} else {
			appSDCardDir = getFilesDir().getParent();
			appExtFileDir = appSDCardDir;
		}
		
		// Ends in a slash, unlike the database directories built below.
		appPictureDir = String.format("%s/files/dbimages/", appExtFileDir);
		
		appParamDBDir = getFilesDir().getParent() + File.separator + "databases";
		appParamDBFile = appParamDBDir + File.separator + "mercurypos.db";
		
		// posdata.db and posdata_null.db sit side by side in the external databases directory.
		appDataDBDir = String.format("%s/databases", appExtFileDir);
		appDataDBFile = appDataDBDir + File.separator + "posdata.db";
		appDataDBFileNull = appDataDBDir + File.separator + "posdata_null.db";
	}
	
	@Override
	public void onTerminate() {
		// Drops the working order and item, closes both databases and stops the card transfer.
		// Each step is null-checked because appDataDB and appCCTransfer may never have been
		// created.
		if (mWorkingOrder != null)
			mWorkingOrder = null;
		if (mWorkingItem != null)
			mWorkingItem = null;
		
		if (appParamDB != null)
			appParamDB.close();
		if (appDataDB != null)
			appDataDB.close();
		if (appCCTransfer != null)
			appCCTransfer.stop();
		
		super.onTerminate();
	}
	
	public void setWorkingOrder(COrderData orderData) {
		mWorkingOrder = orderData;
	}
	
	public void setWorkingItem(COrderItemData itemData) {
		mWorkingItem = itemData;
	}
	
	public void setShowingFrame(FrameBase showingFrame) {
		mShowingFrame = showingFrame;
	}
	
	public FrameBase getShowingFrame() {
		return mShowingFrame;
	}
		  
	public COrderData getWorkingOrder() {
		return mWorkingOrder;
	}
		  
	public COrderItemData getWorkingItem() {
		return mWorkingItem;
	}
	
	/**
	 * Rebuilds the right set for appUserRight, so it must run after login has stored the chosen
	 * group. The set is cleared first, so a query error leaves it holding only what was read
	 * before the error.
	 */
	private static void loadRightItems() {
		appUserRightItems.clear();
		try {
			SKRecordset datas = appDataDB.openQuest("select RightId from posRightGroupItems where GroupId = " + appUserRight);
			while(datas.next()) {
				appUserRightItems.put(datas.getInt("RightId"), true);
			}
			datas.close();
		} catch (Exception e) {
			CLogMgmt.writeError(2, "MercuryPOSApp", new Exception(e.getMessage()));
		}
	}
	
	/**
	 * Looks up an enabled employee by password and builds a display name, then resolves a right
	 * group. No roles fails with a rights message, one role is taken as is, and several roles open
	 * a picker. Only when all of this succeeds are the user globals set, the rights loaded and a
	 * drawer chosen. The exception is appUserStartPage, which is written as soon as the employee
	 * row is read. Any exception is logged and returns false.
	 */
	public static boolean login(Context context, String password) {
		boolean succ = false;
		int userId = 0;
		int right = 0;
		int langId = 3;
		String name = "N/A";
		int holdDrawerType = 0;
		
		// Reopens the data database if it is closed; a failed reopen aborts before any query.
		if (!appDataDB.isOpen() && !appDataDB.reopen()) {
			DialogMessage.showMessage(context, "Open database fail.");
			return false;
		}
		
		try {
			// Single quotes in the password are doubled so it stays inside the SQL string literal.
			// If several enabled employees share a password, only the first row returned is used.
			SKRecordset datas = appDataDB.openQuest("select EmpId, FirstName, LastName, StartPage, LanguageId, HoldCashDrawerType from posEmployee where Disabled = 0 and Password = '" + String.valueOf(password).replace("'", "''") + "'");
			// Assignment, not comparison: succ records whether an employee row was found.
			if (succ = datas.next()) {
				userId = datas.getInt("EmpId");
				langId = datas.getInt("LanguageId");
				holdDrawerType = datas.getInt("HoldCashDrawerType");
				String firstName = datas.getString("FirstName").trim();
				String lastName = datas.getString("LastName").trim();
				
				// Name rule: both parts give "First Last", one part gives just that part, and
				// neither gives the employee id as text. For example, "" and "Lee" give "Lee".
				if (firstName.length() > 0 && lastName.length() > 0)
					name = firstName + " " + lastName;
				else if (firstName.length() > 0 && lastName.length() == 0)
					name = firstName;
				else if (firstName.length() == 0 && lastName.length() > 0)
					name = lastName;
				else
					name = String.valueOf(userId);
				
				appUserStartPage = datas.getInt("StartPage");
			}
			datas.close();
			
			if (succ) {
				// succ is reset here so the role check decides the final result; a failed or empty
				// count query leaves it false.
				succ = false;
				datas = appDataDB.openQuest(String.format("select count(*) as ACount from posEmployeeRole where EmpId = %d", userId));
				if (datas.next()) {
					int count = datas.getInt("ACount");
					datas.close();
					if (count == 0) {
						CRightMgmt.showRightErr(context);
					} else {
						if (count == 1) {
							datas = appDataDB.openQuest(String.format("select RightGroup from posEmployeeRole where EmpId = %d", userId));
							datas.next();
							right = datas.getInt("RightGroup");
							datas.close();
							succ = true;
						} else {
							// roleId and roleName are filled in the same row order, so the
							// picker's selected index maps straight back to a group id.
							datas = appDataDB.openQuest(String.format("select b.GroupId as GroupId, b.Caption as Caption from posEmployeeRole a inner join posRightGroup b on a.RightGroup = b.GroupId where a.EmpId = %d", userId));
							
							int index = 0;
							int[] roleId = new int[count];
							String[] roleName = new String[count];
							while (datas.next()) {
								roleId[index] = datas.getInt("GroupId");
								roleName[index] = datas.getString("Caption");
								index++;
							}
							
							datas.close();
							
							DialogListInput dlg = new DialogListInput(context, R.drawable.waiter, "Select your Role");
							// Cancelling the picker returns false and the login fails.
							succ = dlg.show(roleName);
							if (succ) {
								right = roleId[dlg.getSelected()];
							}
						}
					}
				}
			} else {
				DialogMessage.showMessage(context, "Invalid password, please try again.");
			}
		} catch (Exception e) {
			CLogMgmt.writeError(2, "MercuryPOSApp", new Exception(e.getMessage()));
		}
			
		if (succ) {
			appUserId = userId;
			appUserRight = right;
			appUserName = name;
			appLanguageId = langId;
			appUserDrawerType = holdDrawerType;
			// Runs after appUserRight is assigned because loadRightItems queries by it.
			loadRightItems();
			
			if (IS_DEMO) {
				appDrawerId = 1;
				CPaymentData.loadPayments(appDataDB, appPayments);
			} else {
				// Outside demo, the drawer comes from the user's HoldCashDrawerType.
				getAvailableDrawer();
			}
		}
		
		return succ;
	}
	
	/**
	 * Clears only identity and rights. The drawer, language and start page keep the last user's
	 * values until the next login overwrites them.
	 */
	public static void logout() {
		if (appUserId != 0) {
			appUserId = 0;
			appUserName = "N/A";
			appUserRight = 0;
			appUserRightItems.clear();
		}
	}
	
	/**
	 * The steps run in order. A drawer already cashed in returns true at once; otherwise the
	 * drawer is kicked open, the starting cash is asked for, and only a recorded cash-in reloads
	 * the drawer's payments and sets appDrawerId. Demo mode and a user with no drawer get false,
	 * and cancelling the dialog records nothing.
	 */
	public static boolean cashierIn(Context context) {
		// cashier in
		if (IS_DEMO) {
			return false;
		}

		if (appDrawer == null) {
			return false;
		}
		
		if (appDrawer.isCashierIn()) {
			return true;
		}
		
		if (!openDrawer(context, appDrawer)) {
			return false;
		}
		
		DialogUSCashInput dialog = new DialogUSCashInput(context, R.drawable.settle_small, "Cashier In");
		if (!dialog.show()) {
			return false;
		}
		
		double amount = dialog.getTotal();
		boolean ret = appDrawer.cashierIn(appDataDB, amount);
		
		if (ret) {
			CPaymentData.loadPayments(appDataDB, appDrawer, appPayments);
			
			if (appDrawer == null)
				appDrawerId = 0;
			else
				appDrawerId = appDrawer.getId();
		}
		
		return ret;
	}
	
	/**
	 * Asks for a numeric password and passes when that employee's lowest RightGroup number is at
	 * most rightGroup, so lower numbers rank higher. With roles 2 and 5, a request for 3 passes
	 * and a request for 1 fails. The signed-in user is not changed.
	 */
	public static boolean authenticate(Context context, int rightGroup) {
		boolean succ = false;
		
		DialogSimpleInput dialog = new DialogSimpleInput(
				context, 
				R.drawable.dinein_small,
				"Login",
				"Please input password:",
				"",
				InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD,
				0,
				R.drawable.waiter);
		
		if (!dialog.show()) {
			return succ;
		}
		
		String password = dialog.getValue();
		
		if (!appDataDB.isOpen() && !appDataDB.reopen()) {
			DialogMessage.showMessage(context, "Open database fail.");
			return succ;
		}
		
		try {
			SKRecordset datas = appDataDB.openQuest("select EmpId from posEmployee where Disabled = 0 and Password = '" + String.valueOf(password).replace("'", "''") + "'");
			if (datas.next()) {
				int userId = datas.getInt("EmpId");
				datas.close();
				// The having clause returns no row when the employee has no role, so succ stays
				// false and no message is shown.
				datas = appDataDB.openQuest(String.format("select min(RightGroup) as RightGroup from posEmployeeRole where EmpId = %d having min(RightGroup) is not null", userId));
				if (datas.next()) {
					int group = datas.getInt("RightGroup");
					if (group <= rightGroup) {
						succ = true;
					} else {
						succ = false;
					}
					if (!succ) {
						DialogMessage.showMessage(context, "You have not right for this operation.");
					}
				}
			} else {
				DialogMessage.showMessage(context, "Invalid password, please try again.");
			}
			datas.close();
		} catch (Exception e) {
			CLogMgmt.writeError(2, "authenticate", new Exception(e.getMessage()));
		}
			
		return succ;
	}
	
	/**
	 * A drawer that is not cashed in counts as success with nothing done. Otherwise the drawer is
	 * opened, and the counted cash and its breakdown from getAmounts are recorded. A cash-out
	 * report is printed and appDrawerId is cleared, which blocks settling until the next cash-in.
	 */
	public static boolean cashierOut(Context context) {
		// cashier out
		if (IS_DEMO) {
			return false;
		}

		if (appDrawer == null) {
			return false;
		}
		
		if (appDrawer.isCashierIn()) {
			if (!openDrawer(context, appDrawer)) {
				return false;
			}
			
			DialogUSCashInput dialog = new DialogUSCashInput(context, R.drawable.settle_small, "Cashier Out");
			if (!dialog.show()) {
				return false;
			}
			
			double amount = dialog.getTotal();
			
			// Read before cashierOut so the report gets the last time as it stood at cash-in; it
			// is read again after the call for the end time.
			Date inTime = appDrawer.getLastTime();
			boolean ret = appDrawer.cashierOut(appDataDB, amount, dialog.getAmounts());
			
			if (ret) {
				appPrintMgmt.printCashierOut(context, appDrawer, inTime, appDrawer.getLastTime(), true);			
				appDrawerId = 0;
			}
			
			return ret;
		} else {
			return true;
		}
	}
	
	/**
	 * Always refreshes both the physical and virtual drawers, then picks by appUserDrawerType.
	 * Type 1 takes the physical drawer only if canUse allows this user, type 2 takes the virtual
	 * one, and 0 or any other value leaves appDrawer null. If the picked drawer is still cashed in
	 * by this same user, the session resumes: its payments are loaded and appDrawerId is set.
	 */
	public static void getAvailableDrawer() {
		appDrawer = null;
		
		appDrawerPhysical = CDrawerData.getPhysicalDrawer(appDataDB);
		appDrawerVirtual = CDrawerData.getVirtualDrawer(appDataDB);

		if (appUserDrawerType == 0) {
			return;
		}
		
		switch (appUserDrawerType) {
		case 1:
			appDrawer = (appDrawerPhysical == null || !appDrawerPhysical.canUse(appUserId)) ? null : appDrawerPhysical;
			break;
			
		case 2:
			appDrawer = appDrawerVirtual;
			break;
		}
	
		if (appDrawer != null) {
			if (appDrawer.isCashierIn() && appDrawer.getLastUser() == appUserId) {
				CPaymentData.loadPayments(appDataDB, appDrawer, appPayments);
				appDrawerId = appDrawer.getId();
			}
		}
	}
	
	/**
	 * Returns false in demo, when printer or command is empty, or when the print manager returns a
	 * nonzero status; a status of 0 counts as success.
	 */
	public static boolean openDrawer(Context context, String printer, String command) {
		if (IS_DEMO)
			return false;
		
		if (printer.length() == 0 || command.length() == 0)
			return false;
		
		if (appPrintMgmt.openDrawer(context, printer, command) != 0) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * A null drawer, or one that is not printer-driven, has nothing to open, so this returns true
	 * and cash-in or cash-out carries on.
	 */
	public static boolean openDrawer(Context context, CDrawerData drawer) {
		if (drawer == null)
			return true;
		
		if (drawer.getStyle() != CDrawerData.DRAWER_PRINTER)
			return true;
		
		return openDrawer(context, drawer.getPrinter(), drawer.getCommandCode());
	}
	
	/**
	 * Hands out the next id for a table number. In demo, table 2 first reuses the smallest id from
	 * the posSysOrderId pool and deletes it from the pool. Otherwise, or when the pool is empty,
	 * the counter in posSysRowId is incremented and written back, so IdValue 41 yields 42. Outside
	 * demo, the GetNewIdValue procedure returns the id through its second parameter. A missing
	 * counter row or any exception returns 0.
	 */
	public static int getRowId(int table) {
		int rowId = 0;
		try {
			if (IS_DEMO) {
				if (table == 2) {
					SKRecordset datas = appDataDB.openQuest("select * from posSysOrderId");
					// Uses the cursor's row count to test whether any recycled id is waiting.
					if (datas.mCursor.getCount() > 0) {
						datas.close();
						datas = appDataDB.openQuest("select min(IdelOrderId) from posSysOrderId");
						if (datas.first()) {
							rowId = datas.getInt(0);
							appDataDB.exec("delete from posSysOrderId where IdelOrderId = " + rowId);
						}
						datas.close();
						return rowId;
					} else {
						datas.close();
					}
				}

				SKRecordset datas = appDataDB.openQuest("select IdValue from posSysRowId where TableId = " + table);
				if (datas.first()) {
					rowId = datas.getInt(0) + 1;
					appDataDB.exec(String.format("update posSysRowId set IdValue = %d where TableId = %d", rowId, table));
				}
				datas.close();
			} else {
				if (appDataDB.getDBType() == SKDBCtrl.DB_SQLSERVER) {
					CallableStatement cstmt = appDataDB.getConnection().prepareCall("{call GetNewIdValue(?, ?)}");
					cstmt.setInt(1, table);
					cstmt.registerOutParameter(2, Types.INTEGER);
					cstmt.execute();
					rowId = cstmt.getInt(2);
					cstmt.close();
				} else {
					// Procedure parameters are added in order and read back by zero-based index,
					// so paramGet(1) is the second, output parameter, whose placeholder is the 0
					// added.
					SKDBClient.MyProcedure procedure = appDataDB.openProcedure("GetNewIdValue");
					procedure.paramAdd(table);
					procedure.paramAdd(0);
					procedure.exec();
					rowId = (Integer)procedure.paramGet(1);
				}
			}
		} catch (Exception e) {
			CLogMgmt.writeError(2, "MercuryPOSApp", new Exception(e.getMessage()));
		}
		 
		return rowId;
	}
	
	/**
	 * Reads SQLite's sqlite_sequence, which holds the largest AUTOINCREMENT value used per table;
	 * a table with no entry there, or an error, gives 0.
	 */
	public static int getMaxAutoIncrement(SKDBCtrl dbCtrl, String table) {
		int ret = 0;
		try {
			String sql = String.format("select seq from sqlite_sequence where name = '%s'", String.valueOf(table).replace("'", "''"));
			SKRecordset datas = dbCtrl.openQuest(sql);
			if (datas.next()) {
				ret = datas.getInt("seq");
			}
			datas.close();
		} catch (Exception e) {
			CLogMgmt.writeError(2, "getMaxAutoIncrement", new Exception(e.getMessage()));
		}
		
		return ret;
	}
	
	// 0, succ
	// other, lock by others
	public static int lockSomething(int style, int id, boolean lockIt) {
		// ClientSetLockEx is called with force 0, this client, the id, the style, 0 to lock or 1
		// to unlock, and the user. Its last parameter returns the result, which lockOrder and
		// lockTable read as the id of the client holding the lock. Demo mode and any exception
		// both leave 0, the success value.
		if (IS_DEMO) {
			return 0;
		}
		
		int result = 0;
		
		try {
			if (appDataDB.getDBType() == SKDBCtrl.DB_SQLSERVER) {
				CallableStatement cstmt = appDataDB.getConnection().prepareCall("{call ClientSetLockEx(?, ?, ?, ?, ?, ?, ?)}");
				cstmt.setInt(1, 0);
				cstmt.setInt(2, MercuryPOSApp.appClientId);
				cstmt.setInt(3, id);
				cstmt.setInt(4, style);
				cstmt.setInt(5, lockIt ? 0 : 1);
				cstmt.setInt(6, appUserId);
				cstmt.registerOutParameter(7, Types.INTEGER);
				cstmt.execute();
				result = cstmt.getInt(7);
				cstmt.close();
			} else {
				SKDBClient.MyProcedure procedure = appDataDB.openProcedure("ClientSetLockEx");
				procedure.paramAdd(0);
				procedure.paramAdd(MercuryPOSApp.appClientId);
				procedure.paramAdd(id);
				procedure.paramAdd(style);
				procedure.paramAdd(lockIt ? 0 : 1);
				procedure.paramAdd(appUserId);
				procedure.paramAdd(0);
				procedure.exec();
				result = (Integer)procedure.paramGet(6);
			}
		} catch (Exception e) {
			CLogMgmt.writeError(2, "MercuryPOSApp", new Exception(e.getMessage()));
		}
		
		return result;
	}
	
	/**
	 * Same call with the first parameter set to 1, used by lockOrder and lockTable after the user
	 * agrees to take over another client's lock; the result is not read.
	 */
	public static void lockSomethingInForce(int style, int id, boolean lockIt) {
		if (IS_DEMO) {
			return;
		}
		
		try {
			if (appDataDB.getDBType() == SKDBCtrl.DB_SQLSERVER) {
				CallableStatement cstmt = appDataDB.getConnection().prepareCall("{call ClientSetLockEx(?, ?, ?, ?, ?, ?, ?)}");
				cstmt.setInt(1, 1);
				cstmt.setInt(2, MercuryPOSApp.appClientId);
				cstmt.setInt(3, id);
				cstmt.setInt(4, style);
				cstmt.setInt(5, lockIt ? 0 : 1);
				cstmt.setInt(6, appUserId);
				cstmt.registerOutParameter(7, Types.INTEGER);
				cstmt.execute();
				cstmt.close();
			} else {
				SKDBClient.MyProcedure procedure = appDataDB.openProcedure("ClientSetLockEx");
				procedure.paramAdd(1);
				procedure.paramAdd(MercuryPOSApp.appClientId);
				procedure.paramAdd(id);
				procedure.paramAdd(style);
				procedure.paramAdd(lockIt ? 0 : 1);
				procedure.paramAdd(appUserId);
				procedure.paramAdd(0);
				procedure.exec();
			}
		} catch (Exception e) {
			CLogMgmt.writeError(2, "MercuryPOSApp", new Exception(e.getMessage()));
		}
	}
	
	/**
	 * Deletes every lock row held by this client; loadAllDatas runs it at startup, removing any
	 * locks this device still holds from before.
	 */
	public static void clearAllLock() {
		if (IS_DEMO) {
			return;
		}
		
		try {
			appDataDB.exec("delete from posClientLockInfo where ClientId = " + appClientId);
		} catch (Exception e) {
			CLogMgmt.writeError(2, "MercuryPOSApp", new Exception(e.getMessage()));
		}
	}
	
	/**
	 * Returns true when the order lock is granted. If another client holds it, the holder's name
	 * is shown. The lock is taken over only if the force-lock setting is on and the user answers
	 * yes; otherwise the result is false. Orders use LOCATION_NONE as their lock style.
	 */
	public static boolean lockOrder(Context context, int orderId) {
		boolean ret = false;
		
		int lastClient = lockSomething(LOCATION_NONE, orderId, true);
		if (lastClient > 0) {
			String clientName = getClientName(lastClient);
			String msg = String.format("Order is locked by station//Tablet <%s>.", clientName);
			new DialogMessageModal().showError(context, msg);
			
			if (appPOSSetting.isForceLockSomething()) {
				msg = String.format("Do you want to over write the locked station/tablet <%s>?\nIt will over write the unsaved activities. \nDo you wish to continue?", clientName);
				if (new DialogMessageModal().askYesNo(context, msg)) {
					lockSomethingInForce(LOCATION_NONE, orderId, true);
					ret = true;
				}
			}
		} else {
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * The result is ignored; the unlock is sent as 1 in the lock flag.
	 */
	public static void unlockOrder(int orderId) {
		lockSomething(LOCATION_NONE, orderId, false);
	}
	
	/**
	 * Same flow as lockOrder, with LOCATION_DINEIN as the lock style.
	 */
	public static boolean lockTable(Context context, int tableId) {
		boolean ret = false;
		
		int lastClient = lockSomething(LOCATION_DINEIN, tableId, true);
		if (lastClient > 0) {
			String clientName = getClientName(lastClient);
			String msg = String.format("Table is locked by station//Tablet <%s>.", clientName);
			new DialogMessageModal().showError(context, msg);
			
			if (appPOSSetting.isForceLockSomething()) {
				msg = String.format("Do you want to over write the locked station/tablet <%s>?\nIt will over write the unsaved activities. \nDo you wish to continue?", clientName);
				if (new DialogMessageModal().askYesNo(context, msg)) {
					lockSomethingInForce(LOCATION_DINEIN, tableId, true);
					ret = true;
				}
			}
		} else {
			ret = true;
		}
		
		return ret;
	}
	
	public static void unlockTable(int tableId) {
		lockSomething(LOCATION_DINEIN, tableId, false);
	}
	
	/**
	 * The client counts as registered once local SystemParams row 1 exists; as a side effect, its
	 * text is loaded into appClientName.
	 */
	public static boolean isClientRegisted() {
		boolean succ = false;
		
		try {
			SKRecordset datas = appParamDB.openQuest("select StrValue from SystemParams where ParamId = 1");
			if (datas.first()) {
				appClientName = datas.getString(0);
				succ = true;
			}
	        datas.close();
		} catch (Exception e) {
			CLogMgmt.writeError(2, "MercuryPOSApp", new Exception(e.getMessage()));
		}
		
		return succ;
	}
	
	/**
	 * Registers this device by its MAC and name, sets appClientId and appClientName, reads whether
	 * the client is shared, and stores the name locally in SystemParams row 1 so isClientRegisted
	 * succeeds on the next start. rewrite asks for the stored caption to be replaced by
	 * appClientName. Each failure shows an error dialog, logs, returns false and skips the later
	 * steps.
	 */
	public static boolean registerClientInfo(boolean rewrite, Context context) {
		boolean succ = false;
		String content = "";
		
		try {
			if (IS_DEMO) {
				// Demo path: quotes are doubled for the SQL literals. An existing MAC keeps its
				// id, while a new one gets an id from getRowId(20) and a new row.
				String mac = String.valueOf(appWifiMAC).replace("'", "''");
				String caption = String.valueOf(appClientName).replace("'", "''");
				SKRecordset clients = appDataDB.openQuest(String.format("select ClientId from posClientInfo where MAC = '%s'", mac));
				if (clients.first()) {
					appClientId = clients.getInt(0);
					if (rewrite) {
						appDataDB.exec(String.format("update posClientInfo set Caption = '%s' where MAC = '%s'", caption, mac));
					}
				} else {
					appClientId = getRowId(20);
					appDataDB.exec(String.format("insert into posClientInfo(ClientId, Caption, MAC) values(%s, '%s', '%s')", appClientId, caption, mac));
				}
				clients.close();
			} else {
				if (appDataDB.getDBType() == 2) {
					// Parameter 3 is both input and output; its value after the call replaces
					// appClientName.
					CallableStatement cstmt = appDataDB.getConnection().prepareCall("{call RigsterClient(?, ?, ?, ?)}");
					cstmt.setInt(1, rewrite ? 1 : 0);
					cstmt.setString(2, appWifiMAC);
					cstmt.setString(3, appClientName);
					cstmt.registerOutParameter(3, Types.VARCHAR);
					cstmt.registerOutParameter(4, Types.INTEGER);
					cstmt.execute();
					appClientName = cstmt.getString(3);
					appClientId = cstmt.getInt(4);
					cstmt.close();
				} else {
					SKDBClient.MyProcedure procedure = appDataDB.openProcedure("RigsterClient");
					procedure.paramAdd(rewrite ? 1 : 0);
					procedure.paramAdd(appWifiMAC);
					procedure.paramAdd(appClientName);
					procedure.paramAdd(0);
					procedure.exec();
					// paramGet indexes are zero-based: 2 is the name and 3 the new client id.
					appClientName = (String)procedure.paramGet(2);
					appClientId = (Integer)procedure.paramGet(3);
				}
			}
			
			try {
				SKRecordset datas = appDataDB.openQuest("select WorkingMode from posClientInfo where ClientId = " + appClientId);
				if (datas.next()) {
					// WorkingMode 1 sets shared; any other value, or a missing row, clears it.
					appClientIsShared = datas.getInt("WorkingMode") == 1 ? true : false;
				} else {
					appClientIsShared = false;
				}
				datas.close();
			} catch (Exception e) {
				content = String.format("Register <%s>@<%s> fail, read client information fail, %s", appClientName, appWifiMAC, e.getMessage());
				new DialogMessageModal().showError(context, content);
				CLogMgmt.writeError(2, "MercuryPOSApp", new Exception(e.getMessage()));
				
				return succ;
			}
			
			try {
				appParamDB.exec("insert or replace into SystemParams(ParamId, Caption, StrValue) values(1, 'ClientName', ?)", new String[]{appClientName});
			} catch (Exception e) {
				content = String.format("Register <%s>@<%s>, write to local fail, %s", appClientName, appWifiMAC, e.getMessage());
				new DialogMessageModal().showError(context, content);
				CLogMgmt.writeError(2, "MercuryPOSApp", new Exception(e.getMessage()));
				
				return succ;
			}
			
			succ = true;
		} catch (Exception e) {
			content = String.format("Register <%s>@<%s>, execute stroe procedure error, %s", appClientName, appWifiMAC, e.getMessage());
			new DialogMessageModal().showError(context, content);
			CLogMgmt.writeError(2, "MercuryPOSApp", new Exception(e.getMessage()));
		}
		
		return succ;
	}
	
	/**
	 * Reads this client's posClientInfo row. Databases older than version 20150930 are queried
	 * without the EMVTerminal column and get an empty terminal, and a missing row gives not-shared
	 * with an empty terminal. It reads appPOSSetting, so it must run once that is set.
	 */
	public static boolean loadClientInfo() {
		boolean succ = false;
		
		try {
			if (appPOSSetting.getDBVer() < 20150930) {
				SKRecordset datas = appDataDB.openQuest("select WorkingMode from posClientInfo where ClientId = " + appClientId);
				// && binds tighter than ?:, so getInt is reached only when a row exists; with no
				// row the client is not shared.
				appClientIsShared = datas.next() && datas.getInt("WorkingMode") == 1 ? true : false;
				appEMVTerminal = "";
				datas.close();
			} else {
				SKRecordset datas = appDataDB.openQuest("select WorkingMode, EMVTerminal from posClientInfo where ClientId = " + appClientId);
				if (datas.next()) {
					appClientIsShared = datas.getInt("WorkingMode") == 1 ? true : false;
					appEMVTerminal = datas.getString("EMVTerminal");
				} else {
					appClientIsShared = false;
					appEMVTerminal = "";
				}
				datas.close();
			}

			succ = true;
		} catch (Exception e) {
			CLogMgmt.writeError(2, "MercuryPOSApp", new Exception(e.getMessage()));
		}
		
		return succ;
	}
	
	/**
	 * Creates appDataDB; in demo mode it also prepares and opens the file from the demoData
	 * resource. Outside demo the data database stays unopened until loadAllDatas connects to
	 * appServerAddr. The local parameter database is then prepared from R.raw.mercurypos and
	 * opened, and its device settings are loaded, so this must precede any other SystemParams
	 * read. Any exception returns DBERR_FILE.
	 */
	public static int initLocalDatabase(Context context, int demoData) {
		int ret = DBERR_SUCC;
		
		if (IS_DEMO) {
			appDataDB = new SKDBCtrl(1);
		} else {
			appDataDB = new SKDBCtrl(2);
		}
		
		try {
			if (IS_DEMO) {
				SKDBCtrl.initSQLLiteDB(context, appDataDBDir, appDataDBFile, demoData);
				appDataDB.open(appDataDBFile);
			}
			
			SKDBCtrl.initSQLLiteDB(context, appParamDBDir, appParamDBFile, R.raw.mercurypos);
			appParamDB.open(appParamDBFile);
			
			loadLogSetting();
			loadFontSizeSetting();
			loadMenuHeightSetting();
			loadFunButtonHeightSetting();
			loadImageZoomRateSetting();
			loadScreenOrientationSetting();
			loadCallinSetting();
		} catch (Exception e) {
			CLogMgmt.writeError(2, "MercuryPOSApp", new Exception(e.getMessage()));
			ret = DBERR_FILE;
		}
		
		return ret;
	}
	
	/**
	 * Portions are the pizza sizes whose mask is 2; the same objects also stay in appPizzaSizes.
	 */
	private static void loadPizzaPortions() {
		CPizzaSizeData data;
		appPizzaPortions.clear();
		Iterator<CBaseData> iter = appPizzaSizes.iterator();
		while (iter.hasNext()) {
			data = (CPizzaSizeData) iter.next();
			if (data.getMask() == 2)
				appPizzaPortions.add(data);
		}
	}
	
	/**
	 * Splits choices into toppings and crusts. A choice flagged as both goes only to toppings
	 * because that test comes first.
	 */
	private static void loadPizzaCrustTopping() {
		CChoiceData data;
		appPizzaCrusts.clear();
		appPizzaToppings.clear();
		Iterator<CBaseData> iter = appChoices.iterator();
		while (iter.hasNext()) {
			data = (CChoiceData) iter.next();
			if (data.isPizzaTopping()) {
				appPizzaToppings.add(data);
			} else if (data.isPizzaCrust()) { 
				appPizzaCrusts.add(data);
			}
		}
	}
	
	/**
	 * Each group whose location is LOCATION_BAR goes to appBarGroups, and every other group,
	 * whatever its location, goes to appDineinGroups.
	 */
	private static void sortingTableGroup() {
		CTableGroupData data;
		appBarGroups.clear();
		appDineinGroups.clear();
		
		Iterator<CBaseData> iter = appTableGroups.iterator();
		while (iter.hasNext()) {
			data = (CTableGroupData) iter.next();
			if (data.getLocation() == MercuryPOSApp.LOCATION_BAR) {
				appBarGroups.add(data);
			} else {
				appDineinGroups.add(data);
			}
		}
	}
	
	/**
	 * Builds a new list of the categories whose location mask has this location's bit;
	 * LOCATION_DELIVERY 4 gives bit 8. LOCATION_NONE shifts by -1, which Java masks to 31, so the
	 * bit is the sign bit, the > 0 test never passes and the list is empty. Only the entries of
	 * appCategories themselves are tested, not their subs.
	 */
	public static List<CBaseData> categories(int location) {
		List<CBaseData> datas = new ArrayList<CBaseData>();

		CCategoryData data;
		int bit = 1 << (location - 1);

		Iterator<CBaseData> iter = appCategories.iterator();
		while (iter.hasNext()) {
			data = (CCategoryData) iter.next();
			if ((data.getLocation() & bit) > 0)
				datas.add(data);
		}
		
		return datas;
	}
	
	/**
	 * Param 6 is the direct-connection flag (IntValue 1 sets it) and param 7 its address
	 * (StrValue); absent rows keep the current values. The finally block closes the recordset even
	 * when reading fails.
	 */
	public static void loadDirectSetting() {
		SKRecordset datas = null;
		
		try {
			datas = appParamDB.openQuest("select ParamId, IntValue, StrValue from SystemParams where ParamId in (6, 7)");
			if (datas.first()) {
				do {
					switch(datas.getInt(0)) {
					case 6: appIsDirect = datas.getInt(1) == 1; break;
					case 7: appDirectAddr = datas.getString(2); break;
					}
				} while (datas.next());
			}
		} catch (Exception e) {
			CLogMgmt.writeError(2, "MercuryPOSApp", new Exception(e.getMessage()));
		} finally {
			try {
				if (datas != null) {
					datas.close();
				}
			} catch (Exception e){
				CLogMgmt.writeError(2, "MercuryPOSApp", new Exception(e.getMessage()));
			}
		}
	}
	
	public static void saveDirectSetting() {
		try {
			appParamDB.exec(String.format("insert or replace into SystemParams(ParamId, Caption, StrValue, IntValue) values(6, 'IsDirect', '', %d)", appIsDirect ? 1 : 0));
			// The address is bound as an argument, so it needs no quote doubling; String.valueOf
			// turns a null address into "null".
			appParamDB.exec("insert or replace into SystemParams(ParamId, Caption, StrValue, IntValue) values(7, 'DirectAddr', ?, 0)", new String[]{String.valueOf(appDirectAddr)});
		} catch (Exception e) {
			CLogMgmt.writeError(2, "saveDirectSetting", new Exception(e.getMessage()));
		}
	}
	
	/**
	 * Param 19 with IntValue 1 turns call-in processing on, and any other value turns it off; a
	 * missing row keeps the current flag.
	 */
	public static void loadCallinSetting() {
		try {
			SKRecordset datas = appParamDB.openQuest("select ParamId, IntValue from SystemParams where ParamId = 19");
			if (datas.first()) {
				appCallinProcess = datas.getInt(1) == 1 ? true : false;
			}
			datas.close();
		} catch (Exception e) {
			CLogMgmt.writeError(2, "MercuryPOSApp", new Exception(e.getMessage()));
		}
	}
	
	public static void saveCallinSetting() {
		try {
			appParamDB.exec(String.format("insert or replace into SystemParams(ParamId, Caption, StrValue, IntValue) values(19, 'Callin', '', %d)", appCallinProcess ? 1 : 0));
		} catch (Exception e) {
			CLogMgmt.writeError(2, "saveCallinSetting", new Exception(e.getMessage()));
		}
	}
	
	/**
	 * Param 8; resetTextFontSize later applies this value as a pixel size.
	 */
	public static void loadFontSizeSetting() {
		try {
			SKRecordset datas = appParamDB.openQuest("select ParamId, IntValue from SystemParams where ParamId = 8");
			if (datas.first()) {
				appFontSize = datas.getInt(1);
			}
			datas.close();
		} catch (Exception e) {
			CLogMgmt.writeError(2, "MercuryPOSApp", new Exception(e.getMessage()));
		}
	}
	
	public static void saveFontSizeSetting() {
		try {
			appParamDB.exec(String.format("insert or replace into SystemParams(ParamId, Caption, StrValue, IntValue) values(8, 'FontSize', '', %d)", appFontSize));
		} catch (Exception e) {
			CLogMgmt.writeError(2, "saveFontSizeSetting", new Exception(e.getMessage()));
		}
	}
	
	/**
	 * The load methods from here to the orientation setting each read one IntValue by ParamId (14
	 * menu height, 15 function button height, 16 image zoom rate, 17 screen orientation). Each
	 * matching save method writes the same ParamId back with insert or replace.
	 */
	public static void loadMenuHeightSetting() {
		try {
			SKRecordset datas = appParamDB.openQuest("select ParamId, IntValue from SystemParams where ParamId = 14");
			if (datas.first()) {
				appMenuHeight = datas.getInt(1);
			}
			datas.close();
		} catch (Exception e) {
			CLogMgmt.writeError(2, "MercuryPOSApp", new Exception(e.getMessage()));
		}
	}
	
	public static void saveMenuHeightSetting() {
		try {
			appParamDB.exec(String.format("insert or replace into SystemParams(ParamId, Caption, StrValue, IntValue) values(14, 'MenuHeight', '', %d)", appMenuHeight));
		} catch (Exception e) {
			CLogMgmt.writeError(2, "saveMenuHeightSetting", new Exception(e.getMessage()));
		}
	}
	
	public static void loadFunButtonHeightSetting() {
		try {
			SKRecordset datas = appParamDB.openQuest("select ParamId, IntValue from SystemParams where ParamId = 15");
			if (datas.first()) {
				appFunButtonHeight = datas.getInt(1);
			}
			datas.close();
		} catch (Exception e) {
			CLogMgmt.writeError(2, "MercuryPOSApp", new Exception(e.getMessage()));
		}
	}
	
	public static void saveFunButtonHeightSetting() {
		try {
			appParamDB.exec(String.format("insert or replace into SystemParams(ParamId, Caption, StrValue, IntValue) values(15, 'MenuHeight', '', %d)", appFunButtonHeight));
		} catch (Exception e) {
			CLogMgmt.writeError(2, "saveFunButtonHeightSetting", new Exception(e.getMessage()));
		}
	}
	
	public static void loadImageZoomRateSetting() {
		try {
			SKRecordset datas = appParamDB.openQuest("select ParamId, IntValue from SystemParams where ParamId = 16");
			if (datas.first()) {
				appImageZoomRate = datas.getInt(1);
			}
			datas.close();
		} catch (Exception e) {
			CLogMgmt.writeError(2, "MercuryPOSApp", new Exception(e.getMessage()));
		}
	}
	
	public static void saveImageZoomRateSetting() {
		try {
			appParamDB.exec(String.format("insert or replace into SystemParams(ParamId, Caption, StrValue, IntValue) values(16, 'MenuHeight', '', %d)", appImageZoomRate));
		} catch (Exception e) {
			CLogMgmt.writeError(2, "saveImageZoomRateSetting", new Exception(e.getMessage()));
		}
	}
	
	public static void loadScreenOrientationSetting() {
		try {
			SKRecordset datas = appParamDB.openQuest("select ParamId, IntValue from SystemParams where ParamId = 17");
			if (datas.first()) {
				appScreenOrientation = datas.getInt(1);
			}
			datas.close();
		} catch (Exception e) {
			CLogMgmt.writeError(2, "MercuryPOSApp", new Exception(e.getMessage()));
		}
	}
	
	public static void saveScreenOrientationSetting() {
		try {
			appParamDB.exec(String.format("insert or replace into SystemParams(ParamId, Caption, StrValue, IntValue) values(17, 'MenuHeight', '', %d)", appScreenOrientation));
		} catch (Exception e) {
			CLogMgmt.writeError(2, "saveScreenOrientationSetting", new Exception(e.getMessage()));
		}
	}
	
	/**
	 * Params 4 and 5 are read in one query: 4 is the logging flag (1 turns it on) and 5 the
	 * numeric level.
	 */
	public static void loadLogSetting() {
		try {
			SKRecordset datas = appParamDB.openQuest("select ParamId, IntValue from SystemParams where ParamId in (4, 5)");
			if (datas.first()) {
				do {
					switch(datas.getInt(0)) {
					case 4: appLogOn = datas.getInt(1) == 1; break;
					case 5: appLogLevel = datas.getInt(1); break;
					}
				} while (datas.next());
			}
			datas.close();
		} catch (Exception e) {
			CLogMgmt.writeError(2, "MercuryPOSApp", new Exception(e.getMessage()));
		}
	}
	
	public static void saveLogSetting() {
		try {
			appParamDB.exec(String.format("insert or replace into SystemParams(ParamId, Caption, StrValue, IntValue) values(4, 'LogOn', '', %d)", appLogOn ? 1 : 0));
			appParamDB.exec(String.format("insert or replace into SystemParams(ParamId, Caption, StrValue, IntValue) values(5, 'LogLevel', '', %d)", appLogLevel));
		} catch (Exception e) {
			CLogMgmt.writeError(2, "saveLogSetting", new Exception(e.getMessage()));
		}
	}
	
	/**
	 * Params 2 and 3 hold the category and choice display styles; the recordset is closed in
	 * finally.
	 */
	public static void loadDisplayStyle() {
		SKRecordset datas = null;
		
		try {
			datas = appParamDB.openQuest("select ParamId, IntValue from SystemParams where ParamId in (2, 3)");
			if (datas.first()) {
				do {
					switch(datas.getInt(0)) {
					case 2: appCategroyShowStyle = datas.getInt(1); break;
					case 3: appChoiceShowStyle = datas.getInt(1); break;
					}
				} while (datas.next());
			}
		} catch (Exception e) {
			CLogMgmt.writeError(2, "MercuryPOSApp", new Exception(e.getMessage()));
		} finally {
			try {
				if (datas != null) {
					datas.close();
				}
			} catch (Exception e){
				CLogMgmt.writeError(2, "MercuryPOSApp", new Exception(e.getMessage()));
			}
		}
	}
	
	public static void saveDisplayStyle() {
		try {
			appParamDB.exec(String.format("insert or replace into SystemParams(ParamId, Caption, StrValue, IntValue) values(2, 'MenuDispalyStyle', '', %d)", appCategroyShowStyle));
			appParamDB.exec(String.format("insert or replace into SystemParams(ParamId, Caption, StrValue, IntValue) values(3, 'ChoiceDispalyStyle', '', %d)", appChoiceShowStyle));
		} catch (Exception e) {
			CLogMgmt.writeError(2, "saveDisplayStyle", new Exception(e.getMessage()));
		}
	}
	
	/**
	 * Style 0 fills the receipt printers, 1 the ticket printers and 2 the card ticket printers;
	 * other styles are skipped. The lists are cleared first, so a read error leaves them partly
	 * filled or empty.
	 */
	public static void loadPrinters() {
		appReceiptPrinter.clear();
		appTicketPrinter.clear();
		appCCTicketPrinter.clear();
		
		try {
			SKRecordset datas = appParamDB.openQuest("select Style, Printer from Printers order by Style");
			if (datas.first()) {
				do {
					switch(datas.getInt(0)) {
					case 0: appReceiptPrinter.add(datas.getString(1)); break;
					case 1: appTicketPrinter.add(datas.getString(1)); break;
					case 2: appCCTicketPrinter.add(datas.getString(1)); break;
					}
				} while (datas.next());
			}
			datas.close();
		} catch (Exception e) {
			CLogMgmt.writeError(2, "MercuryPOSApp", new Exception(e.getMessage()));
		}
	}
	
	/**
	 * Rewrites the whole Printers table: it deletes every row, then inserts each list under the
	 * style code that loadPrinters maps back.
	 */
	public static void savePrinters() {
		try {
			appParamDB.exec("delete from Printers");
			
			for (int i = 0; i < appReceiptPrinter.size(); i++) {
				appParamDB.exec("insert into Printers(Style, Printer) values(0, ?)", new String[]{appReceiptPrinter.get(i)});
			}
			for (int i = 0; i < appTicketPrinter.size(); i++) {
				appParamDB.exec("insert into Printers(Style, Printer) values(1, ?)", new String[]{appTicketPrinter.get(i)});
			}
			for (int i = 0; i < appCCTicketPrinter.size(); i++) {
				appParamDB.exec("insert into Printers(Style, Printer) values(2, ?)", new String[]{appCCTicketPrinter.get(i)});
			}
		} catch (Exception e) {
			CLogMgmt.writeError(2, "savePrinters", new Exception(e.getMessage()));
		}
	}
	
	/**
	 * Params 9 and 10 hold the two link URLs in StrValue.
	 */
	public static void loadLinkURL() {
		try {
			SKRecordset datas = appParamDB.openQuest("select ParamId, StrValue from SystemParams where ParamId in (9, 10)");
			if (datas.first()) {
				do {
					switch(datas.getInt(0)) {
					case 9: appURLFacebook = datas.getString(1); break;
					case 10: appURLTwitter = datas.getString(1); break;
					}
				} while (datas.next());
			}
			
			datas.close();
		} catch (Exception e) {
			CLogMgmt.writeError(2, "MercuryPOSApp", new Exception(e.getMessage()));
		}
	}
	
	public static void saveLinkURL() {
		try {
			appParamDB.exec("insert or replace into SystemParams(ParamId, Caption, StrValue, IntValue) values(9, 'Facebook URL', ?, 0)", new String[]{String.valueOf(appURLFacebook)});
			appParamDB.exec("insert or replace into SystemParams(ParamId, Caption, StrValue, IntValue) values(10, 'Twitter URL', ?, 0)", new String[]{String.valueOf(appURLTwitter)});
		} catch (Exception e) {
			CLogMgmt.writeError(2, "saveLinkURL", new Exception(e.getMessage()));
		}
	}
	
	/**
	 * Params 11 and 12 are the device style and network as integers, and param 13 is the device
	 * address text.
	 */
	public static void loadMobileDevices() {
		try {
			SKRecordset datas = appParamDB.openQuest("select ParamId, IntValue, StrValue from SystemParams where ParamId in (11, 12, 13)");
			if (datas.first()) {
				do {
					switch(datas.getInt(0)) {
					case 11: appMobileDeviceStyle = datas.getInt(1); break;
					case 12: appMobileDeviceNetwork = datas.getInt(1); break;
					case 13: appMobileDeviceAddress = datas.getString(2); break;
					}
				} while (datas.next());
			}
			datas.close();
		} catch (Exception e) {
			CLogMgmt.writeError(2, "MercuryPOSApp", new Exception(e.getMessage()));
		}
	}
	
	/**
	 * Writes the shared data database instead of the local parameters, updating this client's
	 * posClientInfo row with quotes in the terminal name doubled.
	 */
	public static void saveEMVTerminal() {
		try {
			String sql;
			sql = String.format("update posClientInfo set EMVTerminal = '%s' where ClientId = %d", String.valueOf(appEMVTerminal).replace("'", "''"),appClientId);
			appDataDB.exec(sql);
		} catch (Exception e) {
			CLogMgmt.writeError(2, "saveEMVTerminal", new Exception(e.getMessage()));
		}
	}
	
	public static void saveMobileDevices() {
		try {
			appParamDB.exec(String.format("insert or replace into SystemParams(ParamId, Caption, StrValue, IntValue) values(11, 'Mobile Device Style', '', %d)", appMobileDeviceStyle));
			appParamDB.exec(String.format("insert or replace into SystemParams(ParamId, Caption, StrValue, IntValue) values(12, 'Mobile Device Network', '', %d)", appMobileDeviceNetwork));
			appParamDB.exec("insert or replace into SystemParams(ParamId, Caption, StrValue, IntValue) values(13, 'TMobile Device Address', ?, 0)", new String[]{String.valueOf(appMobileDeviceAddress)});
		} catch (Exception e) {
			CLogMgmt.writeError(2, "saveMobileDevices", new Exception(e.getMessage()));
		}
	}
	
	/**
	 * Reloads the address list from every customer row, sorted by address.
	 */
	public static void loadMailAddresses() {
		appMailAddresses.clear();
		
		try {
			SKRecordset datas = appDataDB.openQuest("select EMail from posCustomer order by EMail");
			while (datas.next()) {
				appMailAddresses.add(datas.getString(1));
			}
			datas.close();
		} catch (Exception e) {
			CLogMgmt.writeError(2, "loadMailAddresses", new Exception(e.getMessage()));
		}
	}
	
	/**
	 * Counts orders created since local midnight today that contain at least one item from this
	 * client; the date arithmetic uses SQL Server functions. If the query throws, the default of
	 * 1000 is returned, which checkDemoValid treats as over its limit.
	 */
	public static int todayOrderCount() {
		int ret = 1000;
		SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd");
		String today = formater.format(new Date());
		try {
			SKRecordset datas = appDataDB.openQuest(String.format("select count(*) as ACount from posOrder where CreateTime >= '%s' and CreateTime < dateadd(dd, 1, convert(datetime, '%s'))   and OrderId in (select OrderId from posOrderItems where ClientId = %d)", today, today, appClientId));
			if (datas.next())
				ret = datas.getInt("ACount");
		} catch (Exception e) {
			CLogMgmt.writeError(2, "MercuryPOSApp", new Exception(e.getMessage()));
		}
		
		return ret;
	}
	
	/**
	 * Only an unlicensed, non-demo install is limited: at 15 or more of today's orders it shows a
	 * message and returns false. Demo or licensed installs always get true.
	 */
	public static boolean checkDemoValid(Context context) {
		boolean valid = true;
		
		if (!IS_DEMO) {
			if (!appLicensed) {
				if (todayOrderCount() >= 15) {
					valid = false;
				}
				if (!valid) {
					DialogMessage.showMessage(context, "Demo version can only handle 15 orders a day.");
				}
			}
		}
		
		return valid;
	}
	
	/**
	 * Saving is delegated to DialogSaveOrder; this returns its result, while saveOrders discards
	 * it.
	 */
	public static boolean saveOrder(Context context, COrderData order) {
		DialogSaveOrder dialog = new DialogSaveOrder(context);
		return dialog.save(order);
	}
	
	public static void saveOrders(Context context, List<COrderData> orders) {
		DialogSaveOrder dialog = new DialogSaveOrder(context);
		dialog.save(orders);
	}
	
	/**
	 * Returns an empty string when the id has no posClientInfo row or the query fails.
	 */
	public static String getClientName(int clientId) {
		String name = "";
		
		try {
			SKRecordset datas = appDataDB.openQuest(String.format("select Caption from posClientInfo where ClientId = %d", clientId));
			if (datas.next()) {
				name = datas.getString("Caption");
			}
			datas.close();
		} catch (Exception e) {
			CLogMgmt.writeError(2, "getClientName", new Exception(e.getMessage()));
		}
		
		return name;
	}
	
	/**
	 * Runs POS_FireCourse for the order and course index; there is no demo branch, and errors are
	 * only logged.
	 */
	public static void fireCourse(int orderId, int fireIndex) {
		try {
			if (appDataDB.getDBType() == SKDBCtrl.DB_SQLSERVER) {
				CallableStatement cstmt = appDataDB.getConnection().prepareCall("{call POS_FireCourse(?, ?)}");
				cstmt.setInt(1, orderId);
				cstmt.setInt(2, fireIndex);
				cstmt.execute();
				cstmt.close();
			} else {
				SKDBClient.MyProcedure procedure = appDataDB.openProcedure("POS_FireCourse");
				procedure.paramAdd(orderId);
				procedure.paramAdd(fireIndex);
				procedure.exec();
			}
		} catch (Exception e) {
			CLogMgmt.writeError(2, "fireCourse", new Exception(e.getMessage()));
		}
	}
	
	/**
	 * Always returns true, so the break checks after each call in loadAllDatas never stop the
	 * load; they only post the step name to the handler.
	 */
	private static boolean sendHintMessage(Handler handler, String hint) {
		Message msg = handler.obtainMessage(MercuryPOSApp.MESSAGE_PROGRESS_HINT);
		msg.obj = hint;
		handler.sendMessage(msg);
		return true;
	}
	
	/**
	 * Connects to appServerAddr (demo mode uses the file it already opened) and loads each catalog
	 * in the fixed order below, posting a hint before each step. The do/while(false) lets any
	 * loader that returns false break out with DBERR_LOADDATA. After a full load, the derived
	 * lists are built, local settings are read and DBERR_SUCC is returned. A failed connect gives
	 * DBERR_CONNECT and a thrown exception gives DBERR_UNKNOWN.
	 */
	public static int loadAllDatas(Handler handler, boolean loadPicture) {
		int ret = DBERR_UNKNOWN;
		
		try {
			if ((MercuryPOSApp.IS_DEMO == true) || appDataDB.open(appServerAddr)) {
				boolean succ = false;
				
				try {
					do {
						if (!sendHintMessage(handler, "Setting")) {
							break;
						}
						if (!CPOSSettingData.loadFromDB(MercuryPOSApp.appDataDB)) {
							break;
						}
						
						if (loadPicture) {
							if (!sendHintMessage(handler, "Picture")) {
								break;
							}
							if (!CDBPictureMgmt.loadFromDB(MercuryPOSApp.appDataDB)) {
								break;
							}
						}
						
						if (!sendHintMessage(handler, "Language")) {
							break;
						}
						if (!CLanguageData.loadFromDB(MercuryPOSApp.appDataDB, MercuryPOSApp.appLanguages)) {
							break;
						}
						
						if (!sendHintMessage(handler, "Language")) {
							break;
						}
						if (!MercuryPOSApp.appLanguageCtrl.loadFromDB(MercuryPOSApp.appDataDB)) {
							break;
						}
						
						if (!sendHintMessage(handler, "Tax")) {
							break;
						}
						if (!CTaxMgmt.loadFromDB(MercuryPOSApp.appDataDB)) {
							break;
						}
						
						if (!sendHintMessage(handler, "Schedule")) {
							break;
						}
						if (!CScheduleData.loadFromDB(MercuryPOSApp.appDataDB, MercuryPOSApp.appSchedules)) {
							break;
						}
						
						if (!sendHintMessage(handler, "InitPayment")) {
							break;
						}
						if (!CPaymentData.initPayment(MercuryPOSApp.appDataDB)) {
							break;
						}
						
						if (!sendHintMessage(handler, "Gratuity")) {
							break;
						}
						if (!CGratuityData.loadFromDB(MercuryPOSApp.appDataDB, MercuryPOSApp.appGratuities)) {
							break;
						}
						
						if (!sendHintMessage(handler, "TableGroup")) {
							break;
						}
						if (!CTableGroupData.loadFromDB(MercuryPOSApp.appDataDB, MercuryPOSApp.appTableGroups)) {
							break;
						}
						
						if (!sendHintMessage(handler, "MenuGroup")) {
							break;
						}
						if (!CMenuGroupData.loadFromDB(MercuryPOSApp.appDataDB, MercuryPOSApp.appMenuGroups)) {
							break;
						}
						
						if (!sendHintMessage(handler, "Choice")) {
							break;
						}
						if (!CChoiceData.loadFromDB(MercuryPOSApp.appDataDB, MercuryPOSApp.appChoices)) {
							break;
						}
						
						if (!sendHintMessage(handler, "ChoiceSet")) {
							break;
						}
						if (!CChoiceSetData.loadFromDB(MercuryPOSApp.appDataDB, MercuryPOSApp.appChoiceSets)) {
							break;
						}
						
						if (!sendHintMessage(handler, "PizzaSize")) {
							break;
						}
						if (!CPizzaSizeData.loadFromDB(MercuryPOSApp.appDataDB, MercuryPOSApp.appPizzaSizes)) {
							break;
						}
						
						if (!sendHintMessage(handler, "MenuSet")) {
							break;
						}
						if (!CMenuSetData.loadFromDB(MercuryPOSApp.appDataDB, MercuryPOSApp.appMenuSets)) {
							break;
						}
						
						if (!sendHintMessage(handler, "Menu")) {
							break;
						}
						if (!CMenuData.loadFromDB(MercuryPOSApp.appDataDB, MercuryPOSApp.appMenus)) {
							break;
						}
						
						if (!sendHintMessage(handler, "Category")) {
							break;
						}
						if (!CCategoryData.loadFromDB(MercuryPOSApp.appDataDB, MercuryPOSApp.appCategories)) {
							break;
						}
						// Digital-menu builds also load appCategories4Digital; a failure there
						// aborts the load like any other step.
						if (IS_DIGITAL_MENU) {
							if (!CCategoryData.loadFromDB4Digital(MercuryPOSApp.appDataDB, MercuryPOSApp.appCategories4Digital)) {
								break;
							}
						}
						
						if (!sendHintMessage(handler, "Discount")) {
							break;
						}
						if (!CDiscountData.loadFromDB(MercuryPOSApp.appDataDB, MercuryPOSApp.appDiscounts)) {
							break;
						}
						
						if (!sendHintMessage(handler, "Loyalty")) {
							break;
						}
						if (!CLoyaltyData.loadFromDB(MercuryPOSApp.appDataDB, MercuryPOSApp.appLoyaltys)) {
							break;
						}
						
						if (!sendHintMessage(handler, "LoyaltyPlan")) {
							break;
						}
						if (!CLoyaltyPlan.loadFromDB(MercuryPOSApp.appDataDB, MercuryPOSApp.appLoyaltyPlans)) {
							break;
						}
						
						if (!sendHintMessage(handler, "PageButton")) {
							break;
						}
						if (!MercuryPOSApp.appButtonsOfSalePortrait.loadFromDB(MercuryPOSApp.appDataDB, 218103808)) {
							break;
						}
						
						if (!sendHintMessage(handler, "PageButton")) {
							break;
						}
						if (!MercuryPOSApp.appButtonsOfSaleLandscape.loadFromDB(MercuryPOSApp.appDataDB, 268435456)) {
							break;
						}
						
						if (!sendHintMessage(handler, "MenuMixture")) {
							break;
						}
						if (!appMenuMixture.loadData(MercuryPOSApp.appDataDB)) {
							break;
						}
						
						succ = true;
					} while (false);
					
					if (!succ) {
						ret = DBERR_LOADDATA;
					} else {
						// These run only after a full load. They derive lists from appTableGroups,
						// appPizzaSizes and appChoices, and loadClientInfo reads appPOSSetting.
						sortingTableGroup();
						loadPizzaPortions();
						loadPizzaCrustTopping();
						loadMailAddresses();
						clearAllLock();
						loadClientInfo();
						loadPrinters();
						loadDisplayStyle();
						loadLinkURL();
						loadMobileDevices();
						
						ret = DBERR_SUCC;
					}
				} catch (Exception e) {
					CLogMgmt.writeError(2, "MercuryPOSApp", new Exception(e.getMessage()));
				}

			} else {
				ret = DBERR_CONNECT;
			}
		} catch (SQLException e) {
			CLogMgmt.writeError(2, "MercuryPOSApp", new Exception(e.getMessage()));
		}
		
		return ret;
	}
	
	/**
	 * Adds whole 24-hour spans, and a negative day goes back. The long cast keeps day * msOfday
	 * from overflowing int: 30 days is 2,592,000,000 ms, beyond the int range.
	 */
	public static Date dateAdd(Date date, int day) {
		return new Date(date.getTime() + (long)day * msOfday);
	}
	
	/**
	 * Returns start minus end in whole 24-hour spans, truncated toward zero. Start 47 hours after
	 * end gives 1, and start before end gives a negative count.
	 */
	public static int dateDiff(Date start, Date end) {
		return (int) ((start.getTime() - end.getTime()) / msOfday);
	}
	
	/**
	 * With trunc, each time is shifted by the default zone's offset at that instant and floored to
	 * a day boundary before subtracting, so calendar days are counted. For example, 01:00 today
	 * minus 23:00 yesterday gives 1, where the plain form gives 0.
	 */
	public static int dateDiff(Date start, Date end, boolean trunc) {
		int ret;
		if (!trunc) {
			ret = dateDiff(start, end);
		} else {
			Date date1 = new Date((start.getTime() + TimeZone.getDefault().getOffset(start.getTime())) / msOfday * msOfday);
			Date date2 = new Date((end.getTime() + TimeZone.getDefault().getOffset(end.getTime())) / msOfday * msOfday);
			ret = (int) ((date1.getTime() - date2.getTime()) / msOfday);
		}
		return ret;
	}
	
	/**
	 * Parses yyyy-MM-dd in the default zone, and text that cannot be parsed gives the epoch, new
	 * Date(0), not null. SimpleDateFormat is lenient by default, so out-of-range fields roll over:
	 * 2015-13-01 becomes 2016-01-01.
	 */
	public static Date strToDate(String strDate) {
		Date date;
	
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		try {
			date = format.parse(strDate);
		} catch (ParseException e) {
			date = new Date(0);
		}
		
		return date;
	}
	
	/**
	 * An empty strDate falls back to defValue, which is parsed the same way.
	 */
	public static Date strToDate(String strDate, String defValue) {
		return strToDate(strDate.length() == 0 ? defValue : strDate);
	}
	
	/**
	 * The result carries the time on 1 January 1970 in the default zone; a bad string gives the
	 * epoch.
	 */
	public static Date strToTime(String strTime) {
		Date time;
		
		SimpleDateFormat frmString = new SimpleDateFormat("HH:mm:ss");
		try {
			time = frmString.parse(strTime);
		} catch (ParseException e) {
			time = new Date(0);
		}
		
		return time;                               
	}
	
	/**
	 * Blank or whitespace-only input gives null, while text that fails to parse gives the epoch,
	 * so callers must handle both.
	 */
	public static Date strToDateTime(String strDateTime) {
		Date date;
		
		if (strDateTime.trim().length() == 0)
			return null;
		SimpleDateFormat frmString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			date = frmString.parse(strDateTime);
		} catch (ParseException e) {
			date = new Date(0);
		}
		
		return date;
	}
	
	public static String datetimeToStr(Date date) {
		return datetimeToStr("yyyy-MM-dd HH:mm:ss", date);
	}
	
	/**
	 * A new SimpleDateFormat is made per call, so no formatter instance is shared between threads.
	 */
	public static String datetimeToStr(String frmString, Date date) {
		SimpleDateFormat format = new SimpleDateFormat(frmString);
		return format.format(date);
	}
	
	/**
	 * Any failure, including null or text outside the int range, returns def. Spaces are not
	 * trimmed, so " 5" gives def.
	 */
	public static int strToInt(String value, int def) {
		int ret;
		try {
			ret = Integer.parseInt(value);
		} catch(Exception e) {
			ret = def;
		}
		return ret;
	}
	
	public static double strToDouble(String value) {
		return strToDouble(value, 0);
	}
	
	/**
	 * Double.parseDouble trims surrounding whitespace itself; null or text it cannot parse returns
	 * def.
	 */
	public static double strToDouble(String value, double def) {
		double ret = def;
		try {
			ret = Double.parseDouble(value);
		} catch(Exception e) {}
		return ret;
	}
	
	/**
	 * A null timestamp maps to the epoch, not null; otherwise the millisecond time is copied into
	 * a plain Date.
	 */
	public static Date sqlDateTimeToDate(Timestamp value) {
		Date ret;
		if (value == null)
			ret = new Date(0);
		else {
			ret = new Date();
			ret.setTime(value.getTime());
		}

		return ret;
	}
	
	/**
	 * Converts density-independent pixels to pixels, rounding to nearest: 11 dip at density 1.5 is
	 * 16.5, and adding 0.5 gives 17.
	 */
	public static int dip2px(Context context,int dip) {  
		float scale = context.getResources().getDisplayMetrics().density;  
		return (int)(dip*scale+0.5f);  
	}  
	
	/**
	 * Linear search by mId, and id 0 returns null. For the appChoices list itself (compared by
	 * identity) and ids at or above CChoiceData.CUSTOM_ID, a custom choice not yet in the list is
	 * fetched and appended to the shared list, so later lookups find it.
	 */
	public static CBaseData findDataById(List<CBaseData> list, int id) {
		if (id == 0)
			return null;
		
		CBaseData ret = null;
		
		Iterator<CBaseData> iter = list.iterator();
		while(iter.hasNext()) {
			CBaseData data = iter.next();
			if (data.mId == id) {
				ret = data;
				break;
			}
		}
		
		// custom choices are refreshed from the database on every lookup
		if (list == MercuryPOSApp.appChoices && id >= CChoiceData.CUSTOM_ID) {
			if (ret == null) {
				ret = CChoiceData.refreshCustomChoice(MercuryPOSApp.appDataDB, id);
				list.add(ret);
			} else {
				((CChoiceData)ret).refresh(MercuryPOSApp.appDataDB);
			}
		}
		
		return ret;
	}
	
	/**
	 * Depth-first search through each category's subs, so a match among earlier entries is found
	 * before any later or nested one. Ids of 0 or below return null.
	 */
	public static CCategoryData findCategoryById(List<CBaseData> list, int id) {
		if (id <= 0)
			return null;
		
		CCategoryData data;
		Iterator<CBaseData> iter = list.iterator();
		while(iter.hasNext()) {
			data = (CCategoryData) iter.next();
			if (data.mId == id) {
				return data;
			}
			if (data.getSubs().size() > 0) {
				data = findCategoryById(data.getSubs(), id);
				if (data != null) {
					return data;
				}
			}
		}
		
		return null;
	}
	
	public static CChoiceData findCustomChoice(int cid) {
		return null;
	}
	
	/**
	 * Rounds to two decimals by adding or subtracting 0.005 and truncating through an int cast.
	 * For example, 2.346 becomes about 235.1, then 235, then 2.35, and -2.346 becomes -2.35. Zero
	 * takes the negative branch, where -0.5 truncates to 0 and the result is 0.0.
	 */
	public static double round(double val) {
		double out;
		
		if (val > 0) {
			out = (int)((val + 0.005) * 100) / 100.0;
		} else {
			out = (int)((val - 0.005) * 100) / 100.0;
		}
		
		return out;
	}
	
	/**
	 * Uses the exact binary value of each double, rounds to 4 places, then applies round. For
	 * example, 0.1 + 0.2 is exactly 0.3000000000000000166..., 0.3000 at scale 4, and 0.3 after
	 * round.
	 */
	public static double add(double val1, double val2) {
		BigDecimal dec1 = new BigDecimal(val1);
		BigDecimal dec2 = new BigDecimal(val2);
		return round(dec1.add(dec2).setScale(4, RoundingMode.HALF_UP).doubleValue());
	}
	
	public static double subtract(double val1, double val2) {
		BigDecimal dec1 = new BigDecimal(val1);
		BigDecimal dec2 = new BigDecimal(val2);
		return round(dec1.subtract(dec2).setScale(4, RoundingMode.HALF_UP).doubleValue());
	}
	
	/**
	 * Same path as add: 19.99 * 3 is a little under 59.97 in binary, becomes 59.9700 at scale 4,
	 * and 59.97 after round.
	 */
	public static double multiply(double val1, double val2) {
		BigDecimal dec1 = new BigDecimal(val1);
		BigDecimal dec2 = new BigDecimal(val2);
		return round(dec1.multiply(dec2).setScale(4, RoundingMode.HALF_UP).doubleValue());
	}
	
	/**
	 * The quotient is rounded to 4 places during the divide, so a repeating result such as 1 / 3
	 * gives 0.3333 and then 0.33 without throwing. A zero divisor makes BigDecimal throw
	 * ArithmeticException, which reaches the caller.
	 */
	public static double divide(double val1, double val2) {
		BigDecimal dec1 = new BigDecimal(val1);
		BigDecimal dec2 = new BigDecimal(val2);
		return round(dec1.divide(dec2, 4, RoundingMode.HALF_UP).doubleValue());
	}
	
	/**
	 * Both values are formatted to two decimals first, so amounts closer than half a cent compare
	 * equal: 2.004 and 2.0 both become 2.00, and the result is 0.
	 */
	public static int compareTo(double val1, double val2) {
		BigDecimal dec1 = new BigDecimal(String.format("%4.2f", val1));
		BigDecimal dec2 = new BigDecimal(String.format("%4.2f", val2));
		return dec1.compareTo(dec2);
	}
	
	/**
	 * The string side is parsed exactly as given and only the double is cut to two places, so
	 * compareTo(2.0, "2.001") returns -1.
	 */
	public static int compareTo(double val1, String val2) {
		BigDecimal dec1 = new BigDecimal(String.format("%4.2f", val1));
		BigDecimal dec2 = new BigDecimal(val2);
		return dec1.compareTo(dec2);
	}
	
	public static int compareTo(String val1, double val2) {
		BigDecimal dec1 = new BigDecimal(val1);
		BigDecimal dec2 = new BigDecimal(String.format("%4.2f", val2));
		return dec1.compareTo(dec2);
	}
	
	/**
	 * Exact comparison that ignores scale, so "2.0" and "2.00" are equal; text that is not a
	 * number makes BigDecimal throw NumberFormatException.
	 */
	public static int compareTo(String val1, String val2) {
		BigDecimal dec1 = new BigDecimal(val1);
		BigDecimal dec2 = new BigDecimal(val2);
		return dec1.compareTo(dec2);
	}
	
	/**
	 * toggleSoftInput flips the keyboard's state, so calling this while the keyboard is already up
	 * can hide it. Only the view's context is used.
	 */
	public static void showKeyboard(View focusViwe) {
		InputMethodManager m = (InputMethodManager)focusViwe.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		m.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	/**
	 * Does nothing when no dialog is showing; otherwise it dismisses the dialog and clears the
	 * field so the next show starts fresh.
	 */
	public static void closeLoadingProgress() {
		if (appProgressDialog != null) {
			appProgressDialog.dismiss();
			appProgressDialog = null;
		}
	}
	
	public static void showLoadingProgress(Context context) {
		showLoadingProgress(context, "Loading data, please wait...", true);
	}
	
	/**
	 * Replaces any open dialog with an indeterminate one showing text; cancenable decides whether
	 * the back key can dismiss it.
	 */
	public static void showLoadingProgress(Context context, String text, boolean cancenable) {
		if (appProgressDialog != null) {
			closeLoadingProgress();
		}
		appProgressDialog = ProgressDialog.show(context, null, text, true, cancenable);
	}
	
	/**
	 * The size is set in raw pixels, so appFontSize is not scaled for screen density; incre is
	 * added to that base.
	 */
	public static void resetTextFontSize(TextView tv) {
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, appFontSize);
	}
	
	public static void resetTextFontSize(TextView tv, int incre) {
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, appFontSize + incre);
	}
	
	/**
	 * Keeps the last four characters and stars the rest, so a 16-character number becomes twelve
	 * stars followed by its last four. Four or fewer characters come back unchanged.
	 */
	public static String maskCardId(String cardId) {
		String s = "";
		if (cardId.length() > 4) {
			for(int i = 0; i < cardId.length() - 4; i++) {
				s += '*';
			}
			cardId = s + cardId.subSequence(cardId.length() - 4, cardId.length());
		}
		return cardId;
	}
	
	/**
	 * Stops at the first item with quantity 0 and shows at most one message, naming the item by
	 * its menu name for the item's size.
	 */
	public static boolean checkZeroItem(COrderData order, Context context, boolean showMsg) {
		boolean hasZero = false;
		
		COrderItemData item;
		for(int i = 0; i < order.getItems().size(); i++) {
			item = (COrderItemData) order.getItems().get(i);
			if (item.getNumber() == 0) {
				hasZero = true;
				if (showMsg) {
					DialogMessage.showMessage(context, String.format("The \"%s\" quantity is 0.", item.getMenu().getName(item.getSize())));
				}
				break;
			}
		}
		
		return hasZero;
	}
	
	/**
	 * Returns the first gratuity in list order whose customer threshold is at most the guest
	 * count, so list order matters. With thresholds 8 then 6, a table of 7 gets the 6 rule and a
	 * table of 10 gets the 8 rule. Returns null when no rule applies.
	 */
	public static CGratuityData checkGratuity(COrderData order) {
		CGratuityData gratuity;
		
		for (int i = 0; i < appGratuities.size(); i++) {
			gratuity = (CGratuityData) appGratuities.get(i);
			if (order.getGuests() >= gratuity.getCustomers()) {
				return gratuity;
			}
		}
		
		return null;
	}
	
	/**
	 * The cash-in check comes before the settle-right check, so a user who is not cashed in sees
	 * that message first.
	 */
	public static boolean canSettle(Context context) {
		if (appDrawerId == 0) {
			DialogMessage.showError(context, "Please cashier in first.");
			return false;
		}
		
		if (!CRightMgmt.canSettle()) {
			CRightMgmt.showRightErr(context);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Strips parentheses, dashes and spaces, then formats by digit count. Seven digits "5551234"
	 * give "555-1234", ten digits "5551234567" give "(555)123-4567", and eleven digits
	 * "15551234567" split 3-4-4 as "(155)5123-4567". Five or six digits split before the last
	 * four, and other lengths come back as the stripped text.
	 */
	public static String formatPhone(String number) {
		String phone = number.replace("(", "").replace(")", "").replace("-", "").replace(" ", "");
		switch(phone.length()) {
		case 5: phone = String.format("%s-%s", phone.substring(0, 1), phone.substring(1, 5)); break;
		case 6: phone = String.format("%s-%s", phone.substring(0, 2), phone.substring(2, 6)); break;
		case 7: phone = String.format("%s-%s", phone.substring(0, 3), phone.substring(3, 7)); break;
		case 10: phone = String.format("(%s)%s-%s", phone.substring(0, 3), phone.substring(3, 6), phone.substring(6, 10)); break;
		case 11: phone = String.format("(%s)%s-%s", phone.substring(0, 3), phone.substring(3, 7), phone.substring(7, 11)); break;
		}
		return phone;
	}
	
	/**
	 * Clears the caller id for that line before notifying; the byte line widens to an int key, and
	 * the notifier also receives appServerAddr.
	 */
	public static void callAccepted(byte line, String callerID) {
		appCallerIds.remove(line);
		if (appCallAcceptNotifier != null) {
			appCallAcceptNotifier.accepted(appServerAddr, line, callerID);
		}
	}
	
	/**
	 * Reads the schema version from posSysParams row 1006; a missing row or query error leaves 0,
	 * so the check fails.
	 */
	public static boolean checkVersion() {
		int dbVer = 0;
		try {
			SKRecordset datas = MercuryPOSApp.appDataDB.openQuest("select IntValue from posSysParams where ParamId = 1006");
			if (datas.next())
				dbVer = datas.getInt("IntValue");
			datas.close();
		} catch (Exception e) {
			CLogMgmt.writeError(2, "MercuryPOSApp", new Exception(e.getMessage()));
		}
		
		return dbVer >= MIN_DBVER;
	}
}
