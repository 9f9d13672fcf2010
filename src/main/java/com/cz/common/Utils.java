package com.cz.common;

public class Utils {
	/**
	 * Unset detail columns hold "", so "", null or text that is not a number gives 0.
	 */
	public static int parseInt(String value) {
		if (value == null) {
			return 0;
		}
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
