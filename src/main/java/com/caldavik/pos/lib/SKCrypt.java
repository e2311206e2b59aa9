package com.caldavik.pos.lib;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Digest and cipher helpers: MD5, hex text, DES-CBC (card gateway, stored card numbers) and
 * 3DES-CBC (license blobs). Encoding fills the data with zero bytes up to a multiple of 8;
 * decoding removes no padding, so the result has the length of the cipher text.
 */
public class SKCrypt {
	private static final int BLOCK_SIZE = 8;

	public static byte[] md5(byte[] data) {
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Upper-case hex of each byte, joined by separator.
	 */
	public static String toHexString(byte[] data, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			if (i > 0 && separator != null)
				sb.append(separator);
			sb.append(String.format("%02X", data[i] & 0xff));
		}
		return sb.toString();
	}

	/**
	 * key and iv: 8 bytes each.
	 */
	public static byte[] encodeDES_CBC(byte[] key, byte[] iv, byte[] data) throws Exception {
		return crypt("DES", Cipher.ENCRYPT_MODE, Arrays.copyOf(key, 8), iv, zeroFill(data));
	}

	public static byte[] decodeDES_CBC(byte[] key, byte[] iv, byte[] data) throws Exception {
		return crypt("DES", Cipher.DECRYPT_MODE, Arrays.copyOf(key, 8), iv, data);
	}

	/**
	 * key: 24 bytes or more (only the first 24 are used), or 16 (two-key 3DES); iv: 8 bytes.
	 */
	public static byte[] encode_3DES_CBC(byte[] key, byte[] iv, byte[] data) throws Exception {
		return crypt("DESede", Cipher.ENCRYPT_MODE, desedeKey(key), iv, zeroFill(data));
	}

	public static byte[] decode_3DES_CBC(byte[] key, byte[] iv, byte[] data) throws Exception {
		return crypt("DESede", Cipher.DECRYPT_MODE, desedeKey(key), iv, data);
	}

	private static byte[] crypt(String algorithm, int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance(algorithm + "/CBC/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, algorithm), new IvParameterSpec(iv, 0, BLOCK_SIZE));
		return cipher.doFinal(data);
	}

	private static byte[] desedeKey(byte[] key) {
		if (key.length == 16) {
			byte[] k = Arrays.copyOf(key, 24);
			System.arraycopy(key, 0, k, 16, 8);
			return k;
		}
		return Arrays.copyOf(key, 24);
	}

	private static byte[] zeroFill(byte[] data) {
		int n = (data.length + BLOCK_SIZE - 1) / BLOCK_SIZE * BLOCK_SIZE;
		return n == data.length ? data : Arrays.copyOf(data, n);
	}
}
