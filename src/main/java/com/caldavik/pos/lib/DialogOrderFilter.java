/*
 * Lets the user pick order types (several at once) and one order status, encoded as an int bit
 * mask: 0x01 dine-in, 0x02 bar, 0x04 takeout, and status bits 0x100, 0x200 and 0x400. show turns a
 * mask into checked rows and getFilter turns checked rows back into a mask. The dialog is built
 * once and reused, and the onDone listener runs on Ok so the caller can read getFilter there.
 */
package com.caldavik.pos.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class DialogOrderFilter {
	/**
	 * 1 << 8, 1 << 9 and 1 << 10 equal 0x100, 0x200 and 0x400, the literals show tests.
	 */
	public static final int FILTER_OPENNING = 1 << 8;
	public static final int FILTER_CLOSED = 1 << 9;
	public static final int FILTER_VOIDED = 1 << 10;
	
	private Context mContext;
	private OnClickListener DoOnDone;
	private ListView lstType;
	private ListView lstStatus;
	private AlertDialog mDialog;
	private View mView;
	
	public DialogOrderFilter(Context context, OnClickListener onDone){
		mContext = context;
		DoOnDone = onDone;
		mView = View.inflate(mContext, R.layout.dialog_settle_list_filter, null);
		lstType = (ListView)mView.findViewById(R.id.lstSettleListFilterType);
		lstType.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		ArrayAdapter<String> types = new ArrayAdapter<String>(mContext, 
				android.R.layout.simple_list_item_multiple_choice, 
				new String[]{"Bar Order", "DineIn Ordre", "Takeout Order"});
		lstType.setAdapter(types);
		lstStatus = (ListView)mView.findViewById(R.id.lstSettleListFilterStatus);
		lstStatus.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		ArrayAdapter<String> status = new ArrayAdapter<String>(mContext, 
				android.R.layout.simple_list_item_single_choice, 
				new String[]{"Openning Order", "Closed Ordre", "Voided Order"});
		lstStatus.setAdapter(status);
		// Each list is made 65 dp per row times the row count, for example 3 rows giving 195 dp
		// converted to pixels. The status list copies that height.
		lstType.getLayoutParams().height = MercuryPOSApp.dip2px(mContext, 65) * types.getCount();
		lstStatus.getLayoutParams().height = lstType.getLayoutParams().height;
		createDialog();
	}
	
	public void createDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setNegativeButton("Cancel", null);
		builder.setPositiveButton("Ok", new OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				if (DoOnDone != null){
					DoOnDone.onClick(dialog, whichButton);
				}
			}
		});
		builder.setView(mView);
		mDialog = builder.create();
		mDialog.setIcon(R.drawable.menu_filter);
		mDialog.setTitle("Order Filter");
	}
	
	public void show(int filter){
		// Row order differs from bit order: row 0 (bar) is 0x02 and row 1 (dine-in) is 0x01.
		lstType.setItemChecked(0, (filter & 0x02) == 0x02);//bar
		lstType.setItemChecked(1, (filter & 0x01) == 0x01);//dinein
		lstType.setItemChecked(2, (filter & 0x04) == 0x04);//takeout
		// The status list is single choice, so when several status bits are set the last true row
		// wins. For example, 0x500 checks row 0 and then row 2, which leaves voided checked.
		lstStatus.setItemChecked(0, (filter & 0x100) == 0x100);//openning
		lstStatus.setItemChecked(1, (filter & 0x200) == 0x200);//closed
		lstStatus.setItemChecked(2, (filter & 0x400) == 0x400);//voided
		mDialog.show();
	}
	
	public int getFilter(){
		int filter = 0;
		// get returns false for positions never checked, so unchecked rows add no bit.
		SparseBooleanArray types = lstType.getCheckedItemPositions();
		if (types.get(0)) filter |= 0x02;//bar
		if (types.get(1)) filter |= 0x01;//dinein
		if (types.get(2)) filter |= 0x04;//takeout
		// With no status checked, getCheckedItemPosition returns -1 and no status bit is added.
		// For example, bar plus takeout with closed gives 0x02 | 0x04 | 0x200 = 0x206.
		switch (lstStatus.getCheckedItemPosition()){
		case 0: filter |= FILTER_OPENNING; break;
		case 1: filter |= FILTER_CLOSED; break;
		case 2: filter |= FILTER_VOIDED; break;
		}
		return filter;
	}
}
