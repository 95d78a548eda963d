package com.belsatro.jadice.document;

import com.belsatro.jadice.document.internal.PageAwarePageSegment;
import com.belsatro.jadice.document.util.FloatDimension;
import com.belsatro.util.base.collections.MapObserver;
import com.belsatro.util.base.collections.ObservableMap;

import java.awt.geom.Dimension2D;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The basic implementation of the {@link Page} interface.
 */
public class BasicPage extends AbstractPage
{
  /** a map of segments composing the page */
  private final Map<DocumentLayer, PageSegment> pageSegments = new ObservableMap<DocumentLayer, PageSegment>(
      new ConcurrentHashMap<DocumentLayer, PageSegment>(2), new MapObserver<DocumentLayer, PageSegment>() {
        // A null value sends no removed event and detaches no listener.
        @Override
        public void entryRemoved(DocumentLayer key, PageSegment value)
        {
          if (value != null) {
            firePageSegmentRemoved(value, key);

            if (value instanceof MutablePageSegment) {
              ((MutablePageSegment) value).removePageSegmentListener(listenerSupport);
            }
          }
        }

        @Override
        public void entryAdded(DocumentLayer key, PageSegment value)
        {
          // An addition is an update with no previous value, so only the new segment is wired up
          // and announced.
          entryUpdated(key, null, value);
        }

        @Override
        public void entryUpdated(DocumentLayer k, PageSegment old, PageSegment value)
        {
          // The new segment is wired to this page before any event fires, so listeners reacting to
          // the event already see it attached.
          if (value instanceof MutablePageSegment) {
            ((MutablePageSegment) value).addPageSegmentListener(listenerSupport);
          }

          if (value instanceof PageAwarePageSegment) {
            ((PageAwarePageSegment) value).setCurrentPage(BasicPage.this);
          }

          // On replacement, the removed event for the old segment fires before the added event for
          // the new one, and the old segment stops forwarding to this page.
          if (old != null) {
            firePageSegmentRemoved(old, k);

            if (old instanceof MutablePageSegment) {
              ((MutablePageSegment) old).removePageSegmentListener(listenerSupport);
            }
          }

          firePageSegmentAdded(value, k);

        }
      });

  /**
   * Mod count at which lastCalculatedSize was computed; the cached size is valid only while
   * getModCount() still returns this value.
   */
  private long lastSizeUpdateModCount;

  Dimension2D lastCalculatedSize;

  /**
   * Retrieves the PageSegment for a specific document layer.
   * 
   * @param layer - the layer to retrieve the segment for
   * @return the corresponding PageSegment instance or null if no segment is available for the specified layer.
   */
  @Override
  public PageSegment getPageSegment(final DocumentLayer layer)
  {
    if (null == layer) {
      return null;
    }

    return this.pageSegments.get(layer);
  }
  
  /**
   * Retrieves the DocumentLayer for a specific PageSegment.
   * 
   * @param segment - the segment to retrieve the layer for
   * @return the corresponding DocumentLayer instance or null if no layer is available for the specified segment.
   */
  @Override
  public DocumentLayer getDocumentLayer(PageSegment segment)
  {
    if (null == segment) {
      return null;
    }
    
    // Linear scan that compares by identity, so an equal but distinct segment is not found; the
    // first matching entry wins.
    for (Map.Entry<DocumentLayer, PageSegment> entry : this.pageSegments.entrySet() ) {
      if (segment == entry.getValue()) {
        return entry.getKey();
      }
    }
    
    return null;
  }

  /**
   * Adds a PageSegment for a specific layer.
   * <p>
   * If a PageSegment is already added to the page for the specified layer it will be replaced.
   * 
   * @param layer - the layer the given PageSegment belongs to.
   * @param segment - the PageSegment to be added for the given layer.
   */
  @Override
  public void add(DocumentLayer layer, PageSegment segment)
  {
    if (layer == null) {
      throw new IllegalArgumentException("layer must not be null.");
    }
    if (segment == null) {
      throw new IllegalArgumentException("pageSegment must not be null.");
    }

    this.pageSegments.put(layer, segment);
  }

  /**
   * Removes the segment for the specified layer.
   * 
   * @param layer - the layer the PageSegment to be removed belongs to.
   */
  @Override
  public void remove(DocumentLayer layer)
  {
    this.pageSegments.remove(layer);
  }

  @Override
  public Dimension2D getSize()
  {
    // A null cache forces the first computation even if the mod counts happen to match.
    if (this.lastCalculatedSize != null && this.lastSizeUpdateModCount == this.getModCount()) {
      return this.lastCalculatedSize;
    }
    this.lastSizeUpdateModCount = this.getModCount();

    boolean processedMain = false;
    // Starting at 1x1 means a page with no segments reports 1x1 and no dimension is ever below 1.
    // Segments of 100x200 and 300x50 give 300x200.
    Dimension2D d = new FloatDimension(1f, 1f);

    for (PageSegment pageSegment : this.pageSegments.values()) {
      if (!pageSegment.isAuxiliary()) {
        Dimension2D size = pageSegment.getSize();
        d.setSize(Math.max(d.getWidth(), size.getWidth()), Math.max(d.getHeight(), size.getHeight()));
        processedMain = true;
      }
    }

    // Auxiliary segments count only when the page has no non-auxiliary segment at all.
    if (!processedMain) {
      for (PageSegment pageSegment : this.pageSegments.values()) {
        if (pageSegment.isAuxiliary()) {
          Dimension2D size = pageSegment.getSize();
          d.setSize(Math.max(d.getWidth(), size.getWidth()), Math.max(d.getHeight(), size.getHeight()));
        }
      }
    }

    this.lastCalculatedSize = d;

    return this.lastCalculatedSize;
  }

  @Override
  public Set<DocumentLayer> getLayers()
  {
    return this.pageSegments.keySet();
  }

  @Override
  public Collection<PageSegment> getPageSegments()
  {
    return this.pageSegments.values();
  }

  /** {@inheritDoc} */
  @Override
  public String toString()
  {
    final PageSegment pageSegment = getPageSegment(DocumentLayer.DEFAULT);
    final PageSegmentSource source = pageSegment == null ? null : pageSegment.getSource();
    
    StringBuilder stringBuilder = new StringBuilder("Page [id=");
    // The identity hash distinguishes page instances in the output; it is not a stable identifier.
    stringBuilder.append(System.identityHashCode(this));
    stringBuilder.append("]");

    if (source != null) {
      // Any failure while reading the source, including errors, is swallowed so toString always
      // returns at least the id part.
      try {
        final int index = source.getSourceID().getStreamPageIndex();
        final String formatName = source.getFormat().getName();
        stringBuilder.append(" (index ");
        stringBuilder.append(index);
        stringBuilder.append(" from a ");
        stringBuilder.append(formatName);
        stringBuilder.append(")");
      }
      catch (Throwable ex) {
        // ignore
      }
    }

    return stringBuilder.toString();
  }

  @Override
  public Map<DocumentLayer, PageSegment> getSegmentMap()
  {
    // Returns the observed map itself, so puts and removes made through it fire the same segment
    // events and listener wiring as add and remove.
    return this.pageSegments;
  }

}
