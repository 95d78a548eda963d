package com.belsatro.jadice.document.att;

import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.DocumentLayer;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.PageSegment;
import com.belsatro.jadice.document.internal.att.AttachmentImpl;
import com.belsatro.jadice.document.internal.att.AttachmentsInternal;
import com.belsatro.jadice.document.io.SeekableInputStream;
import ca.odell.glazedlists.EventList;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;

/**
 * <p>
 * Helper class to query for {@link Attachment}s.
 * </p>
 * <p>
 * PageSegments and thus Pages and Documents may each carry a collection of
 * {@link Attachment}s. You can use this class to examine document, page and
 * pagesegment objects for the presence of attachments and then possibly
 * retrieve them.
 * </p>
 * 
 * 
 */
public class Attachments {
  
  /**
   * Private constructor: the class is only a holder for static helpers.
   */
  private Attachments() {
    // NO INSTANCE
  }
  
  /**
   * Returns a boolean indicating whether or not the given document has any
   * attachments on the given layer on any of its pages.
   * 
   * @param doc
   *          The document
   * @param layer
   *          The documentlayer to be checked
   * @return <code>true</code> if there is any attachments on the given layer,
   *         <code>false</code> otherwise, not even an empty collection.
   */
  public static boolean hasAttachments(Document doc, DocumentLayer layer) {
    boolean result = false;
    
    // The page list is read under its read lock so the loop sees a stable list. The unlock in the
    // finally block releases it even if a page check throws.
    EventList<Page> pages = doc.getPages();
    pages.getReadWriteLock().readLock().lock();
    
    try {
      for (Page pg : pages) {
        // The loop stops at the first page that has attachments, so later pages are not examined.
        if (hasAttachments(pg, layer)) {
          result = true;
          break;
        }
      }
    } finally {
      pages.getReadWriteLock().readLock().unlock();
    }
    
    return result;
  }
  
  /**
   * Returns a boolean indicating whether or not the given document has any
   * attachments on the default layer on any of its pages.
   * 
   * @param doc
   *          The document
   * 
   * @return <code>true</code> if there is any attachments on the default layer,
   *         <code>false</code> otherwise, not even an empty collection.
   */
  public static boolean hasDefaultLayerAttachments(Document doc) {
    return hasAttachments(doc, DocumentLayer.DEFAULT);
  }
  
  /**
   * Returns a boolean indicating whether or not the given page has any
   * attachments on the given layer.
   * 
   * @param pg
   *          The page
   * @param layer
   *          The documentlayer to be checked
   * @return <code>true</code> if there is any attachments on the given layer,
   *         <code>false</code> otherwise, not even an empty collection.
   */
  public static boolean hasAttachments(Page pg, DocumentLayer layer) {
    return hasAttachments(pg.getPageSegment(layer));
  }
  
  /**
   * Returns a boolean indicating whether or not the given page has any
   * attachments on the default layer.
   * 
   * @param pg
   *          The page
   * 
   * @return <code>true</code> if there is any attachments on the default layer,
   *         <code>false</code> otherwise, not even an empty collection.
   */
  public static boolean hasDefaultLayerAttachments(Page pg) {
    return hasAttachments(pg, DocumentLayer.DEFAULT);
  }
  
  private static boolean hasAttachments(PageSegment ps) {
    Collection<Attachment> atts = AttachmentsInternal.getAttachments(ps);
    // A null collection and an empty one both count as having no attachments.
    return atts != null && atts.size() > 0;
  }
  
  /**
   * Retrieves any attachments carried by the given Document's PageSegments on
   * the given layer.
   * 
   * @param doc
   *          The input document.
   * @param layer
   *          The documentlayer to retrieve the attachments from.
   * 
   * @return A collection of {@link Attachment Attachments} carried by the
   *         document on the given layer, or <code>null</code> if there are none
   *         on that layer.
   * @see #hasAttachments(Document,DocumentLayer)
   */
  public static Collection<Attachment> getAttachments(Document doc, DocumentLayer layer) {
    // A HashSet collapses an attachment carried by several pages into one entry. The result has no
    // page order.
    Collection<Attachment> allAtts = new HashSet<Attachment>();
    
    EventList<Page> pages = doc.getPages();
    pages.getReadWriteLock().readLock().lock();
    
    try {
      for (Page pg : pages) {
        PageSegment ps = pg.getPageSegment(layer);
        
        Collection<Attachment> atts = getAttachments(ps);
        
        // Pages with no segment on the layer, or with no attachments, add nothing.
        if (atts != null && atts.size() > 0) {
          allAtts.addAll(atts);
        }
      }
    } finally {
      pages.getReadWriteLock().readLock().unlock();
    }
    
    // An empty result is returned as null, never as an empty set. For example, a three-page
    // document with no attachments on the layer yields null, so callers must check for null.
    return allAtts.size() > 0 ? allAtts : null;
  }
  
  /**
   * Retrieves any attachments carried by the given Document's PageSegments on
   * the default layer.
   * 
   * @param doc
   *          The input document.
   * 
   * @return A collection of {@link Attachment Attachments} carried by the
   *         document on the default layer, or <code>null</code> if there are
   *         none on that layer.
   * @see #hasDefaultLayerAttachments(Document)
   */
  public static Collection<Attachment> getDefaultLayerAttachments(Document doc) {
    return getAttachments(doc, DocumentLayer.DEFAULT);
  }
  
  /**
   * Retrieves the attachments carried by the given Page on the given layer.
   * 
   * @param pg
   *          The input page.
   * @param layer
   *          The documentlayer to retrieve the attachments from.
   * 
   * @return A collection of {@link Attachment Attachments} carried by the page
   *         on the given layer, or <code>null</code> if there are none on that
   *         layer.
   * @see #hasAttachments(Page, DocumentLayer)
   */
  public static Collection<Attachment> getAttachments(Page pg, DocumentLayer layer) {
    return getAttachments(pg.getPageSegment(layer));
  }
  
  /**
   * Retrieves the attachments carried by the given Page on the default layer.
   * 
   * @param pg
   *          The input page.
   * 
   * @return A collection of {@link Attachment Attachments} carried by the page
   *         on the default layer, or <code>null</code> if there are none on
   *         that layer.
   * @see #hasDefaultLayerAttachments(Page)
   */
  public static Collection<Attachment> getDefaultLayerAttachments(Page pg) {
    return getAttachments(pg, DocumentLayer.DEFAULT);
  }
  
  private static Collection<Attachment> getAttachments(PageSegment ps) {
    // A page with no segment on the requested layer yields null instead of failing.
    return ps != null ? AttachmentsInternal.getAttachments(ps) : null;
  }
  
  /**
   * Creates an actual stream from the specified attachment by invoking the
   * internal SeekableStreamProvider.
   * 
   * @param att
   *          The Attachment instance (obtained from this class via
   *          {@link #getAttachments} ).
   * 
   * @return A <em>new SeekableInputStream</em> instance.
   */
  public static SeekableInputStream createDefaultStream(Attachment att) throws IOException {
    // Only AttachmentImpl instances can supply a stream; any other Attachment type raises
    // IllegalArgumentException. Each call asks the provider again, so the caller owns the returned
    // stream and must close it.
    if (att instanceof AttachmentImpl)
      return ((AttachmentImpl) att).getStreamProvider().get();
    else
      throw new IllegalArgumentException("attachment was not an instance of " + AttachmentImpl.class.getSimpleName()
          + ", but instead: " + att.getClass().getName());
  }
}
