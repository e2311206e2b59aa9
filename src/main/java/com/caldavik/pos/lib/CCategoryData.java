/*
 * Builds a tree of menu categories from the database, and for each category a set of button-grid
 * layouts that place menus, subcategories, choices and choice sets at page, column and row
 * positions. The static loadFromDB reads the top-level categories and recurses through
 * loadSubsFromDB for their subcategories. A second pass, refreshCoords, fills twelve coordinate
 * lists per node through loadCoords, which resolves each row's item against the application-wide
 * lists in MercuryPOSApp. The Internet and Digital loaders do not build new objects: they pick
 * categories already in MercuryPOSApp.appCategories that have no children and attach
 * channel-specific menu lists to them. Callers then read a layout through getMaxCol, getMaxRow and
 * coord, which choose one list from an arrangement mode.
 */
package com.caldavik.pos.lib;

import java.util.ArrayList;
import java.util.List;

public class CCategoryData extends CBaseData {
		/**
		 * Bit mask read from ShowMask; canDinein through canInternet each test one of bits 1, 2,
		 * 4, 8 and 16.
		 */
		private int mLocation;
		/**
		 * Stays null for top-level categories; loadSubsFromDB sets it to the enclosing category.
		 */
		private CCategoryData mParent = null;
		private boolean mSub;
		private int mIndex;
		private int mDigitalIndex;
		private int mInternetIndex;
		private int mColor;
		/**
		 * Only loadFromDB reads Mask, so subcategories keep 0 here and isSpecialButton is false
		 * for them.
		 */
		private int mMask;
		/**
		 * Filled only by loadFromDB4Internet; mDigitalMenus below is filled only by
		 * loadFromDB4Digital.
		 */
		private List<CMenuData> mInternetMenus = new ArrayList<CMenuData>();
		private List<CMenuData> mDigitalMenus = new ArrayList<CMenuData>();
		/**
		 * Holds subcategories typed as CBaseData; the casts in refreshCoords rely on every entry
		 * being a CCategoryData.
		 */
		private List<CBaseData> mSubs = new ArrayList<CBaseData>();
		/**
		 * Slots 0 to 7 serve separate arrangement, in pairs split by a zero or non-zero button
		 * style, and slots 8 to 11 serve mixed arrangement; getCoordList maps a style to a slot.
		 */
		private CCoordList[] mCoords = new CCoordList[12];

		/**
		 * getIcon indexes this array by mColor, so ButtonColor must lie between 0 and 18.
		 */
		private int[] mIcons = {
			R.drawable.choice_00,
			R.drawable.choice_01,
			R.drawable.choice_02,
			R.drawable.choice_03,
			R.drawable.choice_04,
			R.drawable.choice_05,
			R.drawable.choice_06,
			R.drawable.choice_07,
			R.drawable.choice_08,
			R.drawable.choice_09,
			R.drawable.choice_10,
			R.drawable.choice_11,
			R.drawable.choice_12,
			R.drawable.choice_13,
			R.drawable.choice_14,
			R.drawable.choice_15,
			R.drawable.choice_16,
			R.drawable.choice_17,
			R.drawable.choice_18,
		};
		
		/**
		 * Every slot gets an empty list, so getCoordList never returns null and loadCoords can
		 * clear the slots without checks.
		 */
		public CCategoryData() {
			for (int i = 0; i < mCoords.length; i++) {
				mCoords[i] = new CCoordList();
			}
		}
		 
		/**
		 * Bit 0x10000 chooses mixed or separate, bits 0xFF00 choose the group, and in separate
		 * mode the low byte chooses zero or non-zero; for example, 0x0103 is separate, group
		 * 0x100, style 3, giving mCoords[3], while 0x10205 is mixed, group 0x200, giving
		 * mCoords[10].
		 */
		private CCoordList getCoordList(int style) {
			CCoordList list = null;
			if (((0x10000) & style) == 0) {
				int btnStyle = style & 0xFF;
				switch (style & 0xFF00) {
				case 0:
					list = (btnStyle == 0) ? mCoords[0] : mCoords[1];
					break;
				case 0x100:
					list = (btnStyle == 0) ? mCoords[2] : mCoords[3];
					break;
				case 0x200:
					list = (btnStyle == 0) ? mCoords[4] : mCoords[5];
					break;
				// Any group above 0x200, such as 0x300 or 0xFF00, shares slots 6 and 7.
				default:
					list = (btnStyle == 0) ? mCoords[6] : mCoords[7];
					break;
				}
			} else {
				// In mixed mode the low byte is ignored and only the group picks slots 8 to 11.
				switch (style & 0xFF00) {
				case 0:
					list = mCoords[8];
					break;
				case 0x100:
					list = mCoords[9];
					break;
				case 0x200:
					list = mCoords[10];
					break;
				default:
					list = mCoords[11];
					break;
				}
			}
			return list;
		}
		
