/*
 * Sends credit-card and gift-card requests to a payment server and reports each outcome to a
 * listener on the thread that owns the handler. transaction() stores the context, command, request
 * and listener in fields, then ccTransaction() or gcTransaction() checks the busy flag and
 * provider id, may ask for a card swipe, and calls doTransaction(). The demo path writes a local
 * log row and posts a built-up reply. The network path packs and encrypts the request behind an
 * 8-byte header and starts a TCP or UDP worker thread, which resends it, switching to the query
 * command while the server reports pending or working, until a final status, timeout or error.
 * Every result is posted as MESSAGE_FINISHED to MessageHandler, whose finished() closes the
 * progress dialog, calls the listener and clears mBusy. start() must have set mStarted first, or
 * the worker loop never runs and no result is posted.
 */
package com.caldavik.pos.lib;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.EventListener;

public class CCTransfer
{
	/**
	 * The 'what' code of the one message type the handler acts on; workers and the demo path post
	 * it with arg1 as the error code, arg2 as the request command and obj as the reply.
	 */
	private final static int MESSAGE_FINISHED = 0x10000;
	
	/**
	 * Each operation takes three consecutive codes: request, acknowledgement = request + 1, and
	 * query = request + 2. The workers depend on this arithmetic, e.g. SALE_REQ 7 expects replies
	 * with command 8 and polls with 9.
	 */
	public static final byte CMD_AUTH_REQ     =   1;
	public static final byte CMD_AUTH_ACK     =   2;
	public static final byte CMD_AUTH_QUERY   =   3;

	public static final byte CMD_CAPTURE_REQ  =   4;
	public static final byte CMD_CAPTURE_ACK  =   5;
	public static final byte CMD_CAPTURE_QUERY=   6;

	public static final byte CMD_SALE_REQ     =   7;
	public static final byte CMD_SALE_ACK     =   8;
	public static final byte CMD_SALE_QUERY   =   9;

	public static final byte CMD_ADJUST_REQ   =  10;
	public static final byte CMD_ADJUST_ACK   =  11;
	public static final byte CMD_ADJUST_QUERY =  12;
	
	public static final byte CMD_RETURN_REQ   =  13;
	public static final byte CMD_RETURN_ACK   =  14;
	public static final byte CMD_RETURN_QUERY =  15;

	public static final byte CMD_VOICEAUTH_REQ=  16;
	public static final byte CMD_VOICEAUTH_ACK=  17;
	public static final byte CMD_VOICEAUTH_QUERY=18;

	public static final byte CMD_VOID_REQ     =  19;
	public static final byte CMD_VOID_ACK     =  20;
	public static final byte CMD_VOID_QUERY   =  21;
	
	public static final byte CMD_AUTH_OFFLINE_REQ     =  22;
	public static final byte CMD_AUTH_OFFLINE_ACK     =  23;
	public static final byte CMD_AUTH_OFFLINE_QUERY   =  24;

	public static final byte CMD_GIF_BALANCE_REQ  =  65;
	public static final byte CMD_GIF_BALANCE_ACK  =  66;
	public static final byte CMD_GIF_BALANCE_QUERY=  67;

	public static final byte CMD_GIF_SALE_REQ     =  68;
	public static final byte CMD_GIF_SALE_ACK     =  69;
	public static final byte CMD_GIF_SALE_QUERY   =  70;

	public static final byte CMD_GIF_RETURN_REQ   =  71;
	public static final byte CMD_GIF_RETURN_ACK   =  72;
	public static final byte CMD_GIF_RETURN_QUERY =  73;

	public static final byte CMD_GIF_ISSUE_REQ    =  74;
	public static final byte CMD_GIF_ISSUE_ACK    =  75;
	public static final byte CMD_GIF_ISSUE_QUERY  =  76;

	public static final byte CMD_GIF_RELOAD_REQ   =  77;
	public static final byte CMD_GIF_RELOAD_ACK   =  78;
	public static final byte CMD_GIF_RELOAD_QUERY =  79;

	public static final byte CMD_GIF_VOID_REQ     =  80;
	public static final byte CMD_GIF_VOID_ACK     =  81;
	public static final byte CMD_GIF_VOID_QUERY   =  82;

	public static final byte CMD_GIF_RECOVER_REQ  =  83;
	public static final byte CMD_GIF_RECOVER_ACK  =  84;
	public static final byte CMD_GIF_RECOVER_QUERY=  85;
	
	/**
	 * Values of the Status byte in a decoded reply: pending and working keep the worker polling,
	 * not-exists ends with PAYMENT_ERROR_LOSTED, and finished ends with the reply handed to the
	 * listener.
	 */
	private static final byte PAYMENT_STATUS_NOTEXISTS = 0;
	private static final byte PAYMENT_STATUS_PENDING   = 1;
	private static final byte PAYMENT_STATUS_WORKING   = 2;
	private static final byte PAYMENT_STATUS_FINISHED  = 3;
	
	/**
	 * Codes passed as retValue to the listener. PAYMENT_ERROR_NONE only means the exchange
	 * completed; the reply's own RetVal can still be non-zero for a decline, which checkCCResult()
	 * reports.
	 */
	public static final int    PAYMENT_ERROR_NONE      =       0;
	public static final int    PAYMENT_ERROR_CANCEL    = 0xFFFF00;
	public static final int    PAYMENT_ERROR_NOTINIT   = 0xFFFF01;
	public static final int    PAYMENT_ERROR_BUSY      = 0xFFFF02;	
	public static final int    PAYMENT_ERROR_TIMEOUT   = 0xFFFF03;
	public static final int    PAYMENT_ERROR_STATUS    = 0xFFFF04;
	public static final int    PAYMENT_ERROR_LOSTED    = 0xFFFF05;
	public static final int    PAYMENT_ERROR_INVALID   = 0xFFFF07;
	public static final int    PAYMENT_ERROR_PROVIDER  = 0xFFFF06;
	public static final int    PAYMENT_ERROR_TCP       = 0xFFFFEE;
	public static final int    PAYMENT_ERROR_UNKNOWN   = 0xFFFFEF;
	
