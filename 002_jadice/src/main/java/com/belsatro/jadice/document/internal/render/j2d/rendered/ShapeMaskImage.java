/*
 * Clips a source image to a shape by filling the shape opaque white into a new ARGB buffer and
 * then drawing the source over it with SrcIn compositing. Source pixels survive only where the
 * shape was filled, and everything else is fully transparent. The image keeps the source bounds
 * and reports the default ARGB color model, with a sample model sized to the whole source.
 */
package com.belsatro.jadice.document.internal.render.j2d.rendered;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;

/**
 * A {@link BaseRenderedImage} masking its source to the shape given at
 * construction.
 */
public class ShapeMaskImage extends BaseRenderedImage {
    private final SampleModel sampleModel;
    private final Shape mask;

    /**
     * Creates a new ShapeMaskImage, masking to the given mask.
     * 
     * @param source the {@link RenderedImage} to clip.
     * @param mask the shape to clip to.
     */
    public ShapeMaskImage(RenderedImage source, Shape mask) {
        this.mask = mask;
        getSources().add(source);
        
        setBounds(getBounds(source));
        sampleModel = getColorModel().createCompatibleSampleModel(source.getWidth(), source.getHeight());
    }

    @Override
    protected Raster computeRect(Rectangle bounds) {
        BufferedImage result = new BufferedImage(bounds.width, bounds.height, BufferedImage.TYPE_INT_ARGB);
        
        RenderedImage src = getSources().get(0);
        
        Graphics2D g2 = result.createGraphics();
        
        // Shifts drawing so that the mask and the source, both in image coordinates, put the
        // requested region's top-left corner at buffer position 0,0.
        g2.translate(-bounds.x, -bounds.y);
        
        g2.setColor(Color.WHITE);
        g2.fill(mask);
        // SrcIn scales each source pixel by the alpha just written, so pixels outside the filled
        // shape become transparent.
        g2.setComposite(AlphaComposite.SrcIn);
        g2.drawRenderedImage(src, new AffineTransform());
        
        g2.dispose();
        
        WritableRaster result2 = result.getRaster();
        
        if (result2.getMinX() != bounds.x || result2.getMinY() != bounds.y) {
            // A new BufferedImage raster starts at 0,0, so it is moved to the requested region's
            // origin to match image coordinates.
            result2 = result2.createWritableTranslatedChild(bounds.x, bounds.y);
        }
        
        return result2;
    }

    /**
     * {@inheritDoc} Fixed to RGB
     */
    @Override
    public ColorModel getColorModel() {
        return ColorModel.getRGBdefault();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SampleModel getSampleModel() {
        return sampleModel;
    }
}
