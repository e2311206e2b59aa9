/*
 * Holds four configured taxes plus an item-style tax switch, all read from posSysParams. The
 * static loadFromDB replaces the global MercuryPOSApp.appTaxMgmt with a fresh instance, reads the
 * switch, then calls loadTaxs to fill each tax's rate, location bits and include flag. Callers
 * test a tax against a location with isLocationValid.
 */
package com.caldavik.pos.lib;

public class CTaxMgmt {
	private boolean mItemStyleTax;

	private CTaxData mTax1;
	private CTaxData mTax2;
	private CTaxData mTax3;
	private CTaxData mTax4;

	public CTaxMgmt() {
		mTax1 = new CTaxData();
		mTax2 = new CTaxData();
		mTax3 = new CTaxData();
		mTax4 = new CTaxData();
	}

	/**
	 * Resets all four taxes first, so a tax with no matching rows keeps rate 0, location 0xFF and
	 * include false. Returns false after logging if any read fails.
	 */
	private boolean loadTaxs(SKDBCtrl dbCtrl) {
		boolean ret = false;

		mTax1.init();
		mTax2.init();
		mTax3.init();
		mTax4.init();

		try {
			String sql = "select ParamId, IntValue, StrValue from posSysParams where ParamId in (" +
									"40302, 40305, 40312, 40315, 40322, 40325, 40342, 40345)";
			SKRecordset datas = dbCtrl.openQuest(sql);
			while (datas.next()) {
				int paramId = datas.getInt("ParamId");
				int intVal = datas.getInt("IntValue");
				String strVal = datas.getString("StrValue");

				// rate params carry the rate and location, attribute params the include flag
				switch (paramId) {
					case 40302:	mTax1.mRate = MercuryPOSApp.strToDouble(strVal); mTax1.mLocation = intVal; break;
					case 40305: mTax1.mInclude = (intVal == 1); break;

					case 40312: mTax2.mRate = MercuryPOSApp.strToDouble(strVal); mTax2.mLocation = intVal; break;
					case 40315: mTax2.mInclude = (intVal == 1); break;

					case 40322: mTax3.mRate = MercuryPOSApp.strToDouble(strVal); mTax3.mLocation = intVal; break;
					case 40325: mTax3.mInclude = (intVal == 1); break;

					case 40342: mTax4.mRate = MercuryPOSApp.strToDouble(strVal); mTax4.mLocation = intVal; break;
					case 40345: mTax4.mInclude = (intVal == 1); break;
				}
			}

			datas.close();
			ret = true;
		} catch (Exception e) {
			CLogMgmt.writeError(2, getClass().getSimpleName(), new Exception(e.getMessage()));
		}

		return ret;
	}

	public static boolean loadFromDB(SKDBCtrl dbCtrl) {
		boolean ret = false;

		// The global is replaced before any query, so after a failure it holds a new instance with
		// default values.
		MercuryPOSApp.appTaxMgmt = new CTaxMgmt();

		try {
			SKRecordset datas = dbCtrl.openQuest("select ParamId, IntValue from posSysParams where ParamId in (20466, 20469, 20491)");
			while (datas.next()) {
				int paramId = datas.getInt("ParamId");
				int intVal = datas.getInt("IntValue");

				switch (paramId) {
					// Item-style tax is on only when IntValue is exactly 1.
					case 20491: MercuryPOSApp.appTaxMgmt.mItemStyleTax = (intVal == 1);	break;
				}
			}

			datas.close();

			MercuryPOSApp.appTaxMgmt.loadTaxs(dbCtrl);
			ret = true;
		} catch (Exception e) {
			CLogMgmt.writeError(2, "CTaxMgmt", new Exception(e.getMessage()));
		}

		return ret;
	}

	public boolean isItemStyleTax() { return mItemStyleTax; }

	public CTaxData getTax1() {	return mTax1; }
	public CTaxData getTax2() {	return mTax2; }
	public CTaxData getTax3() {	return mTax3; }
	public CTaxData getTax4() {	return mTax4; }

	public class CTaxData {
		private double mRate = 0;
		/**
		 * 0xFF sets all five bits that isLocationValid tests, so a tax with no location row
		 * applies to every location from 1 to 5.
		 */
		private int mLocation = 0xFF;
		private boolean mInclude = false;

		private void init() {
			mRate = 0;
			mLocation = 0xFF;
			mInclude = false;
		}

		public double getRate() { return mRate; }
		public int getLocation() { return mLocation; }
		public boolean isInclude() {	return mInclude; }

		/**
		 * Location n from 1 to 5 maps to bit n-1 of mLocation; with mLocation 0x05, locations 1
		 * and 3 are valid and 2 is not. Any other location, including 0, is invalid.
		 */
		public boolean isLocationValid(int location) {
			boolean valid = true;

			switch (location) {
				// valid value
				case 1: valid = ((mLocation & 0x01) == 0x01); break;
				case 2: valid = ((mLocation & 0x02) == 0x02); break;
				case 3: valid = ((mLocation & 0x04) == 0x04); break;
				case 4: valid = ((mLocation & 0x08) == 0x08); break;
				case 5: valid = ((mLocation & 0x10) == 0x10); break;
				// invalid value
				default: valid = false; break;
			}

			return valid;
		}
	}
}
