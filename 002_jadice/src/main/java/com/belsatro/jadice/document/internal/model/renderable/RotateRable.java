/*
 * Rotates one source Rable by 90, 180 or 270 degrees. Rendering wraps the source's rendering in a
 * RotatedImage, and snapshots rebuild the filter over a snapshot of the source.
 */
package com.belsatro.jadice.document.internal.model.renderable;

import com.belsatro.jadice.document.internal.render.ImageTransformation;
import com.belsatro.jadice.document.internal.render.j2d.rendered.RotatedImage;

import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderContext;

/**
 * {@link OpRable} filter for rotating images by multiple of 90 degrees.
 */
public class RotateRable extends OpRable {

	private final ImageTransformation.TransformCase rotate;

	public RotateRable(Rable src, ImageTransformation.TransformCase rotate) {
		super(src);
		this.rotate = rotate;
		// Any TransformCase other than the three rotations throws IllegalArgumentException.
		switch (rotate) {
		case ROTATE90:
		case ROTATE180:
		case ROTATE270:
			break;

		default:
			throw new IllegalArgumentException("Not a valid TransformCase: " + rotate);
		}
	}

	@Override
	public Rable createSnapshot() {
		return new RotateRable(getFirstSource().createSnapshot(), rotate);
	}

	@Override
	public RenderedImage createRendering(RenderContext renderContext) {
		return new RotatedImage(getFirstSource().createRendering(renderContext), rotate);
	}

	@Override
	public float getHeight() {
		// Quarter turns swap the axes: a 100x50 source rotated by 90 reports height 100 and width
		// 50, while 180 keeps both.
		return rotate == ImageTransformation.TransformCase.ROTATE180 ? super.getHeight() : super.getWidth();
	}

	@Override
	public float getWidth() {
		return rotate == ImageTransformation.TransformCase.ROTATE180 ? super.getWidth() : super.getHeight();
	}
}
