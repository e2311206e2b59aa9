/*
 * Decides whether this station may run by checking three stored license records in turn: the POS
 * system record, the tablet module record, and then the station's own record, which is keyed by a
 * code derived from the Wi‑Fi MAC. Each record sits in the posLicense table as 3DES‑encrypted,
 * Base64‑encoded bytes with an MD5 checksum over the ciphertext, and is decrypted only when that
 * checksum matches. When the POS system record's offline period is over, the station key is
 * rechecked with the license web service and the answer is saved back. Registration follows the
 * same chain but always goes online, and errorText turns the int result codes into user messages.
 */
package com.caldavik.pos.lib;

import android.content.Context;

import java.util.Calendar;
import java.util.Date;

import org.kobjects.base64.Base64;

public class CLicenseMgmt {
	//KeyStatus
	public final static int KEY_STATUS_IDLE = 0;						//default new
	public final static int KEY_STATUS_ISSUED = 1;						//issued
	public final static int KEY_STATUS_REGISTERED = 2;					//registered
	public final static int KEY_STATUS_CANCELED = 3;					//canceled
	
	//KeyStyle
	public final static int KEY_STYLE_FUNCTION_POSSYSTEM = 1;
	public final static int KEY_STYLE_FUNCTION_MOBILE = 2;
	public final static int KEY_STYLE_FUNCTION_TABLET = 3;
	public final static int KEY_STYLE_FUNCTION_WINTABLET = 4;
	public final static int KEY_STYLE_FUNCTION_POOLTABLE = 5;

	/**
	 * Station styles come from MercuryPOSApp.appClientStyle, which is used as the Style of this
	 * station's own posLicense row and is sent to the web service; the digital menu style also
	 * changes the client code.
	 */
	public final static int KEY_STYLE_STATION_PC = 0x101;
	public final static int KEY_STYLE_STATION_TABLET = 0x102;
	public final static int KEY_STYLE_STATION_WINTABLET = 0x103;
	public final static int KEY_STYLE_STATION_DIGIMENU = 0x104;

	//LicenseType
	public final static int LICENSE_GEMERAL = 0;						//正式
	public final static int LICENSE_TEST = 1;							//試用
	
	//Operator
	public final static int OP_KEY_CREATE = 0x0301;
	public final static int OP_KEY_ISSUE = 0x0302;
	public final static int OP_KEY_REGISTER = 0x0303;
	public final static int OP_KEY_DISABLE = 0x0304;
	public final static int OP_KEY_ENABLE = 0x0305;
	public final static int OP_KEY_LIST = 0x0306;
	public final static int OP_KEY_LOG = 0x0307;
	
	//字段長度
	public final static int SIZE_MAX_NAME = 128;
	public final static int SIZE_MAX_PHONE = 64;
	public final static int SIZE_USERID_SIZE = 64;
	public final static int SIZE_UNIQUECODE = 32;
	public final static int SIZE_MACADDR = 12;
	/**
	 * Product keys must be exactly this many characters: registerLicense rejects any other length,
	 * and the byte records reserve this many bytes plus one for the key.
	 */
	public final static int SIZE_PRODUCT_KEY = 20;

	//數據庫內啟用Style
	public final static int STATUS_DISABLED = 0;
	public final static int STATUS_ENABLED = 1;
	public final static int STATUS_DELETED = 2;

	/**
	 * Error codes are grouped by their high bits: 0x01xx for key, 0x02xx for end user, 0x03xx for
	 * station, 0x04xx for function and 0x10xx for user, while the 0x00E… and 0x00F… codes are set
	 * by this class itself.
	 */
	public final static int ERROR_NONE = 0x00000000;				//SUCC
	//Private extend
	public final static int ERROR_SYSTEM_NOTEXITS = 0x00E00000;		//沒找到POS System資料，沒啟用
	public final static int ERROR_ANDROID_NOTEXITS = 0x00E00001;	//沒找到Android Module資料，沒啟用
	public final static int ERROR_INVALID_PARAMS = 0x00f00000;		//錯誤的參數：不應該放到License裡
	public final static int ERROR_NETWORK_FAIL = 0x00f00001;		//網絡錯誤：不應該放到License裡

