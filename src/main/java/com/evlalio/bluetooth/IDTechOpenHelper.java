/*
 * Drives a card reader over a Bluetooth RFCOMM socket. connect starts a ConnectionThread that
 * opens the socket. On success it hands the socket to a ReceiverThread, which reads replies and
 * owns the output stream that write uses. Each configuration command first stores an operationType
 * and then writes a frame, so a later one-byte ACK or NACK, or other incoming data, is tagged with
 * the last command sent. Results, errors and connection events are posted through mHandler to the
 * OnReceiveListener, while hasStarted blocks a second connect until close or a failed connect
 * clears it.
 */
package com.evlalio.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.evlalio.util.IDTechTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class IDTechOpenHelper implements IDTechReader {
	
	/**
	 * Type of the last command whose reply arrived; 19 is the idle value restored by close and by
	 * a receiver that ends while still current.
	 */
	private int currentType = 19;
	/**
	 * Command code set just before each write and read by the receiver to tag the reply: -1 until
	 * the first command, 0 to 13 for settings, 14 to 18 for review requests and 19 after
	 * setDefaultType.
	 */
	private int operationType = -1;
	/**
	 * Set true by the receiver loop on each pass; the receiver's timer waits for it before sending
	 * onConnected.
	 */
	private boolean isAvailable = false;
	/**
	 * True from the start of a connection until close or a failed connect; while true,
	 * connect(BluetoothDevice) does nothing.
	 */
	private boolean hasStarted = false;
	
	private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	private UUID MYUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private ConnectionThread mConnectionThread = null;
	private ReceiverThread mReceiverThread = null;
	private OnReceiveListener receiveListener;
	/**
	 * Created with no Looper argument, so this object must be constructed on a thread with a
	 * Looper, and every listener callback posted here runs on that thread rather than on the
	 * worker threads.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		};
	};
	
	/**
	 * connect to reader in order to transfer data
	 * @param device BluetoothDevice
	 * */
	public synchronized void connect(BluetoothDevice device){
		// Reason codes passed to connectErrorInfo: 0 no adapter, 1 connect or stream failure, 2
		// null device, 3 bad address.
		if(device == null){
			connectErrorInfo("Can't find the bluetooth device<null>.",2);
			return;
		}
		// When hasStarted is already true the call is ignored without any callback; close must be
		// called before reconnecting.
		if(mBluetoothAdapter == null){
			connectErrorInfo("The bluetooth is unsurpported in your device.",0);
		}else if(!hasStarted){
			startConnectionThread(device);
		}
	}
	
	/**
	 * connect to reader in order to transfer data
	 * @param address
	 * */
	public void connect(String address,int ex){
		if(address == null){
			connectErrorInfo("address is illegal<null>.",3);
			return;
		}
		if(mBluetoothAdapter != null){
			try{
				// getRemoteDevice throws IllegalArgumentException for a malformed address,
				// reported below as reason 3; a well-formed address goes on to the synchronized
				// connect.
				BluetoothDevice bd = mBluetoothAdapter.getRemoteDevice(address);
				connect(bd);
			}catch(IllegalArgumentException e){
				connectErrorInfo("address is illegal<invalid>.",3);
			}
		}else{
			connectErrorInfo("The bluetooth is unsurpported in your device.",0);
		}
	}
	
	/**
	 * start to ConnectionThread
	 * @param bd BluetoothDevice
	 * */
	private void startConnectionThread(BluetoothDevice bd){
		// Any previous receiver and connection are closed before the new thread starts, so only
		// one socket is kept open at a time.
		destroy();
		ConnectionThread ct = new ConnectionThread(bd);
		ct.start();
		mConnectionThread = ct;
		hasStarted = true;
	}
	
	/**
	 * destroy the receiverThread and connectionThread
	 * */
	private void destroy(){
		// Nulling the receiver makes write return false until a new connection succeeds.
		if(mReceiverThread != null){
			mReceiverThread.close();
			mReceiverThread = null;
		}
		if(mConnectionThread != null){
			mConnectionThread.close();
			mConnectionThread = null;
		}
	}
	
	/**
	 * call OnReceiveListener to transfer connection error information
	 * @param msg the error information
	 * @param reasion the reason of connection failure 
	 */
	private void connectErrorInfo(final String msg,final int reasion){
		// The listener is read when the Runnable runs on the Handler's thread, not when the error
		// is posted.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if(receiveListener != null)
					receiveListener.onConnectErrorInfo(msg, reasion);
			}
		});
	}
	
	/**
	 * call OnReceiveListener to receive some data
	 * @param data the data received
	 * @param type the type of data
	 * */
	private void receive(final byte[] data,final int type){
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if(receiveListener != null)
					receiveListener.onReceive(data, type);
			}
		});
	}
	

	/**
	 * Clears hasStarted so connect may be used again; the listener stays bound.
	 */
	public void close(){
		destroy();
		isAvailable = false;
		currentType = 19;
		hasStarted = false;
	}
	
	public int getCurrentType(){
		return currentType;
	}
	
	public BluetoothAdapter getBluetoothAdapter(){
		return mBluetoothAdapter;
	}
	
	/**
	 * judge if device can use IDTechOpenHelper or not
	 * */
	public boolean isAvailable(){
		return isAvailable;
	}
	
	/**
	 * used to bind an OnReceiveListener
	 * @param receiveListener 
	 * */
	public void setOnReceiveListener(OnReceiveListener receiveListener) {
		this.receiveListener = receiveListener;
	}
	
	/**
	 * write data to the outputStream
	 * @param data the data you want to write
	 * */
	public boolean write(byte[] data){
		// Returns false when no receiver thread exists, that is before the socket has connected or
		// after close.
		return mReceiverThread != null ? mReceiverThread.write(data) : false;
	}
	
	private BluetoothSocket getBluetoothSocket(BluetoothDevice bd)throws IOException{
		// API level 10 and up gets an insecure (unauthenticated) RFCOMM socket; older levels fall
		// back to the secure call.
		if(Build.VERSION.SDK_INT >= 10){
			 return  bd.createInsecureRfcommSocketToServiceRecord(MYUUID);
		}
		return bd.createRfcommSocketToServiceRecord(MYUUID);
	}
	
	/**
	 * start a receiver thread
	 * */
	private void managerBluetoothSocket(BluetoothSocket mBluetoothSocket){
		// A null socket is ignored; an existing receiver is closed before the new one replaces it
		// in mReceiverThread.
		if(mBluetoothSocket != null){
			if(mReceiverThread != null)
				mReceiverThread.close();
			ReceiverThread rt = new ReceiverThread(mBluetoothSocket);
			mReceiverThread = rt;
			rt.start();
		}
	}
	
	/**
	 * get the xor value of bytes in byte[]
	 * */
	public byte xor(byte[] data){
		// Returns the XOR of every byte. For two or more bytes the first pass combines data[0] and
		// data[1] and skips index 1 through ++i, then later passes fold in the rest, e.g. {1,2,4}
		// gives 1^2=3, then 3^4=7. A single byte is returned as is, and null or empty input gives
		// 0.
		byte xor = (byte)0;
		if(data != null){
			int size = data.length;
			if(size >= 2 || size <= 0){
				for(int i=0;i<size;i++){
					if(i<=1){
						xor = (byte)(data[i] ^ data[++i]);
					}else{
						xor = (byte)(xor ^ data[i]);
					}
				}
			}else{
				xor = (byte)(xor ^ data[0]);
			}
		}
		return xor;
	}
	
	
	/**
	 * Builds the socket in its constructor and connects it on its own thread, since
	 * BluetoothSocket.connect blocks.
	 */
	private class ConnectionThread extends Thread{
		private BluetoothSocket mBluetoothSocket;
		private BluetoothDevice mBluetoothDevice;
		public ConnectionThread(BluetoothDevice bd){
			BluetoothSocket socket;
			try {
				String phoneModel = Build.MODEL;
				// Whenever Build.MODEL is non-null the socket comes from the hidden
				// createRfcommSocket method, called by reflection on channel 1. Any exception here
				// leaves mBluetoothSocket null, so run then fails and reports reason 1.
				if(phoneModel != null){
					if(phoneModel.toUpperCase().contains("")){
						Method m = bd.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
						socket = (BluetoothSocket)m.invoke(bd, 1);
					}else{
						socket = getBluetoothSocket(bd);
					}
				}else{
					socket = getBluetoothSocket(bd);
				}
				this.mBluetoothSocket = socket;
				this.mBluetoothDevice = bd;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		public void run(){
			try{
				// Discovery is cancelled first because an ongoing scan slows the blocking connect.
				mBluetoothAdapter.cancelDiscovery();
				mBluetoothSocket.connect();
				managerBluetoothSocket(mBluetoothSocket);
			}catch(Exception e){
				// This close is the thread's own and closes only its socket; clearing hasStarted
				// lets connect be called again, and the message carries the device name or <NULL>.
				close();
				hasStarted = false;
				String address = (mBluetoothDevice != null) ? mBluetoothDevice.getName() : "<NULL>";
				connectErrorInfo("Failed to connect "+address+" because of "+e.getMessage(),1);
			}
		}
		public void close(){
			try {
				if(mBluetoothSocket != null)
					mBluetoothSocket.close();
			} catch (Exception e) {
			}
			mBluetoothSocket = null;
		}
	}
	
	/**
	 * Owns the connected socket and its streams: run reads incoming bytes until an exception, and
	 * write sends through the same socket.
	 */
	private class ReceiverThread extends Thread{
		private BluetoothSocket mBluetoothSocket = null;
		private InputStream mInputStream = null;
		private OutputStream mOutputStream = null;
		private Timer mTimer = null;
		
		public ReceiverThread(BluetoothSocket socket){
			try {
				mBluetoothSocket = socket;
				mInputStream = socket.getInputStream();
				mOutputStream = socket.getOutputStream();
				mTimer = new Timer();
				// Polls every 50 ms on a Timer thread until isAvailable is true, then posts
				// onConnected once and cancels itself; run sets that flag when its loop begins.
				mTimer.scheduleAtFixedRate(new TimerTask() {
					
					@Override
					public void run() {
						if(isAvailable){
							connected();
							mTimer.cancel();
						}
					}
				}, 0, 50);
			} catch (Exception e) {
				// Here the error is only reported and mInputStream stays null, so run fails on its
				// first read and ends through its catch block.
				connectErrorInfo("Can't get stream because of "+e.getMessage(),1);
			}
		}
		
		public void run(){
			while (true) {
				isAvailable = true;
				int length = 0;
				// Each read result is handled as one message of up to 1024 bytes; a reply split
				// across reads reaches the listener in pieces.
				byte[] buffer = new byte[1024];
				try {
					// At end of stream read returns -1, so new byte[-1] throws and the loop ends
					// through the catch block, as it does when the socket is closed.
					length = mInputStream.read(buffer);
					byte[] bytes = new byte[length];
					System.arraycopy(buffer, 0, bytes, 0, length);
					// Data that is not a one-byte ACK or NACK is forwarded with type 0, and
					// currentType takes the pending operationType.
					if(!handleReplyMessage(bytes, length)){
						currentType = operationType;
						receive(bytes,0);
					}
				}catch(final Exception e){
					e.printStackTrace();
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if(receiveListener != null)
								receiveListener.onStop("Excxeption occurs,because of "+e.getMessage());
						}
					});
					close();
					// Only the current receiver resets the shared flags, so a receiver replaced by
					// a newer connection does not clear that connection's state.
					if(mReceiverThread == this){
						isAvailable = false;
						currentType = 19;
						hasStarted = false;
					}
					return;
				}
			}
		}
		/**
		 * Closing the socket unblocks a read pending in run, which then exits through its
		 * exception path.
		 */
		public void close(){
			try {
				if(mBluetoothSocket != null)
					mBluetoothSocket.close();
				if(mInputStream != null){
					mInputStream.close();
				}
				if(mOutputStream != null){
					mOutputStream.close();
				}
			} catch (Exception e) {}
			mBluetoothSocket = null;
			mInputStream = null;
			mOutputStream = null;
		}
		
		/**
		 * Returns true only after write and flush both succeed; it returns false when the stream
		 * is gone or an IOException occurs.
		 */
		public boolean write(byte[] data){
			try {
				if(mOutputStream != null){
					mOutputStream.write(data);
					mOutputStream.flush();
					return true;
				}
			} catch (Exception e) {}
			return false;
		}
		
		/**
		 * Only a one-byte message can be a reply. 0x06 is consumed as an ACK and forwarded with
		 * type 6, updating currentType, only when operationType is 0 to 13. 0x15 is forwarded as a
		 * NACK with type 21 and leaves currentType alone.
		 */
		private boolean handleReplyMessage(byte[] data,int length){
			boolean isReply = false;
			if(length==1){
				if(data[0]== 0x06){
					switch (operationType) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
					case 8:
					case 9:
					case 10:
					case 11:
					case 12:
					case 13:
						currentType = operationType;
						receive(data,6);//ACK
						break;
					default:
						break;
					}
					isReply = true;
				}
				if(data[0]== 0x15){
					//NACK
					isReply = true;
					receive(data,21);
				}
			}
			return isReply;
		}		
	}
	
	/**
	 * Called from the receiver's Timer thread, so posting moves onConnected onto the Handler's
	 * thread.
	 */
	private void connected(){
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if(receiveListener != null)
					receiveListener.onConnected();
			}
		});
	}
	
	@Override
	public void postamble(String postamble) {
		try {
			// Text is cut to 15 characters and framed with an empty header, so the frame starts
			// with the length byte; exceptions from framing are swallowed and no callback is made.
			String prefix = postamble;
			if(postamble!= null && postamble.length() > 15)
				prefix = postamble.substring(0, 15);
			operationType = 13;
			write(getBytes(prefix, new byte[]{}));
		} catch (Exception e) {
		}
	}
	
	/**
	 * joins the header bytes and the wrapped string, followed by ETX and a check byte
	 * @param str the string you want to write
	 * @param header the bytes before the string
	 * @return byte[]
	 * */
	private byte[] getBytes(String str,byte[] header){
		// Frame layout is header, length byte, index byte, string bytes, 3, check byte. The check
		// equals the XOR of every byte before it, since xor(start)^xor(data)^3 covers that whole
		// run, and an empty header contributes 0.
		byte[] start =header;
		// A null string, e.g. to clear a prefix, is sent as an empty one.
		byte[] data = getBytes(str != null ? str : "");
		int startLen = start.length;
		int dataLen = data.length;
		byte[] temp = new byte[startLen + dataLen+2];
		temp[temp.length-2] = 3;
		System.arraycopy(start, 0, temp, 0, startLen);
		System.arraycopy(data, 0, temp, startLen, dataLen);
		temp[temp.length-1] = (byte)(xor(start) ^ xor(data)^3);
		return temp;
	}
	
	/**
	 * get the string wrapped with prefix bytes
	 * */
	private byte[] getBytes(String str){
		byte[] temp = null;
		if(str!= null){
			// getBytes uses the platform default charset, so the byte count can exceed the
			// character count for non-ASCII text.
			byte[] _temp = str.getBytes();
			// The decimal count is re-read as hexadecimal: a 12-character string gives "12",
			// parsed as 0x12 = 18, and its 12 bytes give "13" = 19 for the length byte; a count
			// reading above 7F makes parseByte throw NumberFormatException.
			byte index = Byte.parseByte(str.length()+"",16);
			byte length = Byte.parseByte((_temp.length+1)+"",16);
			temp = new byte[_temp.length+2];
			temp[0] = length;
			temp[1] = index;
			System.arraycopy(_temp,0, temp, 2, _temp.length);
		}
		return temp;
	}

	@Override
	public void preamble(String preamble) {
		try {
			String prefix = preamble;
			if(preamble != null && preamble.length() > 15)
				prefix = preamble.substring(0, 15);
			operationType = 12;
			write(getBytes(prefix, new byte[]{}));
		} catch (Exception e) {
		}
	}

	@Override
	public void review() {
		// Each review request only sets operationType (14 to 18) and writes an empty array. Any
		// data that arrives next is forwarded with type 0 and this code becomes currentType, while
		// an ACK is consumed without a callback.
		operationType = 14;
		write(new byte[]{});
	}

	@Override
	public void reviewFirmwareVersion() {
		operationType = 15;
		write(new byte[]{});
	}

	@Override
	public void reviewKSN() {
		operationType = 16;
		write(new byte[]{});
	}

	@Override
	public void reviewSecurityLevel() {
		operationType = 17;
		write(new byte[]{});
	}

	@Override
	public void reviewSerialNumber() {
		operationType = 18;
		write(new byte[]{});
	}

	@Override
	public void setDecodingMethod(int method) {
		// Seven-byte frame with the setting at index 4 and 3 at index 5. xor runs while index 6 is
		// still 0, so the check byte is the XOR of the first six bytes. Values outside 48 to 52
		// are dropped without writing and without changing operationType.
		byte[] temp = new byte[7];
		temp[0]= 2;
		temp[1]= 83;
		temp[2]= 29;
		temp[3]=1;
		temp[5]=3;
		switch (method) {
		case 48:
		case 49:
		case 50:
		case 51:
		case 52:
			temp[4] = (byte)method;
			temp[6] = xor(temp);
			operationType = 6;
			write(temp);
			break;
		default:break;
		}
	}

	@Override
	public void setDefault() {
		operationType = 11;
		write(new byte[]{});
	}

	@Override
	public void setEncryption(int encryption) {
		// Same seven-byte frame as setDecodingMethod; only 48 to 50 are sent.
		byte[] temp = new byte[7];
		temp[0]= 2;
		temp[1]= 83;
		temp[2]= 'L';
		temp[3]=1;
		temp[5]=3;
		switch (encryption) {
		case 48:
		case 49:
		case 50:
			temp[4] = (byte)encryption;
			temp[6] = xor(temp);
			operationType = 10;
			write(temp);
			break;
		default:break;
		}	
	}

	@Override
	public void setKeyManagementType(int type) {
		// Only 48 and 49 are sent, and the frame is also printed in hex to standard output before
		// writing.
		byte[] temp = new byte[7];
		temp[0]= 2;
		temp[1]= 83;
		temp[2]= 'X';
		temp[3]=1;
		temp[5]=3;
		switch (type) {
		case 48:
		case 49:
			temp[4] = (byte)type;
			temp[6] = xor(temp);
			operationType = 8;
			System.out.println(IDTechTools.byteToHexString(temp));
			write(temp);
			break;
		default:break;
		}
	}

	@Override
	public void setMagneticTrack(int magneticTrack) {
		// Accepts 48 to 57, each sent in the same seven-byte frame with operationType 2.
		byte[] temp = new byte[7];
		temp[0]= 2;
		temp[1]= 83;
		temp[2]= 0x13;
		temp[3]=1;
		temp[5]=3;
		switch (magneticTrack) {
		case 48:
		case 49:
		case 50:
		case 51:
		case 52:
		case 53:
		case 54:
		case 55:
		case 56:
		case 57:
			temp[4] = (byte)magneticTrack;
			temp[6] = xor(temp);
			operationType = 2;
			write(temp);
			break;
		default: break;
		}
		
	}

	@Override
	public void setMagneticTrackSeparator(char separator) {
		int temp = separator;
		// Limited to 0 to 127 so the char fits a signed byte unchanged; other chars are ignored.
		if((temp  >= 0 && temp <= 127)){
			byte[] bytes = new byte[7];
			bytes[0] = 2;
			bytes[1] = 83;
			bytes[2] = 0x17;
			bytes[3] = 1;
			bytes[4] = (byte)separator;
			bytes[5] = 3;
			operationType = 3;
			bytes[6] = xor(bytes);
			System.out.println(IDTechTools.byteToHexString(bytes));
			write(bytes);
		}
	}

	@Override
	public void setMSRReading(int byteNumber) {
		byte[] temp = new byte[7];
		temp[0]= 2;
		temp[1]= 83;
		temp[2]= 0x1A;
		temp[3]=1;
		temp[5]=3;
		// Only 48 and 49 set operationType (4 and 5); any other value is still sent, tagged with
		// whatever operationType was pending.
		switch (byteNumber) {
		case 48:
			operationType = 4;
			break;
		case 49:
			operationType = 5;
			break;
		default:
			break;
		}
		temp[4] = (byte)byteNumber;
		temp[6] = xor(temp);
		write(temp);
	}

	@Override
	public void setSentinelOnTrack2(int sentinel) {
		byte[] temp = new byte[7];
		temp[0]= 2;
		temp[1]= 83;
		temp[2]= 0x19;
		temp[3]=1;
		temp[5]=3;
		switch (sentinel) {
		case 48:
		case 49:
		case 50:
		case 51:
			temp[4] = (byte)sentinel;
			temp[6] = xor(temp);
			operationType = 9;
			write(temp);
			break;
		default:break;
		}
	}

	@Override
	public void terminator(int terminator) {
		byte[] temp = new byte[7];
		temp[0]= 2;
		temp[1]= 83;
		temp[2]= 0X21;
		temp[3]=1;
		// No range check: the int is cut to its low 8 bits, so 300 is sent as 44.
		temp[4] = (byte)terminator;
		temp[5]=3;
		operationType = 7;
		temp[6] = xor(temp);
		System.out.println(IDTechTools.byteToHexString(temp));
		write(temp);
	}

	@Override
	public void trackPrefix(int track, String prefix) {
		// The prefix is cut to 6 characters and framed after a three-byte header whose last byte
		// is the track value, and only 52 to 54 are sent. Unlike preamble, exceptions from framing
		// are not caught here.
		String trackPrefix = prefix;
		if(prefix != null && prefix.length() > 6)
			trackPrefix = prefix.substring(0, 6);
		switch (track) {
		case 52:
		case 53:
		case 54:
			byte[] temp = new byte[3];
			temp[0] = 2;
			temp[1] = 83;
			temp[2] = (byte)track;
			operationType = 1;
			write(getBytes(trackPrefix,temp));
			break;
		default :break;
		}
	}

	@Override
	public void trackSuffix(int track, String suffix) {
		// Mirrors trackPrefix for track values 55 to 57, with operationType 0.
		String trackSuffix = suffix;
		if(suffix != null && suffix.length() > 6)
			trackSuffix = suffix.substring(0, 6);
		switch (track) {
		case 55:
		case 56:
		case 57:
			byte[] temp = new byte[3];
			temp[0] = 2;
			temp[1] = 83;
			temp[2] = (byte)track;
			operationType = 0;
			write(getBytes(trackSuffix,temp));
			break;
		default :break;
		}	
	}
	
	@Override
	public void setDefault(byte[] data) {
		// This and the following Review variants send a caller-built frame unchanged, setting only
		// the operationType that tags its reply.
		operationType = 11;
		write(data);
	}

	@Override
	public void setDecodingMethodReview(byte[] data) {
		operationType = 6;
		write(data);
	}

	@Override
	public void setEncryptionReview(byte[] data) {
		operationType = 10;
		write(data);
	}

	@Override
	public void setKeyManagementTypeReview(byte[] data) {
		operationType = 8;
		write(data);
	}

	@Override
	public void setMagneticTrackReview(byte[] data) {
		operationType = 2;
		write(data);
	}

	@Override
	public void setMagneticTrackSeparatorReview(byte[] data) {
		operationType = 3;
		write(data);
	}

	@Override
	public void setTerminatorReview(byte[] data) {
		operationType = 7;
		write(data);
	}

	@Override
	public void setTrackPrefixReview(byte[] data) {
		operationType = 1;
		write(data);
	}

	@Override
	public void setTrackSuffixReview(byte[] data) {
		operationType = 0;
		write(data);
	}

	/**
	 * Sets operationType to 19 without writing, so incoming data that follows is tagged with the
	 * idle type.
	 */
	public void setDefaultType() {
		operationType = 19;
	}

}
