/*
 * Shows one order as an Android control: header labels for order details, a scrollable list of
 * order items, and footer rows for totals. The nested adapter turns the order's items into a flat
 * list of rows: optional course header rows plus one row per item, sorted by course and then by
 * item id. Each item row holds a stack of sub-rows (menu line, note, choices, set parts, combo
 * parts, pizza parts, discounts, surcharge), sized by getRowCount and filled in the same order by
 * doShowRows. The public methods change the order through the order object, rebuild the rows, and
 * then refresh selection, which defaults to the last row. The view fields exist only after
 * onFinishInflate has run loadComponents, so the control must come from an inflated layout before
 * any other method is used.
 */
package com.caldavik.pos.lib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventListener;
import java.util.List;

/**
 * Compound view that owns the current order object and forwards item selection and context-menu
 * creation from its inner list to outside listeners.
 */
public class OrderCtrl extends LinearLayout {
    /**
     * Read only by the context-menu builder: while true, a long press on an item row adds no menu
     * entries.
     */
    private boolean mReadOnly = false;
    /**
     * When true, the adapter adds no course header rows; it is checked each time rows are rebuilt,
     * so changing it affects only later rebuilds.
     */
    private boolean mHideCourse = false;
    private static final int COLOR_ITEM = 0xFF000000;
    private static final int COLOR_CHOICE = 0x800000;
    private static final int COLOR_DISCOUNT = 0x804000;

    /**
     * Adapter whose row list mixes course header rows and item rows, all held as OrderViewItem in
     * the base adapter's item list.
     */
    private class OrderItemAdapter extends SKListAdapter {
        /**
         * Minimum height of an item row in dip, converted to pixels in doShowContent; 0 means no
         * minimum, and setTextTypeface replaces it.
         */
        public int mMinItemHeight = 0;

        public OrderItemAdapter(SKListView parent, int layoutRes) {
            super(parent, layoutRes);
            mMinItemHeight = 0;
            mItems = new ArrayList<CBaseData>();
        }

        /**
         * Course ids that already have a header row in the current row list, kept so each course
         * gets exactly one header row.
         */
        public List<Integer> mCourses = new ArrayList<Integer>();
        /**
         * Linear search; the Integer from the list is unboxed before the comparison, so ids are
         * compared by value.
         */
        private boolean existCourse(int courseId) {
            boolean exist = false;
            for (int i = 0; i < mCourses.size(); i++)
                if (mCourses.get(i) == courseId) {
                    exist = true;
                    break;
                }
            return exist;
        }
        /**
         * Adds a header row for a course the first time that course is seen; with headers hidden,
         * neither the id list nor the rows change.
         */
        private void addCourse(int courseId) {
            if (mHideCourse)
                return;

            boolean exist = existCourse(courseId);
            if (!exist) {
                mCourses.add(courseId);
                mItems.add(new OrderViewItem(OrderViewItem.VIEW_TYPE_COURSE, courseId, null));
            }
        }
        /**
         * The course header (if new) is appended before the item row, so in insertion order a
         * course's header comes just before that course's first item.
         */
        private void addItem(COrderItemData item) {
            int course = item.getCourse();
            addCourse(course);
            mItems.add(new OrderViewItem(OrderViewItem.VIEW_TYPE_ITEM, course, item));
        }

        /**
         * reset items
         */
        @Override
        public void setItems(List<CBaseData> items) {
            // Both lists are cleared together so that the course id list always matches the header
            // rows in mItems.
            mItems.clear();
            mCourses.clear();

            // Each entry is cast to COrderItemData, so the list passed in must hold only order
            // items.
            if (items != null) {
                for (int i = 0; i < items.size(); i++)
                    addItem((COrderItemData)items.get(i));

                // re-order
                Collections.sort(mItems, new OrderViewItemComparator());
                // default selected index
                int lastRow = mItems.size() - 1;
                // Selects and scrolls to the last row after sorting; with a non-null empty list
                // this is -1. No data-set notification is sent here, so the list redraws only when
                // a notifyDataSetChanged variant runs.
                mSelectedIndex = lastRow;
                mParent.setSelection(lastRow);
            } else {
                // A null list leaves no rows and no selection.
                mSelectedIndex = -1;
            }
        }
        /**
         * Looks up the row that holds this exact item object (reference equality), asks the order
         * to produce the replacement item, and puts it into that row. Returns null when no row
         * holds the item or the order returns null. The list is not redrawn here; a
         * notifyItemsChanged call is needed to show the change.
         */
        private COrderItemData mixtureItem(COrderItemData item) {
            OrderViewItem viewItem = null;
            for (int i = 0; i < mItems.size(); i++) {
                OrderViewItem vItem = (OrderViewItem)mItems.get(i);
                if (!vItem.isCourse() && vItem.mOrderItem == item) {
                    viewItem = vItem;
                    break;
                }
            }

            COrderItemData newItem = null;
            // The order is only asked when the item is actually shown, so an item outside the row
            // list is never passed on.
            if (viewItem != null) {
                newItem = mOrderData.mixtureItem(item);
                if (newItem != null) {
                    viewItem.mOrderItem = newItem;
                }
            }
            return newItem;
        }

        /**
         * Selection index -1 means nothing is selected; getSelectedItem then returns null.
         */
        public void clearSelected() {
            setSelectedIndex(-1);
        }
        /**
         * dataset changed
         * @param focusRow the index of the row to be focused, -1 for the end
         */
        public void notifyDataSetChanged(int focusRow) {
            // Any out-of-range index, including -1, falls back to the last row: with 5 rows, -1 or
            // 7 both become 4; with no rows it stays -1.
            if (focusRow < 0 || focusRow >= mItems.size())
                focusRow = mItems.size() - 1;

            // Selection is set before the base notification so the redraw already sees the new
            // selected row, and the scroll follows afterwards.
            setSelectedIndex(focusRow);
            super.notifyDataSetChanged();
            mParent.setSelection(focusRow);
        }
        /**
         * dataset changed
         * @param selectedItem the item to be selected
         */
        public void notifyDataSetChanged(COrderItemData selectedItem) {
            // Finds the row by object identity; course rows are skipped. An item that is not found
            // gives -1, which the int overload turns into the last row.
            int selectedIndex = -1;
            for (int i = 0; i < mItems.size(); i++) {
                OrderViewItem vItem = (OrderViewItem)mItems.get(i);
                if (!vItem.isCourse() && vItem.mOrderItem == selectedItem) {
                    selectedIndex = i;
                    break;
                }
            }
            notifyDataSetChanged(selectedIndex);
        }

