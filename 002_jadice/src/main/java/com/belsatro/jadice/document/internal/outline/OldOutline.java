package com.belsatro.jadice.document.internal.outline;

import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.internal.LogMessages;
import com.belsatro.jadice.document.util.PropertiesProvider;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A class representing an outline for a {@link Document}. Is contained as a
 * property with key {@link #getDocumentPropertyKey()} in the {@link Document}
 * <p>
 * Outlines can be serialized to XML.
 */
@SuppressWarnings("all")
@XmlRootElement(name = "outline")
public class OldOutline {
  
  /**
   * Observer to be notified of changes within the outline structure.
   */
  public interface OutlineListener {
    /**
     * Called, when a new node is added to the outline.
     * 
     * @param parent
     *          parent of the new node. Can be <b>null</b> if the node was
     *          added directly to the root.
     * @param node
     *          The new node.
     */
    public void nodeAdded(OldOutlineNode parent, OldOutlineNode node);

    /**
     * Called, when a node is removed from the outline.
     * 
     * @param parent
     *          parent of the node. Can be <b>null</b> if the node was removed
     *          directly from the root.
     * @param node
     *          The removed node.
     */
    public void nodeRemoved(OldOutlineNode parent, OldOutlineNode node);

    /**
     * Called, when a property of the outline node changed.
     * 
     * @param node
     *          The changed node.
     * @param change
     *          The name of the changed property.
     * @param oldValue
     *          The previous value.
     * @param newValue
     *          The new value.
     */
    public void nodeChanged(OldOutlineNode node, String change, Object oldValue, Object newValue);
  }

  /**
   * Used only by load and write, which log failures instead of throwing.
   */
  private static final QualifiedLogger log = LoggerFactory.getQualifiedLogger(OldOutline.class);

  /** An outline that is embedded in the document */
  public static final String TYPE_EMBEDDED_OUTLINE = "Embedded"; //$NON-NLS-1$

  /** An outline that is generated from a text index document */
  public static final String TYPE_INDEX_OUTLINE = "Index"; //$NON-NLS-1$
  
  /**
   * Type used by the no-argument constructor.
   */
  public static final String TYPE_CUSTOM_OUTLINE = "Custom";  //$NON-NLS-1$

  /** Key in the Document property map under which the Outline is stored as a property */
  public static String getDocumentPropertyKey(String type) {
    // For type "Index" the key is this class's fully qualified name followed by "[Index]". Each
    // type gets its own slot, so a second outline of the same type replaces the first. A null type
    // gives "[null]".
    return OldOutline.class.getName() + "[" + type + "]";//$NON-NLS-1$ //$NON-NLS-2$
  }

  /**
   * Returns null when no outline of that type is stored. Throws ClassCastException if the key
   * holds another kind of object.
   */
  public static OldOutline get(PropertiesProvider context, String type) {
    return (OldOutline) context.getProperties().get(getDocumentPropertyKey(type));
  }

  private String type;
  private OldOutlineNode root;

  /** The listeners to be notified. */
  private final List<OutlineListener> listeners = new CopyOnWriteArrayList<OutlineListener>();

  /** CTOR */
  public OldOutline() {
    // Starts with an empty-description root, so getRoot is non-null until setRoot(null) is called.
    this(TYPE_CUSTOM_OUTLINE, new OldOutlineNode(""));
  }

  /**
   * Constructs a new outline with the given type.
   * <p>
   * The type is used to put the outline as a property into a
   * {@link Document Document's} property map. The key to the full outline
   * property is derived from this type, using the static
   * {@link #getDocumentPropertyKey(String)} method. <p/> Note, that you can
   * put more than one outline into a document, provided they are differently
   * typed.
   * @param type
   *          The type of outline.
   */
  public OldOutline(String type) {
    this(type, new OldOutlineNode(""));
  }

  /**
   * Constructs a new outline with a given type and root node.
   * @param type
   *          The type of outline.
   */
  public OldOutline(String type, OldOutlineNode root) {
    // Neither argument is checked, and no listeners are notified here.
    this.type = type;
    this.root = root;
  }

  public void attach(Document document) {
    // The key comes from the current type. If the type changes later, the stored entry is not
    // moved.
    document.getProperties().put(getDocumentPropertyKey(), this);
  }

  public String getDocumentPropertyKey() {
    return getDocumentPropertyKey(type);
  }

  /**
   * Sets the type of this outline.
   * 
   * @param type
   *          type of the outline
   */
  public void setType(String type) {
    // Does not re-key an outline already attached to a document.
    this.type = type;
  }

  /**
   * @return the type.
   */
  @XmlAttribute(name = "type")
  public String getType() {
    return type;
  }

  /**
   * Replaces the root node.
   * 
   * @param root
   */
  public void setRoot(OldOutlineNode root) {
    // Listeners hear that the old root was removed before the new one is added, both with a null
    // parent. Passing null fires only the removal.
    if (null != this.root) {
      for (OutlineListener l : this.listeners)
        l.nodeRemoved(null, this.root);
    }
    this.root = root;
    if (null != this.root) {
      for (OutlineListener l : this.listeners)
        l.nodeAdded(null, this.root);
    }
  }

  /**
   * Returns the root outline node for this OldOutline.
   * 
   * @return the root outline node.
   */
  @XmlElement(name = "node")
  public OldOutlineNode getRoot() {
    return root;
  }

  /**
   * Creates an {@link OldOutline} object from a {@link InputStream Stream}
   * representing a XML document.
   * 
   * @param stream
   *          The {@link InputStream} to the outline data.
   * @return The OldOutline or <code>null</code> in case of errors.
   */
  public static OldOutline load(InputStream stream) {
    OldOutline result = null;
    try {
      result = (OldOutline) getJAXBContext().createUnmarshaller().unmarshal(stream);
    } catch (Exception e) {
      // Any failure is logged and null is returned. This includes a root element that is not an
      // outline, which fails the cast. The stream is not closed here.
      log.error(LogMessages.CANT_LOAD_OUTLINE, e, stream);
    }
    return result;
  }

  // construct the Context only when requested for speedup
  private static Class<?>[] auxiliaryClasses = null;
  /**
   * Built on first use and dropped by setAuxiliaryBoundClasses. There is no synchronization, so
   * concurrent first calls may each build a context, and the last assignment wins.
   */
  private static JAXBContext jaxbContext = null;

  private static JAXBContext getJAXBContext() throws JAXBException {
    if (null == jaxbContext) {
      Class<?>[] a;
      // OldOutline always comes first, followed by the auxiliary classes in the given order. Two
      // auxiliary classes give an array of three.
      if (null != auxiliaryClasses && auxiliaryClasses.length > 0) {
        a = new Class<?>[auxiliaryClasses.length + 1];
        a[0] = OldOutline.class;
        System.arraycopy(auxiliaryClasses, 0, a, 1, auxiliaryClasses.length);
      } else {
        a = new Class<?>[] { OldOutline.class };
      }
      jaxbContext = JAXBContext.newInstance(a);
    }
    return jaxbContext;
  }

  /**
   * Writes this outline to an {@link OutputStream}.
   * 
   * @param stream the stream to write the outline into.
   */
  public void write(OutputStream stream) {
    try {
      getJAXBContext().createMarshaller().marshal(this, stream);
    } catch (Exception e) {
      // Errors are logged, not thrown, so the caller cannot tell whether anything was written.
      log.error(LogMessages.CANT_WRITE_OUTLINE, e, stream);
    }
  }

  /**
   * Adds the given classes to the {@link JAXBContext} used by
   * {@link #load(InputStream)} and {@link #write(OutputStream)}.
   * <p>
   * It is important that all classes that can be found in the object tree of
   * an OldOutline are entered here. Do not forget enum types :-)
   * <p>
   * Note, that this method must be called prior to any of the mentioned use
   * cases. Otherwise changes will be neglected.
   * 
   * @param classes
   */
  public static void setAuxiliaryBoundClasses(Class<?>... classes) {
    // The array is stored without copying. The cached context is dropped, so the next load or
    // write builds one with these classes. Passing no classes falls back to OldOutline alone.
    auxiliaryClasses = classes;
    jaxbContext = null;
  }

  /**
   * Adds the given {@link OutlineListener} as an Observer of the OldOutline.
   * 
   * @param listener The listener to add.
   */
  public void addOutlineListener(OutlineListener listener) {
    if (null == listener) {
      throw new NullPointerException("Listeners must not be null");
    }
    // The list is copy-on-write, so listeners may be added or removed while notifications iterate.
    // A listener added twice is notified twice.
    getListeners().add(listener);
  }

  /**
   * Removes the given {@link OutlineListener} as an Observer of the OldOutline.
   * 
   * @param listener The listener to be removed.
   */
  public void removeOutlineListener(OutlineListener listener) {
    // Removing an unknown or null listener has no effect.
    getListeners().remove(listener);
  }

  /**
   * @return the listeners.
   */
  List<OutlineListener> getListeners() {
    // Package-private so nodes can notify the outline's listeners. Returns the live list.
    return listeners;
  }

}
