package com.belsatro.jadice.document.internal.model.renderable;

import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderContext;
import java.awt.image.renderable.RenderableImage;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * This is the basic class if one need a rendereable. The most operations are
 * done for you. Every rable could have its PropertySet.
 * 
 * @see com.belsatro.jadice.document.internal.model.renderable.Rable
 */
public abstract class BaseRable implements Rable {
  /**
   * Property key; ExplicitMaskRable sets it to true.
   */
  public static final String KEY_CAN_RESCALE_EFFICIENTLY = "CAN_RESCALE_EFFICIENTLY";

  private static final String[] NO_PROPERTIES = new String[0];
  protected Vector<Rable> sources = new Vector<Rable>(1);
  /**
   * Created lazily by getProperties; while null, lookups return null and the name list is the
   * shared empty array.
   */
  private Map<String, Object> properties;

  public RenderedImage createDefaultRendering() {
    // Identity transform, so BaseFactoryRable subclasses return their unaltered rendering.
    return createRendering(new RenderContext(new AffineTransform()));
  }

  public abstract RenderedImage createRendering(RenderContext c);

  /**
   * creates a scaledRendered. This method always needs this size rendering. If
   * you implement this class implement a more performant scaling in
   * createRendering(Rendering) and call it from here.
   */
  public RenderedImage createScaledRendering(int w, int h, RenderingHints hints) {
    // Scale is target size over intrinsic size, in float; e.g. w=200 with width 100 gives 2.0.
    // With the 1x1 defaults the factors equal w and h.
    return createRendering(new RenderContext(AffineTransform.getScaleInstance(w / getWidth(), h / getHeight()), hints));
  }

  public float getHeight() {
    return 1;
  }

  public float getMinX() {
    return 0;
  }

  public float getMinY() {
    return 0;
  }

  public Object getProperty(String name) {
    return null != properties ? properties.get(name) : null;
  }

  public String[] getPropertyNames() {
    return null != properties ? properties.keySet().toArray(new String[properties.size()]) : NO_PROPERTIES;
  }

  protected Map<String, Object> getProperties() {
    if (null == properties)
      properties = new HashMap<String, Object>();
    return properties;
  }

  public Vector<RenderableImage> getSources() {
    // The cast through the raw Vector returns the same list object, typed for the RenderableImage
    // interface.
    return (Vector<RenderableImage>) (Vector) sources;
  }

  public List<? extends Rable> getRables() {
    return sources;
  }

  public float getWidth() {
    return 1;
  }

  public boolean isDynamic() {
    return false;
  }
}
