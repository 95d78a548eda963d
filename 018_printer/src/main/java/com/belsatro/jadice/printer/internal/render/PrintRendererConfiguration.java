/*
 * Reads printer rendering preferences from the jadice preference store for a given printer family.
 * Each lookup first tries the key with "." and the family name appended, then the bare key, then a
 * built-in default. The values cover resolutions, capped by the family's maximum, font render
 * modes, the tiled render mode and whether the transparency fix is applied.
 */
package com.belsatro.jadice.printer.internal.render;

import com.belsatro.jadice.document.render.TextRenderSettings.FontRenderMode;
import com.belsatro.jadice.document.util.JadicePreferenceHolder;
import com.belsatro.util.preferences.PreferenceStoreHolder;

class PrintRendererConfiguration {

	/**
	 * Three-way switch read by getMode from yes/no style preference text.
	 */
	enum PrintFix {
		AUTO,
		ALWAYS,
		NEVER,
	}
	
	/**
	 * This is both the default and the hard upper limit for the family's maximum resolution. Every
	 * other resolution is capped by that maximum.
	 */
	static final int VALUE_MAX_RESOLUTION = 1200;
	static final int VALUE_DEFAULT_RESOLUTION = 300;
	static final String KEY_MAX_RESOLUTION = "jadice.viewer.printer-max-resolution";
	
	static final String KEY_FONT_RENDER_MODE = "jadice.viewer.printer-font-render-mode";
	
	static final String KEY_TRANSPARENCY_FIX = "jadice.viewer.printer-transparent-fix";
	
	static final String KEY_TRANSPARENCY_FIX_RESOLUTION_RASTER = 
		"jadice.viewer.printer-transparent-fix-resolution-raster";
	static final String KEY_TRANSPARENCY_FIX_RESOLUTION = 
		"jadice.viewer.printer-transparent-fix-resolution";
	static final String KEY_TRANSPARENCY_FIX_RESOLUTION_MAX = 
		"jadice.viewer.printer-transparent-fix-max-resolution";
	static final String KEY_TRANSPARENCY_FIX_MODE =
		"jadice.viewer.printer-transparent-fix-mode";
	static final String KEY_TRANSPARENCY_FIX_FONT_RENDER_MODE =
		"jadice.viewer.printer-transparent-fix-font-render-mode";
		
	/**
	 * -1 marks a missing family value. A family value of exactly -1 is also treated as missing and
	 * falls back to the bare key.
	 */
	private static int resolveResolution(final String key, final String printerFamilyName, final int defaultValue, final int maxValue) {
		final PreferenceStoreHolder ph = JadicePreferenceHolder.getInstance();
		
		int result = ph.getPreferenceAsInt(key + "." + printerFamilyName, -1);
		if (result == -1) {
			result = ph.getPreferenceAsInt(key, defaultValue);
		}
		
		// Example: a family value of 2400 with a maximum of 1200 returns 1200.
		return Math.min(result, maxValue);
	}
	
	static int getPrintMaxResolution(final String printerFamilyName) {
		return resolveResolution(KEY_MAX_RESOLUTION, printerFamilyName, VALUE_MAX_RESOLUTION, VALUE_MAX_RESOLUTION);
	}
	
	static int getPrintFixResolution(final String printerFamilyName) {
		// The transparency-fix resolution defaults to 300 and never exceeds the family's maximum
		// resolution.
		return resolveResolution(KEY_TRANSPARENCY_FIX_RESOLUTION, printerFamilyName, 
				VALUE_DEFAULT_RESOLUTION, getPrintMaxResolution(printerFamilyName));
	}
	
	static int getPrintFixMaxResolution(final String printerFamilyName) {
		return resolveResolution(KEY_TRANSPARENCY_FIX_RESOLUTION_MAX, printerFamilyName, 
				VALUE_DEFAULT_RESOLUTION, getPrintMaxResolution(printerFamilyName));
	}
	
	static int getPrintFixRasterResolution(final String familyName) {
		return resolveResolution(KEY_TRANSPARENCY_FIX_RESOLUTION_RASTER, familyName, 
				VALUE_DEFAULT_RESOLUTION, getPrintMaxResolution(familyName));
	}
	
	private static FontRenderMode resolveFontRenderMode(final String key, final String printerFamilyName, 
			final String defaultIfEmpty) 
	{
		final PreferenceStoreHolder ph = JadicePreferenceHolder.getInstance();
		// A non-null defaultIfEmpty makes a missing family value return that default, so the bare
		// key is never consulted.
		String modeValue = ph.getPreferenceAsString(key + "." + printerFamilyName, defaultIfEmpty);
		if (modeValue == null) {
			modeValue = ph.getPreferenceAsString(key, "glyph");
		}
		// Only "shape", ignoring case and surrounding spaces, selects SHAPE. Every other value
		// gives GLYPH.
		return (modeValue.trim().equalsIgnoreCase("shape") ? FontRenderMode.SHAPE : FontRenderMode.GLYPH);
		
	}
	
	static FontRenderMode getFontRenderMode(final String printerFamilyName) {
		return resolveFontRenderMode(KEY_FONT_RENDER_MODE, printerFamilyName, null);		
	}
	
	static FontRenderMode getPrintFixFontRenderMode(final String printerFamilyName) {
		// For the "pdf" family the default is "shape", so the bare key is skipped there.
		return resolveFontRenderMode(KEY_TRANSPARENCY_FIX_FONT_RENDER_MODE, printerFamilyName, "pdf".equals(printerFamilyName)?"shape":null);		
	}
	
	static PrintRenderMode getPrintRenderMode(final String printerFamilyName) {
		final PreferenceStoreHolder ph = JadicePreferenceHolder.getInstance();
		
		// First try if there is a printer-family specific setting:
		final int renderModeDefault = "afp".equals(printerFamilyName) ? 1 : -1; 
		// The "afp" family defaults to 1, while other families default to -1 and fall back to the
		// bare key, which defaults to 0.
		int renderMode = ph.getPreferenceAsInt(KEY_TRANSPARENCY_FIX_MODE + "." + printerFamilyName, renderModeDefault);
		if (renderMode == -1) {
			renderMode = ph.getPreferenceAsInt(KEY_TRANSPARENCY_FIX_MODE, 0);
		}
		
		// Only 1 selects RASTERIZE_BEFORE_FONT_RENDERING. Every other value, 0 included, gives
		// RASTERIZE_ALL, and DEFAULT is never returned here.
		return (renderMode == 1 ? PrintRenderMode.RASTERIZE_BEFORE_FONT_RENDERING : 
			PrintRenderMode.RASTERIZE_ALL);
	}
	
	static PrintFix getMode(final String printerFamilyName) {
		String s = JadicePreferenceHolder.getInstance().getPreferenceAsString(KEY_TRANSPARENCY_FIX + "."
																												+ printerFamilyName, null);
		if (s == null) {
			s = JadicePreferenceHolder.getInstance().getPreferenceAsString(KEY_TRANSPARENCY_FIX, "auto");
		}
		
		// "false" or "no" give NEVER and "true" or "yes" give ALWAYS, ignoring case. Anything
		// else, including the default "auto", gives AUTO.
		s = s.trim();
		if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no")) {
			return PrintFix.NEVER;
		} else if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes")) {
			return PrintFix.ALWAYS;
		} else {
			return PrintFix.AUTO;
		}
	}
}
