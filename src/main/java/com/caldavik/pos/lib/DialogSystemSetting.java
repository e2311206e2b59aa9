/*
 * Builds the system-setting dialog: a two-line list whose rows show the current values of settings
 * kept as static fields on MercuryPOSApp, with each row opening its own editor. refresh rebuilds
 * the row maps in mContents and notifies mAdapter. The single-choice editors write the picked
 * value back to MercuryPOSApp, call the matching save method, then call refresh so the main list
 * shows the new value. Rows are dispatched by position in OnItemClick, so the order in which
 * refresh adds rows must match that switch. The drawer and display-style sub-dialogs get listeners
 * that refresh unless told the edit was cancelled.
 */
package com.caldavik.pos.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DialogSystemSetting {
	private Context mContext;
	private View mView;

	/**
	 * Backing rows for the main list; each map holds a "Title" and a "Desc" string. mAdapter is
	 * built over this same list, so refresh clears and refills it in place and then notifies the
	 * adapter rather than replacing it.
	 */
	private List<Map<String, String>> mContents = new ArrayList<Map<String, String>>();
	private SimpleAdapter mAdapter;

	public interface OnFontSizeChangedListener extends EventListener {
		public abstract void OnFontSizeChanged();
	}

	/**
	 * Caller-supplied callback stored by show; it may be null, and it is only invoked after the
	 * font size really changes.
	 */
	private OnFontSizeChangedListener OnFontSizeChanged;

	public interface OnScreenOrientationChangedListener extends EventListener {
		public abstract void OnScreenOrientationChanged();
	}

	private OnScreenOrientationChangedListener OnScreenOrientationChanged;

	/**
	 * Passed to both DialogDisplayStyle editors (menu and choice style). A cancelled edit leaves
	 * the rows as they are; otherwise refresh rereads the style fields so the new description
	 * shows.
	 */
	private DialogDisplayStyle.OnDisplaySettingFinishedListener OnDisplaySettingFinished = new DialogDisplayStyle.OnDisplaySettingFinishedListener() {

		@Override
		public void OnFinshed(boolean cancelled) {
			if (cancelled) {
				return;
			}

			refresh();
		}

	};

	/**
	 * Same pattern for the drawer editor, so the "Drawer setting" row shows the newly chosen
	 * drawer name after a confirmed edit.
	 */
	private DialogDrawerSetting.OnFinishedListener OnDrawerSettingFinished = new DialogDrawerSetting.OnFinishedListener() {

		@Override
		public void OnFinshed(boolean cancelled) {
			if (cancelled) {
				return;
			}

			refresh();
		}
	};

	/**
	 * Only builds the view and wires the adapter and click handler; rows are not filled until show
	 * calls refresh.
	 */
	public DialogSystemSetting(Context context) {
		mContext = context;

		mView = View.inflate(mContext, R.layout.dialog_list, null);

		ListView list = (ListView) mView.findViewById(R.id.lstLayoutList);
		mAdapter = new SimpleAdapter(mContext, mContents,
				android.R.layout.simple_list_item_2, new String[] {
						"Title", "Desc" }, new int[] {
						android.R.id.text1, android.R.id.text2 });
		list.setAdapter(mAdapter);

		// Clicks are routed by row position, which depends on the fixed order of rows in refresh.
		list.setOnItemClickListener(OnItemClick);
	}

	/**
	 * Reads only the high byte of the style word. Values 0x0000, 0x0100 and 0x0200 get their own
	 * labels, and any other high byte, such as 0x0300, falls to the combined label.
	 */
	private String frameDesc(int style) {
		String desc;
		switch (style & 0xFF00) {
		case 0x0000:
			desc = "<Normal Frame>";
			break;
		case 0x0100:
			desc = "<Hide Order>";
			break;
		case 0x0200:
			desc = "<QSR Frame>";
			break;
		default:
			desc = "<QSR Frame + Hide Order>";
			break;
		}
		return desc;
	}

	/**
	 * Reads only the low byte: zero gives "Normal Button", any other value gives "Small Button".
	 * For example, style 0x0201 is shown by refresh as "<QSR Frame> + Small Button".
	 */
	private String buttonDesc(int style) {
		return 0 == (style & 0x00FF) ? "Normal Button" : "Small Button";
	}

	/**
	 * Levels 0 to 2 get names, and anything above counts debug levels from 1. For example,
	 * appLogLevel 4 gives "Log ON, Level is DEBUG2". When logging is off the level is not shown at
	 * all.
	 */
	private String logDesc() {
		String desc;
		if (MercuryPOSApp.appLogOn) {
			desc = "Log ON";
			switch (MercuryPOSApp.appLogLevel) {
			case 0:
				desc += ", Level is ERROR";
				break;
			case 1:
				desc += ", Level is WARN";
				break;
			case 2:
				desc += ", Level is INFO";
				break;
			default:
				desc += ", Level is DEBUG" + (MercuryPOSApp.appLogLevel - 2);
				break;
			}
		} else {
			desc = "Log OFF";
		}
		return desc;
	}

	/**
	 * Rebuilds every row from the current static settings. Row positions here, 0 through 12 plus
	 * an optional 13, are the positions OnItemClick switches on.
	 */
	private void refresh() {
		mContents.clear();

		Map<String, String> map;

		map = new HashMap<String, String>();
		map.put("Title", "Printer setting");
		map.put("Desc", "Assign receipt/ticket printers");
		mContents.add(map);

		map = new HashMap<String, String>();
		map.put("Title", "Drawer setting");

		// A null physical drawer is shown as "None" rather than calling getName on it.
		map.put("Desc", MercuryPOSApp.appDrawerPhysical == null ? "None"
				: MercuryPOSApp.appDrawerPhysical.getName());
		mContents.add(map);

		map = new HashMap<String, String>();
		map.put("Title", "Screen Orientation");
		map.put("Desc",
				MercuryPOSApp.appScreenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? "LANDSCAPE"
						: "PORTRAIT");
		mContents.add(map);

		map = new HashMap<String, String>();
		map.put("Title", "Normal Font Size");
		map.put("Desc", String.format("%d pixels", MercuryPOSApp.appFontSize));
		mContents.add(map);

		map = new HashMap<String, String>();
		map.put("Title", "Stretch Dinner Room Image");
		map.put("Desc",
				String.format("x%2.1f", MercuryPOSApp.appImageZoomRate / 10.0));
		mContents.add(map);

		map = new HashMap<String, String>();
		map.put("Title", "Menu Button Height");
		map.put("Desc", String.format("%d pixels", MercuryPOSApp.appMenuHeight));
		mContents.add(map);

		map = new HashMap<String, String>();
		map.put("Title", "Function Button Height");
		map.put("Desc",
				String.format("%d pixels", MercuryPOSApp.appFunButtonHeight));
		mContents.add(map);

		map = new HashMap<String, String>();
		map.put("Title", "Menu display style");
		map.put("Desc", frameDesc(MercuryPOSApp.appCategroyShowStyle) + " + "
				+ buttonDesc(MercuryPOSApp.appCategroyShowStyle));
		mContents.add(map);

		map = new HashMap<String, String>();
		map.put("Title", "Choice display style");
		map.put("Desc", frameDesc(MercuryPOSApp.appChoiceShowStyle));
		mContents.add(map);

		map = new HashMap<String, String>();
		map.put("Title", "Log Service Setting");
		map.put("Desc", logDesc());
		mContents.add(map);

		map = new HashMap<String, String>();
		map.put("Title", "URL Setting");
		map.put("Desc", "Setup the URL, such as: Facebook, Twitter");
		mContents.add(map);

		map = new HashMap<String, String>();
		map.put("Title", "Mobile Device");
		map.put("Desc", "Setup the mobile printer and card reader");
		mContents.add(map);

		map = new HashMap<String, String>();
		map.put("Title", "Disable/Enable call-in program");
		map.put("Desc", MercuryPOSApp.appCallinProcess ? "Enabled" : "Disabled");
		mContents.add(map);

		// The EMV row is added last and only outside demo mode, with the SKEDC card provider and a
		// non-zero EMV interface, so position 13 can only be clicked when all three hold.
		if (!MercuryPOSApp.IS_DEMO
				&& MercuryPOSApp.appPOSSetting.getCCProviderId() == CPOSSettingData.CC_PROVIDER_SKEDC
				&& MercuryPOSApp.appPOSSetting.getCCEMVInterface() != 0) {
			map = new HashMap<String, String>();
			map.put("Title", "EMV Terminal");
			map.put("Desc", "Setup the EMV Terminal ID");
			mContents.add(map);
		}

		// Redraws the list from the refilled mContents.
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Stores the two callbacks, which replace any given to an earlier call, then fills the rows
	 * before the dialog is shown so it opens with current values.
	 */
	public void show(OnFontSizeChangedListener OnFontSizeChanged,
			OnScreenOrientationChangedListener OnScreenOrientationChanged) {
		this.OnFontSizeChanged = OnFontSizeChanged;
		this.OnScreenOrientationChanged = OnScreenOrientationChanged;

		refresh();

		new AlertDialog.Builder(mContext).setIcon(R.drawable.menu_syssettings)
				.setTitle("System Setting")
				.setNegativeButton("Close", null).setView(mView).create()
				.show();
	}

	private OnItemClickListener OnItemClick = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Each case must match the row at that position in refresh. The demo check on row 1
			// stops the drawer editor from opening and shows a message instead.
			switch (position) {
			case 0:
				new DialogPrinterSelect(mContext).show();
				break;
			case 1:
				if (MercuryPOSApp.IS_DEMO) {
					DialogMessage
							.showMessage(mContext,
									"This function can not run in Demo version.");
					break;
				}

				new DialogDrawerSetting(mContext, OnDrawerSettingFinished)
						.show();
				break;
			case 2:
				showScreenOrientationSetting();
				break;
			case 3:
				showFontSizeSetting();
				break;
			case 4:
				showRoomImageStretch();
				break;
			case 5:
				showMenuHightSetting();
				break;
			case 6:
				showFunButtonHeightSetting();
				break;
			case 7:
				new DialogDisplayStyle(mContext, 0,
						OnDisplaySettingFinished).show();
				break;
			case 8:
				new DialogDisplayStyle(mContext, 1,
						OnDisplaySettingFinished).show();
				break;
			case 9:
				showLogSetting();
				break;
			case 10:
				showURLSetting();
				break;
			case 11:
				showMobileDevice();
				break;
			case 12:
				showCallinSetting();
				break;
			// Row 13 exists only when refresh added the EMV row, so this case is unreachable
			// otherwise.
			case 13:
				showEMVTerminal();
				break;
			}
		}

	};

	public void showScreenOrientationSetting() {
		View view = View.inflate(mContext, R.layout.dialog_list, null);
		final ListView list = (ListView) view
				.findViewById(R.id.lstLayoutList);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		list.setAdapter(new ArrayAdapter<String>(mContext,
				android.R.layout.simple_list_item_single_choice, new String[] {
						"LANDSCAPE", "PORTRAIT" }));
		// Uses the stored orientation directly as the row index. The Android constants
		// SCREEN_ORIENTATION_LANDSCAPE and SCREEN_ORIENTATION_PORTRAIT are 0 and 1, which match
		// the row order "LANDSCAPE", "PORTRAIT".
		list.setItemChecked(MercuryPOSApp.appScreenOrientation, true);
		new AlertDialog.Builder(mContext).setView(view)
				.setIcon(R.drawable.menu_filter).setTitle("Screen Orientation")
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// Starts from the current value, so if no row is checked nothing changes.
						// Saving, refreshing and the callback happen only when the choice differs
						// from the current value.
						int store = MercuryPOSApp.appScreenOrientation;

						SparseBooleanArray frame = list
								.getCheckedItemPositions();
						if (frame.get(0)) {
							store = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
						} else if (frame.get(1)) {
							store = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
						}

						if (store != MercuryPOSApp.appScreenOrientation) {
							MercuryPOSApp.appScreenOrientation = store;
							MercuryPOSApp.saveScreenOrientationSetting();

							refresh();

							if (OnScreenOrientationChanged != null) {
								OnScreenOrientationChanged
										.OnScreenOrientationChanged();
							}
						}
					}
				}).setNegativeButton("Cancel", null).create().show();
	}

	/**
	 * In demo mode only a message is shown and the setting is not touched.
	 */
	public void showCallinSetting() {
		if (MercuryPOSApp.IS_DEMO) {
			DialogMessage.showMessage(mContext,
					"This function can not run in Demo version.");
		} else {
			View view = View.inflate(mContext, R.layout.dialog_list, null);
			final ListView list = (ListView) view
					.findViewById(R.id.lstLayoutList);
			list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

			list.setAdapter(new ArrayAdapter<String>(mContext,
					android.R.layout.simple_list_item_single_choice,
					new String[] { "Disable call-in program",
							"Eanbel call-in program" }));
			// Maps the boolean onto the two rows: false checks row 0 (disable), true checks row 1
			// (enable).
			list.setItemChecked(MercuryPOSApp.appCallinProcess ? 1 : 0, true);
			new AlertDialog.Builder(mContext).setView(view)
					.setIcon(R.drawable.menu_filter)
					.setTitle("Call-in program")
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {

							SparseBooleanArray frame = list
									.getCheckedItemPositions();
							// The setting is true exactly when row 1 is checked. It is saved and
							// the list refreshed even if the value is unchanged.
							MercuryPOSApp.appCallinProcess = frame.get(1);
							MercuryPOSApp.saveCallinSetting();
							refresh();
						}
					}).setNegativeButton("Cancel", null).create().show();
		}
	}

	public void showFontSizeSetting() {
		View view = View.inflate(mContext, R.layout.dialog_list, null);
		final ListView list = (ListView) view
				.findViewById(R.id.lstLayoutList);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		list.setAdapter(new ArrayAdapter<String>(mContext,
				android.R.layout.simple_list_item_single_choice, new String[] {
						"10 pixels", "12 pixels", "14 pixels(Default)",
						"16 pixels", "18 pixels" }));
		// Rows step by 2 pixels from 10, so the index is (size - 10) / 2. For example, a stored
		// size of 14 checks row 2, "14 pixels(Default)".
		list.setItemChecked((MercuryPOSApp.appFontSize - 10) / 2, true);
		new AlertDialog.Builder(mContext).setView(view)
				.setIcon(R.drawable.menu_filter)
				.setTitle("Normal Font Size")
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// Keeps the old size if no row is checked. Only a real change is saved and
						// reported to the OnFontSizeChanged callback.
						int store = MercuryPOSApp.appFontSize;

						SparseBooleanArray frame = list
								.getCheckedItemPositions();
						if (frame.get(0)) {
							store = 10;
						} else if (frame.get(1)) {
							store = 12;
						} else if (frame.get(2)) {
							store = 14;
						} else if (frame.get(3)) {
							store = 16;
						} else if (frame.get(4)) {
							store = 18;
						}

						if (store != MercuryPOSApp.appFontSize) {
							MercuryPOSApp.appFontSize = store;
							MercuryPOSApp.saveFontSizeSetting();

							refresh();

							if (OnFontSizeChanged != null) {
								OnFontSizeChanged.OnFontSizeChanged();
							}
						}
					}
				}).setNegativeButton("Cancel", null).create().show();
	}

	public void showRoomImageStretch() {
		View view = View.inflate(mContext, R.layout.dialog_list, null);
		final ListView list = (ListView) view
				.findViewById(R.id.lstLayoutList);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		list.setAdapter(new ArrayAdapter<String>(mContext,
				android.R.layout.simple_list_item_single_choice, new String[] {
						"x1.0", "x1.2", "x1.4", "x1.6", "x1.8", "x2.0" }));
		// Same mapping in tenths: a stored rate of 16 gives (16 - 10) / 2 = 3, the "x1.6" row.
		list.setItemChecked((MercuryPOSApp.appImageZoomRate - 10) / 2, true);
		new AlertDialog.Builder(mContext).setView(view)
				.setIcon(R.drawable.menu_filter)
				.setTitle("Stretch Dinner Room Image")
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						SparseBooleanArray frame = list
								.getCheckedItemPositions();
						if (frame.get(0)) {
							MercuryPOSApp.appImageZoomRate = 10;
						} else if (frame.get(1)) {
							MercuryPOSApp.appImageZoomRate = 12;
						} else if (frame.get(2)) {
							MercuryPOSApp.appImageZoomRate = 14;
						} else if (frame.get(3)) {
							MercuryPOSApp.appImageZoomRate = 16;
						} else if (frame.get(4)) {
							MercuryPOSApp.appImageZoomRate = 18;
						} else if (frame.get(5)) {
							MercuryPOSApp.appImageZoomRate = 20;
						}

						// Unlike the font and orientation editors, this saves and refreshes on
						// every OK, changed or not.
						MercuryPOSApp.saveImageZoomRateSetting();

						refresh();
					}
				}).setNegativeButton("Cancel", null).create().show();
	}

	public void showMenuHightSetting() {
		View view = View.inflate(mContext, R.layout.dialog_list, null);
		final ListView list = (ListView) view
				.findViewById(R.id.lstLayoutList);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		list.setAdapter(new ArrayAdapter<String>(mContext,
				android.R.layout.simple_list_item_single_choice, new String[] {
						"50 pixels(Default)", "55 pixels", "60 pixels",
						"65 pixels", "70 pixels", "75 pixels", "80 pixels",
						"85 pixels", "90 pixels", "95 pixels", "100 pixels" }));
		// Rows step by 5 pixels from 50, so a stored 65 gives (65 - 50) / 5 = 3, the "65 pixels"
		// row. On OK the checked row maps back as 50 + 5 × row.
		list.setItemChecked((MercuryPOSApp.appMenuHeight - 50) / 5, true);
		new AlertDialog.Builder(mContext).setView(view)
				.setIcon(R.drawable.menu_filter)
				.setTitle("Menu Button Height")
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						SparseBooleanArray frame = list
								.getCheckedItemPositions();
						if (frame.get(0)) {
							MercuryPOSApp.appMenuHeight = 50;
						} else if (frame.get(1)) {
							MercuryPOSApp.appMenuHeight = 55;
						} else if (frame.get(2)) {
							MercuryPOSApp.appMenuHeight = 60;
						} else if (frame.get(3)) {
							MercuryPOSApp.appMenuHeight = 65;
						} else if (frame.get(4)) {
							MercuryPOSApp.appMenuHeight = 70;
						} else if (frame.get(5)) {
							MercuryPOSApp.appMenuHeight = 75;
						} else if (frame.get(6)) {
							MercuryPOSApp.appMenuHeight = 80;
						} else if (frame.get(7)) {
							MercuryPOSApp.appMenuHeight = 85;
						} else if (frame.get(8)) {
							MercuryPOSApp.appMenuHeight = 90;
						} else if (frame.get(9)) {
							MercuryPOSApp.appMenuHeight = 95;
						} else if (frame.get(10)) {
							MercuryPOSApp.appMenuHeight = 100;
						}

						MercuryPOSApp.saveMenuHeightSetting();

						refresh();
					}
				}).setNegativeButton("Cancel", null).create().show();
	}

	public void showFunButtonHeightSetting() {
		View view = View.inflate(mContext, R.layout.dialog_list, null);
		final ListView list = (ListView) view
				.findViewById(R.id.lstLayoutList);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		list.setAdapter(new ArrayAdapter<String>(mContext,
				android.R.layout.simple_list_item_single_choice, new String[] {
						"50 pixels(Default)", "55 pixels", "60 pixels",
						"65 pixels", "70 pixels", "75 pixels", "80 pixels",
						"85 pixels", "90 pixels", "95 pixels", "100 pixels" }));
		// Same 5-pixel steps as the menu height: a stored 100 checks row 10.
		list.setItemChecked((MercuryPOSApp.appFunButtonHeight - 50) / 5, true);
		new AlertDialog.Builder(mContext).setView(view)
				.setIcon(R.drawable.menu_filter)
				.setTitle("Function Button Height")
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						SparseBooleanArray frame = list
								.getCheckedItemPositions();
						if (frame.get(0)) {
							MercuryPOSApp.appFunButtonHeight = 50;
						} else if (frame.get(1)) {
							MercuryPOSApp.appFunButtonHeight = 55;
						} else if (frame.get(2)) {
							MercuryPOSApp.appFunButtonHeight = 60;
						} else if (frame.get(3)) {
							MercuryPOSApp.appFunButtonHeight = 65;
						} else if (frame.get(4)) {
							MercuryPOSApp.appFunButtonHeight = 70;
						} else if (frame.get(5)) {
							MercuryPOSApp.appFunButtonHeight = 75;
						} else if (frame.get(6)) {
							MercuryPOSApp.appFunButtonHeight = 80;
						} else if (frame.get(7)) {
							MercuryPOSApp.appFunButtonHeight = 85;
						} else if (frame.get(8)) {
							MercuryPOSApp.appFunButtonHeight = 90;
						} else if (frame.get(9)) {
							MercuryPOSApp.appFunButtonHeight = 95;
						} else if (frame.get(10)) {
							MercuryPOSApp.appFunButtonHeight = 100;
						}

						MercuryPOSApp.saveFunButtonHeightSetting();

						refresh();
					}
				}).setNegativeButton("Cancel", null).create().show();
	}

	/**
	 * Adapter for the log action list. Rows 0 and 1 are one-shot actions, and row 2 is the log
	 * on/off toggle whose checked state is read when OK is pressed.
	 */
	class LogActionAdapter extends BaseAdapter {
		private String[] mItems = { "Clear Log Data", "Export to SDCard",
				"Log ON" };
		private Context mContext;

		public LogActionAdapter(Context context) {
			super();

			mContext = context;
		}

		@Override
		public int getCount() {
			return mItems.length;
		}

		@Override
		public Object getItem(int position) {
			return mItems[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;

			// the first two rows are plain actions, the last one is a checkable toggle
			if (position < 2) {
				v = LayoutInflater.from(mContext).inflate(
						android.R.layout.simple_list_item_1, parent, false);
			} else {
				v = LayoutInflater.from(mContext).inflate(
						android.R.layout.simple_list_item_multiple_choice,
						parent, false);
			}

			TextView label = (TextView) v.findViewById(android.R.id.text1);
			label.setText(mItems[position]);

			return v;
		}
	}

	/**
	 * Builds a two-list dialog on the settle-list filter layout, relabelled for log actions and
	 * log levels. Actions run immediately when clicked, while the on/off toggle and the level are
	 * only stored when OK is pressed.
	 */
	public void showLogSetting() {
		View view = View.inflate(mContext,
				R.layout.dialog_settle_list_filter, null);
		((TextView) view.findViewById(R.id.labSettleListFilterType))
				.setText("Log Action:");
		((TextView) view.findViewById(R.id.labSettleListFilterStatus))
				.setText("Log Level:");

		final ListView lstAction = (ListView) view
				.findViewById(R.id.lstSettleListFilterType);
		lstAction.setAdapter(new LogActionAdapter(mContext));
		// Multiple-choice mode lets row 2 keep its own checked state apart from the action rows.
		lstAction.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// Presets the toggle from the current setting; the action rows are never preset.
		lstAction.setItemChecked(2, MercuryPOSApp.appLogOn);
		lstAction.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Row 2 has no case here; its click only changes the checked state, which is read
				// on OK.
				switch (position) {
				case 0:
					CLogMgmt.clear(mContext);
					break;
				case 1:
					CLogMgmt.saveToFile(mContext);
					break;
				}
			}
		});

		final ListView lstLevel = (ListView) view
				.findViewById(R.id.lstSettleListFilterStatus);
		lstLevel.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lstLevel.setAdapter(new ArrayAdapter<String>(mContext,
				android.R.layout.simple_list_item_single_choice, new String[] {
						"Warn", "Infomation", "Debug 1", "Debug 2", "Debug 3" }));
		// Row 0 is Warn, so each row stands one below its level number.
		lstLevel.setItemChecked(MercuryPOSApp.appLogLevel - CLogMgmt.LEVEL_WARN, true);

		// Fixes each list's height to 65 dp per row: 3 action rows and 5 level rows.
		lstAction.getLayoutParams().height = MercuryPOSApp.dip2px(mContext, 65) * 3;
		lstLevel.getLayoutParams().height = MercuryPOSApp.dip2px(mContext, 65) * 5;

		new AlertDialog.Builder(mContext).setView(view)
				.setIcon(R.drawable.menu_filter).setTitle("Log Service Setting")
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						SparseBooleanArray frame = lstAction
								.getCheckedItemPositions();
						// Only row 2 is read, so check marks left on the action rows have no
						// effect on the setting.
						MercuryPOSApp.appLogOn = frame.get(2);

						SparseBooleanArray level = lstLevel
								.getCheckedItemPositions();
						// In single-choice mode at most one level row should be checked, so
						// keyAt(0) is taken as the pick and converted back by adding LEVEL_WARN.
						// If nothing is checked, the old level is kept.
						if (level.size() > 0) {
							MercuryPOSApp.appLogLevel = level.keyAt(0) + CLogMgmt.LEVEL_WARN;
						}

						MercuryPOSApp.saveLogSetting();

						refresh();
					}
				}).setNegativeButton("Cancel", null).create().show();
	}

	/**
	 * Shows the two link URLs in their own list, and each click edits one of them through an input
	 * dialog. The main list is not refreshed because its URL row has a fixed description.
	 */
	public void showURLSetting() {
		View view = View.inflate(mContext, R.layout.dialog_list, null);

		List<Map<String, String>> urls = new ArrayList<Map<String, String>>();
		// Kept final so the click handler can update the same map the adapter shows, letting
		// notifyDataSetChanged display the new URL.
		final Map<String, String> facebook = new HashMap<String, String>();
		facebook.put("Name", "Facebook");
		facebook.put("URL", MercuryPOSApp.appURLFacebook);
		urls.add(facebook);
		final Map<String, String> twitter = new HashMap<String, String>();
		twitter.put("Name", "Twitter");
		twitter.put("URL", MercuryPOSApp.appURLTwitter);
		urls.add(twitter);

		final ListView list = (ListView) view
				.findViewById(R.id.lstLayoutList);
		// Position 0 is Facebook and any other position is Twitter, matching the order of the two
		// maps in urls.
		list.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String url;
				String title;

				if (0 == position) {
					url = MercuryPOSApp.appURLFacebook;
					title = "Facebook URL";
				} else {
					url = MercuryPOSApp.appURLTwitter;
					title = "Twitter URL";
				}

				DialogSimpleInput dsi = new DialogSimpleInput(mContext,
						R.drawable.dinein_small, title, "Please input the URL:",
						url, 1, 0, R.drawable.waiter);
				// Only a true result from show commits the value: to the static field, to the row
				// map, and then to storage through saveLinkURL.
				if (dsi.show()) {
					url = dsi.getValue();
					if (0 == position) {
						MercuryPOSApp.appURLFacebook = url;
						facebook.put("URL", url);
					} else {
						MercuryPOSApp.appURLTwitter = url;
						twitter.put("URL", url);
					}

					((SimpleAdapter) list.getAdapter())
							.notifyDataSetChanged();

					MercuryPOSApp.saveLinkURL();
				}

			}
		});

		// The adapter is set after the click listener, but it is built over the same urls list
		// holding the facebook and twitter maps that the listener updates.
		list.setAdapter(new SimpleAdapter(mContext, urls,
				android.R.layout.simple_list_item_2, new String[] {
						"Name", "URL" }, new int[] {
						android.R.id.text1, android.R.id.text2 }));

		new AlertDialog.Builder(mContext).setIcon(R.drawable.menu_filter)
				.setTitle("URL Setting").setNegativeButton("Close", null)
				.setView(view).create().show();
	}

	/**
	 * Hands off entirely to DialogMobileDeviceSetting with this dialog's context.
	 */
	void showMobileDevice() {
		new DialogMobileDeviceSetting().show(mContext);
	}

	/**
	 * Edits the EMV terminal ID through a single input dialog prefilled with the current value.
	 */
	void showEMVTerminal() {
		String terminal = MercuryPOSApp.appEMVTerminal;
		DialogSimpleInput dsi = new DialogSimpleInput(mContext, R.drawable.dinein_small,
				"EMV Terminal", "Please input the Terminal ID:",
				terminal, 1, 0, R.drawable.waiter);
		// The new ID is stored and saved only when show returns true. The main list is not
		// refreshed, since the EMV row's description does not include the ID.
		if (dsi.show()) {
			MercuryPOSApp.appEMVTerminal = dsi.getValue();
			MercuryPOSApp.saveEMVTerminal();
		}
	}
}
