/*
 * Text helpers: timestamps in one fixed pattern and a length that counts non-ASCII characters
 * double.
 */
package com.taltarel.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StringHelper {

	/** Formats as "yyyy-MM-dd HH:mm:ss"; null means now. */
	public static String dateToStr(Date date) {
		if (date == null) {
			date = new Date();
		}
		// A new formatter on every call, since SimpleDateFormat is not thread-safe.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(date);
	}

	/** Length where a non-ASCII character (a Chinese one, say) counts 2 and any other 1. */
	public static int getCharacterLen(String value) {
		int len = 0;
		for (int i = 0; i < value.length(); i++) {
			// For example, "ab中" gives 1 + 1 + 2 = 4.
			len += value.charAt(i) > 127 ? 2 : 1;
		}
		return len;
	}
}
