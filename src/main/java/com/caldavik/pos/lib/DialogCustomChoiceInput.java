/*
 * Shows a dialog for entering a custom choice name and price, offering names read from posReason
 * as completions. show fills the fields and opens the dialog; OK stores the choice and builds a
 * CChoiceData from the returned id, while Cancel only marks the input canceled. On dismissal,
 * whichever way it happens, the listener given to show receives mCanceled, mChoice and mPrice. OK
 * is disabled while the name is empty.
 */
package com.caldavik.pos.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;

import java.sql.CallableStatement;
import java.sql.Types;
import java.util.EventListener;

public class DialogCustomChoiceInput {
	public interface OnInputListener extends EventListener {
		public void OnInput(boolean canceled, CChoiceData choice, double price);
	}

	private Context mContext;
	private View mView;
	private AutoCompleteTextView edtName;
	private ArrayAdapter<String> mNameAdapter;
	private EditText edtPrice;
	private boolean mCanceled;
	private OnInputListener mDoOnInput;
	private AlertDialog mDialog;
	private String mName;
	private double mPrice;
	/**
	 * Set only by a successful save and not reset by show, so the listener may receive a choice
	 * from an earlier save together with a canceled flag.
	 */
	private CChoiceData mChoice = null;

	public DialogCustomChoiceInput(Context context) {
		mContext = context;
		mView = View.inflate(mContext, R.layout.dialog_custom_choice, null);

		{
			edtName = (AutoCompleteTextView) mView
					.findViewById(R.id.edtCustomChoiceName);
			edtName.setHint("Choice Name");
			edtName.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.waiter, 0);
			edtName.addTextChangedListener(DoOnNameChanged);
			edtName.setSelectAllOnFocus(true);
		}
		{
			edtPrice = (EditText) mView
					.findViewById(R.id.edtCustomChoicePrice);
			edtPrice.setHint("Choice Price");
			edtPrice.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					android.R.drawable.ic_dialog_dialer, 0);
			edtPrice.setSelectAllOnFocus(true);
		}

		// Completions are loaded once here, so names saved later appear only in a new instance.
		mNameAdapter = new ArrayAdapter<String>(mContext,
				android.R.layout.simple_dropdown_item_1line);
		loadNames();
		edtName.setAdapter(mNameAdapter);
		createDialog();
	}

	private void createDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setIcon(R.drawable.hostess);
		builder.setTitle("Custom Choice");
		builder.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						mCanceled = false;
						mName = edtName.getText().toString();
						// A failed save makes mCanceled true, so the listener sees it as canceled.
						mPrice = MercuryPOSApp.strToDouble(edtPrice.getText()
								.toString());
						mCanceled = !save(mName, mPrice);
					}
				});
		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						mCanceled = true;
						mName = edtName.getText().toString();
						mPrice = 0;
					}
				});
		builder.setView(mView);
		mDialog = builder.create();
		mDialog.setOnDismissListener(onDismissListener);
	}

	private void loadNames() {
		// Fills the completion list with trimmed names of the matching posReason rows in name
		// order; a failure is logged and leaves the list partial or empty.
		String sql = String
				.format("select ReasonName from posReason where ReasonType = %d order by ReasonName",
						2);
		try {
			SKRecordset datas = MercuryPOSApp.appDataDB.openQuest(sql);
			try {
			while (datas.next()) {
				mNameAdapter.add(datas.getString("ReasonName").trim());
			}
			} finally {
				datas.close();
			}
		} catch (Exception e) {
			CLogMgmt.writeError(2,
					getClass().getSimpleName(),
					new Exception(e.getMessage()));
		}
	}

	/**
	 * Returns true and sets mChoice once an id is obtained; any exception is logged, returns false
	 * and leaves mChoice unchanged.
	 */
	private boolean save(String name, double price) {
		boolean succ = false;
		try {
			int cId;
			if (MercuryPOSApp.IS_DEMO) {
				// demo mode keeps custom choices locally, with ids from CChoiceData.CUSTOM_ID up
				SKRecordset datas = MercuryPOSApp.appDataDB
						.openQuest("select ifnull(max(CId), 9000000) from posChoice where CId >= 9000000");
				// The ifnull turns an empty range into 9000000, so the first id is 9000001;
				// CUSTOM_ID is used only when the query returns no row.
				if (datas.first()) {
					cId = datas.getInt(0) + 1;
				} else {
					cId = CChoiceData.CUSTOM_ID;
				}
				datas.close();

				MercuryPOSApp.appDataDB
						.exec("insert into posChoice(CId, [Name], NameRId, ActiveFlag, Mask, PriceModifier, FixAmount, Percentage, SchId) values(?, ?, 0, 1, 0, 0, 0, 0, 0)",
								new String[] {
								String.valueOf(cId), name
								});

				// Every demo custom choice joins this one set, which is created once if missing,
				// and each choice is linked to it only once.
				int setId = 9000000;
				datas = MercuryPOSApp.appDataDB
						.openQuest("select * from posChoiceSet where SetId = "
								+ setId);
				if (!datas.first()) {
					MercuryPOSApp.appDataDB
							.exec(String.format(
									"insert into posChoiceSet(SetId, [Name], NameRId, IsMultiChoice, ActiveFlag, OverridePrice, FixAmount, Percentage)"
											+ "values(%d, 'Custom', 0, 1, 1, 0, 0, 0)",
									setId));

				}
				datas.close();

				datas = MercuryPOSApp.appDataDB
						.openQuest("select * from posChoiceSetList where CId = "
								+ cId);
				if (!datas.first()) {
					MercuryPOSApp.appDataDB
							.exec(String
									.format("insert into posChoiceSetList(SetId, CId, CSId) values(%d, %d, 0)",
											setId, cId));
				}
				datas.close();

				datas = MercuryPOSApp.appDataDB
						.openQuest(String
								.format("select * from posReason where ReasonName = '%s'",
										name.replace("'", "''")));
				// Single quotes are doubled for the SQL literal; the name is added to posReason
				// only when no row has it yet.
				boolean exist = datas.first();
				datas.close();

				if (!exist) {
					int rowId = MercuryPOSApp
							.getRowId(42);
					MercuryPOSApp.appDataDB
							.exec("insert into posReason(ReasonId, ReasonType, ReasonName) values(?, 2, ?)",
									new String[] {
									String.valueOf(rowId), name
									});
				}
			} else {
				// Otherwise the SaveCustomChoice procedure stores the choice and returns the new
				// id as its third parameter, read by index 3 through JDBC on SQL Server and by
				// paramGet(2) through the procedure wrapper.
				if (MercuryPOSApp.appDataDB.getDBType() == SKDBCtrl.DB_SQLSERVER) {
					CallableStatement cstmt = MercuryPOSApp.appDataDB
							.getConnection()
							.prepareCall("{call SaveCustomChoice(?, ?, ?, ?)}");
					try {
						cstmt.setString(1, name);
						cstmt.setDouble(2, price);
						cstmt.registerOutParameter(3, Types.INTEGER);
						cstmt.registerOutParameter(4, Types.INTEGER);
						cstmt.execute();
						cId = cstmt.getInt(3);
					} finally {
						cstmt.close();
					}
				} else {
					SKDBClient.MyProcedure procedure = MercuryPOSApp.appDataDB
							.openProcedure("SaveCustomChoice");
					procedure.paramAdd(name);
					procedure.paramAdd(price);
					procedure.paramAdd(0);
					procedure.paramAdd(0);
					procedure.exec();
					cId = (Integer) procedure.paramGet(2);
				}
			}
			mChoice = CChoiceData.craeteCustomChoice(cId, name);
			succ = true;
		} catch (Exception e) {
			CLogMgmt.writeError(2,
					getClass().getSimpleName(),
					new Exception(e.getMessage()));
		}
		return succ;
	}

	private void doOnInput() {
		if (mDoOnInput != null) {
			mDoOnInput.OnInput(mCanceled, mChoice, mPrice);
		}
	}

	/**
	 * getButton gives null before the dialog is shown, which is why show calls this again after
	 * mDialog.show().
	 */
	private void checkInput() {
		if (mDialog != null) {
			Button button = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
			if (button != null) {
				button.setEnabled(edtName.getText().length() > 0);
			}
		}
	}

	private DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
		public void onDismiss(DialogInterface dialog) {
			doOnInput();
		}
	};

	private TextWatcher DoOnNameChanged = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		public void afterTextChanged(Editable s) {
			checkInput();
		}
	};

	/**
	 * mCanceled starts true so dismissing by back or an outside touch reports canceled. The price
	 * is written with two decimals, for example 3.5 as "3.50".
	 */
	public void show(String name, double price,
			OnInputListener onInput) {
		mCanceled = true;
		edtName.setText(name);
		edtPrice.setText(String.format("%4.2f", price));
		mDoOnInput = onInput;
		mDialog.show();
		checkInput();
	}

}
