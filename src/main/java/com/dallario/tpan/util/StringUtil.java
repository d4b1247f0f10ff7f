/*
 * Small string helpers: random ids and digit strings, a mobile-number format check and a duration
 * formatter.
 */
package com.dallario.tpan.util;

import java.util.Random;
import java.util.UUID;

public final class StringUtil {
	private static final Random RANDOM = new Random();

	public static String genUUID() {
		return UUID.randomUUID().toString();
	}

	/** n random digits */
	public static String randomNumericString(int n) {
		StringBuilder sb = new StringBuilder(n);
		for (int i = 0; i < n; i++) sb.append((char) ('0' + RANDOM.nextInt(10)));
		return sb.toString();
	}

	/** mobile number: 11 or 12 digits, the bound of the register screen */
	public static boolean isMobileNum(String s) {
		// matches requires the whole string to be 11 or 12 digits; null gives false.
		return s != null && s.matches("\\d{11,12}");
	}

	/** milliseconds as mm:ss, or h:mm:ss from one hour on */
	public static String timeToString(int ms) {
		int s = ms / 1000;
		// For example, 3723000 ms is 3723 s and shows as 1:02:03, while 65000 ms shows as 01:05.
		if (s >= 3600) return String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
		return String.format("%02d:%02d", s / 60, s % 60);
	}
}
