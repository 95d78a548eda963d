/*
 * Exposes rendering and PDF-reading debug switches as boolean constants, each resolved once when
 * the class is initialized. getDebugOption resolves each switch by first looking for a system
 * property of the same name. If there is none, it falls back to the "jadice-configuration"
 * preference store, where an absent option counts as false. Because the constants are static
 * final, changing a property or preference after class loading has no effect on them.
 */
package com.belsatro.jadice.document.internal.render.debug;

import com.belsatro.jadice.document.util.JadicePreferenceHolder;
import com.belsatro.jadice.document.util.SystemEnvironment;
import com.belsatro.util.preferences.PreferenceStoreHolder;

public class DebugOptions {

  /**
   * Like every constant below, this value is fixed at class initialization by getDebugOption.
   */
  public static final boolean DEBUG_CLIPPING = getDebugOption("render.clipping");

  public static final boolean DEBUG_SHAPE_OUTLINE = getDebugOption("render.shape.outline");

  public static final boolean DEBUG_FORCE_NON_INTEGER_PAINT_TRANSFORM = getDebugOption("render.image.use-non-integer-paint-transform");
  
  public static final boolean DEBUG_IMAGE_ORIGIN = getDebugOption("render.image.origin");
  
  public static final boolean DEBUG_IMAGE_BOUNDS = getDebugOption("render.image.bounds");
  
  public static final boolean DEBUG_RASTER_BOUNDS = getDebugOption("render.image.raster-bounds");
  
  public static final boolean DEBUG_TILE_BOUNDS = getDebugOption("render.double-buffering.tile-bounds");
  
  public static final boolean DEBUG_FORCE_DOUBLE_BUFFERING = getDebugOption("render.double-buffering.force");
    
  public static final boolean DEBUG_IGNORE_TRANSPARENCY_GROUPS = getDebugOption("render.transparencygroups.ignore");
  
  public static final boolean DEBUG_COMPOSITE_IGNORE = getDebugOption("render.composite.ignore");
  
  public static final boolean DEBUG_TRANSPARENCY_GROUPS_PARTIAL_RESULTS = getDebugOption("render.transparencygroups.partialResults");
  
  public static final boolean DEBUG_INITIALLY_ACCEPT_PARTIAL_RESULTS = getDebugOption("render.partialResults.acceptInitially");
  
  public static final boolean DEBUG_PATTERN_TILE_BOUNDS = getDebugOption("render.pattern.tilebounds");
  
  public static final boolean DEBUG_PATTERN_CELL_BOUNDS =  getDebugOption("render.pattern.cellbounds");
  
  public static final boolean DEBUG_PATTERN_TEXTURE_BOUNDS =  getDebugOption("render.pattern.texturebounds");
  
  public static final boolean DEBUG_PATTERN_CELL_PARTIAL_RESULTS =  getDebugOption("render.pattern.partial-results");
  
  public static final boolean DEBUG_PATTERN_NEVER_OPTIMIZE =  getDebugOption("render.pattern.never-optimize");
  
  public static final boolean DEBUG_PDF_INLINE_IMAGE_PARTIAL_RESULTS = getDebugOption("render.pdf.inline-image.partial-results");

  /**
   * Its companion throw-exception switch below only matters when this switch is enabled.
   */
  public static final boolean DEBUG_PDF_MODEL_OBJECT_LOADER_LOCKING = getDebugOption("read.pdf.model-object-loader-locking");
  
  /** Makes the model object loader locking check throw an exception. To use this you have to enable {@link #DEBUG_PDF_MODEL_OBJECT_LOADER_LOCKING} */
  public static final boolean DEBUG_PDF_MODEL_OBJECT_LOADER_LOCKING_THROW_EXCEPTION = getDebugOption("read.pdf.model-object-loader-locking.throw-exception");
  
  /**
   * Any system property that is present takes precedence, even "false". The value counts as true
   * only if it is empty or equals "true" ignoring case, so "yes" or "1" reads as false.
   */
  private static boolean getDebugOption(final String optionName) {
    // make sure the jadice preferences are initialized
    JadicePreferenceHolder.getInstance();
    
    // check system property first
    final String systemValue = SystemEnvironment.getSystemPropertySecure(optionName);
    if (systemValue != null) {
      // an empty string as value is a boolean too, treat it as "true"
      return systemValue.isEmpty() || Boolean.parseBoolean(systemValue);
    }
    
    // if there is no system property, fetch the option from the preference store
    return PreferenceStoreHolder.getPreferenceStoreByName("jadice-configuration").getPreferenceAsBoolean(optionName, false);
  }
  
}
