/*
 * Makes the source's rendering end up in one of a list of allowed color spaces, trying the
 * cheapest option first. createRendering returns the rendering unchanged when its space equals a
 * target. It only swaps the color space when a JadiceColorSpace reports equivalence in either
 * direction, and otherwise converts to the first target, so list order sets the preference.
 */
package com.belsatro.jadice.document.internal.model.renderable;

import com.belsatro.jadice.document.internal.model.cs.JadiceColorSpace;
import com.belsatro.jadice.document.internal.render.j2d.rendered.ColorSpaceConvertImage;
import com.belsatro.jadice.document.internal.render.j2d.rendered.ColorSpaceReplaceImage;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.awt.color.ColorSpace;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderContext;
import java.util.List;

public class ConvertColorSpaceRable extends OpRable {
  private static final QualifiedLogger log = LoggerFactory.getQualifiedLogger(ConvertColorSpaceRable.class);

  private final List<ColorSpace> targetColorSpaces;

  /**
   * An empty list is rejected because createRendering falls back to the first entry.
   */
  public ConvertColorSpaceRable(Rable source, List<ColorSpace> targetColorSpaces) {
    super(source);
    this.targetColorSpaces = targetColorSpaces;
    if (targetColorSpaces.size() == 0) {
      throw new IllegalArgumentException("Need at least one allowed target color space.");
    }
  }

  public Rable createSnapshot() {
    return new ConvertColorSpaceRable(getFirstSource().createSnapshot(), targetColorSpaces);
  }

  public RenderedImage createRendering(RenderContext context) {
    RenderedImage i = getFirstSource().createRendering(context);
    ColorSpace actual = i.getColorModel().getColorSpace();

    // already converted?
    for (ColorSpace cs : targetColorSpaces) {
      // Exact equality is tested against every target before any equivalence test, so a matching
      // image is never wrapped.
      if (actual.equals(cs)) {
        return i;
      }
    }

    // if a target color space delivers identical colors with another
    // model then no conversion is needed, just change the color model
    for (ColorSpace cs : targetColorSpaces) {
      // Equivalence is asked from whichever side is a JadiceColorSpace, since a plain ColorSpace
      // offers no such test.
      if ((cs instanceof JadiceColorSpace &&
           ((JadiceColorSpace) cs).isEquivalentTo(actual)) ||
          (actual instanceof JadiceColorSpace &&
           ((JadiceColorSpace) actual).isEquivalentTo(cs))) {
        return new ColorSpaceReplaceImage(i, cs, context.getRenderingHints());
      }
    }

    // color conversion is needed
    
    // just convert to the first one
    ColorSpace cs = targetColorSpaces.get(0);
    
    // The guard avoids building the message string when debug logging is off.
    if (log.isDebugEnabled()) {
        log.debug("Image requires color space conversion from " + actual.getClass().getSimpleName()+" to "+cs.getClass().getSimpleName());
    }
    
    return new ColorSpaceConvertImage(i, cs, context.getRenderingHints());
  }
}
