/*
 * Applies an affine transform to its source by drawing it through Java2D, with the stored
 * rendering hints, into a new ARGB buffer for each requested region. Its bounds are the source
 * bounds after the transform, and it reports the default ARGB color model.
 */
package com.belsatro.jadice.document.internal.render.j2d.rendered;

import com.belsatro.util.base.AffineTransforms;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;

/**
 * A BaseRenderedImage that allows arbitrary affine transformations of another RenderedImage supplied.
 */
public class TransformedImage extends FilteredImage {
    private final RenderingHints hints;
    private final AffineTransform transform;

    public TransformedImage(final RenderedImage src, final AffineTransform transform, final RenderingHints hints) {
        super(src);
        this.transform = transform;
        this.hints = hints;

        // The output bounds enclose the transformed source bounds, so the regions passed to
        // computeRect are given in transformed space.
        setBounds(AffineTransforms.createTransformedBounds(transform, getBounds(src)));
    }

    @Override
    protected Raster computeRect(final Rectangle bounds) {
        BufferedImage target = new BufferedImage(bounds.width, bounds.height, BufferedImage.TYPE_INT_ARGB);
        
        Graphics2D g2 = target.createGraphics();
        g2.setRenderingHints(hints);
        g2.setClip(0, 0, bounds.width, bounds.height);
        // The clip limits drawing to the buffer, and the translation maps the region's top-left
        // corner to buffer position 0,0.
        g2.translate(-bounds.x, -bounds.y);
        g2.drawRenderedImage(getFirstSource(), transform);
        g2.dispose();
        
        WritableRaster targetRaster = target.getRaster();
        // The buffer raster starts at 0,0, so it is moved back to the region's location.
        return targetRaster.createTranslatedChild(bounds.x, bounds.y);
    }

    /**
     * {@inheritDoc} Fixed to RGB
     */
    @Override
    public ColorModel getColorModel() {
        return ColorModel.getRGBdefault();
    }

    /**
     * {@inheritDoc} Fixed to RGB
     */
    @Override
    public SampleModel getSampleModel() {
        return getColorModel().createCompatibleSampleModel(1, 1);
    }
}
