/*
 * Converts OCA color ids and extended color records into document Color objects. The named OCA
 * colors start with built-in sRGB defaults. Once, at class load, a static initializer replaces
 * each one that the Color.properties resource gives. getOcaColor maps ids through a fixed switch,
 * and getExtendedColor dispatches on a color-space byte, reusing getOcaColor for OCA-based
 * records. A missing resource or an unreadable entry is logged and leaves the default in place.
 */
package com.belsatro.jadice.format.modca.internal;

import com.belsatro.jadice.document.internal.model.Color;
import com.belsatro.jadice.document.internal.model.cs.ColorSpaceDeviceCMYK;
import com.belsatro.jadice.format.modca.internal.log.ModcaLogMessages;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;

class ModcaColor {
	
	private static final QualifiedLogger log = LoggerFactory.getQualifiedLogger(ModcaColor.class);
	
	private static final String LOG_CONTEXT = "ModcaColor";

	/**
	 * Non-final so the static initializer can replace them; the lookups read them on each call.
	 */
	static Color OCA_BLUE = Color.BLUE;
	static Color OCA_RED = Color.RED;
	static Color OCA_PINK = Color.create_sRGB(255, 0, 255);
	static Color OCA_GREEN = Color.GREEN;
	static Color OCA_CYAN = Color.create_sRGB(0, 255, 255);
	static Color OCA_YELLOW = Color.create_sRGB(255, 255, 0);
	static Color OCA_DARKBLUE = Color.create_sRGB(0, 0, 170);
	static Color OCA_ORANGE = Color.create_sRGB(255, 128, 0);
	static Color OCA_PURPLE = Color.create_sRGB(170, 0, 170);
	static Color OCA_DARKGREEN = Color.create_sRGB(0, 146, 0);
	static Color OCA_DARKCYAN = Color.create_sRGB(0, 146, 170);
	static Color OCA_MUSTARD = Color.create_sRGB(196, 160, 32);
	static Color OCA_GRAY = Color.create_sRGB(131, 131, 131);
	static Color OCA_BROWN = Color.create_sRGB(144, 48, 0);
	static Color OCA_WHITE = Color.WHITE;
	static Color OCA_BLACK = Color.BLACK;

	static Color OCA_MEDIUM = Color.WHITE;
	static Color OCA_DEFAULT = Color.BLACK;

	/**
	 * Takes three numbers split by commas, spaces or semicolons, each read with Integer.decode,
	 * e.g. "255, 0x80;0" gives (255,128,0); later tokens are ignored. Null or blank text returns
	 * the default without logging; fewer than three numbers or a bad number logs an error and
	 * returns the default.
	 */
	private static Color parseRGB(final String color, Color defaultColor) {
		try {
			if (color != null && color.trim().length() != 0) {
				final StringTokenizer st =
						new StringTokenizer(color, ", ;", false);
    			return Color.create_sRGB(Integer.decode(((String)st.nextElement())).intValue(), Integer.decode(((String)st
                        .nextElement())).intValue(), Integer.decode(((String)st
                        .nextElement())).intValue());
			}
		}
		catch (final NumberFormatException nfe) {
			if (log.isErrorEnabled()) {
				log.error(ModcaLogMessages.MODCACOLOR_ERROR_PARSING_OCA_COLOR, new Object[] { color });
			}
		}
		catch (final NoSuchElementException nsee) {
			if (log.isErrorEnabled()) {
				log.error(ModcaLogMessages.MODCACOLOR_ERROR_PARSING_OCA_COLOR, new Object[] { color });
			}
		}
		return defaultColor;
	}