		/**
		 * Returns false and logs on any exception, in which case some lists may already hold the
		 * rows read before the failure.
		 */
		private boolean loadCoords(SKDBCtrl dbCtrl) {
			boolean ret = false;
			// Clearing first makes a reload replace the layouts instead of appending to them.
			for (int i=0; i<mCoords.length; i++) {
				mCoords[i].clear();
			}
			try {
				// DataStyle tags the source: 0 is a menu, 1 a subcategory, 2 a choice with its set
				// id, and 3 a choice set whose id fills both ItemId and SetId. The first three
				// parts keep only enabled or active items. mId fills all four placeholders.
				String sql = String.format("select 0 as DataStyle, c.MenuId as ItemId, 0 as SetId, a.Style as Style, a.Page as Page, a.Col as Col, a.Row as Row, a.Color as Color, a.FontColor as FontColor " + 
					"from posMenuCategoriesCoord a " + 
					"inner join posMenuCategoriesList b on a.MCId = b.MCId " + 
					"inner join posMenu c on b.MenuId = c.MenuId " + 
					"where b.CateId = %d and c.Enable = 1 " + 
					"union " +
					"select 1 as DataStyle, a.CateId1 as ItemId, 0 as SetId, a.Style as Style, a.Page as Page, a.Col as Col, a.Row as Row, a.Color as Color, a.FontColor as FontColor " + 
					"from posMenuCateInCateCoord a " + 
					"inner join posMenuCategories b on a.CateId1 = b.CateId " + 
					"where a.CateId = %d and b.Active = 1 " + 
					"union " +
					"select 2 as DataStyle, c.CId as ItemId, b.SetId as SetId, a.Style as Style, a.Page as Page, a.Col as Col, a.Row as Row, a.Color as Color, a.FontColor as FontColor " + 
					"from posMenuChoiceInCateCoord a " + 
					"inner join posChoiceSetList b on a.CSId = b.CSId " + 
					"inner join posChoice c on b.CId = c.CId " + 
					"where a.CateId = %d and c.ActiveFlag = 1 " + 
					"union " +
					"select 3 as DataStyle, a.SetId as ItemId, a.SetId as SetId, a.Style as Style, a.Page as Page, a.Col as Col, a.Row as Row, a.Color as Color, a.FontColor as FontColor " + 
					"from posMenuChoiceSetInCateCoord a " + 
					"where a.CateId = %d", mId, mId, mId, mId);
				SKRecordset datas = dbCtrl.openQuest(sql);
				try {
				 while (datas.next()) {
					 int style = datas.getInt("Style");
					 int itemId = datas.getInt("ItemId");
					 int dataType = datas.getInt("DataStyle");
					 // Each row goes to the list chosen by its own Style, so a single query fills
					 // all twelve layouts.
					 CCoordList coords = getCoordList(style);
					 CCoordData coord = new CCoordData(0);
					 coord.Style = style;
					 coord.SetId = datas.getInt("SetId");
					 coord.Page = datas.getInt("Page");   			 
					 coord.Col = datas.getInt("Col");   			 
					 coord.Row = datas.getInt("Row");   			 
					 coord.Color = datas.getInt("Color");
					 coord.setFontColor(datas.getInt("FontColor"));
					 // The item object is looked up in the lists already loaded into
					 // MercuryPOSApp, so menus, categories, choices and choice sets must be loaded
					 // before coordinates.
					 switch (dataType) {
					 case 1:
						 coord.Data = MercuryPOSApp.findCategoryById(MercuryPOSApp.appCategories, itemId);
						 break;
					 case 2:
						 coord.Data = MercuryPOSApp.findDataById(MercuryPOSApp.appChoices, itemId);
						 break;
					 case 3:
						 coord.Data = MercuryPOSApp.findDataById(MercuryPOSApp.appChoiceSets, itemId);
						 break;
					 // DataStyle 0, and any value not handled above, is treated as a menu.
					 default:
						 coord.Data = MercuryPOSApp.findDataById(MercuryPOSApp.appMenus, itemId);
						 break;
					 }
					 coords.add(coord);
				 }
				} finally {
					datas.close();
				}
				 ret = true;
			} catch ( Exception e ){
				CLogMgmt.writeError(2, getClass().getSimpleName(), new Exception(e.getMessage()));
			}		 
			return ret;
		}
		
