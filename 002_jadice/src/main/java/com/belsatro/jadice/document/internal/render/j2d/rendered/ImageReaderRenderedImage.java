/*
 * Presents one image of an ImageIO reader as a rendered image whose rectangles are decoded on
 * demand. Each computeRect call locks the provider's mutex, borrows a reader, optionally points it
 * at a replacement stream given through setSource, reads only the requested region and hands the
 * reader back. In raster mode the color and sample models come from the fixed image type;
 * otherwise they are captured from each decoded BufferedImage, and a 1x1 read fetches them if
 * asked for first.
 */
package com.belsatro.jadice.document.internal.render.j2d.rendered;

import com.belsatro.jadice.document.io.SeekableInputStream;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.io.IOException;

import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;

public class ImageReaderRenderedImage extends BaseRenderedImage implements SourceSettable {
  private final ImageReaderProvider   provider;
  private final int                   imageIndex;
  private final ImageTypeSpecifier    imageType;
  private final boolean               readAsRaster;
  private ColorModel                  bufferedImageModeColorModel;
  private SampleModel                 bufferedImageModeSampleModel;
  private SeekableInputStream         overriddenSource;
  private final Dimension             subsampling = new Dimension(1, 1);

  public ImageReaderRenderedImage(final ImageReaderProvider provider, final int imageIndex, final ImageTypeSpecifier imageType,
      Dimension nativeSize, final boolean readAsRaster, final RenderingHints hints) {
    this.provider = provider;
    this.imageIndex = imageIndex;
    this.imageType = imageType;
    this.readAsRaster = readAsRaster;

    // Scales the native size down by the subsampling factors with integer division; with the 1x1
    // factors an 800x600 size stays 800x600.
    if (null != subsampling)
      nativeSize = new Dimension(nativeSize.width / subsampling.width, nativeSize.height / subsampling.height);

    getBounds().setSize(nativeSize);
  }

  @Override
  protected Raster computeRect(final Rectangle rect) {
    if (rect.isEmpty())
      return null;

    try {
      // Always acquire the provider mutex first, then the overridden source, so
      // that the monitors are taken in a consistent order.
      synchronized (provider.getMutex()) {
        final ImageReader reader = provider.acquire();
        try {
          // Without an overridden source the reader is used with whatever input it currently has.
          if (null == overriddenSource)
            return readRaster(rect, reader);
          else
            synchronized (overriddenSource) {
              // Rewinding before setInput makes each read start at the stream's beginning, because
              // an earlier read will have moved its shared position.
              overriddenSource.seek(0);
              reader.setInput(overriddenSource);
              return readRaster(rect, reader);
            }
        } finally {
          // Released in finally so the reader goes back to the provider even when reading throws.
          provider.release(reader);
        }
      }
    } catch (final IOException e) {
      throw new RuntimeException(e);
    }
  }

  private Raster readRaster(final Rectangle rect, final ImageReader reader) throws IOException {
    final ImageReadParam param = provider.createDefaultReadParams(reader);
    // The rectangle is in subsampled coordinates and is scaled up to source pixels; with
    // subsampling 2, rect (10,20,30,40) reads source region (20,40,60,80).
    param.setSourceRegion(new Rectangle(rect.x * param.getSourceXSubsampling(), rect.y * param.getSourceYSubsampling(),
                                        rect.width * param.getSourceXSubsampling(), rect.height * param.getSourceYSubsampling()));

    if (null != imageType)
      param.setDestinationType(imageType);

    if (readAsRaster) {
      Raster result = reader.readRaster(imageIndex, param);

      // A translated child shares the same data but has its origin at the requested rectangle, so
      // callers see image coordinates.
      if (result.getMinX() != rect.x || result.getMinY() != rect.y)
        result = result.createTranslatedChild(rect.x, rect.y);
      return result;
    } else {
      final BufferedImage image = reader.read(imageIndex, param);
      // These models are recorded on every read and returned by getColorModel and getSampleModel.
      bufferedImageModeColorModel = image.getColorModel();
      bufferedImageModeSampleModel = image.getSampleModel();
      Raster data = image.getData();

      if (data.getMinX() != rect.x || data.getMinY() != rect.y)
        data = data.createTranslatedChild(rect.x, rect.y);
      return data;
    }
  }

  @Override
  public ColorModel getColorModel() {
    // In raster mode both models come from imageType, so it must be non-null then.
    if (readAsRaster)
      return imageType.getColorModel();

    if (null == bufferedImageModeColorModel)
      // Compute any rect to set the image color model
      computeRect(new Rectangle(0, 0, 1, 1));

    return bufferedImageModeColorModel;
  }

  @Override
  public SampleModel getSampleModel() {
    if (readAsRaster)
      return imageType.getSampleModel();

    if (null == bufferedImageModeSampleModel)
      // Compute any rect to set the image sample model
      computeRect(new Rectangle(0, 0, 1, 1));

    return bufferedImageModeSampleModel;
  }

  @Override
  public void setSource(final SeekableInputStream[] in, final int width, final int height) {
    // Only the first stream is used; later reads in computeRect rebind the reader to it.
    overriddenSource = in[0];
    setSize(width, height);
  }
}
