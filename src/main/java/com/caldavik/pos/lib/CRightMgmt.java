/*
 * Decides whether the logged-in user or a password holder may perform POS operations. The can*
 * methods read the rights cached in MercuryPOSApp.appUserRightItems, and several of them grant the
 * right unconditionally once the database version from appPOSSetting is above a fixed threshold.
 * The check* methods instead prompt for a numeric password and query posEmployee, posEmployeeRole
 * and posRightGroupItems through appDataDB, showing a permission message whenever the query finds
 * nothing. Group numbers rank upward, so a lower number means more authority: GROUP_ADMIN is 1 and
 * GROUP_MANAGER 2.
 */
package com.caldavik.pos.lib;

import android.content.Context;
import android.text.InputType;

public class CRightMgmt {

    /**
     * Right ids used as keys in appUserRightItems; 1 to 5 are the same numbers
     * CScheduleData.isLocationValid takes as location codes.
     */
    public final static int RIGHT_DINEIN = 1;
    public final static int RIGHT_TAKEOUT = 2;
    public final static int RIGHT_DELIVERY = 3;
    public final static int RIGHT_HOSTESS = 4;
    public final static int RIGHT_SETTLE = 5;
    public final static int RIGHT_VOID_ORDER = 6;
    public final static int RIGHT_VOID_ITEM = 7;
    public final static int RIGHT_EXIT_APP = 11;
    public final static int RIGHT_BAR = 13;
    public final static int RIGHT_MODIFY_PRICE = 32;

    /**
     * Lower RightGroup values hold more authority: checkUserGroup accepts groups up to minGroup,
     * and isManager accepts 1 and 2.
     */
    public final static int GROUP_ADMIN = 1;
    public final static int GROUP_MANAGER = 2;

    static public boolean canVoidItem() {
        // A right missing from the cached map counts as not granted.
        return MercuryPOSApp.appUserRightItems.get(RIGHT_VOID_ITEM, false);
    }

    static public boolean canVoidOrder() {
        return MercuryPOSApp.appUserRightItems.get(RIGHT_VOID_ORDER, false);
    }

    static public boolean canExitApplication() {
        return MercuryPOSApp.appUserRightItems.get(RIGHT_EXIT_APP, false);
    }

    static public boolean canModifyPrice() {
        return MercuryPOSApp.appUserRightItems.get(RIGHT_MODIFY_PRICE, false);
    }

    static public boolean canBar() {
        // Above the version threshold everyone gets bar access and the cached right is ignored; at
        // or below it the cached right decides.
        if (MercuryPOSApp.appPOSSetting.getDBVer() > 20170808) {
            return true;
        } else {
            return MercuryPOSApp.appUserRightItems.get(RIGHT_BAR, false);
        }
    }

    static public boolean canDinein() {
        // Same rule as canBar with the test written the other way round.
        if (MercuryPOSApp.appPOSSetting.getDBVer() <= 20170808) {
            return MercuryPOSApp.appUserRightItems.get(RIGHT_DINEIN, false);
        } else {
            return true;
        }
    }

    static public boolean canTakeout() {
        if (MercuryPOSApp.appPOSSetting.getDBVer() > 20170808) {
            return true;
        } else {
            return MercuryPOSApp.appUserRightItems.get(RIGHT_TAKEOUT, false);
        }
    }

    static public boolean canDelivery() {
        if (MercuryPOSApp.appPOSSetting.getDBVer() > 20170808) {
            return true;
        } else {
            return MercuryPOSApp.appUserRightItems.get(RIGHT_DELIVERY, false);
        }
    }

    static public boolean canSettle() {
        if (MercuryPOSApp.appPOSSetting.getDBVer() > 20170808) {
            return true;
        } else {
            return MercuryPOSApp.appUserRightItems.get(RIGHT_SETTLE, false);
        }
    }

    static public boolean canHostess() {
        if (MercuryPOSApp.appPOSSetting.getDBVer() > 20170808) {
            return true;
        } else {
            return MercuryPOSApp.appUserRightItems.get(RIGHT_HOSTESS, false);
        }
    }

    // escape single quotes so the value stays inside its SQL string literal
    private static String escapeSql(String value) {
        // Example: O'Brien becomes O''Brien, so the quote cannot close the literal in the queries
        // below.
        return value == null ? null : value.replace("'", "''");
    }