	/**
	 * Each key is optional; an absent key keeps the value already in the field.
	 */
	private static void initOca(final Properties props) {
		OCA_BLUE = parseRGB(props.getProperty("OCA.BLUE"), OCA_BLUE);
		OCA_RED = parseRGB(props.getProperty("OCA.RED"), OCA_RED);
		OCA_PINK = parseRGB(props.getProperty("OCA.PINK"), OCA_PINK);
		OCA_GREEN = parseRGB(props.getProperty("OCA.GREEN"), OCA_GREEN);
		OCA_CYAN = parseRGB(props.getProperty("OCA.CYAN"), OCA_CYAN);
		OCA_YELLOW = parseRGB(props.getProperty("OCA.YELLOW"), OCA_YELLOW);
		OCA_DARKBLUE = parseRGB(props.getProperty("OCA.DARKBLUE"), OCA_DARKBLUE);
		OCA_ORANGE = parseRGB(props.getProperty("OCA.ORANGE"), OCA_ORANGE);
		OCA_PURPLE = parseRGB(props.getProperty("OCA.PURPLE"), OCA_PURPLE);
		OCA_DARKGREEN =
				parseRGB(props.getProperty("OCA.DARKGREEN"), OCA_DARKGREEN);
		OCA_DARKCYAN = parseRGB(props.getProperty("OCA.DARKCYAN"), OCA_DARKCYAN);
		OCA_MUSTARD = parseRGB(props.getProperty("OCA.MUSTARD"), OCA_MUSTARD);
		OCA_GRAY = parseRGB(props.getProperty("OCA.GRAY"), OCA_GRAY);
		OCA_BROWN = parseRGB(props.getProperty("OCA.BROWN"), OCA_BROWN);
		OCA_WHITE = parseRGB(props.getProperty("OCA.WHITE"), OCA_WHITE);
		OCA_BLACK = parseRGB(props.getProperty("OCA.BLACK"), OCA_BLACK);
		OCA_MEDIUM = parseRGB(props.getProperty("OCA.MEDIUM"), OCA_MEDIUM);
		OCA_DEFAULT = parseRGB(props.getProperty("OCA.DEFAULT"), OCA_DEFAULT);
	}

	static {
		Properties pr;
		// If the resource cannot be found or read, every color keeps its built-in default.
		try {
			pr =
					loadProperties("/com/belsatro/jadice/format/modca/resources/Color.properties");
			initOca(pr);
		}
		catch (final IOException ioe) {
			if (log.isErrorEnabled()) {
				log.error(ModcaLogMessages.MODCACOLOR_ERROR_PARSING_OCA_COLORS);
			}
		}
	}

	/**
	 * convert ocaColorPairId to a color
	 */
	final static Color getOcaColor(final int ocaColorPairId) {
		Color color = null;
		// Ids 0x01-0x06 and 0xFF01-0xFF06 share the configurable colors. 0x07, 0xFF07 and 0xFF08
		// return fixed Color constants, so the OCA.WHITE and OCA.BLACK properties do not change
		// them. 0x08 and any other unlisted id give black.
		switch (ocaColorPairId) {
			case 0x01:
			case 0xFF01: // process color
				color = OCA_BLUE;
				break;
			case 0x02:
			case 0xFF02: // process color
				color = OCA_RED;
				break;
			case 0x03:
			case 0xFF03: // process color
				color = OCA_PINK;
				break;
			case 0x04:
			case 0xFF04: // process color
				color = OCA_GREEN;
				break;
			case 0x05:
			case 0xFF05: // process color
				color = OCA_CYAN;
				break;
			case 0x06:
			case 0xFF06: // process color
				color = OCA_YELLOW;
				break;
			case 0x07:
				color = Color.WHITE;
				break;
				// 0x08 unknown
			case 0x09:
				color = OCA_DARKBLUE;
				break;
			case 0x0A:
				color = OCA_ORANGE;
				break;
			case 0x0B:
				color = OCA_PURPLE;
				break;
			case 0x0C:
				color = OCA_DARKGREEN;
				break;
			case 0x0D:
				color = OCA_DARKCYAN;
				break;
			case 0x0E:
				color = OCA_MUSTARD;
				break;
			case 0x0F:
				color = OCA_GRAY;
				break;
			case 0x10:
				color = OCA_BROWN;
				break;
			case 0xFF07: // process color
				color = Color.BLACK;
				break;
			case 0xFF08: // process color
				color = Color.WHITE;
				break;
			default:
				color = Color.BLACK;
				break;
		}
		return color;
	}