	public final static int ERROR_UNKNOWN = 0x00FFFFFF;				//未知錯誤

	//Function domain
	public final static int ERROR_FUNCTION_NOTEXIST = 0x0400;	//Function Not Exist
	public final static int ERROR_FUNCTION_STYLE = 0x0401;		//Function Style Wrong
	public final static int ERROR_FUNCTION_DISABLED = 0x0402;	//Function Disabled

	//User domain
	public final static int ERROR_USER_NOTEXIST = 0x1000;		//User Not Exist
	public final static int ERROR_USER_PASSWORD = 0x1001;		//User Password Wrong
	public final static int ERROR_USER_RIGHT = 0x1002;			//User Right Wrong
	public final static int ERROR_USER_DUPLICATE = 0x1003;		//User Duplicate

	//Station domain
	public final static int ERROR_STATION_NOTEXIST = 0x0300;	//沒找到所在Station資料，重新安裝或致電請求支援。
	public final static int ERROR_STATION_STYLE = 0x0301;		//所在Station類型與Key類型不吻合，請致電請求支援。
	public final static int ERROR_STATION_DISABLED = 0x0302;	//所在Station已停用，請致電請求支援。
	public final static int ERROR_STATION_KEY = 0x0303;		//所在Station註冊Key與系統記錄不吻合，請致電請求支援。
	public final static int ERROR_STATION_USERID = 0x0304;		//所在Station註冊商戶與系統記錄不吻合，請致電請求支援。

	//EndUser Domain
	public final static int ERROR_ENDUSER_NOTEXIST = 0x0200;	//EndUser Not Exist
	public final static int ERROR_ENDUSER_DUPLICATE = 0x0201;	//EndUser Duplicate
	public final static int ERROR_ENDUSER_DISABLED = 0x0202;	//商戶已停用，請致電請求支援。
	public final static int ERROR_ENDUSER_NOTMATCH = 0x0203;	//商戶所有資料與系統記錄不吻合，系統已停用，請致電請求支援。

	//Key Domain
	public final static int ERROR_KEY_NOTEXIST = 0x0100;		//Key Not Exist
	public final static int ERROR_KEY_STYLE = 0x0101;			//Key與當前系統類型不吻合，請致電請求支援。
	public final static int ERROR_KEY_DISABLED = 0x0102;		//當前Key已被停用，請致電請求支援。
	public final static int ERROR_KEY_NOTISSUE = 0x0103;		//當前Key沒有發行，請致電請求支援。
	public final static int ERROR_KEY_NOTMATCH = 0x0105;		//當前Key與系統記錄不吻合，請致電請求支援。
	public final static int ERROR_KEY_REGISTERED = 0x0106;		//當前Key已被註冊使用，請致電請求支援或使用未啟用Key。
	public final static int ERROR_KEY_ISSUED = 0x0107;			//當前Key已被發行，請致電請求支援或使用未啟用Key。
	public final static int ERROR_KEY_CANCELED = 0x0104;		//Key canceled
	
	/**
	 * When true, checksum checks are skipped and the station key is always rechecked online.
	 */
	private final static boolean IS_TESTING = false;
	
