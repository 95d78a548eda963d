/*
 * Inserts a node into an image pipeline that, at rendering time, replaces small renderings with a
 * fully copied image stored in the CacheManager under the image. The node goes below the run of
 * resize, translate, rotate and transform nodes at the top of the pipeline, so the cached raster
 * holds the rendering from before those steps. Pipelines that are dynamic or already contain a
 * resizeable node are returned untouched.
 */
package com.belsatro.jadice.document.internal.render.strategies;

import com.belsatro.jadice.document.internal.model.Image;
import com.belsatro.jadice.document.internal.model.renderable.OpRable;
import com.belsatro.jadice.document.internal.model.renderable.Rable;
import com.belsatro.jadice.document.internal.model.renderable.ResizeRable;
import com.belsatro.jadice.document.internal.model.renderable.RotateRable;
import com.belsatro.jadice.document.internal.model.renderable.TransformRable;
import com.belsatro.jadice.document.internal.model.renderable.TranslateRable;
import com.belsatro.jadice.document.internal.render.ImageTransformation;
import com.belsatro.jadice.document.internal.render.j2d.rendered.BaseRenderedImage;
import com.belsatro.jadice.document.render.RenderControls;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.mm.CacheManager;

import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.renderable.RenderContext;

/**
 * This renderer strategy substitutes renderings with a cached {@link CacheAllImage}, if images fall below a given size.
 */
public class CacheAllBelowSizeIRS extends ImageRenderStrategy {

    private static final Logger logger = LoggerFactory.getLogger(CacheAllBelowSizeIRS.class);

    /**
     * Renderable which replaces renderings below the threshold size by a cached {@link CacheAllImage}.
     */
    private class CacheSubsitutor extends OpRable {

        /**
         * The image is the cache key shared by this node and its snapshots.
         */
        private final Image image;
        public CacheSubsitutor(Image image, Rable source) {
            super(source);
            this.image = image;
        }

        @Override
        public Rable createSnapshot() {
            // The snapshot copies the source subtree but keeps the same image, so both resolve to
            // the same cache entry.
            return new CacheSubsitutor(image, getFirstSource().createSnapshot());
        }

        @Override
        public RenderedImage createRendering(RenderContext rc) {
            final RenderedImage rendering = getFirstSource().createRendering(rc);

            // The threshold is an edge length compared as an area: with the default of 500 the
            // limit is 250000 pixels, so 400 × 600 = 240000 is cached and 500 × 500 is not.
            if (rendering.getWidth() * rendering.getHeight() < cacheAllThreshold * cacheAllThreshold) {
                // The lookup is keyed by image and class; an entry found there is returned in
                // place of this rendering.
                CacheAllImage cached = (CacheAllImage) CacheManager.get().get(image, CacheAllImage.class);

                if (null == cached) {
                    cached = new CacheAllImage(rendering);
                    // The new copy is registered with its byte estimate alongside the key.
                    CacheManager.get().put(image, CacheAllImage.class, cached, cached.getSizeEstimate());
                    logger.debug("Image size is below threshold - substituting it with a cache-all image");
                } else {
                    logger.debug("Found an existing cache-all image for an image below the cache-all threshold");
                }

                return cached;
            } else {
                return rendering;
            }
        }
    }

    /**
     * Holds one raster copied from the source rendering by getData, together with that rendering's
     * origin, size, color model and sample model, and serves every requested region from it.
     */
    private class CacheAllImage extends BaseRenderedImage {
        private final Raster raster;
        private final ColorModel colorModel;
        private final SampleModel sampleModel;

        public CacheAllImage(RenderedImage image) {
            super();
            setOrigin(image.getMinX(), image.getMinY());
            setSize(image.getWidth(), image.getHeight());

            this.colorModel = image.getColorModel();
            this.sampleModel = image.getSampleModel();
            this.raster = image.getData();
        }

        public int getSizeEstimate() {
            // Bytes = array elements × bits per element / 8; for example, 100 × 100 pixels with
            // three byte bands gives 30000 × 8 / 8 = 30000.
            return raster.getDataBuffer().getSize() * DataBuffer.getDataTypeSize(raster.getTransferType()) / 8;
        }

        @Override
        protected Raster computeRect(Rectangle realRegion) {
            // A request for the full bounds gets the raster itself; any other region gets a child
            // sharing its data, placed at the same coordinates.
            if (realRegion.equals(getBounds()) ) {
                return raster;
            } else {
                return raster.createChild(realRegion.x, realRegion.y, realRegion.width, realRegion.height, realRegion.x, realRegion.y, null);
            }
        }

        @Override
        public ColorModel getColorModel() {
            return colorModel;
        }

        @Override
        public SampleModel getSampleModel() {
            return sampleModel;
        }
    }

    /**
     * Edge length in pixels; the area limit is its square.
     */
    private final int cacheAllThreshold;

    public CacheAllBelowSizeIRS() {
        this(500);
    }

    public CacheAllBelowSizeIRS(final int cacheAllThreshold) {
        this.cacheAllThreshold = cacheAllThreshold;
    }

    @Override
    public Rable decorateRenderablePipeline(Image image, ImageTransformation imageTransformation, Rable source, RenderControls controls) {

        // Dynamic pipelines, and pipelines already holding a resizeable node, are left alone.
        if (source.isDynamic() || findResizeAbleRable(source) != null) {
            return source;
        }

        // The cache is always placed _before_ transformations like translate, rotate, ...
        Rable head = source;
        Rable last = head;
        // Walks down first sources past the transform-type nodes; last ends as the deepest of
        // them. For Translate -> Rotate -> Reader it stops with last = Rotate. When the top node
        // is none of these types, last stays the top node and the substitutor goes under it.
        while (head instanceof ResizeRable || head instanceof TranslateRable || head instanceof RotateRable || head instanceof TransformRable) {
            last = head;
            head = head.getRables().get(0);
        }

        // The source list of last is modified in place, so the same top node is returned with the
        // substitutor now under it.
        last.getSources().set(0, new CacheSubsitutor(image, last.getRables().get(0)));

        return source;
    }

}
