/*
 * Adapts a uniMag magnetic-stripe reader to the CMDBase device interface. start builds the reader
 * and points it at a config XML copied from a raw resource into app storage; connect and readMSR
 * return false until it has run. Reader callbacks only post Messages to mHandler, and mStatus
 * decides how each one is handled. connect blocks by running the thread's message loop until the
 * handler throws CUniMagException, while swipe results reach the OnSwipedListener through
 * doOnSwip.
 */
package com.caldavik.pos.lib;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.uniMagReader;
import IDTech.MSR.uniMag.uniMagReaderMsg;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

public class CMDUniMag extends CMDBase implements uniMagReaderMsg {
	// various STATUS definition.
	final static private int STATUS_NONE = 0;
	final static private int STATUS_CONNECTING = 1;
	final static private int STATUS_SWIPING = 2;
	
	// information message definition.
	final static private int MSG_ERROR = 0x00010000;
	/**
	 * The message codes start at 0x00010000, so MSG_CONNECTED, MSG_DISCONNECTED and MSG_SWIPECARD
	 * are that value plus 1, 2 and 3.
	 */
	final static private int MSG_CONNECTED = MSG_ERROR + 1;
	final static private int MSG_DISCONNECTED = MSG_ERROR + 2;
	final static private int MSG_SWIPECARD = MSG_ERROR + 3;	
	
	// status of uniMagReader
	private int mStatus = STATUS_NONE;
	
	// uniMag configuration xml file.
	final private static String XML_FILE = "umcfg_5_0_1.xml";
	final private static int XML_ID = R.raw.umcfg_5_0_1;
	
	// reader and data.
	private uniMagReader mReader = null;
	
	public CMDUniMag(Context context) {
		super(context);
	}

	@Override
	public void start(int type) {
		if ( mReader == null ){
			mReader = new uniMagReader(this, mContext);
			mReader.setVerboseLoggingEnable(false);
			mReader.registerListen();
	
			// set xml file name and path
			String filename = getFileName();
			// If the copy fails or the copied file cannot be found, the reader is given a null
			// path.
			if (!copyConfigFile()  || !fileExist(filename)) {
				filename = null;
			}
			mReader.setXMLFileNameWithPath(filename);
			mReader.loadingConfigurationXMLFile(false);
			mStatus = STATUS_NONE;
		}
	}

	@Override
	public void stop() {
		if (mReader != null ){
			// mReader is nulled last, so later calls see no reader and start can build a fresh
			// one.
			mReader.stopSwipeCard();
			mReader.unregisterListen();
			mReader.release();
			mReader = null;
		}
	}

	@Override
	public void search() {
		//do nothing
	}
	
	@Override
	public List<BluetoothDevice> getBTDevices() {
		//no bluetooth devices exist
		return null;
	}
	
	@Override
	public boolean getUserGrant(int type, String strMessage) {
		return true;
	}

	private boolean fileExist(String filename) {
		if (filename == null) return false;
		
		File file = new File(filename);
		return file.exists();
	}
	
	//copy configuration file to internal storage 
	private boolean copyConfigFile() {
		boolean succ = false;
		String filename = XML_FILE;
		
		try {
	    	InputStream is = mContext.getResources().openRawResource(XML_ID);

	        // The buffer is sized from available() and filled by one read call, then written over
	        // any earlier copy, so each start replaces the file.
	        int length = is.available();
	        byte[] buffer = new byte[length];
	        is.read(buffer);
	
	        //close the stream
	        is.close();

	        //delete the specified file (won't throw an exception if it doesn't exist)
	        mContext.deleteFile(filename);

	        // Mode 0 is MODE_PRIVATE, which writes into getFilesDir, the same directory
	        // getFileName points at.
	        FileOutputStream fout = mContext.openFileOutput(filename, 0);
	        fout.write(buffer);
	        fout.close();
	        succ = true;
	        
		} catch(Exception ex) {
			// On any failure the error is shown and succ stays false, so start passes a null path.
			DialogMessage.showError(mContext,ex.getMessage());
		}

		return succ;
	}
	
