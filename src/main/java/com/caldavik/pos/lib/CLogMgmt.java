/*
 * Writes application log entries as rows of a Logs table in the parameter database, and can clear
 * that table or export it to a text file. Every write first checks the global switch and level in
 * MercuryPOSApp, so a message is stored only when logging is on and the configured level is at
 * least the message's level. The level-specific helpers all route into the string overload of
 * writeLog. saveToFile reads the rows back in time order and uses levelText to format each line.
 */
package com.caldavik.pos.lib;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class CLogMgmt {
	public final static int LEVEL_ERROR = 0;
	public final static int LEVEL_WARN = 1;
	public final static int LEVEL_INFO = 2;
	public final static int LEVEL_DEBUG1 = 3;
	public final static int LEVEL_DEBUG2 = 4;
	public final static int LEVEL_DEBUG3 = 5;
	
	public final static int STYLE_NETWORK = 1;
	public final static int STYLE_DATABASE = 2;
	public final static int STYLE_UNKNOWN = 255;

	public static void writeLog(int level, int style, String sour, Exception e) {
		// The source is extended with the method name from the exception's top stack frame. For
		// example, "Order" plus a failing method "save" is logged as "Order.save".
		if (MercuryPOSApp.appLogOn && MercuryPOSApp.appLogLevel >= level) {
			writeLog(level, style, sour + "." + e.getStackTrace()[0].getMethodName(), e.getMessage());
		}
	}

	public static void writeLog(int level, int style, String className, String content) {
		if (MercuryPOSApp.appLogOn)	{
			if (MercuryPOSApp.appLogLevel >= level) {
				// Level and style are formatted into the SQL as integers, while the time, class
				// name and content are bound as parameters.
				String sql = "insert into Logs(LogTime, LogLevel, Style, ClassName, Content) values(?, %d, %d, ?, ?)";
				try {
					MercuryPOSApp.appParamDB.exec(
							String.format(sql, level, style),
							new String[] { 
								MercuryPOSApp.datetimeToStr(new Date()),
								className,
								content
							});
				} catch (Exception e) {
					// Database failures are only printed, so a logging call never throws back to
					// its caller.
					e.printStackTrace();
				}
			}
		}
	}

	public static void writeInfo(int style, String sour, String content) {
		writeLog(LEVEL_INFO, style, sour, content);
	}

	public static void writeWarn(int style, String sour, String content) {
		writeLog(LEVEL_WARN, style, sour, content);
	}

	public static void writeError(int style, String sour, Exception e) {
		writeLog(LEVEL_ERROR, style, sour, e);
	}

	public static void writeError(int style, String sour, String content) {
		writeLog(LEVEL_ERROR, style, sour, content);
	}

	public static void writeDebug1(int style, String sour, String content) {
		writeLog(LEVEL_DEBUG1, style, sour, content);
	}

	public static void writeDebug2(int style, String sour, String content) {
		writeLog(LEVEL_DEBUG2, style, sour, content);
	}

	public static void writeDebug3(int style, String sour, String content) {
		writeLog(LEVEL_DEBUG3, style, sour, content);
	}
	
	public static void clear(Context context) {
		try {
			// Removes every stored log row and reports the outcome to the user in a dialog.
			MercuryPOSApp.appParamDB.exec("delete from logs");
			DialogMessage.showMessage(context, "Clear the log data successful.");
		} catch (Exception e) {
			DialogMessage.showError(context, "Clear the log data fail, " + e.getMessage());
		}
	}
	
	/**
	 * All levels from 3 to 5 share the label "Debug". "Warn " and "Info " are padded to five
	 * characters so the exported columns line up.
	 */
	private static String levelText(int level) {
		String text = null;
		switch (level) {
			case LEVEL_ERROR:
				text = "Error";
				break;
			case LEVEL_WARN:
				text = "Warn ";
				break;
			case LEVEL_INFO:
				text = "Info ";
				break;
			default:
				text = "Debug";
				break;
		}
		return text;
	}
	
	public static boolean saveToFile(Context context) {
		boolean succ = false;
		String errText = "";
		
		String fileDir = MercuryPOSApp.appExtFileDir + "/log";
		String fileName = fileDir + "/MercuryPOS.log";
		try {
			File logDir = new File(fileDir);
			if (!logDir.exists()) {
				logDir.mkdirs();
			}
			
			// Any existing export is deleted first, so each save writes a fresh snapshot rather
			// than appending.
			File logfile = new File(fileName);
		    if (logfile.exists()) {
		    	logfile.delete();
		    }
		    logfile.createNewFile();
		    
		    FileOutputStream outStream = new FileOutputStream(fileName);
		    try {
		        SKRecordset datas = MercuryPOSApp.appParamDB.openQuest(
		        		"select LogTime, LogLevel, ClassName, Content from logs order by LogTime");
		        try {
		        // If the table is empty, first() returns false and the file stays empty, but the
		        // save still counts as successful.
		        if (datas.first()) {
		        	do {
		        		String content = String.format("%s, %s, %s, %s\n", 
		        				datas.getString(0),
		        				levelText(datas.getInt(1)),
		        				datas.getString(2),
		        				datas.getString(3));
		        		byte[] data = content.getBytes();
		        		outStream.write(data, 0, data.length);
		        	} while(datas.next());
		        }
		        } finally {
		        	// The recordset is closed even when a write fails partway through.
		        	datas.close();
		        }
		        succ = true;
		    } catch (Exception ex) {
		    	errText = ex.getMessage();
		    } finally {
		    	// If closing the stream throws an IOException, the outer catch records its message
		    	// as the error text.
		    	outStream.close();
		    }
		} catch (IOException ioEx) {
			errText = ioEx.getMessage();
		}
		
		// The user always sees exactly one dialog, either with the file path or with the error
		// text.
		if (succ) {
			DialogMessage.showMessage(context, String.format("All logs saved to file:\n %s", fileName));
		} else {
			DialogMessage.showError(context, String.format("Save log fail, %s.", errText));
		}
		return succ;
	}
}
