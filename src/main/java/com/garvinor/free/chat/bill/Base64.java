package com.garvinor.free.chat.bill;

/**
 * Base64 text of image bytes for the chat page: standard alphabet, '=' padding, no line breaks.
 */
public class Base64 {
	public static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}
}
