/*
 * Rotates rasters and images by quarter turns; for CCW90 and CCW270 the destination's width and
 * height are swapped. The BufferedImage filter checks that source and destination are compatible,
 * then hands both rasters to the raster filter. When no destination is given, the raster filter
 * creates one from getBounds2D. It copies directly for CCW0; otherwise it chooses direct array
 * loops for interleaved bytes and packed ints, and a per-pixel loop for every other layout.
 */
package com.belsatro.jadice.document.internal.render.j2d.op;

import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.RasterOp;
import java.awt.image.SampleModel;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;
import java.util.Hashtable;

public class TransformOp implements RasterOp, BufferedImageOp {

	/**
	 * Quarter-turn steps: CCW0 is a plain copy, CCW180 keeps the size, and CCW90 and CCW270 swap
	 * width and height.
	 */
	public enum Angle {
		CCW0, CCW90, CCW180, CCW270
	}

	private final RenderingHints hints;

	private final Angle angle;

	public TransformOp(Angle angle, RenderingHints hints) {
		this.angle = angle;
		this.hints = hints;
	}

	@Override
	public WritableRaster createCompatibleDestRaster(Raster src) {
		Rectangle dimension = getBounds2D(src).getBounds();
		return src.createCompatibleWritableRaster(dimension.width, dimension.height);
	}

	@Override
	public Rectangle2D getBounds2D(Raster src) {
		Rectangle2D result;

		// Quarter turns are reported at origin 0,0 with width and height exchanged, while the
		// other cases reuse the source bounds unchanged.
		switch (angle) {
		case CCW0:
			result = src.getBounds();
			break;
		case CCW90:
		case CCW270:
			Rectangle b = src.getBounds();
			// For a 200 by 100 raster, CCW90 or CCW270 yields a 100 by 200 rectangle.
			result = new Rectangle(0, 0, b.height, b.width);
			break;
		case CCW180:
			result = src.getBounds();
			break;
		default:
			result = src.getBounds();
			break;
		}
		return result;
	}

	@Override
	public Rectangle2D getBounds2D(BufferedImage src) {
		return getBounds2D(src.getRaster());
	}

	@Override
	public Point2D getPoint2D(Point2D srcPt, Point2D dstPt) {
		if (dstPt == null)
			dstPt = new Point2D.Float();
		dstPt.setLocation(srcPt.getX(), srcPt.getY());
		return dstPt;
	}

	@Override
	public RenderingHints getRenderingHints() {
		return hints;
	}

	@Override
	public BufferedImage createCompatibleDestImage(BufferedImage src,
			ColorModel othercm) {
		Rectangle2D r = getBounds2D(src);
		// Bounds are rounded up with ceil so a fractional size never loses a pixel.
		WritableRaster wr = src.getRaster().createCompatibleWritableRaster(
				(int) Math.ceil(r.getWidth()), (int) Math.ceil(r.getHeight()));

		// The source color model and premultiplication are reused, so the new image passes the
		// compatibility checks in filter.
		return new BufferedImage(src.getColorModel(), wr,
				src.isAlphaPremultiplied(), new Hashtable());
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) {
		if (null == dst) {
			dst = createCompatibleDestImage(src, src.getColorModel());
		}
		// Both checks throw IllegalArgumentException before any pixel is written, because the
		// rotation loops copy raw samples with no color conversion.
		if (!src.getColorModel().isCompatibleRaster(dst.getRaster())) {
			throw new IllegalArgumentException("Incompatible rasters");
		}
		if (!src.getColorModel().isCompatibleSampleModel(
				dst.getSampleModel())) {
			throw new IllegalArgumentException("Incompatible sample models");
		}
		filter(src.getRaster(), dst.getRaster());
		return dst;
	}

