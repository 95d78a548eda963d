package com.belsatro.jadice.document.internal.render.strategies;

import com.belsatro.jadice.document.internal.model.DocTreeProcessor;
import com.belsatro.jadice.document.internal.render.BackToFrontTraversal;
import com.belsatro.jadice.document.internal.render.DocTreeTraversal;
import com.belsatro.jadice.document.internal.render.GraphicsContext;
import com.belsatro.jadice.document.internal.render.GraphicsContextRenderer;
import com.belsatro.jadice.document.internal.render.font.TextRenderStrategy;

/**
 * Root interface for the various rendering strategies.
 * 
 */
public interface RenderStrategy {
	
	/**
	 * A single shared instance for every strategy. Implementations without special traversal needs
	 * return it.
	 */
	public static final BackToFrontTraversal DEFAULT_TRAVERSAL = new BackToFrontTraversal();
	
	/**
	 * @return The {@link ImageRenderStrategy} used by this {@link RenderStrategy}.
	 */
	public ImageRenderStrategy getImageRenderStrategy();

	/**
	 * Returns a {@link TextRenderStrategy} to perform the final text rendering.
	 * 
	 */
	public TextRenderStrategy<GraphicsContext> getTextRenderStrategy();

	/**
	 * May wrap the given processor. Callers must use the returned processor in place of the one
	 * passed in.
	 */
	public DocTreeProcessor decorateProcessor(DocTreeProcessor processor, GraphicsContextRenderer.RenderProcessingContext context);

	public DocTreeTraversal getTraversal();
}
