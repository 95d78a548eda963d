/*
 * Applies a fixed AffineTransform to one source Rable. Rendering wraps the source's rendering in a
 * TransformedImage, and position and size come from bounds computed once in the constructor.
 */
package com.belsatro.jadice.document.internal.model.renderable;

import com.belsatro.jadice.document.internal.render.j2d.rendered.TransformedImage;
import com.belsatro.util.base.AffineTransforms;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderContext;

/**
 * Simple/stupid {@link AffineTransform}-to-{@link TransformedImage} converting
 * filter.
 */
public class TransformRable extends OpRable {

	private final AffineTransform t;
	private final Rectangle2D bounds;

	public TransformRable(Rable c, AffineTransform t) {
		super(c);
		this.t = t;
		// The bounds use the source's extent at construction time, so geometry the source reports
		// later is not reflected; snapshots recompute the bounds from the snapshot source.
		this.bounds = AffineTransforms.createTransformedBounds2D(t, c.getMinX(), c.getMinY(), 
				c.getWidth(), c.getHeight());
	}

	@Override
	public Rable createSnapshot() {
		return new TransformRable(getFirstSource().createSnapshot(), this.t);
	}

	@Override
	public RenderedImage createRendering(RenderContext renderContext) {
		// The render context goes to the source unchanged, and t is applied on top of that
		// rendering.
		return new TransformedImage(getFirstSource().createRendering(renderContext), this.t,
		    renderContext.getRenderingHints());
	}

	@Override
	public float getHeight() {
		return (float) this.bounds.getHeight();
	}

	@Override
	public float getMinX() {
		return (float) this.bounds.getMinX();
	}

	@Override
	public float getMinY() {
		return (float) this.bounds.getMinY();
	}

	@Override
	public float getWidth() {
		return (float) this.bounds.getWidth();
	}
	
}
