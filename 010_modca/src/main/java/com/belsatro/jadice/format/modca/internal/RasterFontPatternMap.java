package com.belsatro.jadice.format.modca.internal;

////@cond internal

/**
 * A class holding a subset of all attributes of a raster font pattern map,
 * whose semantics will be required for raster font handling but whose
 * values can only be evaluated upon the creation of a corresponding DataObject.
 */
public
class RasterFontPatternMap {
	/** Maximum character box width.  A suitable value is the maximum width of
	 * all characters in all the fonts. */
	int			charBoxWd;
	/** Maximum character box height.  A suitable value is the maximum height of
	 * all characters in all the fonts. */
	int			charBoxHt;
	/** Pattern data object offset.  Offset in the raster bit map object
	 * from the start of the object to the first byte of the bit map pattern data field. */
	int			patDOset;
}
////@endcond
