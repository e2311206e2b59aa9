/*
 * Stand-in for the POS server's credit/gift card gateway on TCP 4300 (the peer of the client's CCTransfer).
 * Frames: 8-byte header (DataId, Command, TimeStamp int32, Size int16, big-endian) + DES-CBC body with
 * key String.format("%08d", DataId), iv String.format("%08x", TimeStamp).toUpperCase(), zero-filled, no padding.
 * It runs each request once (resends and queries of it get its result), approves credit cards that have
 * not expired, and writes every transaction into logCreditCardTransaction of posdb (H2) with Style = the
 * request command; that table is also its gift-card ledger (balance per card number). A sale short of a
 * gift card's balance is declined, or approved for the balance when the request allows partial approval. Loopback only.
 */
package stub.posserver;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class CardGateway {
	static final int PORT = 4300;

	private static final int HEAD_SIZE = 8;
	private static final int REQ_SIZE = 707;
	private static final int ACK_SIZE = 341;
	private static final Set<Integer> REQUESTS = Set.of(1, 4, 7, 10, 13, 16, 19, 22, 65, 68, 71, 74, 77, 80, 83);

	private static final byte STATUS_NOTEXISTS = 0;
	private static final byte STATUS_WORKING = 2;
	private static final byte STATUS_FINISHED = 3;

	// RetVal of a finished transaction (0 = approved)
	static final int RET_DECLINED = 1, RET_EXPIRED = 2, RET_NO_FUNDS = 3, RET_BAD_CARD = 4, RET_NOT_FOUND = 5,
			RET_INACTIVE = 6, RET_UNSUPPORTED = 7, RET_ERROR = 8;

	private static final Pattern TRACK2 = Pattern.compile(";(\\d{6,19})=(\\d{4})?");
	private static final Pattern TRACK1 = Pattern.compile("%B(\\d{6,19})\\^[^\\^]*\\^(\\d{4})?");

	private final String dbUrl;
	private final Map<String, byte[]> results = new LinkedHashMap<>(64, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, byte[]> eldest) {
			return size() > 512;
		}
	};
	private ServerSocket server;

	CardGateway(String dbUrl) {
		this.dbUrl = dbUrl;
	}

	void start() throws IOException {
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
		Thread t = new Thread(this::acceptLoop, "card-gateway");
		t.setDaemon(true);
		t.start();
	}

	void stop() {
		try {
			if (server != null)
				server.close();
		} catch (IOException e) {
			// closing anyway
		}
	}

	synchronized Integer giftBalance(String card) throws SQLException {
		try (Connection db = DriverManager.getConnection(dbUrl)) {
			return balance(db, card);
		}
	}

	private void acceptLoop() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				Thread t = new Thread(() -> serve(s), "card-gateway-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	/** One connection per client transaction; every message gets one answer, written in one piece. */
	private void serve(Socket socket) {
		try (Socket s = socket; DataInputStream in = new DataInputStream(s.getInputStream())) {
			OutputStream out = s.getOutputStream();
			byte[] head = new byte[HEAD_SIZE];
			while (true) {
				in.readFully(head);
				ByteBuffer h = ByteBuffer.wrap(head);
				byte dataId = h.get();
				int command = h.get();
				int stamp = h.getInt();
				int size = h.getShort() & 0xFFFF;
				if (size < HEAD_SIZE)
					return;
				byte[] body = new byte[size - HEAD_SIZE];
				in.readFully(body);
				int request = REQUESTS.contains(command) ? command : command - 2;
				if (!REQUESTS.contains(request))
					return;
				out.write(answer(dataId, command, request, stamp, body));
				out.flush();
			}
		} catch (IOException e) {
			// the client closes the connection when it has its answer
		}
	}

	/** The first REQ runs the transaction and is acked WORKING; its resends and QUERYs get the FINISHED result. */
	private byte[] answer(byte dataId, int command, int request, int stamp, byte[] body) {
		String key = dataId + "/" + stamp + "/" + request;
		byte[] ack;
		synchronized (this) {
			ack = results.get(key);
			if (ack == null) {
				if (command == request) {
					results.put(key, run(request, dataId, stamp, body));
					ack = status(STATUS_WORKING);
				} else
					ack = status(STATUS_NOTEXISTS);
			}
		}
		try {
			byte[] crypt = des(Cipher.ENCRYPT_MODE, dataId, stamp, ack);
			ByteBuffer msg = ByteBuffer.allocate(HEAD_SIZE + crypt.length);
			msg.put(dataId).put((byte) (request + 1)).putInt(stamp).putShort((short) (HEAD_SIZE + crypt.length)).put(crypt);
			return msg.array();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] des(int mode, String key, String iv, byte[] data) throws GeneralSecurityException {
		Cipher c = Cipher.getInstance("DES/CBC/NoPadding");
		c.init(mode, new SecretKeySpec(Arrays.copyOf(key.getBytes(StandardCharsets.US_ASCII), 8), "DES"),
				new IvParameterSpec(Arrays.copyOf(iv.getBytes(StandardCharsets.US_ASCII), 8)));
		return c.doFinal(mode == Cipher.ENCRYPT_MODE ? Arrays.copyOf(data, (data.length + 7) / 8 * 8) : data);
	}

	private static byte[] des(int mode, byte dataId, int stamp, byte[] data) throws GeneralSecurityException {
		return des(mode, String.format("%08d", dataId), String.format("%08x", stamp).toUpperCase(), data);
	}

	/** The request fields the client fills (CCRequestData, 707 bytes). */
	private static final class Request {
		int refId, orderId, payId, operId, allowPartial, amount, tip, tax;
		String cardType, cardId, magData;

		Request(byte[] plain) {
			ByteBuffer b = ByteBuffer.wrap(plain);
			refId = b.getInt();
			orderId = b.getInt();
			payId = b.getInt();
			operId = b.getInt();
			allowPartial = b.get();
			amount = b.getInt();
			tip = b.getInt();
			tax = b.getInt();
			cardType = text(plain, 33, 21);
			cardId = text(plain, 54, 21);
			magData = text(plain, 387, 256);	// an EMV TerminalId (643, 64) brings no card data to this stand-in
		}

		private static String text(byte[] b, int off, int len) {
			return new String(b, off, len).trim();
		}
	}

	/** The outcome of one transaction, written to posdb and returned as the ack. */
	private static final class Result {
		int retVal, logId, authAmt, balance;
		String msg = "", card = "", cardType = "", authCode = "", refNo = "", refAuthCode = "", refRefNo = "";

		Result decline(int code, String text) {
			retVal = code;
			msg = text;
			authAmt = 0;
			return this;
		}
	}

	/** The referenced logCreditCardTransaction row of a capture, adjust or void. */
	private static final class Ref {
		int style, amount;
		boolean approved, voided;
		String card, cardType, authCode, refNo;
	}

	private byte[] run(int request, byte dataId, int stamp, byte[] body) {
		Result r = new Result();
		Request q;
		try {
			byte[] plain = des(Cipher.DECRYPT_MODE, dataId, stamp, body);
			if (plain.length < REQ_SIZE)
				return finished(r.decline(RET_ERROR, "INVALID REQUEST"));
			q = new Request(plain);
		} catch (GeneralSecurityException | RuntimeException e) {
			return finished(r.decline(RET_ERROR, "INVALID REQUEST"));
		}
		try (Connection db = DriverManager.getConnection(dbUrl)) {
			db.setAutoCommit(false);
			r.cardType = q.cardType;
			r.authAmt = q.amount;
			Ref ref = q.refId > 0 ? loadRef(db, q.refId) : null;
			switch (request) {
				case 1:		// AUTH
				case 65:	// GIF_BALANCE
				case 68:	// GIF_SALE
				case 74:	// GIF_ISSUE
				case 77:	// GIF_RELOAD
					swiped(db, request, q, r);
					break;
				case 4:		// CAPTURE (with RefDBId 0 it is the sale of provider 0, which carries no card)
				case 10:	// ADJUST
				case 19:	// VOID
				case 80:	// GIF_VOID
					if (q.refId == 0 && request == 4) {
						r.card = q.cardId;
						r.authCode = code(request, q, r.card).substring(0, 6);
					} else if (ref == null)
						r.decline(RET_NOT_FOUND, "TRANSACTION NOT FOUND");
					else if (!ref.approved)
						r.decline(RET_DECLINED, "TRANSACTION WAS NOT APPROVED");
					else if (ref.voided)
						r.decline(RET_DECLINED, "TRANSACTION ALREADY VOIDED");
					else
						referenced(db, request, q, ref, r);
					break;
				default:
					r.decline(RET_UNSUPPORTED, "UNSUPPORTED TRANSACTION");
					break;
			}
			if (r.cardType.isEmpty())
				r.cardType = cardType(r.card);
			if (r.refNo.isEmpty())
				r.refNo = code(request, q, r.card).substring(6);
			if (r.retVal == 0 && (request == 19 || request == 80)) {
				try (PreparedStatement ps = db.prepareStatement("update logCreditCardTransaction set Voided = 1 where LogId = ?")) {
					ps.setInt(1, q.refId);
					ps.executeUpdate();
				}
			}
			r.logId = log(db, request, q, r);
			db.commit();
		} catch (SQLException e) {
			r.decline(RET_ERROR, "DATABASE ERROR");
		}
		return finished(r);
	}

	/** Transactions that carry the swiped track: credit AUTH and the gift-card requests. */
	private void swiped(Connection db, int request, Request q, Result r) throws SQLException {
		Matcher m = TRACK2.matcher(q.magData);
		if (!m.find() && !(m = TRACK1.matcher(q.magData)).find()) {
			r.decline(RET_BAD_CARD, "NO CARD DATA");
			return;
		}
		r.card = m.group(1);
		String exp = m.group(2);
		if (exp == null && request == 1) {
			r.decline(RET_BAD_CARD, "INVALID CARD DATA");
			return;
		}
		if (exp != null) {
			int month = Integer.parseInt(exp.substring(2));
			if (month < 1 || month > 12) {
				r.decline(RET_BAD_CARD, "INVALID CARD DATA");
				return;
			}
			if (YearMonth.of(2000 + Integer.parseInt(exp.substring(0, 2)), month).isBefore(YearMonth.now())) {
				r.decline(RET_EXPIRED, "DECLINED: CARD EXPIRED");
				return;
			}
		}
		r.authCode = code(request, q, r.card).substring(0, 6);
		Integer balance = balance(db, r.card);
		if (request == 1) {
			// a credit AUTH on an issued gift (prepaid) card draws its balance; short of it, the balance is
			// approved when the request allows partial approval
			if (balance != null && q.amount > balance) {
				if (q.allowPartial != 1)
					r.decline(RET_NO_FUNDS, "DECLINED: INSUFFICIENT BALANCE");
				else
					r.authAmt = balance;
			}
			if (balance != null && r.retVal == 0)
				r.balance = balance - r.authAmt;
			return;
		}
		if (request == 74) {
			if (balance != null) {
				r.decline(RET_DECLINED, "CARD ALREADY ISSUED");
				return;
			}
			balance = 0;
		} else if (balance == null) {
			r.decline(RET_INACTIVE, "CARD NOT ACTIVE");
			return;
		}
		if (request == 68 && q.amount > balance && q.allowPartial != 1) {
			r.balance = balance;
			r.decline(RET_NO_FUNDS, "DECLINED: INSUFFICIENT BALANCE");
			return;
		}
		if (request == 68)
			r.authAmt = Math.min(q.amount, balance);
		r.balance = balance + (request == 68 ? -r.authAmt : request == 65 ? 0 : q.amount);
		if (request == 65)
			r.authAmt = 0;
	}

	/** Capture, adjust and void act on the card and authorisation of the row they reference. */
	private void referenced(Connection db, int request, Request q, Ref ref, Result r) throws SQLException {
		r.card = ref.card;
		if (r.cardType.isEmpty())
			r.cardType = ref.cardType;
		r.authCode = ref.authCode;
		r.refAuthCode = ref.authCode;
		r.refRefNo = ref.refNo;
		boolean gift = ref.style == 68 || ref.style == 74 || ref.style == 77;
		if (request == 80 ? !gift : gift || ref.style == 19 || ref.style == 80 || ref.style == 65) {
			r.decline(RET_DECLINED, "TRANSACTION CANNOT BE " + (request == 10 ? "ADJUSTED" : request == 4 ? "CAPTURED" : "VOIDED"));
			return;
		}
		if (request != 80)
			return;
		Integer balance = balance(db, ref.card);
		int change = ref.style == 68 ? ref.amount : -ref.amount;
		if (balance == null)
			r.decline(RET_INACTIVE, "CARD NOT ACTIVE");
		else if (balance + change < 0)
			r.decline(RET_NO_FUNDS, "DECLINED: CARD BALANCE ALREADY USED");
		if (r.retVal != 0)
			return;
		r.balance = balance + change;
		r.authAmt = ref.amount;
	}

	/**
	 * A gift card's balance in cents from its approved, unvoided issue, reload, sale and credit AUTH rows, or null while it has
	 * no such issue row (not issued, or its issue voided).
	 */
	private static Integer balance(Connection db, String card) throws SQLException {
		int sum = 0;
		boolean issued = false;
		try (PreparedStatement ps = db.prepareStatement("select Style, Amount, OrderId, PayId, CardId from logCreditCardTransaction "
				+ "where Style in (1, 68, 74, 77) and Result = '0' and Voided = 0 and Last4CN = ?")) {
			ps.setString(1, card.length() > 4 ? card.substring(card.length() - 4) : card);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					if (card.equals(card(rs))) {
						int style = rs.getInt("Style");
						sum += style == 68 || style == 1 ? -cents(rs.getBigDecimal("Amount")) : cents(rs.getBigDecimal("Amount"));
						issued |= style == 74;
					}
				}
			}
		}
		return issued ? sum : null;
	}

	/** The card number of a logCreditCardTransaction row: CardId is DES-CBC with key %08d OrderId, iv %08X PayId. */
	private static String card(ResultSet rs) throws SQLException {
		byte[] crypt = rs.getBytes("CardId");
		if (crypt == null || crypt.length == 0)
			return "";
		try {
			return new String(des(Cipher.DECRYPT_MODE, String.format("%08d", rs.getInt("OrderId")),
					String.format("%08x", rs.getInt("PayId")).toUpperCase(), crypt), StandardCharsets.US_ASCII).trim();
		} catch (GeneralSecurityException e) {
			return "";
		}
	}

	/** Authorisation code (6 digits) and reference (10 digits) computed from the request. */
	private static String code(int request, Request q, String card) {
		CRC32 crc = new CRC32();
		crc.update((request + "|" + q.orderId + "|" + q.payId + "|" + q.amount + "|" + q.tip + "|" + card).getBytes(StandardCharsets.US_ASCII));
		long v = crc.getValue();
		return String.format("%06d%010d", v % 1000000, v);
	}

	private static String cardType(String card) {
		if (card.startsWith("4"))
			return "VISA";
		if (card.startsWith("5"))
			return "M/C";
		if (card.startsWith("34") || card.startsWith("37"))
			return "AMEX";
		if (card.startsWith("6"))
			return "DISCOVER";
		return card.isEmpty() ? "" : "UNKNOWN";
	}

	private static int cents(BigDecimal money) {
		return money == null ? 0 : money.movePointRight(2).intValue();
	}

	private static BigDecimal money(int cents) {
		return BigDecimal.valueOf(cents, 2);
	}

	private Ref loadRef(Connection db, int logId) throws SQLException {
		try (PreparedStatement ps = db.prepareStatement("select * from logCreditCardTransaction where LogId = ?")) {
			ps.setInt(1, logId);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next())
					return null;
				Ref ref = new Ref();
				ref.style = rs.getInt("Style");
				ref.amount = cents(rs.getBigDecimal("Amount"));
				ref.approved = "0".equals(nz(rs.getString("Result")));
				ref.voided = rs.getInt("Voided") == 1;
				ref.cardType = nz(rs.getString("CardType"));
				ref.authCode = nz(rs.getString("AuthCode"));
				ref.refNo = nz(rs.getString("RefNo"));
				ref.card = card(rs);
				return ref;
			}
		}
	}

	private static String nz(String s) {
		return s == null ? "" : s.trim();
	}

	/** Inserts the transaction row and returns its LogId. */
	private static int log(Connection db, int request, Request q, Result r) throws SQLException {
		byte[] cardId = null;
		if (!r.card.isEmpty()) {
			try {
				cardId = des(Cipher.ENCRYPT_MODE, String.format("%08d", q.orderId), String.format("%08x", q.payId).toUpperCase(),
						r.card.getBytes(StandardCharsets.US_ASCII));
			} catch (GeneralSecurityException e) {
				throw new SQLException(e);
			}
		}
		Timestamp now = new Timestamp(System.currentTimeMillis());
		Object[] values = { request, request, (int) STATUS_FINISHED, q.refId, r.refAuthCode, r.refRefNo, q.operId, q.orderId, q.payId,
				money(r.authAmt), money(r.retVal == 0 ? q.tip : 0), money(q.amount), money(q.tax), cardId, r.cardType,
				r.retVal == 0 ? r.authCode : "", r.refNo, String.valueOf(r.retVal),
				r.card.length() > 4 ? r.card.substring(r.card.length() - 4) : r.card, now, now,
				LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE), 0, 0, 0 };
		try (PreparedStatement ps = db.prepareStatement("insert into logCreditCardTransaction(Style, StatStyle, Status, RefLogId, "
				+ "RefAuthCode, RefRefNo, OperId, OrderId, PayId, Amount, Tip, ReqAmount, Tax, CardId, CardType, AuthCode, RefNo, "
				+ "Result, Last4CN, RequestTime, RespondTime, BatchId, Closed, Partially, Voided) "
				+ "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
			for (int i = 0; i < values.length; i++)
				ps.setObject(i + 1, values[i]);
			ps.executeUpdate();
			try (ResultSet keys = ps.getGeneratedKeys()) {
				return keys.next() ? keys.getInt(1) : 0;
			}
		}
	}

	private static byte[] status(byte status) {
		byte[] ack = new byte[ACK_SIZE];
		ack[0] = status;
		return ack;
	}

	/** The ack plaintext (CCAckData): fixed fields up to 341 bytes, then RetMsg. */
	private static byte[] finished(Result r) {
		byte[] msg = r.msg.getBytes(StandardCharsets.US_ASCII);
		ByteBuffer b = ByteBuffer.allocate(ACK_SIZE + msg.length);
		b.put(STATUS_FINISHED).putInt(r.retVal).putInt(r.logId);
		put(b, 9, LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE), 17);
		put(b, 26, r.refNo, 33);
		put(b, 59, r.retVal == 0 ? r.authCode : "", 33);
		put(b, 157, r.cardType, 21);
		put(b, 178, r.card, 21);
		b.position(204);
		b.putInt(r.authAmt).putInt(r.balance);
		put(b, ACK_SIZE, r.msg, msg.length);
		return b.array();
	}

	private static void put(ByteBuffer b, int off, String s, int width) {
		byte[] bytes = s.getBytes(StandardCharsets.US_ASCII);
		b.position(off);
		b.put(bytes, 0, Math.min(bytes.length, width));
	}
}
