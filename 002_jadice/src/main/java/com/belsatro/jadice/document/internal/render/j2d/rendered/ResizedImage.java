/*
 * Resamples a source image to a new pixel size, producing each requested tile on demand through
 * ResizeOp. The constructor derives the x and y scale factors from the target size and picks the
 * output color model. computeRect maps a destination rectangle back to a source region, fetches
 * that region and filters it into a destination raster. When the source region exceeds the
 * intermediate pixel limit, the region is wrapped in a StripedRaster, which keeps one horizontal
 * strip of source rows in memory and reloads strips as ResizeOp reads rows. Indexed sources are
 * expanded to direct color first, unless they are two-color images with a bit-packed or
 * pixel-interleaved sample model.
 */
package com.belsatro.jadice.document.internal.render.j2d.rendered;

import com.belsatro.jadice.document.internal.model.renderable.ResizeRable;
import com.belsatro.jadice.document.internal.render.j2d.op.ResizeOp;
import com.belsatro.jadice.document.internal.render.j2d.op.Scanline;
import com.belsatro.jadice.document.render.FilterType;
import com.belsatro.util.base.Numbers;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;

/**
 * A scaled version of a given image source.
 */
public class ResizedImage extends FilteredImage {
	private static final Logger LOGGER = LoggerFactory.getLogger(ResizedImage.class);

	/**
	 * Raster that claims the whole source region srcBounds but holds only the strip of rows
	 * containing the most recently read row. Each pixel or sample read first checks the row and,
	 * if it lies outside the current strip, loads that strip from the source. Block reads taller
	 * than the strip height are rejected, and since only the starting row selects the strip, a
	 * block must lie within one strip.
	 */
	private static final class StripedRaster extends Raster {
		/**
		 * One-pixel byte raster used only to satisfy the Raster super constructor, which needs a
		 * sample model, data buffer and origin before the real strip exists; the constructor then
		 * overwrites those fields.
		 */
		private final static Raster DUMMY_RASTER = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, 1, 1, 1, new Point());

		private final RenderedImage src;
		private final Rectangle srcBounds;
		private final Rectangle stripBounds;
		private final int stripHeight;
		/**
		 * Current strip, kept translated so its origin equals the origin of stripBounds; replaced
		 * by fetchStrip.
		 */
		Raster stripRaster;
		private final ColorModel srcCM;

		private StripedRaster(RenderedImage src, Rectangle srcBounds, int stripHeight) {
			super(DUMMY_RASTER.getSampleModel(), DUMMY_RASTER.getDataBuffer(), DUMMY_RASTER.getBounds().getLocation());
			this.src = src;
			this.srcBounds = srcBounds;
			this.stripHeight = stripHeight;
			this.srcCM = src.getColorModel();
			// The first strip starts at the top of the region with the full strip height.
			this.stripBounds = new Rectangle(srcBounds);
			this.stripBounds.height = stripHeight;
			this.stripRaster = src.getData(stripBounds);
			// Indexed data is expanded before the location check because convertToIntDiscrete
			// returns a BufferedImage, whose raster always starts at 0,0.
			if (srcCM instanceof IndexColorModel) {
				intDoDiscrete();
			}
			if (stripRaster.getMinX() != stripBounds.x || stripRaster.getMinY() != stripBounds.y) {
				this.stripRaster = stripRaster.createTranslatedChild(stripBounds.x, stripBounds.y);
			}
			// The inherited fields take the strip's layout but the full region's bounds, so band
			// counts and bounds queries match what a reader of the whole region expects.
			this.sampleModel = stripRaster.getSampleModel();
			this.dataBuffer = stripRaster.getDataBuffer();
			this.minX = srcBounds.x;
			this.minY = srcBounds.y;
			this.width = srcBounds.width;
			this.height = srcBounds.height;
			this.numBands = sampleModel.getNumBands();
			this.numDataElements = sampleModel.getNumDataElements();
			this.parent = null;
		}

		@Override
		public Raster getParent() {
			throw new UnsupportedOperationException();
		}

		@Override
		public WritableRaster createCompatibleWritableRaster() {
			// Sized to the full region rather than to the loaded strip.
			return stripRaster.createCompatibleWritableRaster(srcBounds);
		}

		@Override
		public WritableRaster createCompatibleWritableRaster(int w, int h) {
			return stripRaster.createCompatibleWritableRaster(w, h);
		}

		@Override
		public WritableRaster createCompatibleWritableRaster(Rectangle rect) {
			return stripRaster.createCompatibleWritableRaster(rect);
		}

