/*
 * Adapts a java.awt.Font to the OutlineFont interface, where a glyph code is read as a glyph ID or
 * as a char depending on useGlyphIDs. getGlyph measures each code's outline, advance and height
 * once and caches the result in glyphCache, and the outline, bounds and metrics queries all go
 * through it. The constructor computes the font descriptor and the font-wide bounds once.
 * createFontStreamReference looks up the font's PostScript name in the default font manager's
 * index.
 */
package com.belsatro.jadice.document.internal.model.font;

import com.belsatro.jadice.document.fontmgr.FontManagerFactory;
import com.belsatro.jadice.document.internal.fontmgr.FontManagerImpl;
import com.belsatro.jadice.document.internal.fontmgr.FontStreamReference;
import com.belsatro.jadice.document.internal.fontmgr.idx.FontIndex;
import com.belsatro.jadice.document.internal.fontmgr.idx.query.FontNameQuery;
import com.belsatro.jadice.document.internal.fontmgr.idx.query.Match;
import com.belsatro.jadice.document.internal.fontmgr.idx.query.Matches;
import com.belsatro.util.base.collections.IntHashtable;

import java.awt.Font;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphMetrics;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.IOException;

public class AWTFont implements OutlineFont {

    /**
     * Holds one glyph's outline, its advance width and the height of its outline bounds.
     */
    static class AWTGlyph {
        private final String name;
        private final Shape shape;
        private final float width;
        private final float height;
        private GlyphMetrics metrics;

        AWTGlyph(String name, Shape shape, float width, float height) {
            this.name = name;
            this.shape = shape;
            this.width = width;
            this.height = height;
        }

        public String getName() {
            return this.name;
        }

        public Shape getShape() {
            return this.shape;
        }

        public float getWidth() {
            return this.width;
        }

        public float getHeight() {
            return this.height;
        }

        /**
         * Builds the metrics on first call and keeps them. The advance is the stored width. When
         * the outline bounds are empty, as for a glyph with no outline, it uses a 0,0,width,height
         * rectangle instead.
         */
        public GlyphMetrics getMetrics() {
            if (null == this.metrics) {
                Rectangle2D bounds2D = this.shape.getBounds2D();
                if (bounds2D.isEmpty()) {
                    bounds2D = new Rectangle2D.Float(0, 0, this.width, this.height);
                }
                this.metrics = new GlyphMetrics(this.width, bounds2D, GlyphMetrics.STANDARD);
            }
            return this.metrics;
        }
    }

    /**
     * Uses an identity transform, with antialiasing and fractional metrics both switched on.
     */
    private final FontRenderContext fontRenderContext;
    private final Font awtFont;
    /**
     * Supplies the shared vertical extent that getGlyphLogicalBounds gives every glyph.
     */
    private final Rectangle2D.Double maxBounds;
    private final FontDescriptor fontDescriptor;
    /**
     * Maps a glyph code to its measured glyph. getGlyph adds entries, and nothing in this class
     * removes them.
     */
    private final IntHashtable<AWTGlyph> glyphCache = new IntHashtable<AWTGlyph>();
    /**
     * When true, codes are passed to AWT as glyph IDs. When false, each code is cast to a char.
     */
    private final boolean useGlyphIDs;

    public AWTFont(Font font) {
        this(font, false);
    }

    public AWTFont(Font font, boolean useGlyphIDs) {
        this.awtFont = font;
        this.useGlyphIDs = useGlyphIDs;
        fontRenderContext = new FontRenderContext(new AffineTransform(), true, true);
        // Oblique is set whenever the italic angle is nonzero. Fixed width is inferred only from
        // the family name containing "Monospaced", and symbolic is always false.
        this.fontDescriptor = new FontDescriptor(new FontStyle(
        // bold
                font.isBold(),
                // italic
                font.isItalic(),
                // oblique
                font.getItalicAngle() != 0,
                // fixed width
                font.getFamily().contains("Monospaced"),
                // symbolic
                false),
                // familyName
                font.getFamily(),
                // postscript name
                font.getPSName(),
                // fullname
                font.getFontName());
        // vertical extent from tall and descending characters, horizontal extent
        // from the em dash
        Rectangle2D fontMaxBounds = font.getStringBounds("\u00C4\u00D6\u00DC\u00C2gj_M", fontRenderContext);
        Rectangle2D midLineDash = font.getStringBounds("\u2014", fontRenderContext);
        // Takes x and width from the em dash and y and height from the sample string. For example,
        // dash bounds with minX 0 and maxX 12, and sample bounds with minY -10 and maxY 3, give
        // (0, -10, 12, 13).
        maxBounds = new Rectangle2D.Double(midLineDash.getMinX(), fontMaxBounds.getMinY(), midLineDash.getMaxX() - midLineDash
                .getMinX(), fontMaxBounds.getMaxY() - fontMaxBounds.getMinY());
    }

