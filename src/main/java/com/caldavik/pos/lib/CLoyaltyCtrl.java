/*
 * Finds the loyalty plan rewards an order's customer qualifies for, lets the operator pick from
 * them, and applies each one as an order item or a gift card transaction. checkLoyalty is the
 * entry point: it loads the customer, has getLoyaltyItems filter the plan's items by reward style,
 * then hands the matches to selectLoyaltyItem's dialog loop. checkPointChange rebuilds the order's
 * rows in posLoyaltyPointLog from the order total and its items, and removeLoyalty undoes an
 * applied reward. The gift card paths share the static mGCResult and mGCHandler, and they block by
 * running a nested Looper until their listener posts a message.
 */
package com.caldavik.pos.lib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class CLoyaltyCtrl {	
	/**
	 * A birthday whose day value is 0 never qualifies.
	 */
	private static boolean checkBirthdayInWindows(CCustomer customer, int window) {
		boolean ret = false;
		Date birthday = customer.getBirthday();
		if (birthday == null || birthday.getDate() == 0)
			return ret;
		
		Date now = new Date();
		int year = now.getYear() + 1900;
		int month = birthday.getMonth() + 1;
		int day = birthday.getDate();
		// A year whose reward is already recorded is not checked.
		boolean inRange;
		// Builds the birthday for the current year. If that date is out of range, the previous
		// year's and then the next year's are tried, so windows that cross New Year still match.
		// For example, with now = Jan 2, a birthday of Dec 30 and a window of 5, this year's date
		// is far away but last year's Dec 30 is 3 days back, so the check passes unless last
		// year's reward is already recorded.
		Date theBirthday = MercuryPOSApp.strToDate(String.format("%d-%d-%d", year, month, day));
		inRange = (year != customer.getBDYOfLoyalty() &&
				Math.abs(MercuryPOSApp.dateDiff(now, theBirthday)) <= window);
		if (inRange) {
			ret = true;
		} else {
			theBirthday = MercuryPOSApp.strToDate(String.format("%d-%d-%d", year - 1, month, day));
			if (customer.getBDYOfLoyalty() != year - 1 &&
					Math.abs(MercuryPOSApp.dateDiff(now, theBirthday)) <= window) {
				ret = true;
			}else {
				ret = false;
			}
			if (ret) {
				ret = true;
			}else {
				theBirthday = MercuryPOSApp.strToDate(String.format("%d-%d-%d", year + 1, month, day));
				if (customer.getBDYOfLoyalty() != year + 1 &&
						Math.abs(MercuryPOSApp.dateDiff(now, theBirthday)) <= window) {
					ret = true;
				}else {
					ret = false;
				}
			}
		}
		
		return ret;
	}

	private static boolean checkFreqDiscountInWindows(CLoyaltyPlanItem item, CCustomer customer, int window) {
		boolean inRange = false;
		
		CLoyaltyData loyalty = item.getLoyalty();
		if (loyalty == null) 
			return inRange;
		
		// Bit 0x01 of the option selects the stricter query below.
		boolean skipDeleted = (loyalty.getOption() & 0x01) > 0;
		try {
			// Selects the customer's most recent order that has Attribute bit 0x02 set and Status
			// 1. Without a match the method returns false.
			String sqlStr = String.format("select Top 1 OrderId, CreateTime from posOrder where Customer = %d and (Attribute & 0x02 > 0) and [Status] = 1",
					customer.getId());
			
			if (skipDeleted) {
				StringBuilder sql = new StringBuilder();
				// The template takes the base query through %s and the customer id through %d. It
				// keeps only orders without Mask bits 0x20 and 0x40 that were created after the
				// earliest order carrying either bit. When no such order exists, the lower bound
				// falls back to 0.
				sql.append("%s and (Mask & 0x20 = 0) and (Mask & 0x40 = 0)   and CreateTime > ");
				// IS_DEMO chooses the null-fallback function name, ifnull or isnull, to suit the
				// database in use.
				sql.append(MercuryPOSApp.IS_DEMO ? "  ifnull" : "  isnull");
				sql.append("( ");
				sql.append("    (select min(CreateTime) from posOrder ");
				sql.append("    where Customer = %d and (Attribute & 0x02 > 0) and [Status] = 1 ");
				sql.append("      and ((Mask & 0x20 > 0) or (Mask & 0x40 > 0))), 0) ");
				sqlStr = String.format(sql.toString(), sqlStr, customer.getId());
			}
			sqlStr = sqlStr + " order by CreateTime desc";
			
			SKRecordset datas = MercuryPOSApp.appDataDB.openQuest(sqlStr);
			if (datas.next()) {
				int lastOrder = datas.getInt("OrderId");
				Date lastTime = MercuryPOSApp.sqlDateTimeToDate(datas.getTimestamp("CreateTime"));
				// Stores the id of the last qualifying order in the loyalty tag, which
				// addItemToOrder later copies onto the reward item.
				loyalty.setMyTag(lastOrder);
				
				inRange = (Math.abs(MercuryPOSApp.dateDiff(lastTime, new Date())) <= window);
			}
			datas.close();
		} catch (Exception e) {
			CLogMgmt.writeError(CLogMgmt.STYLE_DATABASE, "CLoyaltyCtrl.getPointExcludeOrder", new Exception(e.getMessage()));
		}
		return inRange;
	}
	
	/**
	 * Returns the customer's LoyaltyPoint minus the points already logged for this order, so the
	 * order's own earnings are not counted. For example, 120 points with 20 logged for the order
	 * gives 100. The result is 0 when there is no customer row or the query fails.
	 */
	private static int getPointExcludeOrder(int orderId, int customerId) {
		int ret = 0;
		try {
			StringBuilder sql = new StringBuilder();
			sql.append("select ");
			sql.append(MercuryPOSApp.IS_DEMO ? "  ifnull" : "  isnull");
			sql.append("(LoyaltyPoint, 0) - ");
			sql.append(MercuryPOSApp.IS_DEMO ? "  ifnull" : "  isnull");
			sql.append("((select sum(Point) ");
			sql.append("from posLoyaltyPointLog where OrderId = %d), 0) as Point ");
			sql.append("from posCustomer where CustomerId = %d ");
			
			SKRecordset datas = MercuryPOSApp.appDataDB.openQuest(String.format(sql.toString(), orderId, customerId));
			if (datas.next()) {
				ret = datas.getInt("Point");
			}
			datas.close();
		} catch (Exception e) {
			CLogMgmt.writeError(CLogMgmt.STYLE_DATABASE, "CLoyaltyCtrl.getPointExcludeOrder", new Exception(e.getMessage()));
		}
		return ret;
	}

	private static void getLoyaltyItems(COrderData order, CCustomer customer, List<CLoyaltyPlanItem> matchs) {
		boolean matching = false;
        // 获取当前顾客的Loyalty Plan.
        // 获取顾客已经获取的点数.
		int points = getPointExcludeOrder(order.getId(), customer.getId());
		CLoyaltyPlan plan = (CLoyaltyPlan)MercuryPOSApp.findDataById(
				MercuryPOSApp.appLoyaltyPlans, 
				customer.getLoyaltyPlanId());
        if (plan != null) {
        	// Each plan item's loyalty is judged on its own against the same point total. Matches
        	// are appended to matchs in plan order.
        	for (int i = 0; i < plan.getItems().size(); i++) {
        		matching = false;
        		
        		CLoyaltyPlanItem item = (CLoyaltyPlanItem)plan.getItems().get(i);
        		CLoyaltyData loyalty = item.getLoyalty();
        		if (loyalty != null) {
        			loyalty.setMyTag(0); // mark as not using before check
        			// Style_Reward compares points against getWindows, Style_Birthday and
        			// Style_FreqDiscount use it as a day window, and Style_Coupon always matches.
        			switch (loyalty.getStyle()) {
	        			case CLoyaltyData.Style_Reward:
	        				if (points >= loyalty.getWindows())	matching = true;
	    					break;
	        			case CLoyaltyData.Style_Birthday:
	        				matching = checkBirthdayInWindows(customer, loyalty.getWindows());
	        				break;
	        			case CLoyaltyData.Style_FreqDiscount:
	        				matching = checkFreqDiscountInWindows(item, customer, loyalty.getWindows());
	        				break;
	        			case CLoyaltyData.Style_Coupon:
	        				matching = true;
	        				break;
	        			default:
	        				break;
	        		}
	        		if (matching) {
	        			matchs.add(item);
	        		}
        		}
        	}
        }
	}
	
	// Add gift item to user's order
	private static COrderItemData addItemToOrder(
			COrderData order, 
			int planId, 
			CLoyaltyData loyalty) {
		COrderItemData item = null;
		CMenuData menu = (CMenuData)MercuryPOSApp.findDataById(
				MercuryPOSApp.appMenus, 
				loyalty.getItemId());
		// Returns null when the reward's menu item is not found. Reward_Voucher is added at price
		// 0.
		if (menu != null) {
			// Each reward item gets the loyalty's quantity and size, is placed on seat 1 and is
			// tagged with the plan, the loyalty id, the last-order tag and the style.
			item = order.addItem(menu);
			item.setNumber(loyalty.getQty());
			item.setSize(loyalty.getItemSize());
			item.setSeatId(1);
			item.setStatus(COrderItemData.ITEM_STATUS_NEW);
			item.manualPrice(loyalty.getRewardType() == CLoyaltyData.Reward_Voucher ? 0 : loyalty.getRewardValue());
			item.loyalty(planId, loyalty.getId(), loyalty.getMyTag(), loyalty.getStyle());
		}
		return item;
	}
	
	/**
	 * Result of the most recent gift card callback; both gift card methods reset it before
	 * starting.
	 */
	private static boolean mGCResult = false;
	/**
	 * Posting any message to this handler ends the nested Looper.loop of whichever gift card
	 * method created it.
	 */
	private static Handler mGCHandler = null;
	// Send GC message and wait for response
	private static boolean issurGiftCard(
			final Context context, 
			final COrderData order,
			final int planId,
			final CLoyaltyData loyalty) {
		boolean issued = false;
		
		mGCResult = false;
		DialogListInput dlg = new DialogListInput(
				context, R.drawable.dinein,
				"GiftCard Center");
		// Returns false without any transaction if the operator cancels the Issue/Reload choice.
		// Index 0 means Issue.
		if (dlg.show(new String[] { "Issue", "Reload" })) {
			// Handler() binds to the calling thread's Looper. Its handleMessage throws so that the
			// nested Looper.loop below unwinds once the listener reports back.
			mGCHandler = new Handler() {
	            public void handleMessage(Message mesg) {
		            throw new RuntimeException();
	            }
			};

			double amount = loyalty.getRewardValue();
			// On success the listener shows the balance, prints a ticket unless the setting
			// disables it, tags the new gift card item as a loyalty reward and saves the order. It
			// posts the wake-up message whether the transaction succeeded or failed.
			CGiftCardCtrl.OnGCFinishedListener listener = new CGiftCardCtrl.OnGCFinishedListener() {
				@Override
				public void OnFinished(boolean succ, int style, int gcId, final COrderItemData item, double balance) {
					mGCResult = succ;
					if (succ) {
						new DialogMessageModal().showMessage(context, String.format("Balance is %2.2f", balance));
						if (!MercuryPOSApp.appPOSSetting.isDontPrintGCTicket()) {
							MercuryPOSApp.appPrintMgmt.printCCTicket(context, true, gcId);
						}
						item.loyalty(planId, loyalty.getId(), loyalty.getMyTag(), loyalty.getStyle());
						order.saveToDB(MercuryPOSApp.appDataDB);
					}
					Message m = mGCHandler.obtainMessage();
					mGCHandler.sendMessage(m);
				}
			};
			
			CGiftCardCtrl gcCtrl = new CGiftCardCtrl(context);
			if (dlg.getSelected() == 0) {
				gcCtrl.issue(order, amount, 0, listener); // issue
			} else {
				gcCtrl.reload(order, amount, 0, listener); // reload
			}
			try {
				// Runs the thread's message loop until the handler's RuntimeException ends it,
				// which lets this method block until OnFinished has set mGCResult.
				Looper.loop();
			}catch (RuntimeException exception) {}
			issued = mGCResult;
		}
		
		return issued;
	}
	
	private static boolean voidGiftCard(
			final Context context, 
			final COrderData order,
			final COrderItemData item) {
		
		mGCResult = false;
		// Uses the same blocking pattern as issurGiftCard. On success the listener voids the
		// loyalty item and saves the order.
		mGCHandler = new Handler() {
            public void handleMessage(Message mesg) {
	            throw new RuntimeException();
            }
		};
		CGiftCardCtrl.OnGCFinishedListener listener = new CGiftCardCtrl.OnGCFinishedListener() {
			@Override
			public void OnFinished(boolean succ, int stype, int gcId, COrderItemData newItem, double balance) {
				mGCResult = succ;
				if (succ) {
					new DialogMessageModal().showMessage(context, String.format("Balance is %2.2f", balance));
					if (!MercuryPOSApp.appPOSSetting.isDontPrintGCTicket()) {
						MercuryPOSApp.appPrintMgmt.printCCTicket(context, true, gcId);
					}
					
					order.voidItem(item);
					order.saveToDB(MercuryPOSApp.appDataDB);
				}
				Message m = mGCHandler.obtainMessage();
				mGCHandler.sendMessage(m);
			}
		};
		// If voidTransaction reports failure, the nested loop never starts and the method returns
		// false at once.
		if (!new CGiftCardCtrl(context).voidTransaction(item, listener))
			return false;
		
		try {
			Looper.loop();
		}catch (RuntimeException exception) {}
		
		return mGCResult;
	}
	
	// choose custom item to add to order
	private static boolean selectLoyaltyItem(Context context, COrderData order, CCustomer customer, List<CLoyaltyPlanItem> matchs) {
		boolean ret = false;
		
		CLoyaltyPlan plan = (CLoyaltyPlan)MercuryPOSApp.findDataById(MercuryPOSApp.appLoyaltyPlans, customer.getLoyaltyPlanId());
		// Points are counted without this order's logged points and are reduced locally as
		// Reward-style items are picked.
		int points = getPointExcludeOrder(order.getId(), customer.getId());
		
		DialogLoyaltySelect dialog = new DialogLoyaltySelect(context);
		// Repeats until the operator cancels or no matches remain. Returns true if at least one
		// reward was picked.
		while (matchs.size() > 0 && dialog.select(matchs)) {
			CLoyaltyPlanItem selected = dialog.getSelected();
			
			CLoyaltyData loyalty = selected.getLoyalty();
			switch (loyalty.getStyle()) {
    			case CLoyaltyData.Style_Reward:
    			case CLoyaltyData.Style_Birthday:
    			case CLoyaltyData.Style_FreqDiscount:
    			case CLoyaltyData.Style_Coupon:
    				// Inventory, non-inventory and voucher rewards become order items, while gift
    				// card rewards start a gift card transaction.
    				switch (loyalty.getRewardType()) {
	    				case CLoyaltyData.Reward_NonInventory:
	    				case CLoyaltyData.Reward_Inventory:
	    					// 添加一个特殊商品(Loyalty)
	    					addItemToOrder(order, plan.getId(), loyalty);
	    					break;
	    				case CLoyaltyData.Reward_GiftCard:
	    					// send GC transaction
	    					issurGiftCard(context, order, plan.getId(), loyalty);
	    					break;
	    				case CLoyaltyData.Reward_Voucher:
	    					// 添加一个赠送商品(Loyalty)
	    					addItemToOrder(order, plan.getId(), loyalty);
	    					break;
    				}
    				break;
    		}
			// Picking a Reward-style item spends its threshold. For example, 150 points minus a
			// threshold of 100 leaves 50.
			if (loyalty.getStyle() == CLoyaltyData.Style_Reward) {
				points -= loyalty.getWindows();
			}
			
			
			matchs.remove(selected);
			// Iterates backwards so removals do not shift the items still to be checked. An entry
			// is dropped if either it or the picked item cannot coexist with others, or if it is a
			// Reward whose threshold exceeds the remaining points, such as 80 when only 50 are
			// left.
			for (int i = matchs.size() - 1; i >= 0; i--) {
				CLoyaltyPlanItem item = matchs.get(i);
				loyalty = item.getLoyalty();
				
				if (!selected.IsCoexist() || !item.IsCoexist() ||
						(loyalty.getStyle() == CLoyaltyData.Style_Reward  && 
							(loyalty.getStyle() != CLoyaltyData.Style_Reward ||
								points < loyalty.getWindows()))) {
					matchs.remove(item);
				}
			}
			
			ret = true;
		}
		return ret;
	}
	
	public static boolean checkLoyalty(Context context, COrderData order) {
		// Orders that already carry a loyalty reward, or that have no customer, are not offered
		// rewards again.
		if (order.existLoyalty() || order.getCustomerId() == 0) {
			return false;
		}
		
		boolean ret = false;
		
		CCustomer customer = CCustomer.loadFromDB(MercuryPOSApp.appDataDB, order.getCustomerId());
		if (customer == null || customer.getLoyaltyPlanId() == 0) {
			return false;
		}
		
		List<CLoyaltyPlanItem> matchs = new ArrayList<CLoyaltyPlanItem>();
		getLoyaltyItems(order, customer, matchs);
		if (matchs.size() != 0) {
			ret = selectLoyaltyItem(context, order, customer, matchs);
		}
		
		return ret;
	}
	
	public static void checkPointChange(COrderData order) {
		try {
			CCustomer customer = CCustomer.loadFromDB(
					MercuryPOSApp.appDataDB, 
					order.getCustomerId());
			
			CLoyaltyPlan plan = null;
			if (customer != null && customer.getLoyaltyPlanId() > 0) {
				plan = (CLoyaltyPlan)MercuryPOSApp.findDataById(
						MercuryPOSApp.appLoyaltyPlans, 
						customer.getLoyaltyPlanId());
			}
				
			// Point rows are kept only for orders that are not voided and whose customer has an
			// accumulating plan. Otherwise, the else branch deletes the order's rows.
			if (!order.isVoided() && customer != null && plan != null && plan.isAccumulated()) {
				// Existing rows for the order are removed first, so repeated calls rewrite the log
				// instead of adding to it.
				MercuryPOSApp.appDataDB.exec(
					String.format("delete from posLoyaltyPointLog where OrderId = %d",
						order.getId()));
				
				// Amount points are computed in integer cents. For example, a total of 57.30 at a
				// rate of 10 gives 5730 / 1000 = 5 points, and no row is written when the total is
				// below the rate.
				if (MercuryPOSApp.appPOSSetting.isEarnPointForAmount() && 
						MercuryPOSApp.appPOSSetting.getEarnPointForAmountRate() > 0 &&	
						order.getTotal() >= MercuryPOSApp.appPOSSetting.getEarnPointForAmountRate()) {
					MercuryPOSApp.appDataDB.exec(
							String.format("insert into posLoyaltyPointLog(Style, OpId, CustomerId, OrderId, ItemId, Point) values(2, %d, %d, %d, 0, %d)",
								order.getLastChangerId(),
								order.getCustomerId(),
								order.getId(),
								(int)(order.getTotal() * 100) / (int)(MercuryPOSApp.appPOSSetting.getEarnPointForAmountRate() * 100)));
				}
					
				Iterator<CBaseData> iter = order.getItems().iterator();
				while (iter.hasNext()) {
					COrderItemData item = (COrderItemData)iter.next();
					// Voided items add no rows. Reward-style loyalty items log their threshold as
					// negative points, and other items log their menu bonus points.
					if (!item.isVoided()) {
						if (item.isLoyalty()) {
							CLoyaltyData loyalty = (CLoyaltyData)MercuryPOSApp.findDataById(
									MercuryPOSApp.appLoyaltys, 
									item.getLoyaltyId());
							if (loyalty != null && loyalty.getStyle() == CLoyaltyData.Style_Reward) {
								if (loyalty.getWindows() != 0) {
									MercuryPOSApp.appDataDB.exec(
											String.format("insert into posLoyaltyPointLog(Style, OpId, CustomerId, OrderId, ItemId, Point) values(0, %d, %d, %d, %d, %d)",
												item.getCreaterId(),
												order.getCustomerId(),
												order.getId(),
												item.getId(),
												-loyalty.getWindows()));
								}
							}
						} else if (item.getMenu() != null && item.getMenu().getBonusPoint() != 0) {
							MercuryPOSApp.appDataDB.exec(
									String.format("insert into posLoyaltyPointLog(Style, OpId, CustomerId, OrderId, ItemId, Point) values(0, %d, %d, %d, %d, %d)",
										item.getCreaterId(),
										order.getCustomerId(),
										order.getId(),
										item.getId(),
										item.getMenu().getBonusPoint()));
						}
					}
				}
			} else {
				MercuryPOSApp.appDataDB.exec(
						String.format("delete from posLoyaltyPointLog where OrderId = %d",
							order.getId()));
			}
		} catch (Exception e) {
			CLogMgmt.writeError(CLogMgmt.STYLE_DATABASE, "CLoyaltyCtrl.checkPointChange", new Exception(e.getMessage()));
		}
	}
	
	public static boolean removeLoyalty(Context context, final COrderData order, COrderItemData item) {
		// Only loyalty items on orders with a customer can be removed, and anything else returns
		// false.
		if (order.getCustomerId() == 0 || item == null || !item.isLoyalty()) {
			return false;
		}
		
		boolean ret = true;
		// Gift card transaction items whose menu id is one of the two listed values are voided
		// through the gift card service. Other items are voided directly on the order.
		if (item.isGCTrans() &&
				(item.getMenu().getId() == 9000001 || item.getMenu().getId() == 9000002)) {
			ret = voidGiftCard(context, order, item);
		} else {
			ret = order.voidItem(item);
		}
		
		return ret;
	}
}
