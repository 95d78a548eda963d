/*
 * Shifts one source Rable by dx and dy. Rendering wraps the source's rendering in a
 * TranslatedImage, and snapshots copy the offsets onto a snapshot of the source.
 */
package com.belsatro.jadice.document.internal.model.renderable;

import com.belsatro.jadice.document.internal.render.j2d.rendered.TranslatedImage;

import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderContext;

/**
 * {@link OpRable} filter for Translating Rables by a certain amount of pixels.
 */
public class TranslateRable extends OpRable {

	private final float dx;
	private final float dy;

	public TranslateRable(Rable src, float dx, float dy) {
		super(src);
		this.dx = dx;
		this.dy = dy;
	}

	@Override
	public Rable createSnapshot() {
		return new TranslateRable(getFirstSource().createSnapshot(), this.dx, this.dy);
	}

	@Override
	public RenderedImage createRendering(RenderContext renderContext) {
		// Width, height and position are not overridden, so the inherited values are reported for
		// the shifted image.
		return new TranslatedImage(getFirstSource().createRendering(renderContext), this.dx, this.dy);
	}
}