        /**
         * status icon of an item
         */
        public int getStatusIcon(COrderItemData item) {
            // Checks run from voided down to manual hold and the first match wins, so a voided
            // item that was also sent shows the void icon; with no flag set, the add icon is used.
            int resId = R.drawable.status_add;
            if (item.isVoided())
                resId = R.drawable.status_void;
            else if (item.isServed())
                resId = R.drawable.status_served;
            else if (item.isSent())
                resId = R.drawable.status_sent;
            else if (item.isHoldAuto())
                resId = R.drawable.status_hold;
            else if (item.isHoldManual())
                resId = R.drawable.status_manual_hold;
            return resId;
        }
        /**
         * get rows count of an item
         * @param item item data
         * @return rows count, 1 at least
         */
        private int getRowCount(COrderItemData item) {
            // Must count exactly the sub-rows that doShowRows fills, because doResetRows creates
            // this many row views and the fillers address them by index. Example: a plain item
            // with a note, one choice set holding two choices, and one discount gives 1 + 1 + (1 +
            // 2) + 1 = 6.
            CMenuData menu = item.getMenu();
            // The first row is always the menu line, so the count is at least 1.
            int count = 1;
            if (item.getNotes().length() > 0)
                count++;
            List<CBaseData> choices = item.getValidChoices();
            // Choice sets are counted only when at least one valid choice exists, matching
            // doShowChoices, which writes no set headers when the choice list is empty.
            if (choices.size() > 0)
                count += item.getChoiceSets().size() + choices.size();

            // Each part of a menu set takes one row, plus its own set headers and choices counted
            // the same way as for the item.
            if (menu.isMenuSet()) {
                List<CBaseData> menuSets = item.getValidMenuSets();
                count += menuSets.size();
                for (CBaseData temp : menuSets) {
                    COrderItemSetData itemSet = (COrderItemSetData)temp;
                    choices = itemSet.getValidChoices();
                    if (choices.size() > 0)
                        count += itemSet.getChoiceSets().size() + choices.size();
                }
            }
            // Each combo part takes one row, plus its set headers and choices.
            if (menu.isMenuCombo()) {
                List<CBaseData> comboItems = item.getValidComboItems();
                count += comboItems.size();
                for (CBaseData temp : comboItems) {
                    COrderComboItem comboItem = (COrderComboItem)temp;
                    choices = comboItem.getValidChoices();
                    if (choices.size() > 0)
                        count += comboItem.getChoiceSets().size() + choices.size();
                }
            }
            // Pizza rows: one for the size, one per crust, the portion choices and toppings, and
            // one header row per portion.
            if (menu.isPizza() && item.getPizza() != null) {
                COrderItemPizza pizza = item.getPizza();
                if (pizza.getSize() != null)
                    count++;
                count += pizza.getCrustCount();
                List<CBaseOrder> portions = pizza.getPortions();
                for (int i = 0; i < portions.size(); i++) {
                    COrderItemPizza.COrderPizzaPortion portion = (COrderItemPizza.COrderPizzaPortion)portions.get(i);
                    count += portion.getChoiceCount();
                    count += portion.getToppingCount();
                }
                count += pizza.getPortionCount();
            }

            // One row per valid discount, each shown with its amount.
            List<CBaseData> discounts = item.getValidDiscounts();
            if (discounts.size() > 0)
                count += discounts.size();

            // A surcharge adds a single closing row.
            if (item.getSurcharge() != null)
                count++;

            return count;
        }

        /**
         * show row content
         * @param itemPrice price for the smallest unit
         * @param vItem the row view
         */
        private void doShowRow(CharSequence name, float number, double itemPrice, int indentCount, boolean showZero, ViewGroup vItem) {
            // Plain item line: indent 0, not bold.
            doShowRow(name, number, itemPrice, indentCount, showZero, vItem, COLOR_ITEM, false);
        }
        /**
         * Writes one sub-row: name with indent, quantity and line price. A null row view is
         * ignored, so a call with an index past the existing child views writes nothing.
         */
        private void doShowRow(CharSequence name, float number, double itemPrice, int indentCount, boolean showZero, ViewGroup vItem, int textColor, boolean textBold) {
            if (vItem == null)
                return;

            // Each indent level adds 10 pixels of left padding on top of the base 2: level 2 gives
            // 22.
            int indent = indentCount * 10;
            TextView labMenuName = (TextView)vItem.findViewById(R.id.labOrderCtrlItemName);
            labMenuName.setPadding(2 + indent, 2, 2, 2);
            labMenuName.setText(name);

            DecimalFormat nf = new DecimalFormat();

            // number
            TextView labNumber = (TextView)vItem.findViewById(R.id.labOrderCtrlItemNum);
            // A quantity of exactly 1 is left blank so only multiples stand out.
            if (number == 1f)
                labNumber.setText("");
            else {
                // Whole quantities print without decimals, others with two: 2.0 gives 100*2 = 200,
                // 200 % 100 = 0, so "2"; 1.5 gives 150 % 100 = 50, so "1.50".
                if ((int)(number * 100) % 100 == 0)
                    nf.applyPattern("0");
                else
                    nf.applyPattern("0.00");
                labNumber.setText(nf.format(number));
            }

            // price
            TextView labPrice = (TextView)vItem.findViewById(R.id.labOrderCtrlItemPrice);
            // A zero price is blanked unless showZero is set; item lines, crusts, discounts and
            // surcharges pass true so that 0.00 still prints.
            if (itemPrice == 0 && !showZero)
                labPrice.setText("");
            else {
                nf.applyPattern("0.00");
                // The shown price is quantity times unit price: quantity 2 at 3.25 prints "6.50".
                labPrice.setText(nf.format(number * itemPrice));
            }

            // reset user's text attributes
            resetTextTypeface(labMenuName);
            // Typeface and color are only changed after setTextTypeface has turned customization
            // on; before that the layout defaults stay.
            resetTextTypeface(labNumber);
            resetTextTypeface(labPrice);

            // Font size is reset on every bind, so a row view reused for another row keeps a
            // uniform size.
            MercuryPOSApp.resetTextFontSize(labMenuName);
            MercuryPOSApp.resetTextFontSize(labNumber);
            MercuryPOSApp.resetTextFontSize(labPrice);

            // Bold is set on every call, true or false, so a reused row view never keeps bold from
            // an earlier menu-set line.
            labMenuName.getPaint().setFakeBoldText(textBold);
            labNumber.getPaint().setFakeBoldText(textBold);
            labPrice.getPaint().setFakeBoldText(textBold);
        }

        // line 1
        private void doShowRowOfMenu(COrderItemData item, ViewGroup vMenu) {
            // Menu-set items get a bold first line to set them apart from their part rows below.
            if (item.getMenu().isMenuSet())
                doShowRow(item.getMenu().getName(item.getSize()), item.getNumber(), item.getPrice(), 0, true, vMenu, COLOR_ITEM, true);
            else
                doShowRow(item.getMenu().getName(item.getSize()), item.getNumber(), item.getPrice(), 0, true, vMenu);
        }

        // line 2(optional)
        private void doShowRowOfNote(COrderItemData item, ViewGroup vNote) {
            // The note is shown italic and in square brackets through an HTML string, with
            // quantity 1 and zero price so both columns stay blank.
            doShowRow(Html.fromHtml(String.format("<i>[%s]</i>", item.getNotes())), 1f, 0.0, 0, false, vNote);
        }

        // line 3(optional)
        private void doShowRowOfChoice(COrderItemData item, COrderItemChoice choice, ViewGroup vChoice) {
            // The unit price passed on is item quantity times choice price, and doShowRow
            // multiplies by the choice quantity again: item 2, choice 0.50, choice quantity 3
            // gives 1.00 per unit and "3.00" shown.
            double totalPrice = item.getNumber() * choice.getPrice();
            doShowRow(choice.getName(), choice.getNumber(), totalPrice, 2, false, vChoice, COLOR_CHOICE, false);
        }

