package com.belsatro.util.base;

/**
 * Helpers for numbers.
 */
public final class Numbers {
	private Numbers() {
	}

	public static int clamp(int value, int min, int max) {
		return value < min ? min : value > max ? max : value;
	}

	public static float clamp(float value, float min, float max) {
		return value < min ? min : value > max ? max : value;
	}

	public static double clamp(double value, double min, double max) {
		return value < min ? min : value > max ? max : value;
	}

	public static int floor(double value) {
		return (int) Math.floor(value);
	}

	public static int ceil(double value) {
		return (int) Math.ceil(value);
	}

	public static int round(double value) {
		return (int) Math.round(value);
	}

	/**
	 * Whether a and b differ by no more than the tolerance.
	 */
	public static boolean isNeighbor(double a, double b, double tolerance) {
		return Math.abs(a - b) <= tolerance;
	}

	/**
	 * Whether the value lies in [min, max].
	 */
	public static boolean isWithin(double value, double min, double max) {
		return value >= min && value <= max;
	}
}
