package com.belsatro.util.mm;

/**
 * Memory helpers.
 */
public final class Util {
	private static final String[] UNITS = { "B", "KB", "MB", "GB", "TB" };

	private Util() {
	}

	/**
	 * Formats a number of bytes with a binary unit, e.g. 1536 as "1.5 KB".
	 */
	public static String formatMemorySize(long bytes) {
		double size = bytes;
		int unit = 0;
		while (Math.abs(size) >= 1024 && unit < UNITS.length - 1) {
			size /= 1024;
			unit++;
		}
		return unit == 0 ? bytes + " B" : String.format("%.1f %s", size, UNITS[unit]);
	}
}
