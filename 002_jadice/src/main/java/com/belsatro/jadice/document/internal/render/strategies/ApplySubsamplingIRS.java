/*
 * Decides whether a large, strongly shrunk image should be read at reduced resolution. It reads
 * the bias from InternalImageRenderSettings and finds the first NamedFormatReaderRable in the
 * source tree. When the scale on either axis falls below a bias-dependent threshold, it sets
 * integer subsampling factors on that reader and on the ImageTransformation alike, so the two
 * agree. The source node itself is returned unchanged in every case.
 */
package com.belsatro.jadice.document.internal.render.strategies;

import com.belsatro.jadice.document.internal.model.Image;
import com.belsatro.jadice.document.internal.model.renderable.ExplicitMaskRable;
import com.belsatro.jadice.document.internal.model.renderable.NamedFormatReaderRable;
import com.belsatro.jadice.document.internal.model.renderable.Rable;
import com.belsatro.jadice.document.internal.render.ImageTransformation;
import com.belsatro.jadice.document.internal.render.InternalImageRenderSettings;
import com.belsatro.jadice.document.render.RenderControls;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.awt.image.renderable.RenderableImage;

/**
 * This {@link ImageRenderStrategy} inspects the passed {@link Rable} and may initiate the use
 * of source subsampling on a {@link NamedFormatReaderRable} if the image is large and
 * strongly scaled down.
 */
public class ApplySubsamplingIRS extends ImageRenderStrategy {

    /**
     * Sources with fewer pixels than 256 × 256 = 65536 are never subsampled.
     */
    private static final int MIN_SUBSAMPLING_SIZE = 256 * 256;

    private static final Logger logger = LoggerFactory.getLogger(ApplySubsamplingIRS.class);

    @Override
    protected Rable decorateRenderablePipeline(Image image, ImageTransformation imageTransformation, Rable source, RenderControls controls) {
        final InternalImageRenderSettings imageRenderSettings = controls.getSettings(InternalImageRenderSettings.class);

        final InternalImageRenderSettings.Bias bias = imageRenderSettings.getBias();

        // If the pipeline already contains a resizeable node, subsampling is considered only under
        // the OptimizeSpeed bias.
        if (null != findResizeAbleRable(source) && bias != InternalImageRenderSettings.Bias.OptimizeSpeed) {
            return source;
        }

        // Small sources keep full resolution; for example 200 × 300 = 60000 is below the limit.
        if (source.getWidth() * source.getHeight() < MIN_SUBSAMPLING_SIZE) {
            return source;
        }

        NamedFormatReaderRable r = findNamedFormatReaderRable(source);
        if (null != r) {
            final double samplingThreshold;
            // Thresholds by bias: OptimizeQuality uses 1/16, ReduceMemoryConsumption uses 0.5, and
            // any other bias, OptimizeSpeed among them, uses 1/5.
            switch (bias) {
                case OptimizeQuality:
                    samplingThreshold = 1 / 16D;
                    break;
                case ReduceMemoryConsumption:
                    samplingThreshold = 0.5D;
                    break;
                default:
                    samplingThreshold = 1 / 5D;
                    break;
            }

            // Either axis alone triggers subsampling, and the absolute value makes a mirrored
            // (negative) scale count by its size.
            if (Math.abs(imageTransformation.image2scaled.getScaleX()) < samplingThreshold ||
                Math.abs(imageTransformation.image2scaled.getScaleY()) < samplingThreshold) {
                // The raw factor is the reciprocal of the scale, truncated: a scale of 0.1 gives
                // 10 and a scale of 0.3 gives 3.
                int xSubsampling = (int) (1 / Math.abs(imageTransformation.image2scaled.getScaleX()));
                int ySubsampling = (int) (1 / Math.abs(imageTransformation.image2scaled.getScaleY()));

                // The divisor keeps more source pixels than the output needs. At scale 0.1 the
                // default bias gives 10 / 4 = 2, OptimizeQuality at scale 0.05 gives 20 / 16 = 1,
                // and ReduceMemoryConsumption keeps the full factor.
                switch (bias) {
                    case OptimizeQuality:
                        xSubsampling /= 16;
                        ySubsampling /= 16;
                        break;
                    case ReduceMemoryConsumption:
                        break;
                    default:
                        xSubsampling /= 4;
                        ySubsampling /= 4;
                        break;

                }

                // Integer division can reach 0 (for example 3 / 4), so 1 is the floor, meaning no
                // subsampling on that axis.
                xSubsampling = Math.max(1, xSubsampling);
                ySubsampling = Math.max(1, ySubsampling);

                // The reader and the transformation are updated only when at least one axis is
                // actually reduced, and both get the same factors.
                if (xSubsampling > 1 || ySubsampling > 1) {
                    r.setXSubsampling(xSubsampling);
                    r.setYSubsampling(ySubsampling);

                    imageTransformation.setSourceSubsampling(xSubsampling, ySubsampling);

                    logger.info("Using source subsampling: " + xSubsampling + "/" + ySubsampling);
                }
            }
        }

        return source;
    }

    /**
     * Depth-first search through all sources that returns the first reader found. It does not
     * descend below an ExplicitMaskRable, so a reader reachable only through such a mask is never
     * subsampled.
     */
    private NamedFormatReaderRable findNamedFormatReaderRable(RenderableImage ri) {
        if (ri instanceof NamedFormatReaderRable) {
            return (NamedFormatReaderRable) ri;
        } else if (ri instanceof ExplicitMaskRable) {
            return null;
        } else {
            for (RenderableImage in : ri.getSources()) {
                final NamedFormatReaderRable r = findNamedFormatReaderRable(in);

                if (null != r) {
                    return r;
                }
            }
        }

        return null;
    }
}
