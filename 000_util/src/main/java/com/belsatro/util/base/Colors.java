package com.belsatro.util.base;

import java.awt.Color;

/**
 * Helpers for colors. Contrast is the difference of two colors' luminances on a scale of 0 to 255.
 */
public final class Colors {
	/** The contrast a foreground keeps to its background: half the scale. */
	private static final int FOREGROUND_CONTRAST = 128;

	private Colors() {
	}

	/**
	 * The color with the alpha (0-255).
	 */
	public static Color alpha(Color c, int alpha) {
		return new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
	}

	/**
	 * The color with the alpha (0-1).
	 */
	public static Color alpha(Color c, float alpha) {
		return alpha(c, Math.round(alpha * 255f));
	}

	/**
	 * The luminance (0-1) of the color, its alpha ignored.
	 */
	public static float luminance(Color c) {
		return (0.299f * c.getRed() + 0.587f * c.getGreen() + 0.114f * c.getBlue()) / 255f;
	}

	/**
	 * The opaque color seen when c is painted over the background.
	 */
	public static Color alphaComposite(Color c, Color background) {
		float a = c.getAlpha() / 255f;
		return new Color(Math.round(c.getRed() * a + background.getRed() * (1 - a)),
				Math.round(c.getGreen() * a + background.getGreen() * (1 - a)),
				Math.round(c.getBlue() * a + background.getBlue() * (1 - a)));
	}

	/**
	 * Returns c, mixed towards black on a light background or towards white on a dark one only as
	 * far as needed for the minimum contrast to the background.
	 */
	public static Color optimizeContrastColor(Color c, Color background, int minimumContrast) {
		float bg = luminance(background);
		Color target = bg > 0.5f ? Color.BLACK : Color.WHITE;
		Color result = c;
		for (int step = 1; step <= 20 && Math.abs(luminance(result) - bg) * 255f < minimumContrast; step++) {
			float t = step / 20f;
			result = new Color(Math.round(c.getRed() + (target.getRed() - c.getRed()) * t),
					Math.round(c.getGreen() + (target.getGreen() - c.getGreen()) * t),
					Math.round(c.getBlue() + (target.getBlue() - c.getBlue()) * t), c.getAlpha());
		}
		return result;
	}

	/**
	 * Returns the foreground adjusted to stay readable on the background.
	 */
	public static Color optimizeForegroundContrast(Color foreground, Color background) {
		return optimizeContrastColor(foreground, background, FOREGROUND_CONTRAST);
	}
}
