/*
 * Stand-in for SQL Server (posdb): the TCP listener of the TDS front end on 127.0.0.1, one thread and
 * one H2 connection (h2Url) per client connection. SqlBrowser tells the driver its port. Part of the
 * test stand-ins in stubs/, not of the client.
 */
package stub.posdb;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class TdsServer {
	private final String mH2Url;
	private ServerSocket mListener;
	private final List<TdsSession> mSessions = new ArrayList<TdsSession>();
	private int mNextSpid = 51;

	public TdsServer(String h2Url) {
		mH2Url = h2Url;
	}

	/** Listens on port (0: any free port) and returns the port. */
	public synchronized int start(int port) throws IOException {
		ServerSocket listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		mListener = listener;
		Thread thread = new Thread(() -> accept(listener), "TdsServer");
		thread.setDaemon(true);
		thread.start();
		return listener.getLocalPort();
	}

	private void accept(ServerSocket listener) {
		while (true) {
			try {
				Socket socket = listener.accept();
				socket.setTcpNoDelay(true);
				synchronized (this) {
					TdsSession session = new TdsSession(socket, mH2Url, mNextSpid++);
					mSessions.add(session);
					Thread thread = new Thread(() -> {
						session.run();
						synchronized (TdsServer.this) {
							mSessions.remove(session);
						}
					}, "TdsSession");
					thread.setDaemon(true);
					thread.start();
				}
			} catch (IOException e) {
				return; // stopped
			}
		}
	}

	/** Stops listening and closes every open connection. */
	public synchronized void stop() {
		try {
			if (mListener != null)
				mListener.close();
		} catch (IOException e) {
			// closing anyway
		}
		mListener = null;
		for (TdsSession session : new ArrayList<TdsSession>(mSessions))
			session.close();
	}
}
