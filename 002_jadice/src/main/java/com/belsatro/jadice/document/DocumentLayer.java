package com.belsatro.jadice.document;

import com.belsatro.jadice.document.internal.DefaultDocumentLayerCache;
import com.belsatro.util.base.Objects;

/**
 * The <code>DocumentLayer</code> identifies a logical layer of a document.
 *
 */
public class DocumentLayer
    implements Comparable<DocumentLayer>
{
  /** the layer for annotations */
  public static final DocumentLayer ANNOTATIONS = new DocumentLayer("annotations", 80);

  /** the layer for form data */
  public static final DocumentLayer FORM = new DocumentLayer("form", 70);

  /** the layer for embedded annotation information */
  public static final DocumentLayer EMBEDDED_ANNOTATIONS = new DocumentLayer("embedded_annotations", 60);
  
  /** the layer for the actual document */
  public static final DocumentLayer DEFAULT = new DocumentLayer("document", 50);
  
  /** the layer for background content */
  public static final DocumentLayer BACKGROUND = new DocumentLayer("background", 30);
  
  /**
   * Shared by all factory calls; replacing it via setDocumentLayerCache does not affect layers
   * already handed out.
   */
  private static DocumentLayerCache documentLayerCache = new DefaultDocumentLayerCache();
  /** the name of this layer */
  private final String name;

  /** the priority value of the layer used to sort the layers for rendering stuff **/
  private final int priority;

  /**
   * Creates or retrieves a DocumentLayer with the given name an {@link DocumentLayer#DEFAULT} priority.
   * <p>
   * If a layer has already been created via this factory method, this instance is returned here, so be warned: don't
   * attempt to compare documentLayers with == when using this method.
   * 
   * @param name
   *        The name of a DocumentLayer
   * @return the DocumentLayer instance corresponding to <code>name</code> and <code>priority</code>.
   */
  public static DocumentLayer get(String name)
  {
    // Uses the DEFAULT layer's priority, 50.
    return get(name, DEFAULT.priority);
  }

  /**
   * Creates or retrieves a DocumentLayer with the given name and priority.
   * <p>
   * If a layer has already been created via this factory method, this instance is returned here, so be warned: don't
   * attempt to compare documentLayers with == when using this method. A consequence to this is that name and priority
   * pretty much identify a layer
   * 
   * @param name
   *        The name of a DocumentLayer
   * @param priority
   *        the priority value of the layer used to sort the layers for rendering stuff
   * @return the DocumentLayer instance corresponding to <code>name</code> and <code>priority</code>.
   */
  public static synchronized DocumentLayer get(String name, int priority)
  {
    // The class lock makes lookup and insert atomic, so concurrent requests for the same name and
    // priority get one instance, as long as the cache is changed only through these static
    // methods.
    DocumentLayer documentLayer = documentLayerCache.getDocumentLayer(name, priority);
    if (documentLayer == null) {
      documentLayer = new DocumentLayer(name, priority);
      documentLayerCache.putDocumentLayer(documentLayer);
    }
    return documentLayer;
  }

  /**
   * Sets a different DocumentLayerCache implementation for caching DocumentLayers, the default is
   * {@link DefaultDocumentLayerCache}.
   * 
   * @param documentLayerCache
   *        The DocumentLayerCache to use
   */
  public static synchronized void setDocumentLayerCache(DocumentLayerCache documentLayerCache)
  {
    // A null cache is rejected so get() never dereferences null.
    Objects.assertNotNull("documentLayerCache", documentLayerCache);
    DocumentLayer.documentLayerCache = documentLayerCache;
  }

  /**
   * Private, so instances come only from the constants and the get() factories.
   */
  private DocumentLayer(final String name, final int priority)
  {
    this.name = name;
    this.priority = priority;
  }

  /**
   * @return The name of this DocumentLayer
   */
  public String getName()
  {
    return this.name;
  }

  /** @see java.lang.Comparable#compareTo(java.lang.Object) */
  public int compareTo(DocumentLayer other)
  {
    // Lower priority sorts first, so BACKGROUND (30) against DEFAULT (50) gives -20; ties fall
    // back to the name.
    final int result = this.priority - other.priority;
    if (result != 0) {
      return result;
    }

    return this.name.compareTo(other.name);
  }

  @Override
  public String toString()
  {
    return "Layer: " + this.name;
  }

  /**
   * Returns the priority value of this DocumentLayer, the lower the priority value the further this layer lies in the
   * background.
   * 
   * @return the priority value of this layer used to sort the layers for rendering stuff
   */
  public int getPriority()
  {
    return priority;
  }


  /** @see java.lang.Object#hashCode() */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    // Hash and equality both use name and priority, so "notes" at 50 and "notes" at 70 are
    // different layers and different map keys.
    result = prime * result + ((name == null) ? 0 : name.hashCode());
    result = prime * result + priority;
    return result;
  }


  /** @see java.lang.Object#equals(java.lang.Object) */
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    DocumentLayer other = (DocumentLayer) obj;
    if (name == null) {
      if (other.name != null) {
        return false;
      }
    } else if (!name.equals(other.name)) {
      return false;
    }
    if (priority != other.priority) {
      return false;
    }
    return true;
  }

}
