package com.belsatro.jadice.document.text;

/**
 * This enumeration type denotes the granularities used to query text from a page.
 * 
 * @see TextContentService#getSelectionBetween(Page, java.awt.geom.Point2D, java.awt.geom.Point2D, Granularity)
 */
public enum Granularity {

    /**
     * Holds a single glyph
     */
    GLYPH,

    /**
     * Holds a single word
     */
    WORD,

    /**
     * Holds a single line
     */
    LINE,

    /**
     * Holds a single block
     */
    BLOCK,

    /**
     * Holds a whole Page
     */
    PAGE,

    /**
     * Holds a the whole document
     */
    DOCUMENT;

}
