package com.belsatro.jadice.document;

/**
 * This interface specifies a cache for {@link DocumentLayer document layers}. It is used by the
 * {@link DocumentLayer#get(String)} and {@link DocumentLayer#get(String, int)} methods to cache document layers and it
 * is also used by these methods to query for layers to reuse. This interface may be implemented to provide a custom cache.
 * <br />
 * The default implementation of this cache is the {@link DefaultDocumentLayerCache}.
 */
public interface DocumentLayerCache
{
  /**
   * Adds a {@link DocumentLayer document layer} to this cache. If such a document layer is already cached for the given
   * name and priority it shall be replaced by the given one.
   */
  void putDocumentLayer(DocumentLayer documentLayer);
  
  /**
   * Retrieves a {@link DocumentLayer document layer} from this cache for the given name and priority.
   * 
   * @return The document layer for the given name and priority or <code>null</code> if no such layer was found. 
   */
  DocumentLayer getDocumentLayer(String name, int priority);
}
