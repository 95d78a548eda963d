/*
 * Supplies the default render strategy. It provides a shared composite image strategy, a
 * per-instance basic text strategy and the default traversal, and returns the document processor
 * undecorated.
 */
package com.belsatro.jadice.document.internal.render.strategies;

import com.belsatro.jadice.document.internal.model.DocTreeProcessor;
import com.belsatro.jadice.document.internal.render.DocTreeTraversal;
import com.belsatro.jadice.document.internal.render.GraphicsContext;
import com.belsatro.jadice.document.internal.render.GraphicsContextRenderer;
import com.belsatro.jadice.document.internal.render.font.BasicTextRenderStrategy;
import com.belsatro.jadice.document.internal.render.font.TextRenderStrategy;

public class BasicRenderStrategy implements RenderStrategy {

    /**
     * The composite runs these in this order, so subsampling inspects the pipeline before
     * ApplyImageTransformationIRS adds its resize node. Being static, this single instance serves
     * every BasicRenderStrategy.
     */
    private static final CompositeImageRenderStrategy BASIC_IMAGE_RENDER_STRATEGY = new CompositeImageRenderStrategy(
    new ConvertColorSpaceIRS(),
    new ApplyImageRenderSettingsIRS(),
    new ApplySubsamplingIRS(),
    new ApplyImageTransformationIRS(),
    new TileSlicingIRS());

    private final BasicTextRenderStrategy basicTextRenderStrategy = new BasicTextRenderStrategy();
    
    @Override
    public ImageRenderStrategy getImageRenderStrategy() {
        return BASIC_IMAGE_RENDER_STRATEGY;
    }

    @Override
    public DocTreeProcessor decorateProcessor(DocTreeProcessor processor, GraphicsContextRenderer.RenderProcessingContext renderProcessingContext) {
        // No processing step is added; the processor is returned as given.
        return processor;
    }

    @Override
    public DocTreeTraversal getTraversal() {
        return DEFAULT_TRAVERSAL;
    }

    @Override
    public TextRenderStrategy<GraphicsContext> getTextRenderStrategy() {
        return basicTextRenderStrategy;
    }
}
