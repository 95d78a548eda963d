/*
 * Builds a page segment out of other page segments, each placed by an affine transform and an
 * optional clip path. addPageSegment records elements in insertion order and fires a modification;
 * doCreateCacheableRendering then wraps each RenderRoot child's rendering in its own transformed
 * and clipped Container under one root. Bounds and size come from the rectangle given to the
 * constructor, not from the children, and metadata is assembled lazily from the children's
 * metadata.
 */
package com.belsatro.jadice.document.creator;

import com.belsatro.jadice.document.AbstractMutablePageSegment;
import com.belsatro.jadice.document.AbstractPageSegment;
import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.PageSegment;
import com.belsatro.jadice.document.PageSegmentSource;
import com.belsatro.jadice.document.internal.model.AWTShape;
import com.belsatro.jadice.document.internal.model.Color;
import com.belsatro.jadice.document.internal.model.Container;
import com.belsatro.jadice.document.internal.model.RenderRoot;
import com.belsatro.jadice.document.metadata.Metadata;
import com.belsatro.jadice.document.metadata.MetadataBuilder;
import com.belsatro.jadice.document.metadata.MutableMetadataNode;
import com.belsatro.jadice.document.util.FloatDimension;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * A CompositePageSegment is a {@link AbstractMutablePageSegment} that may be
 * layered upon any number of other {@link RenderRoot}s.
 * 
 */
public class CompositePageSegment extends AbstractMutablePageSegment {

  /**
   * Holds one added segment together with the transform and clip used when rendering it; clipPath
   * may be null, meaning unclipped.
   */
  private static class TransformedElement {
    final PageSegment segment;
    final AffineTransform transform;
    final Shape clipPath;

    public TransformedElement(PageSegment segment, AffineTransform transform, Shape clipPath) {
      this.segment = segment;
      this.transform = transform;
      this.clipPath = clipPath;
    }
  }

  /**
   * Fixed at construction and returned unchanged by getBounds; getSize uses only its width and
   * height, so a rectangle at x=10 with width 100 still reports width 100.
   */
  private final Rectangle2D bounds;
  private final List<TransformedElement> segments = new ArrayList<TransformedElement>();

  private Metadata metadata;

  private boolean opaqe = false;

  public CompositePageSegment(Rectangle2D bounds) {
    super();
    this.bounds = bounds;
  }

  @Override
  public Metadata getMetadata() {
    // Built on the first call and cached in the field, so later calls return the same document.
    if (null == metadata) {
      MutableMetadataNode compositeNode = MetadataBuilder.newDocument(false).addRoot("composite");

      // Child metadata nodes appear under the "composite" root in the order the segments were
      // added.
      for (TransformedElement t : segments)
        compositeNode.add(t.segment.getMetadata());

      metadata = compositeNode.getDocument();
    }

    return metadata;
  }

  @Override
  public Rectangle2D getBounds() {
    return bounds;
  }

  @Override
  public Dimension2D getSize() {
    return new FloatDimension(bounds.getWidth(), bounds.getHeight());
  }

  @Override
  public void setSource(PageSegmentSource source) {
    super.setSource(source);
  }

  @Override
  public boolean isAuxiliary() {
    return false;
  }

  public void addPageSegment(PageSegment segment, AffineTransform tx) {
    addPageSegment(segment, tx, null);
  }

  /**
   * Null segment or transform is rejected; a null clipPath is allowed and leaves the child
   * unclipped.
   */
  public void addPageSegment(PageSegment segment, AffineTransform tx, Shape clipPath) {
    if (segment == null)
      throw new IllegalArgumentException("segment must not be null");

    if (tx == null)
      throw new IllegalArgumentException("tx must not be null");

    segments.add(new TransformedElement(segment, tx, clipPath));
    fireModified();
  }

  @Override
  protected CacheableRendering doCreateCacheableRendering() throws JadiceException {
    final Container root = new Container();
    root.setStrokingPaint(Color.WHITE);

    // Starts at (0,0,0,0) and is grown with each child's box by Rectangle2D.add, which takes min
    // and max corners, so it always contains the origin: a child box (50,50,10,10) yields
    // (0,0,60,60).
    final Rectangle2D.Float boundingBox = new Rectangle2D.Float(0, 0, 0, 0);

    if (opaqe)
      root.add(new AWTShape(boundingBox));

    for (TransformedElement e : segments) {
      // Segments that are not RenderRoot are skipped here, so they contribute metadata but nothing
      // to the rendering.
      if (e.segment instanceof RenderRoot) {
        // A separate container per child keeps its transform and clip from applying to its
        // siblings.
        final Container container = new Container();

        container.setTransformation(e.transform);

        if (e.clipPath != null)
          container.setClipPath(new AWTShape(e.clipPath));

        container.add(((RenderRoot) e.segment).createRendering());

        boundingBox.add(container.getBoundingBox());

        root.add(container);
      }
    }

    return new CacheableRendering(root, 1000);
  }

  public boolean isOpaqe() {
    return opaqe;
  }

  public void setOpaqe(boolean opaqe) {
    this.opaqe = opaqe;
  }

}
