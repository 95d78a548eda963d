package com.belsatro.jadice.document.read;

import com.belsatro.jadice.document.Resolution;
import com.belsatro.jadice.document.Unit;
import com.belsatro.util.base.Numbers;

/**
 * Simple but powerful default implementation of reader settings that offers
 * configuration of default, maximum, and minimum resolution values. By
 * default, a document's default resolution is set to 200 DPI, the minimum
 * and maximum resolution values are 10 DPI and 2400 DPI, and resolutions
 * outside of this range are replaced by the default resolution.
 * You can further fine tune this behavior.
 * 
 * @see #setInvalidResolutionHandling(com.belsatro.jadice.document.read.NCIReaderSettings.InvalidResolutionHandling)
 * 
 */
public abstract class NCIReaderSettings implements ReaderSettings {
  private static final long serialVersionUID = 1L;

  /**
   * Enumeration of possible ways to handle unsuitable resolution values.
   * 
   */
  public static enum InvalidResolutionHandling {
    /**
     * Clamps all unsuitable resolution values lower than NCIReaderSettings.getMinimumResolution() to
     * NCIReaderSettings.getMinimumResolution() and all resolution values greater than NCIReaderSettings.getMaximumResolution()
     * to NCIReaderSettings.getMaximumResolution().
     */
    CLAMP,
    /**
     * Uses NCIReaderSettings.getDefaultResolution() as replacement for unsuitable resolution values.
     */
    USE_DEFAULT;
  }
  
  /**
   * The defaults satisfy minimum < default < maximum (10 < 200 < 2400), so a fresh instance is
   * consistent before any setter is called.
   */
  private Resolution defaultResolution = new Resolution(200.0f);
  private Resolution minimumResolution = new Resolution(10.0f);
  private Resolution maximumResolution = new Resolution(2400.0f);
  /**
   * USE_DEFAULT matches the class doc: out-of-range values are rescaled toward the default
   * resolution rather than clamped.
   */
  private InvalidResolutionHandling invalidResolutionHandling = InvalidResolutionHandling.USE_DEFAULT;

  /**
   * Initializes the settings of the passed settings instance with the current
   * settings of this instance.
   * 
   * @see com.belsatro.jadice.document.ProcessingControls#createSnapshot()
   */
  protected void initSnapshot(NCIReaderSettings settings) {
    // Copies the references only, so the snapshot and this instance share the same Resolution
    // objects.
    settings.defaultResolution = defaultResolution;
    settings.minimumResolution = minimumResolution;
    settings.maximumResolution = maximumResolution;
    settings.invalidResolutionHandling = invalidResolutionHandling;
  }
  
  /**
   * Set the default value for the resolution to be used if no resolution
   * can be deduced from the source image file.
   * This value defaults to a resolution of 200 DPI.
   * 
   * @param defaultResolution
   *          a non zero default resolution
   * @throws IllegalArgumentException
   *           if defaultResolution is null or either of the two components of the resolution is zero.
   */
  public void setDefaultResolution(Resolution defaultResolution) {
    // Only null and zero components are rejected here; the default is not compared with the
    // minimum or maximum.
    resolutionRangeCheck(defaultResolution);

    this.defaultResolution = defaultResolution;
  }

  /**
   * Checks whether the passed resolution is a valid non-zero resolution.
   * @param res
   * @throws IllegalArgumentException
   */
  private void resolutionRangeCheck(Resolution res) {
    if (null == res)
      throw new IllegalArgumentException("The resolution must not be null");

    // Only an exact zero on either axis is rejected; no other range is enforced by this check.
    if ((res.getX() == 0.0f) || (res.getY() == 0.0f))
      throw new IllegalArgumentException("The vertical and horizontal resolution must not be zero.");
  }

  /**
   * Get the default value for the resolution to be used if no resolution
   * can be deduced from the source image file.
   * 
   * @return defaultResolution
   * @see #setDefaultResolution
   */
  public Resolution getDefaultResolution() {
    return defaultResolution;
  }

  /**
   * Sets the minimum target resolution value. If resolution handling is set to
   * <code>CLAMP<code> this will be the minumum target value. 
   * This value defaults to a resolution of 10 DPI.
   * 
   * @param minimumResolution
   *          a non-zero minimum resolution
   */
  public void setMinimumResolution(Resolution minimumResolution) {
    resolutionRangeCheck(minimumResolution);
    
    // Compared against the current maximum, strictly and per axis, so equal values fail. Order of
    // setters matters: to move the range to 2500..5000 DPI, set the maximum first, because a
    // minimum of 2500 fails against the old maximum of 2400.
    if (minimumResolution.getX() >= maximumResolution.getX() 
        || minimumResolution.getY() >= maximumResolution.getY())
      throw new IllegalArgumentException ("The minimum resolution must be smaller than maximum resolution");
    
    this.minimumResolution = minimumResolution;
  }

  /**
   * Gets the minimum target resolution.
   * 
   * @return the minimum target resolution
   */
  public Resolution getMinimumResolution() {
    return minimumResolution;
  }
  
