/*
 * Stand-in for the POS server's own services, the peers of the client's CServerListener, CChangeNotifier,
 * CCallAcceptNotifier and CCTransfer, all on loopback:
 * - the beacon on multicast 224.1.2.5:20010 (140 bytes, server time in bytes 4..9) and, on the same group, the
 *   caller-id ring start (159 bytes: func 3, size 17, line, 16-byte caller id) and ring stop (143 bytes: func 4,
 *   size 1, line) packets;
 * - change notifications on 224.1.2.5:20014 (20 bytes, style int32 at offset 16);
 * - the call-accept receiver on UDP 4100 (36 bytes: 0x05, size int16, line, 32-byte caller id);
 * - the card gateway on TCP 4300 (CardGateway).
 * Multicast goes out through lo only, with TTL 0, so it never leaves this machine.
 */
package stub.posserver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PosServer {
	public static final String GROUP = "224.1.2.5";
	public static final int BEACON_PORT = 20010;
	public static final int NOTIFY_PORT = 20014;
	public static final int CALL_ACCEPT_PORT = 4100;
	public static final int CARD_PORT = CardGateway.PORT;
	/** The client's listener reports a timeout after 15 s without a datagram. */
	public static final int BEACON_INTERVAL_MS = 5000;

	private static final int HEAD_LEN = 140;
	private static final byte RING_START = 3;
	private static final byte RING_STOP = 4;
	private static final byte CMD_CALL_ACCEPTED = 0x05;
	private static final int CALL_ACCEPT_SIZE = 36;

	/** One call-accept datagram as the client sent it. */
	public record CallAccept(int line, String callerId, String from) {
	}

	private volatile DatagramSocket multicast;
	private DatagramSocket acceptSocket;
	private CardGateway gateway;
	private ScheduledExecutorService timer;
	private volatile boolean beacon;
	private final TreeMap<Integer, String> ringing = new TreeMap<>();
	private final List<CallAccept> accepted = new ArrayList<>();
	private final LinkedBlockingQueue<CallAccept> acceptQueue = new LinkedBlockingQueue<>();

	/** Opens every service; posdbUrl is the JDBC URL of the posdb H2 database the card gateway logs into. */
	public synchronized void start(String posdbUrl) throws IOException {
		if (multicast != null)
			return;
		InetAddress lo = InetAddress.getLoopbackAddress();
		DatagramSocket m = new DatagramSocket(new InetSocketAddress(lo, 0));
		DatagramSocket a = null;
		CardGateway g = new CardGateway(posdbUrl);
		try {
			m.setOption(StandardSocketOptions.IP_MULTICAST_IF, NetworkInterface.getByInetAddress(lo));
			m.setOption(StandardSocketOptions.IP_MULTICAST_LOOP, true);
			m.setOption(StandardSocketOptions.IP_MULTICAST_TTL, 0);
			a = new DatagramSocket(new InetSocketAddress(lo, CALL_ACCEPT_PORT));
			g.start();
		} catch (IOException | RuntimeException e) {
			m.close();
			if (a != null)
				a.close();
			g.stop();
			throw e;
		}
		multicast = m;
		acceptSocket = a;
		gateway = g;
		Thread t = new Thread(this::receiveAccepts, "call-accept");
		t.setDaemon(true);
		t.start();
		timer = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread th = new Thread(r, "beacon");
			th.setDaemon(true);
			return th;
		});
		beacon = true;
		timer.scheduleAtFixedRate(() -> {
			if (beacon)
				send(BEACON_PORT, header(HEAD_LEN).array());
		}, 0, BEACON_INTERVAL_MS, TimeUnit.MILLISECONDS);
	}

	public synchronized void stop() {
		if (multicast == null)
			return;
		timer.shutdownNow();
		gateway.stop();
		acceptSocket.close();
		DatagramSocket m = multicast;
		multicast = null;
		m.close();
		ringing.clear();
	}

	/** Stops sending the beacon, as a server that went away would (the client times out after 15 s). */
	public void stopBeacon() {
		beacon = false;
	}

	public void startBeacon() {
		beacon = true;
	}

	/** Rings on the lowest free line (from 1) and returns that line. */
	public synchronized int ring(String phone) {
		int line = 1;
		while (ringing.containsKey(line))
			line++;
		ring(line, phone);
		return line;
	}

	/** Ring start on a line; the caller id goes out as at most 16 ASCII bytes. */
	public synchronized void ring(int line, String phone) {
		ringing.put(line, phone);
		ByteBuffer b = header(HEAD_LEN + 19);
		b.put(RING_START).put((byte) 17).put((byte) line);
		byte[] id = phone.getBytes(StandardCharsets.US_ASCII);
		b.put(id, 0, Math.min(id.length, 16));
		send(BEACON_PORT, b.array());
	}

	public synchronized void ringStop(int line) {
		ringing.remove(line);
		ByteBuffer b = header(HEAD_LEN + 3);
		b.put(RING_STOP).put((byte) 1).put((byte) line);
		send(BEACON_PORT, b.array());
	}

	/** Ring stop on every ringing line. */
	public synchronized void hangup() {
		for (Integer line : new ArrayList<>(ringing.keySet()))
			ringStop(line);
	}

	/** Lines that ring now, with their caller ids. */
	public synchronized TreeMap<Integer, String> ringing() {
		return new TreeMap<>(ringing);
	}

	/** Tells every client that the server data changed. */
	public void notifyChange(int style) {
		send(NOTIFY_PORT, ByteBuffer.allocate(20).putInt(16, style).array());
	}

	/** Every call-accept datagram received so far. */
	public List<CallAccept> callAccepts() {
		synchronized (accepted) {
			return new ArrayList<>(accepted);
		}
	}

	/** The next call-accept datagram not yet taken by this method, or null after timeoutMs. */
	public CallAccept awaitCallAccept(long timeoutMs) throws InterruptedException {
		return acceptQueue.poll(timeoutMs, TimeUnit.MILLISECONDS);
	}

	/** A gift card's balance in cents, or null if the card is not issued. */
	public Integer giftBalance(String cardNumber) throws SQLException {
		return gateway == null ? null : gateway.giftBalance(cardNumber);
	}

	/** The fixed 140-byte beacon header: bytes 4..9 = year - 2000, month, day, hour, minute, second (local time). */
	private static ByteBuffer header(int length) {
		LocalDateTime now = LocalDateTime.now();
		ByteBuffer b = ByteBuffer.allocate(length);
		b.position(4);
		b.put((byte) (now.getYear() - 2000)).put((byte) now.getMonthValue()).put((byte) now.getDayOfMonth())
				.put((byte) now.getHour()).put((byte) now.getMinute()).put((byte) now.getSecond());
		b.position(HEAD_LEN);
		return b;
	}

	private void send(int port, byte[] data) {
		DatagramSocket s = multicast;
		if (s == null)
			return;
		try {
			s.send(new DatagramPacket(data, data.length, InetAddress.getByName(GROUP), port));
		} catch (IOException e) {
			System.err.println("PosServer: multicast to port " + port + " failed: " + e.getMessage());
		}
	}

	private void receiveAccepts() {
		DatagramSocket s = acceptSocket;
		byte[] buff = new byte[256];
		while (!s.isClosed()) {
			DatagramPacket p = new DatagramPacket(buff, buff.length);
			try {
				s.receive(p);
			} catch (IOException e) {
				return;
			}
			ByteBuffer b = ByteBuffer.wrap(Arrays.copyOf(buff, p.getLength()));
			if (p.getLength() != CALL_ACCEPT_SIZE || b.get() != CMD_CALL_ACCEPTED || b.getShort() != CALL_ACCEPT_SIZE)
				continue;
			int line = b.get();
			CallAccept call = new CallAccept(line, new String(b.array(), 4, 32).trim(), p.getAddress().getHostAddress());
			synchronized (accepted) {
				accepted.add(call);
			}
			acceptQueue.add(call);
			// The call is answered at the tablet: the line stops ringing for every client.
			synchronized (this) {
				if (ringing.containsKey(line))
					ringStop(line);
			}
		}
	}
}
