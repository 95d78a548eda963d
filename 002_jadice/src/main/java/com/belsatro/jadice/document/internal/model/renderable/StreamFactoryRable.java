package com.belsatro.jadice.document.internal.model.renderable;

import com.belsatro.jadice.document.internal.render.j2d.rendered.ResizedImage;
import com.belsatro.jadice.document.internal.render.j2d.rendered.TransformedImage;
import com.belsatro.jadice.document.io.SeekableInputStream;

import java.awt.Dimension;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderContext;

/**
 * Base class to all Rables that use a {@link SeekableInputStream} as their
 * source.
 */
public abstract class StreamFactoryRable extends BaseFactoryRable {
	protected SeekableInputStream input;

	/**
	 * Constructor
	 * 
	 * @param input
	 *          the stream associated
	 */
	public StreamFactoryRable(SeekableInputStream input) {
		// Placeholder 1x1 size until a subclass calls setSize.
		this(new Dimension(1, 1), input);
	}

	/**
	 * Construct a stream-source-based Rable with a certain size.
	 * 
	 * @param d
	 *          the known pre-defined size of the image.
	 * @param input
	 *          the input where the image-data comes from.
	 */
	public StreamFactoryRable(Dimension d, SeekableInputStream input) {
		super(d);
		this.input = input;
	}

	/**
	 * Allow subclasses to override the initial size.
	 * 
	 * @param width
	 *          the width of the image.
	 * @param height
	 *          the height of the image.
	 */
	@Override
	protected void setSize(int width, int height) {
		// Changes the existing size object in place instead of assigning a new one.
		this.size.setSize(width, height);
	}

	@Override
	public abstract RenderedImage createRendering(RenderingHints renderingHints);

	@Override
	public RenderedImage createRendering(RenderContext renderContext) {
		RenderedImage result = createRendering(renderContext.getRenderingHints());
		final AffineTransform transform = renderContext.getTransform();
		// An identity transform returns the decoded image without wrapping it.
		if (transform.isIdentity()) {
			return result;
		}
		final int type = transform.getType();
		// pure scaling is handled by a cheaper resize
		if ((type & ~AffineTransform.TYPE_MASK_SCALE) == 0) {
			final double scaleX = transform.getScaleX();
			final double scaleY = transform.getScaleY();
			result = new ResizedImage(result, scaleX, scaleY, renderContext.getRenderingHints());
		} else {
			result = new TransformedImage(result, transform, renderContext.getRenderingHints());
		}
		return result;
	}

	/**
	 * Returns the {@link SeekableInputStream} supposed to be used to read the
	 * actual image data.
	 * 
	 * @return this {@link StreamFactoryRable}'s input.
	 */
	public SeekableInputStream getInput() {
		return this.input;
	}
}
