package com.ixdedor.util.conn;

/**
 * Standard Base64 (RFC 4648 alphabet, '=' padding) on one line, as HTTP headers need it.
 */
public final class Base64 {

	private Base64() {
	}

	/**
	 * No line breaks are added, e.g. a 20-byte digest gives 28 characters ending in "=".
	 */
	public static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}
}