	/**
	 * The UDP worker gives up after 3 receive timeouts of 3000 ms in a row. The TCP worker polls
	 * once a second and gives up after 3 * 3000 / 1000 = 9 polls that find no more than a header's
	 * worth of bytes.
	 */
	private static final int   CC_RETRY_COUNT = 3;
	private static final int   CC_TIMEOUT  = 3000;
	private static final int   CREDITCARD_PORT = 4300;
	
	/**
	 * Header is 1 DataId + 1 Command + 4 TimeStamp + 2 Size = 8 bytes. The request body is 4 ints,
	 * 1 byte and 4 ints (33 bytes) plus string slots 21+21+5+33+9+9+256+256+64 = 674, giving 707.
	 */
	private static final int   CC_HEAD_SIZE  = 8;
	private static final int   CC_REQ_SIZE   = 707;
	
	/**
	 * Set once a transaction is dispatched and cleared in finished(); while it is set, a new
	 * request is answered with PAYMENT_ERROR_BUSY.
	 */
	private boolean            mBusy     = false;
	/**
	 * Volatile because worker threads read it in their loop condition while start() and stop()
	 * write it from another thread.
	 */
	private volatile boolean   mStarted  = false;
	
	private Context            mContext;
	private OnCCFinishedListener mListener;
	private CCRequestData      mRequestData;
	private byte               mRequestStyle;
	
	/**
	 * Created with the no-argument Handler constructor, so it binds to the Looper of the thread
	 * that constructs this object, and all listener callbacks run there.
	 */
	private MessageHandler     mHandler  = new MessageHandler();
	/**
	 * Pre-incremented for each network request; as a byte it wraps from 127 to -128, which then
	 * formats through "%08d" as "-0000128".
	 */
	private byte               mDataId   = 0;
	
	/**
	 * Selects DataTransferTCP when true and DataTransferUDP when false.
	 */
	private boolean            TCP_CONNECTOR = true;		// If do TCP connector
	
	/**
	 * Reply payload as decoded from the decrypted body of an acknowledgement, or filled in
	 * directly on the demo path.
	 */
	public class    CCAckData
	{
	    public byte   Status;
	    public int  RetVal;
	    public int  DBLogId;
	    public String BatchNo;
		public String RefNo;
		public String AuthCode;
		public String AcqRefData;
		public String CardType;
		public String CardId;
		public String ExpDate;
		public int  AuthAmt;
		public int  Balance;
		public byte   EntryMode;
		public byte   NoCardPresent;
		public String Unknown;
		public String RetMsg;
		
	    public CCAckData()
		{
	    	this.Status     = 0;
	    	this.RetVal     = 0;
	    	this.DBLogId    = 0;
	    	this.BatchNo    = "";
	    	this.RefNo    	= "";
	    	this.AuthCode   = "";
	    	this.AcqRefData = "";
	    	this.CardType   = "";
	    	this.CardId   	= "";
	    	this.ExpDate   	= "";
	    	this.AuthAmt    = 0;
	    	this.Balance    = 0;
	    	this.EntryMode  = 0;
	    	this.NoCardPresent = 0;
	    	this.Unknown    = "";
	    	this.RetMsg    	= "";
		}
		
		/**
		 * Reads big-endian fields in order: 1 + 4 + 4 bytes, then fixed string slots of 17, 33,
		 * 33, 65, 21, 21 and 5 bytes, two ints, two bytes and a 127-byte slot, 341 bytes in all.
		 * Each string is trimmed, which strips trailing spaces and NUL padding.
		 */
		private void get(ByteBuffer source, int offset)
		{
			byte[]     str    = new byte[1024];

			((Buffer) source).position(offset);
			this.Status     = source.get();
			this.RetVal     = source.getInt();
			this.DBLogId    = source.getInt();
			
			source.get(str, 0, 17); this.BatchNo    = new String(str, 0, 17).trim();
			source.get(str, 0, 33); this.RefNo    	= new String(str, 0, 33).trim();
			source.get(str, 0, 33); this.AuthCode   = new String(str, 0, 33).trim();
			source.get(str, 0, 65); this.AcqRefData = new String(str, 0, 65).trim();           
			source.get(str, 0, 21); this.CardType   = new String(str, 0, 21).trim();
			source.get(str, 0, 21); this.CardId   	= new String(str, 0, 21).trim();
			source.get(str, 0,  5); this.ExpDate   	= new String(str, 0, 5).trim();        
			
			this.AuthAmt    = source.getInt();
			this.Balance    = source.getInt();
            
			this.EntryMode     = source.get();
			this.NoCardPresent = source.get();
			
			source.get(str, 0, 127); this.Unknown    = new String(str, 0, 127).trim();
			// Whatever follows the 341 fixed bytes becomes RetMsg; for example a 400-byte
			// decrypted buffer leaves 59 bytes. The 1024-byte scratch array bounds how much each
			// read can hold.
			int remain = source.remaining();
			if (remain > 0)
			{
			  source.get(str, 0, remain); this.RetMsg    = new String(str, 0, remain).trim();
			}
		}
	}
    
