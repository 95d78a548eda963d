/*
 * Scales a single source image by an axis-aligned factor. Its geometry is fixed at construction,
 * either by transforming the source bounds or from a requested pixel size, and it overrides the
 * source-delegating getters. To render, it renders the source with the caller's context and
 * corrects the factor for rounding of the rendered size. It then folds in the context transform
 * and gives only the resulting x and y scale to ResizedImage.
 */
package com.belsatro.jadice.document.internal.model.renderable;

import com.belsatro.jadice.document.internal.render.j2d.rendered.ResizedImage;
import com.belsatro.jadice.document.render.FilterType;
import com.belsatro.util.base.AffineTransforms;

import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderContext;
import java.awt.image.renderable.RenderableImage;

public class ResizeRable extends OpRable {
    /**
     * Hint key for choosing a FilterType; RenderingHints.put rejects values of other types.
     */
    public static final RenderingHints.Key KEY_FILTER_TYPE = new RenderingHints.Key(0) {
        public boolean isCompatibleValue(Object v) {
            return v instanceof FilterType;
        }
    };

    private final AffineTransform scale;
    private final Rectangle2D bounds;

    public ResizeRable(Rable source, AffineTransform scale) {
        super(source);
        // Only an identity or pure scale passes; translation, flip, rotation or shear is refused.
        if ((scale.getType() & ~AffineTransform.TYPE_MASK_SCALE) == 0) {
            this.scale = scale;
            bounds = AffineTransforms.createTransformedBounds2D(scale, source.getMinX(), source.getMinY(), source.getWidth(), source.getHeight());
        } else {
            throw new IllegalArgumentException("The transformation is not scale-only");
        }
    }

    public ResizeRable(Rable source, int width, int height) {
        super(source);
        // Float division of target by source size: 200 by 100 resized to 50 by 50 gives factors
        // 0.25 and 0.5. The bounds sit at the origin whatever the source's min x and y.
        scale = AffineTransform.getScaleInstance(width / source.getWidth(), height / source.getHeight());
        bounds = new Rectangle(width, height);
    }

    @Override
    public Rable createSnapshot() {
        // Goes through the scale-only constructor, so the copy's bounds are recomputed from the
        // snapshot source.
        return new ResizeRable(getFirstSource().createSnapshot(), scale);
    }

    public RenderedImage createRendering(RenderContext renderContext) {
        RenderableImage src = getFirstSource();
        RenderedImage source = src.createRendering(renderContext);

        AffineTransform useTransform = new AffineTransform(scale);
        // Adjust the transform if the rendering provided did a rounding of dimensions
        float srcWidth = src.getWidth();
        float destWidth = source.getWidth();
        float srcHeight = src.getHeight();
        float destHeight = source.getHeight();
        // E.g. a 100.5-wide source rendered 101 pixels wide adds a factor of 100.5 / 101, about
        // 0.995, so the final scale matches the actual pixels.
        if ((srcWidth != destWidth) || (srcHeight != destHeight)) {
            useTransform.scale(src.getWidth() / source.getWidth(),
                    src.getHeight() / source.getHeight());
        }
        // Concatenate the current transform
        if (!renderContext.getTransform().isIdentity()) {
            useTransform.concatenate(renderContext.getTransform());
        }

        // Only the scale terms reach ResizedImage; translation or shear in the combined transform
        // is not passed on.
        return new ResizedImage(source, useTransform.getScaleX(), useTransform.getScaleY(), renderContext.getRenderingHints());

    }

    public float getHeight() {
        return (float) bounds.getHeight();
    }

    public float getMinX() {
        return (float) bounds.getMinX();
    }

    public float getMinY() {
        return (float) bounds.getMinY();
    }

    public float getWidth() {
        return (float) bounds.getWidth();
    }
}
