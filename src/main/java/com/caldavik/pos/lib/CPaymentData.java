/*
 * Caches the settle modes from posSettleMode in a static list and offers lookups over it.
 * initPayment must run first. It rebuilds the list and points the named static fields at the rows
 * whose SMId matches a PAYMENT_ constant. getPayment, getCCPayment and both loadPayments only find
 * entries present in that cache. mMode holds the row's PayType, which is compared with the MODE_
 * constants, while mId holds the SMId, which is compared with the PAYMENT_ constants.
 */
package com.caldavik.pos.lib;

import java.util.ArrayList;
import java.util.List;

public class CPaymentData extends CBaseData {

	/**
	 * These are the values read from the PayType column into mMode; CPaidData.getName checks for
	 * MODE_CCSALE.
	 */
	public static final int MODE_CASH = 0;
	public static final int MODE_CHECK = 1;
	public static final int MODE_CERTIFICATE = 2;
	public static final int MODE_ARREARAGE = 3;
	public static final int MODE_FREE = 4;
	public static final int MODE_CCSALE = 5;
	public static final int MODE_CCVOIDSALE = 6;
	public static final int MODE_CCRETURN = 7;
	public static final int MODE_CCVOIDRETURN = 8;
	public static final int MODE_CCCAPTURE = 9;
	public static final int MODE_GCISSUE = 10;
	public static final int MODE_GCRELOAD = 11;
	public static final int MODE_GCSALE = 12;
	public static final int MODE_GCRETURN = 13;
	public static final int MODE_GCVOIDISSUE = 14;
	public static final int MODE_GCVOIDRELOAD = 15;
	public static final int MODE_GCVOIDSALE = 16;
	public static final int MODE_GCVOIDRETURN = 17;
	public static final int MODE_CUSTOM = 18;
	
	/**
	 * These are SMId values. Some name card brands or gift-card operations, and others name card
	 * operations such as void or capture, which CPaidData maps back to a brand by card type.
	 */
	public static final int PAYMENT_CASH = 0x01;
	public static final int PAYMENT_CHECK = 0x02;
	public static final int PAYMENT_CERTIFICATE = 0x03;
	public static final int PAYMENT_ARREARAGE = 0x04;
	public static final int PAYMENT_FREE = 0x05;
	public static final int PAYMENT_VISA = 0x06;
	public static final int PAYMENT_MC = 0x07;
	public static final int PAYMENT_CCVOIDSALE = 0x08;
	public static final int PAYMENT_CCRETURN = 0x09;
	public static final int PAYMENT_CCVOIDRETURN = 0x0a;
	public static final int PAYMENT_CCCAPTURE = 0x0b;
	public static final int PAYMENT_DISCOVER = 0x0c;
	public static final int PAYMENT_AMEX = 0x0d;
	public static final int PAYMENT_DINERS = 0x0e;
	public static final int PAYMENT_JCB = 0x0f;
	public static final int PAYMENT_GIFTCARD = 0x10;
	public static final int PAYMENT_GCVOIDSALE = 0x11;
	public static final int PAYMENT_GCRETURN = 0x12;
	public static final int PAYMENT_GCVOIDRETURN = 0x13;
	public static final int PAYMENT_GCISSUE = 0x14;
	public static final int PAYMENT_GCVOIDISSUE = 0x15;
	public static final int PAYMENT_GCRELOAD = 0x16;
	public static final int PAYMENT_GCVOIDRELOAD = 0x17;
	public static final int PAYMENT_GCRECOVER = 0x18;

	
	public static CPaymentData paymentCASH = null;
	public static CPaymentData paymentCHECK = null;
	public static CPaymentData paymentCERTIFICATE = null;
	public static CPaymentData paymentARREARAGE = null;
	public static CPaymentData paymentFREE = null;
	public static CPaymentData paymentVISA = null;
	public static CPaymentData paymentMC = null;
	public static CPaymentData paymentAMEX = null;
	public static CPaymentData paymentDINERS = null;
	public static CPaymentData paymentJCB = null;
	public static CPaymentData paymentDISCOVER = null;
	public static CPaymentData paymentGCSale = null;
	public static CPaymentData paymentGCIssue = null;
	public static CPaymentData paymentGCReload = null;
	public static CPaymentData paymentGCVoidIssue = null;
	public static CPaymentData paymentGCVoidReload = null;
	