	/**
	 * Maps a code to a message and appends the code as eight hex digits, so ERROR_KEY_DISABLED
	 * (0x0102) ends in "(0x00000102)". The four key lookup failures share one message, and any
	 * unlisted code gets the default text.
	 */
	public static String errorText(int ErrorCode){
		String errstr="";
		switch (ErrorCode){
			case ERROR_SYSTEM_NOTEXITS:
				errstr="Your POS System is not active.\nPlease contact Acme Systems Ltd.";
				break;
				
			case ERROR_ANDROID_NOTEXITS:
				errstr="Your android module is not active.\nPlease contact Acme Systems Ltd.";
				break;
				
			case ERROR_STATION_NOTEXIST:
				errstr="Not found current satiation information. Please contact Acme Systems Ltd.";
				break;
	
			case ERROR_UNKNOWN:	
				errstr="Unknown error. Please try later, or contact Acme Systems Ltd.";
				break;
	
			case ERROR_STATION_STYLE:
				errstr="Station type is not matching with product key type. Please check the product key.";
				break;

			case ERROR_KEY_DISABLED:
				errstr="Your product key has been blocked. Please contact Acme Systems Ltd.";
				break;

			case ERROR_KEY_CANCELED:
				errstr="Your produce key has been cancelled. Please contact Acme Systems Ltd.";
				break;

			case ERROR_KEY_REGISTERED:
				errstr="Your product key has been used. Please assign another new product key, or contact Acme Systems Ltd.";
				break;

			case ERROR_KEY_ISSUED:
				errstr="Your product key has already been assigned to other system.";
				break;

			case ERROR_INVALID_PARAMS:	
				errstr="The data is not correct. Please check if your product key is correct. Check the type of registry and the type of product key if they are compatible. ";
				break;	
				
			case ERROR_FUNCTION_NOTEXIST:
				errstr="Unable to find current module registry information. Please contact Acme Systems Ltd.";
				break;

				
			case ERROR_ENDUSER_DUPLICATE:
				errstr="There exists a same name restaurant. Please check your restaurant name and address, or contact Acme Systems Ltd.";
				break;

			case ERROR_ENDUSER_NOTEXIST:
				errstr="Operation enduser is not existed. Please check registry data of POS system in the BackOffice, or contact Acme Systems Ltd.";
				break;

			case ERROR_ENDUSER_DISABLED:
				errstr="This restaurant has been cancelled use permission. Please contact Acme Systems Ltd.";
				break;

			case ERROR_STATION_DISABLED:
				errstr="Current station has been cancelled use permission. Please contact Acme Systems Ltd.";
				break;
				
			case ERROR_FUNCTION_DISABLED:
	 			errstr="Current module has been cancelled use permission. Please contact Acme Systems Ltd.";
	 			break;
          
	 		case ERROR_STATION_KEY:
	 			errstr="Current product key on the this station is not matching with system record. Please contact Acme Systems Ltd.";
	 			break;
          
	 		case ERROR_STATION_USERID:
	 			errstr="Current restaurant on the station is matching with system record. Please contact Acme Systems Ltd.";
	 			break;
          
	 		case ERROR_FUNCTION_STYLE:
	 			errstr="Current using product key of this module is not matching with system record. Please contact Acme Systems Ltd.";
	 			break;
	        
            case ERROR_KEY_NOTMATCH: case ERROR_KEY_STYLE: case ERROR_KEY_NOTISSUE: case ERROR_KEY_NOTEXIST:
				errstr="Operation failed. Please check if your product key is correct.";
				break;
               
            case ERROR_NETWORK_FAIL:
      			errstr="Unable to connect to internet. Please check your internet. If there is no problem found of your internet, please contact Acme Systems Ltd.";
      			break;
				
      		case ERROR_ENDUSER_NOTMATCH:
	 			errstr="Restaurant current information is not matching with the registry information. System is being blocked. Please contact Acme Systems Ltd.";
	 			break;						
				
      		default:
      			errstr="Unknown error, or contact Acme Systems Ltd.";
      			break;	
			}
		
			return (String.format("%s (0x%08x)", errstr, ErrorCode));		
	}
	
	//計算ClientCode
	private static String getClientCode(){
		// The client code is the MAC without colons, plus a marker for the digital menu style,
		// plus a fixed suffix, hashed with MD5 and written as hex. It selects this station's
		// posLicense row and is also the 3DES key for that row, so a new MAC no longer finds the
		// old row. With no MAC, the hash covers the suffixes alone.
		String s=MercuryPOSApp.appWifiMAC == null ? "" : MercuryPOSApp.appWifiMAC.replaceAll(":", "");
		if(MercuryPOSApp.appClientStyle == CLicenseMgmt.KEY_STYLE_STATION_DIGIMENU)
			s+="digitalmenu";
		s+="posvendor";
		
		String code1=SKCrypt.toHexString(SKCrypt.md5(s.getBytes()),"");
		
		return code1;
	}
	
