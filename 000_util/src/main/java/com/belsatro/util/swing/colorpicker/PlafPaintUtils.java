package com.belsatro.util.swing.colorpicker;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;

/**
 * Paints for drawing colour choices.
 */
public final class PlafPaintUtils {
	private PlafPaintUtils() {
	}

	/**
	 * A checkerboard of white and light grey squares, the usual backdrop of translucent colours.
	 * 
	 * @param size the side of a square in pixels
	 */
	public static Paint getCheckerBoard(int size) {
		BufferedImage tile = new BufferedImage(2 * size, 2 * size, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = tile.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 2 * size, 2 * size);
		g.setColor(Color.LIGHT_GRAY);
		g.fillRect(0, 0, size, size);
		g.fillRect(size, size, size, size);
		g.dispose();
		return new TexturePaint(tile, new Rectangle(0, 0, 2 * size, 2 * size));
	}
}