	private String getFileName() {
		String fileName = null;
		
		try {
			File fileDir = mContext.getFilesDir();
			// Rebuilds the files directory path from its parent and name and appends XML_FILE;
			// after an exception null is returned, and fileExist rejects it.
			fileName = fileDir.getParent() + File.separator + fileDir.getName() + File.separator + XML_FILE;
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return fileName;
	}
	
	/**
	 * Thrown by mHandler to unwind Looper.loop in connect; MessageId holds the code that ended the
	 * wait.
	 */
	public class CUniMagException extends RuntimeException {
		private static final long serialVersionUID = -5508302047325360659L;
		public int MessageId;
		
		public CUniMagException(int messageId) {
			MessageId = messageId;
		}
	}
	
	@Override
	public boolean connect(String address, boolean showProgress) {
		boolean succ = false;
		if (mReader == null) 
			return false;

		ProgressDialog dialog = null;
		if (showProgress) {
			dialog = ProgressDialog.show(mContext, null, "Connecting, please waiting...", true, false);
		}
        // The handler throws only while mStatus is STATUS_CONNECTING, so this must be set before
        // the loop starts.
        mStatus = STATUS_CONNECTING;
		try {
			// Runs this thread's message queue so mHandler can process reader callbacks; connect
			// leaves the loop when the handler throws.
			Looper.loop();
		} catch (CUniMagException ex) {
			// Only MSG_CONNECTED gives true; a disconnect, an error or any other exception gives
			// false, and finally closes the dialog and resets mStatus.
			succ = (ex.MessageId == MSG_CONNECTED);
		} catch (Exception ex) {
			DialogMessage.showError(mContext, ex.getMessage());		
		} finally{
			if (dialog != null) 
				dialog.dismiss();
			mStatus = STATUS_NONE;
		}
		return succ;
	}

	@Override
	public boolean connect(int ID, boolean showProgress) {
		// The ID is ignored, and connect(String) does not read the address either.
		return connect("", showProgress);
	}
	
	@Override
	public boolean readMSR(OnSwipedListener callback) {
		if (mReader == null) 
			return false;
		
		mOnSwiped = callback;
		boolean succ = mReader.startSwipeCard();
		if (succ) 
			mStatus = STATUS_SWIPING;
		
		return succ;
	}

	@Override
	public void cancelMSR() {
		if ((mReader != null) && (mReader.isSwipeCardRunning())) {
			// The cancel is reported before stopSwipeCard because doOnSwip reports only while a
			// swipe is still running.
			doOnSwip(true, "");
			mReader.stopSwipeCard();
		}
	}

	public String getInfoManufacture() {
		return (mReader == null) ? "" : mReader.getInfoManufacture();
	}
	
	public String getInfoModel() {
		return (mReader == null) ? "" : mReader.getInfoModel();
	}
	
	public String getSDKVersionInfo() {
		return (mReader == null) ? "" : mReader.getSDKVersionInfo();
	}
	
    /**
     * Built without a Looper argument, so it runs on the looper of the thread that creates this
     * object.
     */
    Handler mHandler = new Handler() 
    { 
        public void handleMessage(Message msg) {
        	boolean canceled = true;
        	String trackData = "";
			switch (msg.what) {
			case MSG_CONNECTED:
				if (mStatus == STATUS_CONNECTING) 
					throw new CUniMagException(msg.what);
				break;
			// A disconnect fails a pending connect or reports a running swipe as canceled with
			// empty data.
			case MSG_DISCONNECTED:
				if (mStatus == STATUS_CONNECTING) 
					throw new CUniMagException(msg.what);
				else
				if (mStatus == STATUS_SWIPING) 
					doOnSwip(true, "");
				break;
			case MSG_SWIPECARD:
				// arg1 of 0 means canceled; onReceiveMsgCardData always sets 1.
				canceled = (msg.arg1 == 0);
				trackData = (String)msg.obj;
				doOnSwip(canceled, trackData);
				break;
			// Timeout, SD card and failure messages all land here: the text is shown, then a
			// pending connect fails or a running swipe is canceled.
			case MSG_ERROR:
        		DialogMessage.showError(mContext, (String)msg.obj);
				if (mStatus == STATUS_CONNECTING) 
					throw new CUniMagException(msg.what);
				else
				if (mStatus == STATUS_SWIPING) 
					doOnSwip(true, "");
				break;
			}
        }
    };
	
    private void doOnSwip(boolean canceled, String trackData) {
		// Delivers at most one result per swipe, since mStatus drops to STATUS_NONE after the
		// first, even when there is no listener.
		if ((mStatus == STATUS_SWIPING) && (mReader != null) && (mReader.isSwipeCardRunning())) {
			if (mOnSwiped != null)
				mOnSwiped.OnSwiped(canceled, trackData);
			mStatus = STATUS_NONE;
		}		
    }
	
	@Override
	public void onReceiveMsgAutoConfigCompleted(StructConfigParameters arg0) {
		//do nothing
	}

	@Override
	public void onReceiveMsgAutoConfigProgress(int arg0, double arg1, String arg2) {
		//do nothing
	}

	@Override
	public void onReceiveMsgAutoConfigProgress(int arg0) {
		//do nothing
	}

	@Override
	public void onReceiveMsgCardData(byte flagOfCardData, byte[] cardData) {
		String trackData = new String(cardData);

		Message mm = mHandler.obtainMessage();
        mm.what = MSG_SWIPECARD; 
        mm.arg1 = 1;
        mm.obj = trackData;
        mHandler.sendMessage(mm);
	}

	@Override
	public void onReceiveMsgCommandResult(int arg0, byte[] arg1) {
		//do nothing
	}

	@Override
	public void onReceiveMsgConnected() {
		Message mm = mHandler.obtainMessage();
		mm.what = MSG_CONNECTED;
		mHandler.sendMessage(mm);
	}

	@Override
	public void onReceiveMsgDisconnected() {
		Message mm = mHandler.obtainMessage();
        mm.what = MSG_DISCONNECTED;
        mHandler.sendMessage(mm);
	}

	@Override
	public void onReceiveMsgFailureInfo(int index, String strMessage) {
		Message mm = mHandler.obtainMessage();
        mm.what = MSG_ERROR;
        mm.arg1 = index;
        mm.obj = strMessage;
        mHandler.sendMessage(mm);
	}

	@Override
	public void onReceiveMsgProcessingCardData() {
		//do nothing
	}

	@Override
	public void onReceiveMsgSDCardDFailed(String strSDCardFailed) {
		Message mm = mHandler.obtainMessage();
        mm.what = MSG_ERROR;
        mm.obj = strSDCardFailed;
        mHandler.sendMessage(mm);
	}

	@Override
	public void onReceiveMsgTimeout(String strTimeoutMsg) {
		Message mm = mHandler.obtainMessage();
        mm.what = MSG_ERROR;
        mm.obj = strTimeoutMsg;
        mHandler.sendMessage(mm);
	}

	@Override
	public void onReceiveMsgToCalibrateReader() {
		//do nothing
	}

	@Override
	public void onReceiveMsgToConnect() {
		//do nothing
	}

	@Override
	public void onReceiveMsgToSwipeCard() {
		//do nothing
	}
}
