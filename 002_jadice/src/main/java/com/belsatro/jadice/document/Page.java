package com.belsatro.jadice.document;

import com.belsatro.jadice.document.util.PropertiesProvider;

import java.awt.geom.Dimension2D;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * A page of a document. Its content is made up of {@link PageSegment}s, each
 * associated with a {@link DocumentLayer}.
 */
public interface Page extends PropertiesProvider {

  /**
   * Prefix of the property change names fired for changes of the page's user
   * properties.
   */
  static final String PROPERTY_PREFIX_USER_PROPERTY = "property.";

  /**
   * Returns the page's content {@link PageSegment} at a certain document
   * layer. Some formats offer several layers in a single document page. The
   * base layer is {@link DocumentLayer#DEFAULT}.
   * 
   * @param layer
   *          layer whose content to be retrieved
   * @return the content at <code>layer</code> or <code>null</code> if
   *         unavailable
   * @see DocumentLayer
   */
  PageSegment getPageSegment(DocumentLayer layer);

  /**
   * Returns the {@link DocumentLayer} of a certain {@link PageSegment}.
   * 
   * @param segment
   *          layer of this segment.
   * @return the DocumentLayer or <code>null</code> if unavailable (example a
   *         segment removed from this page)
   * @see DocumentLayer
   * @see PageSegment
   */
  DocumentLayer getDocumentLayer(PageSegment segment);

  /**
   * Associates a {@link PageSegment} with a {@link DocumentLayer}.
   * 
   * @param layer
   *          the layer to put the segment on
   * @param pageSegment
   *          the segment to associate with the layer
   * @see DocumentLayer
   */
  void add(DocumentLayer layer, PageSegment pageSegment);

  /**
   * Removes a {@link PageSegment} and the {@link DocumentLayer} mapping.
   * 
   * @param layer
   *          layer to be removed.
   */
  void remove(DocumentLayer layer);

  /**
   * Retrieve the page size for this page.
   * 
   * @return A non-null Dimension object giving this page's size. Dimension
   *         must contain positive values or zero.
   */
  Dimension2D getSize();

  /**
   * This counter will be incremented by this Page on each modification to the the Page's
   * content.
   * 
   * Take a snapshot of this counter and compare it to a later invocation to detect some
   * sort of modification.
   * 
   * @return The modification counter of this Page.
   */
  long getModCount();

  /**
   * @return the set of layers which are currently backed by a page segment.
   */
  Set<DocumentLayer> getLayers();

  /**
   * @return A collection view of the {@link PageSegment}s contained in this page.
   */
  Collection<PageSegment> getPageSegments();

  /**
   * Adds a listener to get notified about changes of this page.
   * 
   * @param pageListener
   *          the listener to add
   */
  void addPageListener(PageListener pageListener);

  /**
   * Removes a previously added listener.
   * 
   * @param pageListener
   *          the listener to remove
   */
  void removePageListener(PageListener pageListener);

  /**
   * Returns a Map view on the PageSegments by layer. There is no distinction between
   * layers which are not assigned to a segment and those which are explicitly assigned to
   * <code>null</code>. In both cases the layer has no segment assigned to.
   * 
   * @return a Map view on the PageSegments by layer
   */
  Map<DocumentLayer, PageSegment> getSegmentMap();
}
