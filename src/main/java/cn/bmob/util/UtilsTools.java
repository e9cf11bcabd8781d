/*
 * Converts bytes to and from Base64 text.
 */
package cn.bmob.util;

import android.util.Base64;

/**
 * The payload encoding of the init and ad posts and of uploaded file content: Base64 on one line.
 */
public class UtilsTools {

	public static String encode(byte[] data) {
		// NO_WRAP leaves out line breaks, so a large file stays on one line inside the form field.
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	/**
	 * An empty text, or one that is not Base64 (such as a server's error page), gives an empty
	 * array.
	 */
	public static byte[] decode(String text) {
		try {
			// DEFAULT decoding also accepts text that contains line breaks.
			return Base64.decode(text, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			return new byte[0];
		}
	}
}