	@Override
	public WritableRaster filter(Raster src, WritableRaster dst) {
		if (null == dst) {
			dst = createCompatibleDestRaster(src);
		}

		// setRect copies src into dst without rotating it.
		if (angle == Angle.CCW0) {
			dst.setRect(src);
		} else if (src.getSampleModel() instanceof PixelInterleavedSampleModel) {
			// The fast paths cast both data buffers and sample models to the source's types, so
			// the destination must share the source's layout class and data type.
			if (src.getSampleModel().getDataType() == DataBuffer.TYPE_BYTE) {
				rotatePixelInterleavedByte(src, dst);
			} else {
				rotateDefault(src, dst);
			}
		} else if (src.getSampleModel() instanceof SinglePixelPackedSampleModel) {
			if (src.getSampleModel().getDataType() == DataBuffer.TYPE_INT) {
				rotateSinglePixelPackedInteger(src, dst);
			} else {
				rotateDefault(src, dst);
			}
		} else {
			rotateDefault(src, dst);
		}

		return dst;
	}

	// Generic but slow per-pixel path
	private void rotateDefault(Raster src, WritableRaster dst) {
		// getPixel and setPixel make this work on any sample model; the first getPixel allocates
		// the data array, which is then reused for every pixel.
		DataBuffer srcDataBuffer = src.getDataBuffer();
		SampleModel srcSampleModel = src.getSampleModel();

		DataBuffer dstDataBuffer = dst.getDataBuffer();
		SampleModel dstSampleModel = dst.getSampleModel();

		int h = src.getHeight();
		int w = src.getWidth();

		int[] data = null;

		int dx = 0;
		int dy = 0;

		switch (angle) {
		case CCW0:
			break;
		case CCW270:
			// Source pixel (x, y) goes to destination (h - 1 - y, x), so with h = 3, source row 0
			// fills column 2 from top to bottom.
			dx = h - 1;
			for (int y = 0; y < h; y++, dx--) {
				for (int x = 0; x < w; x++) {
					data = srcSampleModel.getPixel(x, y, data, srcDataBuffer);
					dstSampleModel.setPixel(dx, x, data, dstDataBuffer);
				}
			}
			break;
		case CCW90:
			for (int y = 0; y < h; y++) {
				// Source pixel (x, y) goes to destination (y, w - 1 - x), so with w = 4, source
				// row 0 fills column 0 from row 3 up to row 0.
				for (int x = 0, dy2 = w - 1; x < w; x++, dy2--) {
					data = srcSampleModel.getPixel(x, y, data, srcDataBuffer);
					dstSampleModel.setPixel(y, dy2, data, dstDataBuffer);
				}
			}
			break;
		case CCW180:
			// Both coordinates are mirrored, so (x, y) lands on (w - 1 - x, h - 1 - y).
			dy = h - 1;
			for (int y = 0; y < h; y++, dy--) {
				dx = w - 1;
				for (int x = 0; x < w; x++, dx--) {
					data = srcSampleModel.getPixel(x, y, data, srcDataBuffer);
					dstSampleModel.setPixel(dx, dy, data, dstDataBuffer);
				}
			}
			break;
		}
	}