		/**
		 * Keeps links whose Mask has bit 1 set, ordered by InternetSN and then by menu name; menu
		 * ids that are not found in appMenus are skipped.
		 */
		private boolean loadInternetMenusFromDB(SKDBCtrl dbCtrl) {
			boolean ret = false;
			mInternetMenus.clear();
			try {
				String sql = 
					String.format("select c.MenuId from posMenuCategoriesList c inner join posMenu m on c.MenuId = m.MenuId where c.CateId = %d and ((c.Mask & 1) > 0) and m.Enable = 1 order by c.InternetSN, m.Name", mId);
				SKRecordset datas = dbCtrl.openQuest(sql);
				try {
				while (datas.next()) {
				 int menuId = datas.getInt("MenuId");
				 CMenuData menu = (CMenuData)MercuryPOSApp.findDataById(MercuryPOSApp.appMenus, menuId);
				 if (menu != null)
				  mInternetMenus.add(menu);
				}
				} finally {
					datas.close();
				}
				ret = true;
			} catch ( Exception e ){
				CLogMgmt.writeError(2, getClass().getSimpleName(), new Exception(e.getMessage()));
			}		 
			return ret;
		}
	
		/**
		 * Same as the Internet loader, but for links with Mask bit 2, ordered by DigitalSN.
		 */
		private boolean loadDigitalMenusFromDB(SKDBCtrl dbCtrl) {
			boolean ret = false;
			mDigitalMenus.clear();
			try {
				String sql = 
					String.format("select c.MenuId from posMenuCategoriesList c inner join posMenu m on c.MenuId = m.MenuId where c.CateId = %d and ((c.Mask & 2) > 0) and m.Enable = 1 order by c.DigitalSN, m.Name", mId);
				SKRecordset datas = dbCtrl.openQuest(sql);
				try {
				while (datas.next()) {
				 int menuId = datas.getInt("MenuId");
				 CMenuData menu = (CMenuData)MercuryPOSApp.findDataById(MercuryPOSApp.appMenus, menuId);
				 if (menu != null)
				  mDigitalMenus.add(menu);
				}
				} finally {
					datas.close();
				}
				ret = true;
			} catch ( Exception e ){
				CLogMgmt.writeError(2, getClass().getSimpleName(), new Exception(e.getMessage()));
			}		 
			return ret;
		}
	
		/**
		 * Depth-first: each child recurses as soon as it is added, while this level's recordset is
		 * still open, so each level of nesting holds one open recordset. FatherCateId links are
		 * followed without a visited check, so they must form a tree. A failure inside a child is
		 * logged in that child's call, and the parent goes on with the remaining siblings.
		 */
		private boolean loadSubsFromDB(SKDBCtrl dbCtrl) {
			boolean ret = false;
			mSubs.clear();
			try {
				String sql = String.format("select * from posMenuCategories where Active <> 0 and IsSubCategory <> 0 and FatherCateId = %d order by SN", mId);
				 SKRecordset datas = dbCtrl.openQuest(sql);
				 try {
				 while (datas.next()){
					 CCategoryData data = new CCategoryData();
					 data.mId = datas.getInt("CateId");
					 data.mName = datas.getString("CateName");
					 data.mNameRId = datas.getInt("NameRId");			 
					 data.mIndex = datas.getInt("SN");
					 data.mInternetIndex  = datas.getInt("InternetSN");
					 data.mDigitalIndex  = datas.getInt("DigitalSN");
					 data.mLocation = datas.getInt("ShowMask");
					 data.mColor = datas.getInt("ButtonColor");
					 data.mParent = this;
					 data.mSub = true;
					 mSubs.add(data);
					 // The return value is ignored, so a subtree that fails to load does not fail
					 // the caller.
					 data.loadSubsFromDB(dbCtrl);
				 }
				 } finally {
					datas.close();
				 }
				 ret = true;
			} catch ( Exception e ){
				CLogMgmt.writeError(2, getClass().getSimpleName(), new Exception(e.getMessage()));
			}
			return ret;
		}
		
