package com.belsatro.jadice.document.internal.render.cs;

import com.belsatro.jadice.document.JadiceRuntimeException;
import com.belsatro.jadice.document.internal.Qualification;
import com.belsatro.jadice.document.internal.model.cs.ColorLogMessages;
import com.belsatro.jadice.document.internal.plugins.JadicePluginRegistry;
import com.belsatro.jadice.document.internal.render.ColorRenderSettings;

import java.awt.RenderingHints;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.lang.reflect.Method;
import java.util.Iterator;

/**
 * Base class for implementing color space converters to convert between different color spaces (and different sample bit depths) during the render process. This class defines a protocol for calculating the {@link Qualification} of a converter for
 * a given conversion and a <code>convert</code> method to execute the conversion.
 */
public abstract class ColorSpaceConverter {
  /**
   * Rendering hint for passing the current {@link ColorRenderSettings} to the converter.
   * <p>
   * An instance of this key is expected in the <code>hints</code> parameter of the {@link #convert} method
   */
  public static final RenderingHints.Key KEY_COLOR_RENDER_SETTINGS = new RenderingHints.Key(1) {
    @Override
    public boolean isCompatibleValue(Object val) {
      // Only ColorRenderSettings values are accepted for this key; RenderingHints refuses anything
      // else.
      return val instanceof ColorRenderSettings;
    }
  };

  /** Initiate a finder for locating a suitable {@link ColorSpaceConverter} for a certain conversion */
  public static ColorSpaceConverter findConverter(SampleModel srcSampleModel, ColorModel srcColorModel,
      SampleModel dstSampleModel, ColorModel dstColorModel) {

    // Lookup the required code:
    ColorSpaceConverterRegistry reg = JadicePluginRegistry.getRegistry(ColorSpaceConverterRegistry.class);

    // Starting at NONE means a converter must return a better qualification than NONE to be chosen
    // at all.
    ColorSpaceConverter best = null;
    Qualification bestQualification = Qualification.NONE;
    for (Iterator iter = reg.getServiceProviders(ColorSpaceConverter.class); iter.hasNext();) {
      ColorSpaceConverter r = (ColorSpaceConverter) iter.next();
      Qualification q = r.getQualification(srcColorModel, dstColorModel, srcSampleModel, dstSampleModel);

      // The strict comparison keeps the first provider found when two tie, so the registry's
      // iteration order decides ties.
      if (bestQualification.compareTo(q) < 0) {
        bestQualification = q;
        best = r;
      }
    }

    // Failing to find a converter is an error, never a silent no-op.
    if ((null == best) || (bestQualification == Qualification.NONE)) {
      throw new JadiceRuntimeException(ColorLogMessages.NO_COLOR_CONVERTER, srcColorModel.getColorSpace(), srcColorModel,
          srcSampleModel, dstColorModel.getColorSpace(), dstColorModel, dstSampleModel);

    }

    return best;
  }

  /**
   * Calculate the {@link Qualification} to handle a certain conversion.
   * 
   * @param srcColorModel Source {@link ColorModel}.
   * @param dstColorModel Destination {@link ColorModel}.
   * @param srcSampleModel Source {@link SampleModel}.
   * @param dstSampleModel Destination {@link SampleModel}.
   * @return The qualification of the converter to convert a source raster of the given source {@link SampleModel} and replicate to a destination {@link Raster} of a format described by the given destination {@link ColorModel} and {@link SampleModel}.
   */
  public abstract Qualification getQualification(ColorModel srcColorModel, ColorModel dstColorModel, SampleModel srcSampleModel,
      SampleModel dstSampleModel);

  /**
   * Convert data from a source {@link Raster} with an associated source color model into a destination {@link Raster} with an associated destination color model.
   * 
   * @param src source raster from which the Raster data will be converted
   * @param srcColorModel color model of the source
   * @param dest destination raster to which converted Raster data will be written
   * @param dstColorModel color model of the destination
   */
  abstract public void convert(Raster src, ColorModel srcColorModel, WritableRaster dest, ColorModel dstColorModel, RenderingHints hints);

  /**
   * Determines whether it is safe to use optimized access to the passed raster. Correct access to rasters whose <tt>getDataOffset</tt> return value is not zero could be tricky. This method especially checks for rasters whose class is the
   * class of an "optimized" sun-raster. Optimized raster classes are usually very fast in accessing their data but very easy to use incorrect.
   * 
   * @param raster destination raster
   * @return true, if it is careful to use optimized sun-raster-access on this raster, false otherwise.
   */
  protected boolean isSafeToUseOptimizedAccess(Raster raster) {
    // Only rasters of class ByteInterleavedRaster are checked; all other raster classes count as
    // suitable.
    boolean safeToUseOptimizedAccess = true;
    if (raster.getClass().getName().equals("sun.awt.image.ByteInterleavedRaster")) {
      try {
        // Reflection is used because the class is internal to the JDK; any failure, such as a
        // missing method, makes the answer false.
        Method getDataOffset = raster.getClass().getMethod("getDataOffset", new Class[] { int.class });
        Object invoke = getDataOffset.invoke(raster, new Object[] { Integer.valueOf(0) });
        // Access counts as suitable only when band 0 has a data offset of zero.
        safeToUseOptimizedAccess = (invoke.equals(0));
      } catch (Exception e) {
        safeToUseOptimizedAccess = false;
      }
    }
    return safeToUseOptimizedAccess;
  }

  /**
   * Index of the raster's first pixel in its data array, taking the data buffer's offset and the
   * sample model translation into account.
   */
  protected static int firstPixelIndex(Raster raster, int scanlineStride, int pixelStride) {
    return raster.getDataBuffer().getOffset()
        + (raster.getMinY() - raster.getSampleModelTranslateY()) * scanlineStride
        + (raster.getMinX() - raster.getSampleModelTranslateX()) * pixelStride;
  }
}
