/*
 * Presents a BMP stream as a single page segment whose rendering is built lazily from a
 * BMPImageFactory. The constructor registers the segment's source and creates the factory from the
 * reader parameters' stream. doCreateCacheableRendering wraps the factory's renderable image in a
 * Container. That container is scaled by the image resolution and, for bottom-up files, mirrored
 * vertically. getSize converts the same pixel size and resolution into document units.
 */
package com.belsatro.jadice.format.bmp;

import com.belsatro.jadice.document.AbstractPageSegment;
import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.Unit;
import com.belsatro.jadice.document.internal.model.Container;
import com.belsatro.jadice.document.internal.model.Image;
import com.belsatro.jadice.document.internal.model.renderable.Rable;
import com.belsatro.jadice.document.internal.read.DefaultPageSegmentSource;
import com.belsatro.jadice.document.read.ReaderParameters;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;
import java.awt.geom.Dimension2D;

public class BMPPageSegment extends AbstractPageSegment {

    /**
     * One format instance shared by every BMP segment and handed to each segment's source.
     */
    private static final BMPFormat FORMAT = new BMPFormat();
    private final BMPImageFactory imageFactory;


    /**
     * @param parameters parameters defining the input and the processing settings
     */
    BMPPageSegment(ReaderParameters parameters) {
        setSource(new DefaultPageSegmentSource(parameters, FORMAT, 0));

        imageFactory = new BMPImageFactory(parameters.getStream());
        BMPReaderSettings settings = parameters
                .getControls().getSettings(BMPReaderSettings.class);
        // The alpha flag is copied into the factory once, here, so later changes to the settings
        // object do not affect an existing segment.
        imageFactory.setEnableAlphaChannel(settings.isEnableAlphaChannel());
    }

    public String toString() {
        return "BMPPageSegment";
    }

    @Override
    protected CacheableRendering doCreateCacheableRendering()
            throws JadiceException {
        final Rable rable = imageFactory.createRenderableImage();
        final Image image = new Image(rable);

        final AffineTransform transform = imageFactory.getResolution()
                .createBaseTransform(imageFactory.getPixelSize());
        // bottom-up bitmaps are stored with the last row first
        if (!imageFactory.isTopDown()) {
            // Because scale and translate are concatenated after the base transform, a y
            // coordinate becomes 1 - y before the base transform applies, so 0 maps to 1 and 1
            // maps to 0, reversing the row order.
            transform.scale(1, -1);
            transform.translate(0, -1);
        }

        final Container container = new Container();
        container
                .setTransformation(transform);
        container.add(image);

        Dimension pixelSize = imageFactory.getPixelSize();
        // Without a pixel size, a fixed estimate of 1024 is used for the cache instead of the
        // factory's estimate.
        int sizeEstimate = pixelSize != null ? imageFactory.getSizeEstimate() : 1024;
        return new CacheableRendering(container, sizeEstimate, "BMPContainer");
    }

    @Override
    public Dimension2D getSize() {
        try {
            Dimension pixelSize = imageFactory.getPixelSize();
            return imageFactory.getResolution().getSize(pixelSize, Unit.JadiceDocumentUnit);
        } catch (JadiceException e) {
            // A failure to read resolution or pixel size yields a 1 x 1 size instead of
            // propagating, so layout code still gets a non-null size.
            return new Dimension(1, 1);
        }
    }
}