    /**
     * Request fields sent to the server. Amounts are whole cents, as the demo path divides them by
     * 100 when logging.
     */
    public class    CCRequestData
    {
      public int  RefDBId;
      public int  OrderId;
      public int  PayId;
      public int  OperId;
      public byte   AllowPartial;
      public int  Amount;
      public int  Tip;
      public int  Tax;
      public int  MerchantFee;
      public String CardType;
      public String CardId;
      public String ExpDate;
      public String AuthCode;
      public String CVNum;
      public String Zip;
      public String Street;
      public String MagData;
      public String TerminalId;

      public CCRequestData()
      {
        this.RefDBId    = 0;
        this.OrderId    = 0;
        this.PayId      = 0;
        this.OperId     = 0;
        this.AllowPartial = 0;
        this.Amount     = 0;
        this.Tip        = 0;
        this.Tax        = 0;
        this.MerchantFee= 0;
        this.CardType   = "";
        this.CardId     = "";
        this.ExpDate    = "";
        this.AuthCode   = "";
        this.CVNum      = "";
        this.Zip        = "";
        this.Street     = "";
        this.MagData    = "";
        this.TerminalId = "";
      }

      /**
       * Writes 33 bytes of numbers, then each string at the start of its fixed-width slot, moving
       * the position to the slot's end. Shorter values leave the rest of the slot as the zeros of
       * the freshly allocated array; values must fit their slot width.
       */
      private void put(ByteBuffer dest, int offset)
      {
    	int index;
    	
    	((Buffer) dest).position(offset);
    	dest.putInt(this.RefDBId);
    	dest.putInt(this.OrderId);
    	dest.putInt(this.PayId);
    	dest.putInt(this.OperId);
    	dest.put(this.AllowPartial);
    	dest.putInt(this.Amount);
    	dest.putInt(this.Tip);
    	dest.putInt(this.Tax);
    	dest.putInt(this.MerchantFee);

    	// Fixed-width string fields
    	index = dest.position();
    	dest.put(this.CardType.getBytes());    index += 21; ((Buffer) dest).position(index);
    	dest.put(this.CardId.getBytes());      index += 21; ((Buffer) dest).position(index);
    	dest.put(this.ExpDate.getBytes());     index += 5;  ((Buffer) dest).position(index);
    	dest.put(this.AuthCode.getBytes());    index += 33; ((Buffer) dest).position(index);
    	dest.put(this.CVNum.getBytes());       index += 9;  ((Buffer) dest).position(index);
    	dest.put(this.Zip.getBytes());         index += 9;  ((Buffer) dest).position(index);
    	dest.put(this.Street.getBytes());      index += 256; ((Buffer) dest).position(index);
    	dest.put(this.MagData.getBytes());     index += 256; ((Buffer) dest).position(index);
    	dest.put(this.TerminalId.getBytes());  index += 64; ((Buffer) dest).position(index);
      }
    }
    
    /**
     * Receives the error code, the request's PayId (0 if there is no request data), the original
     * request command, and the reply, which is null for most error outcomes.
     */
    public interface OnCCFinishedListener extends EventListener
    {
		public void OnFinished(int retValue, int requestId, int requestStyle, CCAckData ackData);
    }
    
    /**
     * The 8-byte packet header. Size is the whole packet length including the header, so as a
     * short it is limited to 32767.
     */
    private class CCHeadData
    {
    	   private byte    DataId;
    	   private byte    Command;
    	   private int   TimeStamp;
    	   private short   Size;
    	
    	   private void get(ByteBuffer source, int offset)
    	   {
    	     ((Buffer) source).position(offset);	
    	     DataId   = source.get();
    	     Command  = source.get();
    	     TimeStamp= source.getInt();
    	     Size     = source.getShort();
    	   }

    	   private void put(ByteBuffer dest, int offset)
    	   {
    	     ((Buffer) dest).position(offset);	
    	     dest.put(DataId);
    	     dest.put(Command);
    	     dest.putInt(TimeStamp);
    	     dest.putShort(Size);
    	   }
    }
    
    /**
     * Worker that connects over TCP, sends the packet and polls for the acknowledgement on its own
     * thread.
     */
    private  class DataTransferTCP extends Thread
    {
      private byte[] mData  = null;
      private Socket socket = null;

      public DataTransferTCP(byte[] data)
      {
    	// Cloned so that rewriting the command byte to the query code does not change the caller's
    	// array.
    	mData = data.clone();
      }
    	 
