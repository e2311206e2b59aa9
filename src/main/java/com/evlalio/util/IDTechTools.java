package com.evlalio.util;

/**
 * Helpers for IDTech reader debug output.
 */
public class IDTechTools {
	/**
	 * Upper-case hex of each byte, separated by spaces ("02 53 1A"); "" for null or empty data.
	 */
	public static String byteToHexString(byte[] data) {
		if (data == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			if (i > 0)
				sb.append(' ');
			sb.append(String.format("%02X", data[i] & 0xff));
		}
		return sb.toString();
	}
}