	//計算CheckSum
	private static String getCheckSum(byte[] Bytes, String Code){
		// The checksum is MD5 over the data bytes followed by the code and a fixed suffix; the
		// copy length is chk.length(), which equals the byte count only for single‑byte text such
		// as the hex client code.
		String chk = Code + "CHECKSUM_SALT_PLACEHOLDER";

        byte md5[];
        byte[] datas = new byte[Bytes.length + chk.length()];
        System.arraycopy(Bytes, 0, datas, 0, Bytes.length);
        System.arraycopy(chk.getBytes(), 0, datas, Bytes.length, chk.length());
        
        md5 = SKCrypt.md5(datas);
       
        return SKCrypt.toHexString(md5, "");
	}	
	
	//檢驗數據是否正確
	private static boolean checkDataValid(byte[] Bytes, String Code, String Value){
    	// The comparison ignores case, so either hex case passes. A null Value throws, and the
    	// callers catch that.
    	String value2;
    	    	
    	value2 = getCheckSum(Bytes, Code);
    	
    	return (value2.toUpperCase().equals(Value.toUpperCase()));
	}	
	
    /**
     * Reads the POS system row (style 1), using that row's own Code column as the 3DES key. Result
     * stays ERROR_SYSTEM_NOTEXITS unless a row exists, its checksum matches and setBytes loads the
     * fields. Only the first matching row is read, and any exception is logged and leaves the
     * default.
     */
    private static CLicensePOSSystem getPOSSystemFromDB(){
    	CLicensePOSSystem License=new CLicensePOSSystem();
		License.Result = CLicenseMgmt.ERROR_SYSTEM_NOTEXITS;
		
		String sql;
		String Code;
		String Value, Data;
		byte[] Bytes, Bytes2;
		SKRecordset datas;

		try {
			sql=String.format("select * from posLicense where Style = %d", KEY_STYLE_FUNCTION_POSSYSTEM);
			datas = MercuryPOSApp.appDataDB.openQuest(sql);
			if (datas.next()){
				Value = datas.getString("Value");
				Data = datas.getString("Data");
				Code = datas.getString("Code");

				Bytes = Base64.decode(Data);

				// The checksum covers the still‑encrypted bytes, so it is checked before
				// decrypting; this matches saveLicenseToDB, which sums the ciphertext.
				if(IS_TESTING || checkDataValid(Bytes, Code, Value)){
					Bytes2 = SKCrypt.decode_3DES_CBC(Code.getBytes(), "fe807dea".getBytes(), Bytes);

					License.setBytes(Bytes2);	
				}
			}
			datas.close();	
		} catch (Exception e) {
			CLogMgmt.writeError(2, "CLicenseMgmt.getPOSSystemFromDB", new Exception(e.getMessage()));		
		}	

		return License;
    }
	
    /**
     * Follows the same steps as getPOSSystemFromDB for the tablet module row (style 3), defaulting
     * to ERROR_ANDROID_NOTEXITS.
     */
    private static CLicenseModule getTabletModuleFromDB(){
    	CLicenseModule License=new CLicenseModule();
		License.Result = CLicenseMgmt.ERROR_ANDROID_NOTEXITS;
		
		String sql;
		String Code;
		String Value, Data;
		byte[] Bytes, Bytes2;
		SKRecordset datas;

		try {
			sql=String.format("select * from posLicense where Style = %d", KEY_STYLE_FUNCTION_TABLET);
			datas = MercuryPOSApp.appDataDB.openQuest(sql);
			if (datas.next()){
				Value = datas.getString("Value");
				Data = datas.getString("Data");
				Code = datas.getString("Code");

				Bytes = Base64.decode(Data);

				if(IS_TESTING || checkDataValid(Bytes, Code, Value)){
					Bytes2 = SKCrypt.decode_3DES_CBC(Code.getBytes(), "fe807dea".getBytes(), Bytes);

					License.setBytes(Bytes2);	
				}
			}
			datas.close();	
		} catch (Exception e) {
			CLogMgmt.writeError(2, "CLicenseMgmt.getTabletModuleFromDB", new Exception(e.getMessage()));		
		}
		
		return License;
    }
    
