/*
 * Combines several image strategies into one by calling each of them, in constructor order, for
 * every hook. The decorate methods pass the node or image along the chain, each strategy receiving
 * the previous result. The transform and hints hooks hand one shared mutable object to every
 * strategy in turn.
 */
package com.belsatro.jadice.document.internal.render.strategies;

import com.belsatro.jadice.document.internal.model.Image;
import com.belsatro.jadice.document.internal.model.renderable.Rable;
import com.belsatro.jadice.document.internal.render.ImageTransformation;
import com.belsatro.jadice.document.render.RenderControls;

import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;

/**
 * This {@link ImageRenderStrategy} aggregates a set of other image render
 * strategies.
 */
public class CompositeImageRenderStrategy extends ImageRenderStrategy {

    private final ImageRenderStrategy[] strategies;

    public CompositeImageRenderStrategy(ImageRenderStrategy... strategies) {
        // The array is copied, so later changes to the caller's array do not alter the order; the
        // strategy objects themselves are shared.
        this.strategies = strategies.clone();
    }

    @Override
    public Rable decorateRenderablePipeline(Image image, ImageTransformation imageTransformation, Rable source, RenderControls controls) {
        for (ImageRenderStrategy irs : strategies) {
            // With strategies A then B the result is B(A(source)), so B's nodes sit on top of A's.
            source = irs.decorateRenderablePipeline(image, imageTransformation, source, controls);
        }

        return source;
    }

    @Override
    public Rable decorateRenderablePipelinePostScaling(Image image, ImageTransformation imageTransformation, Rable source, RenderControls controls) {
        for (ImageRenderStrategy irs : strategies) {
            // The post-scaling hook runs in the same order over the scaled pipeline.
            source = irs.decorateRenderablePipelinePostScaling(image, imageTransformation, source, controls);
        }

        return source;
    }

    @Override
    public RenderedImage decorateRenderedPipeline(Image image, ImageTransformation imageTransformation, RenderedImage source, RenderControls controls) {

        for (ImageRenderStrategy irs : strategies) {
            // Rendered images are wrapped in the same order; a strategy that returns its input
            // unchanged leaves the chain as it was.
            source = irs.decorateRenderedPipeline(image, imageTransformation, source, controls);
        }

        return source;
    }

    @Override
    protected void decorateRenderTransform(Image image, ImageTransformation imageTransformation, RenderableImage renderable, RenderControls controls, AffineTransform transform) {
        for (ImageRenderStrategy irs : strategies) {
            // Every strategy concatenates onto the same transform, so their order sets the order
            // of the combined transforms.
            irs.decorateRenderTransform(image, imageTransformation, renderable, controls, transform);
        }
    }

    @Override
    protected void populateRenderingHints(Image image, ImageTransformation imageTransformation, RenderableImage renderable, RenderControls controls, RenderingHints hints) {
        for (ImageRenderStrategy ir : strategies) {
            // A later strategy putting the same hint key replaces the value from an earlier one.
            ir.populateRenderingHints(image, imageTransformation, renderable, controls, hints);
        }

    }

}
