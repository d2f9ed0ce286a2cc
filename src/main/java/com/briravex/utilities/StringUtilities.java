package com.briravex.utilities;

import java.util.List;
import java.util.Objects;

public class StringUtilities {
	/**
	 * Two nulls are equal; a null and a string are not.
	 */
	public static boolean equals(String a, String b) {
		return Objects.equals(a, b);
	}

	public static String getStringByIndex(String[] values, int index, String defaultValue) {
		return ((index >= 0) && (index < values.length)) ? values[index] : defaultValue;
	}

	public static boolean isNullOrEmpty(String value) {
		return (value == null) || value.isEmpty();
	}

	/**
	 * lastSeparator goes before the last item only, e.g. "a, b and c".
	 */
	public static String join(List<String> items, String separator, String lastSeparator) {
		StringBuilder result = new StringBuilder();
		if (items != null) {
			for (int i = 0, n = items.size(); i < n; i++) {
				if (i > 0) result.append((i == n - 1) ? lastSeparator : separator);
				result.append(items.get(i));
			}
		}
		return result.toString();
	}
}
