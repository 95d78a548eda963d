/*
 * Wraps an AWT GlyphVector at a given position and passes glyph count, metrics, positions and
 * transforms through to it. The visual bounds and the outline shape are computed lazily and
 * cached. Setting a glyph position or transform through this class clears both caches. getShape
 * uses a non-antialiased copy of the vector, places its outline with the position, a y flip and
 * the vector's transform, and picks the draw or fill mode from the rendering mode.
 */
package com.belsatro.jadice.document.internal.model.font;

import com.belsatro.jadice.document.internal.model.AWTShape;
import com.belsatro.jadice.document.internal.model.Shape;
import com.belsatro.util.base.AffineTransforms;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.awt.font.FontRenderContext;
import java.awt.font.GlyphMetrics;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Glyph vector that gets most of its functionality from an underlying AWT
 * {@link GlyphVector}.
 */
public class AWTGlyphVector extends AbstractGlyphVector {

    private static final QualifiedLogger log = LoggerFactory.getQualifiedLogger(AWTGlyphVector.class);

    private static final boolean DEBUG_EMPTY_BOUNDS = false;

    /**
     * Holds the cached result of getShape. The glyph setters reset it to null.
     */
    private Shape shape = null;

    private final GlyphVector glv;
    /**
     * Holds the cached screen-oriented bounds from getBoundingBoxUntranslated. The glyph setters
     * reset it to null.
     */
    private Rectangle2D visualBounds = null;

    /**
     * Holds the characters behind each glyph, returned as-is by getUnicodeChars.
     */
    private final char[][] unicodeChars;

    public AWTGlyphVector(float posX, float posY, float posZ, GlyphVector awtGlyphVector, char[][] unicodeChars, FontDescriptor fontDescriptor) {
        super(posX, posY);
        this.glv = awtGlyphVector;
        this.unicodeChars = unicodeChars;
    }

    /**
     * Converts the flat array with wrapChars and delegates to the per-glyph constructor.
     */
    public AWTGlyphVector(float posX, float posY, float posZ, GlyphVector awtGlyphVector, char[] unicodeChars, FontDescriptor fontDescriptor) {
        this(posX, posY, posZ, awtGlyphVector, wrapChars(unicodeChars), fontDescriptor);
    }

    @Override
    public int getNumGlyphs() {
        return glv.getNumGlyphs();
    }

    @Override
    public GlyphMetrics getGlyphMetrics(int index) {
        return glv.getGlyphMetrics(index);
    }

    @Override
    public Point2D getGlyphPosition(int index) {
        return glv.getGlyphPosition(index);
    }