	/**
	 * Filled only by initPayment, in SMId order, which is the order getPayment scans.
	 */
	private static List<CPaymentData> mPayments = new ArrayList<CPaymentData>();
	
	private int mMode;
	
	public static boolean initPayment(SKDBCtrl dbCtrl) {
		boolean succ = false;
		// The list is cleared before the query, so a failed query leaves no payments cached and
		// returns false.
		mPayments.clear();
		try {
			SKRecordset datas = dbCtrl.openQuest("select * from posSettleMode order by SMId");
			try {
			while(datas.next()) {
				int SMId = datas.getInt("SMId");
				CPaymentData payment = new CPaymentData();
				payment.mId = SMId;
				payment.mMode = datas.getInt("PayType");
				payment.mName = datas.getString("Caption");
				payment.mNameRId = datas.getInt("NameRId");
				mPayments.add(payment);
				switch (SMId) {
				case PAYMENT_CASH:
					paymentCASH = payment;
					break;
				case PAYMENT_CHECK:
					paymentCHECK = payment;
					break;
				case PAYMENT_CERTIFICATE:
					paymentCERTIFICATE = payment;
					break;
				case PAYMENT_ARREARAGE:
					paymentARREARAGE = payment;
					break;
				case PAYMENT_FREE:
					paymentFREE = payment;
					break;
				case PAYMENT_VISA:
					paymentVISA = payment;
					break;
				case PAYMENT_MC:
					paymentMC = payment;
					break;
				case PAYMENT_AMEX:
					paymentAMEX = payment;
					break;
				case PAYMENT_DISCOVER:
					paymentDISCOVER = payment;
					break;
				case PAYMENT_DINERS:
					paymentDINERS = payment;
					break;
				case PAYMENT_JCB:
					paymentJCB = payment;
					break;
				case PAYMENT_GCISSUE:
					paymentGCIssue = payment;
					break;
				case PAYMENT_GCRELOAD:
					paymentGCReload = payment;
					break;
				// The general gift-card id is stored as the gift-card sale payment.
				case PAYMENT_GIFTCARD:
					paymentGCSale = payment;
					break;
				case PAYMENT_GCVOIDISSUE:
					paymentGCVoidIssue = payment;
					break;
				case PAYMENT_GCVOIDRELOAD:
					paymentGCVoidReload = payment;
					break;
				}
			}
			} finally {
				datas.close();
			}
			succ = true;
		}catch(Exception e) {
			CLogMgmt.writeError(2, "CPaymentData.loadAllPayments", new Exception(e.getMessage()));
		}
		
		return succ;
	}
	
	/**
	 * Returns the active modes (Status 1, SN below 100) in query order. It skips ids missing from
	 * the cache, and skips cash when the POS setting rejects it. The list is cleared first, so on
	 * failure it may hold only part of the rows while false is returned.
	 */
	public static boolean loadPayments(SKDBCtrl dbCtrl, List<CBaseData> list) {
		boolean succ = false;
		list.clear();
		try {
			SKRecordset datas = dbCtrl.openQuest("select SMId from posSettleMode where Status = 1 and SN < 100");
			try {
			while(datas.next()) {
				CPaymentData payment = CPaymentData.getPayment(datas.getInt("SMId"));
				if (payment == null) {
					continue;
				}else if (payment.mId == PAYMENT_CASH && !MercuryPOSApp.appPOSSetting.isAcceptCash()) {
					continue;
				}
				list.add(payment);
			}
			} finally {
				datas.close();
			}
			succ = true;
		}catch(Exception e) {
			CLogMgmt.writeError(2, "CPaymentData.loadFromDB", new Exception(e.getMessage()));
		}
		return succ;
	}
	