      public void run()
      {
    	int              recvLength;
    	int              resend = 0;
    	// Byte 1 of the packet is the header's Command, so this holds the original request code
    	// for reply matching and reporting.
    	byte             oldStyle = mData[1];
    	
    	try
    	{
    	  socket = new Socket(MercuryPOSApp.appServerAddr, CREDITCARD_PORT);
    	  socket.setKeepAlive(false);
    	  socket.setSoTimeout(CC_TIMEOUT);
    	}
    	catch (IOException e) 
    	{
		  CLogMgmt.writeError(1, this.getClass().getSimpleName(), new Exception(e.getMessage()));
		}
    	// A failed connect leaves socket null, which is reported as PAYMENT_ERROR_TCP.
    	if (socket == null)
    	{
    	  doFinished(PAYMENT_ERROR_TCP, oldStyle, null);	
          return;		
    	}
    	else
    	{
   		  CCHeadData       head  = new CCHeadData();
	      CCAckData        ack   = new CCAckData();
		  	
		  try
		  {
		    // Each pass resends the current packet: the request at first, the query form once the
		    // server has reported pending or working.
		    while (mStarted)
		    {
		      if (!send(mData))
		    	{
		    	  doFinished(PAYMENT_ERROR_TCP, oldStyle, null);
		    	  break;
		    	}
		      try
		      {
			    if ((!socket.isClosed()) && socket.isConnected() && (!socket.isInputShutdown()))
			    {
					InputStream stream = socket.getInputStream();
					
		            // available() does not block, so a pass with nothing to read only advances
		            // resend. With the 1000 ms sleep below, 9 empty passes in a row end with
		            // PAYMENT_ERROR_TIMEOUT.
		            recvLength = stream.available();
		            if ((recvLength <= CC_HEAD_SIZE) && (++resend >= CC_RETRY_COUNT * CC_TIMEOUT / 1000))
		            {
		              doFinished(PAYMENT_ERROR_TIMEOUT, oldStyle, null);
		              break;
		            }
		            if (recvLength > CC_HEAD_SIZE)
		            {
		              DataInputStream input = new DataInputStream(stream);
		              byte[] headBuff = new byte[CC_HEAD_SIZE];
		              // The header is read first to learn Size, then the rest; for example Size
		              // 352 reads 344 more bytes into the same buffer after the copied header.
		              input.readFully(headBuff);
		              head.get(ByteBuffer.wrap(headBuff), 0);
		              recvLength = head.Size;
		              byte[] buff = new byte[recvLength];
		              System.arraycopy(headBuff, 0, buff, 0, CC_HEAD_SIZE);
		              input.readFully(buff, CC_HEAD_SIZE, recvLength - CC_HEAD_SIZE);
		            
		              // Only an acknowledgement for the original command is decoded, e.g. 8 for a
		              // sale request 7; other packets are consumed and dropped.
		              if (buff[1] == (oldStyle+1))
		              {
		            	ByteBuffer byteBuff = ByteBuffer.wrap(buff);
		            	head.get(byteBuff, 0);
		            	
		            	if (head.Size == recvLength)
		            	{
		            	  ((Buffer) byteBuff).position(CC_HEAD_SIZE);
		        		  int  ackLen  = recvLength - CC_HEAD_SIZE;
		        		  byte[] ackBuff = new byte[ackLen];
		        		  byteBuff.get(ackBuff, 0, ackLen);
		        		  // The decryption arguments are derived from the reply header the same
		        		  // way the request's were: DataId as 8 decimal digits and TimeStamp as 8
		        		  // uppercase hex digits, e.g. 5 gives "00000005" and 0x1A2B gives
		        		  // "00001A2B".
		        		  byte[] ackDecrypt = SKCrypt.decodeDES_CBC( 
		        				  String.format("%08d", head.DataId).getBytes(),
		        				  String.format("%08x", head.TimeStamp).toUpperCase().getBytes(), 
		        				  ackBuff);
		        		  
		        		  byteBuff = ByteBuffer.wrap(ackDecrypt);
		        		  ack.get(byteBuff, 0);
		                  if ((ack.Status == PAYMENT_STATUS_PENDING) ||
		                      (ack.Status == PAYMENT_STATUS_WORKING))
		                  {
		                	// Resetting the counter gives the server a fresh timeout window. Only
		                	// the command byte changes, so later packets carry the same header
		                	// values and encrypted body.
		                	resend = 0;
		                	// Switch to the query command while the server is still processing
		                	mData[1] = (byte) (oldStyle + 2);  
		                  }
		                  else if (ack.Status == PAYMENT_STATUS_NOTEXISTS)
		        		  {
		                	doFinished(PAYMENT_ERROR_LOSTED, oldStyle, null);
		        		    break;	  
		        		  }
		                  else
		                  {
		                	if (ack.Status == PAYMENT_STATUS_FINISHED)	
		                	  doFinished(PAYMENT_ERROR_NONE, oldStyle, ack);
		                	break;
		                  }
		            	}
		              }
		            }			
			    }
		    	
		        // Paces the loop to one send and one check per second.
		        sleep(1000);
		      }
		      catch (Exception e)
		      {
		        // Any failure in a pass, including a readFully() timeout after the 3000 ms socket
		        // timeout, ends the transfer with PAYMENT_ERROR_UNKNOWN.
		        CLogMgmt.writeError(2, this.getClass().getSimpleName(), new Exception(e.getMessage()));
		        doFinished(PAYMENT_ERROR_UNKNOWN, oldStyle, null);
		        break;
		      }	
		    }
		    
		    // Reached after any exit from the loop, including when stop() has already cleared
		    // mStarted, in which case no result is posted.
		    socket.close();
		  }
		  catch (IOException e)
		  {
		    CLogMgmt.writeError(1, this.getClass().getSimpleName(), new Exception(e.getMessage()));
		  }
    	}
      }
      
      /**
       * Posts the outcome to mHandler so the listener runs on the handler's thread, not the
       * worker's. arg2 carries the original request code even after polling has switched to the
       * query code.
       */
      private void doFinished(int retCode, int oldStyle, CCAckData ackData)
      {
		Message       msg    = mHandler.obtainMessage(MESSAGE_FINISHED);
		
		msg.arg1 = retCode;
		msg.arg2 = oldStyle;
		msg.obj  = ackData;
		mHandler.sendMessage(msg);
      }
      
      /**
       * Returns false when the socket is closed, not connected or output-shutdown, or when the
       * write throws; run() maps false to PAYMENT_ERROR_TCP.
       */
      private boolean send(byte[] buff)
      {
    	boolean   ret = false;
    	
    	try 
    	{
		  if ((!socket.isClosed()) && socket.isConnected() && (!socket.isOutputShutdown()))
		  {
		    OutputStream stream = socket.getOutputStream();
		    stream.write(buff);
		    stream.flush();
		    ret = true;
		  }
		} 
    	catch (Exception e) 
    	{
		  CLogMgmt.writeError(2, this.getClass().getSimpleName(), new Exception(e.getMessage()));
		}
   	 
        return ret;  
      }
    }
    
