/*
 * Lets the user pick how the menu or choice screen is drawn, and stores the pick in the shared
 * MercuryPOSApp style fields. The constructor stores a context, a mode and an optional listener.
 * show() then opens one of two dialogs, chosen by that mode. Each dialog preselects its radio rows
 * from the current packed style value. On Ok it writes a new value back and calls
 * saveDisplayStyle(), which persists it and tells the listener. Cancel closes the dialog with no
 * write and no callback.
 */
package com.caldavik.pos.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.EventListener;

public class DialogDisplayStyle {
    /**
     * Callback run after a style is saved. The code here passes only false, because Cancel has a
     * null handler and never reaches it.
     */
    public interface OnDisplaySettingFinishedListener extends EventListener {
        public void OnFinshed(boolean canceled);
    }

    private Context mContext = null;
    private OnDisplaySettingFinishedListener mOnFinshed;
    /**
     * Dialog mode: 1 opens the choice dialog, and any other value opens the menu dialog.
     */
    private int mStyle;

    /**
     * Both dialogs' Ok handlers call this after they have assigned the new value to the
     * MercuryPOSApp field. It persists the style and then reports a finish that was not canceled;
     * a null listener is skipped.
     */
    private void saveDisplayStyle() {
        MercuryPOSApp.saveDisplayStyle();
        if (mOnFinshed != null)
            mOnFinshed.OnFinshed(false);
    }

    /**
     * Builds the menu style dialog from the settle filter layout, relabelling its two headers and
     * reusing its two lists for the frame choice and the button choice.
     */
    private void showMenu() {
        View view = View.inflate(mContext, R.layout.dialog_settle_list_filter, null);
        ((TextView) (view.findViewById(R.id.labSettleListFilterType))).setText("Frame Style:");
        ((TextView) (view.findViewById(R.id.labSettleListFilterStatus))).setText("Button Style:");
        final ListView lstFrame = (ListView) (view.findViewById(R.id.lstSettleListFilterType));
        lstFrame.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lstFrame.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_single_choice,
                new String[]{"Normal Frame",
                             "Hide Order",
                             "QSR Frame",
                             "QSR Frame + Hide Order"}));

        // high byte holds the frame style, low byte the button style
        switch (MercuryPOSApp.appCategroyShowStyle & 0xff00) {
            // Maps the frame byte to a row: 0 gives Normal Frame, 256 gives Hide Order, 512 gives
            // QSR Frame, and any other high byte falls to row 3. For example, 513 masks to 512 and
            // checks QSR Frame.
            case 0:
                lstFrame.setItemChecked(0, true);
                break;
            case 256:
                lstFrame.setItemChecked(1, true);
                break;
            case 512:
                lstFrame.setItemChecked(2, true);
                break;
            default:
                lstFrame.setItemChecked(3, true);
                break;
        }

        final ListView lstButton = (ListView) (view.findViewById(R.id.lstSettleListFilterStatus));
        lstButton.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lstButton.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_single_choice,
                new String[]{"Normal Button",
                             "Small Button"}));
        // Any non-zero low byte counts as Small Button, so 513 shows QSR Frame with Small Button.
        if ((MercuryPOSApp.appCategroyShowStyle & 0xff) == 0)
            lstButton.setItemChecked(0, true);
        else
            lstButton.setItemChecked(1, true);
        // Each list is given a fixed height of 65dp per row times its row count, four and two, so
        // it is sized for all of its rows.
        lstFrame.getLayoutParams().height = MercuryPOSApp.dip2px(mContext, 65) * 4;
        lstButton.getLayoutParams().height = MercuryPOSApp.dip2px(mContext, 65) * 2;

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                                                     .setView(view)
                                                     .setIcon(R.drawable.menu_filter)
                                                     .setTitle("Menu display style")
                                                     .setPositiveButton("Ok",
                                                                        new DialogInterface.OnClickListener() {
                                                                            public void onClick(DialogInterface dialog,
                                                                                                int which) {
                                                                                // Reads the checked frame row back into a high byte.
                                                                                // Row 3, or no checked row, gives 768, so a stored
                                                                                // high byte above 768 is rewritten as 768 once Ok is
                                                                                // pressed.
                                                                                SparseBooleanArray check = lstFrame.getCheckedItemPositions();
                                                                                int sty;
                                                                                if (check.get(0))
                                                                                    sty = 0;
                                                                                else if (check.get(1))
                                                                                    sty = 256;
                                                                                else if (check.get(2))
                                                                                    sty = 512;
                                                                                else
                                                                                    sty = 768;

                                                                                // Row 0 leaves the low byte at 0, and any other
                                                                                // state sets it to 1. For example, QSR Frame with
                                                                                // Small Button gives 512 | 1 = 513.
                                                                                check = lstButton.getCheckedItemPositions();
                                                                                if (check.get(0))
                                                                                    sty |= 0;
                                                                                else
                                                                                    sty |= 1;
                                                                                // The whole value is replaced, so any bits outside
                                                                                // these two choices are dropped.
                                                                                MercuryPOSApp.appCategroyShowStyle =
                                                                                        sty;
                                                                                saveDisplayStyle();
                                                                            }
                                                                        })
                                                     .setNegativeButton("Cancel", null);
        builder.create().show();
    }

    /**
     * Builds the choice style dialog, which has a single list with two frame rows and no button
     * choice.
     */
    private void showChoice() {
        View view = View.inflate(mContext, R.layout.dialog_list, null);
        final ListView list = (ListView) (view.findViewById(R.id.lstLayoutList));
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_single_choice,
                new String[]{"Normal Frame",
                             "Hide Order"}));
        // Only the high byte is read: 0 checks Normal Frame, and any non-zero high byte checks
        // Hide Order, whatever the low byte holds.
        switch (MercuryPOSApp.appChoiceShowStyle & 0xff00) {
            case 0:
                list.setItemChecked(0, true);
                break;
            default:
                list.setItemChecked(1, true);
                break;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                                                     .setView(view)
                                                     .setIcon(R.drawable.menu_filter)
                                                     .setTitle("Choice display style")
                                                     .setPositiveButton("Ok",
                                                                        new DialogInterface.OnClickListener() {
                                                                            public void onClick(DialogInterface dialog,
                                                                                                int which) {
                                                                                SparseBooleanArray check = list.getCheckedItemPositions();
                                                                                // Writes 0 or 256 outright, so any low byte held in
                                                                                // appChoiceShowStyle before is cleared.
                                                                                if (check.get(0))
                                                                                    MercuryPOSApp.appChoiceShowStyle =
                                                                                            0;
                                                                                else
                                                                                    MercuryPOSApp.appChoiceShowStyle =
                                                                                            256;
                                                                                saveDisplayStyle();
                                                                            }
                                                                        })
                                                     .setNegativeButton("Cancel", null);
        builder.create().show();
    }

    /**
     * showstyle selects the dialog that show() opens. finshed may be null, in which case saving
     * still happens without a callback.
     */
    public DialogDisplayStyle(Context context, int showstyle, OnDisplaySettingFinishedListener finshed) {
        mContext = context;
        mStyle = showstyle;
        mOnFinshed = finshed;
    }

    /**
     * Nothing is built until this runs, and each call builds a fresh dialog from the field's
     * current value.
     */
    public void show() {
        if (mStyle == 1)
            showChoice();
        else
            showMenu();
    }
}
