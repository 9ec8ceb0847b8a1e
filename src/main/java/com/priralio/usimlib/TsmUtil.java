/*
 * Thin wrappers over android.util.Log, plus conversion between bytes and uppercase two-digit hex
 * text.
 */
package com.priralio.usimlib;

import android.util.Log;

public class TsmUtil {
	public static void logd(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void logi(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void loge(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void loge(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}

	public static String bytesToHex(byte[] bytes) {
		return bytes == null ? null : bytesToHex(bytes, 0, bytes.length);
	}

	public static String bytesToHex(byte[] bytes, int offset, int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = offset; i < offset + length; i++) {
			// For example, bytes 0x0A and 0xFF give "0AFF"; %02X prints a negative byte as its two
			// low hex digits.
			sb.append(String.format("%02X", bytes[i]));
		}
		return sb.toString();
	}

	public static byte[] hexToBytes(String hex) {
		// For example, "0AFF" gives 0x0A and 0xFF. An odd length drops the last character, and a
		// non-hex pair throws NumberFormatException.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}
}
