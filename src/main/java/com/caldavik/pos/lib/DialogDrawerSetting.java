/*
 * Edits the cash drawer setting: which printer the drawer goes through and the command code sent
 * to open it. The constructor loads printer names from the tmpPrinters table once. show() lists
 * them with the current drawer's printer preselected and its code filled in. Test sends the code
 * to the chosen printer without saving. Ok stores printer and code in
 * MercuryPOSApp.appDrawerPhysical, writes it to the database, refreshes the available drawer and
 * notifies the listener. Both buttons need a checked printer and a non-empty code, and do nothing
 * otherwise.
 */
package com.caldavik.pos.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

public class DialogDrawerSetting {
    public interface OnFinishedListener extends EventListener {
        public void OnFinshed(boolean canceled);
    }

    private Context mContext = null;
    private OnFinishedListener mOnFinshed;
    /**
     * Trimmed printer names in query order; a list row index maps straight into this list.
     */
    private List<String> mPrinters;

    /**
     * Clears and refills mPrinters sorted by name. On any error it logs and keeps whatever rows
     * were read before the failure, so the list can be empty or partial.
     */
    private void loadPrinters() {
        mPrinters.clear();
        try {
            SKRecordset res = MercuryPOSApp.appDataDB.openQuest("select PrinterName from tmpPrinters order by PrinterName");
            try {
                while (res.next()) {
                    mPrinters.add(res.getString("PrinterName").trim());
                }
            } finally {
                // Closed in finally so the recordset is released even when reading a row throws.
                res.close();
            }
        } catch (Exception e) {
            CLogMgmt.writeError(2, getClass().getSimpleName(), new Exception(e.getMessage()));
        }
    }

    /**
     * Creates the drawer record with style 3 only when none exists, so an existing record keeps
     * its style. Connection id, printer and code are overwritten on every save.
     */
    private void doSaveDrawer(String printer, String code) {
        if (MercuryPOSApp.appDrawerPhysical == null) {
            MercuryPOSApp.appDrawerPhysical = new CDrawerData();
            MercuryPOSApp.appDrawerPhysical.setStyle(3);
        }
        MercuryPOSApp.appDrawerPhysical.setConnectId(MercuryPOSApp.appClientId);
        MercuryPOSApp.appDrawerPhysical.setPrinter(printer);
        MercuryPOSApp.appDrawerPhysical.setCommandCode(code);
        MercuryPOSApp.appDrawerPhysical.saveToDB(MercuryPOSApp.appDataDB);
        MercuryPOSApp.getAvailableDrawer();
    }

    /**
     * Sends the open command right away and then shows a message that only confirms it was sent;
     * nothing is saved.
     */
    private void doTestDrawer(String printer, String code) {
        MercuryPOSApp.openDrawer(mContext, printer, code);
        DialogMessage.showMessage(mContext,
                "Command has been sent.");
    }

    /**
     * The list must exist before loadPrinters() fills it. Printers added to the table later are
     * not seen by this instance.
     */
    public DialogDrawerSetting(Context context, OnFinishedListener onFinished) {
        mPrinters = new ArrayList<String>();
        mContext = context;
        mOnFinshed = onFinished;
        loadPrinters();
    }

    public void show() {
        View view = View.inflate(mContext, R.layout.dialog_drawer, null);

        final ListView list = (ListView) (view.findViewById(R.id.lstPrinters));
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        list.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_single_choice,
                        mPrinters));
        // Checks the first name that matches the saved printer, ignoring case. If none matches, no
        // row is checked, and Test and Ok do nothing until the user picks one.
        if (MercuryPOSApp.appDrawerPhysical != null) {
            String printer = MercuryPOSApp.appDrawerPhysical.getPrinter();
            for (int i = 0; i < mPrinters.size(); i++) {
                if (mPrinters.get(i).equalsIgnoreCase(printer)) {
                    list.setItemChecked(i, true);
                    break;
                }
            }
        }
        ((TextView) (view.findViewById(R.id.labPrinter))).setText("Printer:");
        ((TextView) (view.findViewById(R.id.labCommand))).setText("Command Code:");

        final EditText edtCommand = (EditText) (view.findViewById(R.id.edtCommandCode));
        // The field is empty when no drawer is stored yet, so the length guard in both buttons
        // blocks saving until a code is typed.
        edtCommand.setText(MercuryPOSApp.appDrawerPhysical == null ? "" :
                MercuryPOSApp.appDrawerPhysical.getCommandCode());

        Button btnCommand = (Button) (view.findViewById(R.id.btnCommand));
        btnCommand.setText("Test");
        btnCommand.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // getCheckedItemPosition() is -1 when no row is checked, and the guard treats that
                // like an empty code.
                int idx = list.getCheckedItemPosition();
                String cmd = edtCommand.getText().toString();
                if ((idx < 0) || (cmd.length() == 0))
                    return;
                String printer = mPrinters.get(idx);
                doTestDrawer(printer, cmd);
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                                                     .setView(view)
                                                     .setIcon(R.drawable.drawer)
                                                     .setTitle("Drawer Setting")
                                                     .setPositiveButton("Ok",
                                                                        new DialogInterface.OnClickListener() {
                                                                            public void onClick(DialogInterface dialog,
                                                                                                int whichButton) {
                                                                                int idx = list.getCheckedItemPosition();
                                                                                String cmd = edtCommand.getText().toString();
                                                                                // When the guard fails, this returns without saving
                                                                                // or calling the listener, but the AlertDialog still
                                                                                // closes, because a positive button dismisses by
                                                                                // default.
                                                                                if ((idx < 0) || (cmd.length() == 0))
                                                                                    return;
                                                                                String printer = mPrinters.get(idx);
                                                                                doSaveDrawer(printer, cmd);
                                                                                if (mOnFinshed != null)
                                                                                    mOnFinshed.OnFinshed(false);
                                                                            }
                                                                        })
                                                     .setNegativeButton("Cancel", null);
        builder.create().show();
    }
}
