/*
 * Keeps the current text drawing state of a PTOCA sequence and collects the render elements drawn
 * under that state into containers for the parent ModcaContainerPTOCA. The state covers font,
 * color, inline and baseline orientation, the current baseline point, increments and margins.
 * Glyph vectors are buffered either in one plain container or in a pair of AWT and raster
 * containers, while shapes are written at once in a container of their own. Each real change of
 * font, color or orientation flushes the buffered containers, so the next element opens a
 * container whose transform, stroke and paint match the new state. The position methods turn
 * inline and baseline coordinates into x and y according to the orientation pair, so orientations
 * must be set before positions.
 */
package com.belsatro.jadice.format.modca.internal;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.internal.model.AWTShape;
import com.belsatro.jadice.document.internal.model.Color;
import com.belsatro.jadice.document.internal.model.Container;
import com.belsatro.jadice.document.internal.model.FontEncoding;
import com.belsatro.jadice.document.internal.model.font.AWTGlyphVector;
import com.belsatro.jadice.document.internal.model.font.AbstractGlyphVector;
import com.belsatro.jadice.document.internal.model.font.RenderElementGlyphVector;
import com.belsatro.jadice.format.modca.MODCAReaderSettings;
import com.belsatro.jadice.format.modca.internal.ptoca.PTOCA_Sequence;

import java.awt.BasicStroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

///@cond internal

/**
 * Helper class to share information on the drawing status of a PTOCA sequence
 * within a page segment.
 */
class PtocaInfoHolder {
    @SuppressWarnings("hiding")
    private static final String LOG_CONTEXT = "PtocaInfoHolder";

    private int codepointEncoding = 0;
    private ModcaContainerPTOCA parent = null;
    private PtocaFont font = null;
    private Color color = Color.BLACK;
    /**
     * The defaults form the pair iOrientation 0 and bOrientation 90, the first case the position
     * methods test, where x follows the inline direction and y follows the baseline direction.
     */
    private int bOrientation = 90;
    private int iOrientation = 0;
    /**
     * Current text point, changed by the position methods through the orientation mapping or
     * directly through the baseline setters.
     */
    float baselineX = 0;
    float baselineY = 0;
    private int spaceIncrement = 0;
    private int sia = 0;
    private boolean useUnderscore = false;

    /**
     * Plain container for glyph vectors added without a raster twin; it is non-null only from its
     * lazy creation until the next flush.
     */
    private Container container = null;

    // AWT glyph vectors and raster glyph vectors are kept in two separate
    // containers.

    /**
     * Container for AWT glyph vectors
     */
    private Container containerAWTGlyph = null;

    /**
     * Container for raster glyph vectors
     */
    private Container containerRasterGlyph = null;

    private MODCAReaderSettings.FontMode fontRenderMode = MODCAReaderSettings.FontMode.FOCA_GLYPH;

    /**
     * True when the next glyph vector must open fresh containers; every flush sets it, and
     * creating a container or container pair clears it.
     */
    private boolean createNewContainer = true;

    private PTOCA_Sequence sequence;

    /**
     * setFont calls equals on the current font, so a null font passed here makes a later setFont
     * throw NullPointerException.
     */
    PtocaInfoHolder(ModcaContainerPTOCA parent, PtocaFont font) {
        this.parent = parent;
        this.font = font;
    }

    boolean isUseUnderscore() {
        return useUnderscore;
    }

    void setUseUnderscore(boolean u) {
        useUnderscore = u;
    }

    int getSpaceIncrement() {
        return spaceIncrement;
    }

    void setSpaceIncrement(int incr) {
        spaceIncrement = incr;
    }

    /**
     * Only the width component of the parent's resolution is used, here and in getScaleFactor.
     */
    int getPageResolution() {
        return parent.getPageResolution().width;
    }

    PtocaFont getFont() {
        return font;
    }

    /**
     * A new font ends the current run: buffered containers go to the parent, so glyphs in the new
     * font land in a new container. An equal font is ignored and nothing is flushed.
     */
    void setFont(PtocaFont font) throws JadiceException {
        if (this.font.equals(font))
            return;

        this.font = font;
        flush();
    }

    Color getColor() {
        return color;
    }

    /**
     * A container's paint is fixed when it is created, so a different color forces a flush in the
     * same way as setFont.
     */
    void setColor(Color color) throws JadiceException {
        if (this.color.equals(color))
            return;

        this.color = color;
        flush();
    }

    int getBOrientation() {
        return bOrientation;
    }

