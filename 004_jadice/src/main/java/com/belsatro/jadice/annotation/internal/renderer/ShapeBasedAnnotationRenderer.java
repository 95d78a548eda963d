/*
 * Builds the render tree for shape annotations. An iconified annotation gets a small crossed
 * square at its top-left corner. Any other annotation gets a background fill trimmed by the border
 * band, followed by a stroked border. Fill and border each get their own container and paint, and
 * the chosen CompositeMode reaches a container only when that container's color is translucent.
 * Subclasses reuse getShapeRenderStructure, the composite helpers and the pattern of scaling line
 * widths by deviceToBaseFactor(). getBoundingBox widens the annotation bounds by a margin derived
 * from the line width.
 */
package com.belsatro.jadice.annotation.internal.renderer;

import com.belsatro.jadice.annotation.AnnotationRenderer;
import com.belsatro.jadice.annotation.ShapeBasedAnnotation;
import com.belsatro.jadice.document.internal.model.AWTShape;
import com.belsatro.jadice.document.internal.model.Color;
import com.belsatro.jadice.document.internal.model.Container;
import com.belsatro.jadice.document.internal.model.Shape;
import com.belsatro.jadice.document.internal.text.Block;
import com.belsatro.util.swing.internal.image.compositing.simple.SimpleBlendMode;

import java.awt.BasicStroke;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.Collections;

/**
 * Creates default rendering instructions for rectangular, elliptic and polygonal
 * {@link ShapeBasedAnnotation}s
 */
public abstract class ShapeBasedAnnotationRenderer<T extends ShapeBasedAnnotation> extends AnnotationRenderer<T> {
    /**
     * Blend choice applied to containers with translucent paint; DEFAULT leaves the container's
     * blend mode as it is.
     */
    public enum CompositeMode {
        DEFAULT,
        MULTIPLY,
        XOR;
    }

    /**
     * Starts as DEFAULT; setCompositeMode also accepts null, which applyCompositeMode treats the
     * same as DEFAULT.
     */
    protected CompositeMode compositeMode = CompositeMode.DEFAULT;
    private static final boolean DEBUG_OUTLINE = false;

    @Override
    public synchronized Rectangle2D getBoundingBox() {
        final ShapeBasedAnnotation annotation = getAnnotationToRender();
        Rectangle2D bounds = annotation.getBounds();
        // The margin is split evenly around the box: a line width of 1 gives (1 + 0.5) * 72 = 108,
        // so x and y move out by 54 and width and height each grow by 108.
        float safetyMargin = (annotation.getLineWidth() + 0.5f) * 72f; // inch * 72
        // The rectangle obtained from getBounds() is changed in place and returned.
        bounds.setFrame(
                bounds.getX() - safetyMargin / 2,
                bounds.getY() - safetyMargin / 2,
                bounds.getWidth() + safetyMargin,
                bounds.getHeight() + safetyMargin);
        return bounds;
    }

