package com.caldavik.pos.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;

public class FrameNavigate extends FrameBase
{
    /**
     * Titles, both icon arrays and the FUNCTION_ constants share one index order, so reordering
     * one means reordering all of them and the switch in onFuncClick.
     */
    private String mFuncTitles[] = new String[]{"Dinein", "Bar", "Takeout", "Delivery", "Phone Order", "Settlement", "Drawer", "System"};
    private int mFuncIcons[] = new int[]{
            R.drawable.dinein,
            R.drawable.bar,
            R.drawable.takeout,
            R.drawable.driver,
            R.drawable.phone_order_0,
            R.drawable.settle,
            R.drawable.drawer,
            R.drawable.system};

    /**
     * Matches mFuncIcons except at index 4, the phone order tile, where phone_order_1 replaces
     * phone_order_0; flashing swaps between the two arrays to make that one tile blink.
     */
    private int mFuncIcons2[] = new int[]{
            R.drawable.dinein,
            R.drawable.bar,
            R.drawable.takeout,
            R.drawable.driver,
            R.drawable.phone_order_1,
            R.drawable.settle,
            R.drawable.drawer,
            R.drawable.system};

    /**
     * onFuncClick compares these values with the Integer tag of the clicked cell, so each must
     * equal the index of its title in mFuncTitles.
     */
    private final static int FUNCTION_DINEIN = 0;
    private final static int FUNCTION_BAR = 1;
    private final static int FUNCTION_TAKEOUT = 2;
    private final static int FUNCTION_DELIVERY = 3;
    private final static int FUNCTION_PHONE = 4;
    private final static int FUNCTION_SETTLE = 5;
    private final static int FUNCTION_DRAWER = 6;
    private final static int FUNCTION_SYSTEM = 7;

    private RelativeLayout rlNavigate;
    private GridView grdFunction;
    private GridViewAdapterEx adpFunction;

    private GridView grdLinks;
    private String mLinkNames[] = new String[2];
    private int mLinkIcons[] = new int[]{
            R.drawable.facebook,
            R.drawable.twitter};

    private TextView labCopyright;
    private TextView labClientInfo;
    private TextView labServerInfo;

    /**
     * Phone order state: doPhoneOrder sets the line and caller id, and the customer callbacks read
     * them later, after the dialog closes. mCallProcess records whether a waiting call existed, so
     * acceptance is reported only for real calls.
     */
    private boolean mCallProcess = false;
    private byte mRingLine = 0;
    private String mCallerId = "";

