/*
 * Stand-in for org.kobjects.base64.Base64 (kobjects, shipped inside the ksoap2-android jars; not
 * served by any registry): standard Base64 on top of java.util.Base64. decode skips whitespace
 * and line breaks.
 */
package org.kobjects.base64;

public class Base64 {
	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String s) {
		return java.util.Base64.getDecoder().decode(s.replaceAll("\\s", ""));
	}
}