    protected Container getShapeRenderStructure() {
        final Container shape = new Container("shape");
        final ShapeBasedAnnotation annotation = getAnnotationToRender();
        // background

        if (annotation.isFilled()) {
            final Container bg = new Container("background");
            final Stroke stroke;
            // The fill is trimmed by the full border stroke only when a border is actually drawn;
            // the border block below uses the same condition, so fill and border stay in step.
            if (annotation.isLinePainted() && annotation.getLineWidth() > 0) {
                stroke = new BasicStroke(annotation.getLineWidth() * deviceToBaseFactor(), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
            } else {
                stroke = new BasicStroke(0, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
            }

            bg.setPaints(AnnotationRendererUtils.toJadiceColor(annotation.getFillColor()));
            applyCompositeModeToFillColor(bg);

            // A BasicStroke band lies half outside and half inside the path, so subtracting it
            // ends the fill exactly at the border's inner edge and nothing is painted twice.
            final Area main = new Area(annotation.getShape());
            main.subtract(new Area(stroke.createStrokedShape(annotation.getShape())));
            bg.add(new AWTShape(main, Shape.RenderMode.FILL_PATH));
            // The background is added before the border.
            shape.add(bg);
        }
        // border
        if (annotation.isLinePainted() && annotation.getLineWidth() > 0) {
            final Container border = new Container("border");
            // Unlike the fill, the border is not a precomputed area; it is drawn with DRAW_PATH
            // using this container's stroke.
            Stroke stroke = new BasicStroke(annotation.getLineWidth() * deviceToBaseFactor(), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
            border.setStroke(stroke);
            border.setPaints(AnnotationRendererUtils.toJadiceColor(annotation.getStrokeColor()));
            applyCompositeModeToStrokeColor(border);

            border.add(new AWTShape(annotation.getShape(), Shape.RenderMode.DRAW_PATH));
            shape.add(border);
        }

        return shape;
    }

    void addDebugOutline() {
    }

    protected Container getIconifiedRenderStructure() {
        // Only the corner of the bounds is used: the icon keeps its size wherever the annotation
        // is and however large it is.
        final Rectangle2D bounds = getAnnotationToRender().getBounds();

        final Container shape = new Container("iconfied");
        shape.setStrokingPaint(Color.BLACK);
        shape.setNonStrokingPaint(Color.LIGHT_GRAY);

        // Places the icon's origin at the top-left corner of the annotation bounds.
        AffineTransform tx = AffineTransform.getTranslateInstance(bounds.getX(), bounds.getY());
        shape.setTransformation(tx);

        // Traces a 10 by 10 square (scaled by deviceToBaseFactor()) and its diagonal from (0,0) to
        // (10,10), then jumps to (0,10) for the other diagonal, giving a crossed box stroked black
        // and filled light gray.
        final GeneralPath gp = new GeneralPath();
        gp.moveTo(0, 0);
        gp.lineTo(10f * deviceToBaseFactor(), 0f * deviceToBaseFactor());
        gp.lineTo(10f * deviceToBaseFactor(), 10f * deviceToBaseFactor());
        gp.lineTo(0f * deviceToBaseFactor(), 10f * deviceToBaseFactor());
        gp.lineTo(0f * deviceToBaseFactor(), 0f * deviceToBaseFactor());
        gp.lineTo(10f * deviceToBaseFactor(), 10f * deviceToBaseFactor());
        gp.moveTo(0, 10f * deviceToBaseFactor());
        gp.lineTo(10f * deviceToBaseFactor(), 0f * deviceToBaseFactor());
        shape.add(new AWTShape(gp, Shape.RenderMode.DRAW_AND_FILL_PATH));

        return shape;
    }

    @Override
    protected void updateRendering() {
        // An iconified annotation shows only the icon, never its real shape.
        if (getAnnotationToRender().isIconified()) {
            add(getIconifiedRenderStructure());
        } else {
            add(getShapeRenderStructure());
        }

        addDebugOutline();
    }

    /**
     * Shapes carry no text, so an immutable empty list is returned.
     */
    public Collection<Block> getTextContent() {
        return Collections.emptyList();
    }

    public CompositeMode getCompositeMode() {
        return this.compositeMode;
    }

    public void setCompositeMode(final CompositeMode mode) {
        this.compositeMode = mode;
    }

    /**
     * MULTIPLY maps to SimpleMultiply and XOR to XOR; DEFAULT or a null mode sets no blend mode.
     */
    protected void applyCompositeMode(final Container target) {
        if (getCompositeMode() == null) {
            return;
        }

        switch (getCompositeMode()) {
        case MULTIPLY:
            target.setBlendMode(SimpleBlendMode.SimpleMultiply);
            break;
        case XOR:
            target.setBlendMode(SimpleBlendMode.XOR);
            break;
        case DEFAULT:
        default:
            break;
        }
    }

    protected void applyCompositeModeToFillColor(final Container target) {
        // An alpha below 255 means translucent: a fill with alpha 128 gets the composite mode,
        // while an opaque 255 fill is painted without it whatever compositeMode holds.
        if (getAnnotationToRender().getFillColor().getAlpha() < 255) {
            applyCompositeMode(target);
        }
    }

    /**
     * Same rule as for the fill, checked against the stroke color's alpha.
     */
    protected void applyCompositeModeToStrokeColor(final Container target) {
        if (getAnnotationToRender().getStrokeColor().getAlpha() < 255) {
            applyCompositeMode(target);
        }
    }
}
