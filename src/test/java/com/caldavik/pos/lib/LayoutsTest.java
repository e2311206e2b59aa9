/*
 * Checks, under Robolectric, the client's resource wiring by reflection on the generated R
 * classes. Each table row is turned into one or more views by build, which picks a composite
 * view's constructor, a setContentView through frame, or a plain inflate; each "id:Class" pair is
 * then resolved to a view and matched against the class that type finds. The first test also
 * compares the table's layout names with every field of R.layout, so a layout in resources without
 * a row fails it. The second test loads every drawable named in DRAWABLES plus the numbered
 * choice_ and menu_ families, each after openLocalDatabase has run.
 */
package com.caldavik.pos.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Every layout inflates as the client inflates it (frames through setContentView, composite
 * layouts through the client's own views) and holds each id its code looks up, as the class the
 * code casts it to; every drawable the code names loads.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
	/** layout -> "id:Class ..." as the code looks them up; "root" is the layout's own root. */
	private static final String[][] LAYOUTS = {
		{"main", "labCopyRight:TextView btnLogin:Button btnRegister:Button btnRetry:Button btnExit:Button labServerInfo:TextView labClientName:TextView labDemoTitle:TextView"},
		{"frame_navigate", "rlNavigate:RelativeLayout labCopyRight:TextView labClientName:TextView labServerInfo:TextView grdLink:GridView grdNavigate:GridView"},
		{"frame_list_base", "grdToolbar:GridView grdTableList:SKTableGroupView lstOrderList:SKListView labEmptyOrderList:TextView frameOrderList:FrameLayout"},
		{"frame_list_base_landscape", "grdToolbar:GridView grdTableList:SKTableGroupView lstOrderList:SKListView labEmptyOrderList:TextView frameOrderList:FrameLayout"},
		{"frame_sale", "orderSale:OrderCtrl frmContent:FrameLayout grdSaleFunc:GridView grdChoiceFunc:GridView grdMenuSetFunc:GridView grdMenusetChoiceFunc:GridView grdPizzaFunc:GridView grdPizzaChoiceFunc:GridView rlSaleOrder:RelativeLayout"},
		{"frame_sale_landscape", "orderSale:OrderCtrl frmContent:FrameLayout grdSaleFunc:GridView grdChoiceFunc:GridView grdMenuSetFunc:GridView grdMenusetChoiceFunc:GridView grdPizzaFunc:GridView grdPizzaChoiceFunc:GridView frmFunction:FrameLayout"},
		{"frame_sale_combo", "orderSale:OrderCtrl grdSaleFunc:GridView ChoiceSelector:SKChoiceSelector rlSaleOrder:RelativeLayout"},
		{"frame_sale_combo_landscape", "orderSale:OrderCtrl grdSaleFunc:GridView ChoiceSelector:SKChoiceSelector"},
		{"frame_payment", "orderPayment:OrderCtrl lstPaymentList:ListView labEmptyPaymentList:TextView lstPaidList:ListView labEmptyPaidList:TextView grdPaymentFunc:GridView"
				+ " labPaymentSummaryTotal:TextView labPaymentSummaryPay:TextView labPaymentSummaryRemain:TextView labPaymentSummaryTotalAmount:TextView labPaymentSummaryPayAmount:TextView labPaymentSummaryRemainAmount:TextView"
				+ " rlPaymentOrder:RelativeLayout labPaidList:TextView labPaymentList:TextView flPaidList:FrameLayout flPaymentList:FrameLayout"},
		{"frame_payment_landscape", "orderPayment:OrderCtrl lstPaymentList:ListView labEmptyPaymentList:TextView lstPaidList:ListView labEmptyPaidList:TextView grdPaymentFunc:GridView"
				+ " labPaymentSummaryTotal:TextView labPaymentSummaryPay:TextView labPaymentSummaryRemain:TextView labPaymentSummaryTotalAmount:TextView labPaymentSummaryPayAmount:TextView labPaymentSummaryRemainAmount:TextView"
				+ " frmPaidData:LinearLayout"},
		{"frame_splitorder", "orderOrg:OrderCtrlEx grdFunc:GridView frmContent:HorizontalScrollView rlOrgOrder:RelativeLayout" + orderNew()},
		{"frame_splitorder_landscape", "orderOrg:OrderCtrlEx grdFunc:GridView frmContent:HorizontalScrollView" + orderNew()},
		{"order_ctrl", "labOrderCtrlHead_OrderId:TextView labOrderCtrlHead_Waiter:TextView labOrderCtrlHead_Table:TextView labOrderCtrlHead_Time:TextView labOrderCtrlHead_Guests:TextView labOrderCtrlHead_Customer:TextView"
				+ " labOrderCtrlFoot_SubTotal:TextView labOrderCtrlFoot_SubTotalAmount:TextView labOrderCtrlFoot_Total:TextView labOrderCtrlFoot_TotalAmount:TextView lvOrderItems:SKListView rlOrderCtrlArea:RelativeLayout"
				+ footRows("Discount", "Surcharge", "Tip", "Gratuity", "Delivery", "Rounding", "Credit", "Tax")},
		{"order_ctrl_item", "labOrderCtrlCourse:TextView rlOrderCtrlItem:View imgOrderCtrlItemGuestType:ImageView imgOrderCtrlItemStatus:ImageView labOrderCtrlItemSeatId:TextView viewOrderCtrlItemData:LinearLayout"},
		{"order_ctrl_item_item", "root:ViewGroup labOrderCtrlItemName:TextView labOrderCtrlItemNum:TextView labOrderCtrlItemPrice:TextView"},
		{"menu_selector", "grdSaleMenu:SKMenuGrid hscSaleCate:HorizontalScrollView grdSaleCate:GridView grdSaleCateNav:GridView llSaleCateNav:LinearLayout"},
		{"menu_mix_selector", "grdSaleMenu:SKMenuGrid"},
		{"choice_selector", "grdSaleMenu:SKChoiceGrid hscSaleCate:HorizontalScrollView grdSaleCate:GridView grdSaleCateNav:GridView llSaleCateNav:LinearLayout"},
		{"menu_ctrl", "llMenuCtrl:LinearLayout hscMenuCtrl:HorizontalScrollView grdMenuCtrl:GridView labEmptyMenuCtrl:TextView"},
		{"set_and_item", "grdSaleChoice:GridView hscSaleChoice:HorizontalScrollView llSaleChoice:LinearLayout grdSaleChoiceSet:GridView llSaleChoiceSet:LinearLayout"},
		{"dialog_choice", "grdSaleChoice:GridView hscSaleChoice:HorizontalScrollView llSaleChoice:LinearLayout grdSaleChoiceSet:GridView llSaleChoiceSet:LinearLayout"},
		{"dialog_pizza", "hsvSalePizzaSize:RelativeLayout hsvSalePizzaCrust:RelativeLayout hsvSalePizzaPortions:RelativeLayout hsvSalePizzaFrame:RelativeLayout hsvSaleChoiceFrame:SKPizzaChoice"
				+ " grdSalePizzaSize:GridView grdSalePizzaCrust:GridView grdSalePizzaTopping:GridView llSalePizzaSize:LinearLayout llSalePizzaCrust:LinearLayout llSalePizzaTopping:LinearLayout tabSalePizzaPortions:TabHost"},
		{"dialog_pizza_list", "TextView1:TextView ListView1:SKListView"},
		{"dialog_pizza_portions", "tabhost:TabHost"},
		{"cell_of_list_simple", "TextView1:TextView"},
		{"dialog_list", "lstLayoutList:ListView"},
		{"dialog_order_list", "lstLayoutList:SKListView"},
		{"dialog_settle_list_filter", "labSettleListFilterType:TextView labSettleListFilterStatus:TextView lstSettleListFilterType:ListView lstSettleListFilterStatus:ListView"},
		{"dialog_simple_input", "labSimpleInputTitle:TextView edtSimpleInputValue:AutoCompleteTextView"},
		{"dialog_custom_choice", "edtCustomChoiceName:AutoCompleteTextView edtCustomChoicePrice:EditText"},
		{"dialog_cash_input", "edtCent1:EditText edtCent5:EditText edtCent10:EditText edtCent25:EditText edtDollar1:EditText edtDollar5:EditText edtDollar10:EditText edtDollar20:EditText edtDollar50:EditText edtDollar100:EditText edtTotal:TextView"},
		{"dialog_payment_input", "edtPaymentInputSubTotal:EditText edtPaymentInputChange:EditText edtPaymentInputTips:EditText edtPaymentInputGratuity:EditText edtPaymentInputAmount:EditText edtPaymentInputPayAmount:EditText"
				+ " labPaymentInputTips:TextView labPaymentInputGratuity:TextView labPaymentInputAmount:TextView labPaymentInputSubTotal:TextView labPaymentInputPayAmount:TextView labPaymentInputChange:TextView"},
		{"creditcard_info", "labCCTransCCNo:TextView labCCTransCCType:TextView labCCTransAmount:TextView labCCTransDate:TextView labCCTransTime:TextView labIsPartial:TextView labCCTransRef:TextView labCCTransAuthCode:TextView"
				+ " edtRepetAuthCode:EditText edtBaseAmount:EditText edtTips:EditText edtTotalAmount:EditText"},
		{"dialog_customer", "edtFirstName:EditText edtLastName:EditText edtPhone:EditText edtExt:EditText edtStreet:EditText edtCity:EditText edtState:EditText edtZip:EditText edtEmail:EditText"},
		{"dialog_customeraddress", "edtFirstName:EditText edtLastName:EditText edtStreet:EditText edtCity:EditText edtState:EditText edtZip:EditText"},
		{"dialog_customerphone", "edtFirstName:EditText edtLastName:EditText edtPhone:EditText edtExt:EditText edtNote:EditText"},
		{"dialog_delivery_note", "edtDeliveryNote:EditText edtDeliveryFee:EditText edtDeliveryCost:EditText"},
		{"dialog_discount_tabhost", "tabDiscounts:TabHost"},
		{"dialog_drawer", "lstPrinters:ListView labPrinter:TextView labCommand:TextView edtCommandCode:EditText btnCommand:Button"},
		{"dialog_gridview", "gridView:GridView"},
		{"dialog_menu", "lstLayoutMenu:ListView"},
		{"dialog_numberpicker", "numberPicker:NumberPicker"},
		{"dialog_productkey", "edtKey1:EditText edtKey2:EditText edtKey3:EditText edtKey4:EditText"},
		{"cell_of_grid", "imgCellOfGrid:ImageView labCellOfGrid:TextView"},
		{"cell_of_grid_button", "btnButtonOfCell:Button"},
		{"cell_of_grid_simple", "tvSimpleCellLabel:TextView"},
		{"cell_of_grid_simple_italic", "tvSimpleCellLabelItalic:TextView"},
		{"cell_of_order_list", "imgOrderStyle:ImageView imgOrderStatus:ImageView labOrderOfGrid_Style:TextView labOrderOfGrid_Amount:TextView labOrderOfGrid_Id:TextView labOrderOfGrid_Due:TextView"
				+ " labOrderOfGrid_Customer:TextView labOrderOfGrid_Waiter:TextView labOrderOfGrid_Address:TextView"},
		{"cell_of_paid", "imgCellOfPaidStatus:ImageView labCellOfPaidType:TextView labCellOfPaidAmount:TextView"},
		{"cell_of_payment", "labCellOfPayment:TextView imgCellOfPayment:ImageView"},
		{"cell_of_menu", "tvMenuCellLabel:TextView"},
	};

	/**
	 * Space-separated names, each read as a static field of R.drawable; the numbered choice_NN and
	 * menu_NN names are generated in the test instead of listed here.
	 */
	private static final String DRAWABLES = "american_express bar bar_small cash course_selected dinein dinein_small diners_club discover dollar drawer driver driver_small"
			+ " facebook frame_m_disabled frame_m_pressed frame_pressed giftcard guest_m guests hostess jcb mastercard menu_bookmark_sync_sync menu_filter menu_fullscreen"
			+ " menu_new_window menu_quit menu_refresh menu_return menu_rooms menu_search menu_syssettings phone_order_0 phone_order_1 popup_inline_error_1 printer settle"
			+ " settle_small status_add status_hold status_manual_hold status_sent status_served status_settled status_void system takeout takeout_small twitter visa waiter";

	/**
	 * Produces " orderNew1:OrderCtrlEx" through " orderNew10:OrderCtrlEx", ten entries, each with
	 * a leading space so the result appends straight onto a row's id list.
	 */
	private static String orderNew() {
		String s = "";
		for (int i = 1; i <= 10; i++)
			s += " orderNew" + i + ":OrderCtrlEx";
		return s;
	}

	/**
	 * For each name appends three entries, a TableRow and two TextViews; for example "Tax" adds
	 * trOrderCtrlFoot_Tax:TableRow, labOrderCtrlFoot_Tax:TextView and
	 * labOrderCtrlFoot_TaxAmount:TextView. With no names it returns "" and adds nothing.
	 */
	private static String footRows(String... names) {
		String s = "";
		for (String n : names)
			s += " trOrderCtrlFoot_" + n + ":TableRow labOrderCtrlFoot_" + n + ":TextView labOrderCtrlFoot_" + n + "Amount:TextView";
		return s;
	}

	/** The local database as the start screen opens it (the application's teardown closes it). */
	@Before
	public void openLocalDatabase() {
		// Each test stops here unless the local database opens with result 0.
		assertEquals(0, MercuryPOSApp.initLocalDatabase(RuntimeEnvironment.getApplication(), 0));
	}

	@Test
	public void everyLayoutInflatesWithTheViewsItsCodeLooksUp() throws Exception {
		// One bare activity serves every frame, so each setContentView in frame replaces the
		// content the previous call set.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A TreeSet makes the final comparison with R.layout independent of row order and prints
		// both sides sorted when they differ.
		Set<String> covered = new TreeSet<String>();
		for (String[] row : LAYOUTS) {
			covered.add(row[0]);
			// build can return several views for one layout (two for order_ctrl, four for
			// set_and_item), and each is checked against the whole id list.
			for (View root : build(activity, row[0])) {
				assertNotNull(row[0], root);
				// Entries are split on single spaces; the strings from orderNew and footRows begin
				// with a space and follow a non-empty entry, so they yield no empty entry.
				for (String entry : row[1].split(" ")) {
					String[] idType = entry.split(":");
					// "root" tests the view build returned; any other id is read as a static int
					// of R.id, so a name missing from R.id throws NoSuchFieldException.
					// findViewById returns null for an id absent from the tree, which fails the
					// next assertion.
					View view = idType[0].equals("root") ? root : root.findViewById(R.id.class.getField(idType[0]).getInt(null));
					// isInstance is false for null, so a missing view fails with a message such as
					// "main btnLogin:Button is null".
					assertTrue(row[0] + " " + entry + " is " + view, type(idType[1]).isInstance(view));
					// the code calls setup() on every TabHost, which needs its tabs and tabcontent
					if (view instanceof TabHost)
						((TabHost) view).setup();
				}
			}
		}
		// Every layout resource, including ones no row names, is collected so that the equality
		// below requires the table and R.layout to hold exactly the same names.
		Set<String> layouts = new TreeSet<String>();
		for (Field f : R.layout.class.getFields())
			layouts.add(f.getName());
		assertEquals(layouts, covered);
	}

	@Test
	public void everyDrawableTheCodeUsesLoads() throws Exception {
		// Copied into an ArrayList because the list from Arrays.asList is fixed-size and the loop
		// below appends to it.
		List<String> names = new ArrayList<String>(Arrays.asList(DRAWABLES.split(" ")));
		// i runs 0 to 19, adding choice_00 through choice_19 (20 names); the i <= 18 guard adds
		// menu_00 through menu_18 (19 names). %02d pads single digits, so 5 becomes "05".
		for (int i = 0; i <= 19; i++) {
			names.add(String.format("choice_%02d", i));
			if (i <= 18)
				names.add(String.format("menu_%02d", i));
		}
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A name missing from R.drawable throws NoSuchFieldException; a drawable that loads as
		// null fails with its name as the message.
		for (String name : names)
			assertNotNull(name, activity.getResources().getDrawable(R.drawable.class.getField(name).getInt(null)));
	}

	/** The views a layout becomes in the client: through its own views where they inflate it. */
	private static List<View> build(Activity a, String layout) throws Exception {
		// Layouts that the client inflates inside its own views are reached through those views,
		// so their ids are checked in the tree where they actually sit; every other layout falls
		// to the default.
		switch (layout) {
		case "order_ctrl":
			// order_ctrl is checked twice, as orderSale inside frame_sale and as orderOrg inside
			// frame_splitorder; the arguments are evaluated in order, so the two frames are set in
			// turn.
			return Arrays.asList(frame(a, "frame_sale").findViewById(R.id.orderSale), frame(a, "frame_splitorder").findViewById(R.id.orderOrg));
		case "menu_ctrl":
			// menu_ctrl is found as grdSaleMenu inside an SKMenuSelector and inside the
			// ChoiceSelector of frame_sale_combo; the composite views get null attributes, as when
			// built in code.
			return Arrays.asList(new SKMenuSelector(a, null).findViewById(R.id.grdSaleMenu),
					frame(a, "frame_sale_combo").findViewById(R.id.ChoiceSelector).findViewById(R.id.grdSaleMenu));
		case "menu_selector":
			// The explicit <View> type argument is needed because the list would otherwise be
			// inferred as a list of SKMenuSelector, which is not assignable to List<View>.
			return Arrays.<View>asList(new SKMenuSelector(a, null));
		case "menu_mix_selector":
			return Arrays.<View>asList(new SKMenuMixSelector(a, null));
		case "choice_selector":
			return Arrays.asList(frame(a, "frame_sale_combo").findViewById(R.id.ChoiceSelector));
		case "set_and_item":
			// set_and_item is checked inside SKChoice, SKMenuset, SKMenusetChoice and SKPizza's
			// hsvSaleChoiceFrame, four views that each receive its ids.
			return Arrays.asList(new SKChoice(a, null), new SKMenuset(a, null), new SKMenusetChoice(a, null),
					new SKPizza(a, null).findViewById(R.id.hsvSaleChoiceFrame));
		case "dialog_pizza":
			return Arrays.<View>asList(new SKPizza(a, null));
		default:
			// "main" and every "frame_" name go through setContentView, as an activity sets them;
			// any other layout is inflated with no parent, so the returned view is the layout's
			// own top view. For example "cell_of_grid" is inflated alone, and "frame_payment" goes
			// through frame.
			return Arrays.asList(layout.equals("main") || layout.startsWith("frame_") ? frame(a, layout)
					: View.inflate(a, R.layout.class.getField(layout).getInt(null), null));
		}
	}

	/** A frame's layout as its activity sets it. */
	private static View frame(Activity a, String layout) throws Exception {
		// setContentView clears android.R.id.content and adds the inflated layout, so child 0 is
		// that layout's root.
		a.setContentView(R.layout.class.getField(layout).getInt(null));
		return ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * Packages are tried in order and the first class found wins: "SKListView" resolves in the
	 * project package, "TextView" in android.widget, and "View" and "ViewGroup" in android.view.
	 */
	private static Class<?> type(String name) throws ClassNotFoundException {
		for (String pkg : new String[] {"com.caldavik.pos.lib.", "android.widget.", "android.view."}) {
			try {
				return Class.forName(pkg + name);
			} catch (ClassNotFoundException e) {
				// next package
			}
		}
		// A name found in none of the three packages throws, so a misspelt type fails the test
		// rather than passing.
		throw new ClassNotFoundException(name);
	}
}
