/*
 * Builds the drawable model elements for a text annotation: a shape structure for the frame plus a
 * clipped, transformed container holding one glyph vector per wrapped text line, with optional
 * underline and strikethrough bars and optional scale-to-fit. Each build starts from a clone of
 * the annotation that may first be resized to fit its text when the adjust mode is BOUNDS. Text is
 * wrapped by the TextAnnotationTools routine picked by the line-wrap mode. iterator() rebuilds the
 * stored elements only when the annotation's mod count has changed since the last build.
 * getTextContent lays out the same wrapped lines as per-character glyph blocks for text
 * extraction.
 */
package com.belsatro.jadice.annotation.internal.renderer;

import com.belsatro.jadice.annotation.ShapeBasedAnnotation;
import com.belsatro.jadice.annotation.TextAnnotation;
import com.belsatro.jadice.annotation.internal.TextAnnotationTools;
import com.belsatro.jadice.document.internal.model.AWTShape;
import com.belsatro.jadice.document.internal.model.Container;
import com.belsatro.jadice.document.internal.model.ModelElement;
import com.belsatro.jadice.document.internal.model.Shape;
import com.belsatro.jadice.document.internal.model.font.AWTGlyphVector;
import com.belsatro.jadice.document.internal.text.Block;
import com.belsatro.jadice.document.internal.text.Glyph;
import com.belsatro.jadice.document.internal.text.Line;
import com.belsatro.jadice.document.internal.text.PositionedBlock;
import com.belsatro.jadice.document.internal.text.Word;
import com.belsatro.jadice.document.render.BaseRenderSettings;
import com.belsatro.util.swing.TGASwingUtil;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class TextAnnotationRenderer<T extends TextAnnotation> extends ShapeBasedAnnotationRenderer<TextAnnotation> {
    /**
     * Picks the wrapping routine in getText; the SWING modes hand the whole annotation to
     * TextAnnotationTools, the others pass only font and bounds.
     */
    public enum LineWrap {
        NONE,
        WORD,
        WORD_CR,
        CHARACTER,
        CHARACTER_CR, SWING_CHARACTER, SWING_WORD
    }

    /**
     * Character wrapping unless a caller sets another mode.
     */
    protected LineWrap lineWrapMode = LineWrap.CHARACTER;

    /**
     * When true, getTextRenderStructure counter-rotates the text container by the rotation field
     * so the text stays upright.
     */
    protected boolean forceTextUpRight = false;

    public void setLineWrap(LineWrap w) {
        this.lineWrapMode = w;
    }

    public LineWrap getLineWrap() {
        return this.lineWrapMode;
    }

    /**
     * Appends a freshly built element list; unlike iterator(), it does not remove earlier elements
     * first.
     */
    @Override
    public void updateRendering() {
        List<ModelElement> elements = createRendering();
        for (ModelElement e : elements) {
            add(e);
        }
    }

    protected Container getTextRenderStructure() {
        Container cont = new Container("text"); //$NON-NLS-1$

        final TextAnnotation annotation = getAnnotationToRender();

        final Font font = annotation.getFont();

        // take account of strokewidth in bounds returned offered to the client ("visual bounds")
        // since strokewidth has been subtracted in getBounds, we have to scale the bounds to compesate size
        // in terms of strokewidth (only in case the annotation is painted with outline, of course)
        Rectangle2D b = getBoundsRegardingStrokeWidth(annotation);

        // The translate is applied before the scale, so a container point p ends at 100p plus the
        // bounds origin; with b.x = 50 the shift is 0.5, which the scale turns back into 50.
        // Content inside therefore works in hundredths of bounds units.
        AffineTransform textTrans = AffineTransform.getScaleInstance(100, 100);
        textTrans.translate(b.getX() / 100, b.getY() / 100);

        // Kept in bounds units; it becomes the clip below and is the target size when the text is
        // scaled to fit.
        Rectangle2D textBounds = new Rectangle2D.Double(0, 0, b.getWidth(), b.getHeight());
        if (isForceTextUpRight()) {
            switch (rotation) {
            case ROT_000:
                break;
            case ROT_090:
                // The pivot uses half the height for both coordinates, and the width and height of
                // textBounds are swapped so the clip and the fit scaling cover the turned box.
                textTrans.rotate(-Math.PI / 2, (b.getHeight() / 100) / 2.0, (b.getHeight() / 100) / 2.0);
                textBounds = new Rectangle2D.Double(0, 0, b.getHeight(), b.getWidth());
                break;
            case ROT_180:
                textTrans.rotate(-Math.PI, (b.getWidth() / 100) / 2.0, (b.getHeight() / 100) / 2.0);
                break;
            case ROT_270:
                // The pivot uses half the width for both coordinates, and the box is again swapped
                // to height by width.
                textTrans.rotate(-3 * Math.PI / 2, (b.getWidth() / 100) / 2.0, (b.getWidth() / 100) / 2.0);
                textBounds = new Rectangle2D.Double(0, 0, b.getHeight(), b.getWidth());
                break;
            default:
                break;
            }
        }
        cont.setTransformation(textTrans);

        GeneralPath p = new GeneralPath();
        // Scaled by 0.01 so the clip matches the container's hundredth-unit coordinates set above.
        p.append(textBounds.getPathIterator(AffineTransform.getScaleInstance(.01f, .01f)), false);

        Shape clipPath = new AWTShape(p);

        cont.setClipPath(clipPath);

        Container textContainer = new Container();
        textContainer.setPaints(AnnotationRendererUtils.toJadiceColor(annotation.getTextColor()));

        // break up text into lines
        List<String> lines = getText(annotation, b);

        // use LineMetrics of height of char X as line distance (font dependent!)
        FontRenderContext frc = new FontRenderContext(null, true, true);
        // The logical height of "X" is used only to estimate the total text height for scaling;
        // each line's actual advance uses its own glyph vector height.
        GlyphVector testGlyphVector = font.createGlyphVector(frc, "X"); //$NON-NLS-1$
        Rectangle2D br = testGlyphVector.getLogicalBounds();
        final double deltaY = br.getHeight();

        // metrics required for scaling
        double textWidth = 0.0;
        // For example, 3 lines with a deltaY of 12 give a textHeight of 36.
        double textHeight = lines.size() * deltaY;

        float ypos = 0;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            char[] array = line.toCharArray();

            GlyphVector glyphVector = font.createGlyphVector(frc, array);
            Rectangle2D glyphVectorBounds = glyphVector.getLogicalBounds();
            // scaling must be relative to text element bounds!! 
            textWidth = Math.max(textWidth, glyphVectorBounds.getWidth());
            // strange: if ypos is not corrected by dy (>0) text lines are aligned from below
            float lineY = (float) (ypos - glyphVectorBounds.getY());

            // Logical bounds have a negative y equal to the ascent, so subtracting it puts the
            // baseline below ypos and the line's top at ypos; with ypos 0 and y -10 the baseline
            // lands at 10.
            textContainer.add(new AWTGlyphVector(0, lineY, font.getSize2D(), glyphVector, array, null));

            LineMetrics lM = font.getLineMetrics(line, frc);

            // The underline offset from LineMetrics is relative to the baseline, and the bar spans
            // the line's full logical width.
            if (annotation.isUnderscored()) {
                float d = lM.getUnderlineOffset();
                Shape shape = new AWTShape(new Rectangle2D.Double(0, lineY + d, glyphVectorBounds.getWidth(), lM.getUnderlineThickness()),
                        Shape.RenderMode.FILL_PATH);
                textContainer.add(shape);
            }
            // The strikethrough offset is also relative to the baseline; in Java2D it is negative,
            // which puts the bar above it.
            if (annotation.isStrikethrough()) {
                float d = lM.getStrikethroughOffset();
                Shape shape = new AWTShape(new Rectangle2D.Double(0, lineY + d, glyphVectorBounds.getWidth(), lM.getStrikethroughThickness()),
                        Shape.RenderMode.FILL_PATH);
                textContainer.add(shape);
            }
            // The next line starts right below this one, spaced by its logical height rather than
            // by deltaY.
            ypos += (float) glyphVectorBounds.getHeight();
        }
        // if the caller requires text scaling take measures:
        // nest the text glyphvectors more into sub-container to which a scale tranform is applied  
        if (annotation.isScaleText() && textWidth > 0 && textHeight > 0) {
            // The scale maps the measured text extent onto the text box used for the clip. For
            // example, a width of 400 and a textWidth of 2 gives 400 / 100 / 2 = 2.
            AffineTransform textScaleTrans = AffineTransform.getScaleInstance(textBounds.getWidth() / 100 / textWidth,
                    textBounds.getHeight() / 100 / textHeight);

            // The scale goes in its own nested container so the outer container keeps only
            // placement, rotation and clip; without scaling the text sits at its natural font size
            // and is cut off by the clip.
            Container textScaleContainer = new Container();
            textScaleContainer.setTransformation(textScaleTrans);
            textScaleContainer.add(textContainer);
            cont.add(textScaleContainer);
        } else {
            cont.add(textContainer);
        }
        return cont;
    }

    /**
     * An iconified annotation yields only the icon structure; otherwise it yields the frame shape
     * first and the text second, so the text is drawn on top.
     */
    protected List<ModelElement> createRendering() {
        final List<ModelElement> listToReturn = new ArrayList<ModelElement>(2);
        if (getAnnotationToRender().isIconified()) {
            listToReturn.add(getIconifiedRenderStructure());
        } else {
            listToReturn.add(getShapeRenderStructure());
            // The text structure is always built on the event dispatch thread, and invokeAndWait
            // blocks until the Runnable has added it, so the list is complete on return.
            if (TGASwingUtil.isEventDispatchThread()) {
                // in case we are already in the EDT we can simply add the content
                listToReturn.add(getTextRenderStructure());
            } else {
                // in case we are not in the EDT we have to do the rendering in the EDT...
                TGASwingUtil.invokeAndWait(new Runnable() {
                    public void run() {
                        listToReturn.add(getTextRenderStructure());
                    }
                });
            }
        }
        return listToReturn;
    }

    @Override
    public Iterator<ModelElement> iterator() {
        // The mod count is read from the stored annotation, not the adjusted clone that
        // createRendering builds from.
        final int modCount = (getAnnotation()).getModCount();
        if (lastModCount.get() != modCount) {
            // Built before taking the lock, so the wait for the event dispatch thread in
            // createRendering happens while this monitor is not held; only the remove, add and
            // mod-count update are guarded.
            final List<ModelElement> elements = createRendering();

            synchronized (this) {
                removeAll();
                for (ModelElement e : elements) {
                    add(e);
                }
                // Recording the count after the swap means later calls reuse these elements until
                // the annotation changes again.
                lastModCount.set(modCount);
            }
        }
        return super.iterator();
    }

    /**
     * Converts characters for symbol fonts before wrapping, so the wrapped and measured text is
     * the text that will be drawn.
     */
    private List<String> getText(TextAnnotation annotation, Rectangle2D textBounds) {

        String text = TextAnnotationTools.charConversionToSymbolFont(annotation.getText(), annotation.getFont());

        List<String> lines;

        if (lineWrapMode == LineWrap.CHARACTER) {
            lines = TextAnnotationTools.getTextLines(TextAnnotationTools.lineWrapCharacter(text, annotation.getFont(), textBounds));
        } else if (lineWrapMode == LineWrap.CHARACTER_CR) {
            lines = TextAnnotationTools.getTextLines(TextAnnotationTools.lineWrapCharacterCR(text, annotation.getFont(), textBounds));
        } else if (lineWrapMode == LineWrap.WORD) {
            lines = TextAnnotationTools.getTextLines(TextAnnotationTools.lineWrapWord(text, annotation.getFont(), textBounds));
        } else if (lineWrapMode == LineWrap.WORD_CR) {
            lines = TextAnnotationTools.getTextLines(TextAnnotationTools.lineWrapWordCR(text, annotation.getFont(), textBounds));
        } else if (lineWrapMode == LineWrap.SWING_WORD) {
            lines = TextAnnotationTools.adjustTextToJTextAreaWordWrapLayout(text, annotation, textBounds);
        } else if (lineWrapMode == LineWrap.SWING_CHARACTER) {
            lines = TextAnnotationTools.adjustTextToJTextAreaCharacterWrapLayout(text, annotation, textBounds);
        } else {
            // NONE lands here, and so would any mode without its own branch: the text is split
            // into lines without wrapping to the bounds.
            lines = TextAnnotationTools.getTextLines(text);
        }

        return lines;
    }

    @Override
    public Collection<Block> getTextContent() {
        TextAnnotation annotation = getAnnotationToRender();
        if (annotation.isIconified()) {
            return new ArrayList<Block>();
        } else {
            final FontRenderContext frc = new FontRenderContext(null, true, true);

            final Font font = annotation.getFont();
            final Rectangle2D bounds = annotation.getBounds();
            Rectangle2D pureBounds = bounds;
            if (annotation.isLinePainted()) {
                // The line width times 72 is the stroke inset; with 0.05 that gives 3.6, so each
                // edge moves in by 1.8. Unlike getBoundsRegardingStrokeWidth, width and height are
                // not held at a minimum of 1 here.
                float swPt = annotation.getLineWidth() * 72;
                pureBounds = new Rectangle2D.Double(
                        bounds.getX() + swPt / 2,
                        bounds.getY() + swPt / 2,
                        bounds.getWidth() - swPt,
                        bounds.getHeight() - swPt);
            }
            final List<String> lines = getText(annotation, pureBounds);
            final List<Line> jadiceLines = new ArrayList<Line>();
            double ypos = 0;
            for (final String line : lines) {
                final char[] array = line.toCharArray();
                final List<Glyph> glyphs = new ArrayList<Glyph>();
                double xpos = 0;

                for (final char c : array) {
                    // Each character is measured alone, so x advances by the sum of single-glyph
                    // logical widths; for example, widths 6, 7 and 5 put the third glyph at x 13.
                    // Pair kerning is not applied.
                    final GlyphVector gv = font.createGlyphVector(frc, new char[]{c});
                    // glyph vector corresponds to one glyph since char array has only one element
                    final Rectangle2D gvbounds = gv.getLogicalBounds();
                    final Glyph glyph = new Glyph(c, (float) xpos, (float) ypos, (float) gvbounds.getWidth(),
                            (float) gvbounds.getHeight(), (float) gvbounds.getY());
                    xpos += gvbounds.getWidth();
                    glyphs.add(glyph);
                }

                // Empty lines add no Line, but ypos still advances below, so later lines keep
                // their vertical places.
                if (glyphs.size() > 0) {
                    final List<Word> words = new ArrayList<Word>();
                    words.add(Word.create(glyphs));
                    jadiceLines.add(new Line(words));
                }
                // Unlike the drawn text, every line here advances by the height of "X", whatever
                // the line's own height.
                final Rectangle2D br = font.createGlyphVector(frc, "X").getLogicalBounds();
                ypos += br.getHeight();
            }
            // Same hundredth-unit placement as the drawn text, but built from pureBounds and with
            // no upright rotation applied.
            final AffineTransform scaleTrans = AffineTransform.getScaleInstance(100, 100);
            scaleTrans.translate(pureBounds.getX() / 100, pureBounds.getY() / 100);
            List<Block> blocks = new ArrayList<Block>();
            if (!jadiceLines.isEmpty()) {
                blocks.add(new PositionedBlock(scaleTrans , jadiceLines));
            }
            return blocks;
        }
    }

    /**
     * BOUNDS makes getAnnotationToRender resize the rendered copy to fit its text; NONE leaves the
     * bounds alone.
     */
    public static enum AdjustMode {
        NONE, BOUNDS
    }

    private AdjustMode adjustMode = AdjustMode.NONE;

    /**
     * Indicates the current mode used for adjusting bounds and text of a text annotation.
     *
     * @return Returns the adjustMode. Default: NONE
     */
    public AdjustMode getAdjustMode() {
        return this.adjustMode;
    }

    /**
     * @param adjustMode The adjustMode to set.
     */
    public void setAdjustMode(AdjustMode adjustMode) {
        if (adjustMode == null) {
            throw new NullPointerException("adjustMode must not be null."); //$NON-NLS-1$
        }
        this.adjustMode = adjustMode;
    }

    /**
     * Read only in getTextRenderStructure, and only when forceTextUpRight is set.
     */
    private BaseRenderSettings.Rotation rotation = BaseRenderSettings.Rotation.ROT_000;

    public void setRotation(BaseRenderSettings.Rotation rotation) {
        this.rotation = rotation;
    }

    /**
     * returns the forceTextUpRight flag.
     *
     * @return Returns the forceTextUpRight.
     */
    public boolean isForceTextUpRight() {
        return this.forceTextUpRight;
    }

    /**
     * Sets the forceTextUpRight flag, which controls the logical text direction.
     *
     * @param forceTextUpRight The forceTextUpRight to set.
     */
    public void setForceTextUpRight(boolean forceTextUpRight) {
        this.forceTextUpRight = forceTextUpRight;
    }

    /**
     * Fits the inner, stroke-reduced bounds to the text and then grows them again by the full
     * stroke width, so the result is an outer frame size; with a line width of 0.1 the stroke is
     * 7.2, shrinking each side by 3.6 before the fit and adding 7.2 to width and height
     * afterwards.
     */
    public Rectangle2D adjustAnnotationBoundsToTextLayout(TextAnnotation ta, boolean respectRotation, boolean ignoreText) {
        Rectangle2D adjustedBounds = getBoundsRegardingStrokeWidth(ta);
        adjustedBounds = TextAnnotationTools.adjustBoundsToText(adjustedBounds, ta.getFont(), ta.getText(), respectRotation, ignoreText);

        if (ta.isLinePainted()) {
            float strokeWidthPt = ta.getLineWidth() * 72;
            adjustedBounds = new Rectangle2D.Double(
                    adjustedBounds.getX() - strokeWidthPt / 2,
                    adjustedBounds.getY() - strokeWidthPt / 2,
                    adjustedBounds.getWidth() + strokeWidthPt,
                    adjustedBounds.getHeight() + strokeWidthPt);
        }
        return adjustedBounds;
    }

    /**
     * Moves the box in by half the stroke on each side and shrinks it by the full stroke, but
     * never below 1, so a 5-wide box with a 7.2 stroke becomes 1 wide instead of negative.
     */
    public Rectangle2D getBoundsRegardingStrokeWidth(ShapeBasedAnnotation ta) {
        Rectangle2D bounds = ta.getBounds();
        if (ta.isLinePainted()) {
            float ptsw = (ta.getLineWidth() * 72);
            bounds = new Rectangle2D.Double(
                    bounds.getX() + ptsw / 2,
                    bounds.getY() + ptsw / 2,
                    Math.max(1, bounds.getWidth() - ptsw),
                    Math.max(1, bounds.getHeight() - ptsw));
        }
        return bounds;
    }

    /**
     * Runs only in BOUNDS mode and only for non-empty text, and passes just the fitted width and
     * height on, leaving the placement to applyBoundAdjustment.
     */
    protected void applyAdjustMode(TextAnnotation ta) {
        if (getAdjustMode() != AdjustMode.NONE) {
            if (getAdjustMode() == AdjustMode.BOUNDS) {
                if (ta.getText().length() > 0) {
                    Rectangle2D adjustedBounds = adjustAnnotationBoundsToTextLayout(ta, true, true);
                    AnnotationRendererUtils.applyBoundAdjustment(ta, adjustedBounds.getWidth(), adjustedBounds.getHeight());
                }
            }
        }
    }

    @Override
    public TextAnnotation getAnnotationToRender() {
        // Every call works on a new clone, so the bounds adjustment applies to the copy being
        // rendered and is redone each time.
        TextAnnotation a = getAnnotation().clone();
        applyAdjustMode(a);
        return a;
    }
}