	public static boolean loadPayments(SKDBCtrl dbCtrl, CDrawerData drawer, List<CBaseData> list) {
		boolean succ = false;
		// A null drawer means no drawer restriction, so the general list is used.
		if (drawer == null) {
			succ = CPaymentData.loadPayments(dbCtrl, list);
		}else {
			list.clear();
			try {
				// Uses the same filters as the general list, further limited to the modes linked
				// to this drawer in posCashDrawerSettleMode.
				SKRecordset datas = dbCtrl.openQuest(String.format(
						"select a.SMId as SMId from posCashDrawerSettleMode a "
						+ "  inner join posSettleMode b on a.SMId = b.SMId "
						+ "where b.Status = 1 and b.SN < 100 "
						+ "and a.DrawerId = %d", drawer.getId()));
				try {
				while(datas.next()) {
					CPaymentData payment = CPaymentData.getPayment(datas.getInt("SMId"));
					if (payment == null) {
						continue;
					}else if (payment.mId == PAYMENT_CASH && !MercuryPOSApp.appPOSSetting.isAcceptCash()) {
						continue;
					}
					list.add(payment);
				}
				} finally {
					datas.close();
				}
				succ = true;
			}catch(Exception e) {
				CLogMgmt.writeError(2, "CPaymentData.loadFromDB", new Exception(e.getMessage()));
			}
		}
		return succ;
	}
	
	/**
	 * Ids with no case get the dollar icon, including check and the card void, return and capture
	 * operations. Gift-card sale, issue, reload, return and their voids share the gift-card icon.
	 */
	public static int getIcon(int paymentId) {
		int icon;
		switch (paymentId) {
		case PAYMENT_CASH:
			icon = R.drawable.cash;
			break;
		case PAYMENT_VISA:
			icon = R.drawable.visa;
			break;
		case PAYMENT_MC:
			icon = R.drawable.mastercard;
			break;
		case PAYMENT_AMEX:
			icon = R.drawable.american_express;
			break;
		case PAYMENT_DINERS:
			icon = R.drawable.diners_club;
			break;
		case PAYMENT_JCB:
			icon = R.drawable.jcb;
			break;
		case PAYMENT_DISCOVER:
			icon = R.drawable.discover;
			break;
		case PAYMENT_GIFTCARD:
		case PAYMENT_GCISSUE:
		case PAYMENT_GCRELOAD:
		case PAYMENT_GCRETURN:
		case PAYMENT_GCVOIDSALE:
		case PAYMENT_GCVOIDISSUE:
		case PAYMENT_GCVOIDRELOAD:
		case PAYMENT_GCVOIDRETURN:
			icon = R.drawable.giftcard;
			break;
		default:
			icon = R.drawable.dollar;
			break;
		}
		return icon;
	}
	
	/**
	 * Matches the card type text without regard to case, and "MC", "M/C" and "MasterCard" all map
	 * to MasterCard. Any other text, "VISA" included, falls back to the VISA payment. A null name
	 * throws, and the result is null if the chosen id is not cached.
	 */
	public static CPaymentData getCCPayment(String name) {
		return name.equalsIgnoreCase("MC") || name.equalsIgnoreCase("M/C") || name.equalsIgnoreCase("MasterCard") ? CPaymentData.getPayment(CPaymentData.PAYMENT_MC)
				: name.equalsIgnoreCase("AMEX") ? CPaymentData.getPayment(CPaymentData.PAYMENT_AMEX) 
				: name.equalsIgnoreCase("DINERS") ? CPaymentData.getPayment(CPaymentData.PAYMENT_DINERS)
				: name.equalsIgnoreCase("JCB") ? CPaymentData.getPayment(CPaymentData.PAYMENT_JCB)
				: name.equalsIgnoreCase("DISCOVER") ? CPaymentData.getPayment(CPaymentData.PAYMENT_DISCOVER)
				: CPaymentData.getPayment(CPaymentData.PAYMENT_VISA);
	}
	
	/**
	 * A linear search that returns the first cached entry with this SMId. It returns null before
	 * initPayment or for an unknown id.
	 */
	public static CPaymentData getPayment(int id) {
		CPaymentData ret = null;
		for (CPaymentData data : mPayments) {
			if (data.mId == id) {
				ret = data;
				break;
			}
		}
		return ret;
	}
	
	public int getIcon() {
		return getIcon(mId);
	}
	
	/**
	 * The PayType read at initPayment, for comparison with the MODE_ constants.
	 */
	public int getMode() {
		return mMode;
	}
}