	// Specialized for pixel-interleaved byte data
	private void rotatePixelInterleavedByte(Raster src, WritableRaster dst) {
		DataBufferByte srcDataBuffer = (DataBufferByte) src.getDataBuffer();
		PixelInterleavedSampleModel srcSampleModel = (PixelInterleavedSampleModel) src
				.getSampleModel();

		int ssl = srcSampleModel.getScanlineStride();
		int sps = srcSampleModel.getPixelStride();

		DataBufferByte dstDataBuffer = (DataBufferByte) dst.getDataBuffer();
		PixelInterleavedSampleModel dstSampleModel = (PixelInterleavedSampleModel) dst
				.getSampleModel();

		int dsl = dstSampleModel.getScanlineStride();
		int dps = dstSampleModel.getPixelStride();

		int h = src.getHeight();
		int w = src.getWidth();

		int dx = 0;
		int sx = 0;

		int hOff = 0;

		// The same bank index is read from both buffers, so the destination needs at least as many
		// banks as the source.
		for (int bank = 0; bank < srcDataBuffer.getNumBanks(); bank++) {
			byte[] sData = srcDataBuffer.getData(bank);
			byte[] dData = dstDataBuffer.getData(bank);
			switch (angle) {
			case CCW0:
				break;
			case CCW90:
				// so steps through source row starts by ssl, and dx starts at the last destination
				// row and moves right by dps for each source row. As a result, source row y
				// becomes destination column y, written bottom to top with sps bytes per pixel.
				hOff = h * ssl;
				dx = (w - 1) * dsl;
				for (int so = 0; so < hOff; so += ssl, dx += dps) {
					sx = so;
					for (int dy = dx; dy >= 0; dy -= dsl) {
						for (int i = 0; i < sps; i++) {
							dData[dy + i] = sData[sx++];
						}
					}
				}
				break;
			case CCW270:
				hOff = 0;
				// dy starts at column h - 1 and moves left by dps. Each source row, a full ssl
				// stride of bytes, is copied down that column one dsl row at a time.
				for (int dy = (h - 1) * dps; dy >= 0; dy -= dps) {
					int eso = hOff + ssl;
					for (int so = hOff, dx2 = dy; so < eso; dx2 += dsl) {
						for (int i = 0; i < sps; i++) {
							dData[dx2 + i] = sData[so++];
						}
					}
					hOff += ssl;
				}
				break;
			case CCW180:
				hOff = 0;
				// Writing starts at the last pixel slot of the destination's last row. Each source
				// row is written right to left, then the start moves up one row.
				int dy2 = (h * dsl) - dps;
				while ((dx = dy2) >= 0) {
					int eso = hOff + ssl;
					for (int so = hOff; so < eso; so += sps) {
						for (int i = 0; i < sps; i++) {
							dData[dx + i] = sData[so + i];
						}
						dx -= dps;
					}
					hOff += ssl;
					dy2 -= dsl;
				}
				break;

			}
		}

	}

	// Specialized for single-pixel-packed integer data
	private void rotateSinglePixelPackedInteger(Raster src, WritableRaster dst) {
		DataBufferInt srcDataBuffer = (DataBufferInt) src.getDataBuffer();
		SinglePixelPackedSampleModel srcSampleModel = (SinglePixelPackedSampleModel) src
				.getSampleModel();

		int ssl = srcSampleModel.getScanlineStride();

		DataBufferInt dstDataBuffer = (DataBufferInt) dst.getDataBuffer();
		SinglePixelPackedSampleModel dstSampleModel = (SinglePixelPackedSampleModel) dst
				.getSampleModel();

		int dsl = dstSampleModel.getScanlineStride();

		int h = src.getHeight();
		int w = src.getWidth();

		int dx = 0;

		int wOff = 0;
		int hOff = 0;

		for (int bank = 0; bank < srcDataBuffer.getNumBanks(); bank++) {
			int[] sData = srcDataBuffer.getData(bank);
			int[] dData = dstDataBuffer.getData(bank);

			switch (angle) {
			case CCW0:
				break;
			case CCW90:
				// This is the byte CCW90 walk with one int per pixel: source row y fills
				// destination column y from row w - 1 up to row 0.
				hOff = h * ssl;
				dx = (w - 1) * dsl;
				for (int dy = 0; dy < hOff; dy += ssl, dx++) {
					wOff = dy;
					for (int x = dx; x >= 0; x -= dsl) {
						dData[x] = sData[wOff++];
					}
				}
				break;
			case CCW270:
				// dx is the destination column, starting at h - 1. Each source row, ssl ints long,
				// is written down that column by adding dsl per pixel.
				dx = h - 1;
				wOff = 0;
				while (dx >= 0) {
					hOff = 0;
					int eso = wOff + ssl;
					for (int so = wOff; so < eso; so += 1) {
						dData[hOff + dx] = sData[so];
						hOff += dsl;
					}
					wOff += ssl;
					dx -= 1;
				}
				break;
			case CCW180:
				// dx starts at the last int of the destination's last stride row. Each source row
				// is written backwards from there, one dsl lower per row.
				dx = (h * dsl) - 1;
				wOff = 0;
				while (dx >= 0) {
					hOff = 0;
					int eso = wOff + ssl;
					for (int so = wOff; so < eso; so += 1) {
						dData[dx - hOff] = sData[so];
						hOff++;
					}
					wOff += ssl;
					dx -= dsl;
				}
				break;
			}
		}
	}

}