    public FontDescriptor getDescriptor() {
        return this.fontDescriptor;
    }

    /**
     * Starts at x 0 with the glyph's advance as width, and takes y and height from maxBounds, so
     * every glyph gets the same vertical extent.
     */
    public Rectangle2D getGlyphLogicalBounds(int glyphcode) {
        GlyphMetrics glyphMetrics = getGlyph(glyphcode).getMetrics();
        // glyph advance as width, font-wide vertical extent as height
        return new Rectangle2D.Float(0, (float) this.maxBounds.getY(), glyphMetrics.getAdvanceX(), (float) this.maxBounds
                .getHeight());
    }

    /**
     * Builds the name from the code alone, for example 65 gives "<65>". getGlyph stores this same
     * name in each cached glyph.
     */
    public String getGlyphName(int glyphcode) {
        return "<" + glyphcode + ">";
    }

    public Rectangle2D getGlyphVisualBounds(int glyphcode) {
        return getGlyph(glyphcode).getShape().getBounds2D();
    }

    public GlyphMetrics getGlyphMetrics(int glyphcode) {
        return getGlyph(glyphcode).getMetrics();
    }

    /**
     * Mirrors vertically, mapping a point (x, y) to (x, -y).
     */
    public AffineTransform getTransform() {
        return AffineTransform.getScaleInstance(1, -1);
    }

    public Shape getOutline(int glyphcode) {
        return getGlyph(glyphcode).getShape();
    }

    /**
     * Expects the default font manager to be a FontManagerImpl, because of the cast. Returns null
     * when the PostScript name matches nothing.
     */
    public FontStreamReference createFontStreamReference() throws IOException {
        String ps = this.getDescriptor().getPostscriptName();
        FontManagerImpl fontManagerImpl = (FontManagerImpl) FontManagerFactory.getDefaultInstance().get();
        Match[] matches = fontManagerImpl.getIndex().query(new FontNameQuery(ps, FontIndex.FontNameType.POSTSCRIPT_NAME));
        if (matches != null && matches.length > 0) {
            // Sorts by score so that index 0 holds the best match, whose stream reference is
            // returned.
            Matches.sortByScoreDescending(matches);
            return fontManagerImpl.getFontData(matches[0].fontHandle).getFontStreamReference();
        } else {
            return null;
        }
    }

    /**
     * On a cache miss, it lays out the code twice. The first glyph's outline becomes the shape,
     * and the second glyph's x position is the first glyph's advance: a second glyph at x 7.5
     * gives width 7.5. In char mode the cast keeps only the low 16 bits, so 0x10041 is measured as
     * 0x0041.
     */
    private AWTGlyph getGlyph(int glyphcode) {
        AWTGlyph result = this.glyphCache.get(glyphcode);

        if (null == result) {
            GlyphVector glyphVector;
            if (this.useGlyphIDs) {
                glyphVector = this.awtFont.createGlyphVector(this.fontRenderContext,
                                                             new int[] { glyphcode, glyphcode });
            } else {
                glyphVector = this.awtFont.createGlyphVector(this.fontRenderContext,
                                                             new char[] { (char) glyphcode, (char) glyphcode });
            }

            // the position of the second glyph gives the advance of the first
            Shape glyphShape = glyphVector.getGlyphOutline(0);
            float width = (float) glyphVector.getGlyphPosition(1).getX();
            float height = (float) glyphShape.getBounds2D().getHeight();

            result = new AWTGlyph(getGlyphName(glyphcode), glyphShape, width, height);
            this.glyphCache.put(glyphcode, result);
        }
        return result;
    }

    /**
     * Builds a new AWT vector from the glyph IDs or the flattened characters of glv, without
     * touching glyphCache.
     */
    public GlyphVector createGlyphVector(JadiceGlyphVector glv) {
        if (this.useGlyphIDs) {
            int[] glyphCodes = new int[glv.getNumGlyphs()];
            for (int i = 0; i < glyphCodes.length; i++) {
                glyphCodes[i] = glv.getGlyphID(i);
            }
            return awtFont.createGlyphVector(fontRenderContext, glyphCodes);
        } else {
            return awtFont.createGlyphVector(fontRenderContext, glv.getUnicodeCharsFlattened());
        }
    }

    /**
     * Always throws, because this font cannot map a string to glyph IDs.
     */
    public int[] getGlyphIDs(String unicodeString) {
        throw new UnsupportedOperationException("not supported for " + this.getClass().getSimpleName());
    }
}
