package com.belsatro.jadice.format.modca.internal;

/**
 * Holder of font metric values; the fields are package-private and have no accessors, and the
 * comments beside them give their meaning.
 */
public class FontPosition {
   int lcHeigth;   // Lowercase font height
   int capMHt;     // Capital font height
   int maxAscHt;   // Maximum ascender height
   int maxDesDp;   // Maximum descender depth
   int uscoreWd;   // Underscore Weight
   int uscoreWdf;  // Underscore Weight Fraction
   int uscorePos;  // Underscore Position

}