    /**
     * Updates this station's row, found by its Id, or inserts a new row with Style and Code set,
     * storing the Base64 ciphertext in Data and its checksum in Value. Returns false after logging
     * if any step throws; the callers here ignore the return value.
     */
    private static boolean saveLicenseToDB(CLicenseStation License){
		int n=0;
		
		String Code;
		String Data, Value;
		byte[] Bytes, Bytes2;
		SKRecordset datas;

		Code = getClientCode();
		
		String sql=String.format("select * from posLicense where Style = %d and Code = '%s'", MercuryPOSApp.appClientStyle, Code);
		boolean blnEdit;
		try {
			datas = MercuryPOSApp.appDataDB.openEditable(sql);
			// The found/not‑found answer is kept because the last step must choose between
			// updateRow and insertRow.
			blnEdit = datas.next();
			if(blnEdit){
				n=datas.getInt("Id");
			}
			else{
				datas.moveToInsertRow();
				datas.updateInt("Style", MercuryPOSApp.appClientStyle);
				datas.updateString("Code", Code);
			}

			Bytes = License.getBytes();
			// The data is encrypted first and the ciphertext is then checksummed, the order that
			// checkLicenseFromDB undoes.
			Bytes2 = SKCrypt.encode_3DES_CBC(Code.getBytes(), "fe807dea".getBytes(), Bytes);

			Data = Base64.encode(Bytes2);
			Value = getCheckSum(Bytes2, Code);
			
			datas.updateString("Value", Value);
			datas.updateString("Data", Data);
			
			if(blnEdit)
				datas.updateRow("posLicense", String.format("Id = %d", n));
			else
				datas.insertRow("posLicense");
			datas.close();

			return true;
		} catch (Exception e) {
			CLogMgmt.writeError(2, "CLicenseMgmt.saveLicenseToDB", new Exception(e.getMessage()));
			return false;
		}
    }
	
    /**
     * Loads this station's own row. Result is ERROR_NONE only when a row matches both the style
     * and the client code and its checksum passes; no row gives ERROR_STATION_NOTEXIST, and a
     * checksum mismatch or an exception leaves ERROR_UNKNOWN.
     */
    private static CLicenseStation checkLicenseFromDB(){
    	CLicenseStation License=new CLicenseStation();
		License.Result = CLicenseMgmt.ERROR_UNKNOWN;
		
		String sql;
		String Code;
		String Value, Data;
		byte[] Bytes, Bytes2;
		SKRecordset datas;

		try {
			sql=String.format("select * from posLicense where Style = %d and Code = '%s'", MercuryPOSApp.appClientStyle, getClientCode());
			datas = MercuryPOSApp.appDataDB.openQuest(sql);
			if (datas.next()){
				Value = datas.getString("Value");
				Data = datas.getString("Data");
				Code = datas.getString("Code");

				Bytes = Base64.decode(Data);
				
				if(IS_TESTING || checkDataValid(Bytes, Code, Value)){
					Bytes2 = SKCrypt.decode_3DES_CBC(Code.getBytes(), "fe807dea".getBytes(), Bytes);

					License.setBytes(Bytes2);	
					// This is set after setBytes, so any Result that setBytes may have loaded is
					// replaced by success.
					License.Result = CLicenseMgmt.ERROR_NONE;
				}
			}
			else
				License.Result = CLicenseMgmt.ERROR_STATION_NOTEXIST;
			datas.close();	
		} catch (Exception e) {
			CLogMgmt.writeError(2, "CLicenseMgmt.checkLicenseFromDB", new Exception(e.getMessage()));		
		}

		return License;
    }
    
