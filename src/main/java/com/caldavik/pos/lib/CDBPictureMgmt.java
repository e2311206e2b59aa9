/*
 * Copies picture blobs from posPicture into files under MercuryPOSApp.appPictureDir and records
 * each file path in mPictures, which the getPicture lookups read. The bulk loaders clear that
 * cache and write a whole set at once, and loadFromDB picks one of them from app settings. The
 * idle pair instead writes menu pictures one at a time and can be halted between pictures;
 * loadOneFromDB skips any id already cached.
 */
package com.caldavik.pos.lib;

import android.util.SparseArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class CDBPictureMgmt {

	/**
	 * Set by loadMenuPicFromDB_IdleStop and read by the idle loop after each picture; it is
	 * volatile so that a stop from another thread is seen.
	 */
	private static volatile boolean idleStop = false;
	/**
	 * True once the idle loop has walked every menu picture, after which idle starts return at
	 * once unless they are forced.
	 */
	private static boolean idleFinished = false;
	/**
	 * Maps picture id to the path of its written file.
	 */
	private static SparseArray<String> mPictures = new SparseArray<String>();
	
	/**
	 * Replaces fileName with the stream's bytes, copied one at a time until read returns -1; a
	 * failure deletes the partial file, and the stream stays open for the caller.
	 */
	public static void saveOutputStream(String fileName, InputStream inStream) {
		File fl = new File(fileName);
		if (fl.exists()) {
			fl.delete();
		}
		OutputStream out = null;
		try {
			out = new FileOutputStream(fileName);
			while (true) {
				int value = inStream.read();
				if (value <= -1) {
					break;
				}
				out.write(value);
			}
		} catch (Exception e) {
			CLogMgmt.writeError(2, "CDBPictureMgmt", new Exception(e.getMessage()));
			fl.delete();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					CLogMgmt.writeError(2, "CDBPictureMgmt", new Exception(e.getMessage()));
				}
			}
		}
	}

	public static boolean loadSysPicFromDB(SKDBCtrl db) {
		boolean ret = false;

		// The cache is rebuilt from scratch, so paths from an earlier load are dropped even if
		// their files remain.
		mPictures.clear();

		File fl = new File(MercuryPOSApp.appPictureDir);
		if (!fl.exists()) {
			fl.mkdirs();
		}
		
		try {
			// Selects type 100 pictures used as a table's SharpId and type 4 pictures of table
			// groups whose GroupId is below 999997.
			SKRecordset datas = db.openQuest("select PictureId, ImageType, Picture from posPicture where ([Type] = 100 and PictureId in (select SharpId from posTable))   or    ([Type] = 4 and PictureId in (select PictureId from posTableGroup where GroupId < 999997)) ");
			while (datas.next()) {
				int pictureId = datas.getInt("PictureId");
				int imageType = datas.getInt("ImageType");
				// Example: PictureId 57 with ImageType 2 becomes appPictureDir + "57.002".
				String pictureFileName = MercuryPOSApp.appPictureDir + String.format("%d.%03d", pictureId, imageType);
				
				mPictures.put(pictureId, pictureFileName);
				
				InputStream inStream = datas.getBinaryStream("Picture");
				saveOutputStream(pictureFileName, inStream);
				inStream.close();
			}
			datas.close();
			datas = null;
			ret = true;
		} catch (Exception e) {
			CLogMgmt.writeError(2, "CDBPictureMgmt", new Exception(e.getMessage()));
		}
		return ret;
	}

	public static boolean loadMenuPicFromDB(SKDBCtrl db) {
		boolean ret = false;

		mPictures.clear();

		File fl = new File(MercuryPOSApp.appPictureDir);
		if (!fl.exists()) {
			fl.mkdirs();
		}
		
		try {
			SKRecordset datas = db.openQuest("select PictureId, ImageType, Picture from posPicture where [Type] = 1");
			while (datas.next()) {
				int pictureId = datas.getInt("PictureId");
				int imageType = datas.getInt("ImageType");
				String pictureFileName = MercuryPOSApp.appPictureDir + String.format("%d.%03d", pictureId, imageType);
				
				mPictures.put(pictureId, pictureFileName);
				
				InputStream inStream = datas.getBinaryStream("Picture");
				saveOutputStream(pictureFileName, inStream);
				inStream.close();
			}
			datas.close();
			datas = null;
			ret = true;
		} catch (Exception e) {
			CLogMgmt.writeError(2, "CDBPictureMgmt", new Exception(e.getMessage()));
		}
		return ret;
	}

	/**
	 * Walks menu picture ids in ascending order and writes those not yet cached, until all are
	 * done or a stop is requested.
	 */
	public static void loadMenuPicFromDB_IdleStart(SKDBCtrl db, boolean forceLoad) {
		if (idleFinished && !forceLoad)
			return;
		
		// Because idleStop is reset here, a stop requested before this call has no effect.
		idleStop = false;
		idleFinished = false;

		File fl = new File(MercuryPOSApp.appPictureDir);
		if (!fl.exists()) {
			fl.mkdirs();
		}
		
		try {
			SKRecordset datas = db.openQuest("select PictureId from posPicture where [Type] = 1 order by PictureId");
			// The stop flag is checked only after each picture, so each call processes at least
			// one row.
			do {
				if (datas.next()) {
					int pictureId = datas.getInt("PictureId");
					loadOneFromDB(db, pictureId);
				} else {
					// every menu picture has been loaded
					idleFinished = true;
					break;
				}
			} while (!idleStop);
			datas.close();
			datas = null;
		} catch (Exception e) {
			CLogMgmt.writeError(2, "CDBPictureMgmt.loadMenuPicFromDB_IdleStart", new Exception(e.getMessage()));
		}
	}
	
	public static void loadMenuPicFromDB_IdleStop() {
		idleStop = true;
	}
	
	/**
	 * Returns true without loading when appLoadPictureOnStart is 0; otherwise it loads menu
	 * pictures when IS_DIGITAL_MENU is set and system pictures when it is not.
	 */
	public static boolean loadFromDB(SKDBCtrl db) {
		boolean ret = false;

		if (MercuryPOSApp.appLoadPictureOnStart == 0)
			ret = true;
		else if (MercuryPOSApp.IS_DIGITAL_MENU)
			ret = loadMenuPicFromDB(db);
		else
			ret = loadSysPicFromDB(db);

		return ret;
	}

	/**
	 * Returns true when the id is already cached or its query completes, even with no matching
	 * row; it returns false only when the query throws.
	 */
	private static boolean loadOneFromDB(SKDBCtrl db, int pictureId) {
		boolean ret = true;
		
		String sPicture = mPictures.get(pictureId);
		if (sPicture == null) {
			ret = false;
			
			File fl = new File(MercuryPOSApp.appPictureDir);
			if (!fl.exists()) {
				fl.mkdirs();
			}
			
			try {
				SKRecordset datas = db.openQuest(String.format("select PictureId, ImageType, Picture from posPicture where PictureId = %d", pictureId));
				while (datas.next()) {
					int imageType = datas.getInt("ImageType");
					String pictureFileName = MercuryPOSApp.appPictureDir + String.format("%d.%03d", pictureId, imageType);
					
					mPictures.put(pictureId, pictureFileName);
					
					InputStream inStream = datas.getBinaryStream("Picture");
					saveOutputStream(pictureFileName, inStream);
					inStream.close();
				}
				datas.close();
				datas = null;
				ret = true;
			} catch (Exception e) {
				CLogMgmt.writeError(2, "CDBPictureMgmt", new Exception(e.getMessage()));
			}
		}
		
		return ret;
	}
	
	/**
	 * Reads only the cache and returns "" for ids not loaded yet.
	 */
	public static String getPicture(int pictureId) {
		String ret = mPictures.get(pictureId);
		if (ret == null)
			ret = "";
		return ret;
	}

	/**
	 * Loads a missing id on demand; an id with no row still returns "" and is queried again on the
	 * next call.
	 */
	public static String getPicture(SKDBCtrl db, int pictureId) {
		String ret = mPictures.get(pictureId);
		if (ret == null) {
			loadOneFromDB(db, pictureId);
			ret = mPictures.get(pictureId);
		}
		if (ret == null)
			ret = "";
		return ret;
	}
	
	/**
	 * Reads the blob directly without the cache, returning null when no row matches or on error,
	 * and the last row's blob if several match.
	 */
	public static byte[] getPictureBlob(SKDBCtrl db, int pictureId) {
		byte[] ret = null;
		try {
			SKRecordset datas = db.openQuest(String.format("select PictureId, ImageType, Picture from posPicture where PictureId = %d", pictureId));
			while (datas.next()) {
				ret = datas.getBlob("Picture");
			}
			datas.close();
			datas = null;
		} catch (Exception e) {
			CLogMgmt.writeError(2, "CDBPictureMgmt", new Exception(e.getMessage()));
		}
		
		return ret;
	}
}
