/*
 * Stand-in for SQL Server (posdb): the SQL Server Browser on UDP 1434 of 127.0.0.1 ([MC-SQLR]), which
 * tells the JDBC driver the TCP port of a named instance (jdbc:sqlserver://host\posinstance). Part of
 * the test stand-ins in stubs/, not of the client.
 */
package stub.posdb;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

public class SqlBrowser {
	private static final int PORT = 1434;
	private static final int CLNT_BCAST_EX = 0x02;
	private static final int CLNT_UCAST_EX = 0x03;
	private static final int CLNT_UCAST_INST = 0x04;
	private static final int SVR_RESP = 0x05;

	private DatagramSocket mSocket;
	private String mInstance;
	private int mTcpPort;

	/** Answers the instance queries for instance with tcpPort until stop(). */
	public synchronized void start(String instance, int tcpPort) throws IOException {
		mInstance = instance;
		mTcpPort = tcpPort;
		DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
		mSocket = socket;
		Thread thread = new Thread(() -> serve(socket), "SqlBrowser");
		thread.setDaemon(true);
		thread.start();
	}

	public synchronized void stop() {
		if (mSocket != null)
			mSocket.close();
		mSocket = null;
	}

	private void serve(DatagramSocket socket) {
		byte[] buf = new byte[1024];
		while (!socket.isClosed()) {
			try {
				DatagramPacket request = new DatagramPacket(buf, buf.length);
				socket.receive(request);
				byte[] reply = answer(buf, request.getLength());
				if (reply != null)
					socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
			} catch (SocketException e) {
				return;
			} catch (IOException e) {
				// a broken datagram: wait for the next one
			}
		}
	}

	/** SVR_RESP for a CLNT_BCAST_EX / CLNT_UCAST_EX enumeration or a CLNT_UCAST_INST of this instance. */
	private byte[] answer(byte[] req, int len) {
		if (len < 1)
			return null;
		int type = req[0] & 0xFF;
		if (type == CLNT_UCAST_INST) {
			int end = 1;
			while (end < len && req[end] != 0)
				end++;
			String name = new String(req, 1, end - 1, StandardCharsets.US_ASCII);
			if (!name.equalsIgnoreCase(mInstance))
				return null;
		} else if (type != CLNT_BCAST_EX && type != CLNT_UCAST_EX) {
			return null;
		}
		String data = "ServerName;POSDB;InstanceName;" + mInstance + ";IsClustered;No;Version;15.0.2000.5;tcp;"
				+ mTcpPort + ";;";
		byte[] text = data.getBytes(StandardCharsets.US_ASCII);
		byte[] reply = new byte[3 + text.length];
		reply[0] = SVR_RESP;
		reply[1] = (byte) text.length;
		reply[2] = (byte) (text.length >> 8);
		System.arraycopy(text, 0, reply, 3, text.length);
		return reply;
	}
}