    /**
     * Asks the web service whether ProductKey is still valid here. A key that is not 20 characters
     * long returns ERROR_INVALID_PARAMS with no call. Otherwise the result carries a fresh
     * LastTime, the client code, the MAC and the key, plus the server's result, expiry and type.
     * Any exception, including the one a null service result causes, becomes ERROR_NETWORK_FAIL.
     */
    private static CLicenseStation checkLicenseFromInternet(CLicensePOSSystem POSLicense, String ProductKey){
    	String UniqueCode2;
    	CLicenseSoapResult soapData;
    	CLicenseStation License=new CLicenseStation();
    	
		License.Result = CLicenseMgmt.ERROR_INVALID_PARAMS;
		
		if(ProductKey.length()==20){
			UniqueCode2=getClientCode();
	    	
			License.LastTime = new Date();
	    	
			License.UniqueCode=UniqueCode2;
			License.MACAddr=MercuryPOSApp.appWifiMAC == null ? "" : MercuryPOSApp.appWifiMAC.replaceAll(":", "");
			License.Key=ProductKey;
    		    	
	    	try {
				soapData = CLicenseSoap.CheckStation(POSLicense.UserId, UniqueCode2, License.MACAddr, MercuryPOSApp.appClientStyle, ProductKey);
                License.Result=soapData.Result;
                License.ExpDate=soapData.ExpDate;
                License.LicenseType=soapData.Style;
	    	} catch (Exception e) {
	    		License.Result = CLicenseMgmt.ERROR_NETWORK_FAIL;
			}
		}
    	
		return License;
    }
        
    /**
     * Runs the whole chain without showing anything. A failing POS system or tablet result is
     * returned first, though ERROR_NETWORK_FAIL carried in them is let through. Otherwise the
     * station row is used and may be rechecked online.
     */
    public static CLicenseStation checkLicense(){
    	CLicenseStation License;
    	CLicensePOSSystem SysL;
    	CLicenseModule TabletL;
    	Date LastTime;
    
		License=new CLicenseStation();
		License.Result = CLicenseMgmt.ERROR_STATION_NOTEXIST;
		
		//檢查上層PosSystem是否有效
		SysL=getPOSSystemFromDB();
		if(SysL.Result != CLicenseMgmt.ERROR_NONE && SysL.Result != CLicenseMgmt.ERROR_NETWORK_FAIL)
		  License.Result = SysL.Result;
		else{		
          //檢查上層tabletModule是否有效
		  TabletL=getTabletModuleFromDB();
		  if(TabletL.Result != CLicenseMgmt.ERROR_NONE && TabletL.Result != CLicenseMgmt.ERROR_NETWORK_FAIL)
			 License.Result = TabletL.Result;
		  else{
		     //檢查DB License是否有效
			 License=checkLicenseFromDB();
			
			 // For example, a POS record whose LastTime is 10 days ago with 7 offline days has an
			 // OnlineDate 3 days past, so mustOnline is true and the station key is rechecked.
			 if((IS_TESTING || SysL.mustOnline()) && License.Key.length()==20)
				 //應聯網檢查
			 {
				LastTime=License.LastTime;
					
				License = checkLicenseFromInternet(SysL, License.Key);
			    // Any server answer is saved, whether success or error. On network failure nothing
			    // is saved and the old LastTime is put back, so the grace period counts from the
			    // last good check.
			    if(License.Result != CLicenseMgmt.ERROR_NETWORK_FAIL)
			    {
			    	saveLicenseToDB(License);
			    }
			    else
			    	License.LastTime=LastTime;
			 }
		  }
		}

		return License;
    }
    