    /**
     * The container transform depends only on iOrientation, but a bOrientation change still
     * flushes, so positions mapped under the new pair start in a new container.
     */
    void setBOrientation(int b) throws JadiceException {
        if (bOrientation == b)
            return;

        bOrientation = b;
        flush();
    }

    int getIOrientation() {
        return iOrientation;
    }

    void setIOrientation(int i) throws JadiceException {
        if (iOrientation == i)
            return;

        iOrientation = i;
        flush();
    }

    /**
     * Ratio of page resolution to the given resolution in float arithmetic; page resolution 240
     * and resolution 72 give 240 / 72 ≈ 3.333.
     */
    float getScaleFactor(float resolution) {
        return parent.getPageResolution().width / resolution;
    }

    /**
     * Shapes are never buffered: pending glyphs are flushed first to keep drawing order, then the
     * shape gets its own container at page resolution, where the scale factor is 1, and it is
     * passed to the parent at once.
     */
    void addRenderElement(final AWTShape shape) throws JadiceException {
        flush();

        final Container container = createNewContainer(getPageResolution(), null);
        container.add(shape);

        parent.add(container);
    }

    /**
     * A pending AWT/raster pair is flushed first so the two kinds never share a run. The
     * resolution matters only when the container is created; later vectors in the same run reuse
     * that container whatever resolution they pass.
     */
    void addRenderElement(final AbstractGlyphVector vector, float resolution) throws JadiceException {
        if (this.containerAWTGlyph != null && this.containerRasterGlyph != null) {
            // pending glyph containers have to be written first
            flush();
        }

        if (createNewContainer) {
            container = createNewContainer(resolution, null);
            createNewContainer = false;
        }

        container.add(vector);
    }

    /**
     * The current font must be a FocaFont, otherwise the cast below throws ClassCastException. The
     * AWT container is set up for resolution 72 and the raster one for the font's glyph
     * resolution.
     */
    void addRenderElement(final AWTGlyphVector vector, final RenderElementGlyphVector rasterVector) throws JadiceException {
        if (this.container != null) {
            // a pending plain container has to be written before adding glyphs
            flush();
        }

        if (createNewContainer) {
            // the same text is added twice: once as AWT glyphs, once as raster
            // glyphs

            containerAWTGlyph = createNewContainer(72.0f, "AWTGlyphContainer");

            containerRasterGlyph = createNewContainer(((FocaFont) getFont()).getGlyphResolution(),
                    "RasterGlyphContainer");
            this.createNewContainer = false;
        }

        this.containerAWTGlyph.add(vector);
        this.containerRasterGlyph.add(rasterVector);
    }

    /**
     * Write data from the PtocaInfoHolder into the DOM
     */
    void flush() throws JadiceException {
        // The pair is written without checking for content, AWT before raster, because both are
        // filled together. The plain container is skipped when empty. Each addRenderElement
        // flushes the other kind, so only one of the two branches can have data.
        if (this.containerAWTGlyph != null && this.containerRasterGlyph != null) {
            parent.add(this.containerAWTGlyph);
            parent.add(this.containerRasterGlyph);
            this.containerAWTGlyph = null;
            this.containerRasterGlyph = null;
        } else if (container != null) {
            if (!container.isEmpty())
                parent.add(container);

            container = null;
        }

        // Reset even when nothing was pending, so the next glyph vector opens a container built
        // from the current state.
        createNewContainer = true;
    }

    /**
     * Page size expressed at the given resolution; a width of 1920 at page resolution 240 becomes
     * 1920 / 3.333 = 576 at resolution 72.
     */
    float getPageWidth(int resolution) {
        return parent.getPageSize().width / getScaleFactor(resolution);
    }

    float getPageHeight(int resolution) {
        return parent.getPageSize().height / getScaleFactor(resolution);
    }