        private void doShowRowOfComboChoice(COrderComboItemChoice choice, ViewGroup vChoice) {
            // Combo choices are shown as choice quantity times choice price, indented two levels.
            doShowRow(choice.getName(), choice.getNumber(), choice.getPrice(), 2, false, vChoice, COLOR_CHOICE, false);
        }

        private void doShowRowOfChoiceSet(CChoiceSetData choiceSet, ViewGroup vChoiceSet) {
            // Choice set header: indent 1, no quantity or price.
            doShowRow(choiceSet.getName(), 1f, 0.0, 1, false, vChoiceSet, COLOR_CHOICE, false);
        }

        /**
         * Writes each choice set as a header row followed by the choices that belong to it,
         * starting at rowInx, and returns the index of the next free row. With no valid choices,
         * nothing is written and rowInx comes back unchanged.
         */
        private int doShowChoices(COrderItemData item, List<CBaseData> choices, List<CBaseData> choiceSets, ViewGroup vRows, int rowInx) {
            int thisRow = rowInx;
            if (choices.size() > 0) {
                for (CBaseData tempSet : choiceSets) {
                    CChoiceSetData choiceSet = (CChoiceSetData)tempSet;
                    doShowRowOfChoiceSet(choiceSet, (ViewGroup)vRows.getChildAt(thisRow));
                    thisRow++;
                    for (CBaseData temp : choices) {
                        COrderItemChoice choice = (COrderItemChoice)temp;
                        // A choice whose set is not in choiceSets gets no row, since rows are only
                        // written under a matching set header.
                        if (choice.getChoiceSet().equals(choiceSet)) {
                            ViewGroup vChoice = (ViewGroup)vRows.getChildAt(thisRow);
                            doShowRowOfChoice(item, choice, vChoice);
                            thisRow++;
                        }
                    }
                }
            }
            // The returned index lets the caller chain the next section directly after the last
            // row written.
            return thisRow;
        }

        /**
         * Same layout as doShowChoices but for combo choices, which are priced without the parent
         * item quantity.
         */
        private int doShowComboChoices(List<CBaseData> choices, List<CBaseData> choiceSets, ViewGroup vRows, int rowInx) {
            int thisRow = rowInx;
            if (choices.size() > 0) {
                for (CBaseData tempSet : choiceSets) {
                    CChoiceSetData choiceSet = (CChoiceSetData)tempSet;
                    doShowRowOfChoiceSet(choiceSet, (ViewGroup)vRows.getChildAt(thisRow));
                    thisRow++;
                    for (CBaseData temp : choices) {
                        COrderComboItemChoice choice = (COrderComboItemChoice)temp;
                        if (choice.getChoiceSet().equals(choiceSet)) {
                            ViewGroup vChoice = (ViewGroup)vRows.getChildAt(thisRow);
                            doShowRowOfComboChoice(choice, vChoice);
                            thisRow++;
                        }
                    }
                }
            }
            return thisRow;
        }

        /**
         * One row per valid discount at indent 1, returning the next free row index; a null or
         * empty list writes nothing.
         */
        private int doShowDiscounts(COrderItemData item, ViewGroup vRows, int rowInx) {
            int thisRow = rowInx;
            List<CBaseData> discounts = item.getValidDiscounts();
            if (discounts != null && discounts.size() > 0) {
                for (CBaseData temp : discounts) {
                    COrderItemDiscount discount = (COrderItemDiscount)temp;
                    // A partial discount shows its applied quantity: item quantity 3 with the
                    // discount applied to 2 gives "Name x 2"; a quantity of 0 or one covering the
                    // whole item shows the name alone.
                    String name = discount.getDiscount().getName();
                    if (discount.getAppliedQty() > 0 && discount.getAppliedQty() < item.getNumber())
                        name = String.format("%s x %d", name, discount.getAppliedQty());
                    // Discount rows pass quantity 1 so the amount prints exactly as given.
                    doShowRow(name, 1f, discount.getAmount(), 1, true, (ViewGroup)vRows.getChildAt(thisRow), COLOR_DISCOUNT, false);
                    thisRow++;
                }
            }
            return thisRow;
        }

        /**
         * Writes the item surcharge as one row at indent 1 if present; the returned index is not
         * used by doShowRows because this is the last section.
         */
        private int doShowSurcharge(COrderItemData item, ViewGroup vRows, int rowInx) {
            int thisRow = rowInx;
            CDiscountData surcharge = item.getSurcharge();
            if (surcharge != null) {
                doShowRow(surcharge.getName(), 1f, item.getSurchargeAmount(), 1, true, (ViewGroup)vRows.getChildAt(thisRow), COLOR_DISCOUNT, false);
                thisRow++;
            }
            return thisRow;
        }

        // line 3..(optional)
        private int doShowRowOfMenuSet(COrderItemData item, COrderItemSetData itemSet, ViewGroup vRows, int rowInx) {
            // The part row is read before the index moves on, so the part line always comes first,
            // directly followed by its choices.
            ViewGroup vMenuSet = (ViewGroup)vRows.getChildAt(rowInx);
            int thisRow = rowInx;
            CMenuSetItemData setData = itemSet.getMenuSetItem();
            // Placeholder name when the part has no set item data.
            String name = "<Unknown>";
            if (setData != null)
                name = setData.getName();
            doShowRow(name, itemSet.getNumber(), itemSet.getPrice(), 0, false, vMenuSet);
            List<CBaseData> choices = itemSet.getValidChoices();
            List<CBaseData> choiceSets = itemSet.getChoiceSets();
            thisRow++;
            // The part's own choices follow its row, and the returned index points past them for
            // the next part.
            return doShowChoices(item, choices, choiceSets, vRows, thisRow);
        }

        /**
         * Walks the item's valid set parts in order, each writing its row and choices, and threads
         * the row index through.
         */
        private int doShowMenuSets(COrderItemData item, ViewGroup vRows, int rowInx) {
            int thisRow = rowInx;
            List<CBaseData> menuSets = item.getValidMenuSets();
            if (menuSets != null && menuSets.size() > 0) {
                for (CBaseData temp : menuSets) {
                    COrderItemSetData itemSet = (COrderItemSetData)temp;
                    thisRow = doShowRowOfMenuSet(item, itemSet, vRows, thisRow);
                }
            }
            return thisRow;
        }

        /**
         * Writes one combo part followed by its choice sets and choices, returning the next free
         * row.
         */
        private int doShowRowOfCombo(COrderItemData item, COrderComboItem comboItem, ViewGroup vRows, int rowInx) {
            ViewGroup vCombo = (ViewGroup)vRows.getChildAt(rowInx);
            int thisRow = rowInx;
            // The part's unit price is scaled by the item quantity; doShowRow then multiplies by
            // the part quantity.
            doShowRow(comboItem.getMenu().getName(), comboItem.getNumber(), item.getNumber() * comboItem.getPrice(), 0, true, vCombo);
            List<CBaseData> choices = comboItem.getValidChoices();
            List<CBaseData> choiceSets = comboItem.getChoiceSets();
            thisRow++;
            return doShowComboChoices(choices, choiceSets, vRows, thisRow);
        }

