/*
 * Tells whether a string is null or has no characters.
 */
package com.talberia.utils.textbase;

/**
 * Small checks on text.
 */
public class StringUtil {

	public static boolean isNullOrEmpty(String value) {
		return value == null || value.isEmpty();
	}
}