    /**
     * Worker that exchanges datagrams with the server port instead of keeping a connection; the
     * socket gets a 3000 ms receive timeout.
     */
    private class DataTransferUDP extends Thread
    {
      private byte[] mData  = null;
      private DatagramSocket socket = null;
     
      public DataTransferUDP(byte[] data)
      {
    	mData = data.clone();
    	try
    	{
    	   socket = new DatagramSocket();
    	   socket.setSoTimeout(CC_TIMEOUT);
    	}
    	catch (IOException e) 
    	{
		   CLogMgmt.writeError(1, this.getClass().getSimpleName(), new Exception(e.getMessage()));
		}
      }
    	 
      /**
       * Each pass sends the current packet and then waits up to 3000 ms for one datagram.
       */
      public void run()
      {
        DatagramPacket   data;
   	    int              resend;
   	    byte             oldStyle;

        resend   = 0;
        oldStyle = mData[1];
        CCHeadData       head  = new CCHeadData();
        CCAckData        ack   = new CCAckData();
        
        while (mStarted)
        {
          send(mData);
          
          try
          {
        	// Datagram bytes beyond 2048 are discarded by the socket, so a larger reply fails the
        	// Size check below and is ignored.
        	byte[] buff = new byte[2048];
        	data = new DatagramPacket(buff, 2048);
        	socket.receive(data);
        	
        	if (data.getLength() > CC_HEAD_SIZE)
        	{
			  buff = data.getData();
        	  if (buff[1] == (oldStyle+1))
        	  {
            	ByteBuffer byteBuff = ByteBuffer.wrap(buff);
            	head.get(byteBuff, 0);
            	
            	// A packet whose header Size differs from the received length is ignored, and the
            	// loop resends without counting a timeout.
            	if (head.Size == data.getLength())
            	{
            	  ((Buffer) byteBuff).position(CC_HEAD_SIZE);
        		  int  ackLen = data.getLength() - CC_HEAD_SIZE;
        		  byte[] ackBuff = new byte[ackLen];
        		  byteBuff.get(ackBuff, 0, ackLen);
        		  
        		  byte[] ackDecrypt = SKCrypt.decodeDES_CBC(
        				  String.format("%08d", head.DataId).getBytes(),
        				  String.format("%08x", head.TimeStamp).toUpperCase().getBytes(), 
        				  ackBuff);
        		  
        		  byteBuff = ByteBuffer.wrap(ackDecrypt);
        		  ack.get(byteBuff, 0);
        		  
                  if ((ack.Status == PAYMENT_STATUS_PENDING) ||
                      (ack.Status == PAYMENT_STATUS_WORKING))
                  {
              	    // As in the TCP worker, the timeout count restarts and later sends use the
              	    // query code, here after a 500 ms pause.
              	    resend=0;
                	mData[1] = (byte) (oldStyle + 2);  
                	sleep(500);
                  }
                  else
                  {
                	if (ack.Status == PAYMENT_STATUS_NOTEXISTS)
                      doFinished(PAYMENT_ERROR_LOSTED, oldStyle, null);
                	else if (ack.Status == PAYMENT_STATUS_FINISHED)	
                	  doFinished(PAYMENT_ERROR_NONE, oldStyle, ack);
                	break;
                  }
            	}
            }
          }
    	}
        catch (SocketTimeoutException toe)
        {
          // Only receive timeouts count, so three in a row with no pending reply in between, about
          // 9 seconds, end with PAYMENT_ERROR_TIMEOUT.
          if (++resend >= CC_RETRY_COUNT)
          {
            doFinished(PAYMENT_ERROR_TIMEOUT, oldStyle, null);
        	break;
          }
        }
        catch (Exception e)
        {
          CLogMgmt.writeError(1, this.getClass().getSimpleName(), new Exception(e.getMessage()));
          doFinished(PAYMENT_ERROR_UNKNOWN, oldStyle, null);
          break;
        }
       }
    }
    
      private void doFinished(int retCode, int oldStyle, CCAckData ackData)
      {
		Message       msg    = mHandler.obtainMessage(MESSAGE_FINISHED);
		
		msg.arg1 = retCode;
		msg.arg2 = oldStyle;
		msg.obj  = ackData;
		mHandler.sendMessage(msg);
      }
      
      private void send(byte[] buff)
      {
        try
        {
		  DatagramPacket data = new DatagramPacket(buff, buff.length, 
			   InetAddress.getByName(MercuryPOSApp.appServerAddr), CREDITCARD_PORT);
		  socket.send(data);
		}
        catch (Exception e) 
        {
          CLogMgmt.writeError(1, this.getClass().getSimpleName(), new Exception(e.getMessage()));
		}
      }
    }
    
    /**
     * Runs on the handler's thread and turns MESSAGE_FINISHED into a call to finished(), so
     * listener code and the progress dialog are handled on that thread.
     */
    private class MessageHandler extends Handler
    {	 
      @Override
      public void handleMessage(Message msg)
	  {
	   switch (msg.what)
	   {
	     case MESSAGE_FINISHED:
	    	finished(msg.arg1, msg.arg2, (CCAckData) msg.obj);
	    	break;
	   }		
	 
	   super.handleMessage(msg);
	   return;
	 }	
    }
	
    /**
     * Must be called before a transaction, since both workers loop only while mStarted is true.
     */
    public  void start()
    {
      mStarted = true;
    }
    