    @Override
    public void setGlyphPosition(int index, Point2D newPos) {
        // Clears both caches first, because a moved glyph changes the bounds and the outline;
        // otherwise stale values would be returned.
        this.visualBounds = null;
        this.shape = null;
        glv.setGlyphPosition(index, newPos);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setGlyphTransform(int index, AffineTransform transform) {
        // Clears both caches for the same reason as setGlyphPosition, since a new transform
        // changes the outline.
        this.visualBounds = null;
        this.shape = null;
        glv.setGlyphTransform(index, transform);
    }

    @Override
    public AffineTransform getGlyphTransform(int index) {
        return glv.getGlyphTransform(index);
    }

    /**
     * Returns the underlying AWT glyph vector if <code>matches</code> is set,
     * otherwise a copy that does not use antialiasing.
     */
    public GlyphVector getAWTGlyphVector(boolean matches) {
        // Passing true returns the wrapped instance itself, so changes made to it show up in this
        // vector.
        if (matches) return glv;

        // Keeps the source transform, switches antialiasing off and leaves fractional metrics on.
        FontRenderContext frc = new FontRenderContext(glv.getFontRenderContext().getTransform(), false, true);

        // create a new appropriate GlyphVector with the appropriate font and the
        // glyphmapping from the source one
        GlyphVector newGlv = glv.getFont().createGlyphVector(frc, glv.getGlyphCodes(0, glv.getNumGlyphs(), new int[glv.getNumGlyphs()]));
        // use that mapping position and transform from the source one.
        for (int i = 0; i < glv.getNumGlyphs(); i++) {
            // Copies each glyph's position and transform so the copy's outline matches the source
            // layout.
            newGlv.setGlyphPosition(i, glv.getGlyphPosition(i));
            newGlv.setGlyphTransform(i, glv.getGlyphTransform(i));
        }

        return newGlv;
    }

    @Override
    protected Rectangle2D getBoundingBoxUntranslated() {
        if (this.visualBounds == null) {
            // Java precedence reads the check below as null OR (width AND height both under 0.01).
            // So bounds with width 0.005 and height 5 are kept.
            Rectangle2D bounds = this.glv.getVisualBounds();

            // fall back to the logical bounds if the visual bounds are tiny
            if (bounds == null || bounds.getWidth() < 0.01 && bounds.getHeight() < 0.01) {
                bounds = this.glv.getLogicalBounds();
            }
            // Maps the bounds through CARTESIAN_TO_SCREEN and keeps the result until a setter
            // clears it.
            this.visualBounds = AffineTransforms.createTransformedBounds2D(CARTESIAN_TO_SCREEN, bounds);
        }

        return this.visualBounds;
    }

    @Override
    public char[][] getUnicodeChars() {
        return this.unicodeChars;
    }

    public Shape getShape() {
        if (shape == null) {
            GlyphVector gv = getAWTGlyphVector(false);

            Shape.RenderMode mode;
            // STROKE_TEXT draws, STROKE_AND_FILL_TEXT draws and fills, and every other mode fills.
            switch (this.getRenderingMode()) {
                case STROKE_TEXT:
                    mode = Shape.RenderMode.DRAW_PATH;
                    break;
                case STROKE_AND_FILL_TEXT:
                    mode = Shape.RenderMode.DRAW_AND_FILL_PATH;
                    break;
                default:
                    mode = Shape.RenderMode.FILL_PATH;
                    break;
            }

            // A point passes through getTransform first, then the y flip, then the translation.
            // With an identity getTransform and position (10, 20), outline point (3, 4) ends at
            // (13, 16).
            AffineTransform tx = AffineTransform.getTranslateInstance(getPosX(), getPosY());
            tx.scale(1, -1);
            tx.concatenate(getTransform());

            // The else branch runs only when getTransform exactly cancels the flip and the
            // translation, and then the outline is used unchanged.
            if (!tx.isIdentity()) {
                // apply position and transform to the outline
                PathIterator pathIterator = new GeneralPath(gv.getOutline()).getPathIterator(tx);
                GeneralPath path = new GeneralPath();
                path.append(pathIterator, false);

                this.shape = new AWTShape(path, mode);
            } else {
                this.shape = new AWTShape(gv.getOutline(getPosX(), getPosY()), mode);
            }
        }
        return shape;
    }

    @Override
    protected void finalize() throws Throwable {
        // This drops the reference to the shape; the path stays intact for callers holding it.
        if (this.shape != null) {
            this.shape = null;
        }
        super.finalize();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.awt.Shape getGlyphLogicalBounds(int glyphIndex) {
        // Returns a Rectangle2D. A non-rectangular result, such as the parallelogram of a rotated
        // glyph, is replaced by its enclosing box.
        java.awt.Shape s = this.glv.getGlyphLogicalBounds(glyphIndex);
        return s instanceof Rectangle2D ? (Rectangle2D) s : s.getBounds2D();

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.awt.Shape getGlyphVisualBounds(int glyphIndex) {
        // Gives visual bounds the same treatment, replacing any non-rectangular shape with its
        // bounding rectangle.
        java.awt.Shape s = this.glv.getGlyphVisualBounds(glyphIndex);
        return s instanceof Rectangle2D ? (Rectangle2D) s : s.getBounds2D();
    }

    public AffineTransform getRenderTransform() {
        // Clones the shared constant, because concatenate changes the object it is called on. The
        // result applies getTransform first and then CARTESIAN_TO_SCREEN.
        AffineTransform result = (AffineTransform) AbstractGlyphVector.CARTESIAN_TO_SCREEN.clone();
        result.concatenate(getTransform());
        return result;
    }

}
