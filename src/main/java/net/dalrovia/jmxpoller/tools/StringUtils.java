/*
 * Null-safe emptiness test: true for null or a zero-length string, false for whitespace-only
 * strings.
 */
package net.dalrovia.jmxpoller.tools;

public abstract class StringUtils {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
