package com.belsatro.util.base;

import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.nio.charset.StandardCharsets;

/**
 * Helpers for strings.
 */
public final class Strings {
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private Strings() {
	}

	/**
	 * Whether the string is null or empty.
	 */
	public static boolean empty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * @throws IllegalArgumentException if the string is null or empty
	 */
	public static void assertNotEmpty(String name, String value) {
		if (empty(value))
			throw new IllegalArgumentException(name + " must not be empty");
	}

	public static byte[] asciiBytes(String s) {
		return s.getBytes(StandardCharsets.US_ASCII);
	}

	public static String asciiString(byte[] b) {
		return new String(b, StandardCharsets.US_ASCII);
	}

	public static byte[] utf8Bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	public static String utf8String(byte[] b) {
		return new String(b, StandardCharsets.UTF_8);
	}

	/**
	 * Replaces every occurrence of the literal text what by with.
	 */
	public static String replaceAll(String s, String what, String with) {
		return s.replace(what, with);
	}

	/**
	 * The bytes as lower-case hex digits, two per byte.
	 */
	public static String toHex(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (byte x : b)
			sb.append(HEX[(x >> 4) & 0xF]).append(HEX[x & 0xF]);
		return sb.toString();
	}

	/**
	 * Parses the text into a value of the type (a primitive, its wrapper, a String or any type with
	 * a property editor); null where the type has no editor or the text does not parse.
	 */
	public static Object parsePrimitive(Class<?> type, String text) {
		PropertyEditor editor = PropertyEditorManager.findEditor(type);
		if (editor == null)
			return null;
		try {
			editor.setAsText(text);
			return editor.getValue();
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
