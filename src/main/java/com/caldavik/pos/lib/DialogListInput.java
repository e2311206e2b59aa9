/*
 * Shows a list dialog and reports which row was picked. Each show() overload builds an AlertDialog
 * from strings or an adapter, stores it in the inherited mDialog and returns doLoop()'s result. A
 * row click records its index, clears the inherited canceled flag and dismisses the dialog.
 * getSelected() and getAdapter() read the outcome afterwards.
 */
package com.caldavik.pos.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.BaseAdapter;

public class DialogListInput extends DialogBase {
    private String mTitle;
    private int mIconId;
    private Context mContext = null;
    private int mDefault;
    /**
     * Starts at the default index, so after Cancel it still holds the default, or -1 from
     * show(String[]).
     */
    private int mSelected;
    private BaseAdapter mAdapter = null;

    public DialogListInput(Context context, int iconId, String title) {
        mContext = context;
        mIconId = iconId;
        mTitle = title;
    }

    public boolean show(int defItem, String[] items) {
        mDefault = defItem;
        mSelected = defItem;
        // Cleared so that getAdapter() returns null for string lists rather than an adapter from
        // an earlier call.
        mAdapter = null;

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setIcon(mIconId).setTitle(mTitle);
        // Radio rows with defItem checked; one click both picks a row and closes the dialog, so
        // there is no Ok button.
        builder.setSingleChoiceItems(items, mDefault, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                mCanceled = false;
                mSelected = whichButton;
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", onCancel);

        mDialog = builder.create();
        mDialog.show();

        return doLoop();
    }

    public boolean show(String[] items) {
        mDefault = -1;
        mSelected = -1;
        mAdapter = null;

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setIcon(mIconId).setTitle(mTitle);
        // Plain rows with no default, so mSelected stays -1 unless a row is clicked.
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                mCanceled = false;
                mSelected = whichButton;
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", onCancel);

        mDialog = builder.create();
        mDialog.show();

        return doLoop();
    }

    public boolean show(int defItem, BaseAdapter adapter) {
        // Same as the three-argument form with no extra view.
        return show(defItem, null, adapter);
    }

    public boolean show(int defItem, View view, BaseAdapter adapter) {
        mDefault = defItem;
        mSelected = defItem;
        mAdapter = adapter;

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setIcon(mIconId).setTitle(mTitle);
        // The optional view is set alongside the adapter rows.
        if (view != null) {
            builder.setView(view);
        }
        builder.setSingleChoiceItems(adapter, mDefault, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                mCanceled = false;
                mSelected = whichButton;
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", onCancel);

        mDialog = builder.create();
        mDialog.show();

        return doLoop();
    }

    public BaseAdapter getAdapter() {
        return mAdapter;
    }

    public int getSelected() {
        return mSelected;
    }
}
