/*
 * Stand-in for SQL Server (posdb): TDS TYPE_INFO and the value formats of the data types that the
 * JDBC driver sends as RPC parameters and that the stand-in sends as columns and OUTPUT values
 * ([MS-TDS] 2.2.5). Part of the test stand-ins in stubs/, not of the client.
 */
package stub.posdb;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;

/**
 * Converts between TDS value formats and Java values for only a subset of SQL Server's data types;
 * a TYPE_INFO of any other type fails. Every string column goes out with one fixed collation, and
 * collations in incoming parameters are skipped rather than used to decode text.
 */
final class TdsType {
	static final int INTN = 0x26, BITN = 0x68, FLTN = 0x6D, MONEYN = 0x6E, DATETIMEN = 0x6F;
	static final int DECIMALN = 0x6A, NUMERICN = 0x6C, DATEN = 0x28, TIMEN = 0x29, DATETIME2N = 0x2A;
	static final int BIGVARBINARY = 0xA5, BIGBINARY = 0xAD, BIGVARCHAR = 0xA7, BIGCHAR = 0xAF;
	static final int NVARCHAR = 0xE7, NCHAR = 0xEF;
	/** SQL_Latin1_General_CP1_CI_AS: LCID 0x0409, case-insensitive, sort id 52 (code page 1252). */
	static final byte[] COLLATION = {0x09, 0x04, (byte) 0xD0, 0x00, 0x34};
	private static final Charset CP1252 = Charset.forName("windows-1252");
	private static final LocalDate BASE_1900 = LocalDate.of(1900, 1, 1);
	private static final LocalDate BASE_0001 = LocalDate.of(1, 1, 1);
	private static final int PLP = 0xFFFF;

	final int type;
	final int len;
	final int prec;
	final int scale;

	TdsType(int type, int len, int prec, int scale) {
		this.type = type;
		this.len = len;
		this.prec = prec;
		this.scale = scale;
	}

	static final TdsType INT = new TdsType(INTN, 4, 0, 0);

	/** The TDS type a column of an H2 result goes out as. */
	static TdsType forColumn(ResultSetMetaData md, int col) throws SQLException {
		int p = md.getPrecision(col);
		switch (md.getColumnType(col)) {
		case Types.INTEGER:
			return INT;
		case Types.SMALLINT:
		case Types.TINYINT:
			// These go out as 2-byte ints, where SQL Server sends its tinyint columns with length
			// 1.
			return new TdsType(INTN, 2, 0, 0);
		case Types.BIGINT:
			return new TdsType(INTN, 8, 0, 0);
		case Types.BOOLEAN:
		case Types.BIT:
			return new TdsType(BITN, 1, 0, 0);
		case Types.REAL:
			return new TdsType(FLTN, 4, 0, 0);
		case Types.FLOAT:
		case Types.DOUBLE:
			return new TdsType(FLTN, 8, 0, 0);
		case Types.DECIMAL:
		case Types.NUMERIC:
			if ("DECFLOAT".equals(md.getColumnTypeName(col)))
				return new TdsType(FLTN, 8, 0, 0); // H2's result of money * float: no fixed scale
			int prec = Math.max(1, Math.min(38, p));
			int scale = Math.max(0, md.getScale(col) - Math.max(0, p - 38));
			return new TdsType(DECIMALN, decimalLength(prec), prec, Math.min(prec, scale));
		case Types.DATE:
		case Types.TIME:
		case Types.TIMESTAMP:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			// All date and time columns go out as 8-byte datetime. Date, time and datetime2
			// columns therefore reach the client with datetime's range and 1/300 s precision, not
			// as the types SQL Server sends for them.
			return new TdsType(DATETIMEN, 8, 0, 0);
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
		case Types.BLOB:
			return new TdsType(BIGVARBINARY, p > 0 && p <= 8000 ? p : PLP, 0, 0);
		default:
			return new TdsType(NVARCHAR, p > 0 && p <= 4000 ? 2 * p : PLP, 0, 0);
		}
	}

	private static int decimalLength(int prec) {
		return prec <= 9 ? 5 : prec <= 19 ? 9 : prec <= 28 ? 13 : 17;
	}

