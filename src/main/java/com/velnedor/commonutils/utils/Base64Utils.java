package com.velnedor.commonutils.utils;

import android.util.Base64;

import java.nio.charset.Charset;

public class Base64Utils {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * Base64 of the UTF-8 text, on one line; null when text is null.
	 */
	public static String encode(String text) {
		if (text == null) {
			return null;
		}
		return Base64.encodeToString(text.getBytes(UTF8), Base64.NO_WRAP);
	}

	/**
	 * The UTF-8 text of the Base64 data; "" when it is not Base64.
	 */
	public static String decode(String base64) {
		try {
			return new String(Base64.decode(base64, Base64.DEFAULT), UTF8);
		} catch (IllegalArgumentException e) {
			return "";
		}
	}
}