		@Override
		public WritableRaster createCompatibleWritableRaster(int x, int y, int w, int h) {
			return stripRaster.createCompatibleWritableRaster(x, y, w, h);
		}

		@Override
		public Raster createTranslatedChild(int childMinX, int childMinY) {
			return stripRaster.createTranslatedChild(childMinX, childMinY);
		}

		@Override
		public Raster createChild(int parentX, int parentY, int width, int height, int childMinX, int childMinY, int[] bandList) {
			return stripRaster.createChild(parentX, parentY, width, height, childMinX, childMinY, bandList);
		}

		@Override
		public Rectangle getBounds() {
			return srcBounds;
		}

		@Override
		public DataBuffer getDataBuffer() {
			// The buffer only holds the current strip, so handing it out would let callers index
			// rows that are not loaded.
			throw new UnsupportedOperationException("Direct access to the data buffer is not supported");
		}

		@Override
		public SampleModel getSampleModel() {
			return stripRaster.getSampleModel();
		}

		private boolean inRange(int y) {
			// Uses the nominal strip height, not the possibly shorter height of the last strip.
			return y >= stripBounds.y && y < stripBounds.y + stripHeight;
		}

		private void fetchStrip(int y) {
			// Snaps the strip start to a multiple of stripHeight counted from the region top: with
			// srcBounds.y 100, stripHeight 30 and y 175, the strip starts at 100 + (75 / 30) * 30
			// = 160. The height is cut at the region's bottom edge, e.g. for a region 170 rows
			// high the strip at 250 gets 20 rows.
			this.stripBounds.y = ((y - srcBounds.y) / stripHeight) * stripHeight + srcBounds.y;
			this.stripBounds.height = Math.min(stripHeight, srcBounds.y + srcBounds.height - stripBounds.y);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Fetching strip raster at " + stripBounds);
			}
			this.stripRaster = src.getData(stripBounds);
			if (srcCM instanceof IndexColorModel) {
				intDoDiscrete();
			}
			// Make sure the strip raster is located where it was requested
			if (stripRaster.getMinX() != stripBounds.x || stripRaster.getMinY() != stripBounds.y) {
				LOGGER.warn("Source produced a mis-located raster. Translating to correct location " + stripBounds);
				this.stripRaster = stripRaster.createTranslatedChild(stripBounds.x, stripBounds.y);
			}
		}

		protected void intDoDiscrete() {
			IndexColorModel srcCM = (IndexColorModel) this.srcCM;
			// Two-color images with a supported sample model stay indexed, matching the color
			// model chosen by the outer constructor; all other indexed strips are expanded to
			// integer color, with alpha when the palette is not opaque.
			if (!isSupportedTwoColorICM(src)) {
				this.stripRaster =
					srcCM.convertToIntDiscrete(stripRaster, srcCM.getTransparency() != Transparency.OPAQUE).getRaster();
			}
		}

		@Override
		public Object getDataElements(int x, int y, Object obj) {
			if (!inRange(y)) {
				fetchStrip(y);
			}
			return stripRaster.getDataElements(x, y, obj);
		}

		@Override
		public Object getDataElements(int x, int y, int w, int h, Object obj) {
			// A block taller than one strip can never be served from a single strip.
			if (h > stripHeight) {
				throw new IllegalArgumentException("Can fetch only " + stripHeight + " rows at a time");
			}
			if (!inRange(y)) {
				fetchStrip(y);
			}
			return stripRaster.getDataElements(x, y, w, h, obj);
		}

		@Override
		public int[] getPixel(int x, int y, int[] pixels) {
			if (!inRange(y)) {
				fetchStrip(y);
			}
			return stripRaster.getPixel(x, y, pixels);
		}

		@Override
		public float[] getPixel(int x, int y, float[] pixels) {
			if (!inRange(y)) {
				fetchStrip(y);
			}
			return stripRaster.getPixel(x, y, pixels);
		}

		@Override
		public double[] getPixel(int x, int y, double[] pixels) {
			if (!inRange(y)) {
				fetchStrip(y);
			}
			return stripRaster.getPixel(x, y, pixels);
		}

		@Override
		public int[] getPixels(int x, int y, int w, int h, int[] pixels) {
			if (h > stripHeight) {
				throw new IllegalArgumentException("Can fetch only " + stripHeight + " rows at a time");
			}
			if (!inRange(y)) {
				fetchStrip(y);
			}
			return stripRaster.getPixels(x, y, w, h, pixels);
		}

		@Override
		public float[] getPixels(int x, int y, int w, int h, float[] pixels) {
			if (h > stripHeight) {
				throw new IllegalArgumentException("Can fetch only " + stripHeight + " rows at a time");
			}
			if (!inRange(y)) {
				fetchStrip(y);
			}
			return stripRaster.getPixels(x, y, w, h, pixels);
		}

		@Override
		public double[] getPixels(int x, int y, int w, int h, double[] pixels) {
			if (h > stripHeight) {
				throw new IllegalArgumentException("Can fetch only " + stripHeight + " rows at a time");
			}
			if (!inRange(y)) {
				fetchStrip(y);
			}
			return stripRaster.getPixels(x, y, w, h, pixels);
		}

		@Override
		public int getSample(int x, int y, int b) {
			if (!inRange(y)) {
				fetchStrip(y);
			}
			return stripRaster.getSample(x, y, b);
		}

		@Override
		public float getSampleFloat(int x, int y, int b) {
			if (!inRange(y)) {
				fetchStrip(y);
			}

			return stripRaster.getSampleFloat(x, y, b);
		}

		@Override
		public double getSampleDouble(int x, int y, int b) {
			if (!inRange(y)) {
				fetchStrip(y);
			}
			return stripRaster.getSampleDouble(x, y, b);
		}

		@Override
		public int[] getSamples(int x, int y, int w, int h, int b, int[] samples) {
			if (h > stripHeight) {
				throw new IllegalArgumentException("Can fetch only " + stripHeight + " rows at a time");
			}
			if (!inRange(y)) {
				fetchStrip(y);
			}
			return stripRaster.getSamples(x, y, w, h, b, samples);
		}

		@Override
		public float[] getSamples(int x, int y, int w, int h, int b, float[] samples) {
			if (h > stripHeight) {
				throw new IllegalArgumentException("Can fetch only " + stripHeight + " rows at a time");
			}
			if (!inRange(y)) {
				fetchStrip(y);
			}
			return stripRaster.getSamples(x, y, w, h, b, samples);
		}

		@Override
		public double[] getSamples(int x, int y, int w, int h, int b, double[] samples) {
			if (h > stripHeight) {
				throw new IllegalArgumentException("Can fetch only " + stripHeight + " rows at a time");
			}
			if (!inRange(y)) {
				fetchStrip(y);
			}
			return stripRaster.getSamples(x, y, w, h, b, samples);
		}
	}

	/**
	 * Ratio of target to source size on each axis; exactly 1 on both makes the image a
	 * pass-through.
	 */
	private final double sx;
	private final double sy;
	private final ColorModel colorModel;

	private final RenderingHints hints;

	/**
	 * Limit, in source pixels, for one intermediate raster before striping starts; zero or less
	 * disables striping.
	 */
	private int maximumIntermediateRasterSize = 4000000;

	public ResizedImage(RenderedImage image, double scaleX, double scaleY, RenderingHints hints) {
		// The target size is the rounded product, e.g. width 1001 at scale 0.5 gives 501 columns,
		// and the other constructor then stores the scale as 501 / 1001.
		this(image, (int) Math.round(image.getWidth() * scaleX), (int) Math.round(image.getHeight() * scaleY), hints);
	}

	public ResizedImage(RenderedImage image, int width, int height, RenderingHints hints) {
		super(image);
		this.hints = hints;
		setSize(width, height);
		this.sx = (((double) width) / image.getWidth());
		this.sy = (((double) height) / image.getHeight());
		ColorModel colorModel = image.getColorModel();
		// Without scaling the source colors pass through. A supported two-color palette gets a
		// model from ResizeOp.createLinearIndexColorModel; other palettes get a discrete direct
		// model, matching the expansion of indexed data in computeRect and StripedRaster.
		if (sx == 1 && sy == 1) {
			this.colorModel = colorModel;
		} else {
			if (colorModel instanceof IndexColorModel) {
				IndexColorModel icm = (IndexColorModel) colorModel;
				if (isSupportedTwoColorICM(image)) {
					this.colorModel = ResizeOp.createLinearIndexColorModel(icm, 0, 1, 8);
				} else {
					this.colorModel = ResizeOp.getDiscreteColorModelForICM(icm, icm.getTransparency() != Transparency.OPAQUE);
				}
			} else {
				this.colorModel = colorModel;
			}
		}
	}

	/**
	 * True when the palette has exactly two entries and samples are bit-packed or
	 * pixel-interleaved. Callers must check for an IndexColorModel first, since the cast is
	 * unconditional.
	 */
	private static boolean isSupportedTwoColorICM(RenderedImage image) {
		return ((IndexColorModel) image.getColorModel()).getMapSize() == 2
				&& (image.getSampleModel() instanceof MultiPixelPackedSampleModel || image.getSampleModel() instanceof PixelInterleavedSampleModel);
	}

	@Override
	protected Raster computeRect(final Rectangle rectangle) {
		final RenderedImage src = getFirstSource();
		// Identity scale returns the source data for the rectangle directly.
		if (sx == 1 && sy == 1) {
			return src.getData(rectangle);
		} else {
			final ColorModel srcCM = src.getColorModel();
			// The op maps the whole source bounds onto this image's bounds, so every tile uses the
			// same mapping.
			ResizeOp op =
				new ResizeOp(new Rectangle(src.getMinX(), src.getMinY(), src.getWidth(), src.getHeight()),
					getBounds());
			if (null != hints && hints.containsKey(ResizeRable.KEY_FILTER_TYPE)) {
				op.setFilterType((FilterType) hints.get(ResizeRable.KEY_FILTER_TYPE));
			}

			// Only the part of the source that contributes to this tile and actually exists is
			// read.
			final Rectangle srcRect = op.dstToSrcBounds(rectangle).intersection(getBounds(src));

			// Calculate strip size
			int stripHeight =
				getMaximumIntermediateRasterSize() > 0 ? //
						Numbers.clamp(
								getMaximumIntermediateRasterSize() / srcRect.width,
								10, srcRect.height) : srcRect.height;
			Raster data;
			if (stripHeight < srcRect.height) {
				//
				// We need to process the source raster in multiple strips.
				//
				if (src.getNumXTiles() <= 1 && src.getNumYTiles() <= 1 || src.getTileHeight() >= stripHeight) {
					//
					// Source is not natively tiled. Use the computed strip size
					//
					if (LOGGER.isInfoEnabled()) {
						LOGGER.info("Using striped scaling for a source region exceeding "
								+ getMaximumIntermediateRasterSize()
								+ " pixels. Strip height: " + stripHeight);
					}
				} else {
					//
					// Source is natively tiled. Use the natural tile height as strip size.
					//
					stripHeight = src.getTileHeight();
					if (LOGGER.isInfoEnabled()) {
						LOGGER.info("Using striped scaling for a source region exceeding "
								+ getMaximumIntermediateRasterSize()
								+ " pixels. Using the source's native tile height: " + stripHeight);
					}
				}
				data = new StripedRaster(src, srcRect, stripHeight);
			} else {
				data = src.getData(srcRect);
				if (srcCM instanceof IndexColorModel) {
					// Convert indexed data to a direct color model unless it is a
					// supported two-color model
					IndexColorModel icm = (IndexColorModel) srcCM;
					if (!isSupportedTwoColorICM(src)) {
						data =
							ResizeOp.convertToIntDiscrete(icm, data, icm.getTransparency() != Transparency.OPAQUE).getRaster();
						// Make sure the converted raster is located at the source rectangle
						if (data.getMinX() != srcRect.x || data.getMinY() != srcRect.y) {
							data = data.createTranslatedChild(srcRect.x, srcRect.y);
						}
					}
				}
			}

			// Interleaved two-color data still holds palette indices, so each sample becomes 0 or
			// 255 before resampling; any nonzero index, e.g. 1, becomes 255.
			if (srcCM instanceof IndexColorModel && isSupportedTwoColorICM(src)
					&& !(src.getSampleModel() instanceof MultiPixelPackedSampleModel)) {
				// Map two-color sample values to 0 and 255
				op.setInputFilter(new Scanline.ScanlineFilter() {
					@Override
					public void filter(int x, int y, int band, Object data, int length) {
						int[] iData = (int[]) data;
						for (int i = 0; i < length; i++) {
							iData[i] = iData[i] != 0 ? 255 : 0;
						}
					}
				});
			}

			// The destination raster covers exactly the requested rectangle.
			return op.filter(data, op.createCompatibleDestRaster(data, rectangle));
		}
	}

	@Override
	public synchronized ColorModel getColorModel() {
		return colorModel;
	}

	@Override
	public SampleModel getSampleModel() {
		// Layout follows the output color model, so for resized indexed sources it differs from
		// the source sample model.
		return getColorModel().createCompatibleSampleModel(getWidth(), getHeight());
	}

	public void setMaximumIntermediateRasterSize(int maximumIntermediateRasterSize) {
		this.maximumIntermediateRasterSize = maximumIntermediateRasterSize;
	}

	public int getMaximumIntermediateRasterSize() {
		return maximumIntermediateRasterSize;
	}
}