    /**
     * Builds the labels and both grids, optionally jumps straight to a start page, then applies
     * the saved screen orientation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frame_navigate);

        rlNavigate = (RelativeLayout) findViewById(R.id.rlNavigate);

        labCopyright = (TextView) findViewById(R.id.labCopyRight);
        labCopyright.setText(MercuryPOSApp.appCopyRightInfo);

        labClientInfo = (TextView) findViewById(R.id.labClientName);
        labClientInfo.setText("Client: " + MercuryPOSApp.appClientName);

        labServerInfo = (TextView) findViewById(R.id.labServerInfo);
        labServerInfo.setText("Server: " + MercuryPOSApp.appServerAddr);

        grdLinks = (GridView) findViewById(R.id.grdLink);
        grdLinks.setAdapter(new GridViewAdapter(this, mLinkNames, mLinkIcons, onLinkClick));

        grdFunction = (GridView) findViewById(R.id.grdNavigate);
        adpFunction = new GridViewAdapterEx(this, mFuncTitles, mFuncIcons, mFuncIcons2, onFuncClick);
        adpFunction.setPadding(0, 10, 0, 10);
        grdFunction.setAdapter(adpFunction);

        // Must run after grdFunction has its adapter, because resetFontSize reads that adapter
        // back and notifies it.
        resetFontSize();

        // A start page of 3, 4 or 5 opens Takeout, Dine-in or Bar at once; those calls still do
        // their rights checks. Any other value leaves the user on this grid.
        switch (MercuryPOSApp.appUserStartPage) {
            case 3:
                doTakeout();
                break;
            case 4:
                doDinein();
                break;
            case 5:
                doBar();
        }

        doSetScreenOrientation();
    }

    /**
     * Runs when any screen started here with request code 2 finishes; requestCode and resultCode
     * are not checked, so every child screen gets the same cleanup.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        MercuryPOSApp.clearAllLock();
        MercuryPOSApp.appApplicationContext.setWorkingOrder(null);

        // A shared client is logged out after each task. This path does not finish the activity,
        // unlike doLogout.
        if (MercuryPOSApp.appClientIsShared) {
            MercuryPOSApp.logout();
        } else {
            // Recomputes flashing from the current caller list: at least one waiting call starts
            // it, and none stops it.
            if (MercuryPOSApp.appCallerIds.size() > 0) {
                adpFunction.startFlash();
            } else {
                adpFunction.stopFlash();
            }
        }

        // Applies a change notification that is still pending, using the style stored with it.
        if (MercuryPOSApp.appChangeNotified) {
            doRefreshData(MercuryPOSApp.appChangeNotifyStyle);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed, so it never closes this screen directly. It logs out and
        // finishes only when a user id above zero is set; with no user it does nothing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (MercuryPOSApp.appUserId > 0) {
                doLogout();
            }

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void OnChangeNotify(int style) {
        doRefreshData(style);
    }

    @Override
    public void OnRingStart(int line, String callerID) {
        adpFunction.startFlash();
    }

    @Override
    public void OnRingStop(int line) {
        adpFunction.stopFlash();

        // stopFlash restores the icon but leaves the background alone, and a stop in the middle of
        // a cycle could leave it blue, so it is reset to black here.
        rlNavigate.setBackgroundColor(getResources().getColor(R.color.black));
    }

    /**
     * Applies the current font size to the three labels, then notifies the function grid so its
     * cells are redrawn.
     */
    private void resetFontSize() {
        MercuryPOSApp.resetTextFontSize(labCopyright);
        MercuryPOSApp.resetTextFontSize(labServerInfo);
        MercuryPOSApp.resetTextFontSize(labClientInfo);

        ((GridViewAdapter) grdFunction.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Shows a decimal input prefilled with the default at two places, e.g. 0.0 appears as "0.00".
     * It returns 0.0 on cancel or unparsable text, so callers treat 0 as "do nothing" and entering
     * 0 acts like cancel.
     */
    private double inputAmount(String title, String prompt, double defValue) {
        DialogSimpleInput dlg = new DialogSimpleInput(this, R.drawable.dinein_small, title, prompt, new DecimalFormat("0.00").format(defValue).toString(), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, 0, android.R.drawable.ic_dialog_dialer);

        double amount = 0.0;
        if (dlg.show()) {
            String str = dlg.getValue();
            try {
                amount = Double.valueOf(str).doubleValue();
            } catch (Exception e) {
            }
        }

        return amount;
    }

    /**
     * Checks in order: demo mode, no drawer, drawer held by another user, then the drawer menu for
     * its own cashier. A drawer that is not cashiered in starts the cashier-in flow instead.
     */
    private void doDrawer() {
        if (MercuryPOSApp.IS_DEMO) {
            DialogMessage.showMessage(this, "This function can not run in Demo version.");
            return;
        } else if (MercuryPOSApp.appDrawer == null)
            DialogMessage.showMessage(this, "No any idle drawer on the tablet, or you do not have permission for this operation.");
        else if (MercuryPOSApp.appDrawer.isCashierIn()) {
            // The drawer menu is offered only to the user recorded as its last user; anyone else
            // gets the locked message.
            if (MercuryPOSApp.appDrawer.getLastUser() != MercuryPOSApp.appUserId) {
                DialogMessage.showMessage(this, "The drawer has been locked by other.");
            } else {
                String[] functions = new String[]{"Deposit", "Transfer", "Open Drawer", "Cashier Out"};
                DialogListInput dlg = new DialogListInput(this, R.drawable.drawer, "Drawer");
                if (dlg.show(functions)) {
                    double amount;
                    switch (dlg.getSelected()) {
                        case 0:
                            amount = inputAmount("Deposit", "Please input the amount:", 0.0);
                            if (amount != 0.0) {
                                // Each drawer action first records the operation on appDrawer
                                // against appDataDB, then passes the drawer to
                                // MercuryPOSApp.openDrawer.
                                MercuryPOSApp.appDrawer.openDrawer(MercuryPOSApp.appDataDB, CDrawerData.OPEN_STYLE_DEPOSIT, amount, "Deposit");
                                MercuryPOSApp.openDrawer(this, MercuryPOSApp.appDrawer);
                            }
                            break;
                        case 1:
                            amount = inputAmount("Transfer", "Please input the amount:", 0.0);
                            if (amount != 0.0) {
                                // A transfer is recorded with its sign flipped, so entering 50
                                // records -50 with OPEN_STYLE_TRANSFER.
                                MercuryPOSApp.appDrawer.openDrawer(MercuryPOSApp.appDataDB, CDrawerData.OPEN_STYLE_TRANSFER, -amount, "Transfer");
                                MercuryPOSApp.openDrawer(this, MercuryPOSApp.appDrawer);
                            }
                            break;
                        case 2:
                            // Open Drawer acts only for DRAWER_PRINTER. Other styles close the
                            // list with no effect and no message.
                            if (MercuryPOSApp.appDrawer.getStyle() == CDrawerData.DRAWER_PRINTER) {
                                MercuryPOSApp.appDrawer.openDrawer(MercuryPOSApp.appDataDB, CDrawerData.OPEN_STYLE_OPENONLY, 0, "Open Drawer");
                                MercuryPOSApp.openDrawer(this, MercuryPOSApp.appDrawer);
                            }
                            break;
                        case 3:
                            MercuryPOSApp.cashierOut(this);
                            break;
                    }
                }
            }
        } else
            MercuryPOSApp.cashierIn(this);
    }


    /**
     * Settlement needs a cashiered-in drawer (appDrawerId not 0), checked before the settle right,
     * so a user lacking both sees only the cashier message.
     */
    private void doSettle() {
        if (MercuryPOSApp.appDrawerId == 0)
            DialogMessage.showError(this, "Please cashier in first.");
        else if (!CRightMgmt.canSettle())
            CRightMgmt.showRightErr(this);
        else {
            Intent intent = new Intent();
            intent.setClass(this, FrameSettle.class);
            startActivityForResult(intent, 2);
        }
    }

    /**
     * Same pattern as the other order screens: a failed rights check shows the rights error, and a
     * passed one opens the screen with request code 2, so its return goes through
     * onActivityResult.
     */
    private void doTakeout() {
        if (!CRightMgmt.canTakeout())
            CRightMgmt.showRightErr(this);
        else {
            Intent intent = new Intent();
            intent.setClass(this, FrameTakeout.class);
            startActivityForResult(intent, 2);
        }
    }

    private void doDelivery() {
        if (!CRightMgmt.canDelivery())
            CRightMgmt.showRightErr(this);
        else {
            Intent intent = new Intent();
            intent.setClass(this, FrameDelivery.class);
            startActivityForResult(intent, 2);
        }
    }

    private void doBar() {
        if (!CRightMgmt.canBar())
            CRightMgmt.showRightErr(this);
        else {
            Intent intent = new Intent();
            intent.setClass(this, FrameBar.class);
            startActivityForResult(intent, 2);
        }
    }

    private void doDinein() {
        if (!CRightMgmt.canDinein())
            CRightMgmt.showRightErr(this);
        else {
            Intent intent = new Intent();
            intent.setClass(this, FrameDinein.class);
            startActivityForResult(intent, 2);
        }
    }

    private void doPhoneOrder() {
        if (MercuryPOSApp.checkDemoValid(this)) {
            // Cleared first so that with no waiting call the lookup gets an empty caller id, and
            // no earlier call carries over.
            mRingLine = 0;
            mCallerId = "";

            int size = MercuryPOSApp.appCallerIds.size();
            if (size > 1) {
                String[] calls = new String[size];
                for (int i = 0; i < calls.length; i++) {
                    calls[i] = String.format("Line %d, %s", MercuryPOSApp.appCallerIds.keyAt(i), MercuryPOSApp.appCallerIds.valueAt(i));
                }

                DialogListInput dlg = new DialogListInput(this, R.drawable.menu_filter, "Select a line:");
                if (dlg.show(calls)) {
                    int index = dlg.getSelected();
                    mRingLine = (byte) MercuryPOSApp.appCallerIds.keyAt(index);
                    mCallerId = MercuryPOSApp.appCallerIds.valueAt(index);
                } else return;
            } else if (size == 1) {
                mRingLine = (byte) MercuryPOSApp.appCallerIds.keyAt(0);
                mCallerId = MercuryPOSApp.appCallerIds.valueAt(0);
            }

            // With no waiting call this is false, so the callbacks below never report a call as
            // accepted.
            mCallProcess = (size > 0);

            DialogListInput dlg = new DialogListInput(this, R.drawable.menu_filter, "Order Type:");
            if (dlg.show(new String[]{"Takeout", "Delivery"})) {
                // The lookup answers later through the listener, so the order is built only inside
                // OnSelected, and only when it was not cancelled.
                DialogCustomer dlgCustomer = new DialogCustomer(this);

                switch (dlg.getSelected()) {
                    case 0:
                        dlgCustomer.filterByPhone(mCallerId, false, new DialogCustomer.OnCustomerListener() {
                            @Override
                            public void OnSelected(boolean canceled, int customerId, int phoneId, int deliveryId, double deliveryFee, double deliveryCost, String customerName, String phone) {
                                if (!canceled) {
                                    COrderData order = new COrderData();
                                    order.assignId();
                                    // LOCATION_TAKEOUT goes with the Takeout choice here. The delivery
                                    // branch uses LOCATION_DELIVERY and also attaches fee and cost.
                                    order.setLocation(MercuryPOSApp.LOCATION_TAKEOUT);

                                    order.setPhoneId(phoneId);
                                    order.setPhoneNum(phone);
                                    order.setCustomerId(customerId);
                                    order.setCustomerName(customerName);

                                    editOrder(order);

                                    // The call is reported accepted only after a customer was
                                    // chosen; a cancelled lookup leaves it as it was.
                                    if (mCallProcess) {
                                        MercuryPOSApp.callAccepted(mRingLine, mCallerId);
                                    }
                                }
                            }
                        });

                        break;
                    case 1:
                        dlgCustomer.filterByPhone(mCallerId, true, new DialogCustomer.OnCustomerListener() {
                            @Override
                            public void OnSelected(boolean canceled, int customerId, int phoneId, int deliveryId, double deliveryFee, double deliveryCost, String customerName, String phone) {
                                if (!canceled) {
                                    COrderData order = new COrderData();
                                    order.assignId();
                                    order.setLocation(MercuryPOSApp.LOCATION_DELIVERY);

                                    order.setPhoneId(phoneId);
                                    order.setPhoneNum(phone);
                                    order.setCustomerId(customerId);
                                    order.setCustomerName(customerName);

                                    // Delivery orders also carry the delivery address id, fee and
                                    // cost from the selected customer before the note step and
                                    // editing.
                                    order.appDeliveryInfo(phoneId, deliveryId, deliveryFee, deliveryCost);

                                    doSetDeliveryNoteAndEdit(order);

                                    if (mCallProcess) {
                                        MercuryPOSApp.callAccepted(mRingLine, mCallerId);
                                    }
                                }
                            }
                        });

                        break;
                }
            }
        }
    }

    private void doSyncData() {
        DialogMessage.showMessage(this, "Please logout and click the <Sync Data> button.");
    }

    /**
     * Shows a four-cell grid dialog. The second cell is labelled Sync Data in demo mode and
     * Refresh Data otherwise, and the click handler uses the same IS_DEMO test, so label and
     * action agree.
     */
    private void doSystem() {
        final View dlgLayout = getLayoutInflater().inflate(R.layout.dialog_gridview, null, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dlgLayout);
        final AlertDialog dialog = builder.create();

        String funs[] = new String[]{"System Setting", MercuryPOSApp.IS_DEMO ? "Sync Data" : "Refresh Data", "Logout", "Return"};
        int icons[] = new int[]{
                R.drawable.menu_syssettings,
                R.drawable.menu_bookmark_sync_sync,
                R.drawable.menu_quit,
                R.drawable.menu_return
        };
        GridViewAdapter adapter = new GridViewAdapter(this, funs, icons, new View.OnClickListener() {
            public void onClick(View v) {
                // Cell 3 (Return) has no case, so it only reaches the dismiss below, which runs
                // after every choice.
                switch ((Integer) v.getTag()) {
                    case 0:
                        doSystemSetting();
                        break;
                    case 1:
                        if (MercuryPOSApp.IS_DEMO)
                            doSyncData();
                        else
                            doRefreshData(0);
                        break;
                    case 2:
                        doLogout();
                        break;
                }
                dialog.dismiss();
            }
        });

        GridView grid = (GridView) dlgLayout.findViewById(R.id.gridView);
        // Four columns keep all four choices on one row.
        grid.setNumColumns(4);
        grid.setAdapter(adapter);

        dialog.show();
    }

    /**
     * Passes listeners that re-apply the font size and orientation as soon as the settings dialog
     * changes them.
     */
    private void doSystemSetting() {
        DialogSystemSetting dlg = new DialogSystemSetting(this);
        dlg.show(OnFontSizeChanged, OnScreenOrientationChanged);
    }

    private void doLogout() {
        MercuryPOSApp.logout();
        this.finish();
    }

    /**
     * Returns false without prompting when the server is not connected, so onFuncClick then
     * ignores the tile click. Otherwise it asks for a numeric password and returns what
     * MercuryPOSApp.login reports.
     */
    private boolean doLogin() {
        boolean succ = false;

        if (MercuryPOSApp.appServerConnected) {
            DialogSimpleInput dlg = new DialogSimpleInput(
                    this, R.drawable.dinein_small,
                    "Login", "Please input password:", "", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, 0, R.drawable.waiter);
            if (dlg.show()) {
                succ = MercuryPOSApp.login(this, dlg.getValue());
            }
        }

        return succ;
    }

    /**
     * Grid adapter that can blink the phone order tile (index 4) by swapping between two icon
     * arrays and switching the screen background between blue and black.
     */
    private class GridViewAdapterEx extends GridViewAdapter {

        /**
         * The last view built for position 4. Ticks do nothing until the grid has built that cell.
         */
        private View mViewPhone = null;
        private boolean mFlash = false;
        /**
         * Tick phase: 0 means the next tick shows the alternate icons, 1 means it shows the base
         * ones.
         */
        private int mFlashFlag;
        /**
         * Marks the one thread allowed to post ticks. It is volatile because the flash thread
         * reads it while the UI thread writes it.
         */
        private volatile Thread mFlashThread = null;

        /**
         * Created while the activity builds this adapter, so ticks are handled on the UI thread,
         * where the icons and background can be changed. Each tick flips the phase, so a full
         * blink takes two 500 ms ticks.
         */
        private Handler mFlashHandle = new Handler() {
            @Override
            public void handleMessage(Message message) {
                if (mFlash && mViewPhone != null) {
                    if (mFlashFlag == 0) {
                        mFlashFlag = 1;
                        mIcons = mIcons2;

                        rlNavigate.setBackgroundColor(getResources().getColor(R.color.blue));
                    } else {
                        mFlashFlag = 0;
                        mIcons = mIcons1;

                        rlNavigate.setBackgroundColor(getResources().getColor(R.color.black));
                    }

                    reshowPhoneView();
                }
            }
        };

        /**
         * Field initializers run after the superclass constructor, so this keeps the mIcons value
         * that constructor left, the base icons to return to.
         */
        private int mIcons1[] = mIcons;
        private int mIcons2[];

        /**
         * Redraws only the phone cell's image from the current mIcons instead of notifying the
         * whole grid; the bottom padding is 0 while the others come from the adapter.
         */
        private void reshowPhoneView() {
            ImageView image = (ImageView) mViewPhone.findViewById(R.id.imgCellOfGrid);
            image.setPadding(mPaddingLeft, mPaddingTop, mPaddingRight, 0);
            image.setImageDrawable(image.getResources().getDrawable(mIcons[4]));
        }

        /**
         * Does nothing while already flashing. Resetting the phase makes the first tick, 500 ms
         * later, show the alternate icon and blue background.
         */
        public void startFlash() {
            if (!mFlash) {
                mFlash = true;
                mFlashFlag = 0;

                // Only the newest flash thread posts ticks; an older one ends once a newer one
                // replaces it. The thread posts a tick every 500 ms and ends after the first
                // sleep that follows stopFlash clearing mFlash.
                Thread thread = new Thread() {

                    @Override
                    public void run() {
                        while (mFlash && mFlashThread == this) {
                            try {
                                Thread.sleep(500);
                                if (mFlashThread == this) {
                                    Message message = mFlashHandle.obtainMessage(1);
                                    mFlashHandle.sendMessage(message);
                                }
                            } catch (Exception e) {
                                // A failed sleep or send is logged and the loop keeps going while
                                // the flash is on and this thread is current.
                                CLogMgmt.writeError(255, getClass().getSimpleName(), new Exception(e.getMessage()));
                            }
                        }
                    }
                };
                mFlashThread = thread;
                thread.start();
            }
        }

        /**
         * Clears the flag that ends the flash thread and ignores ticks still queued, then shows
         * the base icon at once.
         */
        public void stopFlash() {
            if (mFlash) {
                mFlash = false;
                mIcons = mIcons1;
                reshowPhoneView();
            }
        }

        /**
         * icons become the base set and icons2 the alternate set used while flashing.
         */
        public GridViewAdapterEx(Context context, String[] items, int icons[], int icons2[], View.OnClickListener onClick) {
            super(context, items, icons, onClick);
            mIcons2 = icons2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            // Records the position 4 view each time it is built, so after recycling the flash
            // updates the view now on screen.
            if (position == 4) {
                mViewPhone = view;
            }

            return view;
        }

    }

    /**
     * With no user logged in, a tile click first asks for login; a successful login goes on to the
     * chosen function in the same click.
     */
    private View.OnClickListener onFuncClick = new View.OnClickListener() {
        public void onClick(View v) {
            if (MercuryPOSApp.appUserId != 0 || doLogin()) {
                switch ((Integer) v.getTag()) {
                    case FUNCTION_DINEIN:
                        doDinein();
                        break;
                    case FUNCTION_BAR:
                        doBar();
                        break;
                    case FUNCTION_TAKEOUT:
                        doTakeout();
                        break;
                    case FUNCTION_DELIVERY:
                        doDelivery();
                        break;
                    case FUNCTION_PHONE:
                        doPhoneOrder();
                        break;
                    case FUNCTION_SETTLE:
                        doSettle();
                        break;
                    case FUNCTION_DRAWER:
                        doDrawer();
                        break;
                    case FUNCTION_SYSTEM:
                        doSystem();
                        break;
                }
            }
        }
    };

    /**
     * Each link tile opens its configured URL through an ACTION_VIEW intent, so the system picks
     * the app that shows it.
     */
    private View.OnClickListener onLinkClick = new View.OnClickListener() {
        public void onClick(View v) {

            switch ((Integer) v.getTag()) {
                case 0:
                    Uri uriFacebook = Uri.parse(MercuryPOSApp.appURLFacebook);
                    Intent itFacebook = new Intent(Intent.ACTION_VIEW, uriFacebook);
                    startActivity(itFacebook);
                    break;
                case 1:
                    Uri uriTwitter = Uri.parse(MercuryPOSApp.appURLTwitter);
                    Intent itTwitter = new Intent(Intent.ACTION_VIEW, uriTwitter);
                    startActivity(itTwitter);
                    break;
            }

        }
    };

    /**
     * resetFontSize runs as soon as the settings dialog reports a new font size, so labels and
     * tiles update while the dialog is still in use.
     */
    private DialogSystemSetting.OnFontSizeChangedListener OnFontSizeChanged = new DialogSystemSetting.OnFontSizeChangedListener() {
        @Override
        public void OnFontSizeChanged() {
            resetFontSize();
        }
    };

    private DialogSystemSetting.OnScreenOrientationChangedListener OnScreenOrientationChanged = new DialogSystemSetting.OnScreenOrientationChangedListener() {
        @Override
        public void OnScreenOrientationChanged() {
            doSetScreenOrientation();
        }
    };
}