	final static Color getExtendedColor(final byte[] data) {
		// data[1] selects the color space and components start at offset 10, so data must reach
		// index 12 for RGB and index 13 for CMYK or shading. Unlisted spaces and CIELAB return
		// black.
		int colorSpace = 0xff & data[1];
		Color color = Color.BLACK;
		switch (colorSpace) {
			case 0x01: // RGB
				color =
						Color.create_sRGB(0xff & data[10], 0xff & data[11], 0xff & data[12]);
				break;
			case 0x04: // CMYK-Models
				// Each byte is scaled to 0..1, e.g. 0x80 gives 128/255 ≈ 0.502.
				final float cyan = (0xff & data[10]) / 255F;
				final float magenta = (0xff & data[11]) / 255F;
				final float yellow = (0xff & data[12]) / 255F;
				final float black = (0xff & data[13]) / 255F;
				color =
						new Color(ColorSpaceDeviceCMYK.INSTANCE, new float[] {
								cyan, magenta, yellow, black });
				break;
			case 0x08: // Extended CIE LAB Triplet
				if (log.isErrorEnabled()) {
					log.error(ModcaLogMessages.MODCACOLOR_CIELAB_COLORSPACE_NOT_SUPPORTED);
				}
				break;
			case 0x06: // Special color with shading
				// The shading percent is data[12] when the shading type is 8, else 100. data[13]
				// is added when tint is 8, and the sum is capped at 100 and scaled to alpha. For
				// example, type 8 with 40 and no tint gives round(40*2.55) = 102; without shading
				// the alpha is 255.
				final int shadingType = 0xff & data[7];
				final int tint = 0xff & data[8];
				// << binds tighter than &, so this is (data[10] << 8) & 0xff00, the high byte of
				// the id.
				final int ocaColorPairId = (0xff00 & data[10] << 8) + (0xff & data[11]);
				int shading =
						(shadingType == 8) ? (0xff & data[12]) : 100;
				shading +=
						(tint == 8) ? (0xff & data[13]) : 0;
				shading = Math.min(100, shading);
				Color ocaColor = getOcaColor(ocaColorPairId);
				color =
						Color.create_sRGBA(ocaColor.getRed(),
									 ocaColor.getGreen(),
									 ocaColor.getBlue(),
									 Math.round(shading * 2.55F));
				break;
			case 0x40: // OCA-Color-Pair
				// Big-endian id from bytes 10 and 11, e.g. 0xFF 0x02 gives 0xFF02, which maps to
				// OCA_RED.
				final int color_id =
						(((0xff & data[10]) << 8) | (0xff & data[11]));
				color = getOcaColor(color_id);
				break;
			default: // Not supported yet
				break;
		}
		return color;
	}

	private static Properties loadProperties(String filename)
			throws IOException {
		// Tries the name as given, then with a leading slash added; a SecurityException is logged
		// and treated like a missing resource. If neither attempt yields a stream,
		// FileNotFoundException goes to the static initializer.
		final Class<?> clazz = ModcaColor.class;
		InputStream is = null;
		try {
			is = clazz.getResourceAsStream(filename);
		}
		catch (final SecurityException se) {
			log.error(ModcaLogMessages.ERROR_LOADING, se, new Object[] { filename });
		}
		if (is == null) {
			try {
				is = clazz.getResourceAsStream("/" + filename);
			}
			catch (final SecurityException se) {
				log.error(ModcaLogMessages.ERROR_LOADING, se, new Object[] { filename });
			}
		}
		if (is != null) {
			final Properties prop = new Properties();
			prop.load(is);
			is.close();
			return prop;
		}
		else {
			throw new FileNotFoundException("Could not load " + filename);
		}
	}

	@Override
	public String toString() {
		return "ModcaColor";
	}
}