	/**
	 * Workers see the cleared flag at their next loop check and exit without posting a result.
	 */
	public  void stop()
	{
	  mStarted = false;
	}
    
	@Override
	protected void finalize() throws Throwable {
		
		stop();
		super.finalize();
	}

	/**
	 * Closes the progress dialog, notifies the listener, and only then clears mBusy.
	 */
	private void finished(int retCode, int requestStyle, CCAckData ackData)
    {
	  MercuryPOSApp.closeLoadingProgress();
      
	  if (mListener != null)
        mListener.OnFinished(retCode, (mRequestData != null) ? mRequestData.PayId : 0, requestStyle, ackData);
      mBusy = false;
    }
    
	/**
	 * Shows the progress dialog and builds the packet: a zero-filled 707-byte body filled from the
	 * request, encrypted, then prefixed by the header.
	 */
	private void doTransactionForNet(byte requestStyle, CCRequestData requestData)
	{
  	  MercuryPOSApp.showLoadingProgress(mContext, "Transaction in progress, please wait...", false);
		
	  CCHeadData    head = new CCHeadData();

	  head.Command   = requestStyle;
	  head.DataId    = ++mDataId;
	  // Keeps only the low 32 bits of the millisecond clock; the value only needs to match between
	  // a request and its reply.
	  head.TimeStamp = (int) System.currentTimeMillis();
	  

	  ByteBuffer    reqData = ByteBuffer.wrap(new byte[CC_REQ_SIZE]);
	  
	  requestData.put(reqData, 0);
	  
	  try
	  {
	    byte[] encodeData = SKCrypt.encodeDES_CBC(
	        String.format("%08d", head.DataId).getBytes(),
	        String.format("%08x", head.TimeStamp).toUpperCase().getBytes(), 
	        reqData.array());
	    // Size counts the header plus the encrypted body, e.g. an encrypted length of 712 gives
	    // 720.
	    head.Size = (short) (CC_HEAD_SIZE + encodeData.length);
	    ByteBuffer     headData = ByteBuffer.wrap(new byte[CC_HEAD_SIZE]);
	    head.put(headData, 0);
	    byte[]         allData = new byte[head.Size];
	  
	    System.arraycopy(headData.array(), 0, allData, 0, CC_HEAD_SIZE);
	    System.arraycopy(encodeData, 0, allData, CC_HEAD_SIZE, encodeData.length);
	  
	    // The worker thread delivers its result later through the handler; only failures before it
	    // starts are reported synchronously here.
	    if (TCP_CONNECTOR)
	       (new DataTransferTCP(allData)).start();
	    else
	       (new DataTransferUDP(allData)).start();
	  }
	  catch (Exception e) 
	  {
		CLogMgmt.writeError(1, this.getClass().getSimpleName(), new Exception(e.getMessage()));
	    finished(PAYMENT_ERROR_UNKNOWN, requestStyle, null);
	  }
	}
	