    private Container createNewContainer(float resolution, final String name) throws JadiceException {
        final Container container = new Container(name);
        final AffineTransform trans = new AffineTransform();

        // adjust stroke
        final float scale = getScaleFactor(resolution);
        // The stroke width is divided by the same scale factor that the transform below multiplies
        // in.
        container.setStroke(new BasicStroke(1f / scale, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        // 7200 / getPageResolution() is integer division. With page resolution 240 and resolution
        // 72 it is 30, and scale is 3.333, so both axes scale by 100.
        trans.scale((7200 / getPageResolution()) * scale, (7200 / getPageResolution()) * scale);

        // Only iOrientation decides the rotation. A value other than 0, 90, 180 or 270 matches no
        // case and leaves the transform unrotated. The rotation is concatenated after the scale,
        // so points are rotated before they are scaled.
        switch (this.iOrientation) {
            case 0:
                // no transformation required
                break;
            case 90:
                trans.rotate(Math.PI / 2d);
                break;
            case 180:
                trans.rotate(Math.PI);
                break;
            case 270:
                trans.rotate(-Math.PI / 2d);
                break;
        }

        container.setTransformation(trans);
        container.setPaints(color);
        return container;
    }

    /**
     * A new encoding is built on every call from the font that is current at that moment.
     */
    FontEncoding getEncoder() {
        return new ModcaEncoding(font);
    }

    /**
     * Returns a new point each time, so callers can change it without touching the stored
     * baseline.
     */
    Point2D getBaseline() {
        return new Point2D.Float(baselineX, baselineY);
    }

    @Override
    public String toString() {
        return LOG_CONTEXT;
    }

    int getCodepointEncoding() {
        return this.codepointEncoding;
    }

    void setCodepointEncoding(int codepage) {
        this.codepointEncoding = codepage;
    }

    MODCAReaderSettings.FontMode getFontRenderMode() {
        return fontRenderMode;
    }

    void setFontRenderMode(MODCAReaderSettings.FontMode fontRenderMode) {
        this.fontRenderMode = fontRenderMode;
    }

    /**
     * Rotates the point in place. iOrientation 90 maps (x, y) to (y, -x), 180 to (-x, -y), 270 to
     * (-y, x), and 0 leaves it as it is, so iOrientation 90 turns (10, 3) into (3, -10). For these
     * four values only the two perpendicular bOrientation values are accepted, and any other
     * pairing throws IllegalArgumentException. Any other iOrientation leaves the point unchanged
     * without checking bOrientation.
     */
    void applyOrientation(final Point2D point, float scale) {
        double x = point.getX(), y = point.getY(), temp;
        final int ior = this.getIOrientation(), bor = this.getBOrientation();

        switch (ior) {
            case 0:
                // no rotation, only the baseline orientation is checked
                switch (bor) {
                    case 90:
                        break;

                    case 270:
                        break;

                    default:
                        throw new IllegalArgumentException("Orientation ior=" + ior + " bor=" + bor + " not allowed");
                }
                break;
            case 90:
                switch (bor) {
                    case 0:
                        temp = x;
                        x = y;
                        y = -temp;
                        break;

                    case 180:
                        temp = x;
                        x = y;
                        y = -temp;
                        break;

                    default:
                        throw new IllegalArgumentException("Orientation ior=" + ior + " bor=" + bor + " not allowed");
                }
                break;
            case 180:
                switch (bor) {
                    case 90:
                        x = -x;
                        y = -y;
                        break;

                    case 270:
                        x = -x;
                        y = -y;
                        break;

                    default:
                        throw new IllegalArgumentException("Orientation ior=" + ior + " bor=" + bor + " not allowed");
                }
                break;
            case 270:
                switch (bor) {
                    case 0:
                        temp = x;
                        x = -y;
                        y = temp;
                        break;

                    case 180:
                        temp = x;
                        x = -y;
                        y = temp;
                        break;

                    default:
                        throw new IllegalArgumentException("Orientation ior=" + ior + " bor=" + bor + " not allowed");
                }
                break;
            default:
                break;
        }

        point.setLocation(x, y);
    }

    public int getSIA() {
        return sia;
    }

    public void setSIA(int sia) {
        this.sia = sia;
    }

    /**
     * iOrientation 0 sets x and 90 sets y; 180 and 270 measure from the right or bottom edge. For
     * example, iOrientation 180 with bOrientation 270, page width 1000 and inline 200 gives
     * baselineX 800. Only the eight pairs that applyOrientation accepts are handled; any other
     * pair leaves the baseline untouched.
     */
    public void setInlinePosition(int inline) {
        final int width = parent.getPageSize().width;
        final int height = parent.getPageSize().height;

        if ((iOrientation == 0) && (bOrientation == 90)) {
            this.baselineX = inline;
        } else if ((iOrientation == 90) && (bOrientation == 180)) {
            this.baselineY = inline;
        } else if ((iOrientation == 180) && (bOrientation == 270)) {
            this.baselineX = width - inline;
        } else if ((iOrientation == 270) && (bOrientation == 0)) {
            this.baselineY = height - inline;

        } else if ((iOrientation == 90) && (bOrientation == 0)) {
            this.baselineY = inline;
        } else if ((iOrientation == 180) && (bOrientation == 90)) {
            this.baselineX = width - inline;
        } else if ((iOrientation == 270) && (bOrientation == 180)) {
            this.baselineY = height - inline;
        } else if ((iOrientation == 0) && (bOrientation == 270)) {
            this.baselineX = inline;
        }
    }

    /**
     * Axis and origin depend only on bOrientation: 90 sets y, 270 sets height minus the value, 0
     * sets x and 180 sets width minus the value. For example, bOrientation 270 on a page of height
     * 800 with baseline 100 gives baselineY 700.
     */
    public void setBaselinePosition(int baseline) {
        final int width = parent.getPageSize().width;
        final int height = parent.getPageSize().height;

        if ((iOrientation == 0) && (bOrientation == 90)) {
            this.baselineY = baseline;
        } else if ((iOrientation == 90) && (bOrientation == 180)) {
            this.baselineX = width - baseline;
        } else if ((iOrientation == 180) && (bOrientation == 270)) {
            this.baselineY = height - baseline;
        } else if ((iOrientation == 270) && (bOrientation == 0)) {
            this.baselineX = baseline;
        } else if ((iOrientation == 90) && (bOrientation == 0)) {
            this.baselineX = baseline;
        } else if ((iOrientation == 180) && (bOrientation == 90)) {
            this.baselineY = baseline;
        } else if ((iOrientation == 270) && (bOrientation == 180)) {
            this.baselineX = width - baseline;
        } else if ((iOrientation == 0) && (bOrientation == 270)) {
            this.baselineY = height - baseline;
        }
    }

    /**
     * Relative form of setInlinePosition: iOrientation 0 adds to x, 90 adds to y, 180 subtracts
     * from x and 270 subtracts from y, matching the far-edge origins used there. Any other pair
     * does nothing.
     */
    public void moveInlinePosition(final float inline) {
        if ((iOrientation == 0) && (bOrientation == 90)) {
            this.baselineX += inline;
        } else if ((iOrientation == 90) && (bOrientation == 180)) {
            this.baselineY += inline;
        } else if ((iOrientation == 180) && (bOrientation == 270)) {
            this.baselineX -= inline;
        } else if ((iOrientation == 270) && (bOrientation == 0)) {
            this.baselineY -= inline;
        } else if ((iOrientation == 90) && (bOrientation == 0)) {
            this.baselineY += inline;
        } else if ((iOrientation == 180) && (bOrientation == 90)) {
            this.baselineX -= inline;
        } else if ((iOrientation == 270) && (bOrientation == 180)) {
            this.baselineY -= inline; // TODO: proof this!
        } else if ((iOrientation == 0) && (bOrientation == 270)) {
            this.baselineX += inline;
        }
    }

    /**
     * Relative form of setBaselinePosition, again decided by bOrientation alone: 90 adds to y, 270
     * subtracts from y, 0 adds to x and 180 subtracts from x.
     */
    public void moveBaselinePosition(final float baseline) {
        if ((iOrientation == 0) && (bOrientation == 90)) {
            this.baselineY += baseline;
        } else if ((iOrientation == 90) && (bOrientation == 180)) {
            this.baselineX -= baseline;
        } else if ((iOrientation == 180) && (bOrientation == 270)) {
            this.baselineY -= baseline;
        } else if ((iOrientation == 270) && (bOrientation == 0)) {
            this.baselineX += baseline;
        } else if ((iOrientation == 90) && (bOrientation == 0)) {
            this.baselineX += baseline;
        } else if ((iOrientation == 180) && (bOrientation == 90)) {
            this.baselineY += baseline;
        } else if ((iOrientation == 270) && (bOrientation == 180)) {
            this.baselineX -= baseline;
        } else if ((iOrientation == 0) && (bOrientation == 270)) {
            this.baselineY -= baseline;
        }
    }

    public float getBaselineX() {
        return baselineX;
    }

    public float getBaselineY() {
        return baselineY;
    }

    public void setBaselineX(final float bx) {
        baselineX = bx;
    }

    public void setBaselineY(final float by) {
        baselineY = by;
    }

    public PTOCA_Sequence getSequence() {
        return sequence;
    }

    private float baselineIncrement = 0.0f;

    public void setBaselineIncrement(final float increment) {
        baselineIncrement = increment;
    }

    public float getBaselineIncrement() {
        return baselineIncrement;
    }

    private float inlineMargin = 0.0f;

    public void setInlineMargin(final float margin) {
        inlineMargin = margin;
    }

    public float getInlineMargin() {
        return inlineMargin;
    }

    public void setSequence(final PTOCA_Sequence sequence) {
        this.sequence = sequence;
    }
}
///@endcond
