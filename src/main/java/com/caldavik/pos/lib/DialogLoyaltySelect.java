/*
 * Lets the user pick one loyalty plan item from a list and returns it. select() stores the items,
 * inflates a list bound to the single CLoyaltyAdapter, shows the dialog in the inherited mDialog
 * and returns doLoop()'s result. A row click stores that item in mSelected, dismisses the dialog
 * and clears the inherited canceled flag. Cancel leaves mSelected null. The adapter reads mItems
 * from the enclosing instance, so it shows whatever list the last select() call passed.
 */
package com.caldavik.pos.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class DialogLoyaltySelect extends DialogBase{
    private Context mContext = null;
    private View mView;
    private ListView mList;
    private CLoyaltyPlanItem mSelected = null;
    private List<CLoyaltyPlanItem> mItems = null;
    /**
     * Created once per dialog object and rebound on each select(); it keeps no list of its own.
     */
    private CLoyaltyAdapter mAdapter = new CLoyaltyAdapter();

    public DialogLoyaltySelect(Context context){
        mContext = context;
    }

    public boolean select(List<CLoyaltyPlanItem> items) {
        // Reset first so that a canceled selection gives null from getSelected() rather than an
        // item from an earlier call.
        mSelected = null;
        mItems = items;
        mView = View.inflate(mContext, R.layout.dialog_list, null);

        mList = (ListView) (mView.findViewById(R.id.lstLayoutList));
        mList.setAdapter( mAdapter );
        mList.setOnItemClickListener( doOnItemClick );
        // Needed because mItems changed under the reused adapter.
        mAdapter.notifyDataSetChanged();

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView( mView );
        builder.setIcon(R.drawable.menu_filter).setTitle("Select a Loyalty Item");
        builder.setNegativeButton("Cancel", onCancel);

        mDialog = builder.create();
        mDialog.show();

        return doLoop();
    }

    public CLoyaltyPlanItem getSelected(){
        return mSelected;
    }

    private AdapterView.OnItemClickListener doOnItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,  long id) {
            // position indexes mItems directly, the same list that getCount() and getItem() use.
            mSelected = mItems.get(position);
            mDialog.dismiss();
            mCanceled = false;
        }
    };

    public class CLoyaltyAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            // A null item list shows as an empty list rather than failing.
            return mItems == null ? 0 : mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems == null ? null : mItems.get( position );
        }

        @Override
        public long getItemId(int position) {
            // Unlike getCount(), this reads mItems with no null check; a null entry gets id 0.
            CLoyaltyPlanItem item = mItems.get(position);
            return item == null ? 0 : item.getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CLoyaltyPlanItem item = mItems == null ? null : mItems.get(position);
            // Rows with a null item or null loyalty data return no view.
            if (item == null)
                return null;
            CLoyaltyData loyalty = item.getLoyalty();
            if (loyalty == null)
                return null;

            // Recycled rows are reused as they are, and both text views are overwritten below, so
            // no text from an earlier row is left.
            View view = convertView;
            if (view == null){
                view = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_2, parent, false);
            }

            // Style_Coupon shows the name with "item x qty". Other styles show the reward line,
            // and Style_Reward adds the getWindows() value as points. getQty() and getWindows()
            // feed %d, so they must be integer types.
            String title, info;
            if (loyalty.getStyle() == CLoyaltyData.Style_Coupon) {
                title = loyalty.getName();
                info = String.format("%s x %d",
                                 loyalty.getItemName(),
                                loyalty.getQty());
            } else {
                if (loyalty.getStyle() == CLoyaltyData.Style_Reward){
                    title = String.format("%s (%d Points)",
                                                 loyalty.getName(),
                                                 loyalty.getWindows());
                } else {
                    title = String.format("%s",
                                                 loyalty.getName());
                }

                // Reward_Inventory prefixes the item name. For example, qty 2 and reward 1.5 give
                // "2 x 1.50", or "Coffee 2 x 1.50" for an item named Coffee.
                if (loyalty.getRewardType() == CLoyaltyData.Reward_Inventory) {
                    info = String.format("%s %d x %2.2f",
                                         loyalty.getItemName(),
                                         loyalty.getQty(),
                                         loyalty.getRewardValue());
                } else {
                    info = String.format("%d x %2.2f",
                            loyalty.getQty(),
                            loyalty.getRewardValue());
                }
            }
            ((TextView) (view.findViewById(android.R.id.text1))).setText( title );
            ((TextView) (view.findViewById(android.R.id.text2))).setText( info );

            return view;
        }
    }
}
