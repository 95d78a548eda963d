/*
 * Rotates a source image by 90, 180 or 270 degrees, computing each requested tile from the
 * matching source region. srcToDst fixes the image bounds once in the constructor, and computeRect
 * uses the inverse mapping dstToSrc to find the source rectangle for a tile, then copies its
 * pixels into a new raster placed at the requested location. Byte pixel-interleaved and int
 * single-pixel-packed data are copied by walking the data buffer arrays directly; every other
 * layout goes through the sample model one pixel at a time.
 */
package com.belsatro.jadice.document.internal.render.j2d.rendered;

import com.belsatro.jadice.document.internal.render.ImageTransformation;

import java.awt.Rectangle;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;

/**
 * This class encapsulates a rotated source image. Thereby it takes the correct rotation of 90 degrees, 180 degrees and 270
 * degrees into account. It dynamically and efficiently computes the resolved values for every acquired rectangle.
 */
public class RotatedImage extends FilteredImage {

	/**
	 * Only ROTATE90, ROTATE180 and ROTATE270 are accepted; any other value makes srcToDst throw in
	 * the constructor.
	 */
	private final ImageTransformation.TransformCase rotate;

	/**
	 * Create a new RotatedImage.
	 * 
	 * @param src
	 *           The source for the rotatedImage. Cannot be null.
	 * @param rotate
	 *           The rotation. Cannot be null.
	 */
	public RotatedImage(RenderedImage src, ImageTransformation.TransformCase rotate) {
		super(src);
		this.rotate = rotate;
		setBounds(srcToDst(getBounds(src)));
	}

	/**
	 * Maps source bounds to rotated bounds around the origin, swapping width and height for
	 * quarter turns: under ROTATE90 the source (0, 0, 100, 50) becomes (0, -100, 50, 100), so
	 * rotated images may have negative coordinates.
	 */
	private Rectangle srcToDst(Rectangle r) {
		int maxW = r.x + r.width;
		int maxH = r.y + r.height;
		switch (rotate) {
			case ROTATE90:
				return new Rectangle(r.y, -maxW, r.height, r.width);
			case ROTATE180:
				return new Rectangle(-maxW, -maxH, r.width, r.height);
			case ROTATE270:
				return new Rectangle(-maxH, r.x, r.height, r.width);
			default:
				throw new IllegalArgumentException("Not a valid quadrant rotation TransformCase: " + rotate);
		}
	}

	/**
	 * Inverse of srcToDst: under ROTATE90 the destination (0, -100, 50, 100) maps back to (0, 0,
	 * 100, 50); ROTATE90 here uses the ROTATE270 formula of srcToDst and the reverse.
	 */
	private Rectangle dstToSrc(Rectangle r) {
		int maxW = r.x + r.width;
		int maxH = r.y + r.height;
		switch (rotate) {
			case ROTATE90:
				return new Rectangle(-maxH, r.x, r.height, r.width);
			case ROTATE180:
				return new Rectangle(-maxW, -maxH, r.width, r.height);
			case ROTATE270:
				return new Rectangle(r.y, -maxW, r.height, r.width);
			default:
				throw new IllegalArgumentException("Not a valid quadrant rotation TransformCase: " + rotate);
		}
	}

	@Override
	protected Raster computeRect(Rectangle reqRect) {
		Rectangle srcRect = dstToSrc(reqRect);

		RenderedImage src = sources.get(0);
		Raster srcRaster = src.getData(srcRect);
		// The target uses the source color model and is translated to reqRect, so the returned
		// raster lies where the tile was requested.
		WritableRaster raster =
			src.getColorModel().createCompatibleWritableRaster(reqRect.width, reqRect.height).createWritableTranslatedChild(
				reqRect.x, reqRect.y);

		// The byte path indexes buffer arrays from 0, so it is taken only when neither raster's
		// sample model is translated.
		if (src.getSampleModel() instanceof PixelInterleavedSampleModel && src.getSampleModel().getDataType() == DataBuffer.TYPE_BYTE
				&& srcRaster.getSampleModelTranslateX() == 0 && srcRaster.getSampleModelTranslateY() == 0
				&& raster.getSampleModelTranslateX() == 0 && raster.getSampleModelTranslateY() == 0) {
			rotatePixelInterleavedByte(srcRaster, raster);
			return raster;
		} else if (src.getSampleModel() instanceof SinglePixelPackedSampleModel
				&& src.getSampleModel().getDataType() == DataBuffer.TYPE_INT) {
			rotateSinglePixelPackedInteger(srcRaster, raster);
			return raster;
		} else {
			rotateDefault(srcRaster, raster);
		}
		return raster;
	}

	/**
	 * Default rotate case. Does not make any assumptions about the given rasters. slow.
	 */
	private void rotateDefault(Raster src, WritableRaster trg) {
		DataBuffer srcData = src.getDataBuffer();
		SampleModel srcSample = src.getSampleModel();
		DataBuffer trgData = trg.getDataBuffer();
		SampleModel trgSample = trg.getSampleModel();
		int h = src.getHeight();
		int w = src.getWidth();
		int[] samples = null;
		// Works in sample-model coordinates starting at 0 in each raster: ROTATE90 sends source
		// (x, y) to target (y, w-1-x), ROTATE180 to (w-1-x, h-1-y) and ROTATE270 to (h-1-y, x).
		switch (rotate) {
			case ROTATE90:
				for (int y = 0; y < h; y++) {
					for (int x = 0, xx = w - 1; x < w; x++, xx--) {
						// The samples array is allocated by the first call and reused for every
						// later pixel.
						samples = srcSample.getPixel(x, y, samples, srcData);
						trgSample.setPixel(y, xx, samples, trgData);
					}
				}
				break;
			case ROTATE180:
				for (int y = 0, yy = h - 1; y < h; y++, yy--) {
					for (int x = 0, xx = w - 1; x < w; x++, xx--) {
						samples = srcSample.getPixel(x, y, samples, srcData);
						trgSample.setPixel(xx, yy, samples, trgData);
					}
				}
				break;
			case ROTATE270:
				for (int y = 0, xx = h - 1; y < h; y++, xx--) {
					for (int x = 0; x < w; x++) {
						samples = srcSample.getPixel(x, y, samples, srcData);
						trgSample.setPixel(xx, x, samples, trgData);
					}
				}
				break;
		}
	}

