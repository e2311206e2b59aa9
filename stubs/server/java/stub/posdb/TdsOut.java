/*
 * Stand-in for SQL Server (posdb): a growing little-endian buffer in which the TDS front end builds
 * one response before it goes out in packets. Part of the test stand-ins in stubs/, not of the client.
 */
package stub.posdb;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

final class TdsOut {
	private byte[] mBuf = new byte[8192];
	private int mLen;

	private void room(int n) {
		if (mLen + n > mBuf.length)
			mBuf = Arrays.copyOf(mBuf, Math.max(mBuf.length * 2, mLen + n));
	}

	void b(int v) {
		room(1);
		mBuf[mLen++] = (byte) v;
	}

	void s(int v) {
		b(v);
		b(v >> 8);
	}

	void i(int v) {
		s(v);
		s(v >> 16);
	}

	void l(long v) {
		i((int) v);
		i((int) (v >> 32));
	}

	void bytes(byte[] data) {
		room(data.length);
		System.arraycopy(data, 0, mBuf, mLen, data.length);
		mLen += data.length;
	}

	void utf16(String s) {
		bytes(s.getBytes(StandardCharsets.UTF_16LE));
	}

	/** B_VARCHAR: a one-byte character count, then UTF-16LE. */
	void bvarchar(String s) {
		b(s.length());
		utf16(s);
	}

	/** US_VARCHAR: a two-byte character count, then UTF-16LE. */
	void usvarchar(String s) {
		s(s.length());
		utf16(s);
	}

	int size() {
		return mLen;
	}

	/** Writes a two-byte length back at pos (token lengths known only at their end). */
	void putShort(int pos, int v) {
		mBuf[pos] = (byte) v;
		mBuf[pos + 1] = (byte) (v >> 8);
	}

	byte[] array() {
		return mBuf;
	}

	byte[] toArray() {
		return Arrays.copyOf(mBuf, mLen);
	}

	void clear() {
		mLen = 0;
	}
}
