/*
 * Prints kitchen tickets, pre-payment bills, receipts and credit-card slips on a handheld printer,
 * by querying the order database and sending rows to a CPrinterBase. Each public entry point gets
 * a device from createPrinter, which refuses while the static isBusy flag is set. It then runs a
 * fixed chain of section printers inside a do/while(false) that stops at the first section
 * returning false, and feeds and cuts the paper only when every section succeeded. Either way the
 * printer goes to freePrinter, which posts a delayed message to endHandler; that handler stops the
 * device and clears isBusy. Item sections nest: groups lead to items, and items to menu sets,
 * combos, pizzas or choice sets. The SQL text branches on MercuryPOSApp.IS_DEMO: demo builds use
 * ifnull and fetch raw ids that CDBFunctions resolves, while other builds call dbo functions and
 * isnull inside the query.
 */
package com.caldavik.pos.lib;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import java.util.Date;

public class CReporter {
    /**
     * Shared by every entry point. createPrinter sets it only when it obtained a working printer,
     * and only endHandler clears it, after the delay that freePrinter chose. A print request
     * during that window is rejected with a message rather than queued.
     */
    private static boolean isBusy = false;

    // Stops the printer and clears the busy flag once the delayed message arrives.
    private static final Handler endHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only messages that carry a printer, as freePrinter sends them, release the device.
            // Any other message leaves isBusy unchanged.
            if (msg.obj != null) {
                CPrinterBase printer = (CPrinterBase) msg.obj;
                printer.stop();
                isBusy = false;
            }
        }
    };

    /**
     * The constructor keeps no state. Every other member is static, so callers use the class
     * methods directly.
     */
    public CReporter(Context context) {}

    /**
     * Prints two bold banner lines and a blank row only in trial builds. It always returns true,
     * so this step never stops the chain.
     */
    private static boolean printDemoTitle(Context context, CPrinterBase printer) {
        if (MercuryPOSApp.appIsTrialVer) {
            printer.printDirect("Demo Only", 2, 1, true, false, false);
            printer.printDirect("Not For Final Sale", 2, 0, true, false, false);
            printer.printNullRow();
        }
        return true;
    }

    /**
     * Reads one row that joins the order with its payment. The join is a left join, so an unpaid
     * order still yields a row with null payment fields. The row supplies the store block, title,
     * notes, order time, number, table and guests, then the cashier for receipts or the waiter
     * otherwise. A full-width rule closes the section. If orderId matches no order, only the rule
     * prints and the method still returns true.
     */
    private static boolean printHead(Context context, CPrinterBase printer, int orderId, String title, boolean isReceipt) {
        boolean succ = false;

        try {
            // %1$d is orderId. %2$d is the constant 3, given to the table-name function. Demo mode
            // selects a literal placeholder for TableName and passes the same 3 to
            // CDBFunctions.getTalbeNameOfOrder, so both paths must change together.
            String SQLStr = String.format(
                    "select " +
                            "  (select StrValue from posSysParams where ParamId = 30104) as StoreName, " +
                            "  (select StrValue from posSysParams where ParamId = 30105) as Address, " +
                            "  (select StrValue from posSysParams where ParamId = 10110) as City, " +
                            "  (select StrValue from posSysParams where ParamId = 10104) as State, " +
                            "  (select StrValue from posSysParams where ParamId = 30109) as Zip, " +
                            "  (select StrValue from posSysParams where ParamId = 30106) as Phone, " +
                            "  posOrder.TodayIndex as OrderId, " +
                            "  posOrder.Customers as Guests, " +
                            "  posOrder.CreateTime as OrderTime, " +
                            "  posOrderPayment.PayTime as PayTime, " +
                            (MercuryPOSApp.IS_DEMO ? "'tablename'" : "dbo.GetTalbeNameOfOrder(%1$d, %2$d)") + " as TableName, " +
                            (MercuryPOSApp.IS_DEMO ? "posOrder.Creater" : "dbo.GetEmployeeName(posOrder.Creater)") + " as Waiter, " +
                            "  case posOrderPayment.SuperCashier " +
                            "    when 0 then " + (MercuryPOSApp.IS_DEMO ? "posOrderPayment.Cashier " : "dbo.GetEmployeeName(posOrderPayment.Cashier) ") +
                            "    else " + (MercuryPOSApp.IS_DEMO ? "posOrderPayment.SuperCashier" : "dbo.GetEmployeeName(posOrderPayment.SuperCashier) ") +
                            "  end as Cashier, " +
                            (MercuryPOSApp.IS_DEMO ? "  ifnull" : "  isnull") + "(posOrder.OrderName, '') as OrderNotes " +
                            "from posOrder left join posOrderPayment on posOrder.OrderId = posOrderPayment.OrderId " +
                            "where posOrder.OrderId = %1$d",
                    orderId,
                    3);
            SKRecordset datas = MercuryPOSApp.appDataDB.openQuest(SQLStr);

            if (datas.next()) {
                String s = datas.getString("StoreName");
                printer.printDirect(s, 2, 1, true, false, false);
                s = datas.getString("Address");
                printer.printDirect(s, 2, 0, false, false, false);
                // Builds the line as "City, StateZip" with no space between state and zip, e.g.
                // City "Springfield", State "IL" and Zip "62701" print as "Springfield, IL62701".
                s = String.format("%s, %s%s", datas.getString("City"), datas.getString("State"), datas.getString("Zip"));
                printer.printDirect(s, 2, 0, false, false, false);
                s = datas.getString("Phone");
                printer.printDirect(s, 2, 0, false, false, false);

                printer.printNullRow();

                s = title;
                printer.printDirect(s, 2, 0, true, false, false);

                s = datas.getString("OrderNotes");
                // The query turns a null OrderName into '' through isnull/ifnull. The length check
                // can therefore skip the line without meeting null.
                if (s.length() > 0) {
                    printer.printDirect(s, 2, 0, false, false, false);
                }

                Date orderTime = MercuryPOSApp.sqlDateTimeToDate(datas.getTimestamp("OrderTime"));
                s = MercuryPOSApp.datetimeToStr("MM/dd/yyyy HH:mm", orderTime);
                printer.printDirect(s, 2, 0, false, false, false);

                // "Order #" shows posOrder.TodayIndex, which the query aliases as OrderId, not the
                // database key passed in as orderId.
                s = String.format("Order #: %d", datas.getInt("OrderId"));
                printer.printDirect(s, 0, 0, false, false, false);

                String tableName;
                // In demo mode the TableName column holds only the placeholder text, so the real
                // name is looked up separately.
                if (MercuryPOSApp.IS_DEMO) {
                    tableName = CDBFunctions.getTalbeNameOfOrder(orderId, 3);
                } else {
                    tableName = datas.getString("TableName");
                }
                s = String.format("Table:   %s", tableName);
                printer.printDirect(s, 0, 0, false, false, false);

                s = String.format("Guests:  %s", datas.getString("Guests"));
                printer.printDirect(s, 0, 0, false, false, false);

                // The query's CASE picks SuperCashier when it is nonzero and Cashier otherwise.
                // Demo mode returns that raw id, which getEmployeeName converts; other builds
                // return a name already resolved.
                if (isReceipt) {
                    String empName;
                    if (MercuryPOSApp.IS_DEMO) {
                        empName = CDBFunctions.getEmployeeName(datas.getInt("Cashier"));
                    } else {
                        empName = datas.getString("Cashier");
                    }
                    s = String.format("Cashier: %s", empName);
                } else {
                    s = String.format("Waiter:  %s", (MercuryPOSApp.IS_DEMO ? CDBFunctions.getEmployeeName(datas.getInt("Waiter")) : datas.getString("Waiter")));
                }
                printer.printDirect(s, 0, 0, false, false, false);
            }
            datas.close();

            printer.printDirectFullRow("", 0, false, true, false);

            succ = true;
        } catch (Exception e) {
            DialogMessage.showError(context, e.getMessage());
        }
        return succ;
    }

    /**
     * Prints every active choice in one choice set. style picks the source: 1 reads menu-set
     * member choices keyed by LstId, 3 reads combo-line choices keyed by ComboId, and any other
     * value reads plain order-item choices keyed by ItemId. Name, quantity and amount come from
     * each row; the amount column is left blank on kitchen tickets.
     */
    private static boolean printChoice(Context context, CPrinterBase printer, int itemId, int setId, int style, boolean isTicket) {
        boolean succ = false;

        try {
            String SQLStr;

            // When menu mask bit 4 is set, the amount is price × choice number × the parent item's
            // number. Otherwise the member's number also multiplies in. Example: price 0.50,
            // choice number 2, member number 3, item number 1 gives 3.00 without the bit and 1.00
            // with it.
            if (style == 1) {
                SQLStr = String.format(
                        "select a.Number as Number, " +
                                (MercuryPOSApp.IS_DEMO ? "CId, ToCId, " : "dbo.FUNC_CHOICENAME(CId,ToCId,3) AS Name, ") +
                                "  case c.Mask & 4 " +
                                "    when 4 then a.price * a.Number * d.Number /*重量*/" +
                                "    else a.price * a.Number * b.Number * d.Number/*重量*/" +
                                "  end as amount " +
                                "from posOrderItemsMemberChoice a " +
                                "  inner join posOrderItemsMember b on a.LstId = b.LstId " +
                                "  inner join posMenu c on b.MenuId = c.MenuId " +
                                "  inner join posOrderItems d on b.ItemId = d.ItemId " +
                                "where a.State = 0 and a.LstId = %1$d and a.SetId = %2$d ",
                        itemId,
                        setId);
            } else if (style == 3) {
                // For combo lines and plain items, the line quantity b.Number multiplies only when
                // mask bit 4 is clear. Example: price 1.25, choice number 2 and line number 3 give
                // 7.50, or 2.50 when the bit is set.
                SQLStr = String.format(
                        "select a.Number as Number, " +
                                (MercuryPOSApp.IS_DEMO ? "CId, ToCId, " : "dbo.FUNC_CHOICENAME(CId,ToCId,3) AS Name, ") +
                                "   case c.Mask & 4   " +
                                "     when 4 then a.price * a.Number /*重量*/ " +
                                "     else a.price * a.Number * b.Number/*数量*/ " +
                                "   end as Amount  " +
                                "from posOrderItemComboChoices a " +
                                "  inner join posOrderItemCombos b on a.ComboId = b.ComboId " +
                                "  inner join posMenu c on b.MenuId = c.MenuId " +
                                "where a.voided = 0 and a.ComboId = %d and a.SetId = %d",
                        itemId,
                        setId);
            } else {
                SQLStr = String.format(
                        "select a.Number as Number, " +
                                (MercuryPOSApp.IS_DEMO ? "CId, ToCId, " : "dbo.FUNC_CHOICENAME(CId,ToCId,3) AS Name, ") +
                                "   case c.Mask & 4  " +
                                "     when 4 then a.price * a.Number /*重量*/ " +
                                "     else a.price * a.Number * b.Number/*数量*/ " +
                                "   end as Amount " +
                                "from posOrderItemChoice a inner join posOrderItems b on a.ItemId = b.ItemId " +
                                "  inner join posMenu c on b.MenuId = c.MenuId " +
                                "where a.Status = 0 and a.ItemId = %1$d and a.SetId = %2$d ",
                        itemId,
                        setId);
            }

            SKRecordset datas = MercuryPOSApp.appDataDB.openQuest(SQLStr);

            while (datas.next()) {
                String s = MercuryPOSApp.IS_DEMO ?
                        CDBFunctions.getChoiceName(datas.getInt("CId"), datas.getInt("ToCId"), 3) :
                        datas.getString("Name");
                // %2.2f always gives two decimals (7.5 → "7.50"). %1.0f rounds the quantity to a
                // whole number with Java's half-up rounding, so 1.5 prints as "2".
                String s1 = String.format("%2.2f", datas.getFloat("Amount"));
                String number = String.format("%1.0f", datas.getFloat("Number"));

                // On tickets the price column is passed empty, so only quantity and name appear.
                printer.print(4, number, s, isTicket ? "" : s1);
            }

            datas.close();

            succ = true;
        } catch (Exception e) {
            DialogMessage.showError(context, e.getMessage());
        }

        return succ;
    }

    /**
     * Lists the distinct choice sets that hold active choices for the item. It prints each set
     * name as a heading when the setting allows, then calls printChoice with the same style. The
     * result of printChoice is discarded, so one failing set (already shown in a dialog) does not
     * stop the remaining sets.
     */
    private static boolean printChoiceSet(Context context, CPrinterBase printer, int itemId, int style, boolean isTicket) {
        boolean succ = false;

        try {
            String SQLStr;

            // The three branches filter on State, Voided and Status respectively, the same columns
            // printChoice filters on for each style. Keep them aligned, or a heading can print
            // with no lines under it.
            if (style == 1) {
                SQLStr = String.format(
                        "select a.SetId as SetId, b.Name as Name from posOrderItemsMemberChoice a inner join posChoiceSet b on a.SetId = b.SetId where a.State = 0 and a.LstId = %d group by a.SetId, b.Name",
                        itemId);
            } else if (style == 3) {
                SQLStr = String.format(
                        "select a.SetId as SetId, b.Name as Name from posOrderItemComboChoices a inner join posChoiceSet b on a.SetId = b.SetId where a.Voided = 0 and a.ComboId = %d group by a.SetId, b.Name",
                        itemId);
            } else {
                SQLStr = String.format(
                        "select a.SetId as SetId, b.Name as Name from posOrderItemChoice a inner join posChoiceSet b on a.SetId = b.SetId where a.Status = 0 and a.ItemId = %d group by a.SetId, b.Name",
                        itemId);
            }

            SKRecordset datas = MercuryPOSApp.appDataDB.openQuest(SQLStr);
            while (datas.next()) {
                int setId = datas.getInt("SetId");
                String name = datas.getString("Name");

                if (MercuryPOSApp.appPOSSetting.isPrintChoiceSetOnTicket()) {
                    printer.print(3, name);
                }

                printChoice(context, printer, itemId, setId, style, isTicket);
            }
            datas.close();

            succ = true;
        } catch (Exception e) {
            DialogMessage.showError(context, e.getMessage());
        }

        return succ;
    }

    /**
     * Prints the pizza's size name or names, with no price. isMenuSet picks the member attribute
     * table keyed by LstId, or the item attribute table keyed by ItemId.
     */
    private static boolean printPizzaSize(Context context, CPrinterBase printer, int itemId, boolean isMenuSet, boolean isTicket) {
        boolean succ = false;
        try {
            String SQLStr;

            if (isMenuSet) {
                SQLStr = String.format(
                        "select b.Name from POSOrderItemsMemberPizzaAttribute a inner join POSPIZZASize b on a.Size = b.SId where a.LstId = %1$d",
                        itemId);
            } else {
                SQLStr = String.format(
                        "select b.Name from POSOrderItemPizzaAttribute a inner join POSPIZZASize b on a.Size = b.SId where a.ItemId = %1$d",
                        itemId);
            }

            SKRecordset datas = MercuryPOSApp.appDataDB.openQuest(SQLStr);
            while (datas.next()) {
                String name = datas.getString("Name");
                printer.print(6, "", name, "");
            }
            datas.close();

            succ = true;
        } catch (Exception e) {
            DialogMessage.showError(context, e.getMessage());
        }

        return succ;
    }

    /**
     * Prints active crust rows found by ParentId. The price is CrustPrice × itemNumber, e.g. a
     * 1.50 crust on 2 pizzas prints "3.00". On tickets the price is blank.
     */
    private static boolean printPizzaCrust(Context context, CPrinterBase printer, float itemNumber, int itemId, boolean isMenuSet, boolean isTicket) {
        boolean succ = false;
        try {
            String SQLStr;

            if (isMenuSet) {
                SQLStr = String.format(
                        "select b.Name, a.CrustPrice as Price from POSOrderItemsMemberPizzaCrust a inner join posChoice b on a.Crust = b.CId where a.Status = 0 and a.ParentId = %1$d",
                        itemId);
            } else {
                SQLStr = String.format(
                        "select b.Name, a.CrustPrice as Price from POSOrderItemPizzaCrust a inner join posChoice b on a.Crust = b.CId where a.Status = 0 and a.ParentId = %1$d",
                        itemId);
            }

            SKRecordset datas = MercuryPOSApp.appDataDB.openQuest(SQLStr);
            while (datas.next()) {
                String name = datas.getString("Name");
                String s = String.format("%2.2f", datas.getFloat("Price") * itemNumber);
                printer.print(7, "", name, isTicket ? "" : s);
            }
            datas.close();

            succ = true;
        } catch (Exception e) {
            DialogMessage.showError(context, e.getMessage());
        }

        return succ;
    }

    /**
     * Each active division row prints its size name as a subheading, then printPizzaTopping lists
     * that division's toppings by its DId. The topping result is discarded, so later divisions
     * still print after a failure.
     */
    private static boolean printPizzaSlice(Context context, CPrinterBase printer, float itemNumber, int itemId, boolean isMenuSet, boolean isTicket) {
        boolean succ = false;
        try {
            String SQLStr;

            if (isMenuSet) {
                SQLStr = String.format(
                        "select a.Did, b.Name from POSOrderItemsMemberPizzaDevision a inner join POSPIZZASize b on a.SId = b.SId where a.State = 0 and a.ParentId = %1$d",
                        itemId);
            } else {
                SQLStr = String.format(
                        "select a.DId, b.Name from POSOrderItemPizzaDevision a inner join POSPIZZASize b on a.SId = b.SId where a.State = 0 and a.ParentId = %1$d",
                        itemId);
            }

            SKRecordset datas = MercuryPOSApp.appDataDB.openQuest(SQLStr);
            while (datas.next()) {
                int did = datas.getInt("Did");
                String name = datas.getString("Name");

                printer.print(8, name);

                printPizzaTopping(context, printer, itemNumber, did, isMenuSet, isTicket);
            }
            datas.close();

            succ = true;
        } catch (Exception e) {
            DialogMessage.showError(context, e.getMessage());
        }

        return succ;
    }

    /**
     * Topping amounts scale by the quantity passed down from the caller, e.g. Amount 0.75 with
     * itemNumber 4 prints "3.00". The topping count uses whole-number formatting.
     */
    private static boolean printPizzaTopping(Context context, CPrinterBase printer, float itemNumber, int did, boolean isMenuSet, boolean isTicket) {
        boolean succ = false;
        try {
            String SQLStr;

            if (isMenuSet) {
                SQLStr = String.format(
                        "select a.number, b.Name, a.Amount from POSOrderItemsMemberPizzaToppings a inner join posChoice b on a.CId = b.CId where a.State = 0 and a.DId = %1$d",
                        did);
            } else {
                SQLStr = String.format(
                        "select a.Number, b.Name, a.Amount from POSOrderItemPizzaToppings a inner join posChoice b on a.CId = b.CId where a.State = 0 and a.DId = %1$d",
                        did);
            }

            SKRecordset datas = MercuryPOSApp.appDataDB.openQuest(SQLStr);
            while (datas.next()) {
                String number = String.format("%1.0f", datas.getFloat("Number"));
                String name = datas.getString("Name");
                String s = String.format("%2.2f", datas.getFloat("Amount") * itemNumber);
                printer.print(9, number, name, isTicket ? "" : s);
            }
            datas.close();

            succ = true;
        } catch (Exception e) {
            DialogMessage.showError(context, e.getMessage());
        }

        return succ;
    }

    /**
     * The && chain runs size, crust, then slices in that order. The first false skips the rest.
     * The callers in this class discard the result.
     */
    private static boolean printPizza(Context context, CPrinterBase printer, float itemNumber, int itemId, boolean isMenuSet, boolean isTicket) {
        return printPizzaSize(context, printer, itemId, isMenuSet, isTicket)
                && printPizzaCrust(context, printer, itemNumber, itemId, isMenuSet, isTicket)
                && printPizzaSlice(context, printer, itemNumber, itemId, isMenuSet, isTicket);
    }

    /**
     * Prints each active member of a set-menu item, with its size, then either its pizza details
     * (mask bit 0x20) or its choice sets through style 1 keyed by LstId. Pizza prices scale by
     * itemNumber × subNumber, e.g. 2 sets each holding 1 pizza member gives a factor of 2.
     */
    private static boolean printMenuSet(Context context, CPrinterBase printer, float itemNumber, int itemId, boolean isTicket) {
        boolean succ = false;

        try {
            String SQLStr = String.format(
                    "select a.LstId as LstId, a.Number as Number, b.Name as Name, b.Mask as MenuMask, " +
                            (MercuryPOSApp.IS_DEMO ? "a.MenuId, a.Size " : "dbo.FUNC_SIZENAMEEX(a.MenuId, a.Size, 3) as SizeName ") +
                            "from posOrderItemsMember a inner join posMenu b on a.MenuId = b.MenuId " +
                            "where a.State = 0 and a.ItemId = %1$d",
                    itemId);

            SKRecordset datas = MercuryPOSApp.appDataDB.openQuest(SQLStr);
            while (datas.next()) {
                String sizeName;
                float subNumber;
                int menuMask, lstId;
                lstId = datas.getInt("lstId");
                if (MercuryPOSApp.IS_DEMO) {
                    sizeName = CDBFunctions.getSizeName(datas.getInt("MenuId"), datas.getInt("Size"), 3);
                } else {
                    sizeName = datas.getString("SizeName");
                }
                String itemName = datas.getString("Name");
                // A non-empty size is appended in parentheses, e.g. "Burger" with size "Large"
                // becomes "Burger(Large)". An empty size leaves the name unchanged.
                if (sizeName.length() > 0) {
                    itemName = String.format("%s(%s)", itemName, sizeName);
                }

                subNumber = datas.getFloat("Number");
                menuMask = datas.getInt("MenuMask");

                String strNumber = String.format("%1.0f", subNumber);
                // Mask bit 4 switches the quantity from a whole number to two decimals, e.g. 1.25
                // prints "1" normally and "1.25" when the bit is set.
                if ((menuMask & 4) == 4) {
                    strNumber = String.format("%2.2f", subNumber);
                }

                // Member lines get an empty price column. Pricing shows on the parent item line
                // and on the choice and pizza lines below.
                printer.print(2, strNumber, itemName, "");

                if ((menuMask & 0x20) == 32) {
                    printPizza(context, printer, itemNumber * subNumber, lstId, true, isTicket);
                } else {
                    printChoiceSet(context, printer, lstId, 1, isTicket);
                }
            }
            datas.close();

            succ = true;
        } catch (Exception e) {
            DialogMessage.showError(context, e.getMessage());
        }

        return succ;
    }

    /**
     * Prints the item's active discounts as caption and amount. There is no ticket flag here, so
     * discount amounts print on kitchen tickets as well as on bills.
     */
    private static boolean printDiscount(Context context, CPrinterBase printer, int itemId) {
        boolean succ = false;

        try {
            String SQLStr = String.format(
                    "select b.Caption, a.DiscountAmount as Amount " +
                            "from posOrderitemsDiscount a inner join posDiscount b on a.DiscountId = b.DiscountId " +
                            "where a.State = 0 and a.ItemId = %1$d",
                    itemId);
            SKRecordset datas = MercuryPOSApp.appDataDB.openQuest(SQLStr);

            while (datas.next()) {
                String s = datas.getString("Caption");
                printer.print(11, s, String.format("%2.2f", datas.getFloat("Amount")));
            }

            datas.close();

            succ = true;
        } catch (Exception e) {
            DialogMessage.showError(context, e.getMessage());
        }

        return succ;
    }

    /**
     * Prints each non-voided combo line under the master item, in ComboId order. The line amount
     * is Price × Number, computed in SQL. Each line is followed by its choice sets through style
     * 3, keyed by that line's ComboId.
     */
    private static boolean printComboItem(Context context, CPrinterBase printer, int itemId, boolean isTicket) {
        boolean succ = false;

        try {
            String SQLStr = String.format(
                    "select a.ComboId as ComboId, b.Name as MenuName, a.Number as Number, a.Price*a.Number as Amount " +
                            "from posOrderItemCombos a inner join posMenu b on a.MenuId = b.MenuId " +
                            "where Voided = 0 and MasterId = %d order by a.ComboId",
                    itemId);

            SKRecordset datas = MercuryPOSApp.appDataDB.openQuest(SQLStr);

            while (datas.next()) {
                String number = String.format("%1.0f", datas.getFloat("Number"));
                String name = datas.getString("MenuName");
                String amount = String.format("%2.2f", datas.getFloat("Amount"));

                if (isTicket) {
                    printer.print(2, number, name, "");
                } else {
                    printer.print(2, number, name, amount);
                }

                printChoiceSet(context, printer, datas.getInt("ComboId"), 3, isTicket);
            }
            datas.close();

            succ = true;
        } catch (Exception e) {
            DialogMessage.showError(context, e.getMessage());
        }

        return succ;
    }

    /**
     * Selects the items in one menu group, skipping item status 3. These include items of
     * sub-orders (OrderType 1) whose MasterOrderId is this order. Each item prints a main line,
     * bracketed notes, nested detail chosen by menu style, then its discounts. Nested results are
     * discarded, so the loop continues after a nested error.
     */
    private static boolean printOrderItem(Context context, CPrinterBase printer, int orderId, int groupId, boolean isTicket) {
        boolean succ = false;

        try {
            String SQLStr = String.format(
                    "select ItemId, c.Name, Number, Price, SeatId, " +
                            (MercuryPOSApp.IS_DEMO ? "c.MenuId as MenuId, b.Size as Size, " : "dbo.FUNC_SIZENAMEEX(c.MenuId, b.Size, 3) as SizeName, ") +
                            "c.Style as Style, c.Mask as MenuMask, " +
                            (MercuryPOSApp.IS_DEMO ? "  ifnull" : "  isnull") + "(b.Notes, '') as Notes " +
                            "from posOrder a inner join posOrderItems b on a.OrderId = b.OrderId and b.Status <> 3 " +
                            "  inner join posMenu c on b.MenuId = c.MenuId and c.GroupId = %2$d " +
                            "where (a.OrderType = 0 and a.OrderId = %1$d) or (a.OrderType = 1 and a.MasterOrderId = %1$d)",
                    orderId,
                    groupId);

            SKRecordset datas = MercuryPOSApp.appDataDB.openQuest(SQLStr);

            while (datas.next()) {
                int itemId = datas.getInt("ItemId"), style = datas.getInt("Style");
                String sizeName;

                if (MercuryPOSApp.IS_DEMO) {
                    sizeName = CDBFunctions.getSizeName(datas.getInt("MenuId"), datas.getInt("Size"), 3);
                } else {
                    sizeName = datas.getString("SizeName");
                }
                String itemName = datas.getString("Name");
                if (sizeName.length() > 0) {
                    itemName = String.format("%s(%s)", itemName, sizeName);
                }

                float itemNum = datas.getFloat("Number");
                int menuMask = datas.getInt("MenuMask");

                String strNumber = String.format("%1.0f", itemNum);
                if ((menuMask & 4) == 4) {
                    strNumber = String.format("%2.2f", itemNum);
                }

                // Tickets put the seat number in the third column. Bills put the extended price
                // there instead, e.g. Number 3 at Price 4.50 prints "13.50".
                if (isTicket) {
                    String seatId = String.format("%d", datas.getInt("SeatId"));
                    printer.print(12, strNumber, itemName, seatId);
                } else {
                    String itemPrice = String.format("%2.2f", datas.getFloat("Price") * itemNum);
                    printer.print(12, strNumber, itemName, itemPrice);
                }

                String note = datas.getString("Notes");
                if (note.length() > 0) {
                    printer.print(2, "", String.format("[%s]", note), "");
                }

                // Style 1 routes to menu-set members and style 3 to combo lines. Any other style
                // prints pizza detail when mask bit 0x20 is set, or else choice sets through style
                // 0, the plain item table.
                if (style == 1) {
                    printMenuSet(context, printer, itemNum, itemId, isTicket);
                } else if (style == 3) {
                    printComboItem(context, printer, itemId, isTicket);
                } else {
                    if ((menuMask & 0x20) == 32) {
                        printPizza(context, printer, itemNum, itemId, false, isTicket);
                    } else {
                        printChoiceSet(context, printer, itemId, 0, isTicket);
                    }
                }

                // Discounts print after all nested detail, so they appear under the item's last
                // modifier line.
                printDiscount(context, printer, itemId);
            }

            datas.close();

            succ = true;
        } catch (Exception e) {
            DialogMessage.showError(context, e.getMessage());
        }

        return succ;
    }

    /**
     * Finds the distinct menu groups that hold live items on the order or its sub-orders. It
     * prints each group caption when the setting allows, then calls printOrderItem, which queries
     * that group's items again. The query has no ORDER BY, so groups print in whatever order the
     * database returns. The result of printOrderItem is discarded.
     */
    private static boolean printOrderItems(Context context, CPrinterBase printer, int orderId, boolean isTicket) {
        boolean succ = false;

        try {
            String SQLStr = String.format(
                    "select c.GroupId, d.Caption " +
                            "from posOrder a inner join posOrderItems b on a.OrderId = b.OrderId and b.Status <> 3 " +
                            "  inner join posMenu c on b.MenuId = c.MenuId " +
                            "  inner join posMenuGroup d on c.GroupId = d.GroupId " +
                            "where (a.OrderType = 0 and a.OrderId = %1$d) or (a.OrderType = 1 and a.MasterOrderId = %1$d) " +
                            "group by c.GroupId, d.Caption",
                    orderId);

            SKRecordset datas = MercuryPOSApp.appDataDB.openQuest(SQLStr);

            while (datas.next()) {
                int groupId = datas.getInt("GroupId");
                String groupName = datas.getString("Caption");
                if (MercuryPOSApp.appPOSSetting.isPrintGroupOnTicket()) {
                    printer.print(1, groupName);
                }

                printOrderItem(context, printer, orderId, groupId, isTicket);
            }

            datas.close();

            succ = true;
        } catch (Exception e) {
            DialogMessage.showError(context, e.getMessage());
        }

        return succ;
    }

    /**
     * Prints a rule, then each nonzero annex fee row in AnnexType order. Types 1 and 2 print their
     * name with a blank amount, followed by the order-level discounts whose posDiscount.Type
     * equals that annex type and whose ApplyTo is 1. Every other type prints its own amount.
     */
    private static boolean printAnnexFee(Context context, CPrinterBase printer, int orderId) {
        boolean succ = false;

        try {
            printer.printDirectFullRow("", 0, false, true, false);

            String SQLStr = String.format(
                    "select a.AnnexType, b.DefName as Name, a.Amount as AAmount from posOrderAnnexFee a inner join posAnnexType b on a.AnnexType = b.Id where a.OrderId = %1$d and a.Amount <> 0 order by a.AnnexType",
                    orderId);
            SKRecordset datas = MercuryPOSApp.appDataDB.openQuest(SQLStr);

            while (datas.next()) {
                String name;
                int annexType = datas.getInt("AnnexType");
                if ((annexType == 1) || (annexType == 2)) {
                    printer.print(11, datas.getString("Name"), "");
                    int disType;
                    // Only annex types 1 and 2 reach this branch, so disType simply mirrors
                    // annexType.
                    if (annexType == 1) {
                        disType = 1;
                    } else {
                        disType = 2;
                    }

                    SKRecordset discounts = MercuryPOSApp.appDataDB.openQuest(String.format("select b.Caption, a.DiscountAmount from posOrderDiscount a inner join posDiscount b on a.DiscountId = b.DiscountId where a.OrderId = %1$d and State = 0 and b.Type = %2$d and b.ApplyTo = 1",
                            orderId,
                            disType));
                    while (discounts.next()) {
                        // The leading space indents each discount caption under its annex heading.
                        name = " " + discounts.getString("Caption");
                        printer.print(11, name, String.format("%2.2f", discounts.getFloat("DiscountAmount")));
                    }
                    discounts.close();
                } else {
                    printer.print(11, datas.getString("Name"), String.format("%2.2f", datas.getFloat("AAmount")));
                }
            }

            datas.close();

            succ = true;
        } catch (Exception e) {
            DialogMessage.showError(context, e.getMessage());
        }

        return succ;
    }

    /**
     * The inner join on summed annex fees means an order with no annex fee rows prints no balance
     * lines at all, yet the method still returns true. Total is the sum of all that order's annex
     * fee amounts.
     */
    private static boolean printBalance(Context context, CPrinterBase printer, int orderId, boolean isReceipt) {
        boolean succ = false;

        try {
            String SQLStr = String.format(
                    "select " +
                            (MercuryPOSApp.IS_DEMO ? "  ifnull" : "  isnull") + "(c.Amount, 0) as Amount, " +
                            (MercuryPOSApp.IS_DEMO ? "  ifnull" : "  isnull") + "(b.PayAmount, 0) as PayAmount, " +
                            (MercuryPOSApp.IS_DEMO ? "  ifnull" : "  isnull") + "(b.PaidTotal, 0) as PaidTotal " +
                            "from posOrder a left join posOrderPayment b on a.OrderId = b.OrderId " +
                            "  inner join (select OrderId, sum(Amount) as Amount from posOrderAnnexFee group by OrderId) c on a.OrderId = c.OrderId " +
                            "where a.OrderId = %1$d", orderId);
            SKRecordset datas = MercuryPOSApp.appDataDB.openQuest(SQLStr);

            while (datas.next()) {
                float amount, payment, paidTotal;

                amount = datas.getFloat("Amount");
                payment = datas.getFloat("PayAmount");
                paidTotal = datas.getFloat("PaidTotal");

                printer.print(13, "Total", String.format("%2.2f", amount));

                printer.printNullRow();

                // Receipts show PaidTotal and Change = PaidTotal − Total, floored at 0, e.g. 50.00
                // paid on 42.30 gives 7.70. Bills show PayAmount and Remaining = Total −
                // PayAmount, floored at 0, e.g. 42.30 less 20.00 gives 22.30.
                if (isReceipt) {
                    printer.print(13, "Paid", String.format("%2.2f", paidTotal));
                    printer.print(13, "Change", String.format("%2.2f", (paidTotal > amount) ? paidTotal - amount : 0.0f));
                } else {
                    printer.print(13, "Paid", String.format("%2.2f", payment));
                    printer.print(13, "Remaining", String.format("%2.2f", (amount > payment) ? amount - payment : 0.0f));
                }
            }

            datas.close();

            succ = true;
        } catch (Exception e) {
            DialogMessage.showError(context, e.getMessage());
        }

        return succ;
    }

    /**
     * Prints one line per percentage, computed as total × percent / 100, e.g. 40.00 at 18 prints "
     * 18% = 7.20". The caller supplies all four percentages.
     */
    private static boolean doPrintTipSuggestion(Context context, CPrinterBase printer, float total, int percent1, int percent2, int percent3, int percent4) {
        boolean succ = false;

        try {
            printer.printDirectFullRow("", 0, false, true, false);
            printer.printDirect(" Tip Suggestion:", 0, 0, true, false, false);
            printer.printDirect(String.format("   %d%% = %2.2f", percent1, (total * percent1) / 100.0f), 0, 0, true, false, false);
            printer.printDirect(String.format("   %d%% = %2.2f", percent2, (total * percent2) / 100.0f), 0, 0, true, false, false);
            printer.printDirect(String.format("   %d%% = %2.2f", percent3, (total * percent3) / 100.0f), 0, 0, true, false, false);
            printer.printDirect(String.format("   %d%% = %2.2f", percent4, (total * percent4) / 100.0f), 0, 0, true, false, false);

            succ = true;
        } catch (Exception e) {
            DialogMessage.showError(context, e.getMessage());
        }

        return succ;
    }

    /**
     * When the setting is off, it returns true without querying, so the chain continues. Otherwise
     * the base is the AnnexType 0 fee amount. The four percentages come from posSysParams, falling
     * back to 15, 18, 20 and 25 when a parameter row is missing. With no AnnexType 0 row, nothing
     * prints.
     */
    private static boolean printTipSuggestion(Context context, CPrinterBase printer, int orderId) {
        boolean succ = true;

        if (MercuryPOSApp.appPOSSetting.isPrintTipsHintOnTicket()) {
            succ = false;
            try {
                String SQLStr = String.format(
                        "select Amount as Total, " +
                                (MercuryPOSApp.IS_DEMO ? "  ifnull" : "  isnull") + "((select intValue from posSysParams where Paramid = 20901), 15) as Param1, " +
                                (MercuryPOSApp.IS_DEMO ? "  ifnull" : "  isnull") + "((select intValue from posSysParams where Paramid = 20902), 18) as Param2, " +
                                (MercuryPOSApp.IS_DEMO ? "  ifnull" : "  isnull") + "((select intValue from posSysParams where Paramid = 20903), 20) as Param3, " +
                                (MercuryPOSApp.IS_DEMO ? "  ifnull" : "  isnull") + "((select intValue from posSysParams where Paramid = 20904), 25) as Param4 " +
                                "from posOrderAnnexFee where AnnexType = 0 and OrderId = %1$d",
                        orderId);
                SKRecordset datas = MercuryPOSApp.appDataDB.openQuest(SQLStr);

                while (datas.next()) {
                    float total;
                    int param1, param2, param3, param4;

                    total = datas.getFloat("Total");
                    param1 = datas.getInt("Param1");
                    param2 = datas.getInt("Param2");
                    param3 = datas.getInt("Param3");
                    param4 = datas.getInt("Param4");

                    doPrintTipSuggestion(context, printer, total, param1, param2, param3, param4);
                }

                datas.close();

                succ = true;
            } catch (Exception e) {
                DialogMessage.showError(context, e.getMessage());
            }
        }

        return succ;
    }

    /**
     * Prints a rule, the current device time, a blank row, the welcome text from posSysParams, and
     * optionally the order barcode. The barcode value gets "0" appended, e.g. "12345" becomes
     * "123450". The print time comes from new Date(), not from the database.
     */
    private static boolean printFoot(Context context, CPrinterBase printer, int orderId) {
        boolean succ = false;

        try {
            printer.printDirectFullRow("", 0, false, true, false);

            String s = String.format("Print Time: %s", MercuryPOSApp.datetimeToStr("MM/dd/yyyy HH:mm", new Date()));
            printer.printDirect(s, 0, 0, false, false, false);

            printer.printNullRow();

            String SQLStr = String.format(
                    "select  " +
                            " (select StrValue from posSysParams where ParamId = 90107) as Welcome, BarCode from posOrder where OrderId = %1$d",
                    orderId);
            SKRecordset datas = MercuryPOSApp.appDataDB.openQuest(SQLStr);

            while (datas.next()) {
                String welcome = datas.getString("Welcome");
                printer.printDirect(welcome, 2, 0, false, false, false);

                if (MercuryPOSApp.appPOSSetting.isPrintBarCodeOnTicket()) {
                    String barCode = datas.getString("BarCode");
                    barCode = barCode + "0";
                    printer.printBarCode(barCode);
                }
            }

            datas.close();

            succ = true;
        } catch (Exception e) {
            DialogMessage.showError(context, e.getMessage());
        }

        return succ;
    }

    /**
     * Returns null, with a busy message, while an earlier print still holds the device. The nested
     * switch builds the concrete printer for the three known device styles. If start fails, break
     * leaves the outer switch with null and no message. A nonzero status shows its description,
     * stops the device and returns null. isBusy ends up true only when a ready printer is
     * returned.
     */
    private static CPrinterBase createPrinter(Context context) {
        CPrinterBase printer = null;

        if (isBusy) {
            DialogMessage.showMessage(context, "Printer is busy, please retry after a moment.");
        } else {
            switch (MercuryPOSApp.appMobileDeviceStyle) {
                case MercuryPOSApp.MOBILE_DEVICE_STYLE_CMP20:
                case MercuryPOSApp.MOBILE_DEVICE_STYLE_SPPR200:
                case MercuryPOSApp.MOBILE_DEVICE_STYLE_SPPR300:
                    switch (MercuryPOSApp.appMobileDeviceStyle) {
                        case MercuryPOSApp.MOBILE_DEVICE_STYLE_CMP20:
                            printer = new CPrinterCMP20(context);
                            break;
                        case MercuryPOSApp.MOBILE_DEVICE_STYLE_SPPR200:
                            printer = new CPrinterBxl_SPPR200(context);
                            break;
                        case MercuryPOSApp.MOBILE_DEVICE_STYLE_SPPR300:
                            printer = new CPrinterBxl_SPPR300(context);
                            break;
                    }

                    if (!printer.start()) {
                        printer = null;
                        break;
                    }

                    int printerStatus = printer.getPrinterStatus();
                    if (printerStatus != 0) {
                        DialogMessage.showMessage(context, printer.getPrinterStatusDesc(printerStatus));
                        printer.stop();
                        printer = null;
                    }

                    break;
                default:
                    DialogMessage.showMessage(context, "Not assign available mobile device.");
                    break;
            }

            isBusy = (printer != null);
        }

        return printer;
    }

    // Releases the printer after roughly 100 ms per printed line, kept between 1 and 10 seconds.
    private static void freePrinter(CPrinterBase printer) {
        int time = printer.getLines() * 100;

        // Example: 5 lines give 500 ms, raised to 1000. 25 lines give 2500 ms unchanged. 150 lines
        // give 15000 ms, cut to 10000.
        if (time < 1000) {
            time = 1000;
        } else if (time > 10000) {
            time = 10000;
        }

        // The message carries the printer so endHandler can stop this exact instance. isBusy stays
        // true after this method returns, until the delay elapses.
        Message msg = endHandler.obtainMessage();
        msg.obj = printer;
        endHandler.sendMessageDelayed(msg, time);
    }

    /**
     * Kitchen ticket: header, items with seats instead of prices, and the foot. It has no fees,
     * balance or tip lines. On failure the paper is not cut, but the printer is still passed to
     * freePrinter, so the busy window applies either way.
     */
    public static boolean printTicket(Context context, int orderId) {
        boolean succ = false;

        CPrinterBase printer = createPrinter(context);
        if (printer != null) {
            do {
                if (!printDemoTitle(context, printer)) {
                    break;
                }

                if (!printHead(context, printer, orderId, "Ticket", false)) {
                    break;
                }

                if (!printOrderItems(context, printer, orderId, true)) {
                    break;
                }

                if (!printFoot(context, printer, orderId)) {
                    break;
                }

                succ = true;
            } while (false);

            if (succ) {
                printer.lineFeed(3);
                printer.feedAndCut();
            }

            freePrinter(printer);
        }

        return succ;
    }

    /**
     * Pre-payment bill: items with prices, annex fees, a balance showing Remaining, tip
     * suggestions, then the foot. Steps run strictly in this order, and a false result from any of
     * them skips the rest and the cut.
     */
    public static boolean printPrePayment(Context context, int orderId) {
        boolean succ = false;

        CPrinterBase printer = createPrinter(context);
        if (printer != null) {
            do {
                if (!printDemoTitle(context, printer)) {
                    break;
                }

                if (!printHead(context, printer, orderId, "Pre-pay Receipt", false)) {
                    break;
                }

                if (!printOrderItems(context, printer, orderId, false)) {
                    break;
                }

                if (!printAnnexFee(context, printer, orderId)) {
                    break;
                }

                if (!printBalance(context, printer, orderId, false)) {
                    break;
                }

                if (!printTipSuggestion(context, printer, orderId)) {
                    break;
                }

                if (!printFoot(context, printer, orderId)) {
                    break;
                }

                succ = true;
            } while (false);

            if (succ) {
                printer.lineFeed(3);
                printer.feedAndCut();
            }

            freePrinter(printer);
        }

        return succ;
    }

    /**
     * Receipt: the header shows the cashier, and the balance shows Paid and Change. Unlike the
     * pre-payment bill, it has no tip suggestion.
     */
    public static boolean printReciept(Context context, int orderId) {
        boolean succ = false;

        CPrinterBase printer = createPrinter(context);
        if (printer != null) {
            do {
                if (!printDemoTitle(context, printer)) {
                    break;
                }

                if (!printHead(context, printer, orderId, "Receipt", true)) {
                    break;
                }

                if (!printOrderItems(context, printer, orderId, false)) {
                    break;
                }

                if (!printAnnexFee(context, printer, orderId)) {
                    break;
                }

                if (!printBalance(context, printer, orderId, true)) {
                    break;
                }

                if (!printFoot(context, printer, orderId)) {
                    break;
                }

                succ = true;
            } while (false);

            if (succ) {
                printer.lineFeed(3);
                printer.feedAndCut();
            }

            freePrinter(printer);
        }

        return succ;
    }

    /**
     * Maps a transaction style code to the slip heading. Codes 1, 7, 16 and 22 all read "Sale",
     * and any code not listed falls back to "Ticket".
     */
    private static String getCCTransStyleText(int style) {
        String s;

        switch (style) {
            case 1:
            case 7:
            case 16:
            case 22:
                s = "Sale";
                break;
            case 4:
                s = "Adjust Sale";
                break;
            case 10:
                s = "Adjust";
                break;
            case 13:
                s = "Return";
                break;
            case 19:
                s = "Void";
                break;
            case 68:
                s = "GIFTCARD SALE";
                break;
            case 71:
                s = "GIFTCARD RETURN";
                break;
            case 74:
                s = "GIFTCARD ISSUE";
                break;
            case 77:
                s = "GIFTCARD RELOAD";
                break;
            case 80:
                s = "GIFTCARD VOID";
                break;
            case 83:
                s = "GIFTCARD RENEW";
                break;
            default:
                s = "Ticket";
                break;
        }

        return s;
    }

    /**
     * Reads the transaction row for logId with Status 3, joined to its order. If no row matches,
     * nothing prints and the method still returns true. Amounts are taken as absolute values, so
     * Amount = |Amount − Tip|, e.g. Amount −55.00 with Tip 0 prints 55.00, and Amount 55.00 with
     * Tip 5.00 prints 50.00.
     */
    private static boolean doPrintCCTicket(Context context, CPrinterBase printer,
                                           int style, int logId, String account, String copyText) {
        boolean succ = false;

        try {
            String text;
            boolean isPreAuth;

            String SQLStr = String.format(
                    "select " +
                            "  (select StrValue from posSysParams where ParamId = 30104) as StoreName, " +
                            "  (select StrValue from posSysParams where ParamId = 30105) as Address, " +
                            "  (select StrValue from posSysParams where ParamId = 10110) as City, " +
                            "  (select StrValue from posSysParams where ParamId = 10104) as State, " +
                            "  (select StrValue from posSysParams where ParamId = 30109) as Zip, " +
                            "  (select StrValue from posSysParams where ParamId = 30106) as Phone, " +
                            (MercuryPOSApp.IS_DEMO ? "  ifnull" : "  isnull") + "((select intValue from posSysParams where Paramid = 20901), 15) as Param1, " +
                            (MercuryPOSApp.IS_DEMO ? "  ifnull" : "  isnull") + "((select intValue from posSysParams where Paramid = 20902), 18) as Param2, " +
                            (MercuryPOSApp.IS_DEMO ? "  ifnull" : "  isnull") + "((select intValue from posSysParams where Paramid = 20903), 20) as Param3, " +
                            (MercuryPOSApp.IS_DEMO ? "  ifnull" : "  isnull") + "((select intValue from posSysParams where Paramid = 20904), 25) as Param4, " +
                            "  b.TodayIndex as OrderId, a.OperId as OperId, " + (MercuryPOSApp.IS_DEMO ? "b.Creater" : "dbo.GetEmployeeName(b.Creater)") + " as Waiter, " +
                            "  RespondTime AS TranDateTime, " +
                            "  abs(a.Amount-a.Tip) as Amount, abs(a.Tip) as Tip, abs(a.Amount) as Total, abs(a.ReqAmount) as ReqAmount, " +
                            (MercuryPOSApp.IS_DEMO ? "  ifnull" : "  isnull") + "(a.CardType, '') as CardType, " +
                            (MercuryPOSApp.IS_DEMO ? "  ifnull" : "  isnull") + "(a.BatchId, '') as BatchId, " +
                            (MercuryPOSApp.IS_DEMO ? "  ifnull" : "  isnull") + "(a.RefNo, '') as RefNo, " +
                            (MercuryPOSApp.IS_DEMO ? "  ifnull" : "  isnull") + "(a.AuthCode, '') as AuthCode " +
                            "from logCreditCardTransaction a inner join posOrder b on a.OrderId = b.OrderId " +
                            "where a.LogId = %1$d and a.Status = 3",
                    logId);

            SKRecordset datas = MercuryPOSApp.appDataDB.openQuest(SQLStr);

            if (datas.next()) {
                String s = datas.getString("StoreName");
                printer.printDirect(s, 2, 1, true, false, false);
                s = datas.getString("Address");
                printer.printDirect(s, 2, 0, false, false, false);
                s = String.format("%s, %s%s", datas.getString("City"), datas.getString("State"), datas.getString("Zip"));
                printer.printDirect(s, 2, 0, false, false, false);
                s = datas.getString("Phone");
                printer.printDirect(s, 2, 0, false, false, false);

                printer.printNullRow();

                s = getCCTransStyleText(style);
                printer.printDirect(s, 2, 1, true, false, false);

                s = MercuryPOSApp.datetimeToStr("MM/dd/yyyy HH:mm", MercuryPOSApp.sqlDateTimeToDate(datas.getTimestamp("TranDateTime")));
                printer.printDirect(s, 2, 0, true, false, false);

                printer.printNullRow();

                // Keeps the last four characters of account and stars the rest, while an account
                // shorter than four becomes 16 stars. printCCTicket already passes a 16-character
                // masked value, e.g. "************1234", which this leaves as it is.
                if (account.length() < 4) {
                    text = CPrinterBase.stringOfChar('*', 16);
                } else {
                    text = CPrinterBase.stringOfChar('*', account.length() - 4) + account.substring(account.length() - 4);
                }
                printer.printCCTicket2Field(false, false, text, datas.getString("CardType"));

                text = String.format("%2.2f", datas.getFloat("Amount"));
                printer.printCCTicket2Field(true, false, "Amount:", text);

                // Styles 1, 16 and 22 are treated as pre-auth. If the authorized total is below
                // the requested amount, the slip prints Tip, Total and BAL DUE = ReqAmount −
                // Total, e.g. 60.00 requested and 45.00 authorized give 15.00. Otherwise Tip and
                // Total print blank with a rule for handwriting. All other styles print the tip
                // and total already filled in.
                isPreAuth = ((style == 1) || (style == 22) || (style == 16));
                if (isPreAuth) {
                    double authAmt, reqAmt;

                    authAmt = datas.getFloat("Total");
                    reqAmt = datas.getFloat("ReqAmount");
                    if (authAmt < reqAmt) {
                        printer.printCCTicket2Field(
                                true, false, "Tip:", String.format("%2.2f", datas.getFloat("Tip")));
                        printer.printCCTicket2Field(
                                true, true, "Total:", String.format("%2.2f", authAmt));

                        printer.printCCTicket2Field(
                                true, true, "BAL DUE:", String.format("%2.2f", reqAmt - authAmt));
                    } else {
                        printer.printNullRow();

                        printer.printCCTicket2Field(true, false, "Tip:", "");

                        printer.printDirectFullRow("", 0, false, true, false);

                        printer.printNullRow();

                        printer.printCCTicket2Field(true, false, "Total:", "");
                    }
                } else {
                    printer.printCCTicket2Field(
                            true, true, "Tip:", String.format("%2.2f", datas.getFloat("Tip")));

                    printer.printCCTicket2Field(
                            true, false, "Total:", String.format("%2.2f", datas.getFloat("Total")));
                }

                printer.printNullRow();

                s = String.format("Order #: %d", datas.getInt("OrderId"));
                printer.printDirect(s, 0, 0, true, false, false);

                // Demo mode stores the creator id in the Waiter column, so it is converted here.
                // Other builds get the name from dbo.GetEmployeeName.
                s = String.format("Waiter:  %s", MercuryPOSApp.IS_DEMO ? CDBFunctions.getEmployeeName(datas.getInt("Waiter")) : datas.getString("Waiter"));
                printer.printDirect(s, 0, 0, true, false, false);

                s = String.format("Batch #: %s", datas.getString("BatchId"));
                printer.printDirect(s, 0, 0, true, false, false);

                s = String.format("Ref #:   %s", datas.getString("RefNo"));
                printer.printDirect(s, 0, 0, true, false, false);

                s = String.format("Auth #:  %s", datas.getString("AuthCode"));
                printer.printDirect(s, 0, 0, true, false, false);

                printer.printNullRow();

                // The agreement text, two blank rows and a full row of "X" form the signature
                // area. The copy label passed by the caller follows it.
                s = "I AGREE TO PAY ABOVE TOTAL AMOUNT ACCORDING TO CARD ISSUER AGREEMENT";
                printer.printDirect(s, 2, 0, false, false, false);

                printer.printNullRow();

                printer.printNullRow();

                printer.printDirectFullRow("X", 0, false, true, false);

                printer.printNullRow();

                printer.printDirect(copyText, 2, 0, false, false, false);

                // Tip suggestions on card slips appear only for pre-auth styles with the setting
                // on. They use the absolute Total and the same four percentage parameters, with
                // their defaults.
                if (isPreAuth && MercuryPOSApp.appPOSSetting.isPrintTipsHintOnCCTicket()) {
                    doPrintTipSuggestion(
                            context,
                            printer,
                            datas.getFloat("Total"),
                            datas.getInt("Param1"),
                            datas.getInt("Param2"),
                            datas.getInt("Param3"),
                            datas.getInt("Param4"));
                }
            }
            datas.close();

            succ = true;
        } catch (Exception e) {
            DialogMessage.showError(context, e.getMessage());
        }

        return succ;
    }

    /**
     * Same lifecycle as the order documents, but with two line feeds before the cut. Each call
     * goes through createPrinter, so a second copy requested before endHandler releases the first
     * is refused as busy.
     */
    private static boolean printCCTicket1(Context context, int logId, int style, String account, String title) {
        boolean succ = false;

        CPrinterBase printer = createPrinter(context);
        if (printer != null) {
            do {
                if (!printDemoTitle(context, printer)) {
                    break;
                }

                if (!doPrintCCTicket(context, printer, style, logId, account, title)) {
                    break;
                }

                succ = true;
            } while (false);

            if (succ) {
                printer.lineFeed(2);
                printer.feedAndCut();
            }

            freePrinter(printer);
        }

        return succ;
    }

    /**
     * Reads the transaction style and the last four card digits. These become 12 stars plus the
     * digits, or 16 stars when fewer than four characters are stored. The merchant copy prints at
     * once. For styles other than 10 and 4, a dialog then offers the customer copy. The return
     * value reflects only the merchant copy.
     */
    public static boolean printCCTicket(final Context context, final int logId) {
        boolean result = false;

        int style = 0;
        String account = "";
        boolean succ = false;

        try {
            final String SQLStr = String.format(
                    "select Style, " +
                            (MercuryPOSApp.IS_DEMO ? "  ifnull" : "  isnull") + "(Last4CN, '') as Last4CN " +
                            "from logCreditCardTransaction where LogId = %1$d",
                    logId);

            SKRecordset datas = MercuryPOSApp.appDataDB.openQuest(SQLStr);

            if (datas.next()) {
                style = datas.getInt("Style");
                account = datas.getString("Last4CN");

                // Example: "1234" becomes "************1234", while "" or "12" becomes sixteen
                // stars.
                if (account.length() < 4) {
                    account = CPrinterBase.stringOfChar('*', 16);
                } else {
                    account = String.format("%s%s", CPrinterBase.stringOfChar('*', 12), account);
                }

                succ = true;
            } else {
                DialogMessage.showError(context, "Can not find the transaction.");
            }

            datas.close();
        } catch (Exception e) {
            DialogMessage.showError(context, e.getMessage());
        }

        if (succ) {
            // Final copies are needed because the anonymous listener below captures them.
            final int style1 = style;
            final String account1 = account;
            succ = printCCTicket1(context, logId, style1, account1, "MERCHANT COPY");
            // Styles 10 and 4, labelled "Adjust" and "Adjust Sale" by getCCTransStyleText, get
            // only the merchant copy.
            if (succ && (style1 != 10) && (style1 != 4)) {
                DialogMessage.showMessage(
                        context,
                        android.R.drawable.ic_dialog_info,
                        "Orbit Register",
                        "Click Ok to print the <CUSTOMER COPY>.",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Runs when the dialog's button is pressed, after this method has
                                // returned. Its result is discarded, and any failure shows only
                                // through its own dialogs.
                                CReporter.printCCTicket1(context, logId, style1, account1, "CUSTOMER COPY");
                            }
                        }
                );
            }
            result = succ;
        }

        return result;
    }
}
