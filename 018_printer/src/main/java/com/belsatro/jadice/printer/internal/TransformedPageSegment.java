/*
 * Wraps a page segment so it renders under an extra affine transform while reporting the
 * delegate's own data. Every accessor forwards to the delegate unchanged; only createRendering
 * differs, placing the delegate's rendering inside a Container that carries the transform. The
 * constructor requires the delegate to also be a RenderRoot, so createRendering and isInitialized
 * can cast it without further checks.
 */
package com.belsatro.jadice.printer.internal;

import com.belsatro.jadice.document.PageSegment;
import com.belsatro.jadice.document.PageSegmentSource;
import com.belsatro.jadice.document.Permissions;
import com.belsatro.jadice.document.internal.model.Container;
import com.belsatro.jadice.document.internal.model.RenderElement;
import com.belsatro.jadice.document.internal.model.RenderRoot;
import com.belsatro.jadice.document.metadata.Metadata;

import java.awt.geom.AffineTransform;
import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;
import java.util.Map;

public class TransformedPageSegment implements PageSegment, RenderRoot {

  private final PageSegment delegate;
  private final AffineTransform transform;

  public TransformedPageSegment(PageSegment delegate, AffineTransform transform) {
    if (delegate == null)
      throw new IllegalArgumentException("delegate must not be null");

    if (!(delegate instanceof RenderRoot))
      throw new IllegalArgumentException("delegate must be from type " + RenderRoot.class.getName());

    this.delegate = delegate;
    this.transform = transform;
  }

  @Override
  public Metadata getMetadata() {
    return delegate.getMetadata();
  }

  @Override
  public Map<String, Object> getProperties() {
    return delegate.getProperties();
  }

  @Override
  public String getId() {
    return delegate.getId();
  }

  @Override
  public PageSegmentSource getSource() {
    return delegate.getSource();
  }

  /**
   * Size is not transformed, so it describes the delegate before the wrapper's transform is
   * applied.
   */
  @Override
  public Dimension2D getSize() {
    return delegate.getSize();
  }

  /**
   * Bounds are likewise the delegate's own, not mapped through the transform.
   */
  @Override
  public Rectangle2D getBounds() {
    return delegate.getBounds();
  }

  @Override
  public boolean isAuxiliary() {
    return delegate.isAuxiliary();
  }

  @Override
  public RenderElement createRendering() {

    // A new Container is built on each call, so each rendering gets its own wrapper around a fresh
    // delegate rendering.
    Container c = new Container();
    // The current and the default transformation are both set to the same transform.
    c.setTransformation(transform);
    c.setDefaultTransformation(transform);
    c.add(((RenderRoot) delegate).createRendering());

    return c;
  }

  @Override
  public boolean isInitialized() {
    return ((RenderRoot) delegate).isInitialized();
  }

  @Override
  public Permissions<PageSegment> getPermissions() {
    return delegate.getPermissions();
  }


}