    private static boolean checkUserRight(Context context, int right, String password) {
        boolean val = false;
        try {
            // Counts rows linking the right to any role group of an enabled employee with this
            // password; one match among several employees sharing the password is enough.
            String sql = String.format("select count(*) as ACount from posRightGroupItems where RightId = %d and GroupId in ( " +
                    "  select b.RightGroup from posEmployee a " +
                    "    inner join posEmployeeRole b on a.EmpId = b.EmpId " +
                    "  where a.Disabled = 0 and a.Password = '%s')", right, escapeSql(password));
            SKRecordset datas = MercuryPOSApp.appDataDB.openQuest(sql);
            // No row, or a count of 0, denies the right.
            if(datas.next() && datas.getInt("ACount") > 0) {
                val = true;
            } else {
                val = false;
            }
            datas.close();
        } catch (Exception e) {
            // A query failure is logged and leaves val false, so the user sees it as a missing
            // permission.
            CLogMgmt.writeError(2, "CRightMgmt", new Exception(e.getMessage()));
        }
        // Every denial, whatever its cause, shows the permission message here, so callers need not
        // show their own.
        if (!val) {
            showRightErr(context);
        }
        return val;
    }

    public static boolean checkRight(Context context, int right) {
        DialogSimpleInput alertDialog = new DialogSimpleInput(context,
                R.drawable.dinein_small, "Login",
                "Please input password:", "", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, 0, R.drawable.waiter);
        // When show returns false no query runs and no message appears; the caller just gets
        // false.
        if (alertDialog.show()) {
            return checkUserRight(context, right, alertDialog.getValue());
        } else {
            return false;
        }
    }

    // returns the employee id of the password if its right group is not greater than minGroup, else 0
    private static int checkUserGroup(Context context, int minGroup, String password) {
        int empId = 0;
        try {
            String format = "select a.EmpId from posEmployee a " +
                    "  inner join posEmployeeRole b on a.EmpId = b.EmpId " +
                    "where a.Disabled = 0 and a.Password = '%s' and b.RightGroup <= %d";
            // Example: with minGroup 2, employees in group 1 or 2 pass and group 3 fails. Only the
            // first matching row's EmpId is used.
            SKRecordset datas = MercuryPOSApp.appDataDB.openQuest(String.format(format, escapeSql(password), minGroup));
            if (datas.next()) {
                empId = datas.getInt("EmpId");
            }
            datas.close();
        } catch (Exception e) {
            CLogMgmt.writeError(2, "CRightMgmt", new Exception(e.getMessage()));
        }
        // An EmpId of 0 is treated the same as no match.
        if (empId == 0) {
            showRightErr(context);
        }
        return empId;
    }

    // if user group > settings' group, return 0, else return userId
    public static int checkGroupWithId(Context context, int minGroup) {
        int userId = 0;
        DialogSimpleInput alertDialog = new DialogSimpleInput(context,
                R.drawable.dinein_small, "Login",
                "Please input password:", "", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, 0, R.drawable.waiter);
        // Returns 0 both when the dialog returns false and when the password fails, but only the
        // second shows the permission message.
        if (alertDialog.show()) {
            userId = checkUserGroup(context, minGroup, alertDialog.getValue());
        }
        return userId;
    }

    public static boolean checkGroup(Context context, int minGroup) {
        DialogSimpleInput alertDialog = new DialogSimpleInput(context,
                R.drawable.dinein_small, "Login",
                "Please input password:", "", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, 0, R.drawable.waiter);
        if (alertDialog.show()) {
            // A nonzero employee id means the group check passed.
            return checkUserGroup(context, minGroup, alertDialog.getValue()) > 0;
        } else {
            return false;
        }
    }

    // return if user is admin or manager
    public static boolean isManager() {
        // Values of 0 or below are excluded, so only groups 1 and 2 count as managers, admins
        // included.
        return MercuryPOSApp.appUserRight > 0 && MercuryPOSApp.appUserRight <= GROUP_MANAGER;
    }

    // return if user is admin
    public static boolean isAdmin() {
        return MercuryPOSApp.appUserRight == GROUP_ADMIN;
    }

    public static void showRightErr(Context context) {
        DialogMessage.showMessage(context, "Sorry, You do not have permission for this operation.");
    }
}