        /**
         * Walks the item's valid combo parts in order, threading the row index through each.
         */
        private int doShowCombos(COrderItemData item, ViewGroup vRows, int rowInx) {
            int thisRow = rowInx;
            List<CBaseData> combos = item.getValidComboItems();
            if (combos != null && combos.size() > 0) {
                for (CBaseData temp : combos) {
                    COrderComboItem comboItem = (COrderComboItem)temp;
                    thisRow = doShowRowOfCombo(item, comboItem, vRows, thisRow);
                }
            }
            return thisRow;
        }

        /**
         * Writes the pizza size, crusts, and each portion with its toppings and choices, returning
         * the next free row.
         */
        private int doShowPizza(COrderItemData item, ViewGroup vRows, int rowInx) {
            int thisRow = rowInx;
            COrderItemPizza pizza = item.getPizza();
            if (pizza != null) {
                CPizzaSizeData size = pizza.getSize();
                // Without a size, no pizza row at all is written, not even crusts or portions.
                if (size != null) {
                    doShowRow(size.getName(), 1f, 0.0, 1, false, (ViewGroup)vRows.getChildAt(thisRow));
                    thisRow++;

                    List<CBaseOrder> crusts = pizza.getCrusts();
                    for (CBaseOrder temp : crusts) {
                        COrderItemPizza.COrderPizzaCrust crust = (COrderItemPizza.COrderPizzaCrust)temp;
                        // Voided crusts are skipped and take no row.
                        if (!crust.isVoided()) {
                            doShowRow(crust.getCrust().getName(), 1f, item.getNumber() * crust.getPrice(), 1, true, (ViewGroup)vRows.getChildAt(thisRow));
                            thisRow++;
                        }
                    }
                    List<CBaseOrder> portions = pizza.getPortions();
                    for (CBaseOrder temp : portions) {
                        // Voided portions are skipped together with all their toppings and
                        // choices.
                        COrderItemPizza.COrderPizzaPortion portion = (COrderItemPizza.COrderPizzaPortion)temp;
                        if (portion.isVoided())
                            continue;

                        // Portion header at indent 1 showing the portion size name, with no price.
                        doShowRow(portion.getSize().getName(), 1f, 0f, 1, false, (ViewGroup)vRows.getChildAt(thisRow));
                        thisRow++;
                        List<CBaseOrder> toppings = portion.getToppings();
                        for (CBaseOrder temp2 : toppings) {
                            COrderItemPizza.COrderPizzaPortionTopping topping = (COrderItemPizza.COrderPizzaPortionTopping)temp2;
                            if (topping.mVoided)
                                continue;
                            // Topping price is item quantity times topping amount, and doShowRow
                            // then multiplies by the topping quantity.
                            doShowRow(topping.getChoice().getName(),
                                    topping.getNumber(),
                                    item.getNumber() * topping.getAmount(),
                                    2, true, (ViewGroup)vRows.getChildAt(thisRow));
                            thisRow++;
                        }
                        List<CBaseOrder> choices = portion.getChoices();
                        for (CBaseOrder temp2 : choices) {
                            COrderItemPizza.COrderPizzaPortionChoice tpc = (COrderItemPizza.COrderPizzaPortionChoice)temp2;
                            if (tpc.mVoided)
                                continue;
                            doShowRow(tpc.getChoice().getName(),
                                    tpc.getNumber(),
                                    item.getNumber() * tpc.getAmount(),
                                    2, true, (ViewGroup)vRows.getChildAt(thisRow));
                            thisRow++;
                        }
                    }
                }
            }
            return thisRow;
        }

        /**
         * show rows data of an item
         */
        private void doShowRows(COrderItemData item, ViewGroup vRows) {
            // Fills the sub-rows in the fixed order menu line, note, type-specific section,
            // discounts, surcharge; each step starts at the index the previous one returned.
            int thisRow = 0;
            // row 1
            doShowRowOfMenu(item, (ViewGroup)vRows.getChildAt(thisRow));
            thisRow++;

            // row 2
            if (item.getNotes().length() > 0) {
                doShowRowOfNote(item, (ViewGroup)vRows.getChildAt(thisRow));
                thisRow++;
            }

            // The sections are exclusive and checked in this order: a menu set shows its parts,
            // otherwise a pizza its parts, otherwise a combo its parts, and only a plain item
            // shows its own choices.
            if (item.getMenu().isMenuSet()) {
                thisRow = doShowMenuSets(item, vRows, thisRow);
            } else if (item.getMenu().isPizza()) {
                thisRow = doShowPizza(item, vRows, thisRow);
            } else if (item.getMenu().isMenuCombo()) {
                thisRow = doShowCombos(item, vRows, thisRow);
            } else {
                List<CBaseData> choices = item.getValidChoices();
                List<CBaseData> choiceSets = item.getChoiceSets();
                thisRow = doShowChoices(item, choices, choiceSets, vRows, thisRow);
            }

            // Discounts always follow the type-specific section, whatever type the item is.
            thisRow = doShowDiscounts(item, vRows, thisRow);
            doShowSurcharge(item, vRows, thisRow);
        }
        /**
         * show status of an item
         * @param vItem the item view
         */
        private void doShowItemStatus(COrderItemData item, View vItem) {
            // Items with LOCATION_TAKEOUT get the takeout icon. Every other location gets the guest
            // icon.
            ImageView ivGuestType = (ImageView)vItem.findViewById(R.id.imgOrderCtrlItemGuestType);
            // LOCATION_TAKEOUT: takeout
            if (item.getItemLocation() == MercuryPOSApp.LOCATION_TAKEOUT)
                ivGuestType.setImageResource(R.drawable.takeout_small);
            else
                ivGuestType.setImageResource(R.drawable.guest_m);
            // The status icon comes from getStatusIcon and its precedence order.
            ImageView ivStatus = (ImageView)vItem.findViewById(R.id.imgOrderCtrlItemStatus);
            ivStatus.setImageResource(getStatusIcon(item));
            TextView labSeatId = (TextView)vItem.findViewById(R.id.labOrderCtrlItemSeatId);
            // The seat id is printed as a plain number.
            labSeatId.setText(String.valueOf(item.getSeatId()));

            resetTextTypeface(labSeatId);
            MercuryPOSApp.resetTextFontSize(labSeatId);
        }
        /**
         * Makes the row container hold exactly getRowCount child views: missing rows are inflated
         * and appended, extra rows removed from the end, and the rows kept are reused for the new
         * content.
         */
        private void doResetRows(COrderItemData item, LinearLayout vRows, View vItem) {
            int rowCount = getRowCount(item);
            int oldCount = vRows.getChildCount();
            if (oldCount < rowCount) {
                for (int i = oldCount; i < rowCount; i++) {
                    // New rows are inflated without a parent and then added, so addView applies
                    // the container's layout to them.
                    View vRow = View.inflate(mContext, R.layout.order_ctrl_item_item, null);
                    vRows.addView(vRow);
                }
            } else if (oldCount > rowCount) {
                // Removes from index rowCount to the end: 8 old rows and 5 needed removes 3 rows
                // starting at index 5.
                vRows.removeViews(rowCount, oldCount - rowCount);
            }
        }

