/*
 * Extends BaseRable with a constructor taking a paint source it does not store; createSnapshot and
 * createRendering both return null.
 */
package com.belsatro.jadice.document.internal.model.renderable;

import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderContext;
import java.awt.image.renderable.RenderableImage;

public class SoftMaskRable extends BaseRable {

	public SoftMaskRable(RenderableImage paintSource) {
	}

	@Override
	public Rable createSnapshot() {
		return null;
	}

	@Override
	public RenderedImage createRendering(RenderContext renderContext) {
		return null;
	}

}