	private boolean isPlp() {
		return len == PLP && (type == BIGVARBINARY || type == BIGVARCHAR || type == NVARCHAR);
	}

	private boolean hasCollation() {
		return type == BIGVARCHAR || type == BIGCHAR || type == NVARCHAR || type == NCHAR;
	}

	/** Reads a TYPE_INFO of one of the types above. */
	static TdsType read(ByteBuffer in) throws SQLException {
		int type = in.get() & 0xFF;
		switch (type) {
		case INTN:
		case BITN:
		case FLTN:
		case MONEYN:
		case DATETIMEN:
			return new TdsType(type, in.get() & 0xFF, 0, 0);
		case DECIMALN:
		case NUMERICN:
			int len = in.get() & 0xFF;
			int prec = in.get() & 0xFF;
			return new TdsType(type, len, prec, in.get() & 0xFF);
		case DATEN:
			return new TdsType(type, 3, 0, 0);
		case TIMEN:
		case DATETIME2N:
			return new TdsType(type, 0, 0, in.get() & 0xFF);
		case BIGVARBINARY:
		case BIGBINARY:
			return new TdsType(type, in.getShort() & 0xFFFF, 0, 0);
		case BIGVARCHAR:
		case BIGCHAR:
		case NVARCHAR:
		case NCHAR:
			TdsType t = new TdsType(type, in.getShort() & 0xFFFF, 0, 0);
			// The five collation bytes are skipped, so varchar and char values are always decoded
			// as code page 1252, whatever collation the client sent.
			in.position(in.position() + 5);
			return t;
		default:
			throw new SQLException(String.format("The stand-in does not support TDS data type 0x%02X.", type));
		}
	}

	void writeInfo(TdsOut o) {
		o.b(type);
		switch (type) {
		case DECIMALN:
		case NUMERICN:
			o.b(len);
			o.b(prec);
			o.b(scale);
			break;
		case DATEN:
			break;
		case TIMEN:
		case DATETIME2N:
			o.b(scale);
			break;
		case BIGVARBINARY:
		case BIGBINARY:
			o.s(len);
			break;
		case BIGVARCHAR:
		case BIGCHAR:
		case NVARCHAR:
		case NCHAR:
			o.s(len);
			o.bytes(COLLATION);
			break;
		default:
			o.b(len);
		}
	}

	/** Reads one value in this type's format; null for NULL. */
	Object readValue(ByteBuffer in) {
		if (type == BIGVARBINARY || type == BIGBINARY || hasCollation()) {
			byte[] data = readVarBytes(in);
			if (data == null || type == BIGVARBINARY || type == BIGBINARY)
				return data;
			return new String(data, type == NVARCHAR || type == NCHAR ? StandardCharsets.UTF_16LE : CP1252);
		}
		int n = in.get() & 0xFF;
		if (n == 0)
			return null;
		switch (type) {
		case INTN:
			return n == 1 ? (Object) (in.get() & 0xFF) : n == 2 ? (Object) (int) in.getShort()
					: n == 4 ? (Object) in.getInt() : (Object) in.getLong();
		case BITN:
			return in.get() != 0;
		case FLTN:
			return n == 4 ? (double) in.getFloat() : in.getDouble();
		case MONEYN:
			long money = n == 4 ? in.getInt() : ((long) in.getInt() << 32) | (in.getInt() & 0xFFFFFFFFL);
			return BigDecimal.valueOf(money, 4);
		case DECIMALN:
		case NUMERICN:
			boolean positive = in.get() == 1;
			byte[] mag = new byte[n - 1];
			for (int i = mag.length - 1; i >= 0; i--)
				mag[i] = in.get();
			BigDecimal d = new BigDecimal(new BigInteger(1, mag), scale);
			return positive ? d : d.negate();
		case DATETIMEN:
			if (n == 4) {
				int days = in.getShort() & 0xFFFF;
				return BASE_1900.plusDays(days).atStartOfDay().plusMinutes(in.getShort() & 0xFFFF);
			}
			int days = in.getInt();
			long ticks = in.getInt() & 0xFFFFFFFFL;
			return BASE_1900.plusDays(days).atStartOfDay().plusNanos(ticks * 10_000_000L / 3);
		case DATEN:
			return BASE_0001.plusDays(read3(in));
		case TIMEN:
			return LocalTime.ofNanoOfDay(readTime(in, n));
		default: // DATETIME2N
			long nanos = readTime(in, n - 3);
			return BASE_0001.plusDays(read3(in)).atStartOfDay().plusNanos(nanos);
		}
	}