        /**
         * Course header: black text on the course background, showing the "Course N" name.
         */
        private void doShowCourse(OrderViewItem viewItem, View vItem, View vCourse) {
            TextView tvCourse = (TextView)vCourse;

            tvCourse.setTextColor(Color.BLACK);
            tvCourse.setHighlightColor(Color.BLACK);
            tvCourse.setText(viewItem.getName());
            tvCourse.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.course_selected));
        }

        @Override
        protected void doShowContent(int position, View vItem, ViewGroup parent) {
            // Binds one list row: course rows show only the header text, item rows show status
            // icons and the sub-row stack.
            OrderViewItem viewItem = (OrderViewItem)mItems.get(position);

            View vCourse = vItem.findViewById(R.id.labOrderCtrlCourse);
            View vRowArea = vItem.findViewById(R.id.rlOrderCtrlItem);
            // Each branch sets both visibilities and the height, so the result does not depend on
            // what the view showed before.
            if (viewItem.isCourse()) {
                vRowArea.setVisibility(View.GONE);
                vCourse.setVisibility(View.VISIBLE);
                vItem.setMinimumHeight(0);
                // Course rows get a fixed height of 25 pixels through the layout params, which
                // assumes the view already has layout params.
                vItem.getLayoutParams().height = 25;

                doShowCourse(viewItem, vItem, vCourse);
            } else {
                vCourse.setVisibility(View.GONE);
                vRowArea.setVisibility(View.VISIBLE);
                // Item rows wrap their content but are at least the configured minimum height.
                vItem.setMinimumHeight(MercuryPOSApp.dip2px(mContext, mMinItemHeight));
                vItem.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

                COrderItemData item = viewItem.mOrderItem;
                doShowItemStatus(item, vItem);
                LinearLayout vRows = (LinearLayout)vItem.findViewById(R.id.viewOrderCtrlItemData);
                // Rows are resized before they are filled, so every index doShowRows writes to
                // exists when the count matches.
                doResetRows(item, vRows, vItem);
                doShowRows(item, vRows);
            }
        }

        @Override
        protected void doSetEvent(int position, View vItem, ViewGroup parent) {
            // The click handler reads the row index from the view's tag at click time, not the
            // position captured at bind time.
            vItem.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Selection moves even when a course row is clicked.
                    int row = (Integer) v.getTag();
                    setSelectedIndex(row);

                    // Only item rows with an item notify the selection listener; clicking a course
                    // header just selects it.
                    OrderViewItem viewItem = (OrderViewItem) mItems.get(row);
                    if (!viewItem.isCourse() && viewItem.mOrderItem != null && mOnItemSelected != null)
                        mOnItemSelected.OnSelected(v, viewItem.mOrderItem);
                }
            });
            OrderViewItem viewItem = (OrderViewItem) mItems.get(position);
            // Only item rows get a context menu; the row is selected first so the menu acts on the
            // pressed item.
            if (!viewItem.isCourse() && viewItem.mOrderItem != null) {
                vItem.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                        int row = (Integer)v.getTag();
                        setSelectedIndex(row);

                        if (mOnCreateMenu != null) {
                            mOnCreateMenu.onCreateContextMenu(menu, v, menuInfo);
                        }
                    }
                });
            } else {
                // Clearing the listener stops a reused view from keeping the item-row menu when it
                // now shows a course header.
                vItem.setOnCreateContextMenuListener(null);
            }
        }
    }

    /**
     * One list row: either a course header with only a course id, or an item row carrying the
     * order item and its course.
     */
    private class OrderViewItem extends CBaseData {
        public static final int VIEW_TYPE_ITEM = 0;
        public static final int VIEW_TYPE_COURSE = 1;
        public OrderViewItem(int viewType, int courseId, COrderItemData orderItem) {
            mType = viewType;
            mCourseId = courseId;
            mOrderItem = orderItem;
        }
        public int mType;
        public int mCourseId;
        public COrderItemData mOrderItem;
        /**
         * Course rows are named "Course N" from the id, such as "Course 2"; an item row without an
         * item gives an empty name.
         */
        @Override
        public String getName() {
            if (mType == VIEW_TYPE_COURSE)
                return String.format("Course %d", mCourseId);
            else
                return mOrderItem == null ? "" : mOrderItem.getName();
        }
        public boolean isCourse() {
            return mType == VIEW_TYPE_COURSE;
        }
    }
    /**
     * Orders rows by course id, then by item id within a course; row lists are sorted with it in
     * setItems.
     */
    public class OrderViewItemComparator implements Comparator<CBaseData> {
        @Override
        public int compare(CBaseData item1, CBaseData item2) {
            OrderViewItem v1 = (OrderViewItem) item1;
            OrderViewItem v2 = (OrderViewItem) item2;
            int comp = 0;
            // A course row compared with any row of the same course returns 0, so the stable sort
            // of Collections.sort keeps their insertion order.
            if (v1.isCourse() || v2.isCourse())
                comp = v1.mCourseId - v2.mCourseId;
            else {
                // Two item rows in different courses compare only by course, so course 1 rows come
                // before course 2 rows whatever their ids.
                if (v1.mCourseId != v2.mCourseId)
                    comp = v1.mCourseId - v2.mCourseId;
                else
                    comp = v1.mOrderItem.getId() - v2.mOrderItem.getId();
            }
            return comp;
        }
    }

    // live data
    private COrderData mOrderData;
    /**
     * The list that shows the item rows; its selection colors are set in setTextTypeface.
     */
    protected SKListView lstItems;
    /**
     * Created in loadComponents; any method that uses it before inflation finishes fails.
     */
    private OrderItemAdapter mItemAdapter;
    // controls on the header
    private TextView labOrderId;
    private TextView labWaiter;
    private TextView labTable;
    private TextView labTime;
    private TextView labGuests;
    private TextView labCustomer;
    // controls on the footer
    private TextView labSubTotal;
    private TextView labSubTotalAmount;
    private TableRow rowDiscount;
    private TextView labDiscount;
    private TextView labDiscountAmount;
    private TableRow rowSurcharge;
    private TextView labSurcharge;
    private TextView labSurchargeAmount;
    private TableRow rowTip;
    private TextView labTip;
    private TextView labTipAmount;
    private TableRow rowGratuity;
    private TextView labGratuity;
    private TextView labGratuityAmount;
    private TableRow rowDelivery;
    private TextView labDelivery;
    private TextView labDeliveryAmount;
    private TableRow rowRounding;
    private TextView labRounding;
    private TextView labRoundingAmount;
    private TableRow rowCredit;
    private TextView labCredit;
    private TextView labCreditAmount;
    private TableRow rowTax;
    private TextView labTax;
    private TextView labTaxAmount;
    private TextView labTotal;
    private TextView labTotalAmount;

    // OnItemSelectedListener
    private OnItemSelectedListener onItemSelectedListener = null;
    /**
     * Outer selection callback, which also receives the control that raised it.
     */
    public interface OnItemSelectedListener extends EventListener {
        public void OnSelected(OrderCtrl orderCtrl, View selectedView, CBaseData selectedOrderItem);
    }

    /**
     * The only constructor takes XML attributes; the child views are loaded later in
     * onFinishInflate.
     */
    public OrderCtrl(Context context ,AttributeSet attrs) {
        super(context, attrs);
    }
    /**
     * The child views exist only after this runs, since loadComponents inflates them into this
     * control.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        loadComponents();
    }
    /**
     * On a size change, each header label is capped to half the control's width and height before
     * the base layout runs.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (changed) {
            int width = right - left;
            int height = bottom - top;
            // A control 600 by 400 pixels caps each label at 300 wide and 200 high.
            labOrderId.setMaxWidth(width/2);
            labOrderId.setMaxHeight(height/2);
            labWaiter.setMaxWidth(width/2);
            labWaiter.setMaxHeight(height/2);
            labTable.setMaxWidth(width/2);
            labTable.setMaxHeight(height/2);
            labTime.setMaxWidth(width/2);
            labTime.setMaxHeight(height/2);
            labGuests.setMaxWidth(width/2);
            labGuests.setMaxHeight(height/2);
            labCustomer.setMaxWidth(width/2);
            labCustomer.setMaxHeight(height/2);
        }

        super.onLayout(changed, left, top, right, bottom);
    }
    /**
     * Inflates the control's layout into itself, finds and presets every header and footer label,
     * and wires the adapter to the list.
     */
    protected void loadComponents() {
        // Inflating with this as the root attaches the layout's views as children of this control.
        LayoutInflater.from(getContext()).inflate(R.layout.order_ctrl, this);

        // controls on the header
        labOrderId = (TextView)findViewById(R.id.labOrderCtrlHead_OrderId);
        labOrderId.setText("Order#:");
        MercuryPOSApp.resetTextFontSize(labOrderId);

        labWaiter = (TextView)findViewById(R.id.labOrderCtrlHead_Waiter);
        // Placeholder texts are shown until an order is set and notifyOrderChanged replaces them.
        labWaiter.setText("Waiter: 000000");
        MercuryPOSApp.resetTextFontSize(labWaiter);

        labTable = (TextView)findViewById(R.id.labOrderCtrlHead_Table);
        labTable.setText("Table:");
        MercuryPOSApp.resetTextFontSize(labTable);

        labTime = (TextView)findViewById(R.id.labOrderCtrlHead_Time);
        labTime.setText("Time:");
        MercuryPOSApp.resetTextFontSize(labTime);

        labGuests = (TextView)findViewById(R.id.labOrderCtrlHead_Guests);
        labGuests.setText("Guests:");
        MercuryPOSApp.resetTextFontSize(labGuests);

        labCustomer = (TextView)findViewById(R.id.labOrderCtrlHead_Customer);
        labCustomer.setText("C/N:");
        MercuryPOSApp.resetTextFontSize(labCustomer);

        // controls on the footer
        labSubTotal = (TextView)findViewById(R.id.labOrderCtrlFoot_SubTotal);
        labSubTotal.setText("SubTotal:");
        MercuryPOSApp.resetTextFontSize(labSubTotal);
        labSubTotalAmount = (TextView)findViewById(R.id.labOrderCtrlFoot_SubTotalAmount);
        labSubTotalAmount.setText("0.00");
        MercuryPOSApp.resetTextFontSize(labSubTotalAmount);
        rowDiscount = (TableRow)findViewById(R.id.trOrderCtrlFoot_Discount);
        labDiscount = (TextView)findViewById(R.id.labOrderCtrlFoot_Discount);
        labDiscount.setText("Discount:");
        MercuryPOSApp.resetTextFontSize(labDiscount);
        labDiscountAmount = (TextView)findViewById(R.id.labOrderCtrlFoot_DiscountAmount);
        labDiscountAmount.setText("0.00");
        MercuryPOSApp.resetTextFontSize(labDiscountAmount);
        rowSurcharge = (TableRow)findViewById(R.id.trOrderCtrlFoot_Surcharge);
        labSurcharge = (TextView)findViewById(R.id.labOrderCtrlFoot_Surcharge);
        labSurcharge.setText("Surcharge:");
        MercuryPOSApp.resetTextFontSize(labSurcharge);
        labSurchargeAmount = (TextView)findViewById(R.id.labOrderCtrlFoot_SurchargeAmount);
        labSurchargeAmount.setText("0.00");
        MercuryPOSApp.resetTextFontSize(labSurchargeAmount);
        rowTip = (TableRow)findViewById(R.id.trOrderCtrlFoot_Tip);
        labTip = (TextView)findViewById(R.id.labOrderCtrlFoot_Tip);
        labTip.setText("Tip:");
        MercuryPOSApp.resetTextFontSize(labTip);
        labTipAmount = (TextView)findViewById(R.id.labOrderCtrlFoot_TipAmount);
        labTipAmount.setText("0.00");
        MercuryPOSApp.resetTextFontSize(labTipAmount);
        rowGratuity = (TableRow)findViewById(R.id.trOrderCtrlFoot_Gratuity);
        labGratuity = (TextView)findViewById(R.id.labOrderCtrlFoot_Gratuity);
        labGratuity.setText("Gratuity:");
        MercuryPOSApp.resetTextFontSize(labGratuity);
        labGratuityAmount = (TextView)findViewById(R.id.labOrderCtrlFoot_GratuityAmount);
        labGratuityAmount.setText("0.00");
        MercuryPOSApp.resetTextFontSize(labGratuityAmount);
        rowDelivery = (TableRow)findViewById(R.id.trOrderCtrlFoot_Delivery);
        labDelivery = (TextView)findViewById(R.id.labOrderCtrlFoot_Delivery);
        labDelivery.setText("Delivery:");
        MercuryPOSApp.resetTextFontSize(labDelivery);
        labDeliveryAmount = (TextView)findViewById(R.id.labOrderCtrlFoot_DeliveryAmount);
        labDeliveryAmount.setText("0.00");
        MercuryPOSApp.resetTextFontSize(labDeliveryAmount);
        rowRounding = (TableRow)findViewById(R.id.trOrderCtrlFoot_Rounding);
        labRounding = (TextView)findViewById(R.id.labOrderCtrlFoot_Rounding);
        labRounding.setText("Rounding:");
        MercuryPOSApp.resetTextFontSize(labRounding);
        labRoundingAmount = (TextView)findViewById(R.id.labOrderCtrlFoot_RoundingAmount);
        labRoundingAmount.setText("0.00");
        MercuryPOSApp.resetTextFontSize(labRoundingAmount);
        rowCredit = (TableRow)findViewById(R.id.trOrderCtrlFoot_Credit);
        labCredit = (TextView)findViewById(R.id.labOrderCtrlFoot_Credit);
        labCredit.setText("Credit:");
        MercuryPOSApp.resetTextFontSize(labCredit);
        labCreditAmount = (TextView)findViewById(R.id.labOrderCtrlFoot_CreditAmount);
        labCreditAmount.setText("0.00");
        MercuryPOSApp.resetTextFontSize(labCreditAmount);
        rowTax = (TableRow)findViewById(R.id.trOrderCtrlFoot_Tax);
        labTax = (TextView)findViewById(R.id.labOrderCtrlFoot_Tax);
        labTax.setText("Tax:");
        MercuryPOSApp.resetTextFontSize(labTax);
        labTaxAmount = (TextView)findViewById(R.id.labOrderCtrlFoot_TaxAmount);
        labTaxAmount.setText("0.00");
        MercuryPOSApp.resetTextFontSize(labTaxAmount);

        labTotal = (TextView)findViewById(R.id.labOrderCtrlFoot_Total);
        labTotal.setText("Total:");
        MercuryPOSApp.resetTextFontSize(labTotal);
        labTotalAmount = (TextView)findViewById(R.id.labOrderCtrlFoot_TotalAmount);
        labTotalAmount.setText("0.00");
        MercuryPOSApp.resetTextFontSize(labTotalAmount);

        lstItems = (SKListView)findViewById(R.id.lvOrderItems);
        // The adapter gets the list and the per-row layout; its selection and context-menu events
        // go to the two listener fields at the end of the class.
        mItemAdapter = new OrderItemAdapter(lstItems, R.layout.order_ctrl_item);
        mItemAdapter.setOnItemSelectedListener(onOrderItemSelectedListener);
        mItemAdapter.setOnCreateContextMenuListener(onContextMenu);
        lstItems.setAdapter(mItemAdapter);
    }
    /**
     * Without an order the list is emptied and the header and footer keep their last texts; with
     * an order, header and footer are filled first, then rows are rebuilt and the last row is
     * selected.
     */
    private void doShowOrder() {
        if (mOrderData == null) {
            mItemAdapter.setItems(null);
        } else {
            // show head and foot
            notifyOrderChanged();

            // show order items
            mItemAdapter.setItems(mOrderData.getItems());
            // -1 selects and scrolls to the last row and redraws the list.
            notifyItemsChanged(-1);
        }
    }
    /**
     * Returns 0 when no order is set.
     */
    public int getOrderId(){
        if(mOrderData == null)
            return 0;
        else
            return mOrderData.getId();
    }
    public COrderData getOrderData() {
        return mOrderData;
    }
    /**
     * Passing null clears the item list; otherwise the whole control is redrawn from the new
     * order.
     */
    public void setOrderData(COrderData orderData) {
        mOrderData = orderData;
        doShowOrder();
    }
    /**
     * Adds a new item to the order, puts it in the highest course, and rebuilds the rows. Needs an
     * order to be set. No redraw is sent, so a notifyItemsChanged call is needed to show it.
     */
    public COrderItemData addItem(CMenuData menu) {
        // The item is created by the order, so it is in the order's item list before the rows are
        // rebuilt.
        COrderItemData item = mOrderData.addItem(menu);
        // set course id
        item.setCourse(mOrderData.getMaxCourse(true));
        // update UI
        mItemAdapter.setItems(mOrderData.getItems());
        return item;
    }
    /**
     * Replaces the shown item by the order's replacement item; see the adapter method for the null
     * cases.
     */
    public COrderItemData mixtureItem(COrderItemData item) {
        return mItemAdapter.mixtureItem(item);
    }
    /**
     * Removes the item and redraws with the last row selected, without recalculating totals or
     * updating the footer. Does nothing without an order.
     */
    public void removeItem(COrderItemData item) {
        if (mOrderData != null) {
            mOrderData.removeItem(item);
            // update UI
            mItemAdapter.setItems(mOrderData.getItems());
            mItemAdapter.notifyDataSetChanged(-1);
        }
    }
    /**
     * Like removeItem(item), but also recalculates the order and refreshes header and footer; with
     * clearSelect the selection ends at -1 instead of the last row.
     */
    public void removeItem(COrderItemData item, boolean clearSelect) {
        if (mOrderData != null) {
            mOrderData.removeItem(item);
            // Totals are recalculated before notifyOrderChanged reads them, so the footer shows
            // the amounts after removal.
            mOrderData.recalculate(true);
            this.notifyOrderChanged();
            // update UI
            mItemAdapter.setItems(mOrderData.getItems());
            mItemAdapter.notifyDataSetChanged(-1);
            if (clearSelect)
                mItemAdapter.clearSelected();
        }
    }
    /**
     * Asks the order for a new course id and appends its header row to the end of the unsorted row
     * list, then selects the last row. Needs an order to be set.
     */
    public void addCourse() {
        int course = mOrderData.addCourse();
        // With headers hidden, or if the id already has a row, no row is added and the selection
        // goes to the last existing row.
        mItemAdapter.addCourse(course);
        // update UI
        mItemAdapter.notifyDataSetChanged(-1);
    }
    /**
     * Moves an item to another course, re-sorts the rows, and selects the moved item.
     */
    public void changeCource(COrderItemData item, int course) {
        item.setCourse(course);
        // update UI
        mItemAdapter.setItems(mOrderData.getItems());
        // The item is found by identity in the re-sorted rows, so the selection follows it to its
        // new position.
        mItemAdapter.notifyDataSetChanged(item);
    }
    /**
     * Only one listener is kept; a new call replaces the old one, and null stops forwarding.
     */
    public void setOnSelectedListener(OnItemSelectedListener listener) {
        onItemSelectedListener = listener;
    }
    /**
     * Returns null when nothing is selected, the index is out of range, or a course header is
     * selected.
     */
    public COrderItemData getSelectedItem() {
        COrderItemData item = null;
        int seletedIndex = mItemAdapter.getSelectedIndex();
        if (seletedIndex >= 0 && seletedIndex < mItemAdapter.getCount()) {
            OrderViewItem viewItem = (OrderViewItem)mItemAdapter.getItem(seletedIndex);
            if (!viewItem.isCourse())
                item = viewItem.mOrderItem;
        }
        return item;
    }
    /**
     * Redraws the rows and selects the given index; an out-of-range value selects the last row.
     */
    public void notifyItemsChanged(int selectedIndex) {
        // update UI
        mItemAdapter.notifyDataSetChanged(selectedIndex);
    }

    /**
     * Redraws and selects the row holding this item, or the last row if none holds it.
     */
    public void notifyItemsChanged(COrderItemData item) {
        mItemAdapter.notifyDataSetChanged(item);
    }

    /**
     * Leaves the list with no selected row.
     */
    public void clearSelected() {
        mItemAdapter.clearSelected();
    }

    /**
     * Refreshes header labels and footer amounts from the order; needs an order to be set. Footer
     * rows whose amount is exactly zero are hidden.
     */
    public void notifyOrderChanged() {
        // Five-digit pattern pads the ticket number: 42 shows as "00042".
        DecimalFormat nf = new DecimalFormat("00000");

        // show head
        labOrderId.setText("Order#: " + nf.format(mOrderData.getTicketId()));
        labWaiter.setText("Waiter: " + mOrderData.getCreaterId());
        labTable.setText(mOrderData.getLocationName());
        // Creation time in 24-hour hours and minutes, such as "14:05".
        SimpleDateFormat df = new SimpleDateFormat("HH:mm");
        labTime.setText("Time: " + df.format(mOrderData.getCreateTime()));
        labGuests.setText("Guests: " + mOrderData.getGuests());
        labCustomer.setText("C/N: " + mOrderData.getCustomerName());

        // show foot
        nf.applyPattern("0.00");
        // Amounts use two decimals from here on: 12.5 shows as "12.50".
        labSubTotalAmount.setText(nf.format(mOrderData.getSubTotal()));
        labTotalAmount.setText(nf.format(mOrderData.getTotal()));

        // show discount
        labDiscountAmount.setText(nf.format(mOrderData.getDiscount() + mOrderData.getVIPDiscount()));
        // Regular and VIP discounts are shown together in one row, hidden when their sum is
        // exactly zero.
        rowDiscount.setVisibility((mOrderData.getDiscount() + mOrderData.getVIPDiscount()) == 0 ? GONE : VISIBLE);

        labSurchargeAmount.setText(nf.format(mOrderData.getSurcharge()));
        rowSurcharge.setVisibility((mOrderData.getSurcharge()) == 0 ? GONE : VISIBLE);

        labTipAmount.setText(nf.format(mOrderData.getTip()));
        rowTip.setVisibility((mOrderData.getTip()) == 0 ? GONE : VISIBLE);

        labGratuityAmount.setText(nf.format(mOrderData.getGratuityTotal()));
        rowGratuity.setVisibility((mOrderData.getGratuityTotal()) == 0 ? GONE : VISIBLE);

        labDeliveryAmount.setText(nf.format(mOrderData.getDeliveryFee()));
        rowDelivery.setVisibility((mOrderData.getDeliveryFee()) == 0 ? GONE : VISIBLE);

        labRoundingAmount.setText(nf.format(mOrderData.getRounding()));
        rowRounding.setVisibility((mOrderData.getRounding()) == 0 ? GONE : VISIBLE);

        labCreditAmount.setText(nf.format(mOrderData.getCredit()));
        rowCredit.setVisibility((mOrderData.getCredit()) == 0 ? GONE : VISIBLE);

        // show tax
        labTaxAmount.setText(nf.format(mOrderData.getTax()));
        rowTax.setVisibility((mOrderData.getTax()) == 0 ? GONE : VISIBLE);
    }
    /**
     * Read only when a context menu is built; it does not block the public editing methods.
     */
    public void setReadOnly(boolean readOnly) {
        mReadOnly = readOnly;
    }
    public boolean isReadOnly() {
        return mReadOnly;
    }
    /**
     * Takes effect when rows are next rebuilt; header rows already in the list stay.
     */
    public void setHideCourse(boolean hideCourse) {
        mHideCourse = hideCourse;
    }
    public boolean isHideCourse() {
        return mHideCourse;
    }
    /**
     * Sets the background drawable of the control's inner area from a drawable resource id.
     */
    public void setBackground(int resId) {
        RelativeLayout rlOrderCtrlArea = (RelativeLayout)findViewById(R.id.rlOrderCtrlArea);
        rlOrderCtrlArea.setBackgroundDrawable(getResources().getDrawable(resId));
    }
    //
    // custom text appearance
    //
    private boolean mCustomized = false;
    /**
     * Color and typeface applied to labels by resetTextTypeface once customization is on.
     */
    private int mTextColor;
    private Typeface mTextTypeface;
    /**
     * Does nothing until setTextTypeface has been called, so labels keep their layout styles by
     * default.
     */
    private void resetTextTypeface(TextView tv) {
        if (mCustomized) {
            tv.setTextColor(mTextColor);
            tv.setTypeface(mTextTypeface);
        }
    }
    /**
     * Turns on custom styling: color, itemBKColor, itemColor and itemHighlightColor are color
     * resource ids resolved here, and itemHeight is the minimum item row height in dip. Header and
     * footer labels change at once; item rows pick it up when they are next bound.
     */
    public void setTextTypeface(Typeface tf, int color,
                                int itemHeight,
                                boolean itemBKInColor, int itemBKColor,
                                int itemColor, int itemHighlightColor) {
        // Set first so the resetTextTypeface calls below take effect.
        mCustomized = true;

        // item
        mItemAdapter.mMinItemHeight = itemHeight;
        // The list's selected and unselected row colors come from the resolved resources.
        lstItems.setHighLightInColor(itemBKInColor);
        lstItems.setSelectedBGColor(getResources().getColor(itemBKColor));
        lstItems.setSelectedColor(getResources().getColor(itemHighlightColor));
        lstItems.setUnselectedColor(getResources().getColor(itemColor));
        // header & footer
        int textColor = getResources().getColor(color);
        // Only the header and footer color comes from the color argument; the list uses the item
        // colors above.
        mTextTypeface = tf;
        mTextColor = textColor;
        // header
        resetTextTypeface(labOrderId);
        resetTextTypeface(labWaiter);
        resetTextTypeface(labTable);
        resetTextTypeface(labTime);
        resetTextTypeface(labGuests);
        resetTextTypeface(labCustomer);
        // footer
        resetTextTypeface(labSubTotal);
        resetTextTypeface(labSubTotalAmount);
        resetTextTypeface(labDiscount);
        resetTextTypeface(labDiscountAmount);
        resetTextTypeface(labSurcharge);
        resetTextTypeface(labSurchargeAmount);
        resetTextTypeface(labTip);
        resetTextTypeface(labTipAmount);
        resetTextTypeface(labGratuity);
        resetTextTypeface(labGratuityAmount);
        resetTextTypeface(labDelivery);
        resetTextTypeface(labDeliveryAmount);
        resetTextTypeface(labRounding);
        resetTextTypeface(labRoundingAmount);
        resetTextTypeface(labCredit);
        resetTextTypeface(labCreditAmount);
        resetTextTypeface(labTax);
        resetTextTypeface(labTaxAmount);
        resetTextTypeface(labTotal);
        resetTextTypeface(labTotalAmount);
    }
    /**
     * Builds the long-press menu for item rows; the item ids 0 to 4 are what a menu handler
     * receives for the chosen entry.
     */
    private OnCreateContextMenuListener onContextMenu = new OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // In read-only mode no title or entries are added.
            if (!mReadOnly) {
                // create menu
                menu.setHeaderTitle("Select Functions");
                // All entries share group 0 and order 0, so they appear in the order they are
                // added.
                menu.add(0, 0, 0, "Choice");
                menu.add(0, 1, 0, "Custom Choice");
                menu.add(0, 2, 0, "Tax");
                menu.add(0, 3, 0, "Void Item");
                menu.add(0, 4, 0, "Switch To Takeout");
            }
        }
    };

    /**
     * Bridges the adapter's selection event to the outer listener, adding this control as the
     * source.
     */
    private SKListAdapter.OnItemSelectedListener onOrderItemSelectedListener = new SKListAdapter.OnItemSelectedListener() {
        public void OnSelected(View view, CBaseData selectedItem) {
            // Without an outer listener, selections are still made in the list but reported
            // nowhere.
            if (onItemSelectedListener == null)
                return;

            onItemSelectedListener.OnSelected(OrderCtrl.this, view, selectedItem);
        }
    };
}