  /**
   * Sets the maximum target resolution value. If resolution handling is set to
   * <code>CLAMP<code> this will be the maximum target value. 
   * This value defaults to a resolution of 2400 DPI.
   * 
   * @param maximumResolution
   *          a non-zero maximum resolution
   */
  public void setMaximumResolution(Resolution maximumResolution) {
    resolutionRangeCheck(maximumResolution);
    
    if (minimumResolution.getX() >= maximumResolution.getX() 
        || minimumResolution.getY() >= maximumResolution.getY()) {
      // Mirror of the minimum check: raising only the minimum or only the maximum must keep min <
      // max on both axes at every step.
      throw new IllegalArgumentException ("The maximum resolution must be greater than minimum resolution");
    }
    
    this.maximumResolution = maximumResolution;
  }

  /**
   * Gets the maximum target resolution.
   * 
   * @return the maximum target resolution
   */
  public Resolution getMaximumResolution() {
    return maximumResolution;
  }

  /**
   * Sets whether to take the default resolution for resolution values that are not suitable
   * or whether to clamp the resolution to the closest (by average resolution value) available
   * suitable resolution (where suitable means greater than or equals NCIReaderSettings.getMinimumResolution()
   * and less than or equals NCIReaderSettings.getMaximum Resolution().)
   * 
   * By default, unsuitable resolution values are replaced by NCIReaderSettings.getDefaultResolution().
   * 
   * @param invalidResolutionHandling
   */
  public void setInvalidResolutionHandling(InvalidResolutionHandling invalidResolutionHandling) {
    // Rejecting null here guarantees the switch in clampResolution always receives a non-null
    // constant.
    if (invalidResolutionHandling == null) {
      throw new NullPointerException ("invalidResolutionHandling must not be null.");
    }
    this.invalidResolutionHandling = invalidResolutionHandling;
  }
  
  /**
   * Returns how resolution values that are below the minimum resolution or above 
   * the maximum resolution are handled.
   * @return Strategy how to handle resolution values outside minimum resolution and maximum resolution.
   * 
   * @see #setInvalidResolutionHandling(com.belsatro.jadice.document.read.NCIReaderSettings.InvalidResolutionHandling)
   */
  public InvalidResolutionHandling getInvalidResolutionHandling() {
    return invalidResolutionHandling;
  }

  /**
   * Returns the passed resolution if it lies within
   * {@link #getMinimumResolution()} and {@link #getMaximumResolution()}, otherwise
   * a resolution scaled according to {@link #getInvalidResolutionHandling()}.
   * 
   * @param res Resolution value to clamp
   * @return Clamped resolution value
   */
  public Resolution clampResolution(Resolution res) {
    // Bounds and input are compared in inches so resolutions given in different units compare
    // correctly; the result is still built in the caller's unit.
    Resolution xres = res.convertTo (Unit.Inch);
    Resolution xminres = getMinimumResolution().convertTo (Unit.Inch);
    Resolution xmaxres = getMaximumResolution().convertTo (Unit.Inch);
    
    // Out of bounds if either axis differs from its own clamped value. With the defaults, (300,
    // 5000) is out because Y exceeds 2400.
    boolean res_out_of_bounds = 
      (Numbers.clamp (xres.getX(), xminres.getX(), xmaxres.getX()) != xres.getX())
      || (Numbers.clamp (xres.getY(), xminres.getY(), xmaxres.getY()) != xres.getY());
    
    // An in-range input is returned as the same instance, unconverted.
    if (!res_out_of_bounds)
      return res;
    
    // A single factor is applied to both axes, so the X:Y ratio of the input is kept in every
    // branch.
    float averageResolution = averageResolution(xres);
    float scaleFactor;
    switch (getInvalidResolutionHandling()) {
      // The default label falls through to USE_DEFAULT, so any unexpected constant is treated as
      // USE_DEFAULT.
      default:
      case USE_DEFAULT:
        // Scales so the average equals the default's average. Example with defaults: (3000, 1000)
        // averages 2000, factor 200/2000 = 0.1, result (300, 100).
        scaleFactor = averageResolution (getDefaultResolution().convertTo (Unit.Inch)) / averageResolution;
        break;
      case CLAMP:
        // Clamps the average, not each axis, so one axis may stay outside its bounds. Example:
        // (3000, 1000) averages 2000, which lies within 10..2400, so the factor is 1 and the
        // values are unchanged.
        scaleFactor = Numbers.clamp (averageResolution, averageResolution(xminres), averageResolution(xmaxres)) / averageResolution;
        break;
    }
    
    // The factor is unitless, so it is applied to the unconverted values and the original unit is
    // kept.
    return new Resolution (res.getX() * scaleFactor, res.getY() * scaleFactor, res.getUnit());
  }
  
  /**
   * Returns the average resolution of the passed resolution.
   * 
   * @param res
   * @return average resolution (unit is always the unit of the passed resolution)
   * @throws NullPointerException 
   *          if res is <code>null</code>
   */
  protected float averageResolution (Resolution res) {
    // Example: (300, 100) gives 200, in whatever unit res uses.
    return (res.getX() + res.getY()) / 2;
  }

}