		/**
		 * Coordinates are loaded in a second pass, after the whole category tree is built and the
		 * top-level recordset is closed.
		 */
		public static boolean loadFromDB(SKDBCtrl dbCtrl,List<CBaseData> list) {
			boolean ret = false;
			list.clear();
			try {
				// Top-level means active, FatherCateId 0 and not flagged as a subcategory.
				SKRecordset datas = dbCtrl.openQuest("select * from posMenuCategories where Active <> 0 and FatherCateId = 0 and IsSubCategory = 0 order by SN");
				try {
				while (datas.next()){
					CCategoryData data = new CCategoryData();
					data.mId = datas.getInt("CateId");
					data.mName = datas.getString("CateName");
					data.mNameRId = datas.getInt("NameRId");			 
					data.mIndex = datas.getInt("SN");
					data.mInternetIndex  = datas.getInt("InternetSN");
					data.mDigitalIndex  = datas.getInt("DigitalSN");
					data.mLocation = datas.getInt("ShowMask");
					data.mColor = datas.getInt("ButtonColor");
					data.mMask = datas.getInt("Mask");
					data.mParent = null;
					data.mSub = false;
					list.add(data);
					data.loadSubsFromDB(dbCtrl);
				}
				} finally {
					datas.close();
				}
				 
				// The cast holds because this method filled list with CCategoryData only.
				for (CBaseData bdata : list) {
				 CCategoryData data = (CCategoryData)bdata;
				 data.refreshCoords(dbCtrl);
				}
				ret = true;
			} catch ( Exception e ){
				CLogMgmt.writeError(2, "CCategoryData.loadFromDB", new Exception(e.getMessage()));
			}
			return ret;
		}
		
		/**
		 * Takes active categories with ShowMask bit 16, the bit canInternet tests, that are no
		 * row's FatherCateId, in InternetSN then name order. The entries are the same objects as
		 * in appCategories, so their new menus and reloaded coordinates are shared with the main
		 * tree.
		 */
		public static boolean loadFromDB4Internet(SKDBCtrl dbCtrl,List<CBaseData> list) {
			boolean ret = false;
			list.clear();
			try {
				SKRecordset datas = dbCtrl.openQuest("select CateId from posMenuCategories where Active <> 0 and ((ShowMask & 16) > 0) and not CateId in (select FatherCateId from posMenuCategories) order by InternetSN, CateName");
				try {
				while (datas.next()){
					int cateId = datas.getInt("CateId");
					CCategoryData data = MercuryPOSApp.findCategoryById(MercuryPOSApp.appCategories, cateId);
					if (data != null) {
						list.add(data);
						data.loadInternetMenusFromDB(dbCtrl);
					}
				}
				} finally {
					datas.close();
				}
				for (CBaseData bdata : list) {
					CCategoryData data = (CCategoryData)bdata;
					data.refreshCoords(dbCtrl);
				}
				ret = true;
			} catch ( Exception e ){
				CLogMgmt.writeError(2, "CCategoryData.loadFromDB4Internet", new Exception(e.getMessage()));
			}
			return ret;
		}
		
