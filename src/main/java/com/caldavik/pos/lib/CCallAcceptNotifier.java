/*
 * Tells a server over UDP, on port 4100, that a call on a given line has been accepted. The
 * constructor opens a socket on an ephemeral port. If that fails the error is logged and the
 * socket stays null, so a later send fails inside accepted's try block and is only logged.
 */
package com.caldavik.pos.lib;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

public class CCallAcceptNotifier
{
	private static final byte CMD_CALL_ACCEPTED = 0x05;
	private static final int UDP_DATA_PORT = 4100;
	
	/**
	 * Socket used for send UDP request
	 */
	private DatagramSocket socket = null;
	
	public CCallAcceptNotifier()
	{
		try
		{
			this.socket = new DatagramSocket();
		}
		catch(IOException e)
		{
			CLogMgmt.writeError( 1, this.getClass().getSimpleName(), new Exception(e.getMessage()) );
		}
	}

	public void accepted(String serverIP, byte line, String callerID)
	{
		// The packet is always 36 bytes: a command byte, a 2-byte big-endian size, a line byte,
		// then the caller id, with unused bytes left zero. This leaves 32 bytes for the caller id.
		int dataSize = 36;
		ByteBuffer reqData = ByteBuffer.wrap(new byte[dataSize]);
		reqData.put(CMD_CALL_ACCEPTED);
		reqData.putShort((short) dataSize);
		reqData.put(line);
		// Encodes with the platform default charset. More than 32 bytes throws
		// BufferOverflowException here, outside the try.
		reqData.put(callerID.getBytes());
		DatagramPacket data = null;
		try
		{
			data = new DatagramPacket(reqData.array(),
											reqData.array().length,
												InetAddress.getByName(serverIP),  
													UDP_DATA_PORT);
			this.socket.send(data);
			
		}
		catch(Exception e)
		{
			CLogMgmt.writeError(2, 
					  				this.getClass().getSimpleName(), 
					  					new Exception(e.getMessage()) );
		}
	}


}