	private long readTime(ByteBuffer in, int n) {
		long v = 0;
		for (int i = 0; i < n; i++)
			v |= (long) (in.get() & 0xFF) << (8 * i);
		for (int i = scale; i < 9; i++)
			v *= 10;
		return v;
	}

	private static int read3(ByteBuffer in) {
		return (in.get() & 0xFF) | (in.get() & 0xFF) << 8 | (in.get() & 0xFF) << 16;
	}

	private byte[] readVarBytes(ByteBuffer in) {
		if (!isPlp()) {
			int n = in.getShort() & 0xFFFF;
			if (n == 0xFFFF)
				return null;
			byte[] data = new byte[n];
			in.get(data);
			return data;
		}
		long total = in.getLong();
		if (total == -1L)
			return null;
		TdsOut data = new TdsOut();
		for (int n = in.getInt(); n != 0; n = in.getInt()) {
			byte[] chunk = new byte[n];
			in.get(chunk);
			data.bytes(chunk);
		}
		return data.toArray();
	}

	/** Writes value (any of the Java types H2 or readValue give, or null) in this type's format. */
	void writeValue(TdsOut o, Object v) throws SQLException {
		if (type == BIGVARBINARY || type == BIGBINARY || hasCollation()) {
			writeVarBytes(o, v == null ? null : hasCollation() ? text(v) : bytes(v));
			return;
		}
		if (v == null) {
			o.b(0);
			return;
		}
		switch (type) {
		case INTN:
			long x = number(v).longValue();
			o.b(len);
			if (len == 1)
				o.b((int) x);
			else if (len == 2)
				o.s((int) x);
			else if (len == 4)
				o.i((int) x);
			else
				o.l(x);
			break;
		case BITN:
			o.b(1);
			o.b(number(v).intValue() != 0 ? 1 : 0);
			break;
		case FLTN:
			o.b(len);
			if (len == 4)
				o.i(Float.floatToIntBits(number(v).floatValue()));
			else
				o.l(Double.doubleToLongBits(number(v).doubleValue()));
			break;
		case MONEYN:
			long money = decimal(v).setScale(4, RoundingMode.HALF_UP).unscaledValue().longValue();
			o.b(len);
			if (len == 4) {
				o.i((int) money);
			} else {
				o.i((int) (money >> 32));
				o.i((int) money);
			}
			break;
		case DECIMALN:
		case NUMERICN:
			BigInteger unscaled = decimal(v).setScale(scale, RoundingMode.HALF_UP).unscaledValue();
			byte[] be = unscaled.abs().toByteArray();
			if (be.length - (be[0] == 0 ? 1 : 0) > len - 1)
				throw new SQLException("Arithmetic overflow error converting numeric to data type numeric.");
			o.b(len);
			o.b(unscaled.signum() < 0 ? 0 : 1);
			for (int i = 0; i < len - 1; i++)
				o.b(i < be.length ? be[be.length - 1 - i] : 0);
			break;
		case DATETIMEN:
			LocalDateTime t = dateTime(v);
			long days = ChronoUnit.DAYS.between(BASE_1900, t.toLocalDate());
			long ticks = Math.round(t.toLocalTime().toNanoOfDay() * 3 / 10_000_000.0);
			if (ticks >= 300L * 86400) {
				days++;
				ticks = 0;
			}
			if (len == 4) {
				o.b(4);
				o.s((int) days);
				// For smalldatetime only the hour and minute are kept and the seconds are dropped,
				// where SQL Server rounds to the nearest minute.
				o.s(t.getHour() * 60 + t.getMinute());
			} else {
				o.b(8);
				o.i((int) days);
				o.i((int) ticks);
			}
			break;
		case DATEN:
			o.b(3);
			write3(o, ChronoUnit.DAYS.between(BASE_0001, dateTime(v).toLocalDate()));
			break;
		case TIMEN:
			int tn = timeBytes();
			o.b(tn);
			writeTime(o, dateTime(v).toLocalTime(), tn);
			break;
		default: // DATETIME2N
			LocalDateTime dt = dateTime(v);
			int n = timeBytes();
			o.b(n + 3);
			writeTime(o, dt.toLocalTime(), n);
			write3(o, ChronoUnit.DAYS.between(BASE_0001, dt.toLocalDate()));
		}
	}

