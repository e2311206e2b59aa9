/*
 * Listens for change notices on a multicast group on a background thread and passes a 32-bit value
 * from each notice to the registered listener. start launches one DataReceiver; stop only clears a
 * flag, which the loop sees when a receive returns or times out.
 */
package com.caldavik.pos.lib;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.EventListener;

public class CChangeNotifier {
	
	/**
	 * Milliseconds a receive blocks, which bounds how long stop takes to take effect.
	 */
	private static final int NOTIFY_TIMEOUT = 5000;
	private volatile boolean mStarted;
	private OnNotifyListener mListener;
	/**
	 * The loop also checks that it is still the current receiver, so a thread from an earlier
	 * start exits once a newer one replaces it.
	 */
	private volatile DataReceiver mReceiver;
	
	private static final String NOTIFY_ADDR = "224.1.2.5";
	private static final int    NOTIFY_PORT = 20014;
	
	/**
	 * A call while already started does nothing.
	 */
	public void start(){
		if(mStarted)
			return;
		mStarted = true;
		mReceiver = new DataReceiver();
		mReceiver.start();
	}
	
	/**
	 * Does not interrupt the thread; the socket closes once the loop notices the flag, up to
	 * NOTIFY_TIMEOUT later.
	 */
	public void stop(){
		mStarted = false;
	}
	
	private class DataReceiver extends Thread{	
		
		@Override
		public void run(){
			MulticastSocket s = null;
			byte[] buffer = new byte[128];
			try{
				s = new MulticastSocket(NOTIFY_PORT);
				s.setSoTimeout(NOTIFY_TIMEOUT);
				InetAddress group = InetAddress.getByName(NOTIFY_ADDR);
				s.joinGroup(group);
				
				DatagramPacket packet = new DatagramPacket(buffer, 128);
				while(mStarted && mReceiver == DataReceiver.this){
					try{
						s.receive(packet);
						// Only 20-byte packets count; the value is the big-endian int in bytes 16
						// to 19, and the first 16 bytes are ignored.
						if(packet.getLength() == 20){
							ByteBuffer buff = ByteBuffer.wrap(packet.getData());
							buff.position(16);
							int style = buff.getInt();
							// The listener runs on the receiver thread, not on the caller of
							// start.
							if (mListener != null) {
							    mListener.OnChanged(style);
							}
						}						
					}						
					catch(SocketTimeoutException e){
						;//Timeout, do nothing.
					}
					catch(Exception e){
						CLogMgmt.writeError(1, this.getClass().getSimpleName(), new Exception(e.getMessage()));
						break;
					}
				}
			}
			catch(Exception e){
				CLogMgmt.writeError(1, this.getClass().getSimpleName(), new Exception(e.getMessage()));
			}
			finally{
				if(s != null)
					s.close();
			}
		}
	}
	

	public void setListener(OnNotifyListener listener){
		mListener = listener;
	}
	
	public OnNotifyListener getListener(){
		return mListener;
	}
	
	public interface OnNotifyListener extends EventListener {
	    void OnChanged(int type);
	}
}