	private void rotatePixelInterleavedByte(Raster src, WritableRaster trg) {
		DataBufferByte srcData = (DataBufferByte) src.getDataBuffer();
		PixelInterleavedSampleModel srcSample = (PixelInterleavedSampleModel) src.getSampleModel();
		int srcScanline = srcSample.getScanlineStride();
		int srcPixel = srcSample.getPixelStride();
		DataBufferByte trgData = (DataBufferByte) trg.getDataBuffer();
		PixelInterleavedSampleModel trgSample = (PixelInterleavedSampleModel) trg.getSampleModel();
		int trgScanline = trgSample.getScanlineStride();
		int trgPixel = trgSample.getPixelStride();
		int h = src.getHeight();
		int w = src.getWidth();
		// Each bank is rotated on its own with the same index arithmetic.
		for (int bank = 0; bank < srcData.getNumBanks(); ++bank) {
			byte[] srcBank = srcData.getData(bank);
			byte[] trgBank = trgData.getData(bank);
			switch (rotate) {
				case ROTATE90: {
					// Each source row becomes a target column: the index starts in target row w-1
					// and moves up one scanline per source pixel, while the column advances one
					// pixel stride per source row. With w 3, h 2 and one byte per pixel, the
					// target scanline is 2 and source row 0 fills target indexes 4, 2 and 0.
					int sMax = h * srcScanline;
					for (int s = 0, t = (w - 1) * trgScanline; s < sMax; s += srcScanline, t += trgPixel) {
						int ss = s;
						for (int tt = t; tt >= 0; tt -= trgScanline) {
							for (int i = 0; i < srcPixel; i++) {
								trgBank[tt + i] = srcBank[ss++];
							}
						}
					}
				}
					break;
				case ROTATE180: {
					// Starts at the last pixel of the last target row and writes each source row
					// backwards, one pixel stride at a time, until the whole source scanline is
					// consumed.
					for (int s = 0, t = h * trgScanline - trgPixel; t >= 0; s += srcScanline, t -= trgScanline) {
						int sMax = s + srcScanline;
						for (int ss = s, tt = t; ss < sMax; tt -= trgPixel) {
							for (int i = 0; i < srcPixel; i++) {
								trgBank[tt + i] = srcBank[ss++];
							}
						}
					}
				}
					break;
				case ROTATE270: {
					// Each source row fills a target column from the right, row 0 going to column
					// h-1, moving down one target scanline per source pixel.
					for (int s = 0, t = (h - 1) * trgPixel; t >= 0; s += srcScanline, t -= trgPixel) {
						int sMax = s + srcScanline;
						for (int ss = s, tt = t; ss < sMax; tt += trgScanline) {
							for (int i = 0; i < srcPixel; i++) {
								trgBank[tt + i] = srcBank[ss++];
							}
						}
					}
				}
					break;
			}
		}
	}

	private void rotateSinglePixelPackedInteger(Raster src, WritableRaster trg) {
		DataBufferInt srcData = (DataBufferInt) src.getDataBuffer();
		SinglePixelPackedSampleModel srcSample = (SinglePixelPackedSampleModel) src.getSampleModel();
		int srcScanline = srcSample.getScanlineStride();
		DataBufferInt trgData = (DataBufferInt) trg.getDataBuffer();
		SinglePixelPackedSampleModel trgSample = (SinglePixelPackedSampleModel) trg.getSampleModel();
		int trgScanline = trgSample.getScanlineStride();
		int h = src.getHeight();
		int w = src.getWidth();
		for (int bank = 0; bank < srcData.getNumBanks(); ++bank) {
			int[] srcBank = srcData.getData(bank);
			int[] trgBank = trgData.getData(bank);
			switch (rotate) {
				// Same walk as the byte version with one int per pixel, so the column step is 1
				// instead of a pixel stride.
				case ROTATE90: {
					int sMax = h * srcScanline;
					for (int s = 0, t = (w - 1) * trgScanline; s < sMax; s += srcScanline, t += 1) {
						int ss = s;
						for (int tt = t; tt >= 0; tt -= trgScanline, ss++) {
							trgBank[tt] = srcBank[ss];
						}
					}
				}
					break;
				case ROTATE180: {
					for (int s = 0, t = h * trgScanline - 1; t >= 0; s += srcScanline, t -= trgScanline) {
						// The row length here is w pixels, so only the image part of each source
						// scanline is copied.
						int sMax = s + w;
						for (int ss = s, tt = t; ss < sMax; tt--, ss++) {
							trgBank[tt] = srcBank[ss];
						}
					}
				}
					break;
				case ROTATE270: {
					for (int s = 0, t = h - 1; t >= 0; s += srcScanline, t -= 1) {
						int sMax = s + w;
						for (int ss = s, tt = t; ss < sMax; tt += trgScanline, ss++) {
							trgBank[tt] = srcBank[ss];
						}
					}
				}
					break;
			}
		}
	}
}
