package com.belsatro.jadice.document.internal.model.renderable;

import com.belsatro.jadice.document.internal.render.j2d.rendered.ImageReaderProvider;
import com.belsatro.jadice.document.internal.render.j2d.rendered.ImageReaderRenderedImage;
import com.belsatro.jadice.document.io.SeekableInputStream;

import java.awt.RenderingHints;
import java.awt.image.RenderedImage;
import java.io.IOException;

import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;

/**
 * A {@link Rable} that reads images from a preexisting {@link ImageReader}
 * instance. This class is <i>shared</i> in that all its snapshots use the same
 * {@link SharedImageReader}.
 */
public class SharedImageReaderRable extends BaseFactoryRable implements ImageReaderProvider {

	/**
	 * Holder shared by a rable and all its snapshots; the reader it wraps is disposed only when
	 * this holder is finalized.
	 */
	public static class SharedImageReader {
		private ImageReader reader;
		private final boolean isOneWayReader;

		public SharedImageReader(ImageReader reader) {
			this(reader, false);
		}

		public SharedImageReader(ImageReader reader, boolean isOneWayReader) {
			this.reader = reader;
			this.isOneWayReader = isOneWayReader;
		}

		/**
		 * @return {@code true} if the reader's input has to be reset before each
		 *         use.
		 */
		boolean isOneWayReader() {
			return this.isOneWayReader;
		}

		public ImageReader getReader() {
			return this.reader;
		}

		public void setReader(ImageReader reader) {
			this.reader = reader;
		}

		@Override
		protected void finalize() throws Throwable {
			super.finalize();
			if (this.reader != null) {
				// Locks on the reader, as the rables do while using it.
				synchronized (this.reader) {
					this.reader.dispose();
				}
			}
		}

	}

	private final SharedImageReader sharedReader;
	private final SeekableInputStream input;

	private final int imageIndex;
	private ImageTypeSpecifier imageType;

	public SharedImageReaderRable(SharedImageReaderRable.SharedImageReader sharedReader,
	    int imageIndex, SeekableInputStream input) {
		this.sharedReader = sharedReader;
		this.imageIndex = imageIndex;
		this.input = input;

		// Image type and size are read once here, so every snapshot also opens the reader.
		try {
			// Lock order is input stream first, then reader; keep it the same wherever both are
			// held.
			synchronized (getMutex()) {
				ImageReader ir = acquire();
				try {
					synchronized (ir) {
						// Only the first image type the reader offers is used for rendering.
						this.imageType = ir.getImageTypes(imageIndex).next();
						this.setSize(ir.getWidth(imageIndex), ir.getHeight(imageIndex));
					}
				} finally {
					release(ir);
				}
			}

		} catch (IOException e) {
			// IOException cannot pass the constructor, so it is rethrown unchecked.
			throw new RuntimeException(e);
		}
	}

	@Override
	public Rable createSnapshot() {
		// The snapshot shares the reader holder and the input stream; only the rable object is
		// new.
		return new SharedImageReaderRable(this.sharedReader, this.imageIndex, this.input);
	}

	@Override
	public RenderedImage createRendering(RenderingHints renderingHints) {
		return new ImageReaderRenderedImage(this, this.imageIndex, this.imageType, this.size, false,
		    renderingHints);
	}

	@Override
	public ImageReader acquire() throws IOException {
		ImageReader result = this.sharedReader.getReader();
		// A one-way reader's input is rewound and set again on every acquire, even when it is
		// already this input.
		if (this.sharedReader.isOneWayReader()) {
			// force a reset of the input on the reader and then assign the new input
			this.input.resetToInitialState();
			result.setInput(this.input);
		} else if (result.getInput() != this.input) {
			// not needed if the input is already the correct one.
			result.setInput(this.input);
		}
		return result;
	}

	/**
	 * The shared reader is never released or disposed here; it only has to be the one acquire()
	 * returned.
	 */
	@Override
	public void release(ImageReader imageReader) {
		// do nothing, only consistency check
		if (imageReader != this.sharedReader.getReader())
			throw new IllegalArgumentException(
			    "release(ImageReader) called for an instance not previously acquire()'d");
	}

	@Override
	public Object getMutex() {
		return this.input;
	}

	@Override
	public ImageReadParam createDefaultReadParams(ImageReader ir) {
		return ir.getDefaultReadParam();
	}

}
