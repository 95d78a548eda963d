/*
 * Classifies the operating system by prefix of the lower-cased os.name property, which is read
 * once when the class loads.
 */
package com.belsatro.util.base;

/**
 * Tells the operating system the program runs on.
 */
public final class OS {
	/**
	 * If the property is absent, the name is empty and every test returns false.
	 */
	private static final String NAME = System.getProperty("os.name", "").toLowerCase();

	private OS() {
	}

	public static boolean isWindows() {
		return NAME.startsWith("windows");
	}

	public static boolean isLinux() {
		return NAME.startsWith("linux");
	}

	public static boolean isMacOSX() {
		return NAME.startsWith("mac os x");
	}
}