		/**
		 * Filters on Mask bit 8, not on ShowMask; otherwise this works the same way as the
		 * Internet loader, with DigitalSN order.
		 */
		public static boolean loadFromDB4Digital(SKDBCtrl dbCtrl, List<CBaseData> list) {
			boolean ret = false;
			list.clear();
			try {
				SKRecordset datas = dbCtrl.openQuest("select CateId from posMenuCategories where Active <> 0 and ((Mask & 8) > 0) and not CateId in (select FatherCateId from posMenuCategories) order by DigitalSN, CateName");
				try {
				while (datas.next()){
					int cateId = datas.getInt("CateId");
					CCategoryData data = MercuryPOSApp.findCategoryById(MercuryPOSApp.appCategories, cateId);
					if (data != null) {
						list.add(data);
						data.loadDigitalMenusFromDB(dbCtrl);
					}
				}
				} finally {
					datas.close();
				}
				for (CBaseData bdata : list) {
					CCategoryData data = (CCategoryData)bdata;
					data.refreshCoords(dbCtrl);
				}
				ret = true;
			} catch ( Exception e ){
				CLogMgmt.writeError(2, "CCategoryData.loadFromDB4Digital", new Exception(e.getMessage()));
			}
			return ret;
		}
	
		/**
		 * Reloads this node's layouts and then each subcategory's layouts, depth-first; loadCoords
		 * failures are logged there and not passed up.
		 */
		private void refreshCoords(SKDBCtrl dbCtrl) {
			loadCoords(dbCtrl);
			if (mSubs.size() != 0) {
				for (CBaseData bdata : mSubs) {
					CCategoryData cdata = (CCategoryData)bdata;
					cdata.refreshCoords(dbCtrl);
				}
			}
		}
		
		/**
		 * Each of these tests compares the masked bit with its own value; for example, mLocation
		 * 0x13 makes dine-in, bar and Internet true, and takeout and delivery false.
		 */
		public boolean canDinein() {
			return (mLocation & 0x0001) == 1;
		}
	
		public boolean canBar() {
			return (mLocation & 0x0002) == 2;
		}
	
		public boolean canTakeout() {
			return (mLocation & 0x0004) == 4;
		}

		public boolean canDelivery() {
			return (mLocation & 0x0008) == 8;
		}
		
		public boolean canInternet() {
			return (mLocation & 0x0010) == 16;
		}
	
		public int getLocation() {
			return mLocation;
		}
		
		public CCategoryData getParent() {
			return mParent;
		}
		
		public boolean isSub() {
			return mSub;
		}
		
		public int getIndex() {
			return mIndex;
		}
		
		public int getDigitalIndex() {
			return mDigitalIndex;
		}
	
		public int getInternetIndex() {
			return mInternetIndex;
		}

		public int getIcon() {
			return mIcons[mColor];
		}
		
		/**
		 * Returns the live list, so changes made by a caller change this category.
		 */
		public List<CMenuData> getDigitalMenus() {
			return mDigitalMenus;
		}
	
		public List<CMenuData> getInternetMenus() {
			return mInternetMenus;
		}
	
		public List<CBaseData> getSubs() {
			return mSubs;
		}
		
		/**
		 * 判断是否是特殊类型的大类
		 * @return　true - 特殊　false - 正常
		 */
		public boolean isSpecialButton() {
		    return (mMask & 0x0004) > 0;
		}
		
		/**
		 * With the mixed-arrangement setting on, bit 0x10000 is forced; arrangemode 0x100 then
		 * gives mCoords[9], and with the setting off it gives mCoords[2].
		 */
		public int getMaxCol(int arrangemode) {
			CCoordList list;
			if (MercuryPOSApp.appPOSSetting.isArangmentMix()) {
				list = getCoordList(arrangemode | 0x10000);
			} else {
				list = getCoordList(arrangemode);
			}
			return list.MaxCol();
		}
		
		public int getMaxRow(int arrangemode) {
			CCoordList list;
			if (MercuryPOSApp.appPOSSetting.isArangmentMix()) {
				list = getCoordList(arrangemode | 0x10000);
			} else {
				list = getCoordList(arrangemode);
			}
			return list.MaxRow();
		}
		
		/**
		 * Chooses its slot exactly as getMaxCol does, then leaves the row and column lookup to
		 * CCoordList.
		 */
		public CCoordData coord(int arrangemode, int row, int col){
			CCoordList list;
			if (MercuryPOSApp.appPOSSetting.isArangmentMix()) {
				list = getCoordList(arrangemode | 0x10000);
			} else {
				list = getCoordList(arrangemode);			
			}
			return list.coord(row, col);
		}
	}