	/**
	 * Simulates a transaction without the network: builds card and reference values, logs a
	 * finished row in logCreditCardTransaction, and posts an acknowledgement through the handler
	 * like a real reply.
	 */
	private void doTransactionForDemo(byte requestStyle, CCRequestData requestData)
	{
  	  MercuryPOSApp.showLoadingProgress(mContext, "Transaction in progress, please wait...", false);
		
	  CCAckData    ack = new CCAckData();
	  try
	  {
		boolean noRef     = true;
		String  curTime   = MercuryPOSApp.datetimeToStr(new Date());
		String  cardId    = requestData.CardId;
		String  cardLast4 = "";
		String  cardType  = "";
		String  authCode  = "";
		String  refNo     = "";
		
		switch (requestStyle) 
		{
		  case CCTransfer.CMD_AUTH_REQ:
		  case CCTransfer.CMD_SALE_REQ:
		  case CCTransfer.CMD_RETURN_REQ:
		  case CCTransfer.CMD_VOICEAUTH_REQ:
		  case CCTransfer.CMD_AUTH_OFFLINE_REQ:
		  case CCTransfer.CMD_GIF_BALANCE_REQ:
		  case CCTransfer.CMD_GIF_SALE_REQ:
		  case CCTransfer.CMD_GIF_RETURN_REQ:
		  case CCTransfer.CMD_GIF_ISSUE_REQ:
		  case CCTransfer.CMD_GIF_RELOAD_REQ:	
			noRef     = true;
		    // Card number is parsed from the swiped track data; the last four digits are kept only
		    // when it has more than four characters.
		    cardId    = DialogSwipCard.getCardId(requestData.MagData);
		    if (cardId.length() > 4)
		      cardLast4 = cardId.substring(cardId.length()-4, cardId.length());
		    else
		      cardLast4 = "";
		    cardType  = DialogSwipCard.getCardType(cardId);
		    // The PayId, zero-padded to six digits, serves as both auth code and reference number,
		    // e.g. PayId 42 gives "000042".
		    authCode  = String.format("%06d", requestData.PayId);
		    refNo     = authCode;
			break;
			
		  case CCTransfer.CMD_CAPTURE_REQ:
		  case CCTransfer.CMD_ADJUST_REQ:	
		  case CCTransfer.CMD_VOID_REQ:
		  case CCTransfer.CMD_GIF_VOID_REQ:	
			noRef      = false;
		    // Referenced operations copy card and reference details from the logged transaction
		    // whose LogId is RefDBId; with no such row the card id stays the request's and the
		    // rest stay empty.
		    SKRecordset    datas   = MercuryPOSApp.appDataDB.openQuest("select * from logCreditCardTransaction where LogId = " + requestData.RefDBId);
		    if (datas.next())
		    {
		      cardId    = datas.getString("CardId");		
		      cardLast4 = datas.getString("Last4CN");		
		      authCode  = datas.getString("AuthCode");		
		      refNo     = datas.getString("RefNo");		
		      cardType  = datas.getString("CardType");		
		    }
		    datas.close();
		    // Voids mark the referenced transaction as voided
		    if ((requestStyle == CCTransfer.CMD_VOID_REQ) || (requestStyle == CCTransfer.CMD_GIF_VOID_REQ))
		      MercuryPOSApp.appDataDB.exec("update logCreditCardTransaction set Voided = 1 where LogId = " + requestData.RefDBId);	
			break;		
		}

		// The referenced auth code and reference number are stored only for referenced operations.
		// Amount and Tip go in as cents over 100 with two decimals, e.g. 1250 becomes "12.50".
		String       sqlStr   = "insert into logCreditCardTransaction(" +
			      "Style, StatStyle, Status, RefLogId, RefAuthCode, RefRefNo, " +
			      "OperId, OrderId, PayId, " +
			      "Amount, Tip, Provider, CardId, CardType, AuthCode, RefNo, Result, Last4CN, " +
			      "RequestTime, RespondTime" +
			      ") values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		
	    MercuryPOSApp.appDataDB.exec(sqlStr, new String[] {
	    	String.valueOf(requestStyle),
	    	String.valueOf(requestStyle),
	    	String.valueOf(PAYMENT_STATUS_FINISHED),
	    	String.valueOf(requestData.RefDBId),
	    	noRef ? "" : authCode,
	    	noRef ? "" : refNo,
	    	String.valueOf(MercuryPOSApp.appUserId),
	    	String.valueOf(requestData.OrderId),
	    	String.valueOf(requestData.PayId),
	    	String.format("%2.2f", ((double)requestData.Amount) / 100.0),
	    	String.format("%2.2f", ((double)requestData.Tip) / 100.0),
	    	String.valueOf(MercuryPOSApp.appPOSSetting.getCCProviderId()),
	    	cardId,
	    	cardType,
	    	authCode,
	    	refNo,
	    	0 + "",
	    	cardLast4,
	    	curTime,
	    	curTime,
	    });

	    // The new row's id is taken as the largest LogId, which relies on the insert just made
	    // being the most recent.
	    SKRecordset    datas  = MercuryPOSApp.appDataDB.openQuest("select max(LogId) as LogId from logCreditCardTransaction");		
	    int          i      = 0;
	    if (datas.next())
	    {
		  i = datas.getInt("LogId");
		}
	    datas.close();
	      
  	    ack.AuthCode = authCode;
	    ack.RefNo    = refNo;
	    ack.AuthAmt  = requestData.Amount;
	    ack.Balance  = 0;
	    ack.BatchNo  = "";
	    ack.CardId   = cardId;
	    ack.CardType = cardType;
	    ack.DBLogId  = i;
	    ack.RetVal   = 0;
	    ack.Status   = PAYMENT_STATUS_FINISHED;
	    // arg1 0 is PAYMENT_ERROR_NONE; even here the listener is reached through the handler, not
	    // called directly.
	    mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_FINISHED, 0, requestStyle, ack));
	    
	  }
	  catch (Exception e)
	  {
        // Failures still post a finished reply, with RetVal and arg1 set to PAYMENT_ERROR_UNKNOWN
        // and the exception message in RetMsg.
        ack.RetVal = PAYMENT_ERROR_UNKNOWN;
        ack.RetMsg = e.getMessage();
        ack.Status = PAYMENT_STATUS_FINISHED;
	    mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_FINISHED, PAYMENT_ERROR_UNKNOWN, requestStyle, ack));
	  }
	}
	
    /**
     * IS_DEMO decides between the simulated path and the network path for every command.
     */
    private void doTransaction(byte requestStyle, CCRequestData requestData)
    {
      if (MercuryPOSApp.IS_DEMO)
    	doTransactionForDemo(requestStyle, requestData);
      else
        doTransactionForNet(requestStyle, requestData);	
    }
    
	/**
	 * Rejects the request when one is already in progress or when the provider id is 5. Provider 0
	 * sends directly. Other providers ask for a swipe on card-present types, except provider 255
	 * with EMV interface 2, which sends with the EMV terminal id instead. Capture, adjust and void
	 * are sent without a swipe.
	 */
	private void ccTransaction()
    {
      int      provider     = MercuryPOSApp.appPOSSetting.getCCProviderId();
      int      emvInterface = MercuryPOSApp.appPOSSetting.getCCEMVInterface();
      
      if (mBusy)
      {
    	finished(PAYMENT_ERROR_BUSY, mRequestStyle, null);
      }
      else if (provider == 5)
      {
    	finished(PAYMENT_ERROR_PROVIDER, mRequestStyle, null);	  
      } 
      else
      {
    	mBusy = true;
    	
        if (provider == 0)
        {
    	  doTransaction(mRequestStyle, mRequestData);
        }
        else
        {
          switch (mRequestStyle)
          {
	        case CCTransfer.CMD_AUTH_REQ:
	        case CCTransfer.CMD_SALE_REQ:
	        case CCTransfer.CMD_RETURN_REQ:
	        case CCTransfer.CMD_VOICEAUTH_REQ:
	        case CCTransfer.CMD_AUTH_OFFLINE_REQ:
        	  if ((provider == 255) && (emvInterface == 2))
        	  {
        		// EMV 
        		mRequestData.TerminalId = MercuryPOSApp.appEMVTerminal;
            	doTransaction(mRequestStyle, mRequestData);
        	  }
        	  else
        	  {
	            // A swipe that does not succeed ends the request with PAYMENT_ERROR_CANCEL.
	            DialogSwipCard dialog = new DialogSwipCard(mContext);
	  	
	            if (dialog.swipCard())
	            {
	  	          mRequestData.MagData = dialog.getTrackAll();
	  	          doTransaction(mRequestStyle, mRequestData);
	            }
	            else
	              finished(PAYMENT_ERROR_CANCEL, mRequestStyle, null);
        	  }
        	  
        	  break;
        	  
	        case CCTransfer.CMD_CAPTURE_REQ:	
	        case CCTransfer.CMD_ADJUST_REQ:
	        case CCTransfer.CMD_VOID_REQ:
        	  doTransaction(mRequestStyle, mRequestData);
        	
        	  break;
        	  
        	default: 
        	  break;
          }
        }
      }
    }
    
	/**
	 * Gift-card counterpart of ccTransaction() with the same busy and provider checks. Every
	 * provider asks for a swipe except on void, which only references an earlier transaction.
	 */
	private void gcTransaction()
    {
      int      provider     = MercuryPOSApp.appPOSSetting.getCCProviderId();
      
      if (mBusy)
      {
    	finished(PAYMENT_ERROR_BUSY, mRequestStyle, null);
      }
      else if (provider == 5)
      {
    	finished(PAYMENT_ERROR_PROVIDER, mRequestStyle, null);	  
      } 
      else
      {
    	mBusy = true;
    	
        switch (mRequestStyle)
        {
          case CCTransfer.CMD_GIF_BALANCE_REQ:	
          case CCTransfer.CMD_GIF_SALE_REQ:
          case CCTransfer.CMD_GIF_RETURN_REQ:
          case CCTransfer.CMD_GIF_ISSUE_REQ:
          case CCTransfer.CMD_GIF_RELOAD_REQ:	
            DialogSwipCard dialog = new DialogSwipCard(mContext);
	  	
            if (dialog.swipCard())
            {
	  	      mRequestData.MagData = dialog.getTrackAll();
	  	      doTransaction(mRequestStyle, mRequestData);
            }
            else
              finished(PAYMENT_ERROR_CANCEL, mRequestStyle, null);
        
            break;
          
    	  case CCTransfer.CMD_GIF_VOID_REQ:	
        	doTransaction(mRequestStyle, mRequestData);
       	
    		break;
        	  
          default: 
        	break;
        }
      }
    }
    
    /**
     * Stores the arguments in fields that the dispatch methods and finished() read later. Commands
     * other than the listed request codes, such as acknowledgement or query codes, are ignored and
     * produce no callback.
     */
    public  void transaction(Context context, byte requestStyle, CCRequestData requestData, OnCCFinishedListener listener)
    {
      mContext      = context;
      mRequestStyle = requestStyle;
      mRequestData  = requestData;
      mListener     = listener;
      
      switch (mRequestStyle)
      {
        case CMD_AUTH_REQ:  
        case CMD_SALE_REQ:
        case CMD_ADJUST_REQ:
        case CMD_RETURN_REQ:
        case CMD_VOICEAUTH_REQ:
        case CMD_VOID_REQ:
        case CMD_AUTH_OFFLINE_REQ:
        case CMD_CAPTURE_REQ:
        	ccTransaction();
        	break;
          
        case CMD_GIF_BALANCE_REQ:
        case CMD_GIF_SALE_REQ:
        case CMD_GIF_RETURN_REQ:
        case CMD_GIF_ISSUE_REQ:
        case CMD_GIF_RELOAD_REQ:
        case CMD_GIF_VOID_REQ:	
        	gcTransaction();
        	break;
        	
        default:
          break;	
      }
    } 
    
	/**
	 * Shows a message for each outcome: nothing on cancel, "DECLINED." or the server's RetMsg for
	 * a completed exchange with a non-zero RetVal, and a generic message for the codes not listed.
	 * Returns true only for PAYMENT_ERROR_NONE with a reply whose RetVal is 0.
	 */
	public static boolean checkCCResult(Context context, int   resultValue, CCAckData  ccAckData)
	{
	  switch (resultValue)
	  {
	    case PAYMENT_ERROR_BUSY:
	   	  DialogMessage.showMessage(context, "The interface is busy, please try again.");
	      break;
	  
	    case PAYMENT_ERROR_CANCEL:
		  break;
	  
	    case PAYMENT_ERROR_TIMEOUT:
	      DialogMessage.showMessage(context, "Transaction timeout, please try again.");
	      break;
	  
	    case PAYMENT_ERROR_PROVIDER:
	      DialogMessage.showMessage(context, "The current provider does not support the Tablet.");
	      break;
	  
	    case PAYMENT_ERROR_TCP:
	      DialogMessage.showMessage(context, "Cannot connect to the POSServer, please try again.");
	      break;
	      
	    case PAYMENT_ERROR_NONE: 
	    	if (ccAckData != null)
	    	{
	    	  if (ccAckData.RetVal != 0)
	    	  {
	    	    if (ccAckData.RetMsg.length() == 0)
	    	      DialogMessage.showMessage(context, "DECLINED.");
	    	    else
	    	      DialogMessage.showMessage(context, ccAckData.RetMsg);
		      }
            }
	  	    break;

	    default:
	      DialogMessage.showMessage(context, "An unexpected error occurred, please try again.");
	      break;
	  }
	  
	  return ((resultValue == PAYMENT_ERROR_NONE) && (ccAckData != null) && (ccAckData.RetVal == 0));
	}
}