	private int timeBytes() {
		return scale <= 2 ? 3 : scale <= 4 ? 4 : 5;
	}

	private void writeTime(TdsOut o, LocalTime t, int n) {
		long v = t.toNanoOfDay();
		for (int i = scale; i < 9; i++)
			v /= 10;
		for (int i = 0; i < n; i++)
			o.b((int) (v >> (8 * i)));
	}

	private static void write3(TdsOut o, long v) {
		o.b((int) v);
		o.b((int) (v >> 8));
		o.b((int) (v >> 16));
	}

	private byte[] text(Object v) throws SQLException {
		String s = v instanceof Clob ? ((Clob) v).getSubString(1, (int) ((Clob) v).length())
				: v instanceof byte[] ? new String((byte[]) v, StandardCharsets.UTF_8) : String.valueOf(v);
		return s.getBytes(type == NVARCHAR || type == NCHAR ? StandardCharsets.UTF_16LE : CP1252);
	}

	private void writeVarBytes(TdsOut o, byte[] data) {
		if (!isPlp()) {
			o.s(data == null ? 0xFFFF : data.length);
			if (data != null)
				o.bytes(data);
			return;
		}
		if (data == null) {
			o.l(-1L);
			return;
		}
		o.l(data.length);
		if (data.length > 0) {
			o.i(data.length);
			o.bytes(data);
		}
		o.i(0);
	}

	static Number number(Object v) throws SQLException {
		if (v instanceof Number)
			return (Number) v;
		if (v instanceof Boolean)
			return (Boolean) v ? 1 : 0;
		try {
			return new BigDecimal(String.valueOf(v).trim());
		} catch (NumberFormatException e) {
			throw new SQLException("Conversion failed when converting the value '" + v + "' to a number.");
		}
	}

	private static BigDecimal decimal(Object v) throws SQLException {
		Number n = number(v);
		return n instanceof BigDecimal ? (BigDecimal) n : new BigDecimal(n.toString());
	}

	static LocalDateTime dateTime(Object v) throws SQLException {
		if (v instanceof LocalDateTime)
			return (LocalDateTime) v;
		if (v instanceof Timestamp)
			return ((Timestamp) v).toLocalDateTime();
		if (v instanceof java.sql.Date)
			return ((java.sql.Date) v).toLocalDate().atStartOfDay();
		if (v instanceof java.sql.Time)
			return BASE_1900.atTime(((java.sql.Time) v).toLocalTime());
		if (v instanceof LocalDate)
			return ((LocalDate) v).atStartOfDay();
		if (v instanceof LocalTime)
			return BASE_1900.atTime((LocalTime) v);
		if (v instanceof OffsetDateTime)
			return ((OffsetDateTime) v).toLocalDateTime();
		String s = String.valueOf(v).trim();
		try {
			return s.length() <= 10 ? LocalDate.parse(s).atStartOfDay() : Timestamp.valueOf(s).toLocalDateTime();
		} catch (RuntimeException e) {
			throw new SQLException("Conversion failed when converting date and/or time from character string.");
		}
	}

	private static byte[] bytes(Object v) throws SQLException {
		if (v instanceof byte[])
			return (byte[]) v;
		if (v instanceof Blob)
			return ((Blob) v).getBytes(1, (int) ((Blob) v).length());
		return String.valueOf(v).getBytes(StandardCharsets.UTF_8);
	}
}