	//檢查結果
	public static boolean checkLicense(Context context){
		// Shows a dialog for any failure. A network failure is tolerated for 3 days after
		// LastTime: if the last good check was 2 days ago, the limit lies 1 day ahead, so the
		// station runs and the dialog shows that limit; at 4 days ago the error text is shown and
		// false is returned.
		CLicenseStation License;
		
		boolean bResult=false;
		boolean bInGrace=false;

		String strErr;

		License=checkLicense();
		if(License.Result==CLicenseMgmt.ERROR_NETWORK_FAIL)
		{
			Calendar cal = Calendar.getInstance(); 
			cal.setTime(License.LastTime); 
			cal.add(Calendar.DATE, 3); 
			bInGrace=cal.getTime().after(new Date());
			if(bInGrace)
			{
				strErr=String.format("Online check license fail, please check your network.\nYou can use this station Until %s", cal.getTime().toLocaleString());
				
				DialogMessage.showMessage(context, strErr);
			}
			else
				DialogMessage.showMessage(context, errorText(License.Result));
		}
		else if(License.Result != CLicenseMgmt.ERROR_NONE)
		{
			DialogMessage.showMessage(context, errorText(License.Result));
		}
		
		// True on success, or on a network failure that is still inside the grace period.
		bResult=((License.Result==CLicenseMgmt.ERROR_NONE) || (License.Result==CLicenseMgmt.ERROR_NETWORK_FAIL && bInGrace));
		
		return bResult;
	}

	/**
	 * Registers ProductKey for this station. Unlike checkLicense, any POS system or tablet result
	 * other than success, network failure included, stops here and is returned. A key of the wrong
	 * length gives ERROR_KEY_NOTEXIST before anything is read. The row is saved only on
	 * ERROR_NONE, and an exception or a null service result gives ERROR_NETWORK_FAIL.
	 */
	public static int registerLicense(String ProductKey){
		
		CLicensePOSSystem SysL;
		CLicenseModule TabletL;
		CLicenseStation StationL;
		CLicenseSoapResult soapData;
		String UniqueCode;
		
    	if(ProductKey.length()!=SIZE_PRODUCT_KEY)
    		return ERROR_KEY_NOTEXIST;
    	else{
    		//檢查上層PosSystem是否有效
    		SysL=getPOSSystemFromDB();
    		if(SysL.Result != CLicenseMgmt.ERROR_NONE)
    			return SysL.Result;
    		else{
    			//檢查上層tabletModule是否有效
    			TabletL=getTabletModuleFromDB();
    			if(TabletL.Result != CLicenseMgmt.ERROR_NONE)
    				return TabletL.Result;
    			else{
    				StationL = new CLicenseStation();
             
    				StationL.Result = ERROR_INVALID_PARAMS;

    				UniqueCode=getClientCode();

    				StationL.LastTime = new Date();

    				StationL.UniqueCode=UniqueCode;
    				StationL.MACAddr=MercuryPOSApp.appWifiMAC == null ? "" : MercuryPOSApp.appWifiMAC.replaceAll(":", "");
    				StationL.Key=ProductKey;
    				try {
    					soapData = CLicenseSoap.RegisterStation(SysL.UserId, UniqueCode, StationL.MACAddr, MercuryPOSApp.appClientStyle, ProductKey);

    					StationL.Result=soapData.Result;
    					StationL.ExpDate=soapData.ExpDate;
    					StationL.LicenseType=soapData.Style;
                 
    					if(StationL.Result == ERROR_NONE)
    						saveLicenseToDB(StationL);
    				} catch (Exception e) {
    				 	StationL.Result = ERROR_NETWORK_FAIL;
    				}
    				return(StationL.Result);
    			}
    		}
    	}
    }
	
			
	/**
	 * Wraps registerLicense(String) and shows errorText for any result other than success.
	 */
	public static boolean registerLicense(Context context, String ProductKey){
		boolean Succ=false;
		int Result;
			
		Result=registerLicense(ProductKey);
		Succ=Result == ERROR_NONE;
		if(!Succ)
			DialogMessage.showMessage(context, errorText(Result));
		
		return Succ;
	}
}
